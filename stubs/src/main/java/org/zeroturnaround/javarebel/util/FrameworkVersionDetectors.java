// Stand-in of the host: only named by the plug-in's imports.
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {
}

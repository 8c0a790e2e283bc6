// Stand-in of the host: finds the class files that a class loader can see.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
    /** The class file of the named class, or null when there is none. */
    URL getClassResource(String className);
}

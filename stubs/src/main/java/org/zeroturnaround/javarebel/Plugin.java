// Stand-in of the host: what the host calls on a plug-in.
package org.zeroturnaround.javarebel;

public interface Plugin {
    void preinit();

    boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

    String getName();
}

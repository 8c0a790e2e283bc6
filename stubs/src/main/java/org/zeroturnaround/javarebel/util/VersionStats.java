// Stand-in of the host: reports the versions of the frameworks in use.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
    private static final Logger log = LoggerFactory.getLogger("Host");

    public static void reportPackageImplVersion(String framework, Class<?> c) {
        Package p = c.getPackage();
        log.info("{} version {}", framework, p == null ? null : p.getImplementationVersion());
    }
}

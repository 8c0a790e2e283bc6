// Stand-in of the host: small helpers.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
    public static boolean objectEquals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static String identityToString(Object o) {
        return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}

// Stand-in of the host: whether this thread is running the host's reload of a Spring context.
package org.zeroturnaround.javarebel.spring;

public class SpringReloadInfo {
    private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

    public static boolean isReloading() {
        return Boolean.TRUE.equals(reloading.get());
    }

    public static void setReloading(boolean on) {
        reloading.set(on);
    }
}

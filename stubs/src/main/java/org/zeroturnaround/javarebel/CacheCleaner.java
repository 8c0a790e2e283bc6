// Stand-in of the host: a type whose caches are cleared when properties change.
package org.zeroturnaround.javarebel;

public interface CacheCleaner {
    void jrClearCache();
}

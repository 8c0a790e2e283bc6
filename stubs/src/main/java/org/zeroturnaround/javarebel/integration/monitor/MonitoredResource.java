// Stand-in of the host: tells once after each change of a file's last-modified time.
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.support.FileResource;

public class MonitoredResource {
    private final FileResource resource;
    private long lastModified;

    public MonitoredResource(FileResource resource) {
        this.resource = resource;
        this.lastModified = resource.lastModified();
    }

    public synchronized boolean modified() {
        long now = resource.lastModified();
        if (now == lastModified) {
            return false;
        }
        lastModified = now;
        return true;
    }
}

// Stand-in of the host: a file that the host watches.
package org.zeroturnaround.javarebel.support;

import java.io.File;

public class FileResource {
    private final File file;

    public FileResource(File file) {
        this.file = file;
    }

    /** 0 when the file does not exist. */
    public long lastModified() {
        return file.lastModified();
    }
}

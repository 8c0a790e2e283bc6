// Stand-in of the host: resource helpers.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtil {
    /** The file behind a file: URL, or null for any other URL. */
    public static File getFileFromURL(URL url) {
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return new File(url.getPath());
        }
    }
}

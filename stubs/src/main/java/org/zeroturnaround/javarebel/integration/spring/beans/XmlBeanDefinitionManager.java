// Stand-in of the host: watches the files behind Spring resources.
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.support.FileResource;

public class XmlBeanDefinitionManager {
    /** A monitor of the resource's file, or null when the resource is not a file. */
    public static MonitoredResource getMonitoredResource(Resource resource) {
        try {
            return new MonitoredResource(new FileResource(resource.getFile()));
        } catch (IOException e) {
            return null;
        }
    }
}

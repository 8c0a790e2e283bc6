/*
 * Reports whether the file named by the environment's logging.config property has changed, and
 * counts a switch to a different file, or to none, as a change in itself. Each modified() call
 * resolves the file again and compares it with the file seen last. It then either asks that file's
 * MonitoredResource or installs a new one. The file and monitor are shared between calls and
 * guarded by the synchronized method.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.io.File;
import java.net.URL;

import org.springframework.core.env.Environment;
import org.springframework.util.ResourceUtils;
import org.springframework.util.SystemPropertyUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileResource;

//Checks logging.config itself for changes.
public class LoggingConfigMonitor {
    private static final Logger log = LoggerFactory.getLogger("Spring-Boot");

    private final Environment environment;
    private MonitoredResource currentMonitor;
    private File currentConfigFile;


    public LoggingConfigMonitor(Environment environment) {
        this.environment = environment;
        // Records the current file and monitor so that later polls report only later edits; the
        // result is ignored.
        modified();  //obtain initial state for current config file
    }

    public synchronized boolean modified() {
        try {
            File configFile = getConfigFile();
            if (MiscUtil.objectEquals(currentConfigFile, configFile)) {
                // Same file as last time, or still none: report a change only if a monitor exists
                // and sees the file modified.
                return currentMonitor != null && currentMonitor.modified();
            } else {
                currentConfigFile = configFile;
                currentMonitor = (configFile != null)? new MonitoredResource(new FileResource(configFile)) : null;
                return true; //this is the 'first' change
            }

        } catch (Exception e) {
            // Any failure while resolving or checking is logged and reported as no change.
            log.error(e);
            return false;
        }
    }

    private File getConfigFile() throws Exception {
        String config = environment.getProperty("logging.config");
        if (config == null) {
            return null;
        }
        // Placeholders are resolved from system properties before the value becomes a URL, so both
        // classpath: and file locations are accepted.
        URL configUrl = ResourceUtils.getURL(SystemPropertyUtils.resolvePlaceholders(config));
        File configFile = ResourceUtil.getFileFromURL(configUrl);
        // Only an existing regular file counts; a missing file or a URL with no file behind it
        // gives null, the same as an unset property.
        if (configFile != null && configFile.isFile()) {
            return configFile;
        }
        return null;
    }
}

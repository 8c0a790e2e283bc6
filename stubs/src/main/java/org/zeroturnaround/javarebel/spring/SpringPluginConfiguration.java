// Stand-in of the host: settings of the host's Spring support.
package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class SpringPluginConfiguration {
    /** With host.ignore_properties=true, property files are not reloaded. */
    public static final boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("host.ignore_properties");
}

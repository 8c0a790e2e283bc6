// Stand-in of the host: the host's settings, read from system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
    private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

    public static ConfigurationFactory getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String name) {
        return Boolean.getBoolean(name);
    }

    /** A plug-in counts as enabled unless the setting host.<id> is false. */
    public boolean isPluginEnabled(String id) {
        return !"false".equals(System.getProperty("host." + id));
    }
}

// Stand-in of the host: hands out the host's loggers.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}

// Stand-in of the host: the host's log, written to the console. Each {} in a message takes the
// next argument; trace lines appear only with the setting host.trace=true.
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

public class Logger {
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public void info(String message) {
        print(System.out, "INFO", message, null);
    }

    public void info(String message, Object arg) {
        info(format(message, arg));
    }

    public void info(String message, Object arg1, Object arg2) {
        info(format(message, arg1, arg2));
    }

    public void error(String message) {
        print(System.out, "ERROR", message, null);
    }

    public void error(Throwable t) {
        print(System.out, "ERROR", String.valueOf(t), t);
    }

    public void error(String message, Object arg) {
        print(System.out, "ERROR", format(message, arg), arg instanceof Throwable ? (Throwable) arg : null);
    }

    public boolean isTraceEnabled() {
        return ConfigurationFactory.getInstance().getBoolean("host.trace");
    }

    public void trace(String message) {
        if (isTraceEnabled()) {
            print(System.out, "TRACE", message, null);
        }
    }

    public void trace(String message, Object arg) {
        trace(format(message, arg));
    }

    public void trace(String message, Object arg1, Object arg2) {
        trace(format(message, arg1, arg2));
    }

    /** A message for the user's console. */
    public void echo(String message) {
        print(System.out, "ECHO", message, null);
    }

    public void errorEcho(String message) {
        print(System.err, "ECHO", message, null);
    }

    public StopWatch createStopWatch(String operation) {
        return new StopWatch(this, operation);
    }

    private void print(PrintStream out, String level, String message, Throwable t) {
        out.println("[host] " + level + " " + name + ": " + message);
        if (t != null) {
            t.printStackTrace(out);
        }
    }

    private static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }
}

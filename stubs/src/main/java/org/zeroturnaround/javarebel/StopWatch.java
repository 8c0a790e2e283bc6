// Stand-in of the host: times an operation and traces how long it took.
package org.zeroturnaround.javarebel;

public class StopWatch {
    private final Logger log;
    private final String operation;
    private final long start = System.nanoTime();

    StopWatch(Logger log, String operation) {
        this.log = log;
        this.operation = operation;
    }

    public void stop() {
        log.trace("{} took {} ms", operation, (System.nanoTime() - start) / 1000000);
    }
}

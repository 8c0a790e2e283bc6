// Stand-in of the host: the bytecode processors registered per class name.
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Integration {
    private final Map<String, JavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<String, JavassistClassBytecodeProcessor>();

    public void addIntegrationProcessor(ClassLoader cl, String className, JavassistClassBytecodeProcessor processor) {
        processors.put(className, processor);
    }

    public void addIntegrationProcessor(ClassLoader cl, String[] classNames, JavassistClassBytecodeProcessor processor) {
        for (String className : classNames) {
            addIntegrationProcessor(cl, className, processor);
        }
    }

    /** The processor registered for the class name, or null. */
    public JavassistClassBytecodeProcessor getProcessor(String className) {
        return processors.get(className);
    }
}

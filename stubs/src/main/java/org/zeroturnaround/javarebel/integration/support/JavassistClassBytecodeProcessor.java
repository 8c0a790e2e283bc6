// Stand-in of the host: a bytecode processor written with javassist. The host hands it the class
// as it loads; a processor that throws is logged, and the class loads unchanged.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class JavassistClassBytecodeProcessor {
    private static final Logger log = LoggerFactory.getLogger("Host");

    public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

    /**
     * Runs the processor on the class being loaded by the loader, with a class pool that sees that
     * loader and this processor's own. Returns the new bytecode, or null to leave it unchanged.
     */
    public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
        ClassPool cp = new ClassPool(true);
        cp.insertClassPath(new LoaderClassPath(getClass().getClassLoader()));
        cp.insertClassPath(new LoaderClassPath(loader));
        try {
            byte[] result = transform(cp, loader, bytecode);
            log.info("{} processed {}", getClass().getName(), className);
            return result;
        } catch (Throwable t) {
            log.error(getClass().getName() + " failed on " + className, t);
            return null;
        }
    }

    byte[] transform(ClassPool cp, ClassLoader loader, byte[] bytecode) throws Exception {
        CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
        process(cp, loader, ctClass);
        return ctClass.toBytecode();
    }
}

/*
 * Rewrites the bytecode of the class it is applied to, which must declare a method named flush, so
 * that a NullPointerException leaving flush first writes a marker line and a message to the
 * Spring-boot logger.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServletOutputStreamImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Javassist's getDeclaredMethod throws NotFoundException when flush is absent, which fails
	 * process; inside the catch source, $e is Javassist's name for the caught exception.
	 */
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// A NullPointerException from flush is logged and then rethrown unchanged, so callers
		// still see the same exception.
		ctClass.getDeclaredMethod("flush")
			.addCatch("{"
				+ "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Spring-boot\").info(\"DUMP_STACK\");"
				+ "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Spring-boot\")"
				+ ".info(\"JR-3403: NPE on ServletOutputStreamImpl.flush, Dumping stack traces...\");"
				+ "throw $e; }",
			cp.get(NullPointerException.class.getName()));
	}

}

/*
 * Gives logging systems that declare markAsUninitialized the JrLoggingSystem interface, with a
 * reinitialize method that marks their current logger context as uninitialized.
 * LoggingApplicationListenerCBP's generated reinitialize calls it before rerunning initialize.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrLoggingSystem;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StandardLoggingSystemCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrLoggingSystem.class.getName());

    // Without markAsUninitialized, the generated method below could not compile, so such classes
    // are skipped.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "markAsUninitialized")) {
      return;
    }

    ctClass.addInterface(cp.get(JrLoggingSystem.class.getName()));
    ctClass.addMethod(CtMethod.make(""
        + "public void reinitialize() {"
        + "  markAsUninitialized(getLoggerContext());"
        + "}", ctClass));
  }

}

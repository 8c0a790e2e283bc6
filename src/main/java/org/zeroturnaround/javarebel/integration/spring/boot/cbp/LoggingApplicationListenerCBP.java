/*
 * Makes a logging listener restartable at runtime. It records the environment and class loader
 * passed to initialize, and adds a reinitialize method that first resets the underlying logging
 * system when that system implements JrLoggingSystem, then reruns initialize with the recorded
 * arguments. On each application-prepared event, it starts a LoggingApplicationListenerHelper with
 * this listener, the recorded environment and the context's bean factory. Classes without a
 * loggingSystem field are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.JrLoggingSystem;
import org.springframework.core.env.ConfigurableEnvironment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.boot.LoggingApplicationListenerHelper;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class LoggingApplicationListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.boot.context.event");
    cp.importPackage(BeanFactory.class.getName());
    cp.importPackage(LoggingApplicationListenerHelper.class.getName());
    cp.importPackage(ConfigurableEnvironment.class.getName());
    cp.importPackage(JrLoggingSystem.class.getName());

    if (!JavassistUtil.hasDeclaredField(ctClass, "loggingSystem")) {
      return;
    }

    // This must run before the insertBefore at the end, which needs onApplicationPreparedEvent to
    // exist.
    ensureEventHandlers(ctClass);
    ctClass.addInterface(cp.get(JrLoggingSystem.class.getName()));
    ctClass.addField(CtField.make("private ConfigurableEnvironment _environment;", ctClass));
    ctClass.addField(CtField.make("private ClassLoader _classLoader;", ctClass));
    // Recording $1 and $2 on every initialize call lets reinitialize replay it with the same
    // environment and class loader. If initialize has not run yet, reinitialize passes nulls.
    ctClass.getDeclaredMethod("initialize").insertBefore(""
        + "_environment = $1;"
        + "_classLoader = $2;");

    // The instanceof check lets this work whether or not StandardLoggingSystemCBP has given the
    // logging system its own reinitialize; without one, only initialize is rerun.
    ctClass.addMethod(CtMethod.make(""
        + "public void reinitialize() {"
        + "  if (loggingSystem instanceof JrLoggingSystem) {"
        + "    ((JrLoggingSystem) loggingSystem).reinitialize();"
        + "  }"
        + "  initialize(_environment, _classLoader);"
        + "}", ctClass));

    // Each prepared event builds and starts a new helper. By then initialize has normally run, so
    // _environment is set.
    ctClass.getDeclaredMethod("onApplicationPreparedEvent").insertBefore(""
        + "BeanFactory bf = $1.getApplicationContext().getBeanFactory();"
        + "new LoggingApplicationListenerHelper(this, _environment, bf).start();");
  }

  /**
   * Guarantees a prepared-event handler exists for process to hook into.
   */
  private void ensureEventHandlers(CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "onApplicationPreparedEvent")) {
      // add an empty handler and dispatch prepared events to it
      ctClass.addMethod(CtMethod.make("private void onApplicationPreparedEvent(ApplicationPreparedEvent event) {}", ctClass));
      // insertAfter runs the dispatch only after the original onApplicationEvent body returns
      // normally, so existing handling happens first.
      ctClass.getDeclaredMethod("onApplicationEvent").insertAfter(""
          + "if ($1 instanceof ApplicationPreparedEvent) { "
          + " onApplicationPreparedEvent((ApplicationPreparedEvent) $1);"
          + "}");
    }
  }

}

/*
 * Rewrites the processed class so that each call to isAllowEagerClassLoading inside its get method
 * is replaced by the constant false, and logs one message for each call site it replaces.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Disables the "optimized" bean type registry by forcing eager class loading checks to false.
 */
public class BeanTypeRegistryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // Classes that declare a beanFactory field are left unchanged.
    if (JavassistUtil.hasDeclaredField(ctClass, "beanFactory")) {
      return;
    }
    // getDeclaredMethod throws NotFoundException when no get method is declared, so the whole
    // process call fails for such a class.
    ctClass.getDeclaredMethod("get").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isAllowEagerClassLoading".equals(m.getMethodName())) {
          LoggerFactory.getLogger("Spring-Boot").info("Disabled OptimizedBeanTypeRegistry in " + ctClass.getName());
          // $_ is the call's result, so the call itself is dropped and the caller always sees
          // false; the log line runs at instrumentation time, not on each call.
          m.replace("$_ = false;");
        }
      }
    });
  }

}

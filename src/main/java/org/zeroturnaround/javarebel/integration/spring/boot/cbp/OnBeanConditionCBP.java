/*
 * Changes OnBeanCondition's getMatchOutcome so that each hasSingleAutowireCandidate check is
 * retried once with its second argument passed through OnBeanConditionUtil.filterScopedTarget
 * whenever the plain check returns false. This only happens when the class declares the
 * three-parameter form of hasSingleAutowireCandidate.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.boot.OnBeanConditionUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OnBeanConditionCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!isSpringBoot138OrNewer(ctClass)) {
      return;
    }
    cp.importPackage(OnBeanConditionUtil.class.getName());
    CtMethod getMatchOutcome = ctClass.getDeclaredMethod("getMatchOutcome");
    getMatchOutcome.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("hasSingleAutowireCandidate".equals(m.getMethodName())) {
          // Because || short-circuits, the filtered retry runs only when the original call returns
          // false; $1 and $3 are passed through unchanged.
          m.replace("{"
              + "  $_ = $proceed($$) || $proceed($1, OnBeanConditionUtil.filterScopedTarget($2), $3);"
              + "}");
        }
      }
    });
  }

  /**
   * A missing method yields false, and so does a declared method with any other parameter count,
   * such as two; in both cases process leaves the class untouched.
   */
  private boolean isSpringBoot138OrNewer(CtClass ctClass) {
    try {
      CtMethod hasSingleAutowireCandidate = ctClass.getDeclaredMethod("hasSingleAutowireCandidate");
      return hasSingleAutowireCandidate.getParameterTypes().length == 3;
    } catch (NotFoundException e) {
      return false;
    }
  }
}

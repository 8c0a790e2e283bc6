/*
 * Patches hasHiddenPathElement, when the class declares it, so that each startsWith call inside it
 * returns false whenever the string it is called on equals ".jrebel"; calls on any other string
 * still run the original startsWith.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigFileApplicationListenerLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    CtMethod hasHiddenPathElement = JavassistUtil.getDeclaredMethod(ctClass, "hasHiddenPathElement");
    // A null result means the method is absent, and the class is then left unchanged.
    if (hasHiddenPathElement != null) {
      hasHiddenPathElement.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("startsWith")) {
            // $0 is the string startsWith is called on, and $proceed($$) runs the original call
            // with its arguments; the && short-circuits, so for ".jrebel" the original call is
            // skipped.
            m.replace("$_ = !\".jrebel\".equals($0) && $proceed($$);");
          }
        }
      });
    }
  }
}

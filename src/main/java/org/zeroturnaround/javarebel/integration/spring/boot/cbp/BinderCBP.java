/*
 * Gives a class that declares a cache field a CacheCleaner implementation whose jrClearCache
 * empties that field.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Only a class declaring a 'cache' field gets a cache-clearing hook.
    if (JavassistUtil.hasDeclaredField(ctClass, "cache")) {
      ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
      // The body calls clear() on the field by name, so compiling the added method fails unless
      // the field's type has a no-argument clear method.
      ctClass.addMethod(CtNewMethod.make(
        "public void jrClearCache() {" +
          "  cache.clear();" +
          "}", ctClass));
    }
  }
}

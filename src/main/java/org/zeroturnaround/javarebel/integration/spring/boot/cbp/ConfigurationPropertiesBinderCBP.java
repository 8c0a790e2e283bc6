/*
 * Makes the processed class implement JrConfigurationPropertiesBinder and CacheCleaner by adding
 * jrGetPropertySources, which returns its propertySources field, and jrClearCache, which forwards
 * to the binder field only when that object is itself a CacheCleaner.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrConfigurationPropertiesBinder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigurationPropertiesBinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the class name lets the generated jrClearCache source use the simple name
    // CacheCleaner.
    cp.importPackage(CacheCleaner.class.getName());
    ctClass.addInterface(cp.get(JrConfigurationPropertiesBinder.class.getName()));
    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    // Both added methods name fields directly, so the class must declare propertySources and
    // binder or compilation fails.
    ctClass.addMethod(CtNewMethod.make("public Iterable jrGetPropertySources() {"
      + "  return propertySources;"
      + "}", ctClass));

    // Delegate cache clearing to the binder when it supports it
    ctClass.addMethod(CtNewMethod.make("public void jrClearCache() {"
      + "  if (binder instanceof CacheCleaner) {"
      + "    ((CacheCleaner)binder).jrClearCache();"
      + "  }"
      + "}", ctClass));
  }
}

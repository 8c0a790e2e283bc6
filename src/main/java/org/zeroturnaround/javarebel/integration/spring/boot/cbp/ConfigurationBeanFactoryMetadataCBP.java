/*
 * Rewrites a loaded class's bytecode so it implements JrConfigurationBeanFactoryMetadata, adding a
 * jrGetBeanFactory method that returns the class's own beanFactory field.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrConfigurationBeanFactoryMetadata;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigurationBeanFactoryMetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the method source below use the unqualified type name, which Javassist's compiler could
    // not otherwise resolve.
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableListableBeanFactory");
    ctClass.addInterface(cp.get(JrConfigurationBeanFactoryMetadata.class.getName()));
    // The body reads beanFactory directly, so compiling it fails if the processed class has no
    // such field.
    ctClass.addMethod(CtNewMethod.make(
        "public ConfigurableListableBeanFactory jrGetBeanFactory() {" +
        "  return beanFactory;" +
        "}", ctClass));
  }
}

/*
 * Hooks the configuration-properties binding post processor so that bound beans are registered to
 * be rebound when property sources change. process picks one of two strategies from what the class
 * declares. Without getBinder, beanFactoryMetadata and registry,
 * registerPropertySourcesWithLocations captures the sources loaded inside
 * postProcessBeforeInitialization. Otherwise registerPropertySources adds private jrGetBeanFactory
 * and jrGetPropertySources helpers chosen per declared field and calls them after each bind. When
 * a binder field exists, afterPropertiesSet also registers that binder as a cache cleaner.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrConfigurationBeanFactoryMetadata;
import org.springframework.boot.JrConfigurationPropertiesBinder;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationPropertiesBindingPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use simple names such as SpringBootRegistry,
    // JrDefaultListableBeanFactory and the two Jr interfaces.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.BeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.boot");
    cp.importPackage(JrConfigurationPropertiesBinder.class.getName());
    cp.importPackage(JrConfigurationBeanFactoryMetadata.class.getName());

    // Pick the strategy depending on what the class declares
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBinder")
      && !JavassistUtil.hasDeclaredField(ctClass, "beanFactoryMetadata")
      && !JavassistUtil.hasDeclaredField(ctClass, "registry")) {
      // Taken only when all three members are absent; a class with a registry field but no
      // getBinder still goes to the else branch.
      registerPropertySourcesWithLocations(cp, ctClass);
    } else {
      registerPropertySources(cp, ctClass);
    }
  }

  private void registerPropertySources(ClassPool cp, CtClass ctClass) throws Exception {
    // These types select the two-argument postProcessBeforeInitialization; Javassist's
    // getDeclaredMethod throws NotFoundException if it is absent, which aborts processing.
    CtClass[] params = new CtClass[]{
      cp.get(Object.class.getName()),
      cp.get(String.class.getName())};
    // we use different strategies to obtain the appropriate bean factory and property sources
    // depending on what the class in question declares
    implementJrGetBeanFactory(ctClass);
    // Both helpers must exist before instrument runs, because the replacement source calls them
    // and is compiled immediately.
    implementJrGetPropertySources(ctClass);

    // Register the bean for reload handling in this custom ConfigurationPropertiesBindingPostProcessor
    ctClass.getDeclaredMethod("postProcessBeforeInitialization", params)
      .instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("bind".equals(m.getMethodName())) {
            // The bind result is kept in $_, so the original return value is unchanged and
            // registration happens only after binding returns normally, and only when bind was
            // given a bean (Boot 2.2+ calls it for every bean, with null for those it skips).
            m.replace("$_ = $proceed($$);"
              + "Object factory = jrGetBeanFactory();"
              + "if ($1 != null && factory instanceof JrDefaultListableBeanFactory) {"
              + "  SpringBootRegistry.registerForReloadOnPropertyChange("
              + "    (JrDefaultListableBeanFactory) factory,"
              + "    jrGetPropertySources(),"
              + "    beanName);"
              + "}");
          }
        }
      });
    // insertAfter runs the registration on each normal return of afterPropertiesSet; if the
    // factory is not a JrDefaultListableBeanFactory, nothing is registered.
    if (JavassistUtil.hasDeclaredField(ctClass, "binder")) {
      ctClass.getDeclaredMethod("afterPropertiesSet")
        .insertAfter("Object factory = jrGetBeanFactory();"
          + "if (factory instanceof JrDefaultListableBeanFactory) {"
          + "  SpringBootRegistry.registerCacheCleaner("
          + "    (JrDefaultListableBeanFactory) factory, binder);"
          + "}");
    }
  }

  /**
   * Generate an specific implementation of {@code jrGetPropertySources()} depending on what the class provides
   * */
  private void implementJrGetPropertySources(CtClass ctClass) throws CannotCompileException {
    // A declared propertySources field is returned directly; otherwise the sources are asked from
    // the binder.
    if (JavassistUtil.hasDeclaredField(ctClass, "propertySources")) {
      ctClass.addMethod(CtNewMethod.make("private Iterable jrGetPropertySources() {"
        + "  return propertySources;"
        + "}", ctClass));
    } else {
      // configurationPropertiesBinder is preferred over binder, and the chosen field is cast to
      // JrConfigurationPropertiesBinder, the interface ConfigurationPropertiesBinderCBP adds, so
      // any other runtime type throws ClassCastException.
      String binderField = JavassistUtil.hasDeclaredField(ctClass, "configurationPropertiesBinder") ? "configurationPropertiesBinder" : "binder";
      ctClass.addMethod(CtNewMethod.make("private Iterable jrGetPropertySources() {"
        + "  JrConfigurationPropertiesBinder binder = (JrConfigurationPropertiesBinder) " + binderField + ";"
        + "  return binder.jrGetPropertySources();"
        + "}", ctClass));
    }
  }

  /**
   * Generate an specific implementation of {@code jrGetBeanFactory()} depending on what the class provides
   * */
  private void implementJrGetBeanFactory(CtClass ctClass) throws CannotCompileException {
    // The order of preference is beanFactoryMetadata, then registry, then beanFactory; the
    // declared return type is Object, so callers test it with instanceof before use.
    if (JavassistUtil.hasDeclaredField(ctClass, "beanFactoryMetadata")) {
      ctClass.addMethod(CtNewMethod.make("private Object jrGetBeanFactory() {"
        + "  return ((JrConfigurationBeanFactoryMetadata) beanFactoryMetadata).jrGetBeanFactory();"
        + "}", ctClass));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "registry")) {
      ctClass.addMethod(CtNewMethod.make("private Object jrGetBeanFactory() {"
        + "  return registry;"
        + "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private Object jrGetBeanFactory() {"
        + "  return beanFactory;"
        + "}", ctClass));
    }
  }

  /**
   * Handles the three-argument postProcessBeforeInitialization that also receives the
   * ConfigurationProperties annotation.
   */
  private void registerPropertySourcesWithLocations(ClassPool cp, CtClass ctClass) throws Exception {
    CtClass[] params = new CtClass[]{
      cp.get(Object.class.getName()),
      cp.get(String.class.getName()),
      cp.get("org.springframework.boot.context.properties.ConfigurationProperties")};

    CtMethod m = ctClass.getDeclaredMethod("postProcessBeforeInitialization", params);
    // The local carries the sources from the loadPropertySources call to the later
    // bindPropertiesToTarget call inside the same invocation.
    m.addLocalVariable("jrPropSource", cp.get(Iterable.class.getName()));
    // Setting it at entry means it holds a value on every path; a bind with no earlier load passes
    // null to the registry.
    m.insertBefore("jrPropSource = null;");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("loadPropertySources")) {
          // The result of the latest loadPropertySources call is the one used.
          m.replace("$_ = $proceed($$);"
            + "jrPropSource = $_;");
        } else if (m.getMethodName().equals("bindPropertiesToTarget")) {
          // Registration happens only after binding returns normally, and only for a
          // JrDefaultListableBeanFactory.
          m.replace("$_ = $proceed($$);"
            + "if (beanFactory instanceof JrDefaultListableBeanFactory) {"
            + "  SpringBootRegistry.registerForReloadOnPropertyChange("
            + "    (JrDefaultListableBeanFactory) beanFactory,"
            + "    jrPropSource,"
            + "    beanName);"
            + "}");
        }
      }
    });
  }

}

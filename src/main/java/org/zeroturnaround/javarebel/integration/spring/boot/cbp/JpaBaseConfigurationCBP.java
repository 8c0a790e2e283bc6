/*
 * Lets a JPA base configuration refill an existing JpaVendorAdapter instead of building a new one.
 * It copies jpaVendorAdapter() into _repopulateJpaVendorAdapter, whose createJpaVendorAdapter
 * calls yield the adapter passed in. The public repopulateJpaVendorAdapter wraps that copy and
 * also pushes the current JPA properties to adapters implementing JrJpaVendorAdapter.
 * jpaVendorAdapter() itself is changed to give its result and this configuration to the properties
 * object when that object is a JrJpaProperties. Nothing changes when AbstractJpaVendorAdapter is
 * missing or the class lacks getProperties.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.boot.JrJpaBaseConfiguration;
import org.zeroturnaround.javarebel.integration.spring.boot.JrJpaProperties;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.JrJpaVendorAdapter;

public class JpaBaseConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // getProperties is required because the generated repopulate method calls it.
    if (cp.getOrNull("org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter") == null
      || !JavassistUtil.hasDeclaredMethod(ctClass, "getProperties")) {
      return; // no spring jpa around or the found JpaBaseConfiguration has no getProperties
    }


    // imports
    cp.importPackage(Map.class.getName());
    cp.importPackage("org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter");
    cp.importPackage(LoggerFactory.class.getName());
    cp.importPackage(Logger.class.getName());
    cp.importPackage(JrJpaProperties.class.getName());
    cp.importPackage(JrJpaVendorAdapter.class.getName());

    // actual modifications to the class
    ctClass.addInterface(cp.get(JrJpaBaseConfiguration.class.getName()));

    // One static logger named "Spring-Boot" serves the trace calls in both generated methods.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring-Boot\");", ctClass));

    // A copy of jpaVendorAdapter() that repopulates a given adapter instead of creating a new one
    final CtMethod jpaVendorAdapterMethod = ctClass.getDeclaredMethod("jpaVendorAdapter");

    // The copy is taken before jpaVendorAdapterMethod receives its insertAfter hook at the end, so
    // the copy never calls setJpaVendorAdapterInitialization itself.
    final CtMethod _repopulateJpaVendorAdapter = CtNewMethod.copy(jpaVendorAdapterMethod, "_repopulateJpaVendorAdapter", ctClass, null);
    _repopulateJpaVendorAdapter.addParameter(cp.get(Object.class.getName()));  // adapter param
    // The cast at entry throws ClassCastException unless the passed adapter is an
    // AbstractJpaVendorAdapter.
    _repopulateJpaVendorAdapter.addLocalVariable("jrAdapter", cp.getCtClass("org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter"));
    _repopulateJpaVendorAdapter.insertBefore("{"
      + "  jrLogger.trace(\"repopulateJpaVendorAdapter\");"
      + "  jrAdapter = (AbstractJpaVendorAdapter)$1;"
      + "}");
    _repopulateJpaVendorAdapter.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("createJpaVendorAdapter")) {
          // The original factory call is dropped, so the copied configuration steps act on the
          // supplied adapter rather than a new one.
          m.replace("$_ = jrAdapter;");
        }
      }
    });
    ctClass.addMethod(_repopulateJpaVendorAdapter);


    // This runs the copied body on the adapter, then hands getProperties().getProperties() to the
    // adapter when it implements JrJpaVendorAdapter.
    ctClass.addMethod(CtNewMethod.make("public void repopulateJpaVendorAdapter(Object adapter, Map properties) {"
      + "  _repopulateJpaVendorAdapter(adapter);"
      + "  jrLogger.trace(\"JpaVendorAdapter repopulated, jpaPropertyMap={}\", ((AbstractJpaVendorAdapter)adapter).getJpaPropertyMap());"
      + "  if (adapter instanceof JrJpaVendorAdapter) {"
      + "    ((JrJpaVendorAdapter)adapter).jrPropagateJpaProperties(getProperties().getProperties());"
      + "  }"
      + "}", ctClass));

    // Let the properties know which adapter and configuration to repopulate
    jpaVendorAdapterMethod.insertAfter("{"
      + "  if (this.properties instanceof JrJpaProperties) {"
      + "    ((JrJpaProperties)this.properties).setJpaVendorAdapterInitialization($_, this);"
      + "  }"
      + "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // check if we've got the AbstractJpaVendorAdapter or not
    boolean hasClass = JavassistUtil.hasClass(cp,
      "org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter");
    // The cached result depends only on whether the adapter class is present, which matches the
    // early return in process.
    return CachingPolicy.keyOnFlags(hasClass);
  }

}

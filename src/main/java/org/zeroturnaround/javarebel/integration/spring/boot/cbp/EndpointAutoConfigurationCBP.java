/*
 * Patches a configuration class that declares healthIndicators. Its healthEndpoint method then
 * builds the health endpoint from the HealthIndicator beans currently in the bean factory, not
 * from the map it was given. To reach the factory, the class gets a beanFactoryMetaData field when
 * it lacks one, and a generated getBeanFactory method. When a custom indicator exists, the default
 * indicator is filtered out. The field must exist before getBeanFactory is compiled, and
 * getBeanFactory before the endpoint code that calls it.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.beans.factory.annotation.Autowired;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.BooleanMemberValue;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EndpointAutoConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "healthIndicators")) {
      return;
    }

    // The imports let the source strings compiled below use simple names such as Map, BeanTypeUtil
    // and ConfigurableListableBeanFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.boot.actuate.endpoint");
    cp.importPackage("org.springframework.boot.context.properties");
    String defaultType;
    // The default indicator dropped when custom ones exist depends on the class's shape: with a
    // metricRepository field it is VanillaHealthIndicator, otherwise ApplicationHealthIndicator.
    if (JavassistUtil.hasDeclaredField(ctClass, "metricRepository")) {
      defaultType = "org.springframework.boot.actuate.health.VanillaHealthIndicator";
    } else {
      defaultType = "org.springframework.boot.actuate.health.ApplicationHealthIndicator";
    }

    // This must come before the getBeanFactory method below, whose source refers to
    // beanFactoryMetaData and would not compile without it.
    if (!JavassistUtil.hasDeclaredField(ctClass, "beanFactoryMetaData")) {
      addMissingBeanFactoryMetaDataField(ctClass);
    }
    // Returns null while the field is unset. A non-null value is cast to
    // JrConfigurationBeanFactoryMetaData, so any other implementation makes the call throw
    // ClassCastException.
    ctClass.addMethod(CtNewMethod.make(""
        + "public ConfigurableListableBeanFactory getBeanFactory() {"
        + "  if (beanFactoryMetaData != null) {"
        + "    return ((JrConfigurationBeanFactoryMetaData) beanFactoryMetaData).getBeanFactory();"
        + "  } else {"
        + "    return null;"
        + "  }"
        + "}", ctClass));

    ctClass.getDeclaredMethod("healthEndpoint").instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // This matches any constructed class whose name ends in HealthEndpoint. The replacement
        // assumes a two-argument constructor whose second argument is the indicator map. When
        // getMapOfTypes yields null, the original map is kept, and $proceed then calls the
        // constructor with the possibly replaced arguments.
        if (e.getClassName().endsWith("HealthEndpoint")) {
          e.replace(""
              + "ConfigurableListableBeanFactory factory = getBeanFactory();"
              + "Map map = BeanTypeUtil.getMapOfTypes(factory, \"org.springframework.boot.actuate.health.HealthIndicator\");"
              + "BeanTypeUtil.removeDefaultsIfCustomPresent(map, \"" + defaultType + "\");"
              + "if (map != null)"
              + "  $2 = map;"
              + "$_ = $proceed($1, $2);");
        }
      }
    });

  }

  /**
   * The annotation is Autowired(required = false), written into a runtime-visible attribute, so
   * Spring injects the field when a ConfigurationBeanFactoryMetaData bean exists and leaves it
   * null otherwise.
   */
  private void addMissingBeanFactoryMetaDataField(CtClass ctClass) throws CannotCompileException {
    CtField field = CtField.make("private ConfigurationBeanFactoryMetaData beanFactoryMetaData;", ctClass);
    ClassFile cfile = ctClass.getClassFile();
    ConstPool cpool = cfile.getConstPool();
    AnnotationsAttribute attr = new AnnotationsAttribute(cpool, AnnotationsAttribute.visibleTag);
    Annotation annot = new Annotation(Autowired.class.getName(), cpool);
    annot.addMemberValue("required", new BooleanMemberValue(false, cpool));
    attr.addAnnotation(annot);
    field.getFieldInfo().addAttribute(attr);
    ctClass.addField(field);
  }

}

/*
 * Rewires SpringApplication so that a reload can rerun command-line handling and startup profile
 * info is always logged. run(String[]) saves its arguments in the new jrArgs field.
 * createApplicationContext then adds the listener from jrGetProcessor, which wraps those arguments
 * in JrRunCmdLineOnReload, to the bean factory's reloader and reports the spring-boot version. If
 * present, logStartupProfileInfo is changed to log regardless of the info level.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SpringApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.boot");
    ctClass.addField(CtField.make("private String[] jrArgs;", ctClass));
    CtClass[] params = new CtClass[]{cp.get(String[].class.getName())};
    // jrArgs stays null until run(String[]) is entered, and jrGetProcessor passes whatever it
    // holds at that time.
    ctClass.getDeclaredMethod("run", params).insertBefore("jrArgs = args;");
    ctClass.addMethod(CtNewMethod.make(
      "public JrBeanCreationListener jrGetProcessor() {"
        + "  return new JrRunCmdLineOnReload(jrArgs);"
        + "}", ctClass));
    // The cast requires the context's bean factory to be a JrDefaultListableBeanFactory; any other
    // type throws ClassCastException after the context is created.
    ctClass.getDeclaredMethod("createApplicationContext")
      .insertAfter("JrBeanReloader reloader = ((JrDefaultListableBeanFactory) $_.getBeanFactory()).getReloader();"
        + "reloader.addBeanCreationListener(jrGetProcessor());"
        + "VersionStats.reportPackageImplVersion(\"spring-boot\", getClass());");
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "logStartupProfileInfo");
    // A class without logStartupProfileInfo gets null here and skips this step.
    if (m != null) {
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Forcing true makes the logging branch run whatever the configured level.
          if ("isInfoEnabled".equals(m.getMethodName())) {
            m.replace("{" +
              "  $_ = true;" +
              "}");
          } else if ("info".equals(m.getMethodName())) {
            // Each info call also sends its first argument to the "Spring-Boot" logger, then makes
            // the original call.
            m.replace("{" +
              "  LoggerFactory.getLogger(\"Spring-Boot\").info(\"Profile info: {}\", $1);" +
              "  $_ = $proceed($$);" +
              "}");
          }
        }
      });
    }
  }

}

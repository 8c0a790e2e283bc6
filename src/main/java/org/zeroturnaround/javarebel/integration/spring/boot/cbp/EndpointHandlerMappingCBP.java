/*
 * Makes an endpoint handler mapping take part in refresh. In classes that declare endpoints, it
 * turns that field non-final and volatile and adds three hooks. jrRelevantBean counts Endpoint
 * types as relevant, jrBeforeRefresh reloads endpoints from the mvcEndpoints bean, and
 * jrAfterRefresh reruns afterPropertiesSet. Each hook then defers to super. Do-nothing versions of
 * the hooks are added to AbstractHandlerMapping first, so the super calls have a target.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * We want now to refresh our endpoints as well.
 */
public class EndpointHandlerMappingCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    if (!JavassistUtil.hasDeclaredField(ctClass, "endpoints")) {
      LoggerFactory.getLogger("Spring-Boot").info("Skip EndpointHandlerMappingCBP for {}", ctClass.getName());
      return;
    }

    cp.importPackage("org.springframework.boot");
    cp.importPackage("org.springframework.boot.actuate.endpoint");
    cp.importPackage("org.springframework.boot.actuate.endpoint.mvc");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");

    // This must precede the methods below: their super.jr... calls compile only if an ancestor
    // declares those methods.
    addServletStubs(cp);

    // endpoints is reassigned on refresh, so it must not stay final
    CtField field = ctClass.getDeclaredField("endpoints");
    // Since & binds tighter than |, this reads (mods & ~FINAL) | VOLATILE. For example, private
    // final (0x12) becomes private volatile (0x42).
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL | Modifier.VOLATILE);

    ctClass.addMethod(CtNewMethod.make("public boolean jrRelevantBean(Class klass) {"
        + "  return Endpoint.class.isAssignableFrom(klass) || super.jrRelevantBean(klass);"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {"
        + "  DefaultListableBeanFactory _factory = ((DefaultListableBeanFactory)getApplicationContext().getAutowireCapableBeanFactory());"
        + "  this.endpoints = ((MvcEndpoints)_factory.getBean(\"mvcEndpoints\")).getEndpoints();"
        + "  super.jrBeforeRefresh();"
        + "}", ctClass));

    // Just reuse the initialization code
    ctClass.addMethod(CtNewMethod.make("public void jrAfterRefresh() {"
        + "  afterPropertiesSet();"
        + "  super.jrAfterRefresh();"
        + "}", ctClass));
  }

  /**
   * These are base behaviours: the refresh hooks do nothing, and no bean is relevant unless a
   * subclass override says so.
   */
  private void addServletStubs(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass sc = cp.get("org.springframework.web.servlet.handler.AbstractHandlerMapping");
    sc.addMethod(CtNewMethod.make("public void jrBeforeRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public void jrAfterRefresh() {}", sc));
    sc.addMethod(CtNewMethod.make("public boolean jrRelevantBean(Class klass) { return false; }", sc));
  }

}

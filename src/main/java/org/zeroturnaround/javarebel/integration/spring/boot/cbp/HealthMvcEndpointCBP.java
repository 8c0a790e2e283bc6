/*
 * Rewrites a health MVC endpoint class so that, once health indicator classes change, its next
 * invoke swaps in a freshly created health endpoint bean. The injected fields hold the bean
 * factory, the time of the last reload and a pending-refresh flag. beansMayHaveChanged raises the
 * flag and setBeanFactory stores the factory. Code prepended to invoke checks shouldReload,
 * destroys the old endpoints, fetches the healthEndpoint bean and hands it to setDelegate.
 * Constructors that call super register each new instance as a bean event listener.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.BeanTypeUtil;
import org.springframework.boot.BootEndpointHelper;
import org.springframework.boot.JrDelegateSetter;
import org.springframework.boot.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HealthMvcEndpointCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this processor loads and pasted into the generated source as a literal, so
   * classes already processed keep the value they were built with.
   */
  private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  public static final String HEALTH_ENDPOINT_ID = "healthEndpoint";

    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // These imports let the generated source strings use short names such as BeanFactory,
        // Endpoint and JrBeanReloader.
        cp.importPackage("org.springframework.beans");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.boot.actuate.endpoint.Endpoint");
    cp.importPackage("org.springframework.boot.actuate.endpoint.HealthEndpoint");

        // Looked up before any change is made, so a class without invoke fails here with
        // NotFoundException and is left untouched.
        CtMethod m = ctClass.getDeclaredMethod("invoke");

        // The delegate setter is only added when the class has a delegate field.
        try {
            // Throws NotFoundException when there is no delegate field, and the empty catch then
            // skips the interface and the setter.
            ctClass.getDeclaredField("delegate");
            // re-set delegate after refresh
            ctClass.addInterface(cp.get(JrDelegateSetter.class.getName()));
            ctClass.addMethod(CtNewMethod.make("public void setDelegate(Endpoint endpoint) {" +
                "  this.delegate = (HealthEndpoint)endpoint;" +
                "}", ctClass));
        } catch (NotFoundException nfe) {}

        ctClass.addField(CtField.make("private volatile "+ConfigurableListableBeanFactory.class.getName()+" __beanFactory;", ctClass));
        // Set at construction, so the first reload cannot happen until CHECK_INTERVAL milliseconds
        // after the instance is created.
        ctClass.addField(CtField.make("private volatile long __lastCheck = System.currentTimeMillis();", ctClass));
        ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));

        ctClass.addInterface(cp.get(BeanFactoryAware.class.getName()));
        ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

        // While a refresh is already pending the type scan is skipped, and only the reload block
        // in invoke clears the flag.
        ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(java.util.Set classes) {" +
            "  if (__refresh) return;" +
            "  if (" + BeanTypeUtil.class.getName() + ".containsType(classes, " + HealthIndicator.class.getName() + ".class)) {" +
            "    __refresh = true;" +
            "  }" +
            "}", ctClass
            ));
        // __beanFactory stays null until the factory calls this, and the cast fails if the factory
        // is not a ConfigurableListableBeanFactory.
        ctClass.addMethod(CtMethod.make("public void setBeanFactory(BeanFactory beanFactory) {" +
            "  __beanFactory = (" + ConfigurableListableBeanFactory.class.getName() + ")beanFactory;" +
            "}", ctClass));

        // Needs both a pending refresh and strictly more than the interval since the last reload;
        // with __lastCheck at 1000 and an interval of 3000, it first returns true at 4001.
        ctClass.addMethod(CtMethod.make("private boolean shouldReload() {" +
            "  return __refresh && System.currentTimeMillis() > __lastCheck + " + CHECK_INTERVAL + ";" +
            "}", ctClass));

        CtConstructor[] c = ctClass.getDeclaredConstructors();

        for (int i = 0; i < c.length; i++) {
            // Only constructors that call super register, so a constructor that delegates through
            // this(...) does not register the same instance twice.
            if (c[i].callsSuper()) {
                c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
            }
        }


        // Old endpoints are destroyed before getBean so the factory creates a new one. Skipped
        // when no delegate setter was added here or in a superclass, as the cast would fail.
        m.insertBefore("if (shouldReload() && this instanceof " + JrDelegateSetter.class.getName() + ") {" +
            "  " + BootEndpointHelper.class.getName() + ".destroyEndpoints(__beanFactory, \"" + HealthEndpoint.class.getName() + "\");" +
            "  (( " + JrDelegateSetter.class.getName() + ")this).setDelegate((" + HealthEndpoint.class.getName() + ")__beanFactory.getBean(\"" + HEALTH_ENDPOINT_ID + "\"));" +
            "  __lastCheck = System.currentTimeMillis();" +
            "  __refresh = false;" +
            "}");
    }
}

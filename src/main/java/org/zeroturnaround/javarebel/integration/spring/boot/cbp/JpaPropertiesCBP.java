/*
 * When Spring's Database class is visible, makes the processed class an InitializingBean and a
 * JrJpaProperties that pushes its settings to a JPA vendor adapter again after a reload.
 * setJpaVendorAdapterInitialization stores weak references to the adapter and the configuration.
 * Each public set* method marks the object dirty while SpringReloadInfo reports a reload.
 * afterPropertiesSet then clears the flag and, if both referents are still alive, calls
 * repopulateJpaVendorAdapter with the current properties.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.boot.JrJpaBaseConfiguration;
import org.zeroturnaround.javarebel.integration.spring.boot.JrJpaProperties;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

public class JpaPropertiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(final ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {

        // Without that class in the pool nothing is added, and the class loads unmodified.
        if (cp.getOrNull("org.springframework.orm.jpa.vendor.Database") == null) {
            return;
        }

        // These imports let the source strings compiled below use short names such as
        // WeakReference, Logger and JrJpaBaseConfiguration.
        cp.importPackage("java.lang.ref.WeakReference");
        cp.importPackage(Logger.class.getName());
        cp.importPackage(LoggerFactory.class.getName());
        cp.importPackage(JrJpaBaseConfiguration.class.getName());

        // Spring calls afterPropertiesSet on InitializingBean beans once their properties are set,
        // which gives the reload check below its hook.
        ctClass.addInterface(cp.get("org.springframework.beans.factory.InitializingBean"));

        ctClass.addInterface(cp.get(JrJpaProperties.class.getName()));
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring-Boot\");", ctClass));
        // Weak references keep this object from holding the adapter and configuration in memory;
        // either may be cleared, which afterPropertiesSet checks.
        ctClass.addField(CtField.make("private WeakReference jrJpaVendorAdapterRef;", ctClass));
        ctClass.addField(CtField.make("private WeakReference jrJpaConfigurationRef;", ctClass));
        ctClass.addField(CtField.make("private boolean jrDirty = false;", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void setJpaVendorAdapterInitialization(Object adapter, JrJpaBaseConfiguration configuration) { " +
            " jrJpaVendorAdapterRef = new WeakReference(adapter);" +
            " jrJpaConfigurationRef = new WeakReference(configuration);" +
            "}", ctClass));

        // The list is read after setJpaVendorAdapterInitialization is added but before
        // afterPropertiesSet, so that public set method is instrumented too.
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().startsWith("set") && (m.getModifiers() & java.lang.reflect.Modifier.PUBLIC) != 0) {
                // insertAfter code runs only on a normal return, so a setter that throws leaves
                // jrDirty as it was.
                m.insertAfter("{ " +
                        " if (" + SpringReloadInfo.class.getName() + ".isReloading()){" +
                        "   jrDirty = true;" +
                        " }" +
                        "}");
            }
        }

        ctClass.addMethod(CtNewMethod.make("public void afterPropertiesSet() { " +
            " jrLogger.trace(\"JpaProperties.afterPropertiesSet, jrDirty={}\", Boolean.valueOf(jrDirty)); " +
            " if (jrDirty) { " +
            "   jrDirty = false;" +
            "   if (jrJpaVendorAdapterRef != null && jrJpaConfigurationRef != null) {" +
            "     Object adapter = jrJpaVendorAdapterRef.get();" +
            "     JrJpaBaseConfiguration conf = (JrJpaBaseConfiguration)jrJpaConfigurationRef.get();" +
            "     if (adapter != null && conf != null) {" +
            "       jrLogger.trace(\"call repopulateJpaVendorAdapter, showSql={}, properties={}\", Boolean.valueOf(this.showSql), this.properties);" +
            "       conf.repopulateJpaVendorAdapter(adapter, this.getProperties());" +
            "     }" +
            "   }" +
            " }" +
            "}", ctClass));

    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The cached result is keyed on whether the Database class is present, which matches the
        // early return in process.
        return CachingPolicy.keyOnClasses(cp, "org.springframework.orm.jpa.vendor.Database");
    }

}

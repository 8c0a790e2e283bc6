/*
 * Rewrites an MVC endpoints holder so its endpoint collection is rebuilt after Endpoint classes
 * change. Constructors that call super register the instance with JrBeanReloader.
 * beansMayHaveChanged passes the changed classes to a shared MvcEndpointUtil and raises a flag.
 * getEndpoints, made synchronized, sees the flag, empties the collection, reruns
 * afterPropertiesSet and prunes entries with BeanTypeUtil.removeIllegal. Inside
 * afterPropertiesSet, the beans found by beansOfTypeIncludingAncestors are handed to the helper's
 * filter before use.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.springframework.boot.BeanTypeUtil;
import org.springframework.boot.MvcEndpointUtil;
import org.springframework.boot.actuate.endpoint.Endpoint;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MvcEndpointsCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.springframework.beans");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util.Map");
        ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

        ctClass.addField(CtField.make("protected volatile boolean __refresh = false;", ctClass));
        // Static, so one helper per processed class is shared by all its instances; the classes
        // given to provideChangedClasses are seen by filterCollection in afterPropertiesSet.
        ctClass.addField(CtField.make("protected static final " + MvcEndpointUtil.class.getName()+ " __helper = new "+ MvcEndpointUtil.class.getName() +"();", ctClass));

        CtMethod afterPropertiesSet = ctClass.getDeclaredMethod("afterPropertiesSet");
        afterPropertiesSet.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws  CannotCompileException {
            // Only calls with this name are replaced: $proceed($$) makes the original call with
            // the same arguments and stores its result in $_, then the map's values go to
            // filterCollection.
            if (m.getMethodName().equals("beansOfTypeIncludingAncestors")) {
              m.replace("$_ = $proceed($$);" +
                "__helper.filterCollection($_.values());");
            }
          }
        });

        CtConstructor[] c = ctClass.getDeclaredConstructors();
        for (int i = 0; i < c.length; i++) {
            // Constructors that delegate through this(...) are skipped, so each instance registers
            // once.
            if (c[i].callsSuper()) {
                c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
            }
        }

        // The early return skips the scan while a rebuild is pending, and only getEndpoints clears
        // the flag.
        ctClass.addMethod(CtNewMethod.make("public void beansMayHaveChanged(java.util.Set classes) {" +
            "  if (__refresh) return;" +
            "  if(" + BeanTypeUtil.class.getName() + ".containsType(classes, " + Endpoint.class.getName() + ".class)) {" +
            "    __helper.provideChangedClasses(classes);" +
            "    __refresh = true;" +
            "  }" +
            "}", ctClass));

        CtMethod getEndpoints = ctClass.getDeclaredMethod("getEndpoints");
        // Synchronized, so that one rebuild runs at a time. Clearing first keeps stale endpoints
        // from staying next to the re-added ones. The flag is cleared before the list is rebuilt,
        // so a batch that arrives meanwhile leads to another rebuild.
        getEndpoints.setModifiers(getEndpoints.getModifiers() | Modifier.SYNCHRONIZED);
        getEndpoints.insertBefore("if (__refresh) {" +
            "  __refresh = false;" +
            "  this.endpoints.clear();" +
            "  afterPropertiesSet();" +
            "  " + BeanTypeUtil.class.getName() + ".removeIllegal(this.endpoints);" +
            "}");
    }
}

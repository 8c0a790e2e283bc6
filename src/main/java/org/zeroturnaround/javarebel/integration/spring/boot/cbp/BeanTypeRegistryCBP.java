/*
 * Patches the get method of the processed class so that each call it makes to
 * isAllowEagerClassLoading yields false, and logs one info line per replaced call. Classes that
 * declare a beanFactory field are returned unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanTypeRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
		// Returning here leaves any class that declares a beanFactory field exactly as it was
		// loaded.
		if (JavassistUtil.hasDeclaredField(ctClass, "beanFactory")) {
			return;
		}
		
		ctClass.getDeclaredMethod("get").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("isAllowEagerClassLoading".equals(m.getMethodName())) {
					LoggerFactory.getLogger("Spring-Boot").info("Disabled OptimizedBeanTypeRegistry in " + ctClass.getName());
					// $_ is the call's result, so the original call is no longer made and false is
					// stored in its place.
					m.replace("$_ = false;");
				}
			}
		});
	}
	
}

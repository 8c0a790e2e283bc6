/*
 * Rewrites the Spring Data repository registration class so that each registerRepositoriesIn call
 * inside registerBeanDefinitions is recorded as a repository scan and runs between enterScanner
 * and exitScanner. Nothing is changed when RepositoryConfigurationDelegate is not in the class
 * pool, and the caching policy keys on that same class.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractRepositoryConfigurationSourceSupportCBP
		extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtClass configDelegateClass = cp.getOrNull("org.springframework.data.repository.config.RepositoryConfigurationDelegate");
		// Without the delegate class there is nothing to attach the interface to, so both edits
		// are skipped together.
		if (configDelegateClass == null)
			return;

		cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
		// This edits a different class from the pool than ctClass.
		configDelegateClass.addInterface(cp.get("org.zeroturnaround.javarebel.integration.spring.context.annotations.JrRepositoryConfigurationDelegate"));

		ctClass.getDeclaredMethod("registerBeanDefinitions")
				.instrument(new ExprEditor() {
					public void edit(MethodCall m) throws CannotCompileException {
						if ("registerRepositoriesIn".equals(m.getMethodName())) {
							// The finally block keeps every enterScanner paired with exitScanner
							// even when the original call throws, and $_ keeps the original return
							// value.
							m.replace("{" +
									"  AnnotationBeanDefinitionManager.registerRepositoryScan($0, $2, $1, null);" +
									"  AnnotationBeanDefinitionManager.enterScanner($1);" +
									"  try {" +
									"    $_ = $proceed($$);" +
									"  }" +
									"  finally {" +
									"    AnnotationBeanDefinitionManager.exitScanner();" +
									"  }" +
									"}");

						}
					}
				});
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		return CachingPolicy.keyOnClasses(cp, new String[]{"org.springframework.data.repository.config.RepositoryConfigurationDelegate"});
	}

}

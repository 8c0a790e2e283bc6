/*
 * Makes the properties-file source loader return properties that can reload from their resource.
 * Unless SpringPluginConfiguration.IGNORE_PROPERTIES is set, the class gets JrPropertySourceLoader
 * with a jrReadMap that reads a Resource through PropertiesLoaderUtils. Every load method with at
 * least two parameters is rewritten so that its loadProperties results are wrapped in
 * ResourceReloadingProperties, tied to this loader, the resource argument and an optional profile.
 * unmodifiableMap is skipped for these wrapped values so the wrapper is returned as is.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrPropertyDocumentIdentifier;
import org.springframework.boot.JrPropertySourceLoader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class PropertiesPropertySourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
			return; //skip!
		}

		cp.importPackage("java.util");
		cp.importPackage("org.springframework.core.io");
		cp.importPackage("org.springframework.core.io.support");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.spring.boot");
		cp.importPackage(JrPropertyDocumentIdentifier.class.getName());

		ctClass.addInterface(cp.get(JrPropertySourceLoader.class.getName()));

		// A null resource is logged as an error and yields empty Properties instead of an
		// exception.
		ctClass.addMethod(CtNewMethod.make(
				"public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) {" +
				"  if(resource != null) {" +
				"    return PropertiesLoaderUtils.loadProperties(resource);" +
				"  }" +
				"  LoggerFactory.getLogger(\"Spring-Boot\").error(\"resource == null;\");" +
				"  return new Properties();" +
				"}", ctClass));

		for (CtMethod load : ctClass.getDeclaredMethods()) {
			if (load.getName().equals("load")
					&& (load.getParameterTypes().length >= 2)) {
				final String jrResourceName = "jrResource";
				// The second parameter is exposed as local jrResource so that the replacement
				// source can name it.
				JavassistUtil.addLocalForParameter(load, 2, jrResourceName);
				// A profile is used only for exactly three parameters with a String third one:
				// load(String, Resource, String) passes jrProfile, while load(String, Resource)
				// passes new Profile(null).
				final boolean usesProfile = load.getParameterTypes().length == 3
						&& "java.lang.String".equals(load.getParameterTypes()[2].getName());
				if (usesProfile) {
					JavassistUtil.addLocalForParameter(load, 3, "jrProfile");
				}
				load.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if (m.getMethodName().equals("loadProperties")) {
							String profile = usesProfile ? "jrProfile" : "null";
							// A List return type means several documents, which go through
							// ResourceReloadingProperties.process instead of one wrapper.
							if (m.getSignature().endsWith(")Ljava/util/List;")) {
								m.replace("$_ = ResourceReloadingProperties.process($proceed($$), this, new Profile(" + profile + "), " + jrResourceName + ", null);");
							} else {
								m.replace("$_ = new ResourceReloadingProperties($proceed($$), this, new Profile(" + profile + "), " + jrResourceName + ", null);");
							}
						} else if (m.getMethodName().equals("unmodifiableMap")) {
							// Returning the wrapper unchanged keeps its reload behaviour, which an
							// unmodifiable copy would hide.
							m.replace("if ($1 instanceof ResourceReloadingProperties) {"
								+ "  $_ = $1;"
								+ "}"
								+ "else {"
								+ "  $_ = $proceed($$);"
								+ "}");
						}
					}
				});
			}
		}
	}

}

/*
 * Rewrites the bytecode of a YAML property source loader class so that its load method hands back
 * property maps that can reload from their resource. process stops early when the plugin
 * configuration ignores properties. Otherwise it imports names for the compiled snippets and adds
 * the JrPropertySourceLoader interface and a logger field. It then picks a variant from how many
 * parameters load takes, adds a jrReadMap method whose body depends on which Spring Boot YAML
 * classes the pool can resolve, and rewrites calls inside load to wrap their results. The cache
 * key uses those same class names.
 */
package org.zeroturnaround.javarebel.integration.spring.boot.cbp;

import org.springframework.boot.JrPropertyDocumentIdentifier;
import org.springframework.boot.JrPropertySourceLoader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.boot.YamlPropertySourceLoaderUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class YamlPropertySourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When properties are ignored, the class is left exactly as loaded, with no interface, field
    // or patched method.
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return;
    }
    // These imports let the source strings compiled below use short class names; a compiled
    // snippet naming a class outside them would fail to resolve.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.boot.env");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.boot.yaml");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.boot");
    // Single class names are imported too, so these classes resolve by simple name in the
    // snippets.
    cp.importPackage(JrPropertyDocumentIdentifier.class.getName());
    cp.importPackage(YamlPropertySourceLoaderUtil.class.getName());

    ctClass.addInterface(cp.get(JrPropertySourceLoader.class.getName()));
    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Spring-Boot\");", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("load");
    // The two flags never both hold: four parameters means load takes a profile predicate, three
    // means a profile, and any other count means neither.
    boolean usesPredicate = m.getParameterTypes().length == 4;
    boolean usesProfile = m.getParameterTypes().length == 3;
    implementJrReadMap(cp, ctClass, usesPredicate, usesProfile);
    // Parameter 2 is copied into the local jrResource so every replaced call below can pass the
    // resource to the wrapper it builds.
    JavassistUtil.addLocalForParameter(m, 2, "jrResource");
    patchLoadToReturnReloadingProperties(m, usesPredicate, usesProfile);
  }

  private void patchLoadToReturnReloadingProperties(CtMethod m, boolean usesPredicate, boolean usesProfile) throws NotFoundException, CannotCompileException {
    // This text is spliced into the Profile constructor, so the wrappers get either the jrProfile
    // local or a literal null.
    String profile = usesProfile ? "jrProfile" : "null";

    if (usesProfile) {
      JavassistUtil.addLocalForParameter(m, 3, "jrProfile");
    }
    if (usesPredicate) {
      JavassistUtil.addLocalForParameter(m, 4, "jrAcceptsProfiles");

      // Each call named load inside the method is replaced, and its result is wrapped together
      // with this loader, the resource and the predicate.
      m.instrument(
          new JavassistUtil.MethodCallReplaceEditor(
              "load",
              "$_ = new ResourceReloadingMap($proceed($$), this, new Profile(" + profile + "), " +
                  "jrResource, jrAcceptsProfiles);"
          )
      );
    } else {
      // A List result holds one map per YAML document, so each map is wrapped on its own.
      if (m.getReturnType().getName().equals("java.util.List")) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // The profiles value is read from each map's own content; a list of two documents
            // yields two ResourceReloadingMap wrappers, each with its own ProfilesString.
            if (m.getMethodName().equals("load")) {
              m.replace(
                "{ " +
                "  List properties = $proceed($$); " +
                "  List wrappedProperties = new ArrayList(properties.size()); " +
                "  for (int i = 0; i < properties.size(); i++ ) { " +
                "    Map props = (Map) properties.get(i); " +
                "    String profiles = YamlPropertySourceLoaderUtil.getCandidateProfilesProperty(props); " +
                "    wrappedProperties.add(new ResourceReloadingMap(props, this, new ProfilesString(profiles), jrResource, null)); " +
                "  } " +
                "  $_ = wrappedProperties;" +
                "}"
              );
            } else if (m.getMethodName().equals("unmodifiableMap")) {
              // An already wrapped map is returned as is, so the value stays a
              // ResourceReloadingMap rather than becoming an unmodifiable view of it.
              m.replace(
                "if ($1 instanceof ResourceReloadingMap) { " +
                "  $_ = $1; " +
                "}" +
                "else { " +
                "  $_ = $proceed($$); " +
                "}"
              );
            }
          }
        });
      } else {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // getObject results are wrapped as ResourceReloadingProperties, while process or load
            // results are wrapped as ResourceReloadingMap.
            if (m.getMethodName().equals("getObject")) {
              m.replace("$_ = new ResourceReloadingProperties($proceed($$), this, new Profile(" + profile + "), jrResource, null);");
            } else if (m.getMethodName().equals("process") || m.getMethodName().equals("load")) {
              m.replace("$_ = new ResourceReloadingMap($proceed($$), this, new Profile(" + profile + "), jrResource, null);");
            }
          }
        });
      }
    }
  }

  /**
   * The body is chosen by which classes the pool resolves: OriginTrackedYamlLoader first, then the
   * nested Processor, and otherwise YamlPropertiesFactoryBean. acceptedProfiles is only used, as a
   * cast to Predicate, in the predicate variant.
   */
  private void implementJrReadMap(ClassPool cp, CtClass ctClass, boolean usesPredicate, boolean usesProfile) throws CannotCompileException, NotFoundException {
    if (cp.getOrNull("org.springframework.boot.env.OriginTrackedYamlLoader") != null) {
      if (usesPredicate) {
        ctClass.addMethod(CtNewMethod.make(
            "public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) { " +
                " return new OriginTrackedYamlLoader(resource, documentIdentifier.getIdentifier(), (java.util.function.Predicate) acceptedProfiles).load();" +
                "}",
            ctClass));
      } else if (!usesProfile) {
        // With neither a predicate nor a profile, all documents are loaded and the one whose
        // profiles property matches the identifier is chosen.
        ctClass.addMethod(CtNewMethod.make(
            "public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) { " +
                " List candidates = new OriginTrackedYamlLoader(resource).load();" +
                " return YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(candidates, documentIdentifier.getIdentifier());" +
                "}",
            ctClass));
      } else {
        // In the profile variant, the identifier is passed straight to the loader as the profile.
        ctClass.addMethod(CtNewMethod.make(
            "public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) { " +
                " return new OriginTrackedYamlLoader(resource, documentIdentifier.getIdentifier()).load();" +
                "}",
            ctClass));
      }
    } else if (cp.getOrNull("org.springframework.boot.env.YamlPropertySourceLoader$Processor") != null) {
      ctClass.addMethod(CtNewMethod.make(
          "public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) { " +
              " return new YamlPropertySourceLoader$Processor(resource, documentIdentifier.getIdentifier()).process();" +
              "}",
          ctClass));
    } else {
      // A null identifier uses a no-argument matcher with matchDefault true. Any other identifier
      // turns matchDefault off and matches only documents for that single profile.
      ctClass.addMethod(CtNewMethod.make(
          "public Map jrReadMap(Resource resource, JrPropertyDocumentIdentifier documentIdentifier, Object acceptedProfiles) { " +
              " YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();" +
              " if (documentIdentifier.getIdentifier() == null) { " +
              "   factory.setMatchDefault(true);" +
              "   factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher() });" +
              " } else { " +
              "   factory.setMatchDefault(false);" +
              "   factory.setDocumentMatchers(new SpringProfileDocumentMatcher[] { new SpringProfileDocumentMatcher(new String[] {documentIdentifier.getIdentifier()}) });" +
              " } " +
              " factory.setResources(new org.springframework.core.io.Resource[] { resource });" +
              " return factory.getObject();" +
              "}",
          ctClass));
    }
  }

  /**
   * The key uses the two classes whose presence decides the jrReadMap body, so cached bytes made
   * with one body are not reused where the other would be generated.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
        "org.springframework.boot.env.OriginTrackedYamlLoader",
        "org.springframework.boot.env.YamlPropertySourceLoader$Processor"});
  }
}

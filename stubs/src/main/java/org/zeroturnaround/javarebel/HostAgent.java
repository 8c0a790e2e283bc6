// Stand-in of the host: the -javaagent entry. It loads the plug-in named by the Plugin-Class entry
// in the manifest of the jar that the setting host.plugin_jar gives, calls its preinit, and then
// runs the processors registered for each class as it loads: the plug-in's in the class loaders
// where its checkDependencies is true, and the host's own Spring support everywhere.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HostAgent implements ClassFileTransformer {
    private static final Logger log = LoggerFactory.getLogger("Host");

    private final Plugin plugin;
    private final Integration spring = new Integration();
    private final Map<ClassLoader, Boolean> pluginEnabled = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

    public static void premain(String args, Instrumentation inst) throws Exception {
        JarFile jar = new JarFile(System.getProperty("host.plugin_jar"));
        inst.appendToSystemClassLoaderSearch(jar);
        String pluginClass = jar.getManifest().getMainAttributes().getValue("Plugin-Class");
        Plugin plugin = (Plugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.preinit();
        log.info("Plugin '{}' started from {}", plugin.getName(), jar.getName());
        inst.addTransformer(new HostAgent(plugin));
    }

    HostAgent(Plugin plugin) {
        this.plugin = plugin;
        spring.addIntegrationProcessor(null, "org.springframework.beans.factory.support.DefaultListableBeanFactory", new JavassistClassBytecodeProcessor() {
            public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
                ctClass.addInterface(cp.get("org.springframework.beans.JrDefaultListableBeanFactory"));
                ctClass.addField(CtField.make("private org.springframework.beans.JrBeanReloader jrReloader;", ctClass));
                ctClass.addMethod(CtNewMethod.make("public synchronized org.springframework.beans.JrBeanReloader getReloader() {"
                        + "  if (jrReloader == null) jrReloader = new org.springframework.beans.JrBeanReloader(this);"
                        + "  return jrReloader;"
                        + "}", ctClass));
            }
        });
        spring.addIntegrationProcessor(null, "org.springframework.core.env.MapPropertySource", new JavassistClassBytecodeProcessor() {
            public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
                ctClass.addInterface(cp.get("org.springframework.core.JrReloadablePropertySource"));
                ctClass.addMethod(CtNewMethod.make("public boolean jrReloadProps() {"
                        + "  return source instanceof org.springframework.core.JrReloadablePropertySource"
                        + "    && ((org.springframework.core.JrReloadablePropertySource) source).jrReloadProps();"
                        + "}", ctClass));
            }
        });
        spring.addIntegrationProcessor(null, "javax.servlet.http.HttpServlet", new JavassistClassBytecodeProcessor() {
            public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
                ctClass.getDeclaredMethod("service", new CtClass[] { cp.get("javax.servlet.ServletRequest"), cp.get("javax.servlet.ServletResponse") })
                        .insertBefore(RequestIntegrationFactory.class.getName() + ".getInstance().fireBeforeRequest();");
            }
        });
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytecode) {
        if (loader == null || className == null) {
            return null;
        }
        String name = className.replace('/', '.');
        JavassistClassBytecodeProcessor processor = spring.getProcessor(name);
        if (processor == null) {
            processor = IntegrationFactory.getInstance().getProcessor(name);
            if (processor == null || !isPluginEnabled(loader)) {
                return null;
            }
        }
        return processor.process(loader, name, bytecode);
    }

    private boolean isPluginEnabled(final ClassLoader loader) {
        Boolean enabled = pluginEnabled.get(loader);
        if (enabled == null) {
            enabled = plugin.checkDependencies(loader, new ClassResourceSource() {
                public URL getClassResource(String className) {
                    return loader.getResource(className.replace('.', '/') + ".class");
                }
            });
            pluginEnabled.put(loader, enabled);
        }
        return enabled;
    }
}

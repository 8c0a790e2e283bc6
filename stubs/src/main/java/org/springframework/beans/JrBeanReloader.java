// Stand-in of the host: the reloader of one bean factory. Before each HTTP request it
// (a) destroys and creates again each singleton whose class file changed, and hands the new beans
// to the bean creation listeners; (b) re-reads the reloadable property sources, those registered
// and those of the factory's environment, and when one changed, tells the property change
// listeners and initializes again each bean of the factory named through addNeedsAutowire.
package org.springframework.beans;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.support.FileResource;

public class JrBeanReloader extends RequestListenerAdapter {
    private static final Logger log = LoggerFactory.getLogger("Spring");

    private final DefaultListableBeanFactory factory;
    private final List<JrPropertyChangeListener> propertyChangeListeners = new CopyOnWriteArrayList<JrPropertyChangeListener>();
    private final List<JrReloadablePropertySource> propertySources = new CopyOnWriteArrayList<JrReloadablePropertySource>();
    private final List<JrBeanCreationListener> beanCreationListeners = new CopyOnWriteArrayList<JrBeanCreationListener>();
    private final Set<String> needsAutowire = new LinkedHashSet<String>();
    private final Map<String, MonitoredResource> classFiles = new HashMap<String, MonitoredResource>();

    public JrBeanReloader(DefaultListableBeanFactory factory) {
        this.factory = factory;
        RequestIntegrationFactory.getInstance().addRequestListener(weak);
    }

    public void addPropertyChangeListener(JrPropertyChangeListener listener) {
        propertyChangeListeners.add(listener);
    }

    public void addReloadablePropertySource(JrReloadablePropertySource source) {
        propertySources.add(source);
    }

    public void addBeanCreationListener(JrBeanCreationListener listener) {
        beanCreationListeners.add(listener);
    }

    public synchronized void addNeedsAutowire(Set<String> beanNames) {
        needsAutowire.addAll(beanNames);
    }

    @Override
    public synchronized void beforeRequest() {
        SpringReloadInfo.setReloading(true);
        try {
            reloadChangedBeans();
            reloadProperties();
        } finally {
            SpringReloadInfo.setReloading(false);
        }
    }

    private void reloadChangedBeans() {
        for (String name : factory.getBeanDefinitionNames()) {
            Object bean = factory.containsSingleton(name) ? factory.getSingleton(name) : null;
            if (bean != null && classFileChanged(bean.getClass())) {
                log.info("Class of bean '{}' changed, creating it again", name);
                factory.destroySingleton(name);
                JrBeanCreationEvent event = new JrBeanCreationEvent(factory.getBean(name));
                for (JrBeanCreationListener listener : beanCreationListeners) {
                    listener.onBeanCreate(event);
                }
            }
        }
    }

    /** The first look at a class only notes its class file's time. */
    private boolean classFileChanged(Class<?> c) {
        if (!classFiles.containsKey(c.getName())) {
            ClassLoader cl = c.getClassLoader();
            File file = cl == null ? null : ResourceUtil.getFileFromURL(cl.getResource(c.getName().replace('.', '/') + ".class"));
            classFiles.put(c.getName(), file == null ? null : new MonitoredResource(new FileResource(file)));
            return false;
        }
        MonitoredResource classFile = classFiles.get(c.getName());
        return classFile != null && classFile.modified();
    }

    private void reloadProperties() {
        Set<JrReloadablePropertySource> sources = new LinkedHashSet<JrReloadablePropertySource>(propertySources);
        Object environment = factory.containsSingleton("environment") ? factory.getSingleton("environment") : null;
        if (environment instanceof ConfigurableEnvironment) {
            for (PropertySource<?> source : ((ConfigurableEnvironment) environment).getPropertySources()) {
                if (source instanceof JrReloadablePropertySource) {
                    sources.add((JrReloadablePropertySource) source);
                }
            }
        }
        boolean changed = false;
        for (JrReloadablePropertySource source : sources) {
            changed |= source.jrReloadProps();
        }
        if (!changed) {
            return;
        }
        for (JrPropertyChangeListener listener : propertyChangeListeners) {
            listener.onPropertiesChanged();
        }
        List<String> names = new ArrayList<String>(needsAutowire);
        needsAutowire.clear();
        for (String name : names) {
            if (factory.containsBean(name)) {
                factory.initializeBean(factory.getBean(name), name);
            }
        }
    }
}

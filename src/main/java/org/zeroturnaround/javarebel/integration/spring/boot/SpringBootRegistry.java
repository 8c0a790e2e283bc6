/*
 * Keeps one registry per bean factory, which collects reloadable property sources and the names of
 * beans bound from them. When it is created, a registry registers itself with the factory's
 * reloader both as a reloadable property source and as a property change listener. jrReloadProps
 * asks every collected source to reload and reports whether any changed. onPropertiesChanged
 * clears the optional cache cleaner and queues every recorded bean name for autowiring.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPropertyChangeListener;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.env.PropertySource;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class SpringBootRegistry implements JrPropertyChangeListener, JrReloadablePropertySource {
	private static Logger jrLogger = LoggerFactory.getLogger(SpringBootPlugin.PRODUCT_PREFIX);

	/**
	 * Only the synchronized static methods read or write this map.
	 */
	private static Map<JrDefaultListableBeanFactory, SpringBootRegistry> factories = new WeakIdentityHashMap<JrDefaultListableBeanFactory, SpringBootRegistry>();
	
	private JrDefaultListableBeanFactory factory;
	private Set<String> names = new HashSet<String>();
	private Map<String, JrReloadablePropertySource> sources = Collections.synchronizedMap(new HashMap<String, JrReloadablePropertySource>());
	private CacheCleaner cc;
	
	private SpringBootRegistry(JrDefaultListableBeanFactory factory) {
		this.factory = factory;
		factory.getReloader().addReloadablePropertySource(this);
		factory.getReloader().addPropertyChangeListener(this);
	}
	
	/**
	 * Creates the registry lazily on first use, so a factory has at most one registry and at most
	 * one registration with its reloader.
	 */
	private static synchronized SpringBootRegistry getInstance(JrDefaultListableBeanFactory factory) {
		SpringBootRegistry reg = factories.get(factory);
		if (reg == null) {
			reg = new SpringBootRegistry(factory);
			factories.put(factory, reg);
		}
		return reg;
	}
	
	public static synchronized void registerForReloadOnPropertyChange(JrDefaultListableBeanFactory factory, Iterable<PropertySource<?>> propertySources, String beanName) {
		SpringBootRegistry reg = getInstance(factory);

		if (propertySources != null) {
			for (PropertySource<?> source : propertySources) {
				// The first source registered under a name wins, so later sources with the same
				// name are ignored; sources that are not reloadable are skipped.
				if (!reg.sources.containsKey(source.getName()) && source instanceof JrReloadablePropertySource) {
					reg.sources.put(source.getName(), (JrReloadablePropertySource)source);
				}
			}
		}
		// The bean name is recorded even when no sources are passed, under the lock that
		// onPropertiesChanged holds while it hands the names on.
		synchronized (reg) {
			reg.names.add(beanName);
		}
	}

	/**
	 * An argument that is not a CacheCleaner, including null, leaves any earlier cleaner in place;
	 * a new cleaner replaces the old one.
	 */
	public static synchronized void registerCacheCleaner(JrDefaultListableBeanFactory factory, Object cc) {
		SpringBootRegistry reg = getInstance(factory);
		if (cc instanceof CacheCleaner) {
			reg.cc = (CacheCleaner)cc;
		}
	}
	
	public synchronized void onPropertiesChanged() {
		if (cc != null) {
			cc.jrClearCache();
		}
		// Names are never removed, so every bean ever registered for this factory is queued on
		// each change.
		factory.getReloader().addNeedsAutowire(names);
	}

	public boolean jrReloadProps() {
		boolean result = false;
		// Iteration holds the synchronized map's own lock, as iterating a synchronizedMap
		// requires. The loop reloads every source even after one reports a change, so no source is
		// skipped.
		synchronized (sources) {
			for (JrReloadablePropertySource s : sources.values()) {
				if (s.jrReloadProps()) {
					jrLogger.info("Props changed for {} in {}", MiscUtil.identityToString(factory), MiscUtil.identityToString(s));
					result = true;
				}
			}
		}
		return result;
	}
}

/*
 * Wraps parsed property maps in Properties objects that can re-read themselves from their source
 * resource. process builds one wrapper per map, and every wrapper shares the same loader,
 * identifier, resource and accepted profiles. Each wrapper hands jrReloadProps to an
 * AbstractReloadingPropertyMap built around itself. Equality and hashing also go through that map
 * rather than through the property entries.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.JrPropertyDocumentIdentifier;
import org.springframework.boot.JrPropertySourceLoader;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.io.Resource;

public class ResourceReloadingProperties extends Properties implements JrReloadablePropertySource {
	private static final long serialVersionUID = 1L;

	private final AbstractReloadingPropertyMap reloadingMap;

	public ResourceReloadingProperties(Map<Object, Object> map, JrPropertySourceLoader reloadable, JrPropertyDocumentIdentifier identifier, Resource resource, Object accepted) {
		reloadingMap = new AbstractReloadingPropertyMap(reloadable, this, identifier, resource, accepted) {};
		putAll(map);
	}
	
	/**
	 * Returns a new list in input order, with one wrapper per map; an empty input gives an empty
	 * list.
	 */
	public static List<?> process(List<Map<Object, Object>> list, JrPropertySourceLoader reloadable, JrPropertyDocumentIdentifier identifier, Resource resource, Object accepted) {
		List<Map<?, ?>> result = new ArrayList<Map<?,?>>();
		for (Map<Object, Object> m : list) {
			result.add(new ResourceReloadingProperties(m, reloadable, identifier, resource, accepted));
		}
		return result;
	}

	public synchronized boolean jrReloadProps() {
		return reloadingMap.jrReloadProps();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof ResourceReloadingProperties) {
			return reloadingMap.equals(((ResourceReloadingProperties)o).reloadingMap);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return reloadingMap.hashCode();
	}
}

/*
 * Keeps a Spring Boot property map in step with the file it was loaded from. jrReloadProps checks
 * whether the monitored resource has changed, re-reads it through the loader with the same
 * document identifier and accepted profiles, and merges the result into the shared target map. The
 * merge reports whether any value actually differs, unwrapping origin-tracked old values first.
 * Instances are equal when identifier and resource match.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.Map;

import org.springframework.boot.JrOriginTrackedValue;
import org.springframework.boot.JrPropertyDocumentIdentifier;
import org.springframework.boot.JrPropertySourceLoader;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Holds one loaded property document and re-reads it when its resource changes, putting the new
 * values into its target map; a subclass may change how by overriding updateMapContents.
 */
public abstract class AbstractReloadingPropertyMap implements JrReloadablePropertySource{
    protected static final Logger log = LoggerFactory.getLogger("Spring-Boot");

    protected final JrPropertySourceLoader reloadable;
    protected final Map<Object, Object> targetMap;
    private final JrPropertyDocumentIdentifier identifier;
    private final Resource resource;
    private final MonitoredResource monitoredResource;
    private final Object acceptedProfiles;

    public AbstractReloadingPropertyMap(JrPropertySourceLoader reloadable, Map<Object, Object> targetMap, JrPropertyDocumentIdentifier identifier, Resource resource, Object acceptedProfiles) {
        this.reloadable = reloadable;
        this.targetMap = targetMap;
        this.identifier = identifier;
        this.resource = resource;
        // If no monitored resource is obtained here (null), the check in jrReloadProps skips every
        // reload for this instance.
        this.monitoredResource = XmlBeanDefinitionManager.getMonitoredResource(resource);
        this.acceptedProfiles = acceptedProfiles;
    }
    
    boolean updateMapContents(Map<Object, Object> contents) {
        // The target map serves as both destination and old contents, so each key is compared
        // against its current value just before the put overwrites it.
        return updateMapContents(targetMap, targetMap, contents);
    }

    /**
     * Puts each freshly read value into the target map. Old values are unwrapped through
     * JrOriginTrackedValue before they are compared with the new ones.
     */
    boolean updateMapContents(Map<Object, Object> targetMapContents, Map<Object, Object> oldMapContents, Map<Object, Object> newMapContents) {
        boolean changed = false;
        // Only keys in the new map are visited, so a key deleted from the file stays in the target
        // map with its last value.
        for (Map.Entry<Object, Object> entry : newMapContents.entrySet()) {
            Object oldValue = oldMapContents.get(entry.getKey());
            if (oldValue instanceof JrOriginTrackedValue) {
                oldValue = ((JrOriginTrackedValue) oldValue).getValue();
            }
            // For example, a stored origin-tracked "8080" against a new "8080" is unchanged, while
            // a new "9090" sets changed; the put below runs either way.
            if (!MiscUtil.objectEquals(oldValue, entry.getValue())) {
                log.trace("key '{}' changed. ", entry.getKey());
                changed = true;
            }
            targetMapContents.put(entry.getKey(), entry.getValue());
        }
        return changed;
    }

    @Override
    public synchronized boolean jrReloadProps() {
        if (monitoredResource != null && monitoredResource.modified()) {
            StopWatch watch = null;
            try {
                // The watch is created inside the try and null-checked in finally, so an exception
                // while creating it cannot cause a stop on null.
                watch = log.createStopWatch("reload");
                Map<Object, Object> reloaded = reloadable.jrReadMap(resource, identifier, acceptedProfiles);
                return updateMapContents(reloaded);
            } catch(Exception e) {
                // a failed reload is logged and the old values are kept
                log.error("Failed to reload properties.");
                log.error(e);
            } finally {
                if (watch != null) {
                    watch.stop();
                }
            }
        }
        // Reached when there is no monitored resource, it is unmodified, or the read failed.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AbstractReloadingPropertyMap)) {
            return false;
        } else {
            AbstractReloadingPropertyMap t = (AbstractReloadingPropertyMap)o;
            return MiscUtil.objectEquals(identifier, t.identifier) && MiscUtil.objectEquals(resource, t.resource);
        }
    }

    @Override
    public int hashCode() {
        // XORs the same two fields that equals compares, keeping hashCode consistent with equals;
        // a null field contributes nothing.
        int hash = 0;
        
        if (identifier != null) {
            hash ^= identifier.hashCode();
        }
        if (resource != null) {
            hash ^= resource.hashCode();
        }
        
        return hash;
    }

}

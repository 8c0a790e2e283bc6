/*
 * Exposes an implementation's Spring property sources as an iterable through one getter.
 */
package org.springframework.boot;

import org.springframework.core.env.PropertySource;

public interface JrConfigurationPropertiesBinder {
    public Iterable<PropertySource<?>> jrGetPropertySources();
}

/*
 * Gives access to the configurable listable bean factory behind configuration metadata.
 */
package org.springframework.boot;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public interface JrConfigurationBeanFactoryMetadata {
    public ConfigurableListableBeanFactory jrGetBeanFactory();
}

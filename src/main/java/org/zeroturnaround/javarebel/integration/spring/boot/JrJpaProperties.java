/*
 * Declares one setter taking a persistence provider object and a JrJpaBaseConfiguration
 * implementation.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

public interface JrJpaProperties {
    void setJpaVendorAdapterInitialization(Object persistenceProvider, JrJpaBaseConfiguration jpaBaseConfiguration);
}

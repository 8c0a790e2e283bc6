/*
 * Declares one call taking a JPA vendor adapter object plus a map of extra string properties.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.Map;

public interface JrJpaBaseConfiguration {
    void repopulateJpaVendorAdapter(Object jpaVendorAdapter, Map<String, String> additionalProperties);
}

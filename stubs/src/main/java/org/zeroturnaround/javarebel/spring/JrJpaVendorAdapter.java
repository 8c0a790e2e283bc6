// Stand-in of the host: a JPA vendor adapter that takes changed JPA properties; the host's own
// Spring support would add it, and nothing does here.
package org.zeroturnaround.javarebel.spring;

import java.util.Map;

public interface JrJpaVendorAdapter {
    void jrPropagateJpaProperties(Map<String, String> properties);
}

// Stand-in of the host: a property source that re-reads itself; true when something changed.
package org.springframework.core;

public interface JrReloadablePropertySource {
    boolean jrReloadProps();
}

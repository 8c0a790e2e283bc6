// Stand-in of the host: told after a reload found changed properties.
package org.springframework.beans;

public interface JrPropertyChangeListener {
    void onPropertiesChanged();
}

// Stand-in of the host: told of each bean that a reload created.
package org.springframework.beans;

public interface JrBeanCreationListener {
    void onBeanCreate(JrBeanCreationEvent event);
}

// Stand-in of the host: a bean that a reload created.
package org.springframework.beans;

public class JrBeanCreationEvent {
    public final Object instance;

    public JrBeanCreationEvent(Object instance) {
        this.instance = instance;
    }
}

// Stand-in of the host: the host makes every DefaultListableBeanFactory one of these.
package org.springframework.beans;

public interface JrDefaultListableBeanFactory {
    JrBeanReloader getReloader();
}

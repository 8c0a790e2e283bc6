/*
 * Declares a single no-argument call that reinitializes a logging system and returns nothing.
 */
package org.springframework.boot;

public interface JrLoggingSystem {

    public void reinitialize();
}

/*
 * Declares one accessor that returns a wrapped value as a plain Object.
 */
package org.springframework.boot;

public interface JrOriginTrackedValue {
    Object getValue();
}

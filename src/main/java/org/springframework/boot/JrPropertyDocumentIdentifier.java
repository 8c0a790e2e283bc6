/*
 * Gives a property document a string identifier; Profile and ProfilesString implement it.
 */
package org.springframework.boot;

public interface JrPropertyDocumentIdentifier {
    String getIdentifier();
}

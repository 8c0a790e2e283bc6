/*
 * Identifies a property document by a raw profiles string, compared as exact text, with null-safe
 * equality. Because equals checks the exact class, it never equals a Profile holding the same
 * text.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import org.springframework.boot.JrPropertyDocumentIdentifier;

public class ProfilesString implements JrPropertyDocumentIdentifier {

    private final String profilesString;

    public ProfilesString(String profilesString) {
        this.profilesString = profilesString;
    }

    @Override
    public String getIdentifier() {
        return profilesString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfilesString that = (ProfilesString) o;

        // Two null strings are equal; the text is not trimmed or split, so "a,b" and "a, b"
        // differ.
        return this.profilesString != null ? this.profilesString.equals(that.profilesString) : that.profilesString == null;
    }

    @Override
    public int hashCode() {
        // Null hashes to 0, consistent with equals treating two nulls as equal.
        return this.profilesString != null ? this.profilesString.hashCode() : 0;
    }
}

/*
 * Identifies a property document by one profile name, with null-safe value equality on that name
 * so instances can serve as map or set keys.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import org.springframework.boot.JrPropertyDocumentIdentifier;

public class Profile implements JrPropertyDocumentIdentifier {

    private final String profile;

    public Profile(String profile) {
        this.profile = profile;
    }

    @Override
    public String getIdentifier() {
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a Profile never equals a ProfilesString with the
        // same text.
        if (o == null || getClass() != o.getClass()) return false;

        Profile profile1 = (Profile) o;

        return profile != null ? profile.equals(profile1.profile) : profile1.profile == null;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which matches two null names being equal.
        return profile != null ? profile.hashCode() : 0;
    }
}

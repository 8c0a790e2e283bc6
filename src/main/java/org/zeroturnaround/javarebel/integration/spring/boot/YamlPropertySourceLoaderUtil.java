/*
 * Selects one property map from a list of candidates by comparing each map's "spring.profiles"
 * entry, in string form, with a requested profiles value. When no value is requested, the single
 * candidate without that entry wins. Every failed selection is logged and returns a new empty
 * HashMap, never null.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class YamlPropertySourceLoaderUtil {

    private static Logger logger = LoggerFactory.getLogger(SpringBootPlugin.PRODUCT_PREFIX);

    /**
     * Returns the chosen candidate map itself, not a copy. The candidate list and its maps must be
     * non-null, because they are iterated and read without checks.
     */
    public static Map<String, Object> findPropertiesWithMatchingProfilesProperty(
            List<Map<String, Object>> candidates,
            String profilesProperty) {
        if (profilesProperty == null) {
            // With no profiles property, exactly one candidate without a profiles property is
            // required. None or several of them are logged and give an empty map.
            List<Map<String, Object>> withoutProfiles = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> candidate : candidates) {
                if (getCandidateProfilesProperty(candidate) == null) {
                    withoutProfiles.add(candidate);
                }
            }
            if (withoutProfiles.size() == 1) {
                return withoutProfiles.get(0);
            }
            // The new Throwable puts the caller's stack trace in the log.
            logger.error("More than one set of properties, but no profiles property", new Throwable());
            return new HashMap<String, Object>();
        }

        Map<String, Object> possibleCandidate = null;
        for (Map<String, Object> candidate : candidates) {
            Object candidateProfilesProperty = candidate.get("spring.profiles");
            if (candidateProfilesProperty != null) {
                // The match is an exact, case-sensitive string comparison. For example, "dev"
                // matches a candidate whose value is "dev" but not one whose value is "dev,prod".
                // Candidates without the entry are skipped.
                if (profilesProperty.equals(candidateProfilesProperty.toString())) {
                    if (possibleCandidate == null) {
                        possibleCandidate = candidate;
                    } else {
                        logger.error("More than one set of that match the same profiles property {}, ambiguous match.",
                            profilesProperty);
                        return new HashMap<String, Object>();
                    }
                }
            }
        }
        if (possibleCandidate == null) {
            logger.error("No suitable property found for profiles property {}", profilesProperty);
            return new HashMap<String, Object>();
        } else {
            return possibleCandidate;
        }
    }

    /**
     * Returns the document's spring.profiles value in the string form that
     * findPropertiesWithMatchingProfilesProperty compares, or null when the document has none.
     */
    public static String getCandidateProfilesProperty(Map<String, Object> properties) {
        Object profilesProperty = properties.get("spring.profiles");
        return profilesProperty == null ? null : profilesProperty.toString();
    }
}

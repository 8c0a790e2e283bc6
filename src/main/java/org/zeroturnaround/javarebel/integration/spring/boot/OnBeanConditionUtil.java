/*
 * Drops each bean name whose scoped-target twin, the same name prefixed with "scopedTarget.", is
 * also present, so only the prefixed entry stays.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnBeanConditionUtil {

    private static final String SCOPED_TARGET_NAME_PREFIX = "scopedTarget.";

    public static Set<String> filterScopedTarget(Set<String> beanNames) {
        // The set overload goes through the list version and returns a new HashSet.
        return new HashSet<>(filterScopedTarget(new ArrayList<>(beanNames)));
    }

    public static List<String> filterScopedTarget(List<String> beanNames) {

        Set<String> setOfBeanNames = new HashSet<>(beanNames);
        List<String> filteredBeanNames = new ArrayList<>();
        for (String beanName : beanNames) {

            // For [foo, scopedTarget.foo, bar] this yields [scopedTarget.foo, bar]; input order
            // and duplicates are otherwise kept.
            if (!setOfBeanNames.contains(SCOPED_TARGET_NAME_PREFIX + beanName)) {
                filteredBeanNames.add(beanName);
            }
        }
        return filteredBeanNames;
    }
}

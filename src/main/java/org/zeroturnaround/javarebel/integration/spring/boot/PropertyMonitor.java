/*
 * Tracks the environment's properties under one prefix and reports which keys changed between
 * polls. The constructor takes the first snapshot. Each getChanges() call loads a fresh snapshot,
 * compares it with the stored one and then replaces it, so each change is reported once.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.bind.RelaxedPropertyResolver;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class PropertyMonitor {

    private Map<String, Object> state;
    private final Environment env;
    private final String prefix;

    public PropertyMonitor(ConfigurableEnvironment env, String prefix) {
        this.env = env;
        this.prefix = prefix;

        state = loadProperties();
    }


    public synchronized List<String> getChanges() {
        Map<String, Object> updated = loadProperties();

        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(state.keySet());
        // The union of old and new keys catches additions and removals, because a key missing on
        // one side is compared against null.
        allKeys.addAll(updated.keySet());

        List<String> changes = new ArrayList<>();
        for (String key : allKeys) {
            if (!MiscUtil.objectEquals(state.get(key), updated.get(key))) {
                changes.add(key);
            }
        }

        // Replacing the snapshot only after the comparison means the next call reports only newer
        // changes.
        state = updated;
        return changes;
    }

    private Map<String, Object> loadProperties() {
        // RelaxedPropertyResolver returns keys relative to the prefix, so the reported changes are
        // relative to it as well.
        return new RelaxedPropertyResolver(env).getSubProperties(prefix);
    }

}

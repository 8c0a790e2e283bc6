// Stand-in of the host: a processor whose result is kept and reused for the same bytecode as long
// as its caching policy gives the same key.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
    private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

    /** By default the result depends on the bytecode alone. */
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnFlags();
    }

    @Override
    byte[] transform(ClassPool cp, ClassLoader loader, byte[] bytecode) throws Exception {
        String key = bytecode.length + ":" + Arrays.hashCode(bytecode) + getCachingPolicy(cp, loader).key;
        byte[] result = cache.get(key);
        if (result == null) {
            result = super.transform(cp, loader, bytecode);
            cache.put(key, result);
        }
        return result;
    }

    public static class CachingPolicy {
        private final String key;

        private CachingPolicy(String key) {
            this.key = key;
        }

        /** Keys on which of the named classes the pool has. */
        public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
            boolean[] present = new boolean[classNames.length];
            for (int i = 0; i < classNames.length; i++) {
                present[i] = cp.getOrNull(classNames[i]) != null;
            }
            return keyOnFlags(present);
        }

        public static CachingPolicy keyOnFlags(boolean... flags) {
            return new CachingPolicy(Arrays.toString(flags));
        }
    }
}

// Stand-in of the host: a map whose keys are compared by identity and held weakly; an entry goes
// once its key is unreachable.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
    private final Map<IdentityKey, V> map = new HashMap<IdentityKey, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    @Override
    public V get(Object key) {
        expunge();
        return map.get(new IdentityKey(key, null));
    }

    @Override
    public V put(K key, V value) {
        expunge();
        return map.put(new IdentityKey(key, queue), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Entry<K, V>> entrySet() {
        expunge();
        Map<K, V> live = new HashMap<K, V>();
        for (Entry<IdentityKey, V> e : map.entrySet()) {
            Object key = e.getKey().get();
            if (key != null) {
                live.put((K) key, e.getValue());
            }
        }
        return live.entrySet();
    }

    private void expunge() {
        for (Object key; (key = queue.poll()) != null;) {
            map.remove(key);
        }
    }

    private static class IdentityKey extends WeakReference<Object> {
        private final int hash;

        IdentityKey(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof IdentityKey && get() != null && get() == ((IdentityKey) o).get());
        }
    }
}

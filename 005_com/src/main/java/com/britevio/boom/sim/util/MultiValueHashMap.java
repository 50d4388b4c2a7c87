package com.britevio.boom.sim.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map holding a set of values per key. A key is present once a value was added for it.
 */
public class MultiValueHashMap<K, V> {

    private Map<K, Set<V>> map = null;

    public MultiValueHashMap() {
        map = new HashMap<K, Set<V>>();
    }

    public MultiValueHashMap(int size) {
        map = new HashMap<K, Set<V>>(size);
    }

    /**
     * Adds the value to the values of the key; a value already there is kept once.
     */
    public void add(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new HashSet<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * The values of the key (the set itself, so removals change the map), or null for an unknown
     * key.
     */
    public Set<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}

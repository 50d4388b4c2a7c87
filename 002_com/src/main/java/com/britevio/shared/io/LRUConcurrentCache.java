package com.britevio.shared.io;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache keeping at most maxEntries entries; the least recently used entry is dropped
 * first.
 */
public class LRUConcurrentCache<K, V> {

	private final Map<K, V> m_map;

	public LRUConcurrentCache(final int maxEntries) {
		m_map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		});
	}

	public V get(K key) {
		return m_map.get(key);
	}

	public void put(K key, V value) {
		m_map.put(key, value);
	}
}

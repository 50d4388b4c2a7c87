package com.britevio.shared.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe HashMapMap: each inner map serves as a set of values (its keys); putV maps them to
 * "". An inner map emptied by removeElement or a retain method is removed with its key.
 */
public class ConcurrentHashMapMap <E, K> extends ConcurrentHashMap<E, Map<K, Object>> {
	private static final long serialVersionUID = 1L;

	public Map<K, Object> getHashMap (E key)
	{return get (key);}

	/**
	 * The inner map is created on first use; returns it. The value is put while the key is held,
	 * so a removeElement on the same key can't drop the map in between.
	 */
	public Map<K, Object> putV (E key, K value) {
		return compute (key, (k, map) -> {
			if (map == null) map = new ConcurrentHashMap<K, Object> ();
			map.put (value, "");
			return map;
		});
	}

	public void removeElement (E key, K value) {
		computeIfPresent (key, (k, map) -> {
			map.remove (value);
			return map.isEmpty () ? null : map;
		});
	}

	/**
	 * Keeps in the inner map of key only the values contained in values.
	 */
	public void retainFromMap (E key, Collection<K> values) {
		computeIfPresent (key, (k, map) -> {
			map.keySet ().retainAll (values);
			return map.isEmpty () ? null : map;
		});
	}

	/**
	 * Keeps in every inner map only the values contained in values.
	 */
	public void retainFromAllMaps (Collection<K> values) {
		for (E key : keySet ()) retainFromMap (key, values);
	}

	/**
	 * For a missing key this iterates an empty set.
	 */
	public Iterator<K> iterator (E key) {
		Map<K, Object> map = getHashMap (key);
		if (map == null) return Collections.<K>emptySet ().iterator ();
		return map.keySet ().iterator ();
	}
}

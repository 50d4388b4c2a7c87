/*
 * HashMap from a key to an inner map used as a set: the values are its keys, all mapped to null,
 * and writes merge into the existing inner map.
 */
package com.britevio.shared.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HashMapMap <E, K> extends HashMap<E, Map<K, Object>> {
	private static final long serialVersionUID = 1L;
	
	public boolean containsValue (E key, K value) {
		Map<K, Object> al = getHashMap (key);
		if (al == null) return false;
		else return al.containsKey (value);
	}
	
	public Map<K, Object> getHashMap (E key) 
	{return get (key);}
	
	public Map<K, Object> putV (E key, K value) {
		Map<K, Object> list = getHashMap (key);
		if (list == null) list = new HashMap<K, Object> ();
		if (!list.containsKey (value)) list.put (value, null);  
		return super.put (key, list);
	}
	
	/**
	 * Stores the caller's map itself when the key is absent; otherwise putAll overwrites matching
	 * inner keys.
	 */
	@Override
	public Map<K, Object> put (E key, Map<K, Object> values) {
		Map<K, Object> list = getHashMap (key);
		if (list == null) list = values;
		else list.putAll (values);
		return super.put (key, list);
	}
	
	/**
	 * Each list element is added once, so duplicates collapse, e.g. [a, a, b] gives inner keys a
	 * and b.
	 */
	public Map<K, Object> put (E key, List<K> values) {
		Map<K, Object> list = getHashMap (key);
		if (list == null) list = new HashMap<K, Object> ();
		for (K value : values) {
			if (!list.containsKey (value)) list.put (value, null);
		}
		return super.put (key, list);
	}
	
	public Map<K, Object> values (E key) 
	{return getHashMap (key);}
	
	public Iterator<K> iterator (E key) {
		Map<K, Object> array = getHashMap (key);
		if (array == null) array = new HashMap<K, Object> ();
		return array.keySet ().iterator ();
	}
	
	/**
	 * Unlike putV, returns the inner map, creating and storing an empty one for a new key.
	 */
	public Map<K, Object> add (E key) {
		Map<K, Object> list = getHashMap (key);
		if (list == null) {
			list = new HashMap<K, Object> ();
			super.put (key, list);
		}
		return list;
	}
}

package com.britevio.shared.utils;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sorted keys, each with a sorted set of values (the values must be Comparable).
 */
public class TreeMapSortedSet <K, V> {

	private TreeMap<K, TreeSet<V>> m_map = new TreeMap<K, TreeSet<V>> ();

	/**
	 * The set is created on first use; a value equal to one already there is kept once.
	 */
	public void put (K key, V value) {
		TreeSet<V> set = m_map.get (key);
		if (set == null) {
			set = new TreeSet<V> ();
			m_map.put (key, set);
		}
		set.add (value);
	}

	/**
	 * The values of the key (the set itself), or null for an unknown key.
	 */
	public TreeSet<V> getArray (K key)
	{return m_map.get (key);}

	public Set<K> keySet ()
	{return m_map.keySet ();}
}

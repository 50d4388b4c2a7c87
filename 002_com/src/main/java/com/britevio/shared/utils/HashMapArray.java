/*
 * HashMap from a key to a list of values, where every write merges into the existing list instead
 * of replacing it.
 */
package com.britevio.shared.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HashMapArray <E, K>
extends HashMap<E, List<K>> {
	private static final long serialVersionUID = 3806544826848172575L;
	
	public boolean containsValue (E key, K value) {
		List<K> al = getArray (key);
		if (al == null) return false;
		else return al.contains (value);
	}
	
	public List<K> getArray (E key)
	{return get (key);}
	
	/**
	 * Adds value only if the list lacks it; since the same list is re-put, the return is that list
	 * again, or null for a new key.
	 */
	public List<K> putV (E key, K value) {
		List<K> list = getArray (key);
		if (list == null) list = new LinkedList<K> ();
		if (!list.contains (value)) list.add (value);  
		return super.put (key, list);
	}
	
	/**
	 * If the key is absent the caller's list itself is stored; otherwise values are appended,
	 * duplicates included.
	 */
	@Override
	public List<K> put (E key, List<K> values) {
		List<K> list = getArray (key);
		if (list == null) list = values;
		else list.addAll (values);
		return super.put (key, list);
	}
	
	public List<K> values (E key) 
	{return getArray (key);}
	
	public Iterator<K> iterator (E key) {
		List<K> array = getArray (key);
		if (array == null) array = new LinkedList<> ();
		return array.iterator ();
	}
	
	public void add (E key) {
		List<K> list = getArray (key);
		if (list == null) {
			list = new LinkedList<K> ();
			super.put (key, list);
		}
	}
}

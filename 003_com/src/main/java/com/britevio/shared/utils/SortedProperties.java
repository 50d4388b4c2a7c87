package com.britevio.shared.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that store writes ordered by key.
 */
public class SortedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * A sorted, read-only snapshot; store writes the entries in this order.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> sorted = new TreeSet<Map.Entry<Object, Object>>(
				(e1, e2) -> e1.getKey().toString().compareTo(e2.getKey().toString()));
		sorted.addAll(super.entrySet());
		return Collections.unmodifiableSet(sorted);
	}
}

/*
 * Works like the ID-based diff, but each element is its own key, so elements are matched by their
 * equals and hashCode. newObjects and deletedObjects hold elements found in only one collection,
 * and updated collects matched pairs that equals reports as different.
 */
package com.britevio.shared.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DiffComparable<T> {
	public Map<T, T> updated = new HashMap<T, T>();
	public Map<T, T> newObjects = null;
	public Map<T, T> deletedObjects = null;

	public DiffComparable(Collection<T> collectionNew, Collection<T> collectionOld) {
		Map<T, T> newIDs = new HashMap<T, T>(collectionNew.size());
		for (T en : collectionNew) {
			// If a collection holds equal elements, the map keeps the first element as the key and
			// the last one as the value.
			newIDs.put(en, en);
		}
		Map<T, T> oldIDs = new HashMap<T, T>(collectionOld.size());
		for (T en : collectionOld) {
			oldIDs.put(en, en);
		}

		newObjects = new HashMap<T, T>(newIDs);
		newObjects.keySet().removeAll(oldIDs.keySet());
		deletedObjects = new HashMap<T, T>(oldIDs);
		deletedObjects.keySet().removeAll(newIDs.keySet());

		// Once both one-sided sets are removed, allIds holds only elements that appear in both
		// collections.
		HashSet<T> allIds = new HashSet<T>();
		allIds.addAll(newIDs.keySet());
		allIds.addAll(oldIDs.keySet());
		allIds.removeAll(newObjects.keySet());
		allIds.removeAll(deletedObjects.keySet());

		for (T id : allIds) {
			// Both lookups use the same key, so each returns the element that its own collection
			// stored for it.
			T oldObj = oldIDs.get(id);
			T newObj = newIDs.get(id);

			if (!newObj.equals(oldObj)) {
				updated.put(newObj, oldObj);
			}
		}
	}
}

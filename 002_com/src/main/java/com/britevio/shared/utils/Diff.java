/*
 * Compares a new and an old collection of ID-bearing objects by their getID() values and sorts the
 * result into three public maps. newObjects keeps IDs found only in the new collection, and
 * deletedObjects keeps IDs found only in the old one. For IDs found in both, updated maps the new
 * object to the old one whenever they differ. All the work happens in the constructor, so the maps
 * are filled once and later setComparator calls do not recompute them.
 */
package com.britevio.shared.utils;

import com.britevio.shared.IID;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Diff<T extends IID> {
	public Map<T, T> updated = new HashMap<T, T>();
	public Map<String, T> newObjects = null;
	public Map<String, T> deletedObjects = null;
	private Comparator<T> comparator = null;

	public Diff(Collection<T> collectionNew, Collection<T> collectionOld,
			Comparator<T> comparator) {
		setComparator(comparator);

		// When a collection holds two objects with the same ID, the later one overwrites the
		// earlier here, so only one of them is compared.
		Map<String, T> newIDs = new HashMap<String, T>(collectionNew.size());
		for (T en : collectionNew) {
			newIDs.put(en.getID(), en);
		}
		Map<String, T> oldIDs = new HashMap<String, T>(collectionOld.size());
		for (T en : collectionOld) {
			oldIDs.put(en.getID(), en);
		}

		newObjects = new HashMap<String, T>(newIDs);
		newObjects.keySet().removeAll(oldIDs.keySet());
		deletedObjects = new HashMap<String, T>(oldIDs);
		deletedObjects.keySet().removeAll(newIDs.keySet());

		// After both removals, allIds holds exactly the IDs present in both collections, so
		// neither get below returns a missing entry.
		HashSet<String> allIds = new HashSet<String>();
		allIds.addAll(newIDs.keySet());
		allIds.addAll(oldIDs.keySet());
		allIds.removeAll(newObjects.keySet());
		allIds.removeAll(deletedObjects.keySet());

		for (String id : allIds) {
			T oldObj = oldIDs.get(id);
			T newObj = newIDs.get(id);

			// A null comparator falls back to equals; otherwise a nonzero compare result counts as
			// a change.
			if (comparator == null) {
				if (!newObj.equals(oldObj)) {
					// The key is the new object, so lookups into updated rely on T's own hashCode
					// and equals rather than on its ID.
					updated.put(newObj, oldObj);
				}
			} else {
				if (comparator.compare(newObj, oldObj) != 0) {
					updated.put(newObj, oldObj);
				}
			}
		}
	}

	public Diff(Collection<T> collectionNew, Collection<T> collectionOld) {
		this(collectionNew, collectionOld, null);
	}

	public Comparator<T> getComparator() {
		return comparator;
	}

	public void setComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}
}

/*
 * Sorts power group items into four insertion-ordered maps by their permission flag, each item
 * mapped to itself, and reports their combined size; ENFORCE items go to the plus map and RESTRICT
 * items to the minus map.
 */
package com.britevio.shared.pg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Power Group Items container
 */
public class PowerGroupItemContainer {

    Map<PGItem, Object> m_filterItems = new LinkedHashMap<>();
    Map<PGItem, Object> m_exclusiveItems = new LinkedHashMap<>();
    Map<PGItem, Object> m_plusItems = new LinkedHashMap<>();
    Map<PGItem, Object> m_minusItems = new LinkedHashMap<>();

    /**
     * Add new PGItem to collection.
     *
     * @param item
     */
    public void add(PGItem item) {
        // Putting an equal item again replaces the value but keeps the original key and its
        // position; a flag outside these four cases is not stored anywhere.
        switch (item.getPermFlag()) {
            case FILTER:
                m_filterItems.put(item, item);
                break;
            case EXCLUSIVE:
                m_exclusiveItems.put(item, item);
                break;
            case ENFORCE:
                m_plusItems.put(item, item);
                break;
            case RESTRICT:
                m_minusItems.put(item, item);
                break;
        }
    }

    /**
     * Remove PGItem from collection.
     *
     * @param item
     * @return
     */
    public boolean remove(PGItem item) {
        boolean removed = false;
        // Looks only in the map for the item's current flag, so it returns false if the flag
        // differs from the one the item had when added.
        switch (item.getPermFlag()) {
            case FILTER:
                removed = m_filterItems.remove(item) != null;
                break;
            case EXCLUSIVE:
                removed = m_exclusiveItems.remove(item) != null;
                break;
            case ENFORCE:
                removed = m_plusItems.remove(item) != null;
                break;
            case RESTRICT:
                removed = m_minusItems.remove(item) != null;
                break;
        }
        return removed;
    }

    /**
     * Return total size of items in the container.
     *
     * @return
     */
    public int getTotalSize() {
        // Sum of the four map sizes, equal items within one map counted once.
        int count = 0;
        count += m_filterItems.size();
        count += m_exclusiveItems.size();
        count += m_plusItems.size();
        count += m_minusItems.size();

        return count;
    }

    /**
     * returns filter items
     *
     * @return
     */
    public Map<PGItem, Object> getFilterItems() {
        // These getters return the live maps, so changes made through them change the container.
        return m_filterItems;
    }

    /**
     * returns exclusive items
     *
     * @return
     */
    public Map<PGItem, Object> getExclusiveItems() {
        return m_exclusiveItems;
    }

    /**
     * returns plus items
     *
     * @return
     */
    public Map<PGItem, Object> getPlusItems() {
        return m_plusItems;
    }

    /**
     * returns minus items
     *
     * @return
     */
    public Map<PGItem, Object> getMinusItems() {
        return m_minusItems;
    }
}

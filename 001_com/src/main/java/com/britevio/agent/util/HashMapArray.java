package com.britevio.agent.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map of columns: each key holds the list of values added under it, in the order they came.
 */
public class HashMapArray extends HashMap<String, ArrayList<Object>> {

    public ArrayList<Object> getArray(Object key) {
        return get(key);
    }

    /**
     * Appends the value to the key's list even when the list already holds an equal value.
     */
    public void putIgnoreUnique(String key, Object value) {
        ArrayList<Object> list = get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            put(key, list);
        }
        list.add(value);
    }
}

/*
 * Composite key made of an ordered list of strings, used for hashing and sorting. Equality is
 * case-sensitive, while compareTo ignores case.
 */
package com.britevio.server.utils;

import java.util.ArrayList;
import java.util.List;

public class SKey implements Comparable<SKey> {
    /**
     * Keys in constructor order. Nulls are allowed.
     */
    List<String>	m_keys		= new ArrayList<String>(2);
    /**
     * Sum of the hash codes of the non-null keys, computed once in the constructor. It is not
     * recomputed if the list returned by getKeys is changed.
     */
    int				hash	= 0;

    public SKey(String ... keys) {
        super();

        for (final String key : keys) {
            m_keys.add(key);

            if (key != null) {
                hash += key.hashCode();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both have the same number of keys and every position matches
        // case-sensitively, with null matching only null. Equal keys give equal sums, so hashCode
        // agrees with equals.
        if ((obj instanceof SKey) && (m_keys.size() == ((SKey) obj).m_keys.size())) {
            for (int i = 0; i < m_keys.size(); i++) {
                if ((m_keys.get(i) == null) ? (((SKey) obj).m_keys.get(i) != null) : !m_keys.get(i).equals(((SKey) obj).m_keys.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return m_keys.toString();
    }

    public List<String> getKeys() {
        return m_keys;
    }

    @Override
    public int compareTo(SKey o) {
        // Compares position by position ignoring case, with null below any string, and stops at
        // the first difference. The loop runs over this key's length, so o needs at least as many
        // keys. ("A") and ("a") compare as 0 but are not equal.
        int res = 0;

        // 0=equals
        if (o == null) {
            // A null argument always sorts below this key.
            return 1;    // this is greatest
        }

        for (int i = 0; i < m_keys.size(); i++) {
            // 0=equals
            if (m_keys.get(i) != null) {
                res = (o.m_keys.get(i) == null) ? 1 : m_keys.get(i).compareToIgnoreCase(o.m_keys.get(i));

                if (res != 0) {
                    break;
                }
            } else {
                if (o.m_keys.get(i) != null) {
                    res = -1;    // this is less
                    break;
                }
            }
        }

        return res;
    }
}

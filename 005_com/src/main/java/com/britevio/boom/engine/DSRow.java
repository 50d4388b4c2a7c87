/*
 * Holds one table row built from a storage key. The constructor drops the key's first two
 * characters, splits the rest at ':' into host and source, and rebuilds "host:source" as the short
 * key. equals and hashCode compare only that short key, so keys with different prefixes but the
 * same host and source give equal rows.
 */
package com.britevio.boom.engine;

/**
 * Data Storage Row
 * displayed in DSTable element
 */
public class DSRow {
    public String m_host         = null;
    public String m_source       = null;
    public long   m_activeCount  = 0;
    public long   m_closedCount  = 0;
    public String m_keyShort     = null;

    public DSRow(String key) {
        // Example: "A_node1:disk" gives host "node1", source "disk" and short key "node1:disk";
        // "C_node1" gives source "" and short key "node1:". Keys shorter than two characters make
        // substring throw, and text after a second ':' is dropped.
        key = key.substring(2);
        String[] arr  = key.split(":");
        m_host = arr[0];
        if (arr.length == 1) {
            m_source = "";
        }
        else {
            m_source = arr[1];
        }

        StringBuffer sb      = new StringBuffer();
        sb.append(m_host).append(':').append(m_source);
        m_keyShort = sb.toString();
    }

    /**
     * A null count leaves the current value unchanged.
     */
    public void setActiveCount(Long count) {
        if (count != null) {
            m_activeCount = count.longValue();
        }
    }
    public void setClosedCount(Long count) {
        if (count != null) {
            m_closedCount = count.longValue();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof DSRow) {
            DSRow row = (DSRow)obj;
            return this.m_keyShort.equals(row.m_keyShort);
        }
         return false;
    }

    @Override
    public int hashCode() {
        if(m_keyShort == null)
            return 0;
        return m_keyShort.hashCode();
    }

    public long getActiveCount() {
        return m_activeCount;
    }
    public long getClosedCount() {
        return m_closedCount;
    }
    public String getHost() {
        return m_host;
    }
    public String getSource() {
        return m_source;
    }
    public String getKeyShort() {
        return m_keyShort;
    }
}

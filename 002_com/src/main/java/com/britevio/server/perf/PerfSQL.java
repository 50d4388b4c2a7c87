/*
 * Holds a class name, a field list and prepared-statement SQL. Equality ignores letter case and
 * the field list, and toString gives the SQL alone.
 */
package com.britevio.server.perf;

public class PerfSQL {
    String m_prepSql = null;
    String m_class = null;
    String m_fields = null;

    public PerfSQL (String className, String fileds, String preparedStatementSQL) {
        m_class = className;
        m_fields = fileds;
        m_prepSql = preparedStatementSQL;
    }

    @Override
    public int hashCode() {
        if (m_prepSql == null) return 0;
        int h = 0;
        // Folds each character through upper case and then lower case, as equalsIgnoreCase does,
        // so "SELECT" and "select" hash alike and equal instances always share a hash.
        for (int i = 0; i < m_prepSql.length(); i++) h = 31 * h + Character.toLowerCase(Character.toUpperCase(m_prepSql.charAt(i)));
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // An instance whose class or SQL is null is never equal to any object.
            if (obj == null || (obj instanceof PerfSQL) == false) return false;
            PerfSQL incoming = (PerfSQL)obj;
            //check class
            if (m_class == null || incoming.m_class == null || !m_class.equalsIgnoreCase(incoming.m_class)) return false;
            //check prepstatement
            if (m_prepSql == null || incoming.m_prepSql == null || !m_prepSql.equalsIgnoreCase(incoming.m_prepSql)) return false;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return m_prepSql;
    }

}

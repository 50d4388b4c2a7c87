package com.britevio.sa.perf;

/**
 * One column of a perf table: its name, SQL type name, size and position in the table. Fields
 * are equal when their names are, ignoring case and identifier quotes, and sort by position.
 */
public class DDFField implements Comparable<DDFField> {

    public static final String VARCHAR = "VARCHAR";

    String m_name;

    String m_type = null;

    int m_size = 0;

    int m_position;

    public DDFField(String name, int position) {
        m_name = name;
        m_position = position;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    /**
     * Oracle reports its text columns as VARCHAR2; they are kept as VARCHAR, like MySQL's.
     */
    public void setType(String type) {
        m_type = "VARCHAR2".equalsIgnoreCase(type) ? VARCHAR : type;
    }

    public void setSize(int size) {
        m_size = size;
    }

    private String bareName() {
        return m_name.replace("`", "").replace("\"", "").toUpperCase();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DDFField && bareName().equals(((DDFField) obj).bareName());
    }

    @Override
    public int hashCode() {
        return bareName().hashCode();
    }

    @Override
    public int compareTo(DDFField other) {
        return Integer.compare(m_position, other.m_position);
    }
}

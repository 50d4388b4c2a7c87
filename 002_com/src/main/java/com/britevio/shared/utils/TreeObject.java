/*
 * A mutable holder whose comparable name and string form are both just the name. Setters may
 * change any field after construction.
 */
package com.britevio.shared.utils;

import java.util.Objects;

/**
 * Plain ITreeObject holding a name, a type, an object and an OID. Two tree objects are equal when
 * name, type and object are equal; the OID is not compared.
 */
public class TreeObject implements ITreeObject {

    private String m_name = null;
    private String m_type = null;
    private Object m_object = null;
    /**
     * Null until setOID is called. The constructor never sets it.
     */
    private String m_oid = null;

    public TreeObject(String name, String type, Object object) {
        m_name = name;
        m_type = type;
        m_object = object;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void setName(String name) {
        m_name = name;
    }

    @Override
    public String getType() {
        return m_type;
    }

    @Override
    public void setType(String type) {
        m_type = type;
    }

    @Override
    public Object getObject() {
        return m_object;
    }

    @Override
    public void setObject(Object object) {
        m_object = object;
    }

    @Override
    public String getOID() {
        return m_oid;
    }

    @Override
    public void setOID(String oid) {
        m_oid = oid;
    }

    @Override
    public String getComparableName() {
        return m_name;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test lets a subclass instance equal a plain TreeObject when the three
        // fields match.
        if (!(obj instanceof TreeObject)) {
            return false;
        }
        TreeObject to = (TreeObject) obj;
        return Objects.equals(m_name, to.m_name) && Objects.equals(m_type, to.m_type)
                && Objects.equals(m_object, to.m_object);
    }

    @Override
    public int hashCode() {
        // The hash uses name and type only. Objects that are equal under equals therefore always
        // hash alike, while ones differing only in their object just collide. Calling setName or
        // setType on an instance held in a hash set or map changes its hash, so it can no longer
        // be found there.
        return Objects.hash(m_name, m_type);
    }

    @Override
    public String toString() {
        return m_name;
    }
}

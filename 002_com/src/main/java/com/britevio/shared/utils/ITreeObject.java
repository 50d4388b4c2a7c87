package com.britevio.shared.utils;

/**
 * What a GroupTreeObject node carries: name and type (which key the node in its parent), the
 * object it stands for, an optional OID and the name it is sorted by.
 */
public interface ITreeObject {

    public String getName();

    public void setName(String name);

    public String getType();

    public void setType(String type);

    public Object getObject();

    public void setObject(Object object);

    public String getOID();

    public void setOID(String oid);

    public String getComparableName();
}

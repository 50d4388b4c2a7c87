/*
 * Keys a string by String.hashCode plus an Adler32 checksum of its default-charset bytes; equality
 * needs both, hashCode uses only the former.
 */
package com.britevio.shared;

import java.util.zip.Adler32;

public class HashCode //– хэш String.hashCode вместе с контрольной суммой Adler32
{ int m_hash = 0; long m_adler = 0;

public HashCode(String string)
{
 Adler32 adler = new Adler32();
 adler.reset();
 adler.update(string.getBytes());
 m_adler = adler.getValue();
 m_hash = string.hashCode();
}
 
@Override public boolean equals(Object obj)
{
 if (obj instanceof HashCode ob) return m_hash == ob.m_hash && m_adler == ob.m_adler; return false;
} 

@Override public int hashCode(){return m_hash;}
}

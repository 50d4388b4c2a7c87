/*
 * Wraps a byte array; toString decodes it with the platform default charset.
 */
package com.britevio.server.db;

public class Bytes
{
    public byte[] m_bytes = null;

    public Bytes(byte[] arr)
    {
        m_bytes = arr;
    }
    
    @Override
    public String toString()
    {
        return new String(m_bytes);   
    }
}

package com.britevio.sa;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * A finished alert: the agent tells the server that the alert with m_uuid ended at m_time with
 * the value m_value.
 */
public class FA implements IODataStream {

    public String m_uuid = null;

    public long m_time = 0;

    public double m_value = 0;

    public FA(String uuid, long time, double value) {
        m_uuid = uuid;
        m_time = time;
        m_value = value;
    }

    /**
     * Field order must match send(): UTF, long, double.
     */
    public Object read(SDataInputStream dis) throws IOException {
        m_uuid = dis.readUTF();
        m_time = dis.readLong();
        m_value = dis.readDouble();

        return this;
    }

    public void send(SDataOutputStream dos) throws IOException {
        dos.writeUTF(m_uuid);
        dos.writeLong(m_time);
        dos.writeDouble(m_value);
    }
}

/*
 * Reads strings as a plain four-byte length followed by that many UTF-8 bytes, in place of the
 * key-based string decoding of its parent; every other read is inherited unchanged.
 */
package com.britevio.shared.io;

import java.io.IOException;
import java.io.InputStream;

public class NEDataInputStream extends SDataInputStream {

    public NEDataInputStream(InputStream in) {
        super(in);
    }

    @Override
    public String readUTF() throws IOException {
        String res = null;
        int size = stream.readInt();
        // A zero length returns at once and consumes no further bytes, while negative or oversized
        // lengths throw before any buffer is allocated.
        if (size == 0) {
            return "";
        }
        if ((size < 0) || (size > SDataInputStream.MAX_BYTES_LENGTH)) {
            throw new IOException("transport failed--"+size);
        }
        byte[] toDec = new byte[size];
        stream.readFully(toDec);
        res = new String(toDec, "UTF-8");
        return res;
    }
}

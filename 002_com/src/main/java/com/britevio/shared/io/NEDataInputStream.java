/*
 * Reads strings as a 4-byte length followed by raw UTF-8 bytes, without the parent class's keyed
 * decoding.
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
        String res1 = null;
        int size = stream.readInt();
        // Length 0 gives "". A negative length or one over 250000000 fails before any buffer is
        // allocated.
        if(size == 0){return "";}
        if ((size < 0) || (size > 250000000))//250 Mb
            throw new IOException("transport failed--" + size);
        byte[] toDec = new byte[size];
        stream.readFully(toDec);
        res1 = new String(toDec, "UTF-8");
        return res1;
    }

}

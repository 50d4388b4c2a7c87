/*
 * Writes strings in the length-plus-UTF-8 form that NEDataInputStream reads. The version stays 0
 * because setVersion ignores changes.
 */
package com.britevio.shared.io;

import java.io.IOException;
import java.io.OutputStream;

public class NEDataOutputStream extends SDataOutputStream {

    public NEDataOutputStream(OutputStream in) {
        super(in, 0);
    }

    @Override
    public void setVersion(int version) {
    }

    @Override
    public void writeUTF(String msg) throws IOException {
        // Both null and "" go out as length 0, so the reader gets "" back.
        if (msg == null || msg.equals("")) {
            stream.writeInt(0);
        } else {
            // Truncation counts UTF-16 chars, not bytes, so the encoded length can still be up to
            // three times MAX_STRING_LENGTH.
            if (msg.length() > SDataInputStream.MAX_STRING_LENGTH) {
                msg = msg.substring(0, SDataInputStream.MAX_STRING_LENGTH);
            }
            byte[] toEnc = msg.getBytes("UTF-8");
            stream.writeInt(toEnc.length);
            stream.write(toEnc);
        }
    }
}

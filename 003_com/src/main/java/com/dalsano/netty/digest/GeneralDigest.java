package com.dalsano.netty.digest;

import com.google.gson.Gson;

/**
 * Block digest whose whole state is plain fields, so getSerializedString can store it (Gson) and a
 * file transfer can go on hashing after a restart. Subclasses process 64-byte blocks and pad the
 * message with the bit length in 8 big-endian bytes.
 */
public abstract class GeneralDigest {

    private static final Gson GSON = new Gson();

    private byte[] buf = new byte[64];
    private int bufOff;
    private long byteCount;

    protected GeneralDigest() {
    }

    protected GeneralDigest(GeneralDigest other) {
        buf = other.buf.clone();
        bufOff = other.bufOff;
        byteCount = other.byteCount;
    }

    public void update(byte[] in) {
        update(in, 0, in.length);
    }

    public void update(byte[] in, int off, int len) {
        byteCount += len;
        while (len > 0) {
            int n = Math.min(len, buf.length - bufOff);
            System.arraycopy(in, off, buf, bufOff, n);
            bufOff += n;
            off += n;
            len -= n;
            if (bufOff == buf.length) {
                processBlock(buf);
                bufOff = 0;
            }
        }
    }

    /**
     * Number of bytes hashed so far.
     */
    public long getByteCount() {
        return byteCount;
    }

    /**
     * Pads the last block; afterwards the buffer is empty and the count starts from 0 again.
     */
    protected void finish() {
        long bitLength = byteCount << 3;
        byte[] pad = new byte[(bufOff < 56 ? 64 : 128) - bufOff];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[pad.length - 1 - i] = (byte) (bitLength >>> (8 * i));
        }
        update(pad);
        byteCount = 0;
    }

    public String getSerializedString() {
        return GSON.toJson(this);
    }

    protected abstract void processBlock(byte[] block);

    public abstract String getAlgorithmName();

    public abstract GeneralDigest copy();

    /**
     * Finishes the digest and returns the hash as upper-case hex; the digest then starts anew.
     */
    public abstract String asString();
}

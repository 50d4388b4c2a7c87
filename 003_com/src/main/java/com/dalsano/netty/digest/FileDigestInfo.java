package com.dalsano.netty.digest;

/**
 * Digest state of a file being received, with the offset the transfer goes on from.
 */
public class FileDigestInfo {

    private final GeneralDigest digest;
    private final long offset;
    private final String fileName;

    public FileDigestInfo(GeneralDigest digest, long offset, String fileName) {
        this.digest = digest;
        this.offset = offset;
        this.fileName = fileName;
    }

    public GeneralDigest getDigest() {
        return digest;
    }

    public long getOffset() {
        return offset;
    }

    public String getFileName() {
        return fileName;
    }
}

/*
 * Static helpers that hash a file and format a digest as hex.
 */
package com.dalsano.netty.service.file;

import com.dalsano.netty.digest.DigestManager;
import com.dalsano.netty.digest.GeneralDigest;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    private FileUtils() {
        // to forbid creation
    }

    public static final int CHUNK_SIZE = 1024 * 128;

    /**
     * Streams the file in CHUNK_SIZE blocks, feeds the digest only the bytes each read returned,
     * and returns the updated digest.
     */
    public static GeneralDigest getDigestOfFile(Path path, String digestName) throws IOException {
        try (InputStream inputStream = Files.newInputStream(path)) {
            GeneralDigest digest = DigestManager.getDigest(digestName);
            int read;
            byte[] buffer = new byte[CHUNK_SIZE];
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest;
        }
    }

    public static String getChecksumString(byte[] digest) {
        // Treats the bytes as an unsigned number and prints uppercase hex zero-padded to at least
        // 32 digits, e.g. {0x0A} gives 31 zeros then A.
        return String.format("%032X", new BigInteger(1, digest));
    }
}

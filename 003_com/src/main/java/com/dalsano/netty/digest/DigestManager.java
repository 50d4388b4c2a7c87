/*
 * Static helpers that choose a digest implementation and read stored hashes back from disk, either
 * as the raw text of a file or as a JSON hash record unwrapped into a SHA256Digest.
 */
package com.dalsano.netty.digest;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DigestManager {
    private static Gson gson = new Gson();

    private DigestManager() {
        // private utility constructor
    }

    public static GeneralDigest getDigest(String digestAlgorithm) {
        // Every name, matched or not, yields a SHA256Digest, and a null name throws
        // NullPointerException from the string switch.
        switch (digestAlgorithm) {
            case Algorithms.SHA_256:
                return new SHA256Digest();
        }
        return new SHA256Digest();
    }

    public static String readHashFormFile(String fileName) {
        String loadedHash = "";
        File file = new File(fileName);
        // A missing file and a read error both return the empty string, so a caller cannot tell
        // them apart from an empty file.
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                loadedHash = new String(data, StandardCharsets.UTF_8);
            } catch (IOException e1) {
                return loadedHash;
            }
        }
        return loadedHash;
    }

    public static GeneralDigest loadDigestFromFile(File file) throws IOException {
        String loadedHashFile = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        // The outer JSON is a HashFile record whose hashContent is itself JSON, parsed as
        // SHA256Digest whatever algorithm is stored. An empty file or absent content returns null.
        HashFile hf = gson.fromJson(loadedHashFile, HashFile.class);

        if (hf != null && hf.getHashContent() != null) {
            return gson.fromJson(hf.getHashContent(), SHA256Digest.class);
        }
        
        return null;
    }

}

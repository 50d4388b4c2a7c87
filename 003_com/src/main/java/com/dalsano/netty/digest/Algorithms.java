/*
 * Holds the algorithm name that DigestManager.getDigest matches in its switch.
 */
package com.dalsano.netty.digest;

public class Algorithms {
    public final static String SHA_256 = "SHA-256";
}

package com.dalsano.server;

/**
 * ID and content hash of one event, as the servers compare them when syncing indications.
 */
public class BEvHash {

    public final String id;
    public final String hash;

    public BEvHash(String id, String hash) { this.id = id; this.hash = hash; }
}

/*
 * Persists digests as JSON hash files, either queued for one background daemon thread or written
 * at once on the caller's thread. Both paths share one static queue. The worker waits on that
 * queue's monitor and holds it while writing, and the synchronous path holds it too, so queued and
 * synchronous writes never overlap.
 */
package com.dalsano.netty.digest;

import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HashFileWriter {
    private static BlockingQueue<HashFile> hashQueue = new LinkedBlockingQueue<>();
    private static Gson gson = new Gson();

    static {
        // The thread is a daemon so a pending write never keeps the JVM alive; entries still
        // queued at exit may be lost.
        Thread worker = new Thread(new HashWriter(hashQueue));
        worker.setDaemon(true);
        worker.start();
    }

    public static void writeDigestToFile(GeneralDigest digest, String fileName) throws InterruptedException {
        HashFile hf = new HashFile(digest.getSerializedString(), fileName + FileExtensions.HASH_FILE_EXT, digest.getAlgorithmName());
        // Drops an older pending entry for the same hash file, so only the newest digest is
        // written. For example, data file a.bin targets a.bin.@@sha256.
        hashQueue.removeIf(hashFile -> hashFile.fileName.equals(hf.fileName));
        hashQueue.put(hf);
        // The worker blocks in queue.wait() rather than take(), so put alone would not wake it;
        // this notifyAll does.
        synchronized (hashQueue) {
            hashQueue.notifyAll();
        }
    }

    public static void writeDigestAndClearQueue(GeneralDigest digest, String fileName) throws IOException {
        HashFile hf = new HashFile(digest.getSerializedString(), fileName + FileExtensions.HASH_FILE_EXT, digest.getAlgorithmName());
        // Drops still-queued writes for this file, then writes on the caller's thread. IOException
        // goes to the caller. The worker's lock is held, so an entry it took is written before.
        synchronized (hashQueue) {
            hashQueue.removeIf(hashFile -> hashFile.fileName.equals(hf.fileName));
            try (FileWriter writer = new FileWriter(hf.fileName)) {
                writer.append(gson.toJson(hf, HashFile.class));
                writer.flush();
            }
        }
    }
}

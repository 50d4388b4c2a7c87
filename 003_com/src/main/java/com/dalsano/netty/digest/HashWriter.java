package com.dalsano.netty.digest;

import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class HashWriter implements Runnable {

    private final BlockingQueue<HashFile> queue;

    public HashWriter(BlockingQueue<HashFile> queue) {
        this.queue = queue;
    }

    Gson gson = new Gson();

    @Override
    public void run() {
        try {
            // Loops until interrupted, writing entries one at a time in queue order. Each entry is
            // taken and written under the queue's lock, which a synchronous write also holds.
            while (true) {
                synchronized (queue) {
                    HashFile take;
                    while ((take = queue.poll()) == null) {
                        queue.wait();
                    }
                    process(take);
                }
            }
        } catch (InterruptedException e1) {
            // Restores the interrupt flag before the thread ends.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Overwrites the target file with the entry's JSON. An IOException drops only this entry, and
     * the loop goes on.
     */
    private void process(HashFile take) {
        try (FileWriter writer = new FileWriter(take.fileName);) {
            writer.append(gson.toJson(take, HashFile.class));
            writer.flush();
        } catch (IOException e1) {
            // suppress
        }
    }
}

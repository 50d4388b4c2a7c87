/*
 * Keeps a priority-ordered queue of transfers for each device id, and hands out the transfer with
 * the lowest priority value that is not marked processing.
 */
package com.dalsano.netty.service.file;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferPriorityManager {

    private Map<String, PriorityQueue<FileTransfer>> deviceIdToFileTransfersMap = new ConcurrentHashMap<>();

    /**
     * Creates the device's queue on first use, ordered by ascending priority.
     */
    public void addFileTransfer(String deviceId, FileTransfer fileTransfer) {
        deviceIdToFileTransfersMap.computeIfAbsent(deviceId,
                id -> new PriorityQueue<>(Comparator.comparing(FileTransfer::getPriority)))
                .add(fileTransfer);
    }

    /**
     * Removal matches by FileTransfer.equals, that is by operationId; an unknown device is
     * ignored.
     */
    public void removeFileTransfer(String deviceId, FileTransfer fileTransfer) {
        PriorityQueue<FileTransfer> fileTransfers = deviceIdToFileTransfersMap.get(deviceId);
        if (fileTransfers != null) {
            fileTransfers.remove(fileTransfer);
        }
    }

    /**
     * Empty when the device has no queue or every queued transfer is processing; priority is read
     * at call time, so changes made after insertion still count.
     */
    public Optional<FileTransfer> getTopPriorityFileTransfer(String deviceId) {
        PriorityQueue<FileTransfer> fileTransfers = deviceIdToFileTransfersMap.get(deviceId);
        if (fileTransfers == null) {
            return Optional.empty();
        } else {
            // the queue's iteration order is not sorted, so pick the minimum explicitly
            return Optional.ofNullable(fileTransfers.stream()
                    .filter(t -> !t.isProcessing())
                    .min(Comparator.comparing(FileTransfer::getPriority))
                    .orElse(null));
        }
    }
}

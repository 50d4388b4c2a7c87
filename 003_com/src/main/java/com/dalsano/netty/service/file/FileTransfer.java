/*
 * Tracks one file transfer for a device: it either reads a file in chunks to send, or writes
 * received chunks into a sibling .tmp file that replaces the target when the transfer completes.
 * Consecutive chunks share bytesOverlap bytes. read puts the last bytes of the previous chunk at
 * the front of the next one, and write checks that each incoming chunk starts with them before
 * appending only the new part. The offset field is the position both paths advance, and initialize
 * opens the reader or writer at that offset.
 */
package com.dalsano.netty.service.file;

import com.dalsano.netty.digest.FileDigestInfo;
import com.dalsano.netty.digest.GeneralDigest;
import com.dalsano.netty.service.file.io.FileReader;
import com.dalsano.netty.service.file.io.FileWriter;
import com.dalsano.netty.service.file.io.StreamFileReader;
import com.dalsano.netty.service.file.io.StreamFileWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransfer implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransfer.class);
    /**
     * Public and mutable; each transfer copies this value into chunkSize when it is built, so a
     * later change affects only transfers created afterwards.
     */
    public static int DEFAULT_CHUNK_SIZE = 51200; // 50kb


    /**
     * Every transfer starts at SEND_HEADER; volatile so a state set on one thread is seen by
     * others.
     */
    private volatile FileTransferState state = FileTransferState.SEND_HEADER;

    private final String operationId;

    /**
     * FileTransferPriorityManager hands out the lowest value first.
     */
    private int priority = 100;

    private final String deviceId;

    private final boolean readMode;

    private FileReader reader;
    private FileWriter writer;

    private long lastUpdateTimestamp;

    private int chunkSize = DEFAULT_CHUNK_SIZE;

    private boolean processing = false;

    private File file;
    private File tmpFileForWriting;
    private String directory = "";

    /**
     * offset in file
     */
    private long offset;

    private long fileSize;

    private String fileHash;

    private int bytesOverlap = 0;

    /**
     * Holds the bytesOverlap bytes just before offset; it starts zero-filled and is primed by
     * initialize, read or write.
     */
    private byte[] overlappingBytes;

    private GeneralDigest digest;

    /**
     * @param file           file to write or read
     * @param bytesOverlap   part of the file to overlap from request to request
     * @param offset         offset in file
     */
    public FileTransfer(File file,
                        String deviceId,
                        String operationId,
                        boolean readMode,
                        int bytesOverlap,
                        long offset) throws IOException {
        this.file = file;
        this.tmpFileForWriting = null;
        this.bytesOverlap = bytesOverlap;
        overlappingBytes = new byte[bytesOverlap];

        this.readMode = readMode;
        this.operationId = operationId;
        this.deviceId = deviceId;
        this.offset = offset;

        initialize();
    }

    /**
     * Takes the digest state and offset from the given digest info
     */
    public FileTransfer(File file,
                        String deviceId,
                        String operationId,
                        boolean readMode,
                        int bytesOverlap,
                        FileDigestInfo digestInfo) throws IOException {
        this(file, deviceId, operationId, readMode, bytesOverlap, digestInfo.getOffset());

        setDigest(digestInfo.getDigest());
    }

    /**
     * Closes any existing reader or writer first, so it can be called again to reopen at the
     * current offset.
     */
    public void initialize() throws IOException{
        if (reader != null) {
            reader.close();
            LOGGER.trace("r-closed {}", getFile().toPath());
        }
        if (writer != null) {
            writer.close();
            LOGGER.trace("w-closed {}", getTmpFileForWriting().toPath());
        }
        if (readMode) {
            if (file.exists()) {
                fileSize = file.length();
                reader = new StreamFileReader(file);
                // When there is no room for an overlap before offset, seek there directly;
                // otherwise step back and read the overlap so the reader ends exactly at offset.
                // E.g. offset 100, overlap 4: seek 96, read bytes 96..99.
                if (offset <= bytesOverlap || bytesOverlap <= 0) {
                    reader.seek(offset);
                } else {
                    reader.seek(offset - bytesOverlap);
                    // reading overlapping bytes from previous chunk
                    reader.read(overlappingBytes, bytesOverlap);
                }
            } else {
               fileSize = 0;
               reader = new StreamFileReader(file);
            }
            LOGGER.trace("r-opened {}", getFile().toPath());
        } else {
            readOverlappingBytesFromFile();

            // The second argument is true only when offset is positive, as for a resumed transfer.
            writer = new StreamFileWriter(getTmpFileForWriting(), (offset > 0));
            LOGGER.trace("w-opened {}", getTmpFileForWriting().toPath());
        }
        lastUpdateTimestamp = System.currentTimeMillis();
    }

    /**
     * Primes overlappingBytes from the .tmp bytes just before offset, so the first chunk after
     * reopening can be checked; skipped without an overlap or when the .tmp file is not longer
     * than it.
     */
    private void readOverlappingBytesFromFile() throws IOException {
        File tmpFile = getTmpFileForWriting();
        if (overlappingBytes.length > 0 && tmpFile.exists() && tmpFile.length() > overlappingBytes.length) {
            try (FileInputStream inStream = new FileInputStream(tmpFile)) {
                inStream.skip(offset - bytesOverlap);
                inStream.read(overlappingBytes);
            }
        }
    }

    /**
     * Fills buffer with the previous chunk's tail followed by new file bytes, and returns the
     * total count. E.g. overlap 4, maxChunkSize 10: at offset 0 it returns bytes 0..9 and offset
     * becomes 10; the next call steps offset back to 6, reads bytes 10..15, returns 10 bytes
     * (6..15), and offset becomes 16.
     */
    public int read(byte[] buffer, int maxChunkSize) throws IOException {
        byte[] tmp = new byte[maxChunkSize];

        int readBytes = -1;

        boolean steppedBack = offset > bytesOverlap;
        if (steppedBack) {
            offset -= bytesOverlap;
        }

        if (offset == 0) {
            readBytes = reader.read(tmp, maxChunkSize);
            System.arraycopy(tmp, 0, buffer, 0, readBytes);
        } else {
            readBytes = reader.read(tmp, maxChunkSize - bytesOverlap);
            System.arraycopy(overlappingBytes, 0, buffer, 0, bytesOverlap);
            System.arraycopy(tmp, 0, buffer, bytesOverlap, readBytes);
        }
        // Keeps this read's tail for the next chunk; a read no longer than the overlap resets it
        // to zeros.
        if (readBytes > bytesOverlap) {
            overlappingBytes = Arrays.copyOfRange(tmp, readBytes - bytesOverlap, readBytes);
        } else {
            overlappingBytes = new byte[bytesOverlap];
        }
        if (steppedBack) {
            readBytes += bytesOverlap;
        }

        offset += readBytes;
        lastUpdateTimestamp = System.currentTimeMillis();
        return readBytes;
    }

    /**
     * Ignored in read mode. Verifies the overlap, appends only the bytes past it, and advances
     * offset by the new bytes. E.g. overlap 4: a 10-byte chunk at offset 0 writes all 10; the next
     * 10-byte chunk must start with those last 4 bytes, writes 6, and moves offset to 16.
     */
    public void write(byte[] bytes) throws IOException, FileChunkMismatchException {
        if (readMode) {
            return;
        }

        if (!overlappingPartMatches(bytes)) {
            throw new FileChunkMismatchException("Overlapping bytes mismatch");
        }

        byte[] bytesToWrite;
        if (offset > 0) {
            bytesToWrite = Arrays.copyOfRange(bytes, bytesOverlap, bytes.length);
        } else {
            bytesToWrite = bytes;
        }

        writer.write(bytesToWrite);
        // Remembers this chunk's tail so the head of the next incoming chunk can be compared with
        // it.
        if (bytes.length > bytesOverlap) {
            overlappingBytes = Arrays.copyOfRange(bytes, bytes.length - bytesOverlap, bytes.length);
        } else {
            overlappingBytes = new byte[bytesOverlap];
        }

        // Only bytesToWrite is hashed, so each file byte enters the digest once even though chunks
        // overlap.
        if (digest != null) {
            digest.update(bytesToWrite);
        }

        if (offset == 0) {
            offset += bytes.length;
        } else {
            offset += bytes.length - bytesOverlap;
        }
        lastUpdateTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns true without comparing when there is no overlap, when offset does not yet exceed it,
     * or when the chunk is shorter than the overlap.
     */
    private boolean overlappingPartMatches(byte[] bytes){
        boolean chunksHaveCommonPart = true;
        if (bytesOverlap <= 0 || offset <= bytesOverlap || bytes.length < bytesOverlap) {
            return true;
        }
        for(int i = 0; i < bytesOverlap; i++) {
            if (bytes[i] != overlappingBytes[i]) {
                chunksHaveCommonPart = false;
                break;
            }
        }
        return chunksHaveCommonPart;
    }

    @Override
    public void close() throws IOException {
        if (readMode && reader != null) {
            reader.close();
            LOGGER.trace("r-closed {}", getFile().toPath());
        } else if (writer != null) {
            writer.close();
            LOGGER.trace("w-closed {}", getTmpFileForWriting().toPath());
        }
    }

    /**
     * Changes only the field; the open reader or writer keeps its position until initialize runs
     * again.
     */
    public void resetOffset() {
        offset = 0;
    }

    public boolean isReadMode() {
        return readMode;
    }

    public File getFile() {
        return file;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public int getBytesOverlap() {
        return bytesOverlap;
    }

    public byte[] getOverlappingBytes() {
        return overlappingBytes;
    }

    public String getOperationId() {
        return operationId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public FileTransferState getState() {
        return state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setState(FileTransferState state) {
        this.state = state;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public GeneralDigest getDigest() {
        return digest;
    }

    public void setDigest(GeneralDigest digest) {
        this.digest = digest;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Built once as <name>.tmp beside the file and then cached, so a later setFile does not change
     * it; stays null while file is null.
     */
    public File getTmpFileForWriting() {
        if (tmpFileForWriting == null && file != null) {
            tmpFileForWriting = new File(file.getParentFile(), file.getName() + ".tmp");
        }
        return tmpFileForWriting;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileTransfer transfer = (FileTransfer) o;

        // Equality and hash use only operationId, so PriorityQueue.remove finds a transfer by that
        // id.
        return operationId != null ? operationId.equals(transfer.operationId) : transfer.operationId == null;
    }

    @Override
    public int hashCode() {
        return operationId != null ? operationId.hashCode() : 0;
    }

    public void cleanupTempFiles(boolean removeHashInfo) throws IOException {
        Files.deleteIfExists(getTmpFileForWriting().toPath());
        if (removeHashInfo) {
            Files.deleteIfExists(Paths.get(getFile().getAbsolutePath() + ".@@sha256"));
        }
    }

    /**
     * Moves the .tmp file over the target, replacing it, so cleanupTempFiles only has the hash
     * file left to delete.
     */
    public void markComplete(boolean removeHashInfo) throws IOException {
        if (getTmpFileForWriting().exists()) {
            Files.move(getTmpFileForWriting().toPath(), getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        cleanupTempFiles(removeHashInfo);
    }
}

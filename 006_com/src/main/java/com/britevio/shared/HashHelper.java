/*
 * Copies a source file into a destination folder chunk by chunk while computing its SHA-256, so an
 * interrupted copy can resume. Data goes to "<name>.tmp", and after each chunk the digest state is
 * saved as JSON in "<name>.json". runSha256 first calls checkIfHashExists. That call either
 * deletes earlier leftovers and restarts, or restores the saved digest so copying continues from
 * the end of the tmp file. Only a final hash equal to the expected one renames the tmp file to the
 * plain name and deletes the JSON state.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class HashHelper {
    private static final String DELETE_ERROR = "Can not delete the file.";
    File srcFile;
    File destFile;
    File destTmpFile;
    File destHashFile;
    /**
     * Set fresh in runSha256 and possibly replaced by the restored state in checkIfHashExists, so
     * that order of calls must be kept.
     */
    SHA256Digest sha256;
    Gson gson;

    /**
     * mkdir creates only the last folder level; if that fails or the path is a plain file,
     * isDirectory is false and the constructor throws.
     */
    public HashHelper(String srcFilePath, String destFolderPath) {
        srcFile = new File(srcFilePath);
        if (!srcFile.exists()) {
            throw new IllegalArgumentException("Source file can not be found.");
        }
        File destFolder = new File(destFolderPath);
        if (!destFolder.exists()) {
            destFolder.mkdir();
        }
        if (!destFolder.isDirectory()) {
            throw new IllegalArgumentException("Please define a valid destination folder.");
        }
        this.destFile = new File(destFolder, srcFile.getName());
        this.destTmpFile = new File(destFolder,srcFile.getName() + ".tmp");
        this.destHashFile = new File(destFolder,srcFile.getName() + ".json");
        this.gson = new Gson();
    }

    /**
     * chunkSize must be positive, since it is used as a divisor. Example: 10 bytes with chunk 4
     * gives iterationCount 2, and iterations 0..2 read 4, 4 and 2 bytes. When the size is an exact
     * multiple, the extra last iteration reads 0 bytes.
     */
    public boolean runSha256(int chunkSize, byte[] fileHash) throws Exception {
        long totalSize = srcFile.length();
        //Process files and calculate SHA256
        RTLogger.print(5, "Source file size : " + totalSize);
        sha256 = new SHA256Digest();
        int startIterationPosition = 0;

        long existFileSize = destTmpFile.length();

        boolean overwrite = checkIfHashExists(chunkSize, totalSize);
        if (!overwrite) {
            // Resuming starts at the chunk after the last whole one, e.g. an 8-byte tmp with chunk
            // 4 resumes at iteration 2, position 8.
            startIterationPosition =  (int) (existFileSize / chunkSize);
            RTLogger.print(5, "Existing file size : " + existFileSize);
        }

        long currentPosition = overwrite ? 0L : existFileSize;
        long iterationCount = totalSize / chunkSize;
        RTLogger.print(5, "Iteration count : " + iterationCount);
        for (int i = startIterationPosition; i < iterationCount + 1; i++) {
            RTLogger.print(5, "Running Iteration : " + i);
            int readSize = chunkSize;
            // Shortens only the final read so it stops exactly at the end of the source.
            if (currentPosition + chunkSize > totalSize) {
                readSize = (int) (totalSize - currentPosition);
            }
            RTLogger.print(5, "Current pos:" + currentPosition);

            try {

                //Read from source
                byte[] chunkData = readChunks(srcFile, currentPosition, readSize);
                //Write to destination
                writeChunks(chunkData, destTmpFile, i != 0);
                currentPosition += readSize;
                sha256.update(chunkData);

                //write hash state to destHashFile
                String serializedState = gson.toJson(sha256, SHA256Digest.class);
                // The state file is rewritten after every chunk, so it always holds the digest for
                // the data copied so far.
                writeToFile(serializedState, destHashFile.getAbsolutePath());
                RTLogger.print(5, "wrote hash for iteration: " + i);
            } catch (Exception e) {
                RTLogger.print(1, "Error while processing file." , e);
                throw e;
            }
        }

        byte[] chunksHash = sha256.digest();

        // Only a matching hash moves the tmp to the final name and removes the .json file. On a
        // mismatch, both the tmp and the state remain.
        if (Arrays.equals(fileHash, chunksHash)) {
            boolean completed = markComplete(true);
            RTLogger.print(3, "File hashes are identical.");
            return completed;
        }
        RTLogger.print(3, "File hashes do not match.");
        return false;
    }

    /**
     * Returns true when copying must restart from zero; it has then deleted the final, tmp and
     * JSON files. Returns false when no tmp exists or when the saved digest was restored into
     * sha256. A tmp already as long as the source, a tmp that is not a whole number of chunks, or
     * missing or empty state all force a restart.
     */
    public boolean checkIfHashExists(int chunkSize, long totalSize) {
        boolean overwrite = false;
        if (destTmpFile.exists()) {
            long existFileSize = destTmpFile.length();
            if (existFileSize == totalSize) {
                RTLogger.print(3, "Overwrite required: Deleting previously created file.");
                deleteFiles(destFile, destTmpFile, destHashFile);
                overwrite = true;
            } else if (existFileSize % chunkSize != 0) {
                //in case the file is not multiple of templet chunk size transfer must start from the beginning of the file
                RTLogger.print(3, "Transfered file chunks are inconsistent state: Deleting previously created file.");
                overwrite = true;
                deleteFiles(destFile, destTmpFile, destHashFile);
            } else {
                String loadedHash = readHashFormFile(destHashFile);
                if (!loadedHash.isEmpty()) {
                    sha256 = new SHA256Digest(gson.fromJson(loadedHash, SHA256Digest.class));
                } else {
                    RTLogger.print(3, "Hash file does not exist: Deleting previously created file.");
                    overwrite = true;
                    deleteFiles(destFile, destTmpFile, destHashFile);
                }
            }
        }
        return overwrite;
    }

    /**
     * Returns false when the move fails.
     */
    private boolean markComplete(boolean removeHashInfo) {
        try {
            Files.move(Paths.get(this.destTmpFile.getPath()), Paths.get(this.destFile.getPath()),
                    StandardCopyOption.REPLACE_EXISTING);
            if (removeHashInfo) {
                Files.deleteIfExists(this.destHashFile.toPath());
            }
        } catch (IOException e) {
            RTLogger.print(1, "Error while moving file." , e);
            return false;
        }
        return true;
    }

    /**
     * Returns "" when the file is absent or cannot be read, which the caller treats as having no
     * saved state.
     */
    private String readHashFormFile(File hashFile) {
        String loadedHash = "";
        if (hashFile.exists()) {
            try (FileInputStream fileStream = new FileInputStream(hashFile)) {
                byte[] data = new byte[(int) hashFile.length()];
                int read = fileStream.read(data);
                RTLogger.print(5, "Read hash file total size of : " + read);
                loadedHash = new String(data, StandardCharsets.UTF_8);
            } catch (IOException e) {
                RTLogger.print(1, "Cannot load hash file.", e);
            }
        }
        return loadedHash;
    }

    private void writeToFile(String stringToWrite, String fileName) throws IOException {
        // FileWriter without append replaces the file, so only the latest digest state is kept.
        try (FileWriter writer = new FileWriter(fileName)) {
            writer.append(stringToWrite);
            writer.flush();
        } catch (IOException e) {
            RTLogger.print(1, "Can not write to file.", e);
            throw e;
        }
    }

    /**
     * Each deletion is tried on its own, so one failure is logged and does not stop the others.
     */
    private void deleteFiles(File destFile, File destTempFile, File hashFile) {
        try {
            Files.deleteIfExists(destFile.toPath());
        } catch (IOException e) {
            RTLogger.print(1, DELETE_ERROR, e);
        }
        try {
            Files.deleteIfExists(destTempFile.toPath());
        } catch (IOException e) {
            RTLogger.print(1, DELETE_ERROR, e);
        }
        try {
            Files.deleteIfExists(hashFile.toPath());
        } catch (IOException e) {
            RTLogger.print(1, DELETE_ERROR, e);
        }
    }

    private void writeChunks(byte[] data, File destFile, boolean append) throws IOException {
        try (FileOutputStream out = new FileOutputStream(destFile, append)) {
            out.write(data);
        } catch (IOException e) {
            RTLogger.print(1,  "Can not write chunks.", e);
            throw e;
        }
    }

    /**
     * Opens the file anew on each call and skips forward to the chunk's offset before reading.
     */
    private byte[] readChunks(File file, long position, int chunkSize) throws IOException {
        byte[] data = new byte[chunkSize];
        try(FileInputStream fis = new FileInputStream(file)) {

            fis.skip(position);

            fis.read(data, 0, chunkSize);
        } catch (IOException e) {
            RTLogger.print(1,  "Can not read chunks.", e);
            throw e;
        }
        return data;
    }
}

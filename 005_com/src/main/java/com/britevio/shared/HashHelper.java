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

/**
 * A utility class for all file transfers. It calculates SHA256 hash for the given file, check if resume is possible, and
 * then continue to write from the last point.
 * If resume is not possible, intermediate file and hash state file are deleted and everything
 * will be started from the scratch.
 *
 */
public class HashHelper {

	private static final String DELETE_ERROR = "Can not delete the file.";

	/** Source file for which hash will be calculated. */
	File srcFile;

	/** Destination file with same source file name. */
	File destFile;

	/** Intermediate temporary file till complete set of 'chunks' are written to destination file. */
	File destTmpFile;

	/** A hash file to save large SHA256 digest object for future usage. */
	File destHashFile;

	/** SHA256 digest object. */
	SHA256Digest sha256;

	/** The Gson instance to serialize the object to a file.  */
	Gson gson;

	/**
	 * Constructor for the class. It initialize source, intermediate, and hash files for a given source and destination files.
	 *
	 * @param srcFilePath
	 * @param destFolderPath
	 */
	public HashHelper(String srcFilePath, String destFolderPath) {
		srcFile = new File(srcFilePath);
		if (!srcFile.exists()) {
			throw new IllegalArgumentException("Source file can not be found.");
		}

		File destFolder = new File(destFolderPath);
		if (destFolder.exists() && !destFolder.isDirectory()) {
			throw new IllegalArgumentException("Please define a valid destination folder.");
		} else {
			if (!destFolder.exists()) {
				destFolder.mkdir();
			}
		}
		destFile = new File(destFolder, srcFile.getName());
		destTmpFile = new File(destFolder, srcFile.getName() + ".tmp");
		destHashFile = new File(destFolder, srcFile.getName() + ".json");
		gson = new Gson();
	}

	/**
	 * A method to calculate SHA256 hash. It takes 'chunkSize' and compare it to the final hash. It will also checks
	 * if there is previous hash and intermediate file exists to continue calculation from the where it left of.
	 *
	 * @param chunkSize
	 * @param fileHash
	 * @return
	 * @throws Exception
	 */
	public boolean runSha256(int chunkSize,byte[] fileHash) throws Exception {

		long totalSize = srcFile.length();

		RTLogger.print(5,"Source file size : " + totalSize);
		sha256 = new SHA256Digest();

		int startIterationPosition = 0;
		long currentPosition = 0;

		long existFileSize = destTmpFile.length();
		boolean overwrite = checkIfHashExists(chunkSize, totalSize);
		if (!overwrite) {
			startIterationPosition = (int)(existFileSize / chunkSize);
			currentPosition = existFileSize;
			RTLogger.print(5,"Existing file size : " + existFileSize);
		}

		long iterationCount = totalSize / chunkSize;
		RTLogger.print(5,"Iteration count : " + iterationCount);

		for (int i = startIterationPosition; i < iterationCount + 1L; i++) {
			RTLogger.print(5,"Running Iteration : " + i);
			//Last chunk
			int readSize = chunkSize;
			if (currentPosition + chunkSize > totalSize) {
				readSize = (int)(totalSize - currentPosition);
			}

			//Re-open the stream for each reading.
			RTLogger.print(5,"Current pos:" + currentPosition);
			try {
				byte[] chunkData = readChunks(srcFile, currentPosition, readSize);
				writeChunks(chunkData, destTmpFile, ((i == 0) ? false : true));
				currentPosition = currentPosition + readSize;
				sha256.update(chunkData);
				String serializedState = gson.toJson(sha256, SHA256Digest.class);
				writeToFile(serializedState, destHashFile.getAbsolutePath());
				RTLogger.print(5,"wrote hash for iteration: " + i);
			} catch (Exception e) {
				RTLogger.print(1,"Error while processing file.", e);
				throw e;
			}
		}
		byte[] chunksHash = sha256.digest();

		if (Arrays.equals(fileHash, chunksHash)) {
			boolean completed = markComplete(true);
			RTLogger.print(3,"File hashes are identical.");
			return completed;
		} else {
			RTLogger.print(3,"File hashes do not match.");
			return false;
		}


	}

	/**
	 * A method that checks if there is previous hash and intermediate written file available. Otherwise, it deletes all
	 * files and returns true.
	 *
	 * @param chunkSize
	 * @param totalSize
	 * @return
	 */
	public boolean checkIfHashExists(int chunkSize, long totalSize) {
		boolean overwrite = false;
		if (destTmpFile.exists()) {
			long existFileSize = destTmpFile.length();

			if (existFileSize == totalSize) {

				//Delete all files. Therefore, it is overwrite.
				RTLogger.print(3,"Overwrite required: Deleting previously created file.");
				deleteFiles(destFile, destTmpFile, destHashFile);
				overwrite = true;
			} else if (existFileSize % chunkSize != 0) {

				//reset transfered chunks
				RTLogger.print(3,"Transfered file chunks are inconsistent state: Deleting previously created file.");
				overwrite = true;
				deleteFiles(destFile, destTmpFile, destHashFile);
			} else {
				//continue from last point.
				String loadeHash = readHashFormFile(destHashFile);
				if (!loadeHash.isEmpty()) {
					sha256 = new SHA256Digest(gson.fromJson(loadeHash, SHA256Digest.class));
				} else {
					RTLogger.print(3,"Hash file does not exist: Deleting previously created file.");
					overwrite = true;
					deleteFiles(destFile, destTmpFile, destHashFile);
				}
			}
		}
		return overwrite;
	}

	/**
	 * Finalize method to replace the intermediate file with actual destination file and delete hash file.
	 * @param removeHashInfo
	 * @return
	 */
	private boolean markComplete(boolean removeHashInfo) {
		//Assume atomic file move. May be there is better way to make more atomic.
		try {
			Files.move(Paths.get(destTmpFile.getPath()), Paths.get(destFile.getPath()),
					StandardCopyOption.REPLACE_EXISTING);
			if (removeHashInfo) {
				Files.deleteIfExists(destHashFile.toPath());
			}
		} catch (IOException e) {
			RTLogger.print(1,"Error while moving file." , e);
			return false;
		}

		return true;
	}

	/**
	 * A method that returns the serialized hash state from the hash file to continue the calculation for the intermediate file.
	 *
	 * @param hashFile
	 * @return
	 */
	private String readHashFormFile(File hashFile) {
		String loadedHash = "";
		if (hashFile.exists()) {
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(hashFile);
				byte[] data = new byte[(int)hashFile.length()];
				int read = fileStream.read(data);
				RTLogger.print(5,"Read hash file total size of : " + read);
				loadedHash = new String(data, StandardCharsets.UTF_8);
			} catch (IOException e) {
				RTLogger.print(1,"Cannot load hash file.", e);
			} finally {
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return loadedHash;
	}

	/**
	 * Writes String to file.
	 * @param stringToWrite
	 * @param fileName
	 * @throws IOException
	 */
	private void writeToFile(String stringToWrite, String fileName)
			throws IOException {
		FileWriter writer = new FileWriter(fileName);
		try {
			writer.append(stringToWrite);
			writer.flush();
		} catch (IOException e) {
			RTLogger.print(1,"Can not write to file.", e);
			throw e;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Delete files.
	 *
	 * @param destFile
	 * @param destTempFile
	 * @param hashFile
	 */
	private void deleteFiles(File destFile, File destTempFile, File hashFile) {
		try {
			Files.deleteIfExists(destFile.toPath());
		} catch (IOException e) {
			RTLogger.print(1,DELETE_ERROR, e);
		}
		try {
			Files.deleteIfExists(destTempFile.toPath());
		} catch (IOException e) {
			RTLogger.print(1,DELETE_ERROR, e);
		}
		try {
			Files.deleteIfExists(hashFile.toPath());
		} catch (IOException e) {
			RTLogger.print(1,DELETE_ERROR, e);
		}

	}

	/**
	 * A method to write chunks to file. If the 'append' parameter is true, then data will be appended to file. Otherwise,
	 * an empty file will be written. (i.e. overwrite file).
	 * @param data
	 * @param destFile
	 * @param append
	 * @throws IOException
	 */
	private void writeChunks(byte[] data, File destFile, boolean append) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destFile, append);
			out.write(data);
		} catch (IOException e) {
			RTLogger.print(1,"Can not write chunks.", e);
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Read chunks from the source file starting with 'position'.
	 * @param file
	 * @param position
	 * @param chunkSize
	 * @return
	 * @throws IOException
	 */
	private byte[] readChunks(File file, long position, int chunkSize) throws IOException {

		byte[] data = new byte[chunkSize];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.skip(position);
			fis.read(data, 0, chunkSize);
		} catch (IOException e) {
			RTLogger.print(1,"Can not read chunks.", e);
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

		}

		return data;
	}


}

package com.dalsano.netty.service.file.io;

import java.io.IOException;

/**
 * Reads the content of a file in chunks.
 */
public interface FileReader {

	/**
	 * Fills buffer from index 0 with at most maxChunkSize bytes and returns how many were read;
	 * buffer must hold maxChunkSize bytes.
	 */
	int read(byte[] buffer, int maxChunkSize) throws IOException;

	void seek(long offset) throws IOException;

	void close() throws IOException;


}

package com.dalsano.netty.service.file.io;

import java.io.IOException;

/**
 * Write data into a file.
 */
public interface FileWriter {

	/**
	 * Writes the whole array; each call adds content after the previous one.
	 */
	void write (byte[] content) throws IOException;

	void close() throws IOException;

}

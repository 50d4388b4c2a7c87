/*
 * Writes byte arrays to a file through a buffered stream opened at construction, and logs opening
 * and closing at trace level. Each write is flushed at once, so bytes do not wait in the buffer
 * until close. A failure while closing is logged and then rethrown to the caller.
 */
package com.dalsano.netty.service.file.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamFileWriter implements FileWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamFileWriter.class);

	private OutputStream outputStream;
	private File file;

	public StreamFileWriter(File file, boolean append) throws FileNotFoundException {
		this.file = file;

		// With append true, existing content is kept and writes go to its end; with false, the
		// file is truncated. If the file cannot be opened, FileNotFoundException is thrown and no
		// writer exists.
		outputStream = new BufferedOutputStream(new FileOutputStream(file, append));

		if(LOGGER.isTraceEnabled()){
			LOGGER.trace("Opening file {}", file.getAbsolutePath());
		}

	}

	@Override
	public void write(byte[] content)
	throws IOException
	{
		outputStream.write(content);
		// Flushing after every write pushes the buffered bytes to the file stream before write
		// returns.
		outputStream.flush();
	}


	@Override
	public void close()
	throws IOException
	{
		if(LOGGER.isTraceEnabled()){
			LOGGER.trace("Closing file {}", file.getAbsolutePath());
		}

		try {
			outputStream.close();
		} catch (IOException e) {

			if(LOGGER.isTraceEnabled()){
				LOGGER.trace("Closing failed", e);
			}

			throw e;
		}
	}

}

/*
 * Reads a file front to back through a buffered stream opened in the constructor, and close
 * releases that stream. seek moves forward from the current position by skipping bytes, so its
 * offset counts from what has already been read, not from the start of the file.
 */
package com.dalsano.netty.service.file.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamFileReader implements FileReader {


	private InputStream inputStream;
	private File file;

	public StreamFileReader(File file) throws IOException {
		this.file = file;

		inputStream = new BufferedInputStream(new FileInputStream(file));


	}

	@Override
	public int read(byte[] buffer, int maxChunkSize) throws IOException {
		return inputStream.read(buffer, 0, maxChunkSize);
	}

	@Override
	public void seek(long offset) throws IOException {
       // If skip makes no progress, one byte is read to test for end of file. At end of file the
       // loop stops instead of spinning; otherwise that byte counts as one skipped. An offset of
       // zero or less skips nothing.
       long remaining = offset;
       while (remaining > 0) {
           long skipped = inputStream.skip(remaining);
           if (skipped <= 0) {
               if (inputStream.read() == -1) {
                   break;
               }
               skipped = 1;
           }
           remaining -= skipped;
       }
	}

	@Override
	public void close() throws IOException {
         inputStream.close();
	}


}

/*
 * Checked exception that carries only a message string to its caller.
 */
package com.dalsano.netty.service.file;

public class FileChunkMismatchException extends Exception {

	public FileChunkMismatchException(String message) {
		super(message);
	}

}

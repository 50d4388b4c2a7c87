/*
 * Immutable result holding one flag that tells whether the file was already downloaded.
 */
package com.dalsano.netty.service.file;

public class DownloadFileResult {
	private final boolean fileAlreadyDownloaded;

	public DownloadFileResult(boolean fileAlreadyDownloaded) {
		this.fileAlreadyDownloaded = fileAlreadyDownloaded;
	}

	public boolean isFileAlreadyDownloaded() {
		return fileAlreadyDownloaded;
	}
}

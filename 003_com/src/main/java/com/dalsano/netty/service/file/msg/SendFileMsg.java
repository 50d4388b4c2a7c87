/*
 * Asks for a file to be sent to the target, naming the file, a download directory, a start offset
 * and a byte overlap. Priority defaults to 100 and chunk size to FileTransfer.DEFAULT_CHUNK_SIZE.
 * Every field can be changed after construction through its setter.
 */
package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.service.file.FileTransfer;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class SendFileMsg extends MessageBase {

	private String fileName;
	private String downloadDir;
	/**
	 * The constructor does not set priority, so it stays 100 until setPriority is called.
	 */
	private int priority = 100;
	private long offset;
	private int bytesOverlap;
	/**
	 * Chunk size is not a constructor parameter. It keeps the FileTransfer default unless
	 * setChunkSize changes it.
	 */
	private int chunkSize = FileTransfer.DEFAULT_CHUNK_SIZE;


	public SendFileMsg(String target, String operationId, String fileName, String downloadDir, long offset, int bytesOverlap) {
		super(target, operationId);
		this.fileName = fileName;
		this.downloadDir = downloadDir;
		this.offset = offset;
		this.bytesOverlap = bytesOverlap;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getBytesOverlap() {
		return bytesOverlap;
	}

	public void setBytesOverlap(int bytesOverlap) {
		this.bytesOverlap = bytesOverlap;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	@Override
	public String toString() {
		// downloadDir and chunkSize are left out of this text.
		return "SendFileMsg{" +
				"fileName='" + fileName + '\'' +
				", priority=" + priority +
				", offset=" + offset +
				", bytesOverlap=" + bytesOverlap +
				", source='" + source + '\'' +
				", target='" + target + '\'' +
				", operationId='" + operationId + '\'' +
				'}';
	}
}

package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * First message of a file transfer: name, target directory, size and hash of the whole file, and
 * where the transfer starts.
 */
public class FileHeaderMsg extends MessageBase {

	private String fileName;
	private String directory;
	private long fileSize;
	private String fileHash;
	private String hashAlgorithm;
	private int priority = 100;
	private long offset;
	private int bytesOverlap;

	public FileHeaderMsg(String target, String operationId, String fileName, String directory, long fileSize,
			String fileHash, String hashAlgorithm) {
		super(target, operationId);
		this.fileName = fileName;
		this.directory = directory;
		this.fileSize = fileSize;
		this.fileHash = fileHash;
		this.hashAlgorithm = hashAlgorithm;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDirectory() {
		return directory;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setPriority(int priority) {
		this.priority = priority;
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

	@Override
	public String toString() {
		return "FileHeaderMsg{" +
				"fileName='" + fileName + '\'' +
				", directory='" + directory + '\'' +
				", fileSize=" + fileSize +
				", offset=" + offset +
				", source='" + source + '\'' +
				", target='" + target + '\'' +
				", operationId='" + operationId + '\'' +
				'}';
	}
}

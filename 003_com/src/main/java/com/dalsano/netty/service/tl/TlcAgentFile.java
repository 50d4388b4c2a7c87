package com.dalsano.netty.service.tl;

import java.util.Objects;

/**
 * One entry of an agent directory listing. creationDate and hash are set only when the request
 * asks for them.
 */
public class TlcAgentFile {

	private final String absolutePath;
	private final boolean directory;
	private final long size;
	private final long lastModified;
	private Long creationDate;
	private String hash;

	public TlcAgentFile(String absolutePath, boolean directory, long size, long lastModified) {
		this.absolutePath = absolutePath;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
	}

	public void setCreationDate(Long creationDate) {
		this.creationDate = creationDate;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	@Override
	public String toString() {
		return "TlcAgentFile{" + absolutePath + (directory ? "/" : " " + size) + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TlcAgentFile that = (TlcAgentFile) o;
		return directory == that.directory && size == that.size && lastModified == that.lastModified
				&& Objects.equals(absolutePath, that.absolutePath) && Objects.equals(creationDate, that.creationDate)
				&& Objects.equals(hash, that.hash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(absolutePath, directory, size, lastModified, creationDate, hash);
	}
}

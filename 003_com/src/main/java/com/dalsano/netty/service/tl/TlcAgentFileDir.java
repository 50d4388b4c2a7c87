/*
 * Holds a list of TlcAgentFile entries. equals and hashCode defer to the list, so two instances
 * are equal when their lists hold equal elements in the same order, and a null list equals only
 * null.
 */
package com.dalsano.netty.service.tl;

import java.util.List;
import java.util.Objects;

public class TlcAgentFileDir {

	private List<TlcAgentFile> files;

	public List<TlcAgentFile> getFiles() {
		return files;
	}

	/**
	 * The given list is stored as it is, and null is allowed.
	 */
	public void setFiles(List<TlcAgentFile> files) {
		this.files = files;
	}

	@Override
	public String toString() {
		return "TlcAgentFileDir{" +
				"files=" + files +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TlcAgentFileDir that = (TlcAgentFileDir) o;
		return Objects.equals(files, that.files);
	}

	@Override
	public int hashCode() {
		return files != null ? files.hashCode() : 0;
	}
}

/*
 * Asks the target for a directory listing; options are set through setters after construction.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcGetDirectoryListRequest extends MessageBase
{
	/**
	 * Defaults are the current directory ".", not recursive, no creation dates and no hashes.
	 */
	String path = ".";
	boolean recursive = false;
	boolean includeCreationDate = false;
	boolean includeHash = false;
	/**
	 * Stays null unless setRegex is called; the fields are package-private, so same-package code
	 * can also set them directly.
	 */
	String regex;

	public TlcGetDirectoryListRequest(String target, String operationId)
	{
		super(target, operationId);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public boolean isIncludeCreationDate()
	{
		return includeCreationDate;
	}

	public void setIncludeCreationDate(boolean includeCreationDate)
	{
		this.includeCreationDate = includeCreationDate;
	}

	public boolean isIncludeHash()
	{
		return includeHash;
	}

	public void setIncludeHash(boolean includeHash)
	{
		this.includeHash = includeHash;
	}

	public String getRegex()
	{
		return regex;
	}

	public void setRegex(String regex)
	{
		this.regex = regex;
	}
}

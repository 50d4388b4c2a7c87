/*
 * Reports the outcome of deleting one file and echoes its path; a null error means success, which
 * isOK tests.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcDeleteFileResponse extends MessageBase
{
	private final String absolutePath;
	private final String error;

	public TlcDeleteFileResponse(String target, String operationId, String absolutePath, String error)
	{
		super(target, operationId);
		this.absolutePath = absolutePath;
		this.error = error;
	}

	public TlcDeleteFileResponse(TlcDeleteFileRequest request)
	{
		this(request, null);
	}

	/**
	 * Addresses the reply to the request's source and reuses its operation id, so the reply pairs
	 * with its request; the one-argument constructor passes a null error.
	 */
	public TlcDeleteFileResponse(TlcDeleteFileRequest request, String error)
	{
		super(request.getSource(), request.getOperationId());
		this.absolutePath = request.getAbsolutePath();
		this.error = error;
	}

	public String getError()
	{
		return error;
	}

	public boolean isOK()
	{
		return (this.error == null);
	}

	public String getAbsolutePath()
	{
		return absolutePath;
	}

}

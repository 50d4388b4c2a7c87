/*
 * Reports the outcome of a rename and echoes both paths; the error is null on success, which isOK
 * tests.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcRenameFileResponse extends MessageBase
{
	private final String absolutePathFrom;
	private final String absolutePathTo;
	private final String error;

	/**
	 * Takes every field directly, for replies that are not built from a request object.
	 */
	public TlcRenameFileResponse(String target, String operationId, String absolutePathFrom, String absolutePathTo,
	                             String error)
	{
		super(target, operationId);
		this.absolutePathFrom = absolutePathFrom;
		this.absolutePathTo = absolutePathTo;
		this.error = error;
	}

	public TlcRenameFileResponse(TlcRenameFileRequest request)
	{
		this(request, null);
	}

	/**
	 * Sends the reply back to the request's source under the same operation id and copies both
	 * paths from the request; the one-argument constructor passes a null error.
	 */
	public TlcRenameFileResponse(TlcRenameFileRequest request, String error)
	{
		super(request.getSource(), request.getOperationId());
		this.absolutePathFrom = request.getAbsolutePathFrom();
		this.absolutePathTo = request.getAbsolutePathTo();
		this.error = error;
	}

	public String getAbsolutePathFrom()
	{
		return absolutePathFrom;
	}

	public String getAbsolutePathTo()
	{
		return absolutePathTo;
	}

	public String getError()
	{
		return error;
	}

	public boolean isOK()
	{
		return (this.error == null);
	}
}

/*
 * Immutable value holding a master's ID, remote address and pass string, fixed at construction and
 * exposed through getters, with no validation or null checks.
 */
package com.dalsano.netty.server;

public class MasterPassport
{
	private final String masterId;
	private final String remoteAddress;
	private final String pass;

	public MasterPassport(String masterId, String remoteAddress, String pass)
	{
		this.masterId = masterId;
		this.remoteAddress = remoteAddress;
		this.pass = pass;
	}

	public String getMasterId()
	{
		return masterId;
	}

	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	public String getPass()
	{
		return pass;
	}
	
}

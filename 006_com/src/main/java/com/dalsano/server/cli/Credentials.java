package com.dalsano.server.cli;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.Cryptor;

/**
 * Connection data of the CLI: server host and port, user and the password in the encrypted form
 * the server's login check decrypts.
 */
public class Credentials implements IServerAuth
{
	private String hostName;

	private int port;

	private String user;

	private String passwordEncrypted;

	private int protocolVersion = 0;

	@Override
	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(final String hostName)
	{
		this.hostName = hostName;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	public void setPort(final int port)
	{
		this.port = port;
	}

	@Override
	public String getUser()
	{
		return user;
	}

	public void setUser(final String user)
	{
		this.user = user;
	}

	@Override
	public String getPasswordEncrypted()
	{
		return passwordEncrypted;
	}

	public void setPasswordEncrypted(final String passwordEncrypted)
	{
		this.passwordEncrypted = passwordEncrypted;
	}

	public void setPassAndEncrypt(final String pass)
	{
		this.passwordEncrypted = Cryptor.encrypt2(pass);
	}

	/**
	 * The CLI has no session; null sends the plain user name.
	 */
	@Override
	public String getSessionID()
	{
		return null;
	}

	@Override
	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	@Override
	public void setProtocolVersion(final int version)
	{
		this.protocolVersion = version;
	}

	@Override
	public void setVersionUnknown()
	{
		this.protocolVersion = 0;
	}
}

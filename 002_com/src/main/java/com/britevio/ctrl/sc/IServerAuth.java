/*
 * Supplies host, port and login data, plus a protocol version that ServerClient reads and then
 * overwrites with the server's.
 */
package com.britevio.ctrl.sc;

public interface IServerAuth {

	public String getHostName();

	public int getPort();

	public String getUser();

	public String getPasswordEncrypted();

	public String getSessionID();

	public int getProtocolVersion();

	public void setProtocolVersion(int version);

	public void setVersionUnknown();

}

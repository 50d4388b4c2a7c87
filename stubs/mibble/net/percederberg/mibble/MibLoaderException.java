/*
 * Stand-in for Mibble's net.percederberg.mibble.MibLoaderException (Mibble is not served by any
 * package registry): only what the console calls.
 */
package net.percederberg.mibble;

/**
 * Thrown when MIBs fail to load; the log tells why.
 */
public class MibLoaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	private MibLoaderLog m_log;

	public MibLoaderException(MibLoaderLog log)
	{
		super("found " + log.errorCount() + " MIB loader errors");
		m_log = log;
	}

	public MibLoaderLog getLog()
	{
		return m_log;
	}
}

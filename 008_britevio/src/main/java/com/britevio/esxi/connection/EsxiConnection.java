/*
 * Opens and closes one vSphere service session from the connection attributes and tracks whether
 * it is open. connect creates the session only when not already connected and otherwise returns
 * the existing one; disconnect logs out and clears it so the next connect builds a new session.
 */
package com.britevio.esxi.connection;

import com.britevio.esxi.exception.EsxiTopException;
import com.vmware.vim25.mo.ServiceInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to handle connecting & disconnecting 
 * to/from the host
 *
 */
public class EsxiConnection {


	private static final Logger logger = LoggerFactory.getLogger(EsxiConnection.class);
	
	private ConnectionAttributes m_attrs;

	private ServiceInstance m_si;
	
	private boolean connected = false;

	public EsxiConnection(ConnectionAttributes attrs) {
		m_attrs = attrs;
	}

	public ServiceInstance connect() throws EsxiTopException {
		try {
			if (!isConnected()) {
				m_si = new ServiceInstance(m_attrs.getURL(),
					m_attrs.getUser(), m_attrs.getPassword(false),
					m_attrs.isIgnorecert());
				
				// The read timeout is 600000 ms, ten minutes, so slow web service calls are not
				// cut off early.
				m_si.getServerConnection().getVimService().getWsc().setReadTimeout(600000);
				int timeout = m_si.getServerConnection().getVimService().getWsc().getReadTimeout();
				logger.debug("WSClient timeout set to {} ms", timeout);
				connected = true;
			}			
		} catch (Throwable e) {
			// Any failure, including errors that are not exceptions, is logged and wrapped so
			// callers only handle EsxiTopException.
			logger.error("Error during esxi connect", e);
			throw new EsxiTopException(e);
		}

		return m_si;
	}

	/**
	 * Disconnect from webservice
	 */
	public void disconnect() {
		// Logout runs only while connected; afterwards the flag and session are reset so connect
		// starts over.
		if (m_si != null && isConnected()) {
			m_si.getServerConnection().logout();
			connected = false;
			m_si = null;
		}
	}

	/**
	 * Return connection state.
	 * @return true if connected, false ifnot
	 */
	public boolean isConnected() {
		return connected;
	}

}

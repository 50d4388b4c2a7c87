package com.britevio.boom.snmp;

/**
 * Engine ID and security name of an SNMPv3 message whose user is not known, carried by an
 * AuthenticationFailureEvent.
 */
public class UnknownSecurityName {

	private final String m_engineId;
	private final String m_securityName;

	public UnknownSecurityName(String engineId, String securityName) {
		m_engineId = engineId;
		m_securityName = securityName;
	}

	public String getEngineId() {
		return m_engineId;
	}

	public String getSecurityName() {
		return m_securityName;
	}
}

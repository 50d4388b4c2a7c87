/*
 * Builds certificate-state events for the server and its agents and submits them to the server
 * engine's events router. Each static method takes the host and id from the ServerEngine
 * singleton's server props or from an AgentCard, creates an SEventFwd with SMessage.createMessage,
 * then sets node, object, key, close mask and T1 before submitting it internally. Key and close
 * mask always get the same string, built from host, a "Certificate" or "CertificateExpiration"
 * tag, the store type name and an id, so events about the same store and id share one key. The
 * class holds no state and cannot be instantiated.
 */
package com.britevio.server;

import com.britevio.shared.SEventFwd;

import java.util.Date;

/**
 * This class sends certificates states and expiration events.
 */
public class CertificateStateIndicationHelper {
	/**
	 * Key Store types supported
	 */
	public enum KeyStoreType {
		/**
		 * Constants have no toString override, so their names, such as "SERVER_KEY_STORE", are
		 * what go into the event object, the key and the createMessage arguments.
		 */
		SERVER_KEY_STORE,
		SERVER_TRUST_STORE,
		AGENT_TRUST_STORE,
		AGENT_KEY_STORE;
	}

	/**
	 * Private so the helper is only used through its static methods.
	 */
	private CertificateStateIndicationHelper() {
	}

	/**
	 * Send indication about server certificate imported to server key store.
	 */
	public static void sendServerCertImported() {
		// The server id serves both as the last key segment and as T1, so server key store events
		// are tied to this server.
		String serverId = ServerEngine.getInstance().getServerProps().getServerId();
		String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		String keystoreTypeString = KeyStoreType.SERVER_KEY_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
			     1,
			     hostname, 
			     "BOOM_SERVER", 
			     keystoreTypeString,
			     "BOOM Server",
			     "Server certificate imported to server key store");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// With hostname "h1" and server id "s1" the key is "h1:Certificate:SERVER_KEY_STORE:s1",
		// the same key that sendSendingServerCSRtoPKI and sendServerSignedCertificateCorrupt
		// build.
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setT1(serverId);
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Send indication about a new CA imported to server trust store.
	 */
	public static void sendTrustedCAImported() {
		String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		String keystoreTypeString = KeyStoreType.SERVER_TRUST_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
			     1,
			     hostname, 
			     "BOOM_SERVER", 
			     keystoreTypeString,
			     "BOOM Server",
			     "New CA certificate imported to server trust store");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// CA imports end in the fixed segment "ca" rather than an id, so every CA import event on
		// one host shares a key, while T1 still names the server.
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":ca");
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":ca");
		sm.setT1(ServerEngine.getInstance().getServerProps().getServerId());
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Send indication about Server CSR to PKI
	 */
	public static void sendSendingServerCSRtoPKI() {
		String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		String serverId = ServerEngine.getInstance().getServerProps().getServerId();
		String keystoreTypeString = KeyStoreType.SERVER_KEY_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
			     1,
			     hostname, 
			     "BOOM_SERVER", 
			     keystoreTypeString,
			     "BOOM Server",
			     "Sending agent CSR to PKI interface");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// Same key as sendServerCertImported and the corrupt-certificate event, so the CSR, import
		// and corruption steps for the server certificate all fall under one key.
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setT1(serverId);
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);

	}

	/**
	 * Send indication about Agent CSR to PKI
	 * @param ac
	 */
	public static void sendSendingAgentCSRtoPKI(AgentCard ac) {
		// Agent events take the host from the AgentCard and put the agent id in both the key and
		// T1, for example "h2:Certificate:AGENT_KEY_STORE:a7".
		String hostname = ac.getAgentHost();
		String keystoreTypeString = KeyStoreType.AGENT_KEY_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
			     1,
			     hostname,
			     "BOOM_AGENT", 
			     keystoreTypeString,
			     "BOOM_AGENT",
			     "Sending agent CSR to PKI interface");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setT1(ac.getAgentID());
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);

	}

	/**
	 * Send indication about Agent signed certificate received from PKI.
	 * Signed certificate is corrupted.
	 * @param ac
	 * @param payload
	 */
	public static void sendAgentSignedCertificateCorrupt(AgentCard ac, String payload) {
		String hostname = ac.getAgentHost();
		String keystoreTypeString = KeyStoreType.AGENT_KEY_STORE.toString();
		// Unlike the informational events, which pass 1 as the first argument, this one passes 4,
		// and the raw payload is appended to the text after a line break.
		SEventFwd sm = SMessage.createMessage(4,
			     1,
			     hostname,
			     "BOOM_AGENT", 
			     keystoreTypeString,
			     "BOOM_AGENT",
			     "PKI sent corrupt signed certificate.\nPayload:\n" + payload);
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setT1(ac.getAgentID());
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Send indication about Server signed certificate received from PKI.
	 * Signed certificate is corrupted.
	 * @param payload
	 */
	public static void sendServerSignedCertificateCorrupt(String payload) {
		String serverId = ServerEngine.getInstance().getServerProps().getServerId();
		String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		String keystoreTypeString = KeyStoreType.SERVER_KEY_STORE.toString();
		// Server counterpart of the agent corruption event: severity argument 4 and the same
		// server key as the other server key store events.
		SEventFwd sm = SMessage.createMessage(4,
			     1,
			     hostname, 
			     "BOOM_SERVER", 
			     keystoreTypeString,
			     "BOOM Server",
			     "PKI sent corrupt signed certificate.\nPayload:\n" + payload);
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + serverId);
		sm.setT1(serverId);
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Send indication about failed Agent CSR.
	 * @param agentId
	 * @param reason
	 */
	public static void sendFailedCSR(String agentId, String reason) {
		String keystoreTypeString = KeyStoreType.AGENT_KEY_STORE.toString();
		// Only an agent id is known here, so the host argument is empty, severity is 5 and the
		// reason is appended to the fixed text.
		SEventFwd sm = SMessage.createMessage(5,
		     1,
		     "",
		     "BOOM_AGENT", 
		     keystoreTypeString,
		     "BOOM_AGENT",
		     "Failed process agent CSR. " + reason);
		// No setNode call, and the key has no host prefix, so agent "a7" gives
		// "Certificate:AGENT_KEY_STORE:a7", which differs from the host-prefixed keys the other
		// agent events build.
		sm.setObject(keystoreTypeString);
		sm.setKey("Certificate:" + keystoreTypeString + ":" + agentId);
		sm.setCloseMask("Certificate:" + keystoreTypeString + ":" + agentId);
		sm.setT1(agentId);
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);

	}

	/**
	 * Send indication about Agent signed certificate received from PKI.
	 * Signed certificate is sent to agent for import.
	 * @param ac
	 */
	public static void sendSendingSignedCertToAgent(AgentCard ac) {
		String hostname = ac.getAgentHost();
		String keystoreTypeString = KeyStoreType.AGENT_KEY_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
			     1,
			     hostname,
			     "BOOM_AGENT", 
			     keystoreTypeString,
			     "BOOM_AGENT",
			     "Sending signed agent certificate to agent");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// Shares its key with the CSR-to-PKI and corruption events for the same agent and host.
		sm.setKey(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setCloseMask(hostname + ":Certificate:" + keystoreTypeString + ":" + ac.getAgentID());
		sm.setT1(ac.getAgentID());
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Send indication about sending a new CA certificate to agent for import in trust store.
	 * @param ac
	 */
	public static void sendSendingCACertToAgent(AgentCard ac) {
		String hostname = ac.getAgentHost();
		String keystoreTypeString = KeyStoreType.AGENT_TRUST_STORE.toString();
		SEventFwd sm = SMessage.createMessage(1,
		     1,
		     hostname,
		     "BOOM_AGENT", 
		     keystoreTypeString,
		     "BOOM_AGENT",
		     "Sending new CA certificate to agent");
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// Uses the "CertificateExpiration" tag with alias "ca", so it shares a key with
		// sendCertificateExpirationIndication for AGENT_TRUST_STORE and alias "ca" on the same
		// host; T1 still names the agent.
		sm.setKey(hostname + ":CertificateExpiration:" + keystoreTypeString + ":ca");
		sm.setCloseMask(hostname + ":CertificateExpiration:" + keystoreTypeString + ":ca");
		sm.setT1(ac.getAgentID());
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Create indication about certificate expiration state (one is about to expire or already expired).
	 * @param severity
	 * @param hostname
	 * @param keyStoreType
	 * @param alias
	 * @param notAfter
	 * @param daysToExpiration
	 */
	public static void sendCertificateExpirationIndication(int severity,
				String hostname,
				KeyStoreType keyStoreType,
				String alias,
				Date notAfter,
				long daysToExpiration) {
		String keystoreTypeString = keyStoreType.toString();
		// The caller's severity is passed straight through and also chooses the message wording in
		// buildCertExpirationText.
		SEventFwd sm = SMessage.createMessage(severity,
			     1,
			     hostname, 
			     "BOOM_SERVER", 
			     keystoreTypeString,
			     "BOOM Server",
			     buildCertExpirationText(severity, keystoreTypeString, alias, notAfter, daysToExpiration));
		sm.setNode(hostname);
		sm.setObject(keystoreTypeString);
		// The alias takes the place of the id, so each certificate in a store gets its own key,
		// for example "h1:CertificateExpiration:SERVER_TRUST_STORE:root".
		sm.setKey(hostname + ":CertificateExpiration:" + keystoreTypeString + ":" + alias);
		sm.setCloseMask(hostname + ":CertificateExpiration:" + keystoreTypeString + ":" + alias);
		// Check if alias matches an Agent ID and set as T1 alert attribute properly
		String relatedAgentOrServer = ServerEngine.getInstance().getServerProps().getServerId();
		if(ServerEngine.getInstance().getAgentRepository().getAgentCardByID(alias) != null)
				relatedAgentOrServer = alias;
		sm.setT1(relatedAgentOrServer);
		// The value carries the signed day count, which is negative once the certificate has
		// expired.
		sm.setValue(daysToExpiration);
		// State 'A' is set only for severity 1; other severities leave the state as createMessage
		// set it.
		if(1 == severity)
			sm.setState('A');
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
	}

	/**
	 * Picks one of three texts. Severity 1 gives only the expiration date and ignores the day
	 * count. Otherwise a positive count gives the "about to expire" text, so 5 reads "Days to
	 * expire: 5". Zero or a negative count gives the expired text with the absolute value, so -3
	 * reads "expired since 3 days" and 0 reads "since 0 days". The date comes from Date.toString.
	 */
	private static String buildCertExpirationText(int severity, String keyStoreLabel, String alias, Date notAfter, long daysToExpiration) {
		if(severity == 1) {
			return "Certificate in " + keyStoreLabel + " with alias '" + 
					alias +
					"' has expiration date: " +
					notAfter;
		}
		if(daysToExpiration> 0) {
			return "Certificate in " + keyStoreLabel + " with alias '" + 
					alias +
					"' is about to expire.  Days to expire: " +
					daysToExpiration +
					". Expiration date: " +
					notAfter;
		}
		return "Certificate in " + keyStoreLabel + " with alias '" + 
				alias +
				"' is expired since " +
				Math.abs(daysToExpiration) +
				" days. Expiration date: " +
				notAfter;
	}

}

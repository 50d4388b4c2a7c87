package com.britevio.agent;

import java.util.HashMap;

/**
 * Fires an indication to the Boom manager to give you feedback about active certificate 
 * creation, revocation or deletion in the key store.
 *
 */
public class AgentCertStateIndicationHelper {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AgentCertStateIndicationHelper() {
        //not called
    }

    /**
     * send indication of severity to Boom manager to let you know that a new certificate has been created or revoked
     * @param severity
     * @param text
     */
    public static void sendAgentCertificateUpdate(String severity, String text) {
        // Sent under the agent's own hostname with object AGENT_KEY_STORE. The severity string is
        // passed through unchanged.
        AgentEngine.getInstance().
                sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT",
                        "BOOM_AGENT", "AGENT_KEY_STORE", text, severity, new HashMap<String, String>());
    }

    /**
     * send indication to Boom manager to let you know that a new ca certificate has been imported
     */
    public static void sendCACertificateImported() {
        AgentEngine.getInstance().
                sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT",
                        "BOOM_AGENT", "AGENT_TRUST_STORE", "CA certificate has been imported", "normal", new HashMap<String, String>());
    }

    /**
     * Same as sendCACertificateImported except for the text. Both report on AGENT_TRUST_STORE with
     * severity "normal".
     */
    public static void sendTrustedCertificateImported() {
        AgentEngine.getInstance().
                sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT",
                        "BOOM_AGENT", "AGENT_TRUST_STORE", "Trusted certificate has been imported", "normal", new HashMap<String, String>());
    }
}

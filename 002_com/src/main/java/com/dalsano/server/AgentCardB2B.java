/*
 * Extends the shared agent card with a certificate string and a free-form attribute map. Instances
 * are built empty and filled through setters, or copied from any AbstractAgentCard. Equality,
 * hashing and the text form are overridden so that the two added fields take part in comparison
 * alongside the inherited identity, network and state fields.
 */
package com.dalsano.server;

import com.britevio.shared.AbstractAgentCard;

import java.util.Map;

public class AgentCardB2B extends AbstractAgentCard {

    private String certificate;
    public Map<String, Object> attributes;

    /**
     * Leaves every field at its default, so certificate and attributes start null.
     */
    public AgentCardB2B() {
    }

    /**
     * Copies the base card's fields through its public getters; certificate and attributes stay
     * null and must be set afterwards.
     */
    public AgentCardB2B(AbstractAgentCard ac) {
        m_agentID = ac.getAgentID();
        m_agentFlags = ac.getAgentFlags();
        m_approved = ac.isApproved();
        default_mode = ac.getDefaultMode();
        m_desc = ac.getDescription();
        m_disabled = ac.isDisabled();
        m_hostIP = ac.getAgentIP();
        m_hostname = ac.getAgentHost();
        m_label = ac.getLabel();
        m_os = ac.getOSName();
        m_port = ac.getAgentPort();
        // Writes into this card's existing mode holder instead of replacing it, so the holder must
        // already be non-null when this line runs.
        mode.set(ac.getMode());
    }

    public void setAgentID(String aid) { m_agentID = aid; }

    public String getCertificate() { return certificate; }

    public void setCertificate(String certificate) { this.certificate = certificate; }

    public Map<String, Object> getAttributes() { return attributes; }

    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AgentCardB2B that = (AgentCardB2B) o;

        if (m_hostname != null ? !m_hostname.equals(that.m_hostname) : that.m_hostname != null) return false;
        if (m_hostIP != null ? !m_hostIP.equals(that.m_hostIP) : that.m_hostIP != null) return false;
        if (m_agentID != null ? !m_agentID.equals(that.m_agentID) : that.m_agentID != null) return false;
        if (m_desc != null ? !m_desc.equals(that.m_desc) : that.m_desc != null) return false;
        if (m_label != null ? !m_label.equals(that.m_label) : that.m_label != null) return false;
        if (m_os != null ? !m_os.equals(that.m_os) : that.m_os != null) return false;
        if (m_server != null ? !m_server.equals(that.m_server) : that.m_server!= null) return false;
        // Compares the values held by the two mode holders via get(), not the holder objects
        // themselves.
        if (mode != null ? (that.mode != null && mode.get() != that.mode.get()) : that.mode != null) return false;
        if (m_agentFlags != that.m_agentFlags) return false;
        if (default_mode != that.default_mode) return false;
        if (m_approved != that.m_approved) return false;
        if (m_disabled != that.m_disabled) return false;
        if (m_port != that.m_port) return false;
        if (certificate != null ? !certificate.equals(that.certificate) : that.certificate != null) return false;
        return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (certificate != null ? certificate.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AgentCardB2B{" +
                "label='" + m_label + '\'' +
                ", agentID='" + m_agentID + '\'' +
                ", hostname='" + m_hostname + '\'' +
                ", hostIP='" + m_hostIP + '\'' + ", port=" + m_port +
                ", approved=" + m_approved +
                ", disabled=" + m_disabled +
                '}';
    }
}

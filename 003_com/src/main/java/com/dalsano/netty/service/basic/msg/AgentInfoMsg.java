/*
 * Message that carries an agent's id, socket port and type, operating system, enabled flag and
 * version to a target. Each instance gets a fresh random UUID as its operation id, so it is not
 * linked to an earlier request. All fields are set in the constructor and have getters only.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.UUID;

public class AgentInfoMsg extends MessageBase {
    private String agentId;
    private int socketPort;
    private String socketType;
    private String os;
    private boolean enabled;
    private String agentVersion;

    public AgentInfoMsg(String target, String agentId, int socketPort, String socketType
            , String os, boolean enabled, String agentVersion) {
        super(target, UUID.randomUUID().toString());
        this.agentId = agentId;
        this.socketPort = socketPort;
        this.socketType = socketType;
        this.os = os;
        this.enabled = enabled;
        this.agentVersion = agentVersion;
    }

    public String getAgentId() {
        return agentId;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public String getSocketType() {
        return socketType;
    }

    public String getOs() {
        return os;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAgentVersion() {
        return agentVersion;
    }
}

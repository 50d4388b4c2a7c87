/*
 * Deployment request holding a message policy string, a monitoring policy string, a
 * package-name-to-file map and a deploy agent file. DeploymentMessageTypes gives it id 2049 and
 * marks it as sent from Server to Agent.
 */
package com.dalsano.netty.service.deploy.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.Map;

public class DeployRequestMsg extends MessageBase {

	private String  msgPolicy = null;
	private String  monPolicy = null;
	/**
	 * The setter stores the caller's map without copying it, so later changes by the caller show
	 * through.
	 */
	private Map<String, String>  pkgNameToFile = null;

    public DeployRequestMsg(String target, String operationId) {
        super(target, operationId);
    }

	public String getMsgPolicy() {
		return msgPolicy;
	}
	public void setMsgPolicy(String msgPolicy) {
		this.msgPolicy = msgPolicy;
	}
	public String getMonPolicy() {
		return monPolicy;
	}
	public void setMonPolicy(String monPolicy) {
		this.monPolicy = monPolicy;
	}
	public Map<String, String> getPkgNameToFile() {
		return pkgNameToFile;
	}
	public void setPkgNameToFile(Map<String, String> pkgNameToFile) {
		this.pkgNameToFile = pkgNameToFile;
	}

	/**
	 * Starts null like the other three fields, so readers must allow for it being unset.
	 */
	private String deployAgentFile = null;
	public String getDeployAgentFile() {
		return deployAgentFile;
	}
	public void setDeployAgentFile(String deployAgentFile) {
		this.deployAgentFile = deployAgentFile;
	}
}

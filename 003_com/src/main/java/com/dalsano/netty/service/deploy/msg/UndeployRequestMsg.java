/*
 * Undeployment request carrying sets of message policies and monitoring policies plus a
 * package-name-to-file map. DeploymentMessageTypes gives it id 2051 and marks it as sent from
 * Server to Agent.
 */
package com.dalsano.netty.service.deploy.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.Map;
import java.util.Set;

public class UndeployRequestMsg extends MessageBase {

	/**
	 * All three collections start null, so readers must handle null as well as empty.
	 */
	private Set<String> msgPolicies = null; 
	private Set<String> monPolicies = null; 
	private Map<String, String>  pkgNameToFile = null; 
	
    public UndeployRequestMsg(String target, String operationId) {
        super(target, operationId);
    }
	
	public Set<String> getMsgPolicies() {
		return msgPolicies;
	}
	public void setMsgPolicies(Set<String> msgPolicies) {
		this.msgPolicies = msgPolicies;
	}
	public Set<String> getMonPolicies() {
		return monPolicies;
	}
	public void setMonPolicies(Set<String> monPolicies) {
		this.monPolicies = monPolicies;
	}
	public Map<String, String> getPkgNameToFile() {
		return pkgNameToFile;
	}
	public void setPkgNameToFile(Map<String, String> pkgNameToFile) {
		this.pkgNameToFile = pkgNameToFile;
	}
}

/*
 * Agent action request with a one-character type and an action name. Both can be set through the
 * four-argument constructor or through setters that, unlike the base class setters, return
 * nothing.
 */
package com.dalsano.netty.service.cmds;

public class InternalAgentServiceAction extends AbstractAgentAction<InternalAgentServiceAction> {
	
	/**
	 * Holds the zero char when the two-argument constructor is used and setType is never called.
	 */
	private char type;
	private String actionName;
	
	public InternalAgentServiceAction(String target, String operationId) {
		super(target, operationId);
	}
	
	public InternalAgentServiceAction(String target, String operationId, char type, String actionName) {
		super(target, operationId);
		this.type = type;
		this.actionName = actionName;
	}
	
	public char getType() {
		return this.type;
	}

	public void setType(char type) {
		this.type = type;
	}

	@Override
	public String getActionName() {
		return this.actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}

/*
 * Agent action request identified by an action name plus string parameters, with setters that
 * return this for chaining.
 */
package com.dalsano.netty.service.cmds;

import java.util.List;

public class InternalAgentAction extends AbstractAgentAction<InternalAgentAction> {

    private String actionName;
    private List<String> parameters;

    public InternalAgentAction(String target, String operationId) {
        super(target, operationId);
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The argument is called className but is stored as the action name that getActionName
     * returns.
     */
    public InternalAgentAction setActionName(String className) {
        this.actionName = className;
        return this;
    }
    
    public List<String> getParameters() {
    	return parameters;
    }

    public InternalAgentAction setParameters(List<String> parameters) {
        this.parameters = parameters;
        return this;
    }
    
}

/*
 * Action request with an action name and string parameters, built through chained setters. It has
 * no id in the RCmdMessageTypes map.
 */
package com.dalsano.netty.service.cmds;

import java.util.List;

public class InternalServerAction extends AbstractAgentAction<InternalServerAction> {

    private String actionName;
    private List<String> parameters;

    public InternalServerAction(final String target, final String operationId) {
        super(target, operationId);
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * The argument is called className but is stored as the action name that getActionName
     * returns.
     */
    public InternalServerAction setActionName(String className) {
        this.actionName = className;
        return this;
    }
    
    public List<String> getParameters() {
    	return parameters;
    }

    public InternalServerAction setParameters(List<String> parameters) {
        this.parameters = parameters;
        return this;
    }
    
}

/*
 * Agent action request that names a command to run, a type string and a list of parameter strings,
 * on top of the timeout and attributes from AbstractAgentAction. Every setter returns this, so a
 * request can be built in one chained expression.
 */
package com.dalsano.netty.service.cmds;

import java.util.List;

/**
 * Message for command agent action execution request.
 */
public class ExecAgentAction extends AbstractAgentAction<ExecAgentAction> {

    private String command;
    private String type;
    private List<String> parameters;

    public ExecAgentAction(String target, String operationId) {
        super(target, operationId);
    }

    public String getCommand() {
        return command;
    }

    public ExecAgentAction setCommand(String command) {
        this.command = command;
        return this;
    }
    
    public List<String> getParameters() {
    	return parameters;
    }

    public ExecAgentAction setParameters(List<String> parameters) {
        this.parameters = parameters;
        return this;
    }
    
    public String getType() {
    	return type;
    }
    
    public ExecAgentAction setType(String type) {
    	this.type = type;
    	return this;
    }

	/**
	 * The action name is the command itself, so it is null until setCommand is called.
	 */
	@Override
	public String getActionName() {
		return command;
	}
}

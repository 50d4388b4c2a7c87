/*
 * Agent action request naming a Java class to run with a list of string parameters. Its setters
 * return this for chaining.
 */
package com.dalsano.netty.service.cmds;

import java.util.List;

/**
 * Message for java class agent action execution request.
 */
public class JavaAgentAction extends AbstractAgentAction<JavaAgentAction> {

    private String className;
    private List<String> parameters;

    public JavaAgentAction(String target, String operationId) {
        super(target, operationId);
    }

    public String getClassName() {
        return className;
    }

    public JavaAgentAction setClassName(String className) {
        this.className = className;
        return this;
    }
    
    public List<String> getParameters() {
    	return parameters;
    }

    public JavaAgentAction setParameters(List<String> parameters) {
        this.parameters = parameters;
        return this;
    }

	/**
	 * Delegates to getClassName, so the action name and the class name always agree.
	 */
	@Override
	public String getActionName() {
		return getClassName();
	}
}

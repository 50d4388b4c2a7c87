/*
 * Carries the outcome of an agent command as a MessageBase: an integer result code, text output
 * and an optional attribute map. The result code and output setters return the object for
 * chaining, while setAttributes returns nothing.
 */
package com.dalsano.netty.service.cmds;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.Map;

/**
 * Response to any of the messages representing remote command on agent.
 */
public class AgentActionResponse extends MessageBase {
	
	
    /**
     * Stays 0 until setResultCode is called.
     */
    private int resultCode = 0;
    private String output;
    private Map<String,String> attributes;

    public AgentActionResponse(String target, String operationId) {
        super(target, operationId);
    }

    public int getResultCode() {
        return resultCode;
    }

    public AgentActionResponse setResultCode(int retcode) {
        this.resultCode = retcode;
        return this;
    }

    public String getOutput() {
        return output;
    }

    public AgentActionResponse setOutput(String output) {
        this.output = output;
        return this;
    }
    
    public Map<String,String> getAttributes() {
    	return attributes;
    }
    
    public void setAttributes(Map<String,String> attributes) {
    	this.attributes = attributes;
    }
    
    /**
     * Renders as RC: plus the code, a space and the output. For example, code 1 with output
     * "denied" gives "RC:1 denied", and a null output prints as "null".
     */
    public String toString() {
    	return "RC:"+ resultCode + " " + output;
    }
}

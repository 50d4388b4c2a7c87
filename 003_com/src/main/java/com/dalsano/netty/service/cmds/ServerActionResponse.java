/*
 * Outcome of a server-side command as a MessageBase: a result code, text output and an optional
 * attribute map. Only the code and output setters chain. Unlike AgentActionResponse it has no
 * toString, and it has no id in RCmdMessageTypes.
 */
package com.dalsano.netty.service.cmds;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.Map;

/**
 * Response to any of the messages representing remote command on server.
 */
public class ServerActionResponse extends MessageBase {
	
	
    /**
     * Stays 0 unless setResultCode is called.
     */
    private int resultCode = 0;
    private String output;
    private Map<String,String> attributes;

    public ServerActionResponse(String target, String operationId) {
        super(target, operationId);
    }

    public int getResultCode() {
        return resultCode;
    }

    public ServerActionResponse setResultCode(int retcode) {
        this.resultCode = retcode;
        return this;
    }

    public String getOutput() {
        return output;
    }

    public ServerActionResponse setOutput(String output) {
        this.output = output;
        return this;
    }
    
    public Map<String,String> getAttributes() {
    	return attributes;
    }
    
    public void setAttributes(Map<String,String> attributes) {
    	this.attributes = attributes;
    }
}

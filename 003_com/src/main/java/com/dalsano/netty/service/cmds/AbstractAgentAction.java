/*
 * Base for agent command messages: it adds a timeout in seconds and a string attribute map to
 * MessageBase. Its setters return the object cast to the type parameter T, so a subclass that
 * passes itself as T can chain its own setters after these.
 */
package com.dalsano.netty.service.cmds;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.Map;

/**
 * Abstract Command Message.
 * @param <T>
 *            class of message
 */
public abstract class AbstractAgentAction<T extends AbstractAgentAction> extends MessageBase {

    private Map<String,String> attributes;
    private int timeoutSec;
    
    protected AbstractAgentAction(String target, String operationId) {
        super(target, operationId);
    }

    public int getTimeoutSec() {
        return timeoutSec;
    }

    @SuppressWarnings("unchecked")
    public T setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
        return (T) this;
    }
    
    public Map<String,String> getAttributes() {
    	return attributes;
    }

    @SuppressWarnings("unchecked")
    public T setAttributes(Map<String,String> attributes){
    	this.attributes = attributes;
    	return (T) this;
    }
    
    /**
     * Each subclass chooses what names the action: the command, the class name or a stored action
     * name.
     */
    abstract public String getActionName();
    
    
}

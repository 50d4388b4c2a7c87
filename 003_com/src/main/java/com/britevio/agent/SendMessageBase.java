/*
 * Pairs an outgoing message with the list of source objects it was built from and the time, in
 * milliseconds, at which the pair was created.
 */
package com.britevio.agent;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.List;

/**
 * Message wrapper.
 * 
 */
public class SendMessageBase {

    private final MessageBase nettyMessage;
    private final List<?> originalObjects;
    
    private final long time;

    public SendMessageBase(MessageBase nettyMessage, List<?> originalObjects) {
        this.nettyMessage = nettyMessage;
        this.originalObjects = originalObjects;
        // The creation time is fixed here and never changes.
        this.time = System.currentTimeMillis();
    }

    public MessageBase getNettyMessage() {
        return nettyMessage;
    }

    public List<?> getOriginalObjects() {
        return originalObjects;
    }
    
    public long getTime() {
        return time;
    }
}

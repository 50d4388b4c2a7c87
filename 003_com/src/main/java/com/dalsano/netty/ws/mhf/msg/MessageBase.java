/*
 * Common header for every message: a numeric type id found from the concrete class, plus the
 * source, target, operation id and a byte payload. Subclasses add their own fields.
 * GsonExclusionStrategy skips these five header fields by name, so JSON built with it carries only
 * subclass data. BarrelMessage copies the header values itself so that they can be restored after
 * deserialization.
 */
package com.dalsano.netty.ws.mhf.msg;

import com.dalsano.netty.ws.mhf.MessageTypesRepository;

/**
 * Basic building block for web socket communication.
 */
@SuppressWarnings("unused")
public abstract class MessageBase {

    protected int messageTypeId;
    protected String source;
    protected String target;
    protected String operationId;

    private byte[] bytesPayload;

    protected MessageBase(String target, String operationId){
        // getClass() returns the runtime subclass, so each subclass gets its own type id from the
        // repository without passing it in.
        this.messageTypeId = MessageTypesRepository.getInstance().getMessageType(this.getClass());
        this.source = null;
        // Starts as an empty array rather than null, so getBytesPayload returns a usable array
        // until a payload is set.
        this.bytesPayload = new byte[0];
        this.target = target;
        this.operationId = operationId;
    }

    public int getMessageTypeId() {
        return messageTypeId;
    }

    public void setMessageTypeId(int messageTypeId) {
        this.messageTypeId = messageTypeId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public byte[] getBytesPayload() {
        return bytesPayload;
    }

    public void setBytesPayload(byte[] bytesPayload) {
        this.bytesPayload = bytesPayload;
    }

    @Override
    public String toString() {
        return this.getClass() + " {" +
                "src='" + source + '\'' +
                ", to='" + target + '\'' +
                ", op='" + operationId + '\'' +
                '}';
    }
}

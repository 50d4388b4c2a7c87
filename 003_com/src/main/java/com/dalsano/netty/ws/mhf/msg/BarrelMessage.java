package com.dalsano.netty.ws.mhf.msg;

/**
 * Message barrel is used to send other message types over network. This barrel is moved between
 * microservices in order to deliver the message to its designated recipient.
 * <p>
 * In user code, the original message should be retrieved from the barrel.
 */
@SuppressWarnings("unused")
public class BarrelMessage extends MessageBase {

    private final int msgType;
    private String origSource;
    private String origTarget;
    private String origOperationId;
    private byte[] origPayload;
    private MessageBase originalMessage;

    /**
     * Default constructor
     *
     * @param target   target microservice
     * @param operationId barrel operation id should be unique
     * @param originalMessage original messages that will go through the barrel
     */
    public BarrelMessage(String target, String operationId, MessageBase originalMessage) {
        super(target, operationId);
        this.originalMessage = originalMessage;
        this.msgType = originalMessage.getMessageTypeId();
        this.origSource = originalMessage.getSource();
        this.origTarget = originalMessage.getTarget();
        this.origOperationId = originalMessage.getOperationId();
        this.origPayload = originalMessage.getBytesPayload();
    }

    /**
     * Get original source of the message.
     *
     * @return original source of the message.
     */
    public String getOrigSource() {
        return origSource;
    }

    /**
     * Get original target microservice.
     *
     * @return original target microservice.
     */
    public String getOrigTarget() {
        return origTarget;
    }

    /**
     * Get original operation identifier.
     *
     * @return original operation identifier.
     */
    public String getOrigOperationId() {
        return origOperationId;
    }

    /**
     * Get the message enclosed inside the barrel.
     *
     * @return message enclosed inside the barrel.
     */
    public MessageBase getOriginalMessage() {
        return originalMessage;
    }

    /**
     * Copies the stored original type, source, target, operation id and payload back
     * into the enclosed message.
     *
     * @return self
     */
    public BarrelMessage applyAfterDeserialization(){
        originalMessage.setMessageTypeId(this.msgType);
        originalMessage.setSource(this.origSource);
        originalMessage.setTarget(this.origTarget);
        originalMessage.setOperationId(this.origOperationId);
        originalMessage.setBytesPayload(this.origPayload);

        return this;
    }

    /**
     * Get original message type id.
     *
     * @return original message type id.
     */
    public int getOrigMessageType() {
        return this.msgType;
    }

    /**
     * Sets the original message.
     *
     * @param orig proper original message.
     * @return self
     */
    public BarrelMessage setOriginalMessage(MessageBase orig) {
        this.originalMessage = orig;
        return this;
    }



}

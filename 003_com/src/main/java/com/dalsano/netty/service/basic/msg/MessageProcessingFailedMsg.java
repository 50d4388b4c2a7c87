/*
 * Message reporting that processing of a message failed, with an error code, a description, an
 * optional attachment and the original target id. The original target id is set afterwards through
 * its setter.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class MessageProcessingFailedMsg extends MessageBase {
    private int errorCode;
    private String errorDescription;
    private String attachment;
    /**
     * No constructor sets this field; it stays null until setOriginalTargetId is called.
     */
    private String originalTargetId;

    public MessageProcessingFailedMsg(String target, String operationId, int errorCode, String errorDescription) {
        // Chains to the full constructor so both paths set the same fields, with the attachment
        // left null.
        this(target, operationId, errorCode, errorDescription, null);
    }

    public MessageProcessingFailedMsg(String target, String operationId, int errorCode, String errorDescription, String attachment) {
        super(target, operationId);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.attachment = attachment;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getOriginalTargetId() {
        return originalTargetId;
    }

    public void setOriginalTargetId(String originalTargetId) {
        this.originalTargetId = originalTargetId;
    }

    @Override
    public String toString() {
        // Unlike the other basic messages' toString methods, this one prints the error fields but
        // not the source, target or operation id.
        return "MessageProcessingFailedMsg{" +
                "errorCode=" + errorCode +
                ", errorDescription='" + errorDescription + '\'' +
                ", attachment='" + attachment + '\'' +
                ", originalTargetId='" + originalTargetId + '\'' +
                '}';
    }
}

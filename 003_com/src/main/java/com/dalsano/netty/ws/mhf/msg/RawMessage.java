package com.dalsano.netty.ws.mhf.msg;

/**
 * Message class carrying an original message as a raw json payload together with its
 * original message type.
 */
@SuppressWarnings("unused")
public class RawMessage extends MessageBase {

    private String jsonPayload;
    private int originalMsgCode;

    /**
     * Default constructor.
     *
     * @param target target microservice
     * @param opId message operation identifier. Should be unique for one barrel.
     * @param jsonPayload original message json payload
     */
    public RawMessage(String target, String opId, String jsonPayload) {
        super(target, opId);
        this.jsonPayload = jsonPayload;
    }

    /**
     * Get original Json payload. To be used to deserialize the original message type.
     *
     * @return Json string representing the payload.
     */
    public String getJsonPayload() {
        return jsonPayload;
    }

    /**
     * Set original Json.
     *
     * @param jsonPayload Json string representing the payload.
     */
    public void setJsonPayload(String jsonPayload) {
        this.jsonPayload = jsonPayload;
    }

    /**
     * Get original message type.
     *
     * @return original message type number int.
     */
    public int getOriginalMsgCode() {
        return originalMsgCode;
    }

    /**
     * Sets the original message type. Used to properly deserialize embedded data.
     *
     * @param originalMsgCode original message type number int.
     */
    public void setOriginalMsgCode(int originalMsgCode) {
        this.originalMsgCode = originalMsgCode;
    }
}

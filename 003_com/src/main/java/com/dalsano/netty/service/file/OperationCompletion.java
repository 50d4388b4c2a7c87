/*
 * Carries the outcome of one operation on a device: a success flag, a numeric code and a
 * description, all set once in the constructor with no setters.
 */
package com.dalsano.netty.service.file;

public class OperationCompletion {

    private String deviceId;
    private String operationId;
    private boolean isSuccessful;
    private int code;
    private String description;

    /**
     * No argument is checked, so any of them may be null.
     */
    public OperationCompletion(String deviceId, String operationId, boolean isSuccessful, int code, String description) {
        this.deviceId = deviceId;
        this.operationId = operationId;
        this.isSuccessful = isSuccessful;
        this.code = code;
        this.description = description;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOperationId() {
        return operationId;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Lists every field, quoting the strings; a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "OperationCompletion{" +
                "deviceId='" + deviceId + '\'' +
                ", operationId='" + operationId + '\'' +
                ", isSuccessful=" + isSuccessful +
                ", code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}

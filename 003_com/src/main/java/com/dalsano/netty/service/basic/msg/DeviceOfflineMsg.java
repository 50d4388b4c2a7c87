/*
 * Message that names a device id to a target, with the operation id supplied by the caller. Its
 * toString prints the source, target and operation id.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class DeviceOfflineMsg extends MessageBase {
    private String deviceId;

    public DeviceOfflineMsg(String target, String deviceId, String operationId) {
        super(target, operationId);
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "DeviceOfflineMsg{" +
                "source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}

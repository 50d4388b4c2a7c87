/*
 * Message that records the path a trace takes. Each addHop call appends a device id and the
 * current wall-clock time in milliseconds to two lists, so index i in both lists describes the
 * same hop.
 */
package com.dalsano.netty.service.util.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TraceRouteMsg extends MessageBase {

    private List<String> trace = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();

    public TraceRouteMsg(String target, String operationId) {
        super(target, operationId);
    }

    // It is recommended to use this constructor to ensure the operationId is unique
    public TraceRouteMsg(String target) {
        // A random UUID gives each message its own operationId.
        this(target, UUID.randomUUID().toString());
    }

    public void addHop(String deviceId) {
        trace.add(deviceId);
        timestamps.add(System.currentTimeMillis());
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this message.
     */
    public List<String> getTrace() {
        return trace;
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    @Override
    public String toString() {
        return "TraceRouteMsg{" +
                "source='" + source + '\'' +
                ", target='" + target + '\'' +
                ", operationId='" + operationId + '\'' +
                '}';
    }
}

/*
 * Reply form of a trace-route message. It is addressed to its own target and also carries the
 * source and target of the traced request. It collects hops the same way, with addHop appending a
 * device id and the current time to two lists that stay aligned by index.
 */
package com.dalsano.netty.service.util.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;

public class TraceRouteResponseMsg extends MessageBase {

    private String originalSource;
    private String originalTarget;
    private List<String> trace = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();

    public TraceRouteResponseMsg(String target, String originalSource, String originalTarget, String operationId) {
        // Only the reply's target and operationId go to the base class. The traced request's
        // endpoints are kept in separate fields, so both pairs survive the reply.
        super(target, operationId);
        this.originalSource = originalSource;
        this.originalTarget = originalTarget;
    }

    public void addHop(String deviceId) {
        trace.add(deviceId);
        timestamps.add(System.currentTimeMillis());
    }

    /**
     * Both getters return the live lists, so appending through them bypasses addHop and can put
     * trace and timestamps out of step.
     */
    public List<String> getTrace() {
        return trace;
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    public String getOriginalTarget() {
        return originalTarget;
    }

    public void setOriginalTarget(String originalTarget) {
        this.originalTarget = originalTarget;
    }

    public String getOriginalSource() {
        return originalSource;
    }

    public void setOriginalSource(String originalSource) {
        this.originalSource = originalSource;
    }

    @Override
    public String toString() {
        // The hop lists are left out, so a logged reply shows its endpoints but not the route.
        return "TraceRouteResponseMsg{" +
                "originalSource='" + originalSource + '\'' +
                ", originalTarget='" + originalTarget + '\'' +
                ", source='" + source + '\'' +
                ", target='" + target + '\'' +
                ", operationId='" + operationId + '\'' +
                '}';
    }
}

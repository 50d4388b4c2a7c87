/*
 * Reply to a ping that holds the ping's initiation timestamp and the time the pong was received.
 * Both are set after construction, and the round trip is their difference.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class PongMsg extends MessageBase {
    private long pingInitiatedTimestamp;
    private long pongReceivedTimestamp;

    public PongMsg(String target, String operationId) {
        super(target, operationId);
    }

    public long getPingInitiatedTimestamp() {
        return pingInitiatedTimestamp;
    }

    public void setPingInitiatedTimestamp(long pingInitiatedTimestamp) {
        this.pingInitiatedTimestamp = pingInitiatedTimestamp;
    }

    public long getPongReceivedTimestamp() {
        return pongReceivedTimestamp;
    }

    public void setPongReceivedTimestamp(long pongReceivedTimestamp) {
        this.pongReceivedTimestamp = pongReceivedTimestamp;
    }

    /**
     * Round trip duration in milliseconds
     */
    public long getRoundTripDurationMs() {
        // Both fields start at 0. Timestamps of 1000 and 1250 give 250. If only the received time
        // is set, say to 1500, the result is 1500 rather than a true duration.
        return this.pongReceivedTimestamp - this.pingInitiatedTimestamp;
    }
}

/*
 * Greeting message built from its source id, with an empty target and a random UUID operation id.
 * It carries an isMaster flag that stays false unless set, and the setter returns this so calls
 * can be chained.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.UUID;

public class HelloMsg extends MessageBase {
    public HelloMsg(String source) {
        super("", UUID.randomUUID().toString());
        this.source = source;
    }

    private boolean isMaster = false;

    public boolean isMaster() {
        return isMaster;
    }

    public HelloMsg setMaster(boolean master) {
        isMaster = master;
        return this;
    }

    @Override
    public String toString() {
        return "HelloMsg{" +
                "source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}

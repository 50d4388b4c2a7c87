/*
 * Message without payload, sent to a target with a fresh random UUID operation id for each
 * instance. Its toString prints the source, target and operation id.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.UUID;

/**
 * A message without content.
 */
public class WhatNextMsg extends MessageBase {
    public WhatNextMsg(String target) {
        super(target, UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return "WhatNextMsg{" +
                "source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}

/*
 * Message that carries one string, in the field scr, to a target under an operation id chosen by
 * the caller.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class CsrMsg extends MessageBase {
    private String scr;

    public CsrMsg(String target, String operationId, String scr) {
        super(target, operationId);
        this.scr = scr;
    }

    public String getScr() {
        return scr;
    }
}

/*
 * Implements IMessage with an empty sendMessage, so every message passed to it is dropped.
 */
package com.britevio.agent;

import com.britevio.ext.IMessage;

import java.util.HashMap;

public class NullMessageSubmitter implements IMessage {

    @Override
    public void sendMessage(String node, String application, String msggrp, String object, String text, String severity, HashMap optVars) {

    }
}

package com.britevio.ext;

import java.util.HashMap;

/**
 * Receives the messages of a plug-in.
 */
public interface IMessage {
	public void sendMessage(String node, String application, String msggrp, String object,
			String text, String severity, HashMap optVars);
}

/*
 * Implements the message interface by printing each message to standard output: severity, node,
 * application, group, object and text on one line, then the optional variables on a second line.
 */
package com.britevio.dcom;

import com.britevio.ext.IMessage;

import java.util.HashMap;

public class NullMsgSubmitter implements IMessage {

	@Override
	public void sendMessage(String node, String application, String msggrp,
			String object, String text, String severity, HashMap optVars) {

		System.out.println(severity+" H="+node+" A="+application+" G="+msggrp+" O="+object+" T="+text);
		System.out.println("	OPTS: "+optVars);
	}
}

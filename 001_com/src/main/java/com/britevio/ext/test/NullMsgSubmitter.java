/*
 * Implements IMessage by printing severity, node, application, group, object, text and extra
 * variables as one labelled stdout line.
 */
package com.britevio.ext.test;

import com.britevio.ext.IMessage;

import java.util.HashMap;

public class NullMsgSubmitter implements IMessage{
	public void sendMessage(String node, String application, String msggrp,
			String object, String text, String severity, HashMap optVars) {
		System.out.println(severity+" H="+node+" A="+application+" G="+msggrp+" O="+object+" T="+text+" opts:"+optVars);
	}
}

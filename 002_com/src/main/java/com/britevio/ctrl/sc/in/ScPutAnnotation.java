package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Adds an annotation to an indication. The result is the server's answer: "T" or "F".
 */
public class ScPutAnnotation extends ScActionCommand {

	public ScPutAnnotation(IServerAuth auth, String indicationID, String text) {
		super(auth, "PUT_ANNOT", indicationID, new String[] {text});
	}
}

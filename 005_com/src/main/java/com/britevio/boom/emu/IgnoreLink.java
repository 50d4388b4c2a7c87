/*
 * Checked exception carrying only a message, which AddStepAction catches while building a step.
 */
package com.britevio.boom.emu;

public class IgnoreLink extends Exception {

	public IgnoreLink(String message) {
		super(message);
	}

}

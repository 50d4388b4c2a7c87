/*
 * Checked exception with the four standard constructors, carrying an optional message and cause.
 */
package com.britevio.boom.emu;

public class CancelAction extends Exception {

	public CancelAction() {
		super();
	}
	
	public CancelAction(String message) {
		super(message);
	}
	
	public CancelAction(Throwable cause) {
		super(cause);
	}
	
	public CancelAction(String message, Throwable cause) {
		super(message, cause);
	}

}

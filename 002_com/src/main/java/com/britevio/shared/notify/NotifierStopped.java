package com.britevio.shared.notify;

/**
 * Thrown when a message is given to a notifier that is not running.
 */
public class NotifierStopped extends Exception {

	private static final long serialVersionUID = 1L;

	public NotifierStopped() {
		super("Notifier is not started");
	}
}

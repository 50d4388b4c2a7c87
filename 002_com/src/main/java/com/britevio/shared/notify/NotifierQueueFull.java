package com.britevio.shared.notify;

/**
 * Thrown when a notifier's queue has no room for another message.
 */
public class NotifierQueueFull extends Exception {

	private static final long serialVersionUID = 1L;

	public NotifierQueueFull() {
		super("Notifier queue is full");
	}
}

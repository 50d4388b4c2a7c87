package com.dalsano.netty.service.tl;

/**
 * Base of the elements sent in tool lists (commands); TAbstractElementTypeAdapter writes them with
 * their class name. The id comes with the element from the sender.
 */
public abstract class TAbstractElement {

	private String id;

	public String getId() {
		return id;
	}
}

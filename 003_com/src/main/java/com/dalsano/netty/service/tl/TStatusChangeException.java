/*
 * A checked exception thrown by TAbstractConfig.setState when a state change is refused or the
 * state name is unknown.
 */
package com.dalsano.netty.service.tl;

public class TStatusChangeException extends Exception{

	public TStatusChangeException(String message) {
		super(message);
	}
}

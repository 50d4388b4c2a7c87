package com.britevio.shared;

/**
 * An object with an ID.
 */
public interface IID {
	public String getID();
}

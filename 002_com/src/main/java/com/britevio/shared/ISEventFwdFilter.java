package com.britevio.shared;

/**
 * Selects forwarded events, e.g. the indications to load from the server.
 */
public interface ISEventFwdFilter {

	boolean matches(SEventFwd sef);
}

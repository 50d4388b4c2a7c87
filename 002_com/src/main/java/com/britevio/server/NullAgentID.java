package com.britevio.server;

/**
 * Exception to indicate a missing agentID.
 *
 */
public class NullAgentID extends Exception {

}

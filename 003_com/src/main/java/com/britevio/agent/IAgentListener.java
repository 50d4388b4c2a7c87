/*
 * Starts plain or TLS socket listening, shuts down, and manages allowed hosts.
 */
package com.britevio.agent;

import java.util.Map;

public interface IAgentListener {
	
	void runPlainSocket();
	void runTlsSocket();
	void shutdown();

    void addValidHost(String allow);
    Map<String, String> getHosts();
    
}

package com.britevio.agent;

import com.britevio.log.RTLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * To start the standalone agent server, user has to call the constructor of this class, 
 * then call the run method. This class provides also methods to manage at runtime the list
 * of acceptable hosts.
 *
 */
public class Agent implements Runnable {
	
	/**
	 * Set by run() through reflection, together with the Method fields below. Until then every
	 * management method is a no-op or returns an empty map.
	 */
	volatile IAgentListener listenerRef;
	private Map<String, String> acceptedHosts;
	private static final String LISTENER_CLASS = "com.britevio.agent.AgentListener";
	
	volatile Method shutDownMethod;
	volatile Method addValidHostMethod;
	volatile Method getHostsMethod;
	volatile Method removeHostMethod;
	
	private boolean startTlsSocket  = true;
	private boolean startPlainSocket = true;
	private boolean plainSocketOnlyLocalIP = false;
	
	/**
	 * Create an instance of standalone agent server to listen for incoming requests and connections.
	 * This method allows to specify a list of acceptable hosts.
	 *   
	 * @param acceptedHosts
	 */
	public Agent(Map<String, String> acceptedHosts) {
		// Defaults: both sockets are started and plain connections are not limited to local IPs.
		this(acceptedHosts, true, true, false);
	}

	
	/**
	 * Create an instance of standalone agent server to listen for incoming requests and connections. 
	 * This method allows to specify a list of acceptable hosts.
	 * Second and third parameters define whether the TLS socket and the plain text socket are started.
	 * Fourth parameter is passed to the listener to restrict plain socket connections to local IPs.
	 * @param acceptedHosts
	 */
	public Agent(Map<String, String> acceptedHosts, boolean startTlsSocket, boolean startPlainSocket, boolean plainSocketOnlyLocalIP) {
		this.startPlainSocket = startPlainSocket;
		this.startTlsSocket = startTlsSocket;
		this.plainSocketOnlyLocalIP = plainSocketOnlyLocalIP;
		this.acceptedHosts = acceptedHosts;		
		RTLogger.print(2, "Accepted hosts: " + acceptedHosts);
	}
	
	/**
	 * Loads the listener class and starts the configured server sockets on the calling thread. 
	 * To avoid starting on the calling thread you can start using one more thread using (new Thread(AgentInstance)).start();
	 * 
	 */
    public void run() {
    	
    		ClassLoader parentClassLoader = Agent.class.getClassLoader();
    		Class<?> listener;
    		try {
    			// Loaded by name through this class's loader, so the listener must be visible to
    			// it. It needs a public (Map, boolean) constructor and must implement
    			// IAgentListener.
    			listener = parentClassLoader.loadClass(LISTENER_CLASS);
    			Class<?>[] paramDefs = { Map.class,  boolean.class};
    			Constructor<?> constructor = listener.getConstructor(paramDefs); 
    			
    			listenerRef = (IAgentListener) constructor.newInstance(acceptedHosts, plainSocketOnlyLocalIP);
    			
    			// getDeclaredMethod only finds methods declared on the listener class itself, not
    			// inherited ones. All four are looked up before any socket starts. If one is
    			// missing, no socket is started, but listenerRef is already set.
    			addValidHostMethod = listener.getDeclaredMethod("addValidHost", String.class);
    			getHostsMethod = listener.getDeclaredMethod("getHosts");
    			shutDownMethod = listener.getDeclaredMethod("shutdown");
    			removeHostMethod = listener.getDeclaredMethod("removeHost", String.class);    			
    			    			    			
    			// The plain socket is started before TLS, so if starting it throws, the TLS socket
    			// is never attempted.
    			if(startPlainSocket) {
        			Method runMethod = listener.getDeclaredMethod("runPlainSocket");
        			runMethod.invoke(listenerRef); // activate plain server socket    				
    				RTLogger.print(1, "Plain Server socket started");
    			}
    			
    			if(startTlsSocket) {
        			Method runMethod = listener.getDeclaredMethod("runTlsSocket");
        			runMethod.invoke(listenerRef); // activate secure server socket    				
    				RTLogger.print(1, "TLS Server socket started");    				
    			}
    			
    			
    		} catch (Exception e) {
    			// Any failure here is only logged, together with its cause, and run() returns
    			// normally. The agent can be left with no socket or with only the plain one.
    			Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
    			RTLogger.print(1, "Error while starting listener. " + cause);
    		}			
    		
    }
    
    /**
     * Shuts down the agent listener.
     */
    public void shutdown() {
    	// Both checks are needed: listenerRef can be set while the method lookup failed.
    	if(listenerRef == null)
    		return;
    		
    	if(shutDownMethod == null)
    		return;
    		
    	try
		{
			shutDownMethod.invoke(listenerRef);
		} 
    	catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
    		RTLogger.print(5, "Error while executing shutdown on listener. " + e.getMessage());
		}
    	
    		    	
    }
    
    /**
     * Adds a new host to the list of valid hosts.
     * @param hostName
     */
    public void addValidHost(String hostName) {
    	if(listenerRef == null)
    		return;
    		
    	if(addValidHostMethod == null)
    		return;
    		
    	try
		{
			addValidHostMethod.invoke(listenerRef, hostName);
		} 
    	catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
    		RTLogger.print(5, "Error while executing addHosts on listener. " + e.getMessage());
		}
    	
    	
    }
    
	public Map<String, String> getAcceptedHosts() {
		// An empty immutable map is returned when the listener isn't resolved or the call fails.
		// Callers can't tell these cases from an empty host list.
		if(listenerRef == null)
    		return Collections.emptyMap();
    		
    	if(getHostsMethod == null)
    		return Collections.emptyMap();
    		
    	try
		{
			return (Map<String, String>)getHostsMethod.invoke(listenerRef);
		} 
    	catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
    		RTLogger.print(5, "Error while executing addHosts on listener. " + e.getMessage());
    		return Collections.emptyMap();
		}
	}
	
	public void removeHost(String host) {
		if(listenerRef == null)
    		return;
    		
    	if(removeHostMethod == null)
    		return;
    		
    	try
		{
			removeHostMethod.invoke(listenerRef, host);
		} 
    	catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
    		RTLogger.print(5, "Error while executing removeHost on listener. " + e.getMessage());
		}
		    	
	}

}

/*
 * Declares the contract for managers that load monitor and message policies from files, delete
 * them by name, and save them to a destination server, returning the ServerClient used for the
 * save.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.ServerClient;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;

import java.io.File;

/**
 * Interface for policy managers
 */
public interface IPolicyManager 
{
	public Policy getMonitorPolicy(File file);
	
	public MsgPolicy getMessagePolicy(File file);
	
	
	public boolean deleteMonitorPolicy(String name);
	
	public boolean deleteMessagePolicy(String name);
	
	
	public ServerClient saveMonitorPolicy(Policy pol, Policy deutPol, String destServer, String orgName);
	
	public ServerClient saveMessagePolicy(MsgPolicy pol, MsgPolicy deutPol, String destServer, String orgName);
			
	
}

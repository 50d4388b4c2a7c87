/*
 * Builds open-ended outage policies for the agents the user may modify, then sends them to the
 * server through one client batch: first a save step, then an enable step for the same generated
 * IDs. Both constructors keep only permitted, non-disabled agents and disable the action when none
 * remain. run takes the per-agent path in startAgentOutage, which gives each agent one
 * AgentOutagePolicy matching every severity. startOutagePolicy instead builds OutagePolicy objects
 * whose filter matches the agent by ID or, for external agents, by host and IP.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.SCException;
import com.britevio.ctrl.sc.ServerClientBatch;
import com.britevio.ctrl.sc.in.ScEnableAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScEnableServerPolicy;
import com.britevio.ctrl.sc.in.ScSaveAgentOutagePolicies;
import com.britevio.ctrl.sc.in.ScSaveServerPolicies;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.ext.TimeInterval;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jface.action.Action;

public class StartAdHocMaintenanceAction extends Action {

	private List<String> m_agentIDs = new LinkedList<String>();
	
	/**
	 * Outage action code, passed to each policy and shown in the label via
	 * OutagePolicy.getActionLabel; both constructors overwrite this default.
	 */
	private int m_action = 1;
	
	public StartAdHocMaintenanceAction(List<AgentCard> agentCards, int action){
		
		for(AgentCard ac : agentCards){
			// Agents without modify permission or already disabled are dropped silently, so the
			// action may cover fewer agents than were passed in.
			if( Repository.getInstance().isPermittedAgentModify(ac.getID()) && !ac.isDisabled())
				m_agentIDs.add(ac.getID());
		}
		
		m_action = action;
		setImageDescriptor(BMUI.IMAGE_DESCR_ADHOC_MAINTENANCE);
		setText("Start AdHoc Maintenance (" + OutagePolicy.getActionLabel(action) + ")");
		
		if(m_agentIDs.isEmpty()) setEnabled(false);
	}
	
	public StartAdHocMaintenanceAction(AgentCard agentCard, int action){
		
		m_action = action;
		setImageDescriptor(BMUI.IMAGE_DESCR_ADHOC_MAINTENANCE);
		setText("Start AdHoc Maintenance (" + OutagePolicy.getActionLabel(action) + ")");
		
		if(Repository.getInstance().isPermittedAgentModify(agentCard.getID()) && !agentCard.isDisabled())
			m_agentIDs.add(agentCard.getID());
		else
			setEnabled(false);
	}
	
	public void run()
	{
		startAgentOutage();
	}
	
	
	@Deprecated
	private void startAgentOutage(){
		// prepare Agent outage
		
		List<ServerPolicyTemplate> tosave = new LinkedList<ServerPolicyTemplate>();
		List<String> tosaveIDs = new LinkedList<String>();
		
		for (String id : m_agentIDs)
		{
		
			// Each policy gets a fresh random ID; any exception while building one is swallowed
			// and that agent is left out of both lists, so the two lists stay in step.
			try{
				AgentOutagePolicy sp = new AgentOutagePolicy();
				sp.setID(UUID.randomUUID().toString());
				Properties p = new Properties();
				// A single filter on SEVERITY with pattern <*>, labelled All Severities.
				p.setProperty("FILTER_NUMBER", "1");
				String label = "All Severities";
				p.setProperty("NAME", label);
				p.setProperty("DESCRIPTION", "");
				p.setProperty("ATTRIBUTE", "SEVERITY");
				p.setProperty("PATTERN", "<*>");
				sp.addFilter(ForwardFilter.getInstance(p));
				sp.setAction(m_action);
				sp.setPostAction(0);
				sp.setAgentID(id);
				// Starts now and ends at Long.MAX_VALUE, so the outage has no practical end time.
				TimeInterval ti = new TimeInterval(System.currentTimeMillis(),Long.MAX_VALUE);
				sp.setTimeInterval(ti);
				tosave.add(sp);
				tosaveIDs.add(sp.getID());
			}catch(Throwable ce){}
		}
		
		
		//
		// save the policies and set them active
		ServerClientBatch scb = new ServerClientBatch(Repository.getInstance());
		// Save runs before enable because the enable order refers to the IDs just saved; the
		// thread pauses 500 ms between the two.
		try{
			ScSaveAgentOutagePolicies scp1 = new ScSaveAgentOutagePolicies(Repository.getInstance(), tosave);
			scb.runBatch(scp1);
			
			Thread.sleep(500);
			
			ScEnableAgentOutagePolicy scp2 = new ScEnableAgentOutagePolicy(Repository.getInstance(), tosaveIDs, true, Repository.getInstance().getUser());
			scb.runBatch(scp2);
			
			// Only the save step's outcome is checked, and its result is shown if present; any
			// throwable shows its message instead, and close always runs with its own errors
			// ignored.
			Object result = scp1.getResultObject();
			
			if (!scp1.isSuccess()){
				if (result != null) new ShowMessageBox("AdHoc Maintenance", result.toString(), 1);
			}
			
		}catch(Throwable e)
		{
			new ShowMessageBox("Error", e.getMessage(), 1);
		}finally
		{
			try{
				scb.close();
			}catch(Exception e){
			}
		}
	}
	
	public void startOutagePolicy(){
		// prepare Server Forward generate outage for every single Agent
		
		List<ServerPolicyTemplate> tosave = new LinkedList<ServerPolicyTemplate>();
		List<String> tosaveIDs = new LinkedList<String>();
		
		for (String id : m_agentIDs)
		{
		
			try{
				OutagePolicy sp = new OutagePolicy(UUID.randomUUID().toString(), "Maintenance for AgentID: " + id);
				Properties p = new Properties();
				p.setProperty("FILTER_NUMBER", "1");
				String label = "AgentID=" + id;
				AgentCard agentCard = null;
				
				// If the lookup fails, the label stays AgentID=<id> and agentCard stays null,
				// which sends this agent down the AGENTID branch.
				try{
					agentCard = Repository.getInstance().getAgentCard(id);
					label = "Agent: " + agentCard.getLabel();
				}catch(Throwable e){}
				
				p.setProperty("NAME", label);
				p.setProperty("DESCRIPTION", "");
				
				if(agentCard != null && agentCard.isExternal()){
					p.setProperty("ATTRIBUTE", "HOST");
					
					List<String> list = new LinkedList<String>();
					
					for(String ip : agentCard.getAgentIP().split("\\|"))
						if(ip != null && ip.length() > 0 && ! list.contains(ip)) list.add(ip);
					
					for(String host : agentCard.getAgentHost().split("\\|"))
						if(host != null && host.length() > 0 && ! list.contains(host)) list.add(host);
					
					StringBuilder sb = new StringBuilder();
					
					sb.append('[');
					
					for (Iterator<String> it = list.iterator(); it.hasNext();) {
						String hostOrIP = it.next();
						sb.append(hostOrIP);
						if(it.hasNext())
							sb.append('|');
					}
					
					sb.append(']');
					
					p.setProperty("PATTERN", sb.toString());
				}else{
					p.setProperty("ATTRIBUTE", "AGENTID");
					p.setProperty("PATTERN", id);
				}
				
				sp.addFilter(ForwardFilter.getInstance(p));
				sp.setAction(m_action);
				sp.setDescription("");
				sp.setPostAction(0);
				TimeInterval ti = new TimeInterval(System.currentTimeMillis(),Long.MAX_VALUE);
				sp.setTimeInterval(ti);
				tosave.add(sp);
				tosaveIDs.add(sp.getID());
			}catch(Throwable ce){}
		}
		
		
		//
		// save the policies and set them active
		ServerClientBatch scb = new ServerClientBatch(Repository.getInstance());
		try{
			ScSaveServerPolicies scp1 = new ScSaveServerPolicies(Repository.getInstance(), tosave);
			scb.runBatch(scp1);
			
			// Unlike startAgentOutage, there is no pause here and only SCException is caught.
			ScEnableServerPolicy scp2 = new ScEnableServerPolicy(Repository.getInstance(), tosaveIDs, true, Repository.getInstance().getUser());
			scb.runBatch(scp2);
			
		}catch(SCException se){
			new ShowMessageBox("Error", se.getMessage(), 1);
		}finally
		{
			try{
				scb.close();
			}catch(Exception e){
			}
		}
	}

	
}

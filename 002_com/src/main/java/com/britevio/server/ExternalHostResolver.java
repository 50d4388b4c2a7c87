/*
 * Background worker that turns host names or IPs reported by agents into external-host agent
 * cards. offer() queues (host, agentID) pairs; run() waits until every slave server reports its
 * agents requested, takes one pair, skips it if it is already known, resolves it through DNS, and
 * then either merges the resolved names into the best-ranked matching card or stores a new
 * unapproved external card. The resolver and node-group tree must be set through their setters
 * before entries are processed, because run dereferences them.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.IUiNotificator;
import com.britevio.shared.pg.INodeGroupTree;
import com.britevio.shared.utils.IAgentManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ExternalHostResolver implements Runnable{
	
	protected IAgentManager<AgentCard> m_resolver = null;
	protected INodeGroupTree m_ngr = null;
	protected IUiNotificator m_uiNoti = null;
	
	/**
	 * Each entry is a two-element array {hostnameOrIP, agentID}; with no capacity given the queue
	 * is effectively unbounded, so offer does not block.
	 */
	protected LinkedBlockingQueue<String[]> m_incomingExtenalHosts = new LinkedBlockingQueue<String[]>();
	 
	/**
	 * Serves only as the monitor for the one-second wait while slaves are not ready.
	 */
	private final Object lock = new Object();
	
	public void offer(String hostnameOrIP, String agentID){
		m_incomingExtenalHosts.offer(new String[]{hostnameOrIP, agentID});
	}
	 
	@Override
	public void run() { 
		// Throttles the "not yet arrived" message to one log line per 300000 ms (5 minutes) across
		// all slaves.
		long lastLog = 0;
		while(true){
			try{
				//check if slaves are ready to send their agents
				List<SlaveServerCard> slaveList = ServerEngine.getInstance().
						getSlaveServerFactory().getSlaves();
				boolean isSlavesReady = true;
				// With no slaves the readiness check is skipped; otherwise processing waits until
				// every slave has isAgentsRequested true.
				if(slaveList != null && !slaveList.isEmpty()){
					for(SlaveServerCard ssc : slaveList){
						if( ! ssc.isAgentsRequested() && //not arrived already
							( System.currentTimeMillis() - lastLog > 300000L)){ //log at most every 5 minutes
							
							RTLogger.print(3, "ExternalHostResolver: Agents form slave %s not yet arrived", ssc.getHostName());
							lastLog = System.currentTimeMillis();
						}
							
						isSlavesReady = isSlavesReady && ssc.isAgentsRequested();
					}
				
					// Waits one second and re-polls the slaves without touching the queue;
					// continue leaves the synchronized block before the next pass.
					if(!isSlavesReady){
						synchronized(lock){
							lock.wait(1000);
							continue;
						}
					}
				}
				
				//get first element from queue by blocking call...
				String[] arr = m_incomingExtenalHosts.take();
				String hostNameOrIP = arr[0];
				String agentID = arr[1];
				
				String host = null;
				String ip = null;
				String fqdn = null;
				
				//resolve external hosts
				List<AgentCard> cards = m_resolver.getExternalHostsLocalOnly(hostNameOrIP);
				if(!cards.isEmpty()){
					continue;//no need to add new record continue the queue
				}
				
				if(m_resolver.isHostNameOrIPKnown(hostNameOrIP))
					continue;
				
				try {//ask dns directly to resolve this host/ip
					// Any lookup failure is swallowed, leaving host, ip and fqdn at whatever
					// values were set before the failure.
					InetAddress ia = InetAddress.getByName(hostNameOrIP);
					host = ia.getHostName();
					if(host != null)
						if(ServerEngine.getInstance().getServerProps().isUseHostLowercase()) 
							host = host.toLowerCase();
					ip = ia.getHostAddress();
					if(ip != null){
						if(ServerEngine.getInstance().getServerProps().isUseHostLowercase())
							ip = ip.toLowerCase();
						// When reverse lookup fails the host name comes back as the textual IP, so
						// a host equal to the IP is dropped; fqdn is treated the same way.
						if(ip.equals(host)) 
							host = null;
					}
					fqdn = ia.getCanonicalHostName();
					if(ip!= null && ip.equals(fqdn))
						fqdn = null;
					
					if(fqdn != null)
						if(ServerEngine.getInstance().getServerProps().isUseHostLowercase()) 
							fqdn = fqdn.toLowerCase(); 
				} catch (Throwable e) {
				}
				
				RTLogger.print(5, "EHR queue size = "+m_incomingExtenalHosts.size());
				
				//tricky case to deal with extra host check for explicit host resolution from DNS
				if( (ip != null && m_resolver.isHostNameOrIPKnown(ip)) ||
					(host != null && m_resolver.isHostNameOrIPKnown(host)) ||
					(fqdn != null && m_resolver.isHostNameOrIPKnown(fqdn)) ){
					continue;
				}
				

				// Collects external cards matching the other resolved forms, skipping forms equal
				// to the query; duplicate cards may appear in the list.
				if(host != null && !host.equals(hostNameOrIP)){
					List<AgentCard> cards2 = m_resolver.getExternalHostsLocalOnly(host);
					cards.addAll(cards2);
				}
				if(ip != null && !ip.equals(hostNameOrIP)){
					List<AgentCard> cards2 = m_resolver.getExternalHostsLocalOnly(ip);
					cards.addAll(cards2);
				}
				if(fqdn != null && !fqdn.equals(hostNameOrIP) && !fqdn.equals(host)){
					List<AgentCard> cards2 = m_resolver.getExternalHostsLocalOnly(fqdn);
					cards.addAll(cards2);
				}
				
				if(cards.isEmpty()){
					storeExternalAgentCard(hostNameOrIP, host, ip, fqdn, agentID);
				} else { //merge host and ip to this resolved agent
					//sort cards by most possible priority
					Collections.sort(cards, new Comparator<AgentCard>() {
				        @Override
				        public int compare(AgentCard o1, AgentCard o2) {
				        	int rating1 = 0;
				        	int rating2 = 0;
				        	if(o1.isApproved())
				        		rating1++;
				        	if(o2.isApproved())
				        		rating2++;
				        	if(o1.getAgentIP() != null && !o1.getAgentIP().isEmpty())
				        		rating1++;
				        	if(o2.getAgentIP() != null && !o2.getAgentIP().isEmpty())
				        		rating2++;
				        	
				        	if(!m_ngr.getNodeGroupTree().findLinksByName(o1.getAgentID(), "agt").isEmpty())
				        		rating1++;
				        	if(!m_ngr.getNodeGroupTree().findLinksByName(o2.getAgentID(), "agt").isEmpty())
				        		rating2++;
				        	
				            return rating2 - rating1;
				        }
				    });
					AgentCard ac = cards.get(0);
					
					Set<String> hostnames = AbstractAgentCard.getAllHostnames(ac);
					Set<String> ips = AbstractAgentCard.getAllIPs(ac);
					
					// both are LinkedHashSets: adding a name already there changes neither content nor order
					if(ip != null)
						ips.add(ip);
					if(host != null)
						hostnames.add(host);
					if(fqdn != null)
						hostnames.add(fqdn);
					
					// Joins the names with '|', e.g. {h, h.d} becomes "h|h.d"; the IPs are joined
					// the same way below.
					StringBuilder sb = new StringBuilder();
					Iterator<String> it = hostnames.iterator();
					while(it.hasNext()){
						sb.append(it.next());
						if(it.hasNext())
							sb.append('|');
					}
					ac.setHost(sb.toString());
					
					StringBuilder sb2 = new StringBuilder();
					Iterator<String> it2 = ips.iterator();
					while(it2.hasNext()){
						sb2.append(it2.next());
						if(it2.hasNext())
							sb2.append('|');
					}
					ac.setIP(sb2.toString());
					
					m_resolver.saveAgentCard_notifySingle(ac);
				}
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return;
			} catch (Throwable e) {//all other exceptions should reach here, catch if Throwable not Exception
				//unexpected
				RTLogger.print(5, "EHR", e);
			}
		}
	}
	
	/**
	 * Picks the primary name and builds the '|'-joined string of alternate names. Example: query
	 * equal to ip, host "h", fqdn "h.d": the primary name becomes "h", ip goes in first, host is
	 * skipped because it equals the primary name, and fqdn is appended, giving "ip|h.d". If all
	 * three are null the string stays null.
	 */
	private void storeExternalAgentCard(String hostNameOrIP, String host,
			String ip, String fqdn, String agentID) {
		
		String ipString = null;
		if(host != null || ip != null || fqdn != null){
			
			ipString = "";
			if(ip != null){
				if(!hostNameOrIP.equalsIgnoreCase(ip)){
					ipString += ip;
				} else {
					if(host != null){
						hostNameOrIP = host;
						ipString += ip;
					} else {
						if(fqdn != null){
							hostNameOrIP = fqdn;
							ipString += ip;
						}
					}
				}
				
			}
			
			if(host != null && !hostNameOrIP.equalsIgnoreCase(host)){
				
				if(!ipString.isEmpty()){
					ipString += "|"+host;
				}	else {
					ipString += host;
				}
			}
			if(fqdn != null && !hostNameOrIP.equalsIgnoreCase(fqdn)){
				
				if(!ipString.isEmpty()){
					ipString += "|"+fqdn;
				}	else {
					ipString += fqdn;
				}
			}
			
			if(ipString.isEmpty())
				ipString = null;
		}
		
		//init agent card
		AgentCard ac = new AgentCard(hostNameOrIP, ipString, hostNameOrIP, "");
		// New external cards always start unapproved.
		ac.setUnApproved();
		
		if(agentID != null && !agentID.isEmpty()){//add acm information about source agent
			boolean saveACM = false;
			
			AgentCardCM extInfo = new AgentCardCM(ac.getAgentID());
			try{
				//read existing info
				String acid = (String)extInfo.getValue("ACID");
				// ACID holds the comma-separated IDs of the agents that reported this host; a new
				// ID is appended only if it is not already an entry in the list.
				if(acid == null){
					extInfo.add("ACID", agentID); // new acid field with single agent found
					saveACM = true;
				}
				else {
					if(!Arrays.asList(acid.split(",")).contains(agentID)){ //add agentID to source acid list
						extInfo.add("ACID", acid + "," + agentID);
						saveACM = true;
					}
				}
			} catch (Exception e){
				RTLogger.print(3, "", e);
			}
			
			// The CM record is written only when ACID changed; read or save failures are logged at
			// level 3, and the card is still stored afterwards.
			if(saveACM){
				try {
					ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(extInfo);
				} catch (Exception e){
					RTLogger.print(3, "", e);
				}
			}
		}
		//store external host agent card and notify gui
		addExternalHost(ac, null);
	}

	public void setAgentResolver(IAgentManager<AgentCard> resolver) {
		m_resolver = resolver;		
	}
	
	public void setNodeGroupTree(INodeGroupTree ngr) {
		m_ngr = ngr;		
	}

	public void setUiNotificator(IUiNotificator uiNoti){
		m_uiNoti = uiNoti;
	}
	
	/**
	 * Acts only on non-null cards with port 0 and ignores all others. A failure while lowercasing
	 * (for example a null IP) is ignored, which may leave the host lowercased and the IP
	 * unchanged. The card is saved to the repository and the resolver, audited under a default
	 * user when userName is null, and all GUI clients are sent GETAGENTCARDS, with any error in
	 * that broadcast ignored.
	 */
	public void addExternalHost(AgentCard ac, String userName){
		if(ac != null && ac.getAgentPort() == 0){
			
			if(ServerEngine.getInstance().getServerProps().isUseHostLowercase()){
				try {
					ac.setHost(ac.getAgentHost().toLowerCase());
					ac.setIP(ac.getAgentIP().toLowerCase());
				} catch (Throwable t){
					//ignore
				}
			}
			
			ac.setOSName("_External");
			ac.setModeSilently(1);
			ServerEngine.getInstance().getAgentRepository().saveAgentCard(ac);
			m_resolver.putAgentCard(ac);
			
			ServerEngine.getInstance().getAuditLog().logCreate(userName==null?"BOOM_SERVER":userName, ac.toString());
			
			try {
				if(ac.isApproved()){
				}
				
				ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GETAGENTCARDS", null, null));
			} catch (Throwable t) {
				//ignore GUI updates here
			}
		}
	}
}

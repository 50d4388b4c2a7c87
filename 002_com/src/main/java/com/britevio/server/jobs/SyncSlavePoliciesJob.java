package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.SPolicyRepository;
import com.britevio.server.ServerClient;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.utils.FileSyncUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This job performs periodic check for proxy (satellite) servers and their policies match with the master server
 */
public class SyncSlavePoliciesJob extends ServerJob {
	public static final String JOB_NAME = "Synchronize Policies on PROXY Slaves";

	/**
	 * Stays null when construction fails, so a later getServerJob call tries to build the job
	 * again.
	 */
	private static ServerJob m_this = null;
	
	protected String m_lastResult = "-";
	
	/**
	 * Set per slave at the start of syncPoliciesAndPolicyGroup and read by every push, so it
	 * chooses between UPDATEPOLICY_FORCE and UPDATEPOLICY for that slave only.
	 */
	protected boolean isUpdateForcePossible = false;
	
	/**
	 * @return ref on static instance
	 */
	public static synchronized ServerJob getServerJob() {
		// Lazy singleton. The static synchronized method keeps concurrent callers from building
		// two instances.
		if(m_this == null) {
			JobConfig jc = new JobConfig();
			
			jc.setJobName(JOB_NAME);
			jc.setJobDescription("Automatically Synchronize policies on PROXY servers");
			jc.setSchedulingInterval("10m");
			jc.getJobGroup().getAttribute("scheduling").setEditable(true);
			jc.setClassName(SyncSlavePoliciesJob.class.getCanonicalName());
			jc.setActive(true);
			jc.getJobGroup().getAttribute("jobname").setEditable(false);
			jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
			jc.getJobGroup().getAttribute("class").setEditable(false);
			jc.getJobGroup().getAttribute("active").setEditable(true);
			
			// STOREXML is fixed to true and can be neither edited nor enabled from the job
			// settings.
			CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
			ac.setEditable(false);
			ac.setEnabled(false);
			jc.getJobGroup().addAttribute(ac);
	
			try {
				// Any Throwable is only logged, so this method returns null if construction
				// failed.
				m_this = new SyncSlavePoliciesJob(jc);
			} catch(Throwable e) {
				RTLogger.print(2, "SyncSlavePoliciesJob initialization failed", e);
			}
		}
		return m_this;
	}

	public SyncSlavePoliciesJob(JobConfig config) throws Exception {
		super(config);
	}

	/**
	 * performs initialization of the Job
	 * @return true if init was OK
	 */
	@Override
	public boolean onInit() throws Exception {
		return true;
	}

	/**
	 * returns result of last invocation of the job
	 * @return String describing results of last run
	 */
	@Override
	public String getLastRunResult() {
		return m_lastResult;
	}

	/**
	 * when this method is used, do nothing special
	 */
	@Override
	public JobConfig getJobConfig() {
		return super.getJobConfig();
	}

	/**
	 * This is most important method. This is where our job is doing a real work
	 * Iterate over slaves and synchronize policies
	 * 
	 * @return always true
	 */
	@Override
	public boolean onGetData() {
		StringBuffer res = new StringBuffer();
		
		Iterator<SlaveServerCard> it = ServerEngine.getInstance().getSlaves().iterator();
		while(it.hasNext()) {
			SlaveServerCard ssc = it.next();
			syncPoliciesAndPolicyGroup(res, ssc);
		}
		
		m_lastResult = res.toString();
		// Every slave appends at least a "Synchronized N policies" line, so an empty buffer means
		// the slave list was empty.
		if(m_lastResult.length() == 0) {
			m_lastResult = "No PROXY servers configured.";
		}
			
		RTLogger.print(3, m_lastResult);
		return true;
	}
	
	/**
	 * Synchronize policies and the policy group tree
	 * @param res is StringBuffer for all results
	 * @param ssc is SlaveServerCard
	 */
	public synchronized void syncPoliciesAndPolicyGroup(StringBuffer res, SlaveServerCard ssc) {
		// first check - is UPDATEPOLICY_FORCE possible
		isUpdateForcePossible = ssc.getServerClientStandAlone().run("VALIDATE_CMD", "UPDATEPOLICY_FORCE", new String[0]);
		
		// isUpdateForcePossible must already be set here, because each push in syncPolicies reads
		// it. Policies are synced before the tree file.
		syncPolicies(res, ssc);					// policies synchronization
		syncPolicyGroup(res, ssc);				// policy group tree synchronisation
	}
	
	/**
	 * policy tree synchronization
	 */
	private void syncPolicyGroup(StringBuffer res, SlaveServerCard ssc) {
		SPolicyRepository prep = ServerEngine.getInstance().getPolicyRepository();
		ServerClient sc = ssc.getServerClientStandAlone();
		
		// The same relative path is used for the local File and as the argument sent to the slave.
		String policyGroupsFilePath = "srv/" + "policies" + "/" + "policyGroups.xml"; 
		sc.run("GET_DIR_HASH", policyGroupsFilePath, new String[0]);
		if(sc.isSuccess()) {
			String all = (String)sc.getResultObject();
			try { 
	    		String report = FileSyncUtils.verifyDigest(new File(policyGroupsFilePath), all, false);
	    		String lines[] = report.split("\n"); 
	    		// Group 1 is the bracketed status of a report line. Any status other than OK makes
	    		// the whole policyGroups.xml get sent again.
	    		Pattern p = Pattern.compile("\\[(\\S+)\\](.+)(/?)");
		    	for(int i = 0; i < lines.length; i += 1) {
		    		Matcher m = p.matcher(lines[i]);
		    		if(m.matches()) {
		    			if(m.group(1).equals("OK") == false) {
		    	    		// Runs once per non-OK report line, so each such line adds its own
		    	    		// result line to res.
		    	    		if(sc.run("MASTER_UPDATE", "POLICIES", new String[]{policyGroupsFilePath})) {
		    	    			res.append("Policy tree updated\n");
		    	    		} else {
		    	    			res.append("Policy tree update failed!\n");
		    	    		}
		    	    	} else {
		    	    		res.append("Policy tree in sync\n");
		    	    	}
		    		} else {
		    			res.append("Policy tree in sync\n");
		    		}
		    	}
			} catch(Throwable t) {
				res.append("Policy tree update failed: " + t.getMessage());
			}
		} else {
			// ERROR
			res.append(" FAILED\n");
    		// Appends the slave's error result as it was returned.
    		res.append(sc.getResultObject());
		}
	}
	
	/**
	 * Differentiate policies 
	 * - missing --> send
	 * - excessive --> delete
	 * - outdated --> update
	 * 
	 * @param res
	 * @param ssc
	 */
	private void syncPolicies(StringBuffer res, SlaveServerCard ssc) {
		int synced = 0;
		SPolicyRepository prep = ServerEngine.getInstance().getPolicyRepository();
		// Names are removed below as the slave reports them. Whatever is left afterwards is pushed
		// as missing on the slave.
		Map<String,AbstractPolicy> known = prep.getAllPolicyMap();
		
		Pattern p = Pattern.compile(".*/(\\S+) (mon|msg) ([\\d\\.]+)");
		// only proxy scenarios (up to 1) and scenario 8 are synchronized
		if(ssc.getScenario() <= 1 || ssc.getScenario() == 8) {
			res.append(ssc.getHostName());
			if(ssc.m_bc.isOnline() == false) {
				res.append(" FAILED\n");
				res.append(" server is offline\n");
			} else {
				ServerClient sc = ssc.getServerClientStandAlone();
				sc.run("GET_POLICY_VERSIONS", null, new String[0]);
				List<String> toDelete = new LinkedList<>();
				if(sc.isSuccess()) {
					res.append(" OK\n");
					String all = (String)sc.getResultObject();
					String lines[] = all.split("\n"); 
			    	for(int i = 0; i < lines.length; i += 1) {
			    		// Lines of three characters or fewer are skipped without matching.
			    		if(lines[i].length() > 3) {
			    			Matcher m = p.matcher(lines[i]);
			    			if(m.matches()) {
			    				String pname = m.group(1);
			    				String type = m.group(2);
			    				String version = m.group(3);
			    				AbstractPolicy policy = null;
			    				if("mon".equals(type)) {
			    					policy = prep.getMonitorPolicy(pname);
			    				} else if("msg".equals(type)) {
			    					policy = prep.getMessagePolicy(pname);
			    				}
			    				// A policy unknown on the master is queued for deletion as three
			    				// entries: name, type and an empty string.
			    				if(policy == null) {
			    					// mark for delete				
			    					toDelete.add(pname);
			    					toDelete.add(type);
			    					toDelete.add("");
			    				} else if(policy.getVersion().equals(version) == false) {
			    					if(pushPolicyToProxies(ssc, policy)) {
			    						synced += 1;
			    					} else {
			    						RTLogger.print(2, "Failed to push: " + pname + " on proxy server " + ssc.getHostName());
			    					}
			    				}
			    				// Removed whether the policy was in sync, pushed or queued for
			    				// deletion. The map is keyed by name only.
			    				known.remove(pname);
			    			}
			    		}
			    	}
			    	// add missing
			    	Iterator<Map.Entry<String, AbstractPolicy>> knownIt = known.entrySet().iterator();
			    	while(knownIt.hasNext()) {
			    		Map.Entry<String, AbstractPolicy> entry = knownIt.next();
			    		if(pushPolicyToProxies(ssc, entry.getValue())) {
			    			synced += 1;
			    		} else {
							RTLogger.print(2, "Failed to push: " + entry.getKey() + " on proxy server " + ssc.getHostName());
			    		}
			    	}
			    	// remove excessive
			    	if(toDelete.size() > 0) {
				    	sc.run("DELETEPOLICY", null, toDelete.toArray(new String[0]));
			    		if(sc.isSuccess()) {
				    		// Array holds three entries per policy, so deleting 2 policies adds
				    		// 2.
				    		synced += toDelete.size() / 3;
				    	} else {
							RTLogger.print(2, "Error deleting policies on proxy server " + ssc.getHostName());
				    	}
			    	}
				} else {
					res.append(" FAILED\n");
		    		res.append(sc.getResultObject());
				}
			}
		}
    	res.append("Synchronized ").append(synced).append(" policies\n");
	}

	/**
	 * this method receives new config and passes it to parent
	 * @param config is JobConfig
	 */
	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig {
		super.setJobConfig(config);
	}
	

	/**
	 * Utility for push policy to the given proxy server
	 * @param ap is AbstractPolicy
	 */
	private boolean pushPolicyToProxies(SlaveServerCard ssc, AbstractPolicy ap) {
		// A null policy counts as a failed push.
		if(ap == null) return false;
		String objectName = "";
		String objectType = "";
		String filename = "";
		String treePath = "";
		if(ap instanceof Policy) {
			Policy p = (Policy)ap;
			objectName = p.getName();
			objectType = "mon";
		} else if(ap instanceof MsgPolicy) {
			MsgPolicy mp = (MsgPolicy)ap;
			objectName = mp.getName();
			objectType = "msg";
		}
		
		SPolicyRepository policyRepository = ServerEngine.getInstance().getPolicyRepository();
		filename = policyRepository.getFilename(objectName);
		// The slave receives the parent path of the policy's element in the master's policy tree.
		treePath = policyRepository.getPolicyTree().findElement(objectName, objectType).getParentPath();
		
    	// Checking the level first avoids building the message when debug output is off.
    	if(RTLogger.getCurrentLevel() >= 5) {
    		RTLogger.print(5, "PUSH " + objectName);
    	}
		
		// Argument order: name, type, file path under the policy dir, tree path.
		return ssc.getServerClientStandAlone().run(isUpdateForcePossible ? "UPDATEPOLICY_FORCE" : "UPDATEPOLICY", null, new String[]{objectName, objectType, SPolicyRepository.getPolicyDir() + "/" + filename, treePath});
	}
}

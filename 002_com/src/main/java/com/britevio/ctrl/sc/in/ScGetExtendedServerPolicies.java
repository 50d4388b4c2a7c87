package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Get the description of the server policies supported by this ACS.   
 * The server policies define the actions ACS performs locally or 
 * triggers on other servers when Service Center events happen.
 */
public class ScGetExtendedServerPolicies extends ServerClient {

	protected List<ExtendedServerPolicy> m_serverPolicies	= new ArrayList<ExtendedServerPolicy>();
	protected Map<String, ServerPolicyStatus> m_statuses = new HashMap<String, ServerPolicyStatus>();
	
	public ScGetExtendedServerPolicies(IServerAuth auth) {
		super(auth);
		setCommand("GET_SERVER_POLICIES_STATUS_EXT");		
	}
	
	/**
	 * 
	 * @return the server policies supported by the ACS
	 */
	public List<ExtendedServerPolicy> getExtServerPolicies() {	return m_serverPolicies; }
	
	/**
	 * 
	 * @return map of server-policy statuses, key is UUID of
	 * the policy
	 */
	public Map<String, ServerPolicyStatus> getStatuses() {
		return m_statuses;
	}
	
	/**
	 * Called by framework to run command
	 * 
	 * @param is stream from ACS
	 * @param os stream to ACS
	 */
	protected void runCommand(SDataInputStream is, SDataOutputStream os) 
			throws IOException,
					InterruptedException {
		
		// Write the verb
		//
		os.writeUTF(m_command);
		
		// Read the number of policies
		//
		int count = is.readInt();
		if (count >= 0) {
			// A count of zero yields an empty list and still counts as success.
			m_serverPolicies = new ArrayList<ExtendedServerPolicy>(count);
			
			// On the wire each policy is followed directly by its status, so the two reads must
			// stay interleaved in this order.
			for(int x=0; x < count; x++) {
				ExtendedServerPolicy sp = new ExtendedServerPolicy("","");
				sp.read(is);
				m_serverPolicies.add(sp);
				
				ServerPolicyStatus sps = new ServerPolicyStatus();
				sps.read(is);
				// Statuses are keyed by UUID; a repeated UUID keeps only the last status read.
				m_statuses.put(sps.m_uuid, sps);
			}
			isOKFinished = true;
		} else {
			// A negative count means the server lacks this verb; isOKFinished is left unchanged
			// and nothing more is read.
			m_lastException = new RuntimeException("Server does not support this feature");
		}
	}
	
}

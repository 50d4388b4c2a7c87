/*
 * Pushes files (the agent jar, policy XML files or package files) to a remote agent over a socket,
 * or asks the agent to undeploy named monitor and message policies, and records the outcome. run
 * opens a socket to the agent unless streams were already supplied through setInputOutput, then
 * calls sendToFirewalled. That method either streams each file through sendFile inside a 'B' batch
 * or calls processUnDeploy, and expects a 'T' byte back. The streams, the ExecResult and m_state
 * are shared across these calls. Every finishing path goes through setFinished, and finishedOk,
 * failedToProcess, cancel and expire then call checkTaskResult, which reports errors, adjusts
 * assignment locks and deletes temporary package files.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.server.utils.DeployType;
import com.britevio.shared.Assignment;
import com.britevio.shared.BM;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.NameValue;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeployClient implements IRemoteProcessing {
	
	/**
	 * Finished states use the higher values (OK 30 down to EXPIRED 15); in-progress states use 10
	 * and below.
	 */
	public static final int OK=30;
	public static final int CANCELED=25;
	public static final int FAILED=20;
	public static final int EXPIRED=15;
	public static final int RUNNING=10;
	public static final int WAITING_AGENT=2;
	public static final int WAITING_SLOT=1;
	public static final int CREATED=0;
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, the expiry window counted from construction.
	 */
	public static final int MINUTES_20 = 20 * 60 * 1000; // 20 min
	/**
	 * 120,000 ms, used both when creating new sockets and as the read timeout set in
	 * sendToFirewalled.
	 */
	private static final int TIMEOUT = 120 * 1000; // 2 min
	private final ServerEngine serverEngine;
	private AgentCard m_card = null;
	/**
	 * Files to transmit, in order; getFiles returns this same list, so files a caller adds to it
	 * are sent too.
	 */
	private List<File> m_file = new LinkedList<File> ();
	private DeployType m_type = DeployType.DEPLOY_AGENT;
	/**
	 * Monitor and message policy names, set only by the undeploy constructor and null for every
	 * other type, so each use is null-checked.
	 */
	private List<String> m_monitors = null;
	private List<String> m_messages = null;
	private String m_package = null;
		
	private Socket m_socket = null;
	private SDataInputStream 	m_is = null;
	private SDataOutputStream	m_os = null;	
	private ExecResult er = new ExecResult ();
	/**
	 * Set to true once by setFinished; isReady reads it so run can tell whether a failure was
	 * already recorded.
	 */
	protected  AtomicBoolean isFinished = new AtomicBoolean(false);
	
	long m_initTime = 0;
	long m_expire_time = 0;
	
	/**
	 * Becomes RUNNING when sending starts, then a finished state through setFinished.
	 */
	int m_state = CREATED;

	String m_ID = null;
	
	/**
	 * Every public constructor chains here: expiry is 20 minutes after creation, and the ID is a
	 * fresh random UUID.
	 */
	protected DeployClient (DeployType type, AgentCard card)  {
		m_initTime = System.currentTimeMillis();
		m_expire_time = m_initTime + MINUTES_20;
		m_type = type;
		m_card = card;
		m_ID = UUID.randomUUID().toString ();
		serverEngine = ServerEngine.getInstance();
	}
	
	public DeployClient (AgentCard ac)   {
		this (DeployType.DEPLOY_AGENT, ac);
		m_file.add (new File ("srv/deploy/agent/" + BM.PRODUCT_lowercase +"_agent.jar"));
	}

	public DeployClient (DeployType type, AgentCard card, String binPkgName)   {
		this (type, card);
		m_package = binPkgName;
	}
	
	/**
	 * Each policy name is resolved to a file in the policy directory; a name the repository no
	 * longer knows produces an error message to the agent's channel and is skipped, so fewer files
	 * than names may be sent.
	 */
	public DeployClient (AgentCard ac, List<String> policies)  {
		this (DeployType.DEPLOY_POLICIES, ac);
		SPolicyRepository polRepo = serverEngine.getPolicyRepository();
		
		for (String policyName : policies) {
			final String fileNameOnly = polRepo.getFilename(policyName);
			
			if (fileNameOnly != null) {
				String filename = SPolicyRepository.getPolicyDir() + File.separator + fileNameOnly;
				m_file.add (new File (filename));
			} else {
				// Send error message
				sendErrorMessage("Policy '"+policyName+"' was deleted from server. Deployment impossible.");
			}
		}
	}

	public DeployClient (AgentCard ac, List<String> undeployMonPolicies, List<String> undeployMsgPolicies)  {
		this (DeployType.UNDEPLOY_POLICIES, ac);
		// The lists are copied, so later changes to the caller's lists don't affect this task; a
		// null argument makes the ArrayList constructor throw.
		m_monitors = new ArrayList<String> (undeployMonPolicies);
		m_messages = new ArrayList<String> (undeployMsgPolicies);
	}
	
	public String getID () {return m_ID;}
	
	/**
	 * Maps the deploy type to the label and group sent with the message, for example
	 * DEPLOY_POLICIES gives "POLICY"/"DEPLOY"; types not listed keep their enum text with group
	 * "DEPLOY".
	 */
	void sendErrorMessage (String text) {
		
		String what = m_type.toString ();
		String grp  = "DEPLOY";
		
		switch (m_type) {
		case UNDEPLOY_PACKAGES:
			what = "PACKAGE";
			grp  = "UNDEPLOY";
			break;
		case DEPLOY_PACKAGES:
			what = "PACKAGE";
			grp  = "DEPLOY";
			break;
		case DEPLOY_POLICIES:
			what = "POLICY";
			grp  = "DEPLOY";
			break;
		case UNDEPLOY_POLICIES:
			what = "POLICY";
			grp  = "UNDEPLOY";
			break;
		}			
		
		
		SMessage.sendMessage (m_card, text, 4, grp, what, m_card.getAgentHost(), 0);
	}
	

	@Override
    public long getInitTime () {return m_initTime;}
	
	@Override
    public long getExpireTime() {return m_expire_time;}
	
	/**
	 * Expiry becomes now plus 600,000 ms, replacing the old deadline rather than adding to it.
	 */
	@Override
    public void extendExpireTimePlus10Minutes () {m_expire_time = System.currentTimeMillis () + 10 * 60 * 1000;}	
	@Override
    public boolean isExpired () {return System.currentTimeMillis() > getExpireTime();} 
	
	@Override
    public void sendToFirewalled(Socket socket) throws Throwable {
		
		// The inner catch records the failure before rethrowing, which lets run see isReady() as
		// true and skip a second report.
		try { try {
			m_state = RUNNING;
			
			
			if (socket != null) {
				socket.setSoTimeout(TIMEOUT);
				socket.setTcpNoDelay(true);
				socket.setSoLinger(true, 1);	    		        		
			}
				
			// Undeploy uses its own 'U' exchange; every other type sends a 'B' header, the file
			// count, then one frame per file.
			if (m_type == DeployType.UNDEPLOY_POLICIES)
				processUnDeploy (m_is, m_os, m_card);
			else {			
					m_os.write ('B');	
					m_os.writeInt (m_file.size ());
					
					int i=0;
					SDataInputStream resultStream = null;
					for (File file : m_file) {
						resultStream = sendFile (m_is, m_os, file, i++, m_card);
						m_card.setLastTimeOnline ();
					}
					
					// For IoT hub agents the stream returned by the last sendFile becomes m_is;
					// with an empty file list it stays null and the null check below throws.
					if (m_card.isIoTHub ())
						m_is = resultStream;
					
					if (null == m_is)
						throw new RuntimeException ("Agent failed to process data. Result stream is null.");
						
					// A single byte is read; anything but 'T', including -1 at end of stream,
					// fails the task.
					int ch = m_is.read ();
					
					if (ch != 'T')
						throw new RuntimeException ("Agent failed to process data");
			}		
			
			finishedOk ();
		} catch (Throwable tr) { 
			failedToProcess (tr); 
			throw tr; 
		} } catch (Throwable tr) {throw tr;}    	
	}	
	
	@Override
    public void failedToProcess (Throwable t) {
		setFinished(FAILED);
		String error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		er.m_errorMessages.add ("Communication error: " + error);
		checkTaskResult ();
    }
	
	@Override
    public void run() {
        // Paired with the decrement in finally, so the running count is balanced on every exit
        // path.
        DeploymentTrigger.increaseDeploymentsRunning();
		try {
			if (null == m_is) {
                // IoT hub agents get no socket here, so sendToFirewalled receives a null socket
                // and works on the streams already supplied.
                if (!m_card.isIoTHub()) {
                    try {
                        openStreams();
                    }
                    catch (AgentCloseSocket e) {
                        // AgentCloseSocket means the connection failed during TLS upgrade or
                        // stream creation; one retry after 200 ms, and a second failure goes to
                        // the catch below.
                        Thread.sleep (200);
                        openStreams (); // retry once
                    }
                }
			}
		
			sendToFirewalled (m_socket);
		} catch (Throwable tr) {

			RTLogger.print(3, "deployment failed on " + getAgentCard(), tr);
			
			// If sendToFirewalled already called failedToProcess, only the state is set again, so
			// checkTaskResult and its error message run once.
			if (!isReady())
				failedToProcess(tr);
			else
				setFinished(FAILED);

		} finally {
            DeploymentTrigger.decreaseDeploymentsRunning();
            // closeStreams does nothing when no socket was opened here, so supplied streams are
            // left open.
            try {closeStreams(); } catch (Throwable t1) {}
		}
	}
	
	/**
	 * Connects by host name with a 10 s connect timeout; an unresolved name is thrown deliberately
	 * to reach the fallback, which reconnects by IP and lets its own errors propagate.
	 */
	private void openStreams () throws IOException, AgentCloseSocket {
		m_socket = SocketUtils.getNewSocket (TIMEOUT);
		try {
			InetSocketAddress agentAddrByHost = new InetSocketAddress (m_card.getAgentHost(), m_card.getAgentPort());
			if (agentAddrByHost.isUnresolved())
				throw new RuntimeException ("Change to IP");
			m_socket.connect (agentAddrByHost, 10 * 1000);
			
		} catch (Throwable e) {
			SocketUtils.closeSocket(m_socket);
			m_socket = SocketUtils.getNewSocket (TIMEOUT);
			m_socket.connect(new InetSocketAddress(m_card.getAgentIP(), m_card.getAgentPort()), 10 * 1000);
		}

		try {
			if (m_card.isTlsAgent()) {
				// The TLS wrapper replaces m_socket, so the streams below and closeStreams use the
				// wrapped socket.
				m_socket = TlsUtils.upgradeClientSocket(m_socket, serverEngine.getCertificateManager());
			}
			
			m_is = new SDataInputStream (m_socket.getInputStream());
			m_os = new SDataOutputStream (m_socket.getOutputStream(), m_card.getProtocolVersion());
		} catch (Exception e) { SocketUtils.closeSocket(m_socket); throw new AgentCloseSocket();}
		
	}

	/**
	 * Fields are cleared so a later call to run would open a new connection.
	 */
	private void closeStreams () {
		if (null != m_socket) {
			SocketUtils.closeSocket(m_socket, m_os, m_is);
			m_is = null;
			m_os = null;
			m_socket = null;
		}
	}	
	
	
	/**
	 * Writes one frame (deploy type text, file name, file contents), then waits up to the socket
	 * timeout for an int confirmation; on success it marks the matching assignment uploaded, or
	 * undeployed for UNDEPLOY_PACKAGES.
	 */
	private SDataInputStream sendFile (SDataInputStream is, SDataOutputStream os, File fileToSend, int i, AgentCard ac) throws FileNotFoundException, IOException {
		er.resultCode = 0;
		
		String filename = fileToSend.getName();
		try (FileInputStream fis = new FileInputStream (fileToSend)) {
			os.writeUTF (m_type.toString());
			os.writeUTF (filename);
			
			try {
				// this throws if socket is down
				os.writeFile (fis);
			} finally {try {fis.close ();} catch (Throwable t) {}	}
				

			
			int count = -1;
			try {
				count = is.readInt ();
				if (count == -1)
					throw new IOException ("Deployment confirmation not arrived");
					
					// Mark in Assignment object that policy has been uploaded

					if(filename.endsWith(".mon.xml")) {
						// For example "cpu.mon.xml" becomes policy "cpu" of kind "mon".
						String pName = filename.replace(".mon.xml", "");							
						serverEngine.getAssignmentRepository().setUploaded(m_card.getAgentID(), pName, "mon");

					} else if(filename.endsWith(".msg.xml")) {
						String pName = filename.replace(".msg.xml", "");		
						serverEngine.getAssignmentRepository().setUploaded(m_card.getAgentID(), pName, "msg");
						
					} else if (m_type == DeployType.DEPLOY_PACKAGES) {
						
						// For example "tools_1.2.zip" becomes "tools"; a name without '_' makes
						// substring throw, failing the task.
						String pName = filename.substring(0, filename.lastIndexOf('_'));
						serverEngine.getAssignmentRepository().setUploaded(m_card.getAgentID(), pName, "pkg");
						
					} else if (m_type == DeployType.UNDEPLOY_PACKAGES) {
						
						String pName = filename.substring(0, filename.lastIndexOf('_'));						
						serverEngine.getAssignmentRepository().setUndeployed(m_card.getAgentID(), pName, "pkg");					
						
					}
			} catch (SocketTimeoutException e) {
				RTLogger.print(3, m_card.getAgentHost() + "DeployClient received timeout during deployment of :" + filename);
				throw e;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (RuntimeException rte) {
			throw rte;
		}
		
		// Reached only when the confirmation arrived and the assignment update did not throw.
		er.m_outMessages.add ("Deployed: " + filename);
		return is;
	}
	
	/**
	 * Sends 'U', then "mon" with a count and names, then "msg" with a count and names; a null list
	 * is sent as count 0. Assignments are marked undeployed only after the agent answers 'T'.
	 */
	public void processUnDeploy (SDataInputStream is, SDataOutputStream os, AgentCard ac) throws IOException {
        os.write ('U');
        os.writeUTF ("mon");
		int size = 0;
		if (m_monitors != null)
			size = m_monitors.size();
		os.writeInt (size);
		
		for(int i = 0; m_monitors != null && i < m_monitors.size(); i++) {
			String pName = m_monitors.get(i);		
			os.writeUTF(pName);
		}
		
		os.writeUTF ("msg");
		size = 0;
		if (m_messages != null)
			size = m_messages.size();
		os.writeInt (size);
		
		for(int i = 0; m_messages != null && i < m_messages.size(); i++) {
			String pName = m_messages.get(i);		
			os.writeUTF(pName);
		}					
		
		int ch = is.read ();
		
		if (ch == 'T') {
			// Mark in Assignment object that policy has been removed
			for(int i = 0; m_monitors != null && i < m_monitors.size(); i++) {
				String pName = m_monitors.get(i);							
				serverEngine.getAssignmentRepository().setUndeployed(m_card.getAgentID(), pName, "mon");				
			}
			for(int i = 0; m_messages != null && i < m_messages.size(); i++) {
				String pName = m_messages.get(i);							
				serverEngine.getAssignmentRepository().setUndeployed(m_card.getAgentID(), pName, "msg");				
			}					
		} else {
			throw new IOException ("Agent does not confirm success");
		}
	}
	
	/**
	 * Lets a caller hand over streams from an existing connection, so run skips openStreams.
	 */
	@Override
    public void setInputOutput(SDataInputStream is, SDataOutputStream os) {m_is = is; m_os=os;}
	
	@Override
    public ExecResult getResult() {return er;}
	
	@Override
    public boolean isReady() {
		return isFinished.get ();
	}
	public boolean isFinishedOk ()  {return (OK == getState());}
	
	@Override
    public AgentCard getAgentCard() {return m_card;}
	
	/**
	 * Marks the task finished and reports it; an open connection is not closed here.
	 */
	public void cancel() {
		setFinished (CANCELED);
		checkTaskResult ();
	}

	public void expire () {
		setFinished (EXPIRED);
		checkTaskResult ();
	}
	
	/**
	 * Only package files are deleted after a task finishes; agent jars and policy files stay on
	 * disk.
	 */
	private void deleteFiles () {
			if (( m_type == DeployType.DEPLOY_PACKAGES ||
				  m_type == DeployType.UNDEPLOY_PACKAGES ) && 
				  m_file != null) {
				  for(File f : m_file) {
					  if (!f.delete ())
						  RTLogger.print(3, "can't delete temp file: " + f.getName());
				  }
			}
	}
	
	/**
	 * Builds a summary such as "Deploy task failed for Agent: ..." and sends it when the state is
	 * not OK. For each object from getAllObjects it lowers the assignment lock and, when not OK,
	 * cancels the assignment. Errors are only logged, and the finally block deletes package files
	 * in every case.
	 */
	protected void checkTaskResult () {
		try {
			StringBuilder text = new StringBuilder ();
			switch (m_type) {
				// Empty case falls through, so both undeploy types are labelled "UnDeploy".
				case UNDEPLOY_PACKAGES :;
				case UNDEPLOY_POLICIES : text.append ("UnDeploy"); break;
				default: text.append ("Deploy");
			}
			
			text.append (" task ");      			

			switch (getState()) {
				case EXPIRED : text.append ("expired "); break;
				case FAILED : text.append ("failed "); break;
				case CANCELED : text.append ("canceled "); break;
				case OK :  
						// On success the summary is only logged, at level 4 or above, before the
						// agent label is appended.
						if (RTLogger.getCurrentLevel () >= 4) {
							text.append ("done. ").append (this);
							RTLogger.print (4, text);
						}
						break;
	
			}
			text.append(" for Agent: ").append(m_card.getLabel());
			if (m_messages != null && m_messages.size() > 0)
				text.append('\n').append (m_messages).append ('\n');
			
			if (m_monitors != null && m_monitors.size() > 0)
				text.append('\n').append (m_monitors).append ('\n');
				
			if (m_file != null && m_file.size() > 0)
				text.append('\n').append (m_file).append ('\n');

			if (getState () != OK) {
				
				if (er.m_errorMessages != null && !er.m_errorMessages.isEmpty ()) {
					for (String err : er.m_errorMessages) 
						text.append (err).append('\n');
			
				}
				
				sendErrorMessage(text.toString());
			}

			List<NameValue<String>> allAssignments = getAllObjects();
			
			for(NameValue<String> nv : allAssignments) {
				Assignment asn = serverEngine.getAssignmentRepository().getAssignment(getAgentCard().getAgentID(), nv.getName(), nv.getValue());
				
				if(asn != null) {
					// A lock of 150 becomes 50; locks of 100 or less are left unchanged.
					if (asn.getLock() > 100) {
						asn.setLock(asn.getLock() - 100);
					}				
					
					if (getState() != OK) {
						serverEngine.getAssignmentRepository().cancelDelayed(Arrays.asList(asn.getID()), "canceled");
					}

				}
			}
		} catch (Throwable e) {
			RTLogger.print (4, "", e);
		} finally {
			deleteFiles ();
		}
	}
	
	@Override
    public String toString() {
		StringBuilder what = new StringBuilder ("DC type=");			
		what.append (m_type).append (' ');
		what.append (m_state).append (' ');
		
		// Policy tasks list policy names, other tasks list file names; a DEPLOY_POLICIES task has
		// null name lists, so only the type and state print.
		if (DeployType.UNDEPLOY_POLICIES == m_type || DeployType.DEPLOY_POLICIES == m_type) {
			if (m_messages != null && m_messages.size() > 0)
				what.append (m_messages).append ('\n');
		
			if (m_monitors != null && m_monitors.size() > 0)
				what.append (m_monitors).append ('\n');
		} else {
			if (m_file != null)
				for (int i=0; i < m_file.size(); i++) {
					what.append (m_file.get (i).getName ());
					what.append ('\n');
				}
		}
		return what.toString();
	}

    public int getState () {return m_state;}
	
	public List<File> getFiles () {return m_file;}
	public List<String> getMonitors () {return m_monitors;}
	public List<String> getMessages () {return m_messages;}
	public DeployType getType () {return m_type;}
	public String getPackageName()	{return m_package;}
    
    /**
     * Returns (name, kind) pairs for the assignments this task touches: none for DEPLOY_AGENT.
     * Otherwise the pairs come from file-name suffixes or the package '_' rule, plus the undeploy
     * name lists. A file whose name fails to parse or matches no rule is skipped.
     */
    public List<NameValue<String>> getAllObjects() {
        List<NameValue<String>> objects = new LinkedList<NameValue<String>>();
        
        if (DeployType.DEPLOY_AGENT != getType()) {
	        if (m_file != null && m_file.size() > 0) {
				for (File file : m_file) {
					String  filename = file.getName();
					
					String pName = null;
					String pType = null;
					
					try {
						if(filename.endsWith(".mon.xml")) {
							pName = filename.replace(".mon.xml", "");
							pType = "mon";
							
						} else if(filename.endsWith(".msg.xml")) {
							pName = filename.replace(".msg.xml", "");
							pType = "msg";
							
						} else if (m_type == DeployType.DEPLOY_PACKAGES ||	m_type == DeployType.UNDEPLOY_PACKAGES) {
							
					    	pName = filename.substring(0, filename.lastIndexOf('_'));
					    	pType = "pkg";
						}

					} catch (Throwable e) {
						continue;
					}
					
					if(pName != null && pType != null) {
						NameValue<String> nv = new NameValue<String>(pName, pType);
						objects.add(nv);
					}
					
				}
	        }
			
	        if (m_messages != null && m_messages.size() > 0) 		
		        for (String pName : m_messages) {
		        	NameValue<String> nv = new NameValue<String>(pName, "msg"); 
		        	objects.add(nv);
		        }
	        
			if (m_monitors != null && m_monitors.size() > 0)
		        for (String pName : m_monitors) {
		        	NameValue<String> nv = new NameValue<String>(pName, "mon"); 
		        	objects.add(nv);        	
		        }
        }			
        
        return objects;
    }    
	
	public void finishedOk () {
		setFinished (OK);
		checkTaskResult ();
	}
	
    /**
     * The state is written before the atomic flag, so a thread that sees isFinished as true also
     * sees the new m_state.
     */
    public void setFinished (int state)
    {
    	m_state = state;
		isFinished.set (true);
	}    	

}

/*
 * Runs a periodic heartbeat from the server to one agent. Each run connects by host name, falling
 * back to the agent's IP, optionally upgrades to TLS and checks the agent's certificate, then
 * exchanges a short byte protocol framed by '{' and '}'. The ping reply sets the agent card's mode
 * and protocol version and may trigger a fetch of updates, and a follow-up 'L'/'O' exchange drains
 * incoming data blocks through ServerWorker. Failures are counted across runs in fields of the
 * task and a success resets them, so the card moves between reachable, failing, offline and
 * firewalled modes.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.TrustStoreClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;

/**
 * One instance exists per agent card; its fields carry failure and connection state from one
 * scheduled run to the next, so they are not reset between runs except by success, setReassigned
 * or onInit.
 */
public class AgentHB extends SchedulerTask {

    public static final String AGENT_AVAILABILITY = "Availability";
    /**
     * A single shared exception instance, used only as a signal inside doJob to jump from the
     * host-name attempt straight to the IP attempt.
     */
    public static final SocketException SKIP_BAD_HOSTNAME = new SocketException("skip bad hostname");

    /**
     * Counts failed runs since the last success; failed() caps it at 3.
     */
    public int countFails = 0;
    /**
     * Time of the first failure after the agent was last reachable or had never been checked; only
     * used in log messages.
     */
    public long firstFailTime = 0;
    /**
     * Null until the first run finishes, so the very first failure also records firstFailTime.
     */
    public Boolean previousReachable = null;
    protected ServerEngine m_srv = null;
    protected AgentCard m_ac;
    /**
     * Runs skipped in a row because no server-side check was needed; at most 3 are skipped before
     * a check is forced.
     */
    protected int m_numberOFskipped = 0;
    /**
     * Connection resets seen during TLS setup with an agent that has never been online; three of
     * them switch the card away from TLS.
     */
    private int countTriesTLS = 0;
    /**
     * Set after any successful TCP connect and cleared by a generic failure; together with the
     * IP-preferred flag it makes later runs skip the host name.
     */
    private boolean connected = false;

    public AgentHB(final AgentCard ac) {
        // The task name is derived from the agent ID, so onStartRun can remove this task by the
        // same name.
        super(AgentHB.getName(ac.getAgentID()));
        m_srv = ServerEngine.getInstance();
        m_ac = ac;
    }

    // timer methods
    public long getInterval()
    {
    	// The property is in seconds; for example 30 becomes 30000 ms.
    	return ServerProperties.getHB_Interval() * 1000L;
    }
    
    public static String getName(String id)
    {
    	return "HB2A_"+id;
    }
    
	protected int getPriority()
	{
		return Thread.NORM_PRIORITY;
	}
	
	private int getConnectTimeOut() {
		return ServerProperties.getHB_Ctimeout();
	}
	
	private int getReadTimeOut() {
		return ServerProperties.getHB_Rtimeout();
	}
    
    private void setReassigned()
    {
    	// Mode 9 marks an agent that answered '!' to the ping.
    	m_ac.setMode(9);
    	// Reinitialize to avoid reconnecting attempts.
        countFails = 0;
        firstFailTime = 0;
    }
    
    /**
     * Details are requested when the card asks for them or is unapproved, and approval runs
     * afterwards only if the card is still unapproved.
     */
    protected void connectWithAgent( String remoteIP,SDataInputStream is, SDataOutputStream os,String connectedVia)
    throws IOException, NullAgentID {
        if (m_ac.isAgentDetailsNeeded() || !m_ac.isApproved() ) {
            m_ac.askAgentDetails(os,is,remoteIP,connectedVia);
        }
        if (!m_ac.isApproved() ) {
            ServerEngine.getInstance().getAgentRepository().approveAgent(m_ac.getAgentID());
        }
    }

    public boolean onGetData() {
    	
        if(m_ac == null) return false;
    	RTLogger.print(6, "Starting AgentHB "+m_ac.getAgentHost());
    	// A card in mode 8 (set by failed() for a firewalled agent) is put back to mode 7 when it
    	// needs checking.
    	if(m_ac.needsToBeChecked()) {
    		if(m_ac.getMode()==8)
    			m_ac.setMode(7);
    	}
    	
    	// Example: with no server check needed, runs 1 to 3 are skipped and the counter reaches 3,
    	// so the fourth run connects and the counter is reset below.
    	if(!m_ac.needsToBeCheckedFromServer() && m_numberOFskipped<3) {
            RTLogger.print(6, "HB skipped. "+m_ac.getAgentHost());
    		m_numberOFskipped++;
    		return true;
    	}
    	
    	m_numberOFskipped=0;
    	Socket s = null;
    	try {
        	// Any Throwable, including protocol errors from doNormalPing, is counted by failed();
        	// every path after the null check returns true.
        	s = doJob(m_ac);
    	}
    	catch(Throwable e) {
    		failed(s, e);
    		return true;
    	}
    	finally {
        	// Runs on both paths; when doJob throws, s is still null because the assignment never
        	// happened.
        	SocketUtils.closeSocket(s);
        	RTLogger.print(6,"finished");
    	}
    	
        return true;
    }
    
	private void success() {
		// Reinitialize after a success
        countFails = 0;
        previousReachable = true;
        // A zero here, along with a zero last-online time, is what the SSLException handler in
        // doJob treats as a first contact.
        m_ac.setLastTimeOnlineFromServer(System.currentTimeMillis());
	}

	public Socket doJob(AgentCard ac) throws Exception
	{
		String connectedVia=null;
        SDataInputStream dis = null;
        SDataOutputStream dos = null;
		Socket s = null;
		
		try {
	        s = SocketUtils.getNewSocket(getReadTimeOut());
	        try {
	        	// Once a connection has succeeded and the IP was preferred, the host-name lookup
	        	// is skipped on later runs.
	        	if(connected && ac.isIPPPreferred()) {
	        		throw SKIP_BAD_HOSTNAME;
	        	}
	        	SocketAddress sa = new InetSocketAddress(InetAddress.getByName(ac.getAgentHost()), ac.getAgentPort());
	        	s.connect(sa, getConnectTimeOut());
	        	connectedVia =ac.getAgentHost();
	        	connected = true;
	        }
	        catch(Exception e) {
					try {
						// The socket is closed before a fresh one is made for the IP attempt.
						s.close();
					} catch (Exception e1) {
					}
                    RTLogger.print(5,"Error connecting via hostname: "+ac.getAgentHost()+" "+e.getClass().getName());
                    RTLogger.print(6,"Error connecting via hostname: "+ac.getAgentHost(),e);
					// try to connect using IP address.
					if(Objects.equals(ac.getAgentHost(),ac.getAgentIP())) {
						// if IP address are Identical then we should just fail here.
						throw new Exception("Error connecting to Agent using both hostname and IP");
					}
	        	// A failure here is not caught locally and reaches the outer handlers, where the
	        	// generic one clears the connection and IP preference.
	        	SocketAddress sa = new InetSocketAddress(InetAddress.getByName(ac.getAgentIP()), ac.getAgentPort());
          s = SocketUtils.getNewSocket(getReadTimeOut());

					s.connect(sa, getConnectTimeOut());
					connectedVia=ac.getAgentIP();
					connected =true;
					// Records that the IP worked, so later runs go straight to it while connected
					// stays true.
					ac.setIPPPreferred(true);
	        }
            RTLogger.print(6,"Connecting via : "+connectedVia);
            // Check is TLS handshake is required.
            if(m_ac.isTlsAgent()) {
            	try {
	           		 CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();
	           		 // Handshake failures here are handled by the SSLHandshakeException and
	           		 // SSLException catches below.
	           		 s  = TlsUtils.upgradeClientSocket(s, certificateManager, true);
	           		 Certificate agentCACert = null;
	           		 Certificate agentCert = null;
	           		 if(s instanceof SSLSocket sslSocket) {
	           			 java.security.cert.Certificate[] peerCertificates = sslSocket.getSession().getPeerCertificates();
	           			 // peer certificate array contains complete chain if available.
	           			 // first element will be the agent's cert, last is CA's cert.
	           			 if(peerCertificates.length>1) {
	           				 agentCert = peerCertificates[0];
	           				 agentCACert= peerCertificates[peerCertificates.length-1];
	           			 } else {
	           				 // TLS handshake succeeded, but agent did not transfer it's certificate
	           				 ac.setAgentDetailsNecessary(true);
	           			 }
 	           		 }
            		TrustStoreClient tsClient = certificateManager.getTsClient();
            		Certificate latestCACertificate = tsClient.getLatestCACertificate();
            		// Only checked when a chain was received; a chain whose last certificate is
            		// not signed by the current CA needs the new CA certificate.
            		boolean agentNeedsCACertUpdate = agentCACert!=null && !TlsUtils.isCertificateSignedBy(agentCACert, latestCACertificate);
                        boolean agentCertAboutToExpire = false;
                        if(agentCert instanceof X509Certificate x509Certificate) {
                                Date notAfter = x509Certificate.getNotAfter();
                                // Example: with a 30-day threshold, a certificate expiring in 10
                                // days gives notAfter minus 30 days earlier than now, so it counts
                                // as about to expire.
                                agentCertAboutToExpire = notAfter.getTime() - TimeUnit.DAYS.toMillis(ServerEngine.getInstance().getServerProps().getCertExpirationThresholdDays())<System.currentTimeMillis();
                        }
                        // The trust store keys agent certificates by agent ID.
                        Certificate knownAgentCert = tsClient.getKeyStore().getCertificate(m_ac.getAgentID());
                        if(agentNeedsCACertUpdate) {
                            if(m_ac == null) {
                                RTLogger.print(2,"Agent certificate is not signed by the latest CA, need update, cannot send new CA cert, since m_ac=null");
                            } else {
                                RTLogger.print(2, "Agent "+m_ac.getAgentID()+" certificate is not signed by the latest CA, need update");
                                ServerEngine.getInstance().getAgentCertificates().sendNewCACertToAgent(m_ac);
                            }
                        }
                        // A certificate is stored only the first time it is seen, and only if its
                        // chain is signed by the current CA.
                        if(knownAgentCert == null && !agentNeedsCACertUpdate && agentCert!=null) {
            			// add cert to trust store client.
            			tsClient.importCertificate(m_ac.getAgentID(), agentCert);
            			tsClient.saveKeyStore();
            		}
            		// presented certificate differs from the known one, an update might be in progress
                        boolean agentCertUpdateMightBeInProgress = !Objects.equals(knownAgentCert, agentCert);
            		if(agentNeedsCACertUpdate || agentCertAboutToExpire || agentCertUpdateMightBeInProgress) {
            			m_ac.setAgentDetailsNecessary(true);
            		}
            	} catch (SocketException e) {
                        if(e.getMessage()!=null&&e.getMessage().contains("Connection reset")) {
                            // Clears flag 64, the same flag turned on below when an agent is found
                            // to require TLS, before the exception reaches the generic handler.
                            m_ac.setSingleFlagOFF(64);
                        }
                        throw e;
                } 
            }
            dis = new SDataInputStream(s.getInputStream());
            // Uses the card's current protocol version; a version set by doNormalPing in this run
            // affects only later runs.
            dos = new SDataOutputStream(s.getOutputStream(),ac.getProtocolVersion());

	        // send start sign to agent
	        dos.write('{');

	        // The address actually connected to, which may be the host name's address or the
	        // fallback IP.
	        String remoteIP=s.getInetAddress().getHostAddress();
            RTLogger.print(11, remoteIP);
	        connectWithAgent( remoteIP,dis, dos,connectedVia);
            doNormalPing(ac,dis, dos);
            success();
            if (RTLogger.getCurrentLevel()>5) {
                RTLogger.print(6, "Success ping "+ac.getAgentID()+" via "+connectedVia);
            }
	
	        // check if incoming data is present.
	        dos.write('L');
	        // After 'L' the agent answers 'T' if it holds incoming data; any other answer ends the
	        // exchange.
	        char answ = (char) dis.read();

	        if (answ == 'T') {
                // answer TLive
		    	dos.write('O');
		    	char res = (char) dis.read();
		    	// Only 'T' leads to reading data; any other reply is ignored.
		    	switch (res) {
		    	case 'T': // received OSuccess
                    //handle incoming data.
		            // read datainputstream.
			       	while(dis.readBoolean()) {
                        // ack = OK for this block.
			       		ServerWorker sw = new ServerWorker(ac);
			       		sw.setConnectedVia(connectedVia);
			       		sw.processIncomingData(dos, dis,ac.getAgentIP());
			       	}
			        break;
                default:
		    	}
	        }
	        // The caller closes this socket in its finally block.
	        return s;
		}
        // NullAgentID is not exception really. Means a guest
        catch(NullAgentID nullAgentID) {
            // A NullAgentID means the agent gave no ID; probing for a TLS alert tells whether it
            // is a TLS agent on a plain connection.
            if(detectTLS(dis,dos)) {
                RTLogger.print(1,"Agent requires TLS: "+m_ac);
                m_ac.setSingleFlagON(64);
                try {
                    // check if the agent certificate is known
                    if (!isKnownAgent()) {
                        RTLogger.print(3, "Agent TLS certificate missed: " + m_ac);
                        // send error message to agent, just in case it might contain something useful for devs to debug agent side
                        m_ac.sendAgentCertificateError("Agent certificate missed");
                    } else {
                            RTLogger.print(3, "Agent is now using TLS: " + m_ac);
                            // asking for agent details
                            m_ac.setAgentDetailsNecessary(true);
                    }
                } catch (Exception e) {
                    RTLogger.print(1, "Error checking agent certificate. Ensure, that keystore and truststore are initialized correctly: " + m_ac,e);
                }
            }
        }
        // check if this is TLS per agent capability detection
        catch(SSLHandshakeException | SSLKeyException e) {
            // Known agents failing the handshake are told of the error, TLS is turned off and the
            // port reset to the server's default agent port; unknown agents are only told their
            // certificate is missing.
            if(isKnownAgent()) {
                RTLogger.print(1,"Agent certificate mismatch, or presented certificate expired "+m_ac,e);
                // handshake exception might happen in two cases: agent not provided certificate, or when certificate mismatch.
                // normally, server should not allow tls connection otherwise
                m_ac.sendAgentCertificateError("Agent handshake error: "+e.getMessage());
                m_ac.setSingleFlagOFF(64);
                m_ac.setAgentPort(ServerEngine.getInstance().getServerProps().getAgentPort());
            } else {
                        // tls handshake exceptions for unknown agents are normal, e.g. such agents are using not a TLS port
                        // should not really end here, but having this here handy in case of mistake from server side
                        RTLogger.print(1,"Agent TLS certificate missed: "+m_ac);
                        m_ac.sendAgentCertificateError("Agent certificate missed");
                    }
            // Details are asked for in both cases, and the method then returns normally, so
            // onGetData does not count this as a failure.
            m_ac.setAgentDetailsNecessary(true);
        } catch (SSLException e) {
                        // special case detection when client has wrong setup on TLS
                        if(m_ac.getLastTimeOnlineFromServer()==0 && m_ac.getLastTimeOnline()==0 && e.getCause()!=null && e.getCause() instanceof SocketException) {
                            if(e.getMessage()!=null&&e.getMessage().contains("Connection reset")) {
                                countTriesTLS++;
                                if(countTriesTLS>=3) {
                                    countTriesTLS=0;
                                    RTLogger.print(5,"trying switch to non-TLS comm. Assumed Agent mode=7, non-TLS port. " + m_ac);
                                    m_ac.setSingleFlagOFF(64);
                                }
                            }
                        }
                        SocketUtils.closeSocket(s);
                        throw e;
        }
        catch(Exception e) {
        	// Forgets the working connection and IP preference so the next run tries the host name
        	// first again.
        	connected=false;
        	ac.setIPPPreferred(false);
        	SocketUtils.closeSocket(s);
        	throw e;
        }
        finally {
        	try {
		        if(dos!=null) {
                    // The closing '}' is sent whenever the streams were opened, even after a
                    // failure, and the short sleep comes before the socket is closed; any error
                    // here is ignored.
                    dos.write('}');
                    dos.flush();
                    Thread.sleep(100);
                }
        	} catch (Exception e2) {
			}
		}
        // hb exchange finished
        return s;
	}

    /**
     * Returns false, rather than throwing, when no certificate manager exists.
     */
    private boolean isKnownAgent() throws NullPointerException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        boolean agentKnown = false;
        CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();

        if (certificateManager == null) {
            RTLogger.print(1, "Agent certificate check failed. Certificate manager is null");
        } else {
            agentKnown = certificateManager.isKnownAgent(m_ac.getAgentID());
        }
        return agentKnown;
    }

    /**
     * Three zero bytes are sent and one byte is read; 0x15 is the TLS alert record type, so a TLS
     * endpoint answering plain bytes is recognised as TLS.
     */
    private boolean detectTLS(SDataInputStream dis, SDataOutputStream dos) throws IOException {
        boolean isTLS;
        if(dos!=null) {
            try {
                // perform TLS auto detection.
                // 3 NULL symbols may indicate TLS certificate or a null agent.
                dos.write(0);
                dos.write(0);
                dos.write(0);
                int probablyAlert = dis.read();
                if( probablyAlert == 0x15) {
                    //TLS ALERT, should be exception
                    isTLS = true;
                        } else {
                            isTLS = false;
                        }
            }
            catch(Exception e) {
                // remote side closed connection.
                throw e;
            }
        } else {
            // SocketStream should not be null here.
            isTLS = false;
        }
        return isTLS;
	}

	/**
	 * Replies '0' and '2' set protocol version 1 and '5' and '6' set version 2, all with mode 1;
	 * '2' and '6' also fetch updates when memory allows and the agent permits sending; '!' marks
	 * the agent reassigned; anything else throws and is counted as a failure.
	 */
	protected void doNormalPing(AgentCard ac,SDataInputStream is, SDataOutputStream os) throws SocketException, IOException {
	    os.write('1');
        RTLogger.print(11,"Ping write(1)");
        int i = is.read();
        RTLogger.print(11,"Ping get(): "+(char) i);

	    if (i == '0') { // answer "alive"
            ac.setMode(1);
            ac.setProtocolVersion(1);
	    }
	    else if(i=='2') { // answer alive, need data to be send in firewall mode
            ac.setProtocolVersion(1);
            ac.setMode(1);
            // on agent will be reassigned during this fetch so do not do it in timer.
            if(!ServerEngine.getInstance().isOutOfMemory() && ac.isAgentAllowsToSend()) {
               RTLogger.print(3,"Activate fetching data here. "+ac.getAgentHost());
               ac.fetchRemoteUpdates(is, os);
            }
		}
        // if Agent answer '!' then it was reassigned recently
        else if(i=='!') {
        	try {
        		// Reads until end of stream, ignoring errors, before the counters are reset.
        		while (is.read()!=-1){}
        	} catch (Throwable e) {}
        	setReassigned();
        }
        else if(i=='5'){ // answer alive
                    ac.setMode(1);
                    ac.setProtocolVersion(2);              
                }
        else if(i=='6') { // answer alive, need data to be send in firewall mode
            ac.setProtocolVersion(2);
            ac.setMode(1);
            // on agent will be reassigned during this fetch so do not do it in timer.
            if(!ServerEngine.getInstance().isOutOfMemory() && ac.isAgentAllowsToSend()) {
               RTLogger.print(3,"Activate fetching data here. "+ac.getAgentHost());
               ac.fetchRemoteUpdates(is, os);
            }
		}
		else {
			throw new RuntimeException("HB Protocol failed");
	    }  
    }

    /**
     * Resolves the host name, falling back to the IP only on an unknown host; returns null if both
     * fail.
     */
    public InetAddress getInetAddress(AgentCard ac) {
        String hostOrIP =  ac.getAgentHost();
        InetAddress iaFirst=null;
        try {
            iaFirst = InetAddress.getByName(hostOrIP);
        } catch (UnknownHostException e1) {
            hostOrIP = ac.getAgentIP();
            try {
                iaFirst=null;
                iaFirst = InetAddress.getByName(hostOrIP);
            } catch (Throwable e) {
            }
        }

        return iaFirst;
    }

    protected void failed(Socket s, Throwable e) {
        // Only the first failure after a success or after start records the time.
        if(previousReachable==null||previousReachable) {
        	previousReachable = false;
        	firstFailTime = System.currentTimeMillis();
        }
    	
		// Trace: failures 1 to 3 go to the else branch, set mode 2 and raise the count to 1, 2 and
		// 3; the fourth and later failures come here.
		if (countFails >= 3) {
			countFails =3;
			// A card in mode 0, 1 or 2 goes offline to mode 3 once; later failures take the
			// firewalled check instead.
			if(m_ac.getMode() < 3)
			{
				// agent status is shown 3 times before it goes offline.
				m_ac.setMode(3);
				
	          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	  StringBuilder sb = new StringBuilder();
	    	  sb.append("hb failed(1): Agent ").append(m_ac.getAgentHost()).append(" offline! fcount=3")
	    	    .append(" first fail: ").append(sdf.format(new Date(firstFailTime)));
	    	  RTLogger.print(2,sb);
				if(RTLogger.getCurrentLevel()>=4) {
					if(!(e instanceof SocketTimeoutException)) {
						RTLogger.print(4, "HB "+m_ac.getAgentHost()+" ", e);
					}
				}
			}else
			{
				long delta =System.currentTimeMillis() - m_ac.getLastTimeOnline();
				// Example: with a 30 s interval, an agent last online 45 s ago gives 45000 <
				// 60000, so if it is not online it is marked firewalled, mode 8.
				boolean isDeltaSmall = (delta /*ms*/)< getInterval()*2;
				if (isDeltaSmall && !(m_ac.isOnline())) {
					m_ac.setMode(8);
		          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    	  StringBuilder sb = new StringBuilder();
		    	  sb.append("server hb failed : Agent ").append(m_ac.getAgentHost()).append(" is firewalled! fcount=3")
		    	    .append(" first fail: ").append(sdf.format(new Date(firstFailTime)));
		    	  RTLogger.print(2,sb);
					if(RTLogger.getCurrentLevel()>=4) {
						if(!(e instanceof SocketTimeoutException)) {
							RTLogger.print(4, "HB "+m_ac.getAgentHost()+" ", e);
						}
					}
				}
			}
		}
		else {
			m_ac.setMode(2);
			countFails++;
			StringBuffer sb = new StringBuffer();
			sb.append("hb failed(1): ").append(e.getMessage()).append(" host=").append(m_ac.getAgentHost());
			sb.append(" port=").append(m_ac.getAgentPort()).append(" Ctimeout=").append(getConnectTimeOut());
			sb.append(" Rtimeout=").append(getReadTimeOut()).append(" fcount=").append(countFails);
			RTLogger.print(2,sb); 
			if(RTLogger.getCurrentLevel()>=4) {
				if(!(e instanceof SocketTimeoutException)) {
					RTLogger.print(4, "HB "+m_ac+" ", e);
				}
			}
		}
	}
    
	@Override
	public boolean onInit() throws Exception {
		// Clears the failure state before the task's first run.
		countFails=0;
		firstFailTime = 0;
		
		return true;
	}
	
	public boolean onStartRun() {
		// A card that is no longer in the repository stops its own heartbeat task and aborts the
		// run with an exception.
		if(null==m_srv.getAgentRepository().getLocalAgentCard(m_ac.getAgentID(),false))
		{
			// Remove timer and exit
			m_srv.getScheduler().removeTask(getName());
			throw new RuntimeException("Unknown Agent ID:{"+m_ac.getAgentID()+"}. Heartbeat stopped.");
		}
		
    	return true;
    }
    
    public boolean onStopRun() {
    	// Only modes 1 and 3 send a notice; every other mode sends nothing.
    	int current_mode = m_ac.getMode();
	  	  switch (current_mode) {
	  	  case 1:
	  		m_ac.sendAgentOnline();
	  		break;
	  	  case 3:
	  		m_ac.sendAgentOffline();
	  		break;
		  default:
			 break;
		  }
    	
    	return true;
    }

	@Override
	protected boolean onStopTask() {
		return true;
	}

	@Override
	public boolean refresh() {
		return true;
	}
}

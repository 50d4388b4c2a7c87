/*
 * Logs in to each configured IMAP server over a plain socket and reads the INBOX message count.
 * For each entry it submits a total time and an availability code, plus a performance row when a
 * performance submitter is set. Each entry is split into address, user and password, and
 * runMonitor then drives a short command exchange in which every reply must fit into one 512-byte
 * read. The timing fields are shared between the steps of one entry and overwritten for the next,
 * so two overlapping runs on one instance would mix their values.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.agent.util.Utils;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Perform IMAP request and then read mail count in INBOX
 * parameter: [[IMAP HOSTNAME]:[IMAP PORT] [IMAP USER] [IMAP PASSWORD]]
 */
public class IMAPMonitor implements IMonitorExtPerf {
	
	public String[] m_hostnames = null;
	public String m_monitor = "";
	public long m_connectTime = 0;
	public long m_responseTime = 0;
	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	public IMessage m_msgSubmitter = null;

	/**
	 * Marker in the STATUS reply. The count starts right after it and ends at the next closing
	 * parenthesis.
	 */
	private static final String MS="(MESSAGES ";

	public static IMAPMonitor getInstance(String monitor, String[] parameters){
		IMAPMonitor mon = new IMAPMonitor();
		mon.m_hostnames=parameters;
		mon.m_monitor=monitor;
		return mon;
	}
	
	
	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExtPerf#setPerfSubmitter(com.britevio.ext.IPerfLog)
	 */
	@Override
	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter=submitter;
	}

	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExt#setInterval(long)
	 */
	@Override
	public void setInterval(long ms) {}

	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExt#setMonitorSubmitter(com.britevio.ext.IMonitorSubmitter)
	 */
	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_submitter=submitter;
	}

	/**
	 * Escapes backslashes and double quotes for an IMAP quoted string.
	 */
	private static String imapQuote(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a"b\c becomes a\"b\\c.
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExt#runMonitor()
	 */
	@Override
	public String runMonitor() {
        for (int i = 0; i < m_hostnames.length; i++) {
        	int availability=-4;
        	double connectTime=-1;
        	double mails=-1;
        	// String hostname, String user, String password
        	String[] args = (Utils.split(m_hostnames[i]));
        	// Entries that do not split into exactly three parts are skipped without any report.
        	if (args.length==3) {
	        	String hostname=args[0];
	        	// Default port. "host:993" yields 993, while an unparsable port after the colon
	        	// leaves 143 in place.
	        	int port=143;
	        	int posC=hostname.indexOf(':');
	        	if (posC!=-1) {
	        		hostname=args[0].substring(0, posC);
	        		String portStr=args[0].substring(posC+1);
	        		try {
	            		port=Integer.parseInt(portStr);
            		} catch (Throwable t) {}
	        	}
	        	String user=null;
	        	String pass=null;
	        	if (args.length>1) {
	        		user=args[1];
	        	    if (args.length>2) 
	        	    	pass=args[2];
	        	}
	        	m_responseTime=0;
	        	long start=System.currentTimeMillis();
	        	HashMap<String,Object> opts = new HashMap<String,Object>();
      	      	opts.put("host", hostname);
      	      	opts.put("user", user);
	        	Socket socket=null;
				try {
					socket=new Socket();
				    socket.connect(new InetSocketAddress(hostname, port), 10000);
				    socket.setSoTimeout(10000);
	        	    // Only the TCP connect is measured here. The greeting, login and STATUS
	        	    // exchange are counted in m_responseTime.
	        	    m_connectTime=System.currentTimeMillis()-start;

	        		byte[] buff=new byte[512];
	        	    InputStream is=socket.getInputStream();
	        	    OutputStream os=socket.getOutputStream();
	        	    int len=-1;
					len=is.read(buff);
					// If the stream closes before any greeting arrives (read returns -1), the
					// whole exchange is skipped and the entry counts as -3.
					if (len>-1) {
						String answer = new String(buff, 0, len);

						// Without " OK " in the greeting, no login is attempted and availability
						// stays -4, although LOGOUT is still sent.
						if (answer.indexOf(" OK ")!=-1) {
			        	    // LOGIN
			        	    os.write(("$ LOGIN \"" + imapQuote(user) + "\" \"" + imapQuote(pass) + "\"\r\n").getBytes());
		        	    	try {
	        	    			len=is.read(buff);
	        	    			answer=new String(buff,0,len);
	        	    			if (answer.indexOf(" OK ")!=-1) {
	  	        	        		// Availability 5 means the login was accepted. A rejected
	  	        	        		// login, or a failed read of its reply, gives 1.
	  	        	        		availability=5;
	  	        	        		// STATUS
		        	    			try {
		        	    				// GET THE NUMBER OF MESSAGES
	        	    				    os.write(("$ STATUS INBOX (messages)\r\n").getBytes());
	        	        	    			len=is.read(buff);
	        	        	    			answer=new String(buff,0,len);
	        	    	            		if (answer.contains("$ OK")) {
	    	        	    					try {
			        	    					// For a reply such as "* STATUS INBOX (MESSAGES 12)"
			        	    					// followed by "$ OK", b points at "12" and the count
			        	    					// becomes 12. Any failure while parsing leaves mails
			        	    					// at -1.
			        	    					int b=answer.indexOf(MS)+MS.length();
			        	    					String nm=answer.substring(b, answer.indexOf(')',b));
			        	    					mails = Integer.parseInt(nm);
			        	    					opts.put("mails", mails);
	    	        	    					} catch (Throwable t) {}
	    	        	    				}
		        	    			} catch (Throwable t) {}
	        	    		    } else {
	        	    		    	availability=1;
	        	    		    }
	        	    		} catch (Throwable t) {
	        	    			availability=1;
	        	    		}
	        	    	    // Elapsed time since start minus the connect time. It is only set when
	        	    	    // the greeting contained OK and otherwise stays 0.
	        	    	    m_responseTime=System.currentTimeMillis()-start-m_connectTime;
	        	    	}
					    // LOGOUT
			    	    os.write("$ LOGOUT\r\n".getBytes());
					    len=is.read(buff);
					    if (len>-1)
					    	answer=new String(buff,0,len);
					    
					} else
						availability=-3;
					long totalTime=m_connectTime+m_responseTime;
					opts.put("time", totalTime);
					opts.put("ctime", m_connectTime);
					opts.put("rtime", m_responseTime);

				} catch (UnknownHostException e) {
					availability=-6;
				} catch (SocketException e) { // connection failed
					availability=-4;
					try {
						// After a failed or timed-out connect, this probe separates a host that
						// answers within 3000 ms (-3) from one that does not (-4).
						InetAddress addr = InetAddress.getByName(hostname);
		                 if (addr.isReachable(3000)){
		                 	availability=-3;
		                 }
					} catch (Throwable ct) {
					}
				} catch (SocketTimeoutException e) { // timeout 
						availability=-4;
						try {
							InetAddress addr = InetAddress.getByName(hostname);
			                 if (addr.isReachable(3000)){
			                 	availability=-3;
			                 }
						} catch (Throwable ct) {
						}
				} catch (IOException e) {
					availability=-5;
				} finally {
					try {
						socket.close();
					} catch (Throwable t) { }
				}
	            long totalTime = m_connectTime+m_responseTime;
	            // Any negative availability reports time -1. Both timing fields are then forced to
	            // -1, so the performance row carries -1 rather than a value left over from an
	            // earlier entry.
	            if (availability < 0)
	            	totalTime = -1;
	            if (totalTime < 0) {
	            	m_responseTime = -1;
	            	m_connectTime = -1;
	            }

	            // time
	            m_submitter.submitMonitorValue(m_monitor, totalTime, user + "@"+ hostname+":TIME", opts);
	            // availability (USER@HOST:AVAILABILITY)
				m_submitter.submitMonitorValue(m_monitor, availability, user + "@"+ hostname+":AVAILABILITY", opts);
	            // The row is submitted under IS_IMAP only when a performance submitter has been
	            // set.
	            if (m_perfSubmitter!=null) {
		            ArrayList<IPerfMetric> perfMetrics=new ArrayList<IPerfMetric>();
		            perfMetrics.add(new PerfStringMetric("HOST",hostname));
		            perfMetrics.add(new PerfDoubleMetric("PORT",port));
		            perfMetrics.add(new PerfStringMetric("OBJECT",user));
		            perfMetrics.add(new PerfDoubleMetric("RTIME",m_responseTime));
		            perfMetrics.add(new PerfDoubleMetric("CTIME",m_connectTime));
		            perfMetrics.add(new PerfDoubleMetric("TTIME",totalTime));
		            perfMetrics.add(new PerfDoubleMetric("MAILCOUNT",mails));
		            perfMetrics.add(new PerfDoubleMetric("STATUS",availability));
		            m_perfSubmitter.submitPerfRow("IS_IMAP", System.currentTimeMillis(), perfMetrics);
		        }
        	}
        }
		return null;
	}

	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExt#setMessageSubmitter(com.britevio.ext.IMessage)
	 */
	@Override
	public void setMessageSubmitter(IMessage submitter) {
		m_msgSubmitter=submitter;
	}

	/* (non-Javadoc)
	 * @see com.britevio.ext.IMonitorExt#stop()
	 */
	@Override
	public void stop() {}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs three sample configurations, each on a fresh instance with a NullMonSubmitter and
		// no performance submitter.
		IMAPMonitor pm = IMAPMonitor.getInstance("OK5", new String[] {"imap.example jdoe changeme"});
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
		pm = IMAPMonitor.getInstance("OK-3", new String[] {"mail2.example jdoe changeme"});
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
		pm = IMAPMonitor.getInstance("LOGIN_FAILED1", new String[] {"imap.example jdoe WRONGPASSchangeme"});
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
	}

}

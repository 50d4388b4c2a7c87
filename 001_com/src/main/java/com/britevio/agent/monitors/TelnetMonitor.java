/*
 * Runs one telnet login check per configured host and reports a connect time and an availability
 * code for each. runMonitor walks m_hostnames, opens a TelnetClient and hands its streams to read,
 * which answers the login and password prompts and then sends exit. The exception that read or
 * connect throws is mapped to an availability code. Both values go to the monitor submitter, and a
 * perf row goes to the perf submitter when one has been set. setMonitorSubmitter must be called
 * before runMonitor.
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
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Telnet Monitor Class
 * <p> This is class for monitoring telnets.
 */ 
public class TelnetMonitor implements IMonitorExtPerf{

    /**
     * Each entry is split into words, and it is checked only when it has exactly three:
     * "host[:port] user password".
     */
    public String[] m_hostnames = null;

    public String m_monitor ="";
    /**
     * Connect time in milliseconds from the most recent host check, or -1 when that check failed.
     */
    public long m_connectTime = 0;

    public IMonitorSubmitter m_submitter = null;
    public IPerfLog m_perfSubmitter = null;

    /**
     * This method allows a hook for instantiation of the monitor by command line arguments.
     * It should be supported by every monitor
     *
     * @param monitor Monitor name
     * @param hostnames Hostname to be monitored
     * @return initialized instance of IMonitor class
     */
    public static TelnetMonitor getInstance(String monitor, String[] hostnames){
  	TelnetMonitor tm = new TelnetMonitor();
  	tm.m_monitor = monitor;
  	tm.m_hostnames = hostnames;
  	return tm;
    }

    public void setInterval(long ml) {}

    public void setMonitorSubmitter(IMonitorSubmitter submitter){
  	m_submitter = submitter;
    }

    /**
     * Monitor method, should be overwritten
     *
     * @return Result as String
     */
    public String runMonitor(){
  	// Entries that do not split into three words are skipped and nothing is submitted for them.
  	for (int i = 0; i < m_hostnames.length; i++){
    	    // Codes: 5 login and exit succeeded, 1 wrong password, -2 no credentials to answer a
    	    // prompt that is not a login, -3 connection refused, -4 refused and the host did not
    	    // answer a reachability probe within 3000 ms, -5 other I/O error, -6 unknown host.
    	    int availability = -3;
    	    double connectTime = -1;
    	    HashMap opts = new HashMap();
    	    String[] args = Utils.split(m_hostnames[i]);
    	    if ( args.length == 3 ){
    		String hostname = args[0];
    		opts.put("host", hostname);
    		int port = 23;
    		// "srv:2323" yields hostname "srv" and port 2323. The "host" option keeps "srv:2323",
    		// and a port that does not parse leaves 23.
    		int posC = hostname.indexOf(':');
    		if (posC != -1 ){
    		    hostname = args[0].substring(0, posC);
    		    String portStr = args[0].substring(posC+1);
    		    try{
    			port = Integer.parseInt(portStr);
    		    }catch(Throwable t){}
    		}
    		String user = null;
    		String pass = null;
    		if ( args.length > 1 ) {
    		    user = args[1];
    		    if ( args.length >2) pass = args[2];
    		}
    		long start = System.currentTimeMillis();
                // The client is kept in a field and replaced on every host. With the reader thread
                // off, read pulls bytes straight from the socket stream.
                tc = new TelnetClient();
                tc.setReaderThread(false);
                try{
            	    tc.connect(hostname, port);
            	    long end = read(tc.getInputStream(), tc.getOutputStream(), user, pass);
            	    // Measured from before connect to the moment the post-login prompt arrived, so
            	    // it covers DNS, connect, and both credential exchanges.
            	    connectTime = end - start;
            	    availability = 5;                           	

                } catch ( UnknownHostException e ){
        	    availability = -6;
                } catch ( ConnectException e ) {
                    availability = -3;
                    try {
                	InetAddress addr = InetAddress.getByName(hostname);
                	if ( !addr.isReachable(3000) ){
                            availability = -4;
                        }
                    } catch (Throwable e1 ) {}                           	
                } catch ( WrongPassword e ) {
                    availability = 1;
                } catch ( NoLogin e ) {
                    availability = -2;
                } catch ( IOException e ) {
                    availability = -5;
                } finally {
                  // Runs for every outcome, so no connection stays open between hosts.
                  try { tc.disconnect();  } catch ( Throwable e ) {}
                }
                // Any failure code forces the reported time to -1, which keeps it from reflecting
                // a partial session.
                if ( availability < 0 ) connectTime = -1;
                m_connectTime = (long) connectTime;
                // Values are keyed by the host without its port, for example "srv:TIME" and
                // "srv:AVAILABILITY".
                m_submitter.submitMonitorValue(m_monitor, connectTime, hostname + ":TIME", opts);
                m_submitter.submitMonitorValue(m_monitor, availability, hostname + ":AVAILABILITY", opts);

                if ( m_perfSubmitter != null ){
                    ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
                    perfMetrics.add(new PerfStringMetric("HOST", hostname));
                    perfMetrics.add(new PerfDoubleMetric("PORT", port));
                    perfMetrics.add(new PerfStringMetric("OBJECT", user));
                    perfMetrics.add(new PerfDoubleMetric("CTIME", m_connectTime));
                    perfMetrics.add(new PerfDoubleMetric("STATUS", availability));
                    m_perfSubmitter.submitPerfRow("IS_TELNET", System.currentTimeMillis(), perfMetrics);
                }

            }
          }
          return null;
        }

        /**
         * Message submitter is not used by this monitor.
         *
         * @param submitter Message submitter
         */
        public void setMessageSubmitter(IMessage submitter){}
    
        /**
         * Shared by runMonitor and the finally block that disconnects it.
         */
        TelnetClient tc = null;

        /**
         * Drives a small prompt-answering state machine over everything the server has sent so
         * far. It returns when the server closes the stream, giving the time the post-login prompt
         * was seen, or -1 if that step never came.
         */
        private long read(InputStream inputStream, OutputStream outputStream, String user, String password) throws IOException, WrongPassword, NoLogin {
            byte[] arr = new byte[16000];
            StringBuffer sb  = new StringBuffer();
            long loggedTime = -1;
            int len = -1;
            int step = 0;
            while ((len = inputStream.read(arr)) != -1) {
                String str = new String(arr, 0, len);
                sb.append(str);
                String sbt = sb.toString();
                // A prompt is assumed only when no further bytes are waiting and the whole
                // transcript ends in ": " or "# ". Because sb keeps all text, an earlier prompt is
                // never matched again once new text arrives.
                if ( inputStream.available() == 0 && (sbt.endsWith(": ") || sbt.endsWith("# "))){
                    String text = "";
                    switch ( step ) {
                	case 0 : if ( user == null || password == null ) {
                	            // Without credentials, a bare login prompt counts as reachable and
                	            // returns 0 at once.
                	            if ( sbt.trim().endsWith("login:") ) return 0;
                	            throw new NoLogin();
                	         }
                                 text = user + '\r';
                                 outputStream.write(text.getBytes());
                                 outputStream.flush();
	                         step ++ ;
                                 break;
                        case 1 : text = password + '\r'; 
                        	     outputStream.write(text.getBytes());
                        	     outputStream.flush();
                        	     step ++;
                        	     break;
                        case 2 : loggedTime = System.currentTimeMillis();
                        	 // Seeing another login prompt after the password means the login was
                        	 // rejected.
                        	 if ( sbt.trim().endsWith("login:") ){
                        	     throw new WrongPassword();
				 }
				text = "exit\r";
				outputStream.write(text.getBytes());
				outputStream.flush();
				step ++;
			    // Step 3 falls through here, so prompts that arrive after exit are ignored until
			    // the server closes the stream.
			    default:
				continue;
		    }
		}
		
	    }
	    return loggedTime;
	}

        /**
         * Stops monitor
         */
        public void stop(){}
    
        public void setPerfSubmitter(IPerfLog submitter){
  	    m_perfSubmitter = submitter;
        }
    
        public static class WrongPassword extends Exception{}
        public static class NoLogin extends Exception{}

        /**
         * Runs four sample checks (success, wrong password, unknown host, service down) against a
         * submitter that discards results.
         */
        public static void main(String[] args){
    	    TelnetMonitor tm = TelnetMonitor.getInstance("OK", new String[]{"telnethost.example root secret"});		
    	    tm.setMonitorSubmitter(new NullMonSubmitter());
    	    tm.runMonitor();
    	    tm = TelnetMonitor.getInstance("WrongPassword", new String[]{"telnethost.example root vvvvv"});
    	    tm.setMonitorSubmitter(new NullMonSubmitter());
    	    tm.runMonitor();
    	    tm = TelnetMonitor.getInstance("UnknownHost", new String[]{"vvvvvv root vvvvv"});
    	    tm.setMonitorSubmitter(new NullMonSubmitter());
    	    tm.runMonitor();
    	    tm = TelnetMonitor.getInstance("TelnetNotRunning", new String[]{"offline.example root vvvvv"});
    	    tm.setMonitorSubmitter(new NullMonSubmitter());
    	    tm.runMonitor();
        }

}

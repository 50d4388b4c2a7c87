/*
 * Checks SMTP servers: each configured entry is split into a host with an optional port, plus an
 * optional user. The monitor connects and sends HELO, then sends VRFY for that user, or NOOP when
 * no user is given. It times the connect and response phases. The total time and an availability
 * code go to the monitor submitter, and a row goes to the perf log when one is set. The
 * availability code is the last SMTP reply code, or a negative code when the connection fails.
 * setMonitorSubmitter must be called before runMonitor, because the submitter is used without a
 * null check; the perf submitter is optional.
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
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

public class SMTPMonitor implements IMonitorExtPerf {
  /* class variables */
  public String[]			m_hostnames		= null;
  public String			m_monitor		= "";
  /**
   * Hold the current entry's connect and response phase times in ms; set to -1 once a check fails.
   */
  public long				m_connectTime	= 0;
  public long				m_responseTime	= 0;

  
  public IMonitorSubmitter m_submitter		= null;
  public IPerfLog			m_perfSubmitter	= null;

  
  public static SMTPMonitor getInstance ( String monitor, String[] params ) {
    SMTPMonitor mon = new SMTPMonitor() ;
    mon.m_hostnames = params ;
    mon.m_monitor = monitor ;
    
    return mon ;
  }

  public void setInterval(long ms) {

  }

  public void setMonitorSubmitter(IMonitorSubmitter submitter) {
    m_submitter = submitter ;
  }

  public String runMonitor() {
    for ( int i=0 ; i<m_hostnames.length; i ++ ) {
      int availability = -3 ;
      double connectTime = -1 ;
      // Field 0 is host[:port], field 1 is an optional user, and field 2 is read into pass.
      String params[] = Utils.split(m_hostnames[i]);
      // check hostname and port
      String hostname = params[0];
      int port = 25;
      
      // For "mail:2525" this gives host "mail" and port 2525; for "mail:x" the parse fails
      // silently and the port stays 25.
      int posC = hostname.indexOf(':');
      if ( posC != -1) {
        hostname = params[0].substring(0, posC);
        String portStr = params[0].substring(posC + 1);
        try {
          port = Integer.parseInt(portStr);
        } catch ( Throwable t) {
          
        }
      }
      
      // check username
      String user = null ;
      String pass = null ;
      if ( params.length > 1 ) {
        user = params[1] ;
        if ( params.length > 2 ) pass = params[2] ;
      }
      
      // The clock starts before connect, so the connect time covers TCP setup, the greeting and
      // HELO.
      long start = System.currentTimeMillis() ;
      SMTPClient client = new SMTPClient();
  
      // Ten seconds applies to the connect and to each socket read.
      client.setDefaultTimeout(10000);
  
      HashMap opts = new HashMap();
      opts.put("host", hostname);

      try {
        client.connect(hostname, port);
          
        int replyCode = client.getReplyCode();

        if (SMTPReply.isPositiveCompletion(replyCode)) {
          // login() sends HELO; its reply code becomes the availability, e.g. 250.
          boolean isOK = client.login();
          // The +1 keeps a measured phase at 1 ms or more, so it is never 0 after a real exchange.
          m_connectTime = System.currentTimeMillis() - start + 1 ;
          availability = client.getReplyCode() ;
          
          if ( isOK ) {
            start = System.currentTimeMillis() ;

            // check user
            boolean request = true ;
            if ( user != null ) {
              // VRFY's reply code becomes the availability, e.g. 250 or 252 for a known user, or
              // 550 for an unknown one; on a negative reply the server text is kept under "error".
              request = client.verify(user);
              availability = client.getReplyCode() ;
              
              if ( !request ) opts.put("error", "" + client.getReplyString());
            } else {
              request = client.sendNoOp();
              availability = client.getReplyCode() ;

              if ( !request ) opts.put("error", "" + client.getReplyString());
            }
              
            m_responseTime = System.currentTimeMillis() - start + 1 ;  
          } else {
            m_responseTime = 0 ;
          }
        } else {
          // A greeting that is not 2xx, e.g. 421, is reported as the availability, and no HELO or
          // VRFY is sent.
          availability = replyCode ;
          m_connectTime = System.currentTimeMillis() - start + 1 ;
          m_responseTime = 0 ;
          
          opts.put("error", "" + client.getReplyString());
        }

        long totalTime = m_connectTime + m_responseTime;
        
        // These option values are taken before the failure adjustment below, so they still hold
        // the measured times.
        opts.put("time", totalTime);
        opts.put("ctime", m_connectTime);
        opts.put("rtime", m_responseTime);
        
      } catch (UnknownHostException e1) {
        // Failure codes: -6 is an unknown host, -4 is a socket error or timeout, and -5 is any
        // other I/O error.
        availability = -6 ;
      } catch (SocketException e1) {
        availability = -4 ;
        try {
          InetAddress addr = InetAddress.getByName(hostname);
          // A host that answers a reachability probe within 3 s is downgraded from -4 to -3,
          // meaning the machine is up but the SMTP exchange failed.
          if ( addr.isReachable(3000) ) {
            availability = -3 ;
          }
        } catch ( Throwable t2 ) {}
      } catch (SocketTimeoutException e1) {
        availability = -4 ;
        try {
          InetAddress addr = InetAddress.getByName(hostname);
          if ( addr.isReachable(3000) ) {
            availability = -3 ;
          }
        } catch ( Throwable t2 ) {}
      } catch (IOException e) {
        availability = -5 ;
      } finally {
        // logout sends QUIT; each step swallows its own error, so disconnect still runs after a
        // failed QUIT.
        try { client.logout() ;} catch ( Throwable t ) {}      
        try { client.disconnect(); } catch ( Throwable t ) {}
      }
  
      long totalTime = m_connectTime + m_responseTime;

      // Only negative codes void the times; SMTP error replies such as 550 still report a real
      // total time.
      if ( availability<0 ) totalTime = -1 ;
      
      if ( totalTime<0 ) {
        m_responseTime = -1 ;
        m_connectTime= -1 ;
      }
        
      // Without a user the metric key becomes e.g. "mail:noop:TIME".
      if ( user==null ) user = "noop" ;
        
      m_submitter.submitMonitorValue(m_monitor, totalTime, hostname+":"+user+":TIME",opts);
      m_submitter.submitMonitorValue(m_monitor, availability, hostname+":"+user+":AVAILABILITY",opts);

      if ( m_perfSubmitter != null ) {
        ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
          
        perfMetrics.add( new PerfStringMetric("HOST", hostname));
        perfMetrics.add( new PerfDoubleMetric("PORT", port));
          
        perfMetrics.add( new PerfStringMetric("OBJECT", user));
          
        perfMetrics.add( new PerfDoubleMetric ("RTIME" , m_responseTime));
        perfMetrics.add( new PerfDoubleMetric ("CTIME" , m_connectTime));
        perfMetrics.add( new PerfDoubleMetric ("TTIME" , totalTime));
          
        perfMetrics.add( new PerfDoubleMetric ("STATUS" , availability ) ) ;

        // The perf row carries HOST, PORT, OBJECT, RTIME, CTIME, TTIME and STATUS, timestamped at
        // submit time.
        m_perfSubmitter.submitPerfRow("IS_SMTP", System.currentTimeMillis(), perfMetrics);
      }
    }
    
    // Results go out only through the submitters; the return value is always null.
    return null ;
  }

  public void setMessageSubmitter(IMessage submitter) {
    
  }

  public void stop() {
    
  }

  public void setPerfSubmitter(IPerfLog submitter) {
    m_perfSubmitter = submitter ;
  }
  
  /**
   * Runs sample checks against example hosts, with a submitter that discards the results.
   */
  public static void main ( String args[] ) {
    SMTPMonitor smtp = SMTPMonitor.getInstance("OK5", new String[] { "mailhost.example jdoe@company.example"} );
    smtp.setMonitorSubmitter(new NullMonSubmitter());
    smtp.runMonitor() ;

    smtp = SMTPMonitor.getInstance("UnknownUser4", new String[] { "mailhost.example jdoe@boom.example"} );
    smtp.setMonitorSubmitter(new NullMonSubmitter());
    smtp.runMonitor() ;
    
    smtp = SMTPMonitor.getInstance("UnknownUser4", new String[] { "www.company.example jdoe@boom.example"} );
    smtp.setMonitorSubmitter(new NullMonSubmitter());
    smtp.runMonitor() ;

    smtp = SMTPMonitor.getInstance("HostUnknown-6", new String[] { "nohost.example jdoe"} );
    smtp.setMonitorSubmitter(new NullMonSubmitter());
    smtp.runMonitor() ;
    
    smtp = SMTPMonitor.getInstance("NoSMTPServer-4", new String[] { "localhost jdoe"} );
    smtp.setMonitorSubmitter(new NullMonSubmitter());
    smtp.runMonitor() ;    
  }
}

/*
 * Checks SSH servers: each entry must have exactly three fields (host[:port], user and password);
 * other entries are skipped. check() connects with the Trilead SSH2 library and verifies the host
 * key through AdvancedVerifier against a known_hosts file. It then tries public-key files,
 * keyboard-interactive and password authentication, and opens a session that runs "exit".
 * execCommand stores the elapsed time in m_connectTime, which runMonitor submits with an
 * availability code: 5 for success, 1 for failed authentication, -6 for an unknown host, and -3 or
 * -4 for other failures. The KnownHosts database is reloaded by check() and read and extended by
 * the verifier during the handshake. A changed host key is reported through the message submitter,
 * so that submitter must be set as well as the monitor submitter.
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
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class SSHMonitor implements IMonitorExtPerf {
  /**
   * An inner (non-static) class, so the verifier can reach database, knownHostPath and
   * m_msgSubmitter of this monitor.
   */
  protected AdvancedVerifier VERIFIER = new AdvancedVerifier();

  /**
   * All three paths are relative, so they resolve against the process working directory; the key
   * files are used only when they exist.
   */
  protected String knownHostPath ="sshmonitor.known_hosts";
  protected String idDSAPath ="sshmonitor.dsa";
  protected String idRSAPath ="sshmonitor.rsa";

  /* The known_hosts database. */
  protected KnownHosts database = new KnownHosts();
  
  /**
   * Milliseconds; used both as the TCP connect timeout and as the key-exchange timeout.
   */
  protected long m_timeout	 			= 60000 ;
  protected String[] m_hostnames 		= null ;
  protected String m_monitor	 		= "" ;
  /**
   * Elapsed ms from just before connect until the session opens, set by execCommand; -1 after a
   * failed check.
   */
  protected long m_connectTime 			= 0 ;
  
  protected IMonitorSubmitter m_submitter= null ;
  protected IMessage m_msgSubmitter		= null ;
  public IPerfLog	 m_perfSubmitter	= null ;

  
  public static SSHMonitor getInstance ( String monitorName, String[] parameters ) {
    SSHMonitor mon = new SSHMonitor() ;
    mon.m_hostnames = parameters ;
    mon.m_monitor = monitorName ;
    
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
      HashMap opts = new HashMap();
      String params[] = Utils.split(m_hostnames[i]);
      
      // Entries without exactly three fields are skipped and produce no values, so user and pass
      // are always set further down.
      if ( params.length != 3 ) continue ;
      // check hostname and port
      String hostname = params[0];
        
      int port = 22 ;
      int colon = hostname.indexOf(':');
      if (colon != -1) {
        hostname = hostname.substring(0, colon);

        try {
          // A non-numeric port such as "host:abc" falls back to 22.
          port = Integer.parseInt(params[0].substring(colon + 1));
        } catch (Throwable t) {
          port = 22;
        }
      }
        
      opts.put("host", hostname);
      // check username
      String user = null ;
      String pass = null ;
      if ( params.length > 1 ) {
        user = params[1] ;
        if ( params.length > 2 ) pass = params[2] ;
      }
        
        
      if (user != null) 
        opts.put("user", user);
      else
        opts.put("user", "none");

      long start = System.currentTimeMillis();
      
      try {
        // Reset before each check so a failed check cannot report the previous entry's time.
        m_connectTime = -1 ;
        this.check(hostname, port, user, pass);
        availability = 5 ;
      } catch ( UnknownHostException e ) {
        availability = -6 ;
      } catch ( ConnectException e ) {
        // Connection refused is -3 when the host answers a 3 s reachability probe, and -4 when it
        // does not; if the probe itself throws, the code stays -3.
        availability = -3 ;
        try {
          InetAddress addr = InetAddress.getByName(hostname);
          if ( !addr.isReachable(3000)) {
            availability = -4 ;
          }
        } catch ( Throwable t ) {}
      } catch ( IOException e ) {
        // The SSH library reports failures as IOExceptions, with the underlying cause attached, so
        // the cause and message pick the code.
        Throwable tr = e.getCause();
        
        if ( tr instanceof UnknownHostException ) {
          availability = -6 ;
        } else if ( e.getMessage().indexOf("authentication failed") != -1 ) {
          availability = 1 ;
        } else if ( tr instanceof ConnectException ) {
          availability = -3 ;
          try {
            InetAddress addr = InetAddress.getByName(hostname);
            if ( !addr.isReachable(3000)) {
              availability = -4 ;
            }
          } catch ( Throwable t ) {}

        } else {
          e.printStackTrace();
          availability = -3 ;
        }
      }
      
      if ( availability<0 ) m_connectTime = -1 ;
      // Unlike the SMTP monitor, the keys hold only the host name, e.g. "host:TIME" and
      // "host:AVAILABILITY".
      m_submitter.submitMonitorValue(m_monitor,		m_connectTime, hostname+":TIME",opts);
      m_submitter.submitMonitorValue(m_monitor,		availability, hostname+":AVAILABILITY",opts);

      if ( m_perfSubmitter != null ) {
        ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
        
        perfMetrics.add( new PerfStringMetric("HOST", hostname));
        perfMetrics.add( new PerfDoubleMetric("PORT", port));
        
        perfMetrics.add( new PerfStringMetric("OBJECT", user));
        
        perfMetrics.add( new PerfDoubleMetric ("CTIME" , m_connectTime));
        
        perfMetrics.add( new PerfDoubleMetric ("STATUS" , availability ) ) ;

        m_perfSubmitter.submitPerfRow("IS_SSH", System.currentTimeMillis(), perfMetrics);
      }
    }
    
    return null ;
  }

  public void setMessageSubmitter(IMessage submitter) {
    m_msgSubmitter = submitter ;
  }


  public void stop() {
  }

  public void setPerfSubmitter(IPerfLog submitter) {
    m_perfSubmitter = submitter ;
  }
  
  /**
   * Throws IOException on any connection, handshake or authentication failure. Returns normally
   * only after a session opens; that sets m_connectTime through execCommand.
   */
  public void check(String hostname, int port, String username,
      String password) throws IOException {
    Connection conn = null;

    try {
      /* Create a connection instance */
      File knownHostFile = new File(knownHostPath);
      
      // An empty file is created when none exists, so the load below and later appends by the
      // verifier have a file to use.
      if ( !knownHostFile.exists() ) knownHostFile.createNewFile() ;

      try {
        // A new database is built on each call, so keys appended to the file by earlier checks are
        // picked up; a load error leaves it empty, and every key is then treated as new.
        database = new KnownHosts();
        database.addHostkeys(knownHostFile);
      } catch ( IOException e ) {
        
      }
      
      conn = new Connection(hostname, port);
      // When the host already has a stored key, its key types are put first, so the server
      // presents a key that can be matched; null for an unknown host leaves the library defaults.
      String[] hostkeyAlgos = database.getPreferredServerHostkeyAlgorithmOrder(hostname);
 
      if (hostkeyAlgos != null)
        conn.setServerHostKeyAlgorithms(hostkeyAlgos);
      
      long start = System.currentTimeMillis();
      
      // AdvancedVerifier is called during key exchange; a false return aborts the connect with an
      // IOException.
      conn.connect(VERIFIER, (int) m_timeout, (int) m_timeout);

      boolean enableKeyboardInteractive = true;
      boolean enableDSA = true;
      boolean enableRSA = true;
      boolean enablePassword = true;

      String lastError = null;

      // Each method is tried at most once, by clearing its flag after use. When none remains, the
      // loop ends with the "authentication failed" exception.
      while (true) {
        if ((enableDSA || enableRSA)
            && conn.isAuthMethodAvailable(username, "publickey")) {
          if (enableDSA) {
            File key = new File(idDSAPath);

            if (key.exists()) {
              boolean res = conn.authenticateWithPublicKey(username, key,
                  password);

              if (res == true)
                break;

              lastError = "DSA authentication failed.";
            }
            enableDSA = false; /* do not try again */
          }

          if (enableRSA) {
            File key = new File(idRSAPath);

            if (key.exists()) {
              boolean res = conn.authenticateWithPublicKey(username, key,
                  password);

              if (res == true)
                break;

              lastError = "RSA authentication failed.";
            }
            enableRSA = false; /* do not try again */
          }

          continue;
        }

        if (enableKeyboardInteractive
            && conn.isAuthMethodAvailable(username, "keyboard-interactive")) {
          // The callback answers every prompt with the password.
          InteractiveLogic il = new InteractiveLogic(lastError, password);
          
          boolean res = conn.authenticateWithKeyboardInteractive(username, il);

          if (res == true)
            break;

          // No prompt means the server offered no usable challenge, so the method is disabled and
          // the loop moves on to the next method.
          if (il.getPromptCount() == 0) {
            lastError = "Keyboard-interactive does not work.";
            /* Don't try it again */
            enableKeyboardInteractive = false;
            continue;
          }

          lastError = "Keyboard-interactive authentication failed.";
          enableKeyboardInteractive = false; /* do not try again */
          continue;
        } else if (enablePassword && conn.isAuthMethodAvailable(username, "password")) {
          // Reached only when keyboard-interactive is disabled or not offered for this user.
          boolean res = conn.authenticateWithPassword(username, password);

          if (res == true)
            break;

          lastError = "Password authentication failed.";
          enablePassword = false; /* do not try again */
          continue;
        }

        throw new IOException(
            "authentication failed. No supported authentication methods available.");
      }

      // Authentication succeeded; opening the session completes the timed check.
      execCommand(conn, start);

    } finally {
      try {
        // The catch also covers conn still being null when the known_hosts file handling throws
        // before the connection is created.
        conn.close();
      } catch ( Throwable t ) {}
    }
  }
  
  /**
   * Only a failure to open the session raises an IOException; errors while running "exit" are
   * swallowed. For example, if the session opens 420 ms after start, m_connectTime is 420.
   */
  protected void execCommand(Connection conn, long start ) throws IOException {
    Session sess = null ;
    
    try {
      // Create a session
      sess = conn.openSession();

      m_connectTime = System.currentTimeMillis() - start ;

      sess.execCommand("exit");
    } catch ( Throwable t ) {
      if ( sess == null ) throw new IOException("Session failed: " + t);
      
    }
    
    try { sess.close();} catch ( Throwable t) {}
  }

  
  /** Hostkey verification.
   * New hostkeys are accepted and stored in the known_hosts file;
   * a changed hostkey is refused and reported as a critical
   * message through the message submitter.
   */

  class AdvancedVerifier implements ServerHostKeyVerifier {

    /**
     * HOSTKEY_IS_OK returns true at once. A changed key sends a critical message through
     * m_msgSubmitter and returns false, so the check fails. Any other result throws
     * IllegalStateException.
     */
    public boolean verifyServerHostKey(String hostname, int port,
        String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {

      String message = "";
      
      int result = database.verifyHostkey(hostname, serverHostKeyAlgorithm,
          serverHostKey);
      
      switch (result) {
        case KnownHosts.HOSTKEY_IS_OK:
            return true;

        case KnownHosts.HOSTKEY_IS_NEW:
          message = "Do you want to accept the hostkey (type " + serverHostKeyAlgorithm + ") from "
          + hostname + " ?\n";

          break;

        case KnownHosts.HOSTKEY_HAS_CHANGED:
          message = "WARNING! SSH certificate for " + hostname + " has changed!";
          m_msgSubmitter.sendMessage(hostname, "SSHD", "IS", "Certificate", message, "critical", null);
          
          return false;

        default:
          throw new IllegalStateException();
      }

      String hexFingerprint = KnownHosts
          .createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
      String bubblebabbleFingerprint = KnownHosts
          .createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey);
        
        
      message = message +
          "Hex Fingerprint: " + hexFingerprint + "\n" +
          "Bubblebabble Fingerprint: " + bubblebabbleFingerprint;
        
      // The host is stored in hashed form in memory and in the file. If the file write fails, the
      // key is trusted only for this check, because check() rebuilds the database from the file
      // each time.
      String hashedHostname = KnownHosts.createHashedHostname(hostname);
      database.addHostkey(new String[] { hashedHostname },
          serverHostKeyAlgorithm, serverHostKey);
      
      try {
        KnownHosts.addHostkeyToFile(new File(knownHostPath),
            new String[] { hashedHostname }, serverHostKeyAlgorithm,
            serverHostKey);
      } catch ( IOException e ) {
        
      }
      
      return true;
    }
  }

  /**
   * Counts prompts so check() can tell a failed answer from a server that asked nothing.
   */
  static class InteractiveLogic implements InteractiveCallback {
    int promptCount = 0;
    String lastError;
    String m_password ;

    public InteractiveLogic(String lastError, String password) {
      this.lastError = lastError;
      this.m_password = password ;
    }

    public String[] replyToChallenge(String name, String instruction,
        int numPrompts, String[] prompt, boolean[] echo) throws IOException {
      String[] result = new String[numPrompts];

      for (int i = 0; i < numPrompts; i++) {
        String[] content = { lastError, name, instruction, prompt[i] };

        if (lastError != null)
          lastError = null;

        result[i] = m_password ;
        promptCount++;
      }

      return result;
    }

    public int getPromptCount() {
      return promptCount;
    }
  }
  /**
   * Runs sample checks against example hosts, with a submitter that discards the results.
   */
  public static void main(String args[])
  {
    SSHMonitor tm = null ;
    
    tm = SSHMonitor.getInstance("OK", new String[] { "sshhost.example root PASSWORD"} ) ;
    tm.setMonitorSubmitter(new NullMonSubmitter());
    tm.runMonitor() ;

    tm = SSHMonitor.getInstance("WrongPassword1", new String[] { "sshhost.example root vvvvv"} ) ;
    tm.setMonitorSubmitter(new NullMonSubmitter());
    tm.runMonitor() ;
    
    tm = SSHMonitor.getInstance("UnknownHost-6", new String[] { "vvvvvv root vvvvv"} ) ;
    tm.setMonitorSubmitter(new NullMonSubmitter());
    tm.runMonitor() ;

    tm = SSHMonitor.getInstance("TelnetNotRunning-3", new String[] { "host22.example root vvvvv"} ) ;
    tm.setMonitorSubmitter(new NullMonSubmitter());
    tm.runMonitor() ;    
  }
}

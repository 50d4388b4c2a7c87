package com.britevio.agent.monitors;

import com.britevio.ext.IMonitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Syslog monitor implementation. 
 * <p>This class implements the IMonitor interface.
 */
@SuppressWarnings("rawtypes")
public class Syslogd extends AsyncEventProcessingMonitor<Syslogd.Packet> {
    /**
     * Indexed by the facility number from the PRI field, so only facility codes 0 to 23 have a
     * name; process() drops messages with any other facility.
     */
    public static String[] facilities = {"Kernel",     "User",       "Mail",     "Daemon",
                                         "Auth",       "Syslog",       "Lpr",      "News",
                                         "Uucp",       "Cron", "Reserved10", "Reserver11",
                                   "Reserved12", "Reserved13", "Reserved14", "Reserved15",
                                         "Local0",     "Local1",   "Local2",   "Local3",
                                         "Local4",     "Local5",   "Local6",   "Local7" };

    /**
     * Indexed by the severity in the low three bits of PRI (0 to 7). The entries run from most to
     * least severe.
     */
    public static String[] levels = {"Emerg", "Alert", "Critical", "Error", "Warning", "Notice", "Info", "Debug"};
    /**
     * Parallel to levels: maps each syslog severity, by the same index, to the severity string
     * sent with the message.
     */
    public static String[] severities = {"critical", "critical", "critical", "major", "warning", "normal", "normal", "unknown"};
    
    /** NetProbe Application name*/
    protected static final String APPLICATION = "SYSLOG";
    /** NetProbe Group name*/
    protected static final String GROUP       = "SYSLOG";
    /** Port where Syslog should be. Default port is 514 */
    protected int    m_port = 514;
    /** Deepest level to be reported. Default level is 4 (Warning)*/
    protected int    m_deepestLevel = 4; 
    /** Regular expressions which should match to text of Syslog message. If empty then all records match */
    protected List<Pattern> m_acceptTextPatterns = new ArrayList<Pattern>();
    /** Regular expressions which should match to facilities. If empty then all facilities allowed*/
    protected List<Pattern> m_acceptFacilitiesPatterns = new ArrayList<Pattern>();
    /** Regular expressions which should match to host. If empty then all hosts allowed. */
    protected List<Pattern> m_acceptHostPatterns = new ArrayList<Pattern>();

    /**
     * Opened lazily by the listener thread and closed by stop(), which runs on another thread.
     */
    private DatagramSocket m_socket;
    
    /**
     * Internal constructor for class instantiation.
     * 
     * @param monName Name of the monitor item
     * @param parameters Contain command line arguments DestPort(-p, default 514), Level(-l, default 4),
     *                   TextRegex(-tp), FacilityRegex(-fp), HostRegex(-hp)
     */
    Syslogd(String monName, String[] parameters) {
      super(monName);
      if (parameters != null && parameters.length > 0) {
        StringBuilder sb = new StringBuilder();
        for (String parameter : parameters) {
        	sb.append(parameter); sb.append(" ");
		}
        // The arguments are joined and split again on whitespace, so "-p 514" works as one
        // argument or as two. As a result, a regex value cannot contain whitespace.
        parameters = sb.toString().split("\\s+");
        try {
          // Arguments are read as flag and value pairs. An unknown flag is skipped together with
          // the token after it.
          for (int i = 0; i < parameters.length; i+=2) {
            if ( parameters[i].trim().equalsIgnoreCase("-p") ) m_port = Integer.parseInt(parameters[i+1]);
            else if ( parameters[i].trim().equalsIgnoreCase("-l") ) m_deepestLevel = Integer.parseInt(parameters[i+1]);
            else if ( parameters[i].trim().equalsIgnoreCase("-tp") ) {
              Pattern p = Pattern.compile(parameters[i+1]);
              m_acceptTextPatterns.add(p);
            }
            else if ( parameters[i].trim().equalsIgnoreCase("-fp") ) {
              Pattern p = Pattern.compile(parameters[i+1]);
              m_acceptFacilitiesPatterns.add(p);
            }else if ( parameters[i].trim().equalsIgnoreCase("-hp") ) {
              Pattern p = Pattern.compile(parameters[i+1]);
              m_acceptHostPatterns.add(p);
            }
          }
        } catch (Exception e) {
          // A bad number, a bad regex, or a flag with no value fails construction, and the message
          // shows all the joined arguments.
          throw new RuntimeException("Error in arguments: " + sb, e);
        }
      }
      // Should initialize following fields!
      m_eventProcessor = new PacketProcessor();
      // PacketListener fills m_queue with raw datagrams and PacketProcessor parses and filters
      // them.
      m_eventFiler = new PacketListener();
    }
    
    /**
    * This method allows a hook for instantiation of the monitor by command line arguments.
    * It should be supported by every monitor
    *
    * @param monitorName Monitor name
    * @param parameters Parameters
    * @return initialized instance of IMonitor class
    */
    public static IMonitor getInstance(String monitorName, String[] parameters) {
        return new Syslogd(monitorName, parameters);
    }

    /**
     * Thread class which is reading the sysloggs records and adds to common event queue.
     */
    private class PacketListener implements Runnable {
      @Override
      public void run() {
        try {
          // 65536 bytes holds any UDP payload, so no datagram is truncated.
          int len = 65536;
          while (!m_stop) {
            try {
              // The socket is reopened here if it was never opened or has been closed since.
              ensureSocket();
              // A new buffer is needed for every datagram, because Packet keeps the array that
              // getData() returns. Reusing one buffer would overwrite packets still waiting in the
              // queue.
              DatagramPacket packet = new DatagramPacket(new byte[65536], len);
              m_socket.receive(packet);
              // A timeout only ends this pass, so that m_stop is checked again.
              m_queue.add(new Packet(packet));
            } catch (SocketTimeoutException x) {
            }catch(IOException ex){
              sendMonitorError(ex);
            }
          }
        } catch (Throwable e) {
          // Errors other than IOException, including failing to bind the port, are reported and
          // then end the listener thread.
          sendMonitorError(e);
        }
      }
      
      private void ensureSocket() throws InterruptedException{
        if (m_socket != null && m_socket.isBound() && !m_socket.isClosed()) return;
        
        if (m_socket != null) m_socket.close();

        // Tries to bind up to 10 times, 1 second apart, so a port that is briefly held delays the
        // start by up to about 10 seconds.
        for(int i = 0; i < 10; i++) {
          try {
            m_socket = new DatagramSocket(m_port);
            // With this timeout, receive() returns at least every 10 seconds, so a stop request is
            // seen even when no traffic arrives.
            m_socket.setSoTimeout(10 * 1000);
            return;
          }catch (Throwable t) {
            Thread.sleep(1000);
          }
        }
        
        throw new RuntimeException(m_port + " port is busy, Can't start listener.");
      }
      
      private void sendMonitorError(Throwable e) {
        m_msgSubmitter.sendMessage(null, APPLICATION, GROUP, m_monitorName, "Error in Syslogd monitor: " + e.getMessage(), "warning", null);
      }
    }
    
    @Override
    public void stop() {
      super.stop();
      if (m_socket != null) {
        try {
          // Closing the socket makes a blocked receive() throw at once instead of waiting for the
          // timeout.
          m_socket.close();
        } catch (Throwable t) {}
      }
    }
    
    /**
     * Internal class which contains network event received from network.
     * Contains sender address, buffer with data and received length of data.
     * The fields are public to not have boilerplate code, they don't used for the public instances 
     *
     */
    public static class Packet {
      public  InetAddress m_host;
      public  byte[] m_data;
      public  int    m_len    = 0;
      
      public Packet(DatagramPacket dp) {
        this.m_host = dp.getAddress();
        // getData() returns the whole buffer. Only the first m_len bytes hold the datagram.
        this.m_data = dp.getData();
        this.m_len = dp.getLength();
      }
    }
    
    public static int extractFacility(int code) {
      // PRI equals facility * 8 + severity. For example, <34> gives facility 4 (Auth) and severity
      // 2 (Critical). This mask allows facilities up to 127; values above 23 are rejected later.
      return (code & 0x03F8) >> 3;
    }
    public static int extractPriority(int code) {
      return code & 0x0007;
    }
    
    public class PacketProcessor extends AsyncEventProcessingMonitor<Packet>.EventProcessor {
      public PacketProcessor() {
        super();
      }
      
      @Override
      public void process(Packet dp) {
        try {
          // Only the bytes actually received are decoded.
          String msg = new String(dp.m_data, 0, dp.m_len, "US-ASCII");
          // The first '<' and the first '>' delimit the PRI. A message without them, or with them
          // reversed, is dropped.
          int lb = msg.indexOf('<');
          int rb = msg.indexOf('>');
          if ( lb < 0 || rb <= lb ) {
            return;
          }
          int priCode = 0;
          String priStr = msg.substring(lb+1, rb);;
          try {
            // A PRI that is not numeric stays 0, so the message is treated as Kernel/Emerg and
            // passes the level filter.
            priCode = Integer.parseInt(priStr);
          } catch ( NumberFormatException e ) {}
          int fc = extractFacility(priCode);
          int level = extractPriority(priCode);
          // Lower numbers are more severe. With the default of 4, severities 0 to 4 (Emerg to
          // Warning) are kept.
          if ( level > m_deepestLevel ) {
            return;
          }
          if ( fc < 0 || fc >= facilities.length ) {
            return;
          }
          String fcStr = facilities[fc];
          if (m_acceptFacilitiesPatterns.size() > 0) {
              boolean accept = false;
              for (Pattern p : m_acceptFacilitiesPatterns) {
                    if ( p.matcher(fcStr).matches() ) {
                      accept = true;
                      break;
                    }
              }
              if (! accept){return;}
          }
          // Search on host filter
          String host = dp.m_host.getHostName();
          if (m_acceptHostPatterns.size() > 0) {
            boolean accept = false;
            for (Pattern p : m_acceptHostPatterns)  {
              if ( p.matcher(host).matches() ) {
                accept = true;
                break;
              }
            }
            if (! accept){return;}
          }
          String lev = levels[level];
          // Text patterns are matched against this rewritten form. For example, "<34>disk full"
          // becomes "(Critical)disk full". matches() needs the whole string, so a pattern must
          // also cover the prefix.
          msg = '(' + lev +')' + msg.substring(rb + 1); 
          // Search on text filter
          if (m_acceptTextPatterns.size() > 0) {
            boolean accept = false;
            for (Pattern p : m_acceptTextPatterns)  {
              if ( p.matcher(msg).matches() ) {
                accept = true;
                break;
              }
            }
            if (! accept){return;}
          }
          m_msgSubmitter.sendMessage(host, APPLICATION, GROUP, fcStr, msg, severities[level], null);
        } catch ( UnsupportedEncodingException e) {}
      }
  }

}

/*
 * Represents one remote agent on the server side: its identity, address, approval, mode and flags,
 * plus the work addressed to it. Work reaches the agent through schedule, which starts a thread at
 * once, parks the task in the pending map, or queues a deployment; sendUpdates later drains these
 * over a connection the agent opened. Mode changes through setMode emit online, offline or
 * reassigned events, queue a card-refresh command to all through the events router, and record a
 * status value when it changes. Policy sync runs in two steps: processSyncStatus compares server
 * assignments with the agent's policy list and asks for a file hash, whose result, passed to
 * processCommandResult, completes a sync report with package digests. askAgentDetails reads the
 * agent's self-description during a connection and reconciles ID, enabled state, address and
 * certificate.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.FA;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.IHeartbeatAccess;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.NameValue;
import com.dalsano.AgentInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class is implemented as a agent representative
 *
 */
public class AgentCard extends AbstractAgentCard implements IHeartbeatAccess {
    
    /**
     * Protocol version applied to the output stream at the start of sendUpdates; it is 1 until
     * setProtocolVersion changes it, and being atomic, a connection thread reads the last value
     * set.
     */
    protected AtomicInteger m_protocolUsed=new AtomicInteger(1);
    
    /**
     * Storage for remote requests (commands, pending deployments - anything that
     * communicates to the remote agent)
     */
    public final Map<IRemoteProcessing, Long> m_pending = Collections.synchronizedMap(new LinkedHashMap<IRemoteProcessing,Long>());
    
    /**
     * Filled by requestAgentPolicies from the agent's policy listing, mapping policy name to
     * version; it is cleared and refilled on each listing with result code zero.
     */
    public Map<String, String> m_assignedMonitorPolicies = new ConcurrentHashMap<String,String>(20,0.9f,3);
    /**
     * Same as the monitor map, for lines whose type text starts with "msg".
     */
    public Map<String, String> m_assignedMessagePolicies = new ConcurrentHashMap<String,String>(20,0.9f,3);
    /**
     * Names of listed policies whose status token starts with 'D', each mapped to that token;
     * filled together with the two maps above.
     */
    public Map<String, String> m_disabledPolicies = new ConcurrentHashMap<String,String>(20,0.9f,3);
    
    /**
     * Set only after an old-syntax policy listing succeeds in requestAgentPolicies.
     */
    public long m_lastTimeUpdatedFromAgent = 0;
    /**
     * Deployments in arrival order; sendUpdates peeks at the head and polls it only after it was
     * sent, so a deployment whose send throws stays at the head.
     */
    protected LinkedBlockingQueue<DeployClient> m_queue = new LinkedBlockingQueue<DeployClient>();
    public DeployClient m_deploymentTask = null;
    
    /**
     * Time of last contact from the agent itself; getLastTimeOnline returns the later of this and
     * the server-side time below.
     */
    private long m_lastTimeOnline = 0;
    private long m_lastTimeOnlineFromServer = 0;
    
    /**
     * Created on first call to getAgentInventoryCard.
     */
    private AgentInventoryCard m_InventoryCard = null;
    
    /**
     * Read together with m_approved, so an unapproved agent never counts as allowed to send,
     * whatever this flag holds.
     */
    private final AtomicBoolean m_AgentAllowsToSend = new AtomicBoolean(true);
    private final AtomicBoolean m_AgentAllowsToSendPERF = new AtomicBoolean(true);
    
    //snapshot values
    public String m_lastSpiDirDigest = null;
    /**
     * Report text built by processSpiDigest, or "ERROR: " plus the command output when the hash
     * command failed.
     */
    public String m_lastSyncReport = null;
    /**
     * Names of assigned packages with at least one file missing on the agent or differing from the
     * server copy.
     */
    public List<String> m_binpackagesUnsync = new LinkedList<String>();
    /**
     * This list and the three below are filled by checkAssignedPolicies, read by processSpiDigest,
     * and emptied by clearSyncBuffers.
     */
    public List<String> m_monToUndeploy = new LinkedList<String>();
    public List<String> m_monToDeploy = new LinkedList<String>();
    public List<String> m_msgToUndeploy = new LinkedList<String>();
    public List<String> m_msgToDeploy = new LinkedList<String>();
    
    /**
     * incremental transfer specific
     */
    public WeakHashMap<SEventFwd,String> m_lastMonitorProcessedIDs=new WeakHashMap<SEventFwd,String>();
    /**
     * Keys are held weakly, so an entry goes away once its event object is no longer strongly
     * referenced anywhere else; the map needs no explicit clearing.
     */
    public WeakHashMap<SEventFwd,String> m_lastMessageProcessedIDs=new WeakHashMap<SEventFwd,String>();
    
    /**
     * Starts true so the first connection asks the agent for its details; askAgentDetails and
     * setMode set it again.
     */
    public boolean m_isAgentDetailsNecessary = true;
    
    /** fields introduced to support agents behind NAT */
    public boolean isRemoteActionRunningOnFirewalled = false;
    public String csr = null;
    /** contains time server get last ping from agent */
    private long lastPingFromAgentTimestamp = 0;
    /** contains timestamp of last getagentdetails call time, to not call too often for same agent */
    private long askAgentDetailsLast = 0;
    
    private boolean isIPPPreferred=false;
    
    /**
     * Just for internal purpose - tests, etc...
     * @param ip
     * @return
     */
    public static AgentCard getDummyInstance(String ip) {
        AgentCard ac = new AgentCard(ip);
        ac.m_agentID = UUID.randomUUID().toString();
        return ac;
    }
    
    /**
     * Leaves every field at its default, so the port is 0 and the card counts as external until
     * something sets it.
     */
    public AgentCard() {
    }
    
    public AgentCard(String host, String ip, String label, String description) {
        // Passing null as the ID makes the five-argument constructor generate a random UUID.
        this(null, host, ip, label, description);
    }
    
    public AgentCard(String uuid, String host, String ip, String label, String description) {
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        m_agentID = uuid;
        
        // Port 0 makes the card external (see isExternal), so schedule and addPending drop any
        // work for it.
        m_port = 0;
        
        if(host == null) {
            m_hostname = "";
        } else {
            m_hostname = host;
        }
        if(ip == null) {
            m_hostIP = "";
        } else {
            m_hostIP = ip;
        }
        if(label == null) {
            // An absent label falls back to the host name, which is "" when the host was null too.
            m_label = m_hostname;
        } else {
            m_label = label;
        }
        if(description == null) {
            m_desc = "";
        } else {
            m_desc = description;
        }
        // External cards start with a placeholder OS text and mode 1 set silently, so construction
        // sends no online event and writes no status record.
        m_os = "_External";
        
        setModeSilently(1);
    }
    
    
    AgentCard(String ip) {
        setHost(ip);
        setIP(ip);
        m_desc = "";
        m_label = getAgentHost();
        m_approved = true;
        m_disabled = false;
        m_agentID = UUID.randomUUID().toString();
        m_port = ServerEngine.getInstance().getServerProps().getAgentPort();
        
        int split = ip.lastIndexOf(':');
        boolean validIP = false;
        // First tries to resolve the whole string; on success the resolved address and name
        // replace the input, the label follows the new name, and the port stays the default.
        try {
            InetAddress.getByName(ip);
            validIP = true;
            setIP(InetAddress.getByName(ip).getHostAddress());
            setHostName(InetAddress.getByName(ip).getHostName());
        } catch(UnknownHostException uh) {}
        
        // Only when the whole string fails to resolve and holds a colon is the text after the last
        // colon taken as the port. Example: "db01:5000" gives port 5000 and host "db01";
        // "[2001:db8::1]:7000" gives port 7000 and, once the brackets are stripped, address
        // "2001:db8::1".
        if(split != -1 && !validIP) {
            //2001:0db8:0000:0000:0000:ff00:0042:8329
            //1:2:3:4:5:6:7:8
            try {
                String port = ip.substring(split + 1);
                // A non-numeric port part throws NumberFormatException, which the outer catch
                // swallows, leaving the default port and the raw input as address.
                m_port = Integer.parseInt(port);
                
                String ipWithoutPort = ip.substring(0, split);
                if(ipWithoutPort.startsWith("[") && ipWithoutPort.endsWith("]")) {
                    ipWithoutPort = ipWithoutPort.substring(1, ipWithoutPort.length() - 1);
                }
                //Resolve Host Name - resolving here will solve DNS issues
                String nameResolved = null;
                try {
                    nameResolved = InetAddress.getByName(ipWithoutPort).getHostName();
                } catch(UnknownHostException uhe) {
                    // A failed reverse lookup is only logged at level 6; the stripped input then
                    // serves as both address and host name.
                    RTLogger.print(6, "AgentCard: error resolving hostname for IP: " + ipWithoutPort);
                }
                setIP(ipWithoutPort);
                
                // setHostName also rewrites the label, which still holds the raw input set by
                // getAgentHost earlier.
                setHostName(ipWithoutPort);
                if(nameResolved != null) {
                    setHostName(nameResolved);
                    // Resolves a second time to replace the input with the canonical address form.
                    setIP(InetAddress.getByName(ipWithoutPort).getHostAddress());
                }
                
                
            } catch(Throwable e) {
            }
        }
        
        // A positive port marks a real agent: it starts in mode 3 with "Connecting..." as OS text,
        // and an inventory request is parked in the pending map unless the stored inventory
        // already counts as discovered. Otherwise the card is external, in mode 1, with flag 64
        // cleared.
        if(getAgentPort() > 0) {
            m_os = "Connecting...";
            setModeSilently(3);
            if(getAgentInventoryCard().isDiscovered() == false) {
                triggerInventory();
            }
        } else {
            m_os = "_External";
            setModeSilently(1);
            setSingleFlagOFF(64);
        }
    }
    
    /**
     * Rebuilds a card from stored attributes keyed PORT, HOSTNAME, ID, IP, MODE, DESCRIPTION,
     * LABEL, OS, APPROVED and DISABLED. MODE must be present and numeric; otherwise
     * Integer.parseInt throws NumberFormatException out of the constructor.
     */
    public AgentCard(Map<String, Object> attributes) {
        m_port = ServerEngine.getInstance().getServerProps().getAgentPort();
        
        Object port = attributes.get("PORT");
        // A missing, empty or non-numeric PORT keeps the server's default agent port.
        if(port != null && !port.toString().isEmpty()) {
            try {
                m_port = Integer.parseInt(port+"");                
            } catch(NumberFormatException e) {
            }
        }
        
        
        m_hostname = (String) attributes.get("HOSTNAME");
        m_agentID = (String) attributes.get("ID");
        m_hostIP = (String) attributes.get("IP");
        
        
        // The low four bits of MODE hold the mode and the rest hold flags. Example: MODE 71 is
        // 0x47, giving mode 7 and flags 0x40, which is 64.
        int combinedModeAndFlags = Integer.parseInt(attributes.get("MODE") + "");
        int mode = combinedModeAndFlags & 0x000F;
        m_agentFlags =combinedModeAndFlags & 0xFFF0;
        
        // Stored modes of 7 and above come back as 8 and all others as 0, set silently so loading
        // sends no events.
        if(mode >= 7) {
            setModeSilently(8);
        } else {
            setModeSilently(0);
        }
        
        m_desc = (String) attributes.get("DESCRIPTION");
        if(m_desc == null) {
            m_desc = "";
        }
        
        m_label = (String) attributes.get("LABEL");
        
        if(m_label == null) {
            m_label = "";
        }
        
        // With short labels on, the host name inside the label becomes its short form: label
        // "web01.corp.local prod" becomes "web01 prod", and an empty label becomes just "web01".
        if(ServerEngine.getInstance().getServerProps().isUseAgentShortLabels()){
            String shl = getShortName(m_hostname);
            if(m_label.isEmpty()) {
                m_label = shl;                
            } else {
                m_label = m_label.replace(m_hostname, shl);                
            }
        }
        
        m_os = (String) attributes.get("OS");
        if(m_os == null) {
            m_os = "";
        }
        //mem optimization for the universe
        m_os = m_os.intern();
        
        //for backward compatibility
        Object approvedValue = attributes.get("APPROVED");
        // Records that do not hold a Boolean store APPROVED and DISABLED as numbers where only bit
        // 0 counts: "3" means true, "2" means false, and unparsable text counts as 0. When
        // APPROVED is a Boolean, DISABLED is cast to Boolean as well.
        if (!(approvedValue instanceof Boolean)){
            int apr = 0;
            
            try {
                apr = Integer.parseInt("" + attributes.get("APPROVED"));
            } catch(NumberFormatException e) {
            }
            
            m_approved = (apr & 1) == 1 ? true : false;
            
            apr = 0;
            try {
                apr = Integer.parseInt("" + attributes.get("DISABLED"));
            } catch(NumberFormatException e) {
            }
            // Goes through the overriding setDisabled, which writes a status record when the flag
            // changes.
            setDisabled((apr & 1) == 1 ? true : false);
        } else {
            m_approved = (Boolean) attributes.get("APPROVED");
            setDisabled((Boolean)attributes.get("DISABLED"));
        }
        
        // Parks an inventory request in the pending map when the stored inventory does not count
        // as discovered.
        if(getAgentInventoryCard().isDiscovered() == false) {
            triggerInventory();
        }
        
    }
    
    public boolean isAgentAllowsToSend() {
        return m_approved && m_AgentAllowsToSend.get();
    }
    
    /**
     * compareAndSet from the opposite value sets the flag to isAllow and leaves it untouched when
     * it already holds that value, so either way the flag ends up equal to isAllow.
     */
    public void setAgentAllowToSend(boolean isAllow) {
        m_AgentAllowsToSend.compareAndSet(!isAllow, isAllow);
    }
    
    public boolean isAgentAllowsToSendPERF() {
        return m_approved && m_AgentAllowsToSendPERF.get();
    }
    
    /** @return true if this call changed the flag (false if it already had that value) */
    public boolean setAgentAllowToSendPERF(boolean isAllow) {
        return m_AgentAllowsToSendPERF.compareAndSet(!isAllow,isAllow);
    }
    
    /**
     * With short labels on, both the old full name and its short form in the label are replaced by
     * the new short name; otherwise only the old full name is replaced by the new one. Example:
     * label "web01 prod", old name "web01.a.com", new "web02.a.com" gives "web02 prod".
     */
    void setHostName(String hostname) {
        
        if(ServerEngine.getInstance().getServerProps().isUseAgentShortLabels()){
            String oldShort = getShortName(m_hostname);
            String newShort = getShortName(hostname);
            
            m_label = m_label.replace(m_hostname, newShort);
            m_label = m_label.replace(oldShort, newShort);
        } else {        
            //replace label with new hostname
            m_label = m_label.replace(m_hostname, hostname);
        }
        
        m_hostname = hostname;
        
    }
    
    /**
     * Unlike setHostName, sets the name without touching the label.
     */
    void setHost(String hostname) {
        m_hostname = hostname;
    }
    
    void setIP(String IP) {
        m_hostIP = IP;
    }
    
    
    /**
     * Sets the default mode and the base-class mode directly, bypassing this class's setMode, so
     * no event, broadcast or status record follows.
     */
    public void setModeSilently(int modeStatus) {
        setDefaultMode(modeStatus);
        super.setMode(modeStatus);
    }
    
    /**
     * Guards for the three availability events: each send method sets its own flag and clears the
     * other two, so an event repeats only after a different one was sent in between.
     */
    private boolean offlineSent=false;
    private boolean onlineSent=false;
    private boolean isReassigned=false;
    
    
    
    public synchronized void sendAgentOnline(){
        if(onlineSent){
            return;
        }
        
        // Posted internally on the availability monitor with value 1 and the agent ID in T1.
        SEventFwd sm = SMessage.createMessage(1, 1, m_hostname, "BOOM_SERVER", "BOOM_AGENT", "BOOM Server", "Agent is online");
        sm.setNode(getAgentHost());
        sm.setMonitor("Availability");
        sm.setValue(1);
        sm.setT1(getAgentID());
        ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
        onlineSent=true;
        offlineSent=false;
        isReassigned=false;
    }
    
    
    public synchronized void sendAgentOffline(){
        if(offlineSent){
            return;
        }
        
        // If creating or routing the event throws, the flags stay as they were, so the next call
        // tries again.
        try {
            SEventFwd sm = SMessage.createMessage(5, 1, m_hostname, "BOOM_SERVER", "BOOM_AGENT", "BOOM Server", "Agent is offline");
            sm.setNode(getAgentHost());
            sm.setMonitor("Availability");
            sm.setValue(0);
            sm.setT1(getAgentID());
            ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
            offlineSent = true;
            onlineSent = false;
            isReassigned = false;
        } catch(Exception e) {
        }
    }
    
    public synchronized void sendReassigned(){
        // Same pattern as the offline event, with value 0 and its own guard flag.
        if(isReassigned){
            return;
        }
        try {
            SEventFwd sm = SMessage.createMessage(2, 1, m_hostname, "BOOM_SERVER", "BOOM_AGENT", "BOOM Server", "Agent has been re-assigned to another server!");
            sm.setNode(getAgentHost());
            sm.setMonitor("Availability");
            sm.setValue(0);
            sm.setT1(getAgentID());
            ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
            isReassigned = true;
            offlineSent = false;
            onlineSent = false;
        } catch(Exception e) {
        }
    }
    
    /**
     * Has no guard and always sends, but marks offline as sent so a following sendAgentOffline
     * adds no second event.
     */
    public synchronized void sendAgentCertificateError(String text){
        try {
            SEventFwd sm = SMessage.createMessage(5, 1, m_hostname, "BOOM_SERVER", "BOOM_AGENT", "BOOM Server", text);
            sm.setNode(getAgentHost());
            sm.setMonitor("Availability");
            sm.setValue(0);
            sm.setT1(getAgentID());
            ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
            
            offlineSent=true;
            onlineSent=false;
            isReassigned=false;
        } catch(Exception e) {
        }
    }
    
    /**
     * Last status value written by submitAgentStatusPerf; null until the first successful write.
     */
    public Double m_statusLastStored = null;
    
    /**
     * Column list for status records: each name followed by its type and size inside a comment
     * marker.
     */
    private static final String PERF_FIELDS = "_TIME/*BIGINT|20*/,BOOMAGENTID/*VARCHAR|50*/,HOSTNAME/*VARCHAR|255*/,STATUS/*DOUBLE|0*/";

    /**
     * Status is 1 for an enabled agent, 0.5 when disabled, 0 in modes 3 and 7 unless disabled, and
     * -1 in mode 9. A record is written only when the integer part differs from the last stored
     * value: 0.5 and 0 both truncate to 0, so a switch between them writes nothing, while 1 to 0.5
     * does.
     */
    public synchronized void submitAgentStatusPerf() {
        Double status;
        boolean isDisabled = isDisabled();
        status = (isDisabled ? 0.5 : 1);
        switch(getMode()){
            case 3:
            case 7:
                status = (isDisabled ? 0.5 : 0);
                break;
            case 9:
                status = -1d;
                break;
            default:
                break;
        }
        
        if(m_statusLastStored == null || m_statusLastStored.intValue() != status.intValue()) {
            try {
                String hostname = getAgentHost();
                // Cuts names longer than 254 characters to 255, the size of the HOSTNAME column.
                if(hostname.length() > 254) {
                    hostname = hostname.substring(0, 255);
                }
                
                String PERF_CLASS = "AGENT_STATUS";
                ServerEngine.getInstance().getPerfSubmitter().submitValues(System.currentTimeMillis(), PERF_FIELDS, PERF_CLASS, new String[]{m_agentID, hostname, status.toString()});
                // Updated only after a successful submit; a failure is swallowed and the next call
                // tries again.
                m_statusLastStored = status;
            } catch(Throwable e) {}
        }
    }
    
    @Override
    public void setMode(int modeStatus) {
        boolean sendPerfRecord = false;
        // Only a real change sends events, and any change makes the agent's details requested
        // again.
        if(modeStatus != getMode()) {
            setAgentDetailsNecessary(true);
            // Moving from a default mode of 7 or more to a mode below 7 is refused, returning
            // before the base class is updated, unless the scheduler holds this agent's heartbeat
            // task.
            if(getDefaultMode() >= 7 && modeStatus < 7){
                if(!ServerEngine.getInstance().getScheduler().hasTask(AgentHB.getName(getAgentID()))) {
                    return;
                }
            }
            
            if(RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, m_hostname + " from:" + getMode() + " to:" + modeStatus);
            }
            
            // Modes 1 and 8 send the online event and check the license, 3 and 7 the offline
            // event, 9 the reassigned event; each also queues a GETAGENTCARDS command carrying
            // this card's ID through addPendingToALL. Other modes only change state.
            switch(modeStatus) {
                case 1:
                case 8:
                    sendAgentOnline();
                    sendPerfRecord = true;
                    ServerEngine.getInstance().ensureLicense(this);
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", getID(), null));
                    break;
                case 3:
                case 7:
                    sendAgentOffline();
                    sendPerfRecord = true;
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", getID(), null));
                    break;
                case 9:
                    sendReassigned();
                    sendPerfRecord = true;
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", getID(), null));
                    break;
            }
            
        } else if(getMode() == 7) {
            sendAgentOffline();
            sendPerfRecord = true;
        }
        
        // The base mode is updated before the status record so submitAgentStatusPerf reads the new
        // mode.
        super.setMode(modeStatus);
        if(sendPerfRecord) {
            submitAgentStatusPerf();
        }
    }
    
    @Override
    public boolean pendingUpdates() {
        // Counts only the pending map; deployments are counted separately by pendingDeployments.
        return !m_pending.isEmpty();
    }
    
    public boolean pendingDeployments() {
        return !m_queue.isEmpty();
    }
    
    /**
     * method for ConnectServlet query only
     * @return 
     */
    public boolean isPendingDeployments4Firewalled() {
        // Only firewalled agents receive deployments through sendUpdates, so for any other agent
        // this is false.
        return isFirewalled()? pendingDeployments():false;
    }
    
    /**
     * Reads one batch the agent pushes over an open connection, in fixed order: monitor values,
     * messages, finished alerts, then performance data. Each section is preceded by one byte that
     * is read and discarded and followed by writing byte 84, keeping both sides in step. A runtime
     * error is logged and skips the remaining sections; an I/O error is logged at level 4; nothing
     * reaches the caller.
     */
    @Override
    public void fetchRemoteUpdates(SDataInputStream in, SDataOutputStream out) {
        try {
            // Writes "*" before anything is read from the agent.
            out.writeUTF("*");
            
            
            ReadMonitorValues monitorReader = new ReadMonitorValues();
            ReadMessages messageReader = new ReadMessages();
            
            try {
                
                in.read(); //dummy
                List<SEventFwd> resMon = monitorReader.read(in, this);
                int size = resMon.size();
                // Server.startThread and Server.stopThread bracket the routing, the latter getting
                // the event count and elapsed ms; the finally block runs stopThread even when
                // routing throws.
                Server.startThread();
                long tstart = System.currentTimeMillis();
                try {
                    ServerEngine.getInstance().getEventsRouter().submitNewMessage(resMon, this);
                } finally {
                    Server.stopThread(size, System.currentTimeMillis() - tstart);
                }
                
                out.write(84);
                
                in.read(); //dummy
                List<SEventFwd> resMsg = messageReader.read(in, this);
                int msgSize = resMsg.size();
                Server.startThread();
                tstart = System.currentTimeMillis();
                try {
                    ServerEngine.getInstance().getEventsRouter().submitNewMessage(resMsg, this);
                } finally {
                    Server.stopThread(msgSize, System.currentTimeMillis() - tstart);
                }
                
                out.write(84);
                
                //FA fetching
                in.read(); //dummy
                ReadFAs faReader = new ReadFAs();
                List<FA> resFA = faReader.read(in, this);
                // Finished alerts are handed to the router rather than submitted as events.
                ServerEngine.getInstance().getEventsRouter().setAlertFinished(resFA);
                
                out.write(84);
                
                //Perf fetching
                in.read(); //dummy
                ReadPerf perfReader = new ReadPerf();
                perfReader.readAndSubmit(in, this);
                
                out.write(84);
            } catch(RuntimeException e) {
                RTLogger.print(1, this + " Socket error: " + e.getMessage());
                RTLogger.print(5, "Socket error FRU: ", e);
            }
        } catch(IOException e) {
            RTLogger.print(4, "AC: " + this, e);
        }
    }
    
    /**
     * Delivers queued work over a connection the agent opened: first a snapshot of the pending
     * map, then, for firewalled agents, the deployment queue. Between tasks the server writes 50
     * and needs 51 back to continue; after the last task it writes 51.
     */
    public void sendUpdates(Socket socket, SDataOutputStream out, SDataInputStream in) throws IOException {
        out.setVersion(getProtocolVersion());
        
        Map<IRemoteProcessing, Long> map = null;
        
        // Copying and clearing under the map's lock means tasks added while sending land in the
        // emptied m_pending and wait for the next round instead of being lost.
        synchronized(m_pending) {
            map=new ConcurrentHashMap<IRemoteProcessing, Long>(m_pending);
            m_pending.clear();
        }
        
        Iterator<IRemoteProcessing> it = map.keySet().iterator();
        
        try {
            // The queue head is peeked, not taken, so a deployment leaves the queue only once it
            // has been sent.
            while(it.hasNext() || isPendingDeployments4Firewalled()) {
                IRemoteProcessing task = null;
                if(it.hasNext()) {
                    task = it.next();
                } else {
                    task = m_queue.peek();
                }
                // Reached only when the queue emptied between the loop check and the peek.
                if(task == null){
                    return;
                }
                task.setInputOutput(in, out);
                try {
                    // While set, getLastTimeOnline keeps a firewalled agent's timestamp fresh
                    // during a long send.
                    if(isFirewalled()) {
                        isRemoteActionRunningOnFirewalled = true;
                    }
                    task.sendToFirewalled(socket);
                } finally {
                    isRemoteActionRunningOnFirewalled = false;
                    // Removing through the iterator drops the sent task from the snapshot so only
                    // unsent ones get put back; for a task taken from the queue the iterator has
                    // nothing to remove and the error is swallowed.
                    try {
                        it.remove();
                    } catch(Throwable e) {}
                }
                if(task instanceof DeployClient) {
                    m_queue.poll();
                }
                // A reply other than 51 ends the session and returns the snapshot's unsent tasks
                // to m_pending.
                if(it.hasNext() || isPendingDeployments4Firewalled()) {
                    out.write(50);
                    if(in.read() != 51) {
                        m_pending.putAll(map);
                        return;
                    }
                } else {
                    out.write(51);
                }
            }
        } catch(Throwable e) {
            //exception was thrown - put back tasks
            if (!map.isEmpty()) {
                synchronized(m_pending) {
                    m_pending.putAll(map);
                }
            }
        }
        return;
    }
    
    /**
     * Drops tasks for external cards. Putting a task already present only updates its timestamp; a
     * LinkedHashMap keeps its original position.
     */
    private void addPending(IRemoteProcessing task) {
        if(isExternal()) {
            return;
        }
        
        synchronized(m_pending) {
            m_pending.put(task, System.currentTimeMillis());
        }
    }
    
    public void scheduleTask(RemoteCmdClient cmd) {
        schedule(cmd);
    }
    
    public void scheduleDeployClient(DeployClient dc) {
        schedule(dc);
    }
    
    /**
     * Routes a task by card state: external cards drop it, cards managed by another server fail
     * it, unapproved connecting cards fail deployments and drop commands, deployments are queued,
     * and commands are parked or started.
     */
    private void schedule(IRemoteProcessing task) {
        if(isExternal()) {
            return;
        }
        // A card managed by another server finishes commands with code -812 and fails deployments;
        // neither is kept.
        if(getRelatedServer() != null) {
            if(task instanceof RemoteCmdClient) {
                ((RemoteCmdClient) task).forceFinish("Managed by other server", -812);
            } else if(task instanceof DeployClient) {
                DeployClient dc = (DeployClient) task;
                dc.failedToProcess(new RuntimeException("Managed by other server"));
            }
        } else {
            // An unapproved agent still connecting gets its deployments failed; other tasks are
            // dropped without notice.
            if(!isApproved() && m_os.contains("Connecting...")) {
                if(task instanceof DeployClient) {
                    DeployClient dc = (DeployClient) task;
                    dc.failedToProcess(new RuntimeException("Agent is not yet approved"));
                }
                return;
            }
            
            // Each assignment found for the deployment has its lock raised by 100 before queueing,
            // e.g. lock 0 becomes 100.
            if(task instanceof DeployClient) {
                DeployClient dc = (DeployClient) task;
                List<NameValue<String>> assignments = dc.getAllObjects();
                //enter into Assignment repository new closed locks for agent
                for(NameValue<String> nv : assignments) {
                    Assignment asn = ServerEngine.getInstance().getAssignmentRepository().getAssignment(
                            getAgentID(), nv.getName(), nv.getValue());
                    if(asn != null) {
                        asn.setLock(asn.getLock() + 100);
                    }
                }
                
                m_queue.offer(dc);
            } else {
                // Firewalled agents are reached only when they connect, so commands wait in the
                // pending map; so do commands for agents not in mode 1. Otherwise the command runs
                // on its own thread at once.
                if(isFirewalled()) {
                    RTLogger.print(6, "Agent is firewalled. Task is added to pending queue. %s", m_agentID);
                    addPending(task);
                } else {
                    if(getMode() != 1) {
                        RTLogger.print(4, "Agent online state is not yet confirmed. %s", m_agentID);
                        addPending(task);
                    } else {
                        startTask(task);
                    }
                }
                
            }
        }
    }
    
    /**
     * Starts FIRST pending task
     */
    public void startFirstPendingTask() {
        // Takes the oldest task in insertion order and removes it under the lock so no concurrent
        // drain also picks it up.
        synchronized(m_pending) {
            Iterator<IRemoteProcessing> it = m_pending.keySet().iterator();
            if(it.hasNext()) {
                IRemoteProcessing task = it.next();
                startTask(task);
                
                it.remove();
            }
        }
    }
    
    /**
     * Returns the live synchronized map; per Collections.synchronizedMap, callers iterating it
     * must synchronize on it themselves.
     */
    public Map<IRemoteProcessing, Long> getPendingMap_Unsynchronized() {
        return m_pending;
    }
    
    public LinkedBlockingQueue<DeployClient> getDeploymentQueue() {
        return m_queue;
    }
    
    /**
     * Runs the task on a new thread named "RemoteProcessing", trying to start it up to three times
     * with a 333 ms pause; if all tries fail it returns without error.
     */
    public void startTask(IRemoteProcessing task) {
        Thread tr = new Thread(task, "RemoteProcessing");
        int i = 0;
        while(i < 3) {
            //runs 3 tries
            try {
                tr.start();
                break;
            } catch(Throwable e) {
                i++;
                try {
                    Thread.sleep(333);
                } catch(Throwable e1) {
                }
            }
        }
    }
    
    /**
     * Online agents only: refreshes the policy maps from the agent, blocking up to the wait in
     * requestAgentPolicies, and returns the live monitor map. Offline raises a checked Exception,
     * and requestAgentPolicies itself can throw a RuntimeException.
     */
    public Map<String, String> getDeployedMonitorPolicies() throws Exception {
        if(isOnline()) {            
            requestAgentPolicies();
            return m_assignedMonitorPolicies;
        } else {
            throw new Exception("Agent is offline");
        }
    }

    /**
     * Blocks while polling every 10 ms until the listing command is ready or (heartbeat interval +
     * 2) seconds pass, e.g. 62 000 ms for a 60-second interval. Result code zero clears and
     * refills the three maps; any other code clears them and throws.
     */
    private void requestAgentPolicies() {
        RemoteCmdClient policiesCmd = new RemoteCmdClient('A', this, "BOOM_AGENT POLICIES", 20);
        scheduleTask(policiesCmd);
        long startPolicies = System.currentTimeMillis();
        long hbMsPolicies = 1000L * (ServerProperties.getHB_Interval() + 2);
        while(!policiesCmd.isReady() && ((System.currentTimeMillis() - startPolicies) < hbMsPolicies)) {
            try {
                Thread.sleep(10);
            } catch(Throwable e) {}
        }

        boolean isNewSyntax = false;
        if (policiesCmd.getResult().resultCode == 0){
            m_assignedMonitorPolicies.clear();
            m_assignedMessagePolicies.clear();
            m_disabledPolicies.clear();

            // Matches a status token (three characters then at least one non-space), a name, a
            // version of digits and dots in parentheses, and the rest. Example: "Dx01 web check
            // (2.1) msg" gives status "Dx01", name "web check", version "2.1" into the message
            // map, and the leading D also records it as disabled.
            Pattern linePattern = Pattern.compile("\\s*(...\\S+)\\s+(.*)\\s+\\(([\\d\\.]+)\\)(.*)");
            Matcher lineMatcher;
            String status, name, ver, typeAndOther, typeTrimmed;
            String[] lines = policiesCmd.getMessage().split("\r*\n");
            for (String line: lines) {
                lineMatcher = linePattern.matcher(line);
                if (lineMatcher.matches()){
                    status = lineMatcher.group(1);
                    name = lineMatcher.group(2);
                    ver = lineMatcher.group(3);
                    typeAndOther = lineMatcher.group(4);
                    if (typeAndOther != null){
                        typeTrimmed = typeAndOther.trim();
                        if (typeTrimmed.startsWith("mon")){
                            m_assignedMonitorPolicies.put(name, ver);
                            isNewSyntax = true;
                        } else if (typeTrimmed.startsWith("msg")){
                            m_assignedMessagePolicies.put(name, ver);
                            isNewSyntax = true;
                        }
                    }
                    if (status.charAt(0) == 'D'){
                        m_disabledPolicies.put(name, status);
                    }
                }
            }
            
            // When no line carried a mon or msg type the listing counts as old syntax: a 'P'
            // command is sent and awaited the same way, a nonzero result throws, and success
            // records the update time.
            if(!isNewSyntax){
                policiesCmd = new RemoteCmdClient('P', this, "will not be used", 0);
                scheduleTask(policiesCmd);
                long start = System.currentTimeMillis();
                long hbMs = (ServerProperties.getHB_Interval() + 2) * 1000L;

                while((!policiesCmd.isReady()) && ((System.currentTimeMillis() - start) < hbMs)) {
                    try {
                        Thread.sleep(10);
                    } catch(Throwable e) {
                    }
                }

                if(policiesCmd.getResult().resultCode != 0) {
                    throw new RuntimeException("Agent is offline");
                }
                m_lastTimeUpdatedFromAgent = System.currentTimeMillis();
            }
        } else {
            m_assignedMonitorPolicies.clear();
            m_assignedMessagePolicies.clear();
            m_disabledPolicies.clear();
            
            throw new RuntimeException("Agent is offline");
        }
    }
    
    /**
     * Returns the live map without refreshing it; checkAssignedPolicies reads it right after
     * getDeployedMonitorPolicies refreshed both maps.
     */
    public Map<String, String> getDeployedMessagePolicies() {
        return m_assignedMessagePolicies;
    }
    
    public Map<String, String> getDisabledPolicies() {
        return m_disabledPolicies;
    }

    @Override
    public boolean setDisabled(boolean disable) {
        // Writes a status record only on an actual change; the returned flag tells callers whether
        // to save the card.
        boolean changed = super.setDisabled(disable);
        if(changed) {
            submitAgentStatusPerf();
        }
        return changed;
    }
    
    public void sendDisableAgent() {
        // schedule drops commands for external cards, so for those the disabled flag is changed
        // locally instead.
        schedule(new RemoteCmdClient('C', this, DISABLE,0));
        if(isExternal()) {
            setDisabled(true);
        }
    }
    
    public void sendEnableAgent() {
        schedule(new RemoteCmdClient('C', this, ENABLE, 0));
        if(isExternal()) {
            setDisabled(false);
        }
    }
    
    /**
     * Sent from askAgentDetails when the agent reports an ID that no stored card holds, so the
     * agent adopts this card's ID.
     */
    public void sendAgentID() {
        schedule(new RemoteCmdClient('C', this, "SETID=" + m_agentID, 0));
    }
    
    /**
     * Clears the previous sync lists, computes deploy and undeploy lists (blocking on the agent),
     * then schedules the hash command. Its result comes back through processCommandResult to
     * processSpiDigest. Throws if the agent is offline.
     */
    public RemoteCmdClient processSyncStatus() throws Exception {
        clearSyncBuffers();
        checkAssignedPolicies();
        
        RemoteCmdClient rcc = new RemoteCmdClient('C', this, "GETHASH=spi", 0);
        schedule(rcc);
        
        return rcc;
    }

    /**
     * Builds a server-side map from direct and node-group assignments, ignoring any whose policy
     * is not found. Each agent policy absent there goes to undeploy, one with another version to
     * deploy; leftovers are deployed too. Example: server {cpu mon 2, log msg 1}, agent monitors
     * {cpu 1, old 1} give monToDeploy cpu, monToUndeploy old, msgToDeploy log.
     */
    protected void checkAssignedPolicies() throws Exception {
        Map<Assignment, Object> asns = ServerEngine.getInstance().getAssignmentRepository().getAssignments(m_agentID);
        asns.putAll(ServerEngine.getInstance().getAssignmentRepository().getAssignmentsByNodeGroups(m_agentID));       
        
        Map<String, String> policyOnly = new HashMap<String, String>();
        String policyKey;
        AbstractPolicy policy=null;
        for(Assignment assignment : asns.keySet()) {
            policy=null;
            if (assignment.getType().equals("mon")){
                policy=ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy(assignment.getName());
            } else if (assignment.getType().equals("msg")) {
                policy=ServerEngine.getInstance().getPolicyRepository().getMessagePolicy(assignment.getName());
            }

            if (policy != null){
                // The key carries the type so a monitor and a message policy of the same name stay
                // apart.
                policyKey = assignment.getName() + "|" + assignment.getType();
                policyOnly.put(policyKey, policy.getVersion());
            }
        }

        //fetching policies from agent
        Map<String, String> monpol = getDeployedMonitorPolicies();
        String polName, ver;
        Iterator<Map.Entry<String, String>> it = monpol.entrySet().iterator();
        Map.Entry<String, String> entry;
        String monSuff = "|mon";
        while (it.hasNext()) {
            entry = it.next();
            polName = entry.getKey();
            policyKey = polName + monSuff;
            ver = entry.getValue();
            String srvVer = policyOnly.get(policyKey);
            if (srvVer == null){
                m_monToUndeploy.add(polName);
            } else if(!srvVer.equals(ver)) {
                m_monToDeploy.add(polName);
            }
            // Removing matched entries leaves only policies the agent lacks entirely.
            policyOnly.remove(policyKey);
        }
        
        String msgSuff = "|msg";
        Map<String, String> msgpol = getDeployedMessagePolicies();
        it = msgpol.entrySet().iterator();
        while (it.hasNext()) {
            entry = it.next();
            polName = entry.getKey();
            policyKey = polName + msgSuff;
            ver = entry.getValue();
            String srvVer = policyOnly.get(policyKey);
            if (srvVer == null){
                m_msgToUndeploy.add(polName);
            } else if(!srvVer.equals(ver)) {
                m_msgToDeploy.add(polName);
            }
            policyOnly.remove(policyKey);                
        }        
        
        //what is left in map should be added to deployment queue
        for (String pname: policyOnly.keySet()){
            if(pname.endsWith(monSuff)){
                // Strips the type suffix so the list holds plain policy names.
                pname = pname.replace(monSuff, "");
                m_monToDeploy.add(pname);
            } else if(pname.endsWith(msgSuff)){
                pname = pname.replace(msgSuff, "");
                m_msgToDeploy.add(pname);
            }
        }        
    }
    
    /**
     * Run before each sync so lists from a previous run do not carry over into the new report.
     */
    public void clearSyncBuffers(){
        m_lastSpiDirDigest = null;
        m_lastSyncReport = null;
        m_binpackagesUnsync.clear();
        m_monToDeploy.clear();
        m_msgToDeploy.clear();
        m_monToUndeploy.clear();
        m_msgToUndeploy.clear();        
    }
    
    /**
     * Works in three stages: syncing the enabled state, applying TLS port changes, and handling
     * the hash result.
     */
    public void processCommandResult(String cmd, ExecResult er) {
        //0. pre processing:
        switch (cmd){
            case BOOM_AGENT_ENABLE_AGENT:
            case ENABLE:
                // A successful enable that actually changes the flag saves the card
                // asynchronously; a failure or no change only makes details requested again.
                if(er.resultCode == 0 && setDisabled(false)) {
                    //disabled status changed
                    saveAndNotifySingleAgentChange();
                } else {
                    setAgentDetailsNecessary(true);
                }
                break;
            case BOOM_AGENT_DISABLE_AGENT:
            case DISABLE:
                if(er.resultCode == 0 && setDisabled(true)) {
                    //disabled status changed
                    saveAndNotifySingleAgentChange();
                } else {
                    setAgentDetailsNecessary(true);
                }
                break;
            case BOOM_AGENT_STATUS:
                // Reads "Enabled: true" or "Enabled: false" from the status output. The early
                // return when disabling changes nothing skips later stages, which cannot match
                // this command anyway.
                if (er.resultCode == 0) {
                    if (er.getOutput().contains("Enabled: true")) {
                        if (setDisabled(false)) {
                            saveAndNotifySingleAgentChange();
                        }
                    } else if (er.getOutput().contains("Enabled: false")) {
                        if (!setDisabled(true)) {
                            return;
                        }
                        saveAndNotifySingleAgentChange();
                    }
                }
                break;
            default:
                // Other enable or disable variants matched by the pattern only make details
                // requested again.
                if(Pattern.matches("\\s*BOOM_AGENT\\s+\\w+ABLE_AGENT\\s*", cmd)){
                  setAgentDetailsNecessary(true);
                }
                break;
        }                
        
        // TLS changes apply only to successful commands on agents in a mode below 7.
        if (er.resultCode == 0 && getMode() < 7) {
            if (cmd.startsWith(BOOM_AGENT_ENABLE_TLS)){
                // Processing the TLS-ON command
                try {
                    // The port is the run of trailing digits, so a command ending in " 8443" gives
                    // 8443. Flag 64 is set and the heartbeat task is replaced with delay 0 so it
                    // picks up the new port.
                    Pattern portNumberInCmd = Pattern.compile(".*?(\\d+)\\s*$");
                    Matcher portMatcher = portNumberInCmd.matcher(cmd);
                    if (portMatcher.matches()) {
                        int port = Integer.parseInt(portMatcher.group(1));
                        setAgentPort(port);
                        setSingleFlagON(64);
                        
                        ServerEngine.getInstance().getScheduler().removeTask(AgentHB.getName(getAgentID()));
                        ServerEngine.getInstance().getScheduler().addTask(new AgentHB(this), 0L);
                        saveAndNotifySingleAgentChange();

                        RTLogger.print(2, "Processing TLS-ON: AgentCard port changed to "+getAgentPort()+" for "+getAgentID());
                    }
                } catch (Exception e) {
                    RTLogger.print(3, "Processing TLS-ON: AgentCard remains unchanged. Error parsing port number from command: "+cmd, e);
                }
            } else if(cmd.startsWith(BOOM_AGENT_DISABLE_TLS)) {
                try {
                    String agtportmarker = "AgentPort=";
                    // The port is the text after "AgentPort=" to the end of the output, trimmed:
                    // "AgentPort=5000\n" gives 5000. Without the marker only flag 64 is cleared
                    // and an event asks to check the port.
                    int index = er.getOutput().indexOf(agtportmarker);
                    if (index != -1) {
                        String portStr = er.getOutput().substring(index + agtportmarker.length()).trim();
                        int port = Integer.parseInt(portStr);
                        setAgentPort(port);
                        setSingleFlagOFF(64);

                        ServerEngine.getInstance().getScheduler().removeTask(AgentHB.getName(getAgentID()));
                        ServerEngine.getInstance().getScheduler().addTask(new AgentHB(this), 0L);
                        ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(this);
                        
                        RTLogger.print(2, "Processing TLS-ON: AgentCard port changed to "+getAgentPort()+" for "+getAgentID());
                    } else {
                        // clear TLS flag
                        setSingleFlagOFF(64);
                        ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(this);
                        String msgTrigger = "Agent TLS is deactivated. Please adjust Agent Port in the configuration if necessary.";
                        final SEventFwd sm = SMessage.createMessage(2, 0, m_hostname, "BOOM_SERVER","BOOM_AGENT",
                                "BOOM Server", msgTrigger);
                        sm.setNode(getAgentHost());
                        sm.setT1(getAgentID());
                        ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
                    }
                } catch (Exception e) {
                    RTLogger.print(3, "Processing TLS-OFF: failed. "+cmd, e);
                }
            }
        }
            
        //1. regular processing
        switch (cmd){
            // The hash result completes the sync report started by processSyncStatus.
            case "GETHASH=spi":
                processSpiDigest(er);
                break;
        }       
        
    }
    
    /**
     * Builds the sync report: a [U] line per policy to undeploy, a [D] line per policy to deploy,
     * their counts, then for each package assignment a comparison of server file digests with the
     * agent's. An error in one package is written into the report and the others still run.
     */
    private void processSpiDigest(ExecResult er) {
        if(er.resultCode == 0) {
            m_lastSpiDirDigest = er.getOutput();
            HashMap<String, String> agentSide = FileSyncUtils.parseDigest(m_lastSpiDirDigest);
            
            StringBuilder sb = new StringBuilder();
            
            for(String pname : m_monToUndeploy) {
                sb.append("#[U]").append(pname).append(" mon\n");
            }
            
            for(String pname : m_msgToUndeploy) {
                sb.append("#[U]").append(pname).append(" msg\n");
            }
            
            for(String pname : m_monToDeploy) {
                sb.append("#[D]").append(pname).append(" mon\n");
            }
            
            for(String pname : m_msgToDeploy) {
                sb.append("#[D]").append(pname).append(" msg\n");
            }
            
            sb.append("Policies to undeploy: ").append(m_msgToUndeploy.size() + m_monToUndeploy.size()).append('\n');
            sb.append("Policies to deploy: ").append(m_msgToDeploy.size() + m_monToDeploy.size()).append('\n');
            
            Map<Assignment, Object> allAssignments = ServerEngine.getInstance().getAssignmentRepository().getAssignments(m_agentID);
            for(Assignment assignment : allAssignments.keySet()) {
                if("pkg".equals(assignment.getType())) {
                    String binPkg = assignment.getName();
                    
                    sb.append("#Package: \"").append(binPkg).append("\"\n");

                    File packages = ServerEngine.getInstance().getBinariesRepository().getPackageDirectory();
                    try {
                        int okfiles = 0;
                        int agentMissed = 0;
                        int agentHasDifferentVersion = 0;
                        File pkgdir = new File(packages, binPkg);
                        // Example: server files a, b, c; agent a same, b different, c missing
                        // gives two [D] lines, one ok file, and the package listed as unsynced.
                        Map<String, byte[]> digestMap = FileSyncUtils.getDigestMap(pkgdir);
                        Map<String, String> serverSidePkg = FileSyncUtils.formatDigestMap(digestMap);
                        String agentDigestSingle;
                        for (Map.Entry<String, String> entry: serverSidePkg.entrySet()){
                            
                            agentDigestSingle = agentSide.get(entry.getKey());
                            if (agentDigestSingle == null){
                                sb.append("#[D]").append(entry.getKey()).append('\n');
                                agentMissed++;
                            } else if (agentDigestSingle.equals(entry.getValue())){
                                okfiles++;
                            } else {
                                sb.append("#[D]").append(entry.getKey()).append('\n');
                                agentHasDifferentVersion++;
                            }
                        }
                        
                        int notOK = agentMissed + agentHasDifferentVersion;
                        if (notOK>0){
                            m_binpackagesUnsync.add(binPkg);
                        }
                    } catch(Throwable e) {
                        sb.append("# error: ").append(e.getMessage()).append('\n');
                    }
                }
            }
            sb.append("Packages to deploy: ").append(m_binpackagesUnsync.size()).append('\n');
            
            m_lastSyncReport = sb.toString();
        } else {
            // On failure the report holds only the error text; the deploy lists from
            // checkAssignedPolicies remain.
            m_lastSyncReport = "ERROR: " + er.getOutput();
        }
    }

    /**
     * Returns last time agent was physically pinged
     * @return - ms
     */
    public long getLastTimeOnline() {
        // did we lost ping from firewalled agent?
        long delta = System.currentTimeMillis() - m_lastTimeOnline;
        // While a send to a firewalled agent runs, a timestamp older than the expiration is
        // refreshed so a long transfer does not make the agent look lost.
        if (isRemoteActionRunningOnFirewalled && delta > FIREWALLED_AGENT_PING_EXPIRATION) {
            setLastTimeOnlineSilently(System.currentTimeMillis());
        }

        // The later of agent-side and server-side contact counts.
        return Math.max(m_lastTimeOnline, m_lastTimeOnlineFromServer);
    }
    
    public long getLastTimeOnlineFromServer() {
        return m_lastTimeOnlineFromServer;
    }
    
    public void setLastTimeOnlineFromServer(long time) {
        m_lastTimeOnlineFromServer = time;
    }
    
    public void setLastTimeOnline() {
        setLastTimeOnlineSilently(System.currentTimeMillis());
        // Contact from an agent in mode 7 or above moves it to 8 through setMode, which sends the
        // online event.
        if(getMode() >= 7) {
            setMode(8);
        }
    }
    
    /**
     * Unlike setLastTimeOnline, never changes the mode.
     */
    public void setLastTimeOnlineSilently(long time) {
        m_lastTimeOnline = time;
    }
    
    public void setLastIndiTime(long milliseconds) {
        // Only external cards take this time as their last contact.
        if(isExternal()) {
            setLastTimeOnlineSilently(milliseconds);
        }
    }
    
    /**
     * I just need to have simple predicate whether AC is eligible for TaskSubmitter to schedule checks
     *
     * @return
     */
    @Override
    public boolean needsToBeChecked() {
        // Cards managed by another server are never checked here; others are once the last contact
        // is older than the expiration.
        if(getRelatedServer() != null) {
            return false;
        }
        
        long delta = System.currentTimeMillis() - getLastTimeOnline();
        return delta > AbstractAgentCard.FIREWALLED_AGENT_PING_EXPIRATION;
    }
    /**
     * Returns true when no ping from server received and also no ping from agent received
     *
     * @return
     */
    public boolean needsToBeCheckedFromServer() {
        if(getRelatedServer() != null) {
            return false;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Either an expired server ping or an agent ping older than the expiration alone makes the
        // card due.
        final boolean pingExpired = currentTimeMillis - getLastTimeOnlineFromServer() > AbstractAgentCard.FIREWALLED_AGENT_PING_EXPIRATION;
        boolean agentCanCommunicateToServer = currentTimeMillis - getLastPingFromAgentTimestamp() < AbstractAgentCard.FIREWALLED_AGENT_PING_EXPIRATION;
        return pingExpired || !agentCanCommunicateToServer;
    }
    
    /**
     * lazily initialized/loaded
     *
     * @return
     */
    public AgentInventoryCard getAgentInventoryCard() {
        // Created once; its stored data is loaded from srv/inventory only for cards with a
        // positive port.
        if(m_InventoryCard == null) {
            m_InventoryCard = new AgentInventoryCard(getAgentID());            
            if(getAgentPort() > 0) {
                m_InventoryCard.loadSDIS(new File("srv/inventory"));
            }
        }
        return m_InventoryCard;
    }
    
    public void triggerInventory() {
        // Parked in the pending map rather than scheduled, so no thread starts now; it runs when
        // the pending tasks are drained or started. For external cards addPending drops it.
        RemoteInventoryAction rcc = new RemoteInventoryAction('A', this, "BOOM_AGENT GET_DETAILS", 300);
        addPending(rcc);
    }
    
    public boolean isLocalAgent() {
        if(getRelatedServer() != null) {
            return false;
        }
        // A card counts as local when no other server manages it and its OS text lacks "(BS:"; a
        // null OS also counts as local.
        if (m_os == null || !m_os.contains("(BS:")){
            return true;
        }
        return false;
    }
    
    /**
     * Well it happens that agents comparison gives an incorrect result if they are not in the storage.
     * So we need to check whether this is agent on other server or it is external agent (logs scraper, hijacker, etc...)
     *
     * @return
     */
    public boolean isExternal() {
        //m_port is 0 only for agent directly created in memory as external
        
        return m_port == 0;
    }
    
    public boolean isIoTHub() {
        return m_port == -1;
    }
    
    /**
     * Private pattern for IPv4 Strings
     */
    private static final Pattern IP4PATTERN = Pattern.compile("[\\d]+\\.[\\d]+\\.[\\d]+\\.[\\d]+");
    /**
     * Any string holding a colon matches, so "db01:5000" is returned whole just like an IPv6
     * address.
     */
    private static final Pattern IP6PATTERN = Pattern.compile(".*:.*");
    
    /**
     * IPv4 and colon-holding names come back unchanged; otherwise the text before the first dot is
     * returned, e.g. "web01.corp.local" gives "web01", and a name without dots comes back whole.
     */
    public static String getShortName(String hostname) {
        Matcher matcher;

        matcher = IP4PATTERN.matcher(hostname);
        if(matcher.matches()) {
            return hostname;
        }
        matcher = IP6PATTERN.matcher(hostname);
        if(matcher.matches()) {
            return hostname;
        }

        int ch = hostname.indexOf('.');
        if(ch == -1) {
            return hostname;
        }
    
        return hostname.substring(0, ch);
    }
    
    public int getProtocolVersion(){
        return m_protocolUsed.get();
    }
    
    public void setProtocolVersion(int version){
        m_protocolUsed.set(version);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(m_label).append(" (").append(m_hostIP).append(") ").append(m_agentID);
        if(getAgentPort() == 0) {
            sb.append(" (virt)");
        }
        
        return sb.toString();
    }
    
    public boolean cancelDeployClient(DeployClient dc) {
        // cancel runs even when the deployment was not queued; the result tells whether it was
        // still waiting.
        boolean removed = m_queue.remove(dc);
        dc.cancel();
        return removed;
    }
    
    public String toStringExt() {
        return getStringExt(getAgentIP(), getAgentID(), getAgentHost(), getOSName(), getAgentPort(), getAgentFlags());
    }
    
    public static String getStringExt(String ip, String id, String hostname, String os, int port, int flags) {
        // Six newline-ended lines; askAgentDetails compares the stored form with the reported one
        // to detect changed details.
        return id + "\n" + ip + "\n" + hostname + "\n" + os + "\n" + port + "\n" + flags + "\n";
    }

    public boolean isAgentDetailsNeeded() {
        // True while the flag is set or more than 30 s passed since the last ask, e.g. 31 s ago.
        return m_isAgentDetailsNecessary || (System.currentTimeMillis() - askAgentDetailsLast) > 30000;
    }
    
    public void askAgentDetails(SDataOutputStream out, SDataInputStream in, String remoteIP, String connectedVia) throws IOException, NullAgentID {
        // Requests the agent's details by writing 55, then reads the ID, OS and host string in
        // that order.
        out.write(55);
        String agentID;
        try {
            agentID = in.readUTF();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(agentID==null){
            throw new NullAgentID();
        }
        
        // An ID starting with "!" marks the agent as reassigned (mode 9) and nothing more is read.
        if(agentID.startsWith("!")){
            setMode(9);
            return;
        }
        
        // The host string may carry ":port" and a JSON block, which getAgentInfo splits apart.
        String os = in.readUTF();
        String hostname = in.readUTF();
        
        AgentInfo agtInfo = getAgentInfo(hostname);
        // Without an enabled state from the agent, a status command is scheduled; its output is
        // handled in processCommandResult.
        if(agtInfo.enabled == null) {
            // No enabled-status transmitted from Agent
            schedule(new RemoteCmdClient('A', this, BOOM_AGENT_STATUS, 10));
        }
        
        // A connection made through the card's host name keeps that name; an agent reporting
        // "localhost" gets the remote IP as name.
        if(connectedVia != null && connectedVia.equals(getAgentHost())) {
            // can have multiple IPs
            agtInfo.setHostname(getAgentHost());
        } else if("localhost".equals(agtInfo.getHostname())) {
            // the agent has no DNS name - we'll use the IP we have for him
            agtInfo.setHostname(remoteIP);
        }
        
        agtInfo.setOs(os);
        agtInfo.setId(agentID);
        agtInfo.setRemoteIP(remoteIP);
      
        RTLogger.print(5, "  AgtInfo %s", agtInfo);

        boolean sendID = false;
        // A different ID held by an online card is a conflict and throws IOException; one held by
        // an offline card is left alone; an unknown ID gets this card's ID sent back.
        if(!agentID.equals(getAgentID())) {
            // AgentID changed, check for conflict
            AgentCard probablyConflictAC = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
            if(probablyConflictAC != null) {
                if(probablyConflictAC.isOnline()) {
                    throw new IOException("ACID " + agentID + " got reached by another ACID: " + getAgentID());
                }
            } else {
                sendID = true;
            }
        } else if(agtInfo.enabled!=null){
            if(setDisabled(!agtInfo.enabled)) {
                saveAndNotifySingleAgentChange();
            }
        }

        // When the stored six-line description differs from the reported one, the reported info
        // goes to addPendingIP; skipped when the ID is about to be sent.
        if(!sendID && !toStringExt().equals(getStringExt(remoteIP, agentID, agtInfo.getHostname(), agtInfo.getOs(), agtInfo.getPort(), agtInfo.isTLS()? 64 : 0))) {
            ServerEngine.getInstance().getAgentRepository().addPendingIP(agtInfo);
        }
        
        if(agtInfo.certificate != null) {
            ServerEngine.getInstance().getAgentCertificates().processAgentCSR(this, agtInfo.certificate);
        }
        if(sendID) {
            sendAgentID();
        }
        // Keeps asking on later connections while the agent reports TLS capability, or TLS on a
        // port other than the card's; otherwise the next ask waits 30 s.
        setAgentDetailsNecessary(agtInfo.isTLSCapable() || (agtInfo.isTLS() && agtInfo.getPort()!=getAgentPort()));
        askAgentDetailsLast = System.currentTimeMillis();
    }

    private void saveAndNotifySingleAgentChange() {
        // Saves on the server thread pool so the caller does not wait; failures are only logged at
        // level 5.
        ServerThreadPool.getInstance().submit(()->{
            try {
                ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(AgentCard.this);                    
            } catch(Exception e) {
                RTLogger.print(5, "", e);
            }
        });
    }
    
    /**
     * Splits "host[:port][{json}]". Example with lowercase on: "Web01:7000{...}" gives host
     * "web01", port 7000, and the other fields from the JSON. Bad JSON is logged and yields empty
     * info; no colon or a bad port leaves the server's default port.
     */
    public static AgentInfo getAgentInfo(String extendedInfo) {
        int braceIndex = extendedInfo.indexOf('{');
        String hostnameAndPort = extendedInfo;
        AgentInfo agtInfo;
        if(braceIndex != -1) {
            String extInfo = extendedInfo.substring(braceIndex);
            hostnameAndPort = extendedInfo.substring(0, braceIndex);
            try {
                GsonBuilder gb = new GsonBuilder();
                Gson gs = gb.create();
                
                agtInfo = gs.fromJson(extInfo, com.dalsano.AgentInfo.class);
            } catch(JsonSyntaxException e) {
                RTLogger.print(4, "error parsing extended agent info: " + extInfo, e);
                agtInfo = new AgentInfo(null, null, null, null);
            }
        } else {
            agtInfo = new AgentInfo(null, null, null, null);
        }
        
        if(ServerEngine.getInstance().getServerProps().isUseHostLowercase()){
            hostnameAndPort = hostnameAndPort.toLowerCase();
        }
        
        String host = hostnameAndPort;
        
        int portNumber = ServerEngine.getInstance().getServerProps().getAgentPort();
        
        int split = host.lastIndexOf(':');
        if(split != -1) {
            host = hostnameAndPort.substring(0, split);
            String port = hostnameAndPort.substring(split + 1);
            try {
                portNumber = Integer.parseInt(port);
            } catch(Exception e) {
            }
        }
        
        agtInfo.setHostname(host);
        agtInfo.setPort(portNumber);
        return agtInfo;
    }

    public void setAgentDetailsNecessary(boolean isNecessary) {
        m_isAgentDetailsNecessary = isNecessary;
    }

    public void setLastPingFromAgentTimestamp(long lastPingFromAgentTimestamp) {
        this.lastPingFromAgentTimestamp = lastPingFromAgentTimestamp;
    }

    public long getLastPingFromAgentTimestamp() {
        return lastPingFromAgentTimestamp;
    }

    public boolean isIPPPreferred() {
        return isIPPPreferred;
    }

    public void setIPPPreferred(boolean IPPPreferred) {
        isIPPPreferred = IPPPreferred;
    }
    
    /**
     * Command texts compared in processCommandResult; the bare and prefixed enable and disable
     * forms are handled alike.
     */
    public static final String BOOM_AGENT_ENABLE_AGENT="BOOM_AGENT ENABLE_AGENT";
    public static final String ENABLE="ENABLE";
    public static final String BOOM_AGENT_DISABLE_AGENT="BOOM_AGENT DISABLE_AGENT";
    public static final String DISABLE="DISABLE";
    public static final String BOOM_AGENT_ENABLE_TLS="BOOM_AGENT ENABLE_AGENT_TLS";
    public static final String BOOM_AGENT_DISABLE_TLS="BOOM_AGENT DISABLE_AGENT_TLS";
    public static final String BOOM_AGENT_STATUS = "BOOM_AGENT STATUS";
    
}

/*
 * Holds the descriptive state of one agent (ID, host, IP, port, label, OS, approval and disabled
 * status) plus a mode value whose low four bits are the mode and whose upper bits are transport
 * and outage flags. read and send exchange the card in one fixed field order, so the two must
 * change together. The first int they exchange packs mode and flags, and host and port travel as
 * one "host:port" string. Equality and hashing follow the agent ID once it is set, and plain
 * object identity before that. Static helpers split pipe-separated host and IP values into ordered
 * sets.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class defines an information card for the Agents.
 * 
 */
public abstract class AbstractAgentCard implements IODataStream,IID {
		
	//*** Agent:mode combined with flags
	public static final int FLAG_MASK_FFF0				= 0xFFF0;                	
	
	/**
	 * Mode values live in bits 0-3, so they range 0-15, and flags start at bit 4, so OR-ing the
	 * two never collides; mode 3 with FLAG_HTTP gives 0x0023.
	 */
	public static final int MODE_MASK_000F				= 0x000F;
	
	public static final int FLAG_OUTAGE		            = 0x0010;
					
	public static final int FLAG_HTTP	                = 1 << 5; // 0x0020;           	
	
	public static final int FLAG_TLS	                = 1 << 6; // 0x0040;
	
	public static final int FLAG_HTTPS	                = 1 << 7; // 0x0080;
	
	public static final int FLAG_WS	                    = 1 << 8; // 0x0100;
	
	public static final int FLAG_WSS	                = 1 << 9; // 0x0200;
		
	public static final int FLAG_NONE	                = 0x0000;
	//***
	
	public static final String GETHASH_SPI_DIR			= "GETHASH=spi";
	
	/** Ping expiration for firewalled agents **/
	public static int FIREWALLED_AGENT_PING_EXPIRATION = 60000;
	
	public static final String CONNECTING = 			"Connecting...";
	public static final String CSR_PENDING = 			"CSR pending...";
	
	public static final String PORT = "PORT";
	public static final String LABEL = "LABEL";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String MODE = "MODE";
	public static final String IP = "IP";
	public static final String ID = "ID";
	public static final String HOSTNAME = "HOSTNAME";	
	public static final String OS = "OS";
	public static final String APPROVED = "APPROVED";
	public static final String DISABLED = "DISABLED";

	//*** Common fields
	protected String m_hostname = null;
	protected String m_hostIP = null;
	protected String m_agentID = null;
	protected String m_desc = "";
	protected String m_label = null;
	protected String m_os = CONNECTING;
	protected String m_server = null;
	
	/**
	 * Only the mode is held atomically; the other fields are plain and carry no such guarantee.
	 */
	protected AtomicInteger mode = new AtomicInteger(0);
	
	protected int m_agentFlags = FLAG_NONE;
	protected int default_mode = 0;
			
	protected boolean m_approved = true;
	protected boolean m_disabled = false;
	protected int m_port = BM.AGENT_PORT;
	//***	
		
	public int getMode(){
		return mode.get();
	}
	
	/**
	 * Any mode other than 3 or 7 counts as online, including the initial 0.
	 */
	public boolean isOnline() {
        // modes 3 and 7 are offline states
        switch (mode.get()) {
            case 3:
            case 7:
                return false;
            default:
                return true;
        }
    }
	
	//*** Mode manipulation methods	
	/**
	 * @return preferred agent mode to use for this agent
	 */
	public int getDefaultMode() {
		return default_mode;
	}
	
	public void setDefaultMode(int defaultMode) {
		default_mode = defaultMode;		
	}
	
	/**
	 * @return preferred agent mode to use for this agent: default_mode + {m_agentFlags}
	 */
	public int getDefaultModeCombinedWithFlags() {
		// Default mode 2 with FLAG_TLS set gives 0x0042; a default mode above 15 would overlap the
		// flag bits.
		return getDefaultMode() | m_agentFlags;
	}
	
	public int getAgentPort() {
		return m_port;
	}
	
	public void setAgentPort(int port) {
		m_port = port;
	}
	
	//*** Mode manipulation methods
	
	//*** Description manipulation methods
	public String getDescription() {
		return m_desc;
	}
	
	public String getLabel() {
		return m_label;
	}
	
	public String getOSName() {
		return m_os;
	}
	
	/**
	 * Null becomes the empty string here, as it does in setLabel and setOSName.
	 */
	public void setDescription(String descr) {
		if (descr == null) {
			descr = "";
		}
		m_desc = descr;
	}
	
	public void setLabel(String label){
		if (label == null) {
			label = "";
		}
		m_label = label;
	}

	public void setOSName(String osname) {
		if (osname == null) {
			osname = "";
		}
		m_os = osname.intern();
	}
	
	public String getRelatedServer() {
		return m_server;
	}
	
	/**
	 * @param bserver related server; null or empty clears it
	 */
	public void setRelatedServer(String bserver) {
		// Null and empty input both leave the server unset (null).
		if (bserver == null || bserver.length() == 0) {
			m_server = null;
		} else {
			m_server = bserver.intern();
		}
	}
	
	//*** Description manipulation methods
	
	//*** Agent Flags manipulation methods
	public boolean isApproved() {
		return m_approved;
	}
	
	public void setApproved() {
		m_approved = true;
	}
	
	public void setUnApproved() {
		m_approved = false;
	}
	
	public int getAgentFlags() {
		return m_agentFlags;
	}
	
	public void setAgentFlags(int agentFlags) {
		m_agentFlags = agentFlags;
	}
	
	public void setSingleFlagON(int agentFlag) {
		m_agentFlags |= agentFlag;
	}
	
	public void setSingleFlagOFF(int agentFlag) {
		// Clears only the given bits, so passing several flags OR-ed together clears them all at
		// once.
		m_agentFlags &= ~agentFlag;
	}
	
	public void setSingleFlagToggle(int agentFlag) {
		// XOR flips the bits, so two calls with the same flag restore the original value.
		m_agentFlags ^= agentFlag;		
	}
	
	public boolean getAgentOutage() {
		if ((m_agentFlags & FLAG_OUTAGE) == FLAG_OUTAGE) {
			return true;
		}
		return false;		
	}
	
	/**
	 * 
	 * @param flag "true" - means ON FLAG_OUTAGE
	 */
	public void setAgentOutage(boolean flag) {
		if (flag) {
			setSingleFlagON(FLAG_OUTAGE);
		} else {
			setSingleFlagOFF(FLAG_OUTAGE);
		}
	}
	
	public String getID() {
		return getAgentID();
	}
	//*** Agent Name manipulation methods
	
	public String getAgentIP() {
		return m_hostIP;
	}
	
	/**
	 * A null argument is ignored and the previous IP kept, unlike the description setters, which
	 * store an empty string.
	 */
	public void setNewAgentIP(String newIP) {
		if (newIP != null) {
		  m_hostIP = newIP.intern();
		}
	}

	public void setNewAgentHost(String newHost) {
		if (newHost != null) {
			m_hostname = newHost.intern();			
		}
	}
		
	//*** Agent Name manipulation methods
	
	public String getAgentHost() {
		return m_hostname;
	}
		
	public String getAgentID() {
		return m_agentID;
	}
	
		
	/**
	 * @return true if agent supports http transport
	 */
	public boolean isHttpAgent() {
		if ((m_agentFlags & FLAG_HTTP) == FLAG_HTTP) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * @return true if agent supports TLS transport
	 */
	public boolean isTlsAgent() {
    	if ((m_agentFlags & FLAG_TLS) == FLAG_TLS) {
    		return true;
    	}
    	return false;
        
    }
	
	/**
	 * @return agent status: either disabled == true or enabled == false ...
	 */
	public boolean isDisabled() {
		return m_disabled;
	}
	
	/**
	 * @param disable - agent status: either disabled == true or enabled == false ...
	 * @return true if the status was changed
	 */
	public boolean setDisabled(boolean disable) {
		// The change is computed before the assignment, so a repeated call with the same value
		// returns false.
		boolean isChange = m_disabled != disable;
		m_disabled = disable;
		return isChange;
	}
	
	public void setMode(int modeStatus) {
		mode.set(modeStatus);
	}
	
	/**
	 * @return true if the agent mode is 7 or higher
	 */
	public boolean isFirewalled() {
		// Mode 7 is both firewalled here and offline in isOnline.
		return (getMode() >= 7);
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof AbstractAgentCard) { 
			AbstractAgentCard ac = (AbstractAgentCard) obj;
			// Without an ID, only the same instance is equal; hashCode falls back to identity
			// hashing in the same case, which keeps the two consistent.
			if (m_agentID == null) {
				return this == ac;
			}
			return m_agentID.equals(ac.m_agentID);
		}
		// obj is not a card here, so the identity comparison inherited from Object yields false.
		return super.equals(obj);
	}
	
	public int hashCode() {
		if (m_agentID == null) {
			return super.hashCode();
		}
		return m_agentID.hashCode();
	}
	
	public Object read(SDataInputStream dis) throws IOException {
		int combinedMode = dis.readInt();
		// The first int is split back into mode and flags; 0x0047 gives mode 7 and flags 0x0040
		// (TLS).
		mode.set(combinedMode & MODE_MASK_000F);
		m_agentFlags = (combinedMode & FLAG_MASK_FFF0);
		m_agentID = dis.readUTF();
		m_desc = dis.readUTF();
		m_hostIP = dis.readUTF().intern();
		//Hostname and port are sent as one "host:port" string
		String host = dis.readUTF();
		// Splitting at the last colon keeps any earlier colons in the host, so "myhost:8443" gives
		// host "myhost" and port 8443.
		int split = host.lastIndexOf(':');
		if (split != -1) {
			m_hostname = host.substring(0, split).intern();
			String port = host.substring(split + 1);
			try {
				// An unparsable port is swallowed and m_port keeps its previous value, as it also
				// does when no colon is present.
				m_port = Integer.parseInt(port);
			} catch (Throwable t) {
			}
		} else {
			m_hostname = host.intern();
		}		
		m_label = dis.readUTF().intern();
		m_os = dis.readUTF().intern();
		m_approved = dis.readBoolean();
		m_disabled = dis.readBoolean();
		return this;
	}
	
	public void send(SDataOutputStream dos) throws IOException {
		// Mode and flags are merged into one int; read separates them with the two masks, so a
		// mode above 15 would come back as flag bits.
		dos.writeInt(mode.get() | m_agentFlags);
		dos.writeUTF(m_agentID);
		dos.writeUTF(m_desc);
		dos.writeUTF(m_hostIP);
		// The port is appended after a colon so that read can recover it by splitting at the last
		// colon.
		String host_port = new StringBuilder(m_hostname).append(':').append(m_port).toString();
		dos.writeUTF(host_port);		
		dos.writeUTF(m_label);
		dos.writeUTF(m_os);
		dos.writeBoolean(m_approved);
		dos.writeBoolean(m_disabled);	
	}

	/**
	 * The ID, flags and port are left out of this text.
	 */
	public String toString() {		
		StringBuilder res = new StringBuilder();
		res.append("Hostname=").append(m_hostname).append(' ');
		res.append("IP=").append(m_hostIP).append(' ');
		res.append("Mode=").append(getMode()).append(' ');
		res.append("OS=").append(m_os).append(' ');
		res.append("Label=").append(m_label).append("");
		return res.toString();				
	}
	
	/**
	 * The host string is split on '|', and the LinkedHashSet keeps first-seen order and drops
	 * duplicates, so "a|b|a" gives {a, b}. A null card or an empty host gives an empty set.
	 */
	public static Set<String> getAllHostnames(AbstractAgentCard ac) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		if (ac != null) {
			String agentHost = ac.getAgentHost();
			if (agentHost == null || agentHost.length() <= 0)
				return names;
			String[] arr = agentHost.split("\\|");
			for (String host :  arr) {
				names.add(host);
			}
		}
		return names;
	}
	
	public static Set<String> getAllIPs(AbstractAgentCard ac) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		if (ac != null) {
			String ip = ac.getAgentIP();
			if (ip == null || ip.length() <= 0)
				return names;
			String[] arr = ip.split("\\|");
			for (String host :  arr) {
				names.add(host);
			}
		}
		return names;
	}
	
}

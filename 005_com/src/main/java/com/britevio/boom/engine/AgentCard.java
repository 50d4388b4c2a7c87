package com.britevio.boom.engine;

import com.britevio.ctrl.sc.in.ScGetAgentInventoryCard;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.IID;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.swt.graphics.Image;

/**
 * This class represents an agent card.
 * Extends {@link com.britevio.shared.AbstractAgentCard}
 * Also holding state information: assigned policies and binaries, events and related node groups
 */

public class AgentCard extends AbstractAgentCard implements IODataStream, ITreeObject, IID
{

    /**
     * The not-approved OS markers take the place of the OS name, so these cards group under one
     * pseudo OS.
     */
    public static final String NOT_APPROVED_AGENTS        = "  Not approved Agents ";   // prefixed with 2 spaces for sorting in combo boxes
    public static final String NOT_APPROVED_EXTERNAL      = "  Not approved _External ";

    public static final String DISABLED_PREFIX            = "(X) ";

    // Manager identifiers and data
    // ----------------------------
    public Map<String, String> m_assignedMonitorPolicies  = new HashMap<String, String>();
    public Map<String, String> m_assignedMessagePolicies  = new HashMap<String, String>();
    public Map<String, String> m_assignedBinaries          = new HashMap<String, String>();
    public GroupTreeObject    m_asn                = new GroupTreeObject(new TreeObject("root",BMUI.type_folder,null));
    private String            m_toStringPrepared   = null;
    /**
     * Holds the result of the last updateFrom call: 0, 1 or 2.
     */
    public int                   m_forceRefresh        = 0;
    /**
     * -1 means no event has been applied yet; applyEvent then takes the first event time as is.
     */
    public long               m_lastMessageReceived= -1;

    // Resource Manager data
    // ---------------------
    private AgentInventoryCard m_inventory            = null;
    private AgentCardCM        m_extendedInfo         = null;
    private EventsAndStatus    m_eventsAndStatus      = new EventsAndStatus();

    //
    // Constructors
    //


    /**
     * Constructor for an empty agent card.
     * If you create an agent card actively, at least set the ID, since it is the key for identifying the entry. 
     */
    public AgentCard ()
    {
        // Goes through setLabel so the label is never null for getComparableName and the cached
        // string is reset.
        this.setLabel("");
    }


    //
    // Related methods
    //

    public long getLastMessageReceived ()
    {
        // A positive "LIT" value from the extended info wins. A missing, non-positive or non-Long
        // value falls back to the locally tracked time, and any cast error is swallowed.
        try {
            if (m_extendedInfo != null ) {
                Long lit = (Long)m_extendedInfo.getValue("LIT");
                if (lit != null && lit > 0 ) {
                    return lit;
                }
            }
        }
        catch (Throwable e ) {} // ignore
        return m_lastMessageReceived;
    }


    @Override
	public Object read (SDataInputStream is) throws IOException
    {
        super.read (is);

        // Unapproved cards replace the OS with a marker but keep a "(BS:...)" server prefix. For
        // example, "(BS:a:b)Win" becomes "(BS:a:b)  Not approved Agents ". Without a ')' the
        // prefix is empty.
        if ( ! m_approved ) {
            String prefix = "";
            if (m_os.startsWith("(BS:")) {
                int slaveMarker2 = m_os.indexOf(')');
                prefix = m_os.substring(0,slaveMarker2+1);              // Servername prefix !
            }
            if ( isExternal() ) {
                m_os = prefix+NOT_APPROVED_EXTERNAL;
            } else {
                m_os = prefix+NOT_APPROVED_AGENTS;
            }
        }

        return this;
    }



    /**
     * This method is used to determine if changes of the agent card occurred.
     * @param  card new agent card to replace the current values the AgentCard can hold.
     * @return 0 if tree update is not needed, 1 for a simple refresh of the viewers, 2 for a refresh from the agents group
     */
    public int  updateFrom(AgentCard card)
    {
        // Reset first so a rejected card reports 0 and not the result of the previous call.
        m_forceRefresh = 0;

        if ( card == null || card.m_agentID == null ) return m_forceRefresh;

        if ( this.equalsExceptMode(card) ) {
            
            // update string only for manager mode changes. 
            if ( this.getMode() != card.getMode() || !getIconnameForAgent().equals( card.getIconnameForAgent() ) ) {
                this.m_forceRefresh = 1;
                this.mode.set(card.getMode()) ;
            }

        } else {
            m_agentFlags   = card.getAgentFlags();
            this.mode.set(card.getMode());
            m_desc         = card.m_desc;
            m_hostIP       = card.getAgentIP();
            String host    = card.getAgentHost();
            // The last ':' splits host and port, so "h1:8080" gives host "h1" and port 8080. An
            // unparsable port is ignored. m_port is assigned from the card again below.
            int    split   = host.lastIndexOf(':');
            if ( split != -1 ) {
                m_hostname = host.substring(0,split);
                String port= host.substring(split+1);
                try { m_port = Integer.parseInt(port); } catch(Throwable e) {};
            } else {
                m_hostname = host;
            }
            
            m_label           = card.m_label;

            // An OS change moves the node to another OS folder, so the group tree must be rebuilt
            // (2).
            if ( m_os == null || ! m_os.equals(card.m_os) ) {
                this.m_forceRefresh = 2;
            } else {                                        // no change in the OS
                m_forceRefresh = 1;                         // -> simple refresh of name is enough
            }
            m_os = card.m_os;

            // An approval change also needs 2, overriding the 1 set above.
            if ( this.m_approved != card.m_approved ) {
                this.m_forceRefresh = 2;
            }
            this.m_approved = card.m_approved;

            m_disabled      = card.m_disabled;

            m_port          = card.m_port;

            // The marker is written only if the OS does not already contain it.
            if ( ! this.m_approved ) {
                if ( isExternal() ) {
                    if (m_os.indexOf(NOT_APPROVED_EXTERNAL) == -1) {
                        m_os = NOT_APPROVED_EXTERNAL;
                    }
                    
                } else if (m_os.indexOf(NOT_APPROVED_AGENTS) == -1) {
                    m_os = NOT_APPROVED_AGENTS;
                }
            }
            
            // Fields shown in toString changed, so the cached string must be rebuilt.
            resetPreparedToString();
        }
        
        return m_forceRefresh;
    }



    @Override
    public String toString() 
    {
        // The cached string is valid only while every change to label, host, IP or disabled calls
        // resetPreparedToString.
        if ( m_toStringPrepared == null) {
            m_toStringPrepared = getToString();
        }
        return m_toStringPrepared;
    }

    public void resetPreparedToString()
    {
        m_toStringPrepared = null;
    }

    private String getToString()
    {
        // Normalizes a null label to "" on the field itself.
        if ( m_label == null ) m_label = "";

        StringBuffer sb = new StringBuffer(m_label);
        if ( m_label.isEmpty() && m_hostname != null && m_hostname.length() > 0 && ! m_hostname.equals(m_hostIP) ) sb.append(m_hostname);

        if ( m_disabled ) sb.insert(0, DISABLED_PREFIX);

        sb.append(" (").append(m_hostIP).append(")");
        
        return sb.toString();
    }

    //
    // Interface implementations
    // --------------------------------------------------------------------
    //

    /**
     * This method returns the ID of this AgentCard.
     * It is needed for interface implementation only.
     * To get a name for this AgentCard call getLabel instead.
     * @return ID of this AgentCard, not the label/name of the node
     * @see #getLabel()
     */
    @Override
    public String getName() {
        return getID();
    }


    /**
     * Method confirming to need of sorting provider for agent cards
     */
    @Override
    public String getComparableName() {
        return getLabel().isEmpty() ? this.toString() : getLabel();
    }


    /**
     * @see com.britevio.shared.utils.TreeObject#getObject() 
     */
    @Override
    public Object getObject() {
        return this;
    }

    /** Type of this object is always set to AGT */
    @Override
    public String getType() {
        return BMUI.type_agt;
    }

    /** This method is needed for interface implementation only.
     *  The name is set as the user defined label of the agent card. */
    @Override
    public void setName(String name) {
        setLabel(name);
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        resetPreparedToString();
    }

    /** This method is needed for interface implementation only.
     * Type is ignored, because it is unique for AgentCard objects.*/
    @Override
    public void setType(String type) {}

    /** This method is needed for interface implementation only.
     * Object is ignored, because it is the AgentCard object itself.*/
    @Override
    public void setObject(Object object) {}

    //
    // Equals
    //

    /** Overwritten to have a standard */
    @Override
    public int hashCode()
    {
        // Hashes the ID only; cards differing only in mode share a hash but are not equal.
        return getID() == null ? 0 : getID().hashCode();
    }


    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj) return true;

        if (!(obj instanceof AgentCard) || obj == null ) return false;

        AgentCard ac = (AgentCard)obj;
        // Mode is compared here only; equalsExceptMode ignores it, which updateFrom relies on.
        if ( getMode() != ac.getMode() ) return false;

        return equalsExceptMode(obj);
    }

    public boolean equalsExceptMode(Object obj) 
    {
        if (!(obj instanceof AgentCard) || obj == null ) return false;

        AgentCard ac = (AgentCard)obj;

        // A card with a null agent ID is never equal to another card through this method, not even
        // to itself.
        if ( m_agentID == null || ! m_agentID.equals(ac.m_agentID)            ||
             getAgentPort() != ac.getAgentPort()                              ||
             m_approved     != ac.m_approved                                  ||
             m_disabled     != ac.m_disabled                                  ||
             m_agentFlags   != ac.m_agentFlags                                ||
             (m_hostIP     == null ? ac.m_hostIP    != null : ! m_hostIP.equals(ac.m_hostIP))     ||
             (m_label      == null ? ac.m_label     != null : ! m_label.equals(ac.m_label))       ||
             (m_hostname   == null ? ac.m_hostname  != null : ! m_hostname.equals(ac.m_hostname)) ||
             (m_os         == null ? ac.m_os        != null : ! m_os.equals(ac.m_os))             ||
             (m_desc       == null ? ac.m_desc      != null : ! m_desc.equals(ac.m_desc))            ) return false;

        return true;
    }

    /**
     * Event management method: updates the last message time and adds (inc > 0) or removes the event
     */
    public void applyEvent(SEventFwd e, int inc)
    {
        // Keeps the newest time, so an event arriving out of order never moves it back.
        if ( m_lastMessageReceived < 0 ) {
            m_lastMessageReceived = e.getSTime();
        } else {
            m_lastMessageReceived = Math.max(m_lastMessageReceived,e.getSTime());
        }
        // inc of 0 or less removes the event.
        if ( inc > 0 ) {
            getEvents().add(e);
        } else {
            getEvents().remove(e);
        }
    }

    public EventsAndStatus getEvents()
    {
        return m_eventsAndStatus;
    }

    @Override
    public String getRelatedServer()
    {
        if ( m_server == null && m_os.indexOf('(') != -1 )  {
            try {
                // recognize server having agent
                String meta = m_os.substring(1,m_os.indexOf(')'));
                String[] arr = meta.split(":",3);
                m_server = arr[2];
            } catch (Throwable e) {
                // ignore 
            };
        }

        return m_server;
    }

    // Resource Relationship Handling (Asset Management)
    // -------------------------------------------------

    public AgentInventoryCard getInventoryCard(boolean force)
    {
        // Returns null without force. With force it returns an empty placeholder at once and
        // schedules the fetch, which fills it later through setInventoryCard.
        if ( m_inventory == null && force ) {
            m_inventory = new AgentInventoryCard(this.getAgentID());
            ScGetAgentInventoryCard sc = new ScGetAgentInventoryCard(Repository.getInstance(),this.getAgentID());
            Repository.getJobManager().schedule(sc,1L);
        }
        return m_inventory;
    }

    public void setInventoryCard(AgentInventoryCard aci)
    {
        // An existing card is updated in place, so callers holding the earlier returned object see
        // the new values.
        if ( m_inventory == null ) {
            m_inventory = aci;
        } else {
            m_inventory.updateFrom(aci);
        }
    }

    public AgentCardCM getAgentCardCM()
    {
        if ( m_extendedInfo == null ) {
            m_extendedInfo = new AgentCardCM(this.getAgentID());
        }
        return m_extendedInfo;
    }

    public void setAgentCardCM(AgentCardCM acm)
    {
        if ( m_extendedInfo == null ) {
            m_extendedInfo = acm;
        } else {
            // Attributes are replaced in place rather than the object, keeping references handed
            // out by getAgentCardCM valid.
            m_extendedInfo.getAttributes().clear();
            m_extendedInfo.getAttributes().putAll(acm.getAttributes());
        }
    }

    /**
     * Shared by all cards. Changing it makes every card rebuild its cached groups on the next
     * call.
     */
    public static AtomicLong m_lastNodeGroupsRefresh = new AtomicLong(0);     // near-realtime identification if group needs to update

    private String m_relatedGroupsRuntimeOnly = null;
    private long   m_lastNodeGroupsRefreshLocal = 0;

    private List<String> m_nodeGroups = new ArrayList<String>();


    public String getRelatedNodeGroups()
    {

        if ( m_relatedGroupsRuntimeOnly == null  || m_lastNodeGroupsRefresh.get() != m_lastNodeGroupsRefreshLocal ) {
            
            GroupTreeObject root = Repository.getInstance().getAgentTree();
            // Without a tree the cache is left as is, and the previous value or "" is returned.
            if ( root != null ) {
                String GRP_ROOT = "/root/_Groups/";
                List<String > nodeGroups = new LinkedList<String>();
                GroupTreeObject groupGTO = root.getChild("_Groups",BMUI.type_folder);
                List<GroupTreeObjectLast> links = groupGTO.findLinksByName(this.getAgentID());
                StringBuffer sb = new StringBuffer();
                for ( int i = 0; i < links.size() ; i++) {
                    GroupTreeObjectLast gto = links.get(i);
                    String parentPath       = gto.getParentPath();
                    // Strips the group root, so "/root/_Groups/A/B" becomes "A/B". Several groups
                    // join as "A/B|C".
                    parentPath              = parentPath.replace(GRP_ROOT,"");
                    sb.append(parentPath);
                    nodeGroups.add(parentPath);
                    if ( i < links.size()-1 ) sb.append('|');
                }
                m_nodeGroups                = new ArrayList<String>(nodeGroups);
                m_relatedGroupsRuntimeOnly  = sb.toString();
                m_lastNodeGroupsRefreshLocal= m_lastNodeGroupsRefresh.get();
            }
        }

        // Always returns a string. The list is replaced on each rebuild, and the previously
        // returned list is not changed.
        if ( m_relatedGroupsRuntimeOnly == null )  return "" ;
        else                                       return m_relatedGroupsRuntimeOnly; 
    }


    /**
     * @return  List (never null) with groups (string) this AgntCard is member of.
     */
    public List<String> getRelatedNodeGroupsList()
    {
        getRelatedNodeGroups(); // refresh if necessary
        return m_nodeGroups;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    //           OID Handling
    // ----------------------------------------------------------------------------------------------------------------------------------


    private String oid = null;

    @Override
    public String getOID()
    {
        return oid;
    }


    @Override
    public void setOID(String oid)
    {
        this.oid = oid;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    //           Icon Handling
    // ----------------------------------------------------------------------------------------------------------------------------------

    public static          ConcurrentHashMap<String,Image>  m_osIcons           = new ConcurrentHashMap<String,Image>(20,0.9f,2);

    /**
     * Get the appropriate small icons in the overview
     * 
     * @param operatingSystem String with the Operating system from the AgentCard object
     * @return the corresponding Image defined in BMUI
     */
    static public Image getOSIcon( String operatingSystem)  
    {
        // Cached under the raw, case-sensitive string. The ConcurrentHashMap rejects a null key,
        // so operatingSystem must not be null.
        Image OSImage = m_osIcons.get(operatingSystem);
        if ( OSImage == null ) {

            OSImage = BMUI.IMAGE_TRANSPARENT_12x12;
            String os = operatingSystem.toLowerCase();
            // Matching starts after the last ')', so a "(BS:...)" server prefix cannot match a
            // keyword. Without ')' the index is -1, which indexOf treats as 0.
            int index = os.lastIndexOf(")");

            // The first matching keyword wins, so the check order decides for strings containing
            // several keywords.
            if      ( os.indexOf( "win"     , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_WIN;
            else if ( os.indexOf( "hp"      , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_HPUX;
            else if ( os.indexOf( "linux"   , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_LINUX;
            else if ( os.indexOf( "sun"     , index ) != -1 ||
                      os.indexOf( "solaris" , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_SUN;
            else if ( os.indexOf( "mac"     , index ) != -1 ||
                      os.indexOf( "apple"   , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_MAC;
            else if ( os.indexOf( "freebsd" , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_FREEBSD;
            else if ( os.indexOf( "aix"     , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_AIX;
            else if ( os.indexOf( "400"     , index ) != -1 )    OSImage = BMUI.IMAGE_FOLDER_OS400;
            // Unmatched names cache the transparent placeholder as well.
            m_osIcons.put(operatingSystem,OSImage);
        }
        return OSImage;
    }


    static public ConcurrentHashMap<String,String>  m_parentOsImageName     = new ConcurrentHashMap<String,String>(7,0.9f,2);

    public static String getParentOSImageName(String os_lowercase)
    {
        // The caller must pass lowercase text; the whole string is searched, server prefix
        // included.
        String type = m_parentOsImageName.get(os_lowercase);
        if ( type == null ) {
            type = "IMAGE_FOLDER_24";
            if ( os_lowercase.indexOf("win") != -1 ) type = "IMAGE_FOLDER_WIN";
            else if ( os_lowercase.indexOf("hp") != -1 ) type = "IMAGE_FOLDER_HPUX";
            else if ( os_lowercase.indexOf("linux") != -1 ) type = "IMAGE_FOLDER_LINUX";
            else if ( os_lowercase.indexOf("sun") != -1 || os_lowercase.indexOf("solaris") != -1 ) type = "IMAGE_FOLDER_SUN";
            else if ( os_lowercase.indexOf("mac") != -1 || os_lowercase.indexOf("apple") != -1 ) type = "IMAGE_FOLDER_MAC";
            else if ( os_lowercase.indexOf("freebsd") != -1 ) type = "IMAGE_FOLDER_FREEBSD";
            else if ( os_lowercase.indexOf("aix") != -1 ) type = "IMAGE_FOLDER_AIX";
            else if ( os_lowercase.indexOf("400") != -1 ) type = "IMAGE_FOLDER_OS400";
            else if ( os_lowercase.indexOf("approved") != -1 ) type = "IMAGE_PC_REG";
            m_parentOsImageName.put(os_lowercase,type);
        }
        return type;
    }

    /**
     * Returns the current icon name for this AgentCard.
     * @return String icon name
     * @see #getMode()
     */
    public String getIconnameForAgent()
    {
        // Unapproved agents return before the permission check, so their name never gets the "-"
        // suffix.
        if (!isApproved()) {
            return "IMAGE_PC_REG";
        }

        String imageName = "IMAGE_PC";
        // Modes outside 0 to 8 keep "IMAGE_PC".
        switch (getMode()) {
        case 0: 
        case 1: 
            imageName = "IMAGE_PC_NORM"; 
            break;
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 6: 
            imageName = "IMAGE_PC_CRIT"; 
            break;
        case 7: imageName = "IMAGE_PC_FWOFF"; break;
        case 8: imageName = "IMAGE_PC_FWOK"; break;

        default: break;
        }

        // "-" suffix marks agents the user may not modify
        if (!Repository.getInstance().isPermittedAgentModify(this)) {
            return imageName + "-";
        } else {
            return imageName;
        }
    }

    public void setHost(String hostname)
    {
        m_hostname = hostname;
        resetPreparedToString();
    }

    public void setIP(String IP)
    {
        m_hostIP   = IP;
        resetPreparedToString();
    }

    public boolean isExternal()
    {
        // Port 0 marks an external agent; read and updateFrom choose the external marker from
        // this.
        if ( this.getAgentPort() ==  0 ) return true;
        else                             return false;
    }


    /**
     * Returns the name only of the operating system.
     * For a co-running agent, a leading server prefix in brackets "(BS:...)" is removed.
     * An empty String is returned if no OS name is set.
     *
     * @return name only of the agents OS
     */
    public String getOSNameOnly()
    {
        String osName = super.getOSName();
        if (osName == null) osName = "";
        else {
            try {
                // "(BS:x)  Linux" becomes "Linux". The name is trimmed only when a prefix is
                // removed.
                if (osName.startsWith("(BS:")) {
                    int slaveMarker2 = m_os.indexOf(')');       
                    if ( slaveMarker2 != -1 ) {
                        osName = m_os.substring(slaveMarker2+1).trim();         // Servername prefix !
                    }
                }
            } catch (Throwable e) {};
        }
        return osName; 
    }
}

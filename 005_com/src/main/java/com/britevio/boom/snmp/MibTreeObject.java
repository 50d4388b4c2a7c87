package com.britevio.boom.snmp;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * This Class will contain the object elements of a MIBfile, which consits of the
 * mibble wrapper MibValueSymbol and a few addittional members, which will make it easier
 * to display the correct label on the treeview tree
 */
@SuppressWarnings("unchecked")
public class MibTreeObject extends GroupTreeObject implements ITreeObject {

    /**
     * getTrapVariables compares these constants by identity, so getType must assign the constants
     * themselves and not equal strings.
     */
    public static final String TRAP_TYPE = "TRAP-TYPE";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION-TYPE";
    public static final String FOLDER = "";
    public String m_type = null;

    // the Wrapper object from mibble
    private MibValueSymbol m_symbol;

    // the value of the current object. This value will be used to display the object to the user
    private MibValue m_value;

    // this is the full name of the object. e.g. ifTable -> iso.org.dod.ifTable
    private String m_fullLabel = null;

    // this map will contain all trap variables (if the object is a trap or Notification
    // The key is the fully qualified path name e.g. ifTable -> .1.2.3.4.5.6
    // the value is the name of the variable plus its comment, if available
    private Map<String, String>m_trapVariables = new LinkedHashMap<String, String>();

    /**
     * creates a new object for the given MibValueSymbol
     * @param value a parsed Mib file
     */
    public MibTreeObject(MibValueSymbol value) {
        // Passes null to the superclass and then sets m_obj to this, so the node acts as its own
        // tree object. value must not be null.
        super(null);
        m_symbol = value;
        m_value = m_symbol.getValue();
        m_obj = this;
    }

    /**
     * Adding 10000 makes string order follow numeric order: 9 becomes "10009" and 10 becomes
     * "10010". This holds for arcs 0 to 89999, which all give five digits. Other values are only
     * prefixed with "10000" as text.
     */
    @Override
    public String getComparableName() {
        if (m_value instanceof ObjectIdentifierValue) {
            return (10000+((ObjectIdentifierValue)m_value).getValue())+"";
        } else {
            return (10000+m_value.toString())+"";
        }
    }

    @Override
	public String getLabel() {
        if (m_value instanceof ObjectIdentifierValue) {
            return ((ObjectIdentifierValue)m_value).getName()+" ("+((ObjectIdentifierValue)m_value).toString()+")";
        } else if ( (m_symbol != null) && (m_symbol.getName() != null) ){
            // special symbols, which are not objects will be taken from the name field
            return m_symbol.getName()+" ("+m_value.toString()+")";
        } else {
            return m_value.toString();
        }
    }
    
    /**
     * Same as getLabel, but without the value in brackets.
     */
    public String getLabel2() {
        if (m_value instanceof ObjectIdentifierValue) {
            return ((ObjectIdentifierValue)m_value).getName();
        } else if (m_symbol != null && m_symbol.getName() != null) {
            // special symbols, which are not objects will be taken from the name field
            return m_symbol.getName();
        } else {
            return m_value.toString();
        }
    }

    /**
     * The method returns the oid of the object. Either from the MIB file or it will be generated based on the tree
     * @return the Object Identifier of the object or <code>null</code> if the OID is not set
     */
    public String getSNMP_OID() {
        if (m_value != null) {
            String oid = m_value.toString();
            if (m_value instanceof NumberValue) { 
                //TODO: correct behavior without replace
                oid = getPath().replace("/root/", ".").replace('/','.');
            }
            if (!oid.startsWith("."))	{
        	oid = "." + oid;
            }
            return oid;
        } else {
            return null;
        }
    }

    /**
     * get label, which will contain the full object identifier
     * @return the full name
     */
    public String getFullLabel() {
        // Computed once and cached. The label is built by recursion over MibTreeObject parents:
        // parent "iso.org" and name "dod" give "iso.org.dod".
        if (m_fullLabel == null) {
            StringBuffer sb = new StringBuffer();
            if (m_value instanceof ObjectIdentifierValue) {
                String name = null;
                if (m_value instanceof ObjectIdentifierValue) {
                    name = ((ObjectIdentifierValue)m_value).getName();
                } else {
                    name = m_value.toString();
                }
                sb.append(name);

                if (getParent() != null) {
                    GroupTreeObject gto = getParent();
                    if (gto instanceof MibTreeObject) {
                        sb.insert(0, '.');
                        MibTreeObject parent = (MibTreeObject) gto;
                        sb.insert(0, parent.getFullLabel());
                    }
                }
            } else {
                sb.append(m_value.toString());
            }
            m_fullLabel = sb.toString();
        }
        return m_fullLabel;
    }

    /**
     * get the the full file name of the MIB, from which this object was generated
     * @return the filename or null, if no filename is set
     */
    public String getMIBfilename() {
        if ( m_symbol != null ) {
            Mib mib = m_symbol.getMib();
            if ( mib != null ) {
                return mib.getName();
            }
        }
        return null;
    }
    
    /**
     * Returns the MIB this object was generated from
     * @return mibble MIB
     */
    public Mib getMIB() {
    	if ( m_symbol != null ) {
            return m_symbol.getMib();
    	}
    	return null;
    }

    /**
     * get the name of the node, this is the number by which this node is identified below its parent
     * @return the number as a string
     */
    public String getName() {
        // For an OID value this is the last arc, for example "6" for 1.3.6.
        if (m_value instanceof ObjectIdentifierValue) {
            return ""+((ObjectIdentifierValue)m_value).getValue();
        } else {
            return ""+m_value.toString();
        }
    }

    /**
     * get the current object.
     * @return the MibValue of the current object
     */
    public Object getObject() {
        return this.m_value;
    }

    /**
     * Verify if the current object is tagged as write_only in the MIB file
     * @return <code>true</code> if the object should be write only
     */
    public boolean isWriteOnly() {
        // Computed once and cached. It searches the symbol's text for "write-only", and any
        // failure leaves it false.
        if ( isWriteOnly != null ) {
            return isWriteOnly;
        }
        isWriteOnly = false;
        try {
            isWriteOnly = getDescription().indexOf("write-only") != -1;
        } catch ( Throwable t ) {
            // do not handle this
        }
        return isWriteOnly;
    }
    
    private Boolean isWriteOnly;
    private Boolean isAccessible;
    
    /**
     * Verify if the current object is tagged as not_accessible in the MIB file
     * @return <code>true</code> if the object should be not accessible
     */
    public boolean isAccesible() {
        if ( isAccessible != null ) {
            return isAccessible;
        }
        // Defaults to true, so if reading the description fails the node stays accessible.
        isAccessible = true;
        try {
            isAccessible = getDescription().indexOf("not-accessible") == -1; 
        } catch ( Throwable t ) {
            // do not handle this, because this may have many reasons to fail
        }
        return isAccessible;
    }

    /**
     * get the type of the current object. This is only used for notifications and traps. All variables will not return 
     * any value
     * @return return empty or the type of the object <code>NOTIFICATION_TYPE</code> or <code>TRAP_TYPE</code>
     * type here
     */
    public String getType() {
        // Only childless symbols can be traps or notifications, and all others get "". The cached
        // type is reset to "" once the symbol has children.
        if ( m_type == null ) {
            m_type = "";
            if ( (m_symbol != null) && (m_symbol.getChildCount() == 0)) {
                String comm = null;
                try {
                    comm = (m_symbol).getType().getName();
                } catch ( Throwable t ) {
                    // we don't want to trow an exception here
                }
                if (comm != null) {
                    // This is a text match on the type name, and notification is tested before
                    // trap.
                    if (comm.indexOf(NOTIFICATION_TYPE) != -1) {
                        m_type = NOTIFICATION_TYPE;
                    } else if (comm.indexOf(TRAP_TYPE) != -1) {
                        m_type = TRAP_TYPE;
                    }
                }
            }
        } else if ( m_symbol.getChildCount() > 0 ) {
            m_type = "";	
        }
        return m_type;
    }

    /**
     * This method is not implemented and will not change the label of the current tree object
     * @param name is ignored
     */
    public void setName(String name) {
    }

    /**
     * set the current object to a new value
     * @param obj the new object, which should be set
     */
    public void setObject(Object obj) {
        this.m_symbol = (MibValueSymbol) obj;
        if (m_symbol != null) {
            m_value = m_symbol.getValue();
        }
        m_type = null;
        m_fullLabel = null;
        isWriteOnly = null;
        isAccessible = null;
    }

    /**
     * this method is not implemented and will have no effect on the current object. The type of a
     * MibTreeObject is derived from its MIB symbol.
     * @param type is ignored 
     */
    public void setType(String type) {
    }

    /**
     * The flag checks search this full symbol text.
     */
    public String getDescription() {
        if (m_symbol != null) {
            return m_symbol.toString();
        } else {
            return m_value.toString();
        }
    }

    /**
     * get a list of all trap elements inside the current object (if the object is a trap or a notification)
     * @return a MAP with all trap variables or an empty map in case of a variable
     */
    public Map<String, String> getTrapVariables() {
        // The same map is cleared and refilled on each call, so an earlier returned reference sees
        // the new content. Keys start with a dot and keep the order given in the MIB.
        m_trapVariables.clear();  // make sure no old data is kept
        if ( getType() == NOTIFICATION_TYPE ) {
            try {
                ObjectIdentifierValue OIV = (ObjectIdentifierValue)getObject();
                SnmpNotificationType nt = (SnmpNotificationType)OIV.getSymbol().getType();
                ArrayList objects = nt.getObjects();
                for (int i = 0; i < objects.size(); i++) {
                    ObjectIdentifierValue ref = (ObjectIdentifierValue)objects.get(i);
                    MibValueSymbol symbol = ref.getSymbol();

                    String name = symbol.getName();
                    if (symbol.getComment() != null) {
                        // Each comment line is prefixed with "--": a comment "a\nb" gives "name
                        // --a\n--b\n\t".
                        name += "  --" + symbol.getComment().replace("\n", "\n--") + "\n\t";
                    }
                    
                    String var_oid = ref.toString();
					if (!var_oid.startsWith("."))
						var_oid = "."+var_oid;
                    m_trapVariables.put(var_oid, name);
                }
            } catch ( Throwable t ) {
                // no notifications defined in type
            }
        } else if ( getType() == TRAP_TYPE ) {
            SnmpTrapType stt = (SnmpTrapType)m_symbol.getType();
            Iterator it = stt.getVariables().iterator();
            while (it.hasNext()) {
                Object object = it.next();
                ObjectIdentifierValue ref = (ObjectIdentifierValue)object;
                MibValueSymbol symbol = ref.getSymbol();

                String name = symbol.getName();
                if (symbol.getComment() != null) {
                    name += "  --" + symbol.getComment().replace("\n", "\n--") + "\n\t";
                }
                
                String var_oid = ref.toString();
				if (!var_oid.startsWith("."))
					var_oid = "."+var_oid;
                m_trapVariables.put(var_oid, name);
            }
        }
        return m_trapVariables;
    }

    /**
     * get the comment as one string, if available. The comment is the description of the element
     * @return the comment or <code>null</code> if no valid comment is specified for the element
     */
    public String getComments() {
        return m_symbol.getComment(); 
    }

    /**
     * This is separate from getSNMP_OID and is null until setOID is called.
     */
    private String oid = null;
    @Override
    public String getOID() {
        return oid;
    }

    @Override
    public void setOID(String oid) {
        this.oid = oid;
    }
    
    @Override
    public boolean equals(Object other) {
        // Equal objects have equal full labels, so a hashCode based only on the full label stays
        // consistent with equals.
        if(other instanceof MibTreeObject) {
            return getFullLabel().equals(((MibTreeObject)other).getFullLabel()) && super.equals(other); 
        }
        return super.equals(other);   
    }
    
    @Override
    public int hashCode() {
        return getFullLabel().hashCode();
    }

}

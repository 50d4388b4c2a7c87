/*
 * Models a typed, directed link from one node ID to another, with an optional ForwardFilter for
 * events. Its identity is a composite string of source, type, subtype and target, which both
 * equals and hashCode use. getEventsFiltered starts at the target node in a GCube: a node holding
 * a service-status object gives its events through this link's filter, and any other node is
 * searched recursively through its outgoing connections. Clone shares the filter reference with
 * the original.
 */
package com.britevio.shared.space;

import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.IServiceStatus;

import java.util.Iterator;
import java.util.Properties;

public class Connection implements Cloneable {

    public static final String Z_MINUS = "Z-";
    public static final String Z_PLUS = "Z+";
    public static final String X_MINUS = "X-";
    public static final String X_PLUS = "X+";
    public static final String Y_MINUS = "Y-";
    public static final String Y_PLUS = "Y+";
    private String m_sourceID = "";
    private String m_targetID = "";
    /**
     * Stays Y+ whenever the constructor receives a type other than the six direction constants.
     */
    private String m_type = Y_PLUS;
    private String m_subtype = "";
    private ForwardFilter m_filter = null;

    /**
     * Null source, target or type fails at once, because intern and equalsIgnoreCase are called on
     * them.
     */
    public Connection(String sourceID, String targetID, String type, String subtype) {
        m_sourceID = sourceID.intern();
        m_targetID = targetID.intern();
        if (type.equalsIgnoreCase(Y_PLUS)
                || type.equalsIgnoreCase(Y_MINUS)
                || type.equalsIgnoreCase(X_PLUS)
                || type.equalsIgnoreCase(X_MINUS)
                || type.equalsIgnoreCase(Z_PLUS)
                || type.equalsIgnoreCase(Z_MINUS)) {
            m_type = type; // type is matched case-insensitively and kept as given; unknown types keep the default
        }
        m_subtype = subtype;
    }

    public String getID() {
        StringBuffer sb = new StringBuffer();
        sb.append(m_sourceID).append("@");
        sb.append(m_type).append("@");
        sb.append(m_subtype).append("@");
        sb.append(m_targetID);
        return sb.toString();
    }

    public String getTagetID() {
        return m_targetID;
    }

    public String getSourceID() {
        return m_sourceID;
    }

    public String getType() {
        return m_type;
    }

    public String getSubType() {
        return m_subtype;
    }

    /**
     * True for any type ending in "+", including the default Y+.
     */
    public boolean isPlus() {
        return m_type.endsWith("+");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Connection) {
            boolean equals = true;
            Connection c = (Connection) obj;
            equals &= getID().equals(c.getID());
            equals = equals && getType().equals(c.getType());
            equals = equals && getSubType().equals(c.getSubType());
            return equals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same ID that equals compares, so equal connections hash alike.
        return getID().hashCode();
    }

    /**
     * Gives null when no filter has been set.
     */
    public Properties getProperties() {
        if(m_filter == null)
            return null;
        return m_filter.getProperties();
    }

    /**
     * Replaces any existing filter with one built from a single-entry definition set, marked by
     * FILTER_NUMBER 1.
     */
    public void addFilter(String name, String descr, String attr, String pattern) {
        Properties p = new Properties();
        p.setProperty("NAME", name);
        p.setProperty("DESCRIPTION", descr);
        p.setProperty("ATTRIBUTE", attr);
        p.setProperty("PATTERN", pattern);
        p.setProperty("FILTER_NUMBER", "1");
        m_filter = ForwardFilter.getInstance(p);
    }

    public void setFilter(ForwardFilter filter) {
        m_filter = filter;
    }

    public ForwardFilter getFilter() {
        return m_filter;
    }

    public boolean isFiltered() {
        return m_filter != null;
    }

    public EventsAndStatus getEventsFiltered(GCube cube) {
        EventsAndStatus list = new EventsAndStatus();
        // If no node has the target ID, the returned list stays empty.
        Node target = cube.getNode(m_targetID);
        if (target != null) {
            IServiceStatus iss = (IServiceStatus) target.getObject();
            if (iss != null) {
                EventsAndStatus col = iss.getEvents();
                list.add(col, m_filter);
            } else {
                Iterator<Connection> it = target.getTargets().iterator();
                while (it.hasNext()) {
                    Connection sub_connection = it.next();
                    // Events found further along are added again through that sub-connection's own
                    // filter, so one link's filter applies on top of the next.
                    list.add(sub_connection.getEventsFiltered(cube), sub_connection.getFilter());
                }
            }
        }
        return list;
    }

    @Override
    public Connection clone() {
        Connection clone = new Connection(m_sourceID, m_targetID, m_type, m_subtype);
        clone.m_filter = m_filter;
        return clone;
    }
}

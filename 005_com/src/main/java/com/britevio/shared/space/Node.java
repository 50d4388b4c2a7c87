package com.britevio.shared.space;

import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.IServiceStatus;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * An element of a GCube at position x (place in its row), y (level) and z, with the connections
 * that leave it. Its object, when it is an IServiceStatus, gives the node its status. Nodes are
 * equal when their IDs are.
 */
public class Node implements Cloneable {

	/** types of the virtual service nodes that combine the nodes below them */
	public static final String MAX_SERVICE = "max";
	public static final String MIN_SERVICE = "min";

	public GCube m_cube = null;
	protected String m_id = null;
	protected String m_name = null;
	protected String m_type = null;
	protected double m_x = 0;
	protected double m_y = 0;
	protected double m_z = 0;
	protected String m_imgURL = null;
	protected Object m_object = null;
	protected Properties m_properties = new Properties();
	protected Set<Connection> m_targets = new LinkedHashSet<Connection>();

	public Node(GCube cube, String id, double x, double y, double z, String name, String type) {
		m_cube = cube;
		m_id = id;
		m_x = x;
		m_y = y;
		m_z = z;
		m_name = name;
		m_type = type;
	}

	public GCube getCube() {
		return m_cube;
	}

	public String getID() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getType() {
		return m_type;
	}

	public double getx() {
		return m_x;
	}

	public void setx(double x) {
		m_x = x;
	}

	public double gety() {
		return m_y;
	}

	public void sety(double y) {
		m_y = y;
	}

	public double getz() {
		return m_z;
	}

	public String getImgURL() {
		return m_imgURL;
	}

	public void setImgURL(String imgURL) {
		m_imgURL = imgURL;
	}

	public Object getObject() {
		return m_object;
	}

	public void setObject(Object object) {
		m_object = object;
	}

	public Properties getProperties() {
		return m_properties;
	}

	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	public String getProperty(String key) {
		return m_properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		m_properties.setProperty(key, value);
	}

	/**
	 * The live set of connections leaving this node.
	 */
	public Set<Connection> getTargets() {
		return m_targets;
	}

	/**
	 * Adds a connection of the given type to the target, also to the cube's connections when a
	 * cube is given. Returns null when this node has that connection already.
	 */
	protected Connection addTarget(GCube cube, String type, String targetID, String subtype) {
		Connection con = new Connection(m_id, targetID, type, subtype);
		if (!m_targets.add(con)) {
			return null;
		}
		if (cube != null) {
			cube.getConnections().put(con.getID(), con);
		}
		return con;
	}

	public Connection addTargetYplus(GCube cube, String targetID, String subtype) {
		return addTarget(cube, Connection.Y_PLUS, targetID, subtype);
	}

	public Connection addTargetYminus(GCube cube, String targetID, String subtype) {
		return addTarget(cube, Connection.Y_MINUS, targetID, subtype);
	}

	/**
	 * Adds a connection as stored in the cube file; non-null properties are those of its filter.
	 */
	public Connection addTargetConnection(GCube cube, String type, String targetID, String subtype, Properties filterProps) {
		Connection con = addTarget(cube, type, targetID, subtype);
		if (con != null && filterProps != null) {
			con.setFilter(ForwardFilter.getInstance(filterProps));
		}
		return con;
	}

	public void removeConnection(Connection con) {
		m_targets.remove(con);
	}

	public boolean isStatusAvailable() {
		return m_object instanceof IServiceStatus;
	}

	/**
	 * The statuses are those of the node's IServiceStatus object, 0 without one.
	 */
	public int getAvailability() {
		return isStatusAvailable() ? ((IServiceStatus) m_object).getStatusAV() : 0;
	}

	public int getKPI() {
		return isStatusAvailable() ? ((IServiceStatus) m_object).getStatusKPI() : 0;
	}

	public int getOther() {
		return isStatusAvailable() ? ((IServiceStatus) m_object).getStatusOther() : 0;
	}

	/**
	 * The copy has its own connection set and properties; connections and object are shared.
	 */
	@Override
	public Node clone() throws CloneNotSupportedException {
		Node clone = (Node) super.clone();
		clone.m_targets = new LinkedHashSet<Connection>(m_targets);
		clone.m_properties = (Properties) m_properties.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Node && m_id != null && m_id.equals(((Node) obj).m_id);
	}

	@Override
	public int hashCode() {
		return m_id == null ? 0 : m_id.hashCode();
	}

	@Override
	public String toString() {
		return m_name;
	}
}

/*
 * GCube keeps a graph of nodes and directed connections laid out on a grid. A node's integer y is
 * its level and its x is its position on that level, while m_levels counts the nodes on each
 * level. Nodes come in through addNode, addRoot, insertNode, addTree or loadXML, which place them
 * and record their outgoing connections in m_connections. removeNode, moveNode, moveHorizontal and
 * pack shift x positions and per-level counts, and Separator nodes fill gaps. storeXML and loadXML
 * write and read GNODE and GSEP elements with nested GCONNECTION and PROPS children, and getTree
 * and addTree convert between the graph and GroupTreeObject trees.
 */
package com.britevio.shared.space;

import com.britevio.log.RTLogger;
import com.britevio.shared.IID;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.ext.IServiceStatus;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings({ "DuplicatedCode", "ConstantConditions" })
public class GCube {

	public static final String CATEGORY = "category";
	public static final String TARGET_ID = "targetID";
	public static final String SOURCE_ID = "sourceID";
	public static final String GCONNECTION = "GCONNECTION";
	public static final String GNODE = "GNODE";
	public static final String GSEP = "GSEP";
	public static final String PROPS = "PROPS";
	public static final String Z = "z";
	public static final String Y = "y";
	public static final String X = "x";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String IMAGE_URL = "imgurl";

	// Nodes keyed by ID in insertion order, which sets the order storeXML writes them and
	// getNodes(level) lists them.
	public LinkedHashMap<String, Node> m_nodes = new LinkedHashMap<>();
	public Map<String, Node> m_roots = new LinkedHashMap<>();
	public Map<String, Connection> m_connections = new LinkedHashMap<>();
	public Map<String, Object> m_attributes = new LinkedHashMap<>();
	// Node count per level (integer y). moveNodes and removeNodeInternal can leave entries at 0,
	// and pack, moveNode and cleanLastLevel remove such entries.
	public Map<Integer, Integer> m_levels = new HashMap<>();
	// Joins property entries inside PROPS CDATA, on both store and load, so the two sides must
	// agree on it.
	public static final char SEPARATOR_DEFAULT = '\u25BA';
	public boolean m_editMode = false;

	public GCube(boolean isEditMode) {
		m_editMode = isEditMode;
	}

	public boolean isEditMode() {
		return m_editMode;
	}

	// putAll copies map entries, so both cubes share the same Node and Connection objects, and
	// each node's m_cube is left as it was.
	public void updateFrom(GCube newCube) {
		m_nodes.clear();
		m_nodes.putAll(newCube.getNodes());
		m_connections.clear();
		m_connections.putAll(newCube.getConnections());
		m_roots.clear();
		m_roots.putAll(newCube.getRoots());
		m_attributes.clear();
		m_attributes.putAll(newCube.m_attributes);
		m_levels.clear();
		m_levels.putAll(newCube.m_levels);
	}

	// Nodes of type "agt" are forced onto level 1000 before placement, so all of them share one
	// level. Connections are keyed by ID, so a repeated ID replaces the earlier entry.
	public void addNode(Node node) {
		if (node.getType().equals("agt")) {
			node.sety(1000);
		}
		node.m_cube = this;
		applyCoordinats(node);
		m_nodes.put(node.getID(), node);

		for (Connection con : node.getTargets()) {
			m_connections.put(con.getID(), con);
		}
	}

	public Map getLevels() {
		return m_levels;
	}

	// Drops zero-count levels, then renumbers the remaining levels 0,1,2… in ascending order and
	// sets x to 0..n-1 in NodeXComparator order. Example: {0:2, 3:0, 5:1} loses 3, and the node on
	// 5 moves to level 1 with x 0. A level with a count but no nodes still uses up a number. The
	// put after the remove cannot overwrite an unvisited level, because levelCount never exceeds
	// the level being processed.
	public void pack() {
		for (Iterator<Integer> it = m_levels.keySet().iterator(); it.hasNext(); ) {
			Integer level = it.next();
			Integer size = m_levels.get(level);
			if (size == 0) {
				it.remove();
			}
		}
		List<Integer> levels = new ArrayList<>(m_levels.keySet());
		Collections.sort(levels);
		int levelCount = 0;
		for (Integer level : levels) {
			List<Node> nodes = getNodes(level);
			Collections.sort(nodes, new NodeXComparator());
			int xpos = 0;
			for (Node n : nodes) {
				n.setx(xpos);
				n.sety(levelCount);
				xpos++;
			}
			m_levels.remove(level);
			if (xpos > 0) {
				m_levels.put(levelCount, xpos);
			}
			levelCount++;
		}
	}

	// Makes room by shifting right every node already on the level whose x is at or beyond the new
	// node's x. The node is not yet in m_nodes, so it is not shifted itself. Example: nodes at
	// 0,1,2 plus a new node at x 1 give 0,2,3 and the new node at 1.
	public void insertNode(Node node) {
		int y = (int) node.gety();
		Integer count = m_levels.get(y);
		if (count == null) {
			m_levels.put(y, 1);
		} else {
			m_levels.put(y, ++count);
		}
		List<Node> list = getNodes(y);
		for (int i = 0; i < list.size(); i++) {
			Node tmp = list.get(i);
			if (tmp.getx() >= node.getx()) {
				int tx = (int) tmp.getx();
				tmp.setx(++tx);
			}
		}
		m_nodes.put(node.getID(), node);
		// connections to nodes on the same level are dropped
		for (Iterator<Connection> it = node.getTargets().iterator(); it.hasNext(); ) {
			Connection con = it.next();
			Node target = getNode(con.getTagetID());
			// The connection is also removed from the node's own target set. A target not yet in
			// the cube has no level to compare, so its connection is kept.
			if (target != null && target.gety() == node.gety()) {
				it.remove();
			} else {
				m_connections.put(con.getID(), con);
			}
		}
	}

	// Unlike addNode, this sets no m_cube and applies no "agt" level rule.
	public void addRoot(Node node) {
		applyCoordinats(node);
		m_nodes.put(node.getID(), node);
		m_roots.put(node.getID(), node);

		for (Connection con : node.getTargets()) {
			m_connections.put(con.getID(), con);
		}
	}

	// The first node on a level gets x 0 when its x is 0 or negative. Otherwise a negative x means
	// "append": for example, a level holding 3 nodes gives x 3, and the count becomes 4. A
	// non-negative x is kept without moving other nodes.
	private void applyCoordinats(Node n) {
		int y = (int) n.gety();
		Integer count = m_levels.get(y);
		if (count == null) {
			m_levels.put(y, 1);
			if (n.getx() <= 0) {
				n.setx(0);
			}
		} else {
			if (n.getx() < 0) {
				n.setx(count);
			}
			m_levels.put(y, ++count);
		}
	}

	// Returns at least 1, even when there are no levels.
	public int getMaxElements() {
		int max = 1;
		for (Iterator levelIT = m_levels.keySet().iterator(); levelIT.hasNext(); ) {
			Integer level = (Integer) levelIT.next();
			max = Math.max(max, m_levels.get(level));
		}
		return max;
	}

	public int getSize(int level) {
		Integer size = m_levels.get(level);
		if (size == null) {
			size = 0;
		}
		return size;
	}

	// moveNode, moveHorizontal and cleanLastLevel treat this value minus 1 as the last level. That
	// holds only while the level keys run 0..n-1 without gaps, as pack leaves them.
	public int getRealSlices() {
		return m_levels.size();
	}

	public Map<String, Node> getRoots() {
		return m_roots;
	}

	public void setDataObject(String key, Object value) {
		m_attributes.put(key, value);
	}

	public Object getDataObject(String key) {
		return m_attributes.get(key);
	}

	public Map getDataObjects() {
		return m_attributes;
	}

	public Map<String, Node> getNodes() {
		return m_nodes;
	}

	public Map<String, Connection> getConnections() {
		return m_connections;
	}

	// Builds a tree from node id by following connections whose type matches direction, ignoring
	// case. See addChildren.
	public GroupTreeObject getTree(String id, String direction, List<String> endTypes) {
		GroupTreeObject root;
		Node n = m_nodes.get(id);
		root = new GroupTreeObject(new TreeObject(n.getName(), n.getType(), n.getID()));
		addChildren(direction, endTypes, root, n);
		return root;
	}

	public void clear() {
		m_nodes.clear();
		m_connections.clear();
		m_levels.clear();
		m_roots.clear();
		m_attributes.clear();
	}

	// Leaf entries become nodes on startY with x -1, so applyCoordinats appends them. A leaf with
	// a linked path adds only a "link" connection. Folders get x 1,2,3… in order and are recursed
	// one level lower at startY+1.
	public void addTree(GroupTreeObject root, String cubeRootID, int startY, int z) {
		Node n = m_nodes.get(cubeRootID);
		if (n == null) {
			return;
		}
		int folderX = 0;
		Node lastElement;
		GroupTreeObjectLast gtol;
		for (Iterator it = root.getElements().iterator(); it.hasNext(); ) {
			GroupTreeObject gto = (GroupTreeObject) it.next();
			if (gto instanceof GroupTreeObjectLast) {
				gtol = (GroupTreeObjectLast) gto;

				if (gtol.getLinkedPath() != null) {
					n.addTargetYplus(this, gtol.getLinkedPath(), "link");
				} else {
					// The path is the node ID unless the tree object is an IID, whose own ID is
					// used instead.
					String ID = gto.getPath();
					Object o = gto.getTreeObject().getObject();
					if (o != null && o instanceof IID) {
						ID = ((IID) o).getID();
					}
					lastElement = new Node(this, ID, -1, startY, z,
							gto.getName(),
							gto.getTreeObject().getType());
					lastElement.setObject(o);
					n.addTargetYplus(this, lastElement.getID(), "");
					addNode(lastElement);
				}
			} else {
				folderX++;
				Node folder = new Node(this, gto.getPath(), folderX, startY, z,
						gto.getName(),
						gto.getTreeObject().getType());

				n.addTargetYplus(this, folder.getID(), "");
				addNode(folder);

				addTree(gto, folder.getID(), startY + 1, z);
			}
		}
	}

	// Depth-first walk. A child whose type is in endTypes becomes a leaf and is not expanded.
	// Targets missing from m_nodes are skipped.
	private void addChildren(String direction, List<String> endTypes, GroupTreeObject currGTO, Node currNode) {
		Set<Connection> clist = currNode.getTargets();
		for (Iterator<Connection> it = clist.iterator(); it.hasNext(); ) {
			Connection c = it.next();
			if (c.getType().equalsIgnoreCase(direction)) {
				String targetID = c.getTagetID();
				Node child = m_nodes.get(targetID);
				if (child != null) {
					String type = child.getType();

					if (endTypes.contains(type)) {
						GroupTreeObjectLast gtol = new GroupTreeObjectLast(
								new TreeObject(child.getName(), child.getType(), child.getID()), null, null);
						currGTO.addElement(gtol);
						continue;
					}

					GroupTreeObject gto = new GroupTreeObject(
							new TreeObject(child.getName(), child.getType(), child.getID()));
					currGTO.addElement(gto);

					addChildren(direction, endTypes, gto, child);
				}
			}
		}
	}

	public Node getNode(String id) {
		return m_nodes.get(id);
	}

	// Writes every node in m_nodes order. Any failure is logged at level 2 and not thrown.
	public void storeXML(String filename) {
		try {
			DocumentBuilderFactory docFactory = SecureDocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// Create new document
			Document doc = docBuilder.newDocument();

			// Create cube
			Element root = doc.createElement("GCUBE");
			doc.appendChild(root);
			for (Iterator it = m_nodes.keySet().iterator(); it.hasNext(); ) {
				String id = (String) it.next();
				Node n = m_nodes.get(id);
				createNodeXML(doc, root, n);
			}
			writeXml(doc, new File(filename));
		} catch (Throwable e) {
			RTLogger.print(2, "", e);
		}
	}

	// Nodes of excluded types are skipped but stay in m_nodes, so connections pointing at them are
	// still written.
	public void storeXML(String filename, List<String> exceptTypes) {
		try {
			DocumentBuilderFactory docFactory = SecureDocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// Create new document
			Document doc = docBuilder.newDocument();

			// Create cube
			Element root = doc.createElement("GCUBE");
			doc.appendChild(root);
			for (Iterator<String> it = m_nodes.keySet().iterator(); it.hasNext(); ) {
				String id = it.next();
				Node n = m_nodes.get(id);
				if (exceptTypes.contains(n.getType())) {
					continue;
				}
				// Removes, from the live node itself, every target connection whose target is not
				// in m_nodes, so the in-memory graph changes as well.
				for (Iterator<Connection> connIt = n.getTargets().iterator(); connIt.hasNext(); ) {
					Connection conn = connIt.next();
					if (!m_nodes.containsKey(conn.getTagetID())) {
						connIt.remove();
					}
				}
				createNodeXML(doc, root, n);
			}
			writeXml(doc, new File(filename));
		} catch (Throwable e) {
			RTLogger.print(2, "", e);
		}
	}

	// A missing or unreadable file is silently ignored.
	public void loadXML(String pathname) {
		File file = new File(pathname);
		if (file.exists() && file.canRead()) {
			loadXML(file);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void loadXML(File file) {
		try {
			FileInputStream fio = new FileInputStream(file);
			try {

				DocumentBuilderFactory docFactory = SecureDocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

				Document doc = docBuilder.parse(fio);
				Element top = doc.getDocumentElement();

				NodeList nl = top.getChildNodes();

				for (int i = 0; i < nl.getLength(); i++) {
					org.w3c.dom.Node item = nl.item(i);
					String node = item.getNodeName();
					if (node.equals(GNODE)) {
						String id = XMLFactory.unescape(((Element) item).getAttribute(ID));
						String xS = XMLFactory.unescape(((Element) item).getAttribute(X));
						// A missing or unparsable coordinate stays at 0.
						double x = 0;
						try {
							x = Double.parseDouble(xS);
						} catch (Throwable e) {
						}
						String yS = XMLFactory.unescape(((Element) item).getAttribute(Y));
						double y = 0;
						try {
							y = Double.parseDouble(yS);
						} catch (Throwable e) {
						}
						String zS = XMLFactory.unescape(((Element) item).getAttribute(Z));
						double z = 0;
						try {
							z = Double.parseDouble(zS);
						} catch (Throwable e) {
						}
						String name = XMLFactory.unescape(((Element) item).getAttribute(NAME));
						String type = XMLFactory.unescape(((Element) item).getAttribute(TYPE));

						Node n = new Node(this, id, x, y, z, name, type);
						String imgURL = XMLFactory.unescape(((Element) item).getAttribute(IMAGE_URL));
						n.setImgURL(imgURL);

						NodeList cl = item.getChildNodes();
						for (int j = 0; j < cl.getLength(); j++) {
							org.w3c.dom.Node itemC = cl.item(j);
							String nname = itemC.getNodeName();
							if (nname.equals(PROPS)) {
								org.w3c.dom.Node cdata = XMLFactory.searchCDATA(itemC);
								String data = cdata.getNodeValue().trim();

								Properties elProperties = XMLFactory.extractProperties(
										SEPARATOR_DEFAULT + "", data);
								if (elProperties != null) {
									n.setProperties(elProperties);
								}

							} else if (nname.equals(GCONNECTION)) {
								// The stored source ID is read but not used, because the
								// connection is attached to the enclosing node n.
								XMLFactory.unescape(((Element) itemC).getAttribute(SOURCE_ID));
								String targetID = XMLFactory.unescape(((Element) itemC).getAttribute(TARGET_ID));
								String typeC = XMLFactory.unescape(((Element) itemC).getAttribute(TYPE));
								String cat = XMLFactory.unescape(((Element) itemC).getAttribute(CATEGORY));

								NodeList connCH = itemC.getChildNodes();
								Properties connProperties = null;
								for (int k = 0; k < connCH.getLength(); k++) {
									org.w3c.dom.Node nodeInC = connCH.item(k);
									String nnameInC = nodeInC.getNodeName();
									if (nnameInC.equals(PROPS)) {
										org.w3c.dom.Node cdata = XMLFactory.searchCDATA(nodeInC);
										String data = cdata.getNodeValue().trim();

										connProperties = XMLFactory.extractProperties(
												SEPARATOR_DEFAULT + "", data);
										// Empty properties are passed on as null.
										if (connProperties != null && connProperties.isEmpty()) {
											connProperties = null;
										}
									}
								}
								n.addTargetConnection(this, typeC, targetID, cat, connProperties);
							}
						}
						// Only type "root" is also registered in m_roots.
						if (type.equals("root")) {
							addRoot(n);
						} else {
							addNode(n);
						}
					} else if (node.equals(GSEP)) {
						String id = XMLFactory.unescape(((Element) item).getAttribute(ID));
						String xS = XMLFactory.unescape(((Element) item).getAttribute(X));
						double x = 0;
						try {
							x = Double.parseDouble(xS);
						} catch (Throwable e) {
						}
						String yS = XMLFactory.unescape(((Element) item).getAttribute(Y));
						double y = 0;
						try {
							y = Double.parseDouble(yS);
						} catch (Throwable e) {
						}
						String zS = XMLFactory.unescape(((Element) item).getAttribute(Z));
						double z = 0;
						try {
							z = Double.parseDouble(zS);
						} catch (Throwable e) {
						}
						String name = "";
						String type = GSEP;

						// Separators are always rebuilt with an empty name and type GSEP, whatever
						// the element's attributes hold.
						Separator n = new Separator(this, id, x, y, z, name, type);
						addNode(n);
					}
				}
			} catch (Throwable e) {
				RTLogger.print(1, "Error parsing xml file: " + e.getMessage());
				RTLogger.print(2, "", e);
			}
			try {
				fio.close();
			} catch (Throwable e) {
			}
		} catch (FileNotFoundException e) {
		}

	}

	// Separator nodes are written as GSEP, without properties or connections.
	public void createNodeXML(Document doc, Element root, Node node) throws IOException {
		if (node instanceof Separator) {
			createSeparatorXML(doc, root, (Separator) node);
			return;
		}
		Element el = doc.createElement(GNODE);
		el.setAttribute(ID, XMLFactory.escape(node.getID()));
		el.setAttribute(NAME, XMLFactory.escape(node.getName()));
		el.setAttribute(TYPE, XMLFactory.escape(node.getType()));
		// Coordinates are written as double text, such as "3.0", which loadXML parses back.
		el.setAttribute(X, node.getx() + "");
		el.setAttribute(Y, node.gety() + "");
		el.setAttribute(Z, node.getz() + "");
		// A null image URL becomes the text "null", and loadXML reads it back as that text.
		el.setAttribute(IMAGE_URL, XMLFactory.escape(node.getImgURL() + ""));

		Element cdata = XMLFactory.getCDATA(doc, PROPS, node.getProperties(), SEPARATOR_DEFAULT + "");
		el.appendChild(cdata);

		Set<Connection> list = node.getTargets();
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			Connection conn = (Connection) it.next();
			createConnectionXML(doc, el, conn);
		}
		root.appendChild(el);
	}

	public void createConnectionXML(Document doc, Element node, Connection conn) throws IOException {
		Element el = doc.createElement(GCONNECTION);
		el.setAttribute(SOURCE_ID, XMLFactory.escape(conn.getSourceID()));
		el.setAttribute(TARGET_ID, XMLFactory.escape(conn.getTagetID()));
		el.setAttribute(TYPE, XMLFactory.escape(conn.getType()));
		el.setAttribute(CATEGORY, XMLFactory.escape(conn.getSubType()));
		Element cdata = XMLFactory.getCDATA(doc, PROPS, conn.getProperties(), SEPARATOR_DEFAULT + "");
		el.appendChild(cdata);
		node.appendChild(el);
	}

	public void createSeparatorXML(Document doc, Element root, Separator node) throws IOException {
		Element el = doc.createElement(GSEP);
		el.setAttribute(ID, XMLFactory.escape(node.getID()));
		el.setAttribute(NAME, XMLFactory.escape(node.getName()));
		el.setAttribute(TYPE, XMLFactory.escape(node.getType()));
		el.setAttribute(X, node.getx() + "");
		el.setAttribute(Y, node.gety() + "");
		el.setAttribute(Z, node.getz() + "");
		root.appendChild(el);
	}

	protected static boolean writeXml(Document doc, File file) {
		return XMLFactory.writeXml(doc, file);
	}

	// Scans all nodes and truncates y to int, returning a new list in insertion order.
	public List<Node> getNodes(int level) {
		List<Node> list = new ArrayList<>();
		for (Iterator it = m_nodes.keySet().iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			Node n = m_nodes.get(id);
			if (level == (int) n.gety()) {
				list.add(n);
			}
		}
		return list;
	}

	// Sets the old level's count to 0 and leaves that entry in place. Each moved node is then
	// counted on newLevel through applyCoordinats, keeping its x unless the x is negative.
	public void moveNodes(int level, int newLevel) {
		Iterator it = m_nodes.keySet().iterator();
		m_levels.put(level, 0);
		while (it.hasNext()) {
			String id = (String) it.next();
			Node n = m_nodes.get(id);
			if (level == (int) n.gety()) {
				n.sety(newLevel);
				applyCoordinats(n);
			}
		}
	}

	// Level-0 and "service" nodes never move, and a level-1 node cannot move up. The node leaves
	// its old level with its connections kept. If that level is now empty, moving up shifts every
	// later level up by one and trims zero-count levels from the end. Moving down instead leaves a
	// Separator at x 0 to hold the level. Returns that separator, or null.
	public Separator moveNode(Node n, int inc) {
		Separator sep = null;
		if (n.gety() == 0 || n.getType().equals("service")) {
			return sep;
		}
		if (n.gety() <= 1 && inc < 0) {
			return sep;
		}
		int oldLevel = (int) n.gety();
		removeNode(n, true);
		if (getNodes(oldLevel).size() == 0) {
			if (inc < 0) {
				for (int i = oldLevel + 1; i < getRealSlices(); i++) {
					moveNodes(i, i - 1);
				}
				for (int i = getRealSlices() - 1; i > 0; i--) {
					if (m_levels.get(i) == 0) {
						m_levels.remove(i);
					} else {
						break;
					}
				}
			} else if (inc > 0) {
				sep = new Separator(this, UUID.randomUUID().toString(), 0, oldLevel, n.getz(), "", GSEP);
				insertNode(sep);
			}
		}
		int mY = inc + oldLevel;
		n.sety(mY);
		// Landing on the last level first pushes that level's nodes onto a new level below it, and
		// the moved node takes x 0. Example: levels 0..2, node on 1 with inc 1: level-2 nodes go
		// to 3, and the node sits at (0,2).
		if (mY == getRealSlices() - 1) {
			moveNodes(getRealSlices() - 1, getRealSlices());
			n.setx(0);
		}
		insertNode(n);
		return sep;
	}

	// With keepConnection, the node's connections stay in m_connections and in its own targets.
	// Otherwise, connections from it are dropped, and connections to it are also removed from
	// their source node.
	public void removeNode(Node node, boolean keepConnection) {
		String removedID = removeNodeInternal(node);

		if (keepConnection) {
			return;
		}
		for (Iterator it = m_connections.keySet().iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			Connection con = m_connections.get(id);
			if (con.getSourceID().equals(removedID)) {
				it.remove();
			} else if (con.getTagetID().equals(removedID)) {
				String parentID = con.getSourceID();
				Node n = getNode(parentID);
				if (n != null) {
					n.removeConnection(con);
				}
				it.remove();
			}
		}
	}

	// Expects the node's level to have a count. Decrements that count and closes the gap: with
	// nodes at x 0,1,2, removing 1 moves 2 to 1. Connections are not touched.
	private String removeNodeInternal(Node node) {
		String id = node.getID();
		int xpos = (int) node.getx();
		m_nodes.remove(id);
		int level = (int) node.gety();
		Integer count = m_levels.get(level);
		m_levels.put(level, --count);
		List<Node> list = getNodes(level);
		for (int i = 0; i < list.size(); i++) {
			Node n = list.get(i);
			int nx = (int) n.getx();
			if (nx > xpos) {
				n.setx(--nx);
			}
		}
		return id;
	}

	// Nodes on the last level do not move, and x 0 cannot move left. A move to x equal to the
	// level size, for example the node at x 2 of 3 moving +1, leaves a Separator at x 2 and puts
	// the node at x 3. Any other move is a swap: from 0,1,2, moving x 0 by +1 puts it at 1 and the
	// old x-1 node at 0.
	public Separator moveHorizontal(Node node, int inc) {
		if (node.gety() == getRealSlices() - 1) {
			return null;
		}
		if (node.getx() <= 0 && inc < 0) {
			return null;
		}
		Separator sep = null;
		int oldX = (int) node.getx();
		int newX = oldX + inc;
		if (newX == getSize((int) node.gety())) {
			removeNodeInternal(node);
			sep = new Separator(this, UUID.randomUUID().toString(), oldX, node.gety(), node.getz(), "", GSEP);
			insertNode(sep);
		} else {
			removeNodeInternal(node);
		}
		node.setx(newX);
		insertNode(node);
		return sep;
	}

	// Removes the last level entry only when its count is 0, and expects that entry to exist.
	public void cleanLastLevel() {
		if (m_levels.get(getRealSlices() - 1) == 0) {
			m_levels.remove(getRealSlices() - 1);
		}
	}

	// Ignores a null connection or one without a source. Otherwise it detaches the connection from
	// its source node and from m_connections.
	public void removeConnection(Connection c) {
		if (c == null || c.getSourceID() == null) {
			return;
		}
		Node n = getNode(c.getSourceID());
		if (n != null) {
			n.removeConnection(c);
		}
		m_connections.remove(c.getID());
	}

	public void invalidateStatuses() {
		for (Iterator it = m_nodes.keySet().iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			Node n = m_nodes.get(id);
			// Only nodes reporting an available status are cast, through getObject, to
			// IServiceStatus.
			if (n != null && n.isStatusAvailable()) {
				IServiceStatus iss = (IServiceStatus) n.getObject();
				iss.invalidateStatus();
			}
		}
	}
}

package com.britevio.shared.jobs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A named group of job attributes and sub-groups, kept in the order they were added. In XML a
 * group is a "group" element holding a "name" element, its "attribute" elements and its "group"
 * elements.
 */
public class Group {

	public static final String GROUP = "group";
	public static final String NAME = "name";

	protected String m_name = null;
	protected Map<String, AbstractAttribute> m_mapAttributes = new LinkedHashMap<String, AbstractAttribute>();
	public Map<String, Group> m_mapGroups = new LinkedHashMap<String, Group>();

	/**
	 * An unnamed group, to be filled by parse.
	 */
	public Group() {
	}

	public Group(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Replaces an attribute of the same name.
	 */
	public void addAttribute(AbstractAttribute attr) {
		m_mapAttributes.put(attr.getName(), attr);
	}

	public AbstractAttribute getAttribute(String name) {
		return m_mapAttributes.get(name);
	}

	public AbstractAttribute removeAttribute(String name) {
		return m_mapAttributes.remove(name);
	}

	public Map<String, AbstractAttribute> getAttributes() {
		return m_mapAttributes;
	}

	/**
	 * Replaces a sub-group of the same name.
	 */
	public void addGroup(Group group) {
		m_mapGroups.put(group.getName(), group);
	}

	public Group getGroup(String name) {
		return m_mapGroups.get(name);
	}

	public Map<String, Group> getGroups() {
		return m_mapGroups;
	}

	/**
	 * Follows the sub-groups named by all but the last entry of path; the last entry names the
	 * attribute. Returns null when a step is missing.
	 */
	public AbstractAttribute getAttributeByPath(String[] path) {
		Group g = this;
		for (int i = 0; i < path.length - 1 && g != null; i++) {
			g = g.getGroup(path[i]);
		}
		return g == null ? null : g.getAttribute(path[path.length - 1]);
	}

	/**
	 * Reads name, attributes and sub-groups from the direct children of the element. Attributes of
	 * an unknown type are skipped.
	 */
	public void parse(Element eGroup) {
		NodeList nl = eGroup.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element el = (Element) n;
			if (NAME.equalsIgnoreCase(el.getNodeName())) {
				m_name = el.getTextContent();
			} else if (AbstractAttribute.ATTRIBUTE.equalsIgnoreCase(el.getNodeName())) {
				AbstractAttribute attr = createAttribute(getChildText(el, AbstractAttribute.TYPE));
				if (attr != null) {
					attr.parse(el);
					addAttribute(attr);
				}
			} else if (GROUP.equalsIgnoreCase(el.getNodeName())) {
				Group g = new Group();
				g.parse(el);
				addGroup(g);
			}
		}
	}

	private static String getChildText(Element parent, String name) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && name.equalsIgnoreCase(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}

	private static AbstractAttribute createAttribute(String type) {
		if (AbstractAttribute.TYPE_TEXT.equals(type)) {
			return new TextAttribute(null, null, null);
		} else if (AbstractAttribute.TYPE_PASSWORD.equals(type)) {
			return new PasswordAttribute(null, null, null);
		} else if (AbstractAttribute.TYPE_LIST.equals(type)) {
			return new ListAttribute(null, new ArrayList<String>(), null);
		} else if (AbstractAttribute.TYPE_SELECT.equals(type)) {
			return new SelectAttribute(null, null, null, null);
		} else if (AbstractAttribute.TYPE_CHECK.equals(type)) {
			return new CheckAttribute(null, false, null);
		} else if (AbstractAttribute.TYPE_MAP.equals(type)) {
			return new MapAttribute(null, null, null);
		}
		return null;
	}

	/**
	 * Appends this group as a "group" element to parent, which may be the document itself.
	 */
	public void addToXML(Node parent) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element el = doc.createElement(GROUP);
		parent.appendChild(el);
		AbstractAttribute.setAttr(el, NAME, m_name);
		for (AbstractAttribute attr : m_mapAttributes.values()) {
			attr.addToXML(el);
		}
		for (Group g : m_mapGroups.values()) {
			g.addToXML(el);
		}
	}
}

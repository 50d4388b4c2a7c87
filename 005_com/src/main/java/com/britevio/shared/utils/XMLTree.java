/*
 * Converts between an XML document and an in-memory tree of GroupTreeObject nodes, in both
 * directions. parseXML reads the stream with SecureDocumentBuilderFactory, wraps the document
 * element in a GroupTreeObject under a synthetic root group, and processElement then recurses:
 * each GROUP element becomes a nested GroupTreeObject and any other element becomes a
 * GroupTreeObjectLast leaf. getXML walks such a tree back into a new Document, with createElement
 * emitting GROUP or ELEMENT tags. The attributes name, type, link, value and oid map to TreeObject
 * fields, and with includeAttributes any other attribute goes into the node's attribute map.
 */
package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLTree {

	public static String GROUP = "GROUP";
	public static String ELEMENT = "ELEMENT";
	public static String NAME = "name";
	public static String TYPE = "type";
	public static String LINK = "link";
	public static String VALUE = "value";
	public static String OID = "oid";

	@Deprecated
	public GroupTreeObject parseXML(InputStream io) {
		return parseXML(io, false);
	}

	@Deprecated
	public GroupTreeObject parseXMLStrict(InputStream io) {
		return parseXML(io, false);
	}

	/**
	 * Names of the attributes already carried by TreeObject fields; processAttributes skips these
	 * keys so they are not duplicated in a node's attribute map.
	 */
	public static Map<String, String> m_fixedAttributes = new HashMap<String, String>();

	static {
		m_fixedAttributes.put(NAME, NAME);
		m_fixedAttributes.put(XMLTree.TYPE, XMLTree.TYPE);
		m_fixedAttributes.put(LINK, LINK);
		m_fixedAttributes.put(VALUE, VALUE);
		m_fixedAttributes.put(OID, OID);
	}

	/**
	 * The returned group is named "root" with an empty type and a null value, and the parsed
	 * document element becomes its child. Any failure is logged at levels 6 and 2 and rethrown
	 * wrapped in an unchecked RuntimeException.
	 */
	public GroupTreeObject parseXML(InputStream io, boolean includeAttributes) {
		GroupTreeObject root = new GroupTreeObject(new TreeObject("root", "", null));

		try {
			parse(io, root, includeAttributes);
		}
		catch (Throwable e) {
			RTLogger.print(6, "Error parsing xml file: " + e.getMessage());
			RTLogger.print(2, "", e);
			throw new RuntimeException(e);
		}

		return root;
	}

	protected void parse(InputStream io, GroupTreeObject root, boolean includeAttributes) throws SAXException, IOException, ParserConfigurationException {

		Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(io);
		Element top = doc.getDocumentElement();

		// Falls back to an empty type when unescape yields null, so later code never sees a null
		// group type.
		String type = XMLFactory.unescape(top.getAttribute(TYPE));
		if (type == null)
			type = "";
		String obj = XMLFactory.unescape(top.getAttribute(VALUE));
		TreeObject treeObject = new TreeObject(XMLFactory.unescape(top.getAttribute(NAME)), type, obj);

		try {
			// Any Throwable from reading or setting the oid is swallowed, so a bad oid leaves the
			// node without one and parsing continues.
			treeObject.setOID(XMLFactory.unescape(top.getAttribute(OID)));
		}
		catch (Throwable e) {
		}

		GroupTreeObject groupTO = new GroupTreeObject(treeObject);

		if (includeAttributes) {
			processAttributes(top, groupTO);
		}
		root.addElement(groupTO);
		processElement(top, groupTO, includeAttributes);
	}

	protected void processElement(Element top, GroupTreeObject groupTO, boolean includeAttributes) {
		NodeList nl = top.getChildNodes();
		int length = nl.getLength();
		// The child count includes text and comment nodes, so this is only an upper bound on the
		// elements added.
		groupTO.ensureCapacity(length);
		for (int i = 0; i < length; i++) {
			Node item = nl.item(i);
			// Only element nodes become tree nodes; text, whitespace and comments are skipped.
			if (item instanceof Element) {
				Element itemAsElement = (Element) item;
				String node = item.getNodeName();
				if (node.equals(GROUP)) {
					String nameF = XMLFactory.unescape(itemAsElement.getAttribute(NAME));
					String typeF = XMLFactory.unescape(itemAsElement.getAttribute(TYPE));
					if (typeF == null)
						typeF = "";
					String obj = XMLFactory.unescape(itemAsElement.getAttribute(VALUE));
					TreeObject treeObject = new TreeObject(nameF, typeF, obj);

					try {
						treeObject.setOID(XMLFactory.unescape(itemAsElement.getAttribute(OID)));
					}
					catch (Throwable e) {
					}

					GroupTreeObject gto = new GroupTreeObject(treeObject);
					if (includeAttributes) {
						processAttributes(itemAsElement, gto);
					}
					groupTO.addElementNoSorting(gto);
					// Recursion depth equals the GROUP nesting depth of the document.
					processElement(itemAsElement, gto, includeAttributes);
				}
				else {
					NamedNodeMap nnm = item.getAttributes();
					if (nnm != null) {
						String nameItem = XMLFactory.unescape(itemAsElement.getAttribute(NAME));
						String typeItem = XMLFactory.unescape(itemAsElement.getAttribute(TYPE));
						String linkItem = null;
						String link = XMLFactory.unescape(itemAsElement.getAttribute(LINK));
						// A blank or whitespace-only link is treated as no link, which affects
						// both the icon chosen below and whether getXML writes a link attribute.
						if (link != null) {
							linkItem = link;
							if (linkItem.trim().length() == 0)
								linkItem = null;
						}

						String obj = XMLFactory.unescape(itemAsElement.getAttribute(VALUE));
						ITreeObject to = new TreeObject(nameItem, typeItem, obj);

						try {
							to.setOID(XMLFactory.unescape(itemAsElement.getAttribute(OID)));
						}
						catch (Throwable e) {
						}

						// The icon depends on type and link: type "msg" with link "a/b" gives
						// IMAGE_MSG_LNK, type "msg" without a link gives IMAGE_MSG, and any type
						// other than mon, msg or pkg leaves the icon null.
						String icon = null;
						if (typeItem.equals("mon")) {
							icon = "IMAGE_MON";
							if (linkItem != null) {
								icon = "IMAGE_MON_LNK";
							}
						}
						else if (typeItem.equals("msg")) {
							icon = "IMAGE_MSG";
							if (linkItem != null) {
								icon = "IMAGE_MSG_LNK";
							}
						}
						else if (typeItem.equals("pkg")) {
							icon = "IMAGE_PKG";
							if (linkItem != null) {
								icon = "IMAGE_PKG_LNK";
							}
						}
						GroupTreeObjectLast gtol = new GroupTreeObjectLast(to, linkItem, icon);
						if (includeAttributes) {
							processAttributes(itemAsElement, gtol);
						}

						groupTO.addElementNoSortingNoChecking(gtol);
					}
				}
			}
		}
	}

	/**
	 * Copies every attribute except the fixed ones, unescaping both its name and its value.
	 */
	private void processAttributes(Element itemAsElement, GroupTreeObject gto) {
		NamedNodeMap nnm = itemAsElement.getAttributes();
		for (int ai = 0; ai < nnm.getLength(); ai++) {
			Attr attr = (Attr) nnm.item(ai);
			String attrName = XMLFactory.unescape(attr.getNodeName());
			String attrValue = XMLFactory.unescape(attr.getNodeValue());
			if (m_fixedAttributes.containsKey(attrName) == false) {
				gto.setAttribute(attrName, attrValue);
			}
		}
	}

	public Document getXML(GroupTreeObject root) {
		return getXML(root, false);
	}

	/**
	 * Each child of root is appended directly to the Document, which accepts only one document
	 * element. Errors are logged and rethrown as a RuntimeException carrying the original message
	 * and stack trace but not the cause.
	 */
	public Document getXML(GroupTreeObject root, boolean includeAttributes) {

		Document doc = null;
		try {
			doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			List<GroupTreeObject> al = root.getElements();

			for (int i = 0; i < al.size(); i++) {
				createElement(doc, null, al.get(i), includeAttributes);
			}
		}
		catch (Throwable e) {
			RTLogger.print(2, "XML create Doc error. ", e);
			RuntimeException re = new RuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}

		return doc;
	}

	/**
	 * The branch is chosen by instanceof GroupTreeObjectLast. A group is attached to its parent
	 * before its children are built, while a leaf is attached only after all its attributes are
	 * set.
	 */
	protected Element createElement(Document doc, Node top, GroupTreeObject gto, boolean includeAttributes) {
		Element el = null;
		if (!(gto instanceof GroupTreeObjectLast)) {
			el = doc.createElement(GROUP);
			el.setAttribute(NAME, XMLFactory.escape(gto.getName()));
			if (top == null)
				doc.appendChild(el);
			else
				top.appendChild(el);


			String type = gto.getTreeObject().getType();
			if (type != null) {
				el.setAttribute(TYPE, XMLFactory.escape(type));
			}
			else {
				// A null type is written as an empty string, which matches the empty-type fallback
				// used when parsing.
				el.setAttribute(TYPE, XMLFactory.escape(""));
			}

			Object obj = gto.getTreeObject().getObject();
			if (obj != null) {
				// Only a String value is written; any other object on a group is dropped from the
				// XML.
				if (obj instanceof String) {
					el.setAttribute(VALUE, XMLFactory.escape(obj));
				}
			}

			String oid = gto.getTreeObject().getOID();
			// An empty oid is omitted, and parsing reads it back as an absent attribute.
			if (oid != null && oid.length() > 0) {
				el.setAttribute(OID, XMLFactory.escape(oid));
			}

			Map<String, String> attributes = gto.getAttributes();
			if (attributes != null) {
				Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> en = it.next();
					el.setAttribute(en.getKey(), XMLFactory.escape(en.getValue()));
				}
			}

			if (gto.getIcon() != null && gto.getIcon().length() > 0)
				el.setAttribute("GTOICON", XMLFactory.escape(gto.getIcon()));

			List<GroupTreeObject> al = gto.getElements();

			for (int i = 0; i < al.size(); i++) {
				createElement(doc, el, al.get(i), includeAttributes);
			}
		}
		else {
			GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
			el = doc.createElement(ELEMENT);
			Object obj = gtol.getTreeObject().getObject();
			el.setAttribute(NAME, XMLFactory.escape(gtol.getName()));
			el.setAttribute(TYPE, XMLFactory.escape(gtol.getTreeObject().getType()));

			String link = gtol.getLinkedPath();

			if (link != null) {
				el.setAttribute(LINK, XMLFactory.escape(link));
			}

			if (obj != null) {
				if ((obj instanceof String) || (obj instanceof ITreeObject)) {

					// The value is omitted when it equals the name. For example, a leaf named
					// "cpu" with value "cpu" emits no value attribute.
					if (!gtol.getName().equals(obj.toString())) {
						el.setAttribute(VALUE, XMLFactory.escape(obj.toString()));
					}
				}
			}

			String oid = gtol.getTreeObject().getOID();
			if (oid != null && oid.length() > 0) {
				el.setAttribute(OID, XMLFactory.escape(oid));
			}

			Map<String, String> attributes = gto.getAttributes();
			if (attributes != null) {
				Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> en = it.next();
					el.setAttribute(en.getKey(), XMLFactory.escape(en.getValue()));
				}
			}

			if (gto.getIcon() != null && gto.getIcon().length() > 0)
				el.setAttribute("GTOICON", XMLFactory.escape(gto.getIcon()));

			// The leaf is attached last, after its attributes have been filled in.
			if (top == null)
				doc.appendChild(el);
			else
				top.appendChild(el);
		}
		return el;
	}
}

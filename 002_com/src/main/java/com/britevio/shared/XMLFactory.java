package com.britevio.shared;

import com.britevio.log.RTLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the XML files of the product. Properties are kept in CDATA sections as
 * "KEY=value" entries, each followed by the file's separator (SEPARATOR element) and a line break.
 * An instance reads and writes a list of such property sets: a root element holding one item
 * element per set, e.g. ACTIONS / ACTION.
 */
public class XMLFactory {

	public static final String SEPARATOR = "SEPARATOR";
	public static final String VERSION = "VERSION";
	public static final String DEFAULT_SEPARATOR = "\u25BA";

	private String m_rootTag;
	private String m_itemTag;

	public XMLFactory(String rootTag, String itemTag) {
		m_rootTag = rootTag;
		m_itemTag = itemTag;
	}

	/**
	 * The property sets of all item elements; a file that fails to read gives the sets read so far.
	 */
	public ArrayList<Properties> loadFile(File file) {
		ArrayList<Properties> res = new ArrayList<Properties>();
		try {
			Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			String separator = getSeparator(doc);
			NodeList nl = doc.getElementsByTagName(m_itemTag);
			for (int i = 0; i < nl.getLength(); i++) {
				Node cdata = searchCDATA(nl.item(i));
				if (cdata != null)
					res.add(extractProperties(separator, cdata.getNodeValue()));
			}
		} catch (Exception e) {
			RTLogger.print(1, "Failed reading file: " + file + " " + e.getMessage());
		}
		return res;
	}

	/**
	 * Writes one item element per entry; entries are Actions or Properties.
	 */
	public void storeFile(String filename, ArrayList<?> list) {
		try {
			Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(m_rootTag);
			Element separator = doc.createElement(SEPARATOR);
			separator.setTextContent(DEFAULT_SEPARATOR);
			root.appendChild(separator);
			for (Object o : list) {
				Properties p = null;
				if (o instanceof Action)
					p = ((Action) o).getProperties();
				else if (o instanceof Properties)
					p = (Properties) o;
				if (p != null)
					root.appendChild(getCDATA(doc, m_itemTag, p, DEFAULT_SEPARATOR));
			}
			doc.appendChild(root);
			writeXml(doc, filename);
		} catch (Exception e) {
			RTLogger.print(1, "Failed writing file: " + filename + " " + e.getMessage());
		}
	}

	/**
	 * The text of the first SEPARATOR element, or the default separator.
	 */
	public static String getSeparator(Document doc) {
		NodeList nl = doc.getElementsByTagName(SEPARATOR);
		if (nl.getLength() > 0) {
			String sep = nl.item(0).getTextContent().trim();
			if (sep.length() > 0)
				return sep;
		}
		return DEFAULT_SEPARATOR;
	}

	/**
	 * The whole number at the start of the first VERSION element ("1" and "1.0" give 1), or 1.
	 */
	public static int getVersion(Document doc) {
		NodeList nl = doc.getElementsByTagName(VERSION);
		if (nl.getLength() > 0) {
			String v = nl.item(0).getTextContent().trim();
			int end = 0;
			while (end < v.length() && Character.isDigit(v.charAt(end)))
				end++;
			if (end > 0) {
				try {
					return Integer.parseInt(v.substring(0, end));
				} catch (NumberFormatException e) {
				}
			}
		}
		return 1;
	}

	/**
	 * An element named tagName holding the properties as CDATA, keys in sorted order, one
	 * "separator KEY=value" line each: a value ends its line, as the CLI's policy import reads the
	 * POLICY_VERSION line.
	 */
	public static Element getCDATA(Document doc, String tagName, Properties p, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(p.stringPropertyNames())) {
			sb.append(separator).append(key).append('=').append(p.getProperty(key)).append('\n');
		}
		Element el = doc.createElement(tagName);
		el.appendChild(doc.createCDATASection(sb.toString()));
		return el;
	}

	/**
	 * The first CDATA child of the node, or null. Text holding "]]>" is written as adjacent CDATA
	 * sections; those are returned joined, as one new (detached) section.
	 */
	public static Node searchCDATA(Node node) {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				Node first = nl.item(i);
				if (i + 1 == nl.getLength() || nl.item(i + 1).getNodeType() != Node.CDATA_SECTION_NODE)
					return first;
				StringBuilder sb = new StringBuilder();
				for (; i < nl.getLength() && nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE; i++)
					sb.append(nl.item(i).getNodeValue());
				return first.getOwnerDocument().createCDATASection(sb.toString());
			}
		}
		return null;
	}

	/**
	 * Reads "KEY=value" entries split by the separator. Keys are trimmed, values kept as written
	 * but for the line end that closes each entry; entries without '=' are skipped.
	 */
	public static Properties extractProperties(String separator, String data) {
		Properties p = new Properties();
		for (String entry : data.split(Pattern.quote(separator), -1)) {
			int pos = entry.indexOf('=');
			if (pos == -1)
				continue;
			String key = entry.substring(0, pos).trim();
			String value = entry.substring(pos + 1);
			if (value.endsWith("\n"))
				value = value.substring(0, value.length() - 1);
			if (key.length() > 0)
				p.setProperty(key, value);
		}
		return p;
	}

	/**
	 * Replaces the XML special characters by entities; null gives "".
	 */
	public static String escape(Object obj) {
		if (obj == null)
			return "";
		String s = obj.toString();
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escape; null gives null.
	 */
	public static String unescape(String s) {
		if (s == null || s.indexOf('&') == -1)
			return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * The document as an XML string, or null if it can't be written.
	 */
	public static String writeXml(Document doc) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			transform(doc, bos);
		} catch (Exception e) {
			RTLogger.print(1, "Failed writing XML: " + e.getMessage());
			return null;
		}
		return bos.toString(StandardCharsets.UTF_8);
	}

	public static boolean writeXml(Document doc, String filename) {
		return writeXml(doc, new File(filename));
	}

	/**
	 * @return false if the file could not be written; the reason is logged
	 */
	public static boolean writeXml(Document doc, File file) {
		try (OutputStream os = new FileOutputStream(file)) {
			transform(doc, os);
			return true;
		} catch (Exception e) {
			RTLogger.print(1, "Failed writing XML file: " + file + " " + e.getMessage());
			return false;
		}
	}

	public static void writeXml(Document doc, OutputStream os) {
		try {
			transform(doc, os);
		} catch (Exception e) {
			throw new RuntimeException("Failed writing XML: " + e.getMessage(), e);
		}
	}

	/**
	 * UTF-8, indented. Whitespace between elements (from a parsed file) is left out of the copy
	 * that is written, so indentation does not add up when a file is read and written again.
	 */
	private static void transform(Document doc, OutputStream os) throws Exception {
		Node copy = doc.cloneNode(true);
		removeIndentation(copy);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(copy), new StreamResult(os));
	}

	private static void removeIndentation(Node node) {
		NodeList nl = node.getChildNodes();
		boolean hasElements = false;
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				hasElements = true;
		}
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Node n = nl.item(i);
			if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
				node.removeChild(n);
			else if (n.getNodeType() == Node.ELEMENT_NODE)
				removeIndentation(n);
		}
	}
}

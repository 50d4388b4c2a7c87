package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes policy files: name.mon.xml (monitor policy) and name.msg.xml (message policy).
 * Root POLICY holds SEPARATOR, VERSION (the syntax) and one MONITOR or MESSAGE element with the
 * main properties as CDATA; inside it CONDITIONS (id and description of the group) holds one
 * CONDITION per condition, in order. See XMLFactory for the CDATA form.
 */
public class PolicyFactory {

	public static final String POLICY = "POLICY";
	public static final String MONITOR = "MONITOR";
	public static final String MESSAGE = "MESSAGE";
	public static final String CONDITIONS = "CONDITIONS";
	public static final String CONDITION = "CONDITION";

	public Policy initPolicy(File file) throws PolicyParsingException {
		try {
			Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			String separator = XMLFactory.getSeparator(doc);
			Document docPolicy = getPolicyDocument(doc, MONITOR);
			Node item = docPolicy.getDocumentElement();
			return Policy.createPolicy(separator, getMainProps(doc, item, separator),
					getConditionsProps(item, separator, docPolicy, CONDITIONS), getConditionList(docPolicy, separator));
		} catch (Exception e) {
			RTLogger.print(2, "Failed reading policy file: " + file.getName() + " " + e);
			throw new PolicyParsingException("Failed reading policy file: " + file.getName() + " " + e.getMessage(), e);
		}
	}

	public MsgPolicy initMsgPolicy(File file) throws PolicyParsingException {
		try {
			Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			String separator = XMLFactory.getSeparator(doc);
			Document docPolicy = getPolicyDocument(doc, MESSAGE);
			Node item = docPolicy.getDocumentElement();
			return MsgPolicy.create(separator, getMainProps(doc, item, separator),
					getConditionsProps(item, separator, docPolicy, CONDITIONS), getConditionList(docPolicy, separator));
		} catch (Exception e) {
			RTLogger.print(2, "Failed reading policy file: " + file.getName() + " " + e);
			throw new PolicyParsingException("Failed reading policy file: " + file.getName() + " " + e.getMessage(), e);
		}
	}

	/**
	 * The single policy element copied into a document of its own, so that tag searches see only
	 * what it holds.
	 */
	private Document getPolicyDocument(Document doc, String tagName) throws Exception {
		NodeList nlist = doc.getElementsByTagName(tagName);
		if (nlist.getLength() != 1)
			throw new ConfigException("Invalid " + tagName + " policy");
		Document docPolicy = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		docPolicy.appendChild(docPolicy.importNode(nlist.item(0), true));
		return docPolicy;
	}

	/**
	 * The main properties; the document's VERSION element stands in for a missing VERSION key.
	 */
	private Properties getMainProps(Document doc, Node item, String separator) {
		Node cdata = XMLFactory.searchCDATA(item);
		if (cdata == null)
			throw new ConfigException("Error: NO CDATA section found for:" + item.getNodeName());
		Properties main = XMLFactory.extractProperties(separator, cdata.getNodeValue());
		if (main.getProperty(XMLFactory.VERSION) == null)
			main.setProperty(XMLFactory.VERSION, "" + XMLFactory.getVersion(doc));
		return main;
	}

	/**
	 * The properties of the single group element tagName within doc.
	 */
	protected Properties getConditionsProps(Node item, String separator, Document doc, String tagName) {
		NodeList nl = doc.getElementsByTagName(tagName);
		if (nl.getLength() != 1)
			throw new ConfigException("Invalid " + tagName + " in " + item.getNodeName());
		Node cdata = XMLFactory.searchCDATA(nl.item(0));
		if (cdata == null)
			throw new ConfigException("Error: NO CDATA section found for:" + tagName);
		return XMLFactory.extractProperties(separator, cdata.getNodeValue());
	}

	private List<Properties> getConditionList(Document doc, String separator) {
		NodeList nl = doc.getElementsByTagName(CONDITION);
		List<Properties> res = new ArrayList<Properties>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++) {
			Node cdata = XMLFactory.searchCDATA(nl.item(i));
			if (cdata == null)
				throw new ConfigException("Error: NO CDATA section found for:" + CONDITION + " " + (i + 1));
			res.add(XMLFactory.extractProperties(separator, cdata.getNodeValue()));
		}
		return res;
	}

	private Document createXML(AbstractPolicy p) throws Exception {
		String sep = p.getSeparator() == null ? AbstractPolicy.DEFAULT_SEPARATOR : p.getSeparator();
		Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(POLICY);
		Element separator = doc.createElement(XMLFactory.SEPARATOR);
		separator.setTextContent(sep);
		root.appendChild(separator);
		Element version = doc.createElement(XMLFactory.VERSION);
		version.setTextContent(p.getSyntax());
		root.appendChild(version);

		Element pol = XMLFactory.getCDATA(doc, p instanceof MsgPolicy ? MESSAGE : MONITOR, p.getMainProperties(), sep);
		Element cnds = XMLFactory.getCDATA(doc, CONDITIONS, p.getConditions().getProperties(), sep);
		for (AbstractCondition c : p.getConditions().getConditionList())
			cnds.appendChild(XMLFactory.getCDATA(doc, CONDITION, c.getProperties(), sep));
		pol.appendChild(cnds);
		root.appendChild(pol);
		doc.appendChild(root);
		return doc;
	}

	/**
	 * Writes the policy to the file. Failures are logged.
	 */
	public void storePolicy(AbstractPolicy p, File file) {
		try {
			if (!writeXml(createXML(p), file))
				RTLogger.print(1, "Failed writing policy: " + p.getName() + " to " + file);
		} catch (Exception e) {
			RTLogger.print(1, "Failed writing policy: " + p.getName() + " to " + file + " " + e.getMessage());
		}
	}

	/**
	 * Writes the policy as dir/name.type.xml.
	 * @return the path of the written file
	 */
	public String storePolicy(String dir, AbstractPolicy p) {
		File file = getPolicyFile(dir, p.getName(), p.getPolicyType());
		storePolicy(p, file);
		return file.getPath();
	}

	/**
	 * @param type "mon" or "msg"
	 */
	public File getPolicyFile(String dir, String name, String type) {
		return new File(dir, name + "." + type + ".xml");
	}

	protected boolean writeXml(Document doc, File file) {
		return XMLFactory.writeXml(doc, file);
	}

	/**
	 * A policy version "major.minor" (major 1 ... 99, minor 0 ... 99, e.g. 1.0, 2.99, 3.5) as
	 * major * 100 + minor; "2" counts as 2.0.
	 * @throws IllegalArgumentException for any other text
	 */
	public static int getVersionAsInt(String version) {
		if (version == null)
			throw new IllegalArgumentException("No policy version");
		String[] arr = version.trim().split("\\.", -1);
		if (arr.length > 2)
			throw new IllegalArgumentException("Invalid policy version: " + version);
		int major = Integer.parseInt(arr[0]);
		int minor = arr.length > 1 ? Integer.parseInt(arr[1]) : 0;
		if (major < 1 || major > 99 || minor < 0 || minor > 99)
			throw new IllegalArgumentException("Invalid policy version: " + version);
		return major * 100 + minor;
	}

	/**
	 * The version after this one: 1.0 gives 1.1, 1.99 gives 2.0. A missing or invalid version
	 * gives 1.0.
	 */
	public static String getNextVersion(String version) {
		int v;
		try {
			v = getVersionAsInt(version) + 1;
		} catch (RuntimeException e) {
			return "1.0";
		}
		return (v / 100) + "." + (v % 100);
	}
}

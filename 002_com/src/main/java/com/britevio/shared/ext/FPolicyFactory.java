/*
 * Reads and writes the XML files holding a forward-message policy and a list of forward filters.
 * Loading parses the file, reads its separator and version, then turns the CDATA text of one
 * FORWARD_MESSAGE or FORWARD_FILTERS element and its TARGET or FILTER children into Properties,
 * and from those into ForwardPolicy or ForwardFilter objects. Storing does the reverse:
 * createXMLver1 builds a document of the same layout, and the inherited writeXml writes it out.
 * The public File-based methods catch every Throwable and log it rather than throw, so callers see
 * failure only as a null result.
 */
package com.britevio.shared.ext;

import com.britevio.log.RTLogger;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.exceptions.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FPolicyFactory extends PolicyFactory
{
	/**
	 * Returns null when the file is missing or unreadable, or when parsing fails for any reason;
	 * the stream is closed by try-with-resources in every case.
	 */
	public ForwardPolicy loadForwardPolicy(File file) {
		ForwardPolicy pol=null;
		if (file.exists() && file.canRead()) {
			
			try (FileInputStream fileInputStream = new FileInputStream(file)) {			
				pol=initForwardPolicy(fileInputStream);
			} catch(Throwable e) {
				RTLogger.print(1, "Failed processing file: "+file.getName()+" "+e.getMessage());
				RTLogger.print(2, "", e);
			}
		}
		return pol;
	}

/**
 * The file must hold exactly one FORWARD_MESSAGE element, and it must carry a CDATA section, or a
 * ConfigException is thrown.
 */
private ForwardPolicy initForwardPolicy(InputStream io)
		throws SAXException, ParserConfigurationException, IOException {
	ForwardPolicy pol=null;
	DocumentBuilder builder = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder() ;
	Document doc = builder.parse(io);
	String separator=XMLFactory.getSeparator(doc);
	int version=XMLFactory.getVersion(doc);
	
	NodeList nlist=doc.getElementsByTagName("FORWARD_MESSAGE");
	if (nlist.getLength() != 1) {
		throw new ConfigException("Invalid FORWARD_MESSAGE policy");
	}
	Node item=nlist.item(0);
	Node cdata=XMLFactory.searchCDATA(item); 
	
	if (cdata==null) {
		throw new ConfigException("Error: NO CDATA section found for:"+item.getNodeName());
	}
	
	String data = cdata.getNodeValue().trim();
	Properties mainProperties = XMLFactory.extractProperties(separator, data);
	// The document's version number is stored among the main properties, so ForwardPolicy receives
	// it with the rest.
	mainProperties.setProperty("VERSION", version+"");
	
	// The FORWARD_MESSAGE element is deep-copied into a fresh document, so the TARGET search below
	// only finds targets nested under it.
	Document docMonitor = SecureDocumentBuilderFactory.newInstance()
			.newDocumentBuilder().newDocument();
		Node newMon=docMonitor.importNode(item,true);
		docMonitor.appendChild(newMon);
		Properties conditionsProps = getConditionsProps(newMon, separator, docMonitor, "TARGETS");
	
		NodeList condList = docMonitor.getElementsByTagName("TARGET");
		List<Properties> listOfCondition = new ArrayList<>(condList.getLength());
		// Each TARGET's CDATA becomes one Properties entry, kept in document order.
		for (int k = 0; k < condList.getLength(); k++) {
			Node cdataCond = XMLFactory.searchCDATA(condList.item(k));
			String ddata = cdataCond.getNodeValue();
			Properties cprops = XMLFactory.extractProperties(separator, ddata);
			listOfCondition.add(cprops);
		}	
		pol = new ForwardPolicy(separator, mainProperties, conditionsProps, listOfCondition);

	return pol;
}

/**
 * Returns an empty list when the file is missing or unreadable, but null when reading fails, so
 * callers can tell "no filters" apart from "bad file".
 */
public List<ForwardFilter> initFilters(File file)
	{
		List<ForwardFilter> res=new ArrayList<>();
		if (file.exists() && file.canRead()) {			
			try (FileInputStream io = new FileInputStream(file)){			
				res=initFilters(io);				
			} catch(Throwable e) {
				res=null;
				RTLogger.print(1, "Failed processing forward filters file: " +file.getName()+" "+ e.getMessage());
				RTLogger.print(2, "", e);
			}
		}
		return res;
	}

	private List<ForwardFilter> initFilters(InputStream io)
			throws SAXException, ParserConfigurationException, IOException {
		
		DocumentBuilder builder = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder() ;
		Document doc = builder.parse(io);
		
		String separator=XMLFactory.getSeparator(doc);
		// The version is read but not used when loading filters.
		XMLFactory.getVersion(doc);
		
		return parseFilters(doc, separator);
	}

/**
 * Exactly one FORWARD_FILTERS element is required; it is copied into its own document so only
 * FILTER elements under it are collected.
 */
public List<ForwardFilter> parseFilters(Document doc, String separator)
		throws ParserConfigurationException {
	NodeList nlist=doc.getElementsByTagName("FORWARD_FILTERS");
		if (nlist.getLength() != 1) {
			throw new ConfigException("Invalid FORWARD_FILTERS file");
		}
		Node item=nlist.item(0);
		
		Document docMonitor = SecureDocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
			Node newMon=docMonitor.importNode(item,true);
			docMonitor.appendChild(newMon);
		
			NodeList condList = docMonitor.getElementsByTagName("FILTER");
			List<ForwardFilter> listOfCondition = new ArrayList<>(condList.getLength());
			for (int k = 0; k < condList.getLength(); k++) {
				Node cdataCond = XMLFactory.searchCDATA(condList.item(k));
				String ddata = cdataCond.getNodeValue();
				Properties cprops = XMLFactory.extractProperties(separator, ddata);
				// A filter whose construction throws a RuntimeException is logged and skipped, so
				// one bad FILTER does not stop the others from loading.
				try {
					listOfCondition.add(ForwardFilter.getInstance(cprops));
				}catch(RuntimeException e) {
					RTLogger.print(3, "Forward Filter init failed.", e);
				}
			}	
		
		return listOfCondition;
	}
	
	/**
	 * Builds the same layout that initForwardPolicy reads: POLICY with SEPARATOR, VERSION, and a
	 * FORWARD_MESSAGE CDATA element holding a TARGETS element with one TARGET per condition. On
	 * failure it logs and returns whatever doc holds at that point, which is null if no builder
	 * could be made.
	 */
	public static Document createXMLver1(ForwardPolicy pol){
		Document doc=null;
		try {
		    DocumentBuilder builder = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder() ;
		    doc = builder.newDocument();
		    Element root = doc.createElement("POLICY");
		    
		    Element separator = doc.createElement("SEPARATOR");
		    separator.setTextContent(pol.separator);
		    root.appendChild(separator);
		    
		    Element version = doc.createElement("VERSION");
		    version.setTextContent(pol.syntax);
		    root.appendChild(version);
		    
		    Element mon=XMLFactory.getCDATA(doc,"FORWARD_MESSAGE",pol.getMainProperties(), pol.separator);
		    // Every CDATA block is joined with the policy's own separator, the same one written
		    // into SEPARATOR, so the file can be split again when loaded.
		    Element cnds=XMLFactory.getCDATA(doc,"TARGETS",pol.getConditions().getProperties(), pol.separator);
		    ArrayList<ForwardCondition> arr= pol.getConditions().getConditionList();
		    for (int i=0; i<arr.size(); i++) {
		    	ForwardCondition c =arr.get(i);
		    	Element cel=XMLFactory.getCDATA(doc, "TARGET", c.getProperties(), pol.separator);
		    	cnds.appendChild(cel);
		    }
		    
		    mon.appendChild(cnds);
		    
		    root.appendChild(mon);
		    doc.appendChild(root);
		   
		} catch(Throwable e) {
			RTLogger.print(1, "Failed creation of ForwardPolicy xml: "+e.getMessage());
			RTLogger.print(2, "", e);
		}
		return doc;
	}
	
	/**
	 * Filter files always get version 1 and a fixed separator, which is used both in SEPARATOR and
	 * to join each FILTER's properties, so the two cannot differ.
	 */
	public static Document createXMLver1( List<ForwardFilter> filters){
		Document doc=null;
		try {
		    DocumentBuilder builder = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder() ;
		    doc = builder.newDocument();
		    Element root = doc.createElement("ROOT_FF");
		    
		    Element separator = doc.createElement("SEPARATOR");
		    String separator_def="\u25BA";
		    separator.setTextContent(separator_def);
		    root.appendChild(separator);
		    
		    Element version = doc.createElement("VERSION");
		    version.setTextContent("1");
		    root.appendChild(version);
		    
		    
		    Element mon=doc.createElement("FORWARD_FILTERS");
		    
		    for (int i=0; i<filters.size(); i++) {
		    	ForwardFilter c =filters.get(i);
		    	Element cel=XMLFactory.getCDATA(doc, "FILTER", c.getProperties(), separator_def);
		    	mon.appendChild(cel);
		    }
		    
		    root.appendChild(mon);
		    doc.appendChild(root);
		   
		} catch(Throwable e) {	
			RTLogger.print(2,"Failed creation of ForwardFilter xml.", e);
		}
		return doc;
	}

	public void storeForwardPolicy(ForwardPolicy p, File file) {
		Document doc=createXMLver1(p);
		writeXml(doc, file);
	}

	/**
	 * Only the file is removed; the policy object is left unchanged.
	 */
	public void deleteForwardPolicy(ForwardPolicy p,	File file) {
		if (file.exists()) {
			file.delete();
		}
		
	}


	public void storeFilters(List<ForwardFilter> filters, File file) {
		Document doc=createXMLver1(filters);
		writeXml(doc, file);
	}
	
}

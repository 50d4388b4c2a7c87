package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.EventFilter;
import com.britevio.log.RTLogger;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.TableViewer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes event filters as XML: a FILTER_LIST root with one FILTER element per filter,
 * all values held as attributes.
 */
public class FilterFactory {

	// XML keywords
	public static String FILTER_LIST = "FILTER_LIST";
	public static String FILTER = "FILTER";
	public static String FILTER_NAME = "FILTER_NAME";
	public static String LABEL = "LABEL";
	public static String IS_LOCKED = "IS_LOCKED";
	public static String AVAILABILITY = "AVAILABILITY";
	public static String KPI = "KPI";
	
	public static String COLUMN_NAME = "COLUMN_NAME";
	public static String ISNOT = "ISNOT";
	public static String PATTERN = "PATTERN";
	public static String CASE_SENSITIVE = "CASE_SENSITIVE";
	public static String MODE = "MODE";
	
	public FilterFactory(){
		//nop
	}
	
	/**
	 * Returns null only when the file is missing. A parse failure yields an empty map instead.
	 */
	public HashMapArray<TableViewer,EventFilter> loadFilter(File file, TableViewer tv) {
		HashMapArray<TableViewer,EventFilter> filters = null;

		try {
			// try to open file for reading
			FileInputStream fileInput = new FileInputStream(file);
			// parse the input and return the HashMapArray<TableViewer,EventFilter>
			filters = parseXML(fileInput, tv);
			// A failure while closing is ignored because the filters are already parsed.
			try {
				fileInput.close();
			} catch (Throwable e) {
				// ignore
			}
		} catch (FileNotFoundException e) {
			RTLogger.print(1, "Error loading file " + file.getPath());
		}
		return filters;
	}
	
	public HashMapArray<TableViewer,EventFilter> parseXML(InputStream inputStream, TableViewer tv) {
		HashMapArray<TableViewer,EventFilter> mapfilters = new HashMapArray<TableViewer, EventFilter>();
		// Filter for this TableViewer.
		ArrayList<EventFilter> filterList = new ArrayList<EventFilter>();
		org.w3c.dom.Document doc = null;
		Element top = null;
		try {
			//use secure DocumentBuilderFactory because of potential threat
			DocumentBuilderFactory dbfact = SecureDocumentBuilderFactory.newInstance();
			// Ask the factory for a document builder
			DocumentBuilder build = dbfact.newDocumentBuilder();
			// Use that document builder to parse the InputStream
			doc = build.parse(inputStream);

			// The parse() method accepted an InputStream as an argument, and
			// returns a Document object. By calling getDocumentElement,
			// we can get the top element in the XML document
			top = doc.getDocumentElement();

			filterList = processElement(top,tv);

			// The whole list is stored under the single viewer passed in. After an error the map
			// has no entry for it.
			mapfilters.put(tv,filterList);

		} catch (Throwable e) {
			RTLogger.print(1, "Error parsing xml file: " + e.getMessage());
			RTLogger.print(2, "", e);
		}
		return mapfilters;
	}
	
	/*
	 * Process a node of the XML document Return a filterList
	 */
	protected ArrayList<EventFilter> processElement(Element top, TableViewer tv) {
		ArrayList<EventFilter> filterList = new ArrayList<EventFilter>();
		String label,isnot,pattern,casesentitiv,modus,isLocked,availability,kpi;
		EventFilter eventFilter = null;
		String columnName;
		// Only direct children named FILTER are read. Text nodes and other elements are skipped.
		NodeList nl = top.getChildNodes();
		// Loop over the children of an element
		for (int i = 0; i < nl.getLength(); i++) {
			String node = nl.item(i).getNodeName();
			if (node.equals(FILTER)) {
				label = ((Element) nl.item(i)).getAttribute(LABEL);
				columnName = ((Element) nl.item(i)).getAttribute(COLUMN_NAME);
				isnot = ((Element) nl.item(i)).getAttribute(ISNOT);
				pattern = ((Element) nl.item(i)).getAttribute(PATTERN);
				casesentitiv = ((Element) nl.item(i)).getAttribute(CASE_SENSITIVE);
				modus = ((Element) nl.item(i)).getAttribute(MODE);
				isLocked = ((Element) nl.item(i)).getAttribute(IS_LOCKED);
				availability = ((Element) nl.item(i)).getAttribute(AVAILABILITY);
				kpi = ((Element) nl.item(i)).getAttribute(KPI);
				// A missing attribute reads as "". Integer.valueOf("") throws, and parseXML
				// catches it, so one incomplete FILTER discards every filter in the file. Missing
				// booleans become false.
				eventFilter = new EventFilter(label,columnName,pattern,Boolean.valueOf(casesentitiv).booleanValue(),Integer.valueOf(modus).intValue(),tv,Boolean.valueOf(isLocked).booleanValue(),Integer.valueOf(availability).intValue(),Integer.valueOf(kpi).intValue());
				eventFilter.m_isNOT = Boolean.valueOf(isnot);
				filterList.add(eventFilter);
			} 
		}
		return filterList;
	}

	/** stores the filters as an xml file at the given path
	 * 
	 * @param file
	 * @param it
	 */
	public void storeFilter(File file, Iterator<EventFilter> it) {
		//createXML(it) returns an xml document of the filters
		Document doc = createXML(it);
		//writes the return value to the file
		writeXml(doc, file);
	}
	
	//gets the values from the filters and writes them in an xmlDocument
	public static org.w3c.dom.Document createXML(Iterator<EventFilter> iter){
		// Returns null if the builder cannot be created.
		Document doc = null; 
		try {
			DocumentBuilderFactory fact = SecureDocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			doc = builder.newDocument();
			// Set label for the Root element
			Element root = doc.createElement(FilterFactory.FILTER_LIST);		
			
			while (iter.hasNext()) {
				EventFilter ef = iter.next();
				addFilter(doc, root, ef);
			}
				doc.appendChild(root);         
				// return the xmlDocument    
				return doc;
		} catch (Throwable e){
			RTLogger.print(2, "", e);
		}
		//in case of being unable to produce a xmlDocument
		return doc;
	}
	
	public static void addFilter(Document doc, Element root, EventFilter ef){
		Element filter = doc.createElement(FilterFactory.FILTER); 		
		// Set attribute label in child Element   
		filter.setAttribute(FilterFactory.FILTER_NAME,""+ef.toString());     

		//creates the attributes for a filter
		filter.setAttribute(FilterFactory.LABEL, "" + ef.getLabel());
		filter.setAttribute(FilterFactory.COLUMN_NAME, "" + ef.m_column);
		filter.setAttribute(FilterFactory.ISNOT, "" + ef.m_isNOT); 
		filter.setAttribute(FilterFactory.PATTERN,""+ ef.m_pattern);
		filter.setAttribute(FilterFactory.CASE_SENSITIVE,""+ ef.m_caseSensitive);
		filter.setAttribute(FilterFactory.MODE,"" + ef.m_mode);
		// The lock state is not saved: every stored filter reloads unlocked.
		filter.setAttribute(FilterFactory.IS_LOCKED, "false");
		filter.setAttribute(FilterFactory.AVAILABILITY, "" + ef.m_Availability);
		filter.setAttribute(FilterFactory.KPI, "" + ef.m_KPIs);

		root.appendChild(filter);
	}
	
	//Writes the xmldocument at the choosen path
	protected boolean writeXml(org.w3c.dom.Document doc, File file){
		
		return XMLFactory.writeXml(doc, file);
		
	}



}

/*
 * Builds ServiceDashBoard objects from an XML file. loadLocalFile parses the file and hands each
 * direct SSD child of the root element to createServiceObject. That method makes one
 * EventFilterGroup per FILTER_LIST child, filled by processElement from the attributes of its
 * FILTER children. Only direct children are examined, matched by exact node name, so text and
 * comment nodes are skipped. Any failure stops the parse; it is logged, and whatever dashboards
 * were built before it are returned.
 */
package com.britevio.server.services;

import com.britevio.log.RTLogger;
import com.britevio.shared.SecureDocumentBuilderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceDashboardFactory {

	public static final String ID = "ID";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String SSD_LIST = "SSD_LIST";
	public static final String SSD = "SSD";
	public static String SSDFILE = "ssd.xml";
	public static String GLOBAL_SSDFILE = "global.ssd.xml";
	/**
	 * Built once when the class loads, so a later change to GLOBAL_SSDFILE does not alter this
	 * path.
	 */
	public static final String GLOBAL_SSDFILE_SRV_PATH = "srv/services/" + GLOBAL_SSDFILE;
	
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

		public List<ServiceDashBoard> loadLocalFile(File file) {
			List<ServiceDashBoard> list=new LinkedList<ServiceDashBoard>();
			// A zero-length file yields an empty list without parsing, which would otherwise fail
			// on a document with no root element.
			if(file.length()==0)
				return list;
			try(FileInputStream fio = new FileInputStream(file) ) {
				Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fio);
				Element top = doc.getDocumentElement();
				NodeList nl = top.getChildNodes();
				for (int i=0; i<nl.getLength(); ++i) {
					Node item = nl.item(i);
					String node = item.getNodeName();
					if (node.equals("SSD"))     {                
					    ServiceDashBoard efg = createServiceObject(item);
					    list.add(efg);                 
					}										
				}							
			}catch(Throwable e) {
				// Reached on any parse or conversion error, for example a non-numeric MODE in one
				// FILTER; dashboards added to the list before that point are kept.
				RTLogger.print(1, "Error parsing xml file: "+e.getMessage());
				RTLogger.print(2, "", e);
			}
			return list;
		}
		
		private ServiceDashBoard createServiceObject(Node item) {
			String name = ((Element)item).getAttribute(NAME);
			String id = ((Element)item).getAttribute(ID);
			String description = ((Element)item).getAttribute(DESCRIPTION);
			// DOM getAttribute gives an empty string for a missing attribute, so a dashboard
			// without an ID gets a fresh random UUID on every load.
			if(id==null || id.length()==0)
				id = UUID.randomUUID().toString();
			
			List<EventFilterGroup> efg_list = new LinkedList<EventFilterGroup>();
			
			NodeList fl = item.getChildNodes();                                                                         
			for(int j=0; j<fl.getLength(); j++) {                                                  
				String fnode = fl.item(j).getNodeName();                                    
				if(fnode.equals(FILTER_LIST)) {  
					List<EventFilter> list = processElement( (Element) fl.item(j));    
					// A FILTER_LIST without NAME gets the empty string as its name;
					// ServiceDashBoard keys groups by name, so lists sharing a name replace one
					// another there and the last one wins.
					String groupName = ((Element)fl.item(j)).getAttribute(NAME);
					EventFilterGroup group = new EventFilterGroup(groupName);
					group.addFilters(list);
					efg_list.add(group);	
				}      
			}
			return new ServiceDashBoard(name, id, description , efg_list);
		}
		
		protected ArrayList <EventFilter> processElement( Element top) {    
			NodeList nl = top.getChildNodes();                                                                         
		    // Sized to the number of child nodes, an upper bound on the FILTER elements found.
		    ArrayList <EventFilter> filterList = new ArrayList<EventFilter> (nl.getLength());
		    for(int i=0; i<nl.getLength(); i++) {                                                  
		        String node = nl.item(i).getNodeName();                                    
		        if(node.equals(FILTER)) {  
				   String label = ((Element)nl.item(i)).getAttribute(LABEL);
				   String columnName  = ((Element)nl.item(i)).getAttribute(COLUMN_NAME);
				   String condIsNot = ((Element)nl.item(i)).getAttribute(ISNOT);
				   String pattern = ((Element)nl.item(i)).getAttribute(PATTERN);
				   String caseSensitive  = ((Element)nl.item(i)).getAttribute(CASE_SENSITIVE);
				   String mode  = ((Element)nl.item(i)).getAttribute(MODE);
				   String isLocked = ((Element)nl.item(i)).getAttribute(IS_LOCKED);
				   String typeA = ((Element)nl.item(i)).getAttribute(AVAILABILITY);
				   String typeK = ((Element)nl.item(i)).getAttribute(KPI);
				   // Integer.valueOf throws if MODE, AVAILABILITY or KPI is missing or not a
				   // number, which aborts the whole file; Boolean.valueOf gives true only for the
				   // text "true" in any case, so missing flags become false.
				   EventFilter eventFilter = new EventFilter(label, columnName, pattern,
								Boolean.valueOf(caseSensitive).booleanValue(), 
								Integer.valueOf(mode).intValue(), Boolean.valueOf(isLocked).booleanValue(),
								Integer.valueOf(typeA).intValue(), Integer.valueOf(typeK).intValue());
				   // The negation flag is not passed to the constructor, so it is set on the field
				   // afterwards.
				   eventFilter.m_isNOT = Boolean.valueOf(condIsNot);
				   filterList.add(eventFilter);

	             }
			}
			return filterList;
		}
}

/*
 * Builds the rows and cell contents of a JFace hotspot table, with one row per host and severity
 * icons for that host's latest event statuses. The viewer's TV_TYPE data picks the AV or KPI
 * summary set from the Repository, and collectElements groups the last status of each key by host.
 * It then sorts each group, keeps up to the dialog's column limit of statuses the dialog accepts,
 * and wraps them in HotspotTableObject rows. The same pass records the widest row and the longest
 * host key, which getMaxElements and getLongestHostname report. Column 1 shows the host key, and
 * columns from 2 on show one icon per kept status.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStatus;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.EventStatusComparator;
import com.britevio.shared.SEvent;
import com.britevio.shared.utils.TreeMapSortedSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * NEVER change this without testing HotSpotDialog2
 */

public class HotspotTableProvider implements  IStructuredContentProvider, ITableLabelProvider {

	/**
	 * The dialog supplies the column limit m_maxColCount and the displayEvent filter that
	 * collectElements applies to every status.
	 */
	private HotSpotDialog2 m_hsd = null;
	private ArrayList <HotspotTableObject> m_elements = null;
	private TableViewer m_tv = null;
	/**
	 * Shared by all instances; it orders each host's statuses before the column limit cuts the
	 * list.
	 */
	private static EventStatusComparator m_es_comparator = new EventStatusComparator();
	/**
	 * Only these two type values select a summary set; any other TV_TYPE value makes
	 * collectElements return an empty list.
	 */
	private static String AV = "AV";
	private static String KPI = "KPI";
	public static String TV_TYPE="TV_TYPE";
	/**
	 * Cleared once the constructor's own collection is done; from then on each getElements call
	 * rebuilds the list.
	 */
	private boolean m_init = true;
	
	/**
	 *  maximum number of elements in the row 
	 */
	private int m_maxElements = 0;
	/**
	 * Only the length of this key is exposed, through getLongestHostname.
	 */
	private String m_longestHostname = "";
	private String m_type = null;
	
///////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Creates new provider object
	 * @param hsd hotspot dialog (parent) 
	 * @param tv table viewer; its {@link #TV_TYPE} data is {@link #AV} or {@link #KPI}, Hotspot Dialog 
	 *           provides list of status + alerts according to type. 
	 */     
	public HotspotTableProvider (HotSpotDialog2 hsd, TableViewer tv)
	{
		this.m_hsd = hsd;
		m_tv = tv;
		// TV_TYPE must already be set on the viewer, because collectElements calls equals on this
		// value.
		m_type = (String)m_tv.getData(HotspotTableProvider.TV_TYPE);
		
		// Filling the list here also sets m_maxElements and m_longestHostname before the viewer
		// asks for any content.
		m_elements = collectElements ();
		m_init = false;
	}
	
	/**
	 * The input element is ignored; rows always come from the Repository's current summary.
	 */
	public Object[] getElements(Object inputElement) 
	{
		//--- after construction the elements are collected again on every call
		if(!m_init){
			// Recollecting also recomputes the two width figures, so they describe the rows just
			// returned.
			m_elements = collectElements ();
		}
		return m_elements.toArray();
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList <HotspotTableObject> collectElements ()
	{
		ArrayList <HotspotTableObject> collected_elements = new ArrayList <HotspotTableObject> ();
		//--- which list need to be processed
		TreeMapSortedSet typeSet = null; 
		if(m_type.equals(AV)){
			typeSet = Repository.getEventsSummary().getTypeA();
		}
		else if(m_type.equals(KPI)){
			typeSet = Repository.getEventsSummary().getTypeK(); 
		}
		else{
			// This early return comes before the width fields are reset, so they keep values from
			// any earlier collection.
			return collected_elements; //--- something wrong with parameters
		}
		
		//--- keys start with the host name, separated by '\u25ba'
		//--- the last status of each key is grouped by host
		Iterator<String> haoKeys = typeSet.keySet().iterator ();
		TreeMap <String, List<EventStatus>> hostList = new TreeMap<String, List<EventStatus>> ();
		
		while (haoKeys.hasNext ()){
			String key = haoKeys.next ();
			String [] arr = key.split ("\u25ba");
			
			Object o = hostList.get (arr[0]);
			try {
				// The last element of the key's array is taken as its current status; an empty
				// array throws, and the catch below drops the key.
				EventStatus st = (EventStatus)typeSet.getArray(key).last();
				//--- new host, create first item in list 
				if(o == null) {
					List<EventStatus> list = new ArrayList<EventStatus> ();
					list.add (st);
					hostList.put (arr [0], list);
				}
				else{
					List <EventStatus> list = (List <EventStatus>)o;
					list.add (st);
				}
			}
			//--- keys without any status are skipped
			catch (NoSuchElementException e) { }
		}
		
		//--- calculate maximum number of elements in the list
		m_maxElements = 0;
		m_longestHostname = "";
		
		Iterator<String> itHosts = hostList.keySet().iterator();
		while(itHosts.hasNext()){
			String key = itHosts.next();
			List<EventStatus> elements = hostList.get (key);
			if(elements == null){
				continue;
			}

			ArrayList<EventStatus> statusList = new ArrayList <EventStatus> ();
			
			// Sorting comes before truncation, so the comparator decides which statuses survive
			// the column limit.
			Collections.sort(elements, m_es_comparator);
			Iterator <EventStatus> itElements = elements.iterator ();
			int count = 0;
			// count grows only for accepted statuses. Example: with a limit of 3 and sorted [s1
			// without active event, s2, s3, s4], the row gets s2, s3, s4.
			while (itElements.hasNext() && (count < m_hsd.m_maxColCount)){
				EventStatus st = itElements.next();
				SEvent event = Repository.getEventProvider().getActive(st.m_id);
				if((event == null) || (!m_hsd.displayEvent (m_type, event))){
					continue;
				}
				
				statusList.add (st);
				count++;
			}
			
			// A host whose statuses were all filtered out gets no row and does not affect the
			// width figures.
			if(statusList.size() == 0){
				continue;
			}
			
			if (count > m_maxElements){
				m_maxElements = count;
			}
			//--- determine widest hostname
			if(key.length () > m_longestHostname.length ()){
				m_longestHostname = key;
			}
			
			//--- create new item
			HotspotTableObject to = new HotspotTableObject ();
			// createTableObject fills and returns a separate new instance; "to" serves only to
			// make the call.
			HotspotTableObject tableObj = to.createTableObject (m_type, key, statusList );
			collected_elements.add (tableObj);
		}

		return collected_elements;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public int getMaxElements ()
	{
		return m_maxElements;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public int getLongestHostname ()
	{
		// Returns a character count, not the host name.
		return m_longestHostname.length ();
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public void dispose() { }
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { } 

///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public Image getColumnImage(Object element, int columnIndex)
	{
		Image image = null;
		
		//--- no image for hostname and IP
		if(columnIndex == 0 || columnIndex == 1){
			return null;
		}
		
		if (element instanceof HotspotTableObject) {
			HotspotTableObject to = (HotspotTableObject) element;
			
			TreeMap <Integer, List <Object>> statusTooltipList = to.getStatusTooltipList();
			
			if(statusTooltipList != null){
				// Table column c shows status c-2. Example: a row with two statuses shows icons in
				// columns 2 and 3, and column 4 gets null.
				if(columnIndex-2 < statusTooltipList.size()){
					
					List <Object> list = statusTooltipList.get(columnIndex-2);
					// Element 0 of each entry is the EventStatus and element 1 its tooltip text,
					// as createTableObject stores them.
					EventStatus st = (EventStatus)list.get(0);
				
					image = BMUI.getIcon(st.m_severity);
				}
			}
		}
		
		return image;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public String getColumnText(Object element, int columnIndex)
	{
		String text = "";
	
		//--- no text for actions
		if (columnIndex > 1){
			// Icon columns carry no text; column 0 falls through and gets the empty string.
			return null;
		}
	
		//--- column for IP address
		if(columnIndex == 1 && (element instanceof HotspotTableObject)) 
		{
			HotspotTableObject to = (HotspotTableObject) element;
			text = to.getIPAddress ();
		}
		
		return text;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public void addListener(ILabelProviderListener listener) { } 

	public boolean isLabelProperty(Object element, String property) { return false; }
	
	public void removeListener(ILabelProviderListener listener) { } 
	
///////////////////////////////////////////////////////////////////////////////////////////////////
    
	public class HotspotTableObject 
	{
		/**
		 * Keys run 0..n-1 in status order, so key k belongs to table column k+2; each value is
		 * [EventStatus, tooltip String].
		 */
		public TreeMap <Integer, List<Object>> m_statusTooltipList = new TreeMap <Integer, List<Object>> ();
		public String m_type = null;
		/**
		 * Holds the host part of the summary key passed in by collectElements.
		 */
		public String m_ip = null;
		
		
///////////////////////////////////////////////////////////////////////////////////////////////////
    
		/**
		 * Creates table element
		 * @param type is one of AvailabilityView (AV) or KPI
		 * @param ip - IP address of the host (row element)
		 * @param statusList list of sorted statuses -- no alerts here
		 */
		public HotspotTableObject createTableObject(String type, String ip, ArrayList <EventStatus> statusList)
		{
			HotspotTableObject item = new HotspotTableObject ();
			item.m_type = type;
			item.m_ip = ip;
			
			int index = 0;
			
			Iterator <EventStatus> itElements = statusList.iterator ();
			while (itElements.hasNext ()){
				EventStatus st= itElements.next ();
				// The event is used without a null check, so every status passed in must resolve
				// to an event here.
				SEvent event = Repository.getEventProvider ().getEvent (st.m_id);
				StringBuffer status = new StringBuffer();
				status.append ("App: ").append (event.getApplication ());
				status.append ("\nObj: ").append (event.getObject ());
				// Source shows the monitor when it is non-empty, otherwise the event's own source.
				if(event.getMonitor ()!= null && event.getMonitor ().length ()>0){
					status.append ("\nSource: ").append (event.getMonitor ());
				}
				else{
					status.append ("\nSource: ").append (event.getSource ());
				}
				// Example tooltip: "App: a\nObj: o\nSource: m \nText: t", with a space before the
				// Text line break.
				status.append (" \nText: ").append (event.getText ());
				String tooltip = status.toString();
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(st);
				list.add(tooltip);
				// index increases in list order, so the TreeMap keeps the sorted order of
				// statusList.
				item.m_statusTooltipList.put(index++, list);
				
			}
			
			return item;
		}
		public String getIPAddress ()
		{
			return m_ip;
		}
		public TreeMap <Integer, List<Object>>  getStatusTooltipList ()
		{
			return m_statusTooltipList;
		}
		public String getType ()
		{
			return m_type;
		}
	}
}

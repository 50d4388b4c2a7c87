/*
 * Holds forward filters keyed by their number and serves them to a JFace table as both its content
 * provider and its label provider. setFilters replaces the whole set, addFFilters inserts new
 * numbers or replaces existing ones, and removeFFilters drops matching numbers. The add and remove
 * calls log each filter's NAME property. A running highest number is kept alongside, and
 * getElements and getFilters read the current map values in insertion order.
 */
package com.britevio.boom.gui.views;

import com.britevio.log.RTLogger;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.NodeGroupForwardFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class FilterProvider implements IStructuredContentProvider, ITableLabelProvider {

	/**
	 * A LinkedHashMap keeps insertion order, so table rows and getFilters follow the order in
	 * which numbers were first put; replacing an existing key keeps its original position.
	 */
	Map<Integer,ForwardFilter> m_filters = new LinkedHashMap<Integer,ForwardFilter>();
	
	/**
	 * Largest filter number seen so far. Only setFilters and addFFilters raise it and nothing
	 * lowers it, so removals and the clear in setFilters leave it as is.
	 */
	private int m_highestNumber = 0;
	
	public FilterProvider(List<ForwardFilter> filters){
		setFilters(filters);
	}
	
	/**
	 * Clears the map first, so the result holds exactly the given list, and a null list leaves it
	 * empty. When the list repeats a number, the later filter wins.
	 */
	public void setFilters(List<ForwardFilter> filters){
		m_filters.clear();
		if(filters!=null){
			for(int i=0;i<filters.size();i++){
				ForwardFilter ff = filters.get(i);
				// m_highestNumber is compared but never reset here: after loading 3 and 7, a later
				// setFilters with only 2 leaves it at 7.
				if ( ff.getNumber().intValue() > m_highestNumber){
					m_highestNumber = ff.getNumber();
				}
				m_filters.put(ff.getNumber(), ff);
			}
		}
	}	
	
	/**
	 * A number already present replaces the old entry in its existing position and leaves
	 * m_highestNumber unchanged; a new number raises it through Math.max.
	 */
	public void addFFilters(List<ForwardFilter> list){
		for(int i=0;i<list.size();i++){
			ForwardFilter ff = list.get(i);
			Properties p = ff.getProperties();
			if (!m_filters.containsKey(ff.getNumber())) {
				RTLogger.print(5,"Add new Server Policy Filter " + p.getProperty("NAME"));
				m_highestNumber = Math.max(m_highestNumber, ff.getNumber().intValue());
			} else {
				RTLogger.print(5,"Update Server Policy Filter " + p.getProperty("NAME"));
			}
			m_filters.put(ff.getNumber(), ff);
		}
	}
	
	/**
	 * Matching is by number only; numbers not in the map are skipped without logging.
	 */
	public void removeFFilters(List<ForwardFilter> list){
		for(int i=0;i<list.size();i++){
			ForwardFilter ff = list.get(i);
			if (m_filters.containsKey(ff.getNumber())) {
				m_filters.remove(ff.getNumber());
				Properties p = ff.getProperties();
				RTLogger.print(5,"Delete Server Policy Filter " + p.getProperty("NAME"));
			}
		}
	}
	
	public ForwardFilter getFilter(int number){
		return m_filters.get(number);
	}
	
	/**
	 * Scans linearly in insertion order and returns the first filter whose name equals the
	 * argument, or null when none matches.
	 */
	public ForwardFilter getFilter(String name){
		ForwardFilter res = null;
		Iterator<ForwardFilter> it = m_filters.values().iterator();
		while (it.hasNext()) {
			ForwardFilter forwardFilter = it.next();
			if (forwardFilter.getName().equals(name)) {
				res = forwardFilter;
				break;
			}
		}
		return res;
	}
	
	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Column 0 is the name and column 1 the attribute name of the type. Column 2 is the path for a
	 * NodeGroupForwardFilter and pattern B for any other filter; other columns give null.
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (element == null) return "";
		switch (columnIndex) {
	        case 0: return ((ForwardFilter)element).getName(); 
	        case 1: return ForwardFilter.getAttributeName(((ForwardFilter)element).getType());  
	        case 2: 
	        	if (element instanceof NodeGroupForwardFilter){
	        		return ((NodeGroupForwardFilter)element).getPath();
	        	} else 
	        		return ((ForwardFilter)element).getPatternB();
	        default: return null;
		}		
	}
	
	/**
	 * Returns a fresh array of the map values each time, so the viewer shows the filters in map
	 * order.
	 */
	public Object[] getElements(Object inputElement) {
		return m_filters.values().toArray(new ForwardFilter[0]);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}
	
	/**
	 * The returned list is a new copy, so changing it does not alter the map.
	 */
	public List<ForwardFilter> getFilters(){
		List<ForwardFilter> filters = new ArrayList<ForwardFilter>();
		filters.addAll(m_filters.values());	
		return filters;
	}

	/**
	 * @return the m_highestNumber
	 */
	public int getHighestNumber() {
		return m_highestNumber;
	}
	
}

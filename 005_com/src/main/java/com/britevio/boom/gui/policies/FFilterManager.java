/*
 * Keeps the forward filters in memory keyed by their number, loads them from an XML file in the
 * user policies directory, and supplies them to a JFace table as both content and labels. Adding
 * or removing filters changes the map, rewrites the file through FPolicyFactory and then sends it
 * to the server with ScPutForwardFilters. One lazily created instance serves all callers, and it
 * loads the file as soon as it is built.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.in.ScPutForwardFilters;
import com.britevio.log.RTLogger;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.NodeGroupForwardFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class FFilterManager implements IStructuredContentProvider, ITableLabelProvider {
	private String m_filterFilePath = null;
	private static FFilterManager m_fFilterManager = null;
	private FPolicyFactory m_fPolicyFactory = null;
	/**
	 * TreeMap keyed by filter number, so values come out in ascending number order and a second
	 * filter with the same number replaces the first.
	 */
	private Map<Integer, ForwardFilter> m_fFilterList = null;
	/**
	 * Largest filter number seen so far; nothing in this class lowers it, not even a reload or a
	 * removal.
	 */
	private int m_highestNumber = 0;

	/**
	 * Lazy creation without locking; the first call also triggers the initial file load through
	 * the constructor.
	 */
	public static FFilterManager getInstance(){
		if(m_fFilterManager == null)
			m_fFilterManager = new FFilterManager();
		return m_fFilterManager;
	}

	private FFilterManager() {
		m_fFilterList = new TreeMap<Integer, ForwardFilter>();
		m_fPolicyFactory = new FPolicyFactory();
		initFFilters();
	}

	public void initFFilters() {
		setFilterFilePath();
		m_fFilterList.clear();
		List<ForwardFilter> fFilterList = m_fPolicyFactory.initFilters(new File(m_filterFilePath));
		for (int i = 0; i < fFilterList.size(); i++) {
			ForwardFilter ff = fFilterList.get(i);
			// For numbers 3, 7 and 5 the counter ends at 7, or stays higher if an earlier load or
			// add reached more.
			if(ff.getNumber().intValue()>m_highestNumber)
				m_highestNumber = ff.getNumber();
			m_fFilterList.put(ff.getNumber(), ff);
		}
	}

	public void setFilterFilePath(){
		m_filterFilePath = Repository.getUserPoliciesDirectory()+File.separator+"filters.fgf.xml";
		File f = new File(m_filterFilePath);
		// When neither file exists the new name is kept, so the factory is handed a path that does
		// not exist yet.
		if(!f.exists()){
			// migrate the old file name; keep using it if renaming fails
			File fold = new File(Repository.getUserPoliciesDirectory()+File.separator+"Boom_filters.fgf.xml");
			if(fold.exists()){
				if(!fold.renameTo(f)){
					m_filterFilePath = Repository.getUserPoliciesDirectory()+File.separator+"Boom_filters.fgf.xml";
				}
			}
		}
	}
	public List<ForwardFilter> getForwardFilters(){
		// Returns a fresh list in ascending number order; changing it does not change the map.
		return new ArrayList<ForwardFilter>(m_fFilterList.values());
	}

	public void putFFilters() {
		File file = new File(m_filterFilePath);
		// The local file is written before the server call, so a server failure still leaves the
		// new filters on disk and in memory.
		m_fPolicyFactory.storeFilters(new ArrayList<ForwardFilter>(m_fFilterList.values()), file);
		ScPutForwardFilters sc = new ScPutForwardFilters(Repository.getInstance(), m_filterFilePath);
	
		sc.run();
		if(!sc.isSuccess()){
	
			RTLogger.print(1, "Error saving FFilters");
			new ShowMessageBox("Error saving Server filters", sc.getResultObject(), SWT.ICON_ERROR);
		}
	}

	/**
	 * Filters are matched by number only; numbers not in the map are skipped, yet the file is
	 * still saved and sent.
	 */
	public void removeFFilters(ArrayList<ForwardFilter> list) {
		for (int i = 0; i < list.size(); i++) {
			ForwardFilter ff = list.get(i);
			if(m_fFilterList.containsKey(ff.getNumber())){
				m_fFilterList.remove(ff.getNumber());
				Properties p = ff.getProperties();
				RTLogger.print(5, "Delete Forward Filter "+p.getProperty("NAME"));
			}

		}
		putFFilters();

	}
	public void addFFilters(ArrayList<ForwardFilter> list) {

		for (int i = 0; i < list.size(); i++) {
			ForwardFilter ff = list.get(i);
			Properties p = ff.getProperties();
			if(!m_fFilterList.containsKey(ff.getNumber())){
				RTLogger.print(5, "Add new Forward Filter "+p.getProperty("NAME"));
				// A new number raises the counter to it when larger. Updates leave it unchanged.
				m_highestNumber = Math.max(m_highestNumber, ff.getNumber().intValue());
			}else{
				RTLogger.print(5, "Update Forward Filter "+p.getProperty("NAME"));
			}
			// Putting under an existing number replaces that filter, which is how updates work.
			m_fFilterList.put(ff.getNumber(), ff);

		}
		putFFilters();

	}
	public ForwardFilter getFilter(int number) {
		return m_fFilterList.get(number);
	}
	public ForwardFilter getFilter(String name) {
		ForwardFilter res= null;
		// Linear scan in number order; the first filter whose name matches wins, and null is
		// returned when none does.
		for(Iterator<ForwardFilter> it = m_fFilterList.values().iterator();it.hasNext();){
			ForwardFilter forwardFilter = it.next();
			if(forwardFilter.getName().equals(name)) {
				res = forwardFilter;
				break;
			}
		}
		return res;
	}
	@Override
	public Object[] getElements(Object inputElement) {
		// The input element is ignored; the table always shows every filter in the map.
		return m_fFilterList.values().toArray();
	}

	public int getHighestNumber() {
		return m_highestNumber;
	}
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		ForwardFilter ff = (ForwardFilter) element;
		Properties p = ff.getProperties();
		switch (columnIndex)
		{
		case 0:
			return ff.getNumber()+"";
		case 1:
			return p.getProperty("NAME");
		case 2:
			return p.getProperty("DESCRIPTION");
		case 3:
			return p.getProperty("ATTRIBUTE");
		case 4:
			String pattern = null;
			if(ff instanceof NodeGroupForwardFilter){
				NodeGroupForwardFilter ngFF = (NodeGroupForwardFilter) ff;
				pattern = ngFF.getPath();
			}else{
				pattern = p.getProperty("PATTERN");
				// The prefix check ignores case, so "Java=a.B" and "java=a.B" both show as "a.B",
				// with the first five characters cut.
				if(p.getProperty("PATTERN").toLowerCase().startsWith("java="))
					pattern = p.getProperty("PATTERN").substring(5);
			}

			return pattern;
		case 5:
			String relatedPolicies = "";
			Set<String> relatedFPolicies = FPolicyManager.getInstance().getLinkedFPolicyNames(ff.getNumber());
			if(relatedFPolicies != null && relatedFPolicies.size()>0){
				String tmp = relatedFPolicies.toString();
				// Strips the brackets from the set's text, so [P1, P2] becomes P1, P2.
				relatedPolicies = tmp.substring(1, tmp.length()-1);
			}
			return relatedPolicies;
		}
		// Column indexes outside 0 to 5 get an empty string.
		return "";
	}
	@Override
	public void dispose() {}

	@Override
	public void addListener(ILabelProviderListener listener) {}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer no property change needs a label refresh.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}
}

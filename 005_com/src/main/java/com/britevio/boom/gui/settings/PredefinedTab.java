/*
 * Describes one predefined tab: the view it belongs to, its name, a type number, display flags, a
 * sort column and direction, and maps of columns, filters, event filters and services keyed by
 * name. The constructor checks each argument and keeps the field default when a value fails its
 * check. The getters hand out the maps themselves. The remaining methods derive results from those
 * maps: the columns ordered by position, and counts of active filters, active services and visible
 * columns.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.ServiceDashBoard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;

public class PredefinedTab
  { 
  	private String             m_viewID        = UISettings.MSG_VIEW1;
    private String             m_name          = "NewTab";
    private int                m_type          = 0;
    private boolean            m_showActive    = true;
    private boolean            m_isClosable    = true;
    /**
     * These defaults are read from the UISettings singleton for every new tab, and the constructor
     * keeps them unless it gets a valid column or direction.
     */
    private String             m_sortCol       = UISettings.getInstance().getDefaultSortCol();
    private String             m_sortDir       = UISettings.getInstance().getDefaultSortDir();
    
    private Map<String,TblColumn> m_columns    = new HashMap<String,TblColumn>();
    private Map<String,TblFilter> m_filters    = new HashMap<String, TblFilter>();
    private Map<String,EventFilter> m_eventFilters    = new HashMap<String, EventFilter>();
    private Map<String,ServiceDashBoard> m_services    = new HashMap<String, ServiceDashBoard>();

    public PredefinedTab(String viewID, String name, int type, boolean showActive, 
                         boolean isClosable, String sortDir, String sortCol)
      {
      	// Each argument is adopted only when it passes its check, otherwise the initializer's
      	// default stays; e.g. a null viewID or any ID other than MSG_VIEW1/MSG_VIEW2 leaves
      	// MSG_VIEW1, an empty name leaves "NewTab", and a type of 0 or below leaves 0.
      	if ((viewID != null) && ((viewID.equals(UISettings.MSG_VIEW1) == true) ||
                                 (viewID.equals(UISettings.MSG_VIEW2) == true)))
          {
      	  	m_viewID = viewID;
          }
        if ((name != null) && (name.length() > 0))
          {
        	  m_name = name;
          }
        if (type > 0)
          {
        	  m_type = type;
          }
        
        m_showActive = showActive;
        m_isClosable = isClosable;
        // A sort column is accepted only if it is a key in EventStorageUtils.defaultColumnWidth.
        if ((sortCol != null) && (EventStorageUtils.defaultColumnWidth.containsKey(sortCol) == true))
          {
        	  m_sortCol = sortCol;
          }
        if (sortDir != null)
          {
            // The direction is matched ignoring case but stored with the caller's casing, so
            // getSortDir can return a differently cased form of UP or DOWN.
            if ((sortDir.equalsIgnoreCase(UISettings.UP) == true) ||
                (sortDir.equalsIgnoreCase(UISettings.DOWN) == true))
              {
            	  m_sortDir = sortDir;
              }
          }
        
    	m_columns.clear();
    	m_filters.clear();
    	m_eventFilters.clear();
    	m_services.clear();
      }
    
    public boolean hasColumn(String name)
      {
    	return m_columns.containsKey(name);
      }
    
    public void addColumn(TblColumn column)
      {
    	// Any column already stored under the same name is replaced by the new one.
    	if (m_columns.containsKey(column.getName()) == true)
    	  {
    		m_columns.remove(column.getName());
    	  }
    	
    	m_columns.put(column.getName(), column);
      }
    
    public void removeColumn(String name)
      {
      	m_columns.remove(name);
      }
    
    public void removeColumnAll()
      {
    	m_columns.clear();
      }
    
    public TblColumn getColumn(String name)
      {
    	return m_columns.get(name);
      }
    
    public TblColumn getColumn(int position)
      {
    	// Scans linearly in HashMap order and returns the first column whose position equals the
    	// argument, or null when none does.
    	Iterator<String> it = m_columns.keySet().iterator();
    	while(it.hasNext() == true)
    	  {
    		String name = it.next();
    		TblColumn col = m_columns.get(name);
    		if (position == col.getPosition())
    		  {
    			return col;
    		  }
    	  }
    	
    	return null;
      }
    
    /**
     * Returns the map itself, so a caller's changes alter this tab directly.
     */
    public Map<String,TblColumn> getColumns()
      {
    	return m_columns;
      }
    
    public List<TblColumn> getColumnsSorted()
      {
    	// will hold position as key
    	Map<Integer, TblColumn> tmpMap = new HashMap<Integer, TblColumn>();
    	// Indexes the columns by position; e.g. A at 2, B at 0 and C at 5 give sorted keys [0, 2,
    	// 5] and the result B, A, C, and gaps in the numbering do no harm. When two columns share
    	// a position, the later one in HashMap order replaces the earlier, so the list holds one
    	// column per distinct position.
    	Iterator<String> it = m_columns.keySet().iterator();
    	while (it.hasNext() == true)
    	  {
    		String name = it.next();
    		TblColumn col = m_columns.get(name);
    		tmpMap.put(col.getPosition(), col);
    	  }
    	
    	// now get the sorted positions
    	List<Integer> list = new ArrayList<Integer>();
    	list.addAll(tmpMap.keySet());
    	Collections.sort(list);
    	
    	List<TblColumn> columnsSorted = new ArrayList<TblColumn>();
    	for (int i=0; i<list.size(); i++)
    	  {
    		int pos = list.get(i).intValue();
    		columnsSorted.add(tmpMap.get(pos));
    	  }
    	
    	return columnsSorted;
      }
    
    
    public void addFilter(TblFilter filter)
      {
    	if (m_filters.containsValue(filter.getFilterName()) == true)
    	  {
    		m_filters.remove(filter.getFilterName());
    	  }
    	
        // put replaces any filter stored under the same filter name.
        m_filters.put(filter.getFilterName(), filter);
      }

    
    public void removeFilter(String name)
      {
    	m_filters.remove(name);
      }

    public void removeFilterAll()
      {
      	m_filters.clear();
      }
    
    public boolean hasFilter(String name)
      {
    	return m_filters.containsKey(name);
      }
    
    public Map<String,TblFilter> getFilters()
      {
        return m_filters;
      }
    
    
    public void addService(ServiceDashBoard service)
      {
    	String name = service.getName();
    	if (m_services.containsValue(name) == true)
    	  {
    		m_services.remove(name);
    	  }
    	
        // put replaces any service stored under the same name.
        m_services.put(name, service);
      }

    
    public void removeService(String name)
      {
    	m_services.remove(name);
      }

    public void removeSerivceAll()
      {
      	m_services.clear();
      }
    
    public boolean hasService(String name)
      {
    	return m_services.containsKey(name);
      }
    
    public Map<String, ServiceDashBoard> getSerivces()
      {
        return m_services;
      }
    
    
    /**
     * The setters store values exactly as given, without the checks the constructor applies.
     */
    public void setViewID(String viewID) {
      m_viewID = viewID;
    }
    public void setName(String name) {
      m_name = name;
    }
    public void setType(int type) {
      m_type = type;
    }
    public void setShowActive(boolean showActive) {
      m_showActive = showActive;
    }
    public void setClosable(boolean isClosable) {
      m_isClosable = isClosable;
    }
    public void setSortCol(String sortcol) {
      m_sortCol = sortcol;
    }
    public void setSortDir(String sortDir) {
      m_sortDir = sortDir;
    }

    public String getViewID() {
      return m_viewID;
    }

    public String getName() {
      return m_name;
    }

    public Integer getType() {
      return m_type;
    }

    public String getTypeStr() {
    	// Type 0 reads as "normal", and every other value, e.g. 1 or -3 set through setType, reads
    	// as "outage".
    	if (m_type == 0) {
      return "normal";
    	}
    	return "outage";
    }

    public boolean getShowActive() {
      return m_showActive;
    }

    public boolean getClosable() {
      return m_isClosable;
    }

    public String getSorting() {
    	// Joins column and direction with "|" as in "col|dir"; String.valueOf turns a null column
    	// into "null".
    	return new StringBuilder(String.valueOf(m_sortCol)).append("|").append(m_sortDir).toString();
    }

    public String getSortCol() {
      return m_sortCol;
    }

    public String getSortDir() {
      return m_sortDir;
    }

    /**
     * The comparison ignores case, like the constructor check. Anything not matching
     * UISettings.UP maps to SWT.DOWN.
     */
    public int getSortDir_AsInt()
      {
      	int sortDir = SWT.DOWN;
      	if (m_sortDir.equalsIgnoreCase(UISettings.UP) == true)
      	  {
      		sortDir = SWT.UP;
      	  }
      	
      	return sortDir;
      }
    
    public Integer getActiveFilterCount()
      {
    	int count = 0;
    	Iterator<TblFilter> it = m_filters.values().iterator();
    	while (it.hasNext() == true)
    	  {
    		TblFilter filter = it.next();
    		if (filter.isActive() == true)
    		  {
    			count++;
    		  }
    	  }
    	return count;
      }
    
    public Integer getActiveSerivceCount()
      {
    	int count = 0;
    	Iterator<ServiceDashBoard> it = m_services.values().iterator();
    	while (it.hasNext() == true)
    	  {
    		ServiceDashBoard filter = it.next();
    		// A service counts as active when its public m_isActive field is true.
    		if (filter.m_isActive == true)
    		  {
    			count++;
    		  }
    	  }
    	return count;
      }
    
    public Integer getVisibleColumnsCount()
      {
    	int count = 0;
    	Iterator<TblColumn> it = m_columns.values().iterator();
    	while (it.hasNext() == true)
    	  {
    		TblColumn column = it.next();
    		// A column counts as visible only when its width is above zero, so columns with zero
    		// or negative widths are not counted.
    		if (column.getWidth() > 0)
    		  {
    			count++;
    		  }
    	  }
    	return count;
      }
  }

/*
 * Holds one table filter definition: its label, filter name and column name, flags for active,
 * locked, show-active, negation and case sensitivity, availability and KPI numbers, a mode number
 * and the pattern. It stores values only and contains no matching logic. The label is kept
 * non-null so callers always get a string back.
 */
package com.britevio.boom.gui.settings;

public class TblFilter
  {
  	private String m_label         = null;
  	private String m_filterName    = null;
  	private String m_colName	   = null;
  	private boolean m_isActive     = true;
  	private boolean m_isLocked     = false;
  	private boolean m_showActive   = true;
  	private Integer m_availability = 0;
  	private Integer m_KPIs         = 0;
  	private boolean m_isNot     = false;
  	private boolean m_caseSensitive = false;
  	private Integer m_mode         = 0;
  	
  	/**
  	 * This field is public, so code can read and write it without the accessors.
  	 */
  	public String   m_pattern      = null;
  	
  	public TblFilter(String label, String filterName, String colName, boolean isActive, boolean isLocked, 
  			         boolean showActive,
  			         Integer availability, Integer KPIs, boolean isNot, 
  			         boolean caseSensitive, Integer mode, String pattern)
  	  {
  		  m_filterName = filterName;
  		  
  		  // The label is trimmed and null becomes "", so e.g. " Errors " is stored as "Errors".
  		  m_label = (label != null) ? label.trim() : null;  
  		  if (m_label == null)
  		    {
  			  m_label = "";
  		    }
  		  
  		  m_colName = colName;
  		  m_isActive = isActive;
  		  m_isLocked = isLocked;
  		  m_showActive = showActive;
  		  // The Integer arguments are stored as given, so a null replaces the 0 defaults.
  		  m_availability = availability;
  		  m_KPIs = KPIs;
  		  m_isNot = isNot;
  		  m_caseSensitive = caseSensitive;
  		  m_mode = mode;
  		  m_pattern = pattern;
  	  }
  	
    public void setFilterName(String name) {
    	m_filterName = name;
    }

    /**
     * Unlike the constructor, setLabel does not trim; it only maps null to "".
     */
    public void setLabel(String label) {
    	m_label = label;
    	
    	if (m_label == null)
		    {
    		  m_label = "";
		    }
    }

    public void setColumnName(String name) {
    	m_colName = name;
    }

    /**
     * Takes a Boolean and unboxes it into a boolean field, so passing null throws
     * NullPointerException; setLocked and showActive work the same way.
     */
    public void setActive(Boolean active) {
    	m_isActive = active;
    }
    public void setLocked(Boolean locked) {
    	m_isLocked = locked;
    }

    public void showActive(Boolean showActive) {
    	m_showActive = showActive;
    }

    public void setAvailability(Integer availability) {
        m_availability = availability;
    }
    public void setKPIs(Integer KPIs) {
        m_KPIs = KPIs;
    }

    public void setIsNot(boolean isNot) {
        m_isNot = isNot;
    }

    public void setCaseSensitive(boolean caseSensitive) {
    	m_caseSensitive = caseSensitive;
    }

    public void setMode(Integer mode) {
    	m_mode = mode;
    }
    
    public void setPattern(String pattern) {
    	m_pattern = pattern;
    }
    
    public String getLabel() {
    	// Also repairs a null label in place, even though the constructor and setLabel never store
    	// null.
    	if (m_label == null)
		    {
		      m_label = "";
		    }
    	
  	    return m_label;
    }
    
    public String getLabelOrName() {
    	if (m_label == null)
		    {
		      m_label = "";
		    }
    	
    	if (m_label.length() == 0)
    	  {
    		// An empty label falls back to toString, which this class does not override.
    		return this.toString();
    	  }
    	
  	    return m_label;
    }

    public String getFilterName() {
        return m_filterName;
    }

    public String getColumnName() {
        return m_colName;
    }

    public boolean isActive() {
        return m_isActive;
    }

    public boolean isLocked() {
        return m_isLocked;
    }

    public boolean showActive() {
        return m_showActive;
    }

    public Integer getAvailability() {
        return m_availability;
    }
    public Integer getKPIs() {
        return m_KPIs;
    }

    public boolean isNot() {
        return m_isNot;
    }

    public boolean caseSensitive() {
    	return m_caseSensitive;
    }

    public Integer getMode() {
    	return m_mode;
    }

    public String getPattern() {
    	return m_pattern;
    }
  }

/*
 * A mutable holder for one table column's name, position, width and coloring flag; PredefinedTab
 * keys, orders and counts its columns by these values.
 */
package com.britevio.boom.gui.settings;

public class TblColumn
  {
  	private String  m_name          = null;
  	private Integer m_pos           = null;
  	private Integer m_width         = null;
  	private boolean m_coloringActive     = false;

  	public TblColumn(String name, Integer position, Integer width, boolean coloringActive)
  	  {
  		  m_name = name;
  		  m_pos = position;
  		  m_width = width;
  		  m_coloringActive = coloringActive;
  	  }

  	public void setName(String name) {
  		m_name = name;
    }
    public void setPosition(Integer position) {
  	  m_pos = position;
    }
    public void setWidth(Integer width) {
  	  m_width = width;
    }
    public void setColoringActive(boolean coloringActive) {
  	  m_coloringActive = coloringActive;
    }
    
    public String getName() {
  	  return m_name;
    }

    public Integer getPosition() {
  	  return m_pos;
    }

    public Integer getWidth() {
  	  return m_width;
    }

    public boolean isColoringActive() {
  	  return m_coloringActive;
    }
    
    /**
     * Builds a new column from the argument's four values and ignores this instance's own fields.
     */
    public TblColumn clone(TblColumn col2Clone)
      {
    	return new TblColumn(col2Clone.getName(), col2Clone.getPosition(), col2Clone.getWidth(), col2Clone.isColoringActive());
      }
  }

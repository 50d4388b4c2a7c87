/*
 * Holds a view ID and three flags that say whether the view can be closed, moved and given new
 * tabs.
 */
package com.britevio.boom.gui.settings;

public class PredefinedView
  { 
  	private String   m_viewID       = null;
    private boolean  m_isClosable = true;
    private boolean  m_isMoveable = true;
    private boolean  m_canAddTabs = true;
    
    /**
     * The arguments are stored as given, with no check on viewID, unlike PredefinedTab, which
     * falls back to MSG_VIEW1.
     */
    public PredefinedView(String viewID, boolean isClosable, boolean isMoveable, boolean canAddTabs)
      {
      	m_viewID = viewID;
      	
    	m_isClosable = isClosable;
    	m_isMoveable = isMoveable;
    	m_canAddTabs = canAddTabs;
      }
    
    public String getViewID() {
      return m_viewID;
    }
    
    public boolean canAddTabs() {
      return m_canAddTabs;
    }

    public boolean isClosable() {
      return m_isClosable;
    }

    public boolean isMoveable() {
      return m_isMoveable;
    }

    public void setClosable(boolean isClosable) {
      m_isClosable = isClosable;
    }
    
    public void setMoveable(boolean isMoveable) {
      m_isMoveable = isMoveable;
    }

    public void setAddTabs(boolean canAddTabs) {
      m_canAddTabs = canAddTabs;
    }
  }

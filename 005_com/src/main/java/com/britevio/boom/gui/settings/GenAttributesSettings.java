/*
 * Builds a "General Attributes" group with one checkbox per boolean attribute from
 * UISettings.getGenAttributes, followed by Restore Defaults and Apply buttons, and acts as the
 * selection listener for all of them. Each button's data string serves as its key, and
 * widgetSelected dispatches on it. A toggled checkbox writes its state into the matching
 * GenAttribute, Restore resets every checkbox and attribute from the GenAttributeProps defaults,
 * and Apply calls UISettings.storeAndReload. createSection must run before restoreDefaults can do
 * anything, because it fills the checkbox list that restoreDefaults walks.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class GenAttributesSettings implements SelectionListener
  {
    private Composite m_parent = null;
    private GUIDisplayElements m_gui = null;
    private List<Object> m_UIElements = null;
    private Map<String, GenAttribute> m_generalAttributes = null;
    
    private Button m_btn_apply = null;
    /**
     * These keys are stored as the data of the two buttons, and widgetSelected compares each
     * clicked button's data against them.
     */
    private static String BTN_APPLY = "BTN_APPLY";

    private Button m_btn_restore = null;
    private static String BTN_RESTORE = "BTN_RESTORE";
    
    public GenAttributesSettings(UISettingsDialog dialog, Composite parent)
      {
        m_parent = parent;
        
        m_UIElements = new ArrayList<Object>();
        m_gui = new GUIDisplayElements(); 
        m_generalAttributes = UISettings.getInstance().getGenAttributes();
      }
    
    public void createSection(Composite parent)
      {
      	Group grp_colSettings = new Group(parent, SWT.SHADOW_IN);
      	grp_colSettings.setText("General Attributes");
      	grp_colSettings.setLayout(new GridLayout(1, false));
      	grp_colSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      	
      	// A null or empty attribute map leaves the group empty, but the two buttons below are
      	// still created.
      	if ((m_generalAttributes != null) && (m_generalAttributes.size() > 0))
      	  {
      	  	Iterator<String> it = m_generalAttributes.keySet().iterator();
      	  	while (it.hasNext() == true)
      	  	  {
      	  		String name = it.next();
      	  		GenAttribute genAttribute = m_generalAttributes.get(name);
      	  		if (genAttribute != null)
      	  		  {
      	  			String type = genAttribute.getType();
      	  			String label = genAttribute.getLabel();
      	  			// Boolean.parseBoolean gives true only for "true" in any letter case; null or
      	  			// any other text gives false.
      	  			boolean value = Boolean.parseBoolean(genAttribute.getValue());
      	  			
      	  			// Attributes of any type other than TYPE_BOOLEAN get no widget, so they are
      	  			// neither shown nor restored here.
      	  			if (type.equals(GenAttributeProps.TYPE_BOOLEAN) == true)
      	  			  {
      	        			Button checkbox = m_gui.addCheckbox(grp_colSettings, name, label, value, 
      	        					                                1, 1, SWT.NONE, 
      	        					                                this);
      	        			m_UIElements.add(checkbox);
      	  			  }
      	  		  }
      	  	  }
      	  }
      	
      	Composite compBtn2 = new Composite(parent, SWT.NONE);
      	// Two equal columns with zero margins place Restore Defaults and Apply side by side at the
      	// bottom right.
      	GridLayout gl = new GridLayout(2, true);
      	gl.marginWidth  = 0;
      	gl.marginHeight = 0;
      	compBtn2.setLayout(gl);
      	compBtn2.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true));

        m_btn_restore = m_gui.addButton(compBtn2, BTN_RESTORE, " Restore Defaults ", 
                                        true, 80, 60, SWT.NONE, this);
        m_btn_restore.setToolTipText("Restore Defaults");
        m_btn_restore.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

        
        m_btn_apply = m_gui.addButton(compBtn2, BTN_APPLY, " Apply ", 
                                      true, 80, 60, SWT.NONE, this);
        m_btn_apply.setToolTipText("Apply Changes");
        m_btn_apply.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
        
    	// Lays the parent out again so the newly added widgets get their sizes and positions.
    	parent.layout(true);
      }
    
    public void restoreDefaults(Object object)
      {
      	Iterator<Object> it = m_UIElements.iterator();
      	while (it.hasNext() == true)
      	  {
      		Object o = it.next();
      		if (o instanceof Button)
      		  {
    	        Button btn = (Button)o;
    	        String name = (String)btn.getData();
    	  		// Defaults come from GenAttributeProps.m_general_attributes by attribute name, not
    	  		// from the map that built the checkboxes; e.g. a stored "false" with a default of
    	  		// "true" makes the box checked again and sets the attribute to "true".
    	  		Map<String,String> params = GenAttributeProps.m_general_attributes.get(name);
    				boolean defaultValue = Boolean.parseBoolean(params.get(GenAttributeProps.VALUE));
    				btn.setSelection(defaultValue);
    				
    				GenAttribute genAttribute = m_generalAttributes.get(name);
    				if (genAttribute != null)
    				  {
    					  genAttribute.setValue(""+defaultValue);
    				  }
      		  }
      	  }
      }
    
    @Override
    public void widgetSelected(SelectionEvent e)
      {
        Object o = e.getSource();
        if (o instanceof Button)
          {
            Button btn = (Button)o;
            
            String name = (String)btn.getData();
            // The two button keys are tested before the attribute map, so they take precedence
            // over an attribute with the same name.
            if (name.equals(BTN_RESTORE) == true)
              {
            	  restoreDefaults(name);
              }
            else if (name.equals(BTN_APPLY) == true)
              {
            	  UISettings.getInstance().storeAndReload();
              }
            else if (m_generalAttributes.containsKey(name) == true)
              {
            	  GenAttribute genAttr = m_generalAttributes.get(name);
            	  if (genAttr != null)
            	    {
            		    // Stores the checkbox state as the string "true" or "false";
            		    // storeAndReload is only called from the Apply branch.
            		    genAttr.setValue(""+btn.getSelection());
            	    }
              }
          }
      }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) { }
  }

/*
 * Builds a tabbed folder with two empty sections inside a parent composite. The constructor stores
 * the parent, creates the folder, adds both tabs in order and selects the first one.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class Folder_example {

	private GUIDisplayElements m_gui = null;
	private Composite m_parent = null;
	private CTabFolder m_folder = null;
	private CTabItem m_generalTab = null;

	public Folder_example(Composite parent, Map<String,Object> settings, Map<String,Object> ibGeneral){

		m_parent = parent;
		m_gui = new GUIDisplayElements();
		
		// The folder must exist before createContent, because each tab and its content composite
		// are created inside m_folder.
		createFolder();
		createContent();

		// Index 0 is SECTION A, because createContent adds it first.
		m_folder.setSelection(0);
	}

	public void createFolder() {
		
		// The folder fills its parent's grid cell in both directions.
		m_folder = new CTabFolder(m_parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_folder.setSimple(false);
		m_folder.setMinimizeVisible(false);
		m_folder.setMaximizeVisible(false);
		m_folder.setBorderVisible(false);
		m_folder.setBackground(BMUI.color_unknown);
						
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		m_folder.setLayoutData(gd);
	}
	
private void createContent() {
        
        // Tab order follows call order, so swapping these calls changes which section is at index
        // 0.
        createSectionA();
        createSectionB();
    }

    public void createSectionA(){

        // Kept in a field, unlike section B's tab.
        m_generalTab = new CTabItem(m_folder, SWT.NONE);
        m_generalTab.setText("SECTION A");
                
        // The content composite is created with the folder as its parent, which setControl
        // requires in SWT.
        Composite compInTab = new Composite(m_folder,SWT.NONE);
        GridLayout gl = new GridLayout(1,false);
        compInTab.setLayout(gl);
        GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
        compInTab.setLayoutData(gd);
                
        // Links the composite to the tab so that it is shown when the tab is selected.
        m_generalTab.setControl(compInTab);
    }
    
    public void createSectionB(){

        // Same structure as section A, with the tab kept only locally.
        CTabItem tab = new CTabItem(m_folder, SWT.NONE);
        tab.setText("SECTION B");
                
        // The parent is the folder, as setControl requires.
        Composite compInTab = new Composite(m_folder,SWT.NONE);
        GridLayout gl = new GridLayout(1,false);
        compInTab.setLayout(gl);
        GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
        compInTab.setLayoutData(gd);
                
        tab.setControl(compInTab);
    }

}

package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
* Class SSHView is responsible to create a View panel
*/
public class SshView extends ViewPart {
	public static final String ID = "com.britevio.boom.gui.views.sshview"; //$NON-NLS-1$
	private static SshView m_instance = null;
	private SshViewFolder m_folder;
	private GUIDisplayElements m_gui = null;
	private Composite m_bottomComp = null; 
	
	/**
	 * The constructor.
	 */
	public SshView() {
		// Both branches store this, so getInstance returns the most recently constructed view, or
		// null before any and after that view is disposed.
		if(m_instance == null)
		{
			m_instance = this;
			
		}
		else
		if(m_instance != this)
		{
			m_instance = this;
		}
		setTitleImage(BMUI.IMAGE_SSHs);
		m_gui = new GUIDisplayElements();
	}

	public static SshView getInstance()
	{
		return m_instance;
	}
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The folder is created first so it sits above the bottom section in the one-column grid.
		createFolder(parent);	
		createGlobalSection(parent);
	}

	public void createFolder(Composite parent)
	{
		m_folder = new SshViewFolder(this, 
				parent,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);		
		new SshViewTab(
				getSite(),
                  m_folder,
                  SWT.CLOSE, 
                  m_folder.getItemCount(),
                  null, 
                  true);
		m_folder.setSelection(0);
		m_folder.setFocus();
	}
	
	public void createGlobalSection(Composite parent)
	{
		m_bottomComp = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		gl.marginBottom = 5;
		m_bottomComp.setLayout(gl);
		m_bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		m_bottomComp.setBackground(BMUI.color_light_yellow);
		Label label = m_gui.addTextField(m_bottomComp, null, "", 
							 1, 1, 1, 1, BMUI.font_arial8);
		label.setBackground(BMUI.color_light_yellow);
	}
	
	public static boolean isTabOpen(String title, CTabFolder folder)
	{
		boolean isOpen = false;			
		CTabFolder currentFolder = null;
		// A null folder means the folder of the current instance; with no open instance no tab
		// is open.
		if(folder == null)
		{
			if(m_instance == null)
			{
				return false;
			}
			currentFolder = m_instance.m_folder;
		}
		else
		{
			currentFolder = folder; 
		}
		CTabItem[] tabList = currentFolder.getItems();
		for(int i = 0; i < tabList.length; i++)
		{
			// Every tab must be an SshViewTab and the folder an SshViewFolder, or the casts fail.
			SshViewTab tab = (SshViewTab)tabList[i];
			// Each matching tab is selected and its view activated. With several matches, the last
			// one stays selected.
			if(tab.getText().equals(title))
			{
				//make the tab active				
				currentFolder.setSelection(tab);
				SshView currentView = ((SshViewFolder)currentFolder).m_sshView;
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(currentView);
				isOpen = true;
			}	
		}
		return isOpen;
	}
	/**
	 * Focus requests are ignored.
	 */
	@Override
	public void setFocus() {
	}
	public static void openSshConsole()
	{
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if(m_instance == this)
		{
			m_instance = null;
		}
		// Errors are swallowed here, including when createPartControl never ran and the bottom
		// composite is still null.
		try{
			m_bottomComp.dispose();
		}
		catch(Throwable r){}
	}
}

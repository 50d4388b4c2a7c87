/*
 * Renames the selected tab of a message tab folder. The constructor captures the tab selected at
 * that moment. It disables the action when the folder or selection is missing, or when the tab is
 * a predefined MessageBrowserTab. run checks owner rights on indications and then opens the inner
 * dialog. That dialog tracks the trimmed text through a modify listener and disables OK while the
 * text is empty. The accepted title gets the old title's "[Active]" or "[Closed]" marker and the
 * tab is flagged as renamed. For a MessageBrowserTab the UI settings are also stored and reloaded.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameTabAction extends Action
{
	private CTabFolder	m_folder 		= null;
	private CTabItem 	m_currentTab 	= null;
	private Shell		m_parentShell	= null;
	private String		m_currentTitle	= null;
	/**
	 * Outer field created by the dialog's createDialogArea and written by titelAlreadyExist for
	 * warnings.
	 */
	private Text	    m_infoText		= null;
	
	
	public RenameTabAction(CTabFolder folder, Shell parentShell, String currentTitle)
	{
		super("RenameTab");
		setId("RenameTab");
		setText("Rename");
		
		m_folder 		= folder;
		m_parentShell	= parentShell;
		m_currentTitle  = currentTitle;
		
		//
		//  check tab folder and selection
		//
		if (m_folder == null)
		{
			setEnabled(false);
			return;
		}
		
		// The tab selected now is the one renamed later, even if the selection changes before run.
		m_currentTab = m_folder.getSelection();
		
		if (m_currentTab == null)
		{
			setEnabled(false);
			return;
		}
		
		//
		//  check special predefined tab
		//
		if (m_currentTab instanceof MessageBrowserTab)
		{
			if (((MessageBrowserTab)m_currentTab).isPredefinedTab())
			{
				setEnabled(false);
				return;
			}
		}
	}
	
	
	public void run()
	{
		// Rights are checked at run time rather than in the constructor.
		if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.OWNER || !isEnabled()){ return; }
		
		if (m_folder == null || m_parentShell == null)
		{
			return;
		}
		
		TabRenamingDialog dialog = new TabRenamingDialog(m_parentShell, "  Rename Indication Tab", "Please enter a new Name: ", m_currentTitle);
		dialog.setBlockOnOpen(true);
		Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
		
		int res = dialog.open();
		
		if (res == IDialogConstants.OK_ID)
		{
			String newTitle = dialog.getNewTitle();
			// The new title is null when the dialog's modify listener never stored a value; the
			// tab is then left unchanged.
			if (newTitle == null)
			{
				return;
			}
			newTitle = this.validateNewTitle(newTitle);
			m_currentTab.setText(newTitle);
			// Overwrites the tab's data with the renamed marker.
			m_currentTab.setData(MessagesView.RENAMED);
			
			if (m_currentTab instanceof MessageBrowserTab)
			{
				UISettings.getInstance().storeAndReload();
			}
		}
	}
	
	
	
	private class TabRenamingDialog extends Dialog implements ModifyListener
	{
		private Composite    m_topComp		 = null;
		private GUIDisplayElements m_gui 		 = null;
		private String		 m_title		 = null;
		private String		 m_message		 = null;
		private String		 m_currTitle	 = null;
		private Text		 m_textField	 = null;
		private String		 m_newTitle		 = null;
		
		//  identifiers
		public static final String NEW_NAME  = "NEW_NAME";
	
		
		public TabRenamingDialog(Shell parentShell, String title, String message, String currTitle)
		{
			super(parentShell);
			// application modal, resizable, with minimize and maximize buttons
			super.setShellStyle(66704);
			setDefaultImage (BMUI.IMAGE_PRODUCT);
			
			m_title	  = title;
			m_message = message;
			m_currTitle = currTitle;
		}
		
		
	    @Override
	    protected Control createDialogArea(Composite parent) 
	    {
	    	m_gui = new GUIDisplayElements();
	    	
	    	m_topComp = new Composite(parent, SWT.NONE);
	    	GridLayout gl = new GridLayout(1, false);
	    	gl.marginHeight = 0;
	    	gl.marginTop = 10;
	    	gl.marginWidth = 10;
	    	m_topComp.setLayout(gl);
	    	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    	gd.widthHint = 390;
	    	gd.heightHint = 90;
			m_topComp.setLayoutData(gd);
    		
    		// modifyText recognizes this field by reading the NEW_NAME string back as the widget's
    		// data.
    		m_textField = m_gui.addInputFieldSingle(m_topComp, NEW_NAME, m_message, m_currTitle, 1, 1, 0, 0, 60, (ModifyListener)this);
    		
    		m_infoText = m_gui.addTextReadOnlyNoBorder(m_topComp, null, "", 1, 1, 0, 0, BMUI.font_arial8);
    		m_infoText.setForeground(BMUI.color_critical);
    		((GridData)m_infoText.getLayoutData()).horizontalAlignment = SWT.FILL;
    		((GridData)m_infoText.getLayoutData()).grabExcessHorizontalSpace = true;
    		((GridData)m_infoText.getLayoutData()).widthHint = 60;
    		
	    	return m_topComp;
	    }
	    
	    
	    protected String getNewTitle()
	    {
	    	return m_newTitle;
	    }
		
		
		@Override
	    protected void createButtonsForButtonBar(Composite parent) 
	    {
	        createButton(parent, IDialogConstants.OK_ID, "OK", true);
	    	createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	    }
	    

	    
	    @Override
		protected void configureShell(Shell newShell) 
		{
			super.configureShell(newShell);
			newShell.setImage(BMUI.IMAGE_PRODUCT);
			newShell.setText(m_title);
		}
		
	    
		@Override
		protected void okPressed() 
		{
			super.okPressed();
		}
	    
	    
		/**
		 * Disposes the dialog area before closing and ignores any error raised by that disposal.
		 */
		@Override
		public boolean close() 
		{
			try {
				m_topComp.dispose();
		    }catch (Throwable e){}
			
			return super.close();
		}
	    
	    
	    @Override
	    public void modifyText(ModifyEvent e) 
	    {
	    	if (e.getSource() instanceof Text)
	    	{
	    		Text text = (Text)e.getSource();
	    		String name = (String)text.getData();
	    		
	    		if (name.equals(NEW_NAME))
	    		{
	    			m_newTitle = m_textField.getText().trim();
	    			
	    			// OK is disabled while the trimmed text is empty, so OK cannot return an empty
	    			// title.
	    			if (m_newTitle.length() == 0)
	    			{
	    				this.getButton(IDialogConstants.OK_ID).setEnabled(false);
	    			}	
	    			else
	    			{
	    				this.getButton(IDialogConstants.OK_ID).setEnabled(true);
	    			}
	    		}
	    	}
	    }
	}
	
	
	
	/**
	 * Compares the title case-insensitively and without markers against every other tab. For
	 * example, "errors" matches a tab titled "Errors[Active]". The result is also shown in the
	 * info text.
	 */
	private boolean titelAlreadyExist(String newTitle)
	{
		boolean exist = false;
		
		newTitle = newTitle.replace("[Active]", "");
		newTitle = newTitle.replace("[Closed]", "");
		
		for (int i=0; i<m_folder.getItemCount(); i++)
		{
			CTabItem tab = m_folder.getItem(i);
			if (!tab.equals(m_currentTab))
			{
				String title = tab.getText();
				
				title = title.replace("[Active]", "");
				title = title.replace("[Closed]", "");
				
				if (title.equalsIgnoreCase(newTitle))
				{
					exist = true;
					break;
				}
			}
		}
		
		if (exist)
		{
			m_infoText.setText("Title alreay exists!");
		}
		else
		{
			m_infoText.setText("");
		}
		
		return exist;
	}
	
	
	/**
	 * Keeps the current tab's state marker, and "[Active]" is checked before "[Closed]". For
	 * example, current "Alarms[Active]" with entry "Faults[Closed]" becomes "Faults", then
	 * "Faults[Active]".
	 */
	private String validateNewTitle(String newTitle)
	{
		//
		//   remove indicators
		//
		newTitle = newTitle.replace("[Active]", "");
		newTitle = newTitle.replace("[Closed]", "");
		
		
		//
		//  add indicator
		//
		if (m_currentTitle.contains("[Active]"))
		{
			newTitle += "[Active]";
		}
		else if (m_currentTitle.contains("[Closed]"))
		{
			newTitle += "[Closed]";
		}

		
		return newTitle;
	}
}

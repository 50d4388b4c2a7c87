/*
 * Shows a titled checkbox list of plain strings, all checked at first, and splits them into
 * selected and unselected lists when the user confirms. The constructor takes the title, message,
 * optional icon and the strings. setBtnText can relabel OK and Cancel, but it only takes effect if
 * called before the button bar is built, that is before open. After OK, getSelectedElements and
 * getNotSelectedElements return the split in table order; before any OK they return null. Unlike
 * SaveDialog, no row is locked, so Select All and Deselect All affect every row.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SaveDialog2 extends StatusDialog implements DisposeListener
{
	private GUIDisplayElements      m_gui             = null;
	private Composite               m_compMain        = null;
	private Composite               m_compBtn         = null;
	private Image                   m_image           = null;
	/**
	 * The caller's list is kept by reference and read only when the dialog area is built.
	 */
	private List<String>            m_elements        = null;
	private List<String>            m_selected_elements     = null;
	private List<String>            m_not_selected_elements  = null;
	private Table                   m_table           = null;
	private String                  m_msg             = null;
	private String                  m_okBtnText       = null;
	private String                  m_cancelBtnText   = null;
	
	
	
	public SaveDialog2(String title, String msg, Image image, List<String> elements)
	{
		// The parent shell comes from Display.getCurrent(), which is null off the UI thread, so
		// the dialog must be constructed on the UI thread.
		super(Display.getCurrent().getActiveShell());
		super.setShellStyle(super.getShellStyle() | SWT.MAX | SWT.MIN | SWT.RESIZE);
		super.setImage(BMUI.IMAGE_PRODUCT);
		super.setTitle("  " + title);
		
		m_msg       = msg;
		m_image     = image;
		m_elements  = elements;
	}
	
	public void setBtnText(String okBtnText, String cancelBtnText)
	{
		m_okBtnText       = okBtnText;
		m_cancelBtnText   = cancelBtnText;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		m_gui     = new GUIDisplayElements();
		m_compMain= new Composite(parent, SWT.NONE);

		GridLayout gl               = new GridLayout( 2, false );
		// Ten pixels of vertical spacing separate the message, the table and the summary row.
		gl.verticalSpacing          = 10;
		m_compMain.setLayout(gl);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		m_compMain.setLayoutData(layoutData);
		m_compMain.addDisposeListener(this);
		
		m_gui.addTextField(m_compMain, null, m_msg, 2, 1, 5, 5, null);
		
		//  LIST OF ELEMENTS
		m_table = new Table (m_compMain, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_table.setHeaderVisible(false);
		m_table.setLinesVisible(false);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		m_table.setLayoutData(gd);
		
		TableColumn col1 = new TableColumn(m_table, SWT.NONE);
		col1.setWidth(400);
		
		//------------------------------------------
		// Populate Table
		//------------------------------------------
		Iterator<String> it = m_elements.iterator();
		while(it.hasNext())
		{
			String name       = it.next();
			// The row text is the element string itself; duplicate strings produce separate rows
			// and appear as often in the results.
			TableItem i       = new TableItem (m_table, SWT.NONE);
			
			i.setText(name);
			
			// The icon is optional; with null, rows show text only.
			if (m_image != null)
			{
				i.setImage(0, m_image);
			}
		}
		
		// List summary
		m_gui.addTextField(m_compMain, null, m_table.getItemCount() + " Element(s)", 1, 1, 0, 0, null);
		
		// By default select all elements
		selectTableItems(true);
		
		
		//---------------------------------------------------
		// Button Bar (Select All, Deselect All)
		//---------------------------------------------------
		m_compBtn            = new Composite(m_compMain, SWT.None);
		// Zero starting columns, as createButton adds one column per button.
		gl                   = new GridLayout(0, true);
		gl.marginWidth       = 0;
		gl.marginHeight      = 0;
		gl.verticalSpacing   = 0;
		m_compBtn.setLayout(gl);
		GridData gd2         = new GridData(SWT.END, SWT.TOP, false, false);
		m_compBtn.setLayoutData(gd2);
		
		createButton(m_compBtn, 18, "Select All", false);
		createButton(m_compBtn, 19, "Deselect All", false);
		
		return m_compMain;
	}//END: createDialogArea()
	
	
	
	/** 
	 * Specialized button handler which considers
	 * the status of the checkbox elements
	*/
	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CANCEL_ID)
		{
			super.cancelPressed();
		}
		else if (buttonId == IDialogConstants.OK_ID)
		{
			m_selected_elements     = new ArrayList<String>();
			m_not_selected_elements = new ArrayList<String>();
			
			TableItem[] items = m_table.getItems();
			
			for (int i = 0; i < items.length; i++)
			{
				TableItem ti = items[i];
				
				// Results are rebuilt from row text in table order; for example, elements a, b and
				// c with b unchecked give selected [a, c] and not selected [b].
				if (ti.getChecked())
				{
					m_selected_elements.add(ti.getText());
				}
				else
				{
					m_not_selected_elements.add(ti.getText());
				}
			}
			super.okPressed();
		}
		else if (buttonId == 18)// Select All
		{
			selectTableItems(true);
		}
		else if (buttonId == 19)// Deselect All
		{
			selectTableItems(false);
		}
	}//END: buttonPressed()
	
	
	/**
	 * Select/deselect all table items
	 * @param select
	 */
	public void selectTableItems(boolean select)
	{
		TableItem[] items = m_table.getItems();
		
		for (int i = 0; i < items.length; i++)
		{
			TableItem ti  = items[i];
			// Applies the same state to every row, since this dialog has no read-only rows.
			ti.setChecked(select);
		}
	}//END: selectTableItems()
	
	
	//------------------------------------------------
	// Handles the dialog's initial size/position
	//------------------------------------------------
	@Override
	protected Point getInitialSize()
	{
		return new Point(345, 420);
	}
	
	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		try
		{
			m_compMain.dispose();
		}
		catch (Throwable t)
		{	
		}
	}
	
	
	/**
	 * Create OK, and Cancel buttons
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{	
		// The default implementation creates OK and Cancel; a custom label replaces the standard
		// text only when it is non-null and non-empty.
		super.createButtonsForButtonBar(parent);
		
		if (m_okBtnText != null && m_okBtnText.length() > 0)
		{
			Button okbtn = super.getButton(IDialogConstants.OK_ID);
			okbtn.setText(m_okBtnText);
		}
		
		if (m_cancelBtnText != null && m_cancelBtnText.length() > 0)
		{
			Button cancelbtn = super.getButton(IDialogConstants.CANCEL_ID);
			cancelbtn.setText(m_cancelBtnText);
		}
	}//END: createButtonsForButtonBar()
	
	
	//-----------------------------------------------
	// GETTER
	//-----------------------------------------------
	
	public List<String> getSelectedElements()
	{
		// Null until OK is pressed; Cancel does not set it.
		return m_selected_elements;
	}
	
	public List<String> getNotSelectedElements()
	{
		return m_not_selected_elements;
	}//END: getNotSelectedElements()
	
	/**
	 * Dialog Creator
	 */
	@Override
	public void create() 
	{
		super.create();
		try
		{
			// The width is refitted to the content at the current height; on failure the dialog
			// keeps its initial size.
			Point size = getShell().computeSize(SWT.DEFAULT, getShell().getSize().y);
			getShell().setSize(size);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
}//END: CLASS def....SaveDialog2

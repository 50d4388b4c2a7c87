/*
 * Shows the loaded MIB names in a resizable JFace status dialog, in one of two modes chosen by the
 * constructor: a read-only list with only an OK button, or a check-box table whose checked names
 * are collected for the caller. createDialogArea builds a header, then the table and a footer, but
 * shows only a header when the list is empty. In check-box mode, the table's selection listener
 * and the Select All check box both edit the shared m_selected_MIBs_changed list and refresh the
 * footer count. getSelection hands back that same list.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.snmp.MIBTableProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MIBSelectionDialog extends StatusDialog
{
	private Table				m_table;
	private TableViewer			m_tableViewer	= null;
	private GUIDisplayElements	m_gui			= new GUIDisplayElements();

	private Composite			m_compMain		= null;
	private Label				m_total			= null;
	private Label				m_label			= null;
	private Button				m_selectAll_check = null;

	/**
	 * Preferred height of the main area. It stays 70 when no MIBs are given, which leaves room for
	 * the header line only, and each constructor raises it to 450 when the list is non-empty.
	 */
	private int					m_hight			= 70;
	private boolean				m_showCancelBtn	= true;
	private boolean				m_displayImage	= true;
	private boolean				m_displayCheckbox	= false;
	
	private static String		SELECT_ALL = "SELECT_ALL";

	/**
	 * Copied from the constructor argument, so later changes to the caller's collection do not
	 * alter the rows or the total shown.
	 */
	private List<String>		m_all_MIBs_sorted					= new LinkedList<String>();
	private List<String>		m_selected_MIBs_orig				= new LinkedList<String>();
	/**
	 * Names currently checked, kept in step with the table by the listener, selectAll and
	 * deselectAll; getSelection returns this live list.
	 */
	private List<String>		m_selected_MIBs_changed				= new ArrayList<String>();

	/**
	 * Read-only listing mode: no check boxes, and the Cancel button is suppressed so OK is the
	 * only exit.
	 */
	public MIBSelectionDialog(Shell parentShell, Collection<String> MIBsSorted)
	{
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setTitle("  All loaded MIBs");
		this.setImage(BMUI.IMAGE_PRODUCT);
		m_all_MIBs_sorted = new ArrayList<String>(MIBsSorted);
		if (m_all_MIBs_sorted.size()>0)
		{
			m_hight	= 450;
		}
		m_showCancelBtn = false;
	}
	
	/**
	 * Selection mode: rows get check boxes and selectedMIBs seeds the table and the initial state
	 * of the Select All box.
	 */
	public MIBSelectionDialog(Shell parentShell, Collection<String> allMIBsSorted, Collection<String> selectedMIBs)
	{
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setTitle("  Select MIBs");
		this.setImage(BMUI.IMAGE_PRODUCT);
		m_displayImage = true;
		m_displayCheckbox = true;
		m_all_MIBs_sorted = new ArrayList<String>(allMIBsSorted);
		m_selected_MIBs_orig = new ArrayList<String>(selectedMIBs);
		if (m_all_MIBs_sorted.size()>0)
		{
			m_hight	= 450;
		}
	}

	protected Control createDialogArea(Composite parent)
	{
		m_compMain = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginRight = 15;
		gl.marginLeft = 15;
		gl.marginTop = 10;
		m_compMain.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 450;
		gd.heightHint = m_hight;

		m_compMain.setLayoutData(gd);

		// With no MIBs, only the header is built. Cancel is also dropped here, which works because
		// JFace creates the button bar after the dialog area.
		if (m_all_MIBs_sorted.size() == 0)
		{
			createHeader("No MIBs loaded!");
			m_showCancelBtn = false;
		}
		else
		{
			createHeader("Available MIBs:");
			createTable();
			createFooter();
		}
		return parent;
	}

	private void createTable()
	{
		int style = (SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		if (m_displayCheckbox)
		{
			style = (SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		}
		m_table = new Table(m_compMain, style);
		m_table.setHeaderVisible(false);
		m_table.setLinesVisible(false);
		m_table.setLayout(new GridLayout());
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// SWT.Selection fires on a row's check toggle as well as on a plain row click, so the
		// handler reads the item's current check state rather than assuming a change. A checked
		// name is added once, with duplicates skipped, and an unchecked one is removed.
		if (m_displayCheckbox)
		{
			m_table.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					TableItem ti = (TableItem) event.item;
					String mibName = ti.getText(0);

					if (ti.getChecked())
					{
						if (m_selected_MIBs_changed.contains(mibName) == false)
						{
							m_selected_MIBs_changed.add(ti.getText(0));
						}
					}
					else
					{
						m_selected_MIBs_changed.remove(mibName);
					}
					updateFooter();
				}
			});
		}

		// A single 400-pixel column holds the MIB name, which the handlers read back through
		// getText(0).
		TableColumn col1 = new TableColumn(m_table, SWT.CHECK);
		col1.setWidth(400);

		m_tableViewer = new TableViewer(m_table);
		MIBTableProvider mibTableProvider = new MIBTableProvider(m_tableViewer, m_displayImage, m_all_MIBs_sorted);
		m_tableViewer.setContentProvider(mibTableProvider);
		m_tableViewer.setLabelProvider(mibTableProvider);
		m_tableViewer.setInput(mibTableProvider.getElements(null));

		// Runs after setInput, so the rows it works on already exist.
		mibTableProvider.setTableSelection(m_selected_MIBs_orig, m_selected_MIBs_changed);
	}
	
	/**
	 * Checks every row, then replaces the collected list with all row names in table order. For
	 * example, with rows A, B, C and only B checked, the result is [A, B, C], not [B, A, C].
	 */
	private void selectAll()
	{
		ArrayList<String> allMibs = new ArrayList<String>();
		TableItem[] items = m_table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			TableItem ti = items[i];
			String mibName = ti.getText(0);
			allMibs.add(mibName);
			if (ti.getChecked()==false)
			{
				ti.setChecked(true);
				if (m_selected_MIBs_changed.contains(mibName) == false)
				{
					m_selected_MIBs_changed.add(mibName);
				}
			}
		}
		m_selected_MIBs_changed.clear();
		m_selected_MIBs_changed.addAll(allMibs);
	}
	
	/**
	 * Unchecks every row and empties the collected list, leaving the footer at "Selected 0/Total
	 * n".
	 */
	private void deselectAll()
	{
		TableItem[] items = m_table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			TableItem ti = items[i];
			if (ti.getChecked()==true)
			{
				ti.setChecked(false);
			}
		}
		m_selected_MIBs_changed.clear();
	}

	private void createHeader(String header)
	{
		m_label = m_gui.addTextField(m_compMain, null, header, 2, 1, 1, 1, null);
		((GridData) m_label.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData) m_label.getLayoutData()).horizontalIndent = 5;
	}

	private void createFooter()
	{
		if (m_displayCheckbox)
		{
			// Takes one of the two grid columns so the Select All box can sit beside it; the note
			// below spans both columns.
			m_total = m_gui.addTextField(m_compMain, null, "Selected " + m_selected_MIBs_changed.size() + "/Total " + m_all_MIBs_sorted.size(), 1, 1, 1, 1, null);
			((GridData) m_total.getLayoutData()).horizontalAlignment = SWT.LEFT;
			((GridData) m_total.getLayoutData()).horizontalIndent = 5;
			
			m_selectAll_check = m_gui.addCheckbox(m_compMain, SELECT_ALL, "Select All", false, null);
			// The box starts ticked only when the counts match. For example, 12 rows with 12
			// preselected names starts it ticked, while 11 leaves it clear. The counts are
			// compared, not the names.
			if (m_table.getItemCount() == m_selected_MIBs_orig.size())
			{
				m_selectAll_check.setSelection(true);
			}
			
			GridData gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
			gd.verticalIndent = 3;
			m_selectAll_check.setLayoutData(gd);
			m_selectAll_check.addSelectionListener(new SelectionListener()
			{

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					if (m_selectAll_check.getSelection() == true)
					{
						selectAll();
					}
					else
					{
						deselectAll();
					}
					updateFooter();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
			
			m_label = m_gui.addTextField(m_compMain, null, "All related Symbols will be automatically selected!", 2, 1, 1, 1, null);
			((GridData) m_label.getLayoutData()).horizontalAlignment = SWT.LEFT;
			((GridData) m_label.getLayoutData()).horizontalIndent = 5;
		}
		else
		{
			m_total = m_gui.addTextField(m_compMain, null, "Total " + m_all_MIBs_sorted.size(), 2, 1, 1, 1, null);
			((GridData) m_total.getLayoutData()).horizontalAlignment = SWT.LEFT;
			((GridData) m_total.getLayoutData()).horizontalIndent = 5;
		}
	}

	/**
	 * Called only in check-box mode, where m_total was created; pack(true) resizes the label when
	 * the text grows, e.g. from "Selected 9/Total 120" to "Selected 10/Total 120".
	 */
	private void updateFooter()
	{
		m_total.setText("Selected " + m_selected_MIBs_changed.size() + "/Total " + m_all_MIBs_sorted.size());
		m_total.pack(true);
	}

	public List<String> getSelection()
	{
		return m_selected_MIBs_changed;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// the OK button uses id 3, handled in buttonPressed
		createButton(parent, 3, "OK", false);
		if (m_showCancelBtn)
		{
			createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		}
	}

	/**
	 * Only the Cancel id and id 3 close the dialog; any other id is ignored.
	 */
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CANCEL_ID)
		{
			super.cancelPressed();
		}
		else if (buttonId == 3)
		{
			super.okPressed();
		}
	}

	/**
	 * Each disposal sits in its own try so that a failure, such as a null field for a widget this
	 * mode never built, does not stop the remaining ones.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		try
		{
			m_compMain.dispose();
		}
		catch (Throwable e1)
		{
		}
		try
		{
			m_label.dispose();
		}
		catch (Throwable e1)
		{
		}
		try
		{
			m_total.dispose();
		}
		catch (Throwable e1)
		{
		}
		try
		{
			m_selectAll_check.dispose();
		}
		catch (Throwable e1)
		{
		}
	}
}

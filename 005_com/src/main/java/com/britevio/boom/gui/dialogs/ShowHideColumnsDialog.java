package com.britevio.boom.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Lets the user check the columns of a table that are shown. The result holds the checked
 * TableColumns; the Default button checks the default columns, if they were set.
 */
public class ShowHideColumnsDialog extends ListSelectionDialog
{
	private static final int DEFAULT_ID = 1025;

	private List<TableColumn> m_defaultColumns = new ArrayList<TableColumn>();

	public ShowHideColumnsDialog(Shell parentShell, TableViewer tableViewer)
	{
		super(parentShell, tableViewer.getTable().getColumns(), ArrayContentProvider.getInstance(), new LabelProvider() {
			public String getText(Object element)
			{
				TableColumn tc = (TableColumn) element;
				return tc.getText().length() > 0 ? tc.getText() : String.valueOf(tc.getToolTipText());
			}
		}, "Select the columns to show:");
		setTitle(" Show/Hide Columns");
	}

	/**
	 * The columns the Default button checks.
	 */
	public void setDefaultColumns(List<TableColumn> columns)
	{
		m_defaultColumns = new ArrayList<TableColumn>(columns);
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, DEFAULT_ID, "Default", false);
		super.createButtonsForButtonBar(parent);
	}

	protected void buttonPressed(int buttonId)
	{
		if (buttonId == DEFAULT_ID)
			getViewer().setCheckedElements(m_defaultColumns.toArray());
		else
			super.buttonPressed(buttonId);
	}
}

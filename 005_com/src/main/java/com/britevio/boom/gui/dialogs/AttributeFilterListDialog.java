/*
 * Shows every filter held by FFilterManager in a sortable, multi-select table and returns the rows
 * the user picked. createDialogArea builds five columns and uses the FFilterManager singleton as
 * both content and label provider. It also wires the selection, double-click and column-header
 * listeners. OK starts disabled and is enabled only while a row is selected. okPressed copies the
 * selection into m_selection, which getSelection returns after the dialog closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.ext.ForwardFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class AttributeFilterListDialog extends Dialog {

	private Composite m_comp = null;
	private TableViewer m_tv = null;
	/**
	 * Filters chosen at the last OK; the list is cleared at each OK, so a repeat does not add
	 * duplicates.
	 */
	List<ForwardFilter> m_selection = new ArrayList<ForwardFilter>();

	public static String ATTRIBUTE_FILTER_COL_NUMBER = "Number";

	// creates an application modal dialog over the currently active shell
	public AttributeFilterListDialog() {
		// Display.getCurrent() is non-null only on a UI thread, so the dialog must be built there.
		super(Display.getCurrent().getActiveShell());
		super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);
	}

	@Override
    protected Control createDialogArea(Composite parent) {
		m_comp = new Composite(parent, SWT.NONE);
		m_comp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.widthHint = 700;
		gd.heightHint = 300;
		m_comp.setLayoutData(gd);

		Table table = new Table(m_comp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		table.setLayout(gl);

		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.heightHint = 100;
		gd.widthHint = 200;
		table.setLayoutData(gd);

		TableColumn col1 = new TableColumn(table, SWT.LEFT);
		col1.setText(ATTRIBUTE_FILTER_COL_NUMBER);
		col1.setAlignment(SWT.RIGHT);
		col1.setWidth(50);
		// Every header shares sortListener, so clicking any of them re-sorts the table.
		col1.addListener(SWT.Selection, sortListener);

		TableColumn col2 = new TableColumn(table, SWT.LEFT);
		col2.setText("Name");
		col2.setWidth(150);
		col2.addListener(SWT.Selection, sortListener);

		TableColumn col3 = new TableColumn(table, SWT.LEFT);
		col3.setText("Attribute");
		col3.setWidth(100);
		col3.addListener(SWT.Selection, sortListener);

		TableColumn col4 = new TableColumn(table, SWT.LEFT);
		col4.setText("Pattern");
		col4.setWidth(250);
		col4.addListener(SWT.Selection, sortListener);

		TableColumn col5 = new TableColumn(table, SWT.LEFT);
		col5.setText("Description");
		col5.setWidth(350);
		col5.addListener(SWT.Selection, sortListener);

		m_tv = new TableViewer(table);
		FFilterManager filterManager = FFilterManager.getInstance();
		m_tv.setContentProvider(filterManager);
		m_tv.setLabelProvider(filterManager);
		m_tv.setInput(filterManager.getElements(null));

		// OK is enabled exactly while at least one row is selected.
		m_tv.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
            public void selectionChanged(SelectionChangedEvent event) {

				StructuredSelection sel = (StructuredSelection) m_tv.getSelection();
				if (sel.size() == 0) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});

		// A double-click acts like OK on the current selection.
		m_tv.addDoubleClickListener(new IDoubleClickListener() {
			@Override
            public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});

		// The table starts sorted by Number in the DOWN direction, and the comparator is built
		// from this table.
		table.setSortColumn(col1);
		table.setSortDirection(SWT.DOWN);
		m_tv.setComparator(ServerFilterView.getAttrFilterTableComparator(table));

		return m_comp;
	}

	/**
	 * used to influence how the attribute table is to be sorted when the table
	 * headings are selected to change the order in which they are displayed
	 */
	public Listener sortListener = new Listener() {

		// Clicking the current sort column flips its direction; clicking another column makes it
		// the sort column with SWT.UP. For example, with Number DOWN, clicking Number gives Number
		// UP, and clicking Name gives Name UP.
		@Override
		public void handleEvent(Event e) {
			if (e.type == SWT.Selection) {
				TableColumn sortColumn = m_tv.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = m_tv.getTable().getSortDirection();
				if (sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					m_tv.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				m_tv.getTable().setSortDirection(dir);

				// refresh without updating the labels
				m_tv.refresh(true, false);
			}
		}
	};

	@Override
    protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("   Filters");
		newShell.setImage(BMUI.IMAGE_PRODUCT);
	}

	@Override
    protected void okPressed() {

		m_selection.clear();
		ForwardFilter ff;

		StructuredSelection sel = (StructuredSelection) (m_tv.getSelection());
		if (!sel.isEmpty()) {
			Iterator it = sel.iterator();
			while (it.hasNext()) {
				ff = (ForwardFilter) it.next();
				m_selection.add(ff);
			}
		}

		super.okPressed();
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {

		// cancel button
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);

		// OK button
		createButton(parent, IDialogConstants.OK_ID, "OK", true);

		// set the focus initially on the OK button
		getButton(IDialogConstants.OK_ID).setFocus();

		// Stays disabled until the selection listener sees a row.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
    public boolean close() {
		// Disposes the table and composite before the normal close; each is in its own try, so a
		// failure does not stop the close.
		try {
			m_tv.getTable().dispose();
		} catch (Throwable exc) {
		}
		try {
			m_comp.dispose();
		} catch (Throwable exc) {
		}
		return super.close();
	}

	/**
	 * Returns the list itself, which is empty unless OK closed the dialog.
	 */
	public List<ForwardFilter> getSelection() {
		return m_selection;
	}
}

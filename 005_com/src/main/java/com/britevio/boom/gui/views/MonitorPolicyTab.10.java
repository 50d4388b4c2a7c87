package com.britevio.boom.gui.views;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.PerfMappingRowDialog;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.Severity;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.Section;

public class MonitorPolicyTab extends AbstractPolicyTab<Policy> implements ModifyListener, SelectionListener, DisposeListener {

	protected Composite m_parentComp = null;
	protected ScrolledComposite m_sc = null;

	protected TableViewer m_perfMapTable_tv = null;

	protected TableCursor m_cursor = null;
	protected Text m_tableCellText = null;
	protected CCombo m_tableCellCombo = null;
	private List<String> m_registerMouseClick = new ArrayList<String>();
	public static int COL_INDEX_MSGKEY = 7;
	public static int COL_INDEX_SET_APPLICATION = 16;
	public static int COL_INDEX_SET_GROUP = 18;
	public static int COL_INDEX_RESET = 10;
	public static int COL_INDEX_SEVERITY = 13;

	private Section m_perfSubmitSection = null;
	private Composite m_sectionPerfSubmitComp = null;
	private Table m_perfMapTable = null;
	MonPerfSubmitProvider m_perfMapProvider = null;

	/**
	 * Commits the open Text editor's value to the cursor's cell and then disposes the editor.
	 * Column 0, checkbox columns and a missing or disposed editor leave the cell untouched.
	 */
	public void leaveCell() {
		if (m_cursor == null || m_condManager == null)
			return;
		int column = m_cursor.getColumn();
		if (column == 0 || m_condManager.hasCheckbox(BMUI.type_mon, column))
			return;
		if (m_tableCellText==null || m_tableCellText.isDisposed())
			return;
		TableItem row = m_cursor.getRow();
		Condition condition = (Condition) row.getData();
		String newValue = m_tableCellText.getText().trim();
		if (column == COL_INDEX_RESET)
			{
			row.setText(column, newValue);
			row.setBackground(column, m_tableCellText.getBackground());
			}
		else if (column == COL_INDEX_MSGKEY)
			{
			// Entries are keyed "<column>_<conditionId>", e.g. "7_42" for condition 42 in the
			// message key column; leaving the cell drops that entry.
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			// The branch depends on the condition's stored key, not on the typed text. Without a
			// stored key, the policy's key is shown in dark grey as the inherited value.
			if (condition.getKey()!=null && !condition.getKey().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else 
				{
				row.setText(column, getPolicy().getKey());
				row.setForeground(column, BMUI.color_darkGrey2);
				}
			}
		else if (column == COL_INDEX_SET_APPLICATION)
			{
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			if (condition.getSetApplication()!=null && !condition.getSetApplication().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else
				{
				condition.setSetApplication("");
				row.setText(column, getPolicy().getSetApplication());
				row.setForeground(column, BMUI.color_darkGrey2);
				}

			}
		else if (column == COL_INDEX_SET_GROUP)
			{
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			if (condition.getSetGroup()!=null && !condition.getSetGroup().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else
				{
				condition.setSetGroup("");
				row.setText(column, getPolicy().getSetGroup());
				row.setForeground(column, BMUI.color_darkGrey2);
				}
			}
		else if (column == COL_INDEX_SEVERITY)
			{
			// The text is parsed to a severity code and stored. The cell is then rewritten from
			// that code, and the colour goes on column 1, not on the edited column.
			int severity = Severity.getSeverity(newValue);
			condition.setSetSeverity(severity);
			row.setText(column, Severity.getSeverity(severity));
			row.setBackground(1, BMUI.getColor(severity));
			}
		else
			row.setText(column, newValue);
		// The editor is disposed only after the value is written back, so later calls return at
		// the isDisposed check.
		m_tableCellText.dispose();
	}
	
	/**
	 * A CCombo goes to the combo field. Anything else is cast to Text and throws
	 * ClassCastException if it is another type.
	 */
	public void setEditableCell(Object newEditableTableCell) {
		if (newEditableTableCell instanceof CCombo)
			m_tableCellCombo = (CCombo) newEditableTableCell;
		else m_tableCellText = (Text) newEditableTableCell;
	}
	
	@Override
	public void setDirty(boolean b) { 
		// Read-only tabs never become dirty and are never validated.
		if (this.isReadOnly()) return;
		super.setDirty(b); 
		// Any exception from validate() is discarded, so marking dirty never throws.
		try {
		validate();
		} catch (Exception e) {}
	}
	
	public void resizeScrollable() {
		// Recomputes the content size with the layout cache flushed, so the scroll area tracks
		// added or removed rows.
		m_sc.setMinSize(m_parentComp.computeSize(-1, -1, true));
	}

	protected void createTriggerSection(Composite parent) {
		int expanded = 32;
		m_perfSubmitSection = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, expanded | 2 | 0x200);
		m_perfSubmitSection.setText("Collect as performance data ");

		m_sectionPerfSubmitComp = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_perfSubmitSection, 64);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginHeight = 0;
		gdLayout.marginWidth = 0;
		gdLayout.marginBottom = 5;
		gdLayout.marginTop = 5;
		gdLayout.verticalSpacing = 0;
		m_sectionPerfSubmitComp.setLayout(gdLayout);

		m_gui.addCheckbox(m_sectionPerfSubmitComp, "PERFACTIVE", "Performance collection activated", getPolicy().isPerfActive(), this);

		m_perfMapTable = new Table(m_sectionPerfSubmitComp, 68352);
		m_perfMapTable.setHeaderVisible(true);
		m_perfMapTable.setLinesVisible(true);
		GridData gd;
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 5;
		m_perfMapTable.setLayoutData(gd);

		String[] columnNames = new String[] { "Perf Class table", "Table column", "Interval", "Object pattern" };
		TableColumn col1 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col1.setWidth(180);
		col1.setText(columnNames[0]);

		TableColumn col2 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col2.setWidth(180);
		col2.setText(columnNames[1]);
		TableColumn col3 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col3.setWidth(180);
		col3.setText(columnNames[2]);
		TableColumn col4 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col4.setWidth(250);
		col4.setText(columnNames[3]);

		m_perfMapTable_tv = new TableViewer(m_perfMapTable);
		m_perfMapTable_tv.setUseHashlookup(true);
		m_perfMapTable_tv.setColumnProperties(columnNames);
		m_perfMapProvider = new MonPerfSubmitProvider(getPolicy());
		m_perfMapTable_tv.setContentProvider(m_perfMapProvider);
		m_perfMapTable_tv.setLabelProvider(m_perfMapProvider);
		m_perfMapTable_tv.setInput(getPolicy());
		addContentMenuPerfSubmitTable(m_perfMapTable_tv);
		
		m_perfSubmitSection.setClient(m_sectionPerfSubmitComp);
		m_perfSubmitSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void addContentMenuPerfSubmitTable(TableViewer tv) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Removal stays off while the menu is registered with the site and is switched on
		// afterwards. Each time the menu is shown it is emptied and refilled by the listener
		// below.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = PolicyView.getInstance().getSite();
		site.registerContextMenu(menuMgr, tv);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// New actions are built on every show, so their enabled state and captured row
					// index reflect the selection and read-only state at that moment. A
					// RuntimeException leaves whatever actions were already added.
					manager.add(new EditPerfRowAction(isReadOnly()));
					manager.add(new AddPerfRowAction(isReadOnly()));
					manager.add(new DeletePerfRowAction(isReadOnly()));
				} catch (RuntimeException rte) {
				}
			}
		});
	}
	
	public class EditPerfRowAction extends Action {
		/**
		 * Row index captured when the menu was shown; -1 means no selection and the action stays
		 * disabled.
		 */
		private int m_selIndex=-1;
		
		public EditPerfRowAction(boolean isReadOnly) {
			super("editperfrow");
			setId("editperfrow");
			setText("Edit");
			if (isReadOnly) { setEnabled(false); return; }
			m_selIndex = m_perfMapTable_tv.getTable().getSelectionIndex();
			if (m_selIndex==-1) {
				setEnabled(false);
				return;
			}
		}

		public void run() {
			if (!isEnabled())
				return;
			PerfMappingRowDialog dialog = new 
				PerfMappingRowDialog( 
						Display.getCurrent().getActiveShell(),
						m_perfMapProvider.getPerfMappingRow(m_selIndex)); 
			dialog.setBlockOnOpen(true);
			int res = dialog.open();
			// Only OK changes the row, writes the cached rows back to the policy and marks the tab
			// dirty. The refresh below also runs on cancel.
			if (res == Window.OK) {
				m_perfMapProvider.setRow(m_selIndex, dialog.getPerfMappingRow());
				m_perfMapProvider.applyCacheToPolicy();
				m_perfMapTable_tv.getTable().select(m_selIndex);
				m_perfMapTable_tv.getTable().setSelection(m_selIndex);
				setDirty(true);
			}
			m_perfMapTable_tv.refresh(true, true);
		}

	}

	public class AddPerfRowAction extends Action {
		
		public AddPerfRowAction(boolean isReadOnly) {
			super("addperfrow");
			setId("addperfrow");
			setText("Add");
			if (isReadOnly) { setEnabled(false); return; }
		}

		public void run() {
			if (!isEnabled())
				return;
			// A null row opens the dialog for a new entry.
			PerfMappingRowDialog dialog = new 
				PerfMappingRowDialog( 
						Display.getCurrent().getActiveShell(),
						null); 
			dialog.setBlockOnOpen(true);
			int res = dialog.open();
			if (res == Window.OK) {
				m_perfMapProvider.addRow(dialog.getPerfMappingRow());
				m_perfMapProvider.applyCacheToPolicy();
				m_perfMapTable_tv.getTable().setSelection(m_perfMapTable_tv.getTable().getItemCount()-1);
				setDirty(true);
			}
			m_perfMapTable_tv.refresh(true, true);
		}

	}

	public class DeletePerfRowAction extends Action {
		private int m_selIndex=-1;

		public DeletePerfRowAction(boolean isReadOnly) {
			super("deleteperfrow");
			setId("deleteperfrow");
			setText("Delete");
			if (isReadOnly) { setEnabled(false); return; }
			m_selIndex = m_perfMapTable_tv.getTable().getSelectionIndex();
			if (m_selIndex==-1) {
				setEnabled(false);
				return;
			}
		}

		public void run() {
			if (!isEnabled())
				return;
			// A null result means nothing was removed, so the policy and the dirty flag are left
			// unchanged.
			if (m_perfMapProvider.deleteRow(m_selIndex)!=null) {
				m_perfMapProvider.applyCacheToPolicy();
				m_perfMapTable_tv.getTable().setSelection(0);
				setDirty(true);
			}
			m_perfMapTable_tv.refresh(true, true);
		}

	}

}

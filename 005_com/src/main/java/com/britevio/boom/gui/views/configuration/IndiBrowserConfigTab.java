/*
 * Lets a user view and, with enough rights, edit the custom labels of the message browser as a
 * two-column table of default name and custom label, in a tab titled with the server path of the
 * label file. The constructor loads the mapping from the server into the static m_mapping and then
 * builds the tab content; createMainArea rebuilds that content again on reload. Table rows come
 * from the inner provider, which turns each map entry into a two-element list, and edits go
 * straight into the table cells through a TableEditor and mark the tab dirty. The Save, Undo, Use
 * Default and Reload buttons route through widgetSelected, and the dirty flag drives the '* '
 * title prefix, the Save/Undo enablement and the save prompt on dispose.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.settings.BrowserLabelManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This Class is used to change the Labels used in the
 * Indi Message Browser (default labels can be replaced)
 * on the UI.
 */
public class IndiBrowserConfigTab extends CTabItem implements SelectionListener {

	/**
	 * Tab title and the file name shown in the save prompt; being public static and non-final, it
	 * is shared by all instances.
	 */
	public static String m_serverPath = "srv/etc/cfg/browserLabels"; // the server relative path of the properties file, shown as tab title
	private BrowserLabelManager m_browserLabelManager = null;
	/**
	 * True while the table holds unsaved edits; changed through setDirty, except in
	 * reloadFromServer, which clears it directly before rebuilding the widgets.
	 */
	private boolean m_isDirty = false;
	/**
	 * Computed once in the constructor: users whose server-config right is GUEST or lower get no
	 * cell editor and only a Reload button.
	 */
	private boolean m_isReadOnly = false;
	private GUIDisplayElements m_gui = null;
	private CTabFolder m_folder = null;
	private ScrolledComposite m_sc = null;
	private Composite m_compositeInCTab = null;
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_useDefault_btn = null;
	private Button m_reload_btn = null;
	private MsgBrowserTableProvider m_tableProvider = null;
	private TableViewer m_tableViewer = null;
	private TableEditor m_editor = null;
	private static String SAVE = "SAVE";
	private static String UNDO = "UNDO";
	private static String RELOAD = "RELOAD";
	private static String USE_DEFAULT = "USE_DEFAULT";
	/**
	 * Index of the Custom Labels column; column 0 holds the default label name and never gets an
	 * editor.
	 */
	private final int EDITABLE_COLUMN = 1;
	/**
	 * Static, so every instance of this tab shares the last mapping loaded from the server. Null
	 * means the server read failed; createMainArea then shows only an error text and a Reload
	 * button.
	 */
	private static Map<String, String> m_mapping = null;

	public IndiBrowserConfigTab(CTabFolder parent, int index) {
		super(parent, SWT.NONE, index);
		setText(m_serverPath);
		setImage(null);
		m_folder = parent;
		m_browserLabelManager = Repository.getInstance().getBrowserLabelManager();
		m_isReadOnly = (Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG) <= UserRight.GUEST);
		// The mapping must be loaded before createMainArea, which branches on whether it is null.
		loadFromServer();
		m_gui = new GUIDisplayElements();
		createMainArea();
	}

	/**
	 * Can be called again after a reload: an existing composite is kept and only its children are
	 * disposed, while a missing or disposed one is replaced by a new composite with a two-column
	 * grid.
	 */
	public void createMainArea() {
		if(m_compositeInCTab == null || m_compositeInCTab.isDisposed()) {
			m_compositeInCTab = new Composite(m_folder, SWT.NONE);
			GridLayout gl = new GridLayout(2, false);
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			m_compositeInCTab.setLayout(gl);
		} else { // already exists; remove child widgets in it
			Control[] kids = m_compositeInCTab.getChildren();
			for(int i=0; i<kids.length; i++) {
				kids[i].dispose();
			}
		}
		if(m_mapping == null) { // error reading data from server
			Text txt1 = m_gui.addTextReadOnlyNoBorder(m_compositeInCTab, null, "Error getting custom labels from the server!", 2, 1, 10, 20, null);
			txt1.setForeground(BMUI.color_critical);
			m_reload_btn = m_gui.addButton(m_compositeInCTab, RELOAD, " Reload from Server ", true, 80, 20, 15, this);
			((GridData) m_reload_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
			((GridData) m_reload_btn.getLayoutData()).horizontalIndent = 10;
			m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
		}
		else { // read OK
			// The table sits in a scrolled composite spanning both grid columns; the button row
			// and the restart hint share the row below it.
			m_sc = new ScrolledComposite(m_compositeInCTab, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			m_sc.setAlwaysShowScrollBars(false);
	 		m_sc.setExpandHorizontal(true);
			m_sc.setExpandVertical(true);
			m_sc.setLayout(new GridLayout(1, false));
			m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			Composite tblComp = new Composite(m_sc, SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			tblComp.setLayout(gl);
			tblComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			createTable(tblComp);
			Composite btnComp = new Composite(m_compositeInCTab, SWT.NONE);
			btnComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
			// Save, Undo and Use Default are created only in editable mode, matching createTable,
			// which creates m_editor only in this mode.
			if(!m_isReadOnly) {
				btnComp.setLayout(new GridLayout(4, true));
				m_save_btn = m_gui.addButton(btnComp, SAVE, " Save ", false, 80, 20, 0, this);
				((GridData) m_save_btn.getLayoutData()).horizontalAlignment = GridData.FILL;
				((GridData) m_save_btn.getLayoutData()).grabExcessHorizontalSpace = true;
				m_save_btn.setImage(BMUI.IMAGE_SAVE);
				m_undo_btn = m_gui.addButton(btnComp, UNDO, " Undo ", false, 80, 20, 0, this);
				((GridData) m_undo_btn.getLayoutData()).horizontalAlignment = GridData.FILL;
				((GridData) m_undo_btn.getLayoutData()).grabExcessHorizontalSpace = true;
				m_useDefault_btn = m_gui.addButton(btnComp, USE_DEFAULT, " Use Default ", !m_isReadOnly, 80, 20, 0, this);
				((GridData) m_useDefault_btn.getLayoutData()).horizontalAlignment = GridData.FILL;
				((GridData) m_useDefault_btn.getLayoutData()).grabExcessHorizontalSpace = true;
				m_reload_btn = m_gui.addButton(btnComp, RELOAD, " Reload ", true, 80, 20, 0, this);
				((GridData) m_reload_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
				((GridData) m_reload_btn.getLayoutData()).grabExcessHorizontalSpace = true;
				m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
				Text txt = m_gui.addTextReadOnlyNoBorder(m_compositeInCTab, null, "Changes will be visible after UI Restart!", 1, 1, 5, 0, null);
				((GridData) txt.getLayoutData()).horizontalAlignment = SWT.LEFT;
			} else { // readonly
				btnComp.setLayout(new GridLayout(1, true));
				m_reload_btn = m_gui.addButton(btnComp, RELOAD, " Reload ", true, 80, 20, 0, this);
				((GridData) m_reload_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
				((GridData) m_reload_btn.getLayoutData()).grabExcessHorizontalSpace = true;
				m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
			}
			m_sc.setContent(tblComp);
			// The minimum size is the table's preferred size, so scroll bars appear once the tab
			// is smaller than the table.
			m_sc.setMinSize(tblComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		}
		m_compositeInCTab.layout(true);
		// Setting the control again makes the tab show the composite even when it was just
		// recreated.
		setControl(m_compositeInCTab);
	}

	/**
	 * Create the table
	 */
	private void createTable(Composite parent) {
		Table table = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayout(new GridLayout());
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setText("Default Labels");
		col1.setWidth(200);
		TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setText("Custom Labels");
		col2.setWidth(500);

		m_tableViewer = new TableViewer(table);
		// Passing null to getElements makes the provider build its rows from the mapping given to
		// its constructor, here m_mapping.
		m_tableProvider = new MsgBrowserTableProvider(m_mapping);
		m_tableViewer.setLabelProvider(m_tableProvider);
		m_tableViewer.setContentProvider(m_tableProvider);
		m_tableViewer.setInput(m_tableProvider.getElements(null));
		// The label manager receives this viewer; save() later calls store() without passing any
		// data.
		m_browserLabelManager.setTableViewer(m_tableViewer);
		FancyToolTipSupport.enableFor(m_tableViewer, ToolTip.NO_RECREATE);
		table.setToolTipText("");
		// editor code
		if(!m_isReadOnly) { // editable
			m_editor = new TableEditor (table);
			m_editor.horizontalAlignment = SWT.LEFT;
			m_editor.grabHorizontal = true;
			// Each row selection moves a single Text editor onto that row's Custom Labels cell,
			// disposing the previous one first so only one editor exists at a time.
			table.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Object source = e.getSource();
					Object item = e.item;
					// Ignores events whose source is not a Table or that carry no TableItem.
					if(source == null || (!(source instanceof Table)) || item == null || (!(item instanceof TableItem))) {
						return;
					}
					Table tbl = (Table) source;
					TableItem row = (TableItem) item;
					Control oldEditor = m_editor.getEditor();
					if(oldEditor != null) {
						oldEditor.dispose();
					}
					Text newEditor = new Text(tbl, SWT.NONE);
					newEditor.setText(row.getText(EDITABLE_COLUMN));
					// listener copying the edited text into the table cell
		            newEditor.addModifyListener(new ModifyListener() {
		            	public void modifyText(ModifyEvent me) {
		            		Text text = (Text)m_editor.getEditor();
		            		// The edited text is written into the TableItem cell on every change,
		            		// not into the provider's row lists, and each change marks the tab
		            		// dirty.
		            		m_editor.getItem().setText(EDITABLE_COLUMN, text.getText());
		            		setDirty(true);
		            	}
		            });
					// Selecting all the text lets typing replace the current label at once.
					newEditor.selectAll();
					newEditor.setFocus();
					m_editor.setEditor(newEditor, row, EDITABLE_COLUMN);
				}
			});
		}
	}

	/**
	 * A null result is kept as the error marker; an empty map means the server has no custom
	 * labels, so the manager's defaults are shown instead.
	 */
	private void loadFromServer() {
		m_mapping = Repository.getInstance().fetchBrowserLabelFromServer();
		if(m_mapping != null && m_mapping.isEmpty()) { // OK - nothing custom - use default
			m_mapping = m_browserLabelManager.getDefaultMapping();
		}
	}

	/**
	 * Clears the dirty flag and title star, then rebuilds all widgets, so the error view can turn
	 * into the table and back.
	 */
	private void reloadFromServer() {
		loadFromServer();
		m_isDirty = false;
		refreshTitle();
		createMainArea();
	}

	/**
	 * Restores the rows from the label manager's mapping rather than from m_mapping, disposes the
	 * open editor so it cannot show a stale value, and clears the dirty state.
	 */
	private void undo() {
		Control oldEditor = m_editor.getEditor();
		if(oldEditor != null) {
			oldEditor.dispose();
		}
		m_tableViewer.getTable().deselectAll();
		m_tableViewer.setInput(m_tableProvider.getElements(m_browserLabelManager.getMapping()));
		m_tableViewer.refresh(true);
		setDirty(false);
	}

	/**
	 * Replaces the rows with the default mapping and marks the tab dirty, since the defaults still
	 * have to be saved; unlike undo it keeps the current table selection.
	 */
	public void useDefault() {
		Control oldEditor = m_editor.getEditor();
		if(oldEditor != null) {
			oldEditor.dispose();
		}
		m_tableViewer.setInput(m_tableProvider.getElements(m_browserLabelManager.getDefaultMapping()));
		m_tableViewer.refresh(true);
		setDirty(true);
	}

	/**
	 * Closes the open editor, whose text is already in the table, then asks the label manager to
	 * store; on failure the dirty state stays set so the user can save again.
	 */
	private void save() {
		Control oldEditor = m_editor.getEditor();
		if(oldEditor != null) {
			oldEditor.dispose();
		}
		m_tableViewer.getTable().deselectAll();
		// execute
		boolean success = m_browserLabelManager.store();
		if(success) {
			setDirty(false);
		} else {
			new ShowMessageBox("Server Connection", "Error saving Custom Labels!\nPlease check if UI is still connected to the Server!", 2);
		}
	}

	private void setDirty(boolean isDirty) {
		m_isDirty = isDirty;
		m_gui.enableField(m_save_btn, isDirty);
		m_gui.enableField(m_undo_btn, isDirty);
		refreshTitle();
	}

	/**
	 * Adds or removes a '* ' prefix: 'srv/etc/cfg/browserLabels' becomes '*
	 * srv/etc/cfg/browserLabels' when dirty, and substring(2) turns it back. The startsWith checks
	 * keep repeated calls from stacking prefixes.
	 */
	protected void refreshTitle() {
		String title = getText();
		if(m_isDirty) {
			if(!title.startsWith("* ")) {
				setText("* "+title);
			}
		} else if(title.startsWith("* ")) {
			setText(title.substring(2));
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * Dispatches on the string stored as the button's data, compared case-insensitively with SAVE,
	 * UNDO, USE_DEFAULT and RELOAD; sources other than buttons are ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		String name = "";
		Object obj = e.getSource();
		if(obj instanceof Button) {
			Button button = (Button) obj;
			name = (String) button.getData();
			if(name.equalsIgnoreCase(UNDO)) {
				undo();
			} else if(name.equalsIgnoreCase(SAVE)) {
				save();
			} else if(name.equalsIgnoreCase(USE_DEFAULT)) {
				useDefault();
			} else if(name.equalsIgnoreCase(RELOAD)) {
				reloadFromServer();
			}
		}
	}

	@Override
	public void dispose() {
		// A dirty tab asks whether to save before it closes; any error in the dialog or in save is
		// swallowed so super.dispose always runs.
		if(m_isDirty) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("The file '");sb.append(m_serverPath);sb.append("' has been modified.  ");sb.append(" \n\n");
				sb.append("Save Changes? ");
				ShowSimpleDialog dialog = new ShowSimpleDialog(getControl().getShell(), "Save Browser Configuration", sb.toString(), "Save", "No");
				int res = dialog.open();
				if(res == Window.OK) {
					save();
				}
			} catch(Throwable th) {
			}
		}
		super.dispose();
	}

	/**
	 * ***
	 * Label and Content Provider for Msg Browser Table
	 * ***
	 */

	public class MsgBrowserTableProvider extends StyledCellLabelProvider implements IStructuredContentProvider {

		/**
		 * Maps default label name to custom label; replaced whenever getElements is given a Map.
		 */
		private Map<String, String> m_labelMapping = null;
		/**
		 * Rows keyed by 'name=label', so the TreeMap orders rows by that combined string.
		 */
		private Map<String, List<String>> m_elements = new TreeMap<String, List<String>>();

		public MsgBrowserTableProvider(Map<String, String> mapping) {
			m_labelMapping = mapping;
		}

		@Override
		public Object[] getElements(Object mapping) {
			if(mapping != null && (mapping instanceof Map<?,?>)) {
				m_labelMapping = (Map<String, String>) mapping;
			}
			init();
			return m_elements.values().toArray();
		}

		public void init() {
			m_elements.clear();
			// With no mapping the row list stays empty.
			if(m_labelMapping == null) return;
			Iterator<Map.Entry<String, String>> it = m_labelMapping.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String name = entry.getKey();
				String label = entry.getValue();
				List<String> labels = new ArrayList<String>();
				labels.add(name);
				labels.add(label);
				m_elements.put(name+"="+label, labels);
			}
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		public void addListener(ILabelProviderListener listener) {}

		/**
		 * Looks up the tooltip by the row's first entry, the default label name; an element that
		 * is not such a list yields an empty tooltip.
		 */
		public String getToolTipText(Object element) {
			String tooltip = "";
			try {
				List<String> labels = (List<String>) element;
				String defaultLabel = labels.get(0);
				tooltip = m_browserLabelManager.getToolTipShort(defaultLabel);
			} catch (Exception e) {
			}
			return tooltip;
		}

		@Override
		public boolean useNativeToolTip(Object object) {
			return true;
		}

		@Override
		public void update(ViewerCell cell) {
			// Column 0 shows the list's first entry and column 1 its second; on failure the cell
			// text is not set, but super.update still runs.
			try {
				int colIndex = cell.getColumnIndex();
				List<String> labels = (List<String>) cell.getElement();
				cell.setText(labels.get(colIndex));
			} catch (Exception e) {
			}
			super.update(cell);
		}

		public void dispose() {}
	}
}

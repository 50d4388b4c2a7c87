/*
 * Lets a user edit the filter groups of one service in a dialog. It shows a tree of service,
 * groups and filters next to a message table whose active filters follow the tree selection. The
 * constructor works on its own ServiceDashBoard built from the given one. The tree's selection
 * listener sets m_currentEFG, m_selectedEFG and m_selectedFilter, and the button handlers,
 * context-menu actions and the add, delete and move overrides read those fields. After each change
 * createTree rebuilds the node objects through refreshTree, so node lookups must go through the
 * fresh m_serviceGTO. Save hands the edited service to the provider and writes its local file, and
 * Save, Cancel and closing the shell all remove the service ID from
 * DashBoardServicesView.m_openEFSDialogs.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.ServiceDashBoardProvider;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.DashBoardServicesView;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.OpenServiceFilterAction;
import com.britevio.boom.gui.views.actions.SaveServiceFilterAction;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.IServiceStatus;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;

/**
 * This dialog provides functionality to edit an <code>ServiceDashBoard</code> object.
 */
public class EventFilterServiceDialog extends EventFilterDialog2 {

	/**
	 * The dialog's working service, built in the constructor; Save, RenameServiceAction and the
	 * group actions change and hand over this instance, not the one passed in.
	 */
	private ServiceDashBoard 				m_service				= null;
	/**
	 * Receives the edited service through replaceService on Save and on a service rename.
	 */
	private ServiceDashBoardProvider 		m_serviceProvider		= null;

	/**
	 * Invisible root returned by createTree as the viewer input; it is replaced on every rebuild.
	 */
	private GroupTreeObject						m_serviceTree			= null;
	/**
	 * The service node under the root, also replaced on every rebuild; findFirstGroupByName
	 * lookups run against it to find group nodes by name.
	 */
	private GroupTreeObject 					m_serviceGTO			= null;

	private Button					m_delete_button			= null;
	private Button					m_add_group_button		= null;
	private Button					m_import_button			= null;
	private Button					m_export_button			= null;

	/**
	 * The group whose node is selected in the tree; it is null when a filter leaf or the service
	 * node is selected, and it is passed to the rename, import and export actions.
	 */
	private EventFilterGroup	m_selectedEFG			= null;
	/**
	 * The group that addFilter, removeFilter, deleteFilter and moveToCurrent work on: the selected
	 * group, or the parent group of the selected filter leaf.
	 */
	private EventFilterGroup	m_currentEFG			= null;

	/**
	 * Button data keys that widgetSelected compares against button.getData() to choose a handler.
	 */
	private static String DELETE		= "DELELETE";
	private static String ADD_GROUP	= "ADD_GROUP";
	private static String SAVE			= "SAVE";
	private static String CANCEL		= "CANCEL";
	private static final String IMPORT		= "IMPORT";
	private static final String EXPORT		= "EXPORT";
	
	/**
	 * Editor attached to the filter tree; RenameEFGAction places its inline Text field over the
	 * selected item with it.
	 */
	private TreeEditor					 m_treeEditor = null;
	
	/**
	 * Set from the constructor argument and cleared on Save.
	 */
	private boolean							m_isNew = false;
	
	/**
	 * Tab holding the message table; the applyFiltersToTable overloads retitle it after each
	 * filter change.
	 */
	private MessageBrowserTab 	eventsBrowserTab;

	/**
	 * Creates an EventFilterServiceDialog
	 * 
	 * @param title the title of the dialog
	 * @param service the service whose filter groups are edited
	 * @param serviceProvider the provider the edited service is stored in
	 * @param isNew whether the service has just been created
	 * @param esProvider the event provider of the edited service
	 * @param esSummary 
	 */
	public EventFilterServiceDialog(String title, ServiceDashBoard service, ServiceDashBoardProvider serviceProvider, boolean isNew, IEventProvider esProvider, IEventsSummary esSummary) {
		super( null, title, null, esSummary );
		// The name, ID, mode and description are copied into a new ServiceDashBoard bound to
		// esProvider, so Cancel leaves the passed service's group set as it was.
		m_service = new ServiceDashBoard(service.getName(), service.getID(), esProvider);
		m_service.setMode(service.getMode());
		m_service.setDecription(service.getDescription());
		
		// copy the filter groups into the dialog's own service instance
		Iterator<EventFilterGroup> it = service.getFilters().values().iterator();
		// Each group is rebuilt as a new EventFilterGroup with the same name and the same filter
		// objects, in the order the source list returns them.
		while (it.hasNext()) {
			EventFilterGroup efg = it.next();
			List<EventFilter> filters = efg.getFilters();
			EventFilterGroup efgNew = new EventFilterGroup(efg.getName());
			for (int i = 0; i < filters.size(); i++) {
				EventFilter ef = filters.get(i);
				efgNew.addFilter(ef);
			}
			m_service.addFilters(efgNew);
		}
		// The provider and the isNew flag are only stored here; the provider is first used on a
		// rename or on Save.
		m_serviceProvider = serviceProvider;
		m_isNew = isNew;
	}
	
	@Override
	public void setImage() {
		m_shell.setImage(BMUI.IMAGE_SDASH);
	}

	@Override
	protected void createContents(Composite parent) {
		// The base dialog builds its widgets first; this method then reshapes them and adds the
		// message tab.
		super.createContents(parent);
		
		// The LinkedHashMap copy keeps the iteration order of m_colIndices while Severity, Time
		// and SrvTime are removed. For example, with keys Severity, X, Time, Y the combo gets X
		// and Y.
		Map<String, Integer> colIndices = new LinkedHashMap<String, Integer>(m_colIndices);
		colIndices.remove("Severity");
		colIndices.remove("Time");
		colIndices.remove("SrvTime");
		List<String>colList = new ArrayList<String>(colIndices.keySet());
		String[] list = colList.toArray(new String[0]);
		m_column_Combo.setItems(list);

		// Select default column
		int sel = 0;		
		// Each entry of list comes from colList in the same order, so colList.get(0) matches at i
		// = 0 and sel stays 0. The loop body only runs when the list is non-empty, so get(0) is
		// never reached on an empty list.
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(colList.get(0))) {
				sel = i;
			}
		}

		m_column_Combo.select(sel);
		
		// The severity and date-match groups are disposed together with their children, so those
		// criteria cannot be set here; updateHistoryList hides history filters on the same three
		// columns.
		Control [] controls = m_grp_severity.getChildren();
		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		m_grp_severity.dispose();
		
		controls = m_grp_dateMatch.getChildren();
		for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		m_grp_dateMatch.dispose();
		
		// Create a container for the message browser
		Composite comp = new Composite(m_compMain, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// create folder for message browsers
		final CTabFolder folder = new CTabFolder(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		folder.setBackground(BMUI.color_unknown);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// The tab is built on the DashBoardServicesView site, so that view's singleton instance
		// must exist when the dialog is created.
		eventsBrowserTab = new MessageBrowserTab(DashBoardServicesView.getInstance().getSite(), folder, SWT.NONE, folder.getItemCount(), "Service: " + m_service.getName(), true, MessageBrowserTab.NEW_TAB, null);
		eventsBrowserTab.setData( m_service);
		folder.setSelection(eventsBrowserTab);
		
		//create message tableviewer
		m_message_tv = eventsBrowserTab.tableViewer;
		((GridData)eventsBrowserTab.tableViewer.getTable().getLayoutData()).heightHint = 100;
		((GridData)eventsBrowserTab.tableViewer.getTable().getLayoutData()).widthHint	 = 500;
		
		
		// Add As New and Apply stay disabled until the tree selection listener enables them for a
		// filter or group.
		m_gde.enableField(m_addAsNew_button, false);
		m_gde.enableField(m_apply_button, false);

		Composite compButton = new Composite(m_compMain, SWT.NONE);
		compButton.setLayout(new GridLayout(2, true));
		compButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
		Button m_save_button = m_gde.addButton(compButton, SAVE, "  Save  ", true, 120, 60, 1, this);
		m_save_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		Button m_cancel_button = m_gde.addButton(compButton, CANCEL, "  Cancel  ", true, 120, 60, 1, this);
		m_cancel_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		// Register all filter to the tableviewer
		Map<String, EventFilterGroup> map = m_service.getFilters();
		// Every stored filter is bound to this dialog's table and locked before the whole service
		// is applied, because applyFiltersToTable reads m_message_tv, which is only set just
		// above.
		Iterator<Map.Entry<String, EventFilterGroup>> efgIT = map.entrySet().iterator();
		while (efgIT.hasNext()) {
			Map.Entry<String, EventFilterGroup> en = efgIT.next();
			EventFilterGroup efg = en.getValue();
			List<EventFilter> filters = efg.getFilters();
			
			Iterator<EventFilter> filterIT = filters.iterator();
			while ( filterIT.hasNext() ) {
				EventFilter ef = filterIT.next();
				ef.m_tv = m_message_tv;
				ef.m_isLocked = true;
			}
		}
		// Initially the table shows the whole service's filtering, titled "Service: <name>".
		applyFiltersToTable(m_service);
		
	}

	/**
	 * Builds the "Current Filters" group: a single-selection tree of service, groups and filters
	 * from createTree, fully expanded, together with the key listener, the selection listener, the
	 * context menu and the Add Group, Delete, Import and Export buttons. Those four buttons are
	 * stored in fields so the selection listener can enable and disable them.
	 */
	@Override
	public void createFilterListSection(Composite parent) {

		// create result filter group
		Group grp_filterList = new Group(parent, SWT.SHADOW_NONE);
		grp_filterList.setText("Current Filters: ");
		grp_filterList.setLayout(new GridLayout(2, false));
		grp_filterList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite m_mainComp = new Composite(grp_filterList, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		m_mainComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		gd.widthHint = 250;
		gd.heightHint = 130;
		m_mainComp.setLayoutData(gd);

		m_treeViewer = new STreeViewer(m_mainComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_treeViewer.setContentProvider(new ViewContentProvider());

		final Tree tree = m_treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		m_treeViewer.setLabelProvider( new ViewLabelProvider(null, null) );
		m_treeViewer.setInput(createTree());
		m_treeViewer.expandAll();
		
		// Helper Table Editor to change the name of folder
		m_treeEditor = new TreeEditor(tree);
		m_treeEditor.grabHorizontal = true;
		m_treeEditor.horizontalAlignment = SWT.LEFT;
		
		// Any key pressed while exactly one group node is selected starts an inline rename. The
		// service node has type IMAGE_FOLDER_SDASH, not type_folder, so it does not trigger a
		// rename.
		tree.addKeyListener( new KeyAdapter() {
			@Override
            public void keyPressed(KeyEvent event) {
				if ( tree.getSelectionCount() == 1 ) {
					final TreeItem item = tree.getSelection()[0];
					GroupTreeObject gto = (GroupTreeObject) item.getData();
					if ( gto.getTreeObject().getType().equals(BMUI.type_folder)) {
						RenameEFGAction editAction = new RenameEFGAction(m_treeViewer, m_message_tv, m_selectedEFG);
						editAction.run();
					}
					else {
						return;
					}
				}				
			}
		});
		
		// result list selection listener
		m_treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			// The leaf type is tested first, so filter leaves never reach the group branch. Each
			// branch sets the three selection fields, the button states and the table filters for
			// the kind of node picked.
			public void selectionChanged( SelectionChangedEvent event ) {
				Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (obj instanceof GroupTreeObjectLast) {
					GroupTreeObjectLast ef_gtol = (GroupTreeObjectLast)obj;
					m_selectedFilter = (EventFilter)ef_gtol.getTreeObject().getObject();
					// For a filter leaf m_selectedEFG is cleared, but m_currentEFG becomes the
					// parent group so that Add As New and moveToCurrent add into that group.
					m_selectedEFG = null;
					m_currentEFG = (EventFilterGroup)ef_gtol.getParent().getTreeObject().getObject();
					m_gde.enableField(m_delete_button, true);
					m_gde.enableField(m_import_button, false);
					m_gde.enableField(m_export_button, false);
					m_gde.enableField(m_addAsNew_button, true);
					m_gde.enableField(m_apply_button, true);
					m_gde.enableField(m_moveToCurrent_button, false);
					m_gde.enableField(m_moveToHistory_button, true);
					updateFilterDetails();
					applyFiltersToTable(m_selectedFilter);
					m_history_list.deselectAll();
				}
				else if (obj instanceof GroupTreeObject) {
					GroupTreeObject gto = (GroupTreeObject)obj;
					Object o = gto.getTreeObject().getObject();
					// The service node clears all selection state and disables every editing
					// button, and the table shows the whole service again.
					if ( o instanceof ServiceDashBoard) {
						ServiceDashBoard service = (ServiceDashBoard)o;
						m_selectedEFG = m_currentEFG = null;
						m_selectedFilter = null;
						m_gde.enableField(m_delete_button, false);
						m_gde.enableField(m_import_button, false);
						m_gde.enableField(m_export_button, false);
						m_gde.enableField(m_addAsNew_button, false);
						m_gde.enableField(m_apply_button, false);
						m_gde.enableField(m_moveToCurrent_button, false);
						m_gde.enableField(m_moveToHistory_button, false);
						applyFiltersToTable(service);
					}
					else if ( o instanceof EventFilterGroup) {
						// A group node becomes both the current and the selected group; Apply
						// stays off because no single filter is selected.
						m_currentEFG = m_selectedEFG = (EventFilterGroup)o;
						m_selectedFilter = null;
						m_gde.enableField(m_delete_button, true);
						m_gde.enableField(m_import_button, true);
						m_gde.enableField(m_export_button, true);
						m_gde.enableField(m_addAsNew_button, true);
						m_gde.enableField(m_apply_button, false);
						m_gde.enableField(m_moveToCurrent_button, false);
						m_gde.enableField(m_moveToHistory_button, false);
						applyFiltersToTable(m_selectedEFG);
					}
				}
			}
		});

		// The context menu is hooked up before the buttons are added, and it reads the tree
		// selection only when it is shown.
		createContentMenu();
		
		// The buttons are created enabled, so before any selection they act on whatever the tree
		// selection is when they are pressed.
		m_add_group_button = m_gde.addButton(grp_filterList, ADD_GROUP, " Add Group ", true, 120, 10, 1, this);
		((GridData)m_add_group_button.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_delete_button = m_gde.addButton(grp_filterList, DELETE, " Delete ", true, 120, 10, 1, this);
		((GridData)m_delete_button.getLayoutData()).horizontalAlignment = SWT.FILL;
		
		m_import_button = m_gde.addButton(grp_filterList, IMPORT, " Import ", true, 120, 10, 1, this);
		((GridData)m_import_button.getLayoutData()).horizontalAlignment = SWT.FILL;
		
		m_export_button = m_gde.addButton(grp_filterList, EXPORT, " Export ", true, 120, 10, 1, this);
		((GridData)m_export_button.getLayoutData()).horizontalAlignment = SWT.FILL;

	}
	
	/**
	 * Rebuilds the history list from m_historyFilters and skips filters whose column is Severity,
	 * Time or SrvTime, the columns this dialog removed from the combo. It then restores the given
	 * names as the selection.
	 */
	@Override
	public void updateHistoryList(List<String> selection) {
		if (m_history_list.getItemCount() > 0) {
			m_history_list.removeAll();
		}
		Iterator<String> iter = m_historyFilters.keySet().iterator();
		while (iter.hasNext()) {
			String fName = iter.next();
			EventFilter ef = m_historyFilters.get(fName);
			if (ef.m_column.equals("Severity") || ef.m_column.equals("Time") || ef.m_column.equals("SrvTime") ) {
				continue;
			}
			m_history_list.add(fName);
		}
		setHistoryListSelection(selection);
	}

	/**
	 * Replaces the base button bar with Add As New and Apply only. Their keys ADD_AS_NEW and APPLY
	 * are not handled in this class's widgetSelected, so those clicks go on to the base class.
	 */
	@Override
	public void createButtonBar(Composite parent) {
		// Button bar
		Composite compButton = new Composite(parent, SWT.NONE);
		compButton.setLayout(new GridLayout(2, true));
		GridData gd = new GridData(SWT.RIGHT, SWT.TOP, true, true, 2, 1);
		gd.verticalIndent = 10;
		compButton.setLayoutData(gd);
		m_addAsNew_button = m_gde.addButton(compButton, "ADD_AS_NEW", " Add As New ", true, 120, 60, 1, this);
		m_addAsNew_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_apply_button = m_gde.addButton(compButton, "APPLY", " Apply ", true, 120, 60, 1, this);
		m_apply_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
	}
	
	/**
	 * Builds a new node tree from m_service: root, then the service node of type
	 * IMAGE_FOLDER_SDASH, then one type_folder node per group, then one type_filter leaf per
	 * filter labeled by getLabelOrName. Nodes are added without sorting, so the displayed order
	 * follows the map and filter-list order.
	 */
	public GroupTreeObject createTree() {
		m_serviceTree = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
		
		// The service node and root are reassigned on every call, so node references taken before
		// a refreshTree belong to the old tree.
		m_serviceGTO = new GroupTreeObject(new TreeObject(m_service.getName(), "IMAGE_FOLDER_SDASH", m_service));
		Map<String, EventFilterGroup> map = m_service.getFilters();
		Iterator<Map.Entry<String, EventFilterGroup>> efgIT = map.entrySet().iterator();
		while (efgIT.hasNext()) {
			Map.Entry<String, EventFilterGroup> en = efgIT.next();
			EventFilterGroup efg = en.getValue();
			GroupTreeObject efgGTO = new GroupTreeObject(new TreeObject(efg.getName(), BMUI.type_folder, efg));
			
			List<EventFilter> filters = efg.getFilters();
			Iterator<EventFilter> filterIT = filters.iterator();
			while (filterIT.hasNext()) {
				EventFilter ef = filterIT.next();
				GroupTreeObjectLast efGTO = new GroupTreeObjectLast(new TreeObject(ef.getLabelOrName(), BMUI.type_filter, ef), null, "fgf");
				// If adding a filter leaf throws anything, the error is swallowed and that filter
				// simply has no leaf in the tree.
				try {
					efgGTO.addElementNoSorting(efGTO);
				}
				catch ( Throwable th ) {}
			}
			m_serviceGTO.addElementNoSorting(efgGTO);
		}
		m_serviceTree.addElementNoSorting(m_serviceGTO);
		return m_serviceTree;
	}
	
	/**
	 * Builds the tree's context menu and registers it with the services view site.
	 */
	public void createContentMenu() {
		// Build the context menu of the filter tree
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
		m_treeViewer.getControl().setMenu(menu);
		DashBoardServicesView.getInstance().getSite().registerContextMenu(menuMgr, m_treeViewer);

		// With remove-all-when-shown the menu is emptied and refilled on each opening from the
		// selection at that moment, so action enabled states reflect the current rights and
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow( IMenuManager manager ) {
				try {
					// The menu depends on the node type: a filter leaf gets Delete; the service
					// node gets Add Group and Rename; a group gets Rename, Add Group, Delete
					// Group, Import and Export.
					StructuredSelection ssel = (StructuredSelection) m_treeViewer.getSelection();
					if (ssel.size() == 1) {
						GroupTreeObject o = (GroupTreeObject) ssel.getFirstElement();
						if ( o instanceof GroupTreeObjectLast ) {
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
							manager.add( new DeleteFilterAction(gtol));
						}
						else {
							GroupTreeObject gto = o;
							String type = gto.getTreeObject().getType();
							if ( type.equals("IMAGE_FOLDER_SDASH")) {
										manager.add(new AddFilterGroupAction());
										manager.add(new RenameServiceAction());
							}
							else if ( type.equals(BMUI.type_folder) ) {
									manager.add(new RenameEFGAction(m_treeViewer, m_message_tv, m_selectedEFG));
									manager.add( new AddFilterGroupAction() );
									manager.add( new DeleteFilterGroupAction(gto) );
									manager.add( new Separator() );
									manager.add( new OpenServiceFilterAction(m_treeViewer, gto, m_message_tv, m_selectedEFG));
									manager.add( new SaveServiceFilterAction(m_message_tv, m_selectedEFG ));
							}
						}
					}
	
					// Expand and collapse are appended for every selection, including none. A
					// RuntimeException earlier in the method skips them, and it is swallowed.
					manager.add( new Separator() );
					manager.add( new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
					manager.add( new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
				}
				catch ( RuntimeException re ) {}
			}
		});
	}
	
	/**
	 * refresh the tree after changes has been done 
	 */
	public void refreshTree() {
			// The expanded elements are captured before setInput replaces the input with a newly
			// built tree, then expanded again one by one.
			Object [] expanded = m_treeViewer.getExpandedElements();
		m_treeViewer.setInput(createTree());

		for ( int i = 0; i < expanded.length; i++ ) {
			m_treeViewer.setExpandedState(expanded[i], true);
		}
	}
	
	/**
	 * Each overload first removes every active table filter, so only the filters it adds stay
	 * active. This one adds each filter of the group and titles the tab "Group: <name>".
	 */
	public void applyFiltersToTable(EventFilterGroup efg) {
		
		removeCurrentFilters();
		
		if ( efg != null ) {
			List<EventFilter> filterList = efg.getFilters();
			for ( int i = 0; i < filterList.size(); i++) {
				EventFilter ef = filterList.get(i);
				ViewFilterAction.addFilter(null, m_message_tv, ef);
			} 
		}
		eventsBrowserTab.setText("Group: " + efg.getName()); 
	}
	
	/**
	 * Adds the service itself as one table filter and titles the tab "Service: <label>".
	 */
	public void applyFiltersToTable( ServiceDashBoard service) {
		
		removeCurrentFilters();
		
		if ( service != null ) {
			ViewFilterAction.addFilter(null, m_message_tv, service);
		}
		eventsBrowserTab.setText("Service: " + service.getLabelOrName()); 
	}
	
	/**
	 * Adds just the given filter and titles the tab "Filter: <label>".
	 */
	public void applyFiltersToTable( EventFilter eventFilter) {
		
		removeCurrentFilters();
		
		if ( eventFilter != null ) {
			ViewFilterAction.addFilter(null, m_message_tv, eventFilter);
		}
		eventsBrowserTab.setText("Filter: " + eventFilter.getLabelOrName()); 
	}
	
	/**
	 * Removes every filter active on m_message_tv, by name.
	 */
	private void removeCurrentFilters() {
		// collect the names of the active filters
		List<String> list = new ArrayList<String>();
		
		// The names are collected first and then removed in one call; when no filter is active,
		// removeFilter is not called.
		Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(m_message_tv);
		while ( it.hasNext() ) {
			EventFilter ef = it.next();
			list.add(ef.getLabelOrName());
		}
		if ( list.size() > 0 ) {
			ViewFilterAction.removeFilter(null, m_message_tv, list.toArray(new String[0]));
		}
	}

	/**
	 * Takes the filter out of the current group only; the tree is not rebuilt here.
	 */
	@Override
	public void removeFilter(EventFilter ef) {
		if (ef == null)
			return;
		
		m_currentEFG.removeFilter(ef);
	}

	/**
	 * Adds a filter to the current group and selects its leaf. If no group is current it does
	 * nothing; if the group already has the filter, the existing leaf is only selected.
	 */
	@Override
	public void addFilter(EventFilter newFilter) {
		
		
		if (m_currentEFG == null) {
			return;
		}
		
		boolean ef_exist = m_currentEFG.hasFilter(newFilter);
		if( !ef_exist ) {
			m_currentEFG.addFilter(newFilter);
			refreshTree();
			
			// The lookup goes by group name and filter label in the rebuilt m_serviceGTO, which
			// relies on group names being unique; the add and rename actions check for this.
			GroupTreeObject efgGTO = m_serviceGTO.findFirstGroupByName(m_currentEFG.getName());
			GroupTreeObjectLast efGTOL = efgGTO.findElement(newFilter.getLabelOrName(), BMUI.type_filter );
			
			m_treeViewer.setSelection(new StructuredSelection(efGTOL), true);

			m_selectedFilter = newFilter;
			m_selectedEFG = null;
		}
		else {
			// setSelection notifies the tree's selection listener, which updates the buttons and
			// table; the two assignments after it then set the selection fields.
			GroupTreeObject efg_GTO = m_serviceGTO.findFirstGroupByName(m_currentEFG.getName());
			GroupTreeObjectLast filterGTOL = efg_GTO.findElement(newFilter.getLabelOrName(), BMUI.type_filter );
			
			m_treeViewer.setSelection(new StructuredSelection(filterGTOL), true);
			m_selectedFilter = newFilter;
			m_selectedEFG = null;
		}
	}
	
	/**
	 * Deletes a filter and selects its group. It returns the tree's top-level item count.
	 */
	@Override
	public int deleteFilter() {
		
		EventFilter ef_toDelete = null;
		// The first path uses the remembered filter and current group and rebuilds the tree.
		if ( m_selectedFilter != null && m_currentEFG != null ) {
			ef_toDelete = m_selectedFilter;
			m_currentEFG.removeFilter(ef_toDelete);
			refreshTree();
		}
		else {
			// The second path takes the filter and its group from the selected leaf and makes that
			// group current. This path does not rebuild the tree.
			StructuredSelection ssel = (StructuredSelection)m_treeViewer.getSelection();
			if ( ssel.size() > 0 ) {
				GroupTreeObject o = (GroupTreeObject)ssel.getFirstElement();
				if ( o instanceof GroupTreeObjectLast ) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
					ef_toDelete = (EventFilter)gtol.getTreeObject().getObject();
					EventFilterGroup efg = (EventFilterGroup)gtol.getParent().getTreeObject().getObject();
					efg.removeFilter(ef_toDelete);
					m_currentEFG = efg;
				}
			}
		}
		
		// set tree selection
		GroupTreeObject efgGTO = new GroupTreeObject(new TreeObject(m_currentEFG.getName(), BMUI.type_folder, m_currentEFG));
		// A fresh group node built from the current group's name and object is passed as the new
		// selection.
		m_treeViewer.setSelection(new StructuredSelection(efgGTO), true);
		
		// update selection state
		m_selectedEFG = m_currentEFG;
		m_selectedFilter = null;
		
		return m_treeViewer.getTree().getItemCount();
	}
	
	/**
	 * Filters saved through the base form are locked before being returned, like the filters
	 * locked in createContents.
	 */
	@Override
	public EventFilter saveFilter(boolean addAsNew) {
		EventFilter ef = super.saveFilter(addAsNew);
		ef.m_isLocked =true;
		return ef;
	}

	/**
	 * Copies the selected history filters into the current group, binds each to the message table,
	 * and selects the leaf of the last one found. Example: with A already in the group and B new,
	 * efCount is 1, the tree is rebuilt and B is selected.
	 */
	@Override
	public void moveToCurrent() {
		
		
		if (m_currentEFG == null) {
			return;
		}
		
		int efCount = 0;
		EventFilter ef = null;
		EventFilter efSelect = null;
		String[] selection = m_history_list.getSelection();
		for (int i = 0; i < selection.length; i++) {
			String fName = selection[i];
			ef = m_historyFilters.get(fName);
			if (ef == null) {
				continue;
			}
			// Names missing from m_historyFilters are skipped. A filter the group already holds is
			// still bound to the table and can become the one selected.
			ef.m_tv = m_message_tv;
			efSelect = ef;
			
			// Filter exists already?
			if ( !m_currentEFG.hasFilter(ef) ) {
				m_currentEFG.addFilter(ef);
				efCount++;
			}
		}
		// The tree is only rebuilt when at least one filter was actually added.
		if (efCount > 0) {
			refreshTree();
		}
		
		if ( efSelect != null ) {
			GroupTreeObject efg_GTO = m_serviceGTO.findFirstGroupByName(m_currentEFG.getName());
			GroupTreeObjectLast filterGTOL = efg_GTO.findElement(efSelect.getLabelOrName(), BMUI.type_filter );
			
			m_treeViewer.setSelection(new StructuredSelection(filterGTOL), true);
			// update filter details
			m_selectedFilter = efSelect;
			m_selectedEFG = null;
			updateFilterDetails();
		}
	}

	/**
	 * Adds each selected filter leaf to the history map unless its name is already a key, then
	 * selects those names in the history list. With the tree's single selection there is at most
	 * one such leaf.
	 */
	@Override
	public void moveToHistory() {
		int efCount = 0;
		List<String> list = new ArrayList<String>();
		StructuredSelection ssel = (StructuredSelection)m_treeViewer.getSelection();
		Iterator iter = ssel.iterator();
		while ( iter.hasNext() ) {
			Object o = iter.next();
			if ( o instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
				EventFilter ef = (EventFilter)gtol.getTreeObject().getObject();
				String fName = ef.getLabelOrName();
				if (!m_historyFilters.containsKey(fName)) {
					m_historyFilters.put(fName, ef);
					efCount++;
				}
				list.add(fName);
			}
		}
		// History is saved and the list rebuilt only for new entries, but even a filter already in
		// history is selected in the list.
		if (efCount > 0) {
			saveHistory();
			updateHistoryList(list);
		}
		if ( list.size() > 0 ) {
			String [] items = new String[list.size()];
			for ( int i = 0; i < list.size(); i ++ ) {
				items[i] = list.get(i);
			}
			m_history_list.setSelection(items);
		}
		else {
			return;
		}
	}
	
	/**
	 * Does nothing in this dialog, so requests to select filters by name are ignored.
	 */
	@Override
	public void setFilterListSelection(String[] selection) {
	}
	
	/**
	 * Renames the selected filter group in place with a Text field placed over its tree item.
	 */
	public class RenameEFGAction extends Action {
		
		/**
		 * These fields hide the outer class's fields of the same names and hold the values passed
		 * to the constructor; a null group leaves the action disabled.
		 */
		private EventFilterGroup 	m_selectedEFG = null;
		private TreeViewer				m_treeViewer	= null;
		
		/**
		 * Constructor 
		 */
		public RenameEFGAction( final TreeViewer treeViewer, final TableViewer tv_TableViewer, EventFilterGroup selectedEFG ) {
			super("RenameEventFilterGroup");
			setText("Rename Filter Group");
			setId("renameeventfiltergroup");
			m_treeViewer = treeViewer;
			m_selectedEFG = selectedEFG;
			if ( m_selectedEFG == null ) {
				setEnabled(false);
			}
		}
		
		public void run() {
			// Uses the first selected tree item, so there must be a selection when run is called.
			final TreeItem item = m_treeViewer.getTree().getSelection()[0];
			final Text text = new Text(m_treeViewer.getTree(), SWT.BORDER);
			text.setText(item.getText());
			text.selectAll();
			text.setFocus();
			// Losing focus only copies the typed text to the tree item's label; the group itself
			// is renamed only on Enter.
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent event) {
					item.setText(text.getText());
					text.dispose();
				}
			});
			text.addKeyListener( new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent event) {
					switch (event.keyCode) {
		    		case SWT.CR:
		    			// rename the filter group
						String newName = text.getText();
						// A name held by a different group is refused: the old name is restored
						// and a warning is shown. Keeping the group's own name passes this check.
						IServiceStatus existing = m_service.getFilterGroupByName(newName);
						if ( existing != null && existing != m_selectedEFG ) {
							text.setText(m_selectedEFG.getName());
							new ShowMessageBox("Event Filter Group", "Filter name does already exist!", SWT.ICON_WARNING);
						}
						else {
							// The group is taken out of the service before setName and added again
							// afterwards, so the service registers it anew under the new name.
							m_service.removeFilters(m_selectedEFG);
							item.setText(newName);
							m_selectedEFG.setName(newName);
							m_service.addFilters(m_selectedEFG);
						}
		    		// The Enter case has no break and falls through here, so after Enter or Escape
		    		// the text field is disposed.
		    		case SWT.ESC:
		    			text.dispose();
		    			break;
					}	
				}
			});
			// The editor shows the text field over the item; the outer m_treeEditor is created in
			// createFilterListSection.
			m_treeEditor.setEditor(text, item);
		}
	}
	
	/**
	 * Opens the dialog, sets the shell to 760 by 600, then pack() resizes the shell to the
	 * preferred size of its contents.
	 */
	@Override
	public void open() {
		super.open();
		m_shell.setSize(760, 600);
		m_shell.pack();
	}
	
	/**
	 * Renames the service through an input dialog prefilled with its current name.
	 */
	public class RenameServiceAction extends Action {
		
		public RenameServiceAction() {
			super("renameServiceName");
			setText("Rename");
			setId("renameServiceName");
				
			// Enabled only when getRights(UserRight.RIGHT_INDICATION) returns 3 or more; adding and deleting groups use
			// the same check.
			if ( Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.OWNER ) {
				setEnabled(false);
			}
		}
		
		@Override
		public void run() {
			InputDialog id = new InputDialog(m_shell, " Rename", "Service Name:", m_service.getName(), null);
			id.setBlockOnOpen(true);
			int res = id.open();
			// Cancel or an empty name leaves everything as it was. Otherwise the provider's copy
			// is replaced right away, before Save, and the tree is rebuilt to show the new name.
			if ( res == InputDialog.OK ) {
				String name = id.getValue();
				if ( name != null && name.length() > 0 ) {
					m_service.setName(name);
					m_serviceProvider.replaceService(m_service);
					refreshTree();
				}
			}
		}
	}
	
	/**
	 * Prompts for a new group name and adds an empty group; it is disabled below the same rights
	 * level as rename.
	 */
	public class AddFilterGroupAction extends Action {
		
		public AddFilterGroupAction() {
			super("addFilterGroupAction");
			setText("Add Filter Group");
			setId("addfiltergroupaction");
				
			if ( Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.OWNER ) {
				setEnabled(false);
			}
		}
		
		@Override
		public void run() {
			InputDialog id = new InputDialog(m_shell, " Add Filter Group", "Please enter a Filter Group Name:", "", null);
			id.setBlockOnOpen(true);
			int res = id.open();
			if ( res == InputDialog.OK ) {
				String name = id.getValue();
				if ( name != null && name.length() > 0 ) {
					// A duplicate name shows a warning and calls run again, so the prompt repeats
					// until the name is unique, empty or cancelled.
					if ( m_service.getFilterGroupByName(name) != null ) {
						new ShowMessageBox("Event Filter Group", "Filter name does already exist!", SWT.ICON_WARNING);
						run();
					}
					else {
						// The new empty group becomes both the selected and the current group, so
						// filters added next go into it.
						EventFilterGroup efg = new EventFilterGroup(name);
						m_service.addFilters(efg);
						refreshTree();
						
						// Get new group
						GroupTreeObject newEFG_GTO = m_serviceGTO.findFirstGroupByName(efg.getName());
						m_treeViewer.setSelection(new StructuredSelection(newEFG_GTO), true);
						m_currentEFG = m_selectedEFG = efg;
					}
				}
			}
		}
	}
	
	/**
	 * Deletes a filter; gtol only decides whether the action is enabled, and run works through
	 * deleteFilter on the dialog's selection state.
	 */
	public class DeleteFilterAction extends Action {
		
		public DeleteFilterAction(GroupTreeObjectLast gtol) {
			super("deleteFilterction");
			setText("Delete Filter");
			setId("deletefilteraction");
			// Get shared images
	    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
	    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
			if (gtol == null ) {
				setEnabled(false);
			}
		}
		
		@Override
		public void run() {
			deleteFilter();
		}
	}
	
	/**
	 * Deletes the group of the given node; it is disabled for a null node, for the service node,
	 * or without sufficient rights.
	 */
	public class DeleteFilterGroupAction extends Action {

		private GroupTreeObject m_gto = null;
		
		public DeleteFilterGroupAction( GroupTreeObject gto) {
			super("deleteFilterGroupAction");
			setText("Delete Filter Group");
			setId("deletefiltergroupaction");
			// Get shared images
	    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
	    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
				
			if ( Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.OWNER ) {
				setEnabled(false);
			}
			if ( gto == null || gto.getTreeObject().getType().equals("IMAGE_FOLDER_SDASH") ) {
				setEnabled(false);
			}
			m_gto = gto;
		}
		
		/**
		 * After removing the group and rebuilding the tree, the service node is selected and both
		 * group fields are cleared.
		 */
		@Override
		public void run() {
			m_service.removeFilters((EventFilterGroup)m_gto.getTreeObject().getObject());
			refreshTree();
			m_treeViewer.setSelection(new StructuredSelection(m_serviceGTO), true);
			m_currentEFG = null;
			m_selectedEFG = null;
		}
	}
	
	/**
	 * Dispatches button clicks by the string stored as each button's data; keys not handled here
	 * and all non-button events go to the base class.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {

		// Check source object
		if ( e.getSource() instanceof Button ) {
			Button button = (Button) e.getSource();
			String fieldName = (String) button.getData();
			
			ISelection iSelect = m_treeViewer.getSelection();
			Object obj = ((IStructuredSelection) iSelect).getFirstElement();
			
			// Deleting a filter leaf runs without a rights check, while deleting a group runs only
			// when DeleteFilterGroupAction is enabled.
			if (fieldName.equals(DELETE)) {
				if ( obj instanceof GroupTreeObjectLast ) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
					DeleteFilterAction deleteAction = new DeleteFilterAction(gtol);
					deleteAction.run();
				}
				else if ( obj instanceof GroupTreeObject ) {
					GroupTreeObject gto = (GroupTreeObject)obj;
					DeleteFilterGroupAction deleteAction = new DeleteFilterGroupAction(gto);
					if ( deleteAction.isEnabled() ) {
						deleteAction.run();
					}
				}
			}
			else if (fieldName.equals(IMPORT)) {
				// With a filter leaf selected, the import targets the leaf's parent group node;
				// either way the tree is rebuilt afterwards.
				if ( obj instanceof GroupTreeObjectLast ) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
					OpenServiceFilterAction action = new OpenServiceFilterAction(m_treeViewer, gtol.getParent(), m_message_tv, m_selectedEFG);
					action.run();
					refreshTree();
				}
				else if ( obj instanceof GroupTreeObject ) {
					GroupTreeObject gto = (GroupTreeObject)obj;
					OpenServiceFilterAction action = new OpenServiceFilterAction(m_treeViewer, gto, m_message_tv, m_selectedEFG);
					action.run();
					refreshTree();
				}
			}
			else if (fieldName.equals(EXPORT)) {
					// Export writes the filters of m_selectedEFG, which is null unless a group
					// node is selected.
					SaveServiceFilterAction action = new SaveServiceFilterAction(m_message_tv, m_selectedEFG );
					action.run();
			}
			else if (fieldName.equals(ADD_GROUP)) {
				// Add Group runs only when rights allow it, the same check the menu entry uses.
				AddFilterGroupAction addGroupAction = new AddFilterGroupAction();
				if ( addGroupAction.isEnabled() ) {
					addGroupAction.run();
				}
			}
			else if ( fieldName.equals(SAVE) ) {
				// On Save a service that is not local-only gets mode 1. The provider then takes
				// the dialog's instance, writes its local file and is refreshed after the shell is
				// gone.
				if ( m_isNew ) {
					m_isNew = false;
				}
				if ( !m_service.isLocalOnly() ) {
					m_service.setMode(1);
				}
				m_serviceProvider.replaceService(m_service);
				m_serviceProvider.saveLocalFile();
				m_service.setChanged();
				m_shell.dispose();
				// The service ID is removed from the view's open-dialog map on Save, Cancel and
				// shell close.
				DashBoardServicesView.m_openEFSDialogs.remove(m_service.getID());
				m_serviceProvider.refresh();
			}
			else if ( fieldName.equals(CANCEL) ) {
				// Cancel discards the dialog's working service, but a service rename already
				// passed to replaceService stays in effect.
				m_shell.dispose();
				DashBoardServicesView.m_openEFSDialogs.remove(m_service.getID());
			}
			else {
				super.widgetSelected(e);
			}
		}
		else {
			super.widgetSelected(e);
		}
	}
	
	/**
	 * Closing the window also unregisters the dialog from the services view so the service can be
	 * opened again.
	 */
	@Override
	public void shellClosed(ShellEvent e) {
		super.shellClosed(e);
		DashBoardServicesView.m_openEFSDialogs.remove(m_service.getID());
	}
}

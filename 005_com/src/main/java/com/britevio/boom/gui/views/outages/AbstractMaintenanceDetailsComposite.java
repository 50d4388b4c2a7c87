package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.TableComparator;
import com.britevio.boom.gui.views.FilterProvider;
import com.britevio.shared.ext.ForwardFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/**
 * This composite class provides the common controls and functionalities used by agent and nodegroup maintenance tab windows.<p />
 * Subclasses customize it through the abstract methods {@link #init()} and {@link #saveServerPolicy(String)}.<p />
 * This composite and the class {@link AbstractMaintenanceOverviewTab} are used by both, agent and node group maintenance handling.
 * Look up FILTER_DELETE, FILTER_NEW, FILTER_EDIT to see where the filter buttons are handled, including the inner class {@link FilterAction}.<p />
 * This Composite class is located in the details of each, the agent and nodegroup maintenance tab. (Below the overview window)<br />
 *
 */
public abstract class AbstractMaintenanceDetailsComposite extends Composite implements IDoubleClickListener, SelectionListener, ModifyListener {
	// Constants for this class's buttons
	/** Label for the filter DELETE button */
	public static final String FILTER_DELETE = "FILTER_DELETE";
	/** Label for the filter NEW button */
	public static final String FILTER_NEW = "FILTER_NEW";
	/** Label for the filter EDIT button */
	public static final String FILTER_EDIT = "FILTER_EDIT";
	/** The UNICODE char for infinity, ie. used on text fields */
	public static final String INFINITY = "\u221E";
	/** Label for the SAVE button */
	public static final String SAVE_BTN = "SAVE_BTN";
	/** Label for the UNDO button */
	public static final String UNDO_BTN = "UNDO_BTN";

	// Labels for this classes text fields
	/** Label for time interval text fields */
	public static final String SP_INTERVAL = "SP_INTERVAL";
	/** Label for the server policy post action attribute */
	public static final String SP_POST_ACTION = "SPPostAction";
	/** Label for the server policy action attribute */
	public static final String SP_ACTION = "SPAction";
	/** Label for the server policy description attribute */
	public static final String SP_DESCR = "SPDescr";
	/** Label for the server policy name attribute */
	public static final String SP_NAME = "SPName";
	/** Label for the server policy ID attribute */
	public static final String ID = "ID";
	
	// Composite elements
	protected ScrolledComposite m_sc = null;                                                   // The scrollable area which holds all controls
	protected Composite m_comp_main = null;                                                    // The Composite were all controls are arranged on
	
	protected GUIDisplayElements m_gui = new GUIDisplayElements();                             // Some tool class
	protected Text m_mSpID = null;                                                             // The ID text field
	protected Text m_mSpName = null;                                                           // The name text field
	protected Text m_mSpDescr = null;                                                          // The description text field
	protected Text m_mSpOwner = null;                                                          // The owner text field
	protected Text m_mSpReadOnly = null;                                                       // The read only text field
	protected TableViewer m_table_filters = null;                                              // The forward filter table
	protected FilterProvider m_fp = new FilterProvider(null);                                  // The forward filter table content provider (used for display)

	protected AtomicBoolean m_dirty = new AtomicBoolean(false);                                // Is the server policy modified by user changes
	protected boolean m_isValid = true;                                                        // Is the server policy valid ie. start/interval/filters are set correct
	protected boolean m_isReadOnly = false;                                                    // Is this composite in read only mode.

	protected CTabItem m_cTab = null;                                                          // The cTabfolder item.
	protected Composite m_parent = null;                                                       // The composite parent this composite is needed for
	// The following buttons are handled in several places of this source file.
	// Look up FILTER_DELETE, FILTER_NEW, FILTER_EDIT to find the associated code.
	protected Button m_editF = null;                                                           // The EDIT forward filter button
	protected Button m_newF = null;                                                            // The NEW forward filter button
	protected Button m_delF = null;                                                            // The DELETE forward filter button
	protected Button m_save = null;                                                            // The SAVE server policy button
	protected Button m_undo = null;                                                            // The UNDO button

	/**
	 * An ordinary SWT element constructor (with some specials)
	 * 
	 * @param cTab The tab page from the parent, where this {@link Composite} is instantiated on.
	 * @param parent The parent {@link Composite} where this {@link Composite} is instantiated on
	 * @param style The style <i>id</i>
	 */
	public AbstractMaintenanceDetailsComposite(CTabItem cTab, Composite parent, int style) {
		super(parent, style);
		this.m_cTab = cTab;
		this.m_parent = parent;
		// init() runs inside this constructor, so subclass field initializers have not run yet
		// when it executes. m_cTab and m_parent are already set.
		init();
	}

	/**
	 * Initializes this {@link Composite}'s elements.
	 */
	public abstract void init();
	
	/**
	 * Enables or disables the save, undo and forward filter buttons depending on the current state.<br />
	 * In read only mode only the read only indicator is shown.<br />
	 * The save button requires a dirty, valid policy with a non-empty name. The undo button requires a dirty policy.<br />
	 * The edit forward filter button requires exactly one selected filter, the delete button at least one.
	 */
	public void checkButtons() {
		// In read only mode this returns before any button is touched, so the buttons keep the
		// state they were created with. init() must have created m_mSpReadOnly.
		if(isReadOnly()) {
			m_mSpReadOnly.setVisible(true);
			return;
		}
		
		// Save button
		// Only the name field is checked here.
		boolean isSpNameValid = false;
		// Detect needed fields have valid values
		if(m_mSpName != null && m_mSpName.getText().trim().length() > 0) {
			isSpNameValid = true;
		}
		
		// Save needs all three conditions: dirty, m_isValid (cleared by validate()) and a
		// non-blank name. A name of "   " trims to empty and keeps Save disabled.
		m_gui.enableField(m_save, isDirty() && m_isValid && isSpNameValid);
	
		// Undo button
		m_gui.enableField(m_undo, isDirty());

		// Select forward filter
		int selCount = m_table_filters.getTable().getSelectionCount();
		
		// Edit works on exactly one filter (see FilterAction), while delete accepts any non-empty
		// selection.
		if(selCount == 1) {
			m_gui.enableField(m_editF, true);
			m_gui.enableField(m_delF, true);
		} else if(selCount > 1) {
			m_gui.enableField(m_editF, false);
			m_gui.enableField(m_delF, true);
		} else {
			m_gui.enableField(m_editF, false);
			m_gui.enableField(m_delF, false);
		}
	}

	/**
	 * Indicates dirty state of this composite. When a dirty state is detected the CTabItem text (its the tab toppic and content visible to user) is modified.
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		// A read-only composite never becomes dirty, so its tab never gets the "* " marker.
		if(isReadOnly()) {
			return;
		}
		
		// compareAndSet succeeds only when the flag actually flips. The tab text change
		// therefore runs once per transition, while validate() runs on every setDirty(true).
		if(m_dirty.compareAndSet(!dirty, dirty)) {
			// The check for setting Dirty TRUE this to make sure this is only performed once. The same if for FALSE.
		    if(isDirty()) {
		    	// The guard keeps the marker from doubling, so "* Agent" stays "* Agent".
		    	if(!m_cTab.getText().startsWith("* ")) {
		    		m_cTab.setText("* " + m_cTab.getText());
		    	}
		    	validate();  // Also validate the changed data.
		    } else {
		    	if(m_cTab.getText().startsWith("* ")) {
		    		// substring(2) removes exactly the two characters of the "* " prefix.
		    		m_cTab.setText(m_cTab.getText().substring(2));
		    	}
		    }
		} else if(isDirty()) {
			validate();  // Already dirty, but the data may have changed again.
		}
		
		// This runs on every call, even when the dirty state did not change.
		checkButtons();   // Update the buttons which depend on this condition.
	}
	
	/**
	 * Creates a forward filter table of this composite.
	 * 
	 * @param parent The parent {@link Composite} to add this table of.
	 * 
	 * @return The created forward filter table.
	 */
	public Composite createFilterTable(Composite parent) {
		final int BUTTON_INDENT = 0;
		ISharedImages sharedImages;

		// The group spans 4 columns of the parent's GridLayout.
		Group filter_grp = new Group(parent, SWT.NONE);
		filter_grp.setText(" Filters ");
		filter_grp.setLayout(new GridLayout(2, false));                                                              // 2 cols
		filter_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		
		// The forward filters table.
		Table m_fFilterTable = new Table(filter_grp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		// The table spans both group columns. The button row and the status text share the row
		// below it.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 80;
		m_fFilterTable.setLayoutData(gd);
		m_fFilterTable.setHeaderVisible(true);
		m_fFilterTable.setLinesVisible(true);
		
		// Prepare FilterTable
		TableColumn col2 = new TableColumn(m_fFilterTable, SWT.LEFT);
		col2.setText("Name"); col2.setWidth(100);
		TableColumn col3 = new TableColumn(m_fFilterTable, SWT.LEFT);
		col3.setText("Attribute"); col3.setWidth(100);
		TableColumn col4 = new TableColumn(m_fFilterTable, SWT.LEFT);
		col4.setText("Pattern"); col4.setWidth(230);
		
		// Now set the new created table to the table viewer table, so SWT/Eclipse knows that.
		m_table_filters = new TableViewer(m_fFilterTable);
		// The same FilterProvider is both content and label provider. validate() also reads m_fp,
		// so the table and the validation see the same filters.
		m_table_filters.setContentProvider(m_fp);
		m_table_filters.setLabelProvider(m_fp);
		m_table_filters.setInput(null);
		// Sets the table sort and the user can get an automatic sorted table when clicking on a column header.
		m_table_filters.setComparator(new TableComparator(m_fFilterTable));
		
		// [listener] A selection change in the table updates the button states.
		m_table_filters.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// This keeps edit/delete enablement in step with the selection count.
				checkButtons();
			}
		});
		
		// [listener] A double click in the table is handled by this composite.
		m_table_filters.addDoubleClickListener(this);
		// On an empty table this does nothing, because SWT ignores out-of-range indices in
		// select(int).
		m_table_filters.getTable().select(0);                                                                        // Select first row by default

		// Filter button elements
	    sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		// The button composite takes the first group column and the status text takes the second.
		Composite btn_comp = new Composite(filter_grp, SWT.NONE);
		// Three equal-width columns, one per button.
		GridLayout gl = new GridLayout(3, true);                                                                     // 3 cols
		gl.verticalSpacing = 0; gl.marginHeight = 0; gl.marginWidth = 0;
		btn_comp.setLayout(gl);
		btn_comp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

		// EDIT button
		m_editF = m_gui.addButton(btn_comp, FILTER_EDIT, "Edit", false, 60, 10, BUTTON_INDENT, SWT.PUSH, this);
		// Let the button fill its grid cell horizontally.
		((GridData)m_editF.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_editF.setImage(BMUI.IMAGE_EDIT);
		
		// NEW button
		m_newF = m_gui.addButton(btn_comp, FILTER_NEW, "Add", !isReadOnly(), 10, 60, BUTTON_INDENT, SWT.PUSH, this);
		((GridData)m_newF.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_newF.setImage(sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
		
		// DELETE button
		m_delF = m_gui.addButton(btn_comp, FILTER_DELETE, "Delete", false, 60, 10, BUTTON_INDENT, SWT.PUSH, this);
		((GridData)m_delF.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_delF.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		
		// Hidden until validate() finds a user-filtered repository without an agent ID or
		// NodeGroup filter. validate() depends on this field being assigned here.
		m_statusFilters = m_gui.addTextReadOnlyNoBorder(filter_grp, null, "Filter on Agent ID or NodeGroup is required!", 1, 1, 0, 0, null);
		m_statusFilters.setForeground(BMUI.color_critical);
		m_statusFilters.setVisible(false);

		// The group is returned, not the table; the table is reached through m_table_filters.
		return filter_grp;
	}
	
	/**
	 * Returns an indication if the user has made any changes to this composite (atm sp, filter).
	 */
	public boolean isDirty() {
		return m_dirty.get();
	}
	
	/**
	 * Returns an indication if this composite should run in read only mode, ie. no modification can be done at all
	 */
	public boolean isReadOnly() {
		return m_isReadOnly;
	}

	/**
	 * Sets the read-only mode flag of this composite.
	 */
	public void setReadOnly(boolean readOnly) {
		m_isReadOnly = readOnly;
	}

	/**
	 * Refreshes the table passed in the second parameter. In addition it's attempted to selected the item corresponding to the
	 * user selected {@link ForwardFilter} in first parameter.
	 * 
	 * @param selectedFilter
	 * @param tableViewer
	 * @param provider
	 */
	public void refreshFilterTable(ForwardFilter selectedFilter, TableViewer tableViewer, FilterProvider provider) {
		// The old selection index is captured before the input is replaced. It is the fallback
		// when selectedFilter is null or not found.
		int selIndex = tableViewer.getTable().getSelectionIndex();

		tableViewer.setInput(provider.getElements(null));
		
		// Select what the user just edited/added.
		if(selectedFilter != null) {
			TableItem items[] = tableViewer.getTable().getItems();
			for(int i = 0; items != null && i < items.length; i++) {
				// Compare IDs
				ForwardFilter f = (ForwardFilter)items[i].getData();
				// Rows are matched by filter number, not identity, because an edit creates a new
				// ForwardFilter instance carrying the old number.
				if(selectedFilter.getNumber().equals(f.getNumber())) {
					selIndex = i;
					break;
				}
			}
		}

		// Protection for selecting of non-existent row elements which could have been killed in the table.
		if(selIndex == -1 || selIndex >= tableViewer.getTable().getItemCount()) {
			// -1 (nothing selected) or an index past the end, e.g. after deleting the last rows,
			// falls back to the first row.
			tableViewer.getTable().setSelection(0);                // Select first element by default
		} else {
			tableViewer.getTable().setSelection(selIndex);
		}
		
		tableViewer.refresh();                                     // Only refresh the filter table viewer, since only the provider changed.
	}
	
	/**
	 * Saves the server policy defined in this composite.
	 * 
	 * @param targetName The target to where to write the changes
	 * 
	 * @return TRUE if the server policy was saved, otherwise FALSE.
	 */
	public abstract boolean saveServerPolicy(String targetName);

	/**
	 * Default selection events are ignored.
	 */
    public void widgetDefaultSelected(SelectionEvent e) { }
    
	/**
     * This inner class is used to handle the default filter operations (NEW/EDIT/DELETE) which apply to agent and nodegroup maintenance windows.
     * The dialog used for adding and editing filters is provided by {@link #getDialog()}.
     */
    public class FilterAction extends Action {
    	protected Shell m_shell = null;
    	protected TableViewer m_tv = null;
    	protected ForwardFilter m_ff = null;
    	protected List<ForwardFilter> m_ff2Del = null;    // List used for forward filter deletion
    	protected FilterProvider m_filterProvider = null;
    	protected String m_action = null;
    	
    	/**
    	 * Constructor for the filter table operations NEW, EDIT and DELETE.
    	 *
    	 * @param shell The current active shell
    	 * @param tv The server policy filter table viewer
    	 * @param filterProvider The forwarded filter provider, either for the agent or nodegroup type.
    	 * @param action The action which should be carried out, ie. activities caused by one of the 3 associated buttons (NEW/EDIT/DELETE)
    	 */
    	public FilterAction(Shell shell, TableViewer tv, FilterProvider filterProvider, String action) {
    		// A placeholder text; it is replaced below according to the action.
    		super("FilterAction"); setId("FilterAction"); setText("FilterAction");
    		
    		m_shell = shell;
    		m_tv = tv;
    		m_filterProvider = filterProvider;
    		m_action = action;
    		
    		// If any collaborator is missing the action is disabled, and run() then returns at
    		// once.
    		if(m_shell == null ||
    		   m_tv == null ||
    		   m_filterProvider == null ||
    		   m_action == null) {
    			setEnabled(false);
    		}
    		
    		// In read-only mode every filter action is disabled.
    		if(AbstractMaintenanceDetailsComposite.this.isReadOnly()) { setEnabled(false); }
    		
			if(m_action.equals(FILTER_NEW)) {
				setText("Add Filter");
			} else if(m_action.equals(FILTER_EDIT)) {
				setText("Edit Filter");
				// The selection is read at construction, so the action has to be created when the
				// button is pressed, not reused after the selection changes.
				StructuredSelection sel = (StructuredSelection)m_tv.getSelection();
				
				// User can only edit one at a time
				if(sel.size() == 1) {
					m_ff = (ForwardFilter)sel.getFirstElement();
				} else {
					setEnabled(false);
				}
			} else if(m_action.equals(FILTER_DELETE)) {
				setText("Delete Filter");
				StructuredSelection ssel = (StructuredSelection)m_tv.getSelection();
				
				if(!ssel.isEmpty()) {
					// The selected filters are copied at construction; a later selection change
					// does not alter what gets deleted.
					m_ff2Del = new ArrayList<ForwardFilter>();
					
					Iterator<ForwardFilter> it = ssel.iterator();
					while(it.hasNext()) {
						ForwardFilter ff = it.next();
						m_ff2Del.add(ff);
					}
				} else {
					setEnabled(false);
				}
			}

    	}
    	
    	@Override
    	public void run() {
    		// Disabled actions do nothing. This covers empty or multiple selections, read-only
    		// mode and missing collaborators.
    		if(!isEnabled()) {
    			return;
    		}
    		
    		if(m_action.equals(FILTER_DELETE)) {
    			if(m_ff2Del != null && m_ff2Del.size() > 0) {
    				// The filters are removed before setDirty(true), so its validate() checks the
    				// remaining filters.
    				m_filterProvider.removeFFilters(m_ff2Del);
    				// Save button refers to table changes
    				setDirty(true);
    				// Pass null to select first row in table.
    				refreshFilterTable(null, m_tv, m_filterProvider);
    				// Just in case need to de-/enable Edit/Delete buttons
    				checkButtons();
    			}
    		} else if(m_action.equals(FILTER_EDIT) || m_action.equals(FILTER_NEW)) {
	    		MaintenanceFilterDialog dialog = getDialog();
				dialog.setBlockOnOpen(true);
				// open() blocks until the dialog closes, so the dialog fields read below are
				// final.
				dialog.open();  // Blocking modal dialog
				
				// Cancel leaves the provider, the dirty flag and the table unchanged.
				if(dialog.getReturnCode() == WizardDialog.OK) {
					
		 			// The host Filter properties which need to be passed to the forward filter.
					Properties p = new Properties();
					p.setProperty("NAME", dialog.m_name);
					p.setProperty("ATTRIBUTE", dialog.m_attribute);
					p.setProperty("PATTERN", dialog.m_pattern);
					
		 		    if(m_action.equals(FILTER_NEW)) {
		 		    	// The numeric addition happens before the string concatenation, so a
		 		    	// highest number of 5 gives "6", not "51".
		 		    	p.setProperty("FILTER_NUMBER", m_filterProvider.getHighestNumber() + 1 + ""); // Get higher number and pass this + 1.
		 		    } else {
		 		    	// Editing reuses the existing number, so refreshFilterTable() can reselect
		 		    	// the edited row by number.
		 		    	p.setProperty("FILTER_NUMBER", m_ff.getNumber() + "");
		 		    }
					
		 		   ForwardFilter ff = ForwardFilter.getInstance(p);

		 		   ArrayList<ForwardFilter> fList = new ArrayList<ForwardFilter>();
		 		   fList.add(ff);
		 		   
		 		   m_filterProvider.addFFilters(fList);

		 		   // Save button refers to table changes
		 		   setDirty(true);
		 		   // Passing the new filter makes its row the selected one after the refresh.
		 		   refreshFilterTable(ff, m_tv, m_filterProvider);
		 		  // Just in case need to de-/enable Edit/Delete buttons
		 		   checkButtons();
				}
    		}
    	}

    	/*
    	 * Returns the dialog used for adding or editing a filter.
    	 * Overridden for the NodeGroup special type.
    	 */
    	public MaintenanceFilterDialog getDialog() {
    		// m_ff is null for NEW and holds the single selected filter for EDIT.
    		return new MaintenanceFilterDialog(m_shell, m_ff);
    	}
    }
    
    // Implementation of NODEGROUP special type.
    public class NodeGroupFilterAction extends FilterAction {
    	public NodeGroupFilterAction(Shell shell, TableViewer tv, FilterProvider filterProvider, String action) {
    		super(shell, tv, filterProvider, action);
    	}

    	/**
    	 * Overridden method for returning a different kind of dialog for NodeGroup
    	 */
    	@Override
    	public MaintenanceFilterDialog getDialog() {
    		// The same m_ff rule applies as in the base dialog.
    		return new NodeGroupFilterDialog(m_shell, m_ff);
    	}
    }
    
    /**
     * This field is assigned only in createFilterTable(). Before that, validate() throws when
     * touching it, and its catch swallows the error.
     */
    private Text m_statusFilters;
    /**
	 * The validation done for forward filters. When the user is filtered, an agent ID or NodeGroup filter is required.
	 * A missing one is indicated to the end-user and marks this composite as invalid.
	 */
	public void validate() {
		// Any Throwable is swallowed, leaving m_isValid and the status text as they were.
		try {
			// Only filtered users need an agent ID or NodeGroup filter; for everyone else the
			// warning is hidden.
			if(Repository.getInstance().isUserFiltered()) {
				 boolean isAgentFilterDefined = false;
				 
				 Iterator<ForwardFilter> it = m_fp.getFilters().iterator();
				 while(it.hasNext()) {
			    	 ForwardFilter filter = it.next();
			    	 
			    	 // Filter types 26 and 21: agent ID or NodeGroup filter
			    	 if(filter.getType() == 26 ||
			    		filter.getType() == 21 ) { 
			    		 isAgentFilterDefined = true;
			    		 break;
			    	 }
			     }
	
				 if(!isAgentFilterDefined) {
					 m_statusFilters.setVisible(true);
					 // Marks the policy invalid, which keeps Save disabled in checkButtons().
					 m_isValid = false;
				 } else {
					 m_statusFilters.setVisible(false);
					 m_isValid = true;
				 }
			} else {
				m_statusFilters.setVisible(false);
				m_isValid = true;
			}
		} catch(Throwable t) {
		    // Errors during validation are ignored.
		}
	}
}

/*
 * An editor tab that shows one Action as a form, checks each edit as it is typed, and writes the
 * form back into the Action and to the server through the action repository. The constructor sets
 * the new and dirty flags, then createMainArea builds the widgets from the action's current
 * values. modifyText and widgetSelected send field and button events to validation, save and
 * undoChanges. setDirty links the three validity flags to the Save and Undo buttons and to a "* "
 * title prefix. Label clashes are checked against the action group found by name in the repository
 * tree, where unsubmitted placeholders do not count; closing the tab autosaves a dirty, valid,
 * existing action, or else removes an unsubmitted placeholder, then refreshes the actions list.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The tab item acts as the listener for its own fields, its buttons and its own disposal, so one
 * instance handles every event coming from its form.
 */
public class ActionTab extends CTabItem implements ModifyListener, SelectionListener, DisposeListener {
	
	private CTabFolder m_folder = null;

	private Action m_action = null;
	/**
	 * The group name is looked up again in the repository tree on each label check, save and
	 * close, not kept as a tree node.
	 */
	private String m_group = null;

	public String m_oldLabelName = null;
	private boolean m_isNew = false;
	/**
	 * The three validity flags start true, so an untouched form counts as valid; modifyText
	 * updates them, and setDirty and widgetDisposed read them.
	 */
	public boolean m_isDirty = false;
	public boolean m_isLabelValid = true;
	public boolean m_isCallValid = true;
	public boolean m_isTimeoutValid = true;
	
	private GUIDisplayElements m_gui = null;

	private ScrolledComposite m_scroll;
	private Composite m_compositeInCtab = null;
	private Composite m_actDetailsComposite;
	private Button m_saveButton, m_undoButton;
	
	private Button m_server_action_btn = null;
	
	private Text m_label_field = null;
	private Text m_call_field = null;
	private Text m_callType_field = null;
	private Text m_timeOut_field = null;
	private Text m_optional_params_field = null;
	private Text m_description_field = null;
	private Text m_help_field = null;
	
	/**
	 * These names are passed to GUIDisplayElements with each widget, and the handlers match a
	 * widget's getData() against them to know which field or button fired.
	 */
	private static final String SERVER_ACTION = "SERVER_ACTION";
	private static final String HELP = "help";
	private static final String DESC = "desc";
	private static final String OPT_PARAMS = "OptParams";
	private static final String CALL = "Call";
	private static final String TIME_OUT = "TimeOut";
	private static final String LABEL = "Label";
	private static final String BUTTON_SAVE = "Save";
	private static final String BUTTON_UNDO = "Undo";

	/**
	 * Keys under which the tab item publishes its Action and its current dirty flag through
	 * setData.
	 */
	public static String ACTION = "ACTION";
	public static String DIRTY_STATUS = "DIRTY_STATUS";

	/**
	 * The buttons do not exist yet when setDirty runs here, so their initial enabled state comes
	 * from m_isNew inside createMainArea; a new action still gets the "* " title prefix at once.
	 */
	public ActionTab(CTabFolder parent, int style, int position, Action action, String group, GroupTreeObjectLast gtol, boolean isNewAction) {
		super(parent, style);

		m_folder = parent;

		m_action = action;
		m_group = group;
		m_oldLabelName = m_action.m_label;
		setText(action.m_label);
		if(isNewAction) {
			setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_NEW_WIZARD"));
		} else {
			if(action.m_serverAction) 
					setImage(BMUI.IMAGE_ACTION_SERVER);
			else 	setImage(BMUI.IMAGE_ACTION);
		}
		
		m_gui = new GUIDisplayElements();
		
		// This must come before createMainArea, because the Save and Undo buttons are created
		// enabled or disabled from m_isNew.
		setNew(isNewAction);
		setDirty(isNewAction);

		//--- set data
		setData(ACTION, m_action);
		setData(DIRTY_STATUS, Boolean.valueOf(isNewAction));
		
		addDisposeListener(this);
		
		createMainArea();
	}
	
	/**
	 * Rebuilds the whole form from the values stored in m_action, which drops any unsaved edits in
	 * the widgets; the validity flags are not reset here.
	 */
	public void internalRestore() {
		if(m_compositeInCtab != null) m_compositeInCtab.dispose();
		createMainArea();
	}
	
	public void createMainArea() {
		
		// The form's root is parented to the folder, not the tab, and is attached by setControl,
		// so it has to be disposed on its own when the tab goes away.
		m_compositeInCtab = new Composite(m_folder, SWT.NONE);
		m_compositeInCtab.setLayout(new GridLayout());
		
		m_scroll = new ScrolledComposite(m_compositeInCtab, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_scroll.setBackground(BMUI.color_grey);
		m_scroll.setAlwaysShowScrollBars(false);
		m_scroll.setExpandHorizontal(true);
		m_scroll.setExpandVertical(true );
		m_scroll.setLayout(new GridLayout(1, false));
		m_scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// respond to scroll wheel
		m_scroll.addListener(SWT.MouseWheel, new Listener() {
			// Sets the vertical scroll step from the wheel's count times 4; for example, a count
			// of 3 gives a step of 12.
			public void handleEvent(Event event) {
				ScrolledComposite sc = ((ScrolledComposite)event.widget);
			    ScrollBar bar = sc.getVerticalBar();
			    bar.setIncrement( event.count * 4);			    
		}});

		m_actDetailsComposite = new Composite(m_scroll, SWT.NONE);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginLeft = 12;
		gridLayout.marginRight = 12;
		gridLayout.marginTop = 12;
		m_actDetailsComposite.setLayout(gridLayout);
		m_actDetailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// label field
		m_label_field = m_gui.addInputFieldSingle(this.m_actDetailsComposite, 
				LABEL, "Label: ", m_action.m_label, 3, 1, 0, 12, 60, this);

		// call field
		m_call_field = m_gui.addInputFieldSingle(m_actDetailsComposite, 
				CALL, "Call: ", m_action.m_call, 3, 1, 0, 5, 60, this);
		
		// call type
		m_callType_field = m_gui.addTextReadOnly(m_actDetailsComposite, "Type: ", m_action.m_calltype, 3, 1, 0, 5, null, null);
		((GridData)m_callType_field.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
		((GridData)m_callType_field.getLayoutData()).widthHint = 150;
		// A call starting with "IAction " (trailing space included) is shown as JAVA_ACTION
		// instead of the stored call type; modifyText and undoChanges apply the same rule.
		if(m_action.m_call.startsWith("IAction ")) 
			m_callType_field.setText("JAVA_ACTION");
		
		// space
		new Label(m_actDetailsComposite, SWT.NONE);

		// check box: server action
		m_server_action_btn = m_gui.addCheckbox(m_actDetailsComposite, SERVER_ACTION, "Server Action", m_action.m_serverAction, 3, 1, 5, this);

		// script timeout
		m_timeOut_field = m_gui.addInputFieldSingle(m_actDetailsComposite, 
				TIME_OUT, "Timeout (sec): ", ""+m_action.m_timeoutSeconds, 3, 1, 0, 5, 50, this);
		((GridData)m_timeOut_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		
		// optional parameters
		m_optional_params_field = m_gui.addInputFieldSingle(m_actDetailsComposite, 
				OPT_PARAMS, "Editable Params: ", m_action.m_optional_parameters, 3, 1, 0, 5, 60, this);

		// description
		m_description_field = m_gui.addInputFieldMultiLineNoWrap(m_actDetailsComposite, DESC, "Description: ", m_action.m_description, 3, 1, 100, 150, 0, 5, this);

		// help
		m_help_field = m_gui.addInputFieldMultiLineNoWrap(m_actDetailsComposite, HELP, "Help: ", m_action.m_help, 3, 1, 100, 150, 0, 5, this);

		// space
		new Label(m_actDetailsComposite, SWT.NONE);

		// The buttons sit outside the scrolled area, so they stay visible at the bottom however
		// far the form is scrolled.
		Composite btnComp = new Composite(m_compositeInCtab, SWT.NONE);
		btnComp.setLayout(new GridLayout(2, false));
		btnComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		
		// save and undo buttons
		m_saveButton = m_gui.addButton(btnComp, BUTTON_SAVE, " &Save Action ", m_isNew, 80, 20, 5, this);
		m_undoButton = m_gui.addButton(btnComp, BUTTON_UNDO, " &Undo Changes ", m_isNew, 80, 20, 5, this);
		
		m_scroll.setContent(m_actDetailsComposite);
		// The minimum size is the form's preferred size, so scroll bars appear once the tab is
		// smaller than the form.
		m_scroll.setMinSize(m_actDetailsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		
		setControl(m_compositeInCtab);	
		
	}

	@Override
	public void modifyText(ModifyEvent e) {

		if(e.getSource() instanceof org.eclipse.swt.widgets.Text) {
			Text field = (Text) e.getSource();
			String fieldName = (String)field.getData();
			// Values are trimmed, so a field holding only spaces counts as empty.
			String value = field.getText().trim();
			
			// An empty call is marked critical and blocks Save through m_isCallValid.
			if(fieldName.equals(CALL)) {
				m_isCallValid = true;
				if(value.trim().length() == 0) {
					field.setBackground(BMUI.color_critical);
					m_isCallValid = false;
				} else if(value.startsWith("IAction ")) {
					m_callType_field.setText("JAVA_ACTION");
				}
				
			} else if(fieldName.equals(DESC) || fieldName.equals(HELP)) {
				// nothing to validate
			} else if(fieldName.equals(LABEL)) {
				// The tab title follows the typed label; setDirty below then adds the "* " prefix.
				field.setToolTipText(null);
				setText(value);
				m_isLabelValid = true;
				field.setBackground(BMUI.color_white);
				if(value.trim().length() == 0) {
					field.setBackground(BMUI.color_critical);
					m_isLabelValid = false;
				} else {
					// Clashes are checked only for a new action or a rename. For example, renaming
					// "Backup" to "Restore" in a group that already holds a submitted "Restore"
					// marks the field critical and invalid.
					if(isNew() || !m_label_field.getText().equals(m_action.m_label))  {
						GroupTreeObjectLast potentialConflict = getActionGroupGTO(m_group).findElement(value, BMUI.type_act);
						if(potentialConflict != null && !(potentialConflict instanceof GroupTreeObjectUnsubmitted)) {
							field.setToolTipText("Conflicting Action Name!");
							field.setBackground(BMUI.color_critical);
							m_isLabelValid = false;
						}
					}
				}

			} else if(fieldName.equals(OPT_PARAMS)) {
				// nothing to validate
			} else if(fieldName == TIME_OUT) {
				// The timeout must parse as an int: "30" is valid, while "30s" or an empty field
				// is invalid and disables Save.
				m_isTimeoutValid = true;
				try {
					Integer.parseInt(value);
					field.setBackground(BMUI.color_white);
				} catch (NumberFormatException e2) {
					field.setBackground(BMUI.color_critical);
					m_isTimeoutValid = false;
				}				
			}
			
			// Every text change marks the tab dirty, including the setText calls made by
			// undoChanges, which is why undoChanges calls setDirty(false) last.
			setDirty(true);
		}		
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		// Any button click marks the tab dirty first; Save and Undo then clear that again, while a
		// checkbox toggle leaves it dirty.
		if(e.getSource() instanceof Button) {
			setDirty(true);
			Button b = (Button)e.getSource();
			
			String name = (String) b.getData();
			
			if(name.equalsIgnoreCase(BUTTON_SAVE)) {
				save(false);
			} else if(name.equalsIgnoreCase(BUTTON_UNDO)) {
				undoChanges(false);
			} else if(name.equalsIgnoreCase(SERVER_ACTION)) {
				// A new action keeps the new-wizard icon until it is saved; otherwise the icon
				// follows the Server Action checkbox.
				if(isNew())
					setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_NEW_WIZARD"));

				else if(m_server_action_btn.getSelection())
						setImage(BMUI.IMAGE_ACTION_SERVER);
				else	setImage(BMUI.IMAGE_ACTION);
			}					
		}
	}
	
	public Action getAction() {
		return m_action;
	}

	public String getActionGrpName() {
		return m_group;
	}
	
	/**
	 * Returns the first group with that name in the action repository tree; widgetDisposed checks
	 * the result for null.
	 */
	private GroupTreeObject getActionGroupGTO(String actionGroupName) {
		
		GroupTreeObject aTree = Repository.getInstance().m_actionRepository.getTree();
		return aTree.findFirstGroupByName(actionGroupName);
	}

	/**
	 * Each setText fires modifyText, which re-validates the restored values and marks the tab
	 * dirty; the final setDirty(false) then clears it, unless a restored value is invalid.
	 */
	public void undoChanges(boolean closeTab) {
		
		m_label_field.setText(m_action.m_label);
		setText(m_action.m_label);
		
		m_call_field.setText(m_action.m_call);
		m_callType_field.setText(m_action.m_calltype);
		if(m_action.m_call.startsWith("IAction ")) 
			m_callType_field.setText("JAVA_ACTION");
		
		m_server_action_btn.setSelection(m_action.m_serverAction);
		m_timeOut_field.setText(""+m_action.m_timeoutSeconds);
		m_optional_params_field.setText(m_action.m_optional_parameters);
		m_description_field.setText(m_action.m_description);
		m_help_field.setText(m_action.m_help);
		
		setDirty(false);
	}
	
	/**
	 * The name check runs before any field is copied, so a clash leaves m_action unchanged. After
	 * that, the fields are written into m_action before the server call, so m_action holds the
	 * edits even if the save fails.
	 */
	public void save(boolean closeTab) {
		
		String newLabel = m_label_field.getText().trim();

		// new action or renamed action
		if(isNew() || !newLabel.equals(m_action.m_label)) {

			// already used?
			GroupTreeObject actionGroupGTO = getActionGroupGTO(m_group);
			GroupTreeObjectLast gtol = actionGroupGTO.findElement(newLabel, BMUI.type_act);
			if(gtol != null && !(gtol instanceof GroupTreeObjectUnsubmitted)) {
				new ShowMessageBox("Save Action", "Action Name does already exist!", SWT.ICON_ERROR);			
				return;
			}
		}

		m_action.m_label = newLabel;

		m_action.m_call = m_call_field.getText().trim();
		m_action.m_calltype = m_callType_field.getText().trim();
		// An unparseable timeout keeps the action's previous value instead of aborting the save.
		try {
			m_action.m_timeoutSeconds = Integer.parseInt(m_timeOut_field.getText().trim());
		} catch (NumberFormatException e) {
		}
		
		m_action.m_serverAction = m_server_action_btn.getSelection();
		m_action.m_optional_parameters = m_optional_params_field.getText().trim();
		// For example, parameters "a=1" make the action optional, and an empty field makes it not
		// optional.
		m_action.m_optional = (m_action.m_optional_parameters.length() > 0) ? true : false;
		m_action.m_description = m_description_field.getText().trim();
		m_action.m_help = m_help_field.getText().trim();
		
		// commit to server
		ServerClient sc = Repository.getInstance().m_actionRepository.saveAction(m_action, m_group);
		if(sc.isSuccess()) {
			RTLogger.print(3, "UPDATEACTION OK: " + sc.getResultObject());
			// reopen
			if(closeTab) {
				// On success with closeTab set (autosave on close), the tab is disposed. Otherwise
				// it is marked clean and saved, and reopened through ActionView with the stored
				// values.
				dispose();
			} else {
				setDirty(false);
				setNew(false);
				ActionView.reOpenActionTab(m_action, m_group);
			}
		} else {
			RTLogger.print(3, "UPDATEACTION Error: " + sc.getResultObject());
			new ShowMessageBox("Save Action", "Error saving the Action '" + m_action.m_label + "'", SWT.ICON_ERROR);			
			// On failure the tab stays dirty, so the user can retry or undo, and the new flag is
			// kept as it was.
			setDirty(true);
			setNew(m_isNew);
		}

	}
	
	public void setDirty(boolean isDirty) {
		// Invalid input forces the tab to stay dirty, so the edit can't be treated as clean while
		// Save is disabled.
		boolean isValid = m_isLabelValid & m_isCallValid & m_isTimeoutValid;
		if(!isDirty && !isValid) isDirty = true;
		m_isDirty = isDirty;
		setData(DIRTY_STATUS, Boolean.valueOf(m_isDirty));
		m_gui.enableField(m_saveButton, isDirty && isValid);
		m_gui.enableField(m_undoButton, isDirty);
		
		// The prefix is added once; for example, "Backup" becomes "* Backup". When the tab turns
		// clean, the title goes back to the stored label rather than having the prefix stripped.
		if(!getText().startsWith("*") && isDirty) {
			setText("* " + getText());
		} else if(getText().startsWith("*") && !isDirty) {
			try {this.setText(m_action.m_label);} catch (Exception e) {}
		}
	}
	
	public boolean isDirty() {
		return m_isDirty;
	}
	
	public void setNew(boolean b) {
		m_isNew = b;
	}
	
	public boolean isNew() {
		return m_isNew;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The form's root has the folder as its parent, so disposing the tab item alone would
		// leave it behind.
		try {m_compositeInCtab.dispose();} catch (Exception e) {}
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// When a dirty, existing action's tab closes, it is saved automatically with closeTab set.
		// Otherwise any unsubmitted placeholder with this label is removed from the group tree.
		// A failed autosave is reported; other errors are swallowed so disposal always finishes.
		Object obj = e.getSource();

		if(obj instanceof ActionTab) {
			
			ActionTab actionTab = (ActionTab)obj;
			
			try {
				// Only a dirty existing action with all three fields valid is autosaved; a new or
				// invalid one is dropped.
				if(actionTab.isDirty() && !actionTab.isNew() && actionTab.m_isLabelValid && actionTab.m_isCallValid && actionTab.m_isTimeoutValid) {
					// => autosave (if dirty but not a new action); a save that throws is reported
					// like a failed one, and the tab list and action list are still updated
					try {
						save(true);
					} catch (Exception e3) {
						RTLogger.print(3, "UPDATEACTION Error", e3);
						new ShowMessageBox("Save Action", "Error saving the Action '" + m_action.m_label + "'", SWT.ICON_ERROR);
					}
				} else {
					// => remove the action element if it is still unsubmitted
					GroupTreeObject actionGroupGTO = this.getActionGroupGTO(m_group);
					if(actionGroupGTO != null) {
						// Only an unsubmitted placeholder with the action's current stored label
						// is removed; submitted elements stay in the tree.
						GroupTreeObjectLast gtol = actionGroupGTO.findElement(m_action.m_label, BMUI.type_act);
						if(gtol != null && gtol instanceof GroupTreeObjectUnsubmitted) {
							GroupTreeObject parent = gtol.getParent();	
							if(parent != null) parent.removeElement(gtol);
						}
					}
				}
				// => remove from tab list
				Action action = actionTab.getAction();
				if(action != null) {
					// The open-tab list is keyed by action ID.
					ActionView.m_tabList.remove(action.m_ID);
				}
				// << UPDATE ACTION LIST >>
				Object[] expanded = ActionsListView.viewer.getExpandedElements();						
				ActionsListView.viewer.refresh();
				for(int index = 0; index < expanded.length; index++) {
					ActionsListView.viewer.setExpandedState(expanded[index], true);
				}
			} catch (Exception e2) {}
			// The widgets are disposed one by one, and each failure is ignored so the remaining
			// ones are still disposed.
			try {m_scroll.dispose();} catch (Throwable e2) {}
			try {m_compositeInCtab.dispose();} catch (Throwable e2) {}
			try {m_actDetailsComposite.dispose();} catch (Throwable e2) {}
			try {this.dispose();} catch (Throwable e2) {}
		}
	}

}

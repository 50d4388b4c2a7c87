/*
 * Provides an SWT tab that edits a single policy: it tracks new, dirty and read-only state, builds
 * the shared header rows and the save and undo buttons, checks the name and version before a save,
 * and applies server command results. Subclasses supply getPolicy, getPolicyType and
 * internalRestore, and internalRestore rebuilds the tab content after the old control is disposed.
 * Server commands call postProcess, which queues a PostProcess UI job. That job rebuilds the tab
 * after a history fetch. After a policy update it finishes a successful save or rolls back and
 * rebuilds after a failure. State that other code reads is kept in the tab's data map under
 * POLICY_NAME, TREE_PATH, DIRTY_STATUS and HAS_VERSION_CONFLICT. Static helpers attach a pattern
 * context menu and colour regex fields by validity and capturing groups.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.NameValidatorPolicyName;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ImageCombo;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.boom.gui.views.actions.AddDefaultContentMenuAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetHistoryVersions;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Cryptor;
import com.britevio.shared.PatternB;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * K ties getPolicy to one concrete policy class. The tab is its own modify, selection and dispose
 * listener, and it is the post-process target of the server commands it starts.
 */
public abstract class AbstractPolicyTab<K extends AbstractPolicy> extends CTabItem
                                                 implements ICmdPostProcess, ModifyListener, SelectionListener, DisposeListener {
		public final static String SLAVE_SERVER = "SLAVE_SERVER";
		/**
		 * Both keys are read from ScUpdatePolicy data in PostProcess. CLOSE_DATA decides whether
		 * the tab is disposed after a successful save, and OLDVERSION_DATA is the version restored
		 * after a failed one.
		 */
		public final static String OLDVERSION_DATA = "OLDVERSION";
		public final static String CLOSE_DATA = "CLOSE";
	
	/**
	 * Widget keys given to addInputFieldSingle and addStyledText for the variable field and the
	 * pattern field of the Activate If group.
	 */
	public final static String ACTIVATE_IF_VAR = "ENABLED_IF_VAR";
	public final static String ACTIVATE_IF_PATTERN = "ENABLED_IF_PATTERN";
	
	/**
	 * Keys into the tab's data map; the constructor sets all four, and setDirty later restores the
	 * title from POLICY_NAME.
	 */
	public static String HAS_VERSION_CONFLICT = "has_version_confict";
	public static String TREE_PATH = "tree_Path";
	public static String DIRTY_STATUS = "dirty_Status";
	public final static String POLICY_NAME = "POLICY_NAME";
	public static String SEARCH_GLOBAL_PATH="Search Path: \nGLOBAL";
	public static String SEARCH_LOCAL_PATH="Search Path: \ni.e. <agent/spi/>";
	public static String SEARCH_LOCAL_PATH_TOOLTIP="For GLOBAL Search, \nadd a '#' at the begin of the first line.";
	public static String SEARCH_GLOBAL_PATH_TOOLTIP="For LOCAL Search, \nremove the '#' from the first line.";
	public static String NEWER_VERSION_AVAILABLE = "Newest Server Version";
	public static String SAVE_WITH_NEXT_VERSION = "SAVE_WITH_NEWER_VERSION";
	/**
	 * Widget keys for the version dropdown and the Compare button built in
	 * createPolicyVersionAndActivateIfPart.
	 */
	public final static String POLICY_VERSIONS_ACTION="POLICY_VERSIONS_ACTION";
	public final static String POLICY_VERSIONS="POLICY_VERSIONS";
	public static String POLICYNAME="policyName";
	/**
	 * BUTTON_SCHEDULER serves as both key and label of the scheduler button, while BUTTON_SAVE and
	 * BUTTON_UNDO are the keys of the two bottom buttons.
	 */
	public static String BUTTON_SCHEDULER="Deactivation Schedule";
	public static String BUTTON_SAVE="save";
	public static String BUTTON_UNDO="undo";
	public static String BUTTON_UP="Up";
	public static String BUTTON_DOWN="Down";
	public static String BUTTON_TOP="Top";
	public static String BUTTON_BOTTOM="Bottom";
	public static String BUTTON_ADD="add";
	public static String BUTTON_COPY="copy";
	public static String BUTTON_DELETE="delete";
	public static String MOVE_UP="Move One Up";
	public static String MOVE_DOWN="Move One Down";
	public static String MOVE_TOP="Move to Top";
	public static String MOVE_BOTTOM="Move to Bottom";
	/**
	 * Names of the condition sub-views; m_selectedCondTab starts at DETAILS.
	 */
	protected static String DETAILS = "Details";
	protected static String OVERVIEW = "Overview";
	public static String[] SEVERITY_LIST = { "unknown", "normal", "warning", "minor", "major", "critical", "" };
	
	/**
	 * Passed to internalRestore each time PostProcess rebuilds the tab, so a rebuild can reselect
	 * the same condition.
	 */
	public String m_selectedCondUUID =  null;
	public GUIDisplayElements m_gui = null;
	public PolicyView m_pView = null;
	/**
	 * Mirrored into DIRTY_STATUS and into a "* " title prefix by setDirty.
	 */
	protected boolean isDirty = false;
	/**
	 * Stays true until the first successful ScUpdatePolicy result in PostProcess clears it.
	 */
	private boolean isNew =  false;
	protected boolean m_init = true;
	/**
	 * When null, read-only state is derived from user rights on every isReadOnly call. When set,
	 * it fixes the state for the tab's lifetime.
	 */
	protected AtomicBoolean m_isReadOnly = null;
	
	// Track unsubmitted Name Changes
	protected String m_pNameUnsubmitted_orig = null; //orig temp pol name, before user re-name it
		
	// Bottom Row
	public Button m_save_Button = null;
	public Button m_undo_Button = null;
	public Button m_up_Button = null;
	public Button m_down_Button = null;
	public Button m_top_Button = null;
	public Button m_bottom_Button = null;
	public Button m_add_Button = null;
	public Button m_copy_Button = null;
	public Button m_delete_Button = null;
	public Button m_scheduler_Button = null;
	/**
	 * Created only when a version conflict is flagged, so checkPolicyVersion null-checks it before
	 * reading it.
	 */
	public Button m_saveWithNewerVersion_check = null;
	
	protected ConditionOverviewManager m_condManager = null; //for OVERVIEW
	protected org.eclipse.swt.widgets.Table m_overviewTable = null; //for OVERVIEW
	protected TableViewer m_overview_tv = null; //for OVERVIEW
	public String m_selectedCondTab = DETAILS;
	public Text m_activateIFVarName_Field = null;
	public StyledText m_activateIFPattern_Field = null;
	/**
	 * Set while the name row is built for a new policy. It is true when the name passes validation
	 * or still equals the unsubmitted temporary name.
	 */
	public boolean m_isPolicyNameValid = true;

	/**
	 * Self reference kept for use inside inner and anonymous classes.
	 */
	protected AbstractPolicyTab<K> m_tab = null;
	public AbstractPolicy m_policy = null;
	public String m_treePath = null;
	public Clipboard m_systemClipboard = null;
	protected TreeViewer m_treeViewer = null;
	protected CTabFolder m_policyFolder = null;
	protected Composite m_compositeInCtab = null;
	// First Row
	protected Label m_policyVersionInfo_Field = null; //only for vers conflict
	protected Label m_policyVersion_Field = null; 
	/**
	 * Stays null for new policies and when the history fetch fails, because the dropdown is only
	 * created after a successful fetch.
	 */
	public CCombo m_policyVersion_FieldDD = null;
	public Label m_plugInName_Field = null;
		
	// Second Row
	public Text m_policyName_Field = null;
	protected Button m_compare = null;
	/**
	 * Created in createPolicyVersionAndActivateIfPart and dereferenced by processReadOnly, so that
	 * part must be built first.
	 */
	private Label m_readOnly;
	
	/**
	 * Order matters here: data keys and the dispose listener are set before the icon is chosen.
	 * New tabs also remember their temporary name so the unsubmitted entry can be removed after
	 * the first save.
	 */
	public AbstractPolicyTab(CTabFolder parent, int style, int arrayIndex, TreeViewer treeViewer, AbstractPolicy policy, String treePath, String selectedCondUUID, boolean _isNew) {
		super(parent, style, arrayIndex);
		m_tab = this;
		m_pView = PolicyView.getInstance();
		m_gui = new GUIDisplayElements();
		m_systemClipboard = new Clipboard(Display.getCurrent());
		setNew(_isNew);
		m_treeViewer = treeViewer;
		try {
			// A path that resolves to a leaf entry is replaced by its parent's path, so m_treePath
			// names the containing folder. Lookup failures are swallowed and the given path is
			// kept.
			GroupTreeObject gto = (PolicyManager.getInstance().getPolicyTree().searchPath(treePath, BMUI.type_folder));
			if(gto!=null && (gto instanceof GroupTreeObjectLast)){
				treePath = gto.getParentPath();
			}
		} catch(Throwable e) {}
		m_treePath = treePath;
		m_policyFolder = parent;
		m_policy = policy;
		// The bare policy name goes into both the title and POLICY_NAME. setDirty rebuilds the
		// title from POLICY_NAME when it removes the dirty marker.
		setText(getPolicy().getName());
		setData(POLICY_NAME, getPolicy().getName());
		setData(TREE_PATH, m_treePath);
		setData(DIRTY_STATUS, isDirty);
		setData(HAS_VERSION_CONFLICT, false);
		addDisposeListener(this);
		if(isNew()){
			setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_NEW_WIZARD"));
			// Kept so that PostProcess can close the tab and remove the unsubmitted tree entry
			// under this name once the policy is saved.
			m_pNameUnsubmitted_orig = getPolicy().getName();
		}
		else {
			Image im = BMUI.IMAGE_MAP.get(getPolicyType());
			setImage(im);
			PolicyView.checkPowerGroups(policy, this);
		}
	}
	
	/**
	 * No-op on a disposed or read-only tab. Save and undo buttons are dereferenced, so
	 * createLowButtons must run first, and undo stays untouched for new policies. The title gains
	 * or loses a "* " prefix: "MyPol" becomes "* MyPol" when dirty and "MyPol" again when clean.
	 */
	public void setDirty(boolean b){
		if(this.isDisposed() || isReadOnly()) //no dirty if readonly
			return;
		
		isDirty = b;
		if(!m_save_Button.isDisposed()) m_save_Button.setEnabled(b);
		if(!m_undo_Button.isDisposed() && !isNew()) {m_undo_Button.setEnabled(b); }
		setData(DIRTY_STATUS, isDirty);
		// The startsWith check prevents a second prefix when setDirty(true) is called on a tab
		// that is already dirty.
		if(!getText().startsWith("*") && b){
			setText("* "+getText());
		} else if(getText().startsWith("*") && !b) {
			setText(getData(POLICY_NAME)+"");
		}
	}
	
	public boolean isNew() {
		return isNew;
	}
	public boolean isDirty() {
			return isDirty;
	}
	
	/**
	 * Requires the save, undo and read-only label widgets to exist. Only monitor and message
	 * policy types switch to lock icons; every other type keeps its current image.
	 */
	protected void processReadOnly() {
		m_gui.enableField(m_save_Button, !isReadOnly());
		m_gui.enableField(m_undo_Button, !isReadOnly());
		m_readOnly.setVisible(isReadOnly());
		if (BMUI.type_mon.equals(getPolicyType()))
			setImage(isReadOnly() ? BMUI.IMAGE_MON_LOCK : BMUI.IMAGE_MON);
		else if (BMUI.type_msg.equals(getPolicyType()))
			setImage(isReadOnly() ? BMUI.IMAGE_MSG_LOCK : BMUI.IMAGE_MSG);
	}
	
	/**
	 * To use the locked feature, please set the initial state, when creating the Tab.
	 * 
	 * @param readOnly
	 */
	public void setReadOnlyFlag(boolean readOnly) {
		// Only the first call has effect, and later calls are ignored whatever value they pass.
		if (m_isReadOnly == null)
			m_isReadOnly = new AtomicBoolean(readOnly);
	}
	public boolean isReadOnly() {
		// an explicitly set readOnly flag overrides the rights check
		int rights = Repository.getInstance().getRights(UserRight.RIGHT_POLICIES);
		// Rights are fetched on every call, so without an explicit flag any rights level below
		// OWNER makes the tab read-only.
		return m_isReadOnly==null ? rights<UserRight.OWNER : m_isReadOnly.get();
	}
	private void setNew(boolean b) {		
		isNew = b;
	}
	
	/**
	 * The condition is cleared first, so an empty variable name or a missing or disposed field
	 * leaves the policy with an empty condition. Otherwise it is stored as "var=pattern": variable
	 * "CLUSTER_NAME" with pattern "prod.*" gives "CLUSTER_NAME=prod.*".
	 */
	public void setActivateIF() {
		getPolicy().setEnabledIF("");
		if(m_activateIFVarName_Field==null) return;
		if(m_activateIFVarName_Field.isDisposed()) return;
		String varName = m_activateIFVarName_Field.getText().trim();
		if(varName.length()>0) {
			String varPattern = m_activateIFPattern_Field.getText().trim();
			StringBuffer sb = new StringBuffer();
			sb.append(varName).append('=').append(varPattern);
			getPolicy().setEnabledIF(sb.toString());
		}
	}
	
	/**
	 * Text and StyledText stay enabled but become non-editable, while combos and buttons are
	 * disabled. All handled types get the default background, and widgets of other types or
	 * already disposed ones are left alone.
	 */
	public void setEditableFalse(Widget obj) {
		if(obj==null) return;

		if(obj instanceof Text) {
			Text t = (Text)obj;
			if(t.isDisposed()) return;
			t.setEditable(false);
			t.setBackground(BMUI.defaultBackground);
		} else if(obj instanceof StyledText) {
			StyledText t = (StyledText)obj;
			if(t.isDisposed()) return;
			t.setEditable(false);
			t.setBackground(BMUI.defaultBackground);
		} else if(obj instanceof CCombo) {
			CCombo c = (CCombo)obj;
			if(c.isDisposed()) return;
			c.setEnabled(false);
			c.setBackground(BMUI.defaultBackground);
		} else if(obj instanceof ImageCombo) {
			ImageCombo c = (ImageCombo)obj;
			if(c.isDisposed()) return;
			c.setEnabled(false);
			c.setBackground(BMUI.defaultBackground);
		} else if(obj instanceof Button) {
			Button b = (Button)obj;
			if(b.isDisposed()) return;
			b.setEnabled(false);
			if(((String)b.getData()).equals("16") || ((String)b.getData()).equals("32"))
				b.setForeground(BMUI.color_black);
		}
	}
	/**
	 * Builds three rows spanning the parent's column count: version info, name and plugin, and the
	 * Activate If group with the scheduler button. Whether the version-conflict widgets appear
	 * depends on the HAS_VERSION_CONFLICT data set before the call.
	 */
	protected void createPolicyVersionAndActivateIfPart(Composite sectionClient, String polType) {
		Boolean hasVersionConflictObj = (Boolean) getData(HAS_VERSION_CONFLICT);
		boolean hasVersionConflict = false;
		if(hasVersionConflictObj!=null) hasVersionConflict = hasVersionConflictObj;
		GridLayout la = ((GridLayout) sectionClient.getLayout());
		Composite comp1=new Composite(sectionClient, SWT.NONE);
		comp1.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,la.numColumns,1));
		GridLayout gl=new GridLayout(1+5,false);
		gl.marginHeight=0;
		gl.marginTop=0;
		comp1.setLayout(gl);
		m_policyVersion_Field = m_gui.addTextField(comp1, "Policy Version: ", getPolicy().getVersion().toString(), 1, 1, SWT.NONE, 2, BMUI.font_arial8_bold);
		((GridData)m_policyVersion_Field.getLayoutData()).widthHint=70;
		((GridData)m_policyVersion_Field.getLayoutData()).horizontalIndent=13;
		// The history fetch runs synchronously through run(), so the dropdown can be filled at
		// once with its first entry selected. On a conflict, an extra "Newest Server Version"
		// entry is inserted at index 0 and selected.
		if(!isNew()) {
			//fetch all available versions of this name
			ScGetHistoryVersions scv = new ScGetHistoryVersions(Repository.getInstance(), getPolicy().getName(), getPolicyType());
			scv.run();
			if(scv.isSuccess()) {
				List<String> versions = scv.getResultObject();
				String[] array = versions.toArray(new String[0]);
				m_policyVersion_FieldDD = m_gui.addDropDown(comp1, POLICY_VERSIONS, null, array, array[0], null, 1, 1, SWT.NONE, SWT.NORMAL, this);
				((GridData)m_policyVersion_FieldDD.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
				if(hasVersionConflict) {
					m_policyVersion_FieldDD.add(NEWER_VERSION_AVAILABLE, 0);
					m_policyVersion_FieldDD.pack(true);
					m_policyVersion_FieldDD.select(0);
				}
				m_compare = m_gui.addButton(comp1, POLICY_VERSIONS_ACTION, " Compare ", true, 70, 20, SWT.NONE, this);
			} else {
				// An empty filler spanning two columns takes the place of the dropdown and Compare
				// button, which keeps the six-column grid aligned.
				m_gui.addTextField(comp1, null, "", 2, 1, SWT.NONE, SWT.NORMAL, null);
			}
		} else {
			m_gui.addTextField(comp1, null, "", 2, 1, SWT.NONE, SWT.NORMAL, null);
		}
		//evtl. show Read-Only information here
		m_readOnly = new Label(comp1, SWT.NONE);
		m_readOnly.setText(" Read only! ");
		m_readOnly.setFont(BMUI.font_arial8_italic);
		m_readOnly.setForeground(BMUI.color_critical);
		m_readOnly.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		if (!isReadOnly())
			m_readOnly.setVisible(false);
		//evtl. Version Conflict information
		if(hasVersionConflict) {
			m_policyVersionInfo_Field = m_gui.addTextField(comp1, null, "Version Conflict: A newer version is available on the Server!", 1, 1, SWT.NONE, SWT.NORMAL, BMUI.font_arial8_bold);
			((GridData)m_policyVersionInfo_Field.getLayoutData()).horizontalIndent=20;
			m_policyVersionInfo_Field.setForeground(BMUI.color_critical);
			m_gui.addTextField(comp1, null, "", 2, 1, SWT.NONE, SWT.NORMAL, null);
			Composite c = new Composite(comp1,SWT.NONE);
			c.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false,2,1));
			c.setLayout(new GridLayout(2,false));
			m_saveWithNewerVersion_check = m_gui.addCheckbox(c, SAVE_WITH_NEXT_VERSION, null, false, 1, 1, SWT.NONE, this);
			((GridData)m_saveWithNewerVersion_check.getLayoutData()).horizontalAlignment = SWT.RIGHT;
			Label l = m_gui.addTextField(c, null, "Save with next Version", 1, 1, SWT.NONE, SWT.NORMAL, BMUI.font_arial8_bold);
			l.setForeground(BMUI.color_critical);
		}

		Composite comp2=new Composite(sectionClient, SWT.NONE);
		comp2.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,la.numColumns,1));
		gl=new GridLayout(4,false);
		gl.marginHeight=0;
		gl.marginBottom=1;
		gl.marginTop=1;
		comp2.setLayout(gl);
		String polName = getPolicy().getName();
		// Only a new policy gets an editable name field. A name that fails validation but still
		// equals the temporary unsubmitted name counts as valid and is not coloured red. The
		// tooltip carries the validator's error text.
		if(isNew()) {
			m_policyName_Field = m_gui.addInputFieldSingle(comp2, POLICYNAME, "Policy Name:   ", polName, 3, 1, 3, SWT.NORMAL, 80, this);
			((GridData)m_policyName_Field.getLayoutData()).horizontalAlignment = SWT.FILL;
			((GridData)m_policyName_Field.getLayoutData()).grabExcessHorizontalSpace = true;
			NameValidatorPolicyName validation = new NameValidatorPolicyName();
			String validatorError = validation.isValid(m_policyName_Field.getText().trim());
			m_isPolicyNameValid = (validatorError==null);
			if(!m_isPolicyNameValid){
				if(polName.equals(getPolicyNameUnsubmitted()))
					m_isPolicyNameValid = true; //fake ok for new unsubmitted
				else
					m_policyName_Field.setBackground(BMUI.color_critical);
			}
			m_policyName_Field.setToolTipText(validatorError);
			m_plugInName_Field = m_gui.addTextField(comp2, "Plugin Name: ", getPolicy().getSpiName().toString(), 3, 1, 1, 3, BMUI.font_arial8_bold);
		} else {
			// Saved policies show their name read-only, so renaming is possible only before the
			// first save.
			m_gui.addTextReadOnlyNoBorder(comp2, "Policy Name: ", polName, 1, 1, 2, 1, BMUI.font_arial8_bold);
			m_plugInName_Field = m_gui.addTextField(comp2, "Plugin Name: ", getPolicy().getSpiName().toString(), 1, 1, 1, 10, BMUI.font_arial8_bold);
		}
		
		//Activate If
		final Composite comp3=new Composite(sectionClient, SWT.NONE);
		gl=new GridLayout(2,false);
		gl.horizontalSpacing=0;
		gl.verticalSpacing=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		comp3.setLayout(gl);
		comp3.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,la.numColumns,1));
		final Group activation_grp=new Group(comp3, SWT.SHADOW_IN);
		activation_grp.setText("Activate If");
		gl=new GridLayout(4,false);
		gl.marginHeight=0;
		gl.marginBottom=4;
		activation_grp.setLayout(gl);
		activation_grp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
		// ------------------------------------
		String varName = getPolicy().getEnabledIfVariable();
		if(varName==null) varName = "";
		m_activateIFVarName_Field = m_gui.addInputFieldSingle(activation_grp, ACTIVATE_IF_VAR, "Global Variable ", varName, 1, 1, 4, SWT.NORMAL, 150, this);
		m_activateIFVarName_Field.setToolTipText("Specify Agent's Global Variable Name\nI.e. CLUSTER_NAME");
		((GridData)m_activateIFVarName_Field.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
		((GridData)m_activateIFVarName_Field.getLayoutData()).grabExcessHorizontalSpace = false;
		// Pressing space in the variable field is suppressed, so the name cannot contain typed
		// spaces.
		m_activateIFVarName_Field.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode==' ') e.doit = false;
			}
		});
		String patternStr = "";
		PatternB patternB = getPolicy().getEnabledIfPattern();
		if(patternB!=null) {
			patternStr = patternB.getOvPattern();
			if(patternStr==null) patternStr = "";
		}
		m_activateIFPattern_Field = m_gui.addStyledText(activation_grp, " matches Pattern ", ACTIVATE_IF_PATTERN, patternStr, 1, 1, 1, SWT.NORMAL, this);
		((GridData)m_activateIFPattern_Field.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData)m_activateIFPattern_Field.getLayoutData()).grabExcessHorizontalSpace = true;
		// The pattern field gets the pattern menu without the Encode entry.
		addContentMenu4PatternField(m_activateIFPattern_Field, false, null);
		// An empty variable name disables the pattern field; otherwise the field is coloured at
		// once by validatePattern.
		if(varName.trim().isEmpty())
			m_gui.enableField(m_activateIFPattern_Field, false);
		else 
			validatePattern(m_activateIFPattern_Field);
					
		m_scheduler_Button = m_gui.addButton(comp3, BUTTON_SCHEDULER, BUTTON_SCHEDULER, true, 35, 20, 5, this);
		((GridData)m_scheduler_Button.getLayoutData()).horizontalIndent=15;
		((GridData)m_scheduler_Button.getLayoutData()).verticalAlignment = SWT.CENTER;
		((GridData)m_scheduler_Button.getLayoutData()).grabExcessVerticalSpace = true;
	}
	
	
	/**
	 * Must be called before setDirty or processReadOnly, because both dereference the save and
	 * undo buttons created here.
	 */
	public void createLowButtons(Composite compositeInCtab) {	
		// Separator line
		Composite compLine = new Composite(compositeInCtab,SWT.NONE);
		GridLayout gridLayout = new GridLayout(1,false);
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=0;
		compLine.setLayout(gridLayout);
		compLine.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		
		// Buttons
		Composite compBtn = new Composite(compositeInCtab,SWT.NONE);
		gridLayout = new GridLayout(2,true);
		gridLayout.marginHeight=0;
		gridLayout.marginBottom=0;
		compBtn.setLayout(gridLayout);
		compBtn.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		m_save_Button = m_gui.addButton(compBtn, BUTTON_SAVE, "&Save Policy", false, 90, 30, SWT.NORMAL, this);
		m_save_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		m_undo_Button = m_gui.addButton(compBtn, BUTTON_UNDO, "&Undo Changes", false, 90, 30, SWT.NORMAL, this);
		m_undo_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
	}
		
	/**
	 * Returns false to block a save, and it changes the policy before the save. A new policy fails
	 * if its name already exists in the tree as a submitted entry. A missing target folder is not
	 * a failure but falls back to "/root/Policies". A saved policy has its version advanced, and
	 * PostProcess restores the old version if the save fails.
	 */
	public boolean checkPolicyVersion(String policyType) {
		boolean isOk = true;
		PolicyManager pm = PolicyManager.getInstance();
		GroupTreeObject root = pm.getPolicyTree();
		PolicyFactory pf = new PolicyFactory();
		
		if(isNew()) {
			GroupTreeObjectLast gtol = root.findElement(getPolicy().getName(), policyType);
			// Only unsubmitted entries may share the name, because they are the temporary entries
			// of new tabs like this one.
			if(gtol!=null && !(gtol instanceof GroupTreeObjectUnsubmitted) ){
				isOk = false;
				new ShowMessageBox("Save Policy", "Policy Name already exists. Please enter a different name!", SWT.ICON_ERROR);
			}
			GroupTreeObject target_gto =  root.searchPath(m_treePath, BMUI.type_folder);
			if(target_gto==null) {
				m_treePath = "/root/Policies";
			}
		} else {
			//check next version
			if(m_saveWithNewerVersion_check != null && !m_saveWithNewerVersion_check.isDisposed() && m_saveWithNewerVersion_check.isVisible() && m_saveWithNewerVersion_check.getSelection()) {
				File fileP = Repository.getInstance().fetchFile(getPolicy().getName(),policyType+".xml");
				if(fileP!=null) {
					try {
						Policy verP = pf.initPolicy(fileP);
						getPolicy().setVersion(PolicyFactory.getNextVersion(verP.getVersion()));
					} catch(Throwable e) {
						isOk = false;
					}
				} else {
					isOk = false;
					new ShowMessageBox("Error saving Policy" , "Error saving the Policy "+getPolicy().getName(), SWT.ICON_ERROR);
				}
			}
			else {
				// Without the checkbox the policy's own version is advanced.
				getPolicy().setVersion(PolicyFactory.getNextVersion(getPolicy().getVersion()));
			}
		}
		return isOk;
	}
	
	/**
	 * Implementations rebuild the tab content; callers dispose the old control first.
	 */
	public abstract void internalRestore(String selectedCondUUID);
	public abstract K getPolicy();
	public abstract String getPolicyType();
	
	/**
	 * Hands the finished command to a UIJob so that all widget work in PostProcess runs in the UI
	 * thread.
	 */
	@Override
	public void postProcess(ServerClient sc) {
		PostProcess pr = new PostProcess(this, sc);
		UIJobManager.getInstance().schedule(pr);
	}
	
	/**
	 * Non-static inner class, so unqualified calls such as internalRestore, isNew and setDirty act
	 * on the enclosing tab, which postProcess also passes in as m_tabObj.
	 */
	public class PostProcess extends UIJob {
		AbstractPolicyTab<K> m_tabObj = null;
		ServerClient m_sc = null;
		public PostProcess(AbstractPolicyTab<K> tab, ServerClient sc) {
			super(null);
			m_tabObj = tab;
			m_sc = sc;
		}
		
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// Refresh the tab content (dispose and rebuild) after the server command has finished
			try{
				// A history result disposes the current control and rebuilds, and the rebuild
				// refetches the versions for the dropdown.
				if(m_sc instanceof ScGetHistoryVersions) {
					if(m_tabObj.getControl()!=null)	m_tabObj.getControl().dispose();
					internalRestore(m_selectedCondUUID);
				} else if(m_sc instanceof ScUpdatePolicy) {
					ScUpdatePolicy sc = (ScUpdatePolicy)m_sc;
					if(sc.isSuccess()) {
						// Captured before setNew(false) so the later branches still know this was
						// the first save.
						boolean wasNew = isNew();
						RTLogger.print(4, "Policy has been saved: " + sc.getFileName());
						if(wasNew) {
							setNew(false);
							try {
								// isDirty is cleared directly rather than through setDirty. The
								// tab under the temporary name is then closed and its unsubmitted
								// tree entry removed, with failures ignored.
								isDirty = false;
								PolicyView.closeTab(m_pNameUnsubmitted_orig);
								PolicyManager.getInstance().removeUnsubmitted(m_pNameUnsubmitted_orig, getPolicyType());
							} catch(Throwable e) {}
						}
						// The command's CLOSE_DATA flag chooses between disposing this tab and
						// keeping it open in a clean state.
						boolean closeTab = (Boolean) sc.getData(CLOSE_DATA);
						if(closeTab) {
							if(!m_tabObj.isDisposed())
								m_tabObj.dispose();
						}
						else {
							setDirty(false);
							// After a first save the policy is displayed under its final name, the
							// repository's policies are refetched and the tree selection moved to
							// it. After a later save the conflict flag is cleared and an
							// asynchronous history fetch is started, whose result comes back here
							// and rebuilds the tab.
							if(wasNew) {
								try{ PolicyView.displayPolicy(getPolicy().getName(), getPolicyType(), m_treePath, null);	}
								catch (RuntimeException e) {	}
								Repository.getInstance().fetchPolicies(true);
								PolicyTreeProvider.getInstance().setTreeSelection(getPolicy().getName(), getPolicyType());
							} else {
								setData(HAS_VERSION_CONFLICT, false);
								ScGetHistoryVersions scn = new ScGetHistoryVersions(Repository.getInstance(), getPolicy().getName(), BMUI.type_mon);
								scn.addCmdPostProcess(m_tabObj);
								scn.start();
							}
						}
					} else {
						//restore to the last valid version
						try{ 
							// A failure message containing "Version" is treated as a version
							// conflict, so the rebuilt header shows the conflict row and checkbox;
							// any other failure opens an error dialog.
							if(sc.getResultObject().contains("Version"))
								setData(HAS_VERSION_CONFLICT, true);
							else
								MessageDialog.openError(m_tabObj.getControl().getShell(), "Error saving Policy", sc.getResultObject());
						} catch(Throwable e) {}
						// Undoes the version advance from checkPolicyVersion, then rebuilds the
						// tab from the rolled-back policy.
						String oldPolicyVersion = (String) sc.getData(OLDVERSION_DATA);
						getPolicy().setVersion(oldPolicyVersion);
						try{ if(m_tabObj.getControl()!=null) m_tabObj.getControl().dispose(); }
						catch(Throwable e) {}
						internalRestore(m_selectedCondUUID);
					}
				}
			} catch(Throwable ex) {
				RTLogger.print(5, "Error processing server command result", ex);
			}

			// Always reports OK; exceptions are logged.
			return Status.OK_STATUS;
		}
	}

// Helpers

	// Adds the context menu (encoding, pattern validation, default patterns) to a pattern field
	public static void addContentMenu4PatternField(final Widget field, final boolean activateEncoding, final Shell shell) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		if(field instanceof Text) {
			Menu menu = menuMgr.createContextMenu((Text)field);
			((Text)field).setMenu(menu);
		} else if(field instanceof StyledText) {
			Menu menu = menuMgr.createContextMenu((StyledText)field);
			((StyledText)field).setMenu(menu);
		} 
		PolicyView.getInstance().getSite().registerContextMenu(menuMgr, null);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager){
				try {
					// Encode cuts the selection, which also places it on the clipboard, and
					// inserts the Cryptor.encrypt result wrapped in a fixed marker in its place.
					if(activateEncoding){
						manager.add(new Action(){
							public String getText(){
								return "Encode";
							}
							public void run(){
								String sel = "";
								if(field instanceof Text) {
									Text text = ((Text)field);
									sel = text.getSelectionText();
									String enc = Cryptor.encrypt(sel);
									enc = "<$BOOMMON_ONINIT($$"+enc+")>";
									text.cut();
									text.insert(enc);
								}  else if(field instanceof StyledText) {
									StyledText styledText = ((StyledText)field);
									sel = styledText.getSelectionText();
									String enc = Cryptor.encrypt(sel);
									enc = "<$BOOMMON_ONINIT($$"+enc+")>";
									styledText.cut();
									styledText.insert(enc);
								} 
							}
						});
					}
					manager.add(new Action(){
						public String getText(){
							return "Pattern Validation";
						}
						public ImageDescriptor getImageDescriptor() {
							return BMUI.IMAGE_DESCRIPTOR_ACCEPT_GREEN;
						}
						// Validation uses the whole field text, not the selection, and opens a
						// dialog in Java regex mode.
						public void run(){
							String sel = "";
							if(field instanceof Text) {
								sel = ((Text)field).getText();
							}  else if(field instanceof StyledText) {
								sel = ((StyledText)field).getText();
							}
							PVDialog pvd = new PVDialog(sel, shell, PatternValidator.JAVA);
							pvd.open();
						}
					});
					manager.add(new Separator());
					// Five default-content entries numbered 1 to 5, with a separator before the
					// fifth and after it.
					manager.add(new AddDefaultContentMenuAction(field, 1, true));
					manager.add(new AddDefaultContentMenuAction(field, 2, true));
					manager.add(new AddDefaultContentMenuAction(field, 3, true));
					manager.add(new AddDefaultContentMenuAction(field, 4, true));
					manager.add(new Separator());
					manager.add(new AddDefaultContentMenuAction(field, 5, true));
					manager.add(new Separator());
				} catch(RuntimeException e) {
					RTLogger.print(5, "Error creating context menu", e);
				}
			}
		});
	}
	
	/**
	 * Just markiert den Pattern Ausdruck
	 * @param styledText
	 * @return
	 */
	public static boolean validatePattern(StyledText styledText) {
		String pattern = styledText.getText().trim();
		boolean isValid = false;
		if(pattern== null) pattern ="";
		int length = pattern.length();
		boolean isValidated=false;
		try {
			Pattern.compile(pattern, Pattern.DOTALL);
			isValidated = true;
		} catch (PatternSyntaxException e) {}
				
		if(length>0 && isValidated){
			isValid = true;
			styledText.setBackground(BMUI.color_light_green);
			StyleRange range = new StyleRange();
			range.foreground = BMUI.color_black;
			range.start = 0;
			range.length = styledText.getText().length();
			styledText.setStyleRange(range);
			RTLogger.print(5, System.currentTimeMillis()+" = start processing styled text");
			boolean started = false;
			int start = -1;
			int brackets = 0;
			// Positions are counted in the trimmed pattern, and offset maps them back to the full
			// text. For "  a(b)c" the trimmed text is "a(b)c", the group starts at 1 and the
			// offset is 2, giving a range that starts at 3 with length 3.
			int offset = styledText.getText().indexOf(pattern);
			for (int i=0; i<pattern.length(); i++) {
				if(pattern.charAt(i)=='(') {
					// An escaped "\(" or a non-capturing "(?:" does not open a group. Inside an
					// open group, a non-escaped "(?:" still raises the count so that its ")" stays
					// balanced.
					if( (i>0 && pattern.charAt(i-1)=='\\') ||
						(i+2<pattern.length() && pattern.charAt(i+1)=='?' && pattern.charAt(i+2)==':' )
					) {
						//nix, escaped or non-capturing group
						if(started && pattern.charAt(i-1)!='\\') brackets++;
					} else {
						if(!started) {
							started = true;
							start = i;
						}
						// Nested groups only raise the count. "(a(b))" goes 1, 2, 1, 0 and yields
						// a single range of length 6 covering the whole outer group.
						brackets++;
					}
				} else if(started && pattern.charAt(i)==')' && pattern.charAt(i-1)!='\\') {
					brackets--;
				}
				if(started && brackets==0) {
					StyleRange range1 = new StyleRange();
					range1.foreground = BMUI.color_lightblue;
					range1.start = start + offset;
					range1.length = i+1-start;
					styledText.setStyleRange(range1);
					started=false;
				}
			}

		} else {
			isValid=false;
			styledText.setBackground(BMUI.color_light_red);
			StyleRange range = new StyleRange();
			range.foreground = BMUI.color_black;
			range.start = 0;
			range.length = styledText.getText().length();
			styledText.setStyleRange(range);	
		}
		return isValid;	
	}
	
	/**
	 * Just validiert den Pattern String
	 * @param pattern
	 * @return
	 */
	public static boolean validatePattern(String pattern) {
		boolean isValid = false;
		if(pattern== null) pattern ="";
		int length = pattern.length();
		boolean isValidated=false;
		try {
			Pattern.compile(pattern, Pattern.DOTALL);
			isValidated = true;
		} catch (PatternSyntaxException e) {}
		
		if(length>0 && isValidated) isValid =  true;
		else isValid=false;
		return isValid;	
	}
	
	
	/**
	 * Returns the temporary name remembered for a new tab, or null for a tab opened on a saved
	 * policy.
	 */
	public String getPolicyNameUnsubmitted() {
		return m_pNameUnsubmitted_orig;
	}
	
}

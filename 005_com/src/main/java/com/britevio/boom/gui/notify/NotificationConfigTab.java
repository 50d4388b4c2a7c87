/*
 * Builds the "Configuration" tab for notification services. A sortable table of NovelConfig items
 * sits on the left of a horizontal sash, and an editable detail form on the right is rebuilt for
 * each item's type (MAIL, SMS or EXEC). Table selection changes drive createDetailArea. Text and
 * checkbox edits go through modifyText and widgetSelected, which recolour invalid fields and call
 * setDirty; setDirty then uses readyToSave to enable or disable Save, Undo and Test. Save and test
 * copy the form into a NovelConfig through the update*_CfgItem methods and pass it to
 * ServerCfgMgr. Inner Action classes carry refresh, add, duplicate, delete, start, stop, save and
 * undo, and both the bottom buttons and the context menu use them.
 */
package com.britevio.boom.gui.notify;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.InputValidator;
import com.britevio.boom.gui.views.Proposals;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardConditions;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.notify.NovelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;

public class NotificationConfigTab extends CTabItem implements SelectionListener, ISelectionChangedListener, IDoubleClickListener, ModifyListener, Listener {

	/**
	 * Properties key that updateEmail_CfgItem writes as "true" or "false" and createEmailDetails
	 * reads back, treating a missing entry as "true".
	 */
	public static final String MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
	
	/**
	 * Serves both as the checkbox label and as its data key, which widgetSelected matches so that
	 * toggling the box marks the form dirty.
	 */
	private static final String STARTTLS_BTN_NAME = "STARTTLS";
	
	/**
	 * Label texts shared by the MAIL, SMS and EXEC forms for the four numeric settings.
	 */
	public final static String QUEUE_SIZE_LABEL = "Queue Size:";
	
	public final static String EXPIRED_FILE_SIZE_LABEL = "Expired File Size (MB):  ";
	
	public final static String RETRY_INTERVAL_LABEL = "Retry Interval (sec):";
	
	public final static String EXPIRE_INTERVAL_LABEL = "Expire Interval (sec):";
	
	/**
	 * Static handle to the most recently constructed tab. getInstance returns it, and the context
	 * menu, the inner actions and clearDetailArea reach the tab through it.
	 */
	private static NotificationConfigTab m_notificationTab = null;
	
	//the folder in which this tab is located
	private CTabFolder m_folder = null;
	
	//the sash which contains the table of configs and the detail area
	private SashForm m_sash = null;
	
	//a globale instance to create gui elements
	private GUIDisplayElements m_gui = null;
	
	//indicates if this instance is  onInit
	private boolean m_oninit = true;
	
	//indicates if a new ConfigItem is active
	private boolean m_isNew = false;
	
	//indicates if the current ConfigItem is dirty
	private boolean m_isDirty = false;
	
	//the current active configItem
	private NovelConfig m_current_ConfigItem = null;
	
	//the default background color
	private Color m_defaultColor = null;
	
	//the composite which contains the table and its buttons
	private Composite m_compTable = null;
	//the table which contains the list of ConfigItems
	private Table m_table = null;
	//the tableviewer which is needed for sorting
	private TableViewer m_tableViewer = null;
	//the table provider
	private NotificationConfigTableProvider m_tableProvider = null;
	/**
	 * Toolbar buttons under the table, built once in createTable; checkTableButtons and
	 * setReadOnly switch them on and off according to the selection and the user's rights.
	 */
	private Button m_refresh_btn = null;
	private Button m_add_btn = null;
	private Button m_dup_btn = null;
	private Button m_del_btn = null;
	private Button m_start_btn = null;
	private Button m_stop_btn = null;
	
	//the scrollable composite. needed for detailed area
	private ScrolledComposite m_sc = null;
	//needed for detailed area
	private Composite m_comp_in_sc = null;
	/**
	 * Static, so one detail folder is shared by every instance. createDetailArea rebuilds it
	 * whenever it is null or disposed, for example after clearDetailArea has disposed the children
	 * of the inner composite.
	 */
	private static CTabFolder m_detailFolder = null;
	/**
	 * The single tab inside the detail folder. Its text shows the item name, with a "* " prefix
	 * while there are unsaved edits; its image shows the item type.
	 */
	private CTabItem m_detailTab = null;
	/**
	 * Parent of the type-specific form. createDetailArea disposes its children and refills them on
	 * each switch, so the folder and the tab are reused.
	 */
	private Composite m_mainComp = null;
	
	/**
	 * Holds either an editable input or a read-only label. Both come from the GUI helper as Text,
	 * so readyToSave and save read the name the same way.
	 */
	private Text m_name_field = null;
	private Text m_desc_field = null;
	private Text m_expire_interval_field = null;
	private Text m_retry_interval_field = null;
	private Text m_queue_size_field = null;
	private Text m_expire_fileSize_field = null;
	
	/**
	 * Fields of the MAIL and SMS forms. After a rebuild for another type they may still point at
	 * disposed widgets, which is why readyToSave checks isDisposed before reading them.
	 */
	private Text m_from_field = null;
	private Text m_to_field = null;
	private Text m_message_field = null;
	private Text m_mail_subject_field = null;
	private Text m_mail_smtp_host_field = null;
	private Text m_mail_smtp_port_field = null;
	private Button m_mail_auth_chk = null;
	private Text m_mail_smtp_user_field = null;
	private Text m_mail_smtp_pwd_field = null;
	
	/**
	 * Fields of the EXEC form. The call text is stored as the config's message, and the replace
	 * string is stored as typed.
	 */
	private Text m_exec_call_field = null;
	private Text m_newLineReplaceStr_field = null;
	
	
	/**
	 * Recreated by createButtons for every form. Cancel is created only for new items, while Undo
	 * and Test are created only for items that already exist.
	 */
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_cancel_btn = null;
	private Button m_test_btn = null;
	private Button m_startTLS_btn = null;
	
	
	/**
	 * Data keys attached to widgets. modifyText and widgetSelected compare each widget's data
	 * against these with equals to decide what an event means. VIEWER_TYPE with CONFIG_TABLE tags
	 * the viewer, and TABLE_VIEWER stores the viewer on the table so that sortListener can find
	 * it.
	 */
	public static String VIEWER_TYPE = "VIEWER_TYPE";
	public static String CONFIG_TABLE = "CONFIG_TABLE";
	public static String TABLE_VIEWER = "TABLE_VIEWER";
	public static String NAME = "NAME";
	public static String DESCRIPTION = "DESCRIPTION";
	public static String EXPIRE_INTERVAL = "EXPIRE_INTERVAL";
	public static String RETRY_INTERVAL = "RETRY_INTERVAL";
	public static String EXPIRED_FILE_SIZE = "EXPIRED_FILE_SIZE";
	public static String QUEUE_SIZE = "QUEUE_SIZE";
	public static String FROM = "FROM";
	public static String TO = "TO";
	public static String SUBJECT = "SUBJECT";
	public static String MESSAGE = "MESSAGE";
	public static String MAIL_SMTP_HOST = "MAIL_SMTP_HOST";
	public static String MAIL_SMTP_PORT = "MAIL_SMTP_PORT";
	public static String MAIL_SMTP_AUTH = "MAIL_SMTP_AUTH";
	public static String MAIL_SMTP_USER = "MAIL_SMTP_USER";
	public static String MAIL_SMTP_PWD = "MAIL_SMTP_PWD";
	public static String EXEC_CALL = "EXEC_CALL";
	public static String NEWLINE_REPLACE_STR = "NEWLINE_REPLACE_STR";
	public static String REFRESH_BTN = "REFRESH";
	public static String ADD_BTN = "ADD";
	public static String DUPLICATE_BTN = "DUPLICATE";
	public static String DEL_BTN = "DEL";
	public static String START_BTN = "START";
	public static String STOP_BTN = "STOP";
	public static String SAVE_BTN = "SAVE";
	public static String UNDO_BTN = "UNDO";
	public static String CANCEL_BTN = "CANCEL";
	public static String TEST_BTN = "TEST";
	
	
	
	
	
	/**
	 * creates the configuration tab
	 * 
	 * @param parent
	 */
	public NotificationConfigTab(CTabFolder parent) {
		// The third argument is the insert index, so SWT.NONE (zero) places this tab first in the
		// folder.
		super(parent, SWT.NONE, SWT.NONE);
		// Assigned before the UI is built, because building can reach clearDetailArea, which calls
		// removeTableSelection through this static reference.
		m_notificationTab = this;
		m_folder = parent;
		this.setText("Configuration");
		createMainArea();
		// From here on createDetailArea reuses the existing scrolled composite instead of always
		// creating a new one.
		m_oninit = false;
	}
	
	/**
	 * Returns null until the first tab is constructed; after that it returns the latest one.
	 */
	public static NotificationConfigTab getInstance() {
		return m_notificationTab;
	}
	
	/**
	 * creates the main area
	 */
	public void createMainArea() {
		// GUI helper used for every field and button of this tab. Its enableField calls are the
		// only way the tab toggles widgets.
		m_gui = new GUIDisplayElements();
		this.setNew(false);
		
		// The sash is created in the folder rather than in this item; setControl attaches it as
		// this tab's content further down.
		m_sash = new SashForm(m_folder, SWT.HORIZONTAL);
		m_sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createTable();
		// With no rows, createDetailArea(null, null) only builds the empty scrolled container and
		// returns early, leaving the right side blank. Otherwise the first row is selected and its
		// form is built.
		if (m_table.getItemCount() == 0) {
			createDetailArea(null, null);
		} else {
			setTableSelection(0);
			
		}
		
		// Splits the sash evenly between the table and the detail area.
		m_sash.setWeights(new int[] {50, 50});
		this.setControl(m_sash);
		
		// Users whose notification right is below OWNER get a view-only tab. reloadTable and
		// checkTableButtons repeat this check, because forms rebuilt later would otherwise come
		// back enabled.
		if (Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) < UserRight.OWNER) {
			setReadOnly();
		}
	}
	
	/**
	 * creates the table which contains the list of ConfigItems
	 */
	public void createTable() {
		m_compTable = new Composite(m_sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compTable.setLayout(gl);
		m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Single-row selection, full-row highlight and virtual items, with scrollbars in both
		// directions.
		m_table = new Table(m_compTable, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		m_table.setLayout(gl);
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Six columns, each with sortListener. The header text is what the provider receives as
		// the sort key, so renaming a column also changes how it sorts.
		TableColumn col0 = new TableColumn(m_table, SWT.LEFT);
		col0.setText("Type");
		col0.setWidth(24);
		col0.addListener(SWT.Selection, sortListener);
		TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(150);
		col1.addListener(SWT.Selection, sortListener);
		TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
		col2.setText("Description");
		col2.setWidth(190);
		col2.addListener(SWT.Selection, sortListener);
		TableColumn col3 = new TableColumn(m_table, SWT.LEFT);
		col3.setText("isStarted");
		col3.setWidth(65);
		col3.addListener(SWT.Selection, sortListener);
		TableColumn col4 = new TableColumn(m_table, SWT.LEFT);
		col4.setText("Queue Size");
		col4.setWidth(50);
		col4.addListener(SWT.Selection, sortListener);
		TableColumn col5 = new TableColumn(m_table, SWT.LEFT);
		col5.setText("Failed");
		col5.setWidth(50);
		col5.addListener(SWT.Selection, sortListener);

		
		// The provider serves as content provider, sorter and label source at once. The initial
		// key "Name" with SWT.UP matches the Name column header, and the input is whatever
		// getElements(null) returns at this moment.
		m_tableViewer = new TableViewer(m_table);
		// selectionChanged only reacts to viewers carrying this tag.
		m_tableViewer.setData(VIEWER_TYPE, CONFIG_TABLE);
		m_tableProvider = new NotificationConfigTableProvider("Name", SWT.UP);
		m_tableViewer.setContentProvider(m_tableProvider);
		m_tableViewer.setLabelProvider(m_tableProvider.labelProvider);
		m_tableViewer.setInput(m_tableProvider.getElements(null));
		m_tableViewer.setSorter(m_tableProvider);
		m_tableViewer.addSelectionChangedListener(this);
		// Lets sortListener get from a clicked column, through its table, back to this viewer.
		m_table.setData(TABLE_VIEWER, m_tableViewer);
		// The tab also listens to raw table selection; widgetSelected receives these events as
		// well as button clicks.
		m_table.addSelectionListener(this);
		
		createCM_Table();
		
		//bottom button composite
		ScrolledComposite sc = new ScrolledComposite(m_compTable, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setAlwaysShowScrollBars(false);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		sc.setLayout(gl);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Composite compBtn = new Composite(sc, SWT.NONE);
		// Seven cells: Refresh, Start and Stop on the left, a filler, then Add, Duplicate and
		// Delete aligned right.
		gl = new GridLayout(7, false);
		gl.marginWidth = 0;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		// Each button's data key (here REFRESH_BTN) is what widgetSelected dispatches on, and the
		// tab itself is the selection listener.
		m_refresh_btn = m_gui.addButton(compBtn, REFRESH_BTN, "Refresh", true, 0, 0, 0, 0, this);
		((GridData)m_refresh_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_refresh_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH);
		m_start_btn = m_gui.addButton(compBtn, START_BTN, " Start ", true, 60, 10, 0, 0, this);
		((GridData)m_start_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_start_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_start_btn.setImage(BMUI.IMAGE_START_16x16);
		m_stop_btn = m_gui.addButton(compBtn, STOP_BTN, " Stop ", true, 60, 10, 0, 0, this);
		((GridData)m_stop_btn.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_stop_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_stop_btn.setImage(BMUI.IMAGE_STOP_16x16);
		// The empty label grabs the spare horizontal space and so pushes the last three buttons to
		// the right edge.
		Label filler = m_gui.addTextField(compBtn, null, "", 1, 1, 0, 0, null);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_add_btn = m_gui.addButton(compBtn, ADD_BTN, " Add ", true, 60, 10, 0, 0, this);
		((GridData)m_add_btn.getLayoutData()).horizontalAlignment = SWT.RIGHT;
		((GridData)m_add_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_add_btn.setImage(sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
		m_dup_btn = m_gui.addButton(compBtn, DUPLICATE_BTN, " Duplicate ", true, 60, 10, 0, 0, this);
		((GridData)m_dup_btn.getLayoutData()).horizontalAlignment = SWT.RIGHT;
		((GridData)m_dup_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_dup_btn.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		m_del_btn = m_gui.addButton(compBtn, DEL_BTN, " Delete ", true, 60, 10, 0, 0, this);
		((GridData)m_del_btn.getLayoutData()).horizontalAlignment = SWT.RIGHT;
		((GridData)m_del_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		m_del_btn.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		
		sc.setContent(compBtn);
		// Sets the scrolling threshold to the preferred size of the button row, so scrollbars
		// appear only when the row no longer fits.
		sc.setMinSize(compBtn.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));		
	}
	
	/**
	 * creates a context menu for the table
	 */
	public void createCM_Table() {
		// The manager is registered with the view's site so that workbench contributions can join
		// this menu. The view must therefore already exist when the table is built.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
		m_tableViewer.getControl().setMenu(menu);
		
		IWorkbenchPartSite site = NotificationView.getInstance().getSite();
		site.registerContextMenu(menuMgr, m_tableViewer);
		// Once this is true the menu is emptied before every display, and the listener below
		// refills it.
		menuMgr.setRemoveAllWhenShown(true);
		
		// Add listener to repopulate the menu each time
		// it is shown to reflect changes in the model.
		menuMgr.addMenuListener(new IMenuListener() {
			// A new set of actions is built each time the menu opens, bound to the current
			// selection. Each action decides in its constructor whether it is enabled, based on
			// the selection, dirty state and rights.
			public void menuAboutToShow(IMenuManager manager) {
				// Any runtime failure while filling the menu is swallowed, so the menu shows
				// whatever entries were added before the failure.
				try {
					StructuredSelection ssel = (StructuredSelection)m_tableViewer.getSelection(); 
					manager.add(new RefreshTableAction(m_notificationTab));
					manager.add(new Separator());
					manager.add(new StartAction(ssel, m_notificationTab)); 
					manager.add(new StopAction(ssel, m_notificationTab));
					manager.add(new Separator());
					ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
					MenuManager subMenu = new MenuManager("Add Notification", sharedImages.getImageDescriptor(ISharedImages.IMG_OBJ_ADD), null);
					manager.add(subMenu);
					// Only MAIL and EXEC are offered for new items, here and in AddDialog.
					subMenu.add(new AddNewConfigItemAction(NovelConfig.NovelCgfType.MAIL, m_notificationTab));
					subMenu.add(new AddNewConfigItemAction(NovelConfig.NovelCgfType.EXEC, m_notificationTab));
					manager.add(new DuplicateConfigAction(ssel, m_notificationTab));
					manager.add(new DeleteConfigItemAction(ssel, m_notificationTab));
				} catch (RuntimeException e) {
					//ignore
				}
			}
		});
	}
	
	/**
	 * creates the detail area
	 * 
	 * @param cfgItm
	 */
	public void createDetailArea(String cfgType, NovelConfig cfgItm) {
		// Records the item first, even when it is null. getCurrentConfigType and every later read
		// of the form's item depend on this field.
		m_current_ConfigItem = cfgItm;
		// The scroll container is built on the first call and whenever it or its inner composite
		// has been disposed. Otherwise the previous form's widgets are disposed in place and Save
		// and Undo are switched off until setDirty re-evaluates them.
		if (m_oninit || m_sc == null || m_sc.isDisposed() ||
				m_comp_in_sc == null || m_comp_in_sc.isDisposed()) {
			m_sc = new ScrolledComposite(m_sash, SWT.H_SCROLL | SWT.V_SCROLL);
			m_sc.setAlwaysShowScrollBars(false);
			m_sc.setExpandHorizontal(true);
			m_sc.setExpandVertical(true);
			m_sc.setLayout(new GridLayout(1, false));
			m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Scales the wheel step with the event's count; a count of 3 sets the vertical
			// increment to 12.
			m_sc.addListener (SWT.MouseWheel, new Listener () {
				public void handleEvent (Event event) {
					ScrolledComposite sc = (ScrolledComposite) event.widget;
					sc.getVerticalBar ().setIncrement (event.count * 4);
				}
			});
			
			m_comp_in_sc = new Composite(m_sc, SWT.NONE);
			m_comp_in_sc.setLayout(new GridLayout(1, false));
			m_comp_in_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else if (m_mainComp != null && !m_mainComp.isDisposed()) {
			// Disposing only the form's children keeps the folder and its tab, so the following
			// build fills the same composite.
			Control[] controls = m_mainComp.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control child = controls[i];
				child.dispose();
			}
			m_gui.enableField(m_save_btn, false);
			m_gui.enableField(m_undo_btn, false);
		}

		// With no item and no type, the method stops here and leaves the area empty. With no item
		// but a type, it opens a blank form in new-item mode. With an item but no type, it takes
		// the type from the item.
		if (m_current_ConfigItem == null) {
			if (cfgType == null) {
				return;
			}
			this.setNew(true);
		} else if (cfgType == null) {
			cfgType = this.getCurrentConfigType().getText();
		}
		
		// Built again only when missing or disposed, which happens on the first form inside a new
		// inner composite or after clearDetailArea.
		if (m_detailFolder == null || m_detailFolder.isDisposed()) {
			m_detailFolder = new CTabFolder(m_comp_in_sc, SWT.H_SCROLL | SWT.V_SCROLL);
			m_detailFolder.setSimple(false);
			m_detailFolder.setBorderVisible(false);
			m_detailFolder.setBackground(BMUI.color_unknown);
			m_detailFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			int style = SWT.NONE;
			m_detailTab = new CTabItem(m_detailFolder, style);
			m_mainComp = new Composite(m_detailFolder, SWT.NONE);
			m_mainComp.setLayout(new GridLayout(1, false));
			m_mainComp.setLayoutData(new GridData());
			m_detailTab.setControl(m_mainComp);
			m_detailFolder.setSelection(m_detailTab);
			
			
			// Sets the container's content and minimum size right after the folder is created;
			// this is repeated after the form is filled below.
			m_sc.setContent(m_comp_in_sc);
			m_sc.setMinSize(m_comp_in_sc.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		}

		
		// Chooses the form by comparing type texts. A type that matches none of the three builds
		// no fields and no buttons.
		if (cfgType.equals(NovelConfig.NovelCgfType.SMS.getText())) {
			m_detailTab.setImage(BMUI.IMAGE_SMS_16x16);
			createSMSDetails(m_mainComp, m_current_ConfigItem);
			createButtons(m_mainComp, NovelConfig.NovelCgfType.SMS.getText());
		} else if (cfgType.equals(NovelConfig.NovelCgfType.MAIL.getText())) {
			m_detailTab.setImage(BMUI.IMAGE_EMAIL_16x16);
			createEmailDetails(m_mainComp, m_current_ConfigItem);
			createButtons(m_mainComp, NovelConfig.NovelCgfType.MAIL.getText());
		} else if (cfgType.equals(NovelConfig.NovelCgfType.EXEC.getText())) {
			m_detailTab.setImage(BMUI.IMAGE_EXEC_16x16);
			createExecDetails(m_mainComp, m_current_ConfigItem);
			createButtons(m_mainComp, NovelConfig.NovelCgfType.EXEC.getText());
		}
		// The description field's fresh background becomes the "normal" colour that modifyText
		// restores once a field becomes valid again.
		if (m_desc_field != null && !m_desc_field.isDisposed()) {
			m_defaultColor = m_desc_field.getBackground();
		}
		
		// Lays out the changed form and recomputes the minimum size, so the scrollbars follow the
		// new content's height.
		m_comp_in_sc.layout(true);
		m_mainComp.layout(true);
		
		m_sc.setContent(m_comp_in_sc);
		m_sc.setMinSize(m_comp_in_sc.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}
	
	/**
	 * create the email details
	 * 
	 * @param parent
	 * @param cfgItm
	 */
	public void createEmailDetails(Composite parent, NovelConfig cfgItm) {
		// The two-column grid lets the header sit in one cell while each group spans both columns.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 8;
		gl.marginWidth = 8;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// A throwaway config built from the default properties supplies the numeric defaults shown
		// when no item is given; its "temp" id is never displayed.
		Properties default_props = NovelUtils.getDefaultProperties();
		NovelConfig nc = new NovelConfig(default_props, NovelConfig.NovelCgfType.MAIL, "temp");
		
		String header = "E-MAIL";
		String name = "";
		String desc = "";
		String expire_interval = nc.getExpireIntervalSeconds()+"";
		String retry_interval = nc.getRetryIntervalSeconds()+"";
		String expired_files_size = nc.getMaxExpiredFileSize()+"";
		String queue_size = nc.getMaxQueueSize()+"";
		String mail_from = "";
		String mail_to = "";
		String subject = "";
		String message = "";
		String smtp_host = "";
		String smtp_port = "";
		boolean use_auth = false;
		String smtp_user = "";
		String smtp_pwd = "";
		boolean startTLS = true; 
		// Values are read from the item, and SMTP settings come from its Properties. A blank port
		// becomes "25". Boolean.valueOf turns only "true" (ignoring case) into true, so a missing
		// auth entry means no authentication, while STARTTLS falls back to "true".
		if (cfgItm != null) {
			name = cfgItm.getId();
			desc = cfgItm.getDescription();
			expire_interval = cfgItm.getExpireIntervalSeconds()+"";
			retry_interval = cfgItm.getRetryIntervalSeconds()+"";
			expired_files_size = cfgItm.getMaxExpiredFileSize()+"";
			queue_size = cfgItm.getMaxQueueSize()+"";
			mail_from = cfgItm.getFrom();
			mail_to = cfgItm.getTo();
			subject = cfgItm.getSubject();
			message = cfgItm.getMessage();
			smtp_host = cfgItm.getProperties().getProperty("mail.smtp.host");
			smtp_port = cfgItm.getProperties().getProperty("mail.smtp.port");
			if (smtp_port == null || smtp_port.length() == 0) {
				smtp_port = "25";
			}
			use_auth = Boolean.valueOf(cfgItm.getProperties().getProperty("mail.smtp.auth"));
			smtp_user = cfgItm.getProperties().getProperty("mail.smtp.user");
			smtp_pwd = cfgItm.getProperties().getProperty("mail.smtp.password");
			startTLS = Boolean.valueOf(cfgItm.getProperties().getProperty(MAIL_SMTP_STARTTLS_ENABLE, "true"));
		} 
		
		// The tab shows the item's id, or nothing when there is no item.
		m_detailTab.setText(name);
		
		//header
		m_gui.addTextReadOnlyNoBorder(parent, null, header, 1, 1, 0, 0, BMUI.font_arial8_bold);
		
		//config
		Group group0 = new Group(parent, SWT.SHADOW_NONE);
		group0.setText("Config Information");
		group0.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(3,false);
		gl.verticalSpacing = 3;
		group0.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group0.setLayoutData(gd);
		// The name can be edited only for new items or names the provider does not know. A saved
		// item shows its id as a read-only label, so it cannot be renamed here.
		if (isNew() || m_tableProvider.getCfgItemByID(name) == null) {
			m_name_field = m_gui.addInputFieldSingle(group0, NAME, "Name: ", name, 2, 1, 1, 0, 80, this);
		} else {
			m_name_field = m_gui.addTextReadOnlyNoBorder(group0, "Name: ", name, 2, 1, 0, 0, BMUI.font_arial8);
		}
		m_desc_field = m_gui.addInputFieldSingle(group0, DESCRIPTION, "Description: ", desc, 2, 1, 1, 0, 80, this);
		m_expire_interval_field = m_gui.addInputFieldSingle(group0, EXPIRE_INTERVAL, EXPIRE_INTERVAL_LABEL, expire_interval, 1, 1, 1, 0, 50, this);
		((GridData)m_expire_interval_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_expire_interval_field.getLayoutData()).grabExcessHorizontalSpace = false;
		// The config group has three columns, so each hint label fills the cell to the right of
		// its numeric field.
		m_gui.addTextField(group0, null, "(default=60sec)", 1, 1, 0, 3, BMUI.font_arial7);
		m_expire_interval_field.setToolTipText("Default Expire Intervall=60sec");
		m_retry_interval_field = m_gui.addInputFieldSingle(group0, RETRY_INTERVAL, RETRY_INTERVAL_LABEL, retry_interval, 1, 1, 1, 0, 50, this);
		((GridData)m_retry_interval_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_retry_interval_field.getLayoutData()).grabExcessHorizontalSpace = false;
		m_gui.addTextField(group0, null, "(default=5sec)", 1, 1, 0, 3, BMUI.font_arial7);
		m_retry_interval_field.setToolTipText("Default Retry Intervall=5sec");
		m_expire_fileSize_field = m_gui.addInputFieldSingle(group0, EXPIRED_FILE_SIZE, EXPIRED_FILE_SIZE_LABEL, expired_files_size, 1, 1, 1, 0, 50, this);
		((GridData)m_expire_fileSize_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_expire_fileSize_field.getLayoutData()).grabExcessHorizontalSpace = false;
		m_gui.addTextField(group0, null, "(default=1024MB)", 1, 1, 0, 3, BMUI.font_arial7);
		m_expire_fileSize_field.setToolTipText("Default Expire File Size=1024MB");
		m_queue_size_field = m_gui.addInputFieldSingle(group0, QUEUE_SIZE, QUEUE_SIZE_LABEL, queue_size, 1, 1, 1, 0, 50, this);
		((GridData)m_queue_size_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_queue_size_field.getLayoutData()).grabExcessHorizontalSpace = false;
		m_gui.addTextField(group0, null, "(default=1000)", 1, 1, 0, 3, BMUI.font_arial7);
		m_queue_size_field.setToolTipText("Default Queue Size=1000");

		//message
		Group group1 = new Group(parent, SWT.SHADOW_NONE);
		group1.setText("Message Information");
		group1.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(2,false);
		gl.verticalSpacing = 3;
		group1.setLayout(gl);
		gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group1.setLayoutData(gd);
		
		m_from_field = m_gui.addInputFieldSingle(group1, FROM, "From:", mail_from, 1, 1, 1, 1, 180, this);
		// Blank addresses start out red; modifyText updates the colour as the user types.
		if (!this.isValidMAILAddress(mail_from)) {
			m_from_field.setBackground(BMUI.color_critical);
		}
		m_to_field = m_gui.addInputFieldSingle(group1, TO, "To:", mail_to, 1, 1, 1, 1, 180, this);
		if (!this.isValidMAILAddress(mail_to)) {
			m_to_field.setBackground(BMUI.color_critical);
		}
		m_mail_subject_field = m_gui.addInputFieldSingle(group1, SUBJECT, "Subject:  ", subject, 1, 1, 1, 1, 80, this);
		m_message_field = m_gui.addInputFieldMultiLineWrap(group1, MESSAGE, null, message, 2, 1, 150, 80, 1, 1,  this);
		
		
		//server
		Group group2 = new Group(parent, SWT.SHADOW_NONE);
		group2.setText("Server Information");
		group2.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(3,false);
		gl.verticalSpacing = 3;
		group2.setLayout(gl);
		gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group2.setLayoutData(gd);
		
		// The host spans two of the three columns; port and its hint take the next row.
		m_mail_smtp_host_field = m_gui.addInputFieldSingle(group2, MAIL_SMTP_HOST, "Outgoing Host (SMTP):  ", smtp_host, 2, 1, 1, 1, 80, this);
		m_mail_smtp_port_field = m_gui.addInputFieldSingle(group2, MAIL_SMTP_PORT, "Port:  ", smtp_port, 1, 1, 1, 1, 30, this);
		m_mail_smtp_port_field.setToolTipText("Default SMTP Port=25");
		((GridData)m_mail_smtp_port_field.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData)m_mail_smtp_port_field.getLayoutData()).grabExcessHorizontalSpace = false;
		m_gui.addTextField(group2, null, "(default=25)", 1, 1, 0, 3, BMUI.font_arial7);

		// Spans the full row, and its selection is the stored STARTTLS flag.
		m_startTLS_btn = m_gui.addCheckbox(group2, STARTTLS_BTN_NAME,STARTTLS_BTN_NAME, true, 3, 1, 3, this);
		m_startTLS_btn.setSelection(startTLS);

		
		m_mail_auth_chk = m_gui.addCheckbox(group2, MAIL_SMTP_AUTH, "SMTP Authentication:" , use_auth, 3, 1, 3, this);
		
		// Password characters are masked. Both fields are enabled only while SMTP authentication
		// is ticked, and widgetSelected re-applies that when the box changes.
		m_mail_smtp_user_field = m_gui.addInputFieldSingle(group2, MAIL_SMTP_USER, "User:", smtp_user, 2, 1, 20, 1, 80, this);
		m_mail_smtp_pwd_field = m_gui.addInputFieldSingle(group2, MAIL_SMTP_PWD, "Password:  ", smtp_pwd, 2, 1, 20, 1, 80, this);
		m_mail_smtp_pwd_field.setEchoChar('*');
		enable_SMTPAuthentication(use_auth);
	}
	
	/**
	 * create the SMS details
	 * 
	 * @param parent
	 * @param cfgItm
	 */
	public void createSMSDetails(Composite parent, NovelConfig cfgItm) {
		// Same outline as the mail form, but the config group uses two columns with no hint
		// labels, and there are no server settings.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 8;
		gl.marginWidth = 8;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Properties default_props = NovelUtils.getDefaultProperties();
		// Throwaway SMS-typed config that supplies the numeric defaults for an empty form.
		NovelConfig nc = new NovelConfig(default_props, NovelConfig.NovelCgfType.SMS, "temp");
		
		String header = "SMS";
		String name = "";
		String desc = "";
		String expire_interval = nc.getExpireIntervalSeconds()+"";
		String retry_interval = nc.getRetryIntervalSeconds()+"";
		String expired_files_size = nc.getMaxExpiredFileSize()+"";
		String queue_size = nc.getMaxQueueSize()+"";
		String sms_from = "";
		String sms_to = "";
		String message = "";
		if (cfgItm != null) {
			name = cfgItm.getId();
			desc = cfgItm.getDescription();
			expire_interval = cfgItm.getExpireIntervalSeconds()+"";
			retry_interval = cfgItm.getRetryIntervalSeconds()+"";
			expired_files_size = cfgItm.getMaxExpiredFileSize()+"";
			queue_size = cfgItm.getMaxQueueSize()+"";
			sms_from = cfgItm.getFrom();
			sms_to = cfgItm.getTo();
			message = cfgItm.getMessage();
		} 
		
		m_detailTab.setText(name);
		
		//header
		m_gui.addTextReadOnlyNoBorder(parent, null, header, 1, 1, 0, 0, BMUI.font_arial8_bold);
		
		//config
		Group group0 = new Group(parent, SWT.SHADOW_NONE);
		group0.setText("Config Information");
		group0.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(2,false);
		gl.verticalSpacing = 3;
		group0.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group0.setLayoutData(gd);
		if (isNew() || m_tableProvider.getCfgItemByID(name) == null) {
			m_name_field = m_gui.addInputFieldSingle(group0, NAME, "Name: ", name, 1, 1, 1, 0, 80, this);
		} else {
			m_name_field = m_gui.addTextReadOnlyNoBorder(group0, "Name: ", name, 1, 1, 0, 0, BMUI.font_arial8);
		}
		
		m_desc_field = m_gui.addInputFieldSingle(group0, DESCRIPTION, "Description: ", desc, 1, 1, 1, 0, 80, this);
		m_expire_interval_field = m_gui.addInputFieldSingle(group0, EXPIRE_INTERVAL, EXPIRE_INTERVAL_LABEL, expire_interval, 1, 1, 1, 0, 80, this);
		m_retry_interval_field = m_gui.addInputFieldSingle(group0, RETRY_INTERVAL, RETRY_INTERVAL_LABEL, retry_interval, 1, 1, 1, 0, 80, this);
		m_expire_fileSize_field = m_gui.addInputFieldSingle(group0, EXPIRED_FILE_SIZE, EXPIRED_FILE_SIZE_LABEL, expired_files_size, 1, 1, 1, 0, 80, this);
		m_queue_size_field = m_gui.addInputFieldSingle(group0, QUEUE_SIZE, QUEUE_SIZE_LABEL, queue_size, 1, 1, 1, 0, 80, this);

		//message
		Group group1 = new Group(parent, SWT.SHADOW_NONE);
		group1.setText("Message Information");
		group1.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(2,false);
		gl.verticalSpacing = 3;
		group1.setLayout(gl);
		gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group1.setLayoutData(gd);
		
		m_from_field = m_gui.addInputFieldSingle(group1, FROM, "From:  ", sms_from, 1, 1, 1, 1, 180, this);
		// From and To must pass isValidSMSNumber, otherwise they start out red.
		if (!this.isValidSMSNumber(sms_from)) {
			m_from_field.setBackground(BMUI.color_critical);
		}
		m_to_field = m_gui.addInputFieldSingle(group1, TO, "To:  ", sms_to, 1, 1, 1, 1, 180, this);
		if (!this.isValidSMSNumber(sms_to)) {
			m_to_field.setBackground(BMUI.color_critical);
		}
		m_message_field = m_gui.addInputFieldMultiLineWrap(group1, MESSAGE, null, message, 2, 1, 150, 80, 1, 1, this);
	}
	
	/**
	 * create the exec details
	 * 
	 * @param parent
	 * @param cfgItm
	 */
	public void createExecDetails(Composite parent, NovelConfig cfgItm) {
		// One-column layout; each group spans two columns of its own grid.
		GridLayout gl = new GridLayout(1,false);
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 8;
		gl.marginWidth = 8;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Properties default_props = NovelUtils.getDefaultProperties();
		// Numeric defaults come from a throwaway MAIL-typed config built from the default
		// properties.
		NovelConfig nc = new NovelConfig(default_props, NovelConfig.NovelCgfType.MAIL, "temp");
		
		String header = "EXEC";
		String name = "";
		String desc = "";
		String call = "";
		String expire_interval = nc.getExpireIntervalSeconds()+"";
		String retry_interval = nc.getRetryIntervalSeconds()+"";
		String expired_files_size = nc.getMaxExpiredFileSize()+"";
		String queue_size = nc.getMaxQueueSize()+"";
		// An empty form starts with NovelConfig's default newline replacement string.
		String replaceStr = NovelConfig.DEFAULT_EXEC_NEWLINE_REPLACE_STRING;
		if (cfgItm != null) {
			name = cfgItm.getId();
			desc = cfgItm.getDescription();
			// The exec call is kept in the config's message, and a null message is shown as an
			// empty field.
			call = cfgItm.getMessage();
			replaceStr = cfgItm.getNewlineReplaceStr();
			if (call == null) {
				call = "";
			}
			expire_interval = cfgItm.getExpireIntervalSeconds()+"";
			retry_interval = cfgItm.getRetryIntervalSeconds()+"";
			expired_files_size = cfgItm.getMaxExpiredFileSize()+"";
			queue_size = cfgItm.getMaxQueueSize()+"";

		} 
		
		m_detailTab.setText(name);
		
		//header
		m_gui.addTextReadOnlyNoBorder(parent, null, header, 1, 1, 0, 0, BMUI.font_arial8_bold);
		
		//config
		Group group0 = new Group(parent, SWT.SHADOW_NONE);
		group0.setText("Config Information");
		group0.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(2,false);
		gl.verticalSpacing = 3;
		group0.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group0.setLayoutData(gd);
		if (isNew() || m_tableProvider.getCfgItemByID(name) == null) {
			m_name_field = m_gui.addInputFieldSingle(group0, NAME, "Name: ", name, 1, 1, 1, 0, 80, this);
		} else {
			m_name_field = m_gui.addTextReadOnlyNoBorder(group0, "Name: ", name, 1, 1, 0, 0, BMUI.font_arial8);
		}
		
		m_desc_field = m_gui.addInputFieldSingle(group0, DESCRIPTION, "Description: ", desc, 1, 1, 1, 0, 80, this);
		m_expire_interval_field = m_gui.addInputFieldSingle(group0, EXPIRE_INTERVAL, EXPIRE_INTERVAL_LABEL, expire_interval, 1, 1, 1, 0, 80, this);
		m_retry_interval_field = m_gui.addInputFieldSingle(group0, RETRY_INTERVAL, RETRY_INTERVAL_LABEL, retry_interval, 1, 1, 1, 0, 80, this);
		m_expire_fileSize_field = m_gui.addInputFieldSingle(group0, EXPIRED_FILE_SIZE, EXPIRED_FILE_SIZE_LABEL, expired_files_size, 1, 1, 1, 0, 80, this);
		m_queue_size_field = m_gui.addInputFieldSingle(group0, QUEUE_SIZE, QUEUE_SIZE_LABEL, queue_size, 1, 1, 1, 0, 80, this);

		//exec call
		Group group1 = new Group(parent, SWT.SHADOW_NONE);
		group1.setText("Exec Call Information");
		group1.setFont(BMUI.font_arial7_bold);
		gl = new GridLayout(2,false);
		gl.verticalSpacing = 3;
		group1.setLayout(gl);
		gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 10;
		group1.setLayoutData(gd);
		
		Composite comp = new Composite(group1, SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));
		// Multi-line wrapped input for the command, spanning both columns.
		m_exec_call_field = m_gui.addInputFieldMultiLineWrap(group1, EXEC_CALL, "Exec Call:  ", call, 2, 1, 200, 80, 1, 1, this);
		// Ctrl+Space offers the notification placeholders from Proposals.NOTIFICATIONS in this
		// field.
		createContentAssist(m_exec_call_field, Proposals.NOTIFICATIONS);
		// An empty call starts out red, matching the check in readyToSave.
		if (call == null || call.equals("")) {
			m_exec_call_field.setBackground(BMUI.color_critical);
		}
		// Holds the text that replaces newline characters; updateExec_CfgItem stores it without
		// trimming.
		m_newLineReplaceStr_field = m_gui.addInputFieldSingle(group1, NEWLINE_REPLACE_STR, "Replace Newline Chars with:   ", replaceStr, 1, 1, 1, 0, 80, this);
	}
	
	
	/**
	 * creates the buttons to save config and to test the config
	 * 
	 * @param parent
	 * @param type
	 */
	public void createButtons(Composite parent, String type) {
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		
		Composite btn_comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 15;
		btn_comp.setLayout(gl);
		btn_comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		
		// Save starts disabled; setDirty enables it once the form is dirty and passes readyToSave.
		m_save_btn = m_gui.addButton(btn_comp, SAVE_BTN, " Save ", false, 120, 10, 0, 0, this);
		((GridData)m_save_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
		((GridData)m_save_btn.getLayoutData()).grabExcessVerticalSpace = true;
		m_save_btn.setImage(sharedImages.getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		// New items get Cancel, which discards the form. Saved items get Undo, which starts
		// disabled, and Test, whose label includes the type text passed in.
		if (this.isNew()) {
			m_cancel_btn = m_gui.addButton(btn_comp, CANCEL_BTN, " Cancel ", true, 120, 10, 0, 0, this);
			((GridData)m_cancel_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
			((GridData)m_cancel_btn.getLayoutData()).grabExcessVerticalSpace = false;
			m_cancel_btn.setImage(sharedImages.getImage(ISharedImages.IMG_ETOOL_CLEAR));
		} else {
			m_undo_btn = m_gui.addButton(btn_comp, UNDO_BTN, " Undo Changes ", false, 120, 10, 0, 0, this);
			((GridData)m_undo_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
			((GridData)m_undo_btn.getLayoutData()).grabExcessVerticalSpace = true;
			m_undo_btn.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_UNDO));
			m_test_btn = m_gui.addButton(btn_comp, TEST_BTN, " Send Test " + type +  " ", true, 120, 10, 0, 0, this);
			((GridData)m_test_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
			((GridData)m_test_btn.getLayoutData()).grabExcessVerticalSpace = false;
		}
	}
	
	/**
	 * enables/disables the gui elements for SMTP authentication
	 * 
	 * @param enable
	 */
	public void enable_SMTPAuthentication(boolean enable) {
		// Toggles only the user and password fields; the stored values are decided later by
		// updateEmail_CfgItem.
		if (enable) {
			m_gui.enableField(m_mail_smtp_user_field, true);
			m_gui.enableField(m_mail_smtp_pwd_field, true);
		} else {
			m_gui.enableField(m_mail_smtp_user_field, false);
			m_gui.enableField(m_mail_smtp_pwd_field, false);
		}
	}
	
	/**
	 * clears the detailed area 
	 */
	public void clearDetailArea() {
		// Disposing every child of the inner composite also removes the detail folder, so the next
		// createDetailArea builds it again. The current item reference is kept, but the dirty and
		// new flags are reset.
		if (m_comp_in_sc != null && !m_comp_in_sc.isDisposed()) {
			Control[] controls = m_comp_in_sc.getChildren();
			for (int i = 0; i < controls.length; i++) {
				Control child = controls[i];
				child.dispose();
			}
		}
		m_notificationTab.removeTableSelection();
		m_isDirty = false;
		setNew(false);
	}
	
	
	/**
	 * returns a list of selected ConfigItems 
	 * 
	 * @return
	 */
	private List<NovelConfig> getTableSelection() {
		// Collects the data object of each selected row, skipping null entries; with single
		// selection the list has at most one element.
		List<NovelConfig> cfgItemList = new ArrayList<NovelConfig>();
		TableItem[] tableItems = m_table.getSelection();
		for (int i = 0; i < tableItems.length; i++) {
			TableItem ti = tableItems[i];
			if (ti != null) {
				NovelConfig cfgItem = (NovelConfig)ti.getData();
				cfgItemList.add(cfgItem);
			}
		}
		return cfgItemList;
	}
	
	/**
	 * removes the table selection 
	 */
	private void removeTableSelection() {
		// Programmatic deselection sends no SWT selection event, so the buttons are refreshed
		// directly here.
		m_table.deselectAll();
		checkTableButtons();
	}
	
	/**
	 * Disables every toolbar button and every form control. The form fields may belong to another
	 * type's form or be null, and the GUI helper is asked to disable them regardless.
	 */
	private void setReadOnly() {
		m_gui.enableField(m_add_btn, false);
		m_gui.enableField(m_cancel_btn, false);
		m_gui.enableField(m_del_btn, false);
		m_gui.enableField(m_undo_btn, false);
		m_gui.enableField(m_desc_field, false);
		m_gui.enableField(m_dup_btn, false);
		m_gui.enableField(m_expire_fileSize_field, false);
		m_gui.enableField(m_expire_interval_field, false);
		m_gui.enableField(m_from_field, false);
		m_gui.enableField(m_to_field, false);
		m_gui.enableField(m_test_btn, false);
		m_gui.enableField(m_mail_auth_chk, false);
		m_gui.enableField(m_mail_smtp_host_field, false);
		m_gui.enableField(m_mail_smtp_port_field, false);
		m_gui.enableField(m_mail_smtp_pwd_field, false);
		m_gui.enableField(m_mail_smtp_user_field, false);
		m_gui.enableField(m_message_field, false);
		m_gui.enableField(m_name_field, false);
		m_gui.enableField(m_queue_size_field, false);
		m_gui.enableField(m_retry_interval_field, false);
		m_gui.enableField(m_start_btn, false);
		m_gui.enableField(m_stop_btn, false);
		m_gui.enableField(m_mail_subject_field, false);
		m_gui.enableField(m_startTLS_btn, false);
		m_gui.enableField(m_exec_call_field, false);
		m_gui.enableField(m_newLineReplaceStr_field, false);
	}
	
	/*
	 * sorting mechanism
	 */
	private Listener sortListener = new Listener() {
		// Clicking the current sort column flips its direction; clicking another column makes it
		// the sort column and sorts ascending. For example, Name ascending becomes Name
		// descending, and a click on Description then gives Description ascending.
		public void handleEvent(Event e) {
			TableColumn currentColumn = (TableColumn) e.widget;
			Table table = currentColumn.getParent();
			TableViewer tableViewer = (TableViewer)table.getData(NotificationConfigTab.TABLE_VIEWER);
			if (e.type == SWT.Selection) {
				// determine new sort column and direction
				TableColumn sortColumn = tableViewer.getTable().getSortColumn();
				// Before the first click no sort column is set, so the first click always takes
				// the new-column branch.
				int dir = tableViewer.getTable().getSortDirection();

				if (sortColumn == currentColumn) {
					// toggle the current sort direction
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					// new column; do an ascending sort
					tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				// The selection is saved before the re-sort and restored after the refresh, so the
				// same items stay selected when rows move.
				ISelection iSelection = tableViewer.getSelection();
				// The provider receives the header text as the key together with the direction,
				// and then the viewer re-sorts.
				m_tableProvider.setConfig(currentColumn.getText(), dir);
				tableViewer.getTable().setSortDirection(dir);
				tableViewer.refresh();
				tableViewer.setSelection(iSelection);
			}
		}
	};
	
	/**
	 * reloads the table 
	 */
	public void reloadTable() {
		// Only a live, visible tab is reloaded. Any failure during the reload is swallowed, but
		// the rights check below still runs.
		try {
			if ((m_notificationTab != null) && (!m_notificationTab.isDisposed()) && (m_notificationTab.isShowing())) {
				Table table = m_notificationTab.getTableViewer().getTable();
				// The selection is kept by row position. After the refresh the same positions are
				// reselected without an event, so the detail form is not rebuilt.
				int[] selection = table.getSelectionIndices();
				RefreshTableAction refresh = new RefreshTableAction(m_notificationTab);
				refresh.run();
				table.select(selection);
			}
		} catch (Throwable e) {
			/* ignore */
		}
		// Applied after every reload, so a view-only user's controls stay disabled after the table
		// refreshes.
		if (Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) < UserRight.OWNER) {
			setReadOnly();
		}
	}
	
	/**
	 * True when the provider finds an item with exactly this id; readyToSave and modifyText use it
	 * to reject duplicate names.
	 */
	public boolean doesConfigItemExist(String name) {
		boolean doesExist = false;
		NovelConfig cfgItem = m_tableProvider.getCfgItemByID(name);
		if (cfgItem != null) {
			doesExist = true;
		}
		return doesExist;
	}
	
	
	/**
	 * test current configuration
	 */
	public void test() {
		// Without a current item there is nothing to test.
		NovelConfig.NovelCgfType type = this.getCurrentConfigType();
		if (type == null) return;
		
		String rcp = null;

		// A new throwaway config carrying the current id is filled from the form, so testing never
		// changes the saved item.
		NovelConfig testConfig = new NovelConfig();
		testConfig.setId(m_current_ConfigItem.getId());
		
		// For MAIL and SMS the recipient is the trimmed To field; for EXEC it stays null and the
		// command itself is tested.
		if (type.getText().equals(NovelConfig.NovelCgfType.MAIL.getText())) {
			testConfig.setType(NovelConfig.NovelCgfType.MAIL);
			updateEmail_CfgItem(testConfig);
			rcp = this.m_to_field.getText().trim();
		} else if (type.getText().equals(NovelConfig.NovelCgfType.SMS.getText())) {
			testConfig.setType(NovelConfig.NovelCgfType.SMS);
			updateSMS_CfgItem(testConfig);
			rcp = this.m_to_field.getText().trim();
		} else if (type.getText().equals(NovelConfig.NovelCgfType.EXEC.getText())) {
			testConfig.setType(NovelConfig.NovelCgfType.EXEC);
			updateExec_CfgItem(testConfig);
		}
		
		ServerCfgMgr.getInstance().testNotifierConfig(testConfig, rcp);
	}
	
	/**
	 * Rebuilds the form from the current item, whose fields change only on a successful save or
	 * load, so the edits are thrown away. setDirty(false) then resets the buttons and strips the
	 * "* " from the tab.
	 */
	public void undo() {
		createDetailArea(this.getCurrentConfigType().getText(), m_current_ConfigItem);
		setDirty(false);
	}
	
	/**
	 * save current configuration
	 */
	public boolean save() {
		// Returns true only when a new item was saved successfully; SaveAction then reselects it
		// in the reloaded table.
		boolean doReloadDetailArea = this.isNew();
		
		NovelConfig.NovelCgfType type = this.getCurrentConfigType();
		if (type == null) return false;
		
		// A new item is replaced by a fresh config from the default properties, using the typed
		// name as id. Any temporary "NEW_" or duplicate id is dropped at this point.
		if (this.isNew()) {
			String id = m_name_field.getText().trim();
			//update current config
			m_current_ConfigItem = new NovelConfig(NovelUtils.getDefaultProperties(),type, id);
		}
		
		// The form is written into the current item before the server call. If the save fails, the
		// in-memory item already holds the edits.
		if (type.getText().equals(NovelConfig.NovelCgfType.MAIL.getText())) {
			updateEmail_CfgItem(this.getCurrentConfigItem());
		} else if (type.getText().equals(NovelConfig.NovelCgfType.SMS.getText())) {
			updateSMS_CfgItem(this.getCurrentConfigItem());
		} else if (type.getText().equals(NovelConfig.NovelCgfType.EXEC.getText())) {
			updateExec_CfgItem(this.getCurrentConfigItem());
		}
		
		// On success the form leaves new-item mode and becomes clean. On failure an error box
		// appears and the form stays dirty.
		boolean success = ServerCfgMgr.getInstance().saveNotifierConfig(m_current_ConfigItem);
		
		if (success) {
			this.setNew(false);
			this.setDirty(false);
		} else {
			doReloadDetailArea = false;
			new ShowMessageBox("Error", "Cannot save Configuration to the server!", SWT.ICON_ERROR);
		}
		
		return doReloadDetailArea;
		
	}
	
	/**
	 * Each numeric field is parsed on its own after trimming. Blank or unparsable text leaves the
	 * config's existing value, so " 30 " stores 30 while "abc" keeps what was there.
	 */
	public void updateEmail_CfgItem(NovelConfig config) {
		config.setDescription(m_desc_field.getText().trim());
		try {
			long expireInterval = Long.parseLong(m_expire_interval_field.getText().trim());
			config.setExpireIntervalSeconds(expireInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			long retryInterval = Long.parseLong(m_retry_interval_field.getText().trim());
			config.setRetryIntervalSeconds(retryInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			int queueSize = Integer.parseInt(m_queue_size_field.getText().trim());
			config.setMaxQueueSize(queueSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			long expireFileSize = Long.parseLong(m_expire_fileSize_field.getText().trim());
			config.setMaxExpiredFileSize(expireFileSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		// Text fields are trimmed before being stored.
		config.setFrom(m_from_field.getText().trim());
		config.setTo(m_to_field.getText().trim());
		config.setSubject(m_mail_subject_field.getText().trim());
		config.setMessage(m_message_field.getText().trim());
		// SMTP host and port go into the Properties under JavaMail-style keys, the same keys
		// createEmailDetails reads back.
		config.getProperties().setProperty("mail.smtp.host", m_mail_smtp_host_field.getText().trim());
		config.getProperties().setProperty("mail.smtp.port", m_mail_smtp_port_field.getText().trim());
		// User and password are taken only while authentication is ticked; otherwise both are
		// written as empty strings, replacing any earlier values.
		boolean needSMTPAuth = m_mail_auth_chk.getSelection();
		String smtpUser = "";
		String smtpPassword = "";
		if (needSMTPAuth) {
			smtpUser = m_mail_smtp_user_field.getText().trim();
			smtpPassword = m_mail_smtp_pwd_field.getText().trim();
		}
		if (m_startTLS_btn.getSelection()) {
			config.getProperties().setProperty(MAIL_SMTP_STARTTLS_ENABLE, "true");
		} else {
			config.getProperties().setProperty(MAIL_SMTP_STARTTLS_ENABLE, "false");
		}
		// Stored as the text "true" or "false", which Boolean.valueOf in createEmailDetails turns
		// back into the checkbox state.
		config.getProperties().setProperty("mail.smtp.auth", needSMTPAuth+"");
		config.getProperties().setProperty("mail.smtp.user", smtpUser);
		config.getProperties().setProperty("mail.smtp.password", smtpPassword);
	}

	/**
	 * Follows the same parse-or-keep rule as the mail variant for the four numeric fields, then
	 * stores From, To and the message. SMS has no subject or server properties.
	 */
	public void updateSMS_CfgItem(NovelConfig config) {
		config.setDescription(m_desc_field.getText().trim());
		try {
			long expireInterval = Long.parseLong(m_expire_interval_field.getText().trim());
			config.setExpireIntervalSeconds(expireInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			long retryInterval = Long.parseLong(m_retry_interval_field.getText().trim());
			config.setRetryIntervalSeconds(retryInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			int queueSize = Integer.parseInt(m_queue_size_field.getText().trim());
			config.setMaxQueueSize(queueSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			long expireFileSize = Long.parseLong(m_expire_fileSize_field.getText().trim());
			config.setMaxExpiredFileSize(expireFileSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		config.setFrom(m_from_field.getText().trim());
		config.setTo(m_to_field.getText().trim());
		config.setMessage(m_message_field.getText().trim());
	}

	/**
	 * Numeric fields follow the same parse-or-keep rule; blank or non-numeric text leaves the
	 * config's current values unchanged.
	 */
	public void updateExec_CfgItem(NovelConfig config) {
		config.setDescription(m_desc_field.getText().trim());
		long expireInterval;
		long retryInterval;
		try {
			expireInterval = Long.parseLong(m_expire_interval_field.getText().trim());
			config.setExpireIntervalSeconds(expireInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		try {
			retryInterval = Long.parseLong(m_retry_interval_field.getText().trim());
			config.setRetryIntervalSeconds(retryInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		long expireFileSize;
		try {
			expireFileSize = Long.parseLong(m_expire_fileSize_field.getText().trim());
			config.setMaxExpiredFileSize(expireFileSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		
		
		
		try {
			expireInterval = Long.parseLong(m_expire_interval_field.getText().trim());
			config.setExpireIntervalSeconds(expireInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			retryInterval = Long.parseLong(m_retry_interval_field.getText().trim());
			config.setRetryIntervalSeconds(retryInterval);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			int queueSize = Integer.parseInt(m_queue_size_field.getText().trim());
			config.setMaxQueueSize(queueSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		try {
			expireFileSize = Long.parseLong(m_expire_fileSize_field.getText().trim());
			config.setMaxExpiredFileSize(expireFileSize);
		} catch (NumberFormatException e) {
			//do nothing
		}
		
		// The command is stored as the config's message, trimmed.
		config.setMessage(m_exec_call_field.getText().trim());
		// The replacement string is stored exactly as typed, so leading or trailing spaces are
		// kept.
		config.setNewlineReplaceStr(m_newLineReplaceStr_field.getText());
	}

	
	/**
	 * sets the selection to the table 
	 * @param index
	 */
	public void setTableSelection(int index) {
		// An index past the last row falls through to clearDetailArea; for an empty table, index 0
		// fails the check and clears the form.
		if  (index < m_table.getItemCount()) {
			TableItem ti = m_table.getItem(index);
			if (ti != null) {
				// The row is found through its Name column (index 1) and looked up in the
				// provider. Its form is built before the row is selected, because setSelection and
				// select send no selection event.
				String id = ti.getText(1);
				NovelConfig cfgItem = m_tableProvider.getCfgItemByID(id);
				createDetailArea(cfgItem.getType().getText(), cfgItem);
				m_table.setSelection(index);
				m_table.select(index);
				return;
			}
		}
		clearDetailArea();
	}
	
	/**
	 * sets the selection to the table
	 * 
	 * @param cfgItem
	 */
	public void setTableSelection(NovelConfig cfgItem) {
		// Matches rows by equals on their data. If nothing matches, nothing changes.
		TableItem[] items = m_table.getItems();
		for (int i = 0; i < items.length; i++) {
			TableItem ti = items[i];
			NovelConfig conf = (NovelConfig)ti.getData();
			if (conf != null && conf.equals(cfgItem)) {
				createDetailArea(cfgItem.getType().getText(), cfgItem);
				m_table.setSelection(i);
				m_table.select(i);
				return;
			}
		}
	}
	
	/**
	 * returns the table provider
	 * @return
	 */
	public NotificationConfigTableProvider getTableProvider() {
		return m_tableProvider;
	}
	
	/**
	 * returns the table viewer
	 * 
	 * @return
	 */
	public TableViewer getTableViewer() {
		return m_tableViewer;
	}
	
	/**
	 * returns the current active ConfigItem
	 * @return
	 */
	public NovelConfig getCurrentConfigItem() {
		// Copies the live started state from the notifier status into the item's start flag before
		// returning it, so a save sends the current state.
		if (m_current_ConfigItem != null) {
			if (m_current_ConfigItem.getNotifierStatus() != null) {
				m_current_ConfigItem.setStartFlag(m_current_ConfigItem.getNotifierStatus().isStarted());
			}
		}
		return m_current_ConfigItem;
	}
	
	/**
	 * returns the current activ configType
	 * @return
	 */
	public NovelConfig.NovelCgfType getCurrentConfigType() {
		// Null when no item is loaded; test and save stop early in that case.
		if (m_current_ConfigItem != null) {
			return m_current_ConfigItem.getType();
		}
		return null;
	}
	
	
	
	/**
	 * Checks only for a non-blank value; any non-empty text counts as a valid address.
	 */
	public boolean isValidMAILAddress(String email) {
		if (email == null || email.trim().equals("")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Valid when the text is non-empty and InputValidator.validateInteger_MIN accepts it with a
	 * minimum of 0. The single & evaluates both operands.
	 */
	public boolean isValidSMSNumber(String value) {
		int length = value.length();
		boolean valid_int = InputValidator.validateInteger_MIN(value, 0);
		if (length > 0 & valid_int) {
			return true;
		}
		return false;
	}
	


	public boolean isDirty() {
		return m_isDirty;
	}
	
	/**
	 * Save is enabled only when the form is dirty and readyToSave passes. Undo is enabled only for
	 * saved items with edits, and Test only for saved items that pass the checks, dirty or not.
	 */
	public void setDirty(boolean dirty) {
		m_isDirty = dirty;
		boolean readyToSave = readyToSave();
		
		try {
			m_gui.enableField(m_save_btn, m_isDirty && readyToSave);
			if (this.isNew()) {
				m_gui.enableField(m_undo_btn, false);
			} else {
				m_gui.enableField(m_undo_btn, m_isDirty);
			}
			m_gui.enableField(m_test_btn, (!this.isNew() && readyToSave));
			if (m_detailTab != null && !m_detailTab.isDisposed()) {
				// The "* " prefix is added once while dirty and removed by resetting the text to
				// the item id when clean; for example "Alerts" becomes "* Alerts" and then
				// "Alerts" again.
				if (m_detailTab.getText() != null && !m_detailTab.getText().startsWith("*") && m_isDirty) {
					m_detailTab.setText("* " + m_detailTab.getText());
				} else if (m_detailTab.getText().startsWith("*") && !m_isDirty && m_current_ConfigItem != null) {
					m_detailTab.setText(m_current_ConfigItem.getId()+"");
				}
			}
		} catch (Exception e) {
			//Ignore Exception
		}
	}
	
	public boolean isNew() {
		return m_isNew;
	}
	
	public void setNew(boolean isNew) {
		m_isNew = isNew;
	}

	/**
	 * With no item loaded, saving counts as allowed. A disposed field means the form was torn
	 * down, and the method answers false.
	 */
	public boolean readyToSave() {
		if (m_current_ConfigItem == null) {
			return true;
		}
		
		if (m_name_field.isDisposed()) {
			return false;
		}
		String name = m_name_field.getText().trim();

		NameValidatorFile pnv = new NameValidatorFile();
		// Only new items are checked for the name. It must not already exist, and
		// NameValidatorFile.isValid must return null, the same test modifyText uses for colouring.
		if (this.isNew() && (doesConfigItemExist(name) || pnv.isValid(name) != null)) {
			return false;
		}
		
		String type = getCurrentConfigType().getText();
		// MAIL requires a non-blank To and a port that parses as an int. SMS requires a To that
		// passes isValidSMSNumber, and EXEC a non-blank call. From is not checked for any type.
		if (type.equals(NovelConfig.NovelCgfType.MAIL.getText())) {
			if (m_to_field.isDisposed()) {
				return false;
			}
			if (!isValidMAILAddress(m_to_field.getText().trim())) {
				return false;
			}

			try {
				Integer.parseInt(m_mail_smtp_port_field.getText().trim());
			} catch (NumberFormatException e) {
				return false;
			}
			
		} else if (type.equals(NovelConfig.NovelCgfType.SMS.getText())) {
			if (m_to_field.isDisposed()) {
				return false;
			}

			if (!isValidSMSNumber(m_to_field.getText().trim())) {
				return false;
			}
			
		} else if (type.equals(NovelConfig.NovelCgfType.EXEC.getText())){
			if (m_exec_call_field.isDisposed()) {
				return false;
			}
			String call = m_exec_call_field.getText().trim();
			if ("".equals(call)) {
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Users below OWNER always get the read-only state. Otherwise Refresh stays on, and Duplicate,
	 * Delete, Start and Stop depend on the number of selected rows.
	 */
	public void checkTableButtons() {
		if (Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) < UserRight.OWNER) {
			setReadOnly();
		} else if (m_tableViewer != null) {
			StructuredSelection ssel = (StructuredSelection)m_tableViewer.getSelection();
			
			if (ssel.isEmpty()) {
				m_gui.enableField(m_refresh_btn, true);
				m_gui.enableField(m_dup_btn, false);
				m_gui.enableField(m_del_btn, false);
				m_gui.enableField(m_start_btn, false);
				m_gui.enableField(m_stop_btn, false);
			} else if (ssel.size() == 1) {
				// With one row selected, Start is offered only when its notifier is stopped and
				// Stop only when it is running; this needs a non-null notifier status.
				NovelConfig nc = (NovelConfig)ssel.getFirstElement();
				m_gui.enableField(m_refresh_btn, true);
				m_gui.enableField(m_dup_btn, true);
				m_gui.enableField(m_del_btn, true);
				m_gui.enableField(m_start_btn, !nc.getNotifierStatus().isStarted());
				m_gui.enableField(m_stop_btn, nc.getNotifierStatus().isStarted());
			} else if (ssel.size() > 1) {
				m_gui.enableField(m_refresh_btn, true);
				m_gui.enableField(m_dup_btn, false);
				m_gui.enableField(m_del_btn, false);
				m_gui.enableField(m_start_btn, false);
				m_gui.enableField(m_stop_btn, false);
			}
			
			// Duplicate stays off while unsaved edits exist, matching the dirty check in
			// DuplicateConfigAction.
			if (isDirty()) {
				m_gui.enableField(m_dup_btn, false);
			}
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * A Table source matches the first, empty branch, so only Button sources reach the dispatch on
	 * their data key.
	 */
	public void widgetSelected(SelectionEvent e) {
		String name = "";
		Object obj = e.getSource();
		if (obj instanceof Table) {
		} else if (obj instanceof Button) {
			// Every button created through the GUI helper carries a String data key; the key is
			// compared against the constants above.
			Button btn = (Button)e.getSource();
			name = (String)btn.getData();
			if (name.equals(MAIL_SMTP_AUTH)) {
				enable_SMTPAuthentication(btn.getSelection());
				setDirty(true);
			} else if (name.equals(STARTTLS_BTN_NAME)) {
				setDirty(true);
			} else if (name.equals(REFRESH_BTN)) {
				this.reloadTable();
			} else if (name.equals(ADD_BTN)) {
				// Adding is refused while the form has unsaved edits, and the message names the
				// pending item.
				if (this.isDirty()) {
					new ShowMessageBox("Add Notification", "The Notification '"+ m_name_field.getText() +"' has not yet been saved. \nPlease save or cancel this Notification before creating a new one!", SWT.OK);
				} else {
					// Modal dialog; on OK the chosen type text decides whether a MAIL or an EXEC
					// item is started.
					AddDialog dialog = new AddDialog(m_compTable.getShell());
					dialog.setBlockOnOpen(true);
					int res = dialog.open();
					if (res == Dialog.OK) {
						String type = dialog.getNovelCgfType();
						if (type.equals(NovelConfig.NovelCgfType.MAIL.getText())) {
							AddNewConfigItemAction add = new AddNewConfigItemAction(NovelConfig.NovelCgfType.MAIL, m_notificationTab);
							add.run();
						} else if (type.equals(NovelConfig.NovelCgfType.EXEC.getText())) {
							AddNewConfigItemAction add = new AddNewConfigItemAction(NovelConfig.NovelCgfType.EXEC, m_notificationTab);
							add.run();
						}
					}
				}
			} else if (name.equals(DUPLICATE_BTN)) {
				// Toolbar buttons reuse the menu actions built on the current selection and run
				// them only if their constructors enabled them, so the same rights and selection
				// rules apply.
				DuplicateConfigAction dup_action = new DuplicateConfigAction((StructuredSelection)m_tableViewer.getSelection(), m_notificationTab);
				if (dup_action.isEnabled()) {
					dup_action.run();
				}
			} else if (name.equals(DEL_BTN)) {
				DeleteConfigItemAction del_action = new DeleteConfigItemAction((StructuredSelection)m_tableViewer.getSelection(), m_notificationTab);
				if (del_action.isEnabled()) {
					del_action.run();
				}
			} else if (name.equals(START_BTN)) {
				StartAction start_action = new StartAction((StructuredSelection)m_tableViewer.getSelection(), m_notificationTab);
				if (start_action.isEnabled()) {
					start_action.run();
				}
			} else if (name.equals(STOP_BTN)) {
				StopAction stop_action = new StopAction((StructuredSelection)m_tableViewer.getSelection(), m_notificationTab);
				if (stop_action.isEnabled()) {
					stop_action.run();
				}
			} else if (name.equals(SAVE_BTN)) {
				// Save, Undo, Test and Cancel exist only inside the detail form, and they act on
				// the item shown there.
				SaveAction save = new SaveAction(m_notificationTab);
				save.run();
			} else if (name.equals(UNDO_BTN)) {
				UndoAction undo = new UndoAction(m_notificationTab);
				undo.run();
			} else if (name.equals(TEST_BTN)) {
				this.test();
			} else if (name.equals(CANCEL_BTN)) {
				this.clearDetailArea();
			} 
			//update buttons
			checkTableButtons();
		} else if (obj instanceof Table) {
			checkTableButtons();
		}
		
	}
	
	/**
	 * Double-clicks are registered through the interface but do nothing.
	 */
	public void doubleClick(DoubleClickEvent event) {	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		Object obj = event.getSource();
		if (obj instanceof TableViewer) {
			TableViewer tv = (TableViewer)obj;
			String data = (String)tv.getData(VIEWER_TYPE);
			// Only the config table's viewer is handled.
			if (data != null && data.equals(CONFIG_TABLE)) {
				List<NovelConfig> list = getTableSelection();
				// An empty selection leaves new-item mode and empties the detail area;
				// createDetailArea(null, null) disposes the old form and returns early.
				if (list.size() == 0) {
					this.setNew(false);
					createDetailArea(null, null);
					removeTableSelection();
				} else {
					NovelConfig cfgItem = list.get(0);
					// Reselecting the item already shown, while its form is alive, only refreshes
					// the buttons and keeps any unsaved edits.
					if (m_current_ConfigItem != null && m_current_ConfigItem.equals(cfgItem) && !m_mainComp.isDisposed())  {
						checkTableButtons();
						return;
					}
					// With unsaved edits, invalid values block the switch with an error. Valid
					// ones trigger a Yes/No prompt: Yes saves, and No discards the edits before
					// the form is rebuilt for the newly selected item.
					if (this.isDirty()) {
						if (!readyToSave()) {
							new ShowMessageBox("Error", "Invalid values! Cannot save configuration",  SWT.ICON_ERROR);
							return;
						}
						ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "Save", "Save changes?", "YES", "NO");
						int res = dialog.open();
						if (res == Dialog.OK) {
							save();
							// A failed save keeps the item dirty; its edits stay in the detail area.
							if (this.isDirty()) {
								return;
							}
						} else {
							setDirty(false);
							setNew(false);
						}
					}
					// The selected item's form is built from its own type text.
					createDetailArea(cfgItem.getType().getText(), cfgItem);
				}
				checkTableButtons();
			}
		}
	}
	
	public void modifyText(ModifyEvent e) {
		String fieldName = "";
		Object obj = e.getSource();
		if (obj instanceof Text) {
			// The field's data key decides which validation applies.
			Text field = (Text)e.getSource();
			fieldName = (String)field.getData();
			
			String value = field.getText().trim();
			NovelConfig.NovelCgfType type = getCurrentConfigType();

			// The tab title follows the typed name. The field turns red when the name already
			// exists or NameValidatorFile rejects it.
			if (fieldName.equals(NAME)) {
				m_detailTab.setText(value);
				NameValidatorFile pnv = new NameValidatorFile();
				if (!doesConfigItemExist(value) && pnv.isValid(value) == null) {
					field.setBackground(m_defaultColor);
				} else {
					field.setBackground(BMUI.color_critical);
				}
			} else if (fieldName.equals(DESCRIPTION)) {
				//nothing
			} else if (fieldName.equals(EXPIRE_INTERVAL)) {
				// A blank value is allowed, because save then keeps the previous number. Otherwise
				// InputValidator.validateLong_MIN with a minimum of 1 decides the colour and
				// tooltip; the same rule applies to retry interval and file size.
				if (value.length() == 0 || InputValidator.validateLong_MIN(value, 1L)) {
					field.setBackground(m_defaultColor);
					field.setToolTipText(null);
				} else {
					field.setBackground(BMUI.color_critical);
					field.setToolTipText("Please insert a valid Number!");
				}
			} else if (fieldName.equals(RETRY_INTERVAL)) {
				if (value.length() == 0 ||InputValidator.validateLong_MIN(value, 1L)) {
					field.setBackground(m_defaultColor);
					field.setToolTipText(null);
				} else {
					field.setBackground(BMUI.color_critical);
					field.setToolTipText("Please insert a valid Number!");
				}
			} else if (fieldName.equals(EXPIRED_FILE_SIZE)) {
				if (value.length() == 0 || InputValidator.validateLong_MIN(value, 1L)) {
					field.setBackground(m_defaultColor);
					field.setToolTipText(null);
				} else {
					field.setBackground(BMUI.color_critical);
					field.setToolTipText("Please insert a valid Number!");
				}
			} else if (fieldName.equals(QUEUE_SIZE)) {
				// Blank or an integer of at least 1 keeps the normal colour. Unlike the other
				// numeric fields, the tooltip is left unchanged.
				if (value.length() == 0) {
					field.setBackground(m_defaultColor);
				} else if (InputValidator.validateInteger_MIN(value,1)) {
					field.setBackground(m_defaultColor);
				} else {
					field.setBackground(BMUI.color_critical);
				}
			} else if (fieldName.equals(FROM)) {
				// From and To are checked as addresses for MAIL and as numbers for SMS; other
				// types leave the colour unchanged.
				if (type.equals(NovelConfig.NovelCgfType.MAIL)) {
					if (!isValidMAILAddress(value)) {
						field.setBackground(BMUI.color_critical);
						field.setToolTipText("Please insert valid email address!");
					} else {
						field.setBackground(m_defaultColor);
						field.setToolTipText(null);
					}
				} else if (type.equals(NovelConfig.NovelCgfType.SMS)) {
					if (!isValidSMSNumber(value)) {
						field.setBackground(BMUI.color_critical);
						field.setToolTipText("Please insert valid phone number!");
					} else {
						field.setBackground(m_defaultColor);
						field.setToolTipText(null);
					}
				}
				
			}else if (fieldName.equals(TO)) {
				if (type.equals(NovelConfig.NovelCgfType.MAIL)) {
					if (!isValidMAILAddress(value)) {
						field.setBackground(BMUI.color_critical);
						field.setToolTipText("Please insert valid email address!");
					} else {
						field.setBackground(m_defaultColor);
						field.setToolTipText(null); 
					}
				} else if (type.equals(NovelConfig.NovelCgfType.SMS)) {
					if (!isValidSMSNumber(value)) {
						field.setBackground(BMUI.color_critical);
						field.setToolTipText("Please insert valid phone number!");
					} else {
						field.setBackground(m_defaultColor);
						field.setToolTipText(null);
					}
				}
			}else if (fieldName.equals(SUBJECT)) {
			}else if (fieldName.equals(MESSAGE)) {
			} else if (fieldName.equals(MAIL_SMTP_HOST)) {
			} else if (fieldName.equals(MAIL_SMTP_PORT)) {
				// The port must pass validateInteger_MIN with a minimum of 0; readyToSave
				// separately requires that it parses as an int.
				if (InputValidator.validateInteger_MIN(value, 0)) {
					field.setBackground(m_defaultColor);
					field.setToolTipText(null);
				}else {
					field.setBackground(BMUI.color_critical);
					field.setToolTipText("Please insert a valid Port Number");
				}
			} else if (fieldName.equals(MAIL_SMTP_USER)) {
			} else if (fieldName.equals(MAIL_SMTP_PWD)) {
			} else if (fieldName.equals(EXEC_CALL)) {
						
				// A blank exec call is marked red, mirroring the check in readyToSave.
				if (value.equals("")) {
					field.setBackground(BMUI.color_critical);
					field.setToolTipText("Please insert a valid exec call!");
				} else {
					field.setBackground(m_defaultColor);
					field.setToolTipText(null);
				}
			}
			
			// Every text change, including description, subject or password edits, marks the form
			// dirty and re-evaluates all buttons.
			setDirty(true);
			checkTableButtons();
		} 
		
	}


	/**
	 * Delegates to CTabItem; the sash and its children are not disposed here.
	 */
	public void dispose() {
		super.dispose();
	}
	
	
	private class AddDialog extends Dialog implements SelectionListener {
		/**
		 * Starts as the MAIL type text, matching the radio button that is checked initially.
		 */
		private String m_selection = NovelConfig.NovelCgfType.MAIL.getText();
		protected AddDialog(Shell parentShell) {
			super(parentShell);
		}

		protected Control createDialogArea(Composite parent) {
			GUIDisplayElements gui = new GUIDisplayElements();
			GridLayout gl = new GridLayout(1, false);
			gl.verticalSpacing = 20;
			gl.marginRight = 10;
			parent.setLayout(gl);
			parent.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false));
			Group grp = new Group(parent, SWT.NONE);
			grp.setText("Select Type: ");
			gl = new GridLayout(1, false);
			gl.marginHeight = 10;
			grp.setLayout(gl);
			GridData gd = new GridData(GridData.FILL, GridData.FILL, false, false);
			gd.verticalIndent = 10;
			gd.horizontalIndent = 10;
			grp.setLayoutData(gd);
			// Each radio's text is the type text that getNovelCgfType later returns.
			Button mail_btn = gui.addRadioButton(grp, "", NovelConfig.NovelCgfType.MAIL.getText(), true, 1, 1, 15, 0, this);
			mail_btn.setImage(BMUI.IMAGE_EMAIL_16x16);
			Button exec_btn = gui.addRadioButton(grp, "", NovelConfig.NovelCgfType.EXEC.getText(), false, 1, 1, 15, 0, this);
			exec_btn.setImage(BMUI.IMAGE_EXEC_16x16);
			return grp;
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(" Add Notification");
		}

		/**
		 * Adjusts the margins of the default OK/Cancel bar that Dialog creates.
		 */
		protected Control createButtonBar(Composite parent) {
			Composite comp = (Composite)super.createButtonBar(parent);
			((GridLayout)comp.getLayout()).marginHeight = 0;
			((GridLayout)comp.getLayout()).marginLeft = 10;
			((GridLayout)comp.getLayout()).verticalSpacing = 0;
			((GridLayout)comp.getLayout()).marginBottom = 10;
			return comp;
		}

		public String getNovelCgfType() {
			return m_selection;
		}

		public void widgetDefaultSelected(SelectionEvent e) {}
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource() instanceof Button) {
				Button b = (Button)e.getSource();
				if (b.getSelection()) {
					// SWT sends selection events to both the radio being unchecked and the one
					// being checked, so only the now-selected button's text is kept.
					m_selection = b.getText();
				}
			}
		}
	}
	
	
	private class RefreshTableAction extends Action { 
		private NotificationConfigTableProvider m_tp = null;
		private TableViewer m_tv = null;
		public RefreshTableAction(NotificationConfigTab tab) { 
			super("refreshtable"); 
			setId("refreshtable"); 
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			// The provider and viewer are captured when the action is created, and run always uses
			// these two.
			m_tp = tab.getTableProvider();
			m_tv = tab.getTableViewer();
		} 
		
		public void run() { 
			// The provider's current elements become the viewer's new input, and the viewer is
			// refreshed.
			m_tv.setInput(m_tp.getElements(null));
			m_tv.refresh();
		} 
	} 
	
	
	private class SaveAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		public SaveAction(NotificationConfigTab tab) { 
			super("save"); 
			setId("Save"); 
			setText("Save Configuration");
			m_nTab = tab;
		} 
		
		public void run() { 
			// Saves, then reloads the table. A newly created item is reselected by equals, which
			// rebuilds its form through setTableSelection.
			boolean doRefresh = m_nTab.save();
			m_nTab.reloadTable();
			if (doRefresh) {
				NovelConfig currentCfgItem = m_nTab.getCurrentConfigItem();
				m_nTab.setTableSelection(currentCfgItem);
			}
		} 
	} 
	
	private class UndoAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		public UndoAction(NotificationConfigTab tab) { 
			super("undo"); 
			setId("undo"); 
			setText("Undo Changes");
			m_nTab = tab;
		} 
		
		public void run() { 
			// Restores the form from the stored item, then reloads the table.
			m_nTab.undo();
			m_nTab.reloadTable();
		} 
	} 
	
	
	private class AddNewConfigItemAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		private NovelConfig.NovelCgfType m_type = null;
		public AddNewConfigItemAction(NovelConfig.NovelCgfType type, NotificationConfigTab tab) { 
			super("addConfigItem"); 
			setId("addConfigItem"); 
			m_type = type;
			m_nTab = tab;
			setText(m_type.getText());
			if (m_type.equals(NovelConfig.NovelCgfType.MAIL)) {
				setImageDescriptor(BMUI.IMAGE_DESCR_EMAIL_16x16);
				setDisabledImageDescriptor(BMUI.IMAGE_DESCR_EMAIL_16x16_DISABLED);
			} else if (m_type.equals(NovelConfig.NovelCgfType.SMS)) {
				setImageDescriptor(BMUI.IMAGE_DESCR_SMS_16x16);
			} else if (m_type.equals(NovelConfig.NovelCgfType.EXEC)) {
				setImageDescriptor(BMUI.IMAGE_DESCR_EXEC_16x16);
			}
			
			// Disabled while dirty; the line below then recomputes enablement from the same dirty
			// test together with the user's rights.
			if (m_nTab.isDirty()) {
				setEnabled(false);
			}
			// The action is enabled only with no unsaved edits and a rights value of exactly 3.
			setEnabled(!m_nTab.isDirty() && Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) == UserRight.OWNER);
		} 
		
		public void run() {
			// The new item gets a temporary id such as "NEW_12345" from the current millisecond
			// time, which also prefills the editable name field. New-item mode is set before the
			// form is built, because the name field and the Cancel button depend on it.
			NovelConfig newConfigItem = new NovelConfig(NovelUtils.getDefaultProperties(), m_type,"NEW_"+System.currentTimeMillis());
			NotificationConfigTab.this.setNew(true);
			m_nTab.createDetailArea(m_type.getText(), newConfigItem);
			// Marking it dirty right away lets Save become available as soon as readyToSave
			// passes.
			NotificationConfigTab.this.setDirty(true);
			m_nTab.removeTableSelection();
		}
	} 
	
	
	
	private class DuplicateConfigAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		private NovelConfig m_selectedItem = null;
		public DuplicateConfigAction(StructuredSelection ssel, NotificationConfigTab tab) { 
			super("duplicateconfig"); 
			setId("duplicateconfig"); 
			setText("Duplicate");
			ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	 		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
			m_nTab = tab;
			// Enabled only for exactly one selected row, no unsaved edits, and OWNER rights; in
			// every other case run finds no item and returns.
			if (ssel != null && ssel.size() == 1 && !m_nTab.isDirty()) {
				m_selectedItem = (NovelConfig)ssel.getFirstElement();
				setEnabled(Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) == UserRight.OWNER);
			} else {
				setEnabled(false);
			}
		} 
		
		public void run() {
			if (m_selectedItem == null) {
				return;
			}
			
			NovelConfig.NovelCgfType type = m_selectedItem.getType();
			String name = m_selectedItem.getId();
			// Entries of the selected item's Properties overwrite the defaults in a new Properties
			// object, so editing the duplicate never touches the original's properties. Keys and
			// values are cast to String.
			Properties props = m_selectedItem.getProperties();
			Properties props_new = NovelUtils.getDefaultProperties();
			Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, Object> entry = it.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				props_new.put(key, value);
			}
			
			// The copy gets the original id plus "_" and the current millisecond time, and it
			// starts stopped.
			NovelConfig duplicate = new NovelConfig(props_new, type, name+"_"+System.currentTimeMillis());
			duplicate.setStartFlag(false);
			// New-item mode is set before the form is built, so the copied name can be edited; the
			// table is then deselected and the form marked dirty.
			m_nTab.setNew(true);
			m_nTab.createDetailArea(duplicate.getType().getText(), duplicate);
			m_nTab.removeTableSelection();
			m_nTab.setDirty(true);
		}
	}
	
	
	private class DeleteConfigItemAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		private List<NovelConfig> m_elements = null;
		public DeleteConfigItemAction(StructuredSelection ssel, NotificationConfigTab tab) { 
			super("deleteConfigItem"); 
			setId("deleteConfigItem"); 
			setText("Delete");
			ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	 		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
			m_nTab = tab;
			m_elements = new ArrayList<NovelConfig>();
			// Takes every selected item; enabled only with a selection and OWNER rights.
			if (ssel != null && !ssel.isEmpty()) {
				Iterator<NovelConfig> it = ssel.iterator();
				while (it.hasNext()) {
					m_elements.add(it.next());
				}
				setEnabled(Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) == UserRight.OWNER);
			} else {
				setEnabled(false);
			}
		} 
		
		public void run() {
			if (m_elements == null || m_elements.size() == 0) {
				return;
			}
			
			
			
			// Forward policies are fetched again and sorted before being searched, so the check
			// runs against the current list.
			Repository.getInstance().fetchForwardPolicies(false);
			ArrayList<ForwardPolicy> fPolicies = FPolicyManager.getInstance().getAllForwardPolicies();
			Collections.sort(fPolicies);
			
			StringBuffer text = new StringBuffer();
			// For each item, collects the names of policies that have a NOTIFICATION condition
			// whose target equals the item's id. For example, an item "alerts" used by two
			// policies yields "alerts:\n   - PolicyA\n   - PolicyB".
			for (int i = 0; i < m_elements.size(); i++) {
				String notifiyID2delete = m_elements.get(i).getId();
				
				StringBuffer sb = new StringBuffer();
				Iterator<ForwardPolicy> it = fPolicies.iterator();
				while (it.hasNext()) {
					ForwardPolicy fp = it.next();
					
					ForwardConditions fConditions = fp.getConditions();
					List<ForwardCondition> fcs = fConditions.getConditionList();
					Iterator<ForwardCondition> conditionIt = fcs.iterator();
					while (conditionIt.hasNext()) {
						ForwardCondition fc = conditionIt.next();
						if (fc.type.equals("NOTIFICATION")) {
							String notifiID = fc.to;
							 
							if (notifiID.equals(notifiyID2delete)) {
								if (sb.length() > 0) {
									sb.append("\n");
								}
								sb.append("   - ").append(fp.policyName);
							}
						}
					}
				}
				
				if (sb.toString().length() > 0 ) {
					if (text.length() > 0) {
						text.append("\n\n");
					}
					text.append(notifiyID2delete).append(":\n").append(sb.toString());
				}
			}
			
			
			// Deletion is all or nothing: every selected item is deleted only when none is
			// referenced. The table is then reloaded and the first row selected. Otherwise nothing
			// is deleted and a dialog lists the blocking policies.
			if (text.toString().length() == 0) {
				m_nTab.getTableProvider().deleteCfgItems(m_elements);
				m_nTab.reloadTable();
				m_nTab.setTableSelection(0);
			} else {
				ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), "Delete Notification Service", 
						"Not able to delete the selected Notification Service! \nThe Service is in used by the following Server Filter: ", 
						text.toString(), null, false, "OK");
				md.setIconInHeader(BMUI.IMAGE_ERROR);
				md.setHight(300);
				md.setBlockOnOpen(true);
				md.open();
			}
		}
	}
	
	
	private class StartAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		private List<String> m_elements = null;
		public StartAction(StructuredSelection ssel, NotificationConfigTab tab) { 
			super("startAction"); 
			setId("startAction"); 
			setText("Start");
			setImageDescriptor(BMUI.IMAGE_DESCR_START_16x16);
			m_nTab = tab;
			m_elements = new ArrayList<String>();
			// Only the ids of the selected items are collected, because the provider's start takes
			// a list of ids.
			if (ssel != null && !ssel.isEmpty()) {
				Iterator<NovelConfig> it = ssel.iterator();
				while (it.hasNext()) {
					NovelConfig conf = it.next();
					m_elements.add(conf.getId());
				}
				setEnabled(Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) == UserRight.OWNER);
			} else {
				setEnabled(false);
			}
		} 
		
		public void run() { 
			if (m_elements == null || m_elements.size() == 0) {
				return;
			}
			
			NotificationConfigTableProvider tableProvider = m_nTab.getTableProvider();
			// A null result means every start succeeded and the viewer is refreshed; anything else
			// is shown as an error in a message box on the outer folder's shell.
			StringBuffer errStatus = tableProvider.start(m_elements);
			if (errStatus != null) {
				MessageBox dialog = new MessageBox(m_folder.getShell(), SWT.OK);
				dialog.setText("Error");
				dialog.setMessage(errStatus.toString());
				dialog.open();
			} else {
				m_nTab.getTableViewer().refresh();
			}
		} 
	} 
	

		
	private class StopAction extends Action { 
		private NotificationConfigTab m_nTab = null;
		private List<NovelConfig> m_elements = null;
		public StopAction(StructuredSelection ssel, NotificationConfigTab tab) { 
			super("stopAction"); 
			setId("stopAction"); 
			setText("Stop");
			setImageDescriptor(BMUI.IMAGE_DESCR_STOP_16x16);
			m_nTab = tab;
			m_elements = new ArrayList<NovelConfig>();
			// Unlike StartAction, this keeps the selected config objects themselves, because the
			// provider's stop takes those.
			if (ssel != null && !ssel.isEmpty()) {
				Iterator<NovelConfig> it = ssel.iterator();
				while (it.hasNext()) {
					m_elements.add(it.next());
				}
				setEnabled(Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) == UserRight.OWNER);
			} else {
				setEnabled(false);
			}
		} 
		
		public void run() { 
			if (m_elements == null || m_elements.size() == 0) {
				return;
			}
			
			// Same null-means-success convention as start, but success triggers a full table
			// reload instead of a viewer refresh.
			StringBuffer errStatus = m_nTab.getTableProvider().stop(m_elements);
			if (errStatus != null) {
				MessageBox dialog = new MessageBox(m_folder.getShell(), SWT.OK);
				dialog.setText("Error");
				dialog.setMessage(errStatus.toString());
				dialog.open();
			} else {
				m_nTab.reloadTable();
			}
		} 
	} 
	

	/**
	 * Attaches a proposal popup opened only by Ctrl+Space, since the list of auto-activation
	 * characters is empty. If the key stroke cannot be parsed, the stack trace is printed and null
	 * is returned.
	 */
	public SimpleContentProposalProvider createContentAssist(Control ct, String[] proposals) {

	    char[] autoActivationCharacters = new char[] { };
	    SimpleContentProposalProvider defaultProposalProvider = null;

	    try {
	    	KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
	    	defaultProposalProvider = new SimpleContentProposalProvider(proposals);
	    	new ContentProposalAdapter(ct, new TextContentAdapter(), defaultProposalProvider, keyStroke,autoActivationCharacters);
	    } catch (ParseException e) {
	      e.printStackTrace();
	    }

		return defaultProposalProvider;
	  } 
	
	/**
	 * Required by the Listener interface; the tab takes no action on these events.
	 */
	@Override
	public void handleEvent(Event event) {
	}
	
}

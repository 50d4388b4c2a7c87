package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GActionsRepository;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ImportMPIErrorDialog;
import com.britevio.boom.gui.dialogs.ImportMPIPropertiesDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.actions.UpdateServer;
import com.britevio.boom.omu.OMUInstructionsReader;
import com.britevio.boom.omu.OMUNodeGroupsReader;
import com.britevio.boom.omu.OMUPolicyGroupsReader;
import com.britevio.boom.omu.PolicyConvereter;
import com.britevio.ctrl.sc.in.ScAddNodeGroup;
import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Action;
import com.britevio.shared.BM;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.IODataStream;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.VersionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.part.ViewPart;

/**
 * The view is its own listener for buttons, text changes and section expansion. widgetSelected and
 * modifyText tell widgets apart by comparing the string from the widget's getData with the private
 * key constants below.
 */
public class ImportMPIView extends ViewPart
    implements DisposeListener, SelectionListener, ModifyListener, IExpansionListener {

  public static final String ID = "com.britevio.boom.gui.views.importmpiview";

  /**
   * Set by the constructor, so getInstance returns the most recently built view. Every section is
   * constructed with this reference.
   */
  public static ImportMPIView m_instance = null;

  /**
   * Static, so the last chosen directory outlives a single view instance. It is used as the
   * dialog's starting folder, as the target of Reload Directory, and as the root directory passed
   * to the binary and action sections.
   */
  private static String m_lastDirSelected = null;

  /**
   * Canonical paths of every file found in the OMU template subfolders. loadOthersDirectory fills
   * it before converting each entry into policies.
   */
  private String[] m_importOthersFileNames = null;

  private PolicyManager m_policyManager = null;
  /**
   * Taken once from PolicyManager in the constructor. loadOthersDirectory uses it to find a free
   * OMUImport folder name; importPolicies asks the manager for the tree again instead.
   */
  private GroupTreeObject m_existingPolicyTree = null;

  /**
   * The policyGroups.xml that was loaded. importPolicies reads the incoming policy files from this
   * file's parent directory.
   */
  private File m_polGrpFile = null;

  private GUIDisplayElements m_gui = null;

  private Composite m_parent = null;
  private Composite m_compInView = null;
  private ScrolledComposite m_sc = null;
  private Composite m_mainComp = null;
  private ImportMPIPolicySection m_polSection = null;
  private ImportMPIAsnSection m_asnSection = null;
  private ImportMPIActionSection m_actSection = null;
  private ImportMPINodeGroupsSection m_nodSection = null;
  private ImportMPIBinarySection m_binSection = null;

  private Group m_importTypeGrp = null;
  private Composite m_importComp = null;

  private CCombo m_importTypes_cbo = null;
  private Text m_importDirectory_field = null;
  private Button m_loadDir_btn = null;
  private Button m_reloadDir_btn = null;
  private Button m_import_btn = null;
  /**
   * Progress dialog shared by updateSections and updateProgressBar. It is created again only when
   * it is missing or its shell has been disposed.
   */
  private ProgressDialog pd = null;

  /**
   * Shared layout data with a 200 pixel height hint and a 150 pixel width hint, set in the static
   * block that follows.
   */
  public static GridData m_sectionTree_gd = new GridData(SWT.FILL,
                                                            SWT.FILL,
                                                            true,
                                                            true);

  static {
    m_sectionTree_gd.heightHint = 200;
    m_sectionTree_gd.widthHint = 150;
  }

  /**
   * Keys stored on the widgets and compared in widgetSelected and modifyText, so a button or field
   * is recognised by this string and not by its label.
   */
  private static String IMPORT_TYPES_CBO = "IMPORT_TYPE_CBO";
  private static String IMPORT_DIR_FIELD = "IMPORT_DIR_FIELD";
  private static String LOAD_DIR_BTN = "LOAD_DIR_BTN";
  private static String RELOAD_DIR_BTN = "RELOAD_DIR_BTN";
  private static String IMPORT_BTN = "IMPORT_BTN";

  public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
  public static String POLICY = "POLICY";
  public static String POLICY_4IMPORT = "POLICY_4IMPORT";
  public static String ASN = "ASN";
  public static String ASN_4IMPORT = "ASN_4IMPORT";
  public static String BIN = "BIN";
  public static String BIN_4IMPORT = "BIN_4IMPORT";
  public static String ACT = "ACT";
  public static String ACT_4IMPORT = "ACT_4IMPORT";
  public static String NOD = "NOD";
  public static String NOD_4IMPORT = "NOD_4IMPORT";
  public static String PREFIX = "PREFIX";
  public static String SUFFIX = "SUFFIX";
  public static String RENAME = "RENAME";
  public static String RESET_TREE = "RESET_TREE";

  /**
   * The next eight paths are derived by loadMPIDirectory from the chosen directory. m_policiesDir
   * is also set by loadOthersDirectory, to the policies folder under its temp directory.
   */
  public String m_policiesDir = null;
  public String m_policyGroupsFile = null;
  public String m_assignmentGroupsFile = null;
  public String m_nodeGroupsFile = null;

  public String m_actionsDir = null;
  /**
   * Only the branch of loadMPIDirectory that handles a directory without a top-level
   * policyGroups.xml sets this field. uploadFiles builds the local package folder from it.
   */
  public String m_packagesDir = null;
  public String m_nodegroupsDir = null;
  public String m_nodeGroupsFile_tmp = null;

  /**
   * Root of the incoming policy group tree. It is parsed from policyGroups.xml for MPI, or built
   * by OMUPolicyGroupsReader and extended with converted policies for Import Other.
   */
  private GroupTreeObject m_polRoot = null;

  /**
   * Leaf elements of m_polRoot, handed to the policy section. It is reset to an empty list at the
   * start of every load, so a failed load leaves no stale entries.
   */
  List<GroupTreeObjectLast> m_policies = null;

  /**
   * Maps an old policy name to its new name; importPolicies copies it from the policy section. The
   * second map is filled by importPolicies when it moves an existing server policy, keyed by the
   * incoming path with the existing path as the value.
   */
  public Map<String, String> m_policiesToRename = new HashMap<String, String>();
  public Map<String, String> m_policiesPathesToRename = new HashMap<String, String>();

  /**
   * These labels are also the combo's items. getImportType returns the combo text and every branch
   * compares it with them, so the two must stay exactly equal.
   */
  public static String IMPORT_MPI = "Import MPI";
  public static String IMPORT_OTHER = "Import Other";
  private static String[] m_importTypes = new String[2];

  static {
    m_importTypes[0] = IMPORT_MPI;
    m_importTypes[1] = IMPORT_OTHER;
  }


  public static String MON = "mon";
  public static String MSG = "msg";
  public static String MATCH_TRUE = "match_true";
  public static String MATCH_FALSE = "match_false";

  private static Map<String, Image> m_imageList = new HashMap<String, Image>();

  static {
    // A RuntimeException while filling the image map is only logged, so class initialisation still
    // finishes even if an image cannot be loaded.
    try {
      m_imageList.put(MATCH_TRUE, BMUI.IMAGE_ACCEPT_GREEN);
      m_imageList.put(MATCH_FALSE, BMUI.IMAGE_CANCEL_ROUND);
      m_imageList.put(MON, BMUI.IMAGE_MON);
      m_imageList.put(MSG, BMUI.IMAGE_MSG);
    } catch (RuntimeException e) {
      RTLogger.print(5, "Error loading image", e);
    }
  }

  public static String COLOR_GREY = "COLOR_GREY";
  public static String COLOR_RED = "COLOR_RED";

  static {
    // Registers the two colours in the JFace colour registry under the COLOR_ keys, so other code
    // can look them up by key.
    JFaceResources.getColorRegistry().put(COLOR_GREY,
                                              BMUI.color_darkGrey2.getRGB());
    JFaceResources.getColorRegistry().put(COLOR_RED,
                                              BMUI.color_major.getRGB());
  }

  /**
   * Besides publishing this instance through m_instance, the constructor takes the policy tree
   * snapshot used later for naming the OMU import folder.
   */
  public ImportMPIView() {
    m_instance = this;
    setTitleImage(BMUI.IMAGE_IMPORT);

    m_policyManager = PolicyManager.getInstance();
    m_existingPolicyTree = m_policyManager.getPolicyTree();

    m_gui = new GUIDisplayElements();
  }

  public static ImportMPIView getInstance() {
    return m_instance;
  }

  /**
   * This is a callback that will allow us
   * to create the viewer and initialize it.
   */
  public void createPartControl(Composite parent) {
    m_parent = parent;
    m_parent.setLayout(new GridLayout(1, false));

    m_compInView = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(1, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_compInView.setLayout(gl);
    m_compInView.setLayoutData(new GridData(SWT.FILL,
                                                SWT.FILL,
                                                true,
                                                true));

    createGeneralSection(m_compInView);

    m_sc = new ScrolledComposite(m_compInView, SWT.V_SCROLL | SWT.H_SCROLL);
    m_sc.setAlwaysShowScrollBars(false);
    m_sc.setExpandHorizontal(true);
    m_sc.setExpandVertical(true);
    m_sc.setLayout(new GridLayout());
    m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Scales the vertical scroll step with the wheel: an event count of 3 gives an increment of
    // 12.
    m_sc.addListener(SWT.MouseWheel, new Listener() {
      public void handleEvent(Event event) {
        ScrolledComposite sc = (ScrolledComposite) event.widget;
        ScrollBar bar = sc.getVerticalBar();
        bar.setIncrement(event.count * 4);
      }
    });

    m_mainComp = new Composite(m_sc, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginBottom = 10;
    gl.marginWidth = 10;
    m_mainComp.setLayout(gl);
    m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createPolicySection(m_mainComp);
    createAssignmentSection(m_mainComp);
    createBinarySection(m_mainComp);
    createActionSection(m_mainComp);
    createNodeGroupSection(m_mainComp);

    // A user who lacks every import right cannot pick a type or a directory. Each section was
    // already enabled or disabled by its own create method.
    if (!isUserPermitted()) {
      m_gui.enableField(m_importTypes_cbo, false);
      m_gui.enableField(m_importDirectory_field, false);
      m_gui.enableField(m_loadDir_btn, false);
      m_gui.enableField(m_reloadDir_btn, false);
    }

    // The content is set only after all sections exist, so the size computed by
    // onSectionChangeSize covers them.
    m_sc.setContent(m_mainComp);

    onSectionChangeSize();

    m_import_btn = m_gui.addButton(m_parent, IMPORT_BTN, " Start Import ", false, this);
    m_import_btn.setLayoutData(new GridData(SWT.LEFT,
                                                SWT.CENTER,
                                                false,
                                                false));
  }

  /**
   * True when the user is above GUEST for policies, binaries, actions or nodes. Assignments need
   * no separate check here, because isAsnImportAllowed also requires the policy right.
   */
  public boolean isUserPermitted() {
    if (
        isPolImportAllowed() ||
            isBinImportAllowed() ||
            isActImportAllowed() ||
            isNodImportAllowed()) {
      return true;
    }
    return false;
  }

  private boolean isPolImportAllowed() {
    if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.GUEST) {
      return true;
    }
    return false;
  }

  private boolean isBinImportAllowed() {
    if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.GUEST) {
      return true;
    }
    return false;
  }

  /**
   * Assignments need the policy, binary and assignment rights together, all above GUEST, since an
   * assignment links policies and packages.
   */
  private boolean isAsnImportAllowed() {
    if (
        (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.GUEST)
        &&
            (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.GUEST)
        &&
            (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) > UserRight.GUEST)) {
      return true;
    }
    return false;
  }

  private boolean isActImportAllowed() {
    if (
        (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) > UserRight.GUEST)
        ) {
      return true;
    }
    return false;
  }

  private boolean isNodImportAllowed() {
    if (
        (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.GUEST)
        ) {
      return true;
    }
    return false;
  }

  /**
   * Builds the Import Type group: the type combo, which starts on Import MPI, then the import
   * composite spanning both columns, then the Reload Directory button in its own composite below
   * the group.
   */
  public void createGeneralSection(Composite parent) {
    Composite generalComp = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing = 10;
    generalComp.setLayout(gl);
    generalComp.setLayoutData(new GridData(SWT.FILL,
                                               SWT.TOP,
                                               false,
                                               false));

    m_importTypeGrp = new Group(generalComp, SWT.NONE);
    m_importTypeGrp.setText("Import Type");
    m_importTypeGrp.setLayout(new GridLayout(2, false));
    m_importTypeGrp.setLayoutData(new GridData(SWT.FILL,
                                                   SWT.FILL,
                                                   true,
                                                   false));

    m_importTypes_cbo =
        m_gui.addDropDown(m_importTypeGrp,
                          IMPORT_TYPES_CBO,
                          "Type: ",
                          m_importTypes,
                          m_importTypes[0],
                          null,
                          1,
                          1,
                          1,
                          5,
                          null);
    ((GridData) m_importTypes_cbo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
    ((GridData) m_importTypes_cbo.getLayoutData()).grabExcessHorizontalSpace = false;

    m_importComp = new Composite(m_importTypeGrp, SWT.NONE);
    gl = new GridLayout(3, false);
    gl.marginWidth = 1;
    m_importComp.setLayout(gl);
    m_importComp.setLayoutData(new GridData(SWT.FILL,
                                                SWT.TOP,
                                                true,
                                                false,
                                                2,
                                                1));

    // init is true here, so the tooltip from the last directory is not applied while the view is
    // first being built.
    createImportComposite(IMPORT_MPI, true);

    Composite btnComp = new Composite(generalComp, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginWidth = 0;
    btnComp.setLayout(gl);
    btnComp.setLayoutData(new GridData(SWT.LEFT,
                                           SWT.TOP,
                                           false,
                                           false,
                                           2,
                                           1));

    m_reloadDir_btn = m_gui.addButton(btnComp,
                                                  RELOAD_DIR_BTN,
                                                  " Reload Directory",
                                                  false,
                                                  this);
    m_reloadDir_btn.setLayoutData(new GridData(SWT.LEFT,
                                                   SWT.CENTER,
                                                   false,
                                                   false));
  }

  /**
   * Disposes the old children of m_importComp before adding new ones, so m_importDirectory_field
   * and m_loadDir_btn always point at live widgets. The two types build the same field and button
   * and differ only in the label text; any other type returns before the relayout.
   */
  public void createImportComposite(String type, boolean init) {

    if (type.equals(IMPORT_MPI)) {
      clearComposite(m_importComp);

      m_importDirectory_field = m_gui.addInputFieldSingle(m_importComp,
                                                              IMPORT_DIR_FIELD,
                                                              "Import Directory: ",
                                                              "",
                                                              1,
                                                              1,
                                                              1,
                                                              1,
                                                              60,
                                                              this);

      m_loadDir_btn = m_gui.addButton(m_importComp,
                                          LOAD_DIR_BTN,
                                          " Load Directory ",
                                          true,
                                          this);
    }
    else if (type.equals(IMPORT_OTHER)) {
        clearComposite(m_importComp);
        m_importDirectory_field = m_gui.addInputFieldSingle(m_importComp,
                                                            IMPORT_DIR_FIELD,
                                                            "Import Directory",
                                                            "",
                                                            1,
                                                            1,
                                                            1,
                                                            1,
                                                            60,
                                                            this);

        m_loadDir_btn = m_gui.addButton(m_importComp,
                                        LOAD_DIR_BTN,
                                        " Load Directory ",
                                        true,
                                        this);
      }
    else {
      return;
    }

    // When the composite is rebuilt after start-up, the load button is enabled again and shows the
    // last directory as its tooltip, provided one was chosen.
    if (!init) {
      if (m_lastDirSelected != null && m_lastDirSelected.length() > 0) {
        m_gui.enableField(m_loadDir_btn, true);
        m_loadDir_btn.setToolTipText(m_lastDirSelected);
      }
    }

    // Lays out and packs the rebuilt composite, then gives the group fresh fill data so it
    // stretches across the width again.
    m_importComp.layout(true);
    m_importComp.pack(true);

    m_importTypeGrp.layout(true);
    m_importTypeGrp.setLayoutData(new GridData(SWT.FILL,
                                                   SWT.FILL,
                                                   true,
                                                   false));
  }

  /**
   * With the policy right, the section is initialised, coloured and registered for expansion
   * events, so expanding or collapsing it resizes the scroll area. Without the right it stays
   * collapsed and disabled, and the update and clear methods skip disabled sections. The four
   * create methods that follow work the same way, each with its own right check.
   */
  public void createPolicySection(Composite parent) {
    m_polSection = new ImportMPIPolicySection(parent, m_instance);
    m_polSection.setFont(BMUI.font_arial8_bold);
    if (isPolImportAllowed()) {
      m_polSection.initSection();
      m_polSection.setToggleColor(BMUI.color_selected);
      m_polSection.setTitleBarForeground(BMUI.color_selected);
      m_polSection.addExpansionListener(this);
    }
    else {
      m_polSection.setExpanded(false);
      m_polSection.setEnabled(false);
    }
  }

  public void createAssignmentSection(Composite parent) {
    m_asnSection = new ImportMPIAsnSection(parent, m_instance);
    m_asnSection.setFont(BMUI.font_arial8_bold);
    if (isAsnImportAllowed()) {
      m_asnSection.initSection();
      m_asnSection.setToggleColor(BMUI.color_selected);
      m_asnSection.setTitleBarForeground(BMUI.color_selected);
      m_asnSection.addExpansionListener(this);
    }
    else {
      m_asnSection.setExpanded(false);
      m_asnSection.setEnabled(false);
    }
  }

  public void createBinarySection(Composite parent) {
    m_binSection = new ImportMPIBinarySection(parent, m_instance);
    m_binSection.setFont(BMUI.font_arial8_bold);
    if (isBinImportAllowed()) {
      m_binSection.initSection();
      m_binSection.setToggleColor(BMUI.color_selected);
      m_binSection.setTitleBarForeground(BMUI.color_selected);
      m_binSection.addExpansionListener(this);
    }
    else {
      m_binSection.setExpanded(false);
      m_binSection.setEnabled(false);
    }
  }

  public void createActionSection(Composite parent) {
    m_actSection = new ImportMPIActionSection(parent, m_instance);
    m_actSection.setFont(BMUI.font_arial8_bold);
    if (isActImportAllowed()) {
      m_actSection.initSection();
      m_actSection.setToggleColor(BMUI.color_selected);
      m_actSection.setTitleBarForeground(BMUI.color_selected);
      m_actSection.addExpansionListener(this);
    }
    else {
      m_actSection.setExpanded(false);
      m_actSection.setEnabled(false);
    }
  }

  public void createNodeGroupSection(Composite parent) {
    m_nodSection = new ImportMPINodeGroupsSection(parent, m_instance);
    m_nodSection.setFont(BMUI.font_arial8_bold);
    if (isNodImportAllowed()) {
      m_nodSection.initSection();
      m_nodSection.setToggleColor(BMUI.color_selected);
      m_nodSection.setTitleBarForeground(BMUI.color_selected);
      m_nodSection.addExpansionListener(this);
    }
    else {
      m_nodSection.setExpanded(false);
      m_nodSection.setEnabled(false);
    }
  }

  /**
   * Both import types open a directory dialog that starts at the last chosen directory. A
   * cancelled dialog returns null and changes nothing. When load is false the chosen path is only
   * written into the field.
   */
  public void browseAndLoadDirectory(String importType, boolean load) {
    if (importType.equals(IMPORT_MPI)) {
      DirectoryDialog fd = new DirectoryDialog(Display.getCurrent().getActiveShell());
      if (m_lastDirSelected != null) {
        fd.setFilterPath(m_lastDirSelected);
      }
      fd.setText("   Select MPI's Directory");
      fd.setMessage("Select a directory");

      String dirName = fd.open();
      if (dirName != null && dirName.length() > 0) {
        m_lastDirSelected = dirName;
        m_importDirectory_field.setText(m_lastDirSelected);
        if (load) {
          loadMPIDirectory(m_lastDirSelected);
        }
      }
    }
    else if (importType.equals(IMPORT_OTHER)) {
      DirectoryDialog fd = new DirectoryDialog(Display.getCurrent().getActiveShell());
      if (m_lastDirSelected != null) {
        fd.setFilterPath(m_lastDirSelected);
      }
      fd.setText("   Select OMU Export Directory");
      fd.setMessage("Select a directory");

      String dirName = fd.open();
      if (dirName != null && dirName.length() > 0) {
          m_lastDirSelected = dirName;
          m_importDirectory_field.setText(m_lastDirSelected);
          if (load) {
            loadOthersDirectory(m_lastDirSelected);
          }
      }
    }

    // Reload Directory is enabled whenever the field holds any text, including text left over from
    // an earlier choice when the dialog was cancelled.
    if (m_importDirectory_field.getText().length() > 0) {
      m_gui.enableField(m_reloadDir_btn, true);
    }
  }

  /**
   * Accepts two layouts. In the first, policyGroups.xml sits directly in the chosen directory. In
   * the second, the directory has policies, actions, packages and nodes subfolders. For "/exp" the
   * second layout gives "/exp/policies/policyGroups.xml" and "/exp/nodes/nodeGroups.xml".
   */
  public void loadMPIDirectory(String dirName) {
    if (dirName == null) {
      return;
    }

    // Sections are cleared before any check, so a directory that fails the checks leaves them
    // empty rather than showing the previous load.
    clearSections();

    if (!dirName.endsWith(File.separator)) {
      dirName += File.separator;
    }

    // dirName already ends with a separator here, so the root-level file is looked for directly
    // inside the chosen directory.
    m_policyGroupsFile = dirName + File.separator + "policyGroups.xml";
    File pg = new File(m_policyGroupsFile);
    if (pg.exists()) {
      // In the root layout the chosen directory is the policy directory itself, and the subfolder
      // paths are not set.
      m_polGrpFile = pg;
      m_policiesDir = dirName;
      loadPolGrpsXmlFile(true);
      m_gui.enableField(m_loadDir_btn, true);
      if (m_lastDirSelected != null) {
        m_reloadDir_btn.setToolTipText(m_lastDirSelected);
        if (m_importDirectory_field.getText().trim().equals("")) {
          m_importDirectory_field.setText(m_lastDirSelected);
        }
      }
    }
    else {
      // no policyGroups.xml file
      m_policies = new ArrayList<GroupTreeObjectLast>(0);
      m_polRoot = null;

      m_policiesDir = dirName + "policies";
      m_policyGroupsFile = m_policiesDir + File.separator + "policyGroups.xml";
      m_actionsDir = dirName + "actions";
      m_packagesDir = dirName + "packages";
      m_nodegroupsDir = dirName + "nodes";
      m_nodeGroupsFile = m_nodegroupsDir + File.separator + "nodeGroups.xml";

      m_nodeGroupsFile_tmp = Repository.getUserTmpDirectory() + File.separator + "nodeGroups4Import_tmp.xml";
      File pgDir = new File(m_policiesDir);
      if (pgDir.exists() && pgDir.isDirectory()) {
        File[] list = pgDir.listFiles();
        // An empty policies folder, or one that cannot be listed, stops the load with an
        // information box. m_policies stays empty, so the policy section collapses.
        if (list == null || list.length == 0) {
          RTLogger.print(5,
                             "MPI Import: empty directory, no policies found to import");
          new ShowMessageBox("  MPI Import",
                             "No Policies found in \n" + m_policiesDir,
                             SWT.ICON_INFORMATION);
        }
        else {
          pg = new File(m_policyGroupsFile);
          if (!pg.exists()) {
            RTLogger.print(5,
                               "MPI Import: policyGroups.xml does not exist!");
            new ShowMessageBox("  MPI Import",
                               "policyGroups.xml does not exist in \n" + m_policiesDir,
                               SWT.ICON_INFORMATION);
          }
          else {
            m_polGrpFile = pg;
            loadPolGrpsXmlFile(true);
            m_gui.enableField(m_loadDir_btn, true);
            if (m_lastDirSelected != null) {
              m_loadDir_btn.setToolTipText(m_lastDirSelected);
              if (m_importDirectory_field.getText().trim().equals("")) {
                m_importDirectory_field.setText(m_lastDirSelected);
              }
            }
          }
        }
      }
      else {
        RTLogger.print(5,
                           "MPI Import: policies directory does not exist!");
        new ShowMessageBox("  MPI Import",
                           "Missing Policy Directory: \n" + m_policiesDir,
                           SWT.ICON_INFORMATION);
      }
    }

    // Enabling and collapsing the sections by the current type comes before updateSections,
    // because the update methods skip disabled sections.
    checkEnabledStatus();

    // The nodes file is resolved from m_lastDirSelected rather than dirName. On Reload Directory
    // and after a dialog choice the two are the same directory.
    updateSections(m_lastDirSelected, IMPORT_MPI);

  }

  @SuppressWarnings("deprecation")
  public void loadOthersDirectory(String dirName) {
    // Reset before the null check, so even an early return leaves no policies from an earlier
    // load.
    m_policies = new ArrayList<GroupTreeObjectLast>(0);
      if (dirName == null) {
        return;
      }

      if (!dirName.endsWith(File.separator)) {
        dirName += File.separator;
      }

      String tempDir = dirName + "temp";
      SALogger logger = new SALogger(Repository.getUserDirectory(), "OMUImport_", 3, 10L);
      int deduplicationMode = 2;
      ImportMPIPropertiesDialog dialog = new ImportMPIPropertiesDialog(Display.getCurrent().getActiveShell(), tempDir);
      dialog.setBlockOnOpen(true);
      // A return code of 1 is the dialog's cancel code; cancelling leaves everything else
      // unchanged. The 2 set above is only a default, replaced by the dialog's choice.
      int dialogRes = dialog.open();
      if (dialogRes == 1) {
        return;
      }
      tempDir = dialog.getTempDir();
      if (!tempDir.endsWith(File.separator)) {
        tempDir += File.separator;
      }
      deduplicationMode = dialog.getdedupFlag();

      File omu_C_TEMPLATES = null;
      File omu_Instructions = null;
      List<File> omu_INTERFACEs = new LinkedList<File>();
      File omu_TEMPLATE_GROUPS = null;

      File omu_NODES = null;
      File omu_NODE_GROUPS = null;

      // The C and C/TEMPLATES folders are required. A missing one throws, and the catch below
      // shows its message and ends the load. Every other input file is optional and is checked for
      // existence and readability where it is read.
      try {
        File omu_dir = new File(dirName);
        if (!omu_dir.exists()) {
          throw new RuntimeException("Directory not found: " + dirName);
        }
        File omu_C = new File(omu_dir, "C");
        if (!omu_C.exists()) {
          throw new RuntimeException("Directory not found: " + dirName + "C");
        }
        omu_C_TEMPLATES = new File(omu_C, "TEMPLATES");
        if (!omu_C_TEMPLATES.exists()) {
          throw new RuntimeException("Directory not found: " + dirName + "C/TEMPLATES");
        }
        omu_Instructions = new File(dirName + "C/OTHER/INSTINTF/instintf.dat");
        omu_Instructions.exists();
        omu_TEMPLATE_GROUPS = new File(dirName + "C/TEMPLATES/TEMPLGROUP/templgroup.dat");
        omu_TEMPLATE_GROUPS.exists();

        omu_NODE_GROUPS = new File(dirName + "C/NODEGROUPS/nodegroups.dat");
        omu_NODE_GROUPS.exists();

        omu_NODES = new File(dirName + "C/NODES/nodes.dat");
        omu_NODES.exists();

        List<String> filesToImportPolicies = new LinkedList<String>();

        // Files from the SCHEDULE, TRAP, MONITOR, LOGFILE and INTERFACE template folders are all
        // collected into one list. Interface templates are also kept separately, because they
        // decide whether the instruction interfaces are read.
        File shedDir = new File(dirName + "C/TEMPLATES/SCHEDULE");
        if (shedDir.exists() && shedDir.isDirectory()) {
          for (File f : shedDir.listFiles()) {
            filesToImportPolicies.add(f.getCanonicalPath());
          }
        }

        File trapsDir = new File(dirName + "C/TEMPLATES/TRAP");
        if (trapsDir.exists() && trapsDir.isDirectory()) {
          for (File f : trapsDir.listFiles()) {
            filesToImportPolicies.add(f.getCanonicalPath());
          }
        }

        File monitorsDir = new File(dirName + "C/TEMPLATES/MONITOR");
        if (monitorsDir.exists() && monitorsDir.isDirectory()) {
          for (File f : monitorsDir.listFiles()) {
            filesToImportPolicies.add(f.getCanonicalPath());
          }
        }

        File logfileDir = new File(dirName + "C/TEMPLATES/LOGFILE");
        if (logfileDir.exists() && logfileDir.isDirectory()) {
          for (File f : logfileDir.listFiles()) {
            filesToImportPolicies.add(f.getCanonicalPath());
          }
        }

        File interfaceDir = new File(dirName + "C/TEMPLATES/INTERFACE");
        if (interfaceDir.exists() && interfaceDir.isDirectory()) {
          for (File f : interfaceDir.listFiles()) {
            filesToImportPolicies.add(f.getCanonicalPath());
            omu_INTERFACEs.add(f);
          }
        }

        m_importOthersFileNames = filesToImportPolicies.toArray(new String[] {});
      } catch (Throwable e) {
        RTLogger.print(5, "Error converting OMU configuration.", e);
        ShowMessageBox m = new ShowMessageBox("Loading Import Directory",
                                              e.getMessage(),
                                              SWT.ICON_ERROR);
        return;
      }
        // Under Import Other this disables the binary and action sections, so clearSections,
        // called next, and the later updates skip them.
        checkEnabledStatus();

        clearSections();

        // A non-blocking dialog so the steps below can report progress while they run.
        ProgressDialog pdTOP = new ProgressDialog("  Initialization ",
                                                  "",
                                                  SWT.NONE,
                                                  6);
        pdTOP.setBlockOnOpen(false);
        pdTOP.open();
        try {

          // Instruction interfaces are read only when at least one INTERFACE template exists and
          // instintf.dat is readable. A failure shows a warning naming the template and the load
          // goes on.
          if (omu_INTERFACEs.size() > 0 &&
              omu_Instructions.exists() && omu_Instructions.canRead()) {
            pdTOP.setProgress("Reading instruction interfaces", 0);
            for (File tmpl : omu_INTERFACEs) {
              try {
                OMUInstructionsReader.readFile(omu_Instructions, logger);
                OMUInstructionsReader.registerInterfaces(logger);
              } catch (Throwable e) {
                new ShowMessageBox("Warning",
                                   "Reading instruction interfaces failed.\nFile:" +
                                   tmpl.getCanonicalPath() + "\n" +
                                   e.getMessage(),
                                   SWT.ICON_WARNING);
              }
            }
          }

          pdTOP.setProgress("Reading node groups", pdTOP.getCurrent() + 1);
          // The reader's trees are cleared before node groups and nodes are read. Each of the two
          // files is optional, and a failure in one only warns.
          OMUNodeGroupsReader.clearTrees();
          if (omu_NODE_GROUPS.exists() && omu_NODE_GROUPS.canRead()) {
            try {
              OMUNodeGroupsReader.readFile(omu_NODE_GROUPS, logger);
            } catch (Throwable e) {
              new ShowMessageBox("Warning",
                                 "Reading node groups failed.\n" + e.getMessage(),
                                 SWT.ICON_WARNING);
            }
          }
          if (omu_NODES.exists() && omu_NODES.canRead()) {
            try {
              OMUNodeGroupsReader.readFile(omu_NODES, logger);
            } catch (Throwable e) {
              new ShowMessageBox("Warning",
                                 "Reading nodes failed.\n" + e.getMessage(),
                                 SWT.ICON_WARNING);
            }
          }

          pdTOP.setProgress("Reading template groups", pdTOP.getCurrent() + 1);
          try {
            // Template groups become the skeleton of the incoming policy tree. A read failure
            // leaves m_polRoot as whatever tree the reader then returns.
            OMUPolicyGroupsReader.clearTrees();
            try {
              if (omu_TEMPLATE_GROUPS.exists() && omu_TEMPLATE_GROUPS.canRead()) {
                OMUPolicyGroupsReader.readFile(omu_TEMPLATE_GROUPS, logger);
              }
            } catch (Throwable e) {
              new ShowMessageBox("Warning",
                                 "Reading policy groups failed.\n" + e.getMessage(),
                                 SWT.ICON_WARNING);
            }
          }
          catch (Throwable e1) {
            RTLogger.print(5, "Ie34123", e1);
          }
          m_polRoot = null;
          m_polRoot = OMUPolicyGroupsReader.getPolicyTree();

          pdTOP.setProgress("Cleaning temp directory", pdTOP.getCurrent() + 1);
          File policies = null;
          File temp = new File(tempDir);
          // An existing temp directory is emptied first. Its paths are collected, reversed so
          // children are deleted before their parents, and deleted one by one while the bar counts
          // them.
          if (temp.exists()) {
            try {
              List<File> toDelete = FileUtils.getPathsRecursive(tempDir);
              pdTOP.setMaximum(toDelete.size());
              pdTOP.setProgress("", 0);
              // delete children before their parent directories
              Collections.reverse(toDelete);
              for (File file : toDelete) {
                boolean isDir = file.isDirectory();
                String path = file.getPath();
                if (file.delete()) {
                  String text = "Deleted file: " + path;
                  if (isDir) {
                    text = "Deleted directory: " + path;
                  }
                  pdTOP.setProgress(text, pdTOP.getCurrent() + 1);
                }
                else {
                  boolean deleted = false;
                  // A file that cannot be deleted blocks the load until the user retries
                  // successfully or chooses Stop, which is return code 1 and ends the whole load.
                  // The finally block still closes the progress dialog.
                  do {
                    ShowSimpleDialog retryDialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(),
                                                                        "Error deleting file.",
                                                                        " Can't delete file: " +
                                                                        path,
                                                                        "Retry",
                                                                        "Stop");
                    retryDialog.setBlockOnOpen(true);
                    int stopRes = retryDialog.open();
                    if (stopRes == 1) {
                      return;
                    }
                    deleted = file.delete();
                  } while (!deleted);
                }
              }
            } catch (IOException e) {
              RTLogger.print(5, "Error deleting temp directory.", e);
              ShowMessageBox m = new ShowMessageBox("deleting temp directory",
                                                    e.getMessage(),
                                                    SWT.ICON_ERROR);
              return;
            }
            // Returns the bar to a small range for the steps that remain after the possibly long
            // delete phase.
            pdTOP.setMaximum(3);
            pdTOP.setProgress("", 0);
          }

          // mkdirs returns false when it creates nothing, and either that or a failure to create
          // the policies subfolder ends the load with an error box.
          if (!temp.mkdirs()) {
            ShowMessageBox m = new ShowMessageBox("creating temp directory",
                                                  "Unable to create temp directory: " +
                                                  tempDir,
                                                  SWT.ICON_ERROR);
            return;
          }
          else {
            policies = new File(temp, "policies");
            if (!policies.mkdirs()) {
              ShowMessageBox m = new ShowMessageBox("creating policies directory",
                                                    "Unable to create temp policies directory: " +
                                                    tempDir + "policies",
                                                    SWT.ICON_ERROR);
              return;
            }
            else {
              // Writes policyGroups.xml and assignmentGroups.xml into temp/policies and
              // nodeGroups.xml into temp/nodes, the same places loadMPIDirectory expects in an MPI
              // export. This lets updateSections and the sections read the converted data
              // unchanged.
              String pgroupsxml = tempDir + "policies/policyGroups.xml";
              m_polGrpFile = new File(pgroupsxml);
              // Empty groups are removed before the tree is saved, so the policy section does not
              // list folders that have no templates.
              GroupTreeObject.cleanEmptyGroups(m_polRoot, m_polRoot);

              pdTOP.setProgress("Storing policy groups file", pdTOP.getCurrent() + 1);
              OMUPolicyGroupsReader.saveTree(m_polRoot, pgroupsxml);

              pdTOP.setProgress("Storing assignment groups file", pdTOP.getCurrent() + 1);
              OMUPolicyGroupsReader.saveTree(OMUPolicyGroupsReader.getAsnTree(),
                                                 tempDir + "policies/assignmentGroups.xml");

              File nodesF = new File(tempDir + "nodes");
              nodesF.mkdirs();
              OMUNodeGroupsReader.saveNodeGroupXML(tempDir + "nodes/nodeGroups.xml");

            }
          }
        } catch (Throwable t) {
          // Unexpected errors in the whole preparation phase are only logged, and conversion still
          // runs afterwards.
          RTLogger.print(1,
                         "Other Import: Unexpected error",
                         t);
        }
        finally {
          try {
            pdTOP.close();
          } catch (Throwable r) {
            //ignore
          }
        }

      // first free "OMUImport_<n>" folder that does not exist yet
      GroupTreeObject dummy = null;
      // Picks the lowest N from 1 for which "/root/Policies/OMUImport_N" is absent from the
      // existing server tree, and creates that path in the incoming tree. With OMUImport_1 and
      // OMUImport_2 already on the server, converted policies without a template group land in
      // OMUImport_3.
      for (int i = 0; i < 1000000; i++) {
          String pathDummy = "/root/Policies/OMUImport_" + (i + 1);
          GroupTreeObject existing = getExistingPolTree().searchPath(pathDummy, BMUI.type_folder);
          if (existing == null) {
            dummy = GroupTreeObject.createPath(pathDummy, m_polRoot);
            break;
          }
        }

      for (int i = 0; i < m_importOthersFileNames.length; i++) {
        String pName = m_importOthersFileNames[i];
        if (pName == null) {
          return;
        }
        try {
          File pg = new File(pName);
          // Missing, non-regular or unreadable entries are skipped without a message.
          if (!pg.exists() || !pg.isFile()) {
            continue;
          }
          if (!pg.canRead()) {
            continue;
          }
          String fname =  m_importOthersFileNames[i];
          int indOf = fname.lastIndexOf(".");
          if (indOf != -1) {
            fname =  m_importOthersFileNames[i].substring(0, indOf);
          }

          PolicyConvereter pc = new PolicyConvereter(logger, deduplicationMode);
          pc.readFile(pg);

          // The prefix before the first underscore of the file name is passed on to the converter;
          // "APP_cpu.dat" gives "APP", and a name without an underscore gives an empty string.
          int indexOf = pg.getName().indexOf("_");
          String spiName = "";
          if (indexOf != -1) {
            spiName = pg.getName().substring(0, indexOf);
          }

          // The converter's main policy is stored first. Each additional converter in m_REST is
          // stored the same way, under its own progress dialog. One failing entry shows an error
          // and the rest continue.
          storeAndCheck(tempDir, dummy, pc, spiName);

          if (pc.m_REST.size() > 0) {
            ProgressDialog pd = new ProgressDialog("   Loading " + m_importOthersFileNames[i],
                                                       "",
                                                       SWT.NONE,
                                                       pc.m_REST.size());
            pd.setBlockOnOpen(false);
            pd.open();
            try {
              int processingNumber = 0;
              for (int j = 0; j < pc.m_REST.size(); j++) {
                Object name = "policy #" + j;
                try {
                  PolicyConvereter pc2 = pc.m_REST.get(j);
                  // name falls back to "policy #j" when reading the converter or its first monitor
                  // entry throws, so the error box can still name the entry.
                  name = pc2.m_monitor.get(0);
                  pd.setProgress("Processing " + name, ++processingNumber);

                  storeAndCheck(tempDir, dummy, pc2, spiName);
                } catch (Throwable e) {
                  new ShowMessageBox("Loading Import Directory",
                                     "Can't convert Policy " + name,
                                     SWT.ICON_ERROR);

                }
              }
            }
            finally {
              try {
                pd.close();
              } catch (Throwable r) {
                //ignore
              }
            }
          }
        }
        catch (Throwable e) {
          // A failure anywhere in one template file is logged to both loggers and shown. The loop
          // then moves to the next file.
          RTLogger.print(4, "Error converting Policy.", e);
          logger.print(1,
                       "Error processing file " + pName + " " + e.getMessage());
          new ShowMessageBox("Loading Import Directory",
                             "Error processing file " + pName + "\n" + e.getMessage(),
                             SWT.ICON_ERROR);
        }
      }

      // The OMUImport folder is removed again when no converted policy needed it, so it is not
      // offered for import as an empty folder.
      if (dummy != null) {
        if (dummy.getElements().size() == 0) {
          dummy.getParent().removeElement(dummy);
        }
      }
      // Collects the leaves only after conversion, so they include both grouped policies and those
      // added to the OMUImport folder.
      m_policies = GroupTreeObject.collectElements(m_polRoot);
      m_policiesDir = tempDir + "policies";
      updateSections(tempDir, IMPORT_OTHER);
      m_gui.enableField(m_loadDir_btn, true);
      if (m_lastDirSelected != null) {
        m_reloadDir_btn.setToolTipText(m_lastDirSelected);
        if (m_importDirectory_field.getText().trim().equals("")) {
          m_importDirectory_field.setText(m_lastDirSelected);
        }
      }
    }

    /**
     * Builds a policy from the converter, writes it into tempDir/policies, and reads the written
     * file back with the PolicyManager method that throws, which checks that the file loads. A
     * policy that loads is added to the OMUImport folder if the tree lacks it. One that fails is
     * reported and removed from m_polRoot by name and type, so it is not offered for import.
     */
    private void storeAndCheck(String tempDir, GroupTreeObject dummy, PolicyConvereter pc, String spiName) throws Throwable {
    PolicyFactory pfactory = new PolicyFactory();
    AbstractPolicy ap = createPolicy(pc, spiName);
    String filename = pfactory.storePolicy(tempDir + "policies/", ap);

    if (ap instanceof Policy) {
      try {
        PolicyManager.getInstance().getMonitorPolicyThrowEx(new File(filename));
        addToDummyIfNecessary(dummy, ap);
      } catch (Throwable e) {
        ShowMessageDialog sd = new ShowMessageDialog(Display.getCurrent().getActiveShell(),
                                                     "Checking policy",
                                                     "Can't convert Policy " +
                                                         ap.getName(),
                                                     e.getMessage(),
                                                     "",
          false,
          "Close",
          200);
        sd.setImage(BMUI.IMAGE_BOX_CRITICAL);
        sd.open();
        GroupTreeObjectLast gtol = m_polRoot.findElement(ap.getName(), BMUI.type_mon);
        if (gtol != null) {
          gtol.getParent().removeElement(gtol);
        }
      }
    } else if (ap instanceof MsgPolicy) {
            try {
              PolicyManager.getInstance().getMessagePolicyThrowEx(new File(filename));
              addToDummyIfNecessary(dummy, ap);
            } catch (Throwable e) {
        ShowMessageDialog sd = new ShowMessageDialog(Display.getCurrent().getActiveShell(),
                                                     "Checking policy",
                                                     "Can't convert Policy " +
                                                         ap.getName(),
                                                     e.getMessage(),
                                                     "",
          false,
          "Close",
          200);
        sd.open();
        GroupTreeObjectLast gtol = m_polRoot.findElement(ap.getName(), BMUI.type_msg);
        if (gtol != null) {
          gtol.getParent().removeElement(gtol);
        }
      }
    }
  }

    /**
     * Adds a leaf of the matching type only when m_polRoot has no element with that name and type.
     * Since the OMUImport folder lies inside m_polRoot, a policy already placed by a template
     * group, or already added, is not added twice.
     */
    private void addToDummyIfNecessary(GroupTreeObject dummy, AbstractPolicy ap) {
        if (ap instanceof MsgPolicy) {
          if (m_polRoot.findElement(ap.getName(), BMUI.type_msg) == null) {
            dummy.addElement(new GroupTreeObjectLast(new TreeObject(ap.getName(), BMUI.type_msg, null), null, null));
          }
        } else {
          if (ap instanceof Policy) {
            if (m_polRoot.findElement(ap.getName(), BMUI.type_mon) == null) {
              dummy.addElement(new GroupTreeObjectLast(new TreeObject(ap.getName(), BMUI.type_mon, null), null, null));
            }
          }
        }
      }

    /**
     * A converter that yields a named message policy produces a MsgPolicy; otherwise a monitor
     * Policy is built. A policy without conditions gets one default condition, so it is never
     * stored with an empty condition list.
     */
    private AbstractPolicy createPolicy(PolicyConvereter pc, String spiName) {
    AbstractPolicy ap = null;
      MsgPolicy mp = pc.createMsgPolicy(spiName);
      if (mp.getName() != null) {
        MsgConditions mcs = pc.createMsgConditions(mp);
        if (mcs.getConditionList().size() == 0) {
          // The single default message condition is set to stop evaluation.
          MsgCondition mc = MsgCondition.getNew(0);
          mc.setStopEvaluation(true);
          mcs.addCondition(mc);
        }
        mp.setConditions(mcs);
        ap = mp;
      }
    else {
        Policy p  = pc.createPolicy(spiName);
        Conditions cnds = pc.createConditions(p);
        if (cnds.getConditionList().size() == 0) {
          Condition c = Condition.getNew(0);
          // The threshold and reset of the default monitor condition depend on the policy type:
          // 1.0 for MAXTHRESHOLD and -1.0 for every other type. The help text marks it as an
          // imported trigger policy that never matches.
          if (p.getType().equals("MAXTHRESHOLD")){
            c.setThreshold(1.0);
            c.setReset(1.0);
          }
          else {
            c.setThreshold(-1.0);
            c.setReset(-1.0);
          }
          c.setHelptext("Imported trigger policy. This condition will never match.");
          c.setSetText("Trigger policy <$NAME>");
          cnds.addCondition(c);
        }
        p.setConditions(cnds);
        ap = p;
      }
    return ap;
  }

  /**
   * m_policies and m_polRoot are reset first, so a missing or unparsable file leaves an empty list
   * and a null root. Errors are shown in a message box, and the stream is closed in finally.
   * doUpdateSections is not consulted.
   */
  public void loadPolGrpsXmlFile(boolean doUpdateSections) {
    m_policies = new ArrayList<GroupTreeObjectLast>(0);
    m_polRoot = null;
    XMLTree m_xt = new XMLTree();
    FileInputStream io = null;

    try {
      io = new FileInputStream(m_polGrpFile);
      m_polRoot = m_xt.parseXML(io, true);
      // All leaves under the parsed root. An empty result is only logged; the policy section then
      // collapses in updatePolSection.
      m_policies = m_polRoot.getAllGTOLs();
      if (m_policies.size() == 0) {
        RTLogger.print(4,
        		"No Policies to import, policyGroups.xml file is empty.");
      }
      m_importDirectory_field.setText(m_lastDirSelected);

    } catch (FileNotFoundException e) {
      ShowMessageBox m = new ShowMessageBox("  MPI Import",
                                            "Cannot find policyGroups.xml File!",
                                            SWT.ICON_ERROR);
    } catch (Throwable e) {
      ShowMessageBox m = new ShowMessageBox("  MPI Import",
                                            "Cannot parse policyGroups.xml File!",
                                            SWT.ICON_ERROR);
    } finally {
      try {
        if (io != null) {
          io.close();
        }
      } catch (IOException e) {
        //ignore
      }
    }
  }

  /**
   * For Import MPI each section is enabled and expanded exactly when the user has its right. For
   * Import Other, assignments and node groups are turned on and binaries and actions off whatever
   * the rights are, since no binaries or actions are produced from that export. The policy section
   * is left as it is.
   */
  public void checkEnabledStatus() {
    if (getImportType().equals(IMPORT_MPI)) {
      m_asnSection.setEnabled(isAsnImportAllowed());
      m_binSection.setEnabled(isBinImportAllowed());
      m_actSection.setEnabled(isActImportAllowed());
      m_nodSection.setEnabled(isNodImportAllowed());

      m_asnSection.setExpanded(isAsnImportAllowed());
      m_binSection.setExpanded(isBinImportAllowed());
      m_actSection.setExpanded(isActImportAllowed());
      m_nodSection.setExpanded(isNodImportAllowed());
    }
    else if (getImportType().equals(IMPORT_OTHER)) {
      m_asnSection.setExpanded(true);
      m_binSection.setExpanded(false);
      m_actSection.setExpanded(false);
      m_nodSection.setExpanded(true);
      m_asnSection.setEnabled(true);
      m_binSection.setEnabled(false);
      m_actSection.setEnabled(false);
      m_nodSection.setEnabled(true);
    }
  }

  /**
   * Refreshes the enabled sections in a fixed order: policies, binaries, assignments, actions and
   * node groups. The progress dialog is closed in finally even when a section throws. The node
   * groups file is derived from importRootDir, so "/exp" gives "/exp/nodes/nodeGroups.xml".
   */
  public void updateSections(String importRootDir, String importType) {
    try {
      // Reuses the shared dialog while its shell is still alive, and creates a new one only when
      // it is missing or disposed.
      if (pd == null || pd.getShell() == null || pd.getShell().isDisposed()) {
        pd = new ProgressDialog("Import MPI", "Reading data", 1, 5);
      }
      pd.setBlockOnOpen(false);
      pd.open();

      updatePolSection();

      updateBinSection();

      updateAsnSection(false);
      updateProgressBar("Reading Actions", 1, 2);

      updateActSection();
      updateProgressBar("Reading Actions", 2, 2);

      String ngXml = importRootDir;
      // A root already ending in "/" or "\" is not given a second separator.
      if (!ngXml.endsWith("/") && !importRootDir.endsWith("\\")) {
        ngXml += File.separator;
      }
      ngXml += "nodes/nodeGroups.xml";

      updateProgressBar("Reading Node groups", 1, 2);
      updateNodSection(ngXml, importType);
      updateProgressBar("Reading Node groups", 2, 2);

      // Sections may change height after an update, so the scroll area's minimum size is computed
      // again.
      onSectionChangeSize();

    }
      finally {
      try {
        pd.close();
      } catch (Throwable r) {
        //ignore
      }
    }

  }

  /**
   * The maximum is changed only when it differs. Any error, such as a dialog that is already
   * closed, is swallowed, so a progress problem never stops a load.
   */
  public void updateProgressBar(String text, int progress, int max) {
    try {
      if (pd.getMaximum() != max) {
        pd.setMaximum(max);
      }
      pd.setProgress(text, progress);
    } catch (Throwable r) {
      //ignore
    }
  }

  /**
   * The minimum size is the main composite's preferred size, so scroll bars appear once the
   * expanded sections are larger than the visible area.
   */
  public void onSectionChangeSize() {
    m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
  }

  /**
   * Runs the import steps one after another. Import MPI does policies, binaries, actions and node
   * groups; Import Other does policies and node groups. Both then refresh the binaries view, fetch
   * policies, import assignments, fetch assignments and restart the assignment client. An
   * exception in one step is reported and the next step still runs. A policy import that returns
   * false ends the method at once, and the directory reload at the end does not happen.
   */
  public void startImport() {

    // Set for the duration of the import and cleared after the assignments have been fetched and
    // restarted, or when the import ends early.
    GuiClient.m_ignorePending = true;

    String importType = getImportType();
    RTLogger.print(5, "START IMPORT (" + importType + ") ***");

    try {
    	
    if (importType.equals(IMPORT_MPI)) {
      try {
        boolean success = importPolicies();
        if (!success) {
          RTLogger.print(5,
                         "FINISHED IMPORT (" + importType + ") - STOPPED BY USER");
          new ShowMessageBox("  " + importType,
                             "Canceled " + getImportType() + "!",
                             SWT.ICON_INFORMATION);
          // The return leaves through the finally block, which clears m_ignorePending.
          return;
        }
      } catch (Exception e) {
        RTLogger.print(2, "Import MPI: Error during Policy import.", e);
        new ShowMessageBox("  Import MPI",
                           "Error during Policy import",
                           SWT.ICON_INFORMATION);
      }
      try {
        importBinaries();
      } catch (Exception e) {
        RTLogger.print(2, "Import MPI: Error during Binary import.", e);
        new ShowMessageBox("  Import MPI",
                           "Error during Binary import",
                           SWT.ICON_INFORMATION);
      }

      try {
        importActions();
      } catch (Exception e) {
        RTLogger.print(2,
        		   "Import MPI: Error during Action import.",
                       e);
        new ShowMessageBox("  Import MPI",
                           "Error during Action import",
                           SWT.ICON_INFORMATION);
      }

      try {
        importNodeGroups();
      } catch (Exception e) {
        RTLogger.print(2,
                       "Import MPI: Error during NodeGroups import.",
                       e);
        new ShowMessageBox("  Import MPI",
                           "Error during NodeGroups import",
                           SWT.ICON_INFORMATION);
      }

    }
    else if (getImportType().equals(IMPORT_OTHER)) {
        try {
          boolean success = importPolicies();
          if (!success) {
            RTLogger.print(5,
                           "FINISHED IMPORT (" + importType + ") - STOPPED BY USER");
            new ShowMessageBox("  " + importType,
                               "Canceled " + getImportType() + "!",
                               SWT.ICON_INFORMATION);
            return;
          }
        } catch (Exception e) {
          RTLogger.print(2, "Import Other: Error during Policy import.", e);
          new ShowMessageBox("  Import Other",
                             "Error during Policy import",
                             SWT.ICON_INFORMATION);
        }

        try {
          importNodeGroups();
        } catch (Exception e) {
          RTLogger.print(2,
                         "Import Other: Error during NodeGroups import.",
                         e);
          new ShowMessageBox("  Import Other",
                             "Error during NodeGroups import",
                             SWT.ICON_INFORMATION);
        }

      }

    // The binaries tree is refreshed for any user above DISABLED for binaries, which is a lower
    // level than the GUEST threshold that binary import needs.
    if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED) {
      BinariesListView.getInstance().refreshTree(true);
    }

    // Policies are fetched before assignments are imported, and checkLinkedPath then resolves
    // linked policy paths against PolicyManager's policy tree.
    Repository.getInstance().fetchPolicies(true);

      try {
        importAssignments();
      } catch (Exception e) {
    	  RTLogger.print(2,
                       importType + ": Error during Assignment import.",
                       e);
        new ShowMessageBox("  " + importType,
                           "Error during Assignment import",
                           SWT.ICON_INFORMATION);
      }

    Repository.getInstance().fetchAssignments(true);
    Repository.getInstance().getAllAssignments().startServerClient(0L,
                                                                               Repository.getInstance());
    GuiClient.m_ignorePending = false;

    RTLogger.print(5, "FINISHED IMPORT (" + importType + ") ***");
    new ShowMessageBox("  " + importType,
                       "Finished " + getImportType() + "!",
                       SWT.ICON_INFORMATION);

    } catch (RuntimeException e) {
      RTLogger.print(2, "  " + importType + " failed.", e);
      new ShowMessageBox("  " + importType,
                         "Error " + e.getMessage(),
                         SWT.ICON_ERROR);
    } finally {
      GuiClient.m_ignorePending = false;
    }

    // reload the directory to refresh all sections
    Event e = new Event();
    e.widget = m_reloadDir_btn;
    SelectionEvent se = new SelectionEvent(e);
    widgetSelected(se);
  }

  /**
   * Saves each chosen policy to the server over one batch connection. It returns true when the
   * user lacks the policy right or nothing is selected, so those cases do not count as a cancel.
   * It returns false when the user cancels in an error dialog or a target folder cannot be
   * created.
   */
  private boolean importPolicies() {
    if (!isPolImportAllowed()) {
      return true;
    }

    // finalPolicies is keyed by the name the policy will have on the server. The reverse map turns
    // such a name back into the file name for renamed policies. polUseXMLPath holds the names
    // whose existing server copy should move to the incoming folder.
    Map<String, GroupTreeObjectLast> finalPolicies = m_polSection.getFinalPolicies();
    m_policiesToRename = m_polSection.getPoliciesToRename();
    //for AsnSection
    Map<String, String> policiesToRenameREVERSE = m_polSection.getPoliciesToRenameReverse();
    //for Element~Path Dialog
    Map<String, String> polUseXMLPath = m_polSection.getPoliciesPathsToRename();

    if (finalPolicies == null || finalPolicies.size() == 0) {
      RTLogger.print(5, "0 policies to import");
      return true;
    }

    RTLogger.print(5,
                   finalPolicies.size() + " policies to import");

    ProgressDialog pd = new ProgressDialog("Import Policies", "", SWT.NONE, finalPolicies.size());
    pd.setBlockOnOpen(false);
    pd.open();
    int processingNumber = 0;

    boolean stopped = false;

    ServerClientBatch scBatch = null;
    try {
      scBatch = new ServerClientBatch("BATCH");
      scBatch.openSocket();
      GroupTreeObject m_existingPolTreeRoot = m_policyManager.getPolicyTree();

      Iterator<String> it = finalPolicies.keySet().iterator();
      while (it.hasNext()) {

        String newName = it.next();
        GroupTreeObjectLast inGTOL = finalPolicies.get(newName);
        String type = inGTOL.getTreeObject().getType();
        String oldName = policiesToRenameREVERSE.get(newName);
        String targetParentPath = inGTOL.getParentPath();

        File downloaded = null;

        // A server copy is downloaded only when the existing tree has a policy of the same name
        // and type. A non-null downloaded file marks the update case.
        if (m_existingPolTreeRoot.findElement(newName, type) != null) {
          downloaded =
          Repository.getInstance().fetchFile(scBatch, newName, type);
        }

      // A missing target folder is created on the server first. If that fails, an error is shown
      // and the import returns false; the batch is still closed in finally.
      GroupTreeObject origFolder = m_existingPolTreeRoot.searchPath(targetParentPath, BMUI.type_folder);
      if (origFolder == null) { //target folder does not exist
        UpdateServer usrv = new UpdateServer();
      boolean isSuccess = usrv.syncWithServer(scBatch, "", targetParentPath, CMDS.ACTION_ADD, "");
        if (!isSuccess) {
          RTLogger.print(5, "ERROR creating target folder " + targetParentPath);
          MessageDialog.openError(Display.getCurrent().getActiveShell(),
                                "Error",
                                usrv.m_resultString);
          pd.close();
          return false;
        } else {
          RTLogger.print(5, "target folder created " + targetParentPath);
        }
      }
        boolean success = true;

        if (type.equalsIgnoreCase(BMUI.type_mon)) {
          Policy p = null;
          String fiName = newName + BMUI.file_extension_mon;
          // A renamed policy is read from its old file and then given the new name. Old "cpu" with
          // new "cpu_1" reads "cpu" plus the monitor extension, and later saves it as "cpu_1" plus
          // the extension.
          if (oldName != null) {
            String oldFileName = oldName + BMUI.file_extension_mon;
            File of = new File(m_polGrpFile.getParent(), oldFileName);
            p = m_policyManager.getMonitorPolicy(of);

            p.setName(newName);
          } else {
            File of = new File(m_polGrpFile.getParent(), fiName);
            p = m_policyManager.getMonitorPolicy(of);
          }

          RTLogger.print(5, "Import MonPol: " + newName);

          if (downloaded != null) { // existing policy exists on server
        	Policy dnl = m_policyManager.getMonitorPolicy(downloaded);

            RTLogger.print(3,
                           "Incoming ver:" + p.getVersion() +
                           " Existing ver:" + dnl.getVersion());
            // compare(existing, incoming) at or below zero means the server version is not newer.
            // The incoming policy then gets PolicyFactory's next version after the server one, so
            // the upload carries a version beyond the existing policy. A newer server version
            // leaves the incoming version unchanged.
            VersionComparator vc = new VersionComparator();
            int res = vc.compare(dnl.getVersion(), p.getVersion());
            if (res <= 0) {
              p.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
            }

            // For policies marked to follow the incoming folder, the existing server policy is
            // moved to the target folder when its path differs. The incoming path and the old
            // server path are then recorded in m_policiesPathesToRename.
            if (polUseXMLPath.containsKey(newName)) {
                GroupTreeObjectLast existGTOL = m_policyManager.getPolicyTree().findElement(inGTOL.getName(),
                                                                                            BMUI.type_mon);
                if (existGTOL != null) { //check path
                  if (!existGTOL.getPath().equals(inGTOL.getPath())) {
                    UpdateServer usrv = new UpdateServer();
                    boolean isSuccess = usrv.syncWithServer(scBatch,
                                                                    existGTOL.getPath(),
                                                                    targetParentPath,
                                                                    CMDS.ACTION_MOVE,
                                                                    existGTOL.getType());
                    if (isSuccess) {
                      m_policiesPathesToRename.put(inGTOL.getPath(), existGTOL.getPath());
                    RTLogger.print(5,
                                       "Import MPI with updateTreeStructure: Moved Policy " +
                                           existGTOL + " from '" + existGTOL.getPath() +
                                           "' to '" + targetParentPath + "'");
                    } else {
                      success = false;
                    RTLogger.print(5,
                                       "Import MPI with updateTreeStructure: Error moving policy " +
                                           existGTOL + " from '" + existGTOL.getPath() +
                                           "' to '" + targetParentPath + "'");
                    RTLogger.print(5, usrv.m_resultString);

                      StringBuffer sb = new StringBuffer();
                      sb.append("Error importing Monitor Policy ").append(fiName)
                      .append("!").append("\nCannot move policy from existing path:\n")
                      .append(existGTOL.getPath()).append("\nto the new path:\n")
                      .append(targetParentPath).append("\nError Message:\n")
                      .append(usrv.m_resultString);
                      // The user decides in the error dialog; cancel sets stopped and leaves the
                      // loop, and the method then returns false.
                      if (doCancelImport(BMUI.type_mon, sb.toString())) {
                        stopped = true;
                        break;
                      }
                    }
                  }
                } else { //existGTOL == null
                  success = false;
                    RTLogger.print(5,
                                   "Error moving policy = " + newName +
                                   " - existing mon policy not found in " +
                                   targetParentPath);

                  StringBuffer sb = new StringBuffer();
                  sb.append("Error importing Monitor Policy ").append(fiName)
                  .append("!").append("\nCannot move policy from existing path:\n")
                  .append("\nto the new path:\n")
                  .append(targetParentPath).append("Existing Policy not found!");
                  if (doCancelImport(BMUI.type_mon, sb.toString())) {
                    stopped = true;
                    break;
                  }
                }

              }

            pd.setProgress("Processing " + fiName, ++processingNumber);
            // Policies the section finds equal by content are not uploaded. success stays true, so
            // an open editor tab is still reopened below.
            if (m_polSection.isPolicyEqualByContent(newName)) {
              RTLogger.print(5,
                             "Same content was detected, skip importing policy: " +
                             newName);
            } else {
            m_policyManager.saveAbstractPolicyBatch(scBatch, null, p, fiName, targetParentPath);

            if (!scBatch.isSuccess()) {
              success = false; // SAVE controls the further import
                RTLogger.print(5,
                               "Error importing policy - cannot update existing policy " +
                               newName);
                RTLogger.print(5,
                               " " + scBatch.getResultObject());
                StringBuffer sb = new StringBuffer();
                sb.append("Error importing Monitor Policy ").append(fiName)
                .append("!").append("\nCannot update existing Policy in:\n'")
                .append(targetParentPath).append("\nError Message:\n")
                .append(scBatch.getResultObject());

                if (doCancelImport(BMUI.type_mon, sb.toString())) {
                  stopped = true;
                  break;
                }

              }
            }

          } else { // not downloaded
            pd.setProgress("Processing " + fiName, ++processingNumber);
            if (m_polSection.isPolicyEqualByContent(newName)) {
              RTLogger.print(5,
                             "Same content was detected, skip importing policy: " +
                             newName);
            } else {
            m_policyManager.saveAbstractPolicyBatch(scBatch, null, p, fiName, targetParentPath);
            if (!scBatch.isSuccess()) {
              success = false;
                RTLogger.print(5,
                               "Cannot save incoming NEW Monitor Policy " +
                               fiName);
                RTLogger.print(5,
                               " " + scBatch.getResultObject());

                StringBuffer sb = new StringBuffer();
                sb.append("Error importing Monitor Policy ").append(fiName)
                .append("!").append("\nCannot save new incoming Policy!")
                .append("\nError Message:\n")
                .append(scBatch.getResultObject());
                if (doCancelImport(BMUI.type_mon, sb.toString())) {
                  stopped = true;
                  break;
                }

              }
            }
          }
            // An editor tab already open for this policy as a monitor tab is reopened with the
            // target folder, so it shows the imported content.
            if (success) {
              if (PolicyView.isTabOpen(p.getName())) {
                CTabItem cTab = PolicyView.getTab(p.getName());
                if (cTab != null && cTab instanceof MonitorPolicyTab) {
                  PolicyView.reOpenTab(p.getName(), p.getName(),
                                       BMUI.type_mon,
                                       targetParentPath,
                                       null);
                }
              }
            }

        } else { // else mon/msg
          // The message policy branch mirrors the monitor branch: it reads the old file for
          // renamed policies, bumps the version past the server copy, moves it when marked, skips
          // equal content and reopens a FilterPolicyTab.
          MsgPolicy mp = null;
          String fiName = newName + BMUI.file_extension_msg;
          if (oldName != null) {
            String oldFileName = oldName + BMUI.file_extension_msg;
            File of = new File(m_polGrpFile.getParent(), oldFileName);
            mp = m_policyManager.getMessagePolicy(of);

            mp.setName(newName);
          } else {
            File of = new File(m_polGrpFile.getParent(), fiName);
            mp = m_policyManager.getMessagePolicy(of);
          }

          RTLogger.print(5, "MsgPol: " + newName);

          if (downloaded != null) { // existing policy exists on server
        	MsgPolicy dnl = m_policyManager.getMessagePolicy(downloaded);

            RTLogger.print(5,
                           "Incoming ver:" + mp.getVersion() +
                           " Existing ver:" + dnl.getVersion());
            VersionComparator vc = new VersionComparator();
            int res = vc.compare(dnl.getVersion(), mp.getVersion());
            if (res <= 0) {
              mp.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
            }

            if (polUseXMLPath.containsKey(newName)) {
                GroupTreeObjectLast existGTOL = m_policyManager.getPolicyTree().findElement(inGTOL.getName(),
                                                                                            BMUI.type_msg);
                if (existGTOL != null) { //check path
                  if (!existGTOL.getPath().equals(inGTOL.getPath())) {
                    UpdateServer usrv = new UpdateServer();
                    boolean isSuccess = usrv.syncWithServer(scBatch,
                                                                    existGTOL.getPath(),
                                                                    targetParentPath,
                                                                    CMDS.ACTION_MOVE,
                                                                    existGTOL.getType());
                    if (isSuccess) {
                      m_policiesPathesToRename.put(inGTOL.getPath(), existGTOL.getPath());
                    RTLogger.print(5,
                                       "Import MPI with updateTreeStructure: Moved Policy " +
                                           existGTOL + " from '" + existGTOL.getPath() +
                                           "' to '" + targetParentPath + "'");
                    } else {
                      success = false;
                    RTLogger.print(5,
                                       "Import MPI with updateTreeStructure: Error moving policy " +
                                           existGTOL + " from '" + existGTOL.getPath() +
                                           "' to '" + targetParentPath + "'");
                    RTLogger.print(5, usrv.m_resultString);

                      StringBuffer sb = new StringBuffer();
                      sb.append("Error importing Indication Policy ").append(fiName)
                      .append("!").append("\nCannot move policy from existing path:\n")
                      .append(existGTOL.getPath()).append("\nto the new path:\n")
                      .append(targetParentPath).append("\nError Message:\n")
                      .append(usrv.m_resultString);
                      if (doCancelImport(BMUI.type_msg, sb.toString())) {
                        stopped = true;
                        break;
                      }
                    }
                  }
                } else { //existGTOL == null
                  success = false;
                    RTLogger.print(5,
                                   "Error moving policy - existing msg policy not found " +
                                   newName);

                  StringBuffer sb = new StringBuffer();
                  sb.append("Error importing Indication Policy ").append(fiName)
                  .append("!").append("\nCannot find existing Policy:\n'")
                  .append(newName).append("'.");
                   if (doCancelImport(BMUI.type_msg, sb.toString())) {
                     stopped = true;
                     break;
                   }
                }

              }

            pd.setProgress("Processing " + fiName, ++processingNumber);

            if (m_polSection.isPolicyEqualByContent(newName)) {
              RTLogger.print(5,
                             "Same content was detected, skip importing policy: " +
                             newName);
            } else {
            m_policyManager.saveAbstractPolicyBatch(scBatch, null, mp, fiName, targetParentPath);

            if (!scBatch.isSuccess()) {
              success = false; // SAVE controls the further import
                RTLogger.print(5,
                               "Error importing policy - cannot update existing policy " +
                               newName);
                RTLogger.print(5,
                               " " + scBatch.getResultObject());

                StringBuffer sb = new StringBuffer();
                sb.append("Error importing Indication Policy ").append(fiName)
                .append("!").append("\nCannot update existing Policy in:\n'")
                .append(targetParentPath).append("\nError Message:\n")
                .append(scBatch.getResultObject());

                if (doCancelImport(BMUI.type_msg, sb.toString())) {
                  stopped = true;
                  break;
                }

              }
            }

          } else { // not downloaded
            pd.setProgress("Processing " + fiName, ++processingNumber);

            if (m_polSection.isPolicyEqualByContent(newName)) {
              RTLogger.print(5,
                             "Same content was detected, skip importing policy: " +
                             newName);
            } else {
            m_policyManager.saveAbstractPolicyBatch(scBatch, null, mp, fiName, targetParentPath);
            if (!scBatch.isSuccess()) {
              success = false;
                RTLogger.print(5,
                               "Cannot save incoming NEW Indication Policy " +
                               fiName);
                RTLogger.print(5,
                               " " + scBatch.getResultObject());
                StringBuffer sb = new StringBuffer();
                sb.append("Error importing Indication Policy ").append(fiName)
                .append("!").append("\nCannot save new incoming Policy!")
                .append("\nError Message:\n")
                .append(scBatch.getResultObject());
                if (doCancelImport(BMUI.type_msg, sb.toString())) {
                  stopped = true;
                  break;
                }

              }
            }

          }
          if (success) {
            if (PolicyView.isTabOpen(mp.getName())) {
              CTabItem cTab = PolicyView.getTab(mp.getName());
              if (cTab != null && cTab instanceof FilterPolicyTab) {
                PolicyView.reOpenTab(mp.getName(), mp.getName(), BMUI.type_msg,
                                     targetParentPath,
                                     null);
              }
            }
          }
        }
      }

    } catch (RuntimeException e) {
      RTLogger.print(2, "IMPORT Policy failed.", e);
      throw e;
    } finally {
      try {
        scBatch.close();
      } catch (Throwable r) {
        //ignore
      }
      try {
        pd.close();
      } catch (Throwable r) {
        //ignore
      }
    }
    return !stopped;
  }

  /**
   * Uploads each selected binary package over one batch connection. Packages equal by content are
   * skipped. New or renamed packages get a server folder first, and packages marked for overwrite
   * have their server files deleted first. A package whose original path cannot be found in the
   * section's tree is skipped without a progress step.
   */
  private void importBinaries() {

    if (!isBinImportAllowed()) {
      return;
    }

    List<GroupTreeObject> allBinaries = m_binSection.getBinaries4Import();
    Map<String, GroupTreeObject> packagesNew = m_binSection.getBinariesNew();
    Map<String, String> packagesNewAfterRename = m_binSection.getBinaries2Rename();
    Map<String, GroupTreeObject> packages2Overwrite = m_binSection.getBinaries2Overwrite();

    if (allBinaries != null && allBinaries.size() > 0) {
      Iterator<GroupTreeObject> it = allBinaries.iterator();
      ProgressDialog pd = new ProgressDialog("Uploading files", "", SWT.NONE, allBinaries.size());
      pd.setBlockOnOpen(false);
      pd.open();
      int progress = 0;
      ServerClientBatch scBatch = new ServerClientBatch("BATCH");
      scBatch.openSocket();
      try {
      while (it.hasNext()) {
        GroupTreeObject binGto = it.next();
        String packageName = binGto.getName();

          if (m_binSection.isBinaryEqualByContent(packageName)) {
            pd.setProgress("Skip Package: " + packageName, ++progress);
            RTLogger.print(5,
                           "Equal content detected. Binary package skipped: " +
                           packageName);
          continue;
        }

        // The tree object's stored object holds the path the element had in the incoming tree, as
        // addElement2Tree records it. That path finds the original package and so its local folder
        // name.
        String origPath = (String)binGto.getTreeObject().getObject();
        if (origPath != null) {
          GroupTreeObject origBin = m_binSection.m_binRoot.searchPath(origPath, BMUI.type_assignment_bin);
          if (origBin != null) {
            String origName = origBin.getName();

            if (packagesNew.containsKey(origName) || packagesNewAfterRename.containsKey(origName)) {
              pd.setProgress("Create Package: " + packageName, ++progress);
              String path = "srv/packages/" + packageName;
              // A failed folder creation throws and ends the binary step. Upload errors below are
              // reported, and the loop continues with the next package.
              createPackage(scBatch, packageName, path);
            }
            else {
              if (packages2Overwrite.containsKey(origName)) {
                pd.setProgress("Overwrite Package: " + packageName, ++progress);
                deleteFiles(scBatch, origName);
              }
            }

            try {
              uploadFiles(scBatch, origName, packageName, pd);
            } catch (Throwable e) {
              RTLogger.print(2, "Import MPI: Error uploading package " + packageName, e);
              new ShowMessageBox("  Import MPI",
                                 "Error uploading package " + packageName + "\n" + e.getMessage(),
                                 SWT.ICON_ERROR);
            }
          }
        }
      }
      }
      finally {
              try {
                scBatch.close();
              } catch (Throwable r) {
                //ignore
              }
              try {
                pd.close();
              } catch (Throwable r) {
                //ignore
              }
            }
    }

  }

  /**
   * Imports each selected action group over one batch connection. For a group that already exists,
   * the section decides between merge, overwrite and keep.
   */
  private void importActions() {
    if (!isActImportAllowed()) {
      return;
    }

    List<GroupTreeObject> allActions = m_actSection.getActGrps4Import();

    if (allActions.size() > 0) {

      ServerClientBatch scBatch = new ServerClientBatch("BATCH");
      scBatch.openSocket();
      UpdateServer usrv = new UpdateServer();

      ProgressDialog pd = new ProgressDialog("Import Actions",
                                                 "",
                                                 SWT.NONE,
                                                 allActions.size());
      pd.setBlockOnOpen(false);
      pd.open();
      int count = 0;
      try {

      Iterator<GroupTreeObject> it = allActions.iterator();
      while (it.hasNext()) {
        GroupTreeObject actGrpGto = it.next();
        String actGrpName = actGrpGto.getName();
        String finGroupName = actGrpName;
        boolean doImportActGRP = true;

        boolean merge = m_actSection.doMergeActionGrp(actGrpGto);
        boolean overwrite = m_actSection.doOverwriteActionGrp(actGrpGto);

        GActionsRepository actionRepo = Repository.getInstance().m_actionRepository;
        if (actionRepo.isActionGroupExist(actGrpName)) {
          // Merge sends only actions absent from the existing group, one saveAction call each. The
          // later whole-group import is turned off for such a group.
          if (merge) {
            List<Action> newActList = m_actSection.getActions4Import(actGrpGto);
            if (newActList == null) {
              // skip
              continue;
            }
            Iterator<Action> newActIt = newActList.iterator();
            while (newActIt.hasNext()) {
              Action newAct = newActIt.next();
              String newActName = newAct.m_label;

              if (!doesActionExist(actionRepo, actGrpName, newActName)) {
                pd.setProgress("Import Action " + newAct, ++count);
                ServerClient sc =
                Repository.getInstance().m_actionRepository.saveAction(newAct, actGrpName);
                if (sc.isSuccess()) {
                  RTLogger.print(3,
                                 "UPDATEACTION OK: " +
                                 sc.getResultObject());
                }
                else {
                  RTLogger.print(3,
                                 "UPDATEACTION Error: " +
                                 sc.getResultObject());
                }
              }
              doImportActGRP = false;
            }
          }
          else if (overwrite) {
            // Overwrite deletes the existing group on the server first, and the group's actions
            // are then imported in full.
            String[] arr = new String[] {actGrpName};
            boolean isSuccess = usrv.syncWithActionServer(CMDS.ACTION_DEL, arr);
            if (!isSuccess) {
            	RTLogger.print(1,
                               "IMPORT MPI error overwriting existing action group " +
                               actGrpName);
            } else {
              doImportActGRP = true;
            }
          }
          else { // keep: add the group under a free name
            // Keep adds the group under a free name such as "Grp(1)", and its actions are then
            // imported under that name.
            finGroupName = checkActionGroupName(actGrpName);
            pd.setProgress("Import Action Group" + finGroupName, ++count);
            String[] arr = new String[] {finGroupName};
            boolean isSuccess = usrv.syncWithActionServer(scBatch, CMDS.ACTION_ADD, arr);
            if (!isSuccess) {
              RTLogger.print(1,
                             "IMPORT MPI error adding action group " + actGrpName);
            } else {
              doImportActGRP = true;
            }
          }
        }

        // Each action is sent as one UPDATEACTION command carrying the group name and the action
        // as its data stream. A failure is only logged.
        if (doImportActGRP) {
          List<Action> actions = m_actSection.getActions4Import(actGrpGto);
          if (actions != null) {
            Iterator<Action> actionsIt = actions.iterator();
            while (actionsIt.hasNext()) {
              Action a = actionsIt.next();
              pd.setProgress("Processing action: " + "\"" +
                             finGroupName + "/" + a.m_label + "\"", count);
              scBatch.setCommand("UPDATEACTION",
                                 finGroupName,
                                 new IODataStream[] {a});
              Object res = scBatch.runBatch();
              if (scBatch.isSuccess()) {
                RTLogger.print(3,
                               "Action Import OK: " + a.m_label +
                               " Group:" + finGroupName);
              }
              else {
                RTLogger.print(3,
                               "UPDATEACTION Error: " + res);
              }

            }
          }
        }

      }

      }
      finally {
        try {
          scBatch.close();
        } catch (Throwable r) {
        //ignore
      }
        try {
          pd.close();
        } catch (Throwable r) {
        //ignore
      }
    }
    }
  }

  /**
   * Imports the assignment groups the section marks as new or as to merge. New groups are created
   * first, then all their elements. For merged groups, only elements missing from the current
   * assignment tree are added. Linked paths are repaired by checkLinkedPath before each element is
   * sent.
   */
  private void importAssignments() {
    if (!isAsnImportAllowed()) {
      return;
    }

    Map<String, GroupTreeObject> asnGrpsNew = m_asnSection.getAsnGrpsNew();
    Map<String, GroupTreeObject> asnGrps2Merge = m_asnSection.getAsnGrps2Merge();

    int count = asnGrps2Merge.size() + asnGrpsNew.size();
    if (count == 0) {
      return;
    }

    ProgressDialog pd = new ProgressDialog("Import Assignments",
                                               "",
                                               SWT.NONE,
                                               count);

    pd.setBlockOnOpen(false);
    pd.open();
    int processingNumber = 0;

    ServerClientBatch scBatch = new ServerClientBatch("BATCH");
    scBatch.openSocket();
    UpdateServer usrv = new UpdateServer();

    try {

    Iterator<GroupTreeObject> it = asnGrpsNew.values().iterator();
    while (it.hasNext()) {
      GroupTreeObject asnGrp = it.next();
      pd.setProgress("Add new Assignment: " + asnGrp.getName(),
                     ++processingNumber);
      boolean isSuccess = addAsnElement(usrv, scBatch, asnGrp);
      // Elements are added only when the group itself was created. Later element failures do not
      // stop the loop; addAsnElement reports them.
      if (isSuccess) {
        List<GroupTreeObject> elems2Add = asnGrp.getAllElements();
        Iterator<GroupTreeObject> addIt = elems2Add.iterator();
        while (addIt.hasNext()) {
          GroupTreeObject gto = addIt.next();
          gto = checkLinkedPath(gto, pd, processingNumber);
          isSuccess = addAsnElement(usrv, scBatch, gto);
        }
      }

    }

      Iterator<GroupTreeObject> mergeGrpIt = asnGrps2Merge.values().iterator();
      while (mergeGrpIt.hasNext()) {
        GroupTreeObject asnGrp = mergeGrpIt.next();
        pd.setProgress("Merge Assignment: " + asnGrp.getName(),
                       ++processingNumber);

        List<GroupTreeObject> elems2Merge = asnGrp.getAllElements();
        Iterator<GroupTreeObject> mergeIt = elems2Merge.iterator();
        while (mergeIt.hasNext()) {
          GroupTreeObject gto = mergeIt.next();
          if (!doesAsnElementExist(gto)) {
            gto = checkLinkedPath(gto, pd, processingNumber);
            boolean isSuccess = addAsnElement(usrv, scBatch, gto);
          }
        }
      }

    }
    finally {
      try {
        scBatch.close();
      } catch (Throwable r) {
        //ignore
      }
      try {
        pd.close();
      } catch (Throwable r) {
        //ignore
      }
    }
  }

  /**
   * For each renamed policy, the first monitor leaf with the old name, or failing that the first
   * message leaf, is renamed. The old name at the end of its linked path is replaced, so
   * "/root/Policies/A/cpu" with "cpu" renamed to "cpu_1" becomes "/root/Policies/A/cpu_1". A
   * recorded path change is then applied, and finally every link whose name matches a key of
   * m_policiesPathesToRename gets the mapped path.
   */
  private void renameAssignmentElements(GroupTreeObject asn) {

    Iterator<String> itP = m_policiesToRename.keySet().iterator();
    while (itP.hasNext()) {
      String oldName = itP.next();
      String newName = m_policiesToRename.get(oldName);
      String oldLinkedPath = null;

      GroupTreeObjectLast gtol = asn.findElement(oldName, BMUI.type_mon);
      if (gtol != null) {
        oldLinkedPath = gtol.getLinkedPath() + "";
        gtol.setName(newName);
        String lp = gtol.getLinkedPath();
        gtol.setLinkedPath(lp.substring(0, lp.length() -
            oldName.length()) +
                           newName);
      }
      else {
        gtol = asn.findElement(oldName, BMUI.type_msg);
        if (gtol != null) {
          oldLinkedPath = gtol.getLinkedPath() + "";
          gtol.setName(newName);
          String lp = gtol.getLinkedPath();
          gtol.setLinkedPath(lp.substring(0, lp.length() -
              oldName.length()) +
                             newName);
        }
      }
      // if the element was renamed, also apply its moved path
      if (gtol != null && oldLinkedPath != null) {
        String newPath = m_policiesPathesToRename.get(oldLinkedPath);
        if (newPath != null) {
          gtol.setLinkedPath(newPath);
        }
      }
    }
    // links with altered path
    Iterator<String> itLP = m_policiesPathesToRename.keySet().iterator();
    while (itLP.hasNext()) {
      String oldPathName = itLP.next();
      String newPath = m_policiesPathesToRename.get(oldPathName);

      List<GroupTreeObjectLast> list = asn.findLinksByName(oldPathName);

      if (list.size() > 0) {
        for (int i = 0; i < list.size(); i++) {
          GroupTreeObjectLast gtol = list.get(i);
          gtol.setLinkedPath(newPath);
        }
      }
    }
  }

  /**
   * Creates the selected node groups on the server, with the merge groups appended to the list. No
   * right is checked here, and an empty selection returns even when merge groups exist. Leaf
   * entries only advance the progress bar.
   */
  private void importNodeGroups() {

    List<GroupTreeObject> allNodeGroups4Import = m_nodSection.getNodeGrps4Import();
    Map<String, GroupTreeObject> nodGrps2Merge = m_nodSection.getNodeGrps2Merge();

    if (allNodeGroups4Import.size() == 0) {
      return;
    }
    allNodeGroups4Import.addAll(nodGrps2Merge.values());

    ProgressDialog pd = new ProgressDialog("Import Nodegroups",
                                               "",
                                               SWT.NONE,
                                               allNodeGroups4Import.size());
    pd.setBlockOnOpen(false);
    pd.open();
    try {

    pd.setProgress("Merging NodeGroups", 0);

    for (int i = 0; i < allNodeGroups4Import.size(); i++) {
      GroupTreeObject gto = allNodeGroups4Import.get(i);
        if (gto instanceof GroupTreeObjectLast) {
        pd.setProgress("Merging NodeGroups", i + 1);
      } else {
        String path = gto.getPath();
        if (path.startsWith(BM.GTO_PATH_SEPARATOR)) {
          // Group paths under "/_Groups" are moved below "/root", so "/_Groups/A" becomes
          // "/root/_Groups/A" before ScAddNodeGroup runs for it.
          if (path.startsWith("/_Groups")) {
            path = "/root"+path;
          }
          ScAddNodeGroup scAddNodeGroup = new ScAddNodeGroup(Repository.getInstance(), path);
        scAddNodeGroup.run();
        pd.setProgress("Merging NodeGroups", i + 1);
        }
        else {
          pd.setProgress("Merging NodeGroups", i + 1);
      }
    }
    }

    }
    finally {
      try {
        pd.close();
      } catch (Throwable r) {
        //ignore
      }
    }
  }

  /**
   * Shows a modal error dialog with the message. Return code 1 cancels the import; any other
   * return code lets it go on.
   */
  public boolean doCancelImport(String polType, String msg) {

    boolean doCancel = false;
    String title = getImportType();
    ImportMPIErrorDialog dialog =
        new ImportMPIErrorDialog(m_parent.getShell(),
                                 polType,
                                 title,
                                 msg);

    dialog.setBlockOnOpen(true);
    dialog.open();
    int returnCode = dialog.getReturnCode();

    if (returnCode == 1) {
      doCancel = true;
    }
    return doCancel;
  }

  /**
   * Looks for the same path and type in PolicyManager's current assignment tree.
   */
  public boolean doesAsnElementExist(GroupTreeObject gto) {
    boolean doesExist = false;
    GroupTreeObject existingAsnTree = PolicyManager.getInstance().getAsnTree();
    if (existingAsnTree.searchPath(gto.getPath(), gto.getType()) != null) {
      doesExist = true;
    }
    return doesExist;
  }

  /**
   * A leaf becomes a link to its linked path under its parent path, sent with
   * ACTION_ADDLINK_noDeploy. A group is added by name under its parent with ACTION_ADD. Failures
   * are shown in a message box, except for groups of type assignment_pol.
   */
  public boolean addAsnElement(UpdateServer usrv, ServerClientBatch scBatch, GroupTreeObject gto) {
    boolean isSuccess = false;

    if (gto instanceof GroupTreeObjectLast) {
      GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
  	isSuccess = usrv.syncAsnWithServer(scBatch, gtol.getLinkedPath(), gtol.getParentPath(), CMDS.ACTION_ADDLINK_noDeploy, gtol.getType());
      if (!isSuccess) {
  		new ShowMessageBox("Import Error",
                           "Assignment element " + gtol.getName() + " creation failed.\nWill be skipped.",
                           SWT.ICON_ERROR);
	  }
    }
    else {
  	  String type = gto.getType();
  	  if (type.equals(BMUI.type_assignment_pol)) {
  	    isSuccess = usrv.syncAsnWithServer(scBatch, gto.getParentPath(), gto.getName(), CMDS.ACTION_ADD, type);
  	  } else {
  	    isSuccess = usrv.syncAsnWithServer(scBatch, gto.getParentPath(), gto.getName(), CMDS.ACTION_ADD, gto.getType());
		if (!isSuccess) {
	      new ShowMessageBox("Import Error",
                       "Assignment folder " + gto.getName() + " creation failed.\nWill be skipped.",
                       SWT.ICON_ERROR);
	    }
  	  }
    }
    return isSuccess;
  }

  /**
   * Changes the element in place and returns it. Binary links to a renamed package get the new
   * name, and the last segment of the linked path is replaced, so "/root/Packages/p" with p
   * renamed to "q" becomes "/root/Packages/q". Other links take the path of the policy with the
   * same name and type on the server, when that path differs.
   */
  private GroupTreeObject checkLinkedPath(GroupTreeObject gto,
                                           ProgressDialog pd,
                                           int processingNumber) {

    Map<String, String> packagesToRename = m_binSection.getBinaries2Rename();

    pd.setProgress("Processing Assignment: " +
                   gto.getPath().replace("/root/Assignments/", ""),
                   processingNumber);
    if (gto instanceof GroupTreeObjectLast) {
      GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
      String type = gtol.getTreeObject().getType();
      //repair assignments of binaries
      if (type.equals(BMUI.type_assignment_bin)) {
        if (packagesToRename.containsKey(gtol.getName())) {
          String newPackageName = packagesToRename.get(gtol.getName());
          String lpath = gtol.getLinkedPath();
          gtol.setName(newPackageName);
          gtol.setLinkedPath(lpath.substring(0, lpath.lastIndexOf((int) '/') + 1) +
                             newPackageName);
        }
      }
      else { // repair the linked path of policies
        GroupTreeObject polRoot = PolicyManager.getInstance().getPolicyTree();
        GroupTreeObject existingPol = polRoot.findElement(gtol.getName(),
                                                            gtol.getType());
        if (existingPol != null) {
          if (!existingPol.getPath().equals(gtol.getLinkedPath())) {
            gtol.setLinkedPath(existingPol.getPath());
          }
        }
      }
    }
    return gto;
  }

  /**
   * Callers reach this only after isActionGroupExist has confirmed the group, so the lookup of the
   * group node has a result.
   */
  private boolean doesActionExist(GActionsRepository actionRepo,
                                   String actionGroup,
                                   String newActionName) {
    boolean doesExist = false;
    GroupTreeObject actGTO = actionRepo.getTree().getFirstChild(actionGroup);
    GroupTreeObject foundGTO = actGTO.getChild(newActionName, BMUI.type_act);
    if (foundGTO != null) {
      doesExist = true;
    }
    return doesExist;
  }

  /**
   * Appends a counter until the name is free: with "Grp" and "Grp(1)" taken, the result is
   * "Grp(2)"; a free name is returned unchanged.
   */
  private String checkActionGroupName(String groupName) {
    int n = 1;
    String finGroupName = groupName;
    GActionsRepository actionRepo = Repository.getInstance().m_actionRepository;
    while (actionRepo.isActionGroupExist(finGroupName)) {
      finGroupName = groupName + "(" + n + ")";
      n++;
    }
    return finGroupName;
  }

  /**
   * Deletes every file and subfolder of the package on the server, deepest first, by mapping the
   * tree path to the server path: "/root/Packages/p/a.txt" becomes "srv/packages/p/a.txt".
   * Failures are only logged. The package folder itself is not in the list.
   */
  private void deleteFiles(ServerClientBatch scBatch, String packageName) {

    GroupTreeObject m_binTree = Repository.getInstance().getBinaryTree();

    GroupTreeObject pkgGTO = m_binTree.findFirstGroup(packageName,
                                                      BMUI.type_assignment_bin);
    ArrayList<String> toDelete = new ArrayList<String>();

    collectPathes(pkgGTO, toDelete);

    for (Iterator<String> it = toDelete.iterator(); it.hasNext(); ) {
      String path = it.next();

      path = path.replace("/root/Packages", "srv/packages");

      scBatch.setCommand("DELETE_FILE", path, new String[] {});
      Object res = scBatch.runBatch();
      if (scBatch.isSuccess()) {
        RTLogger.print(5,
                       "IMPORT File deleted. " + path);
      }
      else {
        RTLogger.print(5,
                       "IMPORT Error deleting file: " + path);
      }

    }

  }

  /**
   * Inserting at index 0 puts each child ahead of the entries added before it. A folder d holding
   * file f gives [d] and then [f, d], so files come before the folders that contain them.
   */
  private void collectPathes(GroupTreeObject pkgGTO,
                             ArrayList<String> toDelete) {
    List<GroupTreeObject> al = pkgGTO.getElements();
    for (Iterator<GroupTreeObject> it = al.iterator(); it.hasNext(); ) {
      GroupTreeObject gto = it.next();
      toDelete.add(0, gto.getPath());
      if (gto.hasElements()) {
        collectPathes(gto, toDelete);
      }
    }
  }

  /**
   * A failed folder creation throws, so no files are uploaded into a package folder that does not
   * exist.
   */
  private void createPackage(ServerClientBatch scBatch,
                                            String packageName,
                                            String path) {
    scBatch.setCommand("CREATE_FOLDER", path,
                       new String[] {});
    Object res = scBatch.runBatch();
    if (scBatch.isSuccess()) {
      RTLogger.print(5,
                     "IMPORT Folder created. " + path);
    }
    else {
      RTLogger.print(5,
                     "IMPORT Error creating Folder: " + path);
      throw new RuntimeException("IMPORT Error creating package: " +
                                 packageName);
    }

  }

  /**
   * Reads from the local packages folder under the original name and writes to srv/packages under
   * the new name when one is given.
   */
  private void uploadFiles(ServerClientBatch scBatch,
                           String packageName,
                           String newPackageName, ProgressDialog pd) {

    File pkDir = new File(m_packagesDir + File.separator + packageName);

    String path = "srv/packages/" + packageName + "/";

    if (newPackageName != null) {
      path = "srv/packages/" + newPackageName + "/";
    }

    uploadSingle(scBatch, pkDir, path, pd);

  }

  /**
   * Mirrors a local folder on the server. Subfolders are created and then visited recursively, and
   * files are sent with PUT_FILE and their canonical local path. A failed folder creation throws
   * up to the per-package catch in importBinaries. A failed upload is only logged, and a file
   * whose canonical path cannot be resolved is skipped. A plain file is uploaded under its own
   * name.
   */
  private void uploadSingle(ServerClientBatch scBatch,
                             File pkDir,
                             String pathEndedWithSlash,
                             ProgressDialog pd) {
    if (pkDir.isDirectory()) {
      File[] list = pkDir.listFiles();

      // The bar is re-scaled to the entry count of the folder being processed, so nested folders
      // reset it as they are visited.
      pd.setMaximum(list.length);

      for (int i = 0; i < list.length; i++) {
        String pathCurr = pathEndedWithSlash + list[i].getName();
        if (list[i].isDirectory()) { // mkdir then recursivly proceed
          pd.setProgress("Processing package folder: " + pathCurr,
                         pd.getCurrent());

          scBatch.setCommand("CREATE_FOLDER", pathCurr,
                             new String[] {});
          Object res = scBatch.runBatch();
          if (scBatch.isSuccess()) {
            RTLogger.print(5,
                           "IMPORT Folder created. " + pathCurr);
          }
          else {
            RTLogger.print(5,
                           "IMPORT Error creating Folder: " + pathCurr);
            throw new RuntimeException("IMPORT Error creating Folder: " +
                                       pathCurr);
          }

          uploadSingle(scBatch, list[i], pathCurr + "/", pd);
        }
        else {
          // upload files
          try {
            pd.setProgress("Processing package file: " + pathCurr,
                           pd.getCurrent());

            scBatch.setCommand("PUT_FILE", pathCurr,
                               new String[] {
                               list[i].getCanonicalPath()});
            Object res = scBatch.runBatch();
            if (scBatch.isSuccess()) {
              RTLogger.print(5,
                             "IMPORT File created. " + pathCurr);
            }
            else {
              RTLogger.print(5,
                             "IMPORT Error creating File: " + pathCurr);
        }

          } catch (IOException e) {
            continue;
          }
        }
      }
    }
    else {
      try {

        String pathCurr = pathEndedWithSlash + pkDir.getName();
        pd.setProgress("Processing package file: " + pathCurr,
                       pd.getCurrent());

        scBatch.setCommand("PUT_FILE", pathCurr,
                           new String[] {pkDir.getCanonicalPath()});
        Object res = scBatch.runBatch();
        if (scBatch.isSuccess()) {
          RTLogger.print(5,
                         "IMPORT File created. " + pathCurr);
      }
      else {
          RTLogger.print(5,
                         "IMPORT Error creating File: " + pathCurr);
      }

      } catch (IOException e) {
      }
    }

  }

  public ScrolledComposite getScrolledComposite() {
    return m_sc;
  }

  public void refreshScrolledComposite() {
    onSectionChangeSize();
  }

  /**
   * Disposes every child, so new widgets can be built in the same composite. A null or disposed
   * composite is ignored.
   */
  private void clearComposite(Composite comp) {
    if (comp == null || comp.isDisposed()) {
      return;
    }
    Control[] controls = comp.getChildren();
    for (int i = 0; i < controls.length; i++) {
      controls[i].dispose();
    }
  }

  /**
   * Skips a disabled section. Otherwise it clears the section and fills it from the group file,
   * the leaves and the root, or collapses it when there are no policies.
   */
  public void updatePolSection() {
    if (!m_polSection.isEnabled()) {
      return;
    }
    m_polSection.clearSection();

    if (m_policies != null && m_policies.size() > 0) {
      m_polSection.updateSection(m_polGrpFile, m_policies, m_polRoot);
    }
    else {
      if (m_polSection.isEnabled()) {
        m_polSection.setExpanded(false);
      }
    }
  }

  public void updateAsnSection(boolean resetAction) {
    if (!m_asnSection.isEnabled()) {
      return;
    }

    // m_policiesDir is where assignmentGroups.xml is expected: the chosen directory or its
    // policies folder for MPI, and temp/policies for Import Other, where loadOthersDirectory wrote
    // it.
    m_asnSection.updateSection(m_policiesDir, resetAction);
  }

  public void updateBinSection() {
    if (!m_binSection.isEnabled()) {
      return;
    }

    // Under Import Other this section is disabled by checkEnabledStatus and returns above, so it
    // only ever reads an MPI directory. The action section below behaves the same way.
    m_binSection.updateSection(m_lastDirSelected, false);
  }

  public void updateActSection() {
    if (!m_actSection.isEnabled()) {
      return;
    }

    m_actSection.updateSection(m_lastDirSelected, false);
  }

  public void updateNodSection(String nodeGroupsFilePath, String importType) {
    if (!m_nodSection.isEnabled()) {
      return;
    }
    m_nodSection.updateSection(nodeGroupsFilePath, false, importType);
  }

  /**
   * Only enabled sections are cleared, matching the update methods, which also skip disabled
   * sections.
   */
  public void clearSections() {
    if (m_polSection.isEnabled()) {
      m_polSection.clearSection();
    }

    if (m_asnSection.isEnabled()) {
      m_asnSection.clearSection();
    }

    if (m_binSection.isEnabled()) {
      m_binSection.clearSection();
    }

    if (m_actSection.isEnabled()) {
      m_actSection.clearSection();
    }

    if (m_nodSection.isEnabled()) {
      m_nodSection.clearSection();
    }
  }

  /**
   * Replaces the viewer input with root. A level above -1 expands to that level; otherwise the
   * elements expanded before the new input are expanded again, as the viewer matches them against
   * the new input.
   */
  public void refreshTree(TreeViewer tv, GroupTreeObject root, int expLevel) {

    if (tv == null) {
      return;
    }

    Object[] expanded = tv.getExpandedElements();

    tv.setInput(root);

    if (expLevel > -1) {
      tv.expandToLevel(expLevel);
    }
    else {
      if (expanded != null) {
        for (int i = 0; i < expanded.length; i++) {
          tv.setExpandedState(expanded[i], true);
        }
      }
      else {
        tv.expandToLevel(2);
      }
    }

    tv.refresh();
  }

  /**
   * Puts a clone of gto into root at the same path. An element already at that path and type is
   * removed and its parent reused; otherwise the parent is found by the incoming parent path or
   * created at newParentPath with the incoming parent's type. The clone keeps the incoming path in
   * its tree object, which importBinaries later reads. It returns null when cloning fails.
   */
  public GroupTreeObject addElement2Tree(GroupTreeObject root, GroupTreeObject gto, String newParentPath) {

    GroupTreeObject parentGTO = null;
    GroupTreeObject existingGTO = null;
    GroupTreeObject clone = null;

    existingGTO = root.searchPath(gto.getPath(), gto.getType());

    if (existingGTO != null) {
      parentGTO = existingGTO.getParent();

      parentGTO.removeElement(existingGTO);
    }
    if (parentGTO == null) {
      parentGTO = root.searchPath(gto.getParentPath(), gto.getParent().getType());
      if (parentGTO == null) {
        parentGTO = GroupTreeObject.createPath(newParentPath, root);
        parentGTO.setType(gto.getParent().getType());
      }
    }
    try {
      clone = gto.clone();
      if (clone != null) {
        clone.getTreeObject().setObject(gto.getPath());
        setOriginalPath(clone, gto);
        try {
          // A failure while adding the clone is ignored, and the clone is still returned.
          parentGTO.addElement(clone);
        }
        catch (Exception e) {
          //ignore
        }
      }
    } catch (CloneNotSupportedException e) {
      RTLogger.print(5, "Error cloning element " + gto.getName(), e);
    }
    return clone;
  }

  /**
   * Walks the children of original, stores each child's own path in its tree object, and recurses
   * into child groups.
   */
  private void setOriginalPath(GroupTreeObject clone, GroupTreeObject original) {
    if (original.hasElements()) {
      List<GroupTreeObject> list = original.getElements();
      Iterator<GroupTreeObject> it = list.iterator();
      while (it.hasNext()) {
        GroupTreeObject child = it.next();
        GroupTreeObject originalChild = original.getChild(child.getName(), child.getType());
        child.getTreeObject().setObject(originalChild.getPath());
        if (child.hasElements()) {
          setOriginalPath(child, originalChild);
        }
      }
    }
  }

  /**
   * Removes only the first element found with that name and type; nothing happens when none
   * exists.
   */
  public void removeElementFromTree(GroupTreeObject root, String name, String type) {

    GroupTreeObjectLast gtolExist = root.findElement(name, type);
    if (gtolExist != null) {
      gtolExist.getParent().removeElement(gtolExist);
    }
  }

  public void removeElementFromTree(GroupTreeObject gto) {
    gto.getParent().removeElement(gto);
  }

  /**
   * Returns null without change when root has no element with that name and type. Otherwise it
   * detaches the element, finds the target folder or creates it, and attaches the element there
   * unless an element of the same name and type is already present.
   */
  public GroupTreeObjectLast moveElement(GroupTreeObject root,
                                         GroupTreeObjectLast gto,
                                         String newParentPath) {
    if (gto != null) {
      if (root.findElement(gto.getName(), gto.getType()) == null) {
        return null;
      }
      gto.getParent().removeElement(gto);
      GroupTreeObject newParent = root.searchPath(newParentPath, BMUI.type_folder);
      if (newParent == null) {
        newParent = GroupTreeObject.createPath(newParentPath, root);
        newParent.setType(gto.getParent().getType());
      }
      if (newParent != null &&
          newParent.findElement(gto.getName(), gto.getType()) == null) {
        newParent.addElement(gto);
      }
    }
    return gto;
  }

  public ImportMPIPolicySection getPolSection() {
    return m_polSection;
  }

  public ImportMPIAsnSection getAsnSection() {
    return m_asnSection;
  }

  public ImportMPIBinarySection getBinSection() {
    return m_binSection;
  }

  public void setFocus() {
  }

  /**
   * The combo text is the only record of the chosen type; the load, check and import methods all
   * compare it with IMPORT_MPI and IMPORT_OTHER.
   */
  public String getImportType() {
    return m_importTypes_cbo.getText();
  }

  public GroupTreeObject getExistingPolTree() {
    return m_existingPolicyTree;
  }

  public File getPolGrpFile() {
    return m_polGrpFile;
  }

  /**
   * Adds up the conflict counts of the enabled sections and enables Start Import only at zero. Two
   * policy conflicts and none elsewhere keep the button disabled.
   */
  public void updateImportButtonStatus() {
    int conflicts = 0;

    if (m_polSection.isEnabled()) {
      conflicts += m_polSection.getTotalImportConflicts();
    }
    if (m_asnSection.isEnabled()) {
      conflicts += m_asnSection.getTotalImportConflicts();
    }
    if (m_binSection.isEnabled()) {
      conflicts += m_binSection.getTotalImportConflicts();
    }
    if (m_actSection.isEnabled()) {
      conflicts += m_actSection.getTotalImportConflicts();
    }
    if (m_nodSection.isEnabled()) {
      conflicts += m_nodSection.getTotalImportConflicts();
    }
    m_import_btn.setEnabled(conflicts == 0);
  }

  public void widgetDisposed(DisposeEvent e) {
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Object obj = e.getSource();
    if (obj instanceof Button) {
      Button btn = (Button) obj;
      String name = (String) btn.getData();
      if (name.equals(LOAD_DIR_BTN)) {
        if (m_importTypes_cbo.getText().equals(IMPORT_MPI)) {
          browseAndLoadDirectory(IMPORT_MPI, true);
        }
        else if (m_importTypes_cbo.getText().equals(IMPORT_OTHER)) {
          browseAndLoadDirectory(IMPORT_OTHER, true);
        }
      } else if (name.equals(RELOAD_DIR_BTN)) {
        if (m_importTypes_cbo.getText().equals(IMPORT_MPI)) {
          loadMPIDirectory(m_lastDirSelected);
      }
        else if (m_importTypes_cbo.getText().equals(IMPORT_OTHER)) {
          loadOthersDirectory(m_lastDirSelected);
      }
    }
      else if (name.equals(IMPORT_BTN)) {
        startImport();
    }
    }
  }

  @Override
  public void modifyText(ModifyEvent e) {
    Object obj = e.getSource();
    if (obj instanceof Text) {
      Text text = (Text) obj;
      String name = (String) text.getData();
      String value = text.getText().trim();

      if (name.equals(IMPORT_DIR_FIELD)) {
        m_loadDir_btn.setToolTipText(value);
      }
    }
  }

  /**
   * Expanding or collapsing a section changes the content height, so the scroll area's minimum
   * size is computed again.
   */
  public void expansionStateChanged(ExpansionEvent e) {
    refreshScrolledComposite();
  }

  public void expansionStateChanging(ExpansionEvent e) {
  }

}

/*
 * Builds a resizable settings dialog split by a sash: a tree of settings categories with a filter
 * field on the left, and a titled, scrolling content pane on the right. Selecting a tree node
 * reads the string key stored in the node's tree object and dispatches to a display method. That
 * method disposes the pane's current controls, creates the matching settings helper on first use,
 * and has it build its section into the shared settings composite. m_currentDisplayed holds the
 * key of the shown section, so reselecting the same node does nothing. OK stores and reloads the
 * shared UISettings instance, and Cancel reloads it, before the dialog closes.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * Serves as its own listener: createTree registers it for double-clicks on the viewer and for
 * selection on the underlying Tree widget.
 */
public class UISettingsDialog
  extends StatusDialog
  implements DisposeListener, IDoubleClickListener, SelectionListener {
  /**
   * Widget factory, used here only to create the read-only title field.
   */
  private GUIDisplayElements m_gui = null;
  private SashForm m_sash = null;
  private Composite m_compLeft = null;
  private ScrolledComposite m_compRight = null;
  private Composite m_compSettings = null; // this composite is in the m_compRight
  private TreeViewer m_treeViewer = null;
  private Text m_filterField = null;
  private Text m_title = null;
  /**
   * Key of the section now shown. It is null until the first display, and each display method
   * compares against it to skip rebuilding.
   */
  private String m_currentDisplayed = null;
  /**
   * Helpers are created lazily and kept for the dialog's lifetime, so returning to a section
   * reuses the same instance. One IndicationBrowserSettings serves three sections.
   */
  private GenAttributesSettings content_GeneralAttributes = null;
  private IndicationBrowserSettings content_IndicationBrowser = null;
  private WebBrowserSettings contentWebBrowser = null;
  private ActionSettings actionSettings = null;
  public static final String FILTER = "FILTER";
  public static final String RESTORE_DEFAULTS_TXT = " Restore Defaults ";
  public static final String APPLY_TXT = " Apply ";
  
  public UISettingsDialog(Shell parentShell) {
    super(parentShell);
    // Adds resize and maximize to the inherited shell style.
    setShellStyle(getShellStyle() |
      SWT.RESIZE | SWT.MAX);
    setImage(BMUI.IMAGE_PRODUCT);
    setTitle(" GUI Settings");
    m_gui = new GUIDisplayElements();
  }
  
  /**
   * Order matters here: the tree and content area must exist before the filter text is selected
   * and before display_GenAttributesSettings writes to m_title and m_compSettings.
   */
  protected Control createDialogArea(Composite parent) {
    m_sash = new SashForm(parent, SWT.HORIZONTAL);
    
    GridLayout gl = new GridLayout(2, false);
    m_sash.setLayout(gl);
    
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = 700;
    gd.heightHint = 500;
    m_sash.setLayoutData(gd);
    
    createTree(m_sash);
    
    createContentArea(m_sash);
    
    // SashForm takes one weight per child, and createTree and createContentArea each add exactly
    // one, so the tree gets a quarter of the width.
    m_sash.setWeights(new int[] { 25, 75 });
    
    // Highlights the whole placeholder (0 to 15 for "filter text ..."), so the first keystroke
    // replaces it.
    m_filterField.setSelection(0, m_filterField.getText().trim().length());
    
    // Tree.setSelection does not notify selection listeners, so the general attributes section is
    // shown explicitly and the first item is selected only to match it.
    display_GenAttributesSettings();
    if ((m_treeViewer != null) && (m_treeViewer.getTree() != null) && (m_treeViewer.getTree().getItemCount() > 0)) {
      m_treeViewer.getTree().setSelection(m_treeViewer.getTree().getItem(0));
    }
    Label horizontalLine = new Label(parent, 
      266);
    horizontalLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    
    // Returns the parent rather than the sash, so the caller gets the composite holding both the
    // sash and the separator line.
    return parent;
  }
  
  /**
   * Lays out a two-column grid: filter field and tree in the first column, a vertical line in the
   * second.
   */
  private void createTree(Composite parent) {
    m_compLeft = new Composite(parent, SWT.NONE);
    m_compLeft.setBackground(BMUI.color_white);
    GridLayout gl = new GridLayout(2, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 10;
    m_compLeft.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, 
      false, true);
    m_compLeft.setLayoutData(gd);
    
    m_filterField = new Text(m_compLeft, 
      8390656);
    
    gd = new GridData(SWT.FILL, SWT.CENTER, 
      true, false);
    gd.minimumWidth = 10;
    gd.verticalIndent = 7;
    gd.horizontalIndent = 7;
    m_filterField.setLayoutData(gd);
    
    // Tags the field with the same string as the FILTER constant.
    m_filterField.setData("FILTER");
    m_filterField.setText("filter text ...");
    
    m_filterField.setForeground(BMUI.color_darkGrey2);
    
    Label horizontalLine = new Label(m_compLeft, 
      522);
    // Spans one column and two rows, so the line runs beside both the filter field and the tree.
    gd = new GridData(SWT.RIGHT, SWT.FILL, 
      false, true, 1, 2);
    horizontalLine.setLayoutData(gd);
    
    m_treeViewer = new STreeViewer(m_compLeft, 
      268436226);
    m_treeViewer.setUseHashlookup(true);
    m_treeViewer.setContentProvider(new ViewContentProvider());
    gl = new GridLayout(2, false);
    gl.marginTop = 5;
    m_treeViewer.getTree().setLayout(gl);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_treeViewer.getTree().setLayoutData(gd);
    m_treeViewer.setLabelProvider(new TreeLabelProvider());
    // The input is the tree held by the UISettings singleton. Expanding to level 2 opens the
    // top-level nodes so their children are visible.
    m_treeViewer.setInput(UISettings.getInstance().getTree());
    m_treeViewer.expandToLevel(2);
    m_treeViewer.addDoubleClickListener(this);
    Tree tree = m_treeViewer.getTree();
    // Selection is heard on the Tree widget itself, which is why widgetSelected checks that the
    // event source is a Tree.
    tree.addSelectionListener(this);
  }
  
  /**
   * Stacks a title header, a separator and a scrolled pane in one column. Every section is later
   * built inside the pane's single content composite.
   */
  private void createContentArea(Composite parent) {
    Composite compInSash = new Composite(parent, 
      SWT.NONE);
    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing = 0;
    gl.horizontalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    compInSash.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    
    compInSash.setLayoutData(gd);
    
    Composite compHeader = new Composite(compInSash, SWT.NONE);
    compHeader.setLayout(new GridLayout(1, false));
    gd = new GridData(SWT.FILL, SWT.TOP, true, false);
    compHeader.setLayoutData(gd);
    
    m_title = m_gui.addTextReadOnlyNoBorder(compHeader, null, 
      "", 1, 1, 
      2, 2, 
      BMUI.font_arial9_bold);
    GridData ggd = (GridData)m_title.getLayoutData();
    ggd.grabExcessHorizontalSpace = true;
    ggd.horizontalAlignment = SWT.FILL;
    
    Label horizontalLine = new Label(compInSash, 
      266);
    gd = new GridData(SWT.FILL, SWT.TOP, true, false);
    horizontalLine.setLayoutData(gd);
    
    m_compRight = new ScrolledComposite(compInSash, 
      768);
    m_compRight.setAlwaysShowScrollBars(false);
    m_compRight.setExpandHorizontal(true);
    m_compRight.setExpandVertical(true);
    m_compRight.setLayout(gl);
    m_compRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    // Keeps scrolling steps in proportion to the visible area. Paging moves 80% of the view (a
    // 400-pixel-high pane pages by 320), and a line step is 20 pixels vertically and 100
    // horizontally.
    m_compRight.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent e) {
        ScrollBar sbY = UISettingsDialog.this.m_compRight.getVerticalBar();
        if (sbY != null) {
          sbY.setPageIncrement((int)(UISettingsDialog.this.m_compRight.getSize().y * 0.8D));
          sbY.setIncrement(20);
        }
        ScrollBar sbX = UISettingsDialog.this.m_compRight.getHorizontalBar();
        if (sbX != null) {
          sbX.setPageIncrement((int)(UISettingsDialog.this.m_compRight.getSize().x * 0.8D));
          sbX.setIncrement(100);
        }
      }
    });
    m_compSettings = new Composite(m_compRight, SWT.NONE);
    m_compSettings.setLayout(new GridLayout(1, false));
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_compSettings.setLayoutData(gd);
    
    m_compRight.setContent(m_compSettings);
    // The minimum size starts from the empty composite's preferred size. Once content is larger
    // than the visible area, scrollbars appear.
    m_compRight.setMinSize(m_compSettings.computeSize(-1, -1, true));
  }
  
  /**
   * Relays out the settings composite and resets the scrolled minimum size to its new preferred
   * size, so the scrollbars match content added or removed after a section was built.
   */
  public void updateContentArea() {
    m_compSettings.layout(true);
    m_compRight.setContent(m_compSettings);
    m_compRight.setMinSize(m_compSettings.computeSize(-1, -1, true));
  }
  
  /**
   * Shares its steps with the other display methods: return early if the key is already shown, set
   * the title, clear the pane, create the helper if needed, build the section, then record the
   * key.
   */
  private void display_GenAttributesSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("GENERAL_ATTRIBUTES"))) {
      return;
    }
    m_title.setText("General Attributes");
    
    clearComposite();
    if (content_GeneralAttributes == null) {
      content_GeneralAttributes = new GenAttributesSettings(this, m_compSettings);
    }
    // Called on every display, because clearComposite disposed the controls the previous call
    // built.
    content_GeneralAttributes.createSection(m_compSettings);
    
    m_currentDisplayed = "GENERAL_ATTRIBUTES";
  }
  
  private void display_IBGeneralSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("GENERAL"))) {
      return;
    }
    m_title.setText("Indication Browser");
    
    clearComposite();
    if (content_IndicationBrowser == null) {
      content_IndicationBrowser = new IndicationBrowserSettings(this, m_compSettings);
    }
    content_IndicationBrowser.createGeneralSection(m_compSettings);
    
    m_currentDisplayed = "GENERAL";
  }
  
  private void display_IBPredefinedViewsSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("PREDEFINED_VIEWS"))) {
      return;
    }
    m_title.setText("Predefined Views");
    
    clearComposite();
    if (content_IndicationBrowser == null) {
      content_IndicationBrowser = new IndicationBrowserSettings(this, m_compSettings);
    }
    content_IndicationBrowser.createPredefinedViewSection(m_compSettings);
    
    m_currentDisplayed = "PREDEFINED_VIEWS";
  }
  
  private void display_IBPredefinedTabsSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("PREDEFINED_TABS"))) {
      return;
    }
    m_title.setText("Predefined Tabs");
    
    clearComposite();
    if (content_IndicationBrowser == null) {
      content_IndicationBrowser = new IndicationBrowserSettings(this, m_compSettings);
    }
    content_IndicationBrowser.createPredefinedTabSection(m_compSettings);
    
    m_currentDisplayed = "PREDEFINED_TABS";
  }
  
  private void display_WBGeneralSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("WB_INTEGRATED"))) {
      return;
    }
    m_title.setText("Web Browser");
    
    clearComposite();
    if (contentWebBrowser == null) {
      // Unlike the other helpers, WebBrowserSettings is built without a reference to this dialog.
      contentWebBrowser = new WebBrowserSettings(m_compSettings);
    }
    contentWebBrowser.createGeneralSection(m_compSettings);
    
    m_currentDisplayed = "WB_INTEGRATED";
  }
  
  /**
   * Records whatever key the caller passes, so its early-return guard compares against the key
   * that selected it.
   */
  private void display_WBPredefinedTabsSettings(String type) {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals(type))) {
      return;
    }
    m_title.setText("Web Browser Tabs");
    
    clearComposite();
    if (contentWebBrowser == null) {
      contentWebBrowser = new WebBrowserSettings(m_compSettings);
    }
    contentWebBrowser.createWBPredefinedTabSection(m_compSettings);
    
    m_currentDisplayed = type;
  }
  
  private void display_ActionSettings() {
    if ((m_currentDisplayed != null) && 
      (m_currentDisplayed.equals("ACTIONS"))) {
      return;
    }
    m_title.setText("Actions");
    
    clearComposite();
    if (actionSettings == null) {
      actionSettings = new ActionSettings();
    }
    actionSettings.createSection(m_compSettings);
    
    m_currentDisplayed = "ACTIONS";
  }
  
  /**
   * Disposes every child of the settings composite and does nothing if that composite is missing
   * or already disposed. It leaves m_currentDisplayed alone, so callers must set it after
   * rebuilding.
   */
  private void clearComposite() {
    if ((m_compSettings == null) || 
      (m_compSettings.isDisposed())) {
      return;
    }
    Control[] controls = m_compSettings.getChildren();
    for (int i = 0; i < controls.length; i++) {
      controls[i].dispose();
    }
    // Shrinks the scroll extent to the now-empty composite so stale scrollbars do not linger.
    m_compRight.setMinSize(m_compSettings.computeSize(-1, -1, true));
  }
  
  public TreeViewer getTreeViewer() {
    return m_treeViewer;
  }
  
  /**
   * Reuses the inherited button bar but gives it a zero-margin layout and aligns it to the right.
   */
  protected Control createButtonBar(Composite parent) {
    GridLayout gl = new GridLayout(1, false);
    gl.horizontalSpacing = 0;
    gl.verticalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    
    Composite comp = (Composite)super.createButtonBar(parent);
    comp.setLayout(gl);
    comp.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, 
      false, false));
    
    return comp;
  }
  
  /**
   * OK takes focus but is not made the default button. The two-column layout then places OK and
   * Cancel side by side, with margins of 12 pixels below and 8 on the right.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, 0, "OK", false);
    getButton(0).setFocus();
    
    createButton(parent, 1, "Cancel", false);
    
    GridLayout gl = new GridLayout(2, false);
    gl.verticalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginBottom = 12;
    gl.marginRight = 8;
    parent.setLayout(gl);
    parent.setLayoutData(new GridData(SWT.RIGHT, 
      SWT.CENTER, false, false));
  }
  
  /**
   * Handles only the OK and Cancel ids, so any other id closes nothing.
   */
  protected void buttonPressed(int buttonId) {
    if (buttonId == 0) {
      // Settings are stored before okPressed closes the dialog.
      UISettings.getInstance().storeAndReload();
      super.okPressed();
    } else if (buttonId == 1) {
      UISettings.getInstance().reload();
      super.cancelPressed();
    }
  }
  
  /**
   * Disposes the sash and swallows any throwable, so a failure here never propagates out of
   * disposal.
   */
  public void widgetDisposed(DisposeEvent e) {
    try {
      m_sash.dispose();
    } catch (Throwable e1) {}
  }
  
  /**
   * Toggles expansion of a double-clicked group node. Multi-selections, GroupTreeObjectLast leaves
   * and any non-GroupTreeObject element are ignored.
   */
  public void doubleClick(DoubleClickEvent event) {
    IStructuredSelection ssel = (IStructuredSelection)event.getViewer().getSelection();
    if (ssel.size() == 1) {
      Object obj = ssel.getFirstElement();
      if (((obj instanceof GroupTreeObjectLast)) || 
        (!(obj instanceof GroupTreeObject))) {
        return;
      }
      m_treeViewer.setExpandedState((GroupTreeObject)obj, 
        !m_treeViewer.getExpandedState(obj));
    }
  }
  
  /**
   * Acts only on a single selected GroupTreeObject whose inner tree object carries a String key. A
   * key matching no case falls through the switch and leaves the pane unchanged.
   */
  public void widgetSelected(SelectionEvent e) {
    Object source = e.getSource();
    if ((source instanceof Tree)) {
      StructuredSelection ssel = (StructuredSelection)m_treeViewer.getSelection();
      if ((ssel.isEmpty()) || (ssel.size() > 1)) {
        return;
      }
      Object o = ssel.getFirstElement();
      if ((o instanceof GroupTreeObject)) {
        GroupTreeObject gto = (GroupTreeObject)o;
        Object obj = gto.getTreeObject().getObject();
        if ((obj != null) && ((obj instanceof String))) {
          String type = (String)obj;
          switch (type) {
          case "GENERAL_ATTRIBUTES":
            display_GenAttributesSettings();
            break;
          case "GENERAL":
            display_IBGeneralSettings();
            break;
          case "PREDEFINED_VIEWS":
            display_IBPredefinedViewsSettings();
            break;
          case "PREDEFINED_TABS":
            display_IBPredefinedTabsSettings();
            break;
          case "WB_INTEGRATED":
            display_WBGeneralSettings();
            break;
          case "WB_PREDEFINED_TABS":
            display_WBPredefinedTabsSettings(type);
            break;
          case "ACTIONS":
            display_ActionSettings();
          }
        }
      }
    }
  }
  
  /**
   * Default selection on the tree triggers nothing here; expansion by double-click goes through
   * doubleClick instead.
   */
  public void widgetDefaultSelected(SelectionEvent e) {}
}

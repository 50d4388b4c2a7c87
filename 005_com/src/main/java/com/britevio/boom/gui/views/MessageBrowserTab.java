/*
 * Shows events from an ITableBrowserProvider in a virtual JFace table inside an SWT CTabFolder
 * tab. A quick-filter strip sits above the table, and a severity summary row and a lock icon sit
 * below it. The constructor builds the layout, the sorter, the table (createTable) and then the
 * summary (createSummary), in that order. The viewer is registered with the provider's event
 * provider for refreshes and unregistered in dispose. Summary counts come from updateMsgNumbers,
 * which totals the counters of the viewer's filters, and checkSummeryWidth decides whether those
 * counts appear as labels or only in icon tooltips. Locking freezes the viewer through setBusy,
 * and context menus and key shortcuts build actions over the current selection.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventSorter;
import com.britevio.boom.engine.EventStorage;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.dialogs.MessageDetailsDialog;
import com.britevio.boom.gui.dialogs.ShowHideColumnsDialog;
import com.britevio.boom.gui.settings.BrowserLabelManager;
import com.britevio.boom.gui.settings.PredefinedTab;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.utils.MessageBrowserTableFilter;
import com.britevio.boom.gui.utils.QuickFilterComposite;
import com.britevio.boom.gui.views.actions.AcknowledgeAction;
import com.britevio.boom.gui.views.actions.AddIndicationConditionAction;
import com.britevio.boom.gui.views.actions.ArchiveMessagesAction;
import com.britevio.boom.gui.views.actions.DeleteAllFiltersAction;
import com.britevio.boom.gui.views.actions.DisableEnableAllFilters;
import com.britevio.boom.gui.views.actions.ExportIndiCSVAction;
import com.britevio.boom.gui.views.actions.ExportIndicationAction;
import com.britevio.boom.gui.views.actions.FastAndRemoteActions;
import com.britevio.boom.gui.views.actions.LoadActiveIndicationsFiltered;
import com.britevio.boom.gui.views.actions.LoadClosedIndicationsFiltered;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.boom.gui.views.actions.MonitorHistoryAction;
import com.britevio.boom.gui.views.actions.PushIndi2NotiAction;
import com.britevio.boom.gui.views.actions.ReopenMessagesAction;
import com.britevio.boom.gui.views.actions.ShowAssignedPoliciesAction;
import com.britevio.boom.gui.views.actions.UnloadActiveIndications;
import com.britevio.boom.gui.views.actions.UnloadClosedIndications;
import com.britevio.boom.gui.views.actions.ViewAckMessagesAction;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

public class MessageBrowserTab extends CTabItem implements IDoubleClickListener, MouseListener
{
  /**
   * Data key on a TableColumn holding the width to restore when a hidden column is shown again.
   * The show/hide action writes the live width here before zeroing it, and createTable seeds it
   * for a few columns so that a column starting at width 0 still has a size when first shown.
   */
  public static final String DEF_WIDTH="def_width";
  protected CTabFolder m_parent=null;
  public BTableViewer tableViewer=null;
  /**
   * Self reference, assigned only as the last step of the public constructor. Anonymous listeners
   * and menu actions pass it on as the owning tab.
   */
  public MessageBrowserTab tab=null;
  public IWorkbenchPartSite site;
  /**
   * Installed on the viewer both as sorter and as element comparer. sortListener reconfigures this
   * same instance in place rather than replacing it.
   */
  protected EventSorter m_eventSorter;
  /**
   * Serves as the viewer's content provider and label provider. It also supplies the active and
   * closed totals, the per-severity counts, the active/closed mode and the browser type that the
   * rest of the tab reads.
   */
  private ITableBrowserProvider m_eventStorage;
  private IEventsSummary m_eventsSummary;
  public Composite m_summary;
  public Composite m_summaryComp;
  
  protected Composite m_top_composite;
  
  /**
   * Severity icons in the summary row, rebuilt by every createSummaryContent call. Their data
   * strings ("unknown", "normal", ...) drive mouseDoubleClick and the "Open In New Window" menu.
   */
  protected Label m_clickUnknown=null;
  protected Label m_clickNormal=null;
  protected Label m_clickWarn=null;
  protected Label m_clickMinor=null;
  protected Label m_clickMajor=null;
  protected Label m_clickCritical=null;
  
  /**
   * m_unkn to m_crit are created only when m_displayNumbers is true, so they can be null, and
   * createSummary null-checks them before setting text.
   */
  protected Label m_actual;
  protected Label m_ackn;
  protected Label m_unkn;
  protected Label m_norm;
  protected Label m_warn;
  protected Label m_mino;
  protected Label m_majo;
  protected Label m_crit;
  protected Label m_selCountLabel;
  /**
   * Current selection size. Unlocking a locked table, by double-click or menu, is refused while
   * this is 5000 or more.
   */
  protected int m_selCount=0;

  /**
   * Sum of the m_filtered counters of all recognised viewer filters, recomputed by
   * updateMsgNumbers. It is subtracted from the active total on an active tab and from the closed
   * total on a closed tab.
   */
  int m_filtered=0;
  /**
   * Cached "total/visible" texts per severity, built by updateMsgNumbers. For example, 12 warnings
   * of which filters mark 3 inactive give "12/9".
   */
  String m_unkn_str=null;
  String m_norm_str=null;
  String m_warn_str=null;
  String m_mino_str=null;
  String m_majo_str=null;
  String m_crit_str=null;
  
  /**
   * Lock icon, created once in createSummary. Its data is LOCKED or UNLOCKED, and the icon's
   * double-click handler reads that value to decide which way to toggle.
   */
  protected Label m_isLocked_label=null;
  protected static String LOCKED="Locked";
  protected static String UNLOCKED="Unlocked";
  /**
   * m_isLocked is the current state; m_isLockedManual marks a lock the user set, which automatic
   * selection-driven calls to setTableLocked cannot lift.
   */
  protected boolean m_isLocked=false;
  protected boolean m_isLockedManual=false;
  
  protected boolean m_canSortTable=true;
  protected boolean m_canModifyFilters=true;
  protected boolean m_canSwitch=true;
  /**
   * Recomputed by checkSummeryWidth. True puts the per-severity counts into labels after each
   * icon; false drops those labels and appends the counts to the icon tooltips instead.
   */
  protected boolean m_displayNumbers=true;  
  /**
   * Set once the show/hide columns dialog has recorded its default columns, so that only the
   * columns visible at the first context-menu opening become the defaults.
   */
  protected boolean hasDefault=false;
  
  /**
   * Initial colours only; setColors overwrites the four backgrounds from UISettings. Provider type
   * 1 picks the ...Outage... pair and type 0 the ...Normal... pair.
   */
  protected Color m_backgroundTableOutageActive=BMUI.indiBrowserBkgrActive;
  protected Color m_backgroundTableOutageClosed=BMUI.indiBrowserBkgrClose;
  protected Color m_backgroundTableNormalActive=BMUI.outageBkgrActive;
  protected Color m_backgroundTableNormalClosed=BMUI.outageBkgrClose;
  protected Color m_foregroundTableColor=BMUI.color_black;
  /**
   * Tab kind, one of the *_TAB constants below. createTable uses it to decide whether global
   * column widths, column order, sort settings and predefined filters are applied.
   */
  private String m_type=MessageBrowserTab.DEFAULT_TAB;
  public static String DEFAULT_TAB="DEFAULT_TAB";
  public static String PREDEFINED_TAB="PREDEFINED_TAB";
  public static String USER_TAB="USER_TAB";
  public static String NEW_TAB="NEW_TAB";
  public static String SIM_TAB="SIM_TAB";
  /**
   * Assigned after createTable and createSummary have run, so it is still null while the table is
   * being built.
   */
  public PredefinedTab m_predefinedOrUserTab=null;
  
  protected BrowserLabelManager m_browserLabelManager=null;
  
  /**
   * Data key under which each column stores its internal name, independent of the label shown in
   * the header. The saved sort column is matched against this name.
   */
  public static String COL_DEFAULT_NAME="COL_DEFAULT_NAME";
  
  /**
   * Created in the constructor before the table; runQuickFilter delegates to it after column
   * visibility changes.
   */
  QuickFilterComposite m_quickFilter=null;
  
  /**
   * Only creates the tab item; the provider, the table, the summary and the lock icon all remain
   * null because none of the setup below runs.
   */
  protected MessageBrowserTab(CTabFolder parent, int style)
  {
    super(parent, style);
  }
  
  public MessageBrowserTab(IWorkbenchPartSite siteV, CTabFolder parent, int style, int position, String titleIfnecessary, boolean isActive, ITableBrowserProvider eventStorage, IEventsSummary eventsSummary, String type, PredefinedTab predefinedOrUserTab)
  {
    super(parent, style);
    
    this.m_eventsSummary = eventsSummary;
    this.m_eventStorage = eventStorage;
    // Must happen before checkTitle, which reads isShowActive to append "[Active]" or "[Closed]"
    // to the title.
    this.m_eventStorage.setShowActive(isActive);
    
    this.site = siteV;
    
    this.m_parent=parent;
    if (null != titleIfnecessary) {
      setText(titleIfnecessary);
    } else {
      setText("");
    }
    m_type=type;
    
    checkTitle();
    
    m_browserLabelManager=Repository.getInstance().getBrowserLabelManager();
    
    // Two-column grid: the filter strip and the table each span both cells, while the summary
    // takes the left cell and the lock icon the right cell of the last row.
    m_top_composite=new Composite(parent,SWT.BORDER);
    GridLayout gl=new GridLayout(2,false);
    gl.marginWidth=0;
    gl.horizontalSpacing=0;
    gl.verticalSpacing=0;
    m_top_composite.setLayout(gl);      
    m_top_composite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
    
    Composite filter_comp=new Composite(m_top_composite,SWT.NONE);
    gl=new GridLayout(1,false);
    gl.marginWidth=0;
    gl.marginHeight=0;
    gl.horizontalSpacing=0;
    gl.verticalSpacing=0;
    gl.marginBottom=5;
    filter_comp.setLayout(gl);    
    filter_comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));    
        
    m_quickFilter=new QuickFilterComposite(filter_comp, this);
    
    // Default ordering is SrvTime descending. The sorter has to exist before createTable, which
    // installs it on the viewer.
    m_eventSorter = new EventSorter("SrvTime", SWT.DOWN);
    
    // tableViewer is null until createTable returns, so the refresh registration can only follow
    // it.
    createTable(m_top_composite);
    this.m_eventStorage.getEventProvider().addTableToRefresh(tableViewer);

    // createSummary reads the viewer's filters and selection through updateMsgNumbers, so it has
    // to come after the table is built.
    createSummary();
    setControl(m_top_composite);
    m_predefinedOrUserTab=predefinedOrUserTab;
    tab=this;
  }
  
  /**
   * Wraps the global EventStorage singleton in a new EventBrowserProvider for the table, and
   * passes the same singleton as the events summary.
   */
  public MessageBrowserTab(IWorkbenchPartSite siteV, CTabFolder parent, int style, int position, String titleIfnecessary, boolean isActive, String type, PredefinedTab predefinedOrUserTab) {
    this(siteV, parent, style, position, titleIfnecessary, isActive, new EventBrowserProvider(EventStorage.getInstance()), EventStorage.getInstance(), type, predefinedOrUserTab);
  }
  
  /**
   * The first call builds the summary composites, the resize listener and the content. Later
   * calls, such as those made from isShowing, only recompute the numbers and update existing texts
   * or tooltips. Both paths refresh the tab image, pack the row, and create the lock icon if it
   * does not exist yet.
   */
  public void createSummary() {
    updateImage();
    if (this.m_summary == null){
      m_summary=new Composite(m_top_composite,SWT.NONE);
      GridLayout gl=new GridLayout(1,false);
      gl.marginHeight=0;
      gl.marginWidth=0;
      gl.verticalSpacing=0;
      gl.marginTop=5;      
      m_summary.setLayout(gl);
      m_summary.setLayoutData(new GridData(SWT.FILL,SWT.BOTTOM,true,false,1,1));
      
      m_summaryComp=new Composite(m_summary,SWT.NONE);
      gl=new GridLayout(26,false);
      gl.marginHeight=0;
      gl.verticalSpacing=0;
      m_summaryComp.setLayout(gl);
      m_summaryComp.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
      
      // On resize the fit is re-measured, and the children are rebuilt only when m_displayNumbers
      // flips. For example, narrowing the folder until the full row no longer fits turns true into
      // false and recreates the row without count labels.
      m_summaryComp.addControlListener(new ControlListener() {
        public void controlResized(ControlEvent e) {
          boolean displayNumbers=m_displayNumbers;
          if (displayNumbers) {
            checkSummeryWidth();
            if (!m_displayNumbers) {
              createSummaryContent();
            }
          } else {
            checkSummeryWidth();
            if (m_displayNumbers) {
              createSummaryContent();
            }
          }
        }
        public void controlMoved(ControlEvent e) {
        }          
      });
      
      // The fit is measured before the first build so that createSummaryContent creates labels or
      // tooltips in the right mode from the start.
      checkSummeryWidth();
      
      createSummaryContent();
    } else {
      updateMsgNumbers();
      
      // Active tab: the "total/visible" form goes next to Active and the closed count stays plain;
      // a closed tab shows the reverse. For example, 100 active with 20 filtered shows "100/80".
      int totalActualMessages=m_eventStorage.getTotalActualMessages();
      int totalAcknMessages=m_eventStorage.getTotalAcknMessages();
      if (m_eventStorage.isShowActive()) {
        m_actual.setText(totalActualMessages+"/"+(totalActualMessages-m_filtered));
        m_ackn.setText(totalAcknMessages+"");
      } else {
        m_actual.setText(totalActualMessages+"");
        m_ackn.setText(totalAcknMessages+"/"+(totalAcknMessages-m_filtered));
      }
      m_selCountLabel.setText("Selected: "+m_selCount);
      // In number mode the existing count labels get the new strings; otherwise the counts are
      // written into the icon tooltips, such as "Critical 10/2".
      if (m_displayNumbers) {
        if (m_unkn!=null) {
          m_unkn.setText(m_unkn_str);
        }
        if (m_norm!=null) {
          m_norm.setText(m_norm_str);
        }
        if (m_warn!=null) {
          m_warn.setText(m_warn_str);    
        }
        if (m_mino!=null) {
          m_mino.setText(m_mino_str);
        }
        if (m_majo!=null) {
          m_majo.setText(m_majo_str);
        }
        if (m_crit!=null) {
          m_crit.setText(m_crit_str);
        }
      } else {
        if (m_clickUnknown!=null) {
          m_clickUnknown.setToolTipText("Unknown "+m_unkn_str);
        }
        if (m_clickNormal!=null) {
          m_clickNormal.setToolTipText("Normal "+m_norm_str);
        }
        if (m_clickWarn!=null) {
          m_clickWarn.setToolTipText("Warning "+m_warn_str);
        }
        if (m_clickMinor!=null) {
          m_clickMinor.setToolTipText("Minor "+m_mino_str);
        }
        if (m_clickMajor!=null) {
          m_clickMajor.setToolTipText("Major "+m_majo_str);
        }
        if (m_clickCritical!=null) {
          m_clickCritical.setToolTipText("Critical "+m_crit_str);
        }
      }      
      
    }
  
    m_summaryComp.pack();
    // Lock icon is created only once. It is placed in the top composite's right cell next to the
    // summary, not inside the summary row.
    if (m_isLocked_label==null) {
      m_isLocked_label=createImageButton(m_top_composite, BMUI.IMAGE_UNLOCKED);
      GridData gd=new GridData(SWT.LEFT,SWT.TOP,false,false);
      gd.horizontalIndent=5;
      gd.verticalIndent=5;
      m_isLocked_label.setLayoutData(gd);
      m_isLocked_label.setData(UNLOCKED);
      m_isLocked_label.setToolTipText("Table is unlocked");
      m_isLocked_label.setAlignment(SWT.RIGHT);
      m_isLocked_label.addMouseListener(new MouseListener() {
        public void mouseDoubleClick(MouseEvent e) {
          if (e.getSource() instanceof Label) {
            Label l=(Label)e.getSource();
            String data=(String)l.getData();
            // Double-click toggles the lock as a manual action. Unlocking is skipped while 5000 or
            // more rows are selected, and locking has no such limit.
            if (data.equalsIgnoreCase(LOCKED)) {
              if (m_selCount < 5000) {
                setTableLocked(false,true);
              }
            } else 
              if (data.equalsIgnoreCase(UNLOCKED)) {
                setTableLocked(true,true);
              }
          }
        }
        public void mouseDown(MouseEvent e) {
        }
        public void mouseUp(MouseEvent e) {
        }          
      });
      
      // Gives the lock icon its own context menu with the lock/unlock action.
      this.createCM_lock(m_isLocked_label);
    }  
  }
  
  /**
   * Walks the viewer's filters and totals the counters of EventFilter, ServiceDashBoard and
   * MessageBrowserTableFilter instances; any other ViewerFilter adds nothing. It then builds the
   * per-severity strings from the provider counts minus the inactive totals. For example, two
   * EventFilters each marking 4 criticals inactive, with 10 criticals stored, give "10/2". As a
   * side effect it also refreshes m_filtered and m_selCount.
   */
  public void updateMsgNumbers() {
    int inactive0=0;
    int inactive1=0;
    int inactive2=0;
    int inactive3=0;
    int inactive4=0;
    int inactive5=0;
    // Reset first because the loop below only adds to it; without the reset, counts would grow on
    // every call.
    m_filtered=0;
    ViewerFilter[] vf=tableViewer.getFilters();
    if (vf!=null && vf.length>0) {
      for (int i=0; i<vf.length; i++) {
        if (vf[i] instanceof EventFilter) {
          EventFilter ef=(EventFilter)vf[i];
          m_filtered+=ef.m_filtered;
          inactive0+=ef.m_inactiveUnknown;
          inactive1+=ef.m_inactiveNormal;
          inactive2+=ef.m_inactiveWarning;
          inactive3+=ef.m_inactiveMinor;
          inactive4+=ef.m_inactiveMajor;
          inactive5+=ef.m_inactiveCritical;
        } else
          if (vf[i] instanceof ServiceDashBoard) {
            ServiceDashBoard service=(ServiceDashBoard)vf[i];
            m_filtered+=service.m_filtered;
            inactive0+=service.m_inactiveUnknown;
            inactive1+=service.m_inactiveNormal;
            inactive2+=service.m_inactiveWarning;
            inactive3+=service.m_inactiveMinor;
            inactive4+=service.m_inactiveMajor;
            inactive5+=service.m_inactiveCritical;
          } else
            if (vf[i] instanceof MessageBrowserTableFilter) {
              MessageBrowserTableFilter mbtf=(MessageBrowserTableFilter)vf[i];
              m_filtered+=mbtf.m_filtered;
              inactive0+=mbtf.m_inactiveUnknown;
              inactive1+=mbtf.m_inactiveNormal;
              inactive2+=mbtf.m_inactiveWarning;
              inactive3+=mbtf.m_inactiveMinor;
              inactive4+=mbtf.m_inactiveMajor;
              inactive5+=mbtf.m_inactiveCritical;            
            }
      }
    }
    
    int numUnknMessages=m_eventStorage.getNumUnknMessages();
    int numNormMessages=m_eventStorage.getNumNormMessages();
    int numWarnMessages=m_eventStorage.getNumWarnMessages();
    int numMinorMessages=m_eventStorage.getNumMinorMessages();
    int numMajorMessages=m_eventStorage.getNumMajorMessages();
    int numCritMessages=m_eventStorage.getNumCritMessages();
    
    // Relies on the viewer returning a StructuredSelection; the cast fails otherwise.
    m_selCount=((StructuredSelection)tableViewer.getSelection()).size();
    
    m_unkn_str=numUnknMessages+"/"+(numUnknMessages-inactive0);
    m_norm_str=numNormMessages+"/"+(numNormMessages-inactive1);
    m_warn_str=numWarnMessages+"/"+(numWarnMessages-inactive2);
    m_mino_str=numMinorMessages+"/"+(numMinorMessages-inactive3);
    m_majo_str=numMajorMessages+"/"+(numMajorMessages-inactive4);
    m_crit_str=numCritMessages+"/"+(numCritMessages-inactive5);
    
  }
  
  /**
   * Disposes every child of the summary row and recreates them in a fixed order, which also fixes
   * their left-to-right grid positions. Active, its count and spacer, Closed, its count and
   * spacer, and the selection label with spacer take 8 cells. Each severity then takes an icon
   * plus, in number mode, a count label and spacer, so 8 + 6×3 = 26 cells, matching the 26-column
   * grid; without numbers the row uses 14.
   */
  public void createSummaryContent() {
    if (m_summaryComp!=null && !m_summaryComp.isDisposed()) {    
      Control[] controls=m_summaryComp.getChildren();
      for (int i=0; i<controls.length; i++) {
        controls[i].dispose();
      }
    }
    
    // The counts must be current before the labels are built, since the texts below are read
    // straight from the cached fields.
    updateMsgNumbers();
    
    int totalActualMessages=m_eventStorage.getTotalActualMessages();
    int totalAcknMessages=m_eventStorage.getTotalAcknMessages();
    
    
    // Same active/closed formatting as the refresh branch of createSummary, so both ways of
    // updating the row show identical text.
    if (m_eventStorage.isShowActive()) {        
      createButton(m_summaryComp,"Active: ","active",null);
      m_actual=createPlainLabel(m_summaryComp,""+totalActualMessages+"/"+(totalActualMessages-m_filtered));
      createButton(m_summaryComp,"Closed: ","closed",null);
      m_ackn=createPlainLabel(m_summaryComp,""+totalAcknMessages);      
    } else {
      createButton(m_summaryComp,"Active: ","active", null);
      m_actual=createPlainLabel(m_summaryComp,""+totalActualMessages);
      createButton(m_summaryComp,"Closed: ","closed",null);
      m_ackn=createPlainLabel(m_summaryComp,""+totalAcknMessages+"/"+(totalAcknMessages-m_filtered)); //ackn=acknowledged
    }      
    m_selCountLabel=createPlainLabel(m_summaryComp,"Selection: "+m_selCount);
    m_selCountLabel.setLayoutData(new GridData());

    // Each icon carries its severity as data and this tab as mouse listener, so a double-click
    // opens a view for that severity. createCM adds the matching "Open In New Window" menu.
    m_clickUnknown=createImageButton(m_summaryComp,BMUI.IMAGE_UNKNOWN);      
    m_clickUnknown.setToolTipText("Unknown");
    m_clickUnknown.setData("unknown");
    m_clickUnknown.addMouseListener(this);
    this.createCM(m_clickUnknown, "unknown");
    if (m_displayNumbers) {
      m_unkn = createPlainLabel(m_summaryComp, m_unkn_str);
    } else {
      m_clickUnknown.setToolTipText("Unknown "+m_unkn_str);
    }
    
    m_clickNormal=createImageButton(m_summaryComp,BMUI.IMAGE_NORMAL);      
    m_clickNormal.setToolTipText("Normal");
    m_clickNormal.setData("normal");
    m_clickNormal.addMouseListener(this);
    this.createCM(m_clickNormal, "normal");
    if (m_displayNumbers) {
      m_norm = createPlainLabel(m_summaryComp, m_norm_str);      
    } else {
      m_clickNormal.setToolTipText("Normal "+m_norm_str);
    }
    
    m_clickWarn=createImageButton(m_summaryComp,BMUI.IMAGE_WARNING);      
    m_clickWarn.setToolTipText("Warning");
    m_clickWarn.setData("warning");
    m_clickWarn.addMouseListener(this);
    this.createCM(m_clickWarn, "warning");
    if (m_displayNumbers) {
      m_warn = createPlainLabel(m_summaryComp, m_warn_str);
    } else {
      m_clickWarn.setToolTipText("Warning "+m_warn_str);
    }
    
    m_clickMinor=createImageButton(m_summaryComp,BMUI.IMAGE_MINOR);      
    m_clickMinor.setToolTipText("Minor");
    m_clickMinor.setData("minor");
    m_clickMinor.addMouseListener(this);
    this.createCM(m_clickMinor, "minor");
    if (m_displayNumbers) {
      m_mino = createPlainLabel(m_summaryComp, m_mino_str);      
    } else {
      m_clickMinor.setToolTipText("Minor "+m_mino_str);
    }
    
    m_clickMajor=createImageButton(m_summaryComp,BMUI.IMAGE_MAJOR);      
    m_clickMajor.setToolTipText("Major");
    m_clickMajor.setData("major");
    m_clickMajor.addMouseListener(this);
    this.createCM(m_clickMajor, "major");
    if (m_displayNumbers) {
      m_majo = createPlainLabel(m_summaryComp, m_majo_str);      
    } else {
      m_clickMajor.setToolTipText("Major "+m_majo_str);
    }
    
    
    m_clickCritical=createImageButton(m_summaryComp,BMUI.IMAGE_CRITICAL);      
    m_clickCritical.setToolTipText("Critical");
    m_clickCritical.setData("critical");
    m_clickCritical.addMouseListener(this);
    this.createCM(m_clickCritical, "critical");
    if (m_displayNumbers) {
      m_crit = createPlainLabel(m_summaryComp, m_crit_str);      
    } else {
      m_clickCritical.setToolTipText("Critical "+m_crit_str);
    }
    
  }
  
   /**
    * Decides between number mode and tooltip mode. Available width is the folder width minus the
    * lock icon minus 50; needed width is the measured full row plus 60. For example, a 900 px
    * folder with a 16 px icon leaves 834; a row measuring 800 needs 860, so counts move into
    * tooltips.
    */
   public void checkSummeryWidth() {
    int CTabFolderWidth=getParent().getBounds().width;    
    int lockImageWidth=calculateImageWidth(m_summary);
    int widthAvailable=CTabFolderWidth-lockImageWidth-50;
    int widthNeeded=calculateCompWidth(m_summary)+60;  
    m_displayNumbers=true;    
    if (widthAvailable<widthNeeded) {
      m_displayNumbers=false;
    }    
  }
  /**
   * Measures by creating a temporary lock icon label, packing it and disposing it again. parent
   * must already exist, which is why createSummary creates m_summary before the first width check.
   */
  public int calculateImageWidth(Composite parent) {
    int width=0;
    Label l=createImageButton(parent, BMUI.IMAGE_UNLOCKED);
    l.pack();
    width=l.getBounds().width;
    l.dispose();
    return width;
  }
  /**
   * Builds a throwaway composite with the same 26-column grid and the full set of number-mode
   * widgets, packs it, reads its client width and disposes it. It uses the active-tab text format
   * in either mode, and it calls updateMsgNumbers, so the cached counts are refreshed as a side
   * effect.
   */
  public int calculateCompWidth(Composite parent) {
    updateMsgNumbers();
    int totalActualMessages=m_eventStorage.getTotalActualMessages();
    int totalAcknMessages=m_eventStorage.getTotalAcknMessages();
    String actual="";
    String ackn="";
    actual=""+totalActualMessages+"/"+(totalActualMessages-m_filtered);
    ackn=""+totalAcknMessages;
    Composite tmpComp=new Composite(parent,SWT.NONE);
    GridLayout gl=new GridLayout(26,false);
    gl.marginHeight=0;
    gl.verticalSpacing=0;
    tmpComp.setLayout(gl);
    tmpComp.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
    createButton(tmpComp,"Active: ","active",null);
    
    createPlainLabel(tmpComp,actual);
    createButton(tmpComp,"Closed: ","closed",null);
    
    createPlainLabel(tmpComp,ackn);      
      
    createImageButton(tmpComp,BMUI.IMAGE_UNKNOWN);
    createImageButton(tmpComp,BMUI.IMAGE_NORMAL);
    createImageButton(tmpComp,BMUI.IMAGE_WARNING);
    createImageButton(tmpComp,BMUI.IMAGE_MINOR);
    createImageButton(tmpComp,BMUI.IMAGE_MAJOR);
    createImageButton(tmpComp,BMUI.IMAGE_CRITICAL);
    createPlainLabel(tmpComp, "Selection: "+m_selCount);
    
    createPlainLabel(tmpComp, m_unkn_str);    
      
    createPlainLabel(tmpComp, m_norm_str);    
      
    createPlainLabel(tmpComp, m_warn_str);
      
    createPlainLabel(tmpComp, m_mino_str);
      
    createPlainLabel(tmpComp, m_majo_str);
    
    createPlainLabel(tmpComp, m_crit_str);
    
    tmpComp.pack();
    int widthComp=tmpComp.getClientArea().width;
    tmpComp.dispose();
    return widthComp;
  }

  /**
   * Only tabs hosted in a MessagesViewFolder get this menu. The active/closed mode is read when
   * the item is clicked, not when the menu is built.
   */
  public void createCM(Control ctrl, final String severity) {
    if (m_parent instanceof MessagesViewFolder) {
      Menu m=new Menu(ctrl);
      MenuItem mi=new MenuItem(m,-1);
      mi.setText("Open In New Window");
      ctrl.setMenu(m);
      mi.addListener(SWT.Selection,new Listener(){
        public void handleEvent(Event event) {
          MessagesView.showMessagesForSeverity(severity,getEventProvider().isShowActive(),((MessagesViewFolder)m_parent).getView());
        }                  
      });
    }
  }
  
  /**
   * The menu is registered with the workbench site, and then setRemoveAllWhenShown(true) empties
   * it before every showing, so the listener adds a fresh LockTableAction whose label matches the
   * lock state at that moment. Runtime exceptions while adding the action are swallowed.
   */
  public void createCM_lock(Control ctrl) {
    org.eclipse.jface.action.MenuManager menuMgr=new org.eclipse.jface.action.MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu=menuMgr.createContextMenu(ctrl);
    ctrl.setMenu(menu);
    site.registerContextMenu(menuMgr, tableViewer);
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        try {
          manager.add(new LockTableAction());
        } catch (RuntimeException e) {
        }
      }          
    });
  }
    
  /**
   * An optional image label is placed before the text. The text label carries the data key
   * ("active" or "closed") and this tab as mouse listener, which mouseDoubleClick uses to open a
   * tab in that mode.
   */
  private Label createButton(Composite comp, String text, String data, Image img) {
    if (img!=null) {
      Label imgL=new Label(comp, SWT.NONE);
      imgL.setImage(img);
    }
    
    Label active2=new Label(comp, SWT.NONE);
    active2.setText(text);
    active2.setForeground(BMUI.color_black);
    active2.setData(data);
    active2.addMouseListener(this);
    return active2;
  }

  protected Label createImageButton(Composite comp, Image img) {
    Label imgL=new Label(comp, SWT.NONE);
    imgL.setImage(img);
    return imgL;
  }

  /**
   * Each call adds the text label plus a spacer label, so it takes two grid cells. That is why
   * count labels count twice in the 26-column summary grid.
   */
  protected Label createPlainLabel(Composite comp, String text) {
    Label active2=new Label(comp, SWT.NONE);
    active2.setText(text);
    
    Label space=new Label(comp,SWT.NONE);
    space.setSize(5, 5);
    
    return active2;
  }

  /**
   * Builds a multi-select virtual table with 37 named columns, wires the viewer to the provider
   * and sorter, then applies the column order, the sort column and direction, the predefined
   * filters, the colours and the context menu, in that order. Every column name must exist in the
   * chosen width map, because a missing entry makes intValue throw NullPointerException.
   */
  public void createTable(Composite parent) {
    Composite comp=new Composite(parent,SWT.NONE);
    GridLayout gl=new GridLayout(1,false);
    gl.horizontalSpacing=0;
    gl.verticalSpacing=0;
    gl.marginWidth=0;
    gl.marginHeight=0;
    comp.setLayout(gl);
    comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
    Table tbl;
    tbl=new Table(comp, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    tbl.setData("TABLE_NAME", "MessageBrowserTable");
    tbl.setHeaderVisible(true);
    tbl.setLinesVisible(true);
    Map<String,Integer> colWidth=EventStorageUtils.defaultColumnWidth;
    // Because m_type holds exactly one kind, this reduces to default or new tabs. Those use the
    // global width map, and only when it is non-empty.
    if (!isPredefinedTab() && !isUserTab() && (isDefaultTab() || isNewTab())) {
      Map<String,Integer> map=UISettings.getInstance().getIB_GlobalColWidth();
      if (map!=null && !map.isEmpty()) {
        colWidth=map;
      }
    }

    // Every column follows the same pattern: internal name under COL_DEFAULT_NAME, header text and
    // tooltip from the label manager, the shared sortListener, and movable.
    TableColumn col1=new TableColumn(tbl,SWT.LEFT,0);
    String name="Severity";  
    col1.setData(COL_DEFAULT_NAME, name );
    col1.setText(m_browserLabelManager.getLabel(name));
    col1.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col1.setWidth((colWidth.get(name)).intValue());
    col1.addListener(SWT.Selection,sortListener);    
    col1.setMoveable(true);

    TableColumn col2=new TableColumn(tbl,SWT.LEFT,1);
    name="Duplicates";
    col2.setData(COL_DEFAULT_NAME, name );
    col2.setText(m_browserLabelManager.getLabel(name));
    col2.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col2.setWidth((colWidth.get(name)).intValue());
    col2.addListener(SWT.Selection,sortListener);
    col2.setMoveable(true);
    
    TableColumn col3=new TableColumn(tbl,SWT.LEFT,2);
    name="Time";
    col3.setData(COL_DEFAULT_NAME, name );
    col3.setText(m_browserLabelManager.getLabel(name));
    col3.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col3.setWidth((colWidth.get(name)).intValue());
    col3.addListener(SWT.Selection,sortListener);    
    col3.setMoveable(true);
        
    TableColumn col4=new TableColumn(tbl,SWT.LEFT,3);
    name="Host";
    col4.setData(COL_DEFAULT_NAME, name );
    col4.setText(m_browserLabelManager.getLabel(name));
    col4.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col4.setWidth((colWidth.get(name)).intValue());
    col4.addListener(SWT.Selection,sortListener);    
    col4.setMoveable(true);
    
    TableColumn col5=new TableColumn(tbl,SWT.LEFT,4);
    name="Application";
    col5.setData(COL_DEFAULT_NAME, name );
    col5.setText(m_browserLabelManager.getLabel(name));
    col5.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col5.setWidth((colWidth.get(name)).intValue());
    col5.addListener(SWT.Selection,sortListener);    
    col5.setMoveable(true);

    TableColumn col6=new TableColumn(tbl,SWT.LEFT,5);
    name="Group";
    col6.setData(COL_DEFAULT_NAME, name );
    col6.setText(m_browserLabelManager.getLabel(name));
    col6.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col6.setWidth((colWidth.get(name)).intValue());
    col6.addListener(SWT.Selection,sortListener);    
    col6.setMoveable(true);

    TableColumn col7=new TableColumn(tbl,SWT.LEFT,6);
    name="Object";
    col7.setData(COL_DEFAULT_NAME, name );
    col7.setText(m_browserLabelManager.getLabel(name));
    col7.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col7.setWidth((colWidth.get(name)).intValue());
    col7.addListener(SWT.Selection,sortListener);    
    col7.setMoveable(true);

    TableColumn col8=new TableColumn(tbl,SWT.LEFT,7);
    name="Text";
    col8.setData(COL_DEFAULT_NAME, name );
    col8.setText(m_browserLabelManager.getLabel(name));
    col8.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col8.setWidth((colWidth.get(name)).intValue());
    col8.addListener(SWT.Selection,sortListener);    
    col8.setMoveable(true);
    
    TableColumn col9=new TableColumn(tbl,SWT.LEFT,8);
    name="J";
    col9.setData(COL_DEFAULT_NAME, name );
    col9.setText(m_browserLabelManager.getLabel(name));
    col9.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col9.setWidth((colWidth.get(name)).intValue());
    col9.addListener(SWT.Selection,sortListener);    
    col9.setMoveable(true);

    
    
    TableColumn col10=new TableColumn(tbl,SWT.LEFT,9);
    name="AA";
    col10.setData(COL_DEFAULT_NAME, name );
    col10.setText(m_browserLabelManager.getLabel(name));
    col10.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col10.setWidth((colWidth.get(name)).intValue());
    col10.addListener(SWT.Selection,sortListener);    
    col10.setMoveable(true);
    
    
    TableColumn col11=new TableColumn(tbl,SWT.LEFT,10);
    name="!AV";
    col11.setData(COL_DEFAULT_NAME, name );
    col11.setText(m_browserLabelManager.getLabel(name));
    col11.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col11.setWidth((colWidth.get(name)).intValue());
    col11.addListener(SWT.Selection,sortListener);    
    col11.setMoveable(true);
    
    TableColumn col12=new TableColumn(tbl,SWT.LEFT,11);
    name="^KPI";
    col12.setData(COL_DEFAULT_NAME, name );
    col12.setText(m_browserLabelManager.getLabel(name));
    col12.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col12.setWidth((colWidth.get(name)).intValue());
    col12.addListener(SWT.Selection,sortListener);    
    col12.setMoveable(true);

    TableColumn col13=new TableColumn(tbl,SWT.LEFT,12);
    name="Agent";
    col13.setData(COL_DEFAULT_NAME, name );
    col13.setText(m_browserLabelManager.getLabel(name));
    col13.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col13.setWidth((colWidth.get(name)).intValue());
    col13.addListener(SWT.Selection,sortListener);    
    col13.setMoveable(true);
    
    TableColumn col14=new TableColumn(tbl,SWT.LEFT,13);
    name="Source";
    col14.setData(COL_DEFAULT_NAME, name );
    col14.setText(m_browserLabelManager.getLabel(name));
    col14.setWidth((colWidth.get(name)).intValue());
    // A seeded DEF_WIDTH only matters if the column starts hidden at width 0 and is later shown;
    // hiding a column overwrites the value with its live width.
    col14.setData(DEF_WIDTH, 120);
    col14.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col14.addListener(SWT.Selection,sortListener);    
    col14.setMoveable(true);
    
    TableColumn col15=new TableColumn(tbl,SWT.LEFT,14);
    name="SrvTime";
    col15.setData(COL_DEFAULT_NAME, name );
    col15.setText(m_browserLabelManager.getLabel(name));
    col15.setWidth((colWidth.get(name)).intValue());
    col15.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col15.addListener(SWT.Selection,sortListener);    
    col15.setMoveable(true);
    // Later setSortColumn calls replace this one. The loop after the sorter setup picks the
    // configured column by name, and if no name matches, the last call here (AgentID) stays in
    // effect.
    tbl.setSortColumn(col15);    
    
    TableColumn col16=new TableColumn(tbl,SWT.LEFT,15);
    name="ID";
    col16.setData(COL_DEFAULT_NAME, name );
    col16.setText(m_browserLabelManager.getLabel(name));
    col16.setWidth((colWidth.get(name)).intValue());
    col16.setData(DEF_WIDTH, 120);
    col16.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col16.addListener(SWT.Selection,sortListener);    
    col16.setMoveable(true);
    
    // custom attribute columns CA1..CA15
    for (int i=1; i<=15; i++) {
      // Created without an index, so these columns are appended at positions 16 to 30, which is
      // why the next explicit index is 31.
      TableColumn tCA=new TableColumn(tbl, SWT.LEFT);
      name="CA"+i;
      tCA.setData(COL_DEFAULT_NAME, name );
      tCA.setText(m_browserLabelManager.getLabel(name));
      tCA.setWidth((colWidth.get(name)).intValue());
      tCA.setData(DEF_WIDTH, 80);
      tCA.setToolTipText(m_browserLabelManager.getToolTipLong(name));
      tCA.addListener(SWT.Selection,sortListener);    
      tCA.setMoveable(true);
    }

    TableColumn col31=new TableColumn(tbl,SWT.LEFT,31);
    name="Owned";
    col31.setData(COL_DEFAULT_NAME, name );
    col31.setText(m_browserLabelManager.getLabel(name));
    col31.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col31.setWidth((colWidth.get(name)).intValue());
    col31.addListener(SWT.Selection,sortListener);    
    col31.setMoveable(true);
    
    TableColumn col32=new TableColumn(tbl,SWT.LEFT,32);
    name="Notifications";
    col32.setData(COL_DEFAULT_NAME, name );
    col32.setText(m_browserLabelManager.getLabel(name));
    col32.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col32.setWidth((colWidth.get(name)).intValue());
    col32.addListener(SWT.Selection,sortListener);    
    col32.setMoveable(true);
        
    TableColumn colOPClosed=new TableColumn(tbl,SWT.LEFT,33);
    name = "O";
    colOPClosed.setData(COL_DEFAULT_NAME, name);
    colOPClosed.setText(m_browserLabelManager.getLabel(name));
    colOPClosed.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    colOPClosed.setWidth((colWidth.get(name)).intValue());
    colOPClosed.addListener(SWT.Selection, sortListener);
    colOPClosed.setMoveable(true);

    TableColumn col33=new TableColumn(tbl,SWT.LEFT,34);
    name="Key";
    col33.setData(COL_DEFAULT_NAME, name );
    col33.setText(m_browserLabelManager.getLabel(name));
    col33.setWidth((colWidth.get(name)).intValue());
    col33.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col33.addListener(SWT.Selection,sortListener);    
    col33.setMoveable(true);
    tbl.setSortColumn(col33);    
    
    TableColumn col34=new TableColumn(tbl,SWT.LEFT,35);
    name="SlaveServerName";
    col34.setData(COL_DEFAULT_NAME, name );
    col34.setText(m_browserLabelManager.getLabel(name));
    col34.setWidth((colWidth.get(name)).intValue());
    col34.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col34.addListener(SWT.Selection,sortListener);    
    col34.setMoveable(true);
    tbl.setSortColumn(col34); 
    
    TableColumn col35=new TableColumn(tbl,SWT.LEFT,36);
    name="AgentID";
    col35.setData(COL_DEFAULT_NAME, name );
    col35.setText(m_browserLabelManager.getLabel(name));
    col35.setWidth((colWidth.get(name)).intValue());
    col35.setToolTipText(m_browserLabelManager.getToolTipLong(name));
    col35.addListener(SWT.Selection,sortListener);    
    col35.setMoveable(true);
    tbl.setSortColumn(col35);    
    
    // Height hint only sets the preferred height; the grid still fills and grows the table.
    GridData data0 = new GridData(SWT.FILL, SWT.FILL, true, true);
    data0.heightHint=450;
    tbl.setLayoutData(data0);
    
    // The provider acts as both content and label provider. Hash lookup uses the sorter as
    // comparer for element equality, and the input is the provider's current element set.
    tableViewer=new BTableViewer(tbl); // Table can be inserted in any SWT composite
    tableViewer.setData("VIEWER_TYPE", "");
    tableViewer.setSorter(m_eventSorter);
    tableViewer.setContentProvider(m_eventStorage);
    tableViewer.setComparer(m_eventSorter);
    tableViewer.setUseHashlookup(true);
    tableViewer.setLabelProvider(m_eventStorage);
    tableViewer.setInput(m_eventStorage.getElements(null));
    tableViewer.addDoubleClickListener(this);

    // Lets code that holds only the viewer reach this tab under the "SUMMARY" key.
    tableViewer.setData("SUMMARY", this);
    
    // Locks automatically above 5000 selected rows and unlocks otherwise; setTableLocked ignores
    // both calls while a manual lock is in force. The selection label and row are updated only
    // when the count actually changes.
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event){
        StructuredSelection ssel=(StructuredSelection)tableViewer.getSelection();
        int newSelCount=ssel.size();
        
        if (newSelCount>5000) {
          setTableLocked(true,false);
        } else {
          setTableLocked(false,false);
        }
        
        if (newSelCount!=m_selCount) {
          m_selCount=newSelCount;
          m_selCountLabel.setText("Selected: "+m_selCount);
          m_summaryComp.pack();
          
        }
      }
    });       
    
    this.m_eventStorage.enable(true);
    
    // A saved global column order is used only for default/new tabs and only if its length equals
    // the table's 37 columns, so orders of any other length are ignored. If setColumnOrder still
    // throws, the default order is applied and the error is logged.
    int[] colOrder=EventStorageUtils.defaultColumnOrder;
    if (!isPredefinedTab() && !isUserTab() && (isDefaultTab() || isNewTab())) { 
      int[] arr=UISettings.getInstance().getIB_GlobalColOrder();
      if (arr!=null && arr.length==tbl.getColumnCount()) {
        colOrder=arr;
      } 
    }
    
    try {
      tbl.setColumnOrder(colOrder);
    } catch (Throwable e) {
      tbl.setColumnOrder(EventStorageUtils.defaultColumnOrder);
      RTLogger.print(4,"",e);
    }
    
    // Saved sort column and direction apply only to default or new tabs that are not simulation
    // tabs; every other tab keeps SrvTime descending. Any saved direction other than UISettings.UP
    // stays SWT.DOWN.
    String sortCol="SrvTime";
    int sortDir=SWT.DOWN;
    if (!isSimTab() && !isPredefinedTab() && !isUserTab() && (isDefaultTab() || isNewTab())) { 
      sortCol=UISettings.getInstance().getIB_GlobalSortCol();
      String dir=UISettings.getInstance().getIB_GlobalSortDir();
      if (dir.equalsIgnoreCase(UISettings.UP)) {
        sortDir=SWT.UP;
      }
      
      this.m_eventSorter.setConfig(sortCol,sortDir);
      ViewFilterAction.addSorter(this.tableViewer,this.m_eventSorter);
      
      this.tableViewer.refresh();
    }
    // Matches on the internal name rather than the header text, which may be relabelled. Every
    // column sets COL_DEFAULT_NAME, so getData never returns null here.
    for (TableColumn tc : tbl.getColumns()) {
      if (tc.getData(COL_DEFAULT_NAME).equals(sortCol)) {
        tbl.setSortColumn(tc);
      }
    }
    tbl.setSortDirection(sortDir);
    
    // The trailing break makes this loop run at most once, as an if. Global predefined filters are
    // attached to this viewer, and a filter with no viewer gets this one, while filters already
    // bound to another viewer keep their binding.
    while (!isSimTab() && !isPredefinedTab() && !isUserTab() && (isDefaultTab() || isNewTab()) ) {
      Map<String, EventFilter> filters=UISettings.getInstance().getIB_PredefinedGlobalFilters();
      if (filters!=null) {
        Iterator<EventFilter> it=filters.values().iterator();
        while (it.hasNext()) {
          EventFilter ef=it.next();
          if (ef.m_tv==null) {
            ef.m_tv=this.tableViewer;
          }
          ViewFilterAction.addFilter(this,this.tableViewer,ef);
        }
      }
      break;
    }
    
    setColors();
    
    createContentMenu();
  }

  /**
   * True only when the table is locked and the lock came from a manual action.
   */
  public boolean isTableLockedManually() {
    if (m_isLockedManual && m_isLocked) {
      return true;
    }    
    return false;
  }
  
  /**
   * Automatic calls (manual false) are ignored while a manual lock holds, and a call that matches
   * the current state does nothing. Locking marks the viewer busy. Unlocking a busy viewer
   * re-reads the content provider's elements so changes missed during the lock appear. Example: a
   * user lock sets both flags; a later selection-driven (false,false) returns early; a user
   * (false,true) clears both.
   */
  public void setTableLocked(boolean b, boolean manual) {
    if (m_isLockedManual && !manual) {
      return;
    }
    
    if (m_isLocked==b) {
      return;
    }
      
    m_isLocked=b;
    if (m_isLocked) {
      m_isLockedManual=manual;
    } else {
      m_isLockedManual=false;
    }
      
    if (b) {
      tableViewer.setBusy(b);
    } else {
      boolean wasBusy=tableViewer.isBusy();
      tableViewer.setBusy(b);
      if (wasBusy) {
        tableViewer.setInput(((IStructuredContentProvider)tableViewer.getContentProvider()).getElements(null));
      }
    }
    if (b) {
      m_isLocked_label.setImage(BMUI.IMAGE_LOCKED);
      m_isLocked_label.setData(LOCKED);
      m_isLocked_label.setToolTipText("Table is locked and will not be refreshed!");
    } else {
      m_isLocked_label.setImage(BMUI.IMAGE_UNLOCKED);
      m_isLocked_label.setData(UNLOCKED);
      m_isLocked_label.setToolTipText("Table is unlocked");
    }
  }
  
  /**
   * Ignored when settings forbid sorting. Clicking the current sort column flips the direction,
   * and clicking another column makes it the sort column with SWT.UP. The sorter key is the
   * internal name mapped back from the header text by the label manager. The selection is saved
   * and restored around the refresh, and settings are stored afterwards.
   */
  public Listener sortListener=new Listener() {

    public void handleEvent(Event e)
    {
      if (!UISettings.getInstance().IB_canSortTable()) {
        return;
      }
      
      if(e.type == SWT.Selection) {
        TableColumn sortColumn=tableViewer.getTable().getSortColumn();
        TableColumn currentColumn=(TableColumn)e.widget;
        int dir=tableViewer.getTable().getSortDirection();
        if(sortColumn==currentColumn) {
          dir=dir==SWT.UP ? SWT.DOWN : SWT.UP;
        } else 
        {
          tableViewer.getTable().setSortColumn(currentColumn);
          dir=SWT.UP;
        }
                
        String sortIdentifier=m_browserLabelManager.getName(currentColumn.getText());
        
        m_eventSorter.setConfig(sortIdentifier,dir);
        tableViewer.getTable().setSortDirection(dir);
        ISelection sel = tableViewer.getSelection();
        
        // If another sorter has been installed on the viewer, putting m_eventSorter back re-sorts
        // by itself. Otherwise refresh(true, false) re-sorts without updating labels.
        if (tableViewer.getSorter() != m_eventSorter) {
          tableViewer.setSorter(m_eventSorter);  
        } else {
          tableViewer.refresh(true, false);
        }
        tableViewer.setSelection(sel, false);

        UISettings.getInstance().storeAndReload();
      } 
    }
  };
  
  /**
   * Builds the table's context menu and keyboard shortcuts. The menu is registered with the site
   * and emptied before every showing, so its whole content is rebuilt from the current selection
   * and provider state each time it opens.
   */
  public void createContentMenu() {
    org.eclipse.jface.action.MenuManager menuMgr=new org.eclipse.jface.action.MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu=menuMgr.createContextMenu((tableViewer.getControl()));
    tableViewer.getControl().setMenu(menu);
    
    tableViewer.getControl().addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e)
      {
      }
      
      public void keyReleased(KeyEvent e)
      {
        // Shortcuts act only without Ctrl. c, C or the Delete character (127) acknowledges on an
        // active tab and archives on a closed tab, and needs at least OWNER indication rights; s
        // or S runs ViewAckMessagesAction, and o/O and d/D own or disown when the user has those
        // rights.
        if (((e.character=='C') || (e.character=='c') || (e.character==127)) && ((e.stateMask & SWT.CTRL)==0)) {
          if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)<UserRight.OWNER) {return;}
          StructuredSelection ssel=(StructuredSelection)tableViewer.getSelection();
          Iterator<SEvent> iter=ssel.iterator();
          
          if (m_eventStorage.isShowActive()) {
            Action a = new AcknowledgeAction(tableViewer, iter, isOutage());
            a.run();
          } else {
            Action a = new ArchiveMessagesAction(site.getWorkbenchWindow(), tableViewer, iter, isOutage());
            a.run();
          }
        } else if ((e.character=='s' || e.character=='S') && ((e.stateMask & SWT.CTRL)==0)) {
          Action a=new ViewAckMessagesAction(tab, tableViewer, m_eventStorage);
          a.run();        
        } else if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)>=UserRight.OWNER && (e.character=='o' || e.character=='O') && ((e.stateMask & SWT.CTRL)==0)){
          own();        
        } else if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)>=UserRight.OWNER && (e.character=='d' || e.character=='D') && ((e.stateMask & SWT.CTRL)==0)){
          disown();        
        }
      }
    });
    site.registerContextMenu(menuMgr, tableViewer);
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        try {
          SEventFwd firstElement = null;
          StructuredSelection ssel=(StructuredSelection)tableViewer.getSelection();
          // The first element must be an SEvent and is then cast to SEventFwd, so selected events
          // are expected to be SEventFwd instances. firstElement stays null for an empty or
          // non-event selection, and that suppresses the per-event actions below.
          if (!ssel.isEmpty()  && (ssel.getFirstElement() instanceof SEvent)){
            firstElement = (SEventFwd)ssel.getFirstElement();
            manager.add(new OpenIndication(ssel)); 

            // The indication-condition action is offered only when the first event's source starts
            // with "Message".
            if (firstElement.getSource().startsWith("Message")) {
              manager.add(new AddIndicationConditionAction(ssel));
            }
    		
            manager.add(new Separator());
          	manager.add(new ExportIndicationAction(ssel));
          	manager.add(new ExportIndiCSVAction(ssel));
          	manager.add(new Separator());

          }
          
          if (m_eventStorage != null) {
            Iterator<SEvent> iter=ssel.iterator();
            if (!ssel.isEmpty() && firstElement != null){
              manager.add(new Separator());
                   
              manager.add(new PushIndi2NotiAction(tableViewer, iter));

              // Fast and remote actions are added only when the selection contains runnable
              // agents.
              FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager, m_parent.getShell(), tableViewer, firstElement, ssel.size());
              if (fastAndRemoteActions.selectionContainsRunnableAgents(ssel)) {
                fastAndRemoteActions.addActions();
              }
              manager.add(new Separator());
              
              // An active tab offers acknowledge and archive; a closed tab offers archive and
              // reopen.
              if (m_eventStorage.isShowActive()){
                manager.add(new AcknowledgeAction(tableViewer, iter, isOutage()));
                manager.add(new ArchiveMessagesAction(site.getWorkbenchWindow(), tableViewer, iter, isOutage()));
              } else {
                manager.add(new ArchiveMessagesAction(site.getWorkbenchWindow(), tableViewer, iter, isOutage()));
                manager.add(new ReopenMessagesAction(site.getWorkbenchWindow(), tableViewer, iter, isOutage()));
              }
              
              // Both history actions, modes 0 and 1, appear when the first event's monitor string
              // is longer than one character or its getTypeA() is positive.
              if(firstElement.getMonitor().length() > 1 || firstElement.getTypeA() > 0){
                manager.add(new Separator());
                manager.add(new MonitorHistoryAction(iter, 0,m_eventStorage));
                manager.add(new MonitorHistoryAction(iter, 1,m_eventStorage));
              }
              manager.add(new Separator());

              final SEventFwd se=firstElement;
              
              //////////////////////////////////////////////////////////////////////////////////////////////
              //Show policy
              Action showAction = new Action() {

                public ImageDescriptor getImageDescriptor() {
                  return BMUI.IMAGE_DESCR_NAG;
                }

                // Disabled when policy rights are DISABLED or lower, or when the first event's
                // source equals the fixed server source string checked here. Users below OWNER
                // still see it, with a "(read-only)" suffix.
                public boolean isEnabled() {
                  if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) <= UserRight.DISABLED) { return false; }                  
                  if (se==null || se.getSource().equals("BOOM_SERVER")) { return false; }
                  return true;
                }

                public String getText() {
                  String text = "Show Policy/Condition"; 
                  if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<UserRight.OWNER) {
                    text+=" (read-only)";
                  }
                  return text;
                  
                }
            
                public void run() {
                    PolicyView.displayPolicyEXT(se);
                }
              };
              manager.add(showAction);
              
              //////////////////////////////////////////////////////////////////////////////////////////////
              //show assigned policies
              AgentCard ac=Repository.getInstance().getAgentCard(se.getT1());
              manager.add(new ShowAssignedPoliciesAction(ac));  

              //////////////////////////////////////////////////////////////////////////////////////////////
              //own 
              manager.add(new Action() {
                // Own and Disown are enabled at OWNER level or above on right code 2016 for outage
                // tabs and 1000 otherwise, whereas the keyboard shortcuts check RIGHT_INDICATION.
                public boolean isEnabled() {                  
                  int rightToCheck=isOutage()?2016:1000;
                  if (Repository.getInstance().getRights(rightToCheck)>=UserRight.OWNER) { return true; }
                  return false;
                }
                public String getText() {
                  return "Own";
                }
                public void run() {
                  own();
                }
              });
          
              //////////////////////////////////////////////////////////////////////////////////////////////
              //disown 
              manager.add(new Action() {
                public boolean isEnabled() {
                  int rightToCheck=isOutage()?2016:1000;
                  if (Repository.getInstance().getRights(rightToCheck)>=UserRight.OWNER) { return true; }
                  return false;
                }
                public String getText() {
                  return "Disown";
                }
                public void run() {
                  disown();
                }
              });

            }
            
            // Appears whenever a provider exists, even with nothing selected.
            manager.add(new Separator("Switch view"));
            Action switchAction=new ViewAckMessagesAction(tab, tableViewer, m_eventStorage);
            manager.add(switchAction);  
          }
          
          
          manager.add(new Separator("Filters"));
          // One entry creates a new filter, followed by one entry per active filter, each labelled
          // with the filter's label or name.
          Action newFilterAction=new ViewFilterAction(tab, MessageBrowserTab.this, tableViewer,null, null, false, MessageBrowserTab.this.getText());
          manager.add(newFilterAction);
          
          Iterator<EventFilter> it=ViewFilterAction.getActiveFiltersIterator(tableViewer);
            while (it.hasNext()) {
              EventFilter ef=it.next();
              Action action=new ViewFilterAction(tab, MessageBrowserTab.this, tableViewer, ef, ef.getLabelOrName(), ef.m_isActive, tab.getText());
              manager.add(action);
            }
 
            // Only for a single selected row. isEnabled builds candidate filters from the
            // non-empty application, group and object fields, drops any the viewer already has,
            // and disables the action if none remain. run adds whichever fields isEnabled left
            // set, which the menu evaluates when shown; only the application filter is added with
            // the tab reference.
            if (ssel.size()==1) {          
            final SEvent sef=firstElement;
              Action filterSimilar=new Action("Filter similar Indications") {
                private  EventFilter m_efApp=null;
                private  EventFilter m_efGrp=null;
                private  EventFilter m_efObj=null;
                            
                public void run() {
                  ViewFilterAction.addFilter(null, tableViewer, m_efObj);
                  ViewFilterAction.addFilter(null, tableViewer, m_efGrp);
                  ViewFilterAction.addFilter(tab, tableViewer, m_efApp);
                  
                  UISettings.getInstance().storeAndReload();
                }
          
                public boolean isEnabled() {
                  if (!UISettings.getInstance().IB_canModifyFilters()) { return false; }          
                  if (sef.getApplication().length()>0) {
                    m_efApp=new EventFilter(null, "Application", sef.getApplication(), false, 4, tableViewer, false,0,0);
                  }
                  
                  if (sef.getGroup().length()>0) {
                    m_efGrp=new EventFilter(null, "Group", sef.getGroup(), false, 4, tableViewer, false,0,0);
                  }
                  
                  if (sef.getObject().length()>0) {
                    m_efObj=new EventFilter(null, "Object", sef.getObject(), false, 4, tableViewer, false,0,0);                  
                  }
                  
                  if (ViewFilterAction.hasFilter(tableViewer, m_efApp)) {
                    m_efApp=null;
                  }
                  
                  if (ViewFilterAction.hasFilter(tableViewer, m_efGrp)) {
                    m_efGrp=null;
                  }
                  
                  if (ViewFilterAction.hasFilter(tableViewer, m_efObj)) {
                    m_efObj=null;
                  }
                  
                  if (m_efObj==null && m_efGrp==null && m_efApp==null) {
                    return false;
                  }
                  return true;
                }      
              };
              manager.add(filterSimilar);
          }  
        

          DeleteAllFiltersAction df=new DeleteAllFiltersAction(tab, tableViewer);
          manager.add(df);
          manager.add(new DisableEnableAllFilters(tab, tableViewer, false));
          manager.add(new DisableEnableAllFilters(tab, tableViewer, true));          
          
          // Columns with width 0 count as hidden, and the visible ones are preselected in the
          // dialog. The dialog's default columns are captured only on the first menu opening,
          // through hasDefault.
          final List<TableColumn> selectedElements = new ArrayList<TableColumn>();
          TableColumn[] columns=tableViewer.getTable().getColumns();
          for (TableColumn tc : columns) {
            if (tc.getWidth()!=0) {
              selectedElements.add(tc);
            }
          }
          final ShowHideColumnsDialog dialog=new ShowHideColumnsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), tableViewer);
          dialog.setInitialSelections(selectedElements.toArray());
          
          if (!hasDefault) {
            dialog.setDefaultColumns(selectedElements);
            hasDefault=true;
          }
          
          manager.add(new Action() {
          
            public boolean isEnabled() {
              return true;
            }
            public boolean isChecked() {
              return true;
            }
            public String getText() {
              return "Show/Hide Columns";
            }
          
            // Hiding stores the live width in DEF_WIDTH, sets width 0 and blocks resizing. Showing
            // a hidden column restores DEF_WIDTH or 100 if none is stored. Cancelling gives null
            // results and changes nothing. After a change, settings are stored and the quick
            // filter is rerun.
            public void run() {
              dialog.open();
              Object[] results=dialog.getResult();
              selectedElements.clear();
              if (results!=null) {
                for (int i=0; i<results.length; i++) {
                  selectedElements.add((TableColumn)results[i]);
                }
                
                
                TableColumn[] columns=tableViewer.getTable().getColumns();
                for (TableColumn tc : columns) {
            
                  if (tc.getWidth()!=0 && !selectedElements.contains(tc)) {
                    tc.setData(DEF_WIDTH, tc.getWidth());
                    tc.setWidth(0);
                    tc.setResizable(false);
                  } else
                    if (tc.getWidth()==0 && selectedElements.contains(tc)) {
                      Integer w=(Integer)tc.getData(DEF_WIDTH);
                      if (w==null) {
                        tc.setWidth(100);
                      } else {
                        tc.setWidth(w);
                      }
                      tc.setResizable(true);
                    }
                }
                UISettings.getInstance().storeAndReload();
                runQuickFilter();
              }
            }          
          });  

          // The trailing break makes this run at most once. A closed tab gets the closed
          // load/unload pair in either ignore mode; an active tab gets the active pair only in
          // ignore-all mode.
          while (BMUI.m_ignoreClosedIndications || BMUI.m_ignoreAllIndications) {
            if (!m_eventStorage.isShowActive() ) {
              manager.add(new Separator("Ignore closed indication mode"));
              manager.add(new LoadClosedIndicationsFiltered(ViewFilterAction.getFilters(tableViewer) ));
              manager.add(new UnloadClosedIndications(ViewFilterAction.getFilters(tableViewer) ));
            } else  {
              if (BMUI.m_ignoreAllIndications) {
                manager.add(new Separator("Ignore All indication mode"));
                manager.add(new LoadActiveIndicationsFiltered(ViewFilterAction.getFilters(tableViewer) ));
                manager.add(new UnloadActiveIndications(ViewFilterAction.getFilters(tableViewer) ));
              }
            }
            break;
          }         
        } catch (RuntimeException e) {RTLogger.print(4,"",e);}        
      }          
    });
  }

  /**
   * The tab shows the filtered icon whenever the viewer has an active filter and no image
   * otherwise; createSummary calls this, so the icon follows each summary refresh.
   */
  public void updateImage() {
    if (ViewFilterAction.hasActiveFilter(tableViewer)) {
      setImage(BMUI.IMAGE_FILTERED);
    } else {
      setImage(null);
    }
  }

  /**
   * Opens a details dialog for each held event, or brings forward one already open for the same
   * ID. The selection constructor takes 1 to 30 events, is disabled outside that range, and uses
   * plural text for more than one event.
   */
  private class OpenIndication extends Action
  {
    private List<SEvent> m_elements=new ArrayList<SEvent>();
    
    public OpenIndication(StructuredSelection ssel)
    {
      super("OpenIndicationAction");
      setId("openIndication");
      setText("Open Indication");
      
      if (!ssel.isEmpty() && ssel.size()<=30) {
        Iterator<SEvent> it=ssel.iterator();
        while (it.hasNext()) {
          SEvent se=it.next();            
          m_elements.add(se);
        }
      } else {
        setEnabled(false);
      }  
      if (m_elements.size()==0) {
        setEnabled(false);
      } else
      if (m_elements.size()>1) {
        setText("Open Indications");
      }
    }
    
    public OpenIndication(SEvent se) {
      setId("openIndicationmsg");
      setText("Open Indication");
      if (se==null) {
        setEnabled(false);
      } else {
        m_elements.add(se);
      }
    }      
    
    public void run() {      
      for (int i=0; i<m_elements.size(); i++) {
        SEvent se = m_elements.get(i);
        MessageDetailsDialog dialog=ManageDialogAction.isIndicationDialogOpen(se.getID());
        if (dialog!=null) {
          dialog.activate();
        } else {
          MessageDetailsDialog mdd = new MessageDetailsDialog(m_parent.getShell(), se, m_eventStorage);
          mdd.open();
          mdd.setTitles();
        }
      }
    }    
  }
 
  /**
   * Each time the tab is asked whether it is showing, the summary is refreshed as a side effect
   * before the standard result is returned.
   */
  public boolean isShowing() {
    createSummary();
    return super.isShowing();
  }
  
  /**
   * Only the first selected event is opened, even when several rows are selected.
   */
  public void doubleClick(DoubleClickEvent event) {
    StructuredSelection ssel=(StructuredSelection)event.getSelection();
    if (!ssel.isEmpty()) {
      SEvent se=(SEvent)ssel.getFirstElement();
      OpenIndication action=new OpenIndication(se);
      action.run();
    }
  }

  public ITableBrowserProvider getEventProvider() {
    return m_eventStorage;
  }

  public IEventsSummary getEventsSummary()
  {
     return m_eventsSummary;
  }

  public EventSorter getEventSorter() {
    return m_eventSorter;
  }
  
  public BTableViewer getTableViewer() {
    return tableViewer;
  }

  /**
   * The "active" and "closed" summary labels open a new NEW_TAB tab in that mode unless a tab
   * matching "[Active]" or "[Closed]" is already open. Severity icons open a view for that
   * severity unless a tab titled like "(warning)[Active]" exists. This only acts inside a
   * MessagesViewFolder.
   */
  public void mouseDoubleClick(MouseEvent e) {
    if (e.getSource() instanceof Label) {
      Label l=(Label)e.getSource();
      String data=(String)l.getData();
      if (m_parent instanceof MessagesViewFolder){
        if (data.equalsIgnoreCase("active")) {
          if (MessagesView.isTabOpen("[Active]", m_parent)) {
            return;
          }
          
          MessageBrowserTab mtb=new MessageBrowserTab(((MessagesViewFolder)m_parent).getView().getSite(), m_parent, SWT.CLOSE, m_parent.getItemCount(), null, true, NEW_TAB, null);
          m_parent.setSelection(mtb);
        } else if (data.equalsIgnoreCase("closed")) {
            if (MessagesView.isTabOpen("[Closed]", m_parent)) {
              return;
            }  
            MessageBrowserTab mtb=new MessageBrowserTab(((MessagesViewFolder)m_parent).getView().getSite(), m_parent, SWT.CLOSE, m_parent.getItemCount(), null, false, NEW_TAB, null);
            m_parent.setSelection(mtb);
        } else {            
          String title="("+data+")"+(getEventProvider().isShowActive() ? "[Active]" : "[Closed]");
          if (MessagesView.isTabOpen(title, m_parent)) {
            return;
          }
          MessagesView.showMessagesForSeverity(data, getEventProvider().isShowActive(),((MessagesViewFolder)m_parent).getView());
        }
      }
    }
  }
  public void mouseDown(MouseEvent e) {
  }
  public void mouseUp(MouseEvent e) {
  }        //end of interface MouseListener

  /**
   * The viewer is unregistered from refreshes and its filters are removed while the widgets still
   * exist. Composite disposal errors are swallowed. If this was the folder's last tab and the
   * view's secondary ID is "MsgView2", the view is remembered in MessagesView.m_object and hidden.
   * Settings are stored in every case.
   */
  public void dispose()
  {
     if (m_eventStorage!=null) {
       this.m_eventStorage.getEventProvider().removeTableFromRefresh(tableViewer);
       ViewFilterAction.removeFiltersForTable(this, tableViewer);
     }
     try {m_top_composite.dispose();} catch (Throwable e) {}
     try {m_summary.dispose();} catch (Throwable e) {}
     try {m_summaryComp.dispose();} catch (Throwable e) {}
     super.dispose();
     
     CTabItem[] items=m_parent.getItems();
     
     if (items.length==0 && m_parent instanceof MessagesViewFolder) {
       MessagesView view=((MessagesViewFolder)m_parent).m_msgView;
       String secID=view.getSecondaryID();
       if (secID!=null && secID.equalsIgnoreCase("MsgView2")) {
         MessagesView.m_object=view;
         PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view);
       }
     }
     UISettings.getInstance().storeAndReload();
  }

  public void setDefaultTab() {
    m_type=DEFAULT_TAB;
  }
  public void setPredefinedTab() {
    m_type=PREDEFINED_TAB;
  }
  public void setUserTab() {
    m_type=USER_TAB;
  }
  public void setNewTab() {
    m_type=NEW_TAB;
  }
  
  public boolean isDefaultTab() {
    return m_type.equals(DEFAULT_TAB);
  }
  public boolean isPredefinedTab() {
    return m_type.equals(PREDEFINED_TAB);
  }
  public boolean isUserTab() {
    return m_type.equals(USER_TAB);
  }
  public boolean isNewTab() {
    return m_type.equals(NEW_TAB);    
  }
  public boolean isSimTab() {
    return m_type.equals(SIM_TAB);    
  }  
  
  /**
   * True only when a provider exists and reports type 1; that type also selects the outage
   * colours, the italic title and right code 2016.
   */
  public boolean isOutage() {
    if (m_eventStorage!=null && m_eventStorage.getType()==1) {
      return true;
    }
    return false;
  }
  
  public String getType() {
    return m_type;
  }
 
  
   /**
    * Sends the IDs of all selected events in one CMD_DISOWN request for the current user, started
    * through ServerClient.start, and then clears the selection. Nothing is sent for an empty
    * selection.
    */
   protected void disown() 
   {
     StructuredSelection selection = (StructuredSelection)tableViewer.getSelection();
     if (!selection.isEmpty()) {
       List<String> list = new LinkedList<String>();
       for (Iterator iter = selection.iterator(); iter.hasNext();) {
         SEvent se = (SEvent) iter.next();
         list.add(se.getID());
       }
       String[] ids = list.toArray(new String[0]);
       ServerClient sc = new ServerClient("CMD_DISOWN", Repository.m_user, ids);
       sc.start();
       tableViewer.setSelection(null);
     }
   }
   
   /**
    * Same flow as disown with the CMD_OWN command: one request carrying every selected ID,
    * followed by clearing the selection.
    */
   private void own() 
   {
     StructuredSelection selection = (StructuredSelection)tableViewer.getSelection();
     if (!selection.isEmpty()) {
       List<String> list = new LinkedList<String>();
       for (Iterator iter = selection.iterator(); iter.hasNext();) {
         SEvent se = (SEvent) iter.next();
         list.add(se.getID());
       }
       String[] ids = list.toArray(new String[0]);
       ServerClient sc = new ServerClient("CMD_OWN", Repository.m_user, ids);
       sc.start();
       tableViewer.setSelection(null);
     }
  }
   
  /**
   * Strips any existing "[Active]" or "[Closed]" marker and appends the one for the provider's
   * current mode, so repeated calls never stack markers. For example, "Errors[Closed]" on an
   * active provider becomes "Errors[Active]". Type 1 providers also get an italic font.
   */
  public void checkTitle() {
    String title=this.getText();
    title=title.replace("[Active]","");
    title=title.replace("[Closed]","");
    if (m_eventStorage.isShowActive()) {
      title = title+"[Active]";
    } else {
      title = title+"[Closed]";
    }
    int browserType=m_eventStorage.getType();
    if (1==browserType){
      this.setFont(BMUI.font_arial8_italic);
    }
    
    this.setText(title);
  }
  
  /**
   * Re-reads all four backgrounds from settings on each call, but applies one only for provider
   * types 0 and 1; other types keep their current background. The foreground is set for every
   * type. Nothing is applied while the table is missing or disposed.
   */
  public void setColors() {      
    m_backgroundTableOutageActive=UISettings.getInstance().getIB_BackgroundColors(1,true);
    m_backgroundTableOutageClosed=UISettings.getInstance().getIB_BackgroundColors(1,false);
        
    m_backgroundTableNormalActive=UISettings.getInstance().getIB_BackgroundColors(0,true);
    m_backgroundTableNormalClosed=UISettings.getInstance().getIB_BackgroundColors(0,false);
    
    if (tableViewer!=null && tableViewer.getTable()!=null && !tableViewer.getTable().isDisposed()) {
      int browserType=m_eventStorage.getType();
      boolean showActive=m_eventStorage.isShowActive();
      
      if (1==browserType){
        if (showActive) {
          tableViewer.getTable().setBackground(m_backgroundTableOutageActive);
        } else {
          tableViewer.getTable().setBackground(m_backgroundTableOutageClosed);
        }  
      } else if (0==browserType) {
        if (showActive) {
          tableViewer.getTable().setBackground(m_backgroundTableNormalActive);
        } else {
          tableViewer.getTable().setBackground(m_backgroundTableNormalClosed);
        }  
      }
      tableViewer.getTable().setForeground(m_foregroundTableColor);
    }
  }
  
  public void runQuickFilter() {  
    m_quickFilter.runFilter();
  }
  
  /**
   * A fresh instance is built each time the lock icon's menu opens, so its label reflects the lock
   * state at that moment. It is disabled below OWNER indication rights. run follows the same rule
   * as the icon's double-click, including the 5000-selection limit on unlocking, and then stores
   * settings.
   */
  public class LockTableAction extends Action {
    public LockTableAction() {
      super("Lock_Unlock_Table");
      setId("Lock_Unlock_Table");
      if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)<UserRight.OWNER) { setEnabled(false); }
      
      if (m_isLocked) {
        setText("Unlock Table");
      } else {
        setText("Lock Table");
      }
    }
  
    public void run() {
      if (m_isLocked) {
        if (m_selCount < 5000) {
          setTableLocked(false,true);
        }
      } else {
        setTableLocked(true,true);
      }
      UISettings.getInstance().storeAndReload();
    }
  }
  
}

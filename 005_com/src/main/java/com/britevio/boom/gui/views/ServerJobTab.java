/*
 * Shows one server job's configuration as a closable tab of collapsible form sections, lets the
 * user edit and save it, trigger a single run, expand or collapse all sections, and reload it from
 * the server. createMainArea builds the whole control tree from m_config, one section per
 * top-level group and nested sub-sections for sub-groups, and registers every section in
 * m_sections for the expand and collapse buttons. save serializes m_jobConfig to XML and sends it
 * as a server command. refresh schedules a ScSrvJobGetConfig whose postProcess parses the returned
 * XML and schedules a UI job that disposes the old tree and calls createMainArea again. m_config
 * must be set before createMainArea runs, and the scroll area's minimum size is recomputed after
 * every change in content size.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.IntervalHelpListener;
import com.britevio.boom.gui.utils.ServerJobTabComposite;
import com.britevio.boom.gui.views.actions.ServerJobTriggerOnceAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.in.ScSrvJobGetConfig;
import com.britevio.log.RTLogger;
import com.britevio.shared.Interval;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.JobConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The tab is its own listener for buttons, section expansion and disposal, and the post-processor
 * of the config request; doubleClick, modifyText, widgetDefaultSelected and expansionStateChanging
 * do nothing.
 */
public class ServerJobTab extends CTabItem implements IDoubleClickListener, SelectionListener, ModifyListener, IExpansionListener, DisposeListener,
      ICmdPostProcess<ScSrvJobGetConfig> {
   /**
    * Serves as both the refresh button's label and its data string, and widgetSelected dispatches
    * on that data.
    */
   private static final String     REFRESH              = "Refresh";
   /**
    * Attribute name in the JOB group whose composite createSubSection keeps in
    * lastResultComposite.
    */
   public static final String      LAST_RESULT          = "LastResult";

   private ServerJobsView          m_admCfgView         = null;
   private CTabFolder              m_folder             = null;
   /**
    * Replaced together with m_config when postProcess applies a fetched configuration, and given
    * m_config again through setConfig at the start of save.
    */
   private JobConfig               m_jobConfig          = null;
   private Group                   m_config             = null;
   private String                  m_jobName            = null;
   /**
    * Changed only through setDirty, which also sets the save button's enabled state.
    */
   private boolean                 m_isDirty            = false;
   private GUIDisplayElements      m_gui                = null;
   private FormToolkit             m_toolkit            = null;
   private ScrolledComposite       m_sc                 = null;
   private Composite               m_compInView         = null;
   private Composite               m_compMain           = null;
   private ServerJobTabComposite   lastResultComposite  = null;

   private Button                  m_save_btn           = null;
   private Button                  m_cancel_btn         = null;
   private Button                  m_expandCollapseAll_btn = null;

   public static String TYPE          = "TYPE";
   public static String EXPANDABLE    = "EXPANDABLE";
   public static String EXPANDABLE_SUB    = "EXPANDABLE_SUB";
   public static String EXPAND_COLLAPSE_BTN    = "EXPAND_ALL";
   /**
    * EXPAND_ALL and COLLAPSE_ALL are each both the label and the data string of the one toggle
    * button, so swapping them switches what the next click does.
    */
   public static String EXPAND_ALL         = "Expand all";
   public static String COLLAPSE_ALL      = "Collapse all";
   public static String RUN_ONCE  = "Run once";
   public static String EXPORT_DIR     = "EXPORT_DIR";
   public static String START_STOP_BTN = "START_STOP_BTN";
   public static String SAVE_BTN = "SAVE_BTN";
   public static String CANCEL_BTN = "CANCEL_BTN";
   public static String JOB_SECTION_TITLE = "Job Configuration";

   /**
    * Holds every top-level section and sub-section in creation order. It is recreated on each
    * createMainArea, walked by expand and collapse all, and cleared on disposal.
    */
   private List<Section>            m_sections = null;


   /**
    * Style index 1 places the tab at position 1 of the folder. The job name becomes both the tab
    * text and the tab data, and that text is the key used to remove the tab from the view's list
    * and to close it.
    */
   public ServerJobTab(ServerJobsView admCfgView, CTabFolder parent, JobConfig jc, String jobName) {
      super(parent, SWT.NONE, 1);

      this.setText(jobName);
      this.setData( jobName );
      this.addDisposeListener(this);
      setShowClose(true);

      m_admCfgView = admCfgView;
      m_folder = parent;
      m_jobConfig = jc;
      m_config = m_jobConfig.getConfig();
      m_jobName = jobName;

      createMainArea();
   }

   /**
    * Called by the constructor and again after a refresh, once the previous m_compInView is
    * disposed. It resets m_gui and m_sections and builds the button row, the scrolled area with
    * the sections, a separator, and the save and cancel row.
    */
   public void createMainArea() {
      m_gui = new GUIDisplayElements();
      m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
      m_sections = new ArrayList<>();

      m_compInView = new Composite(m_folder, SWT.NONE);
      m_compInView.setLayout(new GridLayout());

      Composite buttons = new Composite(m_compInView, SWT.NONE);
      buttons.setLayout(new GridLayout(3, false));
      buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
      // The data strings passed here are the values widgetSelected compares against; the toggle
      // starts with EXPAND_ALL.
      Button runOnce_btn = m_gui.addButton(buttons, RUN_ONCE, RUN_ONCE, true, 50, -1, 5, SWT.NONE, this);
      runOnce_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
      m_expandCollapseAll_btn = m_gui.addButton(buttons, EXPAND_ALL, EXPAND_ALL, true, 50, -1, 5, SWT.NONE, this);
      m_expandCollapseAll_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
      m_expandCollapseAll_btn.setImage(BMUI.IMAGE_EXPAND_ALL_ARROW);
      Button refresh = m_gui.addButton(buttons, REFRESH, REFRESH, true, 50, -1, 5, SWT.NONE, this);
      refresh.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
      refresh.setImage(BMUI.IMAGE_REFRESH);

      // Fills the tab and expands its content both ways. The minimum size is set from m_compMain
      // and has to be set again whenever sections open or close, otherwise the scrollbars do not
      // follow the content.
      m_sc = new ScrolledComposite(m_compInView, SWT.H_SCROLL | SWT.V_SCROLL);
      m_sc.setAlwaysShowScrollBars(false);
      m_sc.setExpandHorizontal(true);
      m_sc.setExpandVertical(true);
      m_sc.setLayout(new GridLayout());
      m_sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

      m_compMain = new Composite(m_sc, SWT.NONE);
      GridLayout gl = new GridLayout(1, false);
      gl.verticalSpacing = 20;
      gl.marginBottom = 15;
      m_compMain.setLayout(gl);
      m_compMain.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

      Section jobSection = null;
      // Each top-level group becomes one section in the map's iteration order; the section of the
      // group named JOB is remembered so it can be opened.
      Map<String, Group> groups = m_config.getGroups();
      Iterator<String> it = groups.keySet().iterator();
      while (it.hasNext()) {
         String name = it.next();
         Group group = groups.get(name);
         Section section = createExpandableSection(m_compMain, group);
         if (group.getName().equals("JOB")) {
            jobSection = section;
         }
      }

      // Only the JOB section is opened here; all other top-level sections stay collapsed.
      if (jobSection != null) {
         jobSection.setExpanded(true);
      }

      Composite compLine = new Composite(m_compInView, SWT.NONE);
      gl = new GridLayout(1, false);
      gl.marginHeight = 0;
      compLine.setLayout(gl);
      compLine.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
      // Horizontal separator between the scrolled sections and the save and cancel row.
      Label line = new Label(compLine, 259);
      line.setForeground(BMUI.color_darkGrey2);
      line.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));

      Composite compBtn = new Composite(m_compInView, SWT.NONE);
      gl = new GridLayout(2, true);
      gl.marginHeight = 0;
      gl.marginTop = 5;
      gl.marginBottom = 5;
      compBtn.setLayout(gl);
      compBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

      // No listener is passed here. The save button is wired to this tab only when the view's
      // rights equal 3 and is disabled otherwise, and with rights 3 setDirty later drives its
      // enabled state.
      m_save_btn  = m_gui.addButton(compBtn, SAVE_BTN, "&Save Configuration", false, 90, 30, SWT.NONE, null);
      m_save_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
      if (m_admCfgView.m_rights == 3) {
         m_save_btn.addSelectionListener(this);
      }
      else {
         m_gui.enableField(m_save_btn, false);
      }

      m_cancel_btn  = m_gui.addButton(compBtn, CANCEL_BTN, "&Cancel", true, 90, 30, SWT.NONE, this);
      m_cancel_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));

      // Set only after all sections exist; computeSize with true drops cached sizes so the new
      // children are measured.
      m_sc.setContent(m_compMain);
      m_sc.setMinSize(m_compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

      // Makes m_compInView the body shown for this tab.
      setControl(m_compInView);
   }

   /**
    * A group with sub-groups gets one indented sub-section per sub-group, otherwise its enabled
    * attributes are placed directly; a section shows one of the two, never both. The JOB group
    * starts expanded and is titled JOB_SECTION_TITLE, the title that collapse-all uses to keep it
    * open.
    */
   public Section createExpandableSection(Composite parent, Group group) {
      int style = Section.TWISTIE | Section.SHORT_TITLE_BAR;
      String title = group.getName();

      if (group.getName().equals("JOB")) {
         style = Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED;
         title = JOB_SECTION_TITLE;
      }
      final Section section = m_toolkit.createSection(parent, style);
      // Marks the section kind with EXPANDABLE, while sub-sections get EXPANDABLE_SUB; nothing in
      // this class reads the mark.
      section.setData(TYPE, EXPANDABLE);

      section.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
      section.setText(title);
      section.addExpansionListener(this);
      // Registering here is what lets expand all and collapse all reach this section.
      m_sections.add(section);
      Composite sectionComp = m_toolkit.createComposite(section, SWT.NONE);
      sectionComp.setLayout(new GridLayout(1, false));
      sectionComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

      boolean hasSubGroups = (group.m_mapGroups.size() > 0);
      if (hasSubGroups) {
         Map<String, Group> subGroups = group.m_mapGroups;
         Iterator<String> it = subGroups.keySet().iterator();
         while (it.hasNext()) {
            String name = it.next();
            Group subGrp = subGroups.get(name);
            createExpandableSubSection(sectionComp, subGrp);
            List<Object> list = new ArrayList<>();
            list.add(sectionComp);
            list.add(subGrp);
            // small spacer between sub sections
            Text t = m_gui.addTextReadOnlyNoBorder(sectionComp, null, "", 1, 1, SWT.NONE, 0, null);
            ((GridData) t.getLayoutData()).heightHint = 5;

         }
      }
      else {
         createSubSection(sectionComp, group);
      }

      section.setClient(sectionComp);
      // Replaces the layout data set before, so the section ends up filling only horizontally.
      section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      return section;
   }

   /**
    * Adds one ServerJobTabComposite per enabled attribute, each given this tab. In the JOB group
    * the attribute "active" is never shown, and the LastResult composite is kept.
    */
   public void createSubSection(Composite sectionComp, Group group) {
      Map<String, AbstractAttribute> attributes = group.getAttributes();
      Iterator<String> it = attributes.keySet().iterator();
      while (it.hasNext()) {
         String name = it.next();
         AbstractAttribute attr = attributes.get(name);
         if (!attr.isEnabled()) {
            continue;
         }

         if ((group.getName().equals("JOB")) && (attr.getName().equals("active"))) {
            continue;
         }

         ServerJobTabComposite pmsComp = new ServerJobTabComposite(sectionComp, attr, this);
         if ((group.getName().equals("JOB")) && (attr.getName().equals(LAST_RESULT))) {
            lastResultComposite = pmsComp;
         }
      }
   }

   /**
    * Sub-sections use TWISTIE without EXPANDED, so they start collapsed. They have none of the JOB
    * special cases: every enabled attribute is shown.
    */
   public Section createExpandableSubSection(Composite sectionComp, Group group) {
      Section subSection = m_toolkit.createSection(sectionComp, Section.TWISTIE);
      subSection.setData(TYPE, EXPANDABLE_SUB);
      GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false);
      gd.horizontalIndent = 100;
      subSection.setLayoutData(gd);
      subSection.addExpansionListener(this);

      subSection.setText(group.getName());
      m_sections.add(subSection);
      Composite subSectionComp = m_toolkit.createComposite(subSection, SWT.NONE);
      subSectionComp.setLayout(new GridLayout(1, false));
      subSectionComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

      Map<String, AbstractAttribute> attributes = group.getAttributes();
      Iterator<String> it = attributes.keySet().iterator();
      while (it.hasNext()) {
         String name = it.next();
         AbstractAttribute attr = attributes.get(name);
         if (!attr.isEnabled()) {
            continue;
         }
         new ServerJobTabComposite(subSectionComp, attr, this);
      }

      subSection.setClient(subSectionComp);
      subSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      return subSection;
   }

   /**
    * Builds a "Delete" text field above a centered checkbox that reports to widgetSelected; its
    * data is an empty string, which matches no branch there.
    */
   public Composite createCheckBoxComposite(Composite parent) {
      Composite checkBoxComp = new Composite(parent, SWT.NONE);
      checkBoxComp.setLayout(new GridLayout(1, false));
      checkBoxComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

      m_gui.addTextField(checkBoxComp, null, "Delete", 1, 1, 1, 1, null);
      Button chkBox = m_gui.addCheckbox(checkBoxComp, "", "", false, 1, 1, SWT.NONE, this);
      ((GridData) chkBox.getLayoutData()).horizontalAlignment = SWT.CENTER;
      return checkBoxComp;
   }

   /**
    * The save button follows the flag only when rights equal 3; otherwise it stays disabled
    * whatever the flag is.
    */
   public void setDirty(boolean dirty) {
      m_isDirty = dirty;

      if (m_admCfgView.m_rights == 3) {
         m_gui.enableField(m_save_btn, dirty);
      }
   }

   public boolean isDirty() {
      return m_isDirty;
   }

   /**
    * The interval is checked before anything is sent. An invalid one opens the help dialog and
    * returns with the dirty flag untouched. The dirty flag is cleared only after the server
    * reports success. Any exception is printed and shown to the user, and the tab stays dirty.
    */
   public void save() {
      try {
         m_jobConfig.setConfig(m_config);

         String interval = m_jobConfig.getSchedulingInterval();
         // The second argument 60 is passed to Interval.checkInterval as it stands.
         if( !Interval.checkInterval(interval, 60) )
         {
            IntervalHelpListener.showDialog();
            return;
         }

         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // The whole job configuration is serialized, not only the changed attributes, and sent as
         // the SJOBS_SETCONFIG command with no extra arguments.
         m_jobConfig.storeXML(bos);
         ServerClient sc = new ServerClient("SJOBS_SETCONFIG", bos.toString(), new String[0]);
         sc.runInUIThread(null);
         if (sc.isSuccess()) {
            // On success the result object is read but not used.
            sc.getResultObject();
            setDirty(false);
         }
         else {
            // On failure the result object is taken to be the server's error text.
            String error = (String) sc.getResultObject();
            new ShowMessageBox("Error sending configuration to the server ", error, SWT.ICON_ERROR | SWT.OK);
         }
      }
      catch (Throwable e) {
         e.printStackTrace();
         new ShowMessageBox("Error sending configuration to the server ", String.valueOf(e), SWT.ICON_ERROR | SWT.OK);
      }

   }

   /**
    * Exceptions from disposing the content are ignored, so super.dispose still runs.
    */
   @Override
   public void dispose() {
      try {
         m_compInView.dispose();
      }
      catch (Throwable e) {
      }
      super.dispose();
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e) {
   }

   /**
    * Only Button sources are handled, and the choice is made by the button's data string, not its
    * label.
    */
   @Override
   public void widgetSelected(SelectionEvent e) {
      String btnName = "";
      if (e.getSource() instanceof Button) {
         Button btn = (Button) e.getSource();
         btnName = (String) btn.getData();

         if (btnName.equals(RUN_ONCE)) {
            ServerJobTriggerOnceAction runOnceAction = new ServerJobTriggerOnceAction(m_admCfgView, m_jobName);
            runOnceAction.run();
         }
         else if (btnName.equals(SAVE_BTN)) {
            save();
         }
         else if (btnName.equals(CANCEL_BTN)) {
            // Closes through the view using the tab text, which is the job name.
            ServerJobsView.closeTab(getText());
         }

         else if (btnName.equals(EXPAND_ALL)) {
            // Opens every registered section and sub-section, then turns the toggle into Collapse
            // all and recomputes the scroll size.
            Iterator<Section> it = m_sections.iterator();
            while (it.hasNext()) {
               Section s = it.next();
               if (s.isExpanded() == false) {
                  s.setExpanded(true);
               }
            }
            m_expandCollapseAll_btn.setImage(BMUI.IMAGE_COLLAPSE_ALL_ARROW);
            m_expandCollapseAll_btn.setData(COLLAPSE_ALL);
            m_expandCollapseAll_btn.setText(COLLAPSE_ALL);
            m_expandCollapseAll_btn.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

            m_sc.setContent(m_compMain);
            m_sc.setMinSize(m_compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
         }
         else if (btnName.equals(COLLAPSE_ALL)) {
            Iterator<Section> it = m_sections.iterator();
            while (it.hasNext()) {
               Section s = it.next();
               // Collapse all skips the JOB section by its title, so it stays open while all
               // others close.
               if (s.getText().equals(JOB_SECTION_TITLE)) {
                  continue;
               }
               if (s.isExpanded() == true) {
                  s.setExpanded(false);
               }
            }
            m_expandCollapseAll_btn.setImage(BMUI.IMAGE_EXPAND_ALL_ARROW);
            m_expandCollapseAll_btn.setData(EXPAND_ALL);
            m_expandCollapseAll_btn.setText(EXPAND_ALL);
            m_expandCollapseAll_btn.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            m_sc.setContent(m_compMain);
            m_sc.setMinSize(m_compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
         }
         else if (btnName.equals(REFRESH)) {
            refresh();
         }
      }
   }

   @Override
   public void doubleClick(DoubleClickEvent event) {
   }

   @Override
   public void modifyText(ModifyEvent e) {
   }

   @Override
   public void expansionStateChanged(ExpansionEvent e) {
      // Any user expand or collapse changes the content height, so the scroll minimum is
      // recomputed from m_compMain.
      m_sc.setContent(m_compMain);
      m_sc.setMinSize(m_compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
   }

   @Override
   public void expansionStateChanging(ExpansionEvent e) {
   }

   /**
    * Runs when the tab item is disposed. It drops the section list, removes the tab's text from
    * the view's tab list, then disposes the control and the item; exceptions from either step are
    * ignored so the rest still runs.
    */
   @Override
   public void widgetDisposed(DisposeEvent e) {
      CTabItem cti = (CTabItem) e.getSource();
      m_sections.clear();
      m_admCfgView.getTabList().remove(cti.getText());
      try {
         getControl().dispose();
      }
      catch (Throwable ex) {
      }

      try {
         dispose();
      }
      catch (Throwable ex) {
      }
   }

   public void refresh() {
      // A delay of 0 asks JobManager to run the request without waiting.
      getLastResult(0);
   }

   /**
    * Fetches the whole job configuration, not only the last result. postProcess is registered as
    * the callback before scheduling, and a closed tab sends nothing.
    */
   private void getLastResult(long delayMillis) {
      if (isDisposed()) {
         // this tab has been closed
         return;
      }

      ScSrvJobGetConfig sc = new ScSrvJobGetConfig(Repository.getInstance(), m_jobConfig.getJobName());
      sc.addCmdPostProcess(this);
      JobManager.getInstance().schedule(sc, delayMillis);
   }

   /**
    * On success the XML is parsed here, and the widget rebuild is handed to a UIJob. xml.getBytes
    * uses the platform default charset.
    */
   @Override
   public void postProcess(ScSrvJobGetConfig sc) {

      if (sc.isSuccess()) {
         try {
            final String xml = sc.getResultObject();
            final JobConfig jc = new JobConfig();
            ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
            jc.loadXML(bis);
            UIJob uiJob = new UIJob(m_jobConfig.getJobName() + "-refreshLastResult") {
               @Override
               public IStatus runInUIThread(IProgressMonitor monitor) {
                  if (isDisposed()) {
                     // this tab has been closed
                     return Status.OK_STATUS;
                  }
                  // Unsaved edits are dropped, and the dirty flag is reset after the rebuild.
                  m_compInView.dispose();
                  // The order matters: the old tree is disposed, then m_config is replaced so that
                  // createMainArea builds from the fetched configuration.
                  m_jobConfig = jc;
                  m_config = m_jobConfig.getConfig();
                  createMainArea();
                  setDirty(false);
                  return Status.OK_STATUS;
               }
            };
            UIJobManager.getInstance().schedule(uiJob);
         }
         catch (Throwable e) {
            // Parse failures are only logged, with level 3 passed to RTLogger; the user sees no
            // message and the tab keeps its old content.
            RTLogger.print(3, "", e);
         }
      }
      else {
         // A failed request leaves the current content and dirty flag as they are.
         new ShowMessageBox("Refresh", "Error getting job configuration from the server", SWT.ICON_ERROR | SWT.OK);
      }
   }

}

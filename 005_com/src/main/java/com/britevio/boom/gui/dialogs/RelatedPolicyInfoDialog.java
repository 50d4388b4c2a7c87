/*
 * Shows a modal, read-only dialog about one policy: its name and attributes, the agents it is
 * deployed on, and the assignments that refer to it. The constructor does all data gathering
 * before any widget exists. It checks the user's assignment and node rights, reads the policy
 * fields from either a String[] row or a tree node (loading the policy file in the second case),
 * and preloads the related agent cards and assignment names. createDialogArea then builds the info
 * section. Below it, in a two-column middle area, it adds the agent table and the assignment tree
 * (each only when the user has the right) and a count label under each. Double-clicking in either
 * viewer runs the matching select-in-tree action.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyOverviewTableProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.SelectAgentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectAssignmentInTreeAction;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class RelatedPolicyInfoDialog extends org.eclipse.jface.dialogs.Dialog implements IDoubleClickListener
{
  /**
   * m_image and m_polType4Display stay null unless the policy type matches the message or monitor
   * type.
   */
  private Image               m_image                   = null;
  private String              m_polType4Display         = null;
  /**
   * The string fields default to empty, so a value that cannot be read shows as a blank field.
   */
  private String              m_polType                 = "";
  private String              m_name                    = "";
  private String              m_version                 = "";
  private String              m_group                   = "";
  private String              m_application             = "";
  private String              m_callType                = "";
  private String              m_path                    = "";
  private Composite           m_topComp                 = null;
  private Composite           m_middleComp              = null;
  /**
   * The lists start empty, so the table, the tree and the counts still work when rights are
   * missing or no name was found.
   */
  private List<AgentCard>     m_relAgents               = new ArrayList<AgentCard>();
  private List<String>        m_rel_asn_names           = new ArrayList<String>();
  private GUIDisplayElements  m_gui                     = null;
  
  private static String VIEWER_TYPE                 = "VIEWER_TYPE";
  public  static String AGENT_TABLE                 = "AGENT_TABLE";
  public  static String ASN_TABLE                   = "ASN_TABLE";
  
  /**
   * Both flags start true and are only cleared in the constructor; they decide which sections and
   * which dialog height are used.
   */
  private boolean       m_hasAsnRights    = true;
  private boolean       m_hasAgentRights  = true;

//===========================================================================================
public RelatedPolicyInfoDialog(Shell parentShell,StructuredSelection ssel)
  {
  super(parentShell);
  super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);
  setDefaultImage(BMUI.IMAGE_PRODUCT);

  // A rights level below GUEST hides the assignment section.
  if(Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS)<UserRight.GUEST)
    m_hasAsnRights=false;
  
  if(Repository.getInstance().getRights(UserRight.RIGHT_NODES)<UserRight.GUEST)
    m_hasAgentRights=false;

  // Only the first selected element is shown.
  Object selection = ssel.getFirstElement();
  if(selection instanceof String[])
    {
    // The row is read by position: type, name, version, group, application, call type, path. With
    // fewer than seven entries the index error is caught, the fields read so far keep their
    // values, and the display type and image stay null.
    String[] element = (String[])selection;
    try
      {
      m_polType         = element[0];
      m_name            = element[1];
      m_version         = element[2];
      m_group           = element[3];
      m_application     = element[4];
      m_callType        = element[5];
      m_path            = element[6];

      // If the type entry is null, equals throws; the catch above absorbs this as well.
      if(m_polType.equals(BMUI.type_msg))
        {
        m_polType4Display="Indication";
        m_image=BMUI.IMAGE_MSG;
        }
      else if(m_polType.equals(BMUI.type_mon))
        {
        m_polType4Display="Monitor";
        m_image=BMUI.IMAGE_MON;
        } 
      }
    catch(Exception e)
      {
      }
    }
  else if(selection instanceof GroupTreeObjectLast)
    {
    // A tree leaf supplies only name, type and path; the remaining fields come from the stored
    // policy file.
    GroupTreeObjectLast gtol = (GroupTreeObjectLast)selection;
    m_name = gtol.getName();
    m_polType = gtol.getTreeObject().getType();
    m_path = gtol.getPath();
    
    // When no file is found, the version, group, application, call type and display type all stay
    // at their defaults.
    File fileP = Repository.getInstance().fetchFile(m_name,m_polType);
    if(fileP!=null)
      {
      PolicyManager pm = PolicyManager.getInstance();
      if(m_polType.equals(BMUI.type_msg))
        {
        m_polType4Display="Indication";
        m_image=BMUI.IMAGE_MSG;
        MsgPolicy mp = pm.getMessagePolicy(fileP);
        if(mp!=null)
        {
          m_version       = mp.getVersion();
          // Message policies have no group or application, so both are shown as "-".
          m_group         = "-";
          m_application   = "-";
          m_callType      = mp.getCallType();
          }
        }
      else if(m_polType.equals(BMUI.type_mon))
        {
        m_polType4Display="Monitor";
        m_image=BMUI.IMAGE_MON;
        Policy p = pm.getMonitorPolicy(fileP);
        if(p!=null)
          {
          m_version=p.getVersion();
          m_group=p.getSetGroup();
          m_application=p.getSetApplication();
          m_callType = p.getCallType();
          }
        }
      }
    }

  // Agents are looked up only with node rights and a non-empty name.
  if(m_hasAgentRights && m_name!=null && !m_name.equals("") && m_polType!=null)
    m_relAgents = PolicyOverviewTableProvider.getRelatedAgentCards(m_name,m_polType);

  if(m_hasAsnRights && m_name!=null && !m_name.equals(""))
    m_rel_asn_names = PolicyOverviewTableProvider.getRelatedAssignments(m_name);
  
  // The display drops the leading "/root/", so "/root/Policies/Disk" is shown as "Policies/Disk".
  if(m_path!=null && m_path.startsWith("/root/"))
    m_path = m_path.substring("/root/".length());
   
  }

//==========================================================================================================
protected Control createDialogArea(Composite parent)
  {
  m_gui = new GUIDisplayElements();

  m_topComp = (Composite) super.createDialogArea(parent);
  // Four columns; each section below spans all four so it takes the full width.
  GridLayout gl = new GridLayout(4,false);
  gl.verticalSpacing=0;
  m_topComp.setLayout(gl);

  GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
  gd.widthHint = 600;
  // With neither related section visible, only the info rows remain, so a shorter area of 150 is
  // enough.
  if(!m_hasAgentRights && !m_hasAsnRights)
    gd.heightHint = 150;
  else
    gd.heightHint = 400;

  
  m_topComp.setLayoutData( gd );

  createInfoSection();

  m_middleComp = new Composite(m_topComp,SWT.NONE);
  // Two equal columns. The agent table and assignment tree fill the first row, and createLabels
  // puts their counts in the second row in the same order.
  gl = new GridLayout(2,true);
  gl.verticalSpacing=0;
  m_middleComp.setLayout(gl);
  m_middleComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));

  if(m_hasAgentRights)
    createAgentTable();
  
  if(m_hasAsnRights)
    createAsnTree();
  
  createLabels();
  
  return m_topComp;
  }

//----------------------------------------------------------------------------------------------------------
private void createInfoSection()
  {
  Composite comp0 = new Composite(m_topComp,SWT.NONE);
  GridLayout gl = new GridLayout(2,false);
  gl.verticalSpacing=0;
  comp0.setLayout(gl);
  comp0.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,4,1));

  Label l = new Label(comp0,SWT.NONE);
  if(m_image!=null)
    l.setImage(m_image);
  l = new Label(comp0,SWT.NONE);
  l.setText(m_name);
  l.setFont(BMUI.font_arial8_bold);

  //------------------------------------------------------------------------------------------------------
  Composite comp = new Composite(m_topComp,SWT.NONE);
  gl = new GridLayout(3,false);
  gl.verticalSpacing=0;
  gl.marginBottom=10;
  comp.setLayout(gl);
  comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));
  m_gui.addTextReadOnlyNoBorder(comp,"Type:",m_polType4Display,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(comp,"Version:",m_version,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(comp,"Group:",m_group,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(comp,"Application:  ",m_application,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(comp,"CallType:",m_callType,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(comp,"Tree Path:",m_path,2,1,1,1,null);
  }

//------------------------------------------------------------------------------------------------------
private void createAgentTable()
  {

  GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
  int width = 280;
  // Without assignment rights the table takes both middle columns and widens from 280 to 550.
  if(!m_hasAsnRights)
    {
    gd = new GridData(SWT.FILL,SWT.FILL,true,true,2,1);
    width=550;
    }

  Table agentTable = new Table(m_middleComp,SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.FULL_SELECTION);
  agentTable.setData(AGENT_TABLE);
  agentTable.setHeaderVisible(true);
  agentTable.setLinesVisible(false);
  GridLayout gl = new GridLayout();
  agentTable.setLayout(gl);
  agentTable.setLayoutData(gd);

  TableColumn col = new TableColumn(agentTable,SWT.LEFT);
  col.setText("Deployed on ...");
  col.setWidth(width);

  for(int i = 0;i<m_relAgents.size();i++)
    {
    AgentCard ac = m_relAgents.get(i);
    if(ac!=null)
      {
      TableItem item = new TableItem(agentTable, SWT.NONE);
      // The agent ID is stored on the item so that doubleClick can read it back.
      item.setData(ac.getAgentID());
      // Rows read as "name (ip)".
      item.setText(ac.getComparableName()+" ("+ac.getAgentIP()+")");
      item.setImage(AgentCard.getOSIcon(ac.getOSName()));
      }
    }
  
  TableViewer agent_tv = new TableViewer(agentTable);
  agent_tv.setData(VIEWER_TYPE,AGENT_TABLE);
  agent_tv.addDoubleClickListener(this);
  
  // The context menu is created and attached here, but no actions are added to it.
  MenuManager menuMgr = new MenuManager("#PopupMenu");
  menuMgr.setRemoveAllWhenShown(false);
  Menu menu = menuMgr.createContextMenu(agent_tv.getControl());
  agent_tv.getControl().setMenu(menu);
  
  }

//------------------------------------------------------------------------------------------------------
public void createAsnTree()
  {
  GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
  int width = 280;
  if(!m_hasAgentRights)
    {
    gd = new GridData(SWT.FILL,SWT.FILL,true,true,2,1);
    width=550;
    }

  //-----------------------------
  GroupTreeObject asnRoot = new GroupTreeObject(new TreeObject("root",BMUI.type_toplevel,null));
  GroupTreeObject allAssigments =Repository.getInstance().getAllAssignments().getAllAssignmentRoot();
  for(int i=0;i<m_rel_asn_names.size();i++)
    {
    String asn_name = m_rel_asn_names.get(i);
    // Every node with this name and assignment type is added. If none is found, a placeholder node
    // holding just the name is added so the assignment is still listed.
    List<GroupTreeObject> asn = allAssigments.findElements(asn_name,BMUI.type_assignment_pol);
    if(asn.size()>0)
      asnRoot.addElements(asn);
    else
      asnRoot.addElement(new GroupTreeObject(new TreeObject(asn_name,BMUI.type_assignment_pol,null)));
    }
  
  //-----------------------------------------------------------------------------
  TreeViewer asn_tv = new STreeViewer(m_middleComp,SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
  asn_tv.setData(VIEWER_TYPE,ASN_TABLE);
  asn_tv.setUseHashlookup(true);
  asn_tv.setContentProvider(new ViewContentProvider());
  asn_tv.setLabelProvider(new StyledTreeLabelProvider());
  // The input is set and then everything is collapsed, so only the top-level assignment nodes show
  // at first.
  asn_tv.setInput(asnRoot);
  asn_tv.collapseAll();
  asn_tv.addDoubleClickListener(this);

  Tree asn_tree = asn_tv.getTree();
  asn_tree.setLayout(new GridLayout());
  asn_tree.setLayoutData(gd);
  asn_tree.setHeaderVisible(true);

  // Without this column the header enabled above would have nothing to show; the width follows the
  // same 280/550 rule as the agent table.
  TreeColumn column1 = new TreeColumn(asn_tree,SWT.LEFT);
  column1.setText("Related Assignments");
  column1.setWidth(width);
  }

//------------------------------------------------------------------------------------------------------
public void createLabels()
  {
  // One layout object is shared by both count composites, so they have identical margins and
  // spacing.
  GridLayout gl = new GridLayout(2,false);
  gl.marginHeight=0;
  gl.marginWidth=0;
  gl.horizontalSpacing=0;
  gl.verticalSpacing=0;
  
  GridData gd = new GridData(SWT.FILL,SWT.FILL,true,false);
  
  // The agent count goes into the first cell of the second row, under the agent table.
  if(m_hasAgentRights)
    {
    Composite compRight = new Composite(m_middleComp,SWT.NONE);
    compRight.setLayout(gl);
    compRight.setLayoutData(gd);
    m_gui.addTextReadOnlyNoBorder(compRight,null,"Number of Agents:",1,1,0,5,null);
    // The helper's returned Text is expected to carry GridData, and its width is fixed at 40.
    Text m_AgentCount = m_gui.addTextReadOnlyNoBorder(compRight,null,m_relAgents.size()+"",1,1,0,5,null);
    ((GridData)m_AgentCount.getLayoutData()).widthHint=40;
    }
  
  if(m_hasAsnRights)
    {
    Composite compLeft = new Composite(m_middleComp,SWT.NONE);
    compLeft.setLayout(gl);
    compLeft.setLayoutData(gd);
    m_gui.addTextReadOnlyNoBorder(compLeft,null,"Number of Assignments:",1,1,0,5,null);
    // The count is the number of assignment names, not tree nodes, so one name matching two nodes
    // still counts as 1.
    Text m_AsnCount = m_gui.addTextReadOnlyNoBorder(compLeft,null,m_rel_asn_names.size()+"",1,1,0,5,null);
    ((GridData)m_AsnCount.getLayoutData()).widthHint=40;
    }
  }
//==========================================================================================================
protected void okPressed()
  {
  super.okPressed();
  }

//==========================================================================================================
protected void createButtonsForButtonBar(Composite parent)
  {
  // Only an OK button is added, so the dialog has no Cancel.
  createButton(parent, IDialogConstants.OK_ID, "OK", false);
  }

//==========================================================================================================
public boolean close()
  {
  try
    {
    // The whole dialog area is disposed before the normal close. Any error, such as a null
    // composite when the area was never built, is ignored so that super.close still runs.
    m_topComp.dispose();
    }
  catch(Throwable e)
    {
    }
  return super.close();
  }

//------------------------------------------------------------------------------------------------------
protected void configureShell(Shell newShell)
  {
  super.configureShell(newShell);
  newShell.setText("  Related Policy Information");
  newShell.setImage(BMUI.IMAGE_PRODUCT);
  }

//==============================================================================
public void widgetDefaultSelected(SelectionEvent e)
{
}

//==========================================================================================================
public void doubleClick(DoubleClickEvent event)
  {
  Viewer viewer = event.getViewer();

  
  // The viewer kind decides the action: the table holds agents and the tree holds assignments.
  if(viewer instanceof TableViewer)
    {
    TableViewer tableViewer = (TableViewer)viewer;
    TableItem[] sel = tableViewer.getTable().getSelection();
    if(sel!=null && sel.length>0)
      {
      TableItem ti = sel[0];
      // The ID was stored as item data when the agent table was filled.
      String agentID = (String)ti.getData();
      SelectAgentInTreeAction action = new SelectAgentInTreeAction(agentID);
      action.run();
      }
    }
  else if(viewer instanceof TreeViewer)
    {
    TreeViewer treeViewer = (TreeViewer)viewer;
    TreeItem[] sel = treeViewer.getTree().getSelection();
    if(sel!=null && sel.length>0)
      {
      TreeItem ti = sel[0];
      // The assignment is identified by the visible text of the first selected tree node.
      String asnName = ti.getText();
      SelectAssignmentInTreeAction selectAction = new SelectAssignmentInTreeAction(asnName);
      selectAction.run();
      }
    }
  }

}

/*
 * Shows a modal, read-only dialog about one agent: a header with its status icon and label, detail
 * rows, and a one-column table of the host groups the agent belongs to. The constructor stores the
 * agent card and fetches the status and OS images. When the dialog opens, createDialogArea builds
 * the container and then createTable builds every widget. The detail text comes from
 * AgentOverviewTableProvider column lookups on that card, and the group rows come from splitting
 * the card's related-groups string. Double-clicking a group row passes the group's full tree path
 * and the agent to NodeListView. Closing disposes the table before the normal close.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.AgentOverviewTableProvider;
import com.britevio.boom.gui.views.NodeListView;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Implements IDoubleClickListener so the dialog can register itself on the groups viewer it
 * creates.
 */
public class RelatedHostInfoDialog extends org.eclipse.jface.dialogs.Dialog implements IDoubleClickListener
{
private AgentCard                 m_ac            = null;
private TableViewer               m_tableViewer   = null;
private Composite                 m_topComp       = null;
private Table                     m_table         = null;
/**
 * Both images are fetched once in the constructor and may be null; the labels that show them just
 * stay blank in that case.
 */
private Image                     m_statusImage   = null;
private Image                     m_osImage       = null;
/**
 * Stays null until createDialogArea runs, so createTable must only be called after it.
 */
private GUIDisplayElements        m_gui           = null;

/**
 * Key under which the viewer stores its kind; REL_HOST_GROUPS_TABLE is the value stored on both
 * the table widget and the viewer.
 */
private static String             VIEWER_TYPE               = "VIEWER_TYPE";
public  static String             REL_HOST_GROUPS_TABLE     = "REL_HOST_GROUPS_TABLE";

//constructor------------------------------------------------------------------
public RelatedHostInfoDialog(Shell parentShell, AgentCard ac)
{
super(parentShell);
// Replaces the default dialog style so the window is modal, resizable and can be minimised or
// maximised.
super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);
setDefaultImage(BMUI.IMAGE_PRODUCT);
m_ac = ac;
// Provider column 0 gives the status icon and column 1 the OS icon; the same index scheme is used
// for the text lookups in createTable.
m_statusImage = AgentOverviewTableProvider.getImage(0,ac);
m_osImage = AgentOverviewTableProvider.getImage(1,ac);
}

//==============================================================================
protected Control createDialogArea(Composite parent)
{
m_gui = new GUIDisplayElements();

m_topComp = (Composite) super.createDialogArea(parent);
m_topComp.setLayout(new GridLayout(2,false));

GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
// The hints give a starting size of 500x400, and FILL with grab lets the area grow when the shell
// is resized.
gd.widthHint = 500;
gd.heightHint = 400;
m_topComp.setLayoutData( gd );

createTable();

return m_topComp;
}

//==============================================================================
private void createTable()
  {
  Composite comp = new Composite(m_topComp,SWT.NONE);
  GridLayout gl = new GridLayout(3,false);
  gl.verticalSpacing=0;
  gl.horizontalSpacing=7;
  comp.setLayout(gl);
  comp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,3,1));

  // The label is created even when there is no image, so the label text still lands in the second
  // grid cell.
  Label l = new Label(comp,SWT.NONE);
  if(m_statusImage!=null)
    l.setImage(m_statusImage);
  l = new Label(comp,SWT.NONE);
  l.setText(AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_AGENT_LABEL_INT,m_ac));
  l.setFont(BMUI.font_arial8_bold);

  Composite detailsComp = new Composite(m_topComp,SWT.NONE);
  gl = new GridLayout(3,false);
  gl.verticalSpacing=0;
  gl.marginHeight=0;
  gl.marginBottom=5;
  detailsComp.setLayout(gl);
  detailsComp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,3,1));

  l = new Label(detailsComp,SWT.NONE);
  l.setText("OS:");
  l = new Label(detailsComp,SWT.NONE);
  if(m_osImage!=null)
    l.setImage(m_osImage);
  l = new Label(detailsComp,SWT.NONE);
  // Provider column 0 text is placed to the right of the OS icon, after the "OS:" caption.
  l.setText(AgentOverviewTableProvider.getText(0,m_ac));
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Agent ID:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_AGENT_ID_INT,m_ac)+"",2,1,1,1,null);

  m_gui.addTextReadOnlyNoBorder(detailsComp,"IP:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_IP_INT,m_ac)+"",2,1,1,1,null);
  // String concatenation turns the boolean into "true" or "false".
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Disabled:",m_ac.isDisabled()+"",2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Version:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_AGENT_VERSION_INT,m_ac),2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Port:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_PORT_INT,m_ac),2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Host:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_HOST_INT,m_ac),2,1,1,1,null);

  String days="";
  // The last-message column holds a day count as text, which is turned into a phrase after
  // trimming: "" gives "-", "0" gives "today", "1" gives "1 day ago", and " 12 " gives "12 days
  // ago".
  String lastM = AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_LAST_MSG_INT,m_ac);
  if(lastM.trim().equals(""))
    days="-";
  else   if(lastM.trim().equals("0"))
    days="today";
  else if(lastM.trim().equals("1"))
    days="1 day ago";
  else
    days=lastM.trim()+" days ago";
  
  m_gui.addTextReadOnlyNoBorder(detailsComp,"Last Indication:  ",days,2,1,1,1,null);
  m_gui.addTextReadOnlyNoBorder(detailsComp,"BOOM Server:",AgentOverviewTableProvider.getText(AgentOverviewTableProvider.COL_SERVER_INT,m_ac),2,1,1,1,null);
  //--------------------------------------------------------------------------


  m_table = new Table(m_topComp,SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.FULL_SELECTION);
  // Tags the widget with the same identifier the viewer gets below.
  m_table.setData(REL_HOST_GROUPS_TABLE);
  m_table.setHeaderVisible(true);
  m_table.setLinesVisible(false);
  gl = new GridLayout();
  gl.marginHeight=0;
  gl.verticalSpacing=0;
  m_table.setLayout(gl);
  GridData layoutData = new GridData(SWT.FILL,SWT.FILL,true,true,3,1);
  m_table.setLayoutData(layoutData);
  
  TableColumn col1 = new TableColumn(m_table,SWT.LEFT);
  col1.setText("Related Host Groups:  _Groups/...");
  col1.setWidth(280);
  
  
  // add host groups----------------------------------------------------  
  //add entries
  String grpStr = m_ac.getRelatedNodeGroups();
  // A pipe takes precedence over a newline, and it is escaped because split takes a regex. For
  // example, "A|B\nC" splits into "A" and "B\nC".
  String sep=null;
  if(grpStr.contains("|"))
    sep="\\|";
  else if(grpStr.contains("\n"))
    sep="\n";
  if(sep!=null)
    {
    String relGroups[] = grpStr.split(sep);
    for (int i = 0; i<relGroups.length;i++)
      {
      String grp = relGroups[i].trim();
      // Entries that are blank after trimming get no row, so "A||B" gives two rows.
      if(grp.length()>0)
        {
        TableItem item = new TableItem(m_table, SWT.NONE);
        item.setText(grp);
        }
      }
    }
  else if(grpStr.length()>0)
    {
    TableItem item = new TableItem(m_table, SWT.NONE);
    item.setText(grpStr);
    }
    

  // The viewer wraps a table that is already filled and is given no input, so doubleClick reads
  // the widget's selection rather than a viewer selection.
  m_tableViewer = new TableViewer(m_table);
  m_tableViewer.setData(VIEWER_TYPE,REL_HOST_GROUPS_TABLE);
  m_tableViewer.addDoubleClickListener(this);
  
  //text------------------------------------
  m_gui.addTextReadOnlyNoBorder(m_topComp,null,"Number of Related Groups: ",1,1,0,0,null);
  // The count is read after filling, so it counts only the non-blank groups actually added.
  m_gui.addTextReadOnlyNoBorder(m_topComp,null,m_table.getItemCount()+"",1,1,0,0,null);
  }

//==============================================================================
protected void okPressed()
  {
  super.okPressed();
  }

//==============================================================================
protected void createButtonsForButtonBar(Composite parent)
  {
  // Only an OK button is added, so the dialog has no Cancel.
  createButton(parent, IDialogConstants.OK_ID, "OK", false);
  }

//==============================================================================
public boolean close()
  {
  // Any error while disposing, such as a null table when the dialog area was never created, is
  // swallowed so that super.close still runs.
  try
    {
    m_table.dispose();
    }
  catch(Throwable e)
    {
    }
  
  return super.close();
  }

//------------------------------------------------------------------------------
protected void configureShell(Shell newShell)
  {
  super.configureShell(newShell);
  newShell.setText("  Related Host Information");
  newShell.setImage(BMUI.IMAGE_PRODUCT);
  }

//==============================================================================
public void widgetDefaultSelected(SelectionEvent e)
{
}

//==============================================================
public void doubleClick(DoubleClickEvent event)
  {
  // The cast holds because this listener is only added to the TableViewer built in createTable.
  TableViewer tableViewer = (TableViewer)event.getViewer();
  TableItem[] sel = tableViewer.getTable().getSelection();
  if(sel.length>0)
    {
    // Only the first selected row is used, even though the table allows multiple selection.
    String group = sel[0].getText();
    String prefix="/root/_Groups/";
    // A bare name is turned into a full path, so "Linux" becomes "/root/_Groups/Linux"; a value
    // that already has the prefix is passed on unchanged.
    if(!group.startsWith(prefix))
      group = prefix+group;
    NodeListView.setTreeSelectionAgentLink(group,m_ac);
    }
  }

}

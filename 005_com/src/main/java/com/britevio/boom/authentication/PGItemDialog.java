/*
 * Edits one privileged-group item made of a permission flag, an action, an object type and a path,
 * either seeded from an existing item or from the field defaults. The constructor copies the
 * item's parts into four string fields. createDialogArea builds the widgets with this dialog as
 * their listener, and each text or combo change updates the matching field and then calls
 * validate. validate rebuilds the item through getResultPGItem, which parses it, rejects
 * duplicates in the power group and checks that the path exists in the tree for its type. validate
 * then enables or disables the OK button and sets the error colouring; create runs validate only
 * after the button bar and dialog area exist.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.SelectInTreeDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PGItemDialog extends StatusDialog implements ModifyListener, SelectionListener
{
    /**
     * Keys stored as widget data; modifyText and widgetSelected compare getData() with them to
     * tell which field changed.
     */
    private final static String PATH = "PATH";
    private final static String TYPE = "TYPE";
    private final static String ACTION = "ACTION";
    private final static String PRIVILEGEDFLAG = "PRIVILEGEDFLAG";
    public Composite m_dialogArea = null;
    private GUIDisplayElements m_guiElements = null;
    private String m_permissionChar = '+' + "";
    private String m_action = PGEntityAction.MODIFY.name();
    private String m_policyTreePath = "//root/Policies";
    private String m_type = "pol";
    private PowerGroup m_pg = null;
    private PGItem m_orig = null;
    private CCombo m_actionCombo = null;

    public PGItemDialog(Shell parent, PowerGroup pg, PGItem item)
    {

	super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
	
	setTitle("  Privileged Group Item");
	m_pg = pg;
	
	// Any exception while reading the item is swallowed, so fields assigned before the failure
	// keep the item's values and the rest keep their defaults.
	try
	{
	    // A null item means a new entry; m_orig then stays null and the duplicate check gives no
	    // exemption.
	    if (item != null)
	    {
		m_permissionChar = item.getPermFlag().getChar();
		m_action = item.getAction().name();
		
		// When the item has no path, the id or name fills the path field instead.
		m_policyTreePath = (item.getPath() == null) ? item.getIdOrName() : item.getPath();
		m_type = item.getObjectType().name();
		m_orig = item;
	    }
	}catch(Throwable e){}
	
	m_guiElements = new GUIDisplayElements();
    }

    @Override
    protected Control createDialogArea(Composite parent) 
    {
	m_guiElements.centerShell(parent.getShell(), Display.getCurrent());

	m_dialogArea = new Composite(parent, SWT.NONE);
	
	GridLayout gl = new GridLayout(7, false);
	gl.marginHeight = 0;
	gl.marginTop = 5;
	gl.marginBottom = 10;
	gl.verticalSpacing = 5;
	gl.marginRight = 5;
	gl.marginLeft = 5;
	m_dialogArea.setLayout(gl);
	m_dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	
	//create permission flag selector
	String chs[] = new String [] {PGEntityPermissionFlag.ENFORCE.getChar(), PGEntityPermissionFlag.RESTRICT.getChar(), PGEntityPermissionFlag.EXCLUSIVE.getChar()};
	m_guiElements.addDropDown(m_dialogArea, PRIVILEGEDFLAG, null, chs, m_permissionChar, "Permission flag", 1, 1, 1, 1, this);
	m_actionCombo = m_guiElements.addDropDown(m_dialogArea, ACTION, null, new String [] {PGEntityAction.MODIFY.name(), PGEntityAction.READ.name()}, m_action, "Action", 1, 1, 1, 1, this);
	Label l = new Label(m_dialogArea, SWT.NONE);
	l.setText(":");
	m_guiElements.addDropDown(m_dialogArea, TYPE, null, new String [] {ObjectType.pol.name(), ObjectType.pga.name(), ObjectType.ngr.name()}, m_type, "Object type", 1, 1, 1, 1, this);
	l = new Label(m_dialogArea, SWT.NONE);
	l.setText(":/");
	// Final so the button's listener below can write the picked path into it; m_policyTreePath
	// itself changes only through modifyText.
	final Text path = m_guiElements.addInputFieldSingle(m_dialogArea, PATH, null, m_policyTreePath, 1, 1, 1, 1, 300, this);
	
	m_guiElements.addButton(m_dialogArea, "SELECTPOLICYPATH", "Select in tree", true, new SelectionListener()
	{
	    
	    public void widgetSelected(SelectionEvent e)
	    {
		// The tree to browse follows m_type, which widgetSelected keeps in step with the type
		// combo.
		if (ObjectType.pol.name().equals(m_type))
		{
		    GroupTreeObject tree = PolicyManager.getInstance().getPolicyTree();
		    SelectInTreeDialog sit = new SelectInTreeDialog(getShell(), "Select path", tree, false);
		    sit.setBlockOnOpen(true);
		    int res = sit.open();
		    // 0 is the JFace OK return code; cancelling leaves the path field unchanged.
		    if (res == 0)
		    {
			GroupTreeObject gto = sit.getSelection();
			
			if (gto != null)
			{
			    path.setText(gto.getPath());
			}
		    }
		}
		else if (ObjectType.pga.name().equals(m_type))
		{
		    GroupTreeObject tree = PolicyManager.getInstance().getAsnTree();
		    SelectInTreeDialog sit = new SelectInTreeDialog(getShell(), "Select path", tree, false);
		    sit.setBlockOnOpen(true);
		    int res = sit.open();
		    if (res == 0)
		    {
			GroupTreeObject gto = sit.getSelection();
			
			if (gto != null)
			{
			    // A picked node that is not an assignment group is replaced by its nearest "pga"
			    // ancestor; if there is none, the path field is left as it was.
			    if (!("pga".equals(gto.getType())))
			    {//select parent
				gto = gto.findFirstParent("pga");
			    }
			    
			    if (gto != null)
			    {
				path.setText(gto.getPath());
			    }
			}
		    }
		}
		else if (ObjectType.ngr.name().equals(m_type))
		{
		    // The node group tree is cloned and hung under a fresh root for the picker; if cloning
		    // fails, the picker shows only the empty root.
		    GroupTreeObject root = new GroupTreeObject("root", "");
		    GroupTreeObject tree = Repository.getInstance().getNodeGroupTree();
		    try
		    {
		        GroupTreeObject clone = tree.clone();
		        root.addElement(clone);
		    }catch (CloneNotSupportedException e1)
		    {}
		    
		    SelectInTreeDialog sit = new SelectInTreeDialog(getShell(), "Select path", root, true);
		    sit.setBlockOnOpen(true);
		    int res = sit.open();
		    if (res == 0)
		    {
			GroupTreeObject gto = sit.getSelection();
			
			if (gto != null)
			{
			    path.setText(gto.getPath());
			}
		    }
		}
		
	    }

	    public void widgetDefaultSelected(SelectionEvent e){}
	});
	
	return m_dialogArea;
    }

    public PGItem getResultPGItem() throws Exception
    {
	StringBuilder sb = new StringBuilder();
	sb.append(m_permissionChar).append(m_action).append(':').append(m_type).append(":/").append(m_policyTreePath);
	
	 // Accepted when it equals the item being edited, so saving unchanged works, or when the group
	 // has no such item for its type and flag.
	 PGItem i = PGItem.parse(sb.toString());
	 
	 //check that we do not have such item yet
	 if ((m_orig != null && m_orig.equals(i)) || !(m_pg.getItems(i.getObjectType(), i.getPermFlag()).containsKey(i)))
	 {
	     switch (ObjectType.valueOf(m_type))
	     {
		case pol:
		{
		    //check that path exists
		    GroupTreeObject policyTree = PolicyManager.getInstance().getPolicyTree();
		    // Policy paths are tried with type "", then "mon", then "msg"; the first hit wins and
		    // the exception is raised only when all three miss.
		    GroupTreeObject o = policyTree.searchPath(m_policyTreePath, "");
		    if (o == null)
		    {
			o = policyTree.searchPath(m_policyTreePath, "mon");
			
			if (o == null)
			{
			    o = policyTree.searchPath(m_policyTreePath, "msg");
			    
			    if (o == null)
			    {
				throw new Exception("Policy path not found: " + m_policyTreePath);
			    }
			}
		    }
		    
		    break;
		}
		
		case ngr:
		{
		    // Node group paths are looked up in the agent tree, first with type "" and then with
		    // "agt".
		    GroupTreeObject nodeGroupTree = Repository.getInstance().getAgentTree();
		    GroupTreeObject o = nodeGroupTree.searchPath(m_policyTreePath, "");
		    if (o == null)
		    {
			o = nodeGroupTree.searchPath(m_policyTreePath, "agt");
			
			if (o == null)
			{
			    throw new Exception("Node group not found: " + m_policyTreePath);
			}
		    }
		    
		    break;
		}
		
		case pga:
		{
		    //check that path exists
		    GroupTreeObject asnTree = PolicyManager.getInstance().getAsnTree();
		    // Only a node of type "pga" satisfies an assignment group path.
		    GroupTreeObject o = asnTree.searchPath(m_policyTreePath, "pga"); 
		    if (o == null)
		    {
			throw new Exception("Assignment group not found: " + m_policyTreePath);
		    }
		    break;
		}
		// Any other type is returned without a path check.
		default:
		    break;
	     }
	     
	     return i;
	 }
	 else
	 {
	     throw new Exception("Item already exists");
	 }
    }

    public PowerGroup getPowerGroup()
    {
	return m_pg;
    }

    @Override
    protected Control createContents(Composite parent) 
    {
	
	return super.createContents(parent);
    }

  @Override
    protected Control createButtonBar(Composite parent) 
    {
	return super.createButtonBar(parent);
    }
  
  @Override
  public void create()
  {
      // validate must run after super.create, because it needs button 0 and m_dialogArea, which
      // exist only once the contents are built.
      super.create();
      validate();
  }

public void modifyText(ModifyEvent e) 
{
	Object obj = e.getSource();
	if (obj instanceof Text)
	{
	    Text field = (Text)obj;
	    // Every Text reaching here must carry a String in its data; text fields other than PATH
	    // only trigger revalidation.
	    String fieldName = (String)field.getData();
	    if (fieldName.equals(PATH))
	    {
		    m_policyTreePath = ((Text)e.widget).getText();
	    }
	    
	    validate();
	}
}

private void validate()
{
    try
    {
	getResultPGItem();
	
	// Button 0 is the OK button in JFace.
	getButton(0).setEnabled(true);
		//clear error indication;
	m_dialogArea.setBackground(null);
	for (Control ct : m_dialogArea.getChildren())
	{
	    try
	    {
		// Failures on single controls are ignored so the rest still get their background reset.
		ct.setBackground(null);
	    }catch(Throwable e){}
	}
		
	updateStatus(new Status(IStatus.OK, "id", null));
    }catch(Throwable ex)
    {
	// The exception message becomes the warning shown in the status line.
	updateStatus(new Status(IStatus.WARNING, "id", ex.getMessage()));
	getButton(0).setEnabled(false);

	m_dialogArea.setBackground(BMUI.color_light_yellow);
	for (Control ct : m_dialogArea.getChildren())
	{
	    ct.setBackground(BMUI.color_light_yellow);
	}
    }
}

public void widgetSelected(SelectionEvent e) 
{
    Object obj = e.getSource();
    if (obj instanceof CCombo)
    {
	CCombo combo = (CCombo)obj;
	String name = (String)combo.getData();
	if (name.equals(PRIVILEGEDFLAG))
	{
	    CCombo cCombo = (CCombo)e.widget;
	    m_permissionChar = cCombo.getText();
	}
	else if (name.equals(ACTION))
	{
	    CCombo cCombo = (CCombo)e.widget;
	    m_action = cCombo.getText();
	}
	else if (name.equals(TYPE))
	{
	    CCombo cCombo = (CCombo)e.widget;
	    // A type change rebuilds the action list: pol keeps the current action, pga allows only
	    // MODIFY, and ngr resets the action to MODIFY even if READ was chosen.
	    m_type = cCombo.getText();
	    
	    if (ObjectType.pol.name().equals(m_type))
	    {
		m_actionCombo.setItems(new String[] {PGEntityAction.MODIFY.name(), PGEntityAction.READ.name()});
		// The index matches the order of the items set just above, MODIFY at 0 and READ at 1.
		if (PGEntityAction.READ.name().equals(m_action))
		{
		    m_actionCombo.select(1);
		}
		else
		{
		    m_actionCombo.select(0);
		}
	    }
	    else if (ObjectType.pga.name().equals(m_type))
	    {
		m_actionCombo.setItems(new String[] {PGEntityAction.MODIFY.name()});
		m_actionCombo.select(0);
		m_action = PGEntityAction.MODIFY.name();
	    }
	    else if (ObjectType.ngr.name().equals(m_type))
	    {
		m_actionCombo.setItems(new String[] {PGEntityAction.MODIFY.name(), PGEntityAction.READ.name()});
		m_actionCombo.select(0);
		m_action = PGEntityAction.MODIFY.name();
	    }
	}
	
	validate();
    }
    
}

public void widgetDefaultSelected(SelectionEvent e) 
{
    
}
}

/*
 * Adds a host group under a parent group that is found in an in-memory group tree by path and
 * type. The constructor disables the action without OWNER rights on nodes or without permission to
 * modify the parent group. run() asks for a name, rejects a missing parent or a duplicate folder
 * name, and schedules an ScAddNodeGroup job for the path parent/name. Two post-processes are
 * attached to that job: one keeps the local tree and a tree XML file up to date when the server
 * reports the command as unsupported, and one shows an error message.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ActionAndHostGroupDialog;
import com.britevio.boom.gui.dialogs.NameValidatorHostGroup;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.ScErrorShowMessage;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScAddNodeGroup;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Document;

public class AddHostGroupAction extends Action
{
	private Viewer			m_viewer=null;
	private GroupTreeObject	m_root=null;
	private String			m_localPath=null;
	private String			m_srvPath=null;
	private String			m_filename=null;
	private String			m_parentName=null;
	private String			m_parentPath=null;
	private String			m_parentType=null;
	/**
	 * Name prefilled in the dialog; null on the first open and set by run(String) when a retry is
	 * needed.
	 */
	private String			m_hostGrpName=null;

	public AddHostGroupAction(Viewer tV,String fname,String srvPath,String localpath,String parentName, 
			String parentPath, String parentType, GroupTreeObject root)
	{
		super();
		this.setText("Add Group");
		this.setId("AddNewGTO");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_FOLDER_DEFAULT);
		m_viewer     = tV;
		m_parentName = parentName;
		m_parentPath = parentPath;
		m_parentType = parentType;
		m_root       = root;
		m_localPath  = localpath;
		m_srvPath    = srvPath;
		m_filename   = fname;

		if(Repository.getInstance().getRights(UserRight.RIGHT_NODES)<UserRight.OWNER) this.setEnabled(false);
		GroupTreeObject folder = m_root.searchPath(m_parentPath, m_parentType);
		if(!Repository.getInstance().isPermittedNodeGroupModify(folder)) this.setEnabled(false);
		return;
	}

    private void run(String name)
    {
    	// A disabled action never reopens the dialog through the retry path.
    	if(!this.isEnabled()) return;
    	m_hostGrpName = name;
    	run();
    }
	
	@Override
	public void run()
	{
		final ActionAndHostGroupDialog id = new ActionAndHostGroupDialog(m_viewer.getControl().getShell(),
				"  Add Host Group",
				"Please enter a Host Group Name:", null,m_hostGrpName, new NameValidatorHostGroup());
		
		id.setBlockOnOpen(true);
		int res = id.open();
		// Only OK (return code 0) continues; cancel does nothing.
		if(res!=0)return;
		String name = id.getValue();
		if(name != null && name.length()>0)
		{
			// The parent is looked up again at run time, because the tree can change between
			// construction and the click.
			GroupTreeObject parent = m_root.searchPath(m_parentPath, m_parentType);
	    	
	    	if(parent == null)
	    	{
	    		new ShowMessageBox("  Missing Node Group", "Adding new Group failed. The parent Group '"+m_parentName+"' does not exist!",
	    				          2);
	    		return;
	    	}

			if(parent.getChild(name, BMUI.type_folder)!=null)
			{
				new ShowMessageBox(" Add Group","A Group with this name does already exist!",2);
				// Reopens the dialog with the duplicate name prefilled so the user can edit it.
				run(name);
			}
			else
			{
				// The server path is the parent path, "/" and the name; for example, parent
				// "/Servers" and name "Web" give "/Servers/Web".
				ScAddNodeGroup sc = new ScAddNodeGroup(Repository.getInstance(), m_parentPath+"/"+name);
				final String fname = name;
				sc.addCmdPostProcess(new ICmdPostProcess()
				{
					@Override
					public void postProcess(ServerClient cmd)
					{
						// This branch handles servers that do not support the command: the group
						// is added locally and the whole tree is written out and uploaded as a
						// file.
						if(!cmd.isSupported())
		    			{
		    				// Add node group to Tree in memory
		    				GroupTreeObject parent = m_root.searchPath(m_parentPath, m_parentType);
		    				GroupTreeObject newGTO = new GroupTreeObject(new TreeObject(fname,BMUI.type_folder,null));
		    				parent.addElement(newGTO);

		    				// 1) Save tree on Client as xml tree-file
		    				// 2) Copy file to Console Server
		    				GroupTreeObject rroot = new GroupTreeObject(new TreeObject("root",BMUI.type_folder,null));
		    				rroot.addElement(m_root);
		    				XMLTree xt = new XMLTree();
		    				Document doc = xt.getXML(rroot);
		    				// Path and file name are joined directly, so m_localPath and m_srvPath
		    				// must already end with a separator.
		    				XMLFactory.writeXml(doc, m_localPath+m_filename);
		    				
		    				// copy file to console server
		    				com.britevio.boom.engine.ServerClient scOld = com.britevio.boom.engine.ServerClient.putFile(m_srvPath+m_filename, m_localPath+m_filename);
		    				// The upload runs as its own job, after the local file has been
		    				// written.
		    				Repository.getJobManager().schedule(scOld);
		    			}
					}
				});
				sc.addCmdPostProcess(new ScErrorShowMessage("Error adding node group "+name));
				Repository.getJobManager().schedule(sc);
			}
		}
	}
}

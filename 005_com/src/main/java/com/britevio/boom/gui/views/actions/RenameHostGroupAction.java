/*
 * Renames a host group through a dialog. The constructor enables the action only when the user has
 * owner rights on nodes and the repository permits modifying the group's own tree node. run opens
 * a dialog showing the original and last entered name. An unchanged name does nothing, and a name
 * already used under the same parent shows a message and reopens the dialog. Any other name
 * schedules a rename command with the job manager. If the server reports that command unsupported,
 * a post-process renames the local tree node, writes the whole tree to the local XML file and
 * schedules an upload of that file to the server path.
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
import com.britevio.ctrl.sc.in.ScRenameNodeGroup;
import com.britevio.shared.BM;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Document;

public class RenameHostGroupAction extends Action
{
	private Viewer		 m_viewer			= null;
	private GroupTreeObject   m_root				= null;
	private String			m_localPath 		= null;
	private String			m_srvPath			= null;
	private String			m_filename			= null;
	/**
	 * Fixed original name; it is the source path of the rename and the value an unchanged entry is
	 * compared against.
	 */
	private String			m_hostGrpName_initial = null;
	/**
	 * Last name typed by the user, handed back to the dialog when it is reopened after a
	 * duplicate.
	 */
	private String			m_hostGrpName	 = null;
	private String			m_groupType		  = null;
	private String			m_parentPath	 = null;
	
	
	public RenameHostGroupAction(Viewer viewer, String fname, String srvPath, String localpath, String gName, String gType, String parentPath, GroupTreeObject root) 
	{
		setText("Rename Group");
		setId("RenameGTO");
		
		m_viewer 		   = viewer;
		m_hostGrpName_initial = gName;
		m_hostGrpName 	   = gName;
		m_groupType 	   = gType;
		m_parentPath 	   = parentPath;
		m_root		   	   = root;
		m_localPath 	   = localpath;
		m_srvPath	 	   = srvPath;
		m_filename	 	   = fname;
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.OWNER)
		{
			setEnabled(false);
		}
		
		// The node checked for permission is the group itself, located as parent path plus
		// separator plus original name.
		GroupTreeObject folder = m_root.searchPath(m_parentPath + BM.GTO_PATH_SEPARATOR + m_hostGrpName_initial, m_groupType);
		
		if (!Repository.getInstance().isPermittedNodeGroupModify(folder))
		{
			setEnabled(false);
		}
	}

	
	/**
	 * Retry entry point: keeps the rejected name so the next dialog shows it, and returns without
	 * a dialog when the action is disabled.
	 */
	private void run(String name)
	{
		if (!isEnabled()){ return; }
		
		m_hostGrpName = name;
		
		this.run();
	}
	
	
	public void run()
	{
		ActionAndHostGroupDialog id = new ActionAndHostGroupDialog(m_viewer.getControl().getShell(), 
																	"  Rename Host Group",
																	"Please enter a Host Group Name:", 
																	m_hostGrpName_initial, 
																	m_hostGrpName, 
																	new NameValidatorHostGroup());
		
		id.setBlockOnOpen(true);
		int res = id.open();
		
		if (res == ActionAndHostGroupDialog.OK )
		{
			String name = id.getValue(); 
			if (name != null && name.length() > 0)
			{
				// Confirming the original name ends here without sending any command.
				if (name.equals(m_hostGrpName_initial))
				{
					return;
				}
				
				GroupTreeObject gto = m_root.searchPath(m_parentPath + "/" + name, m_groupType);
				if (gto != null)
				{
					new ShowMessageBox(" Rename Node Group", 
										"A Node Group with this name does already exist!", 
										2);
					// Each duplicate opens another nested dialog. The nesting ends only on cancel,
					// an empty or unchanged value, or a name that is free.
					this.run(name);
				}
				else
				{
					// The command gets full old and new paths. For example, parent "/a", original
					// "x" and entry "y" give "/a/x" and "/a/y".
					ScRenameNodeGroup scrnm = new ScRenameNodeGroup(Repository.getInstance(), m_parentPath + "/" + m_hostGrpName_initial, m_parentPath + "/" + name);
					// Final copy so the anonymous post-process can capture the entered name.
					final String fname = name;
					scrnm.addCmdPostProcess(new ICmdPostProcess() {
						public void postProcess(ServerClient cmd) {
							// The local rewrite runs only when the server does not support the
							// rename command.
							if (!cmd.isSupported())
							{
								GroupTreeObject group = m_root.searchPath(m_parentPath + "/" + m_hostGrpName_initial, m_groupType);
								
								if (group == null)
								{
									new ShowMessageBox("  Missing Node Group", "Cannot rename '" +m_hostGrpName_initial +"'. Group does not exist!", 2);
									return;
								}
								
								group.setName(fname);
								
								// m_root is wrapped under a new "root" folder node, so the
								// serialized XML holds the whole tree below one root element.
								GroupTreeObject rroot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
								rroot.addElement(m_root);
								
								XMLTree xt			= new XMLTree();
								Document doc 		= xt.getXML(rroot);
								XMLFactory.writeXml(doc, m_localPath + m_filename);
								
								// Fully qualified because the imported ServerClient is the ctrl.sc
								// one used by the post-process.
								com.britevio.boom.engine.ServerClient sc = com.britevio.boom.engine.ServerClient.putFile(m_srvPath + m_filename, m_localPath + m_filename);
								Repository.getJobManager().schedule(sc);
							}
						}
					});
					
					// A second post-process is registered to report errors, naming the original
					// group.
					scrnm.addCmdPostProcess(new ScErrorShowMessage("Error renaming node group: " + m_hostGrpName_initial));
					
					Repository.getJobManager().schedule(scrnm);
				}
			}
		}
	}
}

/*
 * Imports an exported bundle from a directory the user picks into the server: monitor and message
 * policies, action groups, binary packages, assignment groups and node groups. run clears all
 * shared state, derives the sub-paths, and calls check, whose steps scan each subfolder and record
 * in the public fields what will be imported, which names clash and a status text per section;
 * ImportMPIDialog gets this instance and reads those fields. After the user confirms,
 * openImportMPIDialog loads the policies either under their own names or through a renaming
 * dialog, then uploads policies, packages, actions and node groups, and finally assignments, whose
 * links are rewritten through the rename maps filled earlier. A null directory or file field means
 * that part is skipped.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GActionsRepository;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ImportMPIDialog;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.VersionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class InstallMPI extends Action
{
	/**
	 * Static, so it outlives a single run; it becomes the starting folder of the next directory
	 * dialog.
	 */
	private static String m_lastDirSelected = null;
	/**
	 * Per-section status texts; messages built from CONFLICTS_FOUND keep it as a prefix, because
	 * the check methods test for it with startsWith before replacing a message.
	 */
	public static final String NOTHING_TO_IMPORT = "Nothing to import";
	public static final String READY_TO_IMPORT = "Ready to Import.";
	public static final String CONFLICTS_FOUND = "CONFLICTS found!";
	public static final String NO_CONFLICTS_FOUND = "Ready to Import. No conflicts found.";
	public static final String WARNINGS_FOUND = "Ready to Import. WARNINGS found!";

	/**
	 * Absolute paths derived in run from the chosen directory; the check methods set a path to
	 * null when that part is absent, and openImportMPIDialog then skips it. nodeGroupsFile_tmp
	 * lies in the user temp directory and stages the merged node-group tree before upload.
	 */
	public String policiesDir, policiesGroupsFile, assignmentGroupsFile, nodeGroupsFile, actionsDir, packagesDir, nodegroupsDir, nodeGroupsFile_tmp;
	
	/**
	 * Status messages for each section; run resets them to NO_CONFLICTS_FOUND and the check
	 * methods overwrite them. They are public so the import dialog can show them.
	 */
	public String m_msg_policies = NO_CONFLICTS_FOUND;
	public String m_msg_actions = NO_CONFLICTS_FOUND;
	public String m_msg_packages = NO_CONFLICTS_FOUND;
	public String m_msg_assignments =  NO_CONFLICTS_FOUND;
	public String m_msg_nodegroups =  NO_CONFLICTS_FOUND;
	/**
	 * Action group name, which is the file name without the action extension, mapped to its loaded
	 * actions; checkActions stores only non-empty groups.
	 */
	public HashMap<String, List<com.britevio.shared.Action>> m_actionGroups = new HashMap<String, List<com.britevio.shared.Action>>();
	/**
	 * Names of the subdirectories of the packages folder, one per package.
	 */
	public List<String> m_packages = new ArrayList<String>();
	/**
	 * Policy leaves from policyGroups.xml whose files exist; checkPolicies replaces this list and
	 * processGTOs rebuilds it with the final names.
	 */
	public List<GroupTreeObjectLast> m_policies = new ArrayList<GroupTreeObjectLast>();
	/**
	 * Top-level assignment groups to import; groups that checkAssignments judges identical to an
	 * existing one are left out.
	 */
	public List<GroupTreeObject> m_assignments = new ArrayList<GroupTreeObject>();
	public List<GroupTreeObject> m_nodegroups = new ArrayList<GroupTreeObject>();
	
	/**
	 * True when at least one importable policy already exists on the server by name and type; it
	 * chooses between importing directly and opening the renaming dialog.
	 */
	public boolean m_policyConflictFound = false;
	
	/**
	 * Rename maps are keyed by the incoming name and hold the free name to use. The REVERSE map
	 * goes from the new name back to the old one, and m_policiesPathesToRename maps an incoming
	 * full policy path to the path the policy ends up at on the server, for redirecting assignment
	 * links.
	 */
	public HashMap<String, String> m_packagesToRename = new HashMap<String, String>();
	public HashMap<String, String> m_policiesToRename = new HashMap<String, String>();
	public HashMap<String, String> m_policiesToRenameREVERSE = new HashMap<String, String>();
	public HashMap<String, String> m_policiesPathesToRename = new HashMap<String, String>();
	public HashMap<String, String> m_assignmentsToRename = new HashMap<String, String>();
	/**
	 * Incoming node group name mapped to the first free numbered name; an entry means the group
	 * already exists and is merged instead of added.
	 */
	public HashMap<String, String> m_nodeGroupsToMerge = new HashMap<String, String>();
	/**
	 * Reporting lists: groups skipped as identical, policies whose import files are missing but
	 * which exist on the server, and policies missing in both places, whose assignment links
	 * checkAssignments then removes.
	 */
	public List<String> m_asnAlreadyExist = new LinkedList<String>();
	public List<String> m_missingImportFiles = new LinkedList<String>();
	public List<String> m_missingImportAndSrvFiles = new LinkedList<String>();
	/**
	 * Names from m_missingImportAndSrvFiles for which links were removed; the list below holds
	 * names for which none were found.
	 */
	public List<String> m_removedAsnLinks = new LinkedList<String>();

	public List<String> m_notRemovedAsnLinks_err = new LinkedList<String>();
	/**
	 * The policyGroups.xml file; its parent directory is where processGTOs reads the individual
	 * policy files.
	 */
	private File m_policiesDirFile = null;
	
	/**
	 * Final policy name mapped to the loaded Policy or MsgPolicy object; processGTOs fills it and
	 * importPolicies reads from it.
	 */
	private HashMap<String,Object> m_newElementsMap = new HashMap<String,Object>();
	
	public InstallMPI() 
	{
		super();
		this.setId("boom.import.MPI");
		this.setText("Import MPI");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);
		
		// The action is disabled unless the user holds at least OWNER rights on all five areas;
		// one lower right is enough to disable it.
		if(	Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER
			|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER
			|| Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER
			|| Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER
			|| Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.OWNER
		)
			this.setEnabled(false);
	}

	public void run() 
	{
		// Assignments are fetched fresh first so checkAssignments compares the incoming groups
		// with the current server state.
		Repository.getInstance().fetchAssignments(true);
		
		// Every field is reset here because the fields still hold the data of the previous run.
		m_msg_policies = NO_CONFLICTS_FOUND;
		m_msg_actions = NO_CONFLICTS_FOUND;
		m_msg_packages = NO_CONFLICTS_FOUND;
		m_msg_assignments = NO_CONFLICTS_FOUND;
		m_msg_nodegroups = NO_CONFLICTS_FOUND;
		
		m_packagesToRename.clear();
		m_policiesToRename.clear();
		m_policiesToRenameREVERSE.clear();
		m_policiesPathesToRename.clear();
		m_assignmentsToRename.clear();
		m_asnAlreadyExist.clear();
		m_missingImportFiles.clear();
		m_missingImportAndSrvFiles.clear();
		m_removedAsnLinks.clear();
		m_notRemovedAsnLinks_err.clear();
		m_nodeGroupsToMerge.clear();
		m_newElementsMap.clear();
		
		m_actionGroups.clear();
		m_packages.clear();
		m_policies.clear();
		m_assignments.clear();
		m_nodegroups.clear();
		m_policyConflictFound  = false;
		
		DirectoryDialog fd = new DirectoryDialog(Display.getCurrent().getActiveShell());
		if ( m_lastDirSelected != null ) 
			fd.setFilterPath(m_lastDirSelected);
		fd.setText("   Select MPI's Directory");
		fd.setMessage("Select a directory");
		String dirName = fd.open();
		// A cancelled directory dialog returns null, and the import ends before anything is
		// checked.
		if(dirName == null) return;
		m_lastDirSelected = dirName;
		
		// With a trailing separator, subfolder names can be appended directly; for example
		// /data/export becomes /data/export/ and then /data/export/policies.
		if (!dirName.endsWith(File.separator))
			dirName += File.separator;

		policiesDir = dirName + "policies";
		policiesGroupsFile = policiesDir + File.separator + "policyGroups.xml";
		assignmentGroupsFile = policiesDir + File.separator + "assignmentGroups.xml";
		actionsDir = dirName + "actions";
		packagesDir = dirName + "packages";
		nodegroupsDir = dirName + "nodes";
		nodeGroupsFile = nodegroupsDir + File.separator + "nodeGroups.xml";
		nodeGroupsFile_tmp = Repository.getUserTmpDirectory() + File.separator + "nodeGroups4Import_tmp.xml"; 
		
		// check must finish before the dialog opens, because the dialog shows the messages and
		// lists it fills.
		check();
		openImportMPIDialog();
		RTLogger.print(5, "Import MPI finished!");
	}

	private void openImportMPIDialog() 
	{
		// Blocks until the user closes it; the dialog's overwrite and merge flags are read from it
		// afterwards.
		ImportMPIDialog id = new ImportMPIDialog(Display.getCurrent().getActiveShell(), this);
		id.setBlockOnOpen(true);
		int result = id.open();
		if(result == Window.CANCEL)
		{
			ShowMessageBox smb = new ShowMessageBox("Cancel MPI Import", "MPI Import has been canceled.", 2);
			return;
		}
		
		RTLogger.print(5, "Import MPI started ...");

		GroupTreeObject import_folder = null;
		boolean isCanceled = false;
		
		// With no policy conflict, or with overwrite chosen, every policy is loaded under its own
		// name. Otherwise renamePolicies runs, and its RuntimeException on cancel is turned into
		// isCanceled.
		if(m_policyConflictFound == false || id.m_overwrite_policies == true)
		{
			HashMap<String, GroupTreeObjectLast> map = new HashMap<String, GroupTreeObjectLast>();
			Iterator<GroupTreeObjectLast> it = m_policies.iterator();
			while(it.hasNext())
			{
				GroupTreeObjectLast gto = it.next();
				map.put(gto.getName(), gto);
			}
			
			processGTOs(map);
		}
		else
		{
			try
			{
				import_folder = renamePolicies();
			}catch(RuntimeException re)
			{
				isCanceled = true;
			}
		}
		
		if(isCanceled == true)
		{

			// A cancelled renaming dialog reopens the import dialog by recursion, so the user can
			// choose overwrite instead; the results of check are kept because run is not called
			// again.
			openImportMPIDialog();
		}
		else
		{
			// Set for the whole import and cleared only after the assignments are refreshed.
			GuiClient.m_ignorePending = true;
			try
			{
				// Policies go first so that the path map they fill is ready for the assignment
				// step. A RuntimeException in any step ends the remaining steps of this block and
				// shows the error, yet the refresh and the assignment import below still run.
				if(policiesDir != null)
					importPolicies(import_folder, id.m_updateTreeStructure_pol);

				if(packagesDir != null) 
					importPackages(id.m_overwrite_packages);

				if(actionsDir != null)
					importActions(id.m_overwrite_actions, id.m_merge_actions);
				if(nodegroupsDir != null) 
					importNodeGroups();
			} catch(RuntimeException e) 
			{
				RTLogger.print(2, "IMPORT failed.", e);
				ShowMessageBox smb = new ShowMessageBox("Import canceled" , "Error " + e.getMessage(),
						1);
			}
			
			// refresh
			BinariesListView.getInstance().refreshTree(true);
			// Policies are refetched before importAssignments, which looks up policies by name in
			// the policy tree.
			Repository.getInstance().fetchPolicies(true);
			
			importAssignments(id.m_overwrite_assignments);
			
			// refresh policy/assignment listview after import
			Repository.getInstance().fetchAssignments(true);
			Repository.getInstance().getAllAssignments().startServerClient(0L, Repository.getInstance());
			
			GuiClient.m_ignorePending = false;
		}
	}

	private void importAssignments(boolean overwrite)
	{
		// The bar's maximum is the number of groups; only a new group advances it.
		ProgressDialog pd = new ProgressDialog("Import Assignments", "", 0, m_assignments.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int processingNumber = 0;
		
		// One batch socket carries every server call of this method and is closed in the finally
		// block even when a call throws.
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		try
		{
			UpdateServer usrv = new UpdateServer();
			Iterator<GroupTreeObject> it = m_assignments.iterator();
			while(it.hasNext())
			{
				boolean isSuccess = true;
				GroupTreeObject asn = it.next();
				
				pd.setProgress("Processing Assignment: " + asn.getName(), ++processingNumber);
				
				// A group flagged by checkAssignments takes the free name stored for it there (for
				// example Web becomes Web(1)) before its policy links are rewritten; unflagged
				// groups keep their names and only get the link rewrite.
				if(m_assignmentsToRename.containsKey(asn.getName()))
				{
					overwrite = false;
					if(overwrite)
					{
						renameAssignmentElements(asn);
			
						// delete existing and create the new one
						isSuccess = usrv.syncAsnWithServer(scBatch, asn.getParentPath(), asn.getName(), CMDS.ACTION_DEL, asn.getType());
						if(isSuccess == false)
						{
							RTLogger.print(1, "IMPORT MPI error deleting Asn Group " + asn.getName());
						}
					}
					else
					{
						// rename
						asn.setName(m_assignmentsToRename.get(asn.getName()));
						renameAssignmentElements(asn);
					}
				}
				else
				{
					renameAssignmentElements(asn);
				}
					
				// The group is created under its parent path; only if that succeeds are its
				// folders and links added, otherwise the whole group is skipped after a message.
				isSuccess = usrv.syncAsnWithServer(scBatch, asn.getParentPath(), asn.getName(), CMDS.ACTION_ADD, asn.getType());
				if(isSuccess == true)
				{
					List<GroupTreeObject> allElements = asn.getAllElements();
					Iterator<GroupTreeObject> itel = allElements.iterator();
					while(itel.hasNext())
					{
						GroupTreeObject g = itel.next();
						
						// Elements report with the group's count, so the bar does not move past
						// the number of groups.
						pd.setProgress("Processing Assignment: " + g.getPath().replace("/root/Assignments/", ""), processingNumber);
						
						if(g instanceof GroupTreeObjectLast)
						{
							GroupTreeObjectLast gl = (GroupTreeObjectLast)g;
							
							String type = gl.getTreeObject().getType();
							
							// A link to a renamed package gets the new name both as element name
							// and as last path segment, for example /root/Packages/tools becomes
							// /root/Packages/tools(1).
							if(type.equals(BMUI.type_assignment_bin))
							{
								if(m_packagesToRename.containsKey(gl.getName()))
								{
									String newPackageName = m_packagesToRename.get(gl.getName());
									String lpath = gl.getLinkedPath();
									gl.setName(newPackageName);
									gl.setLinkedPath(lpath.substring(0, lpath.lastIndexOf('/') + 1) + newPackageName);
								}	
							}
							else
							{
								// policy: only the linked path is changed
								GroupTreeObject polRoot = PolicyManager.getInstance().getPolicyTree();
								// The whole policy tree is searched by name and type; if the
								// server holds that policy under another path, the link is pointed
								// there.
								GroupTreeObject existingPol = polRoot.findElement(gl.getName(), gl.getType());
								if(existingPol != null && !existingPol.getPath().equals(gl.getLinkedPath()))
									gl.setLinkedPath(existingPol.getPath());
							}
							
							// The link is added under the element's parent path; a failure shows a
							// message and the loop goes on with the next element.
							isSuccess = usrv.syncAsnWithServer(scBatch, gl.getLinkedPath(), g.getParentPath(), CMDS.ACTION_ADDLINK_noDeploy, gl.getType());
							
							if(isSuccess == false)
							{
								ShowMessageBox smb = new ShowMessageBox("Import Error", 
										"Assignment element " + g.getName() + " creation failed.\nWill be skipped.", 1);
							}
						}
						else
						{
							// folder
							isSuccess = usrv.syncAsnWithServer(scBatch, g.getParentPath(), g.getPath(), CMDS.ACTION_ADD, g.getType());
							if(isSuccess == false)
							{
								ShowMessageBox smb = new ShowMessageBox("Import Error", 
										"Assignment folder " + g.getName() + " creation failed.\nWill be skipped.", 1);
							}
						}
					}
				}
				else
				{
					ShowMessageBox smb = new ShowMessageBox("Import Error", 
							"Assignment " + asn.getName() + " creation failed.\nWill be skipped.", 1);
				}
			}
		}
		finally
		{
			try{ scBatch.close();}catch(Throwable t){}
			try{ pd.close();}catch(Throwable t){}
		}
	}

	private void renameAssignmentElements(GroupTreeObject asn)
	{
		// First pass: each renamed policy is looked up in the group as a monitor element, then as
		// a message element; the element found gets the new name, and the trailing old name in its
		// linked path is replaced.
		Iterator<String> itP = m_policiesToRename.keySet().iterator();
		while(itP.hasNext())
		{
			String oldName = itP.next();
			String newName = m_policiesToRename.get(oldName);
			GroupTreeObjectLast gtol = asn.findElement(oldName, BMUI.type_mon);
			
			String oldLinkedPath = null;
			
			if(gtol != null)
			{
				// Concatenation with an empty string keeps the linked path as it was before
				// renaming, for the lookup in m_policiesPathesToRename below.
				oldLinkedPath = gtol.getLinkedPath() + "";
				gtol.setName(newName);
				String lp = gtol.getLinkedPath();
				// Cuts as many characters as the old name has from the end. For example
				// /root/Policies/a/cpu with cpu renamed to cpu(1) becomes /root/Policies/a/cpu(1),
				// assuming the path ends with the old name.
				gtol.setLinkedPath(lp.substring(0, lp.length() - oldName.length()) + newName);
			}
			else
			{
				gtol = asn.findElement(oldName, BMUI.type_msg);
				if(gtol != null)
				{
					oldLinkedPath = gtol.getLinkedPath() + "";

					gtol.setName(newName);
					String lp = gtol.getLinkedPath();
					gtol.setLinkedPath(lp.substring(0, lp.length() - oldName.length()) + newName);
				}
			}
			if(gtol != null && oldLinkedPath != null)
			{
				// A target recorded by importPolicies for the original path takes priority over
				// the name-based rewrite.
				String newPath = m_policiesPathesToRename.get(oldLinkedPath);
				if(newPath != null)
					gtol.setLinkedPath(newPath);
			}
		}
				
		
		// redirect *All* links
		Iterator<String> itLP = m_policiesPathesToRename.keySet().iterator();
		// Second pass: every link that findLinksByName matches to an old path key is pointed at
		// the recorded new path. This also covers policies that only moved into an import folder
		// or that already sat elsewhere on the server.
		while(itLP.hasNext())
		{
			String oldPathName = itLP.next();
			String newPath = m_policiesPathesToRename.get(oldPathName);

			List<GroupTreeObjectLast> list = asn.findLinksByName(oldPathName);
			if(list.size() > 0)
			{
				for(int i=0; i<list.size(); i++)
				{
					GroupTreeObjectLast gtol = list.get(i);
					gtol.setLinkedPath(newPath);
				}
			}
		}
	}

	private void importPolicies(GroupTreeObject import_folder, boolean updateTreeStructure)
	{
		// The bar advances once per policy, and its maximum is the number of policies.
		ProgressDialog pd = new ProgressDialog("Import Policies", "", 0, m_policies.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int processingNumber = 0;
		
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		try
		{
			PolicyManager pm  = PolicyManager.getInstance();
			GroupTreeObject m_root = PolicyManager.getInstance().getPolicyTree();
			// fetch the existing ones
			List<GroupTreeObjectLast> existing = GroupTreeObject.collectElements(m_root);
			
			Iterator<GroupTreeObjectLast> it = m_policies.iterator();
			while(it.hasNext())
			{
				GroupTreeObjectLast gtol = it.next();
				String type = gtol.getTreeObject().getType();

				// By default a policy keeps the parent path it had in the import.
				String targetParentPath = gtol.getParentPath();
				
				if(import_folder != null)
				{
					
					// With an import folder chosen in the renaming dialog, the policy goes below
					// that folder: the folder path, a slash, and the incoming parent path with its
					// first 15 characters dropped.
					targetParentPath = import_folder.getPath() + "/" 
					+ targetParentPath.substring(15);
					
					// processed when all changes will be merged
					String origFullPath  = gtol.getParentPath();
					// The key must be the path used in the imported assignment file, so a renamed
					// policy is recorded under its old name; for example cpu renamed to cpu(1)
					// maps parent/cpu to target/cpu(1).
					String oldName = m_policiesToRenameREVERSE.get(gtol.getName());
					if(oldName != null)
						origFullPath += "/" + oldName;
					else
						origFullPath += "/" + gtol.getName();
						
					m_policiesPathesToRename.put(origFullPath, targetParentPath + "/" + gtol.getName());
				}
					
				File downloaded = null;
				// fetch only elements that already exist on the server
				if(existing.contains(gtol))
					downloaded = Repository.getInstance().fetchFile(scBatch, gtol.getName(), type);
				
				// create dir if not existing
				GroupTreeObject origFolder = m_root.searchPath(targetParentPath);
				// A folder is created only for a policy that is new to the server and whose target
				// folder is missing. A failure shows the server's result text and ends the whole
				// policy import, so later policies are not processed.
				if(downloaded == null && origFolder == null)
				{
					// new parentPath for the imported elements would be created
					UpdateServer usrv = new UpdateServer();
					boolean isSuccess = usrv.syncWithServer(scBatch, "", targetParentPath, CMDS.ACTION_ADD, "");
					if(isSuccess == false)
					{
						MessageDialog.openError(Display.getCurrent().getActiveShell(),"Error", usrv.m_resultString);
						pd.close();
						return;
					}
				}	
				
				if(type.equalsIgnoreCase(BMUI.type_mon))
				{
					String fiName = gtol.getName() + BMUI.file_extension_mon;
					// Filled by processGTOs under the final name, which is also the name the tree
					// element now carries.
					Policy p = (Policy)(m_newElementsMap.get(gtol.getName()));
					// check version
					if(downloaded != null)
					{
						// The server copy is parsed only to read its version; after the optional
						// move, the server path of the policy is recorded against the incoming
						// path, so assignment links point to where the policy really lives.
						Policy dnl = PolicyManager.getInstance().getMonitorPolicy(downloaded);
						RTLogger.print(3, "Incoming ver:" + p.getVersion() + " Existing ver:" + dnl.getVersion());
						VersionComparator vc = new VersionComparator();
						int res = vc.compare(dnl.getVersion(), p.getVersion());
						// When the comparator ranks the server version at or below the incoming
						// one, the incoming policy gets the version that follows the server's;
						// when the server version ranks higher, the incoming version stays.
						if(res <= 0)
							p.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
						
						// check if the Tree Structure must be updated
						if(updateTreeStructure)
						{
							// With updateTreeStructure set, a server policy under another path is
							// moved to the incoming parent path; a failed move is only logged and
							// the save still goes ahead.
							GroupTreeObjectLast existingGTOL = PolicyManager.getInstance().getPolicyTree().findElement(gtol.getName(), BMUI.type_mon);
							if(existingGTOL != null &&  !existingGTOL.getPath().equals(gtol.getPath()) )
							{
								UpdateServer	usrv = new UpdateServer();
								boolean isSuccess  = usrv.syncWithServer(scBatch, existingGTOL.getPath(), gtol.getParentPath(), CMDS.ACTION_MOVE, existingGTOL.getType());
								if(isSuccess == true)
								{
									RTLogger.print(5, "Import MPI with updateTreeStructure: Moved Policy " + existingGTOL + " from '" 
											+ existingGTOL.getPath() + "' to '" + gtol.getParentPath() + "'");
								}
								else
								{
									if(isSuccess == false)
									{
										RTLogger.print(5, "Import MPI with updateTreeStructure: Error moving policy " + existingGTOL + " from '" 
												+ existingGTOL.getPath() + "' to '" + gtol.getParentPath() + "'");
										RTLogger.print(5, usrv.m_resultString);
									}
								}
							}
						}
						// remember the server path for the assignment links
						m_policiesPathesToRename.put(gtol.getPath(),
								PolicyManager.getInstance().getPolicyTree().findElement(gtol.getName(), BMUI.type_mon).getPath());
					}
					pd.setProgress("Processing " + fiName, ++processingNumber);

					// Saves the policy under its final file name into the target parent path, over
					// the same batch socket.
					pm.saveAbstractPolicyBatch(scBatch, null, p, fiName, targetParentPath);
					
					// An editor tab already open for this policy is reopened so it shows the
					// imported content; only a monitor tab is reopened here.
					if(PolicyView.isTabOpen(p.getName()))
					{
						// update the opened tab
						CTabItem cTab = PolicyView.getTab(p.getName());
						if(cTab != null)
						{
							if(cTab instanceof MonitorPolicyTab)
								PolicyView.reOpenTab(p.getName(), p.getName(), BMUI.type_mon, gtol.getParentPath(), null);
						}
					}
				}
				else // msg
				{
					String fiName = gtol.getName() + BMUI.file_extension_msg;
					// The same steps as the monitor branch, using the message policy parser and
					// FilterPolicyTab.
					MsgPolicy mp = (MsgPolicy)(m_newElementsMap.get(gtol.getName()));
					RTLogger.print(5, "MsgPol: " + gtol.getName());
					
					// check version
					if(downloaded != null)
					{
						MsgPolicy dnl = PolicyManager.getInstance().getMessagePolicy(downloaded);
						RTLogger.print(5, "Incoming ver:" + mp.getVersion() + " Existing ver:" + dnl.getVersion());
						VersionComparator vc = new VersionComparator();
						int res = vc.compare(dnl.getVersion(), mp.getVersion());
						if(res <= 0)
							mp.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
						
						// check if the Tree Structure must be updated
						if(updateTreeStructure)
						{
							GroupTreeObjectLast existingGTOL = PolicyManager.getInstance().getPolicyTree().findElement(gtol.getName(), BMUI.type_msg);
							if(existingGTOL != null &&  !existingGTOL.getPath().equals(gtol.getPath()) )
							{
								UpdateServer usrv = new UpdateServer();
								boolean isSuccess = usrv.syncWithServer(scBatch, existingGTOL.getPath(), gtol.getParentPath(), CMDS.ACTION_MOVE, existingGTOL.getType());
								if(isSuccess == true)
								{
									RTLogger.print(5, "Import MPI with updateTreeStructure: Moved Policy " + existingGTOL + " from '" 
											+ existingGTOL.getPath() + "' to '" + gtol.getParentPath() + "'");
								}
								else
								{
									if(isSuccess == false)
									{
										RTLogger.print(5, "Import MPI with updateTreeStructure: Error moving policy " + existingGTOL + " from '" 
												+ existingGTOL.getPath() + "' to '" + gtol.getParentPath() + "'");
										RTLogger.print(5, usrv.m_resultString);
									}
								}
							}
						}
						// remember the server path for the assignment links
						m_policiesPathesToRename.put(gtol.getPath(),
								PolicyManager.getInstance().getPolicyTree().findElement(gtol.getName(), BMUI.type_msg).getPath());
					}
					pd.setProgress("Processing " + fiName, ++processingNumber);
					
					pm.saveAbstractPolicyBatch(scBatch, null, mp, fiName, targetParentPath);
					
					if(PolicyView.isTabOpen(mp.getName()))
					{
						// update the opened tab
						CTabItem cTab = PolicyView.getTab(mp.getName());
						if(cTab != null)
						{
							if(cTab instanceof FilterPolicyTab)
								PolicyView.reOpenTab(mp.getName(), mp.getName(), BMUI.type_msg, gtol.getParentPath(), null);
						}
					}
				}
			}
		}
		finally
		{
			try{ scBatch.close();}catch(Throwable t){}
			try{ pd.close();}catch(Throwable t){}
		}
	}

	private GroupTreeObject renamePolicies()
	{
		GroupTreeObject import_folder = null;
		
		// The dialog gets the policies keyed by their current name and returns a map keyed by the
		// names the user settled on.
		HashMap<String, GroupTreeObjectLast> tempMap = new HashMap<String, GroupTreeObjectLast>();
		for(int i=0; i<m_policies.size(); i++)
		{
			GroupTreeObjectLast gtol = m_policies.get(i);
			tempMap.put(gtol.getName(), gtol);
		}

		PolicyRenamingDialog m_pvd = new PolicyRenamingDialog(Display.getCurrent().getActiveShell(), tempMap, PolicyRenamingDialog.IMPORT_POLICY);
		Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
		m_pvd.setTitles();
		m_pvd.setBlockOnOpen(true);
		m_pvd.open();
		// On OK, the chosen import folder, possibly null, is returned after the policies are
		// loaded under their new names. Any other return code throws, which openImportMPIDialog
		// treats as a cancel.
		if(m_pvd.getReturnCode() == Window.OK)
		{
			if(m_pvd.m_target != null)
				import_folder = m_pvd.m_target; 
			
			HashMap<String, GroupTreeObjectLast> elementsHM = m_pvd.getElements();
			processGTOs(elementsHM);
			return import_folder; // OK
		}
		
		throw new RuntimeException("Canceled PRD");
	}

	private void processGTOs(HashMap<String, GroupTreeObjectLast> elementsHM)
	{
		// The map's key is the final name, while the tree element still carries the old one. For
		// example key cpu(1) with element cpu reads the cpu monitor file, renames the object and
		// records cpu to cpu(1) in both rename maps.
		m_policies.clear();

		// Guards against a null map so the puts below always have a target.
		if(m_newElementsMap == null)
			m_newElementsMap = new HashMap<String,Object>();
		m_newElementsMap.clear();
		
		Iterator<String> it = elementsHM.keySet().iterator();
		while(it.hasNext())
		{
			String newName  = it.next();
			GroupTreeObjectLast gtol = elementsHM.get(newName);
			String oldName = gtol.getName();
			String oldFileName = oldName + BMUI.file_extension_mon;
			
			// Any type other than a message type is read as a monitor policy.
			if(gtol.getTreeObject().getType().equals(BMUI.type_msg))
			{
				oldFileName = oldName + BMUI.file_extension_msg;
				// Policy files are read next to policyGroups.xml, so checkPolicies must have set
				// m_policiesDirFile before this runs.
				File of = new File(m_policiesDirFile.getParent(), oldFileName);
				MsgPolicy mp = PolicyManager.getInstance().getMessagePolicy(of);
				mp.setName(newName);
				m_newElementsMap.put(newName, mp);
			}
			else
			{
				oldFileName = oldName + BMUI.file_extension_mon;
				File of = new File(m_policiesDirFile.getParent(), oldFileName);
				Policy p = PolicyManager.getInstance().getMonitorPolicy(of);
				p.setName(newName);
				m_newElementsMap.put(newName, p);
			}

			// Renaming the tree element keeps it in step with the key of m_newElementsMap, which
			// importPolicies uses for its lookup.
			gtol.setName(newName);
				
			if(!oldName.equals(newName))
				{
					m_policiesToRename.put(oldName, newName);
					m_policiesToRenameREVERSE.put(newName, oldName);
				}
							
			// After this loop m_policies holds only the elements from the map passed in, in the
			// map's iteration order.
			m_policies.add(gtol);
		}
	}

	private void importActions(boolean overwrite, boolean merge)
	{
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		UpdateServer usrv = new UpdateServer();
		
		ProgressDialog pd = new ProgressDialog("Import actions", "", 0, m_actionGroups.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int count = 0;
		try
		{
			// A group that is new to the server is imported in full under its own name. For an
			// existing group, merge adds only the missing actions, overwrite sends all actions
			// into the existing group, and otherwise a new group with a numbered name is created
			// and filled.
			Iterator<String> it = m_actionGroups.keySet().iterator();
			while(it.hasNext())
			{
				String actionGroup = it.next();
				String finGroupName = actionGroup;
				
				boolean doImportActGRP = true;
				GActionsRepository GA = Repository.getInstance().m_actionRepository;

				if(GA.isActionGroupExist(actionGroup) == true)
				{
					if(merge == true)
					{
						List<com.britevio.shared.Action> newActList = m_actionGroups.get(actionGroup);
						Iterator<com.britevio.shared.Action> it2 = newActList.iterator();
						while(it2.hasNext())
						{
							com.britevio.shared.Action newAct = it2.next();
							String newActName = newAct.m_label;

							// Only actions whose label is not yet a child of the existing group
							// are saved; failures are logged and do not stop the loop.
							if(doesActionExist(GA, actionGroup, newActName) == false)
							{
								pd.setProgress("Import Action " + newAct, ++count);
								ServerClient sc =  Repository.getInstance().m_actionRepository.saveAction(newAct, actionGroup);
								if(sc.isSuccess())
									RTLogger.print(3,"UPDATEACTION OK: " + sc.getResultObject());
								else
									RTLogger.print(3,"UPDATEACTION Error: " + sc.getResultObject());
							}
							
							// Set inside the loop, but checkActions keeps only non-empty groups,
							// so after a merge the full import below is always skipped.
							doImportActGRP = false;
						}								
					}
					else if(overwrite == true)
					{
						doImportActGRP = true;
					}
					else
					{
						// rename and add
						finGroupName = checkActionGroupName(actionGroup);	
						pd.setProgress("Import Action Group" + finGroupName, ++count);
						String[] arr = { finGroupName };
						boolean isSuccess = usrv.syncWithActionServer(scBatch, CMDS.ACTION_ADD , arr);
						if(isSuccess == false)
						{
							RTLogger.print(1, "IMPORT MPI error adding action group " + actionGroup);
						}
						
						doImportActGRP = true;
					}
				}
				if(doImportActGRP == true)
				{
					List<com.britevio.shared.Action> actions = m_actionGroups.get(actionGroup);
	
					Iterator<com.britevio.shared.Action> aIT = actions.iterator();
					while(aIT.hasNext())
					{
						com.britevio.shared.Action a = aIT.next();

						pd.setProgress("Processing action: \"" + finGroupName + "/" + a.m_label + "\"", count);
						
						// Each action goes in its own UPDATEACTION batch call to the group's final
						// name; a failure is only logged.
						scBatch.setCommand("UPDATEACTION", finGroupName, new IODataStream[] { a });
						Object res = scBatch.runBatch();
						if(scBatch.isSuccess())
						{
							RTLogger.print(3,"Action Import OK: " + a.m_label + " Group:" + finGroupName);
						}
						else
						{
							RTLogger.print(3,"UPDATEACTION Error: " + res);
						}
					}
				}
			}
		}
		finally
		{
			try{ scBatch.close();}catch(Throwable t){}
			try{ pd.close();}catch(Throwable t){}
		}
	}

	private boolean doesActionExist(GActionsRepository GA, String actionGroup, String newActionName)
	{
		// Called only after isActionGroupExist returned true, because the group node fetched below
		// is dereferenced without a null check.
		boolean doesExist = false;

		// The group is the first child of the action tree with that name, and the action must be a
		// child of that group with the action type.
		GroupTreeObject actGTO = GA.getTree().getFirstChild(actionGroup);
		GroupTreeObject foundGTO = actGTO.getChild(newActionName, BMUI.type_act);
		if(foundGTO != null)
			doesExist = true;

		return doesExist;
	}

	private void importPackages(boolean overwrite)
	{
		// Per package: a conflicting one either has its server files deleted and is uploaded under
		// its own name (overwrite), or gets a new folder under the numbered name. A new package
		// gets a folder under its own name. A failed folder creation throws and ends the whole
		// package import, while upload errors are swallowed per package.
		Iterator<String> it = m_packages.iterator();

		ProgressDialog pd = new ProgressDialog("Uploading files", "", 0, m_packages.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int progress = 0;

		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		try
		{
			while(it.hasNext())
			{
				String newPackageName = null;
				String packageName = it.next();
				
				pd.setProgress("Processing package: " + packageName, ++progress);
				
				if(m_packagesToRename.containsKey(packageName))
				{
					if(overwrite)
					{
						//files will be overwritten, just delete the conflicting files
						deleteFiles(scBatch, packageName);
						// Removing the entry makes importAssignments keep links to this package
						// under the original name.
						m_packagesToRename.remove(packageName);
					}
					else
					{
						//rename
						newPackageName = m_packagesToRename.get(packageName);
						String path = "srv/packages/" + newPackageName;
						createPackage(scBatch, newPackageName, path);
					}
				}
				else
				{
					String path = "srv/packages/" + packageName;
					createPackage(scBatch, packageName, path);
				}

				try
				{
					uploadFiles(scBatch, packageName, newPackageName, pd);
				}catch(Throwable t1){}
			}
		}
		finally
		{
			try{ scBatch.close();}catch(Throwable t){}
			try{ pd.close();}catch(Throwable t){}
		}
	}	
		
	private void importNodeGroups() 
	{
		// Without a node-group tree on the client, nothing is imported.
		GroupTreeObject nodeGroupGTO = Repository.getInstance().getNodeGroupTree();
		if(nodeGroupGTO != null)
		{
			try
			{
				// Changes go into a clone, so the client's tree stays untouched; the result
				// replaces the server file as a whole.
				GroupTreeObject nodeGroupGTO_clone =  nodeGroupGTO.clone();
				
				Iterator<GroupTreeObject> it = m_nodegroups.iterator();
				while(it.hasNext())
				{
					GroupTreeObject newNode = it.next();
					// skip the _Groups container itself
					if(newNode.getName().equals("_Groups"))
						continue;
					
					// For a group that already exists, only paths missing on the server are
					// created. Exported paths may start with /root, so a failed exact search is
					// retried without it; for example /root/_Groups/web/a is searched as
					// /_Groups/web/a, and createPath is called if that is missing too.
					if(m_nodeGroupsToMerge.containsKey(newNode.getName()))
					{
						// merge if 'new' does not exist on the target server
						List<GroupTreeObject> allNewSubGTOs = newNode.getAllElements();
						Iterator<GroupTreeObject> it2 = allNewSubGTOs.iterator();
					
						// exported objects may have the path /root/groupName/... or /groupName/...
						while(it2.hasNext())
						{
							GroupTreeObject g = it2.next();
							GroupTreeObject existingGTO = nodeGroupGTO_clone.searchPath(g.getPath(), g.getType());
							if(existingGTO == null)
							{
								if(g.getPath().startsWith("/root"))
								{
									String path = g.getPath().replace("/root", "");
									existingGTO = nodeGroupGTO_clone.searchPath(path, g.getType());
									if(existingGTO == null)
										GroupTreeObject.createPath(path, nodeGroupGTO_clone);
								}
							}
						}
					}
					else
					{
						// A group with no name clash is added whole below the clone's top node.
						nodeGroupGTO_clone.addElement(newNode);
					}
				}
				
				// place the node group tree below /root
				GroupTreeObject root = null;
				// The uploaded tree must start at /root, so a clone whose path lacks that prefix
				// is wrapped in a new root folder.
				if(nodeGroupGTO_clone.getPath().startsWith("/root") == false)
				{
					root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder , null));
					root.addElement(nodeGroupGTO_clone);
				}
				else
				{
					root = nodeGroupGTO_clone;
				}
				
				XMLTree xt = new XMLTree();
				Document doc = xt.getXML(root);
				XMLFactory.writeXml(doc, nodeGroupsFile_tmp);
				// Uploads the staged file as the server's nodeGroups.xml; the temp copy is deleted
				// afterwards.
				ServerClient sc = ServerClient.putFile("srv/groups/nodeGroups.xml", nodeGroupsFile_tmp);
				sc.run();
				
				File tmpFile = new File(nodeGroupsFile_tmp);
				if(tmpFile != null && tmpFile.exists())
				{
					try{ tmpFile.delete();}catch(Exception e){}
				}
			} catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void uploadFiles(ServerClientBatch scBatch, String packageName, String newPackageName, ProgressDialog pd)
	{
		// The local source is always the package's original folder, while the server target uses
		// the new name when one is given, for example srv/packages/tools(1)/.
		File pkDir = new File(packagesDir+File.separator + packageName);
		String path = "srv/packages/" + packageName + "/";
		 
		if(newPackageName != null)
			path = "srv/packages/" + newPackageName + "/";
		
		uploadSingle(scBatch, pkDir, path, pd);
	}
	
	// path must end with a separator
	private void uploadSingle(ServerClientBatch scBatch, File pkDir, String pathEndedWithSlash, ProgressDialog pd)
	{
		// A directory's entries are uploaded one by one: subfolders are created with CREATE_FOLDER
		// and then handled by recursion with the extended path, and files are sent with PUT_FILE
		// using their canonical local path. A failed folder creation throws, which importPackages
		// swallows for that package.
		if(pkDir.isDirectory())
		{
			File[] list = pkDir.listFiles(); 
			// Each directory level resets the bar's maximum to its own entry count, and
			// setProgress reuses getCurrent, so the bar does not advance while files are uploaded.
			pd.setMaximum(list.length); 
			
			for(int i=0; i<list.length; i++)
			{
				String pathCurr = pathEndedWithSlash  + list[i].getName();
				
				if(list[i].isDirectory())
				{
					// Folder selection
					pd.setProgress("Processing package folder: " + pathCurr, pd.getCurrent());

					scBatch.setCommand("CREATE_FOLDER", pathCurr, new String[0]);
					scBatch.runBatch();
				
					if(scBatch.isSuccess())
					{
						RTLogger.print(5,"IMPORT Folder created. " + pathCurr);
					}
					else
					{
						RTLogger.print(5,"IMPORT Error creating Folder: " + pathCurr);
						throw new RuntimeException("IMPORT Error creating Folder: " + pathCurr);
					}
					
					uploadSingle(scBatch, list[i], pathCurr + "/", pd);
				}
				else
				{
					// File going to be imported 
					try
					{
						pd.setProgress("Processing package file: " + pathCurr, pd.getCurrent());

						scBatch.setCommand("PUT_FILE", pathCurr, new String[]{list[i].getCanonicalPath()});
						scBatch.runBatch();
					
						if(scBatch.isSuccess())
						{
							RTLogger.print(5,"IMPORT File created. " + pathCurr);
						}
						else
						{
							RTLogger.print(5,"IMPORT Error creating File: " + pathCurr);
						}
					} catch (IOException e)
					{
						;
					}
				}
			}
		}
		else
		{
			// File selection
			try
			{
				// A plain file passed as the source is uploaded directly below the given server
				// path.
				String pathCurr = pathEndedWithSlash  + pkDir.getName();
				
				pd.setProgress("Processing package file: " + pathCurr, pd.getCurrent());

				scBatch.setCommand("PUT_FILE", pathCurr, new String[]{pkDir.getCanonicalPath()});
				scBatch.runBatch();
			
				if(scBatch.isSuccess())
				{
					RTLogger.print(5,"IMPORT File created. " + pathCurr);
				}
				else
				{
					RTLogger.print(5,"IMPORT Error creating File: " + pathCurr);
				}
			} catch (IOException e)
			{
				;
			}
		}
	}

	private void deleteFiles(ServerClientBatch scBatch, String packageName)
	{
		GroupTreeObject m_binTree = Repository.getInstance().getBinaryTree();
		// Looks up the package's group in the binary tree, then deletes each descendant on the
		// server; the package folder itself stays and is reused by the upload.
		GroupTreeObject pkgGTO = m_binTree.findFirstGroup(packageName, BMUI.type_assignment_bin);
		ArrayList<String> toDelete = new ArrayList<String>();
		
		//rekursiv
		collectPathes(pkgGTO, toDelete);
		
		Iterator<String> it = toDelete.iterator();
		while(it.hasNext())
		{
			String path = it.next();
			// Tree paths are mapped to server storage paths, for example
			// /root/Packages/tools/bin/x becomes srv/packages/tools/bin/x; failures are only
			// logged.
			path = path.replace("/root/Packages", "srv/packages");
			scBatch.setCommand("DELETE_FILE", path, new String[0]);
			scBatch.runBatch();
		
			if(scBatch.isSuccess()) 
			{
				RTLogger.print(5,"IMPORT File deleted. " + path);
			}
			else
			{
				RTLogger.print(5,"IMPORT Error deleting file: " + path);
			}			
		}
	}

	private void collectPathes(GroupTreeObject pkgGTO, ArrayList<String> toDelete) 
	{
		List<GroupTreeObject> al = pkgGTO.getElements();
		Iterator<GroupTreeObject> it= al.iterator();
		while(it.hasNext())
		{
			GroupTreeObject gto = it.next();
			// needed for deleting: children then parents
			toDelete.add(0, gto.getPath());
			if(gto.hasElements())
				collectPathes(gto, toDelete);
		}
	}
	
	private void createPackage(ServerClientBatch scBatch, String packageName, String path)
	{
		// A failure throws RuntimeException, which ends importPackages for every remaining
		// package.
		scBatch.setCommand("CREATE_FOLDER", path, new String[0]);
		scBatch.runBatch();
	
		if(scBatch.isSuccess())
		{
			RTLogger.print(5,"IMPORT Folder created. " + path);
		}
		else
		{
			RTLogger.print(5,"IMPORT Error creating Folder: " + path);
			throw new RuntimeException("IMPORT Error creating package: " + packageName);
		}	
	}

	public void check() 
	{
		// Runs first because it may null policiesDir, which checkAssignments tests, and it fills
		// m_missingImportAndSrvFiles, which checkAssignments uses.
		checkPoliciesAll();
		// has to be before processing assignments 
		checkActions();
		// has to be before processing assignments 
		checkPackages();
		// after proc. packages and Policies
		checkAssignments();
		checkNodeGroups();
	}

	private void checkPoliciesAll()
	{
		// check existence and not empty dir 'policies'
		File pgDir = new File(policiesDir);
		// A missing or empty policies folder disables both policies and assignments; a missing
		// policyGroups.xml disables only the policies; otherwise checkPolicies decides on a
		// conflict.
		if(pgDir.exists() && pgDir.isDirectory())
		{
			File[] list = pgDir.listFiles();
			if(list == null || list.length == 0)
			{
				policiesDir = null;
			}
			else
			{
				// check existence and not empty xml-file
				File pg = new File(policiesGroupsFile);
				if(!pg.exists())
				{
					policiesGroupsFile = null;
					m_msg_policies = NOTHING_TO_IMPORT;
				}
				else
				{
					m_policyConflictFound  = checkPolicies();
					if(m_policyConflictFound)
						m_msg_policies = CONFLICTS_FOUND + "\n" +  "Policy renaming dialog will be started if Overwrite checkbox remains unchecked.";
				}
			}
		}
		else
		{
			policiesDir = null;
			policiesGroupsFile = null;
			m_msg_policies = NOTHING_TO_IMPORT;
			assignmentGroupsFile = null;
			m_msg_assignments = NOTHING_TO_IMPORT;

		}

		if(policiesDir == null)
		{
			m_msg_policies = NOTHING_TO_IMPORT;
		}
	}

	private void checkAssignments()
	{
		// Assignments are skipped whenever the policies part is absent.
		if(policiesDir == null)
		{
			assignmentGroupsFile = null;
			m_msg_assignments = NOTHING_TO_IMPORT;
			return;
		}
		
		// check existence and not empty dir 'policies'
		File pgDir = new File(policiesDir);
		if(pgDir.exists() && pgDir.isDirectory())
		{
			File[] list = pgDir.listFiles();
			if(list == null || list.length == 0)
			{
				policiesDir = null;
			}
			else
			{
				// check existence and not empty xml-file
				File ag = new File(assignmentGroupsFile);
				if(!ag.exists())
				{
					assignmentGroupsFile = null;
					m_msg_assignments = NOTHING_TO_IMPORT;
				}
				else
				{
					try
					{
						XMLTree xt = new XMLTree();
						FileInputStream fis = new FileInputStream(ag);
						GroupTreeObject incomingAsnTree;
						try
						{
							// The stream is closed in finally even when parsing throws.
							incomingAsnTree = xt.parseXML( fis, true);
						}
						finally
						{
							fis.close();
						}
						
						// Only the direct children of the Assignments folder are treated as
						// groups.
						GroupTreeObject inR = incomingAsnTree.getFirstChild("Assignments");
						List<GroupTreeObject> asnListNew = inR.getElements();
						for(int i=0; i<asnListNew.size(); i++)
						{
							String inAsnGrpName = asnListNew.get(i).getName();
							String finAsnName = checkAssignmentGroup(asnListNew.get(i), inAsnGrpName);
							// A null name from checkAssignmentGroup means an identical group
							// exists, so the group is skipped; any other name adds it, and a
							// changed name is recorded for renaming.
							if(finAsnName == null)
							{
								// the same structure already exist 
								m_asnAlreadyExist.add(inAsnGrpName);
							}
							else
							{
								m_assignments.add(asnListNew.get(i));
								
								if(finAsnName != null && !finAsnName.equals(inAsnGrpName))
								{
									if(!m_msg_assignments.startsWith(CONFLICTS_FOUND))
										m_msg_assignments = CONFLICTS_FOUND + "\nConflicting names will be resolved automatically" ;
									m_assignmentsToRename.put(inAsnGrpName, finAsnName);
								}
							}
						}
					}
					catch(Throwable t)
					{
						assignmentGroupsFile = null;
						m_msg_assignments = "Error parsing assignmentGroups.xml";
					}
				}
			}
			
			// Handle MissingImportAndSrvFiles
			if(policiesDir != null && assignmentGroupsFile != null && m_missingImportAndSrvFiles.size() > 0)
			{
				// For each policy missing both in the import and on the server, its links are
				// removed from the groups about to be imported, and the name is filed by whether
				// any link was found.
				for(int i=0; i<m_missingImportAndSrvFiles.size(); i++)
				{
					String name = m_missingImportAndSrvFiles.get(i);
					boolean removed = removeAsnLinksIfExist(name);
					if(removed == true)
						m_removedAsnLinks.add(name);
					else
						m_notRemovedAsnLinks_err.add(name);
				}
			}
		}
		else
		{
			policiesDir = null;
			policiesGroupsFile = null;
			m_msg_policies = NOTHING_TO_IMPORT;
			assignmentGroupsFile = null;
			m_msg_assignments = NOTHING_TO_IMPORT;
		}

		if(policiesDir == null)
		{
			m_msg_policies = NOTHING_TO_IMPORT;
		}
	}

	/**
	 * ASN remove
	 * @param linkedPathToRemove
	 * @return false if nothing removed
	 */
	public boolean removeAsnLinksIfExist(String linkedPathToRemove)
	{
		// Only the groups already in m_assignments are edited. A link matches when the last
		// segment of its linked path equals the given name, for example /root/Policies/a/cpu
		// matches cpu; matching monitor and message links are removed from their parents.
		boolean removed = false;
		
		// check existence and not empty dir 'policies'
		File pgDir = new File(policiesDir);
		if(pgDir.exists() && pgDir.isDirectory())
		{
			File[] list = pgDir.listFiles();
			if(list == null || list.length == 0)
				return removed;
			else
			{
				// check existence and not empty xml-file
				File ag = new File(assignmentGroupsFile);
				if(ag.exists())
				{
					try
					{
						XMLTree xt = new XMLTree();
						FileInputStream fis = new FileInputStream(ag);
						GroupTreeObject incomingAsnTree = xt.parseXML( fis, true);
						fis.close();
						
						GroupTreeObject inR = incomingAsnTree.getFirstChild("Assignments");
						List<GroupTreeObject> asnListNew = m_assignments;
						for(int i=0; i<asnListNew.size(); i++)
						{
							// In every asn group Search for the linkedPaths and remove it
							List<GroupTreeObject> allChild  = asnListNew.get(i).getAllElements();
							Iterator<GroupTreeObject> itEL = allChild.iterator();
							while(itEL.hasNext())
							{
								GroupTreeObject gto = itEL.next();
								// remove monitor/message link
								if(gto.getTreeObject().getType().equals(BMUI.type_mon)
										|| gto.getTreeObject().getType().equals(BMUI.type_msg))
								{
									GroupTreeObjectLast gtol = (GroupTreeObjectLast)gto;
									String linkedPath = gtol.getLinkedPath();
									// get linked path without '/' separators. Only the last part.
									String[] split = linkedPath.split("\\/");
									if(split.length > 0)
									{
										String link = split[split.length-1];
										if(linkedPathToRemove.equals(link))
										{
											gtol.getParent().removeElement(gtol);
											removed = true;
										}
									}
								}
								else if(gto.getTreeObject().getType().equals(BMUI.type_assignment_bin))
								{
									// package links are not removed
								}
							}
						}
					}
					catch(Throwable t)
					{
						assignmentGroupsFile = null;
						m_msg_assignments = "Error parsing assignmentGroups.xml";
					}
				}
			}
		}
		return removed;
	}

	public boolean containsByNameAndType(List<GroupTreeObject> list, GroupTreeObjectLast gtol)
	{
		// True when any leaf in the list has the same name-type key; null entries and folders are
		// passed over.
		String nameType = gtol.getNameType();
		for(int i=0; i<list.size(); i++)
		{
			GroupTreeObject gto = list.get(i);
			if(gto != null && gto instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast g = (GroupTreeObjectLast)gto;
				if(g.getNameType().equals(nameType))
					return true;
			}
		}
		return false;
	}
	
	private void checkPackages()
	{
		File pkgDir = new File(packagesDir);
		if(pkgDir.exists() && pkgDir.isDirectory())
		{
			// Every subdirectory counts as a package and plain files are ignored. A name taken in
			// the binary tree gets a numbered name, for example tools becomes tools(1), or
			// tools(2) if tools(1) is taken too.
			File list[] = pkgDir.listFiles();
			if(list == null || list.length == 0)
			{
				packagesDir = null;
			}
			else
			{
				for(int i=0; i<list.length; i++)
				{
					if(list[i].isDirectory())
					{
						String pkgName = list[i].getName();
						m_packages.add(pkgName);
						
						String newName = checkPackageName(pkgName);
						if(!newName.equals(pkgName))
						{
							m_msg_packages = CONFLICTS_FOUND +"\nConflicting Binary packages will be imported with new names if Overwrite checkbox remains unchecked.";
							m_packagesToRename.put(pkgName, newName);
						}
					}
				}
			}
		}
		else
		{
			packagesDir = null;
		}
		
		if(packagesDir == null)
		{
			m_msg_packages = NOTHING_TO_IMPORT;
		}
	}

	private void checkActions()
	{
		File actDir = new File(actionsDir);
		if(actDir.exists() && actDir.isDirectory())
		{
			// Each file is loaded as one action group named after the file; files that fail to
			// load or hold no actions are skipped, and the folder is disabled when no group
			// remains.
			File[] list = actDir.listFiles();
			if(list == null || list.length == 0)
			{
				actionsDir = null;
			}
			else
			{	
				GActionsRepository GA = Repository.getInstance().m_actionRepository;
				for(int i=0; i<list.length; i++)
				{
					String groupName = list[i].getName().replace(BMUI.file_extension_act, "");
					
					List<com.britevio.shared.Action> actions = null;
					try
					{
						actions = GA.loadActions(list[i]);
						// add only nonempty action groups
						if(actions != null && actions.size() != 0)
						{
							m_actionGroups.put(groupName, actions);
							
							// Only the message is set here; the numbered name is worked out again
							// in importActions when neither merge nor overwrite is chosen.
							if(!checkActionGroupName(groupName).equals(groupName))
								m_msg_actions = CONFLICTS_FOUND + "\n" + "Conflicting Actions Groups will be imported with new names if both checkboxes (Overwrite/Merge) remain unchecked.";
						}
					} catch (Throwable e)
					{
						;
					}
				}
				
				if(m_actionGroups.size() == 0)
					actionsDir = null;
			}
		}
		else
		{
			actionsDir = null;
		}
		
		if(actionsDir == null)
		{
			m_msg_actions = NOTHING_TO_IMPORT;
		}
	}

	private void checkNodeGroups()
	{
		// Returns early if the node groups part has already been disabled.
		if(nodegroupsDir == null)
			return;
		
		File nodDir = new File(nodegroupsDir);
		if(nodDir.exists() && nodDir.isDirectory())
		{
			File[] list = nodDir.listFiles();
			if(list == null || list.length == 0)
			{
				nodegroupsDir = null;
			}
			else
			{	
				// check existence and not empty xml-file
				File ng = new File(nodeGroupsFile);
				if(!ng.exists())
				{
					nodeGroupsFile = null;
					m_msg_nodegroups = NOTHING_TO_IMPORT;
				}
				else
				{
					try
					{
						XMLTree xt = new XMLTree();
						FileInputStream fis = new FileInputStream(ng);
						GroupTreeObject incomingNodeTree;
						try
						{
							incomingNodeTree = xt.parseXML( fis, true);
						}
						finally
						{
							fis.close();
						}
						
						// The groups are the children of the _Groups folder. Each one is queued; a
						// group whose name exists is also recorded for merging, and a parse
						// failure disables the part.
						GroupTreeObject inR = incomingNodeTree.getChild("_Groups", BMUI.type_folder);
						List<GroupTreeObject> nodeList = inR.getElements();
						for(int i=0; i<nodeList.size(); i++)
						{
							String inNodeName = nodeList.get(i).getName();
							m_nodegroups.add(nodeList.get(i));
							String finNodeName = checkNodeGroup(inNodeName);
							
							if(!finNodeName.equals(inNodeName))
							{
								if(!m_msg_nodegroups.startsWith(CONFLICTS_FOUND))
									m_msg_nodegroups = CONFLICTS_FOUND + "\nConflicting Node Groups will be merged automatically.";
								m_nodeGroupsToMerge.put(inNodeName, finNodeName);
							}
						}
					}
					catch(Throwable t)
					{
						nodeGroupsFile = null;
						m_msg_nodegroups = "Error parsing nodeGroups.xml";
					}
				}
			}
		}
		else
		{
			nodegroupsDir = null;
			nodeGroupsFile = null;
			m_msg_nodegroups = NOTHING_TO_IMPORT;
		}
		
		if(nodegroupsDir == null)
		{
			m_msg_nodegroups = NOTHING_TO_IMPORT;
		}
	}

	private boolean checkPolicies()
	{
		boolean conflict = false;
		// collect the policy elements from policyGroups.xml (files named Policyname.<type>.xml)
		// and keep only those whose files exist
		m_policiesDirFile = new File(policiesGroupsFile);
		XMLTree m_xt = new XMLTree();
		FileInputStream io = null;
		try
		{
			io = new FileInputStream(m_policiesDirFile);
			GroupTreeObject newROOT = m_xt.parseXML(io, true);
			GroupTreeObject existingPolicyTree = PolicyManager.getInstance().getPolicyTree();
			// The list of leaves is replaced, and the iterator below removes every leaf whose file
			// is missing.
			m_policies = GroupTreeObject.collectElements(newROOT);
			Iterator<GroupTreeObjectLast> elIT = m_policies.iterator();
			while(elIT.hasNext())
			{
				GroupTreeObjectLast gl = elIT.next();
				// The expected file name is the policy name, its type and .xml, for example
				// cpu.<type>.xml next to policyGroups.xml; a missing or unreadable file drops the
				// leaf and files its name by whether the server has that policy.
				String filename = gl.getName() + "." +  gl.getTreeObject().getType() + ".xml";
				File f = new File(m_policiesDirFile.getParent(), filename); 
				if(!f.exists() || !f.canRead())
				{
					elIT.remove();

					// check if existing on server (for the warning only)
					GroupTreeObject existingOnServer = existingPolicyTree.findElement(gl.getName(), gl.getTreeObject().getType());
					if(existingOnServer != null)
					{
						m_missingImportFiles.add(gl.getName());
					}
					else
					{
						m_missingImportAndSrvFiles.add(gl.getName());
					}
				}
				else
				{
					// Once one conflict is found, the remaining leaves are not looked up.
					if(!conflict)
					{
						GroupTreeObject existingOnServer = existingPolicyTree.findElement(gl.getName(), gl.getTreeObject().getType());
						if(existingOnServer != null)
							conflict = true;
					}
				}
			}
			
			// An empty result is thrown inside the try so that the catch below clears the list,
			// reports no conflict and puts the message into m_msg_policies.
			if(m_policies.size() == 0)
			{
				throw new RuntimeException("policyGroups.xml file is empty or XML files missed.");
			}
			
		} catch(Throwable t)
		{
			m_policies.clear();
			conflict = false;
			m_msg_policies = "Error reading policyGroups.xml: " + t.getMessage();
		}
		finally
		{
			if(io != null)
				try{ io.close();}catch(IOException e){}
		}
		return conflict;
	}

	private String checkActionGroupName(String groupName)
	{
		// Numbers are always appended to the original name, not to the last attempt: Backup, then
		// Backup(1), then Backup(2) until a free one is found.
		int n = 1;
		String finGroupName = groupName;
		// validate groupname
		GActionsRepository GA = Repository.getInstance().m_actionRepository;
		while(GA.isActionGroupExist(finGroupName) == true)
		{
			finGroupName = groupName + "("+ (n) + ")";
			n++;
		}
		return finGroupName;
	}

	private String checkPackageName(String packageName)
	{
		// Same numbering as for action groups, checked against groups of the package type anywhere
		// in the binary tree.
		int n = 1;
		String finPkgName = packageName;
		GroupTreeObject binTree = Repository.getInstance().getBinaryTree();
		// validate groupname
		while(binTree.findFirstGroup(finPkgName, BMUI.type_assignment_bin) != null)
		{
			finPkgName = packageName + "("+ (n) + ")";
			n++;
		}
		return finPkgName;
	}

	private String checkAssignmentGroup(GroupTreeObject asnNew, String asnName)
	{
		// Returns the name unchanged when no group of that name exists directly under Assignments.
		// Returns null when a same-named group has the same total element count and the first
		// incoming element matches one of its elements. Otherwise returns the first free numbered
		// name; for example Web with 3 elements against 4 incoming gives Web(1).
		boolean rename = false;
		int n = 1;
		
		String finAsnName = asnName;
		
		GroupTreeObject asnRoot = PolicyManager.getInstance().getAsnTree();
		GroupTreeObject asnOld = asnRoot.getFirstChild("Assignments").getChild(asnName,  BMUI.type_assignment_pol);
		
		if(asnOld != null)
		{
			List<GroupTreeObject> newList = asnNew.getAllElements(); 
			List<GroupTreeObject> oldList = asnOld.getAllElements(); 

			if(newList.size() != oldList.size())
			{
				rename = true;
			}
			else
			{
				Iterator<GroupTreeObject> newIT = newList.iterator();
				// Two groups that are both empty have equal sizes but nothing to compare, so
				// rename stays false and the name is returned unchanged.
				if(newIT.hasNext())
				{
					GroupTreeObject gtoNew = newIT.next();
					// only the first element is compared, without its child elements
					if(doesGtoExist(gtoNew, oldList))
						return null;
					rename = true;
				}
			}
		}
	
		if(rename)
		{
			// validate groupname
			while(asnRoot.findFirstGroup(finAsnName, BMUI.type_assignment_pol) != null)
			{
				finAsnName = asnName + "("+ (n) + ")";
				n++;
			}
		}
		
		return finAsnName;
	}
	
	public boolean doesGtoExist(GroupTreeObject gtoNew, List<GroupTreeObject> list)
	{
		// Linear search; a match needs equal name, type and full path.
		Iterator<GroupTreeObject> it = list.iterator();
		while(it.hasNext())
		{
			GroupTreeObject gto = it.next();
			if(gtoNew.getName().equals(gto.getName())
				&& gtoNew.getType().equals(gto.getType())
				&& gtoNew.getPath().equals(gto.getPath()))
			{
				return true;
			}
		}
		return false;
	}

	private String checkNodeGroup(String nodeName)
	{
		int n = 1;
		
		String finNodeName = nodeName;
		
		GroupTreeObject ngTree = Repository.getInstance().getNodeGroupTree();

		// Without a node-group tree the name is returned as is, so no merge is recorded; otherwise
		// numbering works as for the other checks, for example web becomes web(1).
		if(ngTree != null)
		{
			while(ngTree.getChild(finNodeName, "") != null)
			{
				finNodeName = nodeName + "("+ (n) + ")";
				n++;
			}
		}
		return finNodeName;
	}
}

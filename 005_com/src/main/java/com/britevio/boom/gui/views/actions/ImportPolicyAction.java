/*
 * Imports policies into the policy tree from a policy-groups XML file the user picks, together
 * with the per-policy files stored in the same directory. run parses the group file and drops
 * entries whose policy file is missing. It lets the user rename entries and choose a target
 * folder, then loads each policy and saves it to the server over one shared batch connection. For
 * each entry it creates the target folder when the tree lacks it, and bumps the version past any
 * existing policy of the same name and type. The root tree and tree viewer given to the
 * constructor are read and refreshed along the way.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.VersionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class ImportPolicyAction extends Action {

	/**
	 * Static, so the last choice is offered to the file dialog by every instance of this action;
	 * it holds the full path the dialog returned.
	 */
	private static String m_lastDirSelected = null;
	TreeViewer m_treeViewer = null;
	
	private GroupTreeObject m_root = null;

	public ImportPolicyAction(TreeViewer treeViewer, GroupTreeObject root){
		super("ImportPolicy");
		this.setText("Import Policies");
		this.setId("import_Policy");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);
		
		m_root = root;
		
		m_treeViewer = treeViewer;
		// Import stays disabled unless the user has at least owner rights on policies; the rights
		// are checked once, at construction.
		if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER){
			this.setEnabled(false);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public void run(){
		PolicyManager pm = PolicyManager.getInstance();
		FileDialog fd = new FileDialog(m_treeViewer.getControl().getShell());
		fd.setText("Select a Policy Groups file");
		if(m_lastDirSelected != null){
			fd.setFilterPath(m_lastDirSelected);
		}
		fd.setFileName(BM.PolicyGroups_xml);
		// open returns null when the user cancels, which ends the action with nothing changed.
		String pgroupsName = fd.open();
		if(pgroupsName == null){
			return;
		}
		
		m_lastDirSelected = pgroupsName;
		
		File pg = new File(pgroupsName);
		XMLTree m_xt = new XMLTree();
		FileInputStream io = null;
		
		try{
			io = new FileInputStream(pg);
			GroupTreeObject newROOT = m_xt.parseXML(io, true);
			
			List<GroupTreeObjectLast> elements = GroupTreeObject.collectElements(newROOT);
			
			
			// Each entry needs a readable file named name.type.xml beside the group file (entry
			// cpu of type T needs cpu.T.xml); entries without one are removed from the list in
			// place through the iterator.
			for(Iterator<GroupTreeObjectLast> elIT = elements.iterator(); elIT.hasNext();){
				GroupTreeObjectLast gl = elIT.next();
				
				String filename = gl.getName() + "." + gl.getTreeObject().getType() + ".xml";
				File f = new File(pg.getParent(), filename);
				if(!f.exists() || !f.canRead()){
					elIT.remove();
				}
			}
			GroupTreeObject import_folder = null;
			
			// Keyed by name, so entries sharing a name collapse to the last one in list order.
			HashMap<String, GroupTreeObjectLast> newElementsGTOL = new HashMap<String, GroupTreeObjectLast>();
			HashMap<String, Object> newElementsPolicy = new HashMap<String, Object>();
			
			for(int i=0;i<elements.size(); i++){
				GroupTreeObjectLast gtol = elements.get(i);
				newElementsGTOL.put(gtol.getName(), gtol);
			}
			
			
			
			// No surviving entry means the chosen file was not usable; after the message the
			// action calls itself to reopen the file dialog, and returns so this call does nothing
			// more.
			if(newElementsGTOL.isEmpty()){
				new ShowMessageBox("Invalid File", "Invalid File! Please select the policyGroups.xml file!", 32);
				this.run();
				return;
			}
			
			PolicyRenamingDialog m_pvd = new PolicyRenamingDialog(Display.getCurrent().getActiveShell(), newElementsGTOL, PolicyRenamingDialog.IMPORT_POLICY_ONLY);
			Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
			m_pvd.setTitles();
			m_pvd.setBlockOnOpen(true);
			m_pvd.open();
			if(m_pvd.getReturnCode() == Dialog.OK) {
				// m_target is the folder picked in the dialog; it later replaces the
				// /root/Policies/ prefix of entries' parent paths.
				if(m_pvd.m_target != null){
					import_folder = m_pvd.m_target;
				}
				
				HashMap<String, GroupTreeObjectLast> elementsHM = m_pvd.getElements();
				Iterator<String> it = elementsHM.keySet().iterator();
				// The list is rebuilt from the dialog's result, so the save loop only sees the
				// entries the dialog returned, under their new names.
				elements.clear();
				while(it.hasNext()){
					String newName = it.next();
					GroupTreeObjectLast gtol = elementsHM.get(newName);
					
					String oldName = gtol.getName();
					// The policy file is read under the old name from the group file's directory;
					// only the loaded policy and the tree entry take the new name.
					String oldFileName = oldName + BMUI.file_extension_mon;
					
					// Message policies are loaded as MsgPolicy; every other type is loaded as a
					// monitor Policy.
					if(gtol.getTreeObject().getType().equals(BMUI.type_msg)) {
						oldFileName = oldName + BMUI.file_extension_msg;
						File of = new File(pg.getParent(), oldFileName);
						MsgPolicy mp = PolicyManager.getInstance().getMessagePolicy(of);
						mp.setName(newName);
						newElementsPolicy.put(newName, mp);
						
					} else {
						oldFileName = oldName + BMUI.file_extension_mon;
						File of = new File(pg.getParent(), oldFileName);
						Policy p = PolicyManager.getInstance().getMonitorPolicy(of);
						p.setName(newName);
						newElementsPolicy.put(newName, p);
					}
					gtol.setName(newName);
					elements.add(gtol);
				}
				
				// Snapshot of the tree's entries before anything is saved, searched below for
				// same-name, same-type policies already present.
				List<GroupTreeObjectLast> existing = GroupTreeObject.collectElements(m_root);
				
				RTLogger.print(5, "IMPORT POLICY is started");
				ProgressDialog pd = new ProgressDialog("Import Policies", "", 0, elements.size());
				pd.setBlockOnOpen(false);
				pd.open();
				  
				int processingNumber = 0; 
				// One batch connection carries every folder creation, fetch and save of this
				// import; it is closed in the finally block or on the early error return.
				ServerClientBatch scBatch = new ServerClientBatch("BATCH");
				scBatch.openSocket();
				
				try{					
					for(Iterator<GroupTreeObjectLast>it1=elements.iterator();it1.hasNext();){
						GroupTreeObjectLast gtol = it1.next();
						String type = gtol.getTreeObject().getType();
						String target_path = null;
						String target_type = null;
						
						//create path in case does not exist.						
						String path = gtol.getParentPath();
												
						// substring(15) drops the 15-character prefix /root/Policies/, so
						// /root/Policies/A/B becomes the import folder's path followed by /A/B,
						// with the import folder's type. Other entries keep their own parent path
						// and type.
						if(path.startsWith("/root/Policies/")) {
							target_path = import_folder.getPath() + "/" + path.substring(15);
							target_type = import_folder.getType();
						} else {
							target_path = gtol.getParentPath();
							target_type = gtol.getType();
						}
						GroupTreeObject origFolder = m_root.searchPath(target_path,target_type);
						
						// A missing folder is created on the server first; on success the same
						// path is added to the local tree, the viewer is refreshed and the
						// previously expanded nodes are expanded again.
						if(origFolder == null){
							UpdateServer usrv = new UpdateServer();
							boolean isSuccess = usrv.syncWithServer(scBatch, "", target_path, CMDS.ACTION_ADD, "");
							if(isSuccess){
								/* refresh the view */
								GroupTreeObject.createPath(target_path, m_root);
								
								Object[] expanded = m_treeViewer.getExpandedElements();
								m_treeViewer.refresh();
								
								for(int i=0; i<expanded.length;i++){
									m_treeViewer.setExpandedState(expanded[i], true);
								}
							} else {
								// A failed folder creation aborts the import: the error is shown,
								// the progress dialog and batch are closed and the method returns.
								MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", usrv.m_resultString);
								pd.close();
								scBatch.close();
								RTLogger.print(5, "IMPORT POLICY is finished");
								return;
							}
						}

						File downloaded = null;
						// When a policy with the same name and type already exists, its current
						// copy is fetched from the server so its version can be compared below.
						for(Iterator<GroupTreeObjectLast> it2=existing.iterator(); it2.hasNext();){
							GroupTreeObjectLast origGtol = it2.next();

							if(origGtol.getName().equals(gtol.getName()) && origGtol.getTreeObject().getType().equals(gtol.getTreeObject().getType())){
								downloaded = Repository.getInstance().fetchFile(scBatch, gtol.getName(), type);								
								origFolder = origGtol.getParent();
								break;
							}
						}
						
						
						if(type.equalsIgnoreCase(BMUI.type_mon)){
							
							String fiName = gtol.getName() + BMUI.file_extension_mon;
							Policy p = (Policy)newElementsPolicy.get(gtol.getName());
							if(downloaded != null){								
								Policy dnl = PolicyManager.getInstance().getMonitorPolicy(downloaded);								
								RTLogger.print(3, "Incoming ver:" + p.getVersion() + " Existing ver:" + dnl.getVersion());
								VersionComparator vc = new VersionComparator();
								// When compare returns zero or less, the incoming policy takes the
								// version following the existing one; otherwise it keeps its own
								// version.
								int res = vc.compare(dnl.getVersion(), p.getVersion());
								if(res <= 0)
									p.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
							}
							
							pd.setProgress("Processing " + fiName, ++processingNumber);
							
							// The policy is saved under name plus extension into the resolved
							// target path through the shared batch.
							pm.saveAbstractPolicyBatch(scBatch, null, p, fiName, target_path);
							
						} else {
							String fiName = gtol.getName() + BMUI.file_extension_msg;
							
							MsgPolicy mp = (MsgPolicy)newElementsPolicy.get(gtol.getName());
							RTLogger.print(5, "MsgPol: " + gtol.getName());
							if(downloaded != null){	
								MsgPolicy dnl = PolicyManager.getInstance().getMessagePolicy(downloaded);								
								RTLogger.print(5, "Incoming ver:" + mp.getVersion() + " Existing ver:" + dnl.getVersion());
								VersionComparator vc = new VersionComparator();
								int res = vc.compare(dnl.getVersion(), mp.getVersion());
								if(res <= 0)
									mp.setVersion(PolicyFactory.getNextVersion(dnl.getVersion()));
							}
							
							pd.setProgress("Processing " + fiName, ++processingNumber);
							
							pm.saveAbstractPolicyBatch(scBatch, null, mp, fiName, target_path);							
						}					
					}					
					// Batch success is checked once after all saves; on success the policy list is
					// reloaded from the server, otherwise the batch result is shown.
					if(scBatch.isSuccess()){
						Repository.getInstance().fetchPolicies(true);			
					} else {
						RTLogger.print(4, "Error saving Policies during Policy Import!");
						new ShowMessageBox("Save Policy", "Error saving the Policies during Policy Import! " + scBatch.getResultObject(), SWT.ICON_ERROR);
					}
				} finally {
					// Errors on close are swallowed so that one failing close cannot skip the
					// other or replace an exception thrown by the loop.
					try{ scBatch.close(); }catch(Throwable t){ }
					try{				
						pd.close();
					}catch(Throwable t){}
				}
				RTLogger.print(5, elements + " " + existing.containsAll(elements));
				RTLogger.print(5, "IMPORT POLICY is finished");
			}
			
		} catch (FileNotFoundException e) {
			// A missing group file or policy file ends up here; any other throwable from the
			// import is reported as a parse error below.
			new ShowMessageBox("Error", "Cannot find Policy Group file!", SWT.ICON_ERROR);
		} catch (Throwable e1) {
			new ShowMessageBox("Error", "Cannot parse Policy Group file!", SWT.ICON_ERROR);
		}
		
	}
	
}

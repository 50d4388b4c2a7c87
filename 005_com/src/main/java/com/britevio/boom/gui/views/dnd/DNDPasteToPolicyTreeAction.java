/*
 * Pastes policies and policy folders, previously copied or cut, into the folder selected in a
 * policy tree viewer. The constructor decides whether the action is enabled: the user needs at
 * least owner rights on policies, the SWT clipboard must hold one of the four policy marker
 * strings from DNDShare, exactly one tree node must resolve to a target folder, and DNDShare must
 * hold items. run() then branches on that marker. A policy copy duplicates policies locally as
 * unsubmitted entries, while moves and folder copies first go through an UpdateServer request on
 * one shared batch connection and only then change the local tree. Afterwards the viewers are
 * refreshed with their expanded nodes kept.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.actions.UpdateServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;

/**
 * The target, marker and item list are captured once in the constructor, so an instance reflects
 * the clipboard and selection at the time it was built.
 */
public class DNDPasteToPolicyTreeAction extends Action
{
    private TreeViewer m_tv              = null;
    /**
     * Marker text read from the clipboard; run() calls equals on it directly, so run() relies on
     * it being non-null.
     */
    private String     m_dndType         = null;
    /**
     * Folder that receives the paste; when a policy leaf is selected, its parent folder is used
     * instead.
     */
    private GroupTreeObject     m_target_gto = null;

    /**
     * After construction this is the very list object DNDShare hands out, so removals in
     * checkPathConflicts and the clear after a move also change the shared state.
     */
    private List<GroupTreeObject> m_list = new ArrayList<GroupTreeObject>();

    private DNDTreeIconManager m_treeIconManager = null;
    private PolicyManager m_polManager = null;
    private Clipboard     m_clipboard = null;

    public DNDPasteToPolicyTreeAction(TreeViewer tv,Clipboard clipboard)
    {
        super("DNDPasteAction");

        this.setText("Paste");
        this.setId("dndpasteaction");

        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));     

        m_tv = tv;
        m_clipboard = clipboard;
        m_treeIconManager = new DNDTreeIconManager();
        m_polManager = PolicyManager.getInstance();
        
        
        /** 
         * check write permissions                    Start
         */
        if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
        {
            // Below owner rights the clipboard is never read, so m_dndType stays null.
            this.setEnabled(false);
            return;            
        }
        /** 
         * check write permissions                    End
         */
        
        
        // check clipboard
        m_dndType = (String) m_clipboard.getContents(TextTransfer.getInstance());
        
        // The clipboard holds only a marker string; the objects to paste come from DNDShare. With
        // no text on the clipboard, m_list stays the empty list from field initialisation and the
        // final check disables the action.
        if(m_dndType != null)
        {
            // paste target: exactly one selected tree item
            if(m_dndType.equals(DNDShare.DND_COPY_POLICY) || 
               m_dndType.equals(DNDShare.DND_CUT_POLICY)  || 
               m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER)   ||
               m_dndType.equals(DNDShare.DND_COPY_POLICY_FOLDER))
            {
                IStructuredSelection ssel = (IStructuredSelection)tv.getSelection();
                
                // An empty or multiple selection leaves m_target_gto null, which disables the
                // action below.
                if (ssel.size() == 1)
                {
                    Object obj = ssel.getFirstElement();
                    if ((obj instanceof GroupTreeObject) &&
                        !(obj instanceof GroupTreeObjectLast))
                    {
                        m_target_gto = (GroupTreeObject)obj;                   
                    }
                    else if(obj instanceof GroupTreeObjectLast)
                    {
                        m_target_gto = ((GroupTreeObjectLast)obj).getParent();   
                    }
                }
            }
                        
            // Fetched for any non-null marker; a marker outside the four policy kinds never sets a
            // target, so the check below disables the action.
            m_list = DNDShare.getInstance().getDNDPolicyTreeObjects();
                        
            if(m_target_gto == null ||
               m_list == null       ||
               m_list.size() == 0)
            {
                this.setEnabled(false);
                return;
            }
         }
        
        // if there is no element that could be pasted
        if(m_list.size() == 0)
        {
            // Only reached with no marker on the clipboard, since the non-null branch already
            // returned on an empty list.
            this.setEnabled(false);
        }
    }
    
    /**
     * Copies leave the clipboard and the DNDShare list untouched, so they can be pasted again;
     * both move branches clear the clipboard and the shared list.
     */
    public void run()
    {
        // copy paste
        if(m_dndType.equals(DNDShare.DND_COPY_POLICY))
        {
            for(int i=0;i < m_list.size();i++)
            {
                // The cast requires that a policy copy holds only leaf entries; each copy is
                // attached under the target's path as an unsubmitted policy.
                GroupTreeObjectLast gtoLast = (GroupTreeObjectLast)m_list.get(i); 
                
                GroupTreeObjectUnsubmitted gtoU = duplicatePolicy(gtoLast,m_target_gto.getPath());
                if(gtoU != null)
                {
                    RTLogger.print(5,"successfully duplicated: policy " + gtoU.getName());
                }
                else
                {
                    RTLogger.print(5,"Error duplicating policy " + gtoLast.getName());
                }
            }
            
            // No server request is made for a policy copy, so only this viewer is refreshed.
            refreshTree(m_tv);
            m_tv.setExpandedState(m_target_gto,true);
        }
        // policy: move
        else if(m_dndType.equals(DNDShare.DND_CUT_POLICY))
        {
            // For cut policies this always returns true; it only drops from m_list the items whose
            // parent already is the target.
            if(checkPathConflicts() == true)
            {   
                boolean isSuccess   = false;
                boolean hasRefreshed = false;

                // One batch connection carries every move request of this paste and is closed in
                // the finally block even if a request throws.
                ServerClientBatch scBatch = new ServerClientBatch("BATCH");
                scBatch.openSocket();
                
                // server request
                UpdateServer usrv = new UpdateServer();
                
                // The system clipboard is cleared before any move, so the marker cannot be pasted
                // a second time even if some moves fail.
                m_clipboard.clearContents();
                try
                {
    
                    for(int i=0;i < m_list.size();i++)
                    {
                        GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_list.get(i);
    
                        // Items already in the target folder are skipped and only get their cut
                        // icons restored.
                        if(gtol != null &&
                           !gtol.getParentPath().equals(m_target_gto.getPath()))
                        {                      
                            // The local tree changes only after the server accepts the move; on
                            // failure the node stays where it is and the server's result text is
                            // shown.
                            isSuccess = usrv.syncWithServer(scBatch,gtol.getPath(),m_target_gto.getPath(),CMDS.ACTION_MOVE,gtol.getType());
                             
                            // The old parent is read before the node is added to the target, so
                            // the removal still addresses the folder it came from.
                            if(isSuccess)
                            {
                                // remember old tree parent
                                GroupTreeObject parentOld = gtol.getParent();
    
                                // set to unselected state
                                m_treeIconManager.restorePolicyTreeIcons(gtol,m_dndType);
    
                                // add to new parent node
                                m_target_gto.addElement(gtol);
                                // remove from old parent node
                                parentOld.removeElement(gtol);
    
                                // Marks that at least one node moved, which gates the refresh
                                // after the batch is closed.
                                hasRefreshed = true;
    
                                RTLogger.print(5,"DNDCUT&Paste " + gtol.getTreeObject().getType() + " policy " + gtol.getName() + " to policy tree");
                            }
                            else
                            {
                                RTLogger.print(5,"DNDCUT&Paste: Error pasting " + gtol.getTreeObject().getType() + " policy " + gtol.getName() + " to the policy tree");  
                                MessageDialog.openError(m_tv.getControl().getShell(),"Error",usrv.m_resultString);                    
                            }               
                        }
                        else
                        {
                            // restore icons
                            m_treeIconManager.restorePolicyTreeIcons(gtol,m_dndType);
                        }
                    }             
                    
                }
                finally
                {
                    try
                    {
                        // Errors while closing are swallowed so they cannot replace an exception
                        // thrown by the loop.
                        scBatch.close();
                    }
                    catch(Throwable e)
                    {
                        
                    }
                }
    
                // empty shared DND clipboard
                DNDShare.getInstance().clearDNDPolicyTreeObjects();
    
                // delayed refresh
                if(hasRefreshed)
                {
                    // Both the assignment list tree and this tree are refreshed, each keeping its
                    // expanded nodes, and only when some node moved.
                    refreshTree(AssignmentListView.getInstance().getTreeViewer());
                    refreshTree(m_tv);
                    
                    m_tv.setExpandedState(m_target_gto,true);
                }
            }
        }
        // folder: copy and paste
        else if(m_dndType.equals(DNDShare.DND_COPY_POLICY_FOLDER))
        {
            // Stops before any server request if a source folder's name already exists in the
            // target or the target lies in or below a source folder.
            if(checkPathConflicts() == true)
            {
                // server request
                ServerClientBatch scBatch = new ServerClientBatch("BATCH");
                scBatch.openSocket();
                
                UpdateServer usrv = new UpdateServer();
                
                try
                {
                    for(int i=0;i < m_list.size();i++)
                    {
                        GroupTreeObject topFolderGTO = m_list.get(i);
    
                        // Paths of the copies are built by replacing this prefix with
                        // topTargePath; see duplicateFolder.
                        String topSourcePath  = topFolderGTO.getParentPath();
                        String topTargePath   = m_target_gto.getPath();
                        
                        //total     = element copies + 1
                        int total = topFolderGTO.getAllElements().size() + 1;
                        
                        // Range is the count from getAllElements plus one for creating the top
                        // folder itself, e.g. 3 elements give a range of 0 to 4.
                        final ProgressDialog pd = new ProgressDialog("  Copy/Paste","",0,total);
                        // Non-blocking, so open() returns and the copy runs while the dialog shows
                        // progress.
                        pd.setBlockOnOpen(false);
                        pd.open();
                        
                        // progress starts with 0
                        int pdNumber = 0;
                        try
                        {
                            // Each top folder gets its own dialog and a counter starting at 0,
                            // while the batch connection and UpdateServer are shared by all of
                            // them.
                            duplicateFolder(topFolderGTO,m_target_gto,usrv,scBatch,topSourcePath,topTargePath,pd,pdNumber);
                        }
                        finally
                        {
                            try
                            {
                                pd.close();
                            }
                            catch(Throwable e)
                            {
                                
                            }
                        }
                    }
                }
                finally
                {
                    try
                    {
                        scBatch.close();   
                    }
                    catch(Throwable e)
                    {
                        
                    }
                    
                }
    
                // Copied folders stay on the clipboard and in DNDShare, so the same folders can be
                // pasted again.
                refreshTree(m_tv);
                
                m_tv.setExpandedState(m_target_gto,true);
            }
        }
        else if(m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER))
        {
            // Rejected as a whole when a source folder name already exists in the target or the
            // target lies inside a source folder.
            if(checkPathConflicts() == true)
            {
                boolean isSuccess   = false;
                boolean hasRefreshed = false;
                
                // server request
                ServerClientBatch scBatch = new ServerClientBatch("BATCH");
                scBatch.openSocket();
                
                UpdateServer usrv = new UpdateServer();
                m_clipboard.clearContents();
                
                // progress
                final ProgressDialog pd = new ProgressDialog("  Move Folder","",0,m_list.size());
                // Range is the number of folders to move; only folders that pass the skip test
                // below advance it, so the bar may stop short of its end.
                pd.setBlockOnOpen(false);
                pd.open();
                
                GroupTreeObject gto;
                // Counts folders actually sent to the server, for the progress bar.
                int processingNumber=0;
                
                try
                {
                    
                    for(int i=0;i < m_list.size();i++)
                    {
                        gto = m_list.get(i);
                        
                        // Skips folders already directly in the target, and moving a folder into
                        // itself or below it (target path equal to or below the folder path).
                        if(gto != null &&
                           !gto.getParentPath().equals(m_target_gto.getPath()) &&
                           !isSameOrBelow(m_target_gto.getPath(),gto.getPath()) == true)
                        {
                            // progress
                            pd.setProgress("   Move Element "+gto.getName(),++processingNumber);                            
                          
                            // One server request moves the folder as a whole; locally the same
                            // node, with its children, is re-attached under the target.
                            isSuccess = usrv.syncWithServer(scBatch,gto.getPath(),m_target_gto.getPath(),CMDS.ACTION_MOVE,gto.getType());
                             
                            if(isSuccess)
                            {
                                // remember old tree node
                                GroupTreeObject parentOld = gto.getParent();
    
                                // add sub element to new parent node
                                m_treeIconManager.restorePolicyTreeIcons(gto,m_dndType);
                                m_target_gto.addElement(gto);
                                parentOld.removeElement(gto);
    
                                RTLogger.print(5,m_dndType + ": move folder " + gto.getName() + " inside the policy tree");
                                
                                hasRefreshed = true;
                                // expand moved element
                                m_tv.setExpandedState(gto,true);
                            
                            }
                            else
                            {
                                RTLogger.print(5,m_dndType + ": error moving folder " + gto.getName() + " inside the policy tree");
                                MessageDialog.openError(m_tv.getControl().getShell(),"Error",usrv.m_resultString);
                            }
                        }
                        else
                        {
                            m_treeIconManager.restorePolicyTreeIcons(gto,m_dndType);
                            // Refreshes so that the restored icons of the skipped folder are
                            // redrawn.
                            m_tv.refresh();
                        }
                    }
                }
                finally
                {
                    // Dialog and batch are closed in separate try blocks so that a failure closing
                    // one still closes the other.
                    try
                    {
                        // progress
                        pd.close();   
                    }
                    catch(Throwable e)
                    {
                        
                    }
                
                    try
                    {
                        scBatch.close();
                    }
                    catch(Throwable e)
                    {
                        
                    } 
                }
                
                // empty shared DND clipboard
                DNDShare.getInstance().clearDNDPolicyTreeObjects();
                
                // delayed refresh
                if(hasRefreshed)
                {
                    // The refresh runs only if some folder moved, and keeps each tree's expanded
                    // nodes.
                    refreshTree(AssignmentListView.getInstance().getTreeViewer());
                    refreshTree(m_tv);

                    m_tv.setExpandedState(m_target_gto,true);
                }
            }   
        }
    }

    /**
     * Check the paste operation
     * 
     * @return boolean
     */
    public boolean checkPathConflicts()
    {
        // Returns false, after an error dialog, at the first conflicting folder; for cut policies
        // and for any other marker it returns true, though cut policies may shrink m_list.
        boolean okay = true;
        
        // cut policies
        if(m_dndType.equals(DNDShare.DND_CUT_POLICY) )
        {
            for(int i=0;i < m_list.size();i++)
            {
                GroupTreeObjectLast gtoLast = (GroupTreeObjectLast)m_list.get(i);  
                // cannot move to parent
                // remove item from list
                if(m_target_gto.equals(gtoLast.getParent()))
                {
                    m_treeIconManager.restorePolicyTreeIcons(gtoLast,m_dndType);
                    m_list.remove(gtoLast);
                    // The i-- keeps the index on the element that slid into the removed slot, e.g.
                    // with [A, B] both in the target, A is removed, i goes to -1 then 0, and B is
                    // checked next.
                    i--;
                }
            }
            
            return okay;
        }
        else if(m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER))
        {
            // folder inside folder
            for(int i=0;i < m_list.size();i++)
            {
                // Only the target's direct children are compared by name, and the first conflict
                // ends the check.
                GroupTreeObject sourceGTO = m_list.get(i);
                // folder name already taken in target
                if(m_target_gto.getFirstChild(sourceGTO.getName()) != null)
                {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(),"  Cut Folder","Path Conflict! Folder does already exist!");
                    okay = false;
                    break;
                }
                // A target equal to or inside the source folder would nest the folder in itself.
                if(isSameOrBelow(m_target_gto.getPath(),sourceGTO.getPath()))
                {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(),"  Cut Folder","Path Conflict! Cannot move Folder to a Subfolder!");
                    okay = false;
                    break;
                }
            }
            return okay;
        }
        else if(m_dndType.equals(DNDShare.DND_COPY_POLICY_FOLDER))
        {
            // Same two checks as for a folder cut, with copy wording in the dialogs.
            for(int i=0;i < m_list.size();i++)
            {
                GroupTreeObject sourceGTO = m_list.get(i);
                // folder name already taken in target
                if(m_target_gto.getFirstChild(sourceGTO.getName()) != null)
                {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(),"  Copy Folder","Path Conflict! Folder does already exist!");
                    okay = false;
                    break;
                }
                if(isSameOrBelow(m_target_gto.getPath(),sourceGTO.getPath()))
                {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(),"  Copy Folder","Path Conflict! Cannot copy Folder to a Subfolder!");
                    okay = false;
                    break;
                }
            }
            return okay;
        }
        else
        {
            return okay;
        }
    }
    
    /** 
     * recursive duplication of a policy tree folder with copy / paste
     * 
     * @return int
     */
    public int duplicateFolder(GroupTreeObject folderGTO,GroupTreeObject targetGTO,UpdateServer usrv,ServerClientBatch scBatch,String topSourcePath,String topTargetPath,ProgressDialog pd,int pdNumber)
    {
        // Null nodes and policy leaves end the recursion without a step; the counter is passed by
        // value, so each call returns it for the caller to carry on.
        if(folderGTO == null ||
           folderGTO instanceof GroupTreeObjectLast ||
           targetGTO == null)
        {
            return pdNumber;
        }
        
        GroupTreeObject newGTO     = null;
        // One step per folder, counted before the server request, so a folder that fails to be
        // created still advances the bar.
        pd.setProgress("   Create Folder "+folderGTO.getName(),++pdNumber);
        
        newGTO = createFolder(folderGTO.getName(),targetGTO,usrv,scBatch);
        
        // If the folder could not be created, its whole subtree is skipped.
        if(newGTO != null)
        {
            // Only direct elements are walked here; deeper folders are handled by the recursive
            // call with the new folder as target.
            List<GroupTreeObject> list = folderGTO.getElements();
            // copy policies
            for(Iterator<GroupTreeObject> it= list.iterator();it.hasNext();)
            {
                GroupTreeObjectLast gtol = null;
                GroupTreeObject sg = it.next();

                if(sg instanceof GroupTreeObjectLast)
                {
                    gtol = (GroupTreeObjectLast)sg;

                    // Swaps the source prefix for the target path, e.g. topSourcePath "/p/a",
                    // topTargetPath "/p/b" and a policy under "/p/a/x/y" give "/p/b/x/y"; this
                    // works because createFolder names each copy after its source folder.
                    String newParentPath = topTargetPath + gtol.getParentPath().substring(topSourcePath.length());
                    
                    pd.setProgress("   Duplicate Policy "+gtol.getName(),++pdNumber);
                    
                    // The result is not checked, so a policy that cannot be duplicated is skipped
                    // apart from the logging inside duplicatePolicy.
                    duplicatePolicy(gtol,newParentPath);
                }
                else
                {
                    // recursive call
                    pdNumber=duplicateFolder(sg,newGTO,usrv,scBatch,topSourcePath,topTargetPath,pd,pdNumber);
                }
            }
        }
        
        return pdNumber;
    }

    /**
     * Asks the server to add a folder called name under target and, on success, mirrors it with a
     * new folder node. The result is looked up by name afterwards, so it is null on failure unless
     * target already had a child of that name.
     */
    private GroupTreeObject createFolder(String name, GroupTreeObject target, UpdateServer usrv, ServerClientBatch scBatch)
    {
        boolean isSuccess   = usrv.syncWithServer(scBatch,target.getPath(),name,CMDS.ACTION_ADD,target.getType());

        if(isSuccess)
        {
            target.addElement(new GroupTreeObject(new TreeObject(name,BMUI.type_folder,null)));
        }
        else
        {
            RTLogger.print(5,m_dndType + ": error copying folder " + name + " inside the policy tree");
            MessageDialog.openError(m_tv.getControl().getShell(),"Error","Cannot copy Folder " + name);
        }
        
        return target.getFirstChild(name);
    }
    
    /**
     * Builds an unsubmitted copy of a monitor or message policy from gtol's repository file and
     * attaches it under the folder at newParentPath. Returns null when read access is denied or
     * the type is neither kind; when no folder exists at newParentPath, the copy is still returned
     * but not attached.
     */
    private GroupTreeObjectUnsubmitted duplicatePolicy(GroupTreeObjectLast gtol,String newParentPath)
    {
        GroupTreeObjectUnsubmitted m_gtolU = null;

        boolean isReadPermitted = PolicyManager.getInstance().isPermittedPolicyRead(gtol);
        
        if(!isReadPermitted)
        {
            RTLogger.print(5,"Not enough rights to duplicate Policy "+gtol.getName());
            return null;
        }
        
        RTLogger.print(5,"Duplicate Policy "+gtol.getName());
                     
        String type = gtol.getTreeObject().getType();
        
        // instantiate policy from its file
        if(type.equals(BMUI.type_mon))
        {
            File fileP = Repository.getInstance().fetchFile(gtol.getName(),type);
            Policy p = m_polManager.getMonitorPolicy(fileP);
            // The copy is made from the policy parsed from the repository file, not from the tree
            // node.
            Policy pCopy = Policy.getCopy(p);
            
            m_gtolU = new GroupTreeObjectUnsubmitted(new TreeObject(pCopy.getName(),BMUI.type_mon,pCopy),null,"IMAGE_MON");
            
            // The parent is found by path in the manager's policy tree, which lets duplicateFolder
            // pass computed paths for folders it has just created.
            GroupTreeObject newParent = m_polManager.getPolicyTree().searchPath(newParentPath,BMUI.type_folder);
            
            if(newParent != null)
            {
                newParent.addElement(m_gtolU);
                
                // The new node is shown in a new policy tab and registered with the policy manager
                // under newParentPath.
                PolicyView.showNewPolicyTab(pCopy,m_tv,m_gtolU,true);
                
                m_polManager.addUnsubmitted(m_gtolU,newParentPath);
            }
        }
        else if(type.equals(BMUI.type_msg))
        {
            // Same steps as for a monitor policy, using the message policy parser and the message
            // image key.
            File fileP = Repository.getInstance().fetchFile(gtol.getName(),type);
                
            MsgPolicy mp = m_polManager.getMessagePolicy(fileP);
            
            MsgPolicy mpCopy = MsgPolicy.getCopy(mp);
            
            m_gtolU = new GroupTreeObjectUnsubmitted(new TreeObject(mpCopy.getName(),BMUI.type_msg,mpCopy),null,"IMAGE_MSG");
            
            GroupTreeObject newParent = m_polManager.getPolicyTree().searchPath(newParentPath,BMUI.type_folder);
            
            if(newParent != null)
            {
                newParent.addElement(m_gtolU);
                
                PolicyView.showNewPolicyTab(mpCopy,m_tv,m_gtolU,true);
                m_polManager.addUnsubmitted(m_gtolU,newParentPath);
            }
        }
        
        return m_gtolU;
    }

    /**
     * true if path equals base or lies below it in the tree
     */
    private boolean isSameOrBelow(String path, String base)
    {
        // The appended slash keeps names with a shared prefix apart: "/a/bc" is not below "/a/b",
        // while "/a/b/c" is.
        return path.equals(base) || path.startsWith(base + "/");
    }

    /**
     * Captures the expanded nodes before the refresh and re-expands them afterwards, so a paste
     * does not collapse branches that were open.
     */
    private void refreshTree(TreeViewer tv)
    {
        // remember expanded elements
        Object[] expanded = tv.getExpandedElements();            
        
        // full refresh of the tree
        tv.refresh();

        // re-expand preserved sub-elements
        for(int index=0;index < expanded.length;index++)
        {
            tv.setExpandedState(expanded[index],true);                
        }
    }
}

/*
 * Deletes whole software packages chosen in the binaries tree. With owner rights on binaries, the
 * constructor keeps the selected group nodes of the assignment-binary type. run confirms the list,
 * deletes each package folder on the server and closes editors open on its files, then refreshes
 * the tree and assignments. Packages whose server deletion fails drop out of m_elements, so the
 * closing undeployment step offers only those actually removed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.TriggerDeploymentDialog;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class DeleteBinaryAction extends Action {

	private BinariesListView m_binListView = null;
	private TreeViewer m_treeViewer = null;
	/**
	 * Packages to delete; deleteBinary removes entries whose server call failed, so after run it
	 * holds only the deleted ones.
	 */
	private ArrayList<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();
	
	public DeleteBinaryAction(BinariesListView binListView, TreeViewer treeViewer )
	{
		super("deletebinary");
		
		setText("Delete Package");
		setId("deletebinary");
		
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		
		m_binListView = binListView;
		m_treeViewer = treeViewer;
		
		if( Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER )
		{
			setEnabled(false);
			return;
		}
		
		GroupTreeObject gto = null;
		StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
		
		if (! sel.isEmpty() ) {
			// multi select
			Object selected = null; 
			for ( @SuppressWarnings("unchecked")
			Iterator<Object> it = sel.iterator(); it.hasNext();)
			{
				selected = it.next();
				// Leaves are files inside a package, so only group nodes are considered, and of
				// those only the ones typed as assignment binaries.
				if ( selected instanceof GroupTreeObject == false || selected instanceof GroupTreeObjectLast )
				{ continue; }

				gto = (GroupTreeObject)selected;
				if( gto.getType().equals(BMUI.type_assignment_bin)) {
					m_elements.add(gto);
				}
			}  // end for
		}
		
		if( m_elements.size() == 0 )
			setEnabled(false);
		else if( m_elements.size() > 1 )
			setText("Delete Packages");
		
	}
	
	@Override
	public void run() {
		
		String header ="";
		String footer ="";
		String title  ="";
		String noElementsText = "No Packages to delete!";
		
		if( m_elements.size() == 1 )
		{
			title = "   Delete Package";
			header = "Do you want to delete the following Packages:";
			footer = "1 Package to delete!";
			
		} else if( m_elements.size() > 1 )
		{
			title = "   Delete Packages";
			header = "Do you want to delete the following Packages:";
			footer = m_elements.size()+" Packages to delete!";
		}
		
		ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(),
								title, 
								header,
								footer, 
								true, 
								"Delete",
								m_elements,
								noElementsText);
		
		md.setBlockOnOpen(true);
		md.open();
		
		if (md.getReturnCode() == Window.OK) {
			
			RTLogger.print(5, "Delete "+m_elements.size()+" Packages ...");

			// Iterates over a copy because deleteBinary may remove the current element from
			// m_elements, which would break iteration over the list itself.
			for (GroupTreeObject element : new ArrayList<GroupTreeObject>(m_elements)) {
				deleteBinary( element );
			}

			m_treeViewer.refresh();
			// Assignments are fetched again before the undeployment step reads m_elements.
			Repository.getInstance().fetchAssignments(true);
			triggerUndeployment();

		} else {
			return;
		}
	
	}
	
	/**
	 * Starts the folder deletion and reads its result right after start(); on failure the package
	 * leaves m_elements and no editors are touched.
	 */
	public void deleteBinary( GroupTreeObject binaryGTO ) {
		
		// delete package folder on server
		ServerClient sc = ServerClient.deleteFolder(
				"./srv/packages/"+binaryGTO.getName()
				);
		sc.start();
		
		if( !sc.isSuccess() ) {
			m_elements.remove(binaryGTO);
			return;
		}
		
		// Example: package "app" gives "/srv/packages/app/", and any editor whose input name
		// contains that text is closed without saving; the trailing slash stops a package named
		// "app2" from matching.
		String filePath = "/srv/packages/"+binaryGTO.getName()+'/';
		
		// close editors of files in the deleted package
		IWorkbenchPage page = m_binListView.getViewSite().getWorkbenchWindow().getActivePage();
		IEditorReference[] editorRefs = page.getEditorReferences();
		
		for (int i = 0; i < editorRefs.length; i++) {
			IEditorReference editorRef = editorRefs[i];
			try {
				IEditorInput input = editorRef.getEditorInput();
				String name = input.getName();
				
				if( name.contains( filePath) )
					page.closeEditor( editorRef.getEditor(false), false);
				
			} catch (PartInitException e) {}
		}
	}
	
	public void triggerUndeployment() {
		
		if( m_elements.size() > 0 ) {
			
			List<String> deletedBinaries = new LinkedList<String>();
			
			for (Iterator<GroupTreeObject> it = m_elements.iterator(); it.hasNext();)
			{
				GroupTreeObject gto = it.next();
				StringBuffer sb = new StringBuffer();
				sb.append(gto.getName()).append('\u25ba');
				sb.append(gto.getType());
				deletedBinaries.add(sb.toString());
			}
			
			TriggerDeploymentDialog upd = new
				TriggerDeploymentDialog(Display.getCurrent().getActiveShell(), "  Undeploy Deleted Packages");
			upd.setBlockOnOpen(true);
			upd.open();
			
			// OK schedules the filtered delayed-deployment trigger as a job; any other answer
			// switches to the assignments summary view instead.
			if( upd.getReturnCode() == Window.OK ) {
				ServerClient sc = null;
				
				if( RTLogger.getCurrentLevel() >= 5 )
					RTLogger.print(5, "trigger deployments for " + deletedBinaries.size() + " binaries");
				
				sc = ServerClient.triggerDelayedDeploymentsFiltered( deletedBinaries.toArray(new String[0]) );
				Repository.getJobManager().schedule(sc);
			} else {
				// go to Assignment Summary
				Activator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().
						activate(AssignmentsSummaryView.getInstance());
			}
		}
		
	}
}

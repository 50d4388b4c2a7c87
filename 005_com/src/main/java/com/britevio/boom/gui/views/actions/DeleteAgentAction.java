/*
 * Builds a context-menu action that deletes monitored agents. A constructor reads the current tree
 * or table selection, keeps only agents that pass isSelectable (and, for the table, the
 * modify-permission check), and sets the label and enabled state from the count. run later asks
 * for confirmation in a list dialog and closes the matching agent tabs. It then schedules one
 * server job carrying all agent IDs, whose post-process step reports a failure back on the UI
 * thread.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScJobDeleteAgents;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteAgentAction extends Action {

	/**
	 * Tab to dispose for each deleted agent; when null, run instead searches the agent card view's
	 * folder for tabs showing the deleted cards.
	 */
	private AgentTab m_agentTab = null;
	private TreeViewer	m_tv 	= null;
	
	/**
	 * Agents chosen when the action was built; stays null when a constructor returns early, which
	 * run treats as nothing to delete.
	 */
	private ArrayList<AbstractAgentCard> m_selectedAgents = null;
	/**
	 * Tree leaves matching the collected agents, refilled on every collectSelectedAgent call.
	 */
	private ArrayList<GroupTreeObjectLast> m_selected_gtol = null;
	private String m_agents = "";
	/**
	 * Upper bound for a tree selection: more agents than this disables the action; the table
	 * constructor does not apply it.
	 */
	private static int MAX = 1000;
	
	/**
	 * Permission is checked only for the passed card ac, not for each agent gathered from the tree
	 * selection; a null viewer, a null card or a missing modify right disables the action.
	 */
	public DeleteAgentAction( TreeViewer viewer, AgentCard ac, AgentTab aTab ) {
		super("DeleteAgent");

		this.setText("Delete Agent");
		this.setId("DeleteAgent");

		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();

		this.setImageDescriptor( sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		this.setDisabledImageDescriptor( sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

		m_tv = viewer;
		m_agentTab = aTab;

		if( m_tv == null || ac == null || Repository.getInstance().isPermittedAgentModify(ac) == false )
		{
			this.setEnabled(false);
			return;
		}
		
		m_selectedAgents = new ArrayList<AbstractAgentCard>();
		
		if( m_tv == null && ac != null )
		{
			if( isSelectable( ac ) )
				m_selectedAgents.add(ac);
		} else if( m_tv != null ) {
			// With a viewer, the selection rather than ac decides what gets deleted; ac only gates
			// the permission check above.
			m_selectedAgents = collectSelectedAgent();
		}
		
		if( m_selectedAgents.size() > 1 )
			this.setText("Delete Agents");
		
		// Example: a selected group holding 1,200 selectable agents yields 1,200 entries here, so
		// the action is shown but disabled.
		if( m_selectedAgents.size() == 0 || m_selectedAgents.size() > MAX )
			this.setEnabled(false);
		
	}
	
	public DeleteAgentAction( TableViewer viewer ) {
		super("DeleteAgent");

		this.setText("Delete Agent");
		this.setId("DeleteAgent");

		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();

		this.setImageDescriptor( sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		this.setDisabledImageDescriptor( sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

		if( viewer == null )
		{
			this.setEnabled(false);
			return;
		}
		
		StructuredSelection ssel = (StructuredSelection) viewer.getSelection();
		m_selectedAgents = new ArrayList<AbstractAgentCard>(ssel.size());
		
		if (! ssel.isEmpty() ) {
			// multi select
			Object o = null;
			for (@SuppressWarnings("unchecked")
			Iterator<Object> it = ssel.iterator(); it.hasNext();) {
				o = it.next();

				// Only AgentCard rows count; other row types are skipped, and each kept card must
				// be selectable and modifiable on its own.
				if (o instanceof AgentCard) {
					AgentCard ac = (AgentCard) o;
					if( isSelectable( ac ) && Repository.getInstance().isPermittedAgentModify(ac) )
						m_selectedAgents.add(ac);
				}
			}  // end for
		}
		
		if( m_selectedAgents.size() > 1 )
			this.setText("Delete Agents");
		
		if( m_selectedAgents.size() == 0 )
			this.setEnabled(false);

	}

	@Override
	public void run() {

		if (m_selectedAgents == null) { // nothing to do
			return;
		}

		String header      ="";
		String footer      ="";
		String title       = "";
		String noElementText="No Agents to delete";
		
		if( m_selectedAgents.size() == 1 )
		{
			title = "   Delete Agent";
			header = "Do you want to delete the following Agent:";
			footer = "1 Agent to delete!";
			
		} else if( m_selectedAgents.size() > 1 )
		{
			title = "   Delete Agents";
			header = "Do you want to delete the following Agents:";
			footer = m_selectedAgents.size()+" Agents to delete!";
		}
		
		// The dialog gets a fresh child shell of the active one, which is disposed as soon as the
		// blocking open returns.
		Shell parentShell = new Shell( Display.getCurrent().getActiveShell() );
		ShowMessageDialog md = new ShowMessageDialog(parentShell,
								title, 
								header,
								footer, 
								true, 
								"Delete",
								m_selectedAgents,
								noElementText,
								ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
		
		md.setBlockOnOpen(true);
		md.open();
		parentShell.dispose();
		
		if (md.getReturnCode() == Window.OK) {
			// IDs is filled in selection order; the cast to AgentCard holds because both
			// constructors add only AgentCard instances.
			final String[] IDs = new String[m_selectedAgents.size()];
			
			for (int i = 0; i < m_selectedAgents.size(); i++) {
				AgentCard ac = (AgentCard) m_selectedAgents.get(i);
				IDs[i] = ac.getAgentID();
				RTLogger.print(5, "delete " + ac.getAgentID());

				// Tabs are closed locally before the server job runs, so they stay closed even if
				// the deletion later fails.
				if (m_agentTab == null) {
					CTabItem items[] = AgentCardView.getInstance().getFolder().getItems();

					for (int count = 0; count < items.length; count++) {
						if (items[count] instanceof AgentTab) {
							AgentTab aTab = (AgentTab) items[count];
							if( ((AgentCard)aTab.getData()).equals(ac) )
								aTab.dispose();
						}
					}
				} else {
					m_agentTab.dispose();
				}
			}
			
			ScJobDeleteAgents job = new ScJobDeleteAgents(Repository.getInstance(), IDs);
			// The callback receives the finished ServerClient; on failure it moves to the UI
			// thread through a UIJob, since the error box is a widget, and shows the result object
			// as text.
			job.addCmdPostProcess(new ICmdPostProcess() {
				@Override
				public void postProcess(ServerClient sc) {
					if ( sc.isSuccess() == false ) {
						UIJob uj = new UIJob("Error deleting Agents"){
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								new ShowMessageBox("Error", sc.getResultObject() + "", 1);
								return null;
							}
						};
						Repository.getUIJobManager().schedule(uj);
					}
				}
			});
			Repository.getJobManager().schedule(job);
		}
	}

	/**
	 * Turns the tree selection into agents in two passes. Leaves give their own card, looked up by
	 * linked path in the Repository when the tree object holds none, and their parent group is
	 * noted. Then each selected group not noted as a parent contributes all leaves from
	 * collectElements. Example: selecting group G plus its leaf A yields only A, while selecting G
	 * alone yields every selectable agent under G.
	 */
	public ArrayList<AbstractAgentCard> collectSelectedAgent() {
		ArrayList<AbstractAgentCard> selectedAgents = new ArrayList<AbstractAgentCard>();
		ArrayList<GroupTreeObject> parentList = new ArrayList<GroupTreeObject>();
		ArrayList<GroupTreeObject> selectedGTOs = new ArrayList<GroupTreeObject>();
		m_selected_gtol = new ArrayList<GroupTreeObjectLast>();
		
		StructuredSelection sel = (StructuredSelection) m_tv.getSelection();
		
		for (@SuppressWarnings("unchecked")
		Iterator<Object> it = sel.iterator(); it.hasNext();) {
			Object o = it.next();
			if( o instanceof GroupTreeObjectLast ) {
				GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;
				AgentCard ac = (AgentCard) gtoLast.getTreeObject().getObject();
				if ( ac == null)
				{
					ac = Repository.getInstance().getAgentCard(gtoLast.getLinkedPath());
				}
				
				if ((ac != null) && (isSelectable(ac))) {
					selectedAgents.add(ac);
					m_selected_gtol.add(gtoLast);
					
					// m_agents gains one "label (IP)" line per chosen leaf, with the label left
					// out when it is empty.
					if( ac.getLabel() != null && ac.getLabel().length() > 0)
						m_agents += ac.getLabel()+" ";
					m_agents += "(" + ac.getAgentIP() + ")" + "\n";
					
					if( parentList.contains( gtoLast.getParent()) == false )
					{
						parentList.add( gtoLast.getParent() );
					}
				}
			} else if( o instanceof GroupTreeObject ) {
				selectedGTOs.add( (GroupTreeObject)o );
			}
		}
		
		for( int i = 0; i< selectedGTOs.size(); i++ )
		{
			GroupTreeObject gto = selectedGTOs.get(i);
			// group without individually selected agents => take all of its agents
			if( parentList.contains(gto) == false )
			{
				List list = GroupTreeObject.collectElements( gto );
				
				for( int j=0; j< list.size(); j++ )
				{
					// Leaves of an expanded group must carry their card directly; a leaf without
					// one is skipped, with no Repository fallback as in the first pass.
					AgentCard ac = (AgentCard) ((GroupTreeObjectLast) list.get(j)).getTreeObject().getObject();
					if( ac == null || isSelectable( ac ) == false )
						continue;
					selectedAgents.add( ac );
					m_selected_gtol.add( (GroupTreeObjectLast) list.get(j) );
				}
			}
		}
		
		return selectedAgents;
	}
	
	/**
	 * True for every approved card and for unapproved cards marked external; only an unapproved
	 * internal card is rejected. Example: approved=false, external=true gives true;
	 * approved=false, external=false gives false.
	 */
	private boolean isSelectable( AgentCard ac ) {
		if( ( ac.isApproved() == false ) && ( ac.isExternal() == true ) ||
				ac.isApproved() == true )
			return true;
		
		return false;
	}


}

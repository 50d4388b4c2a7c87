/*
 * Eclipse view that draws services, their event filter groups and agents as a graph inside a tab
 * folder. createPartControl checks the user's rights first. Without enough rights it shows a
 * message and closes itself. Otherwise it sets the singleton, loads the cube, builds the tabs and
 * registers with the service provider for refreshes. createCube fills a GCube with nodes and
 * edges, and refresh either builds the selected tab's graph outright or rebuilds the cube in a
 * background Job. In the background case the result is merged on the UI thread.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.ServiceDashBoardProvider;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.shared.UserRight;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.zest.layouts.LayoutAlgorithm;

public class NodeGroupsView extends ViewPart implements IRefreshable, SelectionListener
{
	
	/**
	 * Node types
	 */
	public static final String  type_root       = "root";
	/**
	 * Type tags given to service and filter group nodes in createCube.
	 */
	public static final String  type_service       = "service";
	public static final String  type_efg       = "efg";
	
	
	/**
	 * Rights key passed to Repository.getRights, both for opening the view and for adding the
	 * editor tab.
	 */
	public static final int   VIEW_ID          = 1010;
	
	public static final String ID = "com.britevio.boom.gui.graph.nodegroupsview";

	/**
	 * singleton management
	 */
	static public NodeGroupsView          m_instance     = null;

	/**
	 * Returns instance of this singleton class
	 */
	static public NodeGroupsView getInstance()
	{
		// Null until createPartControl passes the rights check.
		return m_instance;
	}
	
	
	/**
	 * Holds the map ServiceTab and, for rights above GUEST, a ServiceEditorTab; refresh and
	 * widgetSelected act on its current selection.
	 */
	private CTabFolder                  m_folder         = null;
		
	/**
	 * Set in createPartControl before createMapSection runs, because createCube calls initCube on
	 * it.
	 */
	private ServiceDashBoardProvider      m_serviceProvider    = null;

	@Override
	public void createPartControl(Composite parent)
	{
		
		// Rights below GUEST get a message and a Close button, and the method returns before any
		// state is set.
		if(Repository.getInstance().getRights(VIEW_ID)<UserRight.GUEST) {
			//not sufficient rights to see this page
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);

			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(SelectionEvent arg0)
				{}

				public void widgetSelected(SelectionEvent arg0)
				{
					getSite().getPage().hideView(getSite().getPage().findView(NodeGroupsView.ID));
				}
			});
			
			//close the view from the UI thread
			UIJob uiJob = new UIJob("Close View"+ID)
			{
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					NodeGroupsView.this.getSite().getPage().hideView(NodeGroupsView.this.getSite().getPage().findView(NodeGroupsView.ID));					
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			
			return;
		}
		
		
		m_instance = this;
		
		m_serviceProvider = Repository.getInstance().getServiceDashBoardProvider();
		
		// Loading comes before createMapSection, which builds the first cube and refreshes
		// straight away.
		m_serviceProvider.loadCubeFromServer();
		
		
		createMapSection(parent);
		setTitleImage(BMUI.IMAGE_NG);
		// Registering last means provider refreshes arrive only once m_folder exists, which
		// refresh dereferences.
		m_serviceProvider.addRefreshable(this);
	}

	/**
	 * Creates the tab folder holding the service map tabs
	 * 
	 * @param parent parent
	 */
	public void createMapSection(Composite parent)
	{
		try
		{

			m_folder = new CTabFolder(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			m_folder.setSimple(true);

			m_folder.setBorderVisible(false);
			m_folder.setBackground(BMUI.color_unknown);

			m_folder.addSelectionListener(this);
			
			// The map tab gets a filled cube; the editor tab is added only for rights strictly
			// above GUEST, so a GUEST sees the map alone.
			GCube cube = createCube(new GCube(false));
			
			
			CTabItem tab = new ServiceTab(m_folder, SWT.NONE, cube);
			
			if(Repository.getInstance().getRights(VIEW_ID)>UserRight.GUEST) {
				ServiceEditorTab tabEdit = new ServiceEditorTab(m_folder, SWT.NONE, null);			
				tabEdit.setParentTreeView(this);
			}
			
			// The map tab is selected before refresh, since refresh works on the selection and
			// returns early for an editor tab.
			m_folder.setSelection(tab); 
			
			
			refresh();
		}
		catch (Throwable th)
		{
			// Any failure, checked or not, is rethrown unchecked.
			throw new RuntimeException(th);
		}
	}
	
	/**
	 * Refills the cube of each plain ServiceTab in place, skipping editor tabs; the graphs
	 * themselves are not rebuilt here.
	 */
	public void recreateCubeForAll()
	{
		CTabItem[] carr = m_folder.getItems();
		for(int i=0; i<carr.length; i++) {
			CTabItem ci = carr[i];
			if(ci instanceof ServiceTab && !(ci instanceof ServiceEditorTab)) {
				ServiceTab st = (ServiceTab)ci;
				createCube(st.getCube());
			}
		}
	}

	/**
	 * Does nothing when the folder is disposed or an editor tab is selected. Otherwise it builds
	 * the cube and graph outright when the tab has no graph or no nodes, and starts a background
	 * update when it does.
	 */
	@Override
	public void refresh()
	{
		if(m_folder.isDisposed()) return;
		
		ServiceTab tab = (ServiceTab)m_folder.getSelection();
		
		if(tab instanceof ServiceEditorTab) return;
		
		Collection<AgentCard> agentTree = Repository.getInstance().getAgentCards();
		// With no agent cards yet, the same refresh is queued again, so it repeats until cards
		// appear or the folder is disposed.
		if(agentTree.size()==0) {
			//no agent cards yet, try again later in the UI thread
			
			UIJob uijob = new UIJob(Display.getDefault(), "createST")
			{
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
			        NodeGroupsView.this.refresh();
			        
			        return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uijob);
			
			return;
		}
		
		if(tab.getGraph()==null || tab.getGraph().getNodes().size()==0) {
			createCube(tab.getCube());			
			tab.createGraph();
		} else {
			// Otherwise a fresh cube is built in the background and, on the UI thread, compared only by node and
			// connection counts. Equal counts just invalidate statuses. Different counts merge the
			// new cube and rebuild the graph on the UI thread.
			Job job = new Job("GCube update")
			{
				protected IStatus run(IProgressMonitor monitor)
				{
					// nc is final so the nested UI jobs can read it, and the tab's own cube is
					// left untouched until the merge job runs.
					final GCube nc = new GCube(false);
					createCube(nc);
					UIJob cubeJob = new UIJob(Display.getDefault(), "mergeCube")
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
					// Example: old and new cubes both with 10 nodes and 12 connections lead only
					// to invalidateStatuses, even if a node's identity changed.
					if(tab.getCube().getConnections().size()==nc.getConnections().size() && tab.getCube().getNodes().size()==nc.getNodes().size()) {
						//same number of connections and nodes
						tab.getCube().invalidateStatuses();
					} else {
						tab.getCube().updateFrom(nc);
						UIJob uijob = new UIJob(Display.getDefault(), "mergeGraph")
						{
							public IStatus runInUIThread(IProgressMonitor monitor)
							{
								//change layout				 
								tab.getGraph().setVisible(false);

								// The graph stays hidden from clean until initGraph has refilled
								// it, with a fresh BTreeLayout2 built on the merged cube.
								tab.getGraph().clean();

								LayoutAlgorithm layout = new BTreeLayout2(tab.getCube());
								tab.getGraph().setLayoutAlgorithm(layout, true);
								GraphUtils.initGraph(tab.getGraph(), tab.getCube());
								
								tab.getGraph().setVisible(true);
								
								return Status.OK_STATUS;
							}
						};
						Repository.getUIJobManager().schedule(uijob);
						
					}
							return Status.OK_STATUS;
						}
					};
					Repository.getUIJobManager().schedule(cubeJob);
					return Status.OK_STATUS;
				}
			};
			job.schedule();			
		}
		tab.getGraph().setVisible(false);
		tab.getGraph().setVisible(true);
	}
	
	
	/**
	 * Refills the given cube, or a new one when null, and returns it. initCube runs right after
	 * clear, and getRealSlices is read after it, so services sit on the first row past the
	 * provider's slices and filter groups on the row after. Example: 3 real slices put services on
	 * y 3 and filter groups on y 4.
	 */
	private GCube createCube(GCube cube) {
		
		if(cube==null) cube = new GCube(false);
					
		cube.clear(); 

		m_serviceProvider.initCube(cube);
		
		
		Map<String, ServiceDashBoard> services = Repository.getInstance().getServiceDashBoardProvider().getServices();
		
		Iterator<Map.Entry<String, ServiceDashBoard>> its= services.entrySet().iterator();
		int x = -1;
		// efgIndex keeps counting across services, so filter groups share one x sequence: services
		// with 2 and 1 groups give service x 0 and 1 and group x 0, 1 and 2.
		int efgIndex = -1;
		int y = cube.getRealSlices();
		while(its.hasNext()) {
			//level 1 
			ServiceDashBoard sdb = its.next().getValue();
			Node node = new Node(cube, sdb.getID(), ++x, y, 0, sdb.getName(), type_service);
			node.setObject(sdb);
			cube.addNode(node);
			
			Map<String, EventFilterGroup> filterGroups = sdb.getFilters();
			Iterator<String> filterIt = filterGroups.keySet().iterator();
			while(filterIt.hasNext()) {
				String filterName = filterIt.next();
				EventFilterGroup efg = filterGroups.get(filterName);
				
				// The ID joins service and group names, so groups of the same name under different
				// services stay separate nodes.
				Node efgNode = new Node(cube, "Service:"+sdb.getName()+":EFG:"+efg.getName(), ++efgIndex, y+1, 0, efg.getName(), type_efg);
				efgNode.setObject(efg);
				cube.addNode(efgNode);
				
				node.addTargetYplus(cube, efgNode.getID(), "contains");
				
				//agents related to filter 
				Iterator<String> agentIT = efg.getImpactedAgents().iterator();
				while(agentIT.hasNext()) {
					String agentID = agentIT.next();
					// Edges name agents by ID before the agent nodes below exist; those nodes use
					// getAgentID as their ID.
					efgNode.addTargetYplus(cube, agentID, "related");
				}
				
			}
			
		}
		
		Iterator<AgentCard> it = Repository.getInstance().getAgentCards().iterator();
		while(it.hasNext()) {
			AgentCard ac = it.next();
			// Every agent node gets x -1 on row 0, unlike services and groups, whose rows come
			// from the slice count.
			Node acnode = new Node(cube, ac.getAgentID(), -1, 0, 0, ac.toString(), BMUI.type_agt);
			acnode.setObject(ac);
			cube.addNode(acnode);				
		}
				
		return cube;
	}
	

	@Override
	public void setFocus()
	{
		 
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		
	}

	/**
	 * Only tab changes in the folder act. The editor check comes first because a ServiceEditorTab
	 * is also a ServiceTab, and an editor tab is only laid out again, while the map tab gets a
	 * full refresh.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		Object o = e.getSource();
		if(o instanceof CTabFolder) {
			//selection changed
			
			CTabItem ci = m_folder.getSelection();
			if(ci instanceof ServiceEditorTab) {
				ServiceEditorTab set = (ServiceEditorTab)ci;
				set.m_graph.applyLayout();
			} else if(ci instanceof ServiceTab) {
				refresh();
			}
		}
		
	}

}

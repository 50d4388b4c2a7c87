/*
 * Builds "Show Indications" actions from a server name, a node-group selection, a tree selection
 * of agents, one agent or a list of agents, and opens filtered indication tabs in MessagesView.
 * Each constructor fills one source and disables the action when that source yields nothing
 * usable. run checks the sources in order (server name, then agent cards, then node group paths)
 * and uses the first one that is set.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Show indications action
 */
public class OpenMessageBrowserAction extends Action {

	private List<AgentCard> m_acList = new ArrayList<AgentCard>();
	private List<String> m_nodeGroupPathes = null;
	private String m_slaveServerName = null;

	/**
	 * Upper bound on selection size for the tree-selection and list constructors; the node-group
	 * constructor has no such limit.
	 */
	private static int MAX = 10;
	
	public static String NODE_GROUPS = "NODE_GROUPS";
	
	protected boolean m_includeSubGroups = false;
	protected boolean m_nodeGroupExtendedFilter = false;
	protected boolean m_showMessagesForAgentAndHost = false;
	
	/**
	 * Constructor for a selected server
	 * @param slaveServerName
	 */
	public OpenMessageBrowserAction(String slaveServerName) {
		super();
		m_slaveServerName = slaveServerName;
		this.setText("Show Indications ");
		this.setToolTipText("Show Indications from the selected Server");
		this.setId( "openIndicationBrowserForSlave" );
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
		if ( m_slaveServerName == null ) {
			this.setEnabled(false);
		} 
	}
	

	/**
	 * Constructor for node group or node group tree
	 * @param ssel
	 * @param type - group type captioned, node group or '[Hosts]'
	 * @param includeSubGroups 
	 */
	public OpenMessageBrowserAction(StructuredSelection ssel, String type, boolean includeSubGroups) {
		super("openIndicationBrowser");

		// Only this exact type string turns on host matching. "Node group" keeps plain ID
		// matching, and any other type disables the action below.
		m_nodeGroupExtendedFilter =  "Node group [Hosts]".equals(type);
		
		if ( includeSubGroups ) {
			if ( m_nodeGroupExtendedFilter ) {
				this.setText("Show Indications [Hosts] (Recursive)");
				this.setToolTipText("Matches on IDs, Hostnames or IPs of linked agents");
			} else {
				this.setText("Show Indications (Recursive)");
				this.setToolTipText("Matches on agent IDs");
			}
		} else if ( m_nodeGroupExtendedFilter ) {
			this.setText("Show Indications [Hosts]");
			this.setToolTipText("Matches on IDs, Hostnames or IPs of linked agents");
		} else {
			this.setText("Show Indications");
			this.setToolTipText("Matches on agent IDs");
		}
		this.setId("openIndicationBrowser");
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

		// A null or empty selection, or a missing type, disables the action before any path is
		// collected.
		if (ssel == null || ssel.isEmpty() || type == null ) {
			this.setEnabled(false);
		} else if ( type.equals("Node group") || m_nodeGroupExtendedFilter ) {
			// Save selected Node Groups
			m_includeSubGroups = includeSubGroups;
			
			m_nodeGroupPathes = new ArrayList<String>( ssel.size() );
			for (Iterator<?> it = ssel.iterator(); it.hasNext();) {
				Object elem = (Object) it.next();

				// Only elements that are GroupTreeObject but not GroupTreeObjectLast count as node
				// groups; other elements are ignored, and each path is stored once.
				if ((elem instanceof GroupTreeObject) && !(elem instanceof GroupTreeObjectLast)) {
					GroupTreeObject nodeGTO = (GroupTreeObject) elem;
					if (nodeGTO != null) { 
						String ngPath = nodeGTO.getPath();
						if ( ! m_nodeGroupPathes.contains(ngPath) ) {
							m_nodeGroupPathes.add(ngPath);
						}
					}
				}
			}

			// A selection that holds no such group leaves the action disabled.
			if (m_nodeGroupPathes.size() == 0) {
				this.setEnabled(false);
			}
		} else {
			this.setEnabled(false);
		}
	}

	/**
	 * Constructor for the tree or agent selection 
	 * @param ssel
	 * @param showMessagesForAgentAndHost 
	 */
	public OpenMessageBrowserAction(StructuredSelection ssel, boolean showMessagesForAgentAndHost) {
		super("openIndicationBrowser");

		if ( showMessagesForAgentAndHost ) {
			this.setText("Show Indications [with Host]");
		} else {
			this.setText("Show Indications");
		}
		this.setId("openIndicationBrowser");
		this.setImageDescriptor( BMUI.IMAGE_DESC_INDICATIONS );

		// The MAX check counts every selected element, not just agents, so eleven elements disable
		// the action even if only one is an agent. An empty selection passes this check and is
		// disabled by the empty-list check below.
		if ( ssel == null || ssel.size() > MAX ) {
			this.setEnabled(false);
		} else {
			m_showMessagesForAgentAndHost = showMessagesForAgentAndHost;
			for (Iterator<?> it = ssel.iterator(); it.hasNext(); ) {
				Object o = it.next();
				
				// Agents come only from leaf elements whose tree object wraps an AgentCard.
				if ( o instanceof GroupTreeObjectLast ) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
					Object obj = gtol.getTreeObject().getObject();
					if ( obj instanceof AgentCard ) {
						m_acList.add( (AgentCard) obj );
					}
				}
			}

			if ( m_acList.size() == 0 ) {
				this.setEnabled(false);
			}
		}
	}

	public OpenMessageBrowserAction(AgentCard ac) {
		super("openIndicationBrowser");

		this.setText("Show Indications");
		this.setId("openIndicationBrowser");
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

		if ( ac == null ) {
			this.setEnabled(false);
		} else { 
			m_acList.add(ac);
		}
	}
	
	/**
	 * Constructor when receiving agent card list
	 * @param acList
	 */
	public OpenMessageBrowserAction(List<AgentCard> acList) {
		super("openIndicationBrowser");

		this.setText("Show Indications");
		this.setId("openIndicationBrowser");
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

		// A null, empty or oversized list disables the action; otherwise its cards are added to
		// this action's own list.
		if (acList == null || acList.size() == 0 || acList.size() > MAX ) {
			this.setEnabled(false);
		} else { 
			m_acList.addAll(acList);
		}
	}

	public void run() {
		// A server name takes precedence, so an action built for a server never reaches the agent
		// or group branches.
		if ( m_slaveServerName != null ) {
			MessagesView.showMessagesForSlaveServer(m_slaveServerName, "Server: "+m_slaveServerName+" ");
		} else if ( m_acList != null && m_acList.size() > 0 ) {
			// Call Indication Browser
			for ( int i=0; i<m_acList.size(); i++ ) { 
				AgentCard ac = m_acList.get(i);
				// Agent-and-host mode applies to every card. Otherwise internal agents are
				// filtered by agent, and external ones by host and IP joined with "|".
				if ( m_showMessagesForAgentAndHost ) {
					String title = ac.toString() + "[Agent+Host]";
					RTLogger.print(5,
							"Open Filtered Indication Browser for " + title + " ...");
					MessagesView.showMessagesForAgentAndHost(ac, title);					
				} else if ( ! ac.isExternal() ) { 
					String title = ac.toString() + "(ID:" + ac.getAgentID() + ")";
					RTLogger.print(5,
							"Open Filtered Indication Browser for " + title + " ...");
					MessagesView.showMessagesForAgent(ac, title);
				} else {
					String title = ac.toString() + "(ID:" + ac.getAgentID() + ")";
					RTLogger.print(5,
							"Open Filtered Indication Browser for " + title + " ...");
					MessagesView.showMessagesForHost( ac.getAgentHost() + "|" + ac.getAgentIP(), title );
				}

			}
		} else if ( m_nodeGroupPathes != null && m_nodeGroupPathes.size() > 0 ) {
			// Call Node Groups Indication Browser
			for ( int i=0; i<m_nodeGroupPathes.size(); i++ ) { 
				String ngPath = m_nodeGroupPathes.get(i);

				if ( m_includeSubGroups ) {
					// "/*" keeps the title apart from the non-recursive tab, which the open-tab check
					// matches by title.
					if ( m_nodeGroupExtendedFilter ) {
						MessagesView.showMessagesForNodeGroupExtRecursive( ngPath, "NG[Hosts]: " + ngPath.replace("/root/_Groups/", "") + "/*" );
					} else { 
						MessagesView.showMessagesForNodeGroupRecursive( ngPath, "NG: " + ngPath.replace("/root/_Groups/", "") + "/*" );
					}
				} else if ( m_nodeGroupExtendedFilter ) {
					MessagesView.showMessagesForNodeGroupExtString( ngPath, "NG[Hosts]: " + ngPath.replace("/root/_Groups/", "") );
				} else {
					MessagesView.showMessagesForNodeGroupString( ngPath, "NG: " + ngPath.replace("/root/_Groups/", "") );					
				}
			}
		}
	}
}

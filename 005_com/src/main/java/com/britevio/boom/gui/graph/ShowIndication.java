/*
 * Menu action, labelled "Show Indication(s)", that opens messages for the Node held as the data of
 * one Zest GraphNode. ServiceTab adds it to its context menu for a single selected node when the
 * user's indication right is above GUEST.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.shared.ext.IServiceStatus;
import com.britevio.shared.space.Node;

import org.eclipse.jface.action.Action;

public class ShowIndication extends Action {
	private org.eclipse.zest.core.widgets.GraphNode m_node = null;
	
	/**
	 * Shows the indications for the single node
	 */
	public ShowIndication(org.eclipse.zest.core.widgets.GraphNode node) {
		
		m_node = node;
		setText("Show Indication(s)");
		setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
	}
		
	@Override
	public void run(){
		// A GraphNode with no data does nothing. Only the first matching branch runs, checked as
		// agent type, then ServiceDashBoard object, then the "efg" type, then status availability;
		// a node matching none opens nothing.
		Node node = (Node)m_node.getData();
		if (node == null) {
			return;
		}
		
		if (node.getType().equals(BMUI.type_agt)) {
			AgentCard ac = Repository.getInstance().getAgentCard(node.getID());
			MessagesView.showMessagesForAgent(ac, ac.toString());
			
		} else if (node.getObject() instanceof ServiceDashBoard) {
			MessagesView.showMessages((ServiceDashBoard)node.getObject());
		} else if (node.getType().equals("efg")) {
			EventFilterGroup efg = (EventFilterGroup)node.getObject();
			MessagesView.showMessages(efg);
		} else if (node.isStatusAvailable()) {
			MessagesView.showMessages((IServiceStatus)node.getObject());
		}
	}

}

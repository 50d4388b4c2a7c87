/*
 * Context-menu action for a transaction node. It is built either from a given node or from the
 * first element selected in the transaction viewer. run returns unless the kept node has the
 * transaction type.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

public class EditTransactionAction extends Action {
	
	private DualBrowser m_dualBrowser = null;
	private GroupTreeObject m_selGTO = null;
	
	/**
	 * Edit the transaction of the given element of the transactionTree
	 * 
	 * @param selGTO
	 * @param dualBrowser
	 */
	public EditTransactionAction(GroupTreeObject selGTO, DualBrowser dualBrowser) {
		super("EditTransactionAction");
		setId("EditTransactionAction");
		
		this.setText("Edit Transaction");
		this.m_dualBrowser = dualBrowser;
		
		// Null and leaf (GroupTreeObjectLast) nodes leave m_selGTO null and the action disabled.
		// No type test is made in this constructor, so the transaction check happens only in run.
		if (selGTO == null || selGTO instanceof GroupTreeObjectLast)
			;
		else
			m_selGTO = selGTO;
		if (this.m_selGTO == null)
			this.setEnabled(false);
	}
	
	/**
	 * Uses the current selection of the transactions tree
	 * 
	 * @param dualBrowser
	 */
	public EditTransactionAction(DualBrowser dualBrowser) {
		super("EditTransactionAction");
		setId("EditTransactionAction");

		this.setText("Edit Transaction");
		this.m_dualBrowser = dualBrowser;
		// get selected object
		StructuredSelection ssel = (StructuredSelection)m_dualBrowser.m_treeViewer_transaction.getSelection();
		if (!ssel.isEmpty()) {
			Object o = ssel.getFirstElement();
			if( o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast) ) {
				GroupTreeObject gto = (GroupTreeObject)o;
				// Unlike the other constructor, this one also requires the transaction type before
				// keeping the node.
				if (gto.getTreeObject().getType().equals(DualBrowser.TYPE_TRANSACTION))
					m_selGTO = gto;
			}
		}
		if (this.m_selGTO == null)
			this.setEnabled(false);
	}
	
	@Override
	public void run() {
		if (m_selGTO == null || !m_selGTO.getTreeObject().getType().equals(DualBrowser.TYPE_TRANSACTION))
			return;
		
	}

	
}

/*
 * Context-menu action that detaches a transaction-type node from its parent and refreshes the
 * transaction viewer. Any other node type disables the action.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;

public class DeleteTransactionAction extends Action {
	
	private DualBrowser m_dualBrowser = null;
	private GroupTreeObject m_selGTO = null;
	
	/**
	 * Delete the selected transaction from the transactionTree
	 * 
	 * @param selGTO
	 * @param dualBrowser
	 */
	public DeleteTransactionAction(GroupTreeObject selGTO, DualBrowser dualBrowser) {
		super("DeleteTransactionAction");
		setId("DeleteTransactionAction");

		this.m_dualBrowser = dualBrowser;
		this.setText("Delete Transaction");
		if (selGTO.getTreeObject().getType().equals(DualBrowser.TYPE_TRANSACTION))
			this.m_selGTO = selGTO;
		if (this.m_selGTO == null)
			this.setEnabled(false);
	}
	
	@Override
	public void run() {
		// The type is checked again here, so calling run on an action built for another node type
		// does nothing.
		if (m_selGTO == null || !m_selGTO.getTreeObject().getType().equals(DualBrowser.TYPE_TRANSACTION))
			return;
		
		GroupTreeObject parent = m_selGTO.getParent();
		parent.removeElement(m_selGTO);
		m_dualBrowser.m_treeViewer_transaction.refresh(true);
	}

	
}

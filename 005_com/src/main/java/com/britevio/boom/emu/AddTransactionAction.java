/*
 * Builds a transaction node from the items the user has checked under a selected step in the steps
 * tree, and puts it in the transaction tree. The constructor does all the gathering: it needs a
 * plain step node as the first selected element, then wraps each checked element of that node's
 * getAllElements list in a fresh group node. run numbers the transaction one higher than the
 * current maximum, replaces any root entry with the same name, refreshes the transaction viewer
 * and records the steps viewer and the new node in DualBrowser.stepsTransactionMap under the
 * transaction name.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

public class AddTransactionAction extends Action {

	private DualBrowser m_dualBrowser = null;
	private GroupTreeObject m_selectedStepGTO = null;
	private ArrayList<GroupTreeObject> m_elements = null;

	/**
	 * Create a new transaction from checked elements from steps/forms etc. 
	 * in the steps tree
	 * 
	 * @param dualBrowser
	 */
	public AddTransactionAction(DualBrowser dualBrowser) {
		super("AddTransactionAction");
		setId("AddTransactionAction");

		this.setText("Add Transaction");
		this.m_dualBrowser = dualBrowser;
		m_elements = new ArrayList<GroupTreeObject>();
		// Without a browser there is no viewer to read, so the action stays disabled with an empty
		// element list.
		if (this.m_dualBrowser == null) {
			this.setEnabled(false);
			return;
		}

		// get selected object
		StructuredSelection ssel = (StructuredSelection)m_dualBrowser.m_treeViewer_steps.getSelection();
		if (!ssel.isEmpty()) {
			Object o = ssel.getFirstElement();
			// Leaf nodes (GroupTreeObjectLast) are excluded. Only a group node whose object is a
			// Step of type STEP counts, so selecting a form step alone leaves the action disabled.
			if( o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast) ) {
				GroupTreeObject gto = (GroupTreeObject)o;
				if (gto.getTreeObject() instanceof Step) {
					if (gto.getTreeObject().getType().equals(Step.STEP))
						m_selectedStepGTO = gto;
				}
			}
		}

		// selected transaction name is the selected step
		if (m_selectedStepGTO == null) {
			this.setEnabled(false);
			return;
		}

		// add the checked nodes to the transaction 
		List allElements = m_selectedStepGTO.getAllElements();
		for (int i=0; i<allElements.size(); i++) {
			GroupTreeObject gtobj = (GroupTreeObject)allElements.get(i);
			// The selected step itself is skipped, because its own element list can contain it.
			if (gtobj.equals(m_selectedStepGTO))
				continue;
			
			if (m_dualBrowser.m_treeViewer_steps.getChecked(gtobj)) {
				// Only the step, form, link and image types are collected. Checked nodes of any
				// other type are dropped without notice. Each collected object goes into a new
				// GroupTreeObject rather than reusing the node from the steps tree.
				String objType = gtobj.getTreeObject().getType();
				if (objType.equals(Step.STEP)) {
					Step step = (Step)gtobj.getTreeObject();
					GroupTreeObject newStepGTO = new GroupTreeObject(step);
					m_elements.add(newStepGTO);
				} else if (objType.equals(Step.FORM)) {
					Step step = (Step)gtobj.getTreeObject();
					GroupTreeObject newStepGTO = new GroupTreeObject(step);
					m_elements.add(newStepGTO);
				} else if (objType.equals(Link.TYPE_LINK)) {
					Link link = (Link)gtobj.getTreeObject();
					GroupTreeObject newStepGTO = new GroupTreeObject(link);
					m_elements.add(newStepGTO);
				} else if (objType.equals(Image.TYPE_IMAGE)) {
					Image image = (Image)gtobj.getTreeObject();
					GroupTreeObject newStepGTO = new GroupTreeObject(image);
					m_elements.add(newStepGTO);
				}
			}
		}
		
		// A step is always selected at this point, so the action stays enabled only when at least
		// one checked element was collected.
		if (m_selectedStepGTO != null && m_elements.size()!=0)
			return;
		this.setEnabled(false);

	}

	@Override
	public void run() {
		if (this.m_selectedStepGTO == null)
			return;
		
		// Example: roots named "(1) Home" and "(3) Login" give a maximum of 3, so step "Cart"
		// produces "(4) Cart". The browser also keeps this name as its current transaction.
		int count = getMaxtCount();
		m_dualBrowser.m_currTransactionName = "("+ (count+1) +") " + this.m_selectedStepGTO.getName();
		GroupTreeObject newTransactionGTO = new GroupTreeObject(
				new TreeObject(m_dualBrowser.m_currTransactionName, DualBrowser.TYPE_TRANSACTION, null));

		// add selection
		for (int i=0; i<m_elements.size(); i++) {
			newTransactionGTO.addElement(m_elements.get(i));
		}

		// set item as new root
		GroupTreeObject topElement = m_dualBrowser.m_transactionTree.getChild(newTransactionGTO.getName(), newTransactionGTO.getType());
		if (topElement != null)
			m_dualBrowser.m_transactionTree.removeElement(topElement);
		m_dualBrowser.m_transactionTree.addElement(newTransactionGTO);

		m_dualBrowser.m_treeViewer_transaction.refresh();
		m_dualBrowser.m_treeViewer_transaction.collapseAll();
		

		// connection between transaction and steps
		ArrayList list= new ArrayList();
		list.add(m_dualBrowser.m_treeViewer_steps);
		list.add(newTransactionGTO);

		DualBrowser.stepsTransactionMap.put(m_dualBrowser.m_currTransactionName, list);
	}

	/**
	 * Get the highest number of the existing transactions
	 * 
	 * @return the highest transaction number, 0 if there is none
	 */
	public int getMaxtCount() {
		// Each root name is expected to start with "(n)", and the text between the first character
		// and the first ")" is parsed. For example, "(12) Checkout" yields 12. Names whose
		// bracketed text is not a number are skipped by the empty catch.
		int count = 1;
		
		int maxCount = 0;
		List elements = m_dualBrowser.m_transactionTree.getElements();
		for (int i=0; i<elements.size(); i++) {
			String name = ((GroupTreeObject)elements.get(i)).getName();
			int end = name.indexOf(")");
			String subStr = name.substring(1, end);
			try {
				count = Integer.valueOf(subStr);
				if (count > maxCount)
					maxCount = count;
			} catch (Exception e) {}
		}
		return maxCount;
	}
	
}

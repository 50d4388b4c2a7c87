/*
 * Shows the tree built by PolicyTreeProvider in a resizable dialog with a filter bar, and collects
 * the permitted entries of a multi-selection into a list that the caller reads through
 * getSelectedPolicies. OK starts disabled. A selection listener turns it on or off depending on
 * whether the first selected element is a top-level node. okPressed checks modify permission for
 * each selected element through PolicyManager. If any check fails, it empties the list and keeps
 * the dialog open. Double-click toggles group nodes, and a context menu offers expand all and
 * collapse all.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public class PolicyTreeDialog extends Dialog {

	/**
	 * Assigned in createDialogArea and null before that, so getTreeViewer and
	 * createTreeContentMenu depend on the dialog area having been built.
	 */
	protected STreeViewer treeViewer = null;
	/**
	 * Rebuilt from PolicyTreeProvider on every createDialogArea call and used as the viewer input.
	 */
	public GroupTreeObject policyROOT = null;
	/**
	 * Stored as a key/value pair on the viewer with setData, so code holding only the viewer can
	 * tell it shows the policy list.
	 */
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	public static String POLICY_LIST = "POLICY_LIST";
	/**
	 * Filled only by okPressed, so it stays empty when the dialog is cancelled;
	 * getSelectedPolicies hands out this same instance.
	 */
	private ArrayList<Object> selectedPolicies = null;
	private String title = null;

	public PolicyTreeDialog(Shell parentShell, String title2) {

		super(parentShell);
		title = title2;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);

		setDefaultImage(BMUI.IMAGE_PRODUCT);
		selectedPolicies = new ArrayList<Object>();
	}

	/**
	 * createDialogArea
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// The superclass composite is reused as the root, with a 500x600 size hint so the tree
		// opens at a usable size.
		Composite parentComp = (Composite) super.createDialogArea(parent);
		parentComp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 500;
		gd.heightHint = 600;
		parentComp.setLayoutData(gd);
		
		// Created before treeViewer is assigned and given the dialog instance rather than the
		// viewer.
		new FilterComposite(parentComp, this);

		Composite comp = new Composite(parentComp, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		treeViewer = new STreeViewer(comp, SWT.VIRTUAL | SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);


		treeViewer.setData(TREE_VIEWER_TYPE, POLICY_LIST);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With hash lookup on, the viewer matches elements through TreeElementComparer instead of
		// the elements' own equals and hashCode.
		treeViewer.setUseHashlookup(true);
		treeViewer.setComparer(new TreeElementComparer());
		treeViewer.setContentProvider(new ViewContentProvider());
		treeViewer.setLabelProvider(new ViewLabelProvider(null, treeViewer));
		policyROOT = PolicyTreeProvider.getInstance().createPolicyTree();

		treeViewer.setInput(policyROOT);
		// The input root is not shown, so level 1 is its children; level 2 also opens those
		// children so the next layer is visible.
		treeViewer.expandToLevel(2);


		/**
		 * Double click on a group element toggles its expanded state
		 */
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			// Double klick
			public void doubleClick(DoubleClickEvent event) {

				TreeViewer tv = (TreeViewer) event.getViewer();
				StructuredSelection sel = (StructuredSelection) tv
						.getSelection();
				Object o = sel.getFirstElement();

				// GroupTreeObjectLast entries are leaves, so only other group nodes are toggled.
				if ((o instanceof GroupTreeObject)
						&& !(o instanceof GroupTreeObjectLast)) {
					tv.setExpandedState(o, !tv.getExpandedState(o));

				}
			}
		});


		/**
		 * 
		 * enable the OK button only for a selection below the top level
		 * 
		 */
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				
				Object obj = selection.getFirstElement();
				// Only the first selected element decides. An empty or non-group selection leaves
				// the button unchanged, and a mixed selection led by a valid entry enables OK even
				// if later entries are top-level.
				if (obj != null && obj instanceof GroupTreeObject) {
					GroupTreeObject gto = (GroupTreeObject) obj;
					boolean isValidSelection = true;
					if (gto.getTreeObject().getType().equals(BMUI.type_toplevel))
						isValidSelection = false;
					getButton(IDialogConstants.OK_ID).setEnabled(
							isValidSelection);
				}
			}
		});
		
		createTreeContentMenu();

		return parentComp;
	}

	public void createTreeContentMenu() {

		// create Menu Manager
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is created while removeAllWhenShown is false. It is then switched to true, so
		// the manager empties itself before each display and the listener adds two fresh actions
		// every time.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {

					manager.add(new ExpandCollapseAction(treeViewer,
							"ExpandAll"));
					manager.add(new ExpandCollapseAction(treeViewer,
							"CollapseAll"));

				} catch (RuntimeException e) {
					// A failure while building the menu is logged, and the menu shows whatever was
					// added before it.
					RTLogger.print(4, "", e);
				}
			}
		});
	}

	@Override
	protected void okPressed() {

		StructuredSelection sel = (StructuredSelection) treeViewer
				.getSelection();
		Iterator<Object> it = null;
		try {
			if (!sel.isEmpty()) {

				it = sel.iterator();
				while (it.hasNext()) {
					Object obj = it.next();

					// GroupTreeObjectLast is tested before GroupTreeObject, so an element matching
					// both gets the non-recursive permission check. Group nodes get the recursive
					// check over their subtree.
					if (obj instanceof GroupTreeObjectUnsubmitted) {
						continue;
					} else if (obj instanceof GroupTreeObjectLast) {

						GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;

						// Returning skips super.okPressed(), so the dialog stays open. Entries
						// added earlier in this loop are discarded from selectedPolicies.
						if(PolicyManager.getInstance().isPermittedPolicyModify(gtol) == false) {
							selectedPolicies.clear();
							return;
						}

						selectedPolicies.add(gtol);
					} else if (obj instanceof GroupTreeObject) {
					
						GroupTreeObject gto = (GroupTreeObject) obj;
						
						if (gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
							// This skips only this element. Entries after a top-level node are
							// still collected.
							continue;
						}
						
						if (PolicyManager.getInstance().isPermittedPolicyModifyRecursive(gto) == false) {
							selectedPolicies.clear();
							return;
						}

						selectedPolicies.add(gto);
					}
				}
			}

		} catch (RuntimeException e) {
			RTLogger.print(4, "", e);
		}
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		
		super.configureShell(newShell);
		// Uses the title given to the constructor.
		newShell.setText(title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okBtn = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		// Disabled until the selection listener sees a non-top-level first element.
		okBtn.setEnabled(false);
		Button cancelBtn = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		cancelBtn.setEnabled(true);
	}
	
	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<Object> getSelectedPolicies() {
		return selectedPolicies;
	}
}

/*
 * Shows the repository's binary tree in a resizable dialog and lets the user pick one or more
 * nodes whose tree object type equals BMUI.type_assignment_bin. A filter composite sits above a
 * multi-select virtual tree viewer. A selection listener enables OK only while the first selected
 * node has that type. On OK, every qualifying selected node is copied into a list that the caller
 * reads through getSelectedPackages after the dialog closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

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

public class BinaryTreeDialog extends Dialog {

	/**
	 * Created in createDialogArea, so it stays null until the dialog's contents are built.
	 */
	protected STreeViewer treeViewer             = null;
	/**
	 * Key under which the viewer stores its kind label through setData.
	 */
	public static String  TREE_VIEWER_TYPE       = "TREE_VIEWER_TYPE";
	public static String  PACKAGE_LIST           = "PACKAGE_LIST";

	/**
	 * Filled only by okPressed and appended to on each call; it stays empty when the dialog is
	 * cancelled.
	 */
	private ArrayList<Object> selectedPackages         = null;
	

	private String                title          = null;

	public BinaryTreeDialog(Shell parentShell, String title) {
		super(parentShell);

		this.title = title;
		setShellStyle(SWT.MAX | SWT.RESIZE);
		setDefaultImage(BMUI.IMAGE_PRODUCT);

		selectedPackages = new ArrayList<Object>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite parentComp = (Composite) super.createDialogArea(parent);

		parentComp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 500;
		gd.heightHint = 600;
		parentComp.setLayoutData(gd);
		
		/*
		 * Filter text composite
		 */
		new FilterComposite(parentComp, this);

		/*
		 * Tree viewer composite
		 */
		Composite comp = new Composite(parentComp, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		treeViewer = new STreeViewer(comp, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
		treeViewer.setData(TREE_VIEWER_TYPE, "Packages");
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Hash lookup combined with the custom comparer makes element lookups use
		// TreeElementComparer's notion of equality.
		treeViewer.setUseHashlookup(true);
		treeViewer.setComparer(new TreeElementComparer());
		treeViewer.setContentProvider(new ViewContentProvider());
		treeViewer.setLabelProvider(new ViewLabelProvider(null, null));

		// Expanding to level 2 right after setting the input opens the first levels now, and the
		// auto-expand level reapplies that depth on later input changes.
		treeViewer.setInput(Repository.getInstance().getBinaryTree());
		treeViewer.setAutoExpandLevel(2);
		treeViewer.expandToLevel(2);

		/*
		 * Add listeners on tree viewer
		 */
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				TreeViewer tv = (TreeViewer) event.getViewer();
				StructuredSelection sel = (StructuredSelection) tv
						.getSelection();
				// Only the first element of a multi-selection is considered.
				Object o = sel.getFirstElement();
				if (o instanceof GroupTreeObject) {
					// Last-level group nodes are ignored, so a double-click on them does nothing.
					if (o instanceof GroupTreeObjectLast)
						return;
					else
						tv.setExpandedState(o, !tv.getExpandedState(o));
				}
			}
		});

		/*
		 * Enable OK button on tree nodes of package types to select.
		 */
		treeViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						StructuredSelection selection = (StructuredSelection) event
								.getSelection();
						Object obj = selection.getFirstElement();
						// An empty selection gives null and leaves the OK state unchanged. For
						// example, moving from a bin node to any other group node disables OK
						// again.
						if (obj != null && obj instanceof GroupTreeObject) {
							GroupTreeObject gto = (GroupTreeObject) obj;	boolean isValidSelection = false;
							if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin)) {
								isValidSelection = true;
							}
							// JFace builds the button bar after createDialogArea, so the OK button
							// exists by the time a selection event arrives.
							getButton(IDialogConstants.OK_ID).setEnabled(isValidSelection);
						}
					}
				});
		
		createTreeContentMenu();

		return parentComp;
	}

	private void createTreeContentMenu() {

		// Create context menu items to expand/collapse the tree.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Removal is switched on only after the menu is created. With it on, the manager is
		// emptied before each showing, so the listener's two actions are re-added fresh rather
		// than piling up.
		menuMgr.setRemoveAllWhenShown(false);

		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new ExpandCollapseAction(treeViewer, "ExpandAll"));
					manager.add(new ExpandCollapseAction(treeViewer, "CollapseAll"));
					
				} catch (RuntimeException re) {
					// A failure while building the actions is logged, and the menu shows whatever
					// was added.
					RTLogger.print(4, "", re);
				}
			}
		});
	}

	@Override
	protected void okPressed() {
		StructuredSelection sel = (StructuredSelection) treeViewer
				.getSelection();

		try {
			if (!sel.isEmpty()) {
				// Unlike the selection listener, this loop checks every selected element, so all
				// qualifying nodes of a multi-selection are kept.
				Iterator<Object> it = sel.iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					// Last-level nodes are skipped even when their type matches.
					if ((obj instanceof GroupTreeObjectLast)
							|| !(obj instanceof GroupTreeObject)) {
						continue;
					} else {
						GroupTreeObject gto = (GroupTreeObject) obj;
						if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin))
							// multiple selection
							selectedPackages.add(gto);
					}
				}
			}
		} catch (RuntimeException re) {
			// A runtime failure is logged and the dialog still closes with OK. Nodes gathered
			// before the failure remain in the list.
			RTLogger.print(4, "", re);
		}
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okBtn = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		// OK starts disabled until the selection listener sees a qualifying node.
		okBtn.setEnabled(false);
		Button cancelBtn = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		cancelBtn.setEnabled(true);
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	public List<Object> getSelectedPackages()  { return selectedPackages; }

}

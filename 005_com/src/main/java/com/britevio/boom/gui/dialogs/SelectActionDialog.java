/*
 * Lets the user pick one action from the repository's action tree, optionally narrowed by an
 * action-type filter, and returns both the action and the name of the group holding it. The OK
 * button starts disabled, and a tree selection listener enables it only for leaf nodes.
 * Double-clicking a leaf goes through the same okPressed path, which checks the user's rights on
 * the leaf's parent group before accepting. On success okPressed stores the action and the group
 * name in fields that callers read through getAction and getActionGrpName after the dialog closes.
 * A context menu offers expand-all and collapse-all.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.ActionTreeFilter;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SelectActionDialog extends Dialog
{

	private String m_title = null;
	/**
	 * The action type handed to ActionTreeFilter; null leaves the tree unfiltered.
	 */
	private String m_type = null;

	private STreeViewer m_tv = null;

	/**
	 * m_action stays null unless the accepted leaf wraps an Action; m_actionGrpName is set for any
	 * accepted leaf.
	 */
	private Action m_action = null;
	private String m_actionGrpName = null;

	public SelectActionDialog(Shell parentShell, String title, String type)
	{
		super(parentShell);

		// This style replaces the inherited default, making the dialog application-modal and
		// resizable, with minimise and maximise buttons.
		super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);

		m_title = title;
		m_type = type;
	}

	protected Control createDialogArea(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));

		// The size hints give the tree a starting area of 300 by 400 pixels.
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.widthHint = 300;
		gd.heightHint = 400;

		parent.setLayoutData(gd);

		createActionTree(parent);

		return parent;
	}

	private void createActionTree(Composite parent)
	{

		m_tv = new STreeViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_tv.getTree().setLayout(new GridLayout(1, false));
		m_tv.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		m_tv.setLabelProvider(new ViewLabelProvider(null, null));
		m_tv.setContentProvider(new ViewContentProvider());
		m_tv.setInput(Repository.getInstance().getActionTree(m_tv));

		m_tv.addDoubleClickListener(new IDoubleClickListener()
		{

			public void doubleClick(DoubleClickEvent event)
			{

				STreeViewer tv = (STreeViewer) event.getSource();
				StructuredSelection ssel = (StructuredSelection) tv.getSelection();
				if (!ssel.isEmpty()) {
					Object o = ssel.getFirstElement();

					// Unsubmitted groups are tested first, so double-clicking them neither accepts
					// nor toggles anything.
					if (o instanceof GroupTreeObjectUnsubmitted) {
						return;

					}

					// The leaf test comes before the general group test, so a node matching both
					// is accepted rather than expanded.
					if (o instanceof GroupTreeObjectLast) {

						// okPressed checks the user's rights on the leaf's parent group. The call
						// is qualified because this code runs inside the anonymous listener.
						SelectActionDialog.this.okPressed();

					}
					else if (o instanceof GroupTreeObject) {
						// Double-clicking any other group toggles its expansion instead of closing
						// the dialog.
						GroupTreeObject gto = (GroupTreeObject) o;
						tv.setExpandedState(gto, !tv.getExpandedState(gto));
					}
				}
			}
		});

		m_tv.getTree().addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{

				Tree tree = (Tree) e.getSource();
				// Keeps OK in step with the selection: enabled on a leaf and disabled on a group
				// node. Items with no data, or of another type, leave the button as it was.
				Button okBtn = getButton(IDialogConstants.OK_ID);
				if (tree.getSelectionCount() > 0) {
					TreeItem[] items = tree.getSelection();
					if (items.length > 0) {

						TreeItem ti = items[0];
						Object obj = ti.getData();
						if (obj == null) {
							return;
						}

						GUIDisplayElements gui = new GUIDisplayElements();

						if (obj instanceof GroupTreeObjectLast) {
							gui.enableField(okBtn, true);
						}

						else if (obj instanceof GroupTreeObject) {
							gui.enableField(okBtn, false);
						}
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// StructuredViewer.addFilter refreshes the viewer, so the filter takes effect on the input
		// already set above.
		if (m_type != null) {
			m_tv.addFilter(new ActionTreeFilter(m_type));
		}

		createContentMenu();
	}

	public void createContentMenu()
	{

		// Create menu manager.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_tv.getControl());
		m_tv.getControl().setMenu(menu);
		// With remove-all-when-shown, the menu is emptied before each display, so the listener
		// rebuilds the two entries every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{

			public void menuAboutToShow(IMenuManager manager)
			{
				try {
					manager.add(new ExpandCollapseAction(m_tv, "ExpandAll"));
					manager.add(new ExpandCollapseAction(m_tv, "CollapseAll"));
				}
				catch (RuntimeException e) {
					RTLogger.print(5, "", e);

				}
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// OK starts disabled because nothing is selected yet; the tree selection listener enables
		// it.
		super.getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	/**
	 * Accepts the first selected element only when it is a leaf. For an empty or non-leaf
	 * selection it skips the checks and closes with both results null.
	 */
	protected void okPressed()
	{
		StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
		if (!ssel.isEmpty()) {
			Object o = ssel.getFirstElement();
			if (o != null && o instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
				// The rights check uses the name of the leaf's parent group, which is also the
				// group name the caller receives.
				String actionGroupName = gtol.getParent().getName();
				// CHECKING THE USER'S RIGHTS
				// A rights value below 2 for the leaf's parent group blocks the choice. The dialog
				// stays open.
				if (Repository.getInstance().getRights(actionGroupName) < UserRight.GUEST) {
					new ShowMessageBox(
							"Insufficient rights",
							new StringBuilder(
									" You are not allowed to run actions inside ").append(
									actionGroupName).toString(), SWT.ICON_ERROR);
					return;
				}
				// The group name is stored before the type check below, so it is set even when the
				// leaf does not wrap an Action.
				m_actionGrpName = actionGroupName;
				Object obj = gtol.getTreeObject().getObject();
				if (obj != null && obj instanceof Action) {
					m_action = (Action) obj;
				}
			}
		}

		super.okPressed();
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(m_title);
		shell.setImage(BMUI.IMAGE_PRODUCT);
	}

	public Action getAction()
	{
		return m_action;
	}

	public String getActionGrpName()
	{
		return m_actionGrpName;
	}

}

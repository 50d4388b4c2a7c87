/*
 * Shows a given GroupTreeObject tree in a single-selection viewer and returns the group object the
 * user picked. Each tree selection stores the item's data in m_selection when it is a
 * GroupTreeObject, then calls checkSelectionData, an empty hook that subclasses override to enable
 * or disable OK. Double-clicking any item calls okPressed, after which callers read getSelection.
 * The fields are protected so subclasses can read the current selection and the viewer.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SelectInTreeDialog extends Dialog implements IDoubleClickListener
{

	protected String m_title = null;

	protected STreeViewer m_tv = null;
	protected GroupTreeObject m_selection = null;

	protected GroupTreeObject m_tree = null;

	/**
	 * When true, StyledTreeLabelProvider is used; otherwise ViewLabelProvider.
	 */
	protected boolean m_useNodeGroupProvider = false;

	public SelectInTreeDialog(Shell parentShell, String title, GroupTreeObject tree,
			boolean useNodeGroupProvider)
	{
		super(parentShell);

		super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);

		m_title = title;
		m_tree = tree;
		m_useNodeGroupProvider = useNodeGroupProvider;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		parent.setLayout(new GridLayout(1, false));

		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.widthHint = 300;
		gd.heightHint = 400;

		parent.setLayoutData(gd);

		// SWT.SINGLE allows at most one selected item, so items[0] below is the whole selection.
		m_tv = new STreeViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_tv.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		if (m_useNodeGroupProvider) {
			m_tv.setLabelProvider(new StyledTreeLabelProvider());
		}
		else {
			m_tv.setLabelProvider(new ViewLabelProvider(null, null));
		}
		m_tv.setContentProvider(new ViewContentProvider());
		m_tv.setInput(m_tree);
		// Opens the first two levels of the tree at start.
		m_tv.expandToLevel(2);

		m_tv.getTree().addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{

				Tree tree = (Tree) e.getSource();
				if (tree.getSelectionCount() > 0) {
					TreeItem[] items = tree.getSelection();
					if (items.length > 0) {
						TreeItem ti = items[0];
						Object obj = ti.getData();

						// A non-group item leaves the previous m_selection in place, but the hook
						// below still receives it.
						if (obj instanceof GroupTreeObject) m_selection = (GroupTreeObject) obj;

						// Runs after m_selection is updated, so overrides can rely on it matching
						// the current item when that item is a group.
						checkSelectionData(obj);
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		m_tv.addDoubleClickListener(this);
		m_tv.refresh(true);

		return parent;
	}

	public void checkSelectionData(Object obj)
	{
		// Hook for subclasses to validate the current selection
	}

	public GroupTreeObject getSelection()
	{
		return m_selection;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(m_title);
		shell.setImage(BMUI.IMAGE_PRODUCT);
	}

	/**
	 * Accepts whatever was last stored in m_selection; subclasses override this to veto the
	 * double-click.
	 */
	public void doubleClick(DoubleClickEvent event)
	{
		okPressed();
	}

}

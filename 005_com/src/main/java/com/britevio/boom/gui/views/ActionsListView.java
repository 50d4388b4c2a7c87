/*
 * Shows the action tree from the Repository in a tree view. If the user's rights for this view are
 * below 2, it shows a notice with a Close button instead and schedules its own closing. Otherwise
 * createPartControl builds the viewer and wires drag and drop, keyboard cut/copy/paste through one
 * shared clipboard, the selection provider, the context menu and the double-click handler. The
 * context menu is rebuilt each time it opens, with entries chosen by the type of the first
 * selected element. The viewer and the most recently built instance sit in static fields, so a
 * newer view replaces both.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.AddNewActionAction;
import com.britevio.boom.gui.views.actions.AddRenameActionGroupAction;
import com.britevio.boom.gui.views.actions.AgentRemoteAction;
import com.britevio.boom.gui.views.actions.CutGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.DeleteActionAction;
import com.britevio.boom.gui.views.actions.DuplicateActionAction;
import com.britevio.boom.gui.views.actions.EditActionAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ExportActionGroup;
import com.britevio.boom.gui.views.actions.FastAndRemoteActions;
import com.britevio.boom.gui.views.actions.ImportActionGroup;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.boom.gui.views.actions.RefreshTreeAction;
import com.britevio.boom.gui.views.dnd.DNDCutCopyActionTreeAction;
import com.britevio.boom.gui.views.dnd.DNDPasteToActionTreeAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.boom.gui.views.dnd.DNDSourceActionsList;
import com.britevio.boom.gui.views.dnd.DNDTargetActionsList;
import com.britevio.boom.gui.views.dnd.DNDTreeIconManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

public class ActionsListView extends ViewPart implements IDoubleClickListener 
{
	/**
	 * Used to find this view on the page when it hides itself.
	 */
	public static final String	ID		= "com.britevio.boom.gui.views.actlistview";
	/**
	 * Key passed to Repository.getRights both when the view is built and on each double click.
	 */
	public static final int		VIEW_ID	= 1007;

	/**
	 * Assigned only in createPartControl after the rights check passes, so it stays unset while
	 * rights are too low. Being static, each new view replaces it.
	 */
	public static STreeViewer viewer;
	/**
	 * Shared by the key handler and the menu's cut, copy and paste actions, so a paste sees what
	 * an earlier cut or copy stored.
	 */
	private Clipboard 		m_clipboard = null;
	private DNDTreeIconManager 	m_treeIconManager = null;

	/**
	 * Stored on the viewer with ACTION_LIST as its value, tagging which kind of tree this viewer
	 * holds.
	 */
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	public static String ACTION_LIST = "ACTION_LIST";


	private static ActionsListView m_instance = null;
	
	public static ActionsListView getInstance(){return m_instance;}

	public ActionsListView() {
		super();
		// getInstance returns whichever instance was constructed last, even before its controls
		// exist.
		m_instance = this;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{

		// Below 2 the view is replaced by a notice, so a right of 1 gets the label and Close
		// button and no tree.
		int central_right = Repository.getInstance().getRights(VIEW_ID);
		if (central_right < 2)
		{
			
			// Two columns put the label and the Close button on one row.
			parent.setLayout(new GridLayout(2, false));
			
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);

			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
			
				}

				});
			
			
			// Close used View.
			UIJob uiJob = new UIJob("Close View" + ID) {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}
			};
			
			// The job hides the same view the Close button would, so the view closes without user
			// input. The return below skips all tree setup, leaving viewer and m_clipboard unset.
			Repository.getUIJobManager().schedule(uiJob);	
			
			return;
		}


		m_clipboard = new Clipboard(Display.getCurrent());
		m_treeIconManager = new DNDTreeIconManager();

		// create GUI
		parent.setLayout(new GridLayout(1, false));
		new FilterComposite(parent,this);
		
		// MULTI allows several selected items, but the menu and double click only look at the
		// first.
		viewer = new STreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.setData(TREE_VIEWER_TYPE, ACTION_LIST);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setComparer(new TreeElementComparer());
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider(null,null));
		// getActionTree(viewer) returns the root group; the menu fetches it again each time it
		// opens to use as the parent for new groups.
		viewer.setInput(Repository.getInstance().getActionTree(viewer));
		viewer.expandToLevel(1);
		
		// add drag and drop
		Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// Both ends offer only DROP_MOVE over LocalSelectionTransfer, which carries the selection
		// within this application rather than as exported data.
		viewer.addDragSupport(DND.DROP_MOVE, types, new DNDSourceActionsList(viewer));
		viewer.addDropSupport(DND.DROP_MOVE, types, new DNDTargetActionsList(viewer));

		viewer.getTree().addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) 	{}
			public void keyReleased(KeyEvent e) 		{
				String DNDType;
				// The exact comparison means Ctrl plus another modifier matches none of the
				// shortcuts. 120, 99 and 118 are the character codes of lowercase x, c and v.
				if(e.stateMask == SWT.CTRL)
				{
					if(e.keyCode == 120)
					{
						// Action is CTRL + X
						DNDCutCopyActionTreeAction cutAction = new DNDCutCopyActionTreeAction(viewer,DNDShare.DND_CUT_ACTION,m_clipboard);
						cutAction.run();
					}
					else if(e.keyCode == 99)
					{
						// Action is CTRL + C
						DNDCutCopyActionTreeAction copyAction = new DNDCutCopyActionTreeAction(viewer,DNDShare.DND_COPY_ACTION,m_clipboard);
						copyAction.run();
					}
					else if(e.keyCode == 118)
					{
						// Action is CTRL + V
						DNDPasteToActionTreeAction actionL = new DNDPasteToActionTreeAction(viewer,m_clipboard);
						actionL.run();
					}
				}
				// on ESCAPE execute restore icon task
				if(e.keyCode == SWT.ESC) 
				{
					// The clipboard text is read before it is cleared, because
					// restoreActionTreeIcons needs that DND type to restore the right icons;
					// clearing the shared DND list afterwards drops any pending cut.
					DNDType = (String) m_clipboard.getContents(TextTransfer.getInstance());
					m_treeIconManager.restoreActionTreeIcons(viewer,DNDType);
					m_clipboard.clearContents();
					DNDShare.getInstance().clearDNDAsnTreeObjects();
				}
			}});
		
		IWorkbenchPartSite part = getSite();
		// Publishes the tree selection to the workbench through this part's site.
		part.setSelectionProvider(viewer);
		
			
		// Needs the viewer's control, so it must run after the viewer is created.
		createContentMenu();
		viewer.addDoubleClickListener(this);
		
		setTitleImage(BMUI.IMAGE_ACTION);
	}
	
	public TreeViewer getTreeViewer(){return viewer;}
	
	public void setFocus() {
	}
	
	@Override
	public void dispose() {
		// The null check covers a view closed for low rights, which never created the clipboard;
		// resetting to null keeps a second dispose from disposing it again.
		if (m_clipboard != null) {
			m_clipboard.dispose();
			m_clipboard = null;
		}
		super.dispose();
	}
	
	public void createContentMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		
		// Registering with the site lets the workbench add its own contributions to this menu.
		getSite().registerContextMenu(menuMgr, viewer);

		// The menu is rebuilt from the current selection each time it is shown.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			// Menu about to be shown.
			public void menuAboutToShow(IMenuManager manager) 
			{
				Object o;
				GroupTreeObject m_actionGrpRoot = Repository.getInstance().getActionTree(viewer);
				StructuredSelection ssel;
				try
				{
					// The cast assumes the viewer always reports a StructuredSelection; a failure
					// here is caught and logged below.
					ssel = (StructuredSelection)viewer.getSelection();
					
					manager.add(new  RefreshTreeAction(null,"GETACTIONS",null,null));
					manager.add(new Separator());
					manager.add(new ImportActionGroup());
					// With nothing selected only the add-group entry is offered, under the root
					// group.
					if(ssel.isEmpty())
					{
						manager.add(new AddRenameActionGroupAction(viewer,m_actionGrpRoot,AddRenameActionGroupAction.ADD));
					}
					else if(ssel.isEmpty() == false)
					{
						o = ssel.getFirstElement();
						// A group node that is not a leaf gets group entries; leaves take the next
						// branch.
						if((o instanceof GroupTreeObject) && (o instanceof GroupTreeObjectLast == false))
						{
							GroupTreeObject gto = (GroupTreeObject)o;
							manager.add(new ExportActionGroup(viewer));
							FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager,viewer,null,null);
							fastAndRemoteActions.addFastActionSubMenu();
							manager.add(new Separator());
							// Add receives the root group while Rename receives the selected
							// group.
							manager.add(new AddRenameActionGroupAction(viewer,m_actionGrpRoot,AddRenameActionGroupAction.ADD));
							manager.add(new AddRenameActionGroupAction(viewer,gto,AddRenameActionGroupAction.RENAME));
							manager.add(new CutGroupTreeObjectAction(viewer,gto,BMUI.type_tree_action));
							manager.add(new Separator());
							manager.add(new AddNewActionAction(viewer,gto));
							manager.add(new DNDPasteToActionTreeAction(viewer,m_clipboard));
						}
						else if ( o instanceof GroupTreeObjectLast)
						{
							GroupTreeObjectLast gtoLast =  (GroupTreeObjectLast)o;
							Action action = (Action) gtoLast.getTreeObject().getObject();
							
							// A leaf with a linked path gets no action entries, only refresh,
							// import and expand/collapse.
							if(gtoLast.getLinkedPath() == null)
							{
								FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager,viewer,action,gtoLast);
								try
								{
									// A failure while adding the remote entries is logged so the
									// remaining entries are still added.
									fastAndRemoteActions.addAgentRemoteActionOnSelected();
								}
								catch(RuntimeException e)
								{
									RTLogger.print(5, "", e);
								}
								fastAndRemoteActions.addFastActionSubMenu();
								manager.add(new Separator());
								manager.add(new EditActionAction(viewer));
								// The new action goes into the leaf's parent group.
								manager.add(new AddNewActionAction(viewer,gtoLast.getParent()));
								manager.add(new DuplicateActionAction(viewer));
								manager.add(new DeleteActionAction(viewer));
								manager.add(new Separator());
								manager.add(new DNDCutCopyActionTreeAction(viewer,DNDShare.DND_CUT_ACTION,m_clipboard));
								manager.add(new DNDCutCopyActionTreeAction(viewer,DNDShare.DND_COPY_ACTION,m_clipboard));
								manager.add(new DNDPasteToActionTreeAction(viewer,m_clipboard));
							}
						}
					}
					manager.add(new Separator());
					
					//expand and collapse
					manager.add(new ExpandCollapseAction(viewer,"ExpandAll"));
					manager.add(new ExpandCollapseAction(viewer,"CollapseAll"));
				}
				catch(RuntimeException e)
				{
					// Any runtime error is logged and the entries added before it stay in the
					// menu.
					RTLogger.print(5, "", e);
				}
			}
		});
	}
	
	/**
	 * Toggles a group's expansion or opens a run dialog for a leaf action, after checking the view
	 * rights against UserRight.GUEST rather than the 2 used when the view was built.
	 */
	public void doubleClick(DoubleClickEvent event) {
		Shell s;
		Object o;
		StructuredSelection ssel;	
		
		if(Repository.getInstance().getRights(VIEW_ID) < UserRight.GUEST)
		{
			return;
		}

		ssel = (StructuredSelection)viewer.getSelection();
		if(ssel.isEmpty() == false)
		{
			o = ssel.getFirstElement();
			// Checked before the group and leaf tests, so an unsubmitted item only shows the error
			// and returns.
			if( o instanceof GroupTreeObjectUnsubmitted)
			{
				new ShowMessageBox("Run Unsubmitted Action","  Cannot run an unsubmitted Action!  ",SWT.ICON_ERROR);
				return;
			}
			
			if( (o instanceof GroupTreeObject) && (o instanceof GroupTreeObjectLast == false))
			{
				GroupTreeObject gto = (GroupTreeObject)o;
				viewer.setExpandedState(gto,!viewer.getExpandedState(gto));
			}
			else if( o instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtoLast =  (GroupTreeObjectLast)o;
				String actionGroupName = gtoLast.getParent().getName();
				// Rights are looked up by the parent group's name, so each group can block running
				// its actions.
				if(Repository.getInstance().getRights(actionGroupName) < UserRight.GUEST)
				{
					new ShowMessageBox("Insufficient rights"," You are not allowed to run actions inside " + actionGroupName,SWT.ICON_ERROR);
					return;
				}
				try
				{
					Action action = (Action) gtoLast.getTreeObject().getObject();
					// If a dialog for this action ID is already open, it is brought forward
					// instead of opening a second one.
					s = ManageDialogAction.isActionDialogOpen(action.m_ID);
					if(s != null)
					{
						s.setActive();
					}
					else
					{
						String title_a = action.m_label;
						if(action.m_serverAction)
						{
							// A label "Backup" on a server action gives the title " Server action:
							// Backup".
							title_a = " Server action: " + title_a;
						}
						AgentRemoteAction dblclk = new AgentRemoteAction(title_a,action,gtoLast.getParent().getName());
						dblclk.setEnabled(false);
						dblclk.run();
					}
				}
				catch(RuntimeException e)
				{
					RTLogger.print(5, "", e);
				}
			}
		}
	}	
}

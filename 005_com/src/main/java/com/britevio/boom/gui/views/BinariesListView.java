/*
 * An Eclipse view that shows the repository's binary package tree and lets the user manage
 * packages, folders and files in it. createPartControl first checks the user's rights for VIEW_ID.
 * With insufficient rights it shows a notice and closes itself. Otherwise it builds a filter, a
 * virtual multi-select tree viewer fed by the repository's binary tree, drag support, Ctrl key
 * cut/copy/paste and a context menu. The context menu is rebuilt each time it opens, based on the
 * kind of the first selected element. One clipboard, created here and released in dispose, is
 * shared by the keyboard shortcuts and the menu's cut and paste actions.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.editors.SimpleEditor;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.CreateFileAction;
import com.britevio.boom.gui.views.actions.CreateFolderAction;
import com.britevio.boom.gui.views.actions.DeleteBinaryAction;
import com.britevio.boom.gui.views.actions.DeleteFileAction;
import com.britevio.boom.gui.views.actions.DeleteFolderAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.PushBinPackagesOnProxies;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.RenameFileAction;
import com.britevio.boom.gui.views.actions.RenamePkgAction;
import com.britevio.boom.gui.views.actions.ShowRelatedBinaryInfosAction;
import com.britevio.boom.gui.views.actions.UploadFileAction;
import com.britevio.boom.gui.views.dnd.DNDCutCopyBinaryAction;
import com.britevio.boom.gui.views.dnd.DNDPasteToBinaryTreeAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.boom.gui.views.dnd.DNDSourceBinariesTreeProcessor;
import com.britevio.boom.gui.views.dnd.DNDTreeIconManager;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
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

/**
 * The view registers itself as the double-click listener of its own tree, so doubleClick below
 * runs for every double-click in the viewer.
 */
public class BinariesListView
extends ViewPart
implements IDoubleClickListener{
	
	// Tree viewer type
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	/**
	 * Key passed to Repository.getRights; a right at or below UserRight.DISABLED makes
	 * createPartControl build only the notice and Close button.
	 */
	public static final int VIEW_ID = 1006;
	
	/**
	 * Also used inside this class to find this view on the page and hide it.
	 */
	public static final String ID = "com.britevio.boom.gui.views.binlistview";
	
	private Shell                            m_parentShell      = null;
	private STreeViewer                      viewer;
	private Clipboard                        m_clipboard        = null;
	private DNDTreeIconManager               m_treeIconManager  = null;
	/**
	 * Set by the constructor, so it holds the most recently constructed view and is null before
	 * any is built; the listeners here reach the workbench window through it.
	 */
	public static BinariesListView           m_blv              = null;
	
	/**
	 * Gets the singleton instance
	 **/
	public static BinariesListView getInstance()
	{	return m_blv;	}
	
	/**
	 * Constructor
	 */
	public BinariesListView()
	{	m_blv=this;	}	
	
	
	/**
	 * Implemented from org.eclipse.ui.part.ViewPart
	 */
	public void createPartControl(Composite parent)
	{
		// Check rights
		if (Repository.getInstance().getRights(VIEW_ID)<=UserRight.DISABLED)
		{
			// Two columns put the notice and the Close button on one row.
			parent.setLayout(new GridLayout(2,false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener()
			{	public void widgetDefaultSelected(SelectionEvent e)
				{}
				public void widgetSelected(SelectionEvent e)
				{
					// Hides the view found by ID on the current page, not necessarily through this
					// instance.
					getSite().getPage().hideView(getSite().getPage().findView(ID));
				}
			});
			
			// Hide privileged views in a uijob
			UIJob uiJob =
				new UIJob("Close Viewcom.britevio.boom.gui.views.binlistview")
			{	@Override	public IStatus runInUIThread(IProgressMonitor monitor)
				{
					// The scheduled job hides the view without waiting for the user, so the Close
					// button only matters until the job runs.
					getSite().getPage().hideView(getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}	     
			};
			Repository.getUIJobManager().schedule(uiJob);
			// Returning here leaves viewer, clipboard and icon manager null, which is why dispose
			// checks the clipboard for null.
			return;
		}		

		m_parentShell     = parent.getShell();
		// Created only after the rights check passed; every cut, copy and paste action built in
		// this class gets this same clipboard.
		m_clipboard       = new Clipboard(Display.getCurrent());
		m_treeIconManager = new DNDTreeIconManager();
		
		parent.setLayout(new GridLayout(1, false));
				
		// Filter
		@SuppressWarnings("unused")
		FilterComposite navigatorFilter =
			new FilterComposite(parent, this);
		
		// Create the tree viewer
		viewer = new STreeViewer(parent, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.VIRTUAL);
		// Tags the viewer with the value "Packages" under the TREE_VIEWER_TYPE key, so code that
		// gets only the viewer can tell which tree it is.
		viewer.setData(TREE_VIEWER_TYPE, "Packages");
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTree().setLayoutData(gd);

		// Set interface components
		viewer.setComparer(new TreeElementComparer());
		// With hash lookup on, JFace finds elements through the comparer set above, so its equals
		// and hashCode must agree for nodes to be found.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider(null, null));
		// Initial input; refreshTree(true) later swaps in a freshly created tree.
		viewer.setInput(Repository.getInstance().getBinaryTree());
		
		// Expand at beginning
		viewer.setAutoExpandLevel(2);
		// The auto-expand level only applies when an input is set, and the input was already set
		// above, so the first expansion is done explicitly.
		viewer.expandToLevel(2);
		viewer.addDoubleClickListener(this);
		
		// Add drag support and cut/copy/paste keys for the binary tree
		Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		// Drags carry the selection through LocalSelectionTransfer and allow only link drops.
		viewer.addDragSupport(DND.DROP_LINK, types, new DNDSourceBinariesTreeProcessor(viewer));
		viewer.getTree().addKeyListener(new KeyListener()
		{	
			public void keyPressed(KeyEvent e)
			{}
			
			public void keyReleased(KeyEvent e)
			{	// Process cut/copy/paste
				// The exact comparison means any extra modifier, such as Ctrl+Shift+X, is ignored;
				// keyCode holds the lowercase letter.
				if (e.stateMask==SWT.CTRL)
				{	if (e.keyCode=='x')
					{	DNDCutCopyBinaryAction cutAction = new DNDCutCopyBinaryAction(viewer, DNDShare.DND_CUT, m_clipboard);
						if (cutAction.isEnabled()) cutAction.run();
					}
					else if (e.keyCode=='c')
					{	DNDCutCopyBinaryAction copyAction = new DNDCutCopyBinaryAction(viewer, DNDShare.DND_COPY, m_clipboard);
						if (copyAction.isEnabled()) copyAction.run();
					}
					else if (e.keyCode=='v')
					{	DNDPasteToBinaryTreeAction pasteAction = new DNDPasteToBinaryTreeAction(m_blv.getSite().getWorkbenchWindow(), viewer, m_clipboard);
					    if (pasteAction.isEnabled()) pasteAction.run();
					}
				}
				
				// Process esc after cut/copy/paste
				if (e.keyCode==SWT.ESC)
				{	String DNDType = (String) m_clipboard.getContents(TextTransfer.getInstance());
					// Esc cancels a pending cut or copy. The drag-and-drop type stored as text on
					// the clipboard tells the icon manager which icons to restore, and then both
					// the clipboard and the shared DNDShare objects are cleared.
					m_treeIconManager.restoreBinaryTreeIcons(viewer, DNDType);
					m_clipboard.clearContents();
					DNDShare.getInstance().clearDNDBinaryObjects();
				}
			}
		});
		
		// Register so other components may select
		IWorkbenchPartSite part = getSite();
		// Publishing the viewer's selection lets other workbench parts react to what is chosen
		// here.
		part.setSelectionProvider(viewer);

		// Create context menu for tree
		createContentMenu();
		
		// Set icon
		setTitleImage(BMUI.IMAGE_PKG);
	}

	/**
	 * Implemented from org.eclipse.ui.part.ViewPart
	 */
	public void setFocus()
	{	}
	
	/**
	 * Releases the clipboard created in createPartControl
	 */
	@Override
	public void dispose()
	{
		// Setting the field to null after disposing stops a second dispose call from disposing the
		// clipboard again.
		if (m_clipboard!=null)
		{	m_clipboard.dispose();
			m_clipboard = null;
		}
		super.dispose();
	}
	
	/**
	 * Create the context menu 
	 */
	public void createContentMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
		
		// The menu is emptied before each showing, so menuAboutToShow rebuilds every entry from
		// the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{	public void menuAboutToShow(IMenuManager manager)
			{
		// Any RuntimeException while building the menu is logged. The menu then shows only the
		// entries added before the failure, for example just Refresh if the first selected element
		// is not a GroupTreeObject.
		try{
				// Create actions
				manager.add(new Action()
				{	public String getText()    {  return "Refresh";  }
					public ImageDescriptor getImageDescriptor()
					{	return BMUI.IMAGE_DESCR_REFRESH;	}
					public void run()
					{	refreshTree(true);	 }
				});
				manager.add(new Separator());
			
				// Check what node the user selected
				StructuredSelection ssel = (StructuredSelection)viewer.getSelection();
				if (!ssel.isEmpty())
				{	GroupTreeObject o = (GroupTreeObject)ssel.getFirstElement();
					// The Packages root gets a single action that adds a new binary package.
					if (o.getPath().equals("/root/Packages"))
					{	// Root node selected
						manager.add(new CreateFolderAction(ssel, "", "Add Binary Package", o));
					}
					else
					{	// test if this is a file
						// Any selected node that is not a GroupTreeObjectLast is treated as a
						// package or folder; leaves go to the file branch below.
						if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast))
						{	GroupTreeObject gto = o;
							String path = gto.getPath();
							// Menu actions get paths relative to the Packages root; for example
							// "/root/Packages/app/lib" becomes "/app/lib".
							path = path.replace("/root/Packages", "");
							
							// Folder node selected
							if (gto.getType().equals(BMUI.type_assignment_bin))
							{	
								// Package entry selected - assignment handling
								manager.add(new AssignToNodeAction(viewer, "DEPLOY"));
								// Every deploy mode gets an assign action, and every mode except
								// DEPLOY_VIRTUAL also gets a matching redeploy action.
								manager.add(new RedeployAction(viewer, "DEPLOY"));
								
								manager.add(new AssignToNodeAction(viewer, "DEPLOY_DELAYED"));
								manager.add(new RedeployAction(viewer, "DEPLOY_DELAYED"));
								
								manager.add(new AssignToNodeAction(viewer, "DEPLOY_VIRTUAL"));
								
								manager.add(new AssignToNodeAction(viewer, "UNDEPLOY"));
								manager.add(new RedeployAction(viewer, "UNDEPLOY"));
								manager.add(new Separator());
								
								// Package assignment actions
								manager.add(new RenamePkgAction(ssel, path, gto.getName(), "Rename Package"));
								manager.add(new DeleteBinaryAction(m_blv, viewer));
								manager.add(new Separator());
								
								
								// Add folder/file/upload actions
								manager.add(new CreateFolderAction(ssel, path, "Create Folder", gto));
								manager.add(new CreateFileAction(    path, gto));
								manager.add(new UploadFileAction(    path));
								manager.add(new Separator());
								
							}
							else
							{	// A generic folder node selected
								manager.add(new CreateFolderAction(ssel, path, "Create Folder", gto));
								manager.add(new RenamePkgAction(ssel, path, gto.getName(), "Rename Folder"));
								manager.add(new DeleteFolderAction(ssel));
								manager.add(new Separator());
								manager.add(new CreateFileAction(    path, gto));
								manager.add(new UploadFileAction(    path));
								manager.add(new Separator());
							}
							// Paste is added for every package and folder node, whatever the
							// clipboard holds.
							manager.add(new DNDPasteToBinaryTreeAction(m_blv.getSite().getWorkbenchWindow(), viewer, m_clipboard));
							// Pushing to proxies and showing related information are offered only
							// for package nodes.
							if (gto.getType().equals(BMUI.type_assignment_bin))
							{	manager.add(new Separator());
								manager.add(new PushBinPackagesOnProxies(ssel));
								manager.add(new Separator());
								manager.add(new ShowRelatedBinaryInfosAction(ssel, m_parentShell));
							}
						}
						else
						{	// File selected
							// The cast holds because the first element is already cast to
							// GroupTreeObject, so reaching this branch means it is a
							// GroupTreeObjectLast.
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
							
							// Create action for file
							// Add folder/file/upload actions
							String parentPath = gtol.getParentPath();
							// A file created from a file node goes into that file's parent folder,
							// using the parent's path relative to the root.
							parentPath = parentPath.replace("/root/Packages", "");
							manager.add(new CreateFileAction(parentPath, gtol.getParent()));
							
							String path = gtol.getPath();
							path = path.replace("/root/Packages", "");
							
							manager.add(new OpenFileAction(m_blv.getSite().getWorkbenchWindow(), ssel));
							manager.add(new RenameFileAction(ssel, path, gtol));
							manager.add(new DeleteFileAction(m_blv.getSite().getWorkbenchWindow(), ssel));
							manager.add(new Separator());
							// File nodes offer cut with the binary-file type but no copy entry.
							manager.add(new DNDCutCopyBinaryAction(viewer, DNDShare.DND_CUT_BINARY_FILE, m_clipboard));
						}
					}
				}
				// Expand and collapse entries are appended for every selection, including an empty
				// one, as long as nothing above threw.
				manager.add(new Separator());
				manager.add(new ExpandCollapseAction(viewer, "ExpandAll"));
				manager.add(new ExpandCollapseAction(viewer, "CollapseAll"));
			}
		catch (RuntimeException e)
		{	Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
				Activator.getDefault().getBundle().getSymbolicName(),
				"Failed to build the binaries context menu", e));
		}
			}
		});
	}

	/**
	 * Gets the binaries tree viewer
	 **/
	public TreeViewer getTreeViewer()
	{	return viewer;	}
	
	/**
	 *  Doubleclick implmented from IDoubleClickListener
	 */
	public void doubleClick(DoubleClickEvent event)
	{
		// Get event
		ISelection iSelect = event.getViewer().getSelection();
		
		// Only handle a single selected element
		int size =((IStructuredSelection)iSelect).size();
		// A double-click with several elements selected does nothing.
		if (size==1)
		{	// One element selected
			// Get selected first node
			Object obj = ((IStructuredSelection)iSelect).getFirstElement();			
	
			// Test if script or binary code or otherwise it's an structural node (not a leaf)
			if (obj instanceof GroupTreeObjectLast)
			{	// Script or binary
				
				// Activate an editor
				Activator.getDefault()
					.getWorkbench()
						.getActiveWorkbenchWindow()
							.getActivePage()
								.activate(new SimpleEditor());
				
				// Open the selected file
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				// After an editor is activated, the double-clicked file is opened through the same
				// action the context menu uses.
				OpenFileAction openFile = new OpenFileAction(m_blv.getSite().getWorkbenchWindow(), gtol);
				openFile.run();
			}
			else
			if (obj instanceof GroupTreeObject)
			{	GroupTreeObject gto = (GroupTreeObject)obj;
			
				// Is the selected node expanded?
				if (viewer.getExpandedState(gto))
				{	// Yes - Collapse the node
					// Double-clicking a folder or package node toggles its expansion.
					viewer.setExpandedState(gto, false);
				}
				else
				{	// No - Expand the node
					viewer.setExpandedState(gto, true);
				}
			}
		}
	}
	
	/**
	 * Refresh the binary tree
	 * @param fetchFile - true rebuilds the tree from the repository
	 */
	public void refreshTree(boolean fetchFile)
	{
		// Save expanded elements
		Object[] expanded = viewer.getExpandedElements();
		
		// Create new tree
		if (fetchFile)
		{	GroupTreeObject bt = Repository.getInstance().createBinariesTree();
			// A new input replaces the whole tree; the elements saved above still belong to the
			// old tree.
			viewer.setInput(bt);
		}
		else
		{	// Update tree representation only
			// Without rebuilding, the viewer only refreshes from its current input.
			viewer.refresh();
		}
		
		// Expand all nodes
		if (expanded==null || expanded.length==0)
		{	viewer.expandToLevel(2);
		}
		else
		{	// Expand previous tree 
			// Restoring the saved elements on a rebuilt tree relies on TreeElementComparer
			// treating the new nodes as equal to the old ones; if nothing was expanded, the tree
			// is opened two levels deep instead.
			viewer.setExpandedElements(expanded);
		}
	}
}

/*
 * Builds an Eclipse view of the assignment tree, gated by the user's rights for VIEW_ID. Without
 * rights it shows a message and schedules its own closing. Otherwise it creates a filter and a
 * virtual tree viewer fed from AssignmentTreeProvider, adds drag and drop for owners, keyboard
 * cut/copy/paste and a context menu rebuilt for each selection. The clipboard and tree viewer
 * created in createPartControl are shared by the key listener, the menu actions and dispose.
 * Double clicks toggle folders, select binaries or open policies, and the last constructed view is
 * published through a static.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.policies.AssignmentTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeComparator;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.AddGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.DeleteGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.DeleteLink;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.GtoAddBinaryLinkAction;
import com.britevio.boom.gui.views.actions.GtoAddPolicyLinkAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.RefreshTreeAction;
import com.britevio.boom.gui.views.actions.RenameGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.SelectBinaryInTreeAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.dnd.DNDCutCopyAsnLinksAction;
import com.britevio.boom.gui.views.dnd.DNDPasteToAsnTreeAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.boom.gui.views.dnd.DNDSourceAssignTreeProcessor;
import com.britevio.boom.gui.views.dnd.DNDTargetAssignTreeProcessor;
import com.britevio.boom.gui.views.dnd.DNDTreeIconManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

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
import org.eclipse.ui.part.ViewPart;

/**
 * Assignment List View: Presents the assignment tree.
 */
public class AssignmentListView extends ViewPart implements IDoubleClickListener{
    /**
     * Key passed to Repository.getRights. The result decides between the rights message, a tree
     * without drag and drop, and a tree with drag and drop, which is given only at
     * UserRight.OWNER.
     */
    public static final int VIEW_ID=1008;
	// View iD
	final public static String ID = "com.britevio.boom.gui.views.assignmentlistview";

	// handle to the tree viewer object
	protected STreeViewer m_treeViewer = null;
	
	// handle to the assignment ROOT of the tree
	public GroupTreeObject m_assignmentROOT = null;
	
	// handle to the assignmentListview object only for internal reason
	public static AssignmentListView m_alv=null;
	/**
	 * Returns the assignment ListViewer object, as there is only one available.
	 * @return
	 */
	public static AssignmentListView getInstance(){
	    // Returns the view built most recently by the constructor, or null before any was
	    // constructed. The shown dispose does not clear it.
	    return m_alv;
	}
	
	// cut/copy/paste of tree nodes
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";	// type of tree viewer
	/**
	 * Stored on the tree widget under TREE_VIEWER_TYPE in createPartControl, tagging this viewer
	 * as the assignment list.
	 */
	public static String ASSIGNMENT_LIST = "ASSIGNMENT_LIST";	// Assignment list viewer

	// cut/copy/paste of tree nodes
	private Clipboard m_clipboard = null;	// clip board
	/**
	 * Both are created only when the user has rights. The clipboard is released in dispose, and
	 * the icon manager restores tree icons when Escape cancels a pending cut or copy.
	 */
	private DNDTreeIconManager m_treeIconManager = null; // tree icon manager
 
	public AssignmentListView() {
	    // Records this instance for getInstance before any part control exists.
	    m_alv=this;
	}

	/** =============================================================================================== **
	 * createPartControl(Composite p)
	 * 
	 * @param parent
	 * 
	 * =============================================================================================== **/
	@Override
	public void createPartControl(Composite parent) {
		// At or below DISABLED the view shows only a message and a Close button and returns early.
		// In that case m_treeViewer and m_clipboard stay null and no context menu is created.
		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED) {
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(AssignmentListView.ID));
				}

			});

			// Besides the manual Close button, a UI job is scheduled to hide the view by itself.
			// It runs later on the UI thread rather than during part creation.
			UIJob uiJob = new UIJob("Close View" + AssignmentListView.ID) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(AssignmentListView.ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			return;
		}
		
		// cut/copy/paste of tree nodes
		m_clipboard = new Clipboard(Display.getCurrent());
		m_treeIconManager = new DNDTreeIconManager();
		
		parent.setLayout(new GridLayout(1,false));
		
        // The filter controls sit above the tree in the single-column grid because they are added
        // to the parent first.
        new FilterComposite(parent,this);
	
		// Create the tree viewer
		m_treeViewer = new STreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL); 
		// Hash lookup, together with the TreeElementComparer set below, lets the virtual tree map
		// elements to items using that comparer's equality instead of walking the items.
		m_treeViewer.setUseHashlookup(true);
        m_treeViewer.setData(TREE_VIEWER_TYPE, ASSIGNMENT_LIST);
		m_treeViewer.getTree().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
        // The comparer is installed before setInput, since JFace expects it to be set before an
        // input is given.
        m_treeViewer.setComparer(new TreeElementComparer());
		m_treeViewer.setContentProvider(new ViewContentProvider());
		m_treeViewer.setLabelProvider(new ViewLabelProvider(null,m_treeViewer));
		
		// create the tree !
		m_assignmentROOT = AssignmentTreeProvider.getInstance().createAssignmentTree();

		// sort this tree
		m_treeViewer.setComparator(new TreeComparator());

		// Kick the Tree !
		m_treeViewer.setInput(m_assignmentROOT);
        // expandToLevel opens the root and its children now. setAutoExpandLevel applies the same
        // depth whenever the input is set again.
        m_treeViewer.expandToLevel(2);
		m_treeViewer.setAutoExpandLevel(2);
		
		// set double click listener
		m_treeViewer.addDoubleClickListener(this);

		// transfer types for drag and drop
		Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer()};

        /**=====================================================================**
         * ACTIVATE DRAG & DROP SUPPORT FOR READ/WRITE ACCESS CONFIGURE THE DRAG AND DROPS ELEMENTS *
         * =====================================================================*
         */
		if (Repository.getInstance().getRights(VIEW_ID) == UserRight.OWNER) {
			// Only owners get drag (move) and drop (move or link). Both use
			// LocalSelectionTransfer, so the dragged selection is passed within this application.
			m_treeViewer.addDragSupport(DND.DROP_MOVE, types, new DNDSourceAssignTreeProcessor(m_treeViewer));
			m_treeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_LINK, types, new DNDTargetAssignTreeProcessor(m_treeViewer));	
		}
		
		// listen to standard cut/copy/paste keys
		m_treeViewer.getTree().addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// stateMask must equal Ctrl alone, so a combination that adds Shift or Alt
				// triggers no cut, copy or paste.
				if (e.stateMask == SWT.CTRL) {
					// Key code 120 runs a cut, 99 a copy and 118 a paste. Each is a fresh action
					// that works on the current selection and the shared clipboard.
					if (e.keyCode == 120) {
						DNDCutCopyAsnLinksAction cutAction = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_CUT, m_clipboard);
						cutAction.run();
					}
					else if (e.keyCode == 99) {
						DNDCutCopyAsnLinksAction copyAction = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_COPY, m_clipboard);
						copyAction.run();
					}
					else if (e.keyCode == 118) {
						DNDPasteToAsnTreeAction pasteAction = new DNDPasteToAsnTreeAction(m_treeViewer, m_clipboard);
						pasteAction.run();
					}
				}
				// Escape is checked without any modifier. It reads the pending cut/copy type
				// stored as text on the clipboard and restores tree icons for it, then empties the
				// clipboard and the shared DND state.
				if (e.keyCode == SWT.ESC) {
					String DNDType = (String)m_clipboard.getContents(TextTransfer.getInstance());
					m_treeIconManager.restoreAssignmentTreeIcons(m_treeViewer, DNDType);
					m_clipboard.clearContents();
					DNDShare.getInstance().clearDNDAsnTreeObjects();
				}
			}
		});

		// create right mouse click menu
		createContentMenu();
	
		setTitleImage(BMUI.IMAGE_ASSIGNMENTS);
	}

    /** =============================================================================================== **
     * createContentMenu()
     * 
     *  creates the context menu
     *
     * =============================================================================================== **/
	public void createContentMenu() {
		// first create a manager
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// now create the context menu
		Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
		m_treeViewer.getControl().setMenu(menu);

		// now register Menu to m_treeViewer
		getSite().registerContextMenu(menuMgr, m_treeViewer);
		// With remove-all-when-shown, every opening clears the menu and menuAboutToShow rebuilds
		// it from the current selection.
		menuMgr.setRemoveAllWhenShown(true);

		// listener for the context menu 
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// first comes always the refresh all 
					manager.add(new RefreshTreeAction(m_treeViewer, null, null, null));

                    manager.add(new Separator());			
					
					// Only the first selected element decides which entries appear, even when
					// several nodes are selected.
					StructuredSelection ssel = (StructuredSelection) (m_treeViewer.getSelection());
					if (ssel.isEmpty() != true) {
						Object o = ssel.getFirstElement();
						
						// Folder nodes only: GroupTreeObjectLast leaves are excluded here so they
						// reach the link branch below.
						if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {

							// create selection menu entry.
							GroupTreeObject gto = (GroupTreeObject) o;

							
                            // selected node is a policy assignment node
                            if (gto.getTreeObject().getType().equals(BMUI.type_assignment_pol)) {
	
								// A policy assignment node gets immediate and delayed
								// deploy/undeploy entries, each as an assign action paired with a
								// redeploy action. DEPLOY_VIRTUAL has no redeploy counterpart.
								AssignToNodeAction atnm_DEPLOY = new AssignToNodeAction(m_treeViewer, "DEPLOY");
								RedeployAction rda_DEPLOY = new RedeployAction(m_treeViewer, "DEPLOY");

								AssignToNodeAction atnm_UNDEPLOY = new AssignToNodeAction(m_treeViewer, "UNDEPLOY");
								RedeployAction rda_UNDEPLOY = new RedeployAction(m_treeViewer, "UNDEPLOY");

								AssignToNodeAction atnm_DEPLOY_VIRTUAL = new AssignToNodeAction(m_treeViewer, "DEPLOY_VIRTUAL");	

								AssignToNodeAction atnm_DEPLOY_DELAYED = new AssignToNodeAction(m_treeViewer, "DEPLOY_DELAYED");
								RedeployAction rda_DEPLOY_DELAYED = new RedeployAction(m_treeViewer, "DEPLOY_DELAYED");
	
								AssignToNodeAction atnm_UNDEPLOY_DELAYED = new AssignToNodeAction(m_treeViewer, "UNDEPLOY_DELAYED");
								RedeployAction rda_UNDEPLOY_DELAYED = new RedeployAction(m_treeViewer, "UNDEPLOY_DELAYED");
	
								manager.add(atnm_DEPLOY);
								manager.add(rda_DEPLOY);
								manager.add(atnm_UNDEPLOY);
								manager.add(rda_UNDEPLOY);
								manager.add(atnm_DEPLOY_VIRTUAL);								
								
								manager.add(new Separator());

								manager.add(atnm_DEPLOY_DELAYED);
								manager.add(rda_DEPLOY_DELAYED);
								manager.add(atnm_UNDEPLOY_DELAYED);
								manager.add(rda_UNDEPLOY_DELAYED);

								manager.add(new Separator());
							}

							// Every folder node, including the top level, can get a child folder
							// carrying the parent's type.
							AddGroupTreeObjectAction agtom1 = new AddGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_assignment,gto.getTreeObject().getType());
							manager.add(agtom1);


							// not for the toplevel node
							if (gto.getTreeObject().getType().equals(BMUI.type_toplevel) != true) {

								// Rename, delete, link adding and cut/copy/paste are withheld from
								// the top-level node.
								RenameGroupTreeObjectAction rgtom = new RenameGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_assignment);
								DeleteGroupTreeObjectAction dgtom = new DeleteGroupTreeObjectAction(m_treeViewer, BMUI.type_tree_assignment);
								manager.add(rgtom);
								manager.add(dgtom);

								manager.add(new Separator());
								
								// add policy and binary link actions for the selected node
								GtoAddPolicyLinkAction gtoAddPolicyLink = new GtoAddPolicyLinkAction(m_treeViewer, gto);
								GtoAddBinaryLinkAction gtoAddBinaryLink = new GtoAddBinaryLinkAction(m_treeViewer, gto);
								manager.add(gtoAddPolicyLink);			
								manager.add(gtoAddBinaryLink);			

                                manager.add(new Separator());
								
								// Folder cut and copy are offered only for folders that are not
								// policy assignments, while paste is offered for both.
								if (gto.getTreeObject().getType().equals(BMUI.type_assignment_pol) != true) {	
									DNDCutCopyAsnLinksAction cutAsn = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_CUT_ASN_FOLDER, m_clipboard);
								    DNDCutCopyAsnLinksAction copyAsn = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_COPY_ASN_FOLDER, m_clipboard);
								    manager.add(cutAsn);
								    manager.add(copyAsn);					
								}

								DNDPasteToAsnTreeAction pasteAction = new DNDPasteToAsnTreeAction(m_treeViewer, m_clipboard);
								manager.add(pasteAction);
							}
						} else if(o instanceof GroupTreeObjectLast){
							
							// create selection menu entry
							GroupTreeObjectLast gtol=(GroupTreeObjectLast) o;
							// type_mon and type_msg links get open and select-policy entries, and
							// binary links get select-binary. Links of any other type get only
							// delete, cut/copy and paste.
							String type=gtol.getTreeObject().getType();
							if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)){
							    OpenPolicyAction openMenu = new OpenPolicyAction(m_treeViewer, true);
							    manager.add(openMenu);	
								SelectPolicyInTreeAction selectMenu=new SelectPolicyInTreeAction(m_treeViewer);
								manager.add(selectMenu);
							} else if (type.equals(BMUI.type_assignment_bin)){
							    SelectBinaryInTreeAction selectBinMenu= new SelectBinaryInTreeAction(gtol);
								manager.add(selectBinMenu);
							}

							// delete assignment
							DeleteLink dl=new DeleteLink(m_treeViewer);
							manager.add(dl);
							manager.add(new Separator());
							
							// cut/copy assignment links
							DNDCutCopyAsnLinksAction cutAsnLinks = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_CUT_ASN_LINKS, m_clipboard);
							DNDCutCopyAsnLinksAction copyAsnLinks = new DNDCutCopyAsnLinksAction(m_treeViewer, DNDShare.DND_COPY_ASN_LINKS, m_clipboard);
							manager.add(cutAsnLinks);
							manager.add(copyAsnLinks);					

							// paste action
							DNDPasteToAsnTreeAction pasteAction = new DNDPasteToAsnTreeAction(m_treeViewer, m_clipboard);
							manager.add(pasteAction);
						}
					}// end of selection.isempty()
					// Add extra menuitems
					// 1. ExpandAll Items
					manager.add(new Separator());
					// Expand and collapse entries appear for any selection, including an empty
					// one.
					ExpandCollapseAction expandAction = new ExpandCollapseAction(m_treeViewer, "ExpandAll");
					manager.add(expandAction);
					ExpandCollapseAction collapseAction = new ExpandCollapseAction(m_treeViewer, "CollapseAll");
					manager.add(collapseAction);				
				} catch (RuntimeException e) {
					// A runtime failure is logged and stops adding entries, but whatever was added
					// before it still shows.
					RTLogger.print(5, "Error creating content menu " + e);
				}

			}// end of menuabouttoshow
		});// end listener
		//end createContentMenu()
	}
	
    /** =============================================================================================== **
     * getTreeViewer()
     *
     * @return Returns the used tree viewer object.
     *
     * =============================================================================================== **/    
    public TreeViewer getTreeViewer() {
        // Null when the user lacked rights at creation.
        return m_treeViewer;
    }

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Null when the view was closed for lack of rights, since no clipboard was created then.
		if (m_clipboard != null) {
			m_clipboard.dispose();
			m_clipboard = null;
		}
		super.dispose();
	}

	/** =============================================================================================== **
	 * doubleClick(DoubleClickEvent event)
	 * 
	 * This listener listens to a double click
	 * 
	 * @param event
	 *
	 * =============================================================================================== **/
	@Override
	public void doubleClick(DoubleClickEvent event) {
		TreeViewer treeViewer = (TreeViewer) event.getViewer();	
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		Object o = sel.getFirstElement();
		// Folders flip between expanded and collapsed on each double click.
		if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {
            // set the expanded state of the selected Treeobject
			m_treeViewer.setExpandedState(o, !m_treeViewer.getExpandedState(o));
		} else if (o instanceof GroupTreeObjectLast) {
			// open action of doubleclick
            GroupTreeObjectLast gtol=(GroupTreeObjectLast)o;
			String type=gtol.getTreeObject().getType();
			// Types are compared ignoring case here, unlike the exact match used by the context
			// menu.
			if (type.equalsIgnoreCase(BMUI.type_assignment_bin)) {
                // now highlight the binary in the core tree
                SelectBinaryInTreeAction abm=new SelectBinaryInTreeAction(gtol);
                abm.run();
			} else if (type.equalsIgnoreCase(BMUI.type_mon)|| type.equalsIgnoreCase(BMUI.type_msg)) {
				// Opening a policy also needs the policy right above DISABLED. Without it the
				// double click does nothing.
				if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.DISABLED) {
                    // get the selected full policy 
					OpenPolicyAction action = new OpenPolicyAction((TreeViewer) event.getViewer(), true);
					action.run();
				}
			}
		}
		// end of doubleClick
	}

}

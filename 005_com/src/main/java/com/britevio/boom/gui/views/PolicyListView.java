/*
 * Shows the policy tree as an Eclipse view and runs the user's actions on it: creating, renaming,
 * moving, deploying, comparing and testing policies. createPartControl first checks the user's
 * policy rights and either shows only a close prompt or builds the tree viewer from
 * PolicyTreeProvider. It then wires drag and drop, keyboard clipboard shortcuts and a context menu
 * onto that viewer. The menu is rebuilt every time it opens, based on the current selection. The
 * viewer, clipboard, shell and root built there are shared state that every later menu action,
 * shortcut and double-click uses, so all of those depend on createPartControl having completed the
 * full path.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.PolicyType;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.actions.AddGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.AddPolicyAction;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.CutGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.DeleteGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.DeletePolicyAction;
import com.britevio.boom.gui.views.actions.DupliactePolicyAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ExportPolicyAction;
import com.britevio.boom.gui.views.actions.ExportPolicyCSVAction;
import com.britevio.boom.gui.views.actions.ImportOVPolicy;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.PolicyCompareActioin;
import com.britevio.boom.gui.views.actions.PolicyObjectTestingAction;
import com.britevio.boom.gui.views.actions.PolicyRenamingAction;
import com.britevio.boom.gui.views.actions.PolicySearchTextTestingAction;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.RefreshTreeAction;
import com.britevio.boom.gui.views.actions.RenameGroupTreeObjectAction;
import com.britevio.boom.gui.views.actions.SearchPolicyAction;
import com.britevio.boom.gui.views.actions.ShowMessagesForSource;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.boom.gui.views.dnd.DNDCutCopyPolicyAction;
import com.britevio.boom.gui.views.dnd.DNDPasteToPolicyTreeAction;
import com.britevio.boom.gui.views.dnd.DNDSourceTreeProcessor;
import com.britevio.boom.gui.views.dnd.DNDTargetTreeProcessor;
import com.britevio.boom.gui.views.dnd.DNDTreeIconManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.io.File;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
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
import org.eclipse.ui.part.ViewPart;

public class PolicyListView extends ViewPart implements IDoubleClickListener {

	/**
	 * View id that both hide calls pass to findView so the page can locate this view and close it.
	 */
	public static final String ID = "com.britevio.boom.gui.views.policylistview"; 

	/**
	 * Shell of the view's parent, passed to the renaming and related-info actions so their dialogs
	 * have an owner.
	 */
	public Shell      m_parentShell= null;
	
	protected STreeViewer m_treeViewer;
	/**
	 * Root of the policy tree built in createPartControl; it is the viewer input and is handed to
	 * the export actions.
	 */
	public GroupTreeObject    m_policyROOT;
	
	/**
	 * Static handle set by the constructor, so it holds the most recently constructed view, or
	 * null before any exists.
	 */
	public static PolicyListView m_plv      = null;
	
	/**
	 * Data key stored on the viewer with value POLICY_LIST, letting shared code tell this tree
	 * apart from other tree viewers.
	 */
	public static String  TREE_VIEWER_TYPE           = "TREE_VIEWER_TYPE";
	public static String  POLICY_LIST                = "POLICY_LIST";
	/**
	 * Transfer-type strings passed to the cut/copy actions; the plain forms come from keyboard
	 * shortcuts, the POLICY and POLICY_FOLDER forms from the menu for leaf and folder selections.
	 */
	public static String  DND_COPY                   = "DND_COPY"; 
	public static String  DND_CUT                    = "DND_CUT"; 
	public static String  DND_COPY_POLICY            = "DND_COPY_POLICY"; 
	public static String  DND_CUT_POLICY             = "DND_CUT_POLICY"; 
	public static String  DND_COPY_POLICY_FOLDER     = "DND_COPY_POLICY_FOLDER"; 
	public static String  DND_CUT_POLICY_FOLDER      = "DND_CUT_POLICY_FOLDER"; 
	 
	/**
	 * Created only on the full-rights path of createPartControl, so it stays null when rights are
	 * insufficient; dispose checks for that.
	 */
	private Clipboard m_clipboard = null;
	private DNDTreeIconManager        m_treeIconManager = null;
	
	/**
	 * Returns the instance recorded by the constructor, without checking whether that view has
	 * been disposed.
	 */
	public synchronized static PolicyListView getInstance() {
		return m_plv;
	}

	public PolicyListView() {
		m_plv      = this;
	}

	/**
	 * Creates the policy tree viewer and initializes it.
	 */
	@Override
	public void createPartControl(final Composite parent) {
		
		// Hide ViewPart if no ReadRights on Tree
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.GUEST) {
			// Insufficient-rights path: shows a message and a Close button, and also schedules a
			// UI job that hides the view on its own, so the button only matters if the job has not
			// run yet.
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
				}
			});
			UIJob uiJob = new UIJob("Close View"+ID) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob); 
			// Returning here leaves the viewer, clipboard and icon manager null, so later calls
			// must tolerate that (see setFocus and dispose).
			return;
		}
		
		m_parentShell = parent.getShell();
		// The clipboard wraps a native resource and is released in dispose.
		m_clipboard   = new Clipboard(Display.getCurrent());
		m_treeIconManager = new DNDTreeIconManager();
		
		parent.setLayout(new GridLayout(1, false));
		// The filter row is created before the tree so the grid layout places it above the tree.
		new FilterComposite(parent, this);
			
		// MULTI allows the multi-element selections the menu and double-click handle; VIRTUAL lets
		// items be created lazily.
		m_treeViewer = new STreeViewer(parent, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.VIRTUAL);
		m_treeViewer.setData(TREE_VIEWER_TYPE, POLICY_LIST);
		
		m_treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Hash lookup maps elements to tree items, and TreeElementComparer supplies the equality
		// and hash codes used for that lookup, so elements it considers equal resolve to the same
		// item.
		m_treeViewer.setUseHashlookup(true);
		m_treeViewer.setComparer(new TreeElementComparer());
		
		m_treeViewer.setContentProvider(new ViewContentProvider());
		m_treeViewer.setLabelProvider(new ViewLabelProvider(null, m_treeViewer));

		// The content and label providers must be set before setInput, because setInput makes the
		// viewer ask them for children and labels.
		m_policyROOT = PolicyTreeProvider.getInstance().createPolicyTree();
		
		m_treeViewer.setInput(m_policyROOT);
		// Level 2 shows the root together with its direct children expanded.
		m_treeViewer.expandToLevel(2);
		
		m_treeViewer.addDoubleClickListener(this); 
		
		// Drag and drop Support for Tree
	    final Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer() };
	    // Local selection transfer only moves selections within this application; both source and
	    // target accept move and link.
	    this.m_treeViewer.addDragSupport(DND.DROP_MOVE| DND.DROP_LINK, types, new DNDSourceTreeProcessor(this.m_treeViewer));
	    this.m_treeViewer.addDropSupport(DND.DROP_MOVE| DND.DROP_LINK, types, new DNDTargetTreeProcessor(this.m_treeViewer));
		
		m_treeViewer.getTree().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// do nothing
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Equality (not a bit test) means the shortcuts fire only when Ctrl is the sole
				// modifier; for example, Ctrl+Shift with the same key does nothing.
				if(e.stateMask == SWT.CTRL) {
					// Key codes 120, 99 and 118 map to the cut, copy and paste actions; each
					// keypress builds a fresh action on the current selection and the shared
					// clipboard.
					if(e.keyCode == 120){
						//do DNDCutCopyPolicyAction
						DNDCutCopyPolicyAction cutAction=new DNDCutCopyPolicyAction(m_treeViewer,DND_CUT,m_clipboard);
						cutAction.run();
					}
					else if(e.keyCode == 99){
						//do DNDCutCopyPolicyAction
						DNDCutCopyPolicyAction copyAction=new DNDCutCopyPolicyAction(m_treeViewer,DND_COPY,m_clipboard);
						copyAction.run();
					}
					else if(e.keyCode == 118){
						//do DNDPasteToPolicyTreeAction
						DNDPasteToPolicyTreeAction pasteAction =new DNDPasteToPolicyTreeAction(m_treeViewer,m_clipboard); 
						pasteAction.run();
					}
				}
				// Key code 27 is handled with or without modifiers: it reads the text on the
				// clipboard as the pending transfer type, restores the tree icons for that type,
				// and then empties the clipboard.
				if( e.keyCode == 27 ){
					String dndType = (String) m_clipboard.getContents(TextTransfer.getInstance());
					//Restore Icon to old Icon
					m_treeIconManager.restorePolicyTreeIcons(m_treeViewer, dndType);
					//clean the clipboard
					m_clipboard.clearContents();
				}
				
			}
			
		});
		
	    // The menu is built last because it registers against the viewer's control, which must
	    // already exist.
	    createContentMenu();
	    this.setTitleImage(BMUI.IMAGE_NAG);
	}// end of CreateControl() 
	
	/**
	 * create a context-menu with PolicyView-Actions
	 */
	public void createContentMenu() {

		 /** Create menu manager. */
		final MenuManager menuMgr = new MenuManager( "#PopupMenu" );                 
		// The menu is attached to the tree control, and registerContextMenu lets the workbench
		// contribute extra items into the menu's "additions" group.
		final Menu menu           = menuMgr.createContextMenu( m_treeViewer.getControl() );
		m_treeViewer.getControl().setMenu( menu );
		getSite().registerContextMenu( menuMgr, m_treeViewer );

		// With remove-all-when-shown, the menu is emptied before each display and menuAboutToShow
		// refills it, so every item reflects the current selection and rights.
		menuMgr.setRemoveAllWhenShown( true );

		menuMgr.addMenuListener( new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				try {

					// The Refresh action and the Search action further down are added for any
					// selection, including an empty one.
					StructuredSelection ssel = (StructuredSelection) m_treeViewer.getSelection();

					manager.add(new RefreshTreeAction(m_treeViewer, null,null,null));
					
					manager.add( new Separator() );

					// nur wenn object selektiert ist ...
					if (!ssel.isEmpty()) {
											
						// One element that the user cannot both read and modify marks the whole
						// selection read-only; that disables the mutating actions, while the copy,
						// export, deploy and open actions stay enabled. Elements that are not
						// GroupTreeObject are skipped.
						boolean selectionContainsReadOnlyElements = false;
						for (Iterator it = ssel.iterator(); it.hasNext();) {
							Object obj = it.next();
							if (! (obj instanceof GroupTreeObject)) continue;
							GroupTreeObject gt = (GroupTreeObject)obj;
							boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPolicyModify(gt);
							boolean permittedPolicyRead   = PolicyManager.getInstance().isPermittedPolicyRead(gt);
							
							if (!permittedPolicyModify || !permittedPolicyRead) {
								selectionContainsReadOnlyElements = true;
								break;
							}
						}	
						
						// Only the first selected element decides which menu layout appears; a
						// folder first and policies after still gets the folder menu.
						Object o = ssel.getFirstElement();

						// Folder branch. A top-level folder gets only add-folder, the
						// create-policy submenu and paste; import, rename, delete, cut and folder
						// cut/copy are hidden for it.
						if ((o instanceof GroupTreeObject) && (!(o instanceof GroupTreeObjectLast))) {

							GroupTreeObject gto = (GroupTreeObject) o;
							
							if (!gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
								//  ImportOVPOlicy Action
								Action act = new ImportOVPolicy(m_treeViewer, gto);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
							}
							

							// Named group where contributions registered through
							// registerContextMenu are inserted.
							manager.add(new Separator("additions"));
							manager.add( new Separator() );
							
							// AddGroupTreeObject
							Action act = new AddGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_policy, null);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							//RenameGroupTreeObject
							if (!gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
								act = new RenameGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_policy);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
								
								//DeleteGroupTreeObjectAction
								act = new DeleteGroupTreeObjectAction(m_treeViewer, BMUI.type_tree_policy);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
								
								//CutGroupTreeObjectAction
								act = new CutGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_policy);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
							}
							
							manager.add( new Separator() );
							
							createAddPolicySubMenu(manager,
									selectionContainsReadOnlyElements,
									gto);
							
							//PolicyRenaming
							if (!gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
								act = new PolicyRenamingAction(m_parentShell, m_treeViewer, PolicyRenamingDialog.RENAME_POLICY);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
							}

							manager.add( new Separator() );
							
							//DNDCutCopyAction 
							if (!gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
								act = new DNDCutCopyPolicyAction(m_treeViewer,DND_CUT_POLICY_FOLDER,m_clipboard);
								if (selectionContainsReadOnlyElements) act.setEnabled(false);
								manager.add(act);
								
								act = new DNDCutCopyPolicyAction(m_treeViewer,DND_COPY_POLICY_FOLDER,m_clipboard);
								manager.add(act);
							}
							
							act = new DNDPasteToPolicyTreeAction(m_treeViewer,m_clipboard); 
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							manager.add( new Separator() );
							                          
						} else if (o instanceof GroupTreeObjectLast) {
							// Policy (leaf) branch. Import and the create-policy submenu target
							// the leaf's parent folder, so new policies appear beside the selected
							// one.
							GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;

							//  ImportOVPOlicy Action
							Action act = new ImportOVPolicy(m_treeViewer, ((GroupTreeObjectLast)o).getParent());
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							ExportPolicyAction exportPolicyAction= new ExportPolicyAction(m_treeViewer, m_policyROOT);
							manager.add(exportPolicyAction);
							
                    		ExportPolicyCSVAction exportPolicyCSVAction = new ExportPolicyCSVAction(m_treeViewer, m_policyROOT);
							manager.add(exportPolicyCSVAction);
							
							manager.add( new Separator() );

							// Each deployment mode gets an assign action and a redeploy action,
							// except DEPLOY_VIRTUAL, which has only the assign action.
							manager.add(new AssignToNodeAction(m_treeViewer,"DEPLOY"));
							manager.add(new RedeployAction(m_treeViewer,"DEPLOY"));
							manager.add(new AssignToNodeAction(m_treeViewer,"UNDEPLOY"));
							manager.add(new RedeployAction(m_treeViewer,"UNDEPLOY"));
							manager.add(new AssignToNodeAction(m_treeViewer,"DEPLOY_VIRTUAL"));
							
							manager.add( new Separator() );
							
							manager.add(new AssignToNodeAction(m_treeViewer,"DEPLOY_DELAYED"));
							manager.add(new RedeployAction(m_treeViewer,"DEPLOY_DELAYED"));
							manager.add(new AssignToNodeAction(m_treeViewer,"UNDEPLOY_DELAYED"));
							manager.add(new RedeployAction(m_treeViewer,"UNDEPLOY_DELAYED"));

							manager.add( new Separator() );
							
							//OpenPolicyAction
							manager.add(new OpenPolicyAction(m_treeViewer, false));
							
							createAddPolicySubMenu(manager,
									selectionContainsReadOnlyElements,
									gtoLast.getParent());
							
								
							//DuplicatePolicy
							act = new DupliactePolicyAction(m_treeViewer);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							//PolicyRenaming
							act = new PolicyRenamingAction(m_parentShell, m_treeViewer, PolicyRenamingDialog.RENAME_POLICY);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							//DeletePolicy
							act = new DeletePolicyAction(m_treeViewer);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							manager.add( new Separator() );
							
							//DNDCutCopyAction 
							act=new DNDCutCopyPolicyAction(m_treeViewer,DND_CUT_POLICY,m_clipboard);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							manager.add(new DNDCutCopyPolicyAction(m_treeViewer,DND_COPY_POLICY,m_clipboard));
							act=new DNDPasteToPolicyTreeAction(m_treeViewer,m_clipboard);
							if (selectionContainsReadOnlyElements) act.setEnabled(false);
							manager.add(act);
							
							manager.add( new Separator() );

							//ShowRelatedPolicyInfo
							manager.add(new ShowRelatedPolicyInfosAction(m_treeViewer, m_parentShell));
							//PolicySourceAction
							manager.add(new ShowMessagesForSource(m_treeViewer));
							
							//PolicyCompareAction
							if(ssel.size() == 2 ){
								// Compare is offered only for exactly two selected policies, both
								// leaves and neither unsubmitted; for example, two submitted
								// policies give a compare with their names and types, while one
								// unsubmitted policy plus one submitted policy gives none.
								Object sel1 = ssel.toArray()[0];
		    	    	  		Object sel2 = ssel.toArray()[1];
		    	    	  		if(sel1 instanceof GroupTreeObjectLast && !(ssel.toArray()[0] instanceof GroupTreeObjectUnsubmitted)){
		    	    	  			if(sel2 instanceof GroupTreeObjectLast && !(ssel.toArray()[1] instanceof GroupTreeObjectUnsubmitted)){
		    	    	  				GroupTreeObjectLast p1=(GroupTreeObjectLast)sel1;
		    	    	  				GroupTreeObjectLast p2=(GroupTreeObjectLast)sel2;
		    	    	  				manager.add(new PolicyCompareActioin(p1.getName(),p1.getTreeObject().getType(),p2.getName(),p2.getTreeObject().getType()));
		    	    	  			}
		    	    	  		}
							}
						}	// End of GroupTreeObjectLast action creator
					}
					
					// Search is outside the selection checks, so it is always present.
					manager.add(new SearchPolicyAction());
					
					//Policy TEST actions
					Object o = ssel.getFirstElement();
					// Test actions apply to a leaf first element. The text-search test is always
					// added for a leaf; the object test additionally needs the policy file to
					// exist, to parse, and its first condition's application filter to equal
					// "SNMPTrapd". Only the first condition is inspected.
					if((o instanceof GroupTreeObject) && (o instanceof GroupTreeObjectLast)) {
						manager.add( new Separator() );
						
						PolicySearchTextTestingAction pstta = new PolicySearchTextTestingAction(m_treeViewer);
						manager.add(pstta);
												
						GroupTreeObject gto = (GroupTreeObject) o;
						String polName = gto.getTreeObject().getName();
						String polType = gto.getTreeObject().getType();
						File fileP = Repository.getInstance().fetchFile(polName, polType);
						if(fileP != null){
							PolicyManager pm = PolicyManager.getInstance();
							MsgPolicy m_msgPolicy = pm.getMessagePolicy(fileP);
							if(m_msgPolicy!= null) {
								Iterator<MsgCondition>  itMsgCond = m_msgPolicy.getConditions().getConditionList().iterator();
								// A policy with an empty condition list gives a null condition and
								// filter, so the object test is simply not added.
								MsgCondition mc = itMsgCond.hasNext() ? itMsgCond.next() : null;
								Object ret = (mc != null) ? mc.getApplicationFilter() : null;
								if("SNMPTrapd".equals(ret)) {
									PolicyObjectTestingAction potta = new PolicyObjectTestingAction(m_treeViewer);
									manager.add(potta);
								}							
							}
						}
					}
					manager.add( new Separator() );
					
					//Expand and Collapse
					manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
					manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
					
				} catch(RuntimeException e) {
			        // A runtime failure while building aborts the rest of the menu; items already
			        // added remain and the error is only logged.
			        RTLogger.print(5, "Error creating context menu", e);
				}
			}
			
			// Builds the "Create Policy ..." submenu under id "addpolicy" with thirteen entries,
			// seven monitor types and six message types. Each entry creates its policy in the
			// given folder gto.
			private void createAddPolicySubMenu(IMenuManager manager,
					boolean selectionContainsReadOnlyElements,
					GroupTreeObject gto) {
				// AddPolicy Submenu
				MenuManager policyActions = new MenuManager("Create Policy ...", "addpolicy"); 

				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_EXTERNAL);
				
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_EXEC);
				
					addActionP (policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_OPM_LBL);
				
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_OPM_TABLE);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_OPM_PUNCHCARD);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_SNMP_WALK);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_mon, PolicyType.MON_JAVA);

				// Message source policies
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_INDI);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_LOGFIL);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_TRANSACT_LOGFILE);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_TRANSACT_LOGFILE_ML);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_NAGIN);
				addActionP(policyActions, gto, selectionContainsReadOnlyElements,
						BMUI.type_msg, PolicyType.MSG_SNMP_TRAP);

				// Add policy sub menu to local menu
				manager.add(policyActions);
			}
			
			// Adds one create action for the category typeMon and type monExternal, disabled when
			// the selection is read-only.
			private void addActionP(MenuManager policyActions, GroupTreeObject gto,
					boolean selectionContainsReadOnlyElements, String typeMon, PolicyType monExternal) {
				Action act = new AddPolicyAction(m_treeViewer, gto,
				typeMon, monExternal);
				if (selectionContainsReadOnlyElements) act.setEnabled(false);
				policyActions.add(act);
			}
		});
	}
	
	/**
	 * Returns the root built in createPartControl, or null if the view took the
	 * insufficient-rights path.
	 */
	public GroupTreeObject getPolicyRoot() {
		return m_policyROOT;
	}

	public TreeViewer getTreeViewer() {
		return m_treeViewer;
	}

	@Override
	public void dispose() {
		// The null check covers the insufficient-rights path, where no clipboard was created.
		if (m_clipboard != null) {
			m_clipboard.dispose();
		}
		// Calling super last lets the view part finish its own teardown after the clipboard is
		// released.
		super.dispose();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		// Any Throwable is swallowed, which includes the null viewer left by the
		// insufficient-rights path.
		try {
			m_treeViewer.getControl().setFocus();
		} catch(Throwable e) {
			
		}
	}
	
	
	

	@Override
	public void doubleClick(DoubleClickEvent event) {	

         // The selection is read from the viewer that fired the event, but the display call and
         // the expansion toggle both use m_treeViewer.
         ISelection iSelect = event.getViewer().getSelection();
         
         int size = ((IStructuredSelection)iSelect).size();

         // With a single element, a policy is opened and a folder toggles between expanded and
         // collapsed; an empty selection does nothing.
         if(size == 1){
        	 Object  obj = ((IStructuredSelection)iSelect).getFirstElement();
             if (obj instanceof GroupTreeObjectLast) {
				 GroupTreeObjectLast l = (GroupTreeObjectLast) obj;
					 PolicyView.displayPolicy(l, m_treeViewer);
			 } else if (obj instanceof GroupTreeObject) {
				 m_treeViewer.setExpandedState(obj,
						 ! m_treeViewer.getExpandedState(obj) );
			 }
         }
         else if(size > 1){
        	 // With several elements, each selected policy is opened in turn and folders are
        	 // ignored; for example, one folder plus two policies opens two policies.
        	 Iterator it = ((IStructuredSelection)iSelect).iterator();
        	 while(it.hasNext()){
        		 Object  o  = it.next();
        		 if(o instanceof GroupTreeObjectLast){
        			 GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
        			 PolicyView.displayPolicy(gtol, m_treeViewer);
        		 }
        	 }
         }
	}
	
}

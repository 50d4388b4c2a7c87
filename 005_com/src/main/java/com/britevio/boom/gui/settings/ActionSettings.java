/*
 * Builds a settings section where the user picks up to fifteen agent actions as fast actions,
 * using two trees side by side. The left tree is a clone of the repository action tree with server
 * actions and emptied groups removed. The right tree is rebuilt from the favourite action IDs held
 * in m_actionFavorites. Moving actions between the trees (the " >> " and " << " buttons, or a
 * double-click) changes both the right-hand tree m_actFavRoot and that ID list, so the two must
 * stay in step. The Apply button calls UISettings.storeAndReload. createSection must run first,
 * because every other method relies on the viewers, roots and favourites list it sets up.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.policies.ViewLabelProviderMPIExport;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ActionSettings implements SelectionListener, ISelectionChangedListener, IDoubleClickListener{

	/**
	 * Root of the filtered, cloned action tree shown in the left viewer; createActionFavoriteTree
	 * reads its leaves.
	 */
	private GroupTreeObject m_actRoot = null;
	/**
	 * Root of the fast-action tree; its leaf count is the number of fast actions checked against
	 * MAX_NUM_OF_FAST_ACTION.
	 */
	private GroupTreeObject m_actFavRoot = null;
	
	private STreeViewer m_tv_act = null;
	private TreeViewer m_tv_actFav = null;
	
	private GUIDisplayElements m_gui = null;
	private FormToolkit m_toolkit = null;
	
	/**
	 * Size template only: createTreeGridData copies its hints into a new GridData for each tree
	 * instead of handing this shared instance to both.
	 */
	private static GridData m_gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true);
	
	private Button m_add_btn = null;
	private Button m_remove_btn = null;
	
	private Composite m_selCountComp = null;
	private Label m_selCountLabel = null;
	
	private Composite m_fastActionCountComp = null;
	private Label m_fastActionCountLabel = null;
	
	static{ m_gd_tree.heightHint = 200; m_gd_tree.widthHint = 150; }
	/**
	 * Key under which each viewer stores ACTION or ACTION_FAVORITS, so the shared listeners can
	 * tell which tree fired the event.
	 */
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	public static String ACTION = "ACTION";
	public static String ACTION_FAVORITS = "ACTION_FAVORITS";
	/**
	 * widgetSelected compares btn.getData() against these strings, so the names passed to
	 * addButton must match them exactly.
	 */
	public static String ADD_ACTION_BTN = "ADD_ACTTION_BTN";
	public static String REMOVE_ACTION_BTN = "REMOVE_ACTTION_BTN";
	
	private Button m_btn_apply = null;
	private static String BTN_APPLY = "BTN_APPLY";
	
	/**
	 * Favourite action IDs taken from UISettings in createSection; an ID is added only when its
	 * leaf is actually placed in the fast-action tree, and removed when that leaf is removed.
	 */
	private List<String> m_actionFavorites = null;
	
	/**
	 * Upper limit on leaves in m_actFavRoot; it is checked before each individual add, not once
	 * per batch.
	 */
	public static final int MAX_NUM_OF_FAST_ACTION = 15;
	
	public ActionSettings(){
		m_gui = new GUIDisplayElements();
		m_toolkit = BMUI.getFormToolkit( Display.getCurrent() );
	}
	
	
	/**
	 * Lays out a three-column grid: a row of headings, then action tree, button column and
	 * fast-action tree, then the selection counter, an empty filler and the fast-action counter.
	 * Without the actions right, only the Apply footer is created and all viewer fields stay null.
	 */
	public void createSection( Composite parent ){
		
		// get favorites
		m_actionFavorites = UISettings.getInstance().getActionSettings();
				
		Composite mainComposite = m_toolkit.createComposite( parent, SWT.NONE );
		mainComposite.setLayout( new GridLayout(3, false) );
		mainComposite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
		
		m_gui.addTextField(mainComposite, null, "Agent Actions: ", 2, 1, 0, 0, null);
		m_gui.addTextField(mainComposite, null, "Fast Actions: ", 1, 1, 0, 0, null);
		
		// Only users whose actions right is above DISABLED get the trees and move buttons.
		if( Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) > UserRight.DISABLED ){
			m_tv_act = new STreeViewer( mainComposite, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			m_tv_act.getTree().setLayoutData( createTreeGridData() );
			m_tv_act.setData(TREE_VIEWER_TYPE, ACTION);
			m_tv_act.setUseHashlookup(true);
			m_tv_act.setContentProvider(new ViewContentProvider());
			m_tv_act.setLabelProvider(new ViewLabelProvider(null,null));
			// m_actRoot must be built before createActionFavoriteTree runs below, because that
			// method collects its leaves from m_actRoot.
			m_actRoot = createActionTree();
			m_tv_act.setInput(m_actRoot);
			m_tv_act.expandToLevel(1);
			m_tv_act.addSelectionChangedListener(this);
			m_tv_act.addDoubleClickListener(this);
			
			Composite btnComp = new Composite( mainComposite, SWT.NONE );
			btnComp.setLayout( new GridLayout( 1, false ) );
			btnComp.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );
			m_add_btn = m_gui.addButton(btnComp, ADD_ACTION_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_btn = m_gui.addButton(btnComp, REMOVE_ACTION_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
			
			m_tv_actFav = new STreeViewer( mainComposite, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
			m_tv_actFav.getTree().setLayoutData( createTreeGridData() );
			m_tv_actFav.setData(TREE_VIEWER_TYPE, ACTION_FAVORITS);
			m_tv_actFav.setUseHashlookup(true);
			m_tv_actFav.setContentProvider(new ViewContentProvider());
			m_tv_actFav.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_actFav));
			m_actFavRoot = createActionFavoriteTree();
			m_tv_actFav.setInput(m_actFavRoot);
			m_tv_actFav.addSelectionChangedListener(this);
			m_tv_actFav.addDoubleClickListener(this);
			
			m_selCountComp = new Composite(mainComposite, SWT.NONE);
			GridLayout gl = new GridLayout( 1, false );
			gl.horizontalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			m_selCountComp.setLayout(gl);
			m_selCountComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			m_selCountLabel = m_gui.addTextField(m_selCountComp, null, "Selected: 0", 1, 1, 0, 0, null);
			
			// Empty label that fills the middle column of the counter row, so the fast-action
			// counter lines up under the right tree.
			m_gui.addTextField(mainComposite, null, "", 1, 1, 0, 0, null);
			
			m_fastActionCountComp = new Composite(mainComposite, SWT.NONE);
			gl = new GridLayout( 2, false );
			gl.horizontalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			m_fastActionCountComp.setLayout(gl);
			m_fastActionCountComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			// Starts as "Fast-Actions: N"; once refreshTree has run, updateFastActionCounter
			// replaces it with "Total N".
			m_fastActionCountLabel = m_gui.addTextField(m_fastActionCountComp, null, "Fast-Actions: " + String.valueOf(m_actFavRoot.getAllGTOLs().size()), 1, 1, 0, 0, null);
			((GridData)m_fastActionCountLabel.getLayoutData()).horizontalAlignment = SWT.FILL;
			((GridData)m_fastActionCountLabel.getLayoutData()).grabExcessHorizontalSpace = true;
			Label max_label = m_gui.addTextField(m_fastActionCountComp, null, "(max " + MAX_NUM_OF_FAST_ACTION + ")", 1, 1, 0, 0, null);
			max_label.setAlignment(SWT.RIGHT);
			((GridData)max_label.getLayoutData()).horizontalAlignment = SWT.RIGHT;
			
		}
		
		Composite compFooter = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout( 1, true );
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compFooter.setLayout(gl);
		compFooter.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true));
		m_btn_apply = m_gui.addButton(compFooter, BTN_APPLY, " Apply ", true, 80, 60, SWT.NONE, this);
		m_btn_apply.setToolTipText("Apply Changes");
		m_btn_apply.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		
		// Lays out the parent again so the controls added here are sized and placed.
		parent.layout(true);
	}
	
	
	/**
	 * Works on the clone of the repository tree for m_tv_act. The first pass removes every leaf
	 * whose Action is a server action. The second pass removes groups that no longer have
	 * elements. If cloning throws, the method returns null.
	 */
	public GroupTreeObject createActionTree(){
		GroupTreeObject actionTreeCloned = null;
		try {
			actionTreeCloned = Repository.getInstance().getActionTree(m_tv_act).clone();
			List<GroupTreeObject> groups = actionTreeCloned.getAllGroups();
			Iterator<GroupTreeObject> it = groups.iterator();
			while(it.hasNext()){
				GroupTreeObject gto = it.next();
				List<GroupTreeObjectLast> actionList = gto.getAllGTOLs();
				Iterator<GroupTreeObjectLast> it2 = actionList.iterator();
				while (it2.hasNext()) {
					GroupTreeObjectLast gtol = it2.next();
					Action action = getActionObject(gtol);
					// server actions are not offered as fast actions
					if(action != null && action.m_serverAction)
						gtol.getParent().removeElement(gtol); 
				}
			} 
			
			// drop groups left empty
			it = groups.iterator();
			// Goes over the group list gathered before the removals, so a group whose actions were
			// all server actions is now empty and is dropped here.
			while(it.hasNext()){
				GroupTreeObject gto = it.next();
				if( !gto.hasElements() )
					gto.getParent().removeElement( gto );
			}
			
			
			return actionTreeCloned;
		} catch (CloneNotSupportedException e) {
			// Nothing
		}
		return actionTreeCloned;
	}
	
	/**
	 * Gives each tree its own GridData with the shared 150x200 size hints, filling and grabbing
	 * space in both directions.
	 */
	private static GridData createTreeGridData(){
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = m_gd_tree.heightHint;
		gd.widthHint = m_gd_tree.widthHint;
		return gd;
	}
	
	/**
	 * Returns null for leaves whose tree object does not hold an Action.
	 */
	private Action getActionObject( GroupTreeObjectLast gtol ){
		Object o = gtol.getTreeObject().getObject();
		if( o instanceof Action)
			return (Action) o;
		return null;
	}
	
	/**
	 * Builds a fresh "Actions" root with one level of groups. For each leaf of m_actRoot whose
	 * Action ID is a favourite, a clone goes under a root child named after the leaf's parent, and
	 * that child is created if missing. For example, favourites ["a1"] with a1 under group "Net"
	 * yield Actions/Net/a1. Favourite IDs missing from m_actRoot, such as server actions, produce
	 * no leaf.
	 */
	public GroupTreeObject createActionFavoriteTree(){
		GroupTreeObject root = new GroupTreeObject( new TreeObject("Actions", BMUI.type_folder, null) );
		List<GroupTreeObjectLast> gtolList = m_actRoot.getAllGTOLs();
		Iterator<GroupTreeObjectLast> it = gtolList.iterator();
		while (it.hasNext()) {
			GroupTreeObjectLast gtol = it.next();
			Object o = gtol.getTreeObject().getObject();
			if( o != null && o instanceof Action ){
				Action action = (Action) o;
				if( m_actionFavorites.contains(action.m_ID) ){
					try {
						GroupTreeObject parent = root.getChild(gtol.getParent().getName(), "");
						if( parent == null ){	// create new node
							parent = new GroupTreeObject( new TreeObject(gtol.getParent().getName(), gtol.getParent().getType(), null) );
							root.addElement( parent );
							parent.addElement( gtol.clone() );
						}else{
							// check if child already exists
							if( parent.findElement(gtol.getName(), gtol.getType()) == null)
								parent.addElement( gtol.clone() );
						}
					} catch (CloneNotSupportedException e) {
						RTLogger.print(5, "UI Settings: Error cloning/adding element to Fast-Action tree: " + gtol.getName(), e);
					}
				}
			}
		}
		
		return root;
	}
	
	
	/**
	 * Adds the left-tree selection to the fast actions, then refreshes the right tree whether or
	 * not anything was added. With 14 fast actions and three leaves selected, the first is added,
	 * the second call returns true, the loop stops and the limit message is shown.
	 */
	public void processAddToFavorites(){
		if( m_tv_act == null || m_tv_actFav == null || m_actFavRoot == null ){
			RTLogger.print(5, "UI Settings: Error proccessing AddToFavorites. ");
			return;
		}
		
		StructuredSelection ssel = (StructuredSelection) m_tv_act.getSelection();
		if( ssel == null || ssel.isEmpty() )
			return;
		boolean maxNumReached = false;
		// If the limit is already reached, nothing is added and only the message is shown.
		if(getNumberOfFastActions() < MAX_NUM_OF_FAST_ACTION){
			Iterator<?> it = ssel.iterator();
			while(it.hasNext()){
				// Selection elements are cast to GroupTreeObject; leaves are GroupTreeObjectLast
				// and are tested first.
				GroupTreeObject gto = (GroupTreeObject) it.next();
				if( gto instanceof GroupTreeObjectLast )
					maxNumReached = addElementGtol((GroupTreeObjectLast) gto);
				else
					maxNumReached = addElementGto( gto );
				if(maxNumReached) break;
			}
		}else{ maxNumReached = true; }
		if(maxNumReached) new ShowMessageBox("Adding Fast-Actions", "You have reached the Maximum number of " + MAX_NUM_OF_FAST_ACTION + " Fast-Actions!", 2); 
			
		refreshTree( m_tv_actFav, m_actFavRoot );
	}
	
	
	/**
	 * Ensures a group matching the selected group's path and type exists in the fast-action tree,
	 * creating an empty one directly under the root if needed. It then adds the group's leaves one
	 * by one and stops at the first call that reports the limit. It returns true only when the
	 * limit stopped it.
	 */
	public boolean addElementGto( GroupTreeObject actionGroupGTO ){
		boolean maxNumReached = false;
		if( actionGroupGTO == null )
			return maxNumReached;
		if( getNumberOfFastActions() >= ActionSettings.MAX_NUM_OF_FAST_ACTION )
			return true;
		
		GroupTreeObject existingActionGroup = m_actFavRoot.searchPath(actionGroupGTO.getPath(), actionGroupGTO.getType());
		if( existingActionGroup == null ){
			GroupTreeObject actionGroupGto = new GroupTreeObject( new TreeObject(actionGroupGTO.getName(), actionGroupGTO.getType(), null) );
			m_actFavRoot.addElement( actionGroupGto );
		}
		Iterator<GroupTreeObjectLast> it = actionGroupGTO.getAllGTOLs().iterator();
		while(it.hasNext()){
			GroupTreeObjectLast action = it.next();
			maxNumReached = addElementGtol( action );
			if(maxNumReached) break;
		}
		return maxNumReached;
	}
	
	/**
	 * Returns true only when the limit is already reached. It returns false when the leaf holds no
	 * Action, when its ID is already a favourite, or after adding it. A leaf whose path already
	 * exists in the fast-action tree is not added again, and its ID is not recorded.
	 */
	public boolean addElementGtol(GroupTreeObjectLast actionGTOL){
		boolean maxNumReached = false;
		if( actionGTOL == null )
			return maxNumReached;
		
		Object o = actionGTOL.getTreeObject().getObject();
		if( o != null && o instanceof Action ){
			Action action = (Action) o;
			// The limit is checked before the duplicate check, so at fifteen even an existing
			// favourite reports true.
			if( getNumberOfFastActions() >= ActionSettings.MAX_NUM_OF_FAST_ACTION )
				return true;
			if( m_actionFavorites.contains(action.m_ID) )
				return maxNumReached;
			
			GroupTreeObject existingParent = m_actFavRoot.searchPath( actionGTOL.getParentPath(), actionGTOL.getParent().getType() );
			GroupTreeObject existingGTO = m_actFavRoot.searchPath( actionGTOL.getPath(), actionGTOL.getType() );
			
			// No matching parent group, so one named after the leaf's parent is created under the
			// root and the cloned leaf is put into it.
			if( existingParent == null ){
				try {
					GroupTreeObject actionGroupGto = new GroupTreeObject( new TreeObject( actionGTOL.getParent().getName(),actionGTOL.getParent().getType(), null) );
					m_actFavRoot.addElement(actionGroupGto);
					actionGroupGto.addElement( actionGTOL.clone() );
					m_actionFavorites.add(action.m_ID);
				} catch (CloneNotSupportedException e) {
					RTLogger.print(5, "Error cloning element " + actionGTOL.getName(), e);
				}
			}else{
				if( existingGTO == null ){
					try {
						GroupTreeObject clone = actionGTOL.clone();
						// The favourite ID is recorded only after the clone is attached, so the
						// list and the tree stay in step when cloning fails.
						if( clone != null ){
							existingParent.addElement( clone );
							m_actionFavorites.add(action.m_ID);
						}
					} catch (CloneNotSupportedException e) {
						RTLogger.print(5, "Error cloning element " + actionGTOL.getName(), e);
					}
				}
			}
			
		}
		return maxNumReached;
	}
	
	/**
	 * Removes each selected leaf, or every leaf of a selected group, from the fast-action tree and
	 * the favourites list, then refreshes the right tree.
	 */
	public void processRemoveFromFavorits(){
		if( m_tv_actFav == null || m_actFavRoot == null ){
			RTLogger.print(5, "UI Settings: Error proccessing RemoveFromFavorites. ");
			return;
		}
		
		StructuredSelection ssel = (StructuredSelection) m_tv_actFav.getSelection();
		if( ssel == null || ssel.isEmpty() )
			return;
			
		Iterator<?> it = ssel.iterator();
		while(it.hasNext()){
			GroupTreeObject gto = (GroupTreeObject) it.next();
			if( gto instanceof GroupTreeObjectLast )
				removeElementGtol((GroupTreeObjectLast) gto);
			else
				removeElementGto( gto );
		}
		
		refreshTree( m_tv_actFav, m_actFavRoot);
	}
	
	/**
	 * Removing all leaves of the group also removes the group itself, through removeElementGtol
	 * once it has become empty.
	 */
	private void removeElementGto( GroupTreeObject actionGroupGTO ){
		Iterator<GroupTreeObjectLast> it = actionGroupGTO.getAllGTOLs().iterator();
		while( it.hasNext() ){
			GroupTreeObjectLast gtol = it.next();
			removeElementGtol(gtol);
		}
	}
	
	/**
	 * Detaches the leaf and, if its group is left empty, removes that group from its own parent.
	 * It then drops the action ID from the favourites; List.remove(Object) removes only the first
	 * equal entry.
	 */
	private void removeElementGtol( GroupTreeObjectLast actionGTOL ){
		GroupTreeObject actionGroupGTOL = actionGTOL.getParent();
		actionGroupGTOL.removeElement(actionGTOL);
		if( !actionGroupGTOL.hasElements() )
			actionGroupGTOL.getParent().removeElement(actionGroupGTOL);
		Object o = actionGTOL.getTreeObject().getObject();
		if( o != null && o instanceof Action ){
			Action action = (Action) o;
			m_actionFavorites.remove(action.m_ID);
		}
	}
	
	/**
	 * Unlike createActionTree, this takes the repository tree without cloning or removing server
	 * actions, and it does not change the viewer input.
	 */
	public void actionTreeFreshLoad(){
		m_actRoot = Repository.getInstance().getActionTree( m_tv_act );
	}
	
	/**
	 * Re-sets the input and then restores the elements that were expanded before, so the user's
	 * open groups survive the rebuild. A null viewer or root does nothing. The fast-action counter
	 * is updated at the end.
	 */
	public void refreshTree(TreeViewer tv, GroupTreeObject root){
		if( tv == null || root == null )
			return;
		
		Object[] expanded = tv.getExpandedElements();
		tv.setInput( root );
		
		if( expanded == null || expanded.length == 0)
			tv.expandToLevel(0);
		else
			tv.setExpandedElements( expanded );
		
		tv.refresh();
		updateFastActionCounter();
	}
	
	/**
	 * Writes the number of fast-action leaves, as "Total N", into the selection label rather than
	 * the selected count.
	 */
	public void updateSelectionCounter(){
		if(m_selCountLabel == null || m_selCountLabel.isDisposed() )
			return;
		
		m_selCountLabel.setText("Total " + m_actFavRoot.getAllGTOLs().size() );
		m_selCountComp.layout(true);
	}
	
	/**
	 * Does nothing if the label was never created (no actions right) or has been disposed.
	 */
	public void updateFastActionCounter(){
		if(m_fastActionCountLabel == null || m_fastActionCountLabel.isDisposed() )
			return;
		
		m_fastActionCountLabel.setText("Total " + m_actFavRoot.getAllGTOLs().size() );
		m_fastActionCountComp.layout(true);
	}
	

	/**
	 * Dispatches on the data string set on the button; clicks on other sources are ignored.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if( e.getSource() instanceof Button ){
			Button btn = (Button) e.getSource();
			String name = (String)btn.getData();
			if( name.equals(ADD_ACTION_BTN) ){
				processAddToFavorites();
			}else if( name.equals(REMOVE_ACTION_BTN) ){
				processRemoveFromFavorits();
			}else if( name.equals(BTN_APPLY) ){
				// Triggers UISettings storeAndReload to store and reload the settings, which the
				// favourites list was taken from in createSection.
				UISettings.getInstance().storeAndReload();
			}
		}
	}

	
	public void widgetDefaultSelected(SelectionEvent e) {
		//nothing
	}
	
	
	/**
	 * With a non-empty selection in the action tree, it shows the selected count, enables " >> "
	 * and disables " << ". A selection in the fast-action tree does the reverse. An empty
	 * selection leaves both buttons unchanged.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		TreeViewer tv = (TreeViewer) event.getSource();
		String treeType = (String) tv.getData(TREE_VIEWER_TYPE);
		
		StructuredSelection ssel = (StructuredSelection)tv.getSelection();
		if ( !ssel.isEmpty() ){
			if( treeType.equals(ACTION) ){
				m_selCountLabel.setText( "Selected: " + ssel.size() );
				m_selCountComp.pack();
				m_add_btn.setEnabled(true);
				m_remove_btn.setEnabled(false);
			}else if( treeType.equals(ACTION_FAVORITS) ){
				m_remove_btn.setEnabled(true);
				m_add_btn.setEnabled(false);
			}
		}
		
	}
	
	
	/**
	 * Acts only on a single selected element. A leaf is moved to the other tree; a group has its
	 * expansion toggled. Leaves are tested first because GroupTreeObjectLast is also a
	 * GroupTreeObject, so testing the group type first would toggle leaves as well.
	 */
	public void doubleClick(DoubleClickEvent event) {
		Viewer v = event.getViewer();
		if( !(v instanceof TreeViewer) )
			return;
		
		TreeViewer tv = (TreeViewer) v;
		StructuredSelection ssel = (StructuredSelection)event.getViewer().getSelection();
		if( ssel.size() != 1 )
			return;
		Object obj = ssel.getFirstElement();
		
		if( obj instanceof GroupTreeObjectLast){
			if( tv.getData(TREE_VIEWER_TYPE).equals(ACTION) ){
				processAddToFavorites();
			}else if( tv.getData(TREE_VIEWER_TYPE).equals(ACTION_FAVORITS) ){
				processRemoveFromFavorits();
			}
		}else if( obj instanceof GroupTreeObject){
			// open or close folder
			tv.setExpandedState((GroupTreeObject)obj, !tv.getExpandedState((GroupTreeObject)obj));
		}
	}
	
	
	/**
	 * looks for an specific action id in the repository and returns the action if found otherwise null is returned
	 * @param id the action id to look for
	 * @return the matching action or null
	 */
	public static Action getActionFromRepo( String id ){
		// search action in repository
		GroupTreeObject actionTree = Repository.getInstance().m_actionRepository.getTree();
		// Linear search over every leaf of the full repository action tree, server actions
		// included. The first Action with an equal ID wins, and id must not be null because
		// id.equals is called.
		Iterator<GroupTreeObjectLast> it = actionTree.getAllGTOLs().iterator();
		while( it.hasNext() ){
			GroupTreeObjectLast gtol = it.next();
			Object o = gtol.getTreeObject().getObject();
			if( o != null && o instanceof Action ){
				Action action = (Action) o;
				if(id.equals(action.m_ID))
					return action;
			}
		}
		return null;
	}
	
	/**
	 * Counts leaves of m_actFavRoot, so it must not be called before that root has been built in
	 * createSection.
	 */
	public int getNumberOfFastActions(){
		return m_actFavRoot.getAllGTOLs().size();
	}
}

/*
 * A modal two-tree picker: the left tree shows the repository's node-group tree, or its agent tree
 * when selectAgents is set, and the right tree starts as an empty folder and collects clones of
 * what the user moves across with the " >> " and " << " buttons or by double-clicking. Paths taken
 * from the left have "/root/_Groups" replaced by "/root" when they are rebuilt on the right. The
 * pipe-separated string given to the constructor is replayed into the right tree once both trees
 * exist. On OK the right tree is turned back into a pipe-separated string of group paths with
 * "_Groups" restored, or of agent names, plus, for groups, a comma-separated OID list; callers
 * read these through the getters after the dialog closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.outages.StyledTreeLabelProvider_S;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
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

public class NodeGroupTreeDialog extends Dialog implements SelectionListener{

	/**
	 * Marker put on right-tree folders that the user chose directly; the output builders compare
	 * it with ==, so only this exact instance counts, and folders made by createPath as plain
	 * parents stay unmarked and are left out of the result.
	 */
	public static final String SELECTED = "SELECTED";
	/**
	 * Set to this in the constructor so the button handler can hand the dialog to the inner action
	 * classes.
	 */
	private NodeGroupTreeDialog m_instance = null;
	private org.eclipse.jface.viewers.TreeViewer m_tv_left;
	private org.eclipse.jface.viewers.TreeViewer m_tv_right;
	private GroupTreeObject m_root_NG_left = null;
	private GroupTreeObject m_root_NG_right = null;
	private GUIDisplayElements m_gui = null;
	private Button m_add_btn = null;
	private Button m_remove_btn = null;
    /**
     * widgetSelected compares a button's data with these two names to tell the add and remove
     * buttons apart.
     */
    private static String ADD_BTN = "SELECT_BUTTON";
    private static String REMOVE_BTN = "DESELECT_BUTTON";
    
    /**
     * Holds the caller's initial pipe-separated selection until okPressed replaces it with the
     * result; on cancel it still holds the input.
     */
    private StringBuffer m_nodeGroupsByPipe = null;
    /**
     * Only set by createOIDsSeparatedByComma, which okPressed runs in node-group mode, so
     * getSelectionOIDsSeparatedByComma must be read only after that.
     */
    private StringBuffer m_nodeGroupsByComma = null;
    private boolean m_selectAgents = false;
	
	/**
	 * currentSelection is split on '|' when the dialog area is built; an empty string splits into
	 * a single empty entry, which the replay then looks up like any other.
	 */
	public NodeGroupTreeDialog(Shell parentShell, String currentSelection, boolean selectAgents) {
		super(parentShell);
		super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);
		this.m_selectAgents = selectAgents;
		this.setDefaultImage(BMUI.IMAGE_PRODUCT);
		m_instance = this;
		m_nodeGroupsByPipe = new StringBuffer(currentSelection);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		m_gui = new GUIDisplayElements();
		Composite mainComp = (Composite)super.createDialogArea(parent);
		
		// Three columns, filled in child order: left tree, button column, right tree; the two
		// labels above them are placed first by addTextField.
		GridLayout gl = new GridLayout(3,false);
		gl.marginTop = 7;
		gl.marginRight = 7;
		gl.marginLeft = 7;
		
		mainComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		
		gd.widthHint = 600;
		gd.heightHint = 350;
		mainComp.setLayoutData(gd);
		
		
		m_gui.addTextField(mainComp, null, "Node Groups: ", 2, 1, 1, 1, null);
		if(m_selectAgents){
			m_gui.addTextField(mainComp, null, "Selected Agents: ", 1, 1, 1, 1, null);
		}
		else{
			m_gui.addTextField(mainComp, null, "Selected Node Groups: ", 1, 1, 1, 1, null);
		}
		
		// Order matters: the left tree must exist before the right tree is filled, because the
		// replay below reads m_root_NG_left and writes m_root_NG_right.
		createTreeLeft(mainComp);
		
		Composite btnComp = new Composite(mainComp,SWT.NONE);
		btnComp.setLayout(new GridLayout(1,false));
		btnComp.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false,1,1));
		
		m_add_btn = m_gui.addButton(btnComp, ADD_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
		m_remove_btn = m_gui.addButton(btnComp, REMOVE_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
		
		createTreeRight(mainComp);
		if(m_nodeGroupsByPipe!=null){
			if(this.m_selectAgents)
				this.initSelectionAgents();
			else
				this.initSelectionNG();
			
			m_tv_right.expandAll();
			m_tv_right.refresh();
		}	
			
		return mainComp;
		
	}

	/**
	 * Looks up each stored path as a folder in the left tree and mirrors it on the right, marked
	 * SELECTED, with clones of its direct children beneath. Example: "/root/_Groups/A/B" is found
	 * on the left and created on the right as "/root/A/B". Paths that are not found are dropped,
	 * and a child whose clone throws is skipped.
	 */
	private void initSelectionNG(){
		String[] pathes = this.m_nodeGroupsByPipe.toString().split("\\|");
		
		for(String path : pathes){
			GroupTreeObject gto = this.m_root_NG_left.getRoot().searchPath(path, BMUI.type_folder);
			if(gto!=null){
				String gtoPath = gto.getPath();
				gtoPath = gtoPath.replace("/root/_Groups", "/root");

				//create all the elements in the right tree
				GroupTreeObject leftObject = GroupTreeObject.createPath(gtoPath, m_root_NG_right); 
				leftObject.getTreeObject().setObject(SELECTED);
				
				//now add all the children
				for(GroupTreeObject gtoChild : gto.getElements()){
					if(gtoChild instanceof GroupTreeObject ){
						try{
							GroupTreeObject leftGtoChild = gtoChild.clone();
							leftObject.addElement(leftGtoChild);
						}
						catch(Throwable th){}
					}
				}
				
			}
		}
	}
	
	/**
	 * Each entry is an agent id; findElements may return several matches, one per place the agent
	 * appears. Matches whose parent path starts with "/root/Agents/" are skipped, so only group
	 * memberships are rebuilt, each as a clone under the mirrored parent path. Agents are not
	 * marked SELECTED; the agent result is read from leaf nodes instead.
	 */
	private void initSelectionAgents(){
		String[] agentIds = this.m_nodeGroupsByPipe.toString().split("\\|");
		
		for(String agentID : agentIds){
			List<GroupTreeObject> elements = this.m_root_NG_left.findElements(agentID,BMUI.type_agt);
			if(elements!=null){
				for(GroupTreeObject gtol : elements){
					String gtoPath = gtol.getParentPath();
					if(gtoPath.startsWith("/root/Agents/"))
						continue;
					gtoPath = gtoPath.replace("/root/_Groups", "/root");
					GroupTreeObject leftObject = GroupTreeObject.createPath(gtoPath, m_root_NG_right); 
					try{
						GroupTreeObject clone = gtol.clone();
						leftObject.addElement(clone);
					}
					catch(CloneNotSupportedException e1){
						e1.printStackTrace();
					}
				}
				
			}
		}
	}
	
	public void createTreeLeft(Composite parent){
		m_tv_left = new STreeViewer(parent,SWT.VIRTUAL | SWT.BORDER | SWT.MULTI);	
		
		m_tv_left.setUseHashlookup(true);  //use hashmap (== quick search)
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.widthHint = 250;
		gd.heightHint = 250;
		
		m_tv_left.getTree().setLayoutData(gd);
		m_tv_left.setContentProvider(new ViewContentProvider());
		m_tv_left.setLabelProvider(new StyledTreeLabelProvider());
		// The repository tree itself is the viewer input, so the right side works with clones and
		// never moves these objects.
		if(this.m_selectAgents)
			m_root_NG_left = com.britevio.boom.engine.Repository.getInstance().getAgentTree();
		else
			m_root_NG_left = com.britevio.boom.engine.Repository.getInstance().getNodeGroupTree();
		
		m_tv_left.setInput(m_root_NG_left);
		
		m_tv_left.expandAll();
		
		// The add button is enabled only when getTreeSelection finds something usable; in
		// node-group mode a selection of leaves alone yields nothing and disables it. Remove is
		// disabled while the left tree has a usable selection.
		m_tv_left.addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				if(getTreeSelection(m_tv_left).size()>0){
					m_gui.enableField(m_add_btn, true);
					m_gui.enableField(m_remove_btn, false);
				}
				else{
					m_gui.enableField(m_add_btn, false);
				}
					
			}
			
		});
		
		// A double-click on a single non-leaf runs addSelection; leaves are ignored. In agent mode
		// this adds every agent under the clicked group, because getTreeSelection expands groups
		// into their leaves.
		m_tv_left.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event) {
				ISelection iSelect = event.getViewer().getSelection();
				Object obj;
				int size = ((IStructuredSelection) iSelect).size();
				if(size == 1){
					obj = ((IStructuredSelection) iSelect).getFirstElement();
					if(obj instanceof GroupTreeObjectLast)
						return;
					else if (obj instanceof GroupTreeObject){
						addSelection();
					}
				}
			}
		});
		
		createTreeLeft_contentMenu();
	}
	
	/**
	 * Because of setRemoveAllWhenShown the menu is rebuilt each time it opens, with only
	 * expand-all and collapse-all entries; a RuntimeException while adding them is swallowed and
	 * the menu opens without them.
	 */
	public void createTreeLeft_contentMenu(){
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		Menu menu = menuMgr.createContextMenu(m_tv_left.getControl());
		m_tv_left.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager) {
				try{
					manager.add( new ExpandCollapseAction(m_tv_left, "ExpandAll"));
					manager.add( new ExpandCollapseAction(m_tv_left, "CollapseAll"));
				}
				catch(RuntimeException rte){
				}
			}

		});
	}
	
	public void createTreeRight(Composite parent){
		m_tv_right = new STreeViewer(parent,SWT.VIRTUAL | SWT.BORDER | SWT.MULTI);	
		m_tv_right.setUseHashlookup(true);  //use hashmap (== quick search)
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.widthHint = 250;
		gd.heightHint = 250;
		
		m_tv_right.getTree().setLayoutData(gd);
		m_tv_right.setContentProvider(new ViewContentProvider());
		m_tv_right.setLabelProvider(new StyledTreeLabelProvider_S());
		// The right root is a fresh folder named "root", matching the "/root" prefix that the
		// mirrored paths keep after "_Groups" is stripped.
		m_root_NG_right = new GroupTreeObject(new TreeObject("root",BMUI.type_folder,null) ); 
		m_tv_right.setInput(m_root_NG_right);
		m_tv_right.expandAll();
		
		// Mirror of the left listener: a usable right selection enables remove and disables add.
		m_tv_right.addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				if(getTreeSelection(m_tv_right).size()>0){
					m_gui.enableField(m_add_btn, false);
					m_gui.enableField(m_remove_btn, true);
				}
				else{
					m_gui.enableField(m_add_btn, true);
				}
					
			}
			
		});
		
		// A double-click on a single non-leaf removes it through removeSelection.
		m_tv_right.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event) {
				ISelection iSelect = event.getViewer().getSelection();
				Object obj;
				int size = ((IStructuredSelection) iSelect).size();
				if(size == 1){
					obj = ((IStructuredSelection) iSelect).getFirstElement();
					if(obj instanceof GroupTreeObjectLast)
						return;
					else if (obj instanceof GroupTreeObject){
						removeSelection();
					}
				}
			}
		});
		createTreeRight_contentMenu();
	}
	public void createTreeRight_contentMenu(){
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		Menu menu = menuMgr.createContextMenu(m_tv_right.getControl());
		m_tv_right.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager) {
				try{
					manager.add( new ExpandCollapseAction(m_tv_right, "ExpandAll"));
					manager.add( new ExpandCollapseAction(m_tv_right, "CollapseAll"));
				}
				catch(RuntimeException rte){
				}
			}
		});
		
	}
	/**
	 * Passes each selected item to addElement and ignores the returned lists; the right tree is
	 * refreshed before expandAll so the new nodes exist in the viewer when it expands.
	 */
	public void addSelection(){
		final Collection<GroupTreeObject> list = getTreeSelection(m_tv_left);
		for(GroupTreeObject gto : list){
			if(gto!= null){
				addElement(gto);
			}
		}
		m_tv_right.refresh();
		m_tv_right.expandAll();
	}
	/**
	 * Removes leaf entries from the given list itself, changing the caller's list, then expands
	 * the remaining folders in the right tree; a null or empty list does nothing.
	 */
	private void setExpanded(List<GroupTreeObject> elements){
		if(elements!=null && elements.size()>0){
			Iterator<GroupTreeObject> it = elements.iterator();
			while(it.hasNext()){
				GroupTreeObject groupTreeObject = it.next();
				if(groupTreeObject instanceof GroupTreeObjectLast)
					it.remove();
			}
			
			m_tv_right.setExpandedElements(elements.toArray());
		}
	}
	/**
	 * Copies one left item into the right tree under its mirrored path. If an item with that path
	 * and type is already there, it is removed and the new clone goes under its old parent, so
	 * adding twice replaces rather than duplicates. Otherwise the parent path is created and given
	 * the type of the left item's parent, which therefore must not be null. Returns the parent,
	 * the clone and all of the clone's descendants, or an empty list if a viewer, the root or gto
	 * is null.
	 */
	public List<GroupTreeObject> addElement(GroupTreeObject gto){
		List<GroupTreeObject> elements = new LinkedList<GroupTreeObject>();
		
		if(m_tv_right!=null && m_root_NG_right!=null && gto!=null){
			//check if a GTO with same path exists
			GroupTreeObject parentGTO = null;
			GroupTreeObject existingGTO = null;
			String path = gto.getPath();
			path = path.replace("/root/_Groups", "/root");

			existingGTO = m_root_NG_right.searchPath(path, gto.getType());
			if(existingGTO!=null){
				//remove that GTO
				parentGTO = existingGTO.getParent();
				parentGTO.removeElement(existingGTO);
			}
			else{
				String parentPath = gto.getParentPath();
				parentPath = parentPath.replace("/root/_Groups", "/root");
				parentGTO = GroupTreeObject.createPath(parentPath,this.m_root_NG_right);
				parentGTO.setType(gto.getParent().getType());
			}
			elements.add(parentGTO);
			
			//clone the element and add it
			try{
				GroupTreeObject clone = gto.clone();
				if(clone!=null){
					// Leaves are not marked, so agents never show up in the SELECTED-based
					// node-group output.
					if(!(clone instanceof GroupTreeObjectLast))
						clone.getTreeObject().setObject(SELECTED);
					clone.getAllElements().iterator();
					parentGTO.addElement(clone);
					elements.add(clone);
					elements.addAll(clone.getAllElements());
				}
			}
			catch(CloneNotSupportedException e){
				// On a clone failure the item is logged at level 5 and left out; the parent found
				// or created above stays in the tree.
				RTLogger.print(5, "Error cloning element "+gto.getName(),e);
			}
		}
		
		return elements;
	}
	
	
	
	/**
	 * Detaches each selected item from its parent, which takes its whole subtree with it. In agent
	 * mode the selection has been expanded into leaves, so removing a group removes each of its
	 * agents, and cleanEmptyGroups is called with the item's parent and root.
	 */
	public void removeSelection(){
		final Collection<GroupTreeObject> list = getTreeSelection(m_tv_right);
		for(GroupTreeObject gto : list){
			gto.getParent().removeElement(gto);
			if(m_selectAgents){
				GroupTreeObject.cleanEmptyGroups(gto.getParent(),gto.getRoot());
			}
		}
		
		m_tv_right.refresh();
	}

	/**
	 * Collects the viewer's selection into a HashSet, so an item selected directly and also
	 * reached through its group counts once. Agent mode keeps leaves as they are and replaces
	 * every other item with all of its leaf descendants; node-group mode keeps only non-leaf
	 * items. A RuntimeException, such as a failed cast, ends the loop and returns what was
	 * gathered so far.
	 */
	public Collection<GroupTreeObject> getTreeSelection(TreeViewer tv){
		Collection<GroupTreeObject> selection = new HashSet<GroupTreeObject>();
		StructuredSelection sel = (StructuredSelection)tv.getSelection();
		try{
			if(!sel.isEmpty()){
				Iterator it = sel.iterator();
				Object o;
				while(it.hasNext()){
					o = it.next();
					if(this.m_selectAgents){
						if(o instanceof GroupTreeObjectLast){
							GroupTreeObject gto = (GroupTreeObject)o;
							selection.add(gto);
						}
						else{
							GroupTreeObject gto = (GroupTreeObject)o;
							List<GroupTreeObject> elements = gto.getAllElements();
							for(GroupTreeObject gtos : elements){
								if(gtos instanceof GroupTreeObjectLast){
									selection.add(gtos);
								}
							}
						}
					}
					else if(o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)){
						GroupTreeObject gto = (GroupTreeObject)o;
						selection.add(gto);
					}
				}
				return selection;
			}
		}
		catch(RuntimeException rte){
			return selection;
		}
		return selection;
	}
	
	/**
	 * Selects and reveals the item in tv whose path, with "_Groups" stripped, and type match gto;
	 * nothing happens if no match is found.
	 */
	public void setTreeSelection(TreeViewer tv, GroupTreeObject root, GroupTreeObject gto){
		if(tv!=null && root!=null && gto!=null){
			String path = gto.getPath();
			path = path.replace("/root/_Groups", "/root");
			
			GroupTreeObject gtoFound = root.searchPath(path, gto.getType());
			if(gtoFound!=null){
				tv.setSelection(new StructuredSelection(gtoFound),true);
				tv.refresh();
			}
		}
	}

	/**
	 * Walks every node in the right tree and keeps marked, non-leaf nodes only, restoring the
	 * "_Groups" level in each path. Example: "/root/A" (unmarked parent) and "/root/A/B" (marked)
	 * give "/root/_Groups/A/B". The trailing '|' is dropped, and an empty right tree gives an
	 * empty string.
	 */
	public void createNodeGroupsSeparatedByPipe(){
		this.m_nodeGroupsByPipe = new StringBuffer();
			if(this.m_root_NG_right!=null){
			List<GroupTreeObject> list = this.m_root_NG_right.getAllElements();
			Iterator<GroupTreeObject> it = list.iterator();
			while(it.hasNext()){
				GroupTreeObject gto = it.next();
				if(!(gto instanceof GroupTreeObjectLast) && !gto.getName().equals("_Groups")){
					String path = gto.getPath();

					// The root's own path "/root" fails the first test, and paths already under
					// "/root/_Groups/" are skipped, so neither is written.
					if(path.startsWith("/root/")==false || path.startsWith("/root/_Groups/")==true){
						continue;
					}
					// The right tree has no "_Groups" level, so it is put back for the result:
					// "/root/A/B" becomes "/root/_Groups/A/B". Only the leading "/root" is
					// replaced.
					path = "/root/_Groups" + path.substring("/root".length());
					
					if(SELECTED==gto.getTreeObject().getObject()){
						this.m_nodeGroupsByPipe.append(path);
						this.m_nodeGroupsByPipe.append('|');
					}
				}
			}
			if(this.m_nodeGroupsByPipe.length()>0 && this.m_nodeGroupsByPipe.charAt(this.m_nodeGroupsByPipe.length()-1)=='|')
				this.m_nodeGroupsByPipe.deleteCharAt(this.m_nodeGroupsByPipe.length()-1);
		}
	}
	
	/**
	 * Writes the name of every leaf in walk order; because one agent can sit under several groups,
	 * the same name can appear more than once.
	 */
	public void createAgentIDsSeparatedByPipe(){
		this.m_nodeGroupsByPipe = new StringBuffer();
		if(this.m_root_NG_right!=null){
			List<GroupTreeObject> list = this.m_root_NG_right.getAllElements();
			Iterator<GroupTreeObject> it = list.iterator();
			while(it.hasNext()){
				GroupTreeObject gto = it.next();
				if(gto instanceof GroupTreeObjectLast){
					this.m_nodeGroupsByPipe.append(gto.getName());
					this.m_nodeGroupsByPipe.append('|');
				}
			}
			if(this.m_nodeGroupsByPipe.length()>0 && this.m_nodeGroupsByPipe.charAt(this.m_nodeGroupsByPipe.length()-1)=='|')
				this.m_nodeGroupsByPipe.deleteCharAt(this.m_nodeGroupsByPipe.length()-1);
		}
	}
	
	/**
	 * Before okPressed runs this returns the input given to the constructor.
	 */
	public String getSelectionSeparatedByPipe(){
		return this.m_nodeGroupsByPipe.toString();
	}
	
	/**
	 * For each non-leaf right node, rebuilds the left path, finds the original node there and
	 * appends its OID if that OID is 32 characters long and the right node is marked SELECTED. The
	 * comma goes before every entry except the first, so there is no trailing separator. Reads
	 * m_root_NG_right without a null check, so it must run after the dialog area is built.
	 */
	public void createOIDsSeparatedByComma(){
		this.m_nodeGroupsByComma = new StringBuffer();
		List<GroupTreeObject> list = this.m_root_NG_right.getAllElements();
		Iterator<GroupTreeObject> it = list.iterator();
		while(it.hasNext()){
			GroupTreeObject gto = it.next();
			if(!(gto instanceof GroupTreeObjectLast) && !gto.getName().equals("_Groups")){
				String path = gto.getPath();
				if(!path.startsWith("/root/_Groups")){
					path = "/root/_Groups" + path.substring("/root".length());
				}
				GroupTreeObject origGTO = m_root_NG_left.searchPath(path,gto.getType() );
				if(origGTO!=null){
					ITreeObject ito = origGTO.getTreeObject();
					if(ito!=null && ito.getOID().length()==32  ){
						if(SELECTED==gto.getTreeObject().getObject()){
							if(this.m_nodeGroupsByComma.length()>0){
								this.m_nodeGroupsByComma.append(',');
							}
							this.m_nodeGroupsByComma.append(origGTO.getTreeObject().getOID());
						}
					}
				}
			}
		}
	}

	public String getSelectionOIDsSeparatedByComma(){
		return this.m_nodeGroupsByComma.toString();
	}
	
	/**
	 * Enabled state and label depend on the user's rights and on the right tree's selection when
	 * the action is built: nothing selected or a single leaf disables it, one group gives the
	 * singular label and several give the plural.
	 */
	private class RemoveNodeGroupAction extends Action {
		private NodeGroupTreeDialog m_NGTreeDialog = null;
			
		public RemoveNodeGroupAction(NodeGroupTreeDialog NGTreeDialog, TreeViewer tv) {
			super("RemoveNodeGroup");
			setId("RemoveNodeGroup");
			m_NGTreeDialog = NGTreeDialog;
			// Disabled when getRights(UserRight.RIGHT_SERVERFILTERS) is below 3. widgetSelected calls run() directly, and
			// Action.run does not check isEnabled.
			if(Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS)<UserRight.OWNER){
				setEnabled(false);
				return;
			}
			
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if(sel.size()==1){
				GroupTreeObject gto = (GroupTreeObject)sel.getFirstElement();
				if(gto instanceof GroupTreeObjectLast){
					setEnabled(false);
					return;
				}
				setText("Remove Node Group");
				return;
			}
			else if (sel.size()>1){
				setText("Remove Node Groups");	
				return;
			}
			setEnabled(false);
		}
		
		
		public void run() {
			m_NGTreeDialog.removeSelection();
		}
	}
	
	/**
	 * Same rules as the remove action, applied to the left tree's selection; widgetSelected calls
	 * run() directly, so the enabled flag computed here does not stop addSelection.
	 */
	private class AddNodeGroupAction extends Action {
		private NodeGroupTreeDialog m_NGTreeDialog = null;
			
		public AddNodeGroupAction(NodeGroupTreeDialog NGTreeDialog, TreeViewer tv) {
			super("SelectNodeGroups");
			setId("SelectNodeGroups");
			this.m_NGTreeDialog = NGTreeDialog;
			if(Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS)<UserRight.OWNER){
				setEnabled(false);
				return;
			}
			
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if(sel.size()==1){
				GroupTreeObject gto = (GroupTreeObject)sel.getFirstElement();
				if(gto instanceof GroupTreeObjectLast){
					setEnabled(false);
					return;
				}
				setText("Select Node Group");
				return;
			}
			else if (sel.size()>1){
				setText("Select Node Groups");	
				return;
			}
			setEnabled(false);
		}
		
		
		public void run() {
			m_NGTreeDialog.addSelection();
		}
	}
	
	/**
	 * The result strings are built from the right tree before super.okPressed closes the dialog;
	 * agent mode builds only the pipe string, so the OID getter is meant for node-group mode.
	 */
	@Override
	protected void okPressed() {

		if(this.m_selectAgents)
			this.createAgentIDsSeparatedByPipe();
		else{
			this.createNodeGroupsSeparatedByPipe();
			this.createOIDsSeparatedByComma();
		}
		super.okPressed();
	}

	/**
	 * Leaves both result buffers untouched, so the pipe getter still returns the constructor's
	 * input.
	 */
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	/**
	 * Each dispose is wrapped separately so a failure on one button, such as a null field when the
	 * dialog area was never built, does not stop the other or the closing of the dialog.
	 */
	@Override
	public boolean close() {
		try{
			m_add_btn.dispose();
		}
		catch(Throwable e){}
		try{
			m_remove_btn.dispose();
		}
		catch(Throwable e){}
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title is the same in agent mode and node-group mode.
		newShell.setText(" Select Node Groups");
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * A new action is built on each click so that its label and enabled state reflect the current
	 * selection; " >> " works on the left tree and " << " on the right.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			String name = (String) b.getData();

			if (name.equals(ADD_BTN)) {
				
				AddNodeGroupAction add = new AddNodeGroupAction(m_instance, m_tv_left);
				add.run();
				
			}
			else 
				if (name.equals(REMOVE_BTN)) {
					RemoveNodeGroupAction remove = new RemoveNodeGroupAction(m_instance, m_tv_right);
					remove.run();
					
				}
		}
	}

}

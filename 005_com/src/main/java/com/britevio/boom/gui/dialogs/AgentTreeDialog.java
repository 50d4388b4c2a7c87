/*
 * Shows a resizable dialog with a search field and a multi-select tree of agents, built from the
 * repository's agent tree, and collects the chosen agents when OK is pressed. Pressing Enter in
 * the search field or clicking Apply replaces the tree's filters with a text filter. When external
 * agents are hidden, an exclude-external filter is added back after each search. On OK every
 * selected node is walked: groups are descended recursively, and each leaf that passes the
 * viewer's current filters contributes its agent card, held directly or found through its linked
 * path. After the dialog closes, callers read the result with getSelectedAgentCards, optionally
 * dropping agents the repository does not permit modifying.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.AgentTreeFilter;
import com.britevio.boom.gui.utils.AgentTreeFilterExcludeExternal;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AgentTreeDialog extends Dialog implements SelectionListener, KeyListener
{
	private TreeViewer m_viewer;
	/**
	 * A set, so an agent reached through several selected nodes, such as a group and one of its
	 * own leaves, is stored only once; it is filled only while okPressed runs.
	 */
	private Set<AgentCard> m_selectedAgents = new HashSet<AgentCard>();
	private String m_title=null;
	private Text m_searchText;
	/**
	 * Data key on the Apply button; widgetSelected compares each button's data with it to
	 * recognise that button.
	 */
	private static final String APPLY = "APPLY";
	/**
	 * Read by createDialogArea and by both search handlers, so it must be set before the dialog is
	 * opened.
	 */
	private boolean isHideExternal=false;
	
	public AgentTreeDialog(Shell parentShell, String title)
	{
		super(parentShell);
		m_title=title;
		// Adds maximize and resize to the inherited shell style.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		setDefaultImage(BMUI.IMAGE_PRODUCT);
	}
	
	public AgentTreeDialog(Shell parent, String title, boolean hideExternal)
	{
		this(parent, title);
		// Set after the delegated constructor and before open(), so createDialogArea already sees
		// it.
		isHideExternal = hideExternal;
	}
	 
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		Composite parentComp = (Composite)super.createDialogArea(parent);
		parentComp.setLayout(new GridLayout(1, false));
		parentComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite search = new Composite(parentComp,SWT.NONE);
		search.setLayout(new GridLayout(3, false));
		search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label icon = new Label(search, SWT.NONE);
		icon.setImage(BMUI.IMAGE_FILTERED);
		Composite searchTextComp = new Composite(search,SWT.NONE);
		searchTextComp.setLayout(new GridLayout(1, false));
		searchTextComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		searchTextComp.setBackground(BMUI.color_white);
		m_searchText = new Text(searchTextComp, SWT.NONE);
		m_searchText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_searchText.addKeyListener(this);
		GUIDisplayElements gui = new GUIDisplayElements();
		gui.addButton(search, APPLY, "Apply", true, this);
		
		Composite comp = new Composite(parentComp,SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.widthHint=600;
		// Size hints give the tree area an initial 600 by 500 pixels; the FILL grab lets it grow
		// when the shell is resized.
		gd.heightHint=500;
		comp.setLayoutData(gd);

		m_viewer = new STreeViewer(comp,SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER); 
		m_viewer.setUseHashlookup(true);
		m_viewer.setContentProvider(new ViewContentProvider());
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		m_viewer.getTree().setLayoutData(gd);
		m_viewer.setLabelProvider(new StyledTreeLabelProvider());
		m_viewer.setInput(Repository.getInstance().getAgentTree());
		// Level 2 shows the root's direct children expanded while deeper groups start collapsed.
		m_viewer.expandToLevel(2);
		m_viewer.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event)
			{
				StructuredSelection selection = (StructuredSelection)event.getViewer().getSelection();
				Object obj = selection.getFirstElement();
				// Double-clicking a group toggles its expansion, while double-clicking a leaf does
				// nothing here.
				if(!(obj instanceof GroupTreeObjectLast))
				{
					// not leaf node	
					m_viewer.setExpandedState((GroupTreeObject)obj, !m_viewer.getExpandedState((GroupTreeObject)obj));
				}
			}
		});
		// Applied at creation too, so external agents are hidden before any search has run.
		if ( isHideExternal)
			hideExternal();
		createTreeContentMenu(m_viewer);
		Repository.getInstance().addAgentTreeListener(m_viewer);
		return parentComp;
	}
	
	public void createTreeContentMenu(TreeViewer treeViewer){
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		// Switched on only after the menu is created, so the menu is emptied before each showing
		// and the listener adds two fresh actions every time instead of piling them up.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager) {
				try {
					 manager.add(new ExpandCollapseAction(treeViewer, "ExpandAll"));
					 manager.add(new ExpandCollapseAction(treeViewer, "CollapseAll"));  
							
				} catch(RuntimeException e) {
					RTLogger.print(4, "", e);
				}
			}
		});
		
	}

	
	 @Override
	protected void okPressed() 
	{		
		StructuredSelection sel = (StructuredSelection)m_viewer.getSelection();
		// The filters active when OK is pressed are reused, so a selected group contributes only
		// the leaves that match the current search.
		ViewerFilter[] filters = m_viewer.getFilters();
		
		try
		{		
			if(! sel.isEmpty())
			{
				Iterator it = sel.iterator();
				while(it.hasNext())
				{
					// Each selected element is cast to GroupTreeObject; a leaf adds its own agent,
					// and a group adds every matching agent below it.
					GroupTreeObject gto = (GroupTreeObject)it.next();
					// OK here there must be two cases:
					// Case 1: the gto is the single agent selected
					// Case 2: The gto is a group in the tree, all agents must be found in its subtree
					addIfAgentCard(gto, filters);
				}
			}
		}
		catch (RuntimeException e)
		{
			RTLogger.print(4, "", e);
		}
		 // The dialog closes with the OK code even if collecting stopped on an exception; agents
		 // gathered before the failure stay in the set.
		 super.okPressed();
	}
	 
	/**
	 * Returns a new list on each call, so callers may change it freely; it is empty if OK was
	 * never pressed or nothing was selected.
	 */
	public List<AgentCard> getSelectedAgentCards(boolean excludeLocked)
	{
		if (excludeLocked)
		{
			List<AgentCard> selectedUnlocked = new ArrayList<AgentCard>(m_selectedAgents.size());
			for(AgentCard ac:m_selectedAgents)
				if (Repository.getInstance().isPermittedAgentModify(ac))
					selectedUnlocked.add(ac);
			return selectedUnlocked;
		}
		return new ArrayList<AgentCard>(m_selectedAgents);
	};
	
	private void addIfAgentCard(GroupTreeObject gto, ViewerFilter[] filters)
	{
		// If the gto is not of type gtol then it must have children
		if(!(gto instanceof GroupTreeObjectLast)) 
		{
			// A group node recurses into every child, so nested groups are flattened down to their
			// leaves.
			List<GroupTreeObject> al = gto.getElements();
			Iterator<GroupTreeObject> it= al.iterator();
			while(it.hasNext())
			{
				GroupTreeObject gto2 = it.next();
				addIfAgentCard(gto2, filters);
			}
			return;
		}

		// of type gtol we have a leaf; it is only added if it passes all filters
		GroupTreeObjectLast gtol = (GroupTreeObjectLast)gto;
		for(int i=0; filters != null && i<filters.length; i++)
		{
			// Each filter gets a null viewer and null parent, so only the element itself is
			// judged; one rejecting filter skips the leaf.
			if(!filters[i].select(null, null, gto))
				return;
		}
		
		Object o = gtol.getTreeObject().getObject();
		// A leaf holding no object or a String is treated as a link: the agent card is looked up
		// by its linked path and skipped if the repository has none.
		if (o == null || o instanceof String)
		{
			String linkedID = gtol.getLinkedPath();
			if(linkedID != null)
			{
				AgentCard ac = Repository.getInstance().getAgentCard(linkedID);
				if(ac != null)
					m_selectedAgents.add(ac);
			}
		}
		else if(o instanceof AgentCard)
		{
			AgentCard ac = (AgentCard)o;
			m_selectedAgents.add(ac);
		}			
	}
	 
	 @Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell); 
		newShell.setText(m_title); 
	}
	 
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Neither button is the default, so Enter in the search field runs the search instead of
		// closing the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	} 

	public void widgetDefaultSelected(SelectionEvent event) {

	}

	public void widgetSelected(SelectionEvent e) 
	{
		if (e.getSource() instanceof Button){
			
			Button b = (Button)e.getSource();
			// Buttons without a name in their data are ignored.
			String name = (String)b.getData();
			if(name == null)
				return;
			
			if(name.equals(APPLY))
			{
				AgentTreeFilter atf = new AgentTreeFilter(m_searchText.getText());
				// setFilters replaces every filter, including the exclude-external one, so that
				// filter has to be added again afterwards.
				m_viewer.setFilters(new ViewerFilter[]{atf});
				if (isHideExternal)
					hideExternal();
			}
		}
	}

	public void keyPressed(KeyEvent e) {
		
	}

	public void keyReleased(KeyEvent e) 
	{
		// Key code 13 is Enter; other keys only edit the text without refiltering.
		if ((e.widget instanceof Text) && e.keyCode == 13) 
		{
			// Enter in the search field filters the tree by the entered text
			AgentTreeFilter atf = new AgentTreeFilter(m_searchText.getText());
			m_viewer.setFilters(new ViewerFilter[]{atf});
			if (isHideExternal)
				hideExternal();
		}
	}
	
	/**
	 * Each call adds another filter instance; the search handlers only call it right after
	 * setFilters has cleared the old ones.
	 */
	public void hideExternal()
	{
		AgentTreeFilterExcludeExternal filter = new AgentTreeFilterExcludeExternal();
		m_viewer.addFilter(filter);
	}
	
}

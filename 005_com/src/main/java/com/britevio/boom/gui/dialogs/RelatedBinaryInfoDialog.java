/*
 * For a selected package entry (a GroupTreeObject of type BMUI.type_assignment_bin), shows its
 * name, the agents it is deployed on and the assignments that reference it, each with a count. The
 * constructor gathers both lists: agents from PolicyOverviewTableProvider, and assignment names by
 * scanning the tree of AssignmentListView in getRelatedAssignments. createDialogArea then builds a
 * header plus an agent table and an assignment tree, each only if the user's rights allow.
 * Double-clicking a row in either one goes to doubleClick, which runs an action that selects that
 * agent or assignment in another tree.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyOverviewTableProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.SelectAgentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectAssignmentInTreeAction;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class RelatedBinaryInfoDialog extends Dialog implements IDoubleClickListener {

	/**
	 * Null when the first selected element is not a package. Both lists then stay empty, the
	 * counts show 0 and the header name is blank.
	 */
	private GroupTreeObject m_pkgGTO = null;
	private Composite m_topComp = null;
	private Table m_asnTable = null;
	private Table m_agentTable = null;

	private TableViewer m_asn_tv = null;
	private TableViewer m_agent_tv = null;
	
	private List<AgentCard> m_agents = new ArrayList<AgentCard>();
	private List<String> m_assignments = new ArrayList<String>();

	private GUIDisplayElements m_gui = null;
	
	/**
	 * Key under which each viewer stores AGENT_TABLE or ASN_TABLE with setData.
	 */
	private static String VIEWER_TYPE = "VIEWER_TYPE";
	public static String AGENT_TABLE = "AGENT_TABLE";
	public static String ASN_TABLE = "ASN_TABLE";
	
	/**
	 * Set in the constructor. A false value hides the matching panel.
	 */
	private boolean m_hasAsnRights = true;
	private boolean m_hasAgentRights = true;
	
	public RelatedBinaryInfoDialog(Shell parentShell, StructuredSelection ssel) {
		super(parentShell);

		super.setShellStyle((SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MIN
				| SWT.MAX));

		// check access for panel
		if(Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.GUEST)
			m_hasAsnRights = false;
		// A rights level below GUEST hides the panel.
		if(Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.GUEST)
			m_hasAgentRights = false;
		
		if(ssel.getFirstElement() instanceof GroupTreeObject) {

			GroupTreeObject gto = (GroupTreeObject) ssel.getFirstElement();
			if(gto != null && gto.getType().equals(BMUI.type_assignment_bin)) {

				m_pkgGTO = gto;
			}
		}
		if(m_pkgGTO != null) {
		
			// Both lookups are keyed by the package's name only.
			m_agents = PolicyOverviewTableProvider.getRelatedAgentCards(m_pkgGTO.getName(),
					BMUI.type_assignment_bin);
			
			m_assignments = getRelatedAssignments(m_pkgGTO.getName());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// create GUI helper
		m_gui = new GUIDisplayElements();
 
		m_topComp = (Composite) super.createDialogArea(parent);
		// Four columns. The info section spans all four, the agent table two, the assignment tree
		// two (four without the agent table), and each count row fills four cells.
		GridLayout gl = new GridLayout(4, false);
		gl.verticalSpacing = 0;
		m_topComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		gd.widthHint = 600;
		
		// Shrinks the dialog to header and counts when neither list may be shown.
		if(m_hasAgentRights == false && m_hasAsnRights == false)
			gd.heightHint = 150;
		else
			gd.heightHint = 400;
		
		m_topComp.setLayoutData(gd);
	
		// create info section
		createInfoSection();
		if(m_hasAgentRights)
			createAgentTable();
		if(m_hasAsnRights)
			createPkgTable();
		
		m_gui.addTextReadOnlyNoBorder(m_topComp, null,
			     "Number of Agents:", 1, 1, 0, 5, null);
		// The 40 pixel width hint keeps the numeric field narrow.
		Text m_AgentCount = m_gui.addTextReadOnlyNoBorder(m_topComp, null,
			     "" + m_agents.size(), 1, 1, 0, 5, null);
			     ((GridData) m_AgentCount.getLayoutData()).widthHint = 40;
			    
		m_gui.addTextReadOnlyNoBorder(m_topComp, null,
			     "Number of Assignments:", 1, 1, 0, 5, null);
		Text m_AsnCount = m_gui.addTextReadOnlyNoBorder(m_topComp, null,
			     "" + m_assignments.size(), 1, 1, 0, 5, null);
			     ((GridData) m_AsnCount.getLayoutData()).widthHint = 40;
			    
		return m_topComp;

	}

	private void createInfoSection() {

		Composite imageComp = new Composite(m_topComp, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 20;
		imageComp.setLayout(gl);
		// Spans all four grid columns so the header sits above both lists.
		imageComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false,
				4, 1));

		Label l = new Label(imageComp, SWT.NONE);
		l.setImage(BMUI.IMAGE_PKG);

		l = new Label(imageComp, SWT.NONE);
		l.setText(m_pkgGTO != null ? m_pkgGTO.getName() : "");
		l.setFont(BMUI.font_arial8_bold);
	}
	
	private void createAgentTable() {
		
		m_agentTable = new Table(m_topComp, SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		
		m_agentTable.setData(AGENT_TABLE);
		m_agentTable.setHeaderVisible(true);
		m_agentTable.setLinesVisible(false);
		m_agentTable.setLayout(new GridLayout());
		m_agentTable.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 2, 1));

		TableColumn col = new TableColumn(m_agentTable, SWT.LEFT);
		col.setText("Single deployed on ...");
		col.setWidth(280);

		for (int i = 0; i < m_agents.size(); i++) {
			AgentCard ac = m_agents.get(i);
			TableItem item = new TableItem(m_agentTable, SWT.NONE);
			// The agent ID is stored on the row so doubleClick can read it back.
			item.setData(ac.getAgentID());
			item.setText(ac.getComparableName() + " (" + ac.getAgentIP() + ")");
			item.setImage(AgentCard.getOSIcon(ac.getOSName()));
		}
		// Rows come from the loop above, not from a content provider. The viewer only supplies the
		// double-click hook, and doubleClick reads the ID from the TableItem rather than from the
		// viewer selection.
		m_agent_tv = new TableViewer(m_agentTable);
		m_agent_tv.setData(VIEWER_TYPE, AGENT_TABLE);
		m_agent_tv.addDoubleClickListener(this);
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_agent_tv.getControl());
		m_agent_tv.getControl().setMenu(menu);
	}

	private void createPkgTable() {


		GridData gd = new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1);
		int width = 280;
		// Without the agent table, the tree takes all four columns and a wider column.
		if(m_hasAgentRights == false) {
			gd = new GridData(SWT.FILL, SWT.FILL, true,
					true, 4, 1);
			width = 550;
		}
		
		// The root is used only as viewer input and is not shown.
		GroupTreeObject asnRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_toplevel, null));
		
		GroupTreeObject allAssigments = Repository.getInstance().getAllAssignments().getAllAssignmentRoot();
		
		for (int i = 0; i < m_assignments.size(); i++) {
			
			String asn_name = m_assignments.get(i);
			// Every match found in the repository's assignment tree is added. A name with no match
			// gets a bare node so it still shows. For example, "A1" found twice adds both nodes,
			// and "A2" found nowhere adds one new node.
			List<GroupTreeObject> asn = allAssigments.findElements(asn_name, BMUI.type_assignment_pol);
			if(asn.size() > 0)
				asnRoot.addElements(asn);
			else
				asnRoot.addElement(new GroupTreeObject(new TreeObject(asn_name, BMUI.type_assignment_pol, null)));
		}
	
		TreeViewer asn_tv = new STreeViewer(m_topComp, SWT.VIRTUAL | SWT.BORDER
				| SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		asn_tv.setData(VIEWER_TYPE, ASN_TABLE);
		asn_tv.setUseHashlookup(true);
		asn_tv.setContentProvider(new ViewContentProvider());
		asn_tv.setLabelProvider(new StyledTreeLabelProvider());
		asn_tv.setInput(asnRoot);
		asn_tv.collapseAll();
		asn_tv.addDoubleClickListener(this);

		Tree asn_tree = asn_tv.getTree();
		asn_tree.setLayout(new GridLayout());
		asn_tree.setLayoutData(gd);
		asn_tree.setHeaderVisible(true);

		TreeColumn column1 = new TreeColumn(asn_tree, SWT.LEFT);
		column1.setText("Related Assignments");
		column1.setWidth(width);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// The only button. Dialog.OK and IDialogConstants.OK_ID are both 0, so the default button
		// handling treats it as OK and closes the dialog.
		createButton(parent, Dialog.OK, "OK", false);
	}

	@Override
	public boolean close() {
		try {

			// Any error from dispose is swallowed so that super.close still runs.
			m_topComp.dispose();

		} catch (Throwable t) {}
		
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		newShell.setText("  Related Package Information");
		newShell.setImage(BMUI.IMAGE_PRODUCT);
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}
	
	public void doubleClick(DoubleClickEvent event) {

		// The viewer class tells the lists apart: the agent list is a TableViewer and the
		// assignment list a TreeViewer. Only the first selected row is used.
		Viewer viewer = event.getViewer();
		if(viewer instanceof TableViewer) {
			// check selection
			TableViewer tableViewer = (TableViewer)viewer;
			TableItem[] sel = tableViewer.getTable().getSelection();
			if(sel != null && sel.length > 0) {
				TableItem ti = sel[0];
				String agentID = (String)ti.getData();
				SelectAgentInTreeAction action = new SelectAgentInTreeAction(
						agentID);
				action.run();
			}
		}
		else if(viewer instanceof TreeViewer) {
			
			TreeViewer treeViewer = (TreeViewer)viewer;
			TreeItem[] sel = treeViewer.getTree().getSelection();
			if(sel != null && sel.length > 0) {
				
				TreeItem ti = sel[0];
				// The item's displayed text is passed on as the assignment name.
				String asnName = ti.getText();
				
				SelectAssignmentInTreeAction selectAction = new SelectAssignmentInTreeAction(asnName);
				selectAction.run();
			}
		}
	}
	
	/**
	 * Returns an empty list when AssignmentListView has no instance or its root has no children.
	 * Otherwise it walks the direct children of the root's first child. For each policy
	 * assignment, it checks leaf descendants and compares the last "/" segment of their linked
	 * path with pkgName.
	 */
	public static ArrayList<String> getRelatedAssignments(String pkgName) {
		
		ArrayList<String> relatedAsn = new ArrayList<String>();
		
		if (AssignmentListView.getInstance() == null)
			return relatedAsn;
		
		List<GroupTreeObject> elem = AssignmentListView.getInstance().m_assignmentROOT.getElements();
		
		if(elem != null && elem.size() > 0) {
			
			GroupTreeObject root = elem.get(0);
			List<GroupTreeObject> assignments = root.getElements();
			
			// iterate over assignments
			for (int i = 0; i < assignments.size(); i++) {
				
				Object o = assignments.get(i);
				// Leaves at this level are skipped; only assignment groups are searched.
				if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {
					
					GroupTreeObject asnGTO = (GroupTreeObject)o;
					if(asnGTO.getTreeObject().getType().equals(BMUI.type_assignment_pol)) {
						List<GroupTreeObject> elements = asnGTO.getAllElements();
						// iterate over assigned policies
						for(int ii=0;ii<elements.size();ii++) {
							Object obj = elements.get(ii);
							if(obj instanceof GroupTreeObjectLast) {
								GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;
								// For example, "pkgs/tools/zip" yields "zip". A path of "/" splits
								// to an empty array and is skipped.
								String[] split = gtol.getLinkedPath().split("/");
								if(split.length == 0) continue;
								
								String last = split[split.length - 1];
								if(pkgName.equals(last)) {
									String asnName = asnGTO.getTreeObject().getName();
									
									// The break stops at the first matching leaf within one
									// assignment. The contains check drops repeat names across
									// assignments.
									if(relatedAsn.contains(asnName) == false)
										relatedAsn.add(asnName);
									
									break;
								}
							}
						}
					}
				}
			}
			
			return relatedAsn;
		}
		
		return relatedAsn;
	}
	
}

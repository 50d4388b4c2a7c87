/*
 * Builds a one-row search bar inside a parent composite (filter icon, text box, run label, remove
 * label) and applies or clears a text filter on a target object chosen by its runtime type. Return
 * in the text box or releasing the mouse on the run label calls applyFilter, which trims the text
 * and either installs a filter that fits the target's type or removes it; the remove label always
 * removes. The target in m_object can be swapped with setObject, and both setFilter() and
 * removeFilter() walk the same chain of instanceof checks, so a target of any other type only gets
 * the icon and text changes. All widget fields are set by createComposite, which the constructor
 * runs before anything else can use them.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.BinaryTreeDialog;
import com.britevio.boom.gui.dialogs.PolicyTreeDialog;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.boom.gui.views.ActionsListView;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyOverviewTab;
import com.britevio.boom.gui.views.outages.AgentAdhocMaintenanceOverviewTab;
import com.britevio.boom.gui.views.outages.ScheduledMaintenanceOverviewTab;
import com.britevio.boom.gui.views.outages.ServerPolicyOverviewTab;
import com.britevio.boom.gui.views.outages.ServerPolicyTextFilter;
import com.britevio.boom.gui.views.outages.StatusViewFilter;
import com.britevio.boom.snmp.MIBBrowser;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FilterComposite implements MouseListener {
	/**
	 * The view or dialog being filtered. The first instanceof branch that matches wins, so a
	 * subclass of a type listed earlier in the chain takes that earlier branch.
	 */
	private Object m_object = null;
	
	private Composite m_parent = null;
	private Composite m_searchComp = null;
	private Text m_searchText = null;
	private Label m_searchIcon = null;

	/**
	 * Tags stored with setData on the run and remove labels; mouseUp compares a label's data
	 * against these tags to pick the action.
	 */
	protected final static String APPLY_FILTER = "APPLY_FILTER";
	protected final static String REMOVE_FILTER = "REMOVE_FILTER";
	
	public FilterComposite(Composite parent, Object object) {
		m_parent = parent;
		m_object = object;
		createComposite();
	}
	
	public void setObject(Object object) {
		m_object = object;
	}

	/**
	 * The four grid columns match the four widgets added below in order: icon, text, run label and
	 * remove label. Calling this again adds a second bar to the parent and repoints the widget
	 * fields at it.
	 */
	public void createComposite() {
		m_searchComp = new Composite(m_parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, false);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		m_searchComp.setLayout(gl);
		m_searchComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false));

		// Search Text

		m_searchIcon = new Label(m_searchComp, SWT.NONE);
		m_searchIcon.setImage(BMUI.IMAGE_FILTERED_14x14);
		// The icon starts disabled and is enabled only while a filter is set, so its state shows
		// whether filtering is active.
		m_searchIcon.setEnabled(false);
		m_searchText = new Text(m_searchComp, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// This default of 10 can be changed later through setTextMinWidth.
		gd.minimumWidth = 10;
		m_searchText.setLayoutData(gd);
		GUIDisplayElements gui = new GUIDisplayElements();
		gui.addDefaultTextContentMenu(m_searchText, true);
		m_searchText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// DO NOTHING
			}

			public void keyReleased(KeyEvent e) {
				if (e.widget instanceof Text) {
					// Only Return and keypad Enter start filtering; every other key just edits the
					// text.
					if (e.keyCode==SWT.CR || e.keyCode == SWT.CR
							|| e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
						applyFilter();
					}
				}
			}
		});
		
		//Button icon
		Label sButton = new Label(m_searchComp, SWT.NONE);
		sButton.setImage(BMUI.IMAGE_RUN);
		sButton.setData(APPLY_FILTER);
		sButton.addMouseListener(this);
		sButton.setToolTipText("Run Filter");
		
		Label eButton = new Label(m_searchComp, SWT.NONE);
		eButton.setImage(BMUI.IMAGE_DEL_14x14);
		eButton.setData(REMOVE_FILTER);
		eButton.addMouseListener(this);
		eButton.setToolTipText("Remove Filter");
	}
	
	/**
	 * Replaces the layout data set in createComposite and lays out the bar again so the change
	 * shows at once.
	 */
	public void setCompositeLayoutData(GridData gridData) {
		m_searchComp.setLayoutData(gridData);
		m_searchComp.layout(true);
	}
	
	/**
	 * The cast holds because createComposite gave the text a GridData. No layout is run here, so
	 * the new width shows only on the next layout pass.
	 */
	public void setTextMinWidth(int minWidth) {
		((GridData) m_searchText.getLayoutData()).minimumWidth = minWidth;
	}
	
	/**
	 * Goes through applyFilter, so blank text removes the filter. A null text or a disposed widget
	 * throws inside the try and is ignored; a throw from setText leaves the current filter
	 * unchanged.
	 */
	public void setFilter(String text) {
		try {
			m_searchText.setText(text);
			applyFilter();
		} catch (Throwable e) {
			// DO NOTHING
		}
	}
	
	/**
	 * Returns the untrimmed text, or null when reading the widget throws, for example after it has
	 * been disposed.
	 */
	public String getFilter() {
		try {
			return m_searchText.getText();
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Whitespace-only text counts as empty. For example, "  " trims to length 0, so removeFilter
	 * runs and also clears the box.
	 */
	private void applyFilter() {
		if (m_searchText.getText().trim().length() > 0) {
			setFilter();
		}
		else {
			removeFilter();
		}	
	}
	
	/**
	 * Does not check for empty text; applyFilter makes that check before it calls this method.
	 */
	public void setFilter() {		
		String searchText_trimmed = m_searchText.getText().trim();
		activateSearchIcon(true);
		
		// Writes the trimmed text back only when trimming removed something. For example, " abc "
		// (5 chars) trims to "abc" (3), so the box then shows "abc".
		if (m_searchText.getText().length() > searchText_trimmed.length()) {
			m_searchText.setText(searchText_trimmed);
		}

		if (m_object instanceof NodeListView) {
			STreeViewer treeViewer = ((NodeListView) m_object).getTreeViewer();
			AgentTreeFilter atf = new AgentTreeFilter(searchText_trimmed);
			// setFilters replaces every earlier filter and refreshes the viewer with the new one.
			// The folders to expand are read from the filter only after that refresh.
			treeViewer.setFilters(new ViewerFilter[] { atf });
			treeViewer.setExpandedElements(atf.getFilteredFolders().toArray());
		} else if (m_object instanceof PolicyListView) {
			TreeViewer treeViewer = ((PolicyListView) m_object).getTreeViewer();
			PolicyTreeFilter ptf = new PolicyTreeFilter(searchText_trimmed);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		} else if (m_object instanceof BinariesListView) {
			TreeViewer treeViewer = ((BinariesListView) m_object)
					.getTreeViewer();
			TreeFilter ptf = new TreeFilter(searchText_trimmed,
					TreeFilter.SEARCH_ALL);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			// The tree is first opened three levels deep, then setExpandedElements applies the
			// folders the filter reports.
			treeViewer.expandToLevel(3);
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		} else if (m_object instanceof AssignmentListView) {
			TreeViewer treeViewer = ((AssignmentListView) m_object)
					.getTreeViewer();
			TreeFilter ptf = new TreeFilter(searchText_trimmed,
					TreeFilter.SEARCH_ALL);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			// Assignments open only two levels, where binaries open three.
			treeViewer.expandToLevel(2);
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		} else if (m_object instanceof ActionsListView) {
			TreeViewer treeViewer = ((ActionsListView) m_object)
					.getTreeViewer();
			// Actions use the SEARCH_GTOL mode and skip the expandToLevel step.
			TreeFilter ptf = new TreeFilter(searchText_trimmed,
					TreeFilter.SEARCH_GTOL);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		} else if (m_object instanceof PolicyOverviewTab) {
			PolicyOverviewTab polOverviewTab = (PolicyOverviewTab) m_object;
			TableViewer tableViewer = polOverviewTab.getTableViewer();
			PolicyTableFilter tf = new PolicyTableFilter(searchText_trimmed);
			tableViewer.setFilters(new ViewerFilter[] { tf });
			// The tab is reloaded after its filter changes; removeFilter reloads it the same way.
			polOverviewTab.reloadTable();
		} else if (m_object instanceof MIBBrowser) {
			MIBBrowser mibBrowser = (MIBBrowser) m_object;
			// The MIB browser and the remote-action dialog filter themselves. removeFilter passes
			// them null or calls their own removeFilter.
			mibBrowser.filterTreeByName(searchText_trimmed);
		} else if (m_object instanceof RemoteActionDialog) {
			RemoteActionDialog agentRemoteAction = (RemoteActionDialog) m_object;
			agentRemoteAction.setFilter(searchText_trimmed);
		} else if (m_object instanceof DashBoardView2) {
			DashBoardView2 dashBoard = (DashBoardView2) m_object;
			TableViewer tableViewer = dashBoard.getTableViewer();
			DashBoardTableFilter tf = new DashBoardTableFilter(searchText_trimmed);
			tableViewer.setFilters(new ViewerFilter[] { tf });
			// Passes false while a filter is set; removeFilter passes true after clearing the
			// filters.
			dashBoard.displayAll(false);
		} else if (m_object instanceof AgentAdhocMaintenanceOverviewTab) {
			AgentAdhocMaintenanceOverviewTab aot = (AgentAdhocMaintenanceOverviewTab) m_object;
			// Keeps any StatusViewFilter already on the viewer, drops every other filter and adds
			// a new ServerPolicyTextFilter. For example, [StatusViewFilter, old text filter]
			// becomes [StatusViewFilter, new text filter], so status filtering survives each new
			// search.
			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			toAdd.add(new ServerPolicyTextFilter(searchText_trimmed));

			aot.getTableViewer()
					.setFilters(
							toAdd.toArray(new ViewerFilter[] {}));
		} 
		else if (m_object instanceof ServerPolicyOverviewTab) {
			// Same filter merging as the adhoc-maintenance tab above.
			ServerPolicyOverviewTab aot = (ServerPolicyOverviewTab) m_object;
			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			toAdd.add(new ServerPolicyTextFilter(searchText_trimmed));

			aot.getTableViewer()
					.setFilters(
							toAdd.toArray(new ViewerFilter[] {}));
		} 
		else if (m_object instanceof ScheduledMaintenanceOverviewTab) {
			// Same filter merging as the adhoc-maintenance tab above.
			ScheduledMaintenanceOverviewTab aot = (ScheduledMaintenanceOverviewTab) m_object;
			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			toAdd.add(new ServerPolicyTextFilter(searchText_trimmed));

			aot.getTableViewer()
					.setFilters(
							toAdd.toArray(new ViewerFilter[] {}));
		} else if (m_object instanceof PolicyTreeDialog) {
			// Handled the same way as PolicyListView.
			TreeViewer treeViewer = ((PolicyTreeDialog) m_object).getTreeViewer();
			PolicyTreeFilter ptf = new PolicyTreeFilter(searchText_trimmed);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		} else if (m_object instanceof BinaryTreeDialog) {
			// Handled the same way as BinariesListView, opening three levels.
			TreeViewer treeViewer = ((BinaryTreeDialog) m_object)
					.getTreeViewer();
			TreeFilter ptf = new TreeFilter(searchText_trimmed,
					TreeFilter.SEARCH_ALL);
			treeViewer.setFilters(new ViewerFilter[] { ptf });
			treeViewer.expandToLevel(3);
			treeViewer.setExpandedElements(ptf.getFilteredFolders().toArray());
		}
	}

	/**
	 * Disables the icon and empties the text box before the target's filters are cleared. For
	 * trees, the filters are dropped but the expanded state is left as it was.
	 */
	public void removeFilter() {
		activateSearchIcon(false);
		clearSearchText();

		if (m_object instanceof NodeListView) {
			STreeViewer treeViewer = ((NodeListView) m_object).getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof PolicyListView) {
			TreeViewer treeViewer = ((PolicyListView) m_object).getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof BinariesListView) {
			TreeViewer treeViewer = ((BinariesListView) m_object)
					.getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof AssignmentListView) {
			TreeViewer treeViewer = ((AssignmentListView) m_object)
					.getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof ActionsListView) {
			TreeViewer treeViewer = ((ActionsListView) m_object)
					.getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof PolicyOverviewTab) {
			PolicyOverviewTab polOverviewTab = (PolicyOverviewTab) m_object;
			TableViewer tableViewer = polOverviewTab.getTableViewer();
			tableViewer.setFilters(new ViewerFilter[] {});
			polOverviewTab.reloadTable();
		} else if (m_object instanceof MIBBrowser) {
			MIBBrowser mibBrowser = (MIBBrowser) m_object;
			mibBrowser.filterTreeByName(null);
		} else if (m_object instanceof RemoteActionDialog) {
			RemoteActionDialog agentRemoteAction = (RemoteActionDialog) m_object;
			agentRemoteAction.removeFilter();
		} else if (m_object instanceof DashBoardView2) {
			DashBoardView2 dashBoard = (DashBoardView2) m_object;
			TableViewer tableViewer = dashBoard.getTableViewer();
			tableViewer.setFilters(new ViewerFilter[] {});
			dashBoard.displayAll(true);
		} else if (m_object instanceof AgentAdhocMaintenanceOverviewTab) {
			AgentAdhocMaintenanceOverviewTab aot = (AgentAdhocMaintenanceOverviewTab) m_object;

			// Only StatusViewFilter instances are kept, so the text filter goes and any status
			// filtering stays.
			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			aot
					.getTableViewer()
					.setFilters(
							toAdd
									.toArray(new ViewerFilter[] {}));
		} else if (m_object instanceof ServerPolicyOverviewTab) {
			ServerPolicyOverviewTab aot = (ServerPolicyOverviewTab) m_object;

			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			aot
					.getTableViewer()
					.setFilters(
							toAdd
									.toArray(new ViewerFilter[] {}));
		} else if (m_object instanceof ScheduledMaintenanceOverviewTab) {
			ScheduledMaintenanceOverviewTab aot = (ScheduledMaintenanceOverviewTab) m_object;

			List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();

			for (ViewerFilter vf : aot.getTableViewer().getFilters()) {
				if (vf instanceof StatusViewFilter) {
					toAdd.add(vf);
				}
			}

			aot
					.getTableViewer()
					.setFilters(
							toAdd
									.toArray(new ViewerFilter[] {}));
		} else if (m_object instanceof PolicyTreeDialog) {
			TreeViewer treeViewer = ((PolicyTreeDialog) m_object).getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		} else if (m_object instanceof BinaryTreeDialog) {
			TreeViewer treeViewer = ((BinaryTreeDialog) m_object)
					.getTreeViewer();
			treeViewer.setFilters(new ViewerFilter[] {});
		}
	}

	/**
	 * setText is called only when the box holds something, so an empty box is not rewritten.
	 */
	public void clearSearchText() {
		if (m_searchText.getText().length()>0) {
			m_searchText.setText("");
		}
	}
	
	/**
	 * Only fills the box and does not apply a filter. Null or empty input is ignored, so this
	 * cannot clear the box; clearSearchText does that.
	 */
	public void setSearchText(String text) {
		if (text!=null && text.length()>0) {
			m_searchText.setText(text);
		}
	}

	public void activateSearchIcon(boolean activate) {
		m_searchIcon.setEnabled(activate);
	}

	public void mouseDoubleClick(MouseEvent e) {
		// DO NOTHING
	}

	public void mouseDown(MouseEvent e) {
		// DO NOTHING
	}

	/**
	 * Acts when the button is released, picking the action from the label's data tag. Labels whose
	 * data matches neither tag are ignored.
	 */
	public void mouseUp(MouseEvent e) {
		Object o = e.getSource();
		if (o instanceof Label) {
			Label l = (Label)o;
			String name = (String) l.getData();
			if (APPLY_FILTER.equals(name)) {
				applyFilter();
			}
			else if (REMOVE_FILTER.equals(name)) {
				removeFilter();
			}
		}
	}
}

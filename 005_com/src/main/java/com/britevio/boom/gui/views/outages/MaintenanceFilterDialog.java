/*
 * Builds and runs a dialog for editing a forward filter's name, attribute and pattern, and keeps
 * the OK button enabled only while the name is non-empty and the pattern is non-empty and valid.
 * For most attributes the pattern is typed freely and checked by a PatternValidator on each
 * keystroke. For NODEGROUP and AGENTID the pattern field turns read-only, holds a pipe-separated
 * list filled through a selection action, and a preview composite below shows the chosen node
 * groups or agents. The inner composites read the pattern field's text directly, and
 * m_isPatternValid is written by validation or by the selection handler and read by checkButtons.
 * OK copies the field values into the public result fields.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.AgentOverviewTableProvider;
import com.britevio.boom.gui.views.actions.SelectNodeGroupsAction;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class MaintenanceFilterDialog extends StatusDialog implements
		ModifyListener, SelectionListener, DisposeListener {
	/**
	 * Stored as the select button's data in place of SELECT_NODE_GROUPS so widgetSelected can tell
	 * agent-id mode from node-group mode.
	 */
	public static final String SELECT_AGENT_IDS = "SELECT_AGENT_IDS";

	protected Shell m_parentShell = null;
	protected ForwardFilter m_fFilter = null;
	protected GUIDisplayElements m_gui;
	protected Composite m_comp = null;
	protected Text m_name_field = null;
	protected CCombo m_attribute_combo = null;
	protected Label m_label = null;
	protected StyledText m_pattern_field = null;
	protected Button m_selectNodeGroup_btn = null;
	protected Composite m_agentsOrNodegroups = null;

	/**
	 * Result fields filled by okPressed and read by the caller after the dialog closes.
	 */
	public String m_name = null;
	public String m_attribute = null;
	public String m_description = null;
	/**
	 * Holds the last pattern the validator accepted; it is written back into the field when the
	 * user switches from NODEGROUP or AGENTID to another attribute.
	 */
	public String m_pattern = ".*";
	public String m_pattern_bkp = ".*";

	/**
	 * These strings are stored as widget data, and the listener methods compare against them to
	 * learn which widget fired.
	 */
	protected static String FFILTER_NAME = "FFILTER_NAME";
	protected static String ATTRIBUTES = "ATTRIBUTES";
	protected static String SELECT_NODE_GROUPS = "SELECT_NODE_GROUPS";
	protected static String PATTERN = "PATTERN";

	protected static String SOMPLIFIED_PATTERN = "Simplified Pattern: ";
	protected static String GROUP_PATHS = "Group Paths: ";
	protected static String AGENT_IDS = "Agent IDs: ";

	/**
	 * Passed to the validator on every check; nothing in this class changes it from SIMPLIFIED.
	 */
	protected String m_type = PatternValidator.SIMPLIFIED;
	protected PatternValidator m_patternValidator = null;
	protected boolean m_isPatternValid = true;

	public MaintenanceFilterDialog(Shell parentShell, ForwardFilter ff) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(" Filter");
		m_parentShell = parentShell;
		m_fFilter = ff;
		m_patternValidator = new PatternValidator();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setImage(BMUI.IMAGE_FILTERED);
		m_gui = new GUIDisplayElements();

		m_comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginTop = 15;
		gl.marginWidth = 15;
		m_comp.setLayout(gl);
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Routes disposal of the content composite to widgetDisposed.
		m_comp.addDisposeListener(this);

		m_name_field = m_gui.addInputFieldSingle(m_comp, FFILTER_NAME,
				"Name: ", "", 2, 1, 1, 1, 450, this);
		((GridData) m_name_field.getLayoutData()).horizontalAlignment = SWT.FILL;

		// Offers whatever getAllowedTypes returns and preselects its first entry, so a subclass
		// can narrow the list.
		m_attribute_combo = m_gui.addDropDown(m_comp, ATTRIBUTES, "Attribute: ",
				getAllowedTypes(), getAllowedTypes()[0], null, 1, 1, 1, 1, this);
		((GridData) m_attribute_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
		m_selectNodeGroup_btn = m_gui.addButton(m_comp, SELECT_NODE_GROUPS,
				"Select", false, this);
		// Hidden until NODEGROUP or AGENTID is chosen.
		m_selectNodeGroup_btn.setVisible(false);

		m_label = new Label(m_comp, SWT.NONE);
		m_label.setText(SOMPLIFIED_PATTERN);
		m_pattern_field = new StyledText(m_comp, SWT.BORDER | SWT.SINGLE);
		// modifyText recognises this field by this data value.
		m_pattern_field.setData(PATTERN);
		m_pattern_field.setEditable(true);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = 450;
		m_pattern_field.setLayoutData(gd);
		m_pattern_field.addModifyListener(this);

		// Editing an existing filter: the PATTERN and ATTRIBUTE properties are dereferenced
		// directly, so both must be present.
		if (m_fFilter != null) {
			Properties p = m_fFilter.getProperties();
			m_name_field.setText(p.getProperty("NAME"));
			String pattern = p
					.getProperty("PATTERN");
			// The prefix test ignores case, e.g. "Java=a|b" becomes "a|b".
			if (pattern.toLowerCase().startsWith("java=")) {
				pattern = p.getProperty("PATTERN")
						.substring(5);
			}

			// If no type matches, index 0 stays selected.
			int pos = 0;
			String ATTRIBUTE = p
					.getProperty("ATTRIBUTE");
			for (int i = 0; i < ForwardFilter.TYPES.length; i++) {
				if (ATTRIBUTE.equalsIgnoreCase(ForwardFilter.TYPES[i])) {
					pos = i;
					break;
				}
			}

			// Selecting from code sends no selection event, so the label, button and list below
			// are set here by hand.
			m_attribute_combo.select(pos);

			if (m_attribute_combo.getText()
					.equals("NODEGROUP")) {
				m_label.setText(GROUP_PATHS);
				m_gui.enableField(m_selectNodeGroup_btn, true);
				m_selectNodeGroup_btn.setVisible(true);
				m_selectNodeGroup_btn.setData(SELECT_NODE_GROUPS);
				m_gui.setEditable(m_pattern_field, false);
				// The preview is built before the text is set so that the modifyText triggered
				// below has a composite to refresh.
				createNodeGroupComposite();
			} else if (m_attribute_combo.getText().equals(
					"AGENTID")) {
				m_label.setText(AGENT_IDS);
				m_gui.enableField(m_selectNodeGroup_btn, true);
				m_selectNodeGroup_btn.setVisible(true);
				m_selectNodeGroup_btn.setData(SELECT_AGENT_IDS);
				m_gui.setEditable(m_pattern_field, false);
				createAgentsComposite();
			}

			// Setting the text fires modifyText, which validates or refreshes using the selected
			// attribute.
			m_pattern_field.setText(pattern);
		} else {
			// A new filter starts with an empty name, shown red until one is typed.
			m_name_field.setBackground(BMUI.color_critical);
			m_pattern_field.setText("<*>");
			m_pattern_field.setBackground(BMUI.color_light_green);
		}

		return m_comp;

	}

	/**
	 * Overridden by subclasses to restrict the attribute choices.
	 */
	public String[] getAllowedTypes() {
		return ForwardFilter.TYPES;
	}

	@Override
	public void create() {
		super.create();
		// Runs after the buttons exist so the shell is packed around the full content.
		resetLayout();
	}

	/**
	 * Replaces any current preview with an agent table spanning all three grid columns; errors are
	 * swallowed and the field is returned as it then stands.
	 */
	public Composite createAgentsComposite() {
		try {
			if (m_agentsOrNodegroups != null) {
				disposeAgentOrNGComposite();
				resetLayout();
			}
			m_agentsOrNodegroups = new AgentTableComposite(this.m_comp, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 3;
			m_agentsOrNodegroups.setLayoutData(layoutData);
		} catch (Throwable th) {
		}
		return m_agentsOrNodegroups;
	}

	/**
	 * Same as createAgentsComposite but builds a node-group tree preview.
	 */
	public Composite createNodeGroupComposite() {
		try {
			if (m_agentsOrNodegroups != null) {
				disposeAgentOrNGComposite();
				resetLayout();
			}
			m_agentsOrNodegroups = new NodeGroupsComposite(m_comp, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 3;
			m_agentsOrNodegroups.setLayoutData(layoutData);
		} catch (Throwable th) {
		}
		return m_agentsOrNodegroups;
	}

	public void disposeAgentOrNGComposite() {
		try {
			if (m_agentsOrNodegroups != null && !m_agentsOrNodegroups.isDisposed()) {
				m_agentsOrNodegroups.dispose();
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * Recomputes and packs the content composite first, then the shell, so the dialog grows or
	 * shrinks when a preview is added or removed.
	 */
	private void resetLayout() {
		m_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		m_comp.layout(true);
		m_comp.pack();

		getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		getShell().layout(true);
		getShell().pack();
	}

	/**
	 * Assumes the current preview is an AgentTableComposite; resetting the input makes the viewer
	 * re-read the field's pipe-separated ids.
	 */
	public void updateAgentsComposite() {
		((AgentTableComposite) m_agentsOrNodegroups).m_tv
				.setInput(m_pattern_field.getText());
	}

	/**
	 * Assumes the current preview is a NodeGroupsComposite and rebuilds its tree from the field.
	 */
	public void updateNodeGroupComposite() {
		((NodeGroupsComposite) m_agentsOrNodegroups).initSelectionNG();
	}

	/**
	 * On success m_pattern takes the validator's pattern string; on failure it keeps the last
	 * valid one.
	 */
	public void validatePattern() {
		m_isPatternValid = m_patternValidator.validatePattern(m_type, m_pattern_field);
		if (m_isPatternValid) {
			m_pattern = m_patternValidator.getPatternStr();
		}
	}

	/**
	 * Name uniqueness is not checked here; a duplicate name only turns the name field red.
	 */
	public void checkButtons() {
		if (m_name_field.getText().trim().length() > 0
				&& m_pattern_field.getText().length() > 0 && m_isPatternValid) {
			m_gui.enableField(getButton(IDialogConstants.OK_ID), true);
		} else {
			m_gui.enableField(getButton(IDialogConstants.OK_ID), false);
		}
	}

	/**
	 * m_pattern is taken from the raw field text, not the validator's output, and the "java="
	 * prefix is dropped only for list attributes.
	 */
	protected void okPressed() {
		m_name = m_name_field.getText().trim();
		m_attribute = m_attribute_combo.getText();
		m_pattern = m_pattern_field.getText().trim();
		if ((m_attribute.equals("NODEGROUP")
				|| m_attribute.equals("AGENTID"))
				&& m_pattern.toLowerCase().startsWith("java=")) {
			m_pattern = m_pattern.substring(5);
		}
		super.okPressed();
	}

	protected Button getButton(int id) {
		return super.getButton(id);
	}

	/**
	 * Runs on every edit of the name or pattern field and ends by re-evaluating the OK button.
	 */
	public void modifyText(ModifyEvent e) {
		String fieldName = null;
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text field = (Text) obj;
			fieldName = (String) field.getData();
			// The name is marked bad when blank or already used by another filter; an existing
			// filter may keep its own name, e.g. renaming "A" back to "A" stays valid.
			if (fieldName.equals(FFILTER_NAME)) {
				boolean isValid = true;
				String value = field.getText().trim();
				if ("".equals(value)) {
					isValid = false;
				} else if (m_fFilter != null) {
					String currName = m_fFilter.getName();
					if (!value.equals(currName)) {
						if (FFilterManager.getInstance().getFilter(value) != null) {
							isValid = false;
						}
					}
				} else if (FFilterManager.getInstance().getFilter(value) != null) {
					isValid = false;
				}

				if (isValid) {
					field.setBackground(BMUI.color_white);
				} else {
					field.setBackground(BMUI.color_critical);
				}
			}
		} else if (obj instanceof StyledText) {
			StyledText field = (StyledText) obj;
			fieldName = (String) field.getData();
			if (fieldName.equals(PATTERN)) {
				try {
					// For an existing filter the current combo selection decides the handling.
					if (m_fFilter != null) {
						String attribute = m_attribute_combo.getText();
						if (attribute.equals("NODEGROUP")
								|| attribute.equals("AGENTID")) {
							if (attribute.equals("AGENTID")) {
								updateAgentsComposite();
							} else if (attribute.equals("NODEGROUP")) {
								updateNodeGroupComposite();
							}
						} else {
							validatePattern();
						}
					} else {
						// node group and agent id lists are not validated as patterns
						if (!m_attribute_combo.getText()
								.equals("NODEGROUP")
								&& !m_attribute_combo.getText().equals(
										"AGENTID")) {
							validatePattern();
						}
					}
				} catch (Throwable th) {
				}
			}
		}

		// Called for every source so the OK button always reflects the latest state.
		checkButtons();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Handles the select button, which fills the list pattern, and the attribute combo, which
	 * switches the dialog between list mode and pattern mode.
	 */
	public void widgetSelected(SelectionEvent e) {

		Object obj = e.getSource();

		// button events
		if (obj instanceof Button) {
			Button b = (Button) obj;
			String name = (String) b.getData();

			// The action receives the current list and whether agent ids are wanted; a null result
			// leaves the field unchanged.
			if (name.equals(SELECT_NODE_GROUPS) || name.equals(SELECT_AGENT_IDS)) {
				try {
					SelectNodeGroupsAction selectNodeGroupsAction = new SelectNodeGroupsAction(
							m_parentShell, m_pattern_field.getText().trim(),
							name.equals(SELECT_AGENT_IDS));
					selectNodeGroupsAction.run();
					String selectedNodeGroups = selectNodeGroupsAction
							.getSelectedNodeGroups();

					if (selectedNodeGroups != null) {
						// The listener is detached so setting the text skips modifyText; the
						// preview refresh and validity are handled explicitly below instead.
						m_pattern_field.removeModifyListener(this);
						m_pattern_field.setText(selectedNodeGroups);

						if (name.equals(SELECT_AGENT_IDS)) {
							updateAgentsComposite();
						} else if (name.equals(SELECT_NODE_GROUPS)) {
							updateNodeGroupComposite();
						}

						m_pattern_field.addModifyListener(this);

						// An empty selection marks the pattern invalid, which disables OK.
						if (selectedNodeGroups.length() > 0) {
							m_pattern_field
									.setBackground(BMUI.defaultBackground);
							m_isPatternValid = true;
						} else {
							m_pattern_field.setBackground(BMUI.color_critical);
							m_isPatternValid = false;
						}
						checkButtons();
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) obj;
			String data = (String) combo.getData();

			if (data.equals(ATTRIBUTES)) {
				String value = combo.getText();

				// Entering list mode clears the field so a free-form pattern is not treated as a
				// list.
				if (value.equals("NODEGROUP")) {
					m_gui.enableField(m_selectNodeGroup_btn, true);
					m_selectNodeGroup_btn.setVisible(true);
					m_selectNodeGroup_btn.setData(SELECT_NODE_GROUPS);
					m_label.setText(GROUP_PATHS);
					m_gui.setEditable(m_pattern_field, false);
					m_pattern_field.setText("");
					createNodeGroupComposite();
					resetLayout();
				} else if (value.equals("AGENTID")) {
					m_gui.enableField(m_selectNodeGroup_btn, true);
					m_selectNodeGroup_btn.setVisible(true);
					m_selectNodeGroup_btn.setData(SELECT_AGENT_IDS);
					m_label.setText(AGENT_IDS);
					m_gui.setEditable(m_pattern_field, false);
					m_pattern_field.setText("");
					createAgentsComposite();
					resetLayout();
				} else {
					disposeAgentOrNGComposite();
					m_gui.enableField(m_selectNodeGroup_btn, false);
					m_selectNodeGroup_btn.setVisible(false);
					m_label.setText(SOMPLIFIED_PATTERN);
					resetLayout();
					if (!m_pattern_field.getEditable()) {
						m_gui.setEditable(m_pattern_field, true);
						m_pattern_field.setText(m_pattern);
						validatePattern();
					}
				}
			}
		}

	}

	/**
	 * Disposes each child separately so one failure does not stop the others.
	 */
	public void widgetDisposed(DisposeEvent e) {
		try {
			m_name_field.dispose();
		} catch (Throwable th) {
		}
		try {
			m_attribute_combo.dispose();
		} catch (Throwable th) {
		}
		try {
			m_label.dispose();
		} catch (Throwable th) {
		}
		try {
			m_pattern_field.dispose();
		} catch (Throwable th) {
		}
		try {
			m_comp.dispose();
		} catch (Throwable th) {
		}
	}

	/**
	 * Single-column container holding a virtual table that lists the agent ids currently in the
	 * pattern field.
	 */
	public class AgentTableComposite extends Composite {

		public Table m_table = null;
		public TableViewer m_tv = null;

		public AgentTableComposite(Composite parent, int style) {
			super(parent, style);
			GridLayout gl = new GridLayout(1, false);
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			setLayout(gl);
			createTable();
		}

		public void createTable() {
			m_table = new Table(this, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER
					| SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
			m_table.setHeaderVisible(true);
			m_table.setLinesVisible(true);

			GridLayout gl = new GridLayout();
			gl.verticalSpacing = 0;
			m_table.setLayout(gl);

			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			layoutData.minimumHeight = 50;
			// Starts at 100 pixels high and can shrink to no less than 50.
			layoutData.heightHint = 100;

			m_table.setLayoutData(layoutData);

			m_tv = new TableViewer(m_table);

			LightAgentLabelProvider lp = new LightAgentLabelProvider();

			TableViewerColumn col0 = new TableViewerColumn(m_tv, SWT.LEFT);
			col0.getColumn().setText(LightAgentLabelProvider.COL_STATUS);
			col0.getColumn().setWidth(25);
			col0.setLabelProvider(lp);

			TableViewerColumn col1 = new TableViewerColumn(m_tv, SWT.LEFT);
			col1.getColumn().setText(LightAgentLabelProvider.COL_NAME);
			col1.getColumn().setWidth(200);
			col1.setLabelProvider(lp);

			TableViewerColumn col2 = new TableViewerColumn(m_tv, SWT.LEFT);
			col2.getColumn().setText(LightAgentLabelProvider.COL_ID);
			col2.getColumn().setWidth(250);
			col2.setLabelProvider(lp);

			m_tv.setContentProvider(lp);
			// The input value is not used by the provider, which re-reads the field; changing the
			// input only forces a refresh.
			m_tv.setInput(m_pattern_field.getText());
		}
	}

	/**
	 * Serves as both content and label provider, with one row per pipe-separated token of the
	 * pattern field, e.g. "a1|a2" gives two rows; an empty field yields a single empty row.
	 */
	public class LightAgentLabelProvider extends CellLabelProvider implements
			IStructuredContentProvider {

		public static final String COL_STATUS = "Status";
		public static final String COL_NAME = "Name";
		public static final String COL_ID = "Id";

		public String m_objectsSeparatedByPipe = "";

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return MaintenanceFilterDialog.this.m_pattern_field.getText().split(
					"\\|");
		}

		/**
		 * String elements are looked up as agent ids in the repository; an unknown id still shows
		 * its id but leaves the name and icon empty.
		 */
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			String id = "";
			String label = "";
			Image status = null;

			if (element instanceof String) {
				id = (String) element;
				AgentCard ac = Repository.getInstance().getAgentCard(id);
				if (ac != null) {
					label = ac.getLabel();
					status = AgentOverviewTableProvider.getStatusIcon(ac
							.getIconnameForAgent());
				}
			} else if (element instanceof AgentCard) {
				AgentCard ac = (AgentCard) element;
				if (ac != null) {
					label = ac.getLabel();
					status = AgentOverviewTableProvider.getStatusIcon(ac
							.getIconnameForAgent());
				}
			}

			// Column 0 shows the status icon, 1 the agent label and 2 the id, matching the columns
			// created in createTable.
			switch (cell.getColumnIndex()) {
			case 0:
				cell.setImage(status);
				break;
			case 1:
				cell.setText(label);
				break;
			case 2:
				cell.setText(id);
				break;
			}
		}
	}

	/**
	 * Tree preview of the selected node groups, built as a separate copy under its own root.
	 */
	public class NodeGroupsComposite extends Composite {

		GroupTreeObject m_root = new GroupTreeObject(new TreeObject("root",
				BMUI.type_folder, null));
		TreeViewer m_tv = null;

		public NodeGroupsComposite(Composite parent, int style) {
			super(parent, style);

			GridLayout gl = new GridLayout(1, false);
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			setLayout(gl);

			m_tv = new STreeViewer(this, SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.heightHint = 150;
			m_tv.getTree().setLayoutData(gd);
			m_tv.setContentProvider(new ViewContentProvider());
			m_tv.setLabelProvider(new StyledTreeLabelProvider_S());
			m_tv.setInput(m_root);

			initSelectionNG();
		}

		/**
		 * Rebuilds the preview from the field's pipe-separated paths; paths not found in the
		 * repository's node group tree are skipped.
		 */
		public void initSelectionNG() {
			m_root.clean();
			String[] pathes = m_pattern_field.getText().split("\\|");

			for (String path : pathes) {
				GroupTreeObject gto = Repository.getInstance()
						.getNodeGroupTree().getRoot().searchPath(path,
								BMUI.type_folder);

				if (gto != null) {
					String gtoPath = gto.getPath();
					// Collapses the repository prefix, e.g. "/root/_Groups/A/B" becomes
					// "/root/A/B" in the preview tree.
					gtoPath = gtoPath.replace("/root/_Groups", "/root");
					GroupTreeObject leftObject = GroupTreeObject.createPath(
							gtoPath, m_root);
					// Marks the selected group itself; clones of its direct children are then
					// attached beneath it.
					leftObject.getTreeObject().setObject("SELECTED");

					for (GroupTreeObject gtoChild : gto.getElements()) {
						if (gtoChild instanceof GroupTreeObject) {
							try {
								GroupTreeObject leftGtoChild = gtoChild.clone();
								leftObject.addElement(leftGtoChild);
							} catch (Throwable th) {
							}
						}
					}
				}
			}
			// The tree is refreshed and fully expanded after each rebuild.
			m_tv.refresh();
			m_tv.expandAll();
		}
	}
}

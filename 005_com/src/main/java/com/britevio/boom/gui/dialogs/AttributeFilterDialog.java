/*
 * Lets the user create or edit a filter made of a name, description, attribute type and pattern,
 * and returns the values through public fields when OK is pressed. createDialogArea builds the
 * controls and, when a ForwardFilter was passed in, fills them from its properties. The dialog
 * listens to its own fields, so each edit runs modifyText, which checks the name against
 * FFilterManager or the pattern by type, and then checkButtonStatus decides whether OK is enabled.
 * Choosing NODEGROUP or AGENTID locks the pattern field and shows a Select button whose action
 * fills it instead. Regex patterns are stored with a "java=" prefix and the other two types
 * without one.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.SelectNodeGroupsAction;
import com.britevio.shared.ext.ForwardFilter;

import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AttributeFilterDialog extends StatusDialog implements ModifyListener, SelectionListener, DisposeListener {

	/**
	 * Kept so the node group or agent ID selection action can open over the same shell.
	 */
	private Shell m_parentShell = null;

	/**
	 * Filter being edited, or null when creating a new one; it also lets the name check accept the
	 * filter's own current name.
	 */
	private ForwardFilter m_filter = null;
	/**
	 * Validity flags read by checkButtonStatus; both start true and are set by modifyText,
	 * validate and the Select button handler.
	 */
	private boolean m_isPatternValid = true;
	private boolean m_isNameValid = true;

	private GUIDisplayElements m_gui;
	private Composite m_comp = null;

	private Text m_name_field = null;
	private Text m_description_field = null;
	private CCombo m_attribute_combo = null;

	private Label m_label = null;
	private StyledText m_pattern_field = null;
	private Button m_selectNodeGroup_btn = null;

	/**
	 * Results for the caller, filled from the trimmed field values in okPressed; validate also
	 * writes m_pattern, but okPressed overwrites it.
	 */
	public String m_name = null;
	public String m_attribute = null;
	public String m_description = null;
	public String m_pattern = ".*";

	/**
	 * Keys carried as widget data so the shared listeners can tell which control raised an event.
	 */
	private static String FILTER_NAME = "FILTER_NAME";
	private static String FILTER_DESCRIPTION = "FILTER_DESCRIPTION";
	private static String ATTRIBUTES = "ATTRIBUTES";

	private static String SELECT_NODE_GROUPS = "SELECT_NODE_GROUPS";
	private static String SELECT_AGENT_IDS = "SELECT_AGENT_IDS";

	private static String PATTERN = "PATTERN";

	/**
	 * Label texts for the pattern field, swapped as the selected type changes.
	 */
	private static String JAVA_PATTERN = "Java Pattern: ";
	private static String GROUP_PATHS = "Group Paths: ";
	private static String AGENT_IDS = "Agent IDs: ";

	public AttributeFilterDialog(Shell parentShell, ForwardFilter ff) {

		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN);
		setTitle(" Attribute Filter");
		m_parentShell = parentShell;
		m_filter = ff;

	}

	// creates the dialog area from the dynamic field elements
	@Override
    protected Control createDialogArea(Composite parent) {

		GridData gd;
		Properties p;
		String attribute;
		String pattern;
		String ATTRIBUTE;
		int pos;

		setImage(BMUI.IMAGE_FILTERED);

		m_gui = new GUIDisplayElements();

		// the parent container
		m_comp = new Composite(parent, SWT.NONE);
		// Three columns; the pattern label takes one and its field spans the other two.
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginTop = 15;
		gl.marginWidth = 15;
		m_comp.setLayout(gl);
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Disposing the composite runs widgetDisposed, which disposes the child fields.
		m_comp.addDisposeListener(this);

		// the name label and text field
		m_name_field = m_gui.addInputFieldSingle(m_comp, FILTER_NAME, "Name: ", "", 2, 1, 1, 1, 450, this);
		((GridData) m_name_field.getLayoutData()).horizontalAlignment = GridData.FILL;

		// the description label and text area
		m_description_field = m_gui.addInputFieldMultiLine(m_comp, FILTER_DESCRIPTION, "Description: ",
			"", 2, 1, 150, 450, 1, 1, this);
		((GridData) m_description_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData) m_description_field.getLayoutData()).verticalAlignment = GridData.FILL;
		((GridData) m_description_field.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_description_field.getLayoutData()).grabExcessVerticalSpace = true;

		// the Attribute combo box
		m_attribute_combo = m_gui.addDropDown(m_comp, ATTRIBUTES, "Type: ", ForwardFilter.TYPES,
			ForwardFilter.TYPES[0], null, 1, 1, 1, 1, this);
		((GridData) m_attribute_combo.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
		m_attribute_combo.setVisibleItemCount(7);

		// the select (node group) button
		m_selectNodeGroup_btn = m_gui.addButton(m_comp, SELECT_NODE_GROUPS, "Select", false, this);
		// Hidden until NODEGROUP or AGENTID is the selected type.
		m_selectNodeGroup_btn.setVisible(false);

		// the pattern label and styledText field
		// since the java pattern begins "java=" the field text will need to be
		// manipulated -- but never really exposing the user to those characters
		m_label = new Label(m_comp, SWT.NONE);
		m_label.setText(JAVA_PATTERN);
		m_pattern_field = new StyledText(m_comp, SWT.BORDER | SWT.SINGLE);
		m_pattern_field.setData(PATTERN);
		// The default pattern matches anything.
		m_pattern_field.setText(".*");
		m_pattern_field.setEditable(true);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = 450;
		m_pattern_field.setLayoutData(gd);
		m_pattern_field.addModifyListener(this);

		// when editing an existing filter, fill the fields from its properties
		if (m_filter != null) {
			p = m_filter.getProperties();

			// set the name and description fields
			m_name_field.setText(p.getProperty("NAME"));
			m_description_field.setText(p.getProperty("DESCRIPTION"));

			pattern = p.getProperty("PATTERN");
			// Stored regex patterns carry a "java=" prefix, matched ignoring case; its five
			// characters are cut so the user never sees them.
			if (pattern.toLowerCase().startsWith("java=")) {
				pattern = p.getProperty("PATTERN").substring(5);
			}

			// set the attributes combo box
			pos = 0;
			// The stored attribute is matched against TYPES ignoring case; with no match pos stays
			// 0 and the first type is shown.
			ATTRIBUTE = (p.getProperty("ATTRIBUTE"));
			for (int i = 0; i < ForwardFilter.TYPES.length; i++) {
				if (ATTRIBUTE.equalsIgnoreCase(ForwardFilter.TYPES[i])) {
					pos = i;
					break;
				}
			}
			m_attribute_combo.select(pos);
			attribute = m_attribute_combo.getText();
			// These two types are filled through the Select button, so it is shown and its data
			// tells widgetSelected which selector to open.
			if ("NODEGROUP".equals(attribute)) {

				m_selectNodeGroup_btn.setVisible(true);
				m_selectNodeGroup_btn.setEnabled(true);
				m_selectNodeGroup_btn.setData(SELECT_NODE_GROUPS);
				m_label.setText(GROUP_PATHS);
			} else if ("AGENTID".equals(attribute)) {

				m_selectNodeGroup_btn.setVisible(true);
				m_selectNodeGroup_btn.setEnabled(true);
				m_selectNodeGroup_btn.setData(SELECT_AGENT_IDS);
				m_label.setText(AGENT_IDS);
			}
			// Set last so that modifyText, which picks between regex and non-regex checks from the
			// combo text, sees the type just selected.
			m_pattern_field.setText(pattern);
		}
		return m_comp;
	}

	/**
	 * Checks a pattern as a Java regex, records the result in m_isPatternValid and m_pattern, and
	 * colours the field. An empty or uncompilable pattern marks the field critical. A valid one
	 * gets the "java=" prefix unless it already has it, and each top-level capturing group is
	 * coloured light blue.
	 */
	public void validate(String patternNew) {

		int length;

		if (patternNew == null) {
			patternNew = "";
		}

		length = patternNew.length();
		boolean isValidated = false;
		try {
			Pattern.compile(patternNew);
			isValidated = true;
		} catch (PatternSyntaxException pse) {
		}
		if (length > 0 && isValidated) {
			if (patternNew.toLowerCase().startsWith("java=")) {
				m_pattern = patternNew;
			} else {
				m_pattern = new StringBuilder().append("java=").append(patternNew).toString();
			}

			m_isPatternValid = true;

			m_pattern_field.setBackground(BMUI.defaultBackground);

			// The whole text is reset to black before groups are recoloured, so highlights from an
			// earlier edit are cleared.
			StyleRange range = new StyleRange();
			range.foreground = BMUI.color_black;
			range.start = 0;
			range.length = m_pattern_field.getText().length();
			m_pattern_field.setStyleRange(range);

			// highlight each top-level capturing group
			boolean started = false;
			// Only the outermost '(' sets start, and brackets counts nesting depth until it
			// returns to 0. Example: in "a(b(c))d" the group opens at 1, depth goes 1, 2, 1, then
			// 0 at index 6, so the six characters "(b(c))" are coloured.
			int start = -1;
			int brackets = 0;
			// Callers pass the trimmed field text, so offset is the count of leading spaces, which
			// shifts each range to field positions.
			int offset = m_pattern_field.getText().indexOf(patternNew);
			for (int i = 0; i < patternNew.length(); i++) {
				if (patternNew.charAt(i) == '(') {
					// An escaped '(' is literal, and a "(?:" outside any open group is skipped;
					// its ')' is then ignored because no group is open. Inside an open group "(?:"
					// still counts toward depth, so its ')' balances.
					if ((i > 0 && patternNew.charAt(i - 1) == '\\')
						|| (!started && i + 2 < patternNew.length() && patternNew.charAt(i + 1) == '?' && patternNew.charAt(i + 2) == ':')) {
						continue;
					}
					if (!started) {
						started = true;
						start = i;
					}
					brackets++;
				} else if (started && patternNew.charAt(i) == ')' && patternNew.charAt(i - 1) != '\\') {
					brackets--;
				}

				if (started && brackets == 0) {
					StyleRange range1 = new StyleRange();
					range1.foreground = BMUI.color_lightblue;
					range1.start = start + offset;
					range1.length = i + 1 - start;
					m_pattern_field.setStyleRange(range1);
					started = false;
				}
			}
		} else {
			m_isPatternValid = false;
			m_pattern_field.setBackground(BMUI.color_critical);
			StyleRange range = new StyleRange();
			range.foreground = BMUI.color_black;
			range.start = 0;
			range.length = m_pattern_field.getText().length();
			m_pattern_field.setStyleRange(range);
		}
	}

	/**
	 * OK is enabled only when the trimmed name is non-empty and valid, the pattern field is
	 * non-empty and the last pattern check passed.
	 */
	public void checkButtonStatus() {

		if (m_name_field.getText().trim().length() > 0 && m_isNameValid) {
			if (m_pattern_field.getText().length() > 0) {
				if (m_isPatternValid) {
					m_gui.enableField(getButton(IDialogConstants.OK_ID), true);
				} else {
					m_gui.enableField(getButton(IDialogConstants.OK_ID), false);
				}
			} else {
				m_gui.enableField(getButton(IDialogConstants.OK_ID), false);
			}
		} else {
			m_gui.enableField(getButton(IDialogConstants.OK_ID), false);
		}
	}

	/**
	 * Copies trimmed field values into the public result fields. NODEGROUP and AGENTID patterns
	 * are stored without the "java=" prefix and every other type with it. For example, "err.*"
	 * becomes "java=err.*", while "JAVA=x" is kept as is because the check ignores case.
	 */
	@Override
    protected void okPressed() {

		m_name = m_name_field.getText().trim();
		m_description = m_description_field.getText().trim();
		m_attribute = m_attribute_combo.getText();
		m_pattern = m_pattern_field.getText().trim();

		if (m_attribute.equals("NODEGROUP") || m_attribute.equals("AGENTID")) {
			if (m_pattern.toLowerCase().startsWith("java=")) {
				m_pattern = m_pattern.substring(5);
			}
		} else {
			if (!m_pattern.toLowerCase().startsWith("java=")) {
				m_pattern = new StringBuilder().append("java=").append(m_pattern).toString();
			}
		}

		super.okPressed();
	}

	@Override
    protected Button getButton(int id) {
		return super.getButton(id);
	}

	/**
	 * Shared handler for the text fields: the name field is checked for emptiness and clashes, the
	 * pattern field according to the selected type, and the OK state is recomputed afterwards.
	 */
	@Override
    public void modifyText(ModifyEvent e) {
		String value;
		boolean isValid;
		String fieldName = null;
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text field = (Text) obj;
			fieldName = (String) field.getData();

			// A name is refused when it is empty or already used by another filter in
			// FFilterManager; keeping the edited filter's own name is allowed.
			if (fieldName.equals(FILTER_NAME)) {
				isValid = true;
				value = field.getText().trim();
				if ("".equals(value)) {
					isValid = false;
				} else {
					if (m_filter != null) {
						// this dialog was opened to edit an existing filter
						String currName = m_filter.getName();
						if (!value.equals(currName)) {
							// filter name does not match the one being edited
							if (FFilterManager.getInstance().getFilter(value) != null) {
								isValid = false;
							}
						}
					} else {
						// dialog was opened to create a new filter
						if (FFilterManager.getInstance().getFilter(value) != null) {
							isValid = false;
						}
					}
				}

				// A bad name colours the field and is checked by checkButtonStatus.
				m_isNameValid = isValid;
				if (isValid) {
					field.setBackground(BMUI.color_white);
				} else {
					field.setBackground(BMUI.color_critical);
				}
			}
		} else if (obj instanceof StyledText) {
			StyledText field = (StyledText) obj;
			fieldName = (String) field.getData();

			// The identity comparison matches because setData was given this same PATTERN string
			// object.
			if (fieldName == PATTERN) {
				try {
					String attribute = m_attribute_combo.getText();
					// Group paths and agent IDs are not regexes, so only emptiness is shown here
					// and m_isPatternValid is left as it is.
					if (attribute.equals("NODEGROUP") || attribute.equals("AGENTID")) {
						if (m_pattern_field.getText().length() > 0) {
							m_pattern_field.setBackground(BMUI.defaultBackground);
						} else {
							m_pattern_field.setBackground(BMUI.color_critical);
						}
					} else {
						validate(new StringBuilder().append(m_pattern_field.getText().trim()).toString());
					}
				} catch (Throwable exc) {
				}
			}
		}
		// Runs after every source, including the description field, so OK tracks the current
		// state.
		checkButtonStatus();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Handles the Select button and the type combo.
	 */
	@Override
    public void widgetSelected(SelectionEvent e) {

		String value;
		String data;
		String selectedNodeGroups;
		Object obj = e.getSource();

		if (obj instanceof Button) {

			Button b = (Button) obj;
			String name = (String) b.getData();

			// Opens the selector with the current text and a flag that chooses agent IDs over node
			// groups; a null result leaves the field unchanged.
			if (name.equals(SELECT_NODE_GROUPS) || name.equals(SELECT_AGENT_IDS)) {

				SelectNodeGroupsAction selectNodeGroupsAction = new SelectNodeGroupsAction(
					m_parentShell, m_pattern_field.getText().trim(), name.equals(SELECT_AGENT_IDS));

				selectNodeGroupsAction.run();

				selectedNodeGroups = selectNodeGroupsAction.getSelectedNodeGroups();
				if (selectedNodeGroups != null) {
					// The listener is detached so this programmatic change does not rerun
					// modifyText; validity is set directly from whether anything was selected.
					m_pattern_field.removeModifyListener(this);
					m_pattern_field.setText(selectedNodeGroups);
					m_pattern_field.addModifyListener(this);
					if (selectedNodeGroups.length() > 0) {
						m_pattern_field.setBackground(BMUI.defaultBackground);
						m_isPatternValid = true;
					} else {
						m_pattern_field.setBackground(BMUI.color_critical);
						m_isPatternValid = false;
					}
					checkButtonStatus();
				}
			}
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) obj;
			data = (String) combo.getData();

			if (data.equals(ATTRIBUTES)) {
				value = combo.getText();

				// Switching to NODEGROUP or AGENTID clears and locks the pattern field so it can
				// only be filled through the Select button; the modify listener stays attached, so
				// modifyText handles the clear.
				if (value.equals("NODEGROUP")) {
					m_gui.enableField(m_selectNodeGroup_btn, true);
					m_selectNodeGroup_btn.setVisible(true);
					m_selectNodeGroup_btn.setData(SELECT_NODE_GROUPS);
					m_label.setText(GROUP_PATHS);
					m_gui.setEditable(m_pattern_field, false);
					m_pattern_field.setText("");
				} else if (value.equals("AGENTID")) {
					m_gui.enableField(m_selectNodeGroup_btn, true);
					m_selectNodeGroup_btn.setVisible(true);
					m_selectNodeGroup_btn.setData(SELECT_AGENT_IDS);
					m_label.setText(AGENT_IDS);
					m_gui.setEditable(m_pattern_field, false);
					m_pattern_field.setText("");
				} else {
					// Any other type makes the field editable again and labels it as a Java
					// pattern.
					m_gui.enableField(m_selectNodeGroup_btn, false);
					m_selectNodeGroup_btn.setVisible(false);
					m_label.setText(JAVA_PATTERN);
					m_gui.setEditable(m_pattern_field, true);
					// The pattern is checked again now as a regex and the OK button is updated.
					if (m_pattern_field.getText().length() > 0) {
						m_pattern_field.setBackground(BMUI.defaultBackground);
					} else {
						m_pattern_field.setBackground(BMUI.color_critical);
					}
					validate(m_pattern_field.getText().trim());
					checkButtonStatus();
				}
			}
		}
	}

	/**
	 * Disposes the listed fields when the composite goes; each call has its own try, so one
	 * failure does not stop the rest.
	 */
	@Override
    public void widgetDisposed(DisposeEvent e) {
		try {
			m_name_field.dispose();
		} catch (Throwable exc) {
		}
		try {
			m_description_field.dispose();
		} catch (Throwable exc) {
		}
		try {
			m_attribute_combo.dispose();
		} catch (Throwable exc) {
		}
		try {
			m_label.dispose();
		} catch (Throwable exc) {
		}
		try {
			m_pattern_field.dispose();
		} catch (Throwable exc) {
		}
		try {
			m_comp.dispose();
		} catch (Throwable exc) {
		}
	}
}

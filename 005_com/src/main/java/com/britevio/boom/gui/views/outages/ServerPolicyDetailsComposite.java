/*
 * Editing form for a ModifyServerPolicy. Its left column holds the general fields and a filter
 * table, and its right column holds the "Set" fields that replace event attributes. init builds
 * the widgets, and setServerPolicy then loads a policy into them through update. update suppresses
 * modify events, so loading does not count as an edit. Edits mark the form dirty and mirror the
 * name into the owning tab's title. Save copies every field into a new ModifyServerPolicy and
 * sends it through a ServerClient, choosing the client by whether a server name is set; on success
 * that copy becomes the current policy.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.ImageCombo;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScSaveModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScSaveModifyServerPoliciesSlave;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ServerPolicyDetailsComposite extends
		AbstractMaintenanceDetailsComposite {

	protected static final String SP_SET_TEXT = "SP_SET_TEXT";
	protected static final String SP_SET_OBJ = "SP_SET_OBJ";
	protected static final String SP_SET_GRP = "SP_SET_GRP";
	protected static final String SP_SET_APP = "SP_SET_APP";
	protected static final String SP_SET_HOST = "SP_SET_HOST";
	public static final String CC_SEVERITY = "CC_SEVERITY";

	/**
	 * Severity choices for the drop-down, in display order. The empty first entry means no
	 * severity is set, and it maps to a transparent image in m_severityList.
	 */
	public static String[] SEVERITY_LIST = { "", "critical", "major", "minor",
			"warning", "normal", "unknown" };
	/**
	 * Static map shared by every instance, giving each entry of SEVERITY_LIST its icon.
	 */
	protected static HashMap<String, Image> m_severityList = new HashMap<String, Image>();
	static {
		m_severityList.put("critical", BMUI.IMAGE_CRITICAL);
		m_severityList.put("major", BMUI.IMAGE_MAJOR);
		m_severityList.put("minor", BMUI.IMAGE_MINOR);
		m_severityList.put("warning", BMUI.IMAGE_WARNING);
		m_severityList.put("normal", BMUI.IMAGE_NORMAL);
		m_severityList.put("unknown", BMUI.IMAGE_UNKNOWN);
		m_severityList.put("", BMUI.IMAGE_TRANSPARENT_12x12);
	}

	ModifyServerPolicy m_sp = null;
	protected Text m_mSetApp, m_mSetGrp, m_mSetObj, m_mSetTxt;
	protected Text m_mSetHost;
	protected ImageCombo m_condSeverity_Combo;
	/**
	 * Set only while update fills the fields, so that programmatic setText calls neither mark the
	 * form dirty nor rename the tab.
	 */
	protected boolean m_ignoreModifyTextEvents = false;
	public String m_server = null;
	protected Composite m_compLeft;
	protected Composite m_compRight;

	public ServerPolicyDetailsComposite(CTabItem cTab, Composite parent,
			int style, String server) {
		super(cTab, parent, style);
		m_server = server;
	}

	/**
	 * update already clears the dirty state; setDirty(false) runs after it, and validate runs last
	 * so that it sees the read-only flag that was just set.
	 */
	public void setServerPolicy(ModifyServerPolicy sp, boolean isReadOnly) {
		m_sp = sp;
		setReadOnly(isReadOnly);
		update();
		setDirty(false);

		if (isReadOnly()) {
			setTabReadOnly();
		}
		validate();
	}

	public void init() {
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The whole form sits inside this scrolled area; its minimum size is set only after every
		// child has been added.
		m_sc = new ScrolledComposite(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_sc.setLayout(gl);
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_comp_main = new Composite(m_sc, SWT.NONE);
		// Two equal-width columns, 25 pixels apart, for the general side and the set-actions side.
		gl = new GridLayout(2, true);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 25;
		m_comp_main.setLayout(gl);
		m_comp_main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// left side: general information
		m_compLeft = new Composite(m_comp_main, SWT.NONE);
		m_compLeft.setLayout(new GridLayout(4, false));
		m_compLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_mSpID = m_gui.addTextReadOnly(m_compLeft, "ID: ", "", 1, 1, 0, 0,
				null, null);
		m_mSpOwner = m_gui.addTextReadOnly(m_compLeft, "Owner: ", "", 1, 1, 0,
				0, null, null);

		m_mSpName = m_gui.addInputFieldSingle(m_compLeft, "SPName", "Name: ",
				"", 3, 1, 0, 0, 100, this);

		m_mSpDescr = m_gui.addInputFieldMultiLineWrap(m_compLeft, "SPDescr",
				"Description: ", "", 3, 1, 100, 100, 0, 0, this);
		createFilterTable(m_compLeft);

		// right side: set actions
		m_compRight = new Composite(m_comp_main, SWT.NONE);
		m_compRight.setLayout(new GridLayout(2, false));
		m_compRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_mSetHost = m_gui.addInputFieldSingle(m_compRight, SP_SET_HOST,
				"Set Host: ", "", 1, 1, 0, 0, 100, this);
		m_condSeverity_Combo = m_gui.addDropDownWithImage(m_compRight,
				CC_SEVERITY, "Set Severity: ", m_severityList, SEVERITY_LIST,
				null, null, 1, 1, 0, 0, this);
		((GridData) m_condSeverity_Combo.getLayoutData()).widthHint = 100;
		((GridData) m_condSeverity_Combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
		// Non-editable, so only list values can be picked; the listener marks the form dirty on
		// each selection.
		m_condSeverity_Combo.setEditable(false);
		m_condSeverity_Combo.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				setDirty(true);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		m_mSetApp = m_gui.addInputFieldSingle(m_compRight, SP_SET_APP,
				"Set Application: ", "", 1, 1, 0, 0, 100, this);

		m_mSetGrp = m_gui.addInputFieldSingle(m_compRight, SP_SET_GRP,
				"Set Group: ", "", 1, 1, 0, 0, 100, this);

		m_mSetObj = m_gui.addInputFieldSingle(m_compRight, SP_SET_OBJ,
				"Set Object: ", "", 1, 1, 0, 0, 100, this);

		m_mSetTxt = m_gui.addInputFieldMultiLineWrap(m_compRight, SP_SET_TEXT,
				"Set Text: ", "", 1, 1, 100, 100, 0, 0, this);

		// Each set field gets its own Ctrl+Space popup of placeholder tokens.
		createContentAssist(m_mSetHost);
		createContentAssist(m_mSetApp);
		createContentAssist(m_mSetGrp);
		createContentAssist(m_mSetObj);
		createContentAssist(m_mSetTxt);

		m_sc.setContent(m_comp_main);
		// The minimum size is measured from the finished form, so scrollbars appear once the
		// visible area is smaller than the form.
		m_sc.setMinSize(m_comp_main.computeSize(-1, -1, true));

		Composite compLine = new Composite(this, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label line = new Label(compLine, 1 | SWT.SEPARATOR
				| SWT.HORIZONTAL);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		buttons
				.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

		m_save = m_gui.addButton(buttons, "SAVE_BTN", "Save Policy", false, 90, 30, 0,
				SWT.PUSH, this);
		m_save.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		m_undo = m_gui.addButton(buttons, "UNDO_BTN", "Undo Changes", false, 90, 30, 0,
				SWT.PUSH, this);
		m_undo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		m_mSpReadOnly = m_gui.addTextReadOnlyNoBorder(buttons, null,
				"Read Only!", 1, 1, 0, 0, null);
		((GridData) m_mSpReadOnly.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_mSpReadOnly.setFont(BMUI.font_arial8_bold);
		m_mSpReadOnly.setForeground(BMUI.color_critical);
		m_mSpReadOnly.setVisible(isReadOnly());

		// Only controls under the scrolled area are disabled; the Save and Undo buttons belong to
		// a separate composite and stay enabled.
		if (isReadOnly()) {
			for (Control ctrl : m_sc.getChildren()) {
				m_gui.enableFieldRecursive(ctrl, false, null);
			}
		}
	}

	public void modifyText(ModifyEvent e) {
		if (m_ignoreModifyTextEvents) {
			return;
		}
		if (e.getSource() instanceof Text) {
			Text field = (Text) e.getSource();
			String fieldName = (String) field.getData();

			// The tab title follows the name as it is typed, trimmed. For example, " Nightly "
			// with server "srvA" becomes "Nightly@@srvA".
			if (fieldName.equals("SPName")) {
				String text = field.getText().trim();
				if (m_server!=null && m_server.length()>0) {
					m_cTab.setText(text+"@@"+m_server);
				} else {
					m_cTab.setText(text);
				}
				m_mSpName.setToolTipText(null);
			}
		}

		// Any change outside the update load marks the form dirty, whatever field it came from.
		setDirty(true);
	}

	public void update() {
		m_ignoreModifyTextEvents = true;
		try {
			// With no policy, every field is blanked and the severity shows "unknown".
			if (m_sp == null) {
				m_fp.setFilters(null);
				m_mSpID.setText("");
				m_mSpName.setText("");
				m_mSpOwner.setText("");
				m_mSpDescr.setText("");
				m_mSetApp.setText("");
				m_mSetGrp.setText("");
				m_mSetObj.setText("");
				m_mSetHost.setText("");
				m_mSetTxt.setText("");
				m_condSeverity_Combo.setText("unknown");

			} else {
				m_fp.setFilters(m_sp.getFilters());
				m_mSpID.setText(m_sp.getID());
				m_mSpName.setText(m_sp.getName());
				m_mSpOwner.setText(m_sp.getOwner());
				m_mSpDescr.setText(m_sp.getDescription());
				m_mSetApp.setText(m_sp.getSetApplication());
				m_mSetGrp.setText(m_sp.getSetGroup());
				m_mSetObj.setText(m_sp.getSetObject());
				m_mSetHost.setText(m_sp.getSetHost());
				m_mSetTxt.setText(m_sp.getSetText());
				m_condSeverity_Combo.setText(m_sp.getSetSeverity());
			}
			// Both branches end by reloading the filter table from the filter provider.
			m_table_filters.setInput(m_fp.getElements(null));

		} finally {
			m_ignoreModifyTextEvents = false;
		}
		computeSize(-1, -1);
		super.update();
		// Once the fields are refreshed, the form counts as unchanged.
		m_dirty.set(false);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Buttons are told apart by their data string. Each filter button runs a FilterAction in
		// its own mode on the shared table and filter provider.
		if (e.getSource() instanceof Button) {
			Button bt = (Button) e.getSource();
			if (bt.getData() != null) {
				String name = (String) bt.getData();
				if ("SAVE_BTN".equals(name)) {
					saveServerPolicy(m_server);

				} else if ("UNDO_BTN".equals(name)) {
					// Undo discards the edits by reopening the tab from the stored m_sp, passing
					// the name currently typed (trimmed).
					ServerPolicyView.reOpenTab(m_sp, m_mSpName.getText().trim(), m_parent, m_server);

				} else if ("FILTER_DELETE".equals(name)) {
					FilterAction filerAction = new FilterAction(
							m_parent.getShell(), m_table_filters, m_fp,
							"FILTER_DELETE");
					filerAction.run();

				} else if ("FILTER_EDIT".equals(name)) {
					FilterAction filerAction = new FilterAction(
							m_parent.getShell(), m_table_filters, m_fp,
							"FILTER_EDIT");
					filerAction.run();

				} else if ("FILTER_NEW".equals(name)) {
					FilterAction filerAction = new FilterAction(
							m_parent.getShell(), m_table_filters, m_fp,
							"FILTER_NEW");
					filerAction.run();
				}
			}
		}
	}

	/**
	 * The new object takes its ID and old name from m_sp, and then the name is overwritten from
	 * the field. Action 4 and post-action 0 are fixed values. If anything fails while it is built,
	 * including a null m_sp, an error box is shown and false is returned without contacting a
	 * server.
	 */
	public boolean saveServerPolicy(String server) {
		ModifyServerPolicy toSave = null;
		try {
			toSave = new ModifyServerPolicy(m_sp.getID(), m_sp.getName());
			toSave.setName(m_mSpName.getText());
			toSave.setDescription(m_mSpDescr.getText());
			toSave.setAction(4);
			toSave.setPostAction(0);
			toSave.setSetApplication(m_mSetApp.getText());
			toSave.setSetGroup(m_mSetGrp.getText());
			toSave.setSetObject(m_mSetObj.getText());
			toSave.setSetHost(m_mSetHost.getText());
			toSave.setSetText(m_mSetTxt.getText());
			toSave.setSetSeverity(m_condSeverity_Combo.getText());
			toSave.setFilters(m_fp.getFilters());
		} catch (Throwable e) {
			new ShowMessageBox("Error saving Server Policy", e.getMessage(),
					SWT.ICON_ERROR);
			return false;
		}

		List<ServerPolicyTemplate> tosave = new ArrayList<ServerPolicyTemplate>(
				1);
		tosave.add(toSave);
		ServerClient sc = null;
		// A null or empty server name uses ScSaveModifyServerPolicies; otherwise the slave variant
		// gets the server name.
		if (server==null || server.length()==0) {
			sc = new ScSaveModifyServerPolicies(Repository.getInstance(), tosave);
		} else {
			sc = new ScSaveModifyServerPoliciesSlave(Repository.getInstance(), tosave, server);
		}
		sc.run();
		// Success is read once run returns; on failure the message comes from the client's last
		// exception.
		boolean success = sc.isSuccess();
		if (!success) {
			new ShowMessageBox("Error saving Server Policy", sc
					.getLastException().getMessage(), SWT.ICON_ERROR);
		} else {
			// The saved copy replaces m_sp, so a later Undo reopens the saved state rather than
			// the one first loaded.
			m_sp = toSave;
			setDirty(false);
		}
		return success;
	}

	/**
	 * The proposals are a fixed list of placeholder tokens. With no auto-activation characters,
	 * only Ctrl+Space opens the popup. If the key stroke fails to parse, the stack trace is
	 * printed and null is returned, because the provider is created after the key stroke.
	 */
	public SimpleContentProposalProvider createContentAssist(Control ct) {
		String[] proposals = { "<$AGENT_HOST>", "<$AGENT_ID>", "<$AKEY>",
				"<$APPLICATION>", "<$DUPLICATES>", "<$FTIME_STR>", "<$GROUP>",
				"<$HOST>", "<$IID>", "<$KEY>", "<$OBJECT>", "<$SEVERITY>",
				"<$STIME_STR>", "<$TEXT>", "<$TIME_STR>", };

		char[] autoActivationCharacters = new char[0];

		SimpleContentProposalProvider defaultProposalProvider = null;
		try {
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
			defaultProposalProvider = new SimpleContentProposalProvider(
					proposals);

			new ContentProposalAdapter(ct, new TextContentAdapter(),
					defaultProposalProvider, keyStroke, autoActivationCharacters);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return defaultProposalProvider;
	}

	/**
	 * Double-clicking the filter table opens the same edit action as the FILTER_EDIT button.
	 */
	public void doubleClick(DoubleClickEvent event) {
		FilterAction filerAction = new FilterAction(m_parent.getShell(),
				m_table_filters, m_fp, "FILTER_EDIT");
		filerAction.run();
	}

	/**
	 * m_isValid is reset to true first, so a read-only form always counts as valid; editable forms
	 * then run the superclass validation.
	 */
	public void validate() {
		m_isValid = true;
		if (!isReadOnly()) {
			super.validate();
		}
	}

	/**
	 * Shows the read-only label and disables m_newF and the main form area; the Save and Undo
	 * buttons are left as they are.
	 */
	public void setTabReadOnly() {
		m_mSpReadOnly.setVisible(true);
		m_gui.enableField(m_newF, false);
		m_comp_main.setEnabled(false);
	}
}

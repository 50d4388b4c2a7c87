/*
 * Shows and edits one LDAP configuration as a closable tab item in a CTabFolder, backed by a
 * Properties map supplied by the owning LdapTab. The constructor snapshots that map for undo,
 * builds the widgets through GUIDisplayElements, and then marks a new tab dirty. Text edits arrive
 * in modifyText and radio or button clicks in widgetSelected. Both write into the shared map and
 * call setDirty, which re-evaluates the buttons through checkButtonStatus and toggles a "* " title
 * prefix. Saving sends every property to the server as one action string, then asks LdapTab to
 * reload or refresh its table.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.log.RTLogger;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/**
 * Subtab in the ldap tab folder. Displays implementation for a single LDAP configuration.
 */

public class LdapSubTab extends CTabItem implements ModifyListener, SelectionListener
{
	/**
	 * Changed only through setDirty, which ignores calls on a read-only tab, so it stays false
	 * there.
	 */
	private boolean							m_isDirty			= false;
	/**
	 * Only a new configuration gets an editable URL field, writes URL edits into m_properties and
	 * is checked for duplicate URLs.
	 */
	private boolean							m_isNew				= false;								// true if new ldap configuration
																										// was created. false otherwise.
	private boolean							m_isReadOnly		= false;
	/**
	 * Starts true for existing configurations and false for new ones; testConfig replaces it with
	 * the dialog's outcome. Save and Import stay disabled while it is false.
	 */
	private boolean							m_isAuthOK			= false;
	private GUIDisplayElements				m_gui				= null;

	/**
	 * Owning tab, used for duplicate URL lookups, reloading and refreshing its table.
	 */
	private LdapTab							m_ldapTab			= null;
	private CTabFolder						m_folder			= null;
	private Composite						m_compInTab			= null;
	private Composite						m_detailsComp		= null;

	// fields and buttons for details
	private Text							m_ldap_url_field	= null;
	private Text							m_ldap_base_field	= null;
	private Text							m_ldap_user_attr_field = null;
	private Text							m_ldap_expire_field	= null;
	private Text							m_errorMsg			= null;
	/**
	 * widgetSelected reacts only to events from the enable button, using its selection state. SWT
	 * also sends a selection event to a radio button being deselected, so choosing Disable still
	 * records false.
	 */
	private Button							m_enable_btn		= null;
	private Button							m_disable_btn		= null;
	/**
	 * The Save, Undo, Test and Import buttons and m_errorMsg are created only for writable tabs
	 * and stay null otherwise.
	 */
	private Button							m_save_btn			= null;
	private Button							m_undo_btn			= null;
	private Button							m_test_btn			= null;
	private Button							m_import_btn		= null;

	/**
	 * Stored as widget data on the buttons and matched in widgetSelected to route clicks.
	 */
	private static String					SAVE_BTN			= "SAVE";
	private static String					UNDO_BTN			= "UNDO";
	private static String					TEST_BTN			= "TEST";
	private static String					IMPORT_BTN			= "IMPORT";

	/**
	 * Holds only the five keys copied by cloneProperties in the constructor; undo fills the
	 * widgets from it, and nothing in this class replaces it after a save.
	 */
	private Properties						m_properties_orig	= null;									// to undo changes
	/**
	 * The caller's map, edited in place by the listeners and handed as-is to the test and import
	 * dialogs.
	 */
	private Properties						m_properties		= null;									// holds all ldap config
																										// properties

	private ISharedImages					m_sharedImages		= Activator.getDefault().getWorkbench()
																		.getActiveWorkbenchWindow().getWorkbench()
																		.getSharedImages();

	/**
	 * Each key doubles as the data of its widget, which is how modifyText and widgetSelected know
	 * which property a widget edits.
	 */
	public final static String				LDAP_ADMIN			= "LDAP_ADMIN";
	public final static String				LDAP_ADMIN_PASS		= "LDAP_ADMIN_PASS";
	public final static String				LDAP_PASS			= "LDAP_PASS";
	public final static String				LDAP_USER			= "LDAP_USER";
	public final static String				LDAP_URL			= "LDAP_URL";
	public final static String				LDAP_USER_ATTR		= "LDAP_USER_ATTR";
	public final static String				LDAP_SEARCH_KEY		= "LDAP_SEARCH_KEY";
	public final static String				LDAP_SEARCH_FILTER	= "LDAP_SEARCH_FILTER";
	public final static String				LDAP_EXPIRE			= "LDAP_EXPIRE";
	public final static String				LDAP_BASE			= "LDAP_BASE";
	public final static String				LDAP_SEARCH_DC		= "LDAP_SEARCH_DC";
	public final static String				LDAP_ENABLED		= "ENABLED";
	public final static String				DISABLED			= "DISABLED";
	public final static String				IS_AUTH_OK			= "AUTH_OK";

	public LdapSubTab(LdapTab ldapTab, CTabFolder folder, Properties properties, boolean isNew, boolean isReadOnly)
	{
		// SWT.CLOSE gives the tab its own close button.
		super(folder, SWT.CLOSE);
		m_ldapTab = ldapTab;
		m_folder = folder;
		m_properties = properties;
		// The snapshot is taken before any widget can edit the map, so undo returns to the values
		// the tab opened with.
		m_properties_orig = cloneProperties(m_properties);
		String url = m_properties.getProperty(LDAP_URL);
		setText(url);
		setData(LDAP_URL, url);
		m_isReadOnly = isReadOnly;
		m_isNew = isNew;
		// Existing configurations count as already tested; a new one must pass the test dialog
		// before it can be saved.
		m_isAuthOK = !isNew;
		// createContent must run before setDirty, because setDirty calls checkButtonStatus, which
		// reads the buttons and fields; a new tab then starts with the "* " prefix.
		createContent();
		setDirty(isNew);
	}

	/**
	 * Creates the content of this tab.
	 */

	public void createContent()
	{
		m_gui = new GUIDisplayElements();
		// new Boolean(String) is true only for "true" in any case, so a missing or other value
		// shows as disabled.
		Boolean enabled = new Boolean(m_properties.getProperty(LDAP_ENABLED));
		String ldap_url = m_properties.getProperty(LDAP_URL);
		String ldap_base = m_properties.getProperty(LDAP_BASE);
		String ldap_user_attr = m_properties.getProperty(LDAP_USER_ATTR);
		String ldap_expire = m_properties.getProperty(LDAP_EXPIRE);

		// An expire value that fails validation is shown as an empty field instead of the stored
		// text.
		if (!LdapTab.isExpireValid(ldap_expire))
		{
			ldap_expire = "";
		}

		// content

		m_compInTab = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		m_compInTab.setLayout(gl);
		m_compInTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// details

		m_detailsComp = new Composite(m_compInTab, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginWidth = 10;
		m_detailsComp.setLayout(gl);
		m_detailsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// //////////////////// SERVER URL ///////////////////////////////
		// field url
		m_ldap_url_field = m_gui.addInputFieldSingle(m_detailsComp, LDAP_URL, "LDAP_URL: ", ldap_url, 1, 1, 0, 0, 60,
				this);
		// check if url is valid and if the field is not readonly --> mark field red if invalid
		boolean isURLValid = LdapTab.isURLValid(ldap_url);
		// The URL stays editable only for a writable new tab whose URL is not yet valid. For
		// example, a new tab opened with a valid URL gets a locked field.
		if (!m_isReadOnly && isNew() && !isURLValid)
		{
			m_ldap_url_field.setBackground(BMUI.color_critical);
		}
		else
		{
			m_gui.setEditable(m_ldap_url_field, false);
			m_gui.enableField(m_ldap_url_field, false);
		}

		// //////////////////// LDAP BASE //////////////////////////////////////
		m_ldap_base_field = m_gui.addInputFieldSingle(m_detailsComp, LDAP_BASE, "LDAP_BASE: ", (ldap_base == null ? ""
				: ldap_base), 1, 1, 0, 0, 60, this);

		// //////////////////// LDAP_USER_ATTR //////////////////////////////////////
		m_ldap_user_attr_field = m_gui.addInputFieldSingle(m_detailsComp, LDAP_USER_ATTR, "LDAP_USER_ATTR: ",
				(ldap_user_attr == null ? "" : ldap_user_attr), 1, 1, 0, 0, 60, this);

		// //////////////////// LDAP EXPIRE ///////////////////////////////
		m_ldap_expire_field = m_gui.addInputFieldSingle(m_detailsComp, LDAP_EXPIRE, "LDAP_EXPIRE (min): ", ldap_expire,
				1, 1, 0, 0, 60, this);

		Composite radioComp = new Composite(m_detailsComp, SWT.NONE);
		radioComp.setLayout(new GridLayout(2, false));
		radioComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		m_enable_btn = m_gui.addRadioButton(radioComp, LDAP_ENABLED, "Enable", enabled, 1, 1, 0, 8, this);
		m_disable_btn = m_gui.addRadioButton(radioComp, DISABLED, "Disable", !enabled, 1, 1, 0, 8, this);

		// Read-only tabs get locked fields and radio buttons; writable fields get the shared
		// key-up listener.
		if (m_isReadOnly)
		{
			m_gui.setEditable(m_ldap_base_field, false);
			m_gui.setEditable(m_ldap_user_attr_field, false);
			m_gui.setEditable(m_ldap_expire_field, false);
			m_gui.enableField(m_enable_btn, false);
			m_gui.enableField(m_disable_btn, false);
		}
		else
		{
			m_ldap_base_field.addListener(SWT.KeyUp, GUIDisplayElements.ctrlListener);
			m_ldap_user_attr_field.addListener(SWT.KeyUp, GUIDisplayElements.ctrlListener);
			m_ldap_expire_field.addListener(SWT.KeyUp, GUIDisplayElements.ctrlListener);
		}

		// ///////////////// BUTTONS ///////////////////////////

		if (!m_isReadOnly)
		{
			Composite buttonComp = new Composite(m_detailsComp, SWT.NONE);
			// Five columns hold Save, Undo, Test, Import and the error message in one row.
			gl = new GridLayout(5, false);
			gl.marginWidth = 0;
			gl.marginTop = 5;
			buttonComp.setLayout(gl);
			buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

			// save
			m_save_btn = m_gui.addButton(buttonComp, SAVE_BTN, " Save ", true, 60, 10, 0, this);
			((GridData) m_save_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_save_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));

			// undo
			m_undo_btn = m_gui.addButton(buttonComp, UNDO_BTN, " Undo ", false, 60, 0, 0, this);
			((GridData) m_undo_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_undo_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_UNDO));

			// test
			m_test_btn = m_gui.addButton(buttonComp, TEST_BTN, " Test Configuration ", false, 60, 0, 0, this);
			((GridData) m_test_btn.getLayoutData()).horizontalAlignment = SWT.FILL;

			// import user
			m_import_btn = m_gui.addButton(buttonComp, IMPORT_BTN, " Import User ", true, 60, 0, 0, this);
			((GridData) m_import_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_import_btn.setImage(BMUI.IMAGE_IMPORT);

			// error message
			m_errorMsg = m_gui.addTextReadOnlyNoBorder(buttonComp, null, "", 1, 1, 10, 0, null);
			m_errorMsg.setForeground(BMUI.color_critical);
			((GridData) m_errorMsg.getLayoutData()).horizontalAlignment = SWT.FILL;
			((GridData) m_errorMsg.getLayoutData()).grabExcessHorizontalSpace = true;

			// m_errorMsg exists only in this branch, so the first message is computed here from
			// the loaded URL.
			checkErrorMessage(ldap_url);
		}

		// Makes the outer composite the visible content of this tab item.
		setControl(m_compInTab);
	}

	/**
	 * Opens the config test dialog.
	 */

	public void testConfig()
	{
		// Uses the URL stored in m_properties, not the field text. With an invalid URL nothing
		// opens and m_isAuthOK is unchanged.
		String url = m_properties.getProperty(LDAP_URL);
		boolean isURLValid = LdapTab.isURLValid(url);
		if (isURLValid)
		{
			LdapDialogTestConfig dialog = new LdapDialogTestConfig(Display.getCurrent().getActiveShell(), m_properties);
			dialog.open();
			// A failed test sets the flag false even for an existing configuration, which disables
			// Save and Import until a test passes.
			m_isAuthOK = dialog.wasSuccessful();
			checkButtonStatus();
		}
	}

	/**
	 * Opens the dialog for importing a user account.
	 */

	public void importUser()
	{
		String url = m_properties.getProperty(LDAP_URL);
		boolean isURLValid = LdapTab.isURLValid(url);
		if (isURLValid)
		{
			// The dialog receives the current, possibly unsaved, properties.
			LdapDialogImportUser dialog = new LdapDialogImportUser(Display.getCurrent().getActiveShell(), m_properties);
			dialog.open();
		}
	}

	/**
	 * Set to the state when created, or saved to file.
	 */
	public void undo()
	{
		Boolean isEnabled = new Boolean(m_properties_orig.getProperty(LDAP_ENABLED));
		String ldap_url = m_properties_orig.getProperty(LDAP_URL);
		if (ldap_url == null)
		{
			ldap_url = "";
		}
		String ldap_base = m_properties_orig.getProperty(LDAP_BASE);
		String ldap_user_attr = m_properties_orig.getProperty(LDAP_USER_ATTR);
		String ldap_expire = m_properties_orig.getProperty(LDAP_EXPIRE);
		try
		{
			// Only a parse check. A missing expire, stored by cloneProperties as "false", fails
			// here and shows as empty.
			Integer.parseInt(ldap_expire);
		}
		catch (NumberFormatException e)
		{
			ldap_expire = "";
		}

		// fill texts

		m_ldap_url_field.setText(ldap_url);
		m_ldap_base_field.setText((ldap_base == null ? "" : ldap_base));
		m_ldap_user_attr_field.setText(ldap_user_attr == null ? "" : ldap_user_attr);
		m_ldap_expire_field.setText(ldap_expire);

		// buttons
		m_enable_btn.setSelection(isEnabled);
		m_disable_btn.setSelection(!isEnabled);
		// Button.setSelection does not raise a selection event, so the enable flag has to be
		// written back into the map explicitly.
		m_properties.setProperty(LDAP_ENABLED, isEnabled + "");

		// A new tab stays dirty after undo because it has never been saved, and its URL background
		// is recomputed for validity and duplicates.
		if (isNew())
		{
			setDirty(true);
			if (LdapTab.isURLValid(ldap_url) && !m_ldapTab.doesURLExist(ldap_url))
			{
				m_ldap_url_field.setBackground(BMUI.color_white);
			}
			else
			{
				m_ldap_url_field.setBackground(BMUI.color_critical);
			}
		}
		else
		{
			setDirty(false);
		}
	}

	/**
	 * Saves the shown properties on the server.
	 */
	public void save()
	{
		// Builds space-separated key=value pairs, e.g. "ENABLED=true LDAP_URL=...". Pair order
		// follows stringPropertyNames iteration.
		StringBuilder sb = new StringBuilder();
		for (final String key : m_properties.stringPropertyNames())
		{
			final String value = m_properties.getProperty(key);
			sb.append(key).append("=").append(value).append(" ");
		}

		final String props2save = sb.toString().trim();
		boolean success = false;
		try
		{
			String action = new StringBuilder("LDAP SAVECONFIG ").append(props2save).toString();
			ScRemoteActionServer scr = new ScRemoteActionServer(Repository.getInstance(), props2save, action, 20);
			scr.run();
			if (scr.isSuccess())
			{
				String res = scr.getResultObject();
				// The server reply must equal "\nOK." exactly; any other text counts as failure.
				if (res != null && res.equals("\nOK."))
				{
					success = true;
				}
				else
				{
					RTLogger.print(4, "Error getting ldap configuration from server ");
				}
			}
			else
			{
				RTLogger.print(4, "Error getting ldap configuration from server ");
			}
		}
		catch (final Exception e)
		{
			RTLogger.print(4, "Error getting ldap configuration from server ", e);
		}
		if (!success)
		{
			new ShowMessageBox("Load LDAP Configuration", "Error loading LDAP Configuration from the server.", 1);
		}

		if (success)
		{
			// Cleared before the scan below so this tab does not count as having unsaved edits.
			setDirty(false);
			// is dirty -->refresh at the end
			// is not dirty --> reload
			boolean hasDirtyTabs = false;
			// Casts every item in the folder to LdapSubTab, so the folder must hold only such
			// tabs.
			if (m_folder != null && !m_folder.isDisposed())
			{
				CTabItem[] items = m_folder.getItems();
				for (int i = 0; i < items.length; i++)
				{
					LdapSubTab tab = (LdapSubTab) items[i];
					if (tab.isDirty())
					{
						hasDirtyTabs = true;
						break;
					}
				}
			}
			// A reload happens only when neither a sub tab nor LdapTab has unsaved edits, so those
			// edits are not replaced; the table is refreshed in both cases.
			if (!hasDirtyTabs && !m_ldapTab.isDirty())
			{
				m_ldapTab.reload(false);
			}

			// update props in table
			m_ldapTab.refreshTable();
			return;
		}
		else
		{
			new ShowMessageBox("Save", "Error saving LDAP Configuration", 1);
		}
	}

	/**
	 * Clones the properties. Used for the undo function.
	 * 
	 * @param props
	 *            the properties to clone
	 * @return Properties for undoing changes
	 */
	public Properties cloneProperties(Properties props)
	{
		String enabled = props.getProperty(LDAP_ENABLED);
		String url = props.getProperty(LDAP_URL);
		String base = props.getProperty(LDAP_BASE);
		String user_attr = props.getProperty(LDAP_USER_ATTR);
		String expire = props.getProperty(LDAP_EXPIRE);

		Properties p_new = new Properties();
		// Only these five keys are copied. A missing key is stored as "false", or as an empty
		// string for base and user attribute, because Properties, being a Hashtable, rejects null
		// values.
		p_new.put(LDAP_ENABLED, enabled == null ? "false" : enabled);
		p_new.put(LDAP_URL, url == null ? "false" : url);
		p_new.put(LDAP_BASE, base == null ? "" : base);
		p_new.put(LDAP_USER_ATTR, user_attr == null ? "" : user_attr);
		p_new.put(LDAP_EXPIRE, expire == null ? "false" : expire);
		return p_new;
	}

	/**
	 * Check if all field values are valid.
	 * 
	 * @return true if all values are valid
	 */
	public boolean isValid()
	{
		// Starts false, so any exception thrown by the checks leaves the result invalid.
		boolean isValid = false;
		try
		{
			String expire = m_ldap_expire_field.getText();
			String url = m_ldap_url_field.getText();
			// Only new tabs are checked against URLs already known to LdapTab; a duplicate makes
			// them invalid whatever the syntax.
			if (m_isNew && m_ldapTab.doesURLExist(url))
			{
				isValid = false;
			}
			else
			{
				if (LdapTab.isURLValid(url) && LdapTab.isExpireValid(expire))
				{
					isValid = true;
				}
			}
		}
		catch (Exception e)
		{

		}
		return isValid;
	}

	/**
	 * True if tab is a new configuration.
	 * 
	 * @return isNew
	 */
	public boolean isNew()
	{
		return m_isNew;
	}

	/**
	 * @return the m_isAuthOK
	 */
	public boolean isAuthOK()
	{
		return m_isAuthOK;
	}

	/**
	 * Enables or disables buttons based on the internal status.
	 */
	public void checkButtonStatus()
	{
		// Save needs dirty, valid and tested; Undo needs dirty; Test needs valid; Import needs
		// valid and tested. For a freshly created tab, Undo is on while Save and Import are off.
		m_gui.enableField(m_save_btn, isDirty() && isValid() && m_isAuthOK);
		m_gui.enableField(m_undo_btn, isDirty());
		m_gui.enableField(m_test_btn, isValid());
		m_gui.enableField(m_import_btn, isValid() && m_isAuthOK);
		checkErrorMessage(m_ldap_url_field.getText().trim());
	}

	/**
	 * Updates the error message and shows whether the whole config is invalid or the user needs to tests the
	 * configuration first.
	 */
	public void checkErrorMessage(String url)
	{
		// A URL problem takes precedence over the untested state, and no message shows once the
		// URL is valid and tested.
		boolean isURLValid = LdapTab.isURLValid(url);
		if (!isURLValid)
		{
			m_errorMsg.setText("Invalid or duplicate URL!");
			m_errorMsg.setVisible(true);
		}
		else
		{
			if (!isAuthOK())
			{
				m_errorMsg.setText("You have to test configuration before you can save it!");
				m_errorMsg.setVisible(true);
			}
			else
			{
				m_errorMsg.setVisible(false);
			}
		}
	}

	/**
	 * Sets if values from this tab were edited and can be saved to file.
	 * 
	 * @param dirty
	 *            the edit status
	 */
	public void setDirty(boolean dirty)
	{
		// Returning early means a read-only tab never reaches checkButtonStatus, whose buttons are
		// null there.
		if (m_isReadOnly)
		{
			return;
		}
		m_isDirty = dirty;
		checkButtonStatus();

		// set dirty in name
		String title = getText();
		if (dirty)
		{
			if (!title.startsWith("* "))
			{
				setText("* " + title);
			}
		}
		else
		{
			if (title.startsWith("* "))
			{
				setText(title.substring(2));
			}
		}
	}

	/**
	 * Returns whether or not values from this tab were changed and can be saved to file.
	 * 
	 * @return isDirty
	 */
	public boolean isDirty()
	{
		return m_isDirty;
	}

	@Override
	public void modifyText(ModifyEvent e)
	{
		Object o = e.getSource();
		if (o instanceof Text)
		{
			Text field = (Text) o;
			// The field's data is the property key it was created with, which selects the branch
			// below.
			String name = (String) field.getData();
			String value = field.getText().trim();
			// On an existing tab the URL field is locked, so URL edits reach the map only for new
			// tabs.
			if (name.equals(LDAP_URL))
			{
				boolean isURLValid = LdapTab.isURLValid(value);
				checkErrorMessage(value);
				if (isNew())
				{
					m_properties.setProperty(name, value);
					// White only when the URL is both valid and unused; either failure shows red
					// with the duplicate tooltip.
					if (!m_ldapTab.doesURLExist(value) && isURLValid)
					{
						field.setBackground(BMUI.color_white);
						field.setToolTipText("");
					}
					else
					{
						field.setBackground(BMUI.color_critical);
						field.setToolTipText("URL does already exist!");
					}
				}
			}
			else if (name.equals(LDAP_BASE))
			{
				m_properties.setProperty(name, value);
			}
			else if (name.equals(LDAP_USER_ATTR))
			{
				m_properties.setProperty(name, value);
			}
			else if (name.equals(LDAP_EXPIRE))
			{
				// Stored even when invalid; the red background and isValid keep Save disabled
				// until it passes.
				m_properties.setProperty(name, value);

				if (LdapTab.isExpireValid(value))
				{
					field.setBackground(BMUI.color_white);
				}
				else
				{
					field.setBackground(BMUI.color_critical);
				}
			}
		}
		// Every modify event marks the tab dirty, including from fields not matched above.
		setDirty(true);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		String name = "";
		if (e.getSource() instanceof Button)
		{
			Button btn = (Button) e.getSource();
			// Button data is the routing key, either LDAP_ENABLED, DISABLED or one of the four
			// button names.
			name = (String) btn.getData();
			if (name.equals(LDAP_ENABLED))
			{
				boolean isEnabled = btn.getSelection();
				m_properties.setProperty(LDAP_ENABLED, isEnabled + "");
				setDirty(true);
			}
			else if (name.equals(SAVE_BTN))
			{
				save();
			}
			else if (name.equals(UNDO_BTN))
			{
				undo();
			}
			else if (name.equals(TEST_BTN))
			{
				testConfig();
			}
			else if (name.equals(IMPORT_BTN))
			{
				importUser();
			}
		}
	}
}

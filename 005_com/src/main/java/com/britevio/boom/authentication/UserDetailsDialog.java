/*
 * An SWT/JFace dialog that creates or edits a user record in place: createDialogArea fills the
 * login and personal fields from m_user, and each edit is written straight back into m_user, by
 * modifyText for text fields and by widgetSelected for the Active and Role combos, both of which
 * also enable Save. For an existing user the constructor snapshots m_user with keepUserInfo, so
 * that cancelling or closing can roll it back with resetUser. Save validates the input and, for a
 * new user, checks that the login is unused and that the passwords match. It then stores the user
 * through the repository's user manager. An inner ResetPwdDialog sets a new password for an
 * existing account and marks this dialog dirty.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UserRole;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserDetailsDialog extends StatusDialog implements ModifyListener, SelectionListener
{
	/**
	 * The listeners edit this object in place, so the caller's object sees every change unless
	 * resetUser rolls it back.
	 */
	public com.britevio.shared.User m_user = null;
	public List<UserRole> m_userRoleList = null;
	private GUIDisplayElements m_guiElements = null;
	private boolean m_isDirty = false;
	/**
	 * Chooses the layout, new users getting an editable login and a confirm field while existing
	 * users get a reset button, and decides whether cancel restores the snapshot.
	 */
	private boolean m_isNew = false;
	public TreeViewer m_treeViewer = null;
	public String m_type = null;
	public String m_currentRole = null;
	public Composite m_dialogArea = null;
	
	public Text m_login_name = null;
	public Text m_pwd_field = null;
	public Text m_pwd_confirm_field = null;
	public Text m_lastName_field = null;
	public CCombo m_active_combo = null;
	public CCombo m_Role_combo = null;
	/**
	 * Snapshot from keepUserInfo in fixed order: login, password, role id, role name, active as
	 * text, last name, first name, email, phone, pager; resetUser reads it by these indices.
	 */
	public String[] m_userCopy = null;
	private Group m_group1;
	private Group m_group2;
	private Text m_fname;
	private Text m_email;
	private Text m_phone;
	private Text m_pager;
	
	/**
	 * Keys passed when fields are built; modifyText and widgetSelected compare the source widget's
	 * data string against them to tell the fields apart.
	 */
	public static String LOGIN = "LOGIN";
	public static String PASSWPORD = "PASSWORD";
	public static String ROLE = "ROLE";
	public static String LASTNAME = "LASTNAME";
	public static String FIRSTNAME = "FIRSTNAME";
	public static String EMAIL = "EMAIL";
	public static String PHONE = "PHONE";
	public static String PAGER = "PAGER";
	public static String ACTIVE = "ACTIVE";
	public static String BUTTON_RESET = "BUTTON_RESET";
	
	/**
	 * User Details Dialog Constructor
	 */
	public UserDetailsDialog(Shell parentShell, com.britevio.shared.User user, TreeViewer treeViewer, String role, List<UserRole> roles, boolean isNew)
	{
	    // create new Shell and pass it as parent to Dialog
	    super(new Shell(parentShell, 1265));
        this.setTitle("  User Details");

		m_user = user;
		m_treeViewer = treeViewer;
		m_currentRole = role;
		m_userRoleList = roles;
		m_isNew = isNew;

		// Only an existing user is snapshotted, since a new user has no earlier state to restore
		// on cancel.
		if(!m_isNew)
		    this.keepUserInfo();
	    
	    // set the user type
	    if (m_user != null && "LDAP".equals(m_user.m_pwd))
	    {
	    	// A stored password equal to the text LDAP marks the account as LDAP; the type is
	    	// shown read-only and the reset button is disabled for it.
	    	m_type = "LDAP";
	    }
	    else
	    {
	    	m_type = "DEFAULT";
	    }
	}
	
	protected Control createDialogArea(Composite parent)
	{
	    // m_user must be non-null here and in the rest of the builder, which reads its fields
	    // directly.
	    this.setImage(Repository.getInstance().getUserManager().getUserImage(m_user));
	    
	    // assign the GUI elements utility class
		m_guiElements = new GUIDisplayElements();
	    m_guiElements.centerShell(parent.getShell(), Display.getCurrent());
	    	    
        // 0. create a new dialog area composite
        m_dialogArea = new Composite(parent, SWT.NONE);
        GridLayout gdLayout = new GridLayout(1, false);
        gdLayout.marginTop = 5;
        gdLayout.marginLeft = 10;
        gdLayout.marginRight = 10;
        m_dialogArea.setLayout(gdLayout);
        m_dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // Group
        m_group1 = new Group(m_dialogArea,SWT.SHADOW_NONE);
        m_group1.setText("Login Information");
        m_group1.setLayout(new GridLayout(2, false));
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        m_group1.setLayoutData(gd);
        
	    if(m_isNew)
	    {
	    	// New users get an editable login and password plus a confirm field, all reporting
	    	// edits to this dialog.
	    	m_login_name = m_guiElements.addInputFieldSingle(m_group1, LOGIN, "Login Name: ", m_user.m_loginName, 1, 1, 0, 0, 60, this);
			m_login_name.setTextLimit(255);
			
			m_pwd_field = m_guiElements.addInputFieldSingle(m_group1, PASSWPORD, "Password: ", m_user.m_pwd, 1, 1, 0, 3, 60, this);
			m_pwd_field.setTextLimit(255);
			m_pwd_field.setEchoChar('*');

			// The confirm field shares the PASSWPORD key with the password field and starts empty;
			// it exists only for new users, so it stays null when editing.
			m_pwd_confirm_field = m_guiElements.addInputFieldSingle(m_group1, PASSWPORD, "Confirm Password: ", "", 1, 1, 0, 5, 60, this);
			m_pwd_confirm_field.setEchoChar('*');
	    }
	    else
	    {
			m_login_name = m_guiElements.addInputFieldSingle(m_group1, LOGIN, "Login Name: ", m_user.m_loginName, 2, 1, 0, 0, 60, this);
			m_login_name.setTextLimit(255);
			
			m_pwd_field = m_guiElements.addInputFieldSingle(m_group1, PASSWPORD, "Password: ", m_user.m_pwd, 1, 1, 0, 3, 60, this);
			m_pwd_field.setTextLimit(255);
			m_pwd_field.setEchoChar('*');
			
			// add a reset Button
			final Button changePwd = createButton(m_group1, 11, "Reset Password", false);
			
			// Button id 11 is routed to resetPassword by buttonPressed.
			if("LDAP".equals(m_user.m_pwd))
				changePwd.setEnabled(false);
			
			// login name and password are read-only for existing users
			m_login_name.setEnabled(false);
			m_pwd_field.setEnabled(false);
			
	    }
              
        // With m_currentRole null, a new user defaults to the first role name, so the role list
        // must hold at least one role or the indexing throws.
        String role_list[] = getStringList(m_userRoleList);
        if(m_isNew)
        {
        	if(m_currentRole == null)
        		m_currentRole = role_list[0].toString();
        	
        	m_Role_combo = m_guiElements.addDropDown(m_group1, ROLE, "Role: ", role_list, m_currentRole, null, 1, 1, 0, 3, this);
        	// The default role name goes into m_user here; m_roleID is only filled in
        	// widgetSelected when a role is picked.
        	m_user.m_roleName = m_currentRole;
        }
        else
        {
        	m_Role_combo = m_guiElements.addDropDown(m_group1, ROLE, "Role: ", role_list, m_user.m_roleName, null, 2, 1, 0, 3, this);
        }
        ((GridData) m_Role_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
        // The admin accounts, matched by login ignoring case, cannot change role; the same test
        // below also locks Active, last name and first name.
        if( m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || 
        		m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
        	m_guiElements.enableField(m_Role_combo, false);        
        
        // set combo value for active list
        String active_com = "NO";
        // An m_active of 1 shows YES; any other value, such as 0, shows NO.
        if(m_user.m_active == 1)
        	active_com = "YES";
        
        if(m_isNew)
        {        
			m_active_combo = m_guiElements.addDropDown(m_group1, ACTIVE, "Active: ", new String[]{"YES", "NO"}, active_com, "", 1, 1, 0, 3, this);
			((GridData) m_active_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
			m_guiElements.addTextReadOnlyNoBorder(m_group1, "Type: ", m_type, 1, 1, 0, 3, null);
        }
        else
        {
	        m_active_combo = m_guiElements.addDropDown(m_group1, ACTIVE, "Active: ", new String[]{"YES", "NO"}, active_com, "", 2, 1, 0, 3, this);
	        ((GridData) m_active_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
	        m_guiElements.addTextReadOnlyNoBorder(m_group1, "Type: ", m_type, 2, 1, 0, 3, null);
	    }
        
	    if(m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || 
	    		m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
	    	m_guiElements.enableField(m_active_combo, false);
	    
	    // second group
	    m_group2 = new Group(m_dialogArea,SWT.SHADOW_NONE);
        m_group2.setText("User Information");
        m_group2.setLayout(new GridLayout(3, false));
        gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        gd.widthHint = 504;
        m_group2.setLayoutData(gd);
	        	    	        
	    m_lastName_field = m_guiElements.addInputFieldSingle(m_group2, LASTNAME, "Last Name: ", m_user.m_lastName, 2, 1, 0, 3, 60, this);
		m_lastName_field.setTextLimit(255);
		if( m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
			m_lastName_field.setEnabled(false);
			
		m_fname = m_guiElements.addInputFieldSingle(m_group2, FIRSTNAME, "First Name: ", m_user.m_firstName, 2, 1, 0, 3, 60, this);
		m_fname.setTextLimit(255);
		if( m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
			m_fname.setEnabled(false);
			
		m_email = m_guiElements.addInputFieldSingle(m_group2, EMAIL, "eMail: ", m_user.m_email, 2, 1, 0, 3, 60, this);
		m_email.setTextLimit(255);
			
		m_phone = m_guiElements.addInputFieldSingle(m_group2, PHONE, "Phone Number: ", m_user.m_phone, 2, 1, 0, 3, 60, this);
		m_phone.setTextLimit(255);
				
		m_pager = m_guiElements.addInputFieldSingle(m_group2, PAGER, "Pager: ", m_user.m_pager, 2, 1, 0, 3, 60, this);
		m_pager.setTextLimit(255);
			    			
	    return m_dialogArea;
	}
	
	public boolean isDirty()
	{
		return m_isDirty;
	}
	
	/**
	 * Uses the Save button (id 0), so it may only be called once the button bar exists.
	 */
	public void setDirty(boolean dirty)
	{
		m_isDirty = dirty;
		getButton(0).setEnabled(dirty);
	}
		
	public void setNew(boolean isNew)
	{
		m_isNew = isNew;
	}
	
	/**
	 * Copies role names in iterator order; an empty list gives an empty array, and a null list
	 * throws.
	 */
	public String[] getStringList(List<UserRole> roles)
	{
		UserRole role = null;
		String[] list = new String[roles.size()];		
		Iterator<UserRole> it = roles.iterator();
		int index = 0;
		
		while(it.hasNext())
		{
			role = it.next();

			list[index] = role.getName();
			
			index++;
		}
		
		return list;
	}
	
	public void modifyText(ModifyEvent e)
	{
		Object obj = e.getSource();
		String fieldName = null; 
		String value = null;
		
		if(obj instanceof Text)
		{
			Text field = (Text) obj;
			
			// The data string picks which m_user field gets the text; a key that matches none
			// changes nothing but still enables Save below.
			fieldName = (String) field.getData(); 
			value = field.getText();
			
			if (fieldName.equals(LOGIN))
			{
				m_user.m_loginName = value.trim();
			}
			else
			{
				if (fieldName.equals(PASSWPORD))
				{
					// The password is kept only as Cryptor.encrypt2 of the trimmed text, so
					// leading or trailing spaces in a typed password are dropped.
					m_user.m_pwd = Cryptor.encrypt2(value.trim());
				}
				else
				{
					if (fieldName.equals(LASTNAME))
					{
						m_user.m_lastName = value.trim();
					}
					else if (fieldName.equals(FIRSTNAME))
					{
						m_user.m_firstName = value.trim();
					}
					else if (fieldName.equals(EMAIL))
					{
						m_user.m_email = value.trim();
					}
					else if (fieldName.equals(PHONE))
					{
						m_user.m_phone = value.trim();
					}
					else if (fieldName.equals(PAGER))
					{
						m_user.m_pager = value.trim();
					}
				}
			}
		}
		// Reached for every modify event, so any edit enables Save, even one that restores the
		// original text.
		getButton(0).setEnabled(true);
	}
	
	/**
	 * Order matters: validation comes first, then for new users the duplicate-login and
	 * password-match checks, each of which clears the fields involved and stops the save.
	 */
	public void save()
	{
		boolean doSave = true;
			
		if(validateInput())
		{
			if(m_isNew)
			{
				if(Repository.getInstance().getUserManager().userExist(m_user.m_loginName))
				{
					MessageDialog.openError(m_treeViewer.getControl().getShell(), 
							"Save New User", "Login name '" + m_user.m_loginName + "' does already exist!");
								
					m_login_name.setText("");
					m_pwd_field.setText("");
					m_pwd_confirm_field.setText("");
					
					doSave = false;
				}
				else if(!m_pwd_field.getText().equals(m_pwd_confirm_field.getText()))
				{
					// Compares the raw field texts, so "abc" and "abc " count as different here
					// even though modifyText trims both.
					MessageDialog.openError(m_treeViewer.getControl().getShell(), 
							"Save New User", "Passwords do not match!");
					
					m_pwd_field.setText("");
					m_pwd_confirm_field.setText("");
					
					doSave = false;
				}
			}
			
			if(doSave)
			{
				// Only a successful save closes the dialog; on failure it stays open with its
				// edits.
				if(Repository.getInstance().getUserManager().saveUserSync(m_user))
				{				
					this.setDirty(false);
					// super.close skips this class's close, so resetUser does not roll back the
					// saved edits; afterwards, an existing user editing their own login also
					// updates the repository's cached password.
					super.close();
					Repository.getInstance().getUserManager().refresh();
					
					// update the current password
					if( ! m_isNew && Repository.m_user.equals(m_user.m_loginName))
					    Repository.m_pass = m_user.m_pwd;
				}
			}
		}
	}
	
	/**
	 * Shows a message and returns false when the login or last name is empty after trimming; a
	 * null value would throw instead.
	 */
	public boolean validateInput()
	{
		boolean isOkay = false;
		
		if( ( m_user.m_loginName.trim().length() == 0 ) || ( m_user.m_lastName.trim().length() == 0 ) )
		{
			MessageDialog.openInformation(m_treeViewer.getControl().getShell(), 
					"Save User", "Please fill in Loginname and Last Name!");
		}
		else
		{
			isOkay = true;
		}
		
		return isOkay;
	}
		
	public void resetPassword()
	{
		// Blocks until the reset dialog closes; its Save writes the new password into m_user and
		// into this dialog's password field.
		ResetPwdDialog pwdResetDialog = new ResetPwdDialog(Display.getCurrent().getActiveShell());
		pwdResetDialog.setBlockOnOpen(true);
		pwdResetDialog.open(); 
	}
	
	/**
	 * As an inner class it reads and writes the outer dialog's m_user, m_pwd_field, m_guiElements
	 * and setDirty.
	 */
	public class ResetPwdDialog extends StatusDialog implements ModifyListener
	{
		private Composite m_comp = null;
		private Text m_newPwd = null;
		private Text m_confirmPwd = null;
	    
	    public ResetPwdDialog(Shell parentShell)
	    {
	        super(parentShell);
	        this.setTitle("  Reset Password");
	        
	        this.setImage(Repository.getInstance().getUserManager().getUserImage(m_user));
	    }
	    
	    protected Control createDialogArea(Composite parent)
	    {
	    	// Replaces the outer dialog's helper instance rather than keeping its own.
	    	m_guiElements = new GUIDisplayElements();
	    	
	        // create a new dialog area for this dialog
	        m_comp = new Composite(parent, SWT.NONE);
	        GridLayout gdLayout = new GridLayout(2, false);
	        gdLayout.marginTop = 10;
	        gdLayout.marginRight = 10;
	        gdLayout.marginLeft = 10;
	        m_comp.setLayout(gdLayout);
	        m_comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
	        
	        m_guiElements.addTextField(m_comp, null, "User: ", 1, 1, 1, 1, null);
	        m_guiElements.addTextField(m_comp, null, m_user.m_firstName + " " + m_user.m_lastName, 1, 1, 1, 1, BMUI.font_arial8_bold);
	        
	        m_newPwd = m_guiElements.addInputFieldSingle(m_comp, "PWD", "New Password: ", null, 1, 1, 0, 3, 150, this);
	        m_newPwd.setEchoChar('*');
	        m_confirmPwd = m_guiElements.addInputFieldSingle(m_comp, "PWD_CONFIRM", "Confirm Password: ", null, 1, 1, 0, 3, 150, this);
	        m_confirmPwd.setEchoChar('*');
	        
	        return parent;
	    }
	    
	    protected void createButtonsForButtonBar(Composite parent)
	    {
	        // Add buttons.
	        createButton(parent, 0, "Save", false);
	        // Save starts disabled and is enabled by the first edit in either password field.
	        getButton(0).setEnabled(false);
	        createButton(parent, 1, "Cancel", true);
	        getButton(1).setFocus();
	    }
	    
	    protected void buttonPressed(int buttonId)
	    {
	    	if(buttonId == 1)
	    	{
	    		super.close();
	    	}
	        else
	        {
	        	if(buttonId == 0)
	        	{
	        		String newPwd = m_newPwd.getText();
	        		String confirmPwd = m_confirmPwd.getText();
	        		
	        		// Empty or blank entries get the same mismatch message as differing ones:
	        		// "abc" and "abd" are rejected, while "abc" twice is accepted.
	        		if( newPwd.trim().length() <= 0 || confirmPwd.trim().length() <= 0 ||
	        				! newPwd.equals(confirmPwd))
	        		{
	        			MessageDialog.openInformation(m_treeViewer.getControl().getShell(), 
	        					"Reset Password", "Passwords do not match!");
	        			
	        			m_newPwd.setText("");
	        			m_confirmPwd.setText("");
	        		}
	        		else
	        		{
	        			m_pwd_field.setText(Cryptor.encrypt2(newPwd));
	        			// Set after the field text, so m_user.m_pwd ends up as encrypt2 of the
	        			// untrimmed new password whatever a listener on the field stored.
	        			m_user.m_pwd = Cryptor.encrypt2(newPwd);
	        			
	        			// call the parent method
	        			setDirty(true);
	        			
	        			// dispose the dialog
	        			super.close();
	        		}
	        	}
	        }
	    }
	    
	    public boolean close()
	    {
	    	// Disposal failures are ignored so that super.close is still reached.
	    	try
	    	{
	    		m_comp.dispose();
	    		m_newPwd.dispose();
	    		m_confirmPwd.dispose();
	    	}
	    	catch(Exception e) {}
	    	
			return super.close();
	    }
	    
	    public void modifyText(ModifyEvent e)
	    {
	    	getButton(0).setEnabled(true);
	    }
	}
	
	/**
	 * Keeps a copy of the user data so it can be restored on cancel.
	 */
	public void keepUserInfo()
	{
		if(m_user != null)
		{
			// Active is stored as text, for example 1 becomes "1", and resetUser parses it back.
			m_userCopy = new String[]{
					m_user.m_loginName,
					m_user.m_pwd,
					m_user.m_roleID,
					m_user.m_roleName,
					Integer.toString(m_user.m_active),
					m_user.m_lastName,
					m_user.m_firstName,
					m_user.m_email,
					m_user.m_phone,
					m_user.m_pager};
		}
	}
	
	/**
	 * Restores the user data from the kept copy.
	 */
	public void resetUser()
	{
		// Index 0, the login name, is not written back, since its field is disabled for existing
		// users; m_userCopy is only set for existing users, so callers guard with m_isNew.
		m_user.m_pwd = m_userCopy[1];
		m_user.m_roleID = m_userCopy[2];
		m_user.m_roleName = m_userCopy[3];
		m_user.m_active = Integer.valueOf(m_userCopy[4]);
		m_user.m_lastName = m_userCopy[5];
		m_user.m_firstName = m_userCopy[6];
		m_user.m_email = m_userCopy[7];
		m_user.m_phone = m_userCopy[8];
		m_user.m_pager = m_userCopy[9];
	}
	
    /**
     * Create contents of the button bar
     */
	@Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Add buttons.
        Button b = createButton(parent, 0, "Save User", false);
        // Save stays disabled until a listener reports an edit or setDirty(true) is called.
        b.setEnabled(false);
        createButton(parent, 1, "Cancel", false);
    }

	@Override
    protected void buttonPressed(int buttonId)
    {
        // Ids 0 and 1 are the JFace OK and Cancel ids used here for Save and Cancel; 11 is the
        // reset button.
        if(buttonId == 1)
        {
        	// cancel: restore the original user data
			if(!m_isNew) this.resetUser();
            super.close();
        }
        else
        {
            if(buttonId == 0)
            {
            	this.save();
            }
            else
            {
            	if(buttonId == 11)
            	{
            		this.resetPassword();
            	}
            }
        }
    }
	
	@Override
	public boolean close()
	{
		// For existing users, unsaved edits are undone before the widgets are disposed, so closing
		// without saving leaves m_user as it was.
		try
		{
			// restore the original user data
			if(!m_isNew) this.resetUser();
			
			m_active_combo.dispose();
			m_lastName_field.dispose();
			m_login_name.dispose();
			m_pwd_field.dispose();
	    	// The confirm field is null for existing users, hence its own guard so the remaining
	    	// widgets are still disposed.
	    	try { m_pwd_confirm_field.dispose(); } catch(Throwable t) {}
			m_fname.dispose();
			m_email.dispose();
			m_phone.dispose();
			m_pager.dispose();
			m_Role_combo.dispose();
			m_group1.dispose();
			m_group2.dispose();
			m_dialogArea.dispose();
		}
		catch(Throwable t){}
		
		return super.close();			
	}
	
	@Override
    public void widgetSelected(SelectionEvent e)
    {
        Object obj = e.getSource();
        
        if(obj instanceof CCombo)
        {
            CCombo combo = (CCombo) obj;
            String name = (String) combo.getData();
            if(name.equals(ACTIVE))
            {
            	// Any text other than YES, ignoring case, counts as inactive.
            	if((combo.getText().toUpperCase()).equalsIgnoreCase("YES"))
            	{
               		m_user.m_active = 1;
            	}
            	else
            	{
               		m_user.m_active = 0;
            	}
            }
            else
            {
            	if(name.equals(ROLE))
            	{
            		String roleName = combo.getText().toString();
            		UserRole role = Repository.getInstance().getUserManager().getRoleByName(roleName);
            		
            		// A name with no matching role leaves the user's role name and id unchanged.
            		if(role != null)
            		{
            			m_user.m_roleName = role.getName();
            			m_user.m_roleID = role.getID();
            		}
            	}
            }
        }
        
        // Enables Save for any selection, including picking the current value again.
        getButton(0).setEnabled(true);
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {}
}

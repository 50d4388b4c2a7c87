/*
 * Lets a user view their login, replace their password through a nested dialog, and edit name and
 * contact fields in a JFace status dialog. createDialogArea builds two groups from m_user, and the
 * button with id 11 opens ChangePwdDialog. That dialog checks the old password against the
 * decrypted stored one, then leaves the encrypted new value in the shared m_newPwd field and marks
 * this dialog dirty. Save copies the trimmed fields and any pending password into m_user and saves
 * it synchronously. On success it closes the dialog and copies the password into
 * Repository.m_pass; any text edit enables Save through modifyText.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.Cryptor;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserSelfEdit extends StatusDialog implements ModifyListener {
	public com.britevio.shared.User m_user = null;
	private GUIDisplayElements m_guiElements = null;
	/**
	 * Tracks unsaved edits and is kept in step with the Save button's enabled state by setDirty.
	 */
	private boolean m_isDirty = false;
	/**
	 * Encrypted new password written by ChangePwdDialog; while it is null, save leaves
	 * m_user.m_pwd as it was.
	 */
	private String m_newPwd = null;
	public Composite m_dialogArea = null;
	private Group m_group_pwd = null;
	private Group m_group_user = null;
	public Text m_pwd_field = null;
	public Text m_lastName_field = null;
	
	private Text m_firstName = null;
	private Text m_email = null;
	private Text m_phone = null;
	private Text m_pager = null;
	
	/**
	 * Keys passed as the second argument of addInputFieldSingle, one per input field.
	 */
	public static String LOGIN = "LOGIN";
	public static String PASSWPORD = "PASSWPORD";
	public static String PASSWPORD_OLD = "PASSWPORD_OLD";
	public static String PASSWPORD_NEW = "PASSWPORD_NEW";
	public static String PASSWPORD_CONFIRM = "PASSWPORD_CONFIRM";
	public static String LASTNAME = "LASTNAME";
	public static String FIRSTNAME = "FIRSTNAME";
	public static String EMAIL = "EMAIL";
	public static String PHONE = "PHONE";
	public static String PAGER = "PAGER";	
	public static String BUTTON_CHANGE_PWD = "BUTTON_CHANGE_PWD";
	
    public UserSelfEdit(Shell parentShell,com.britevio.shared.User user) {
    	super(parentShell);
    	//Allow resizing.
    	setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
    	//Set title for the dialog.
    	setTitle("  User Preferences");
    	m_user = user;
    }
    
	@Override
	protected Control createDialogArea(Composite parent) {
		// The window icon comes from the user manager for this particular user.
		this.setImage(Repository.getInstance().getUserManager().getUserImage(m_user));
		m_guiElements = new GUIDisplayElements();
		m_guiElements.centerShell(parent.getShell(),Display.getCurrent());
		m_dialogArea = new Composite(parent,SWT.NONE);
	    GridLayout gl = new GridLayout(1,false);
	    gl.marginHeight = 0;
	    gl.marginTop = 10;
	    gl.verticalSpacing = 10;
	    gl.marginRight = 10;
	    gl.marginLeft = 10;
	    m_dialogArea.setLayout(gl);
	    m_dialogArea.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1)); 
	    
	    //Login and password.
	    m_group_pwd = new Group(m_dialogArea,SWT.SHADOW_NONE);
	    m_group_pwd.setText("Password");
	    m_group_pwd.setLayout(new GridLayout(2,false));
	    GridData gd = new GridData(SWT.FILL,SWT.TOP,true,false,1,1);
	    m_group_pwd.setLayoutData(gd);
	    // The login is shown as plain text, so it cannot be edited here.
	    m_guiElements.addTextField(m_group_pwd,"Login: ",m_user.m_loginName,2,1,SWT.NONE,SWT.NONE,BMUI.font_arial8_bold);
	    // Shows the stored password value masked with '*' and disabled, so it changes only through
	    // the Change Password dialog.
	    m_pwd_field = m_guiElements.addInputFieldSingle(m_group_pwd,PASSWPORD,"Password:   ",m_user.m_pwd,1,1,SWT.NONE,3,250,this);
	    m_pwd_field.setTextLimit(255);
	    m_pwd_field.setEchoChar('*');
	    m_pwd_field.setEnabled(false);
	    // Id 11 is not a standard JFace id; buttonPressed routes it to changePWD.
	    Button changePwd = this.createButton(m_group_pwd,11,"Change Password",false);
	    // When the stored password value is the string LDAP, the password cannot be changed from
	    // this dialog.
	    if ("LDAP".equals(m_user.m_pwd)) changePwd.setEnabled(false);
	    
	    m_group_user= new Group(m_dialogArea,SWT.SHADOW_NONE);
	    m_group_user.setText("User Preferences");
	    m_group_user.setLayout(new GridLayout(3,false));
	    gd = new GridData(SWT.FILL,SWT.FILL,true,false,1,1);
	    m_group_user.setLayoutData(gd);
	    m_lastName_field = m_guiElements.addInputFieldSingle(m_group_user,LASTNAME,"Last Name: ",m_user.m_lastName,2,1,SWT.NONE,3,60,this);
	    m_lastName_field.setTextLimit(255);
	    // For logins matching UserManager.ADMIN or ADMINISTRATOR, ignoring case, the last and
	    // first names are locked; the existing text is still saved.
	    if (m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
	    	m_lastName_field.setEnabled(false);
	    m_firstName = m_guiElements.addInputFieldSingle(m_group_user, FIRSTNAME, "First Name: ", m_user.m_firstName, 2,1,SWT.NONE,3,60,this);
	    m_firstName.setTextLimit(255);
	    if (m_user.m_loginName.equalsIgnoreCase(UserManager.ADMIN) || m_user.m_loginName.equalsIgnoreCase(UserManager.ADMINISTRATOR))
	    	m_firstName.setEnabled(false);
	    m_email = m_guiElements.addInputFieldSingle(m_group_user, EMAIL, "Email: ", m_user.m_email, 2,1,SWT.NONE,3,60,this);
	    m_email.setTextLimit(255);
	    m_phone = m_guiElements.addInputFieldSingle(m_group_user, PHONE, "Phone: ", m_user.m_phone, 2,1,SWT.NONE,3,60,this);
	    m_phone.setTextLimit(255);
	    m_pager = m_guiElements.addInputFieldSingle(m_group_user, PAGER, "Pager: ", m_user.m_pager, 2,1,SWT.NONE,3,60,this);
	    m_pager.setTextLimit(255);
		
		return m_dialogArea;
	}

    public void changePWD(){
    	// With block-on-open, open returns only after the nested dialog closes, so the return code
    	// below is final.
    	ChangePwdDialog changePWDDialog = new ChangePwdDialog(Display.getCurrent().getActiveShell());
    	changePWDDialog.setBlockOnOpen(true);
    	changePWDDialog.open();
    	// The code is OK only after ChangePwdDialog passed every check and set m_newPwd, so the
    	// masked field then holds the encrypted value.
    	if (changePWDDialog.getReturnCode() == Window.OK){
    		getButton(IDialogConstants.OK_ID).setEnabled(true);
    		m_pwd_field.setText(m_newPwd);
    	}
    }
    
	/**
	 * As an inner class it reads m_user, writes the outer m_newPwd, and calls the outer setDirty,
	 * so the outer dialog sees its result after it closes.
	 */
	public class ChangePwdDialog extends StatusDialog implements ModifyListener {
		private Composite m_comp1 = null;
		private Composite m_comp2 = null;
		private Text m_pwd_old_field = null;
		private Text m_pwd_new_field = null;
		private Text m_pwd_confirm_field = null;
		
	    public ChangePwdDialog(Shell parentShell) {
	    	super(parentShell);
	    	//Allow resizing.
	    	setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
	    	//Set title for the dialog.
	    	setTitle("  Change Password");
	    	setImage(Repository.getInstance().getUserManager().getUserImage(m_user));
	    }
		
		@Override
		protected Control createDialogArea(Composite parent) {
			
			// This reassigns the outer dialog's m_guiElements rather than a field of its own.
			m_guiElements = new GUIDisplayElements();
			
			// One GridLayout instance is set on both composites below.
			GridLayout gl = new GridLayout(2,false);
			gl.marginHeight = 0;
		    gl.marginRight = 10;
		    gl.marginLeft = 10;
			
			m_comp1 = new Composite(parent,SWT.NONE);
		    m_comp1.setLayout(gl);
			m_comp1.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		    // The login is shown without a label above the three password inputs.
		    m_guiElements.addTextField(m_comp1, null, m_user.m_loginName, 2,1,10,1,BMUI.font_arial8_bold);
		    
		    m_comp2= new Composite(parent,SWT.NONE);
		    m_comp2.setLayout(gl);
		    m_comp2.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));	    
		    
		    m_pwd_old_field = m_guiElements.addInputFieldSingle(m_comp2, PASSWPORD_OLD, "Old Password: ", null, 1,1,SWT.NONE,10,150,this);
		    m_pwd_old_field.setTextLimit(255);
		    m_pwd_old_field.setEchoChar('*');
		    m_pwd_new_field = m_guiElements.addInputFieldSingle(m_comp2, PASSWPORD_NEW, "New Password: ", null, 1,1,SWT.NONE,3,150,this);
		    m_pwd_new_field.setTextLimit(255);
		    m_pwd_new_field.setEchoChar('*');
		    m_pwd_confirm_field = m_guiElements.addInputFieldSingle(m_comp2, PASSWPORD_CONFIRM, "Confirm New Password: ", null, 1,1,SWT.NONE,3,150,this);
		    m_pwd_confirm_field.setTextLimit(255);
		    m_pwd_confirm_field.setEchoChar('*');
			
		    return parent;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			Button b = createButton(parent,IDialogConstants.OK_ID,"Save",true);
			// Save starts disabled, and modifyText enables it on the first edit in any of the
			// three fields. Validation happens only when it is pressed.
			b.setEnabled(false);
			createButton(parent, IDialogConstants.CANCEL_ID,"Cancel",false);
			this.getButton(IDialogConstants.CANCEL_ID).setFocus();
		}
		
		@Override
		protected void buttonPressed(int buttonId){
			if (buttonId == IDialogConstants.CANCEL_ID)
				super.cancelPressed();
			else if (buttonId == IDialogConstants.OK_ID){
				String oldPwd = m_pwd_old_field.getText();
				String newPwd = m_pwd_new_field.getText();
				String confirmPwd = m_pwd_confirm_field.getText();
				// The old password must match the decrypted stored value exactly. Every failed
				// check clears all three fields and returns with the dialog still open; for
				// example, new "abc" with confirmation "abd" fails the mismatch check.
				if (!oldPwd.equals(Cryptor.decrypt(m_user.m_pwd))){//Invalid old password.
					MessageDialog.openInformation(this.getShell(), "Change Password", "Invalid old Password!");
					m_pwd_old_field.setText("");
					m_pwd_new_field.setText("");
					m_pwd_confirm_field.setText("");
					return;
				}else if (newPwd.trim().length() == 0 || confirmPwd.trim().length() == 0){//Missing new pwd field(s).
					MessageDialog.openInformation(this.getShell(), "Change Password", "Invalid new Password!");
					m_pwd_old_field.setText("");
					m_pwd_new_field.setText("");
					m_pwd_confirm_field.setText("");
					return;
				}else if (!newPwd.equals(confirmPwd)){//New password and confirmation do not match.
					MessageDialog.openInformation(this.getShell(), "Change Password", "Passwords do not match!");
					m_pwd_old_field.setText("");
					m_pwd_new_field.setText("");
					m_pwd_confirm_field.setText("");
					return;
				}
				//All ok, set new password.
				m_newPwd = Cryptor.encrypt2(newPwd);
				// This resolves to UserSelfEdit.setDirty, which enables the outer Save button.
				setDirty(true);
				super.okPressed();
			}
		}
		
		@Override
		public boolean close(){
			// Each dispose has its own try, so one failure does not skip the others.
			try{m_pwd_old_field.dispose();}catch(Throwable t){}
			try{m_pwd_new_field.dispose();}catch(Throwable t){}
			try{m_pwd_confirm_field.dispose();}catch(Throwable t){}
			try{m_comp1.dispose();}catch(Throwable t){}
			try{m_comp2.dispose();}catch(Throwable t){}
			return super.close();
		}
		
		public void modifyText(ModifyEvent e) {
			// This enables Save on any change, including clearing a field.
			this.getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	
	}//end ChangePwdDialog subclass.
    
    public void save(){
		//Save changes.
    	if (this.m_lastName_field.getText().trim().length() == 0){
    		MessageDialog.openInformation(getShell(),"Missing Last Name","Please fill in Last Name!");
    		return;
    	}
		m_user.m_lastName = this.m_lastName_field.getText().trim();
		m_user.m_firstName = this.m_firstName.getText().trim();
		m_user.m_email = this.m_email.getText().trim();
		m_user.m_phone = this.m_phone.getText().trim();
		m_user.m_pager = this.m_pager.getText().trim();
		if (m_newPwd != null) m_user.m_pwd = m_newPwd;
		// m_user already holds the edited values even when this returns false; in that case the
		// dialog stays open and the dirty flag is unchanged.
		if (Repository.getInstance().getUserManager().saveUserSync(m_user)){
			this.setDirty(false);
			// Calling super.close skips this class's close override, so the widget dispose
			// sequence below does not run on this path.
			super.close();
			Repository.m_pass = m_user.m_pwd; //Keep the repository password in sync with the user's password.
		}
    }
	
    public boolean isDirty() {
    	return m_isDirty;
    }
    /**
     * Needs the Save button to exist already, so it must not be called before
     * createButtonsForButtonBar.
     */
    public void setDirty(boolean b) {
    	m_isDirty = b;
    	getButton(OK).setEnabled(b);
    }
	
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Save button gets the id OK so that buttonPressed sends it to save rather than
		// closing the dialog.
		Button b = createButton(parent,OK,"Save",true);
    	b.setEnabled(false);
		createButton(parent, CANCEL,"Cancel",false);
		this.getButton(CANCEL).setFocus();
	}
    
    @Override
	protected void buttonPressed(int buttonId){
		// Cancel also uses super.close, bypassing the dispose sequence in close below.
		if (buttonId == CANCEL)
			super.close();
		else if (buttonId == OK)
			save();
		else if (buttonId == 11)
			changePWD();
	}
    
    public boolean close(){
    	// All the disposals share one try, so the first failure skips the rest before super.close
    	// runs.
    	try{
    		m_pwd_field.dispose();
    		m_lastName_field.dispose();
    		m_firstName.dispose();
    		m_email.dispose();
    		m_phone.dispose();
    		m_pager.dispose();
    		m_group_pwd.dispose();
    		m_group_user.dispose();
    		m_dialogArea.dispose();
    	}catch(Throwable t){}
    	return super.close();
    }
    
    public void modifyText(ModifyEvent e) {
    	// Only edits coming from Text widgets enable Save.
    	if (e.getSource() instanceof Text)
    		getButton(OK).setEnabled(true);
    }
	
}

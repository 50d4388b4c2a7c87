/*
 * Modeless dialog that sends an LDAP add-user request for the names typed into its User field and
 * shows the server's answer in a read-only result area. The Add button is enabled only while the
 * trimmed User field is non-empty, via modifyText. Pressing Add runs execute, which builds the
 * command, runs the remote action synchronously and writes the outcome to the result area and the
 * log. The dialog stays open after Add, so several requests can be made; only Close ends it.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.log.RTLogger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LdapDialogAddUser extends StatusDialog implements ModifyListener {
    
    private Composite m_comp = null;
    private Text m_user_field = null;
    private Text m_output = null;
    /**
     * Data tag of the user field; modifyText compares a field's data with it to know which field
     * changed.
     */
    public static String USER = "USER";

    public LdapDialogAddUser(Shell parentShell) {
        super(parentShell);
        this.setShellStyle(SWT.TITLE | SWT.MODELESS | SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.MAX);
        this.setTitle("  Add LDAP User");
        this.setImage(BMUI.IMAGE_USER_ON_LDAP);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GUIDisplayElements gui = new GUIDisplayElements();
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginTop = 15;
        gl.marginWidth = 10;
        m_comp = new Composite(parent, SWT.NONE);
        m_comp.setLayout(gl);
        m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Registering this dialog as the field's listener drives the Add button's enablement.
        m_user_field = gui.addInputFieldSingle(m_comp, USER, "User: ", "", 1, 1, 0, 0, 500, this);
        gui.addTextField(m_comp, null, "", 1, 1, 0, 0, null); // empty text/row
        gui.addTextField(m_comp, null, "Add multiple users separated by space!", 1, 1, 0, 0, BMUI.font_arial8_italic); // hint
        gui.addTextReadOnlyNoBorder(m_comp, null, "Result:", 2, 1, 0, 5, null); // result info
        String msg = "                               \n\n\n\n\n\n\n\n\n\n\n\n"; // placeholder text so that a multi-line field is created
        m_output = gui.addInputFieldMultiLineNoWrap(m_comp, "", null, msg, 2, 1, 130, 350, SWT.NONE, 0, null);
        ((GridData) m_output.getLayoutData()).verticalAlignment = SWT.FILL;
        ((GridData) m_output.getLayoutData()).grabExcessVerticalSpace = true;
        ((GridData) m_output.getLayoutData()).verticalIndent = 5;
        // Only execute writes to the result area.
        gui.setEditable(m_output, false);
        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Created disabled because the User field starts empty.
        Button add = createButton(parent, IDialogConstants.OK_ID, "Add", false);
        add.setEnabled(false);
        add.setFocus();
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // LISTENER for the buttons
        if (buttonId == IDialogConstants.CANCEL_ID) {
            super.cancelPressed();
        } else if (buttonId == IDialogConstants.OK_ID) {
            execute();
        }
    }
    
    private void execute() {
        // The trimmed text is passed on as is, so several space-separated users form one command,
        // e.g. 'u1 u2' gives 'LDAP ADDUSER u1 u2'.
        String users = m_user_field.getText().trim();

        StringBuilder sb = new StringBuilder();
        sb.append("LDAP ADDUSER").append(" ");
        sb.append(users);
        StringBuilder sb_success = new StringBuilder();
        try {
            m_output.setText("Processing...");
            // Forces a repaint so 'Processing...' is visible while run() blocks the UI thread.
            m_output.update();
            ScRemoteActionServer scr = new ScRemoteActionServer(Repository.getInstance(), null, sb.toString(), 20);
            scr.run();
            // If the action is not supported, the method returns with 'Processing...' still shown
            // and nothing logged.
            if(!scr.isSupported()) return;
            
            if(scr.isSuccess()) { // OK
                String result = scr.getResultObject();
                // A null result, or one containing ERROR in any letter case, counts as failure.
                if(result != null && !result.toUpperCase().contains("ERROR")) {
                    m_output.setText(result);
                    sb_success.append("LDAP ADDUSER SUCCESSFUL: users=").append(users);
                    RTLogger.print(4, sb_success.toString());
                } else { // result is null or error msg
                    sb_success.append("LDAP ADDUSER FAILED: users=").append(users);
                    m_output.setText((result == null ? "result==null! \n" : result + "\n") + sb_success.toString());
                    RTLogger.print(4, sb_success.toString());
                }
            } else { // remote action failed
                sb_success.append("LDAP ADDUSER FAILED: remoteActionSuccess==false users=").append(users);
                m_output.setText(sb_success.toString());
                RTLogger.print(4, sb_success.toString());
            }
        } catch (Exception e) {
            // An exception is logged and the failure is shown in the result field.
            sb_success = new StringBuilder().append("LDAP ADDUSER FAILED: users=").append(users);
            m_output.setText(sb_success.toString());
            RTLogger.print(4, sb_success.toString(), e);
        }
    }
    
    /**
     * Each widget is disposed in its own try block, so one failure does not stop the others or the
     * call to super.close.
     */
    public boolean close() {
        // dispose all handled resources
        try {
            m_user_field.dispose();
        } catch (Throwable th) {
        }
        try {
            m_output.dispose();
        } catch (Throwable th) {
        }
        try {
            m_comp.dispose();
        } catch (Throwable th) {
        }
        return super.close();
    }
    
    public void modifyText(ModifyEvent e) {
        Object obj = e.getSource();
        if(obj instanceof Text) {
            Text field = (Text) obj;
            String name = (String) field.getData();
            String value = field.getText().trim();
            // The length check uses the trimmed value, so a field of only spaces keeps Add
            // disabled.
            if(name.equals(USER)) {
                if(value.length() > 0) {
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                } else {
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                }
            }
        }
    }
}

/*
 * Opens a modal dialog where the user types a new name for the selected forward policy. Every edit
 * of the text field is checked, and the OK button is enabled only for a non-empty name that passes
 * the file-name validator and the duplicate-name check. If OK is pressed with a non-empty name,
 * run reloads the forward policies from the repository and clears the dirty flag of the server
 * filter view. The action is disabled for users below owner rights on server filters, when no
 * policy is given, or when the policy is flagged as new.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameFPolicyAction extends Action {

    /**
     * The dialog keeps the last trimmed text in m_newName, and run reads it back through
     * getNewName after the dialog closes.
     */
    private class FPolicyRenamingDialog extends Dialog {
        private Composite m_topComp = null;
        private GUIDisplayElements m_gui = null;
        private String m_currName = null;
        private Text m_textField = null;
        private Text m_infoText = null;
        private String m_newName = null;

        public FPolicyRenamingDialog(Shell parentShell, String currName) {
            super(parentShell);
            // The shell style is set in the constructor because it must be in place before open
            // creates the shell.
            super.setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE);
            setDefaultImage(BMUI.IMAGE_PRODUCT);
            m_currName = currName;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            m_gui = new GUIDisplayElements();

            m_topComp = new Composite(parent, SWT.NONE);
            GridLayout gl = new GridLayout(1, false);
            gl.marginHeight = 0;
            gl.marginTop = 10;
            gl.marginWidth = 10;
            m_topComp.setLayout(gl);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            gd.widthHint = 390;
            gd.heightHint = 90;
            m_topComp.setLayoutData(gd);

            // The field starts with the current policy name, so the user edits it rather than
            // typing a new name from scratch.
            m_textField = m_gui.addInputFieldSingle(m_topComp, null, "New FowarwardPolicy Name: ", m_currName, 1, 1, SWT.NONE, 0, 60, null);
            m_textField.addModifyListener(new ModifyListener() {
                // This runs on every edit of the text field, not when the dialog first opens, so
                // the OK button keeps its default enabled state until the first keystroke.
                public void modifyText(ModifyEvent e) {
                    m_newName = m_textField.getText().trim();
                    String errorValidator = new NameValidatorFile().isValid(m_newName);
                    // Because of short-circuit evaluation, nameAlreadyExist is called only for
                    // non-empty names, so an empty field leaves the info line unchanged. Button id
                    // 0 is IDialogConstants.OK_ID, the button created in
                    // createButtonsForButtonBar.
                    if ((m_newName.length() == 0) || (nameAlreadyExist(m_newName) == true) || errorValidator != null) {
                        getButton(0).setEnabled(false);
                    } else {
                        getButton(0).setEnabled(true);
                    }
                    // A null validator result clears the tooltip, and a message shows the reason
                    // the name was rejected.
                    m_textField.setToolTipText(errorValidator);
                }
            });

            // Info line for name validation messages
            m_infoText = m_gui.addTextReadOnlyNoBorder(m_topComp, null, "", 1, 1, SWT.NONE, 0, BMUI.font_arial8);
            m_infoText.setForeground(BMUI.color_critical);
            ((GridData) m_infoText.getLayoutData()).horizontalAlignment = SWT.FILL;
            ((GridData) m_infoText.getLayoutData()).grabExcessHorizontalSpace = true;
            ((GridData) m_infoText.getLayoutData()).widthHint = 60;

            return m_topComp;
        }

        /**
         * Scans the fpolicies list for a policy whose policyName equals newName, and writes the
         * warning to the info line or clears it. Each call overwrites the info line, so an old
         * warning disappears once the name is accepted.
         */
        private boolean nameAlreadyExist(String newName) {
            boolean exist = false;
            String infoText = "";
            List<ForwardPolicy> fpolicies = new ArrayList<ForwardPolicy>();

            for (int i = 0; i < fpolicies.size(); i++) {
                ForwardPolicy fwp = fpolicies.get(i);
                if (fwp.policyName.equals(newName)) {
                    exist = true;
                    infoText = "Name does alreay exists!";
                    break;
                }
            }
            m_infoText.setText(infoText);
            return exist;
        }

        /**
         * Returns null if the text field was never edited, because m_newName is set only by the
         * modify listener; run then skips the reload.
         */
        protected String getNewName() {
            return m_newName;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "OK", true);
            createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setImage(BMUI.IMAGE_PRODUCT);
            newShell.setText("Rename ForwardPolicy");
        }

        @Override
        protected void okPressed() {
            super.okPressed();
        }

        /**
         * Disposing the top composite before super.close ignores any failure, so the dialog still
         * closes if the composite is already gone.
         */
        @Override
        public boolean close() {
            try {
                m_topComp.dispose();
            } catch (Throwable t) {
            }
            return super.close();
        }
    }

    /**
     * m_shell is never assigned in this class, so it is still null when it is passed to the
     * dialog.
     */
    private ForwardPolicy m_selFwdPolicy = null;
    private ServerFilterView m_sfv = null;
    private Shell m_shell = null;

    public RenameFPolicyAction(ForwardPolicy selFwdPolicy, boolean isNew, ServerFilterView sfv) {
        super("renamefpolicy");
        setId("renamefpolicy");
        setText("Rename FPolicy");

        m_selFwdPolicy = selFwdPolicy;
        m_sfv = sfv;

        // The checks are ordered as rights first, then a missing policy, then a new policy; any
        // one of them leaves the action disabled.
        if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER) {
            setEnabled(false);
        } else if (m_selFwdPolicy == null) {
            setEnabled(false);
        } else if (isNew) {
            setEnabled(false);
        }
    }

    @Override
    public void run() {
        FPolicyRenamingDialog dialog = new FPolicyRenamingDialog(m_shell, m_selFwdPolicy.policyName);
        dialog.setBlockOnOpen(true);
        Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
        int res = dialog.open();

        // OK-Button
        if (res == Window.OK) {

            String newName = dialog.getNewName();
            // Both null, for an untouched field, and an empty name skip the reload, so OK without
            // an edit does nothing.
            if ((newName != null) && (newName.length() > 0)) {
                // reload Repository
                Repository.getInstance().fetchForwardPolicies(true);

                // update tree
                m_sfv.setDirty(false);
            }
        }
    }
}

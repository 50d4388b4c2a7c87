/*
 * Shows a one-line text input for a file name with Save and Cancel buttons, filled with the given
 * file name if one is set and otherwise with the initial value. Save starts disabled, and every
 * edit runs modifyText, which checks the length, a leading dot and the NameValidatorFile result,
 * then colours the field and switches Save on or off.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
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

public class FileDialog extends InputDialog implements ModifyListener
{ 
    private String m_initialValue = null;
    private String m_fileName = null;
    
    public FileDialog(Shell parentShell,
            String dialogTitle,
            String dialogMessage,
            String initialValue,
            String fileName,
            IInputValidator validator)
    {
        // InputDialog receives "" instead of null, while m_initialValue keeps the raw value, which
        // may be null, for the comparison in modifyText.
        super(parentShell, dialogTitle, dialogMessage, initialValue == null ? "" : initialValue, validator);
        m_initialValue = initialValue;
        m_fileName = fileName;
    }

    /**
     * Single line with a border and horizontal scrolling, so a long name scrolls instead of
     * wrapping.
     */
    protected int getInputTextStyle()
    {
        return SWT.SINGLE | SWT.BORDER | 
                SWT.H_SCROLL;
    }
        
    @Override
    protected Control createDialogArea(Composite parent)
    {
      GUIDisplayElements gui = new GUIDisplayElements();
      // The parent builds the message and the input text; only margins, width and indent are
      // changed here, which relies on the parent using GridLayout and GridData, since the casts
      // fail otherwise.
      Composite comp = (Composite)super.createDialogArea(parent);
      ((GridLayout)comp.getLayout()).marginWidth = 15;
      ((GridLayout)comp.getLayout()).marginTop = 5;
      Text inputField = getText();
      ((GridData)inputField.getLayoutData()).widthHint = 500;
      ((GridData)inputField.getLayoutData()).verticalIndent = 2;
      
      gui.addDefaultTextContentMenu( inputField, true);
      
      // A non-empty file name replaces the initial value shown in the field.
      if (m_fileName != null && m_fileName.length() > 0)
      {
          inputField.setText(m_fileName);
      }
      
      // Added after the text is filled in, so that step does not run modifyText; JFace builds the
      // button bar after the dialog area, so getButton(0) would not exist yet.
      inputField.addModifyListener(this);

      return comp;
    }
    
    
    protected void createButtonsForButtonBar(Composite parent)
    {
        Button ok = createButton(parent, IDialogConstants.OK_ID, "Save",
                true);
        // Save stays disabled until the user edits the text, even if the name already filled in is
        // valid.
        ok.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID,
                "Cancel", false);
    }
    
    @Override
    protected void buttonPressed(int buttonId)
    {   
        super.buttonPressed(buttonId);
    } 
   
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    @Override
    public void modifyText(ModifyEvent e)
    {
       Text text = (Text)e.getSource();
       // Checks run in order and the first failure wins: empty, more than 255 characters, a
       // leading '.', then the validator's message; ".cfg" fails on the dot before the validator
       // is asked.
       String fName = text.getText().trim();
       
       NameValidatorFile validator = new NameValidatorFile();
       
       if (fName.length() == 0)
       {
           text.setBackground(BMUI.color_critical);
           text.setToolTipText("Empty file name!");
           // Button 0 is the Save button, created with IDialogConstants.OK_ID, whose value is 0.
           getButton(0).setEnabled(false);
       }
       else if (fName.length() > 255)
       {
           text.setBackground(BMUI.color_critical);
           text.setToolTipText("file name is too long (max. 255 chars)!");
           getButton(0).setEnabled(false);
       }
       else if (fName.startsWith("."))
       {
           text.setBackground(BMUI.color_critical);
           text.setToolTipText("file name does not start with a '.' !");
           getButton(0).setEnabled(false);
       }
       else if (validator.isValid(fName) != null)
       {
           text.setBackground(BMUI.color_critical);
           text.setToolTipText(validator.isValid(fName));
           getButton(0).setEnabled(false);
       }
       else if (m_initialValue != null && m_initialValue.equals(fName))
       {
           text.setBackground(BMUI.color_white);
           text.setToolTipText("");
           getButton(0).setEnabled(true);
       }
       else
       {
           text.setBackground(BMUI.color_white);
           text.setToolTipText("");
           getButton(0).setEnabled(true);
       }
    }    
    
}

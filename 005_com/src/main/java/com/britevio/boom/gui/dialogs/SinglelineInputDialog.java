package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SinglelineInputDialog extends InputDialog {

  public SinglelineInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue, IInputValidator validator) {
    super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
  }
  
  /**
   * JFace reads this style when it creates the input field, so the field is single-line with
   * horizontal scrolling.
   */
  protected int getInputTextStyle() {
    return SWT.SINGLE | SWT.H_SCROLL | SWT.BORDER;
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Control ctrl = super.createDialogArea(parent);
    
    // Reuses the GridData that the parent class already set on the text, so its fill and grab
    // settings stay as they were and only the width and indent change.
    GridData gdText = (GridData) getText().getLayoutData();
    gdText.widthHint = 500;
    gdText.verticalIndent = 1;
    Text text = getText();
    text.setLayoutData(gdText);
    
    GUIDisplayElements gui = new GUIDisplayElements();
    // The true flag is passed straight to GUIDisplayElements.
    gui.addDefaultTextContentMenu(text, true);
    
    return ctrl;
  }

}

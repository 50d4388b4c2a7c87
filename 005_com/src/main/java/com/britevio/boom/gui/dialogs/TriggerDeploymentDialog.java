/*
 * Asks a yes/no question about triggering deployments, with a question-mark icon beside the text.
 * No uses the standard cancel id and Yes the standard OK id, so open() returns the normal JFace
 * codes. configureShell applies the title and the product image. close disposes the content
 * composite before the window itself closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TriggerDeploymentDialog extends Dialog implements SelectionListener {
  private String            m_title = null;
  private GUIDisplayElements m_gui = new GUIDisplayElements();
  private Composite m_mainComp = null;
  
  public TriggerDeploymentDialog(Shell parentShell, String title) {
    super(parentShell);
    
    // Sets the style outright instead of ORing into the default, so only these flags apply and the
    // dialog blocks input to the whole application.
    super.setShellStyle(SWT.MIN | 
                        SWT.MAX | 
                        SWT.RESIZE |
                        SWT.APPLICATION_MODAL);
    
    // Window.setDefaultImage is static, so this sets the default image for every JFace window
    // created afterwards.
    setDefaultImage(BMUI.IMAGE_PRODUCT);
    
    m_title = title;
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    m_gui = new GUIDisplayElements();
    m_mainComp = new Composite(parent, SWT.NONE);
    
    // Two columns, with the icon label in the first and the message in the second.
    GridLayout gl = new GridLayout(2, false);
    gl.marginHeight = 15;
    gl.marginWidth = 15;
    gl.horizontalSpacing = 15;
    m_mainComp.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = 400;
    gd.heightHint = 100;
    m_mainComp.setLayoutData(gd);
    
    Label icon = new Label(m_mainComp, SWT.TOP);
    icon.setImage(BMUI.IMAGE_QUESTION_MARK);
    
    
    m_gui.addTextField(m_mainComp, null, "Trigger Deployments now?", 1, 1, 1, 1, null);
    
    return m_mainComp;
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButton(parent, IDialogConstants.CANCEL_ID, "No", false);
    // Yes is the default button and also takes focus, so pressing Enter confirms.
    Button b = super.createButton(parent, IDialogConstants.OK_ID, "Yes", true);
    b.setFocus();
  }
  
  @Override
  protected void okPressed() {
    super.okPressed();
  }

  /**
   * The title is applied here because Dialog has no title setter of its own.
   */
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setImage(BMUI.IMAGE_PRODUCT);
    newShell.setText(m_title);
  }
  
  public boolean close() {
    // Any failure while disposing is ignored, so super.close still runs.
    try { m_mainComp.dispose(); } catch(Throwable x) {};
    return super.close();
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }
  
  public void widgetSelected(SelectionEvent e) {
  }

}

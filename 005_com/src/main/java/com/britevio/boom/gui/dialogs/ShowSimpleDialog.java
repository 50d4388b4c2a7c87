/*
 * Shows a resizable message dialog with one text block and a confirm button, plus a cancel button
 * when a cancel label is given. The constructor only stores the texts. JFace calls
 * createDialogArea and createButtonsForButtonBar when the dialog opens. buttonPressed maps the
 * confirm button's id 3 to the normal OK result, so callers can test the value returned by open()
 * against the standard OK code.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ShowSimpleDialog extends StatusDialog implements DisposeListener {
  private GUIDisplayElements m_gui = null;
  
  private String m_msg = null;
  private String m_btnOkText = null;
  private String m_btnCancelText = null;
  private Composite m_compMain = null;
  
  public ShowSimpleDialog(Shell parentShell, String title, String msg, String btnOkText, String btnCancelText) {
    super(parentShell);
    
    // ORs minimize, maximize and resize into the inherited style instead of replacing it, so the
    // standard dialog trim is kept.
    super.setShellStyle(super.getShellStyle() | SWT.MIN | SWT.MAX | SWT.RESIZE);
    super.setTitle("  " + title);
    m_msg = msg;
    m_btnOkText = btnOkText;
    m_btnCancelText = btnCancelText;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    m_gui = new GUIDisplayElements();

    m_compMain = new Composite(parent, SWT.NONE);
    m_compMain.addDisposeListener(this);
    
    GridLayout gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    gl.marginRight = 10;
    gl.marginLeft = 10;
    gl.marginTop = 15;
    m_compMain.setLayout(gl);
    
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    m_compMain.setLayoutData(gd);
    // The message goes into a single-column grid, with 10 pixels of margin on each side and 15 on
    // top.
    m_gui.addTextField(m_compMain, null, m_msg, 1, 1, 1, 1, null);
        
    return parent;
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The confirming button uses id 3, handled in buttonPressed
    createButton(parent, 3, m_btnOkText, false);

    // With a null cancel label only the confirm button exists, so the user can leave only by
    // confirming or by closing the window.
    if(m_btnCancelText != null)
      createButton(parent, Dialog.CANCEL, m_btnCancelText, false);
  }

  /**
   * Only the cancel id and id 3 are handled; any other id is ignored and the dialog stays open.
   */
  @Override
  protected void buttonPressed(int buttonId) {
    if( buttonId == Dialog.CANCEL )
      super.cancelPressed();
    else if( buttonId == 3)
      super.okPressed();
  }

  public void widgetDisposed(DisposeEvent e) {
    try { m_compMain.dispose(); } catch(Throwable x){};
  }
  
  public boolean close() {
    return super.close();
  }

}

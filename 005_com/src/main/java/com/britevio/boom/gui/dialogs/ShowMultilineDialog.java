/*
 * A resizable dialog showing an editable multi-line text field prefilled with a message under a
 * header. Pressing OK stores the trimmed text for getResult, while Cancel keeps the original
 * message. When a Cancel label is supplied, OK starts disabled and the first edit enables it.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ShowMultilineDialog extends StatusDialog implements DisposeListener, ModifyListener {

	private GUIDisplayElements m_gui = null;
	private String m_header = null;
	private String m_msg = null;
	private String m_btnOkText = null;
	private String m_btnCancelText = null;
	
	private Composite m_compMain = null; 

	private Text m_monCallText = null;

	public ShowMultilineDialog(final Shell parentShell, final String title, 
			final String header, final String msg, final String btnOkText, final String btnCancelText) {

		super(parentShell);

		// Java binds the XOR before the ORs, so it flips the application-modal bit of the
		// inherited style. With the default style, which sets that bit, the dialog opens modeless.
		setShellStyle(SWT.RESIZE | SWT.MIN | SWT.MAX | getShellStyle() ^ SWT.APPLICATION_MODAL);
		setTitle("  " + title);
		m_header = header;
		m_msg = msg;
		m_btnOkText = btnOkText;
		m_btnCancelText = btnCancelText;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		m_gui = new GUIDisplayElements();

		m_compMain = new Composite(parent, SWT.NONE);
		m_compMain.addDisposeListener(this); 
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginRight = 5;
		gl.marginLeft = 5;
		gl.marginTop = 10;
		m_compMain.setLayout(gl);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 500;
		gd.widthHint = 700;
		m_compMain.setLayoutData(gd);

		// The dialog registers itself as the modify listener, which is what lets editing enable
		// OK.
		m_monCallText = m_gui.addInputFieldMultiLineNoWrap(m_compMain, "", m_header, m_msg, 1, 1,
				60, 80, 1, 1, this);
		m_monCallText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {

		// Id 3 is the OK id that buttonPressed recognises.
		createButton(parent, 3, m_btnOkText, true);
		if (m_btnCancelText != null) {
			// With a Cancel label OK stays disabled until modifyText runs. Without one, only an
			// enabled OK appears.
			getButton(3).setEnabled(false);
			createButton(parent, IDialogConstants.CANCEL_ID, m_btnCancelText, false);
		}
	}

	/**
	 * Returns the constructor's message unless OK was pressed, in which case it returns the
	 * trimmed edited text.
	 */
	public String getResult() {
		return m_msg;
	}

	@Override
	protected void buttonPressed(final int buttonId) {

		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
		}
		else if (buttonId == 3) {
			m_msg = m_monCallText.getText().trim();
			super.okPressed();
		}
	}

	@Override
	public void widgetDisposed(final DisposeEvent e) {

		try {
			m_compMain.dispose();
		} catch (Throwable e1) {	}
	}

	@Override
	public boolean close() {

		return super.close();
	}

	@Override
	public void modifyText(final ModifyEvent e) {

		// Enables OK on the first change. Later edits find it already enabled and leave it as is.
		if (!getButton(3).isEnabled()) {
			getButton(3).setEnabled(true);
		}
	}

}

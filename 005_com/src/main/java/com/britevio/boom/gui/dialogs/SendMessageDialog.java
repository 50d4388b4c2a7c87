/*
 * Shows a received user message and lets the user type and send a reply, on top of the message
 * dialog it extends. The two-argument constructor creates its own always-on-top parent shell, and
 * close disposes that shell afterwards. The other constructors only pass through to the parent and
 * leave their shell untouched. The editable text area is filled with the received message, and the
 * first edit enables Reply. Reply sends the field's contents back to the sender as a server
 * command and closes the dialog.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SendMessageDialog extends ShowMessageDialog
{

	/**
	 * Set only by the (user, message) constructor; startReply uses m_user as the recipient.
	 */
	public String m_user = null;
	public String m_message = null;

	protected Text m_answerText = null;

	protected Button m_okbtn;

	/**
	 * Non-null only when this dialog created its own parent shell, so close never disposes a shell
	 * the caller supplied.
	 */
	private Shell m_ownedParentShell = null;

	public SendMessageDialog(Shell parentShell, String title, String msg1, String msg3,
			boolean showCancelBtn, String okBtnText, ArrayList elements, String noElementText,
			int type)
	{
		super(
				parentShell,
				title,
				msg1,
				msg3,
				showCancelBtn,
				okBtnText,
				elements,
				noElementText,
				type
				);
	}

	public SendMessageDialog(Shell parentShell, String title, String msg1, String msg3,
			boolean showCancelBtn, String okBtnText, ArrayList elements, String noElementText)
	{
		super(
				parentShell,
				title,
				msg1,
				msg3,
				showCancelBtn,
				okBtnText,
				elements,
				noElementText
				);
	}

	public SendMessageDialog(Shell parentShell, String title, String msg1, String msg2,
			String msg3, boolean showCancelBtn, String okBtnText, int height)
	{
		super(
				parentShell,
				title,
				msg1,
				msg2,
				msg3,
				showCancelBtn,
				okBtnText,
		height
				);
	}

	public SendMessageDialog(Shell parentShell, String title, String msg1, String msg2,
			String msg3, boolean showCancelBtn, String okBtnText)
	{
		super(
				parentShell,
				title,
				msg1,
				msg2,
				msg3,
				showCancelBtn,
				okBtnText
				);
	}

	public SendMessageDialog(String user, String message)
	{
		// Display.getCurrent returns a display only on the UI thread, so this constructor must run
		// there. The new shell is a child of the active shell with SWT.ON_TOP, which keeps the
		// message in front.
		super(
				new Shell(Display.getCurrent().getActiveShell(), SWT.ON_TOP),
				"Message",
				new StringBuilder("From: ").append(user).toString(),
				message,
				null,
				true, // cancel button
				"Reply",
		200
				);

		m_user = user;
		m_message = message;
		m_ownedParentShell = getParentShell();
	}

	@Override
	public boolean close()
	{
		boolean closed = super.close();
		// The owned shell is disposed only after a successful close, so a vetoed close leaves the
		// dialog's parent intact.
		if (closed && m_ownedParentShell != null && !m_ownedParentShell.isDisposed()) {
			m_ownedParentShell.dispose();
		}
		return closed;
	}

	/**
	 * Add the reply button and, if enabled, the close button
	 * 
	 * @param parent
	 * 
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Reply uses NO_ID rather than OK_ID and starts disabled until the text is edited.
		m_okbtn = createButton(parent, IDialogConstants.NO_ID, m_okBtnText, false);
		m_okbtn.setEnabled(false);

		if (m_showCancelBtn) {
			createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
		}

		else if (buttonId == IDialogConstants.NO_ID) {
			// The reply is read and scheduled before okPressed closes the dialog, while the text
			// widget still exists.
			startReply();
			super.okPressed();
		}
	}

	public void startReply()
	{
		// The whole field is sent, including the received message it was filled with, unless the
		// user removed it.
		String message = m_text.getText();
		String[] arr = { m_user, message };
		// The command is handed to the repository's job manager rather than sent inline.
		ServerClient sc = new ServerClient("SEND_CMD", "SHOW_MESSAGE", arr);
		Repository.getJobManager().schedule(sc);
	}

	protected void createNormalMiddleText()
	{
		// Create middle text
		m_comp = new Composite(m_compMain, SWT.NONE);
		m_comp.setLayout(new GridLayout(2, false));

		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
		m_comp.setLayoutData(gd);

		// The received message appears after a leading line break, and any change in the field
		// enables Reply.
		m_text =
				m_gui.addInputFieldMultiLineNoWrap(
						m_comp,
						"",
						null,
						new StringBuilder("\r\n").append(m_middletext).toString(),
						2,
						1,
						200,
						150,

						1, 1, new ModifyListener()
						{

							public void modifyText(ModifyEvent e)
							{
								m_okbtn.setEnabled(true);
							}
						}
						);

		m_text.setEditable(true);
		((GridData) m_text.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData) m_text.getLayoutData()).verticalAlignment = GridData.FILL;
		((GridData) m_text.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_text.getLayoutData()).grabExcessVerticalSpace = true;
	}

	public int open()
	{
		int open = super.open();
		// This check keeps setFocus off a text widget that may already be disposed by the time
		// open returns.
		if (!m_text.isDisposed()) {
			m_text.setFocus();
		}
		return open;
	}
}

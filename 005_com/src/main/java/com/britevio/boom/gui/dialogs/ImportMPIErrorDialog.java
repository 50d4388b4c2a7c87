/*
 * Shows an error icon beside a read-only multi-line message and asks the user whether to go on
 * with an import. Pressing Continue or Cancel records the choice in m_stopImport before the dialog
 * closes, and the caller reads it afterwards through stopImport. The flag starts false and is set
 * only in buttonPressed, so a dialog closed without either button reports that the import should
 * not stop.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportMPIErrorDialog extends StatusDialog implements DisposeListener
{
	private GUIDisplayElements m_gui = new GUIDisplayElements();

	private Composite m_comp = null;
	private Image m_image  = null;
	private String m_msg = null;

	/**
	 * True only after Cancel is pressed; Continue sets it back to false.
	 */
	private boolean m_stopImport = false;

	public ImportMPIErrorDialog(Shell parentShell, String polType, String title, String msg)
	{
		super(parentShell);
		// Adds resize, minimize and maximize to the base style instead of replacing it, so a long
		// message can be given more room.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setImage(BMUI.IMAGE_PRODUCT);
		this.setTitle("  " + title);

		m_image = BMUI.IMAGE_ERROR;
		m_msg = msg;
	}

	/**
	 * Lays out two columns: the error image, top-aligned, in the first cell and the message text
	 * in the second. It returns the parent, not the new composite.
	 */
	protected Control createDialogArea(Composite parent)
	{
		m_comp = new Composite(parent,SWT.NONE);
		m_comp.addDisposeListener(this);

		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		gl.marginTop=20;
		gl.marginLeft=20;
		m_comp.setLayout(gl);
		m_comp.setLayoutData(new GridData( GridData.FILL,GridData.FILL, true, true));

		Label l = new Label(m_comp, 1);
		l.setImage(m_image);
		l.setLayoutData(new GridData( GridData.FILL, SWT.TOP, false, false));

		Text msg = m_gui.addTextReadOnlyMulitLineNoBorder(m_comp, null, m_msg, 1, 1, 0, 0, null);
		msg.pack(true);

		m_comp.pack(true);
		// Packing the parent after its children sizes it to the message.
		parent.pack(true);
		return parent;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Continue takes the initial focus, while Cancel is created as the shell's default button.
		createButton(parent, IDialogConstants.YES_ID, "Continue", false);
		this.getButton(IDialogConstants.YES_ID).setFocus();
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}


	public boolean stopImport()
	{
		return m_stopImport;
	}


	protected Point getInitialSize()
	{
		return new Point(405, 170);
	}

	/**
	 * Each button sets the flag before the base handler sets the return code and closes the
	 * dialog. Any other button ID is ignored.
	 */
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.YES_ID)
		{
			m_stopImport = false;
			super.okPressed();
		}
		else if (buttonId == IDialogConstants.CANCEL_ID)
		{
			m_stopImport = true;
			super.cancelPressed();
		}
	}

	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		// Errors from disposing are swallowed.
		try { m_comp.dispose(); } catch (Throwable e1) {}
	}
}

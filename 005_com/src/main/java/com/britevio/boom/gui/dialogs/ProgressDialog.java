/*
 * Shows a message line, a horizontal progress bar and an "n of m" count label, with no buttons.
 * setProgress and setMaximum do not touch the widgets themselves. Each wraps its update in a UIJob
 * handed to UIJobManager. Those jobs use m_pb and the labels, so createDialogArea must have run
 * before either is called.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

/**
 * This dialog is used for modal long time operations
 */
public class ProgressDialog extends Dialog {

	private String m_title = "";
	private String m_message = "Processing...";
	private ProgressBar m_pb = null;
	private int m_min = 0;
	/**
	 * Holds one more than the total shown to the user. A constructor max of 10 is stored as 11,
	 * and the label reads "0 of 10".
	 */
	private int m_max = 10;
	private int m_current = 0;
	private Label m_msgLabel;
	private Label m_countLabel;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param text
	 * @param min
	 * @param max
	 */
	public ProgressDialog(String title, String text, int min, int max) {

		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		setShellStyle(16481);
		m_title = title;
		m_message = text;
		m_min = min;
		m_max = max + 1;

	}

	/**
	 * createDialogArea
	 * 
	 * @param parent
	 */
	protected Control createDialogArea(Composite parent) {

		getShell().setText(m_title);

		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginTop = 10;
		gdLayout.marginLeft = 15;
		gdLayout.marginBottom = 10;
		gdLayout.marginRight = 15;
		comp.setLayout(gdLayout);

		GridData gdLabel = new GridData();
		gdLabel.horizontalSpan = 1;
		gdLabel.verticalSpan = 1;
		gdLabel.verticalAlignment = SWT.BEGINNING;
		gdLabel.verticalIndent = 0;
		gdLabel.horizontalIndent = 0;
		gdLabel.widthHint = 500;

		m_msgLabel = new Label(comp, SWT.NONE);
		m_msgLabel.setText(m_message);
		m_msgLabel.setLayoutData(gdLabel);

		m_pb = new ProgressBar(comp, SWT.HORIZONTAL);
		m_pb.setMaximum(m_max);
		m_pb.setMinimum(m_min);
		GridData gdBar = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gdBar.widthHint = 500;
		m_pb.setLayoutData(gdBar);

		m_countLabel = new Label(comp, SWT.NONE);
		// Subtracting 1 undoes the +1 added in the constructor, so the label shows the caller's
		// max.
		m_countLabel.setText(m_current + " of " + (m_max - 1) + "    ");
		m_countLabel.setLayoutData(new GridData(SWT.CENTER,
				SWT.CENTER, false, false));
		return comp;
	}

	@Override
	protected Control createButtonBar(Composite parent) {

		// Returning null means no button bar and no buttons are created.
		return null;
	}

	public void setMaximum(int max) {

		// Stored as given, without the +1 the constructor adds. The label shows this value minus 1
		// on the next setProgress.
		m_max = max;
		UIJob job = new UIJob("progress-" + this) {
			public IStatus runInUIThread(IProgressMonitor monitor) {

				m_pb.setMaximum(m_max);
				
				return null;
			}
		};
		UIJobManager.getInstance().schedule(job);
	}

	public int getMaximum() {

		return m_max;
	}

	
	public int getCurrent() {
		return m_current;
	}

	public void setProgress(final String text, final int progress) {

		UIJob job = new UIJob("progress-" + this) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				
				// Clamps the value into m_min..m_max. With min 0 and m_max 11, a progress of -3
				// becomes 0 and 15 becomes 11.
				int n = progress;
				if (n < m_min) {
					n = m_min;
				}
				if (n > m_max) {
					n = m_max;
				}
				
				m_msgLabel.setText(text);
				m_current  = n;
				m_pb.setSelection(n);
				m_countLabel.setText(m_current + " of " + (m_max - 1) + "   ");
				// Resizes the label to fit its new text, because the number of digits can grow.
				m_countLabel.pack();
				
				return null;
			}
		};
		
		UIJobManager.getInstance().schedule(job);
	}
}

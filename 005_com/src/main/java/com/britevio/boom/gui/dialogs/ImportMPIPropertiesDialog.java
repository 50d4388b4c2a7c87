/*
 * Collects two import settings: a de-duplication mode chosen with three radio buttons and, when
 * the constructor was given a temp directory, a directory path that can be typed in or picked with
 * a Browse chooser. The radio buttons and the Browse button share one selection listener, which
 * tells them apart by the name stored as each widget's data. The mode is kept in m_dedupFlag and
 * the path in m_tmpDir, and callers read them through getdedupFlag and getTempDir once the dialog
 * is closed. A typed path is copied from the field only when OK is pressed.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportMPIPropertiesDialog extends StatusDialog implements DisposeListener, SelectionListener
{
	private GUIDisplayElements m_gui = null;
	private Composite m_mainComp = null;

	private Text m_tempDir_field = null;

	/**
	 * Names attached to the widgets as data; widgetSelected compares a button's data against them
	 * to decide which control fired.
	 */
	private static String DETECT_DUPS = "DETECT_DUPS";
	private static String DEDUP_KEYONLY = "DEDUP_KEYONLY";
	private static String NO_DEDUP = "NO_DEDUP";
	private static String TEMP_DIR = "TEMP_DIR";
	private static String BROWSE = "BROWSE";

	private String m_tmpDir = null;

	// 2 = detect duplicates, 1 = de-duplicate key only, 0 = no de-duplication
	private int m_dedupFlag = 2;

	/**
	 * A null directory becomes an empty string, so the temp directory group is still shown, with
	 * an empty field.
	 */
	public ImportMPIPropertiesDialog(Shell parentShell, String tempDir)
	{
		super(parentShell);
		setTitle("   Set Import Properties");
		setImage(BMUI.IMAGE_PRODUCT);

		m_tmpDir = tempDir;
		if ( m_tmpDir == null ) m_tmpDir = "";

		m_gui = new GUIDisplayElements();
	}

	/**
	 * Leaves m_tmpDir null, which hides the temp directory group, makes browseTempDir return at
	 * once and makes getTempDir return null.
	 */
	public ImportMPIPropertiesDialog(Shell parentShell)
	{
		super(parentShell);
		setTitle("   Set Import Properties");
		setImage(BMUI.IMAGE_PRODUCT);

		m_gui = new GUIDisplayElements();
	}

	protected Control createDialogArea(Composite parent)
	{
		m_mainComp = new Composite(parent,SWT.NONE);
		m_mainComp.addDisposeListener(this);

		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing=10;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData( GridData.FILL,GridData.FILL, true, true));

		//
		// add the de-duplication group
		//
		Group m_dedup_grp = new Group(m_mainComp, SWT.NULL);
		m_dedup_grp.setText("Set De-Duplication Properties");
		gl = new GridLayout(3, false);
		gl.horizontalSpacing=10;
		m_dedup_grp.setLayout(gl);
		m_dedup_grp.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, false));
		// Detect Duplicates starts selected, which matches the initial flag value of 2.
		m_gui.addRadioButton(m_dedup_grp, DETECT_DUPS, "Detect Duplicates", true, 1, 1, 1, 1, this);
		m_gui.addRadioButton(m_dedup_grp, DEDUP_KEYONLY, "De-Duplicate KeyOnly", false, 1, 1, 1, 1, this);
		m_gui.addRadioButton(m_dedup_grp, NO_DEDUP, "No De-Duplication", false, 1, 1, 1, 1, this);

		// add the temp directory group
		if ( m_tmpDir != null )
		{
			Group m_tmpdir_grp = new Group(m_mainComp, SWT.NULL);
			m_tmpdir_grp.setText("Set Temp Directory");
			m_tmpdir_grp.setLayout(new GridLayout(3, false));
			m_tmpdir_grp.setLayoutData(new GridData( GridData.FILL,GridData.FILL, true, false));
			// The field starts with the directory passed in. m_tempDir_field stays null when this
			// group is skipped, and buttonPressed checks for that.
			m_tempDir_field = m_gui.addInputFieldSingle(m_tmpdir_grp, TEMP_DIR,"Temp Directory: ", m_tmpDir, 1, 1, 1, 1,450, null);
			m_gui.addButton(m_tmpdir_grp, BROWSE, " Browse ", true, this);
		}

		return parent;
	}

	public void browseTempDir()
	{
		if ( m_tmpDir == null ) return;

		// The chooser opens on the active shell and starts at the current directory value.
		DirectoryDialog fd = new DirectoryDialog(Display.getCurrent().getActiveShell());
		if ( m_tmpDir != null ) fd.setFilterPath(m_tmpDir);

		fd.setText("   Select Temp Directory");
		fd.setMessage("Select a directory");

		String dirName = fd.open();

		// A cancelled chooser returns null, which leaves both the stored value and the field
		// unchanged.
		if (dirName != null && dirName.length()>0 )
		{
			// Also updated from the field's text when OK is pressed, unless the field is empty.
			m_tmpDir = dirName;
			m_tempDir_field.setText(m_tmpDir);
		}
	}

	public int getdedupFlag() { return m_dedupFlag; }
	public String getTempDir() { return m_tmpDir; }

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		this.getButton(IDialogConstants.OK_ID).setFocus();
		createButton(parent, IDialogConstants.CANCEL_ID, "CANCEL", false).setEnabled(true);
	}

	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		try { m_mainComp.dispose(); } catch (Throwable e1) {}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Radio buttons fire a selection event both when they are turned on and when they are
		// turned off, so the getSelection checks let only the newly chosen one set the flag. For
		// example, switching from Detect Duplicates to No De-Duplication ends with 0, not 2.
		if ( e.getSource() instanceof Button )
		{
			Button b = (Button) e.getSource();
			String name = (String) b.getData();
			if (name.equals(DETECT_DUPS) && b.getSelection()) m_dedupFlag = 2;
			else if (name.equals(DEDUP_KEYONLY) && b.getSelection()) m_dedupFlag = 1;
			else if (name.equals(NO_DEDUP) && b.getSelection()) m_dedupFlag = 0;
			else if (name.equals(BROWSE))
			{
				browseTempDir();
			}
		}
	}

	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID)
		{
			// An empty field keeps the earlier value. If the dialog started with "/tmp" and the
			// field was cleared, getTempDir still returns "/tmp".
			if ( m_tempDir_field != null && m_tempDir_field.getText().length()>0 ) m_tmpDir = m_tempDir_field.getText();
			super.okPressed();
		}
		else if (buttonId == IDialogConstants.CANCEL_ID)
		{
			// Cancel does not restore the mode: m_dedupFlag changes on every radio click, so
			// getdedupFlag reports the last choice even after a cancel.
			super.cancelPressed();
		}

	}

	@Override
	protected void cancelPressed()
	{
		super.cancelPressed();
	}

	@Override
	protected void okPressed()
	{
		super.okPressed();
	}
}

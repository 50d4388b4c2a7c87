/*
 * Modal dialog that asks for the ID and type (mail or SMS) of a new notification configuration and
 * reports whether the user confirmed. open() builds the shell through createContent, then runs its
 * own event loop until the shell is disposed, and returns exitCode. The OK, Cancel and combo
 * listeners write the id, type and exitCode fields, which callers read through getId and getType
 * after open returns. exitCode becomes SWT.OK only when OK is pressed with a non-empty ID; closing
 * the window any other way leaves SWT.CANCEL.
 */
package com.britevio.boom.gui.notify;

import com.britevio.shared.notify.NovelConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateCfgDialog extends Dialog {
	
	/**
	 * Width hint in pixels for both the ID text field and the type combo.
	 */
	private static final int FIELD_SIZE = 100;
	/**
	 * Horizontal and vertical indent in pixels given to each label and input inside the group.
	 */
	private static final int DEFAULT_OFFSET = 20;
	
	/**
	 * Starts as SWT.CANCEL so that closing through the title bar or Cancel reports cancel; only
	 * the OK handler changes it.
	 */
	private int exitCode = SWT.CANCEL;
	private String id;
	/**
	 * Defaults to MAIL to match the combo's initial selection of index 0, so a caller gets MAIL if
	 * the user never touches the combo.
	 */
	private NovelConfig.NovelCgfType type = NovelConfig.NovelCgfType.MAIL;




	public NovelConfig.NovelCgfType getType() {
		return type;
	}


	/**
	 * Holds the text accepted by OK, or null after Cancel; read it only after open() returns.
	 */
	public String getId() {
		return id;
	}


	public CreateCfgDialog(Shell parent) {
		// Application-modal with a title bar and close box, so the rest of the application ignores
		// input until this dialog is dismissed.
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.setText("New configuration");
	}
	
	private void createContent(final Shell pShell) {
		// Outer two-column grid: the group spans both columns on the first row, and OK and Cancel
		// share the second row.
		GridLayout lout = new GridLayout(2, true);
		lout.marginHeight = 10;
		lout.marginWidth = 10;
		GridData data;
		pShell.setLayout(lout);
		Label  label;
		Text text;

		Group group = new Group(pShell, SWT.NONE);
		lout = new GridLayout(2, true);
		lout.marginHeight = 10;
		lout.marginWidth = 10;
		group.setLayout(lout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		group.setText("Configuration");
		group.setLayoutData(data);
		
		label = new Label(group, SWT.NONE);
		label.setText("Configuration ID: ");
		data = new GridData();
		data.minimumWidth = 115;
		data.widthHint= 115;
		data.horizontalIndent = DEFAULT_OFFSET;
		data.verticalIndent = DEFAULT_OFFSET;
		label.setLayoutData(data);
		text = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.minimumWidth = FIELD_SIZE;
		data.widthHint= FIELD_SIZE;
		data.horizontalIndent = DEFAULT_OFFSET;
		data.verticalIndent = DEFAULT_OFFSET;
		text.setLayoutData(data);
		
		final Label tLabel = new Label(group, SWT.NONE);
		tLabel.setText("Configuration type: ");
		data = new GridData();
		data.minimumWidth = 115;
		data.widthHint= 115;
		data.horizontalIndent = DEFAULT_OFFSET;
		data.verticalIndent = DEFAULT_OFFSET;
		tLabel.setLayoutData(data);
		
		
		final Combo typeCombo = new Combo(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		// Items are added as MAIL then SMS, so index 0 is MAIL; select(0) below depends on this
		// order to agree with the type field's default.
		typeCombo.add(NovelConfig.NovelCgfType.MAIL.getText());
		typeCombo.add(NovelConfig.NovelCgfType.SMS.getText());
		data.minimumWidth = FIELD_SIZE;
		data.widthHint= FIELD_SIZE;
		data.horizontalIndent = DEFAULT_OFFSET;
		data.verticalIndent = DEFAULT_OFFSET;
		
	
		typeCombo.setLayoutData(data);
		typeCombo.select(0);
		

		typeCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Maps the chosen item's text back to a type; any text other than the SMS text
				// falls back to MAIL.
				String item = typeCombo.getItem(typeCombo.getSelectionIndex());
				if(NovelConfig.NovelCgfType.SMS.getText().equals(item)) {
					type = NovelConfig.NovelCgfType.SMS;
				} else {
					type = NovelConfig.NovelCgfType.MAIL;
				}
			}
        });
		
		
		Button ok = new Button(pShell, SWT.PUSH);
		ok.setText("OK");
		// END alignment pushes OK to the right edge of the first column, so it sits next to Cancel
		// at the start of the second column.
		data = new GridData(SWT.END,
				SWT.CENTER, false, false);
		data.minimumWidth = 100;
		data.widthHint = 100;
		data.verticalIndent = 5;
		ok.setLayoutData(data);
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				id = text.getText();
				// An empty ID keeps the dialog open and exitCode unchanged, so the user must enter
				// something or cancel.
				if (id == null || id.length() == 0) {
					// keep the dialog open when no ID was entered
				} else {

					exitCode = SWT.OK;
					// Closing the shell disposes it, which ends the event loop in open().
					pShell.close();
				}
			}
		});

		Button cancel = new Button(pShell, SWT.PUSH);
		cancel.setText("Cancel");
		data = new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false);

		data.verticalIndent = 5;
		data.minimumWidth = 100;
		data.widthHint = 100;
		cancel.setLayoutData(data);
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Cleared so that getId() reports no ID after Cancel, even if OK was pressed
				// earlier with an empty field and set id to "".
				id = null;
				pShell.close();
			}
		});

		// Pressing Enter in the ID field triggers OK, which runs the same empty-ID check.
		pShell.setDefaultButton(ok);

	}

	public int open() {
		Shell shell = new Shell(getParent(), getStyle());
		createContent(shell);

		shell.pack();
		shell.open();

		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, dispatching events and sleeping whenever
		// none are queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return this.exitCode;
	}

}

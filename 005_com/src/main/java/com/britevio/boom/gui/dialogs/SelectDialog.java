/*
 * Shows a single drop-down built from an array of objects and reports which object the user
 * picked. The constructor turns each object into its toString label, and the combo is filled with
 * those labels in the same order. widgetSelected therefore maps the combo index back to the
 * object, and getResult returns that object after the dialog closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectDialog extends Dialog implements SelectionListener
{

	/**
	 * values and labels are parallel arrays: labels[i] is values[i].toString().
	 */
	private Object[] values = null;
	private String[] labels = null;
	private String label = null;
	private CCombo combo = null;
	/**
	 * Set only when the combo fires a selection event. A preselected entry left untouched gives
	 * null, and pressing Cancel does not clear a value already picked.
	 */
	private Object result = null;
	private String selection = null;
	private String title = null;

	public SelectDialog(Shell parent, Object[] list, String label, String selection)
	{
		super(parent);

		this.title = new StringBuilder("  ").append(label).toString();
		this.values = list;
		// The list must be non-null with non-null elements, or the label loop throws.
		labels = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			labels[i] = values[i].toString();
		}
		this.label = new StringBuilder(String.valueOf(label)).append(": ").toString();
		this.selection = selection;

		super.setShellStyle(
				SWT.MAX | SWT.RESIZE);

		super.setDefaultImage(BMUI.IMAGE_PRODUCT);
	}

	protected Control createDialogArea(Composite parent)
	{
		GUIDisplayElements gui = new GUIDisplayElements();
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginTop = 10;
		gl.marginWidth = 20;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		combo = gui.addDropDown(parent, "SELECTION", label, labels, selection, null, 1, 1, 1, 1,
				this);
		((GridData) combo.getLayoutData()).horizontalAlignment = GridData.FILL;

		// The base dialog area is created after the combo as a second child of parent, and that
		// composite, not parent, is what is returned.
		Composite comp = (Composite) super.createDialogArea(parent);
		comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		return comp;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(title);
	}

	protected Control createButtonBar(Composite parent)
	{
		// Removes the button bar's vertical margin and spacing and adds a 10-pixel bottom margin,
		// matching the 10-pixel top margin of the dialog area.
		Composite comp = (Composite) super.createButtonBar(parent);
		((GridLayout) comp.getLayout()).marginHeight = 0;
		((GridLayout) comp.getLayout()).verticalSpacing = 0;
		((GridLayout) comp.getLayout()).marginBottom = 10;
		return comp;
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	public void widgetSelected(SelectionEvent e)
	{
		Object obj = e.getSource();
		if (obj instanceof CCombo) {
			CCombo cc = (CCombo) obj;
			// Combo index i holds labels[i], built from values[i], so this stores the original
			// object.
			result = values[cc.getSelectionIndex()];
		}
	}

	public Object getResult()
	{
		return result;
	}
}

/*
 * Shows a read-only help window with four example interval strings, covering minutes, hours, days
 * and a combined hour-and-minute form, each next to its plain-language meaning. The strings are
 * laid out as label pairs in a two-column white grid under a bold header that spans both columns.
 * A single OK button closes the window, and close disposes the content before the base close runs.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class IntervalDescriptionDialog2 extends StatusDialog implements DisposeListener
{
	private Composite m_main_comp = null;

	public IntervalDescriptionDialog2(Shell parentShell)
	{
		super(parentShell);
		// Sets the whole shell style instead of adding to the base style: application modal,
		// resizable, with minimize and maximize.
		super.setShellStyle(SWT.APPLICATION_MODAL|SWT.MIN|SWT.MAX|SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent)
	{
		// Takes the base dialog's composite and replaces its layout with a single column.
		m_main_comp = (Composite) super.createDialogArea(parent);
		m_main_comp.setLayout(new GridLayout(1,false));
		m_main_comp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));

		Composite comp = new Composite(m_main_comp, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 5;
		gl.marginLeft = 5;
		gl.marginRight = 40;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
		comp.setBackground(BMUI.color_white);

		Composite header_comp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 5;
		header_comp.setLayout(gl);
		header_comp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false,2,1));
		header_comp.setBackground(BMUI.color_white);

		Label header = new Label(header_comp,SWT.NONE);
		header.setText("Examples of valid Intervals:");
		header.setFont(BMUI.font_arial8_bold);
		header.setBackground(BMUI.color_white);

		// Strings alternate between an example and its meaning. With two grid columns, "5m" sits
		// on the left and "5 minutes" beside it, so entries must be added in pairs to keep each
		// row aligned.
		List<String> list = new ArrayList<String>();
		list.add("5m");
		list.add("5 minutes");
		list.add("5h");
		list.add("5 hours");
		list.add("5d");
		list.add("5 days");
		list.add("2h30m");
		list.add("2hours and 30 minutes");

		Iterator<String> it = list.iterator();
		while ( it.hasNext())
		{
			String msg = it.next();
			Label l = new Label(comp,SWT.NONE);
			l.setText(msg);
			GridData gd = new GridData(SWT.LEFT,SWT.TOP,false,false);
			gd.horizontalIndent = 20;
			l.setLayoutData(gd);
			l.setBackground(BMUI.color_white);
		}

		return m_main_comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		createButton(parent, IDialogConstants.OK_ID, "OK", false);
	}

	@Override
	protected void okPressed() 
	{
		super.okPressed();
	}

	@Override
	public boolean close()
	{
		// Errors from disposing, for example when the content is already gone, are ignored so that
		// super.close still runs.
		try { m_main_comp.dispose(); } catch (Throwable e) {}
		return super.close();
	}

	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText(" Interval Description");
		newShell.setImage(BMUI.IMAGE_PRODUCT);
	}

	@Override
	public void widgetDisposed(DisposeEvent e) 
	{
		try { m_main_comp.dispose(); } catch (Throwable e1) {}
	}
}

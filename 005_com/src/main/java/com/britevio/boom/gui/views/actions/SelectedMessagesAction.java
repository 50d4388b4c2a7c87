/*
 * Display-only menu entry whose label shows the selection count with locale grouping, for example
 * 1234 as "1,234 Indications selected" in an English locale; run does nothing.
 */
package com.britevio.boom.gui.views.actions;

import java.text.NumberFormat;

import org.eclipse.jface.action.Action;

public class SelectedMessagesAction extends Action 
{
	public SelectedMessagesAction(Integer selCount)
	{
		super("NumberOfSelectedMessages"); //$NON-NLS-1$
		setId("NumberOfSelectedMessages"); //$NON-NLS-1$
		setText(NumberFormat.getInstance().format(selCount)+" Indications selected"); //$NON-NLS-1$
	}

	public void run() {
	}

}

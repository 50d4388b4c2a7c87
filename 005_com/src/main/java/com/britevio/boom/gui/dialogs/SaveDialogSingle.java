/*
 * Asks whether to save a modified policy or action tab and records the answer as one of the string
 * constants YES, NO or CANCEL. The constructor looks at the tab's type to pick a title, an icon
 * and the name to show. createDialogArea wraps a modification message around that name and places
 * it beside the icon. Each of the three buttons sets the recorded answer and closes the dialog,
 * and callers read the answer through getActionType after open returns.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.shared.Action;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.ui.PlatformUI;

public class SaveDialogSingle extends StatusDialog implements DisposeListener
{

	private GUIDisplayElements m_guiElements = new GUIDisplayElements();

	private Image m_image = null;
	private String m_name = null;

	public static String YES = "YES";
	public static String NO = "NO";
	public static String CANCEL = "CANCEL";

	/**
	 * Starts as CANCEL, so closing the window without pressing a button reports CANCEL.
	 */
	private String m_actionType = CANCEL;

	public SaveDialogSingle(Shell parentShell, CTabItem cTab)
	{
		super(parentShell);

		super.setShellStyle(
				super.getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		super.setImage(BMUI.IMAGE_PRODUCT);

		// Only the three tab types below set a name and an image; for any other tab both stay
		// null.
		if (cTab instanceof MonitorPolicyTab) {
			super.setTitle("  Save Policy");
			MonitorPolicyTab tab = (MonitorPolicyTab) cTab;
			m_image = BMUI.IMAGE_MON;
			m_name = tab.m_policy.getName();

		}
		else if (cTab instanceof FilterPolicyTab) {
			super.setTitle("  Save Policy");
			FilterPolicyTab tab = (FilterPolicyTab) cTab;
			m_image = BMUI.IMAGE_MSG;
			m_name = tab.m_policy.getName();
		}
		else if (cTab instanceof ActionTab) {
			super.setTitle("  Save Action");

			ActionTab tab = (ActionTab) cTab;
			Action action = (Action) tab.getData(ActionTab.ACTION);
			// A tab that has not been saved yet shows the workbench's shared new-wizard icon. A
			// saved action shows the server-action icon when its m_serverAction flag is set, and
			// the plain action icon otherwise.
			if (tab.isNew()) {
				m_image = PlatformUI.getWorkbench().getSharedImages().getImage(
						"IMG_TOOL_NEW_WIZARD");
			}
			else {
				if (action.m_serverAction) m_image = BMUI.IMAGE_ACTION_SERVER;
				else
					m_image = BMUI.IMAGE_ACTION;
			}

			m_name = action.m_label;

		}

	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		final Composite m_comp = new Composite(parent, SWT.NONE);
		m_comp.addDisposeListener(this);

		GridLayout gdLayout = new GridLayout(2, false);
		gdLayout.marginBottom = 0;
		gdLayout.marginWidth = 0;
		gdLayout.marginHeight = 0;
		gdLayout.marginLeft = 20;
		gdLayout.marginTop = 20;

		m_comp.setLayout(gdLayout);
		m_comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		int limit = 60;

		// wrap the message into lines of at most 'limit' characters
		String name = new StringBuilder("'").append(m_name).append("' has been modified.")
				.toString();
		// Worked example: a 100-character name gives a sentence of 1 + 100 + 20 = 121 characters.
		// The loop emits two 60-character lines and leaves a 1-character remainder before the
		// question is added; splits fall mid-word.
		StringBuffer msg = new StringBuffer();

		while (name.length() > limit) {
			msg.append(name.substring(0, limit)).append("\n");
			name = name.substring(limit);
		}
		msg = msg.append(name).append("\nSave changes?");

		Label l = new Label(m_comp, 1);
		l.setImage(m_image);
		l.setLayoutData(new GridData(GridData.FILL,
				SWT.TOP, false, false));

		m_guiElements.addTextReadOnlyMulitLineNoBorder(m_comp, null, msg.toString(), 1, 1, 0, 0,
				null);

		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{

		// Save is created first and receives focus, while Cancel is the button passed as the
		// default.
		createButton(parent, IDialogConstants.YES_ID, "Save", false);
		getButton(IDialogConstants.YES_ID).setFocus();

		createButton(parent, IDialogConstants.NO_ID, "Do Not Save", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}

	public String getActionType()
	{
		return m_actionType;
	}

	/**
	 * A fixed starting size that ignores the message length; the RESIZE, MIN and MAX styles set in
	 * the constructor let the user enlarge it.
	 */
	@Override
	protected Point getInitialSize()
	{
		return new Point(405, 170);
	}

	/**
	 * Maps the pressed button id to its constant and then closes; an id matching none of the three
	 * leaves the previous answer in place.
	 */
	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CANCEL_ID) {
			m_actionType = CANCEL;
		}
		else if (buttonId == IDialogConstants.NO_ID) {
			m_actionType = NO;
		}
		else if (buttonId == IDialogConstants.YES_ID) {
			m_actionType = YES;
		}
		super.close();
	}

	@Override
	public void widgetDisposed(DisposeEvent e)
	{
	}
}

package com.britevio.boom.gui.views.outages;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

/**
 * This class is providing the abstract properties for each maintenance overview tab.<p />
 * 
 * Since this class is part of the group/agent maintenance views, it requires to re-implement method {@link #checkButtons()} in each class which
 * extends this class.
 *
 */
public abstract class AbstractMaintenanceOverviewTab extends CTabItem {
	/**
	 * The standard constructor; the new tab item is inserted as the first item of the folder.
	 * 
	 * @param parent The containing {@link CTabFolder}
	 * @param style The SWT style to add for the display (typically SWT.NONE)
	 */
	public AbstractMaintenanceOverviewTab(CTabFolder parent, int style) {
		// Index 0 places each new tab before the existing ones, so the most recently created tab
		// appears first.
		super(parent, style, 0);
	}

	/**
	 * The method of this tab where the add/delete/edit buttons can be en-/disabled.<br />
	 * This method is typically called when something changed and an update of the buttons' state might be required.
	 */
	protected abstract void checkButtons();
}

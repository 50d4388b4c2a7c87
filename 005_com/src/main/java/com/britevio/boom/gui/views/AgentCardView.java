/*
 * Shows agent details in a CTabFolder that holds a permanent AgentOverviewTab plus AgentTab pages.
 * createPartControl first checks the user's rights for VIEW_ID. If they are too low, it shows a
 * notice and schedules its own hiding. Otherwise it builds the folder and a right-click menu with
 * Close, Close Others and Close All, enabled according to the selected tab's data and the tab
 * count. Every close path checks AgentTab dirty flags and, when one is dirty, lets SaveDialog sort
 * tabs into saved, discarded and unchanged lists before disposing them. The static m_folder and
 * m_instance are shared by the menu, the listeners and the close logic, so createPartControl must
 * run before any of them.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.AgentSaveDialog;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.part.ViewPart;

/*******************************************************************************
 * 
 * This view shows details about an agent in a tab format.
 * 
 ******************************************************************************/

public class AgentCardView extends ViewPart implements Listener, CTabFolder2Listener, SelectionListener
{
	/**
	 * Key passed to Repository.getRights to decide whether the view may show its content.
	 */
	public static final int        VIEW_ID       = 1002;
	/**
	 * Workbench view id, used with findView to locate this view when it hides itself.
	 */
	public static final String     ID            = "com.britevio.boom.gui.views.agentcardview";

	/**
	 * Static, so createContentMenu and every listener reach the same folder; it is set only in the
	 * full branch of createPartControl.
	 */
	public static CTabFolder       m_folder      = null;

	/**
	 * Tab found under the pointer by the last MenuDetect event.
	 */
	private static CTabItem        m_cTab        = null;

	/**
	 * Replaced by every constructor call and registered as the listener for the menu items and
	 * folder events.
	 */
	public static AgentCardView    m_instance    = null;
	public AgentOverviewTab        m_agentOverviewTab = null;
	public Composite               m_parent      = null;

	/**
	 * These strings are stored as MenuItem data, compared in handleEvent and passed on as the
	 * action to closeOpenTabs and SaveDialog.
	 */
	public static final String     CLOSE_ALL     = "CLOSE_ALL";
	public static final String     CLOSE_OTHERS  = "CLOSE_OTHERS";
	public static final String     CLOSE         = "CLOSE";

	/**
	 * Compared with AgentSaveDialog.getActionType in openSaveDialog.
	 */
	public static String           YES           = "YES";
	public static String           NO            = "NO";
	public static String           CANCEL        = "CANCEL";

	public AgentCardView()
	{
		if (m_instance != null)
		{
			try
			{
				throw new RuntimeException();
			}
			catch (RuntimeException r)
			{
				// do nothing
			}
		}
		// The newest instance always wins, whatever was stored before.
		m_instance = this;
	}

	/**
	 * Returns the last constructed view and creates one only when none exists; an instance built
	 * here has no part control until the workbench calls createPartControl.
	 */
	public static AgentCardView getInstance()
	{
		if (m_instance == null) m_instance = new AgentCardView();
		return m_instance;
	}

	public void createPartControl(Composite parent)
	{
		// Icon setzen!
		setTitleImage(BMUI.IMAGE_PC_DETAILS);
		// Rights at or below DISABLED switch to a restricted layout: a label and a button instead
		// of the folder.
		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED)
		{
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			// The Close button hides whatever view the page finds under ID.
			close.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}

				public void widgetSelected(SelectionEvent e)
				{
					getSite().getPage().hideView(
							getSite().getPage().findView(ID));
				}
			});

			// close the view within the UI thread
			UIJob uiJob = new UIJob("Close View" + ID)
			{
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					getSite().getPage().hideView(
							getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}
			};

			Repository.getUIJobManager().schedule(uiJob);
			// Returning here skips the folder setup, so m_folder and the context menu are not
			// created by this call.
			return;
		}
		m_parent = parent;
		m_folder = new CTabFolder(m_parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_folder.setSimple(false);
		m_folder.setMinimizeVisible(false);
		m_folder.setMaximizeVisible(false);
		m_folder.setBorderVisible(false);
		m_folder.setBackground(BMUI.color_unknown);
		m_folder.addCTabFolder2Listener(m_instance);
		m_folder.addSelectionListener(this);

		// Right-click selects the tab under the pointer before the menu opens, so the menu's
		// enablement and the chosen close action apply to that tab.
		m_folder.addListener(SWT.MenuDetect, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Event coordinates are display-relative; map converts them into folder
				// coordinates for getItem.
				Point point =
					m_folder.getDisplay().map(null, m_folder, new Point(event.x, event.y));
				m_cTab = m_folder.getItem(point);

				if (m_cTab != null)
				{
					// setSelection does not fire a selection event in SWT, so the content is built
					// and shown here instead of by widgetSelected.
					if (m_cTab instanceof AgentOverviewTab)
					{
						((AgentOverviewTab) m_cTab).getControl().setVisible(true);
						m_folder.setSelection(m_cTab);
					}
					else if (m_cTab instanceof AgentTab)
					{
						((AgentTab) m_cTab).createMainArea();
						((AgentTab) m_cTab).getControl().setVisible(true);
						m_folder.setSelection(m_cTab);
					}
				}
			}
		});

		// The menu is attached before the overview tab exists; it reads the folder state only when
		// shown.
		createContentMenu();
		m_agentOverviewTab = new AgentOverviewTab(m_folder);
		m_folder.setSelection(m_agentOverviewTab);
	}

	/**
	 * Needs m_folder and m_instance set beforehand, since the menu is parented to the folder and
	 * the items notify m_instance.
	 */
	public static void createContentMenu()
	{
		Menu menu = new Menu(m_folder);
		menu.addMenuListener(new MenuListener()
		{
			public void menuHidden(MenuEvent e)
			{
			} // do nothing

			public void menuShown(MenuEvent e)
			{
				Menu menu = (Menu) e.getSource();
				MenuItem[] mi = menu.getItems();
				int count = m_folder.getItemCount();
				CTabItem selTab = m_folder.getSelection();
				// The selected tab's data selects the enablement rule: an AgentCard, a String, or
				// anything else.
				Object typeObj = (selTab == null) ? null : selTab.getData();

				// An empty folder or a tab without data disables every item.
				if ((count == 0) || typeObj == null)
				{
					for (int index = 0; index < mi.length; index++)
						mi[index].setEnabled(false);
					return;
				}

				if (typeObj instanceof AgentCard)
				{
					// With an AgentCard tab selected and 1 or 2 tabs open, only Close is enabled;
					// with 3 or more, all three items are enabled.
					if (count == 1 || count == 2)
					{
						for (int index = 0; index < mi.length; index++)
						{
							if (mi[index].getData().equals(CLOSE)) mi[index].setEnabled(true);
							else mi[index].setEnabled(false);
						}
						return;
					}
					else if (count > 2)
					{
						for (int index = 0; index < mi.length; index++)
						{
							mi[index].setEnabled(true);
						}
						return;
					}
				}
				else if (typeObj instanceof String)
				{
					// With a String-data tab selected, a single tab disables everything; with 2 or
					// more, Close is disabled and the two bulk actions stay enabled.
					if (count == 1)
					{
						for (int index = 0; index < mi.length; index++)
						{
							mi[index].setEnabled(false);
						}
						return;
					}
					else if (count >= 2)
					{
						for (int index = 0; index < mi.length; index++)
						{
							if (mi[index].getData().equals(CLOSE)) mi[index].setEnabled(false);
							else mi[index].setEnabled(true);
						}
						return;
					}
				}
				else
				{
					for (int index = 0; index < mi.length; index++)
						mi[index].setEnabled(false);
					return;
				}
			}
		});
		// Each item's data is its action string; handleEvent reads that string to pick the branch.
		MenuItem mi_close = new MenuItem(menu, SWT.DEFAULT);
		mi_close.setText("Close");
		mi_close.setData(CLOSE);
		mi_close.addListener(SWT.Selection, m_instance);

		MenuItem mi_closeOthers = new MenuItem(menu, SWT.DEFAULT);
		mi_closeOthers.setText("Close Others");
		mi_closeOthers.setData(CLOSE_OTHERS);
		mi_closeOthers.addListener(SWT.Selection, m_instance);

		MenuItem mi_closeAll = new MenuItem(menu, SWT.DEFAULT);
		mi_closeAll.setText("Close All");
		mi_closeAll.setData(CLOSE_ALL);
		mi_closeAll.addListener(SWT.Selection, m_instance);

		m_folder.setMenu(menu);
	}

	public CTabFolder getFolder()
	{
		return m_folder;
	}

	public void handleEvent(Event event)
	{
		// Only the three menu items register this listener, so the widget data is one of the
		// action strings.
		String name = (String) event.widget.getData();

		CTabItem selectedTab = m_folder.getSelection();

		// popup event
		if (name.equals(CLOSE))
		{
			// For a single close, only the selected tab's dirty flag decides whether the save
			// dialog is needed.
			if (selectedTab instanceof AgentTab && ((AgentTab) selectedTab).isDirty())
			{
				openSaveDialog2(CLOSE);
			}
			else closeOpenTabs(CLOSE);
		}
		else if (name.equals(CLOSE_OTHERS))
		{
			// For the bulk actions, one dirty AgentTab anywhere is enough to route the whole
			// request through the save dialog.
			boolean dirtyStatus = false;
			CTabItem[] cTabs = m_folder.getItems();
			for (int index = 0; index < cTabs.length; index++)
			{
				CTabItem tab = cTabs[index];
				if (tab instanceof AgentTab && ((AgentTab) tab).isDirty())
				{
					dirtyStatus = true;
					break;
				}
			}

			if (dirtyStatus)
			{
				openSaveDialog2(CLOSE_OTHERS);
			}
			else closeOpenTabs(CLOSE_OTHERS);
		}
		else if (name.equals(CLOSE_ALL))
		{
			boolean dirtyStatus = false;
			CTabItem[] cTabs = m_folder.getItems();
			for (int index = 0; index < cTabs.length; index++)
			{
				CTabItem cTab = cTabs[index];
				if (cTab instanceof AgentTab && ((AgentTab) cTab).isDirty())
				{
					dirtyStatus = true;
					break;
				}
			}
			if (dirtyStatus)
			{
				openSaveDialog2(CLOSE_ALL);
			}
			else closeOpenTabs(CLOSE_ALL);
		}
	}

	/**
	 * The AgentOverviewTab is never disposed here: Close ignores it, and both bulk actions skip
	 * it.
	 */
	public void closeOpenTabs(String type)
	{
		CTabItem[] openTabs = m_folder.getItems();
		CTabItem selectedCTab = m_folder.getSelection();

		if (type.equals(CLOSE))
		{
			if (selectedCTab instanceof AgentOverviewTab)
			{
				return;
			}
			else selectedCTab.dispose();
		}
		else if (type.equals(CLOSE_ALL))
		{
			for (int index = 0; index < openTabs.length; index++)
			{
				CTabItem cTab = openTabs[index];
				if (cTab instanceof AgentOverviewTab)
				{
					continue;
				}
				else cTab.dispose();
			}
		}
		else if (type.equals(CLOSE_OTHERS))
		{
			// Close Others keeps the selected tab and the overview tab and disposes the rest.
			for (int index = 0; index < openTabs.length; index++)
			{
				CTabItem cTab = openTabs[index];
				// keep this one open
				if (cTab.equals(selectedCTab)) continue;
				else if (cTab instanceof AgentOverviewTab)
				{
					continue;
				}
				else cTab.dispose();
			}
		}
	}

	/**
	 * Applies the codes from openSaveDialog: 2 ("No") clears the dirty flag, 1 leaves it, and any
	 * other value does nothing.
	 */
	public void setSavePops(CTabItem cTab, int value)
	{
		if (cTab instanceof AgentTab)
		{
			if (value == 1) {}
			else if (value == 2)
			// user selected 'No'
			{
				((AgentTab) cTab).setDirty(false);
			}
		}
	}

	/**
	 * Returns 0 when nothing is dirty or the action type matches none of the three strings,
	 * otherwise 1 for YES, 2 for NO and 3 for CANCEL.
	 */
	public int openSaveDialog(boolean dirtyStatus, boolean multipleTabs)
	{
		int value = 0;
		if (dirtyStatus)
		{
			// instantiate savedialog
			AgentSaveDialog dialog =
				new AgentSaveDialog(m_instance.getFolder().getShell(), multipleTabs);
			dialog.setBlockOnOpen(true); // set to 'wait'
			dialog.open();

			if (dialog.getActionType().equals(YES))
			{
				value = 1;
			}
			else if (dialog.getActionType().equals(NO))
			{
				value = 2;
			}
			else if (dialog.getActionType().equals(CANCEL))
			{
				value = 3;
			}
		}
		return value;
	}

	/**
	 * Blocks until the dialog closes and returns its return code; tabs are disposed only for OK
	 * and JUST_CLOSE_ID.
	 */
	public int openSaveDialog2(String action)
	{
		int returnCode = -1;

		// instantiate savedialog
		SaveDialog dialog = new SaveDialog(m_instance.getFolder().getShell());
		dialog.init(getFolder(), action, null, SaveDialog.AGENT);
		dialog.setBlockOnOpen(true); // set to 'wait'
		dialog.open(); // handle events

		returnCode = dialog.getReturnCode();

		// On OK, the tabs chosen for saving are disposed first, then the discarded ones after
		// their dirty flag is cleared.
		if (returnCode == Window.OK)
		{
			// dispose the checked tabs
			List<CTabItem> tabs_doSave = dialog.m_tabs_doSave;
			for (int index = 0; index < tabs_doSave.size(); index++)
			{
				CTabItem cTab = tabs_doSave.get(index);
				cTab.dispose();
			}

			// The selection is read after the saved tabs are gone, so it reflects the folder as it
			// is at that point.
			CTabItem selected = m_folder.getSelection();

			List<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
			for (int index = 0; index < tabs_doNotSave.size(); index++)
			{
				CTabItem cTab = tabs_doNotSave.get(index);

				// For Close All, the selected tab is skipped in the loop and handled by the block
				// below, once the other discarded tabs are gone.
				if (action.equals(CLOSE_ALL) && (cTab.equals(selected))) continue;
				else
				{
					((AgentTab) cTab).setDirty(false);
					cTab.dispose();
				}
			}
			// Close all was pressed, selected TabItem has to be handled
			// separately
			if (action.equals(CLOSE_ALL) && selected instanceof AgentTab)
			{
				((AgentTab) selected).setDirty(false);
				selected.dispose();
			}

			// ALWAYS dispose of unchanged tabs
			List<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;
			for (int index = 0; index < tabs_unchanged.size(); index++)
			{
				CTabItem cTab = tabs_unchanged.get(index);
				cTab.dispose();
			}
		}
		else if (returnCode == SaveDialog.JUST_CLOSE_ID)
		{
			// all tabs that are to be NOT saved can be disposed of
			// even though there might be dirty tabs as well
			List<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
			for (int index = 0; index < tabs_doNotSave.size(); index++)
			{
				CTabItem cTab = tabs_doNotSave.get(index);
				((AgentTab) cTab).setDirty(false);
				cTab.dispose();
			}

			// ALWAYS dispose of unchanged tabs
			ArrayList<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;
			for (int index = 0; index < tabs_unchanged.size(); index++)
			{
				CTabItem cTab = tabs_unchanged.get(index);
				cTab.dispose();
			}
		}
		else return returnCode;

		// Any other code, such as Window.CANCEL, disposes nothing and is returned unchanged; close
		// uses it to veto the closing.
		return returnCode;
	}

	/**
	 * These folder callbacks come from CTabFolder2Listener, though createPartControl hides the
	 * minimize and maximize buttons.
	 */
	public void minimize(CTabFolderEvent event)
	{
		m_folder.setMinimized(true);
		m_parent.layout(true);
	}

	public void maximize(CTabFolderEvent event)
	{
		m_folder.setMaximized(true);
		m_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_parent.layout(true);
	}

	public void restore(CTabFolderEvent event)
	{
		m_folder.setMinimized(false);
		m_folder.setMaximized(false);
		m_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		m_parent.layout(true);
	}

	public void close(CTabFolderEvent event)
	{
		// Triggered by a tab's own close button; a non-AgentTab item is closed by the folder
		// without checks.
		CTabItem tab = (CTabItem) event.item;
		if (tab instanceof AgentTab)
		{
			AgentTab agentTab = (AgentTab) tab;

			// An inactive tab, or one whose control was disposed by widgetSelected, is rebuilt and
			// selected first, because the save dialog works from the current selection.
			if (isTabActiv(agentTab) && !agentTab.getControl().isDisposed()) {}
			else
			{
				agentTab.createMainArea();
				agentTab.getControl().setVisible(true);
				m_folder.setSelection(agentTab);
			}

			if (agentTab.isDirty())
			{
				int returnCode = openSaveDialog2(CLOSE);
				// Setting doit to false stops the folder from closing the tab; with other codes
				// the folder closes it as usual.
				if (returnCode == Window.CANCEL)
				{
					event.doit = false;
				}
			}
		}
	}

	/**
	 * Compares tab text, not identity, so two tabs with the same title both count as active; the
	 * folder must have a selection.
	 */
	public boolean isTabActiv(CTabItem tab)
	{
		boolean b = false;
		CTabItem activeTab = m_folder.getSelection();
		if (tab.getText().equals(activeTab.getText())) b = true;
		return b;
	}

	/**
	 * Empty: the chevron list of hidden tabs gets no extra handling.
	 */
	public void showList(CTabFolderEvent event)
	{
	}

	public void dispose()
	{
		super.dispose();
	}

	public void setFocus()
	{
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Only the selected tab keeps live content: it is built or shown, and every other tab except
	 * the overview has its control disposed. Switching back to a tab therefore rebuilds it through
	 * createMainArea.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		// event will always have the same source (AgentCardView.m_folder)
		CTabFolder folder = (CTabFolder) e.getSource();
		CTabItem selectedCTab = folder.getSelection();

		for (int i = 0; i < folder.getItemCount(); i++)
		{
			CTabItem tab = folder.getItem(i);
			if (tab == null) continue;

			if (tab.equals(selectedCTab))
			{
				if (tab instanceof AgentOverviewTab)
				{
					((AgentOverviewTab) tab).getControl().setVisible(true);
				}
				else if (tab instanceof AgentTab)
				{
					((AgentTab) tab).createMainArea();
					((AgentTab) tab).getControl().setVisible(true);
				}
			}
			else
			{
				if (tab instanceof AgentOverviewTab) continue;
				else
				{
					Control c = tab.getControl();
					if (c != null && !c.isDisposed()) c.dispose();
				}
			}
		}
	}
}

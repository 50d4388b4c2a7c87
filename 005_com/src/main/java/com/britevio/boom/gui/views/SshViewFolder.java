/*
 * Provides the tabbed folder of the SSH view, with a right-click menu to open an empty console tab
 * or to close the selected, the other or all tabs. Each menu item stores a key string as its data.
 * When the menu is shown, the close items are enabled according to the current tab count. The
 * owning view is kept so that new tabs can be built from its site, and SshView.isTabOpen reaches
 * it through m_sshView after casting the folder.
 */
package com.britevio.boom.gui.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class SshViewFolder extends CTabFolder {
	private Composite m_parent = null;
	/**
	 * Refers to this folder so the anonymous listeners below can reach it without qualifying the
	 * outer instance.
	 */
	private SshViewFolder m_sshFolder = null;
	public SshView m_sshView = null;

	//Popup menu items
	public static final String NEW_SSH_TAB = "Empty SSH Console";
	/**
	 * Data keys matched in menuShown to decide which close items to enable.
	 */
	private static String CLOSE = "CLOSE";
	private static String CLOSE_OTHER = "CLOSE_OTHER";
	private static String CLOSE_ALL = "CLOSE_ALL";

	/**
	 * Instantiates a new session folder.
	 *
	 * @param sshView
	 *            the ssh view
	 * @param parent
	 *            the parent
	 * @param style
	 *            the style
	 */
	public SshViewFolder(SshView sshView, Composite parent, int style) {
		super(parent, style);
		m_sshView = sshView;
		m_parent = parent;
		m_sshFolder = this;

		setSimple(false);
		setMinimizeVisible(false);
		setMaximizeVisible(false);
		setBorderVisible(false);

		// The folder fills its cell in both directions inside the one-column GridLayout that
		// SshView.createPartControl sets on the parent.
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createFolderCM();
	}

	/**
	 * Creates the folder context menu.
	 */
	public void createFolderCM()
	{
		final Menu popupMenu = new Menu(this);
		MenuItem mi_new = new MenuItem(popupMenu, SWT.DEFAULT);
		mi_new.setText(NEW_SSH_TAB);
		// Every non-close item gets an empty string as data, so the getData().equals calls in
		// menuShown never run on null and match none of the close keys.
		mi_new.setData("");
		mi_new.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The new tab is created at index getItemCount(), which appends it after the
				// existing tabs, and is then selected.
				SshViewTab sshTab = new SshViewTab(
						m_sshView.getSite(),
						m_sshFolder, SWT.CLOSE,
						m_sshFolder.getItemCount(),
						null, true);
				m_sshFolder.setSelection(sshTab);
			}
		});
		MenuItem mi_sep = new MenuItem(popupMenu, SWT.SEPARATOR);
		mi_sep.setData("");

		MenuItem mi_close = new MenuItem(popupMenu, SWT.DEFAULT);
		mi_close.setText("Close");
		mi_close.setData(CLOSE);
		mi_close.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				m_sshFolder.getSelection().dispose();
			}
		});

		MenuItem mi_closeOther = new MenuItem(popupMenu, SWT.DEFAULT);
		mi_closeOther.setText("Close  Other");
		mi_closeOther.setData(CLOSE_OTHER);
		mi_closeOther.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// getItems returns a snapshot array, so disposing tabs inside the loop does not
				// shift the indices being walked.
				CTabItem currentTab = m_sshFolder.getSelection();
				CTabItem[] tabs = m_sshFolder.getItems();
				for(int i = 0; i < tabs.length; i++) {
					if(!currentTab.equals(tabs[i]))
					{
						tabs[i].dispose();
					}
				}
			}
		});
		MenuItem mi_closeAll = new MenuItem(popupMenu, SWT.DEFAULT);
		mi_closeAll.setText("Close All");
		mi_closeAll.setData(CLOSE_ALL);
		mi_closeAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CTabItem[] tabs = m_sshFolder.getItems();
				for(int i = 0; i < tabs.length; i++) {
					tabs[i].dispose();
				}
			}
		});

		popupMenu.addMenuListener( new MenuListener() {
			public void menuHidden(MenuEvent e) {}
			public void menuShown(MenuEvent e)
			{
				MenuItem[] items = popupMenu.getItems();
				int count = m_sshFolder.getItemCount();

				// With no tabs, all three close items are disabled. With one tab, only Close stays
				// enabled. With two or more, every item is enabled. The new-console item is never
				// disabled.
				if(count == 0) {
					for(int index=0; index<items.length; index++) {
						if(items[index].getData().equals(CLOSE) ||
							items[index].getData().equals(CLOSE_OTHER) ||
							items[index].getData().equals(CLOSE_ALL)) {
							items[index].setEnabled(false);
						}
					}
				}
				else
					if(count == 1) {
						for(int index=0; index<items.length; index++) {
							if(items[index].getData().equals(CLOSE)) {
								items[index].setEnabled(true);
							}
							else
								if(items[index].getData().equals(CLOSE_OTHER) ||
										items[index].getData().equals(CLOSE_ALL)) {
									items[index].setEnabled(false);
								}
						}
					}
					else
						if(count > 1) {
							for(int index=0; index<items.length; index++) {
								items[index].setEnabled(true);
							}
						}
			}
		});
		setMenu(popupMenu);
	}

	public SshView getView()
	{
		return m_sshView;
	}


}

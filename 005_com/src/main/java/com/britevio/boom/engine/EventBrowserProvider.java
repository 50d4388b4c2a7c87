/*
 * Feeds the event browser table from an IEventProvider, switching between its active and closed
 * events with one shared flag. That flag picks both the elements returned by getElements and which
 * severity count each getNum...Messages method forwards to. Cell text comes from
 * EventStorageUtils, and icons and background colours come from the event's severity number.
 * Background colouring is switched on per column by the settings of the message browser tab
 * selected in MessagesView at the moment the cell is painted.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.settings.PredefinedTab;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Provider for the event browser table.
 * 
 */
public class EventBrowserProvider implements ITableBrowserProvider {

	/**
	 * True shows the provider's active map and active counts, false shows the closed map and
	 * closed counts; defaults to active.
	 */
	protected boolean	m_isShowActive			= true;
	protected IEventProvider	m_eventStorage			= null;


	public EventBrowserProvider(IEventProvider storage) {
		this.m_eventStorage = storage;
	}

	@Override
	public boolean isShowActive() {
		return this.m_isShowActive;
	}

	@Override
	public void setShowActive(boolean isShowActive) {
		this.m_isShowActive = isShowActive;
	}

	/**
	 * Like each count method below, this forwards to the closed or active variant of the same
	 * severity according to isShowActive().
	 */
	@Override
	public int getNumUnknMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumUnknMessagesClosed(); }
		return this.m_eventStorage.getNumUnknMessagesActive();
	}

	@Override
	public int getNumNormMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumNormMessagesClosed(); }
		return this.m_eventStorage.getNumNormMessagesActive();
	}

	@Override
	public int getNumWarnMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumWarnMessagesClosed(); }
		return this.m_eventStorage.getNumWarnMessagesActive();
	}

	@Override
	public int getNumMinorMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumMinorMessagesClosed(); }
		return this.m_eventStorage.getNumMinorMessagesActive();
	}

	@Override
	public int getNumMajorMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumMajorMessagesClosed(); }
		return this.m_eventStorage.getNumMajorMessagesActive();
	}

	@Override
	public int getNumCritMessages() {
		if (!isShowActive()) { return this.m_eventStorage.getNumCritMessagesClosed(); }
		return this.m_eventStorage.getNumCritMessagesActive();
	}

	/**
	 * Returns the values of the selected map as a new array, so a later setShowActive change only
	 * shows up on the next getElements call.
	 */
	public Object[] getElements(Object inputElement) {
		Object[] res = (Object[]) null;
		if (isShowActive())
			res = this.m_eventStorage.getActiveMap().values().toArray();
		else
			res = this.m_eventStorage.getClosedMap().values().toArray();
		return res;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public IEventProvider getEventProvider() {
		return this.m_eventStorage;
	}

	@Override
	public int getTotalAcknMessages() {
		return this.m_eventStorage.getTotalAcknMessages();
	}

	@Override
	public int getTotalActualMessages() {
		return this.m_eventStorage.getTotalActualMessages();
	}

	public void addListener(ILabelProviderListener listener) {
	}

	/**
	 * Severity numbers 0–5 map to the unknown…critical colours; any other number, a non-IEvent
	 * element or a column with colouring off returns null, leaving the table's default background.
	 */
	public Color getBackground(Object element, int columnIndex_orig) {
		Color bgColor = null;
		boolean active = isBGColoringActive(columnIndex_orig);

		if ((active) && (element != null)) {
			if ((element instanceof IEvent)) {
				IEvent sef = (IEvent) element;
				switch (sef.getSeverityInt()) {
					case 0:
						bgColor = BMUI.color_unknown;
						break;
					case 1:
						bgColor = BMUI.color_normal;
						break;
					case 2:
						bgColor = BMUI.color_warning;
						break;
					case 3:
						bgColor = BMUI.color_minor;
						break;
					case 4:
						bgColor = BMUI.color_major;
						break;
					case 5:
						bgColor = BMUI.color_critical;
				}

			}

		}

		return bgColor;
	}

	/**
	 * Column 0 shows the severity icon: 0–5 give unknown…critical, and -1 to -6 give the _F icons
	 * in reverse order (-1 critical, -6 unknown). Other numbers give no icon, and the element is
	 * cast to SEvent without a check.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image image = null;
		SEvent e = (SEvent) element;
		if (columnIndex == 0) {
			switch (e.getSeverityInt()) {
				case 0:
					image = BMUI.IMAGE_UNKNOWN;
					break;
				case 1:
					image = BMUI.IMAGE_NORMAL;
					break;
				case 2:
					image = BMUI.IMAGE_WARNING;
					break;
				case 3:
					image = BMUI.IMAGE_MINOR;
					break;
				case 4:
					image = BMUI.IMAGE_MAJOR;
					break;
				case 5:
					image = BMUI.IMAGE_CRITICAL;
					break;
				case -1:
					image = BMUI.IMAGE_CRITICAL_F;
					break;
				case -2:
					image = BMUI.IMAGE_MAJOR_F;
					break;
				case -3:
					image = BMUI.IMAGE_MINOR_F;
					break;
				case -4:
					image = BMUI.IMAGE_WARNING_F;
					break;
				case -5:
					image = BMUI.IMAGE_NORMAL_F;
					break;
				case -6:
					image = BMUI.IMAGE_UNKNOWN_F;
			}
		} else if ((columnIndex == 31) && (e instanceof SEventFwd)) {
			SEventFwd sef = (SEventFwd) e;
			String res = sef.getT5();
			if ((res != null) && (res.indexOf('\n') != -1)) {
				if (res.startsWith(Repository.m_user + '\n'))
					image = BMUI.IMAGE_OWNED_ME;
				else
					image = BMUI.IMAGE_OWNED;
			}
		}

		return image;
	}

	public String getColumnText(Object element, int columnIndex) {
		SEvent e = (SEvent) element;
		// All text formatting, including what each column index means, is delegated to
		// EventStorageUtils.getLabel.
		return EventStorageUtils.getLabel(e, columnIndex);
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public boolean isLabelProperty(Object element, String property) {
		// False tells the viewer that no element property change requires relabelling through this
		// check.
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void enable(boolean enable) {
		this.m_eventStorage.enable(enable);
	}

	@Override
	public int getType() {
		return this.m_eventStorage.getType();
	}

	/**
	 * Returns the bg-color flag for a given column.
	 */
	public boolean isBGColoringActive(int colIndexOrig) {
		// The global UISettings flag for the column's name is read first, then replaced by the
		// column's own setting when the selected tab is a predefined or user tab with a non-null
		// m_predefinedOrUserTab. Any Throwable (no view, a selection that is not a
		// MessageBrowserTab, an unknown column) is swallowed. The method then returns the value
		// last assigned, which is false if nothing was assigned before the throw.
		boolean isBGColorActive = false;
		try {
			MessageBrowserTab activeBrowserTab = (MessageBrowserTab) MessagesView.getInstance().m_folder.getSelection();
			if (activeBrowserTab != null) {
				String colName = EventStorageUtils.getColumnNameByID(colIndexOrig);
				isBGColorActive = UISettings.getInstance().IB_isBGColoringActive(colName);
				if ((activeBrowserTab.isPredefinedTab()) || (activeBrowserTab.isUserTab())) {
					PredefinedTab tab = activeBrowserTab.m_predefinedOrUserTab;
					if (tab != null) isBGColorActive = tab.getColumn(colName).isColoringActive();
				}

			}

		} catch (Throwable e) {
		}
		return isBGColorActive;
	}

}

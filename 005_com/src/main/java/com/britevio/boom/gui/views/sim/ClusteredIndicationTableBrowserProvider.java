/*
 * Turns a list of selected clusters into the events shown in a table browser and labels those
 * events. getElements flattens each Cluster into its events, keeping only unacknowledged ones
 * (state '-') or only the others, depending on the show-active flag. setSelected recounts
 * per-severity and total tallies for the same selection, and the getters read those tallies back.
 * Images and background colours are chosen from the event severity, and background colouring
 * depends on the settings of the current messages view tab.
 */
package com.britevio.boom.gui.views.sim;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.PredefinedTab;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.sim.cluster.Cluster;
import com.britevio.boom.sim.cluster.ClusterElement;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Provides IEvents in the TableBrowserView's table in a simulation view.
 * Depending on the selection of elements in the list it provides the
 * corresponding ClusterElements from the clusters.
 */
public class ClusteredIndicationTableBrowserProvider implements
		ITableBrowserProvider {

	/**
	 * Chooses between listing events in state '-' (true) and listing events in any other state
	 * (false); both setSelected and getElements read it.
	 */
	protected boolean m_isShowActive = true;

	// counters for types of messages
	private int numUnknMessages = 0;
	private int numNormMessages = 0;
	private int numWarnMessages = 0;
	private int numMinorMessages = 0;
	private int numMajorMessages = 0;
	private int numCritMessages = 0;
	private int totalActualMessages = 0;
	private int totalAcknMessages = 0;

	private void resetCounts() {
		numUnknMessages = 0;
		numNormMessages = 0;
		numWarnMessages = 0;
		numMinorMessages = 0;
		numMajorMessages = 0;
		numCritMessages = 0;
		totalActualMessages = 0;
		totalAcknMessages = 0;
	}

	/**
	 * Severities outside 0 to 5 raise no severity counter but still count toward the totals, so
	 * the six severity counts can add up to less than totalActualMessages.
	 */
	private void updateCounts(SEvent event) {

		switch (event.getSeverityInt()) {
		case 0:
			numUnknMessages++;
			break;
		case 1:
			numNormMessages++;
			break;
		case 2:
			numWarnMessages++;
			break;
		case 3:
			numMinorMessages++;
			break;
		case 4:
			numMajorMessages++;
			break;
		case 5:
			numCritMessages++;
			break;
		}

		// get acknowledged messages
		if (event.getState() != '-') totalAcknMessages++;

		totalActualMessages++;
	}

	public void setSelected(List list) {
		// Counts are rebuilt from scratch on every call, so an empty list leaves all of them at
		// zero.
		resetCounts();
		
		for (Object listElement : list) {
			if (listElement instanceof Cluster) {
				Cluster cluster = (Cluster) listElement;
				List<ClusterElement> elements = cluster.getElementsCopy();
				for (ClusterElement element : elements) {
					if (isShowActive() && element.getEvent().getState() == '-') {
						updateCounts(element.getEvent());
					} else if (!isShowActive() && (element.getEvent().getState() == 'O' ||
												   element.getEvent().getState() == 'A')) {
						updateCounts(element.getEvent());
					}
				}
			}
		}
	}
	
	public Object[] getElements(Object inputElement) {
		List<Object> resultList = new ArrayList<Object>();

		// Any input other than a List gives an empty array, and list entries that are not Clusters
		// are skipped.
		if(inputElement instanceof List){
			List list = (List) inputElement;
			
			for (Object listElement : list) {
				if (listElement instanceof Cluster) {
					Cluster cluster = (Cluster) listElement;
					List<ClusterElement> elements = cluster.getElementsCopy();
					for (ClusterElement element : elements) {
						if (isShowActive() && element.getEvent().getState() == '-') {
							resultList.add(element.getEvent());
						} else if (!isShowActive() && element.getEvent().getState() != '-') {
							resultList.add(element.getEvent());
						}
					}
				}
			}
		}
		return resultList.toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		Image image = null;
		
		SEvent e = (SEvent) element;
		// Column 0 maps severities -6 to -1 to the _F images and 0 to 5 to the plain images; any
		// other severity gives no image.
		if (columnIndex == 0) {
			switch (e.getSeverityInt()) {
			case -6:
				image = BMUI.IMAGE_UNKNOWN_F;
				break;
			case -5:
				image = BMUI.IMAGE_NORMAL_F;
				break;
			case -4:
				image = BMUI.IMAGE_WARNING_F;
				break;
			case -3:
				image = BMUI.IMAGE_MINOR_F;
				break;
			case -2:
				image = BMUI.IMAGE_MAJOR_F;
				break;
			case -1:
				image = BMUI.IMAGE_CRITICAL_F;
				break;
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
			}
		} else if (columnIndex == 31 && e instanceof SEventFwd) {
			// owner column: the owner's user name is followed by a line break
			SEventFwd sef = (SEventFwd) e;
			String res = sef.getT5();
			// Owner text without a line break, or null text, gives no image; for example, text
			// starting with "abc\n" gives IMAGE_OWNED_ME when the current user is "abc".
			if (res != null && res.indexOf('\n') != -1) {
				if (res.startsWith(Repository.m_user + "\n"))
					image = BMUI.IMAGE_OWNED_ME;
				else
					image = BMUI.IMAGE_OWNED;
			}
		}
		return image;
	}

	public String getColumnText(Object element, int columnIndex) {
		SEvent e = (SEvent) element;
		return EventStorageUtils.getLabel(e, columnIndex);
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		Color bgColor = null;
		boolean active = isBGColoringActive(columnIndex);

		// Only IEvents with severity 0 to 5 get a colour, and only when colouring is active for
		// the column; in every other case null keeps the default background.
		if (active && element != null) {
			if (element instanceof IEvent) {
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
					break;
				}
			}
		}

		return bgColor;
	}

	public boolean isShowActive() {
		return (m_isShowActive);
	}

	public void setShowActive(boolean isShowActive) {
		m_isShowActive = isShowActive;
	}

	public int getNumUnknMessages() {
		return numUnknMessages;
	}

	public int getNumNormMessages() {
		return numNormMessages;
	}

	public int getNumWarnMessages() {
		return numWarnMessages;
	}

	public int getNumMinorMessages() {
		return numMinorMessages;
	}

	public int getNumMajorMessages() {
		return numMajorMessages;
	}

	public int getNumCritMessages() {
		return numCritMessages;
	}

	public int getTotalActualMessages() {
		return totalActualMessages;
	}

	public int getTotalAcknMessages() {
		return totalAcknMessages;
	}
	
	@Override
	public IEventProvider getEventProvider() {
		// A new do-nothing provider is returned on each call.
		return new DummyEventProvider();
	}

	@Override
	public void enable(boolean enable) {
	}

	@Override
	public int getType() {
		return 0;
	}

	/**
	 * Checks whether coloring is active for the given column.
	 * 
	 * @param colIndexOrig
	 *            index of the column to check
	 * @return boolean true if coloring is active for the column
	 */
	public boolean isBGColoringActive(int colIndexOrig) {

		// The global column setting is read first, and for predefined or user tabs it is replaced
		// by that tab's own column setting. Any throwable along the way is swallowed and the value
		// reached so far is returned: false, or the global setting if the failure came after it
		// was read.
		boolean isBGColorActive = false;
		try {
			MessagesView messagesView = MessagesView.getInstance();
			// The folder's selection must be a MessageBrowserTab; any other type fails the cast
			// and ends in the catch.
			MessageBrowserTab activeBrowserTab = (MessageBrowserTab) messagesView.m_folder
					.getSelection();
			if (activeBrowserTab != null) {
				String colName = EventStorageUtils.getColumnNameByID(colIndexOrig);
				isBGColorActive = UISettings.getInstance().IB_isBGColoringActive(colName);
				if (activeBrowserTab.isPredefinedTab()
						|| activeBrowserTab.isUserTab()) {

					PredefinedTab tab = activeBrowserTab.m_predefinedOrUserTab;
					if (tab != null) {
						isBGColorActive = tab.getColumn(colName)
								.isColoringActive();
					}
				}
			}
		} catch (Throwable t) {
		}

		return isBGColorActive;
	}

}

/*
 * Feeds a JFace table viewer of notification configurations with its rows, cell labels, sort order
 * and element equality, and passes start, stop and delete requests to the server through
 * ServerCfgMgr. getElements loads rows lazily through fetchNotificationConfig, which copies each
 * server configuration into m_elements; getCfgItemByID, start and the label provider all work on
 * that list. Sorting reads the column name and direction set by the constructor or setConfig, so a
 * caller changes them before asking the viewer to sort again. start updates the started flag on
 * the cached rows, while stop and deleteCfgItems only call the server, so their effect appears
 * only after a refetch.
 */
package com.britevio.boom.gui.notify;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class NotificationConfigTableProvider extends ViewerSorter implements
		IElementComparer, Comparator, IStructuredContentProvider {

	/**
	 * Cached copies of the server configurations; null until the first fetch.
	 */
	private List<NovelConfig> m_elements = null;
	private String column = null;
	/**
	 * Sort direction; SWT.DOWN reverses the natural order in compare.
	 */
	private int dir = SWT.DOWN;
	
	public static final String REFRESH = "REFRESH";
	
	/**
	 * Column names recognised by compare; the label provider uses column indexes 0 to 5 in this
	 * same order instead.
	 */
	public static final String COL_TYPE = "Type";
	public static final String COL_NAME = "Name";
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_IS_STARTED = "isStarted";	
	public static final String COL_QUEUE_SIZE = "Queue Size";
	public static final String COL_FAILED_QUEUE_SIZE = "Failed";
	

	
	/**
	 * Constructor
	 * 
	 * @param colName
	 *            name of the column to be sorted on
	 * @param sortDir
	 *            SWT#UP or SWT#DOWN
	 */
	public NotificationConfigTableProvider(String colName, int sortDir) {
		this.column = colName;
		this.dir = sortDir; // direction of sort 1024 down 128 up
	}

	/**
	 * Changes the sort key and direction in place; the viewer applies them only at its next sort.
	 */
	public void setConfig(String colName, int sortDir) {
		this.column = colName;
		this.dir = sortDir; // direction of sort
	}

	@Override
	public Object[] getElements(Object inputElement) {
		
		// Fetches only when there is no input or nothing is cached, so a non-empty cache is
		// reused; call fetchNotificationConfig directly to reload. If the server returns nothing,
		// the result is an empty array.
		if(inputElement == null || m_elements == null || m_elements.size() == 0) {
			fetchNotificationConfig();
		}
		return m_elements.toArray();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public void fetchNotificationConfig() {
		// A fresh list is made on each call, so earlier rows and any started flags set by start
		// are dropped.
		m_elements = new ArrayList<NovelConfig>();
		List<NovelConfig> configList =  ServerCfgMgr.getInstance().getServerNotificationConfigs();
		// A failed server call returns null, which leaves the list empty.
		if(configList != null) {
			for(NovelConfig conf : configList) {
				// Each row is a new NovelConfig built from the server object's properties, type
				// and ID and given its notifier status.
				NovelConfig cfgItm = new NovelConfig(conf.getProperties(), conf.getType(), conf.getId());
				cfgItm.setNotifierStatus(conf.getNotifierStatus());
				m_elements.add(cfgItm);
			}
		}
	}
	
	public NovelConfig getCfgItemByID(String id) {
		NovelConfig item = null;
		// Linear scan for an exact, case-sensitive ID match; returns null when nothing matches.
		// Requires a prior fetch, because m_elements is null before one.
		for (int i = 0; i < m_elements.size(); i++) {
			item = m_elements.get(i);
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
	
	public void deleteCfgItems(List<NovelConfig> itemList) {
		NovelConfig cfgItem = null;
		for (int i = 0; i < itemList.size(); i++) {
			cfgItem = itemList.get(i);
			// Deletes on the server by ID and type text; ServerCfgMgr shows any failure to the
			// user, and the cached rows are left as they are.
			ServerCfgMgr.getInstance().deleteNotifierConfig(cfgItem.getId(), cfgItem.getType().getText());
		}
	}
	
	public StringBuffer start(List<String> itemList) {
		NovelConfig cfgItem = null;
		StringBuffer sb = null;
		String id;
		for (int i = 0; i < itemList.size(); i++) {
			id = itemList.get(i);
			// IDs are resolved to cached rows, so each ID must belong to a fetched row.
			cfgItem = getCfgItemByID(id);
			
			// A null return means the notifier started.
			String errStatus = ServerCfgMgr.getInstance().startNotifier(cfgItem.getId());
			if(errStatus == null) {
				cfgItem.getNotifierStatus().setStarted(true);
				
			} else {
				// Each failure adds its message as one line; the buffer stays null when every
				// start succeeds, e.g. two IDs where only the second fails return that single
				// message line.
				cfgItem.getNotifierStatus().setStarted(false);
				if(sb == null) {
					sb = new StringBuffer();
				}
				sb.append(errStatus).append("\n");
			}
		}
		return sb;
	}
	
	/**
	 * Unlike start, takes the rows themselves and leaves their started flags untouched; returns
	 * null when every stop succeeds, otherwise one error line per failure.
	 */
	public StringBuffer stop(List<NovelConfig> itemList) {
		NovelConfig cfgItem = null;
		StringBuffer sb = null;
		for (int i = 0; i < itemList.size(); i++) {
			cfgItem = itemList.get(i);
			String errStatus = ServerCfgMgr.getInstance().stopNotifier(cfgItem.getId());
			if(errStatus != null) {
				if(sb == null) {
					sb = new StringBuffer();
				}
				sb.append(errStatus).append("\n");
			}
		}
		return sb;
	}

	/**
	 * Label provider rendering the text, image and background of each table cell
	 */

	public CellLabelProvider labelProvider = new CellLabelProvider() {

		@Override
		public String getToolTipText(Object element) {
			return null;
		}

		@Override
		public Point getToolTipShift(Object object) {
			// Tooltip is offset 3 pixels right and 3 down from the cursor.
			return new Point(3, 3);
		}

		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 50; // msec
		}

		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return 9999999; // msec
		}

		@Override
		public void update(ViewerCell cell) {
			String result = "";
			Image image = null;
			NovelConfig item = null;
			// Column index picks the field: 0 type, 1 ID, 2 description, 3 started, 4 queue size,
			// 5 failed count.
			int columnIndex = cell.getColumnIndex();

			// Elements of any other class get empty text and no image.
			if (cell.getElement() instanceof NovelConfig) { 
				item = (NovelConfig) cell.getElement();
				switch (columnIndex) {
				case 0: 
					String type = item.getType().getText();
					result = type;
					// Icon is chosen by comparing type text; a type with any other text gets no
					// image.
					if (type.equals(NovelConfig.NovelCgfType.MAIL.getText())) {
						image = BMUI.IMAGE_EMAIL_16x16;
					} else if (type.equals(NovelConfig.NovelCgfType.SMS.getText())) {
						image = BMUI.IMAGE_SMS_16x16;
					} else if (type.equals(NovelConfig.NovelCgfType.EXEC.getText())) {
						image = BMUI.IMAGE_EXEC_16x16;
					} 
					break;
				case 1: 
				
					result = item.getId();
					break;
				case 2: 
					result = item.getDescription();
					break;
				case 3: 
					result = item.getNotifierStatus().isStarted() ? "true" : "false";
					image = item.getNotifierStatus().isStarted() ? BMUI.IMAGE_START_16x16 : BMUI.IMAGE_TRANSPARENT_16x16;
					// Stopped notifiers get a light red background; null restores the default.
					cell.setBackground(item.getNotifierStatus().isStarted() ? null : BMUI.color_light_red);
					break;
				case 4: 
					result = String.valueOf(item.getNotifierStatus().getQueueSize());
					break;
				case 5: 
					result = String.valueOf(item.getNotifierStatus().getFailedCount());
					break;
				default:
					break;
				}
			}

			// Text and image are set on every call, so a reused cell does not keep a value from an
			// earlier row.
			cell.setText(result);
			cell.setImage(image);
		}
	};

	


	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return compare(e1, e2);
	}

	@Override // Comparator
	public int compare(Object e1, Object e2) {
		int returnValue = 0;
		String p1Str = "";
		String p2Str = "";
		NovelConfig p1_cfgItm = (NovelConfig) e1;
		NovelConfig p2_cfgItm = (NovelConfig) e2;
		// Column names are matched with ==, so colName must be the constant itself; an unmatched
		// name makes every pair equal and keeps the viewer's order, since Arrays.sort on objects
		// is stable.
		if (column == NotificationConfigTableProvider.COL_TYPE) {
			p1Str = p1_cfgItm.getType().getText();
			p2Str = p2_cfgItm.getType().getText();
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		} else if (column == NotificationConfigTableProvider.COL_NAME) {
			p1Str = p1_cfgItm.getId();
			p2Str = p2_cfgItm.getId();
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		} else if (column == NotificationConfigTableProvider.COL_DESCRIPTION) {
			p1Str = p1_cfgItm.getDescription();
			p2Str = p2_cfgItm.getDescription();
			// Description uses a case-sensitive comparison, unlike the other text columns.
			returnValue = p1Str.compareTo(p2Str);
		} else if (column == NotificationConfigTableProvider.COL_IS_STARTED) {
			// Started state compares as text, so "false" sorts before "true" in ascending order.
			p1Str = p1_cfgItm.getNotifierStatus().isStarted() ? "true" : "false";
			p2Str = p2_cfgItm.getNotifierStatus().isStarted() ? "true" : "false";
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		} else if (column == NotificationConfigTableProvider.COL_QUEUE_SIZE) {
			p1Str = String.valueOf(p1_cfgItm.getNotifierStatus().getQueueSize());
			p2Str = String.valueOf(p2_cfgItm.getNotifierStatus().getQueueSize());
			// Compared as numbers, so a queue size of 9 sorts before 10, which a text comparison
			// would not do.
			returnValue = Long.compare(p1_cfgItm.getNotifierStatus().getQueueSize(), p2_cfgItm.getNotifierStatus().getQueueSize());
		} else if (column == NotificationConfigTableProvider.COL_FAILED_QUEUE_SIZE) {
			p1Str = String.valueOf(p1_cfgItm.getNotifierStatus().getFailedCount());
			p2Str = String.valueOf(p2_cfgItm.getNotifierStatus().getFailedCount());
			returnValue = Long.compare(p1_cfgItm.getNotifierStatus().getFailedCount(), p2_cfgItm.getNotifierStatus().getFailedCount());
		} 

		// SWT.DOWN flips the sign: for Name with IDs "a" and "b", compare gives -1 ascending and 1
		// descending, putting "b" first.
		if (dir == SWT.DOWN) {
			returnValue *= -1;
		}
		return returnValue;
	}

	// ViewerSorter Method
	@Override
	public void sort(Viewer viewer, Object[] elements) {
		// Uses this object's two-argument compare directly as the Comparator.
		Arrays.sort(elements, this);
	}

	// IElementComparer Methods
	@Override
	public boolean equals(Object a, Object b) {
		// Two GroupTreeObjectLast elements are equal when their names match; every other pair,
		// nulls included, goes to the second branch, where two nulls are equal.
		if (a instanceof GroupTreeObjectLast && b instanceof GroupTreeObjectLast) {
			return (a == null) ? (b == null) : (((GroupTreeObjectLast) a).getName()
					.equals(((GroupTreeObjectLast) b).getName()));
		} else {
			return (a == null) ? (b == null) : (a.equals(b));
		}
	}

	@Override
	public int hashCode(Object element) {
		// Hashes GroupTreeObjectLast by name so that it agrees with equals above.
		if (element instanceof GroupTreeObjectLast) {
			return ((GroupTreeObjectLast) element).getName().hashCode();
		} else {
			return element.hashCode();
		}
	}
}

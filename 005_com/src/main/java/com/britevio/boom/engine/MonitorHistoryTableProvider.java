/*
 * Provides rows and cell text for a table of monitor history events held in a list given at
 * construction. getElements returns that list as an array. getColumnImage picks a severity icon
 * for column 0, and getColumnText delegates to the static getLabel, which formats one column of an
 * event by index. refresh does nothing, so the table shows whatever the caller's list holds when
 * it is read.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provide content for Monitor history event table<br>
 */
public class MonitorHistoryTableProvider implements IStructuredContentProvider, ITableLabelProvider {
	
    // Table column names
	private List<String> m_columnNames = new ArrayList<String>();

	// Events
	private List<SEvent> m_events = null;	

	public MonitorHistoryTableProvider(String[] columns, List<SEvent> events) {
		for(int i=0;i<columns.length;i++) {
			m_columnNames.add(columns[i]);
		}
		// The list is kept by reference, so changes the caller makes to it show up on the next
		// getElements.
		m_events = events;
	}

	public void refresh() {
	
	}

	public Object[] getElements(Object inputElement) {
			refresh();
			return m_events.toArray();
	}

	public Image getColumnImage(Object element, int columnIndex) {

		Image image = null;
		final SEvent e = (SEvent) element;
		
		// Only column 0 gets an image; other columns, and severities outside -6 to 5, get null.
		if (columnIndex == 0) {

			// negative severities use the "_F" image variants
			switch(e.getSeverityInt()) {
			

			// Negative severities follow the positive order shifted by six: -6 pairs with 0
			// (unknown) and -1 with 5 (critical).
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
			
		}
		return image;
	}
	/**
	 * Get event string
	 * @param e
	 * @param columnNumber
	 * @return
	 */
	public static String getLabel(final SEvent e, final int columnNumber) {
		
		// Column indexes outside 0 to 10 give an empty string.
		String res ="";
		
		switch(columnNumber) {
		
		case 0:{res = e.getSeverity(); break;}	// status
		case 1:{res = e.getDuplicates()  + ""; break;}	// duplicates
		// Times are epoch milliseconds, formatted with the shared millisecond formatter from BMUI.
		case 2:{ Date d = new Date(e.getFirstTime()); res = BMUI.m_sdf_milliSec.format(d); break;}	// first time
		case 3: { Date d = new Date(e.getTime()); res = BMUI.m_sdf_milliSec.format(d); break;}	// last time
		case 4:   { res = e.getText(); break;}	// message
		case 5:    { 	// value
			// A value of -1.0 with an empty monitor name shows blank; -1.0 with a monitor name set
			// shows as "-1.0".
			if(e.getValue() == -1.0 && e.getMonitor().length() == 0) {
				res = "";
			} else {
				res = e.getValue() + ""; 
			}
			break;
			}
		case 6:    { 	// forwarded value
			if(e instanceof SEventFwd) {
				SEventFwd sef = (SEventFwd)e;
				// A forward time of 0 blanks both the forwarded value column and the forwarded
				// time column; events that are not SEventFwd are also blank in both.
				if(sef.getTFA() == 0) {
					res = "";
				} else {
					res = sef.getVFA() + ""; 
				}
			} else {
				res = "";
			}
			break;
			}
		
		case 7: 	 { 	// forwarded time
			if(e instanceof SEventFwd) {
				SEventFwd sef = (SEventFwd)e;
				if(sef.getTFA() == 0) {
					res = "";
				} else {
					Date d = new Date(sef.getTFA());
					res = BMUI.m_sdf_milliSec.format(d);							
				}
			} else {
				res = "";
			}
			break;
			}
		case 8: 	 { Date d1 = new Date(e.getSTime()); res = BMUI.m_sdf_milliSec.format(d1); break;}	// stime
		case 9:	 {	// state
			// Any state character other than the four listed shows as "Unknown".
			res = "Unknown";
			switch(e.getState()){	
				case 'A': res = "Auto Closed Message"; break;
				case '-': res = "Active"; break;
				case 'O': res = "Closed By Operator";  break;
				case 'D': res = "Archived"; break;	
			}
			break;
			}
		case 10:      { res = e.getNode(); break;}	// node
			
		}
		return res;
	}

	/**
	 * Return the label of the given column
	 * @param element
	 * @param columnIndex
	 * @return
	 */
	public String getColumnText(Object element, int columnIndex) {
		final SEvent e = (SEvent) element;
		// The column index is passed through unchanged, so the table's column order must match
		// getLabel's numbering.
		return getLabel(e,columnIndex);
	}
	
	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		refresh();
	}

	public void addListener(ILabelProviderListener listener) {
	}
	
	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
}

/*
 * Fills each cell of the cluster table from a Cluster and its statistics, choosing what to show by
 * the cell's column index from ClusterTableColumnConstants. Counts, duplicates and distinct agents
 * are shown as numbers, the six severity columns as per-severity counts, the two time columns as
 * formatted timestamps, and the group severity column as an icon. Rows whose element is not a
 * Cluster are left untouched.
 */
package com.britevio.boom.gui.views.sim;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.sim.cluster.Cluster;
import com.britevio.boom.sim.cluster.ClusterStatistics;
import com.britevio.shared.SEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class ClusterPatternLabelProvider extends ColumnLabelProvider {

	/**
	 * Date pattern down to milliseconds, with the millisecond field after a colon rather than a
	 * dot.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
	
    @Override
    public void update(ViewerCell cell) {
    	Object element = cell.getElement();
    	if (element instanceof Cluster) {
	        Cluster cluster = (Cluster) element;
	        ClusterStatistics statistics = cluster.getStatistics();
	        final int columnIndex = cell.getColumnIndex();
	
			// A column index outside the listed constants leaves the cell unchanged.
			switch (columnIndex) {
				case ClusterTableColumnConstants.COUNT_COLUMN_INDEX:		
					cell.setText(String.valueOf(cluster.size()));
					break;
				case ClusterTableColumnConstants.GROUP_SEVERITY_COLUMN_INDEX:
					// The icon comes from the severity of the event in the cluster's pattern
					// element, through getColumnImage and then getSeverityImage.
					cell.setImage(getColumnImage(cluster.getPatternElement().getEvent()));
					break;
				case ClusterTableColumnConstants.SEVERITY_UNKNOWN_STR_COLUMN_INDEX:
					// Severity counts are keyed 0 to 5, unknown to critical. A null count shows an
					// empty cell, while the sorter ranks a null count as 0.
					Integer count = statistics.severityCounts.getCount(0);
					if (count != null)
						cell.setText(String.valueOf(count));
					else
						cell.setText("");
					break;
				case ClusterTableColumnConstants.SEVERITY_NORMAL_STR_COLUMN_INDEX:
					// Same handling as the unknown column, using severity key 1; the keys for the
					// later columns rise in step up to 5.
					Integer countNo = statistics.severityCounts.getCount(1);
					if (countNo != null)
						cell.setText(String.valueOf(countNo));
					else
						cell.setText("");
				    break;
				case ClusterTableColumnConstants.SEVERITY_WARNING_STR_COLUMN_INDEX:
					Integer countWa = statistics.severityCounts.getCount(2);
					if (countWa != null)
						cell.setText(String.valueOf(countWa));
					else
						cell.setText("");
					break;
				case ClusterTableColumnConstants.SEVERITY_MINOR_STR_COLUMN_INDEX:
					Integer countMi = statistics.severityCounts.getCount(3);
					if (countMi != null)
						cell.setText(String.valueOf(countMi));
					else
						cell.setText("");
					break;
				case ClusterTableColumnConstants.SEVERITY_MAJOR_STR_COLUMN_INDEX:
					Integer countMa = statistics.severityCounts.getCount(4);
					if (countMa != null)
						cell.setText(String.valueOf(countMa));
					else
						cell.setText("");
				    break;
				case ClusterTableColumnConstants.SEVERITY_CRITICAL_STR_COLUMN_INDEX:
					Integer countCr = statistics.severityCounts.getCount(5);
					if (countCr != null)
						cell.setText(String.valueOf(countCr));
					else
						cell.setText("");
					break;
				case ClusterTableColumnConstants.DUPLICATES_COLUMN_INDEX:
					cell.setText(String.valueOf(statistics.duplicatesCount));
					break;
				case ClusterTableColumnConstants.DISTINCT_AGENTS_COLUMN_INDEX:
					cell.setText(String.valueOf(statistics.distinctAgentsCount));
					break;
				case ClusterTableColumnConstants.MIN_SERVER_TIME_COLUMN_INDEX:
					// The stored value is taken as milliseconds since the epoch and shown in the
					// JVM default time zone; a new formatter is built for each cell.
					Date date = new Date(statistics.minServerTime);
					cell.setText(new SimpleDateFormat(TIME_FORMAT).format(date));
					break;
				case ClusterTableColumnConstants.MAX_SERVER_TIME_COLUMN_INDEX:
					date = new Date(statistics.maxServerTime);
					cell.setText(new SimpleDateFormat(TIME_FORMAT).format(date));
					break;
				case ClusterTableColumnConstants.PATTERN_COLUMN_INDEX:					
	            	cell.setText(cluster.getPattern());
	            	break;
			}
    	}
    }

    /**
     * The element must be an SEvent, because any other type makes the cast throw a
     * ClassCastException.
     */
    public Image getColumnImage(Object element) {
        Image image = null;
		SEvent e = (SEvent) element;
    	image = getSeverityImage(e.getSeverityInt());
		return image;
    }
    
    /**
     * Get image for a severity number.
     * 
     * @param severity number
     * @return image
     */
    public Image getSeverityImage(int severity) {
		// Negative severities from -6 to -1 are shifted into 0 to 5, so -2 becomes 4 and shares
		// the icon of severity 4; values of 6 or more, or below -6, are passed on unchanged.
		if (severity < 0)
			severity += 6;
        return BMUI.getIcon(severity);
    }
}

/*
 * Orders Cluster rows of the cluster table by the column chosen through setConfig. Each column has
 * its own comparison, and any tie is broken by the pattern text, while ties on the pattern column
 * are broken by cluster size. The result is negated as a whole when the direction is SWT.DOWN. The
 * same compare backs both the viewer sort and plain Comparator use.
 */
package com.britevio.boom.gui.views.sim;

import com.britevio.boom.sim.cluster.Cluster;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

/**
 * Comparator class used for sorting inside the cluster table
 *
 */
public class ClusterPatternSorter extends ViewerSorter implements IElementComparer, Comparator, Serializable {

	private static final long serialVersionUID = 1803279124795645833L;
	/**
	 * Set by the constructor; any value not found among the column constants compares every pair
	 * as equal and then falls back to the pattern tie-break.
	 */
	private int columnNumber = -1;
    /**
     * SWT.DOWN means descending; any other value, including SWT.UP, sorts ascending.
     */
    private int dir = SWT.DOWN;
    private int delta;

    public ClusterPatternSorter(int columnNumber, int dir) {
        super();
        setConfig(columnNumber, dir);
    }

    public void setConfig(int columnNumber, int dir) {
        this.columnNumber = columnNumber;
        this.dir = dir;
    }
    
    /**
     * @return the currently used sorting of the table as a string
     */
    public String getCurrentSorting() {
    	// For example, column 12 with SWT.DOWN gives "12|down", and any direction other than
    	// SWT.DOWN reads "up".
    	String direction = "up";
    	if (dir == SWT.DOWN)
    		direction = "down";
    	
    	return columnNumber + "|" + direction;        
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    public int compare(Viewer viewer, Object e1, Object e2) {
        // The viewer is ignored, so sorting depends only on the configured column and direction.
        return compare(e1, e2);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object c1, Object c2) {
        int result = 0;
        
        // If either element is not a Cluster, the pair counts as equal, and the direction flip
        // does not apply to it.
        if(!(c1 instanceof Cluster && c2 instanceof Cluster))
        	return 0;
        
        // Determine the comparison
        Cluster cluster1 = (Cluster) c1;
        Cluster cluster2 = (Cluster) c2;
        
        switch (columnNumber) {
        	case ClusterTableColumnConstants.COUNT_COLUMN_INDEX:
        		result = compareSize(cluster1, cluster2);
        		break;
			case ClusterTableColumnConstants.GROUP_SEVERITY_COLUMN_INDEX:
				result = compareGroupSeverity(cluster1, cluster2);
				break;
			case ClusterTableColumnConstants.SEVERITY_UNKNOWN_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 0);
				break;
			case ClusterTableColumnConstants.SEVERITY_NORMAL_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 1);
				break;
			case ClusterTableColumnConstants.SEVERITY_WARNING_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 2);
				break;
			case ClusterTableColumnConstants.SEVERITY_MINOR_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 3);
				break;
			case ClusterTableColumnConstants.SEVERITY_MAJOR_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 4);
				break;
			case ClusterTableColumnConstants.SEVERITY_CRITICAL_STR_COLUMN_INDEX:
				result = compareSeverity(cluster1, cluster2, 5);
				break;
			case ClusterTableColumnConstants.DUPLICATES_COLUMN_INDEX:
				result = compareDuplicatesCount(cluster1, cluster2);
				break;
			case ClusterTableColumnConstants.DISTINCT_AGENTS_COLUMN_INDEX:
				result = compareDistinctAgents(cluster1, cluster2);
				break;
			case ClusterTableColumnConstants.MIN_SERVER_TIME_COLUMN_INDEX:
				result = compareMinTime(cluster1, cluster2);
				break;
			case ClusterTableColumnConstants.MAX_SERVER_TIME_COLUMN_INDEX:
				result = compareMaxTime(cluster1, cluster2);
				break;
			case ClusterTableColumnConstants.PATTERN_COLUMN_INDEX:
        		result = comparePattern(cluster1, cluster2);        		
        		// Two clusters with the same pattern are ordered by size, so the pattern column
        		// never reports a tie unless the sizes also match.
        		if (result == 0) {
            		result = compareSize(cluster1, cluster2);
        		}
        		break;
        }
        
		// The pattern tie-break runs before the direction flip, so in descending order the
		// patterns are also reversed.
		if ((columnNumber != ClusterTableColumnConstants.PATTERN_COLUMN_INDEX) && (result == 0)) {
			result = comparePattern(cluster1, cluster2);
		}

        
        // If descending order, flip the direction
        if (dir == SWT.DOWN) {
            result = -result;
        }
        
        return result;
    }

	private int compareSeverity(Cluster cluster1, Cluster cluster2, int severity) {
    	Integer x = cluster1.getStatistics().severityCounts.getCount(severity);
    	// A missing count is ranked as 0, so a cluster without that severity sorts together with
    	// clusters whose count is zero.
    	if (x == null)
    		x = 0;
    	Integer y = cluster2.getStatistics().severityCounts.getCount(severity);
    	if (y == null)
    		y = 0;
    	return compareInts(x, y);
	}
    
    private int compareSize(Cluster cluster1, Cluster cluster2) {
    	int x, y;
    	x = cluster1.size();
    	y = cluster2.size();
    	
    	return compareInts(x, y);
	}
    
    private int compareGroupSeverity(Cluster cluster1, Cluster cluster2) {
    	int x = cluster1.getPatternElement().getEvent().getSeverityInt();
    	int y = cluster2.getPatternElement().getEvent().getSeverityInt();
    	
    	return compareInts(x, y);
	}

	private int comparePattern(Cluster cluster1, Cluster cluster2) {
    	return cluster1.getPattern().compareTo(cluster2.getPattern());
	}
	
	private int compareDuplicatesCount(Cluster cluster1, Cluster cluster2) {
		return compareInts(cluster1.getStatistics().duplicatesCount, cluster2.getStatistics().duplicatesCount);
	}
	
	private int compareDistinctAgents(Cluster cluster1, Cluster cluster2) {
		return compareInts(cluster1.getStatistics().distinctAgentsCount, cluster2.getStatistics().distinctAgentsCount);
	}

	/**
	 * A three-way test is used instead of subtracting two longs, so a large gap between the times
	 * cannot overflow or be truncated into the int result.
	 */
	private int compareMinTime(Cluster cluster1, Cluster cluster2) {
    	long x = cluster1.getStatistics().minServerTime;
    	long y = cluster2.getStatistics().minServerTime;
    	if (x < y)
    		return -1;
    	else if (x == y)
    		return 0;
    	else
    		return 1;
    }

	private int compareMaxTime(Cluster cluster1, Cluster cluster2) {
    	long x = cluster1.getStatistics().maxServerTime;
    	long y = cluster2.getStatistics().maxServerTime;
    	if (x < y)
    		return -1;
    	else if (x == y)
    		return 0;
    	else
    		return 1;
    }

	private int compareInts(int x, int y) {
    	if (x < y)
    		return -1;
    	else if (x == y)
    		return 0;
    	else
    		return 1;
    }
	
	/**
	 * Replaces the viewer's default sort with Arrays.sort on this comparator; it sorts objects
	 * stably, so equal rows keep their incoming order.
	 */
	public void sort(final Viewer viewer, Object[] elements) {
		Arrays.sort(elements, this);
	}

    public boolean equals(Object e1, Object e2) {
        return false;
    }

	public int hashCode(Object element) {
		return element.hashCode();
	}
}

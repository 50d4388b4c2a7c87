/*
 * Sorts DSRow table elements by a column name and direction chosen through setConfig, starting as
 * "Host" ascending. The viewer's compare and sort both go through compare(Object, Object), and the
 * final result is negated when the direction is SWT.DOWN. The element comparer methods delegate to
 * DSRow's own equals and hashCode.
 */
package com.britevio.boom.engine;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

/**
 * Data Storage Table Sorter
 * all columns can be sorted
 */
public class DSRowSorter  extends ViewerSorter implements IElementComparer, Comparator, Serializable {
    private String column = null;
    private int	   dir	  = SWT.UP;

    public DSRowSorter() {
        column = "Host";
    }
    public void setConfig(String column, int direction) {
        this.column = column;
        dir = direction;
    }
    /**
     * Gives strings such as "Host|up" or "Active|down"; any direction other than SWT.DOWN is
     * reported as "up".
     */
    public String getCurrentSorting() {
        String direction = "up";
        if (dir == SWT.DOWN) {
            direction = "down";
        }
        return column + "|" + direction;
    }
    public int compare(Viewer viewer, Object e1, Object e2) {
        return compare(e1, e2);
    }
    public int compare(Object e1, Object e2) {
        int rc = 0;
        String r1Str = "";
        String r2Str = "";
        // Both elements must be DSRow, or the casts throw ClassCastException.
        DSRow row1  = (DSRow)e1;
        DSRow row2  = (DSRow)e2;

        // A column name other than these four leaves rc at 0, so every pair compares as equal.
        if (column.equals("Host")) {
            r1Str = row1.getHost() + row1.getSource();
            r2Str = row2.getHost() + row2.getSource();
            rc = r1Str.compareTo(r2Str);
        }
        else
        if (column.equals("Source")) {
            r1Str = row1.getSource() + row1.getHost();
            r2Str = row2.getSource() + row2.getHost();
            rc = r1Str.compareTo(r2Str);
        }
        else if (column.equals("Active")) {
            Long e1l = row1.getActiveCount();
            Long e2l = row2.getActiveCount();
            rc = e1l.compareTo(e2l);
            // With SWT.DOWN, this tie-break is negated here and again at the end. Rows with equal
            // counts therefore stay ascending by host and source, while the counts themselves sort
            // descending.
            if (rc == 0) { // if same then sort by host and source
                r1Str = row1.getHost() + row1.getSource();
                r2Str = row2.getHost() + row2.getSource();
                rc = r1Str.compareTo(r2Str);
                if (dir == SWT.DOWN) {
                    rc *= -1;
                }
            }
        }
        else if (column.equals("Closed")) {
            Long e1l = row1.getClosedCount();
            Long e2l = row2.getClosedCount();
            rc = e1l.compareTo(e2l);
            if (rc == 0) { // if same then sort by host and source
                r1Str = row1.getHost() + row1.getSource();
                r2Str = row2.getHost() + row2.getSource();
                rc = r1Str.compareTo(r2Str);
                if (dir == SWT.DOWN) {
                    rc *= -1;
                }
            }
        }

        if (dir == SWT.DOWN) {
            rc *= -1;
        }
        return rc;
    }
    public void sort(Viewer viewer, Object[] elements) {
        Arrays.sort(elements, this);
    }
    /**
     * Gives false when either element is null, even when both are.
     */
    public boolean equals(Object e1, Object e2) {
        if (e1 != null && e2 != null) {
           return e1.equals(e2);
        }
        else {
           return false;
        }
    }
    /**
     * The element must not be null.
     */
    public int hashCode(Object element) {
        return element.hashCode();
    }
}

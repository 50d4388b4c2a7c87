/*
 * Orders events for JFace viewers and plain collections by a configured column and direction, and
 * identifies events by ID for viewer element comparison. setConfig turns the column name into a
 * position. compare delegates to _compare, which switches on that position, or, when the position
 * is negative, to _oldCompare, which matches the column name; it then negates the result when the
 * direction is SWT.DOWN. Most columns break ties by event time. sort passes this object to
 * Arrays.sort as the Comparator, and the element equals and hashCode back the IElementComparer
 * contract, so two SEvent instances with the same ID count as one element.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

// The sorter of events
public class EventSorter extends ViewerSorter implements IElementComparer, Comparator, Serializable
{
    private static final long serialVersionUID = 1803279124795645833L;

    private String  column      = null;
    /**
     * Column position from EventStorageUtils, SORT_ALL_TIMES_INT for the all-times key, or
     * negative to select the name-based comparison.
     */
    private int     columnNumber = -1;
    /**
     * SWT.DOWN reverses the natural order in compare; any other value leaves it ascending.
     */
    private int     dir         = SWT.DOWN;

    public static final String SORT_ALL_TIMES     = "ALLT";
    public static final int    SORT_ALL_TIMES_INT = 99999;

    public EventSorter(String column, int dir)
    {
        setConfig(column, dir);
    }

    public void setConfig(String column, int direction)
    {
        this.column = column;
        dir = direction;

        // The all-times key is matched ignoring case and mapped to a sentinel position handled
        // together with column 14; every other name is resolved by EventStorageUtils.
        if (SORT_ALL_TIMES.equalsIgnoreCase(column)) columnNumber = SORT_ALL_TIMES_INT;
        else columnNumber = EventStorageUtils.getColumnPosition(column);
    }

    public String getCurrentSorting()
    {
        String direction = "up";
        if (dir == SWT.DOWN) direction = "down";

        // Gives "column|up" or "column|down"; String.valueOf writes "null" when no column is set.
        return new StringBuilder(String.valueOf(column)).append("|").append(direction).toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Viewer viewer, Object e1, Object e2)
    {
        return compare(e1, e2);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object e1, Object e2)
    {
        // Non-SEvent elements compare as equal, which leaves their relative order to the sort's
        // stability.
        if (!(e1 instanceof SEvent && e2 instanceof SEvent)) return 0;

        SEvent e1event = (SEvent)e1;
        SEvent e2event = (SEvent)e2;

        int returnValue = _compare(e1event, e2event);

        // Direction is applied here once for every column, e.g. a raw result of 1 becomes -1 under
        // SWT.DOWN so the larger value comes first.
        if (dir == SWT.DOWN) returnValue *= -1;

        return returnValue;
    }

    private int _compare(SEvent e1event, SEvent e2event)
    {
        int returnValue = 0;

        if (columnNumber < 0) return _oldCompare(e1event, e2event); // temporal this code for correct work of compare in ActiveEventViewer

        switch (columnNumber)
        {
            case 0: // severity (Status)
                int s1 = e1event.getSeverityInt();
                int s2 = e2event.getSeverityInt();
                // Negative severities are shifted up by 6 before comparing, e.g. -1 becomes 5 and
                // sorts above 4.
                if (s1 < 0) s1 += 6;
                if (s2 < 0) s2 += 6;

                returnValue = s1 - s2;
                // Equal severities fall back to event time; otherwise the difference is reduced to
                // -1 or 1.
                if (returnValue == 0)
                {
                    // Time differences are reduced to a sign rather than cast to int, since a cast
                    // would lose the sign for gaps beyond the int range.
                    long diffL = e1event.getTime() - e2event.getTime();
                    if (diffL > 0) returnValue = 1;
                    else if (diffL < 0) returnValue = -1;
                    else returnValue = 0;
                }
                else returnValue = (returnValue < 0) ? -1 : 1;
                break;

            case 1: // Duplicates
                returnValue = e1event.getDuplicates() - e2event.getDuplicates();
                break;

            case 2: // Time
                long diff = e1event.getTime() - e2event.getTime();
                if (diff > 0) returnValue = 1;
                else if (diff < 0) returnValue = -1;
                else returnValue = 0;
                break;

            case 10: // !AV
                returnValue = e1event.getTypeA() - e2event.getTypeA();
                break;

            case 11: // ^KPI
                returnValue = e1event.getTypeK() - e2event.getTypeK();
                break;

            case 14:
            // Column 14 and the all-times sentinel share this branch: server time first, then
            // event time when the server times are equal.
            case SORT_ALL_TIMES_INT: // SrvTime
                long diffS = e1event.getSTime() - e2event.getSTime();
                if (diffS > 0L) returnValue = 1;
                else if (diffS < 0L) returnValue = -1;
                else
                {
                    diffS = e1event.getTime() - e2event.getTime();
                    if (diffS > 0L) returnValue = 1;
                    else if (diffS < 0L) returnValue = -1;
                    else returnValue = 0;
                }
                break;

            default:
                String e1Str = EventStorageUtils.getLabel(e1event, columnNumber);
                String e2Str = EventStorageUtils.getLabel(e2event, columnNumber);
                // Labels compare lexicographically, so "10" sorts before "9".
                returnValue = e1Str.compareTo(e2Str);
                if (returnValue == 0)
                {
                    long diffL = e1event.getTime() - e2event.getTime();
                    if (diffL > 0) returnValue = 1;
                    else if (diffL < 0) returnValue = -1;
                    else returnValue = 0;

                    // The tie-break is negated here and again in compare under SWT.DOWN, so rows
                    // with equal labels stay in ascending time order in both directions.
                    if (dir == SWT.DOWN) returnValue *= -1;
                }
                break;
        }
        return returnValue;
    }

    private int _oldCompare(SEvent e1event, SEvent e2event)
    {
        int returnValue = 0;

        long normal = 1;
        // The time suffix is built as normal minus time: under SWT.DOWN that is Long.MAX_VALUE
        // minus the time, otherwise 1 minus the time.
        if (dir == SWT.DOWN) normal = Long.MAX_VALUE;

        if (column.equals("Application"))
        {
            // Field text and time suffix are joined into one string and compared
            // lexicographically; StringBuilder appends a null field as "null".
            String e1Str = new StringBuilder().append(e1event.getApplication()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getApplication()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Group"))
        {
            String e1Str = new StringBuilder().append(e1event.getGroup()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getGroup()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Host"))
        {
            String e1Str = new StringBuilder().append(e1event.getNode()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getNode()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Object"))
        {
            String e1Str = new StringBuilder().append(e1event.getObject()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getObject()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Severity"))
        {
            int s1 = e1event.getSeverityInt();
            int s2 = e2event.getSeverityInt();
            if (s1 < 0) s1 += 6;
            if (s2 < 0) s2 += 6;
            // Unlike the other text columns, severity appends the raw time without the normal
            // offset.
            String e1Str = new StringBuilder().append(s1).append(e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(s2).append(e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Time"))
        {
            long diff = e1event.getTime() - e2event.getTime();
            if (diff > 0) returnValue = 1;
            else if (diff < 0) returnValue = -1;
            else returnValue = 0;
        }
        else if (column.equals("SrvTime"))
        {
            long diff = e1event.getSTime() - e2event.getSTime();
            if (diff > 0) returnValue = 1;
            else if (diff < 0) returnValue = -1;
            else
            {
                diff = e1event.getTime() - e2event.getTime();
                if (diff > 0) returnValue = 1;
                else if (diff < 0) returnValue = -1;
                else returnValue = 0;
            }
        }
        else if (column.equals("Text"))
        {
            String e1Str = new StringBuilder().append(e1event.getText()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getText()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Duplicates"))
        {
            returnValue = e1event.getDuplicates() - e2event.getDuplicates();
        }
        else if (column.equals("!AV"))
        {
            returnValue = e1event.getTypeA() - e2event.getTypeA();
        }
        else if (column.equals("^KPI"))
        {
            returnValue = e1event.getTypeK() - e2event.getTypeK();
        }
        else if (column.equals("Agent"))
        {
            String e1Str = new StringBuilder().append(e1event.getAgentNode()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getAgentNode()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("Source"))
        {
            String e1Str = new StringBuilder().append(e1event.getSource()).append(normal - e1event.getTime()).toString();
            String e2Str = new StringBuilder().append(e2event.getSource()).append(normal - e2event.getTime()).toString();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals("ID"))
        {
            // IDs are compared directly, with no time suffix.
            String e1Str = e1event.getID();
            String e2Str = e2event.getID();
            returnValue = e1Str.compareTo(e2Str);
        }
        else if (column.equals(SORT_ALL_TIMES))
        {
            long diff = e1event.getSTime() - e2event.getSTime();
            if (diff > 0L) returnValue = 1;
            else if (diff < 0L) returnValue = -1;
            else
            {
                long diff2 = e1event.getTime() - e2event.getTime();
                if (diff2 > 0L) returnValue = 1;
                else if (diff2 < 0L) returnValue = -1;
                else returnValue = 0;
            }
        }
        return returnValue;
    }

    public void sort(Viewer viewer, Object[] elements)
    {
        // Arrays.sort on objects is a stable merge sort, so elements this comparator calls equal
        // keep their input order.
        Arrays.sort(elements, this);
    }

    public boolean equals(Object a, Object b)
    {
        if (a instanceof SEvent && b instanceof SEvent)
        {
            // Two events count as the same viewer element when their IDs are equal, whatever their
            // other fields hold.
            return (a == null ? b == null : ((SEvent)a).getID().equals(((SEvent)b).getID()));
        }
        return (a == null ? b == null : a.equals(b));
    }

    public int hashCode(Object element)
    {
        // Hashes by ID to stay consistent with the element equals above.
        if (element instanceof SEvent) return ((SEvent)element).getID().hashCode();
        return element.hashCode();
    }

}

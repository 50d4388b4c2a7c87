/*
 * Orders events by getSTime and, when those are equal, by getTime; the constructor flag chooses
 * the direction.
 */
package com.britevio.server.perf;

import com.britevio.shared.IEvent;

import java.io.Serializable;
import java.util.Comparator;

public class IEventComparator implements Comparator<IEvent>, Serializable {
    private boolean m_desc = false;

    public IEventComparator(boolean desc) {
        m_desc = desc;
    }

    @Override
    public int compare(IEvent o1, IEvent o2) {
        int res = 0;
        if (o1.getSTime() < o2.getSTime()) {
            res = 1;
        } else if (o1.getSTime() > o2.getSTime()) {
            res = -1;
        } else {
            Long i1 = o1.getTime();
            Long i2 = o2.getTime();
            res = i1.compareTo(i2);
        }
        // With desc true, a larger STime comes first but ties put the smaller getTime first. With
        // desc false both orders are reversed, so STime 5 comes before STime 9.
        if (!m_desc) {
            res = res * -1;
        }
        return res;
    }
}

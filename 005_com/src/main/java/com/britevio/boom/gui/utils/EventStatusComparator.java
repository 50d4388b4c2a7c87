/*
 * Sorts event statuses by m_severity from highest to lowest; equal severities fall back to
 * EventStatus's own ordering reversed, so the higher-ordered status comes first.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.EventStatus;

import java.io.Serializable;
import java.util.Comparator;

public class EventStatusComparator implements Comparator<EventStatus>, Serializable {
	private static final long serialVersionUID = -8028502589322068855L;

	public int compare(EventStatus o1, EventStatus o2) {
		if (o1.m_severity < o2.m_severity) {
			return 1;
		}
		else if (o1.m_severity > o2.m_severity) {
			return -1;
		}
		
		return (o2.compareTo(o1));
	}

}

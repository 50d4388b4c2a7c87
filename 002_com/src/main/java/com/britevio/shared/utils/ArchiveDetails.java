package com.britevio.shared.utils;

import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of archived events: the events, the number of archived records older than the page and
 * the oldest start time among them (0 when none).
 */
public class ArchiveDetails {

	public List<SEventFwd> m_events = new ArrayList<SEventFwd>();
	public int m_restRecords = 0;
	public long m_minStime = 0;
}

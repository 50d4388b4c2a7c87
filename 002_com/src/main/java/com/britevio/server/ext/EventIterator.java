/*
 * Wraps an event iterator and, when the user has indication filtering or node-group filtering,
 * skips events the user may not see. hasNext does the scanning: it advances the underlying
 * iterator to the next accepted event, caches it and bumps m_curr, while next returns the cached
 * event and bumps m_prev. When neither filter applies, both calls pass straight through. In
 * filtered mode next never advances by itself, so callers must call hasNext before each next.
 */
package com.britevio.server.ext;

import com.britevio.server.UserManager;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;

import java.util.Collection;
import java.util.Iterator;

/*
 * wrapper around events list's iterator doing filtering
 */

public class EventIterator implements Iterator<SEventFwd> {
	Iterator<SEventFwd> m_it = null;
	ForwardManager m_fm = null;
	SEventFwd m_ev = null;
	int m_prev = 0;
	int m_curr = 0;
	String m_user = null;
	/**
	 * Kept as "[]" when the user has no role, so role matching still compares against a string.
	 */
	String m_userRoleNameInBrackets = "[]";
	boolean m_useForwardManagerFiltering = false;
	boolean m_usePowerGroupFiltering = false;
	Collection<String> m_agentIDs = null;

	public EventIterator(Iterator<SEventFwd> it, ForwardManager fm, String user) {
		m_it = it;
		m_fm = fm;
		m_user = user;
		UserRole ur = UserManager.getInstance().getRoleForUser(m_user);
		if (ur != null)
			m_userRoleNameInBrackets = ur.getNameInBrackets();
		// Both filter flags are fixed here, so later policy changes do not affect an iterator
		// already built.
		m_useForwardManagerFiltering = fm.isUserIndicationsFiltered(m_user);
		m_usePowerGroupFiltering = UserManager.getInstance().isUserNodeGroupFiltered(user);
		if (m_usePowerGroupFiltering)
			m_agentIDs = UserManager.getInstance().getVisibleAgentsIDs(user);
	}

	@Override
	public boolean hasNext() {
		if (!m_useForwardManagerFiltering && !m_usePowerGroupFiltering) {
			return m_it.hasNext();
		} else {
			// look through
			boolean hasNext = false;
			// Stops a second hasNext from skipping the cached event: after one find m_curr is 1
			// and m_prev 0, so this returns true, and once next sets m_prev to 1 the scan resumes.
			if (m_ev != null && m_prev == m_curr - 1)
				return true;
			while (m_it.hasNext()) {
				final SEventFwd ie = m_it.next();

				// match by agents
				boolean isMatched = m_fm.isMatchedByFilteredAgents(ie, m_agentIDs);
				if (!isMatched)
					continue;

				// With only node-group filtering, passing the agent check is enough.
				if (!m_useForwardManagerFiltering) {
					hasNext = true;
					foundNext(ie);
					break;
				}

				// check if this user should see this indication
				Collection<String> userList = null;
				userList = m_fm.checkAll(ie,false, false);
				// A null list rejects the event, and a list naming either the user's bracketed
				// role or the user name accepts it.
				boolean filteredByServerPolicy = (userList != null) && (userList.contains(m_userRoleNameInBrackets)
						|| userList.contains(m_user));
				if (filteredByServerPolicy) {
					hasNext = true;
					foundNext(ie);
					break;
				}
			}
			return hasNext;
		}
	}

	private void foundNext(final SEventFwd ie) {
		m_ev = ie;
		m_curr++;
	}

	@Override
	public SEventFwd next() {
		if (!m_useForwardManagerFiltering && !m_usePowerGroupFiltering) {
			return m_it.next();
		} else {
			// The counter marks the cached event as consumed.
			m_prev++;
			return m_ev;
		}
	}

	@Override
	public void remove() {
		// Removes what the underlying iterator last returned, which in filtered mode is the cached
		// event.
		m_it.remove();
	}
}

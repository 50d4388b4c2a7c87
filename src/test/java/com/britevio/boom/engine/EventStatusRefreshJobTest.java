package com.britevio.boom.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The event status refresh job of the console: runs without a display.
 */
class EventStatusRefreshJobTest {

	/** A finished job no longer listens for event updates. */
	@Test
	void finishedJobIsUnregistered() throws Exception {
		Field f = Repository.class.getDeclaredField("m_esSubmit");
		f.setAccessible(true);
		Object old = f.get(null);
		EventStorage es = EventStorage.getInstance();
		f.set(null, es);
		try {
			EventStatusRefreshJob job = new EventStatusRefreshJob(Collections.<AgentCard>emptyList());
			job.run();
			assertFalse(es.m_updateSEventListeners.contains(job));
		} finally {
			f.set(null, old);
		}
	}

	/** Every event closed while the job runs is kept for the -1 pass. */
	@Test
	void closedEventsAreAllCached() {
		EventStatusRefreshJob job = new EventStatusRefreshJob(Collections.<AgentCard>emptyList());
		job.update(Set.<SEvent>of(closed("a"), closed("b")));
		assertEquals(2, job.m_closedEventsCache.size());
	}

	private static SEvent closed(String id) {
		SEventFwd se = new SEventFwd();
		se.setID(id);
		se.setState(SEvent.STATE_OPERATOR_CLOSED_CH);
		return se;
	}
}

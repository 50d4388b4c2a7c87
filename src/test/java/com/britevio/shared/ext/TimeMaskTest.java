/*
 * Checks that a mask allowing only January moves a start in mid-November to midnight on the first
 * of January of the next year.
 */
package com.britevio.shared.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Schedule masks: the next time a mask allows. */
class TimeMaskTest {

	@Test
	void onlyJanuaryFromNovemberGivesTheFirstOfJanuary() throws Exception {
		Calendar from = Calendar.getInstance();
		// clear() zeroes the milliseconds and the other fields, so the expected time is exact.
		from.clear();
		from.set(2026, Calendar.NOVEMBER, 15, 10, 30, 0);
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(2027, Calendar.JANUARY, 1);
		assertEquals(first.getTime(), new Date(new TimeMask("*/1/* *(*) *:*:*", from.getTimeInMillis()).getNextTime()));
	}
}

/*
 * Checks that a bracketed group holding only a wildcard does not take the value of the "host"
 * variable that follows it.
 */
package com.britevio.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Message filter patterns and the variables they capture. */
class PatternBTest {

	@Test
	void groupWithoutVariablesLeavesLaterVariablesTheirValues() {
		// The group matches "5 items", so "host" must still capture the last word, srv1.
		PatternMatchResult r = PatternB.getPattern("<[<*> items]> for <*.host>").matchesR("5 items for srv1");
		assertEquals("srv1", r.getVariableMap().get("host"));
	}
}

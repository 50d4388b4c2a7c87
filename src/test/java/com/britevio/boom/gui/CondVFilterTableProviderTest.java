/*
 * Checks that variable filter rows survive being stored in the policy string and read back, and
 * that an update replaces a row by its position.
 */
package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.boom.gui.views.CondVFilterTableProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class CondVFilterTableProviderTest {

	@Test
	void variableWithoutPatternSurvivesSaveAndReload() {
		CondVFilterTableProvider saved = new CondVFilterTableProvider(null, null);
		saved.addElement("$1=");
		String stored = saved.getVFilterAsInPolicy();

		// The string saved from a single row with an empty value must rebuild exactly that row.
		CondVFilterTableProvider loaded = new CondVFilterTableProvider(null, stored);
		assertEquals(List.of("$1="), loaded.getVFilter());
	}

	@Test
	void updatingADuplicateRowReplacesThatRow() {
		CondVFilterTableProvider provider = new CondVFilterTableProvider(null, "$1\u2663$2\u2663$1 a\u2663b\u2663a");
		// Row 2 holds the same text as row 0, yet the expected list keeps row 0 and changes the
		// third one, so the update goes by index rather than by first match.
		provider.updateElement(2, "$1=a", "$3=c");
		assertEquals(List.of("$1=a", "$2=b", "$3=c"), provider.getVFilter());
	}
}

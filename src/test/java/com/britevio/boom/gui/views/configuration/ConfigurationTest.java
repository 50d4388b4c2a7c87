package com.britevio.boom.gui.views.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	/** Saving twice writes the trailing and the deleted host's comments once each time. */
	@Test
	void commentsAreWrittenOnceOnEverySave() {
		ResultHostManager m = new ResultHostManager(lines("# about h1", "h1 a", "h2 b", "# tail"));
		m.removeHost("h1");
		m.getHosts();
		assertEquals(lines("# tail", "# about h1", "", "h2 b"), m.getHosts());
	}

	/** A renamed host keeps its header comments once, under the new name. */
	@Test
	void renamedHostTakesItsHeaderAlong() {
		ResultHostManager m = new ResultHostManager(lines("# about h1", "h1 a"));
		m.updateHost("h1", "h9", lines("a"));
		assertEquals(lines("# about h1", "h9 a"), m.getHosts());
	}

	/** A host added at runtime, renamed and then deleted leaves no comments behind. */
	@Test
	void renamedHostWithoutHeaderCanBeDeleted() {
		ResultHostManager m = new ResultHostManager(lines("h1 a"));
		m.addHost("h5", lines("b"));
		m.updateHost("h5", "h6", lines("b"));
		m.removeHost("h6");
		assertEquals(lines("h1 a"), m.getHosts());
	}

	private static List<String> lines(String... l) {
		return new ArrayList<String>(Arrays.asList(l));
	}
}

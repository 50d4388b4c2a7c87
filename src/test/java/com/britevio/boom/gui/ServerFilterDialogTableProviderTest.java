package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.boom.gui.dialogs.ServerFilterDialogTableProvider;
import com.britevio.shared.Severity;

import org.junit.jupiter.api.Test;

class ServerFilterDialogTableProviderTest {

	private static String sev(int n) {
		return Severity.getSeverity(n);
	}

	@Test
	void severityStringSkipsUnparsedItemsWithoutStraySeparators() {
		ServerFilterDialogTableProvider p = new ServerFilterDialogTableProvider(null, null);
		// a last item that does not parse leaves no trailing separator
		assertEquals(sev(1) + ", " + sev(2), p.getSeverityString("1,2, 3", false));
		// line breaks follow every third shown name, not every third raw item
		assertEquals(sev(1) + ", " + sev(2) + ", " + sev(3) + ",<br>" + sev(4),
				p.getSeverityString("1,x,2,3,4", true));
	}
}

package com.britevio.boom.gui.views.outages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.shared.ext.AgentOutagePolicy;

import org.junit.jupiter.api.Test;

class OutagesTest {

	/** An ad hoc maintenance the status map has no entry for shows empty status cells. */
	@Test
	void policyWithoutStatusShowsEmptyStatusCells() {
		AgentAdHocMaintenanceTableProvider provider = new AgentAdHocMaintenanceTableProvider(null);
		AgentOutagePolicy policy = new AgentOutagePolicy();
		policy.setID("p1");
		for (int col = AgentAdHocMaintenanceTableProvider.COL_ENABLED_INT; col <= AgentAdHocMaintenanceTableProvider.COL_ACTIVE_INT; col++) {
			assertEquals("", provider.getText(col, policy));
		}
	}
}

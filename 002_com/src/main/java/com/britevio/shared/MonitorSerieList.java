/*
 * Wraps a replaceable list of MonitorSerie objects; the getter returns the live list, not a copy.
 */
package com.britevio.shared;

import java.util.ArrayList;
import java.util.List;

public class MonitorSerieList {
	private List<MonitorSerie> series = new ArrayList<>();

	public List<MonitorSerie> getSeries() {
		return series;
	}

	public void setSeries(List<MonitorSerie> series) {
		this.series = series;
	}
}

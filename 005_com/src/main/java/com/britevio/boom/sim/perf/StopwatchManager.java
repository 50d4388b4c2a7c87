/*
 * Keeps a process-wide registry of stopwatches keyed by name. getStopwatch creates one on the
 * first request and returns the same instance after that, printResults lists totals and start
 * counts sorted by name, and resetStopwatches begins a fresh map.
 */
package com.britevio.boom.sim.perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopwatchManager {
	private static Map<String, Stopwatch> map = new HashMap<String, Stopwatch>();

	public static Stopwatch getStopwatch(String name) {
		Stopwatch watch = map.get(name);
		if (watch == null) {
			watch = new Stopwatch(name);
			map.put(name, watch);
		}
		return watch;
	}

	public static void printResults() {
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
		for (String name : keys) {
			System.out.println("Total duration of: " + name + ": "
					+ map.get(name).getDuration() + "ms. Count: " +
                    map.get(name).getMeasurementsCount());
		}
		System.out.println("---------------------");
    }

    public static void resetStopwatches() {
        // Stopwatches handed out earlier keep working, but printResults no longer lists them and
        // getStopwatch no longer returns them.
        map = new HashMap<String, Stopwatch>();
    }
}

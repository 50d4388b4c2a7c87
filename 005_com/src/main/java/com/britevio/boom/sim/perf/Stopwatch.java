/*
 * Adds up the elapsed System.nanoTime across repeated start/stop pairs for a named block, counting
 * each start. It reports the total in whole milliseconds, optionally in console messages stamped
 * with wall-clock time.
 */
package com.britevio.boom.sim.perf;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Stopwatch {
	/**
	 * Used only for the wall-clock stamp in the start and finish messages; durations come from
	 * nanoTime.
	 */
	private DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");

	private String blockName;
	private long duration = 0;
	private long start;
    private int measurementsCount = 0;

    /**
     * Package-private, so instances are created inside this package, as
     * StopwatchManager.getStopwatch does.
     */
    Stopwatch(String blockName) {
		this.blockName = blockName;
	}

    public void start() {
        measurementsCount++;
        start = System.nanoTime();
    }

    public void startAndPrintMessage() {
        start();
        System.out.println(formatter.format(new Date()) + " " + blockName + " started");
    }

    public void stopAndPrintMessage() {
        stop();
        System.out.println(formatter.format(new Date()) + " " + blockName + " finished. It took " + getDuration() + "ms");
    }

	
	public void printDuration() {
		System.out.println(blockName + " took " + getDuration() + "ms");
	}

	public void stop() {
		long end = System.nanoTime();
		// Adds the span since the most recent start, so stop must follow start; a second stop
		// without a new start adds that span again.
		duration += end - start;
	}

	public void stopAndPrintDuration() {
		stop();
		printDuration();
	}

	public String getBlockName() {
		return blockName;
	}

	public long getDuration() {
		// Converts nanoseconds to whole milliseconds by truncating division: 2,500,000 ns gives 2.
		return duration / 1000000;
	}

    public int getMeasurementsCount() {
        return measurementsCount;
    }
}

/*
 * Immutable record of a finished alert: a uuid, a long time and a double value, all fixed by the
 * constructor.
 */
package com.dalsano.netty.service.events;

public class FinishedAlertAgt {

	private final String uuid;
	private final long time;
	private final double value;
	
	public FinishedAlertAgt(String uuid, long time, double value) {
		this.uuid = uuid;
		this.time = time;
		this.value = value;
	}

	public String getUuid() {
		return uuid;
	}

	public long getTime() {
		return time;
	}

	public double getValue() {
		return value;
	}
	
}

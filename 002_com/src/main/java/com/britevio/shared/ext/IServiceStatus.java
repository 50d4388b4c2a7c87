package com.britevio.shared.ext;

/**
 * An object with a status in three categories (availability, KPI, other) worked out from the
 * events it holds.
 */
public interface IServiceStatus {

	EventsAndStatus getEvents();

	int getStatusAV();

	int getStatusKPI();

	int getStatusOther();

	void invalidateStatus();
}

/*
 * Looks up an SEventFwd for a given event name.
 */
package com.britevio.ctrl.sc;

import com.britevio.shared.SEventFwd;

public interface IGetEvent {
	SEventFwd getEvent(String eventName);
}

package com.britevio.boom.gui.utils.calendar;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * A listener on date change.
 */
public interface SWTCalendarListener extends SWTEventListener{
    
    /**
     * Occurs when the date on the calendar is selected.
     */
    public void dateChanged(SWTCalendarEvent event);
}

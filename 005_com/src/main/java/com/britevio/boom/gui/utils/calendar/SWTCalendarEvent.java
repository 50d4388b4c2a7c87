package com.britevio.boom.gui.utils.calendar;

import java.util.Calendar;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

/**
 * The class TypedEvent is the root class for SWT event objects.
 * It provides basic functionality that any event must have.
 * As a subclass of java.util.EventObject, it also has the data
 * from the root java event object.
 * For information on how to write listener callbacks which
 * interact with SWT events,  see TypedListener.
 * 
 */
public class SWTCalendarEvent extends TypedEvent {
    
    public SWTCalendarEvent(Event event){
        super(event);
    }
    
    public Calendar getCalendar() {
        // The calendar travels in the event's data field. This returns null if data is unset and
        // throws if it holds another type.
        return (Calendar)data;
    }
}

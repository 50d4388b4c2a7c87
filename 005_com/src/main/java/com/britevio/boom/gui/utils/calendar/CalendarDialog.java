package com.britevio.boom.gui.utils.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing a month calendar to pick a day. The listeners get the picked day on every
 * change and once more when the dialog closes: the shown day on OK (or a double click), the day
 * it opened with on Cancel, so they always hold a date afterwards.
 */
public class CalendarDialog extends Dialog {

    private List<SWTCalendarListener> m_listeners = new ArrayList<SWTCalendarListener>();
    private Calendar m_calendar = Calendar.getInstance();
    private Calendar m_initial = null;
    private DateTime m_dateTime = null;

    public CalendarDialog(Shell parent) {
        super(parent);
    }

    /**
     * The day shown when the dialog opens; today if not set.
     */
    public void setDate(Date date) {
        m_calendar.setTime(date);
    }

    public void addDateChangedListener(SWTCalendarListener listener) {
        m_listeners.add(listener);
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select Date");
    }

    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        m_initial = (Calendar) m_calendar.clone();
        m_dateTime = new DateTime(comp, SWT.CALENDAR | SWT.BORDER);
        m_dateTime.setDate(m_calendar.get(Calendar.YEAR), m_calendar.get(Calendar.MONTH), m_calendar.get(Calendar.DAY_OF_MONTH));
        m_dateTime.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                readDate();
                fireDateChanged(m_calendar);
            }
        });
        m_dateTime.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                okPressed();
            }
        });
        return comp;
    }

    private void readDate() {
        m_calendar.set(m_dateTime.getYear(), m_dateTime.getMonth(), m_dateTime.getDay());
    }

    protected void okPressed() {
        readDate();
        fireDateChanged(m_calendar);
        super.okPressed();
    }

    protected void cancelPressed() {
        fireDateChanged(m_initial);
        super.cancelPressed();
    }

    protected void handleShellCloseEvent() {
        fireDateChanged(m_initial);
        super.handleShellCloseEvent();
    }

    private void fireDateChanged(Calendar calendar) {
        Event e = new Event();
        e.widget = m_dateTime;
        e.data = calendar.clone();
        SWTCalendarEvent event = new SWTCalendarEvent(e);
        for (SWTCalendarListener l : m_listeners)
            l.dateChanged(event);
    }
}

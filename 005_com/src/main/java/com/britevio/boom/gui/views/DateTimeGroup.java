package com.britevio.boom.gui.views;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Date and time fields (to the minute) of one point in time, optionally after a label. A change
 * in either field sends a Modify event with this group as source.
 */
public class DateTimeGroup extends Composite {

	private DateTime m_date;
	private DateTime m_time;

	/**
	 * @param parent the parent
	 * @param label the text in front of the fields; null for none
	 */
	public DateTimeGroup(Composite parent, String label) {
		super(parent, SWT.NONE);
		GridLayout gl = new GridLayout(label == null ? 2 : 3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (label != null)
			new Label(this, SWT.NONE).setText(label);
		m_date = new DateTime(this, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		m_time = new DateTime(this, SWT.TIME | SWT.SHORT | SWT.BORDER);
		Listener changed = new Listener() {
			public void handleEvent(Event event) {
				notifyListeners(SWT.Modify, new Event());
			}
		};
		m_date.addListener(SWT.Selection, changed);
		m_time.addListener(SWT.Selection, changed);
	}

	/**
	 * Shows the time (ms since 1970); a negative time shows now.
	 */
	public void setTime(long time) {
		Calendar cal = Calendar.getInstance();
		if (time >= 0)
			cal.setTimeInMillis(time);
		m_date.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		m_time.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
	}

	/**
	 * The time shown, in ms since 1970 (seconds zero).
	 */
	public long getTime() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(m_date.getYear(), m_date.getMonth(), m_date.getDay(), m_time.getHours(), m_time.getMinutes(), 0);
		return cal.getTimeInMillis();
	}

	public void addModifyListener(ModifyListener listener) {
		addTypedListener(listener, SWT.Modify);
	}
}

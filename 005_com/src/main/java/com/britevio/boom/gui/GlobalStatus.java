package com.britevio.boom.gui;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.settings.GenAttribute;
import com.britevio.boom.gui.settings.GenAttributeProps;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * This implementation shows the global status on the bottom 
 * status bar. 
 */
public class GlobalStatus extends WorkbenchWindowControlContribution {
	/**
	 * Identifier 
	 */
	public static final String ID = "com.britevio.boom.gui.globalstatus";
	/**
	 * Class instance
	 */
	public static GlobalStatus m_instance = null;
	/**
	 * The label showing the UI time
	 */
	private static Label label;
	/**
	 * The label showing the status message
	 */
	private static Label m_status = null;
	/**
	 * Displays a color bubble indication the status of the connection.
	 */
	private static Label m_statusConnection = null;
	/**
	 * Current error state of the status bar. Used to restore the color when the control is recreated
	 */
	private static AtomicBoolean m_errorState = new AtomicBoolean(false);
	/**
	 * Current text of the status bar
	 */
	private static String m_text = null;
	/**
	 * Composite holding the content 
	 */
	private Composite m_composite;
	/**
	 * Timer to update the time
	 */
	private static Timer timer = new Timer("clock2", true);
	/**
	 * Task to update the time
	 */
	private TimerTask task = null;
	
	/**
	 * isDynamic returns true, so this can run more than once. The static labels are rebound to the
	 * newest control, and the last status text and error color are restored from the static
	 * fields.
	 */
	protected Control createControl(Composite parent) {
		String text = new String("...                       ");
		if(m_text != null)
			text = m_text;
			
		//	create a new composite.
		m_instance = this;
		m_composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(5,false);
		m_composite.setLayout(layout);
		
		GUIDisplayElements m_gui = new GUIDisplayElements(); 
		label = m_gui.addTextField(m_composite, null, "", 1, 1, SWT.NONE , 1, null);
		setUITime(label);
		
		//create a timer
		if(task!=null)
			task.cancel();
		// The timer is static and shared. Purging drops the cancelled task of the previous control
		// from its queue.
		timer.purge();
		task = new TimerTask() {
			@Override
			public void run() {
				//update time.  
				UIJob uiJob = new UIJob("clcki2refr") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// Layout is refreshed only when the label switches between empty and
						// non-empty.
						if(setUITime(label))
							GlobalStatus.this.getParent().update(true);
						return null;
					}
				};
				UIJobManager.getInstance().schedule(uiJob);
			}
		};
		// first run at the start of the next minute
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		timer.schedule(task, cal.getTime(),10000);
		final TimerTask scheduledTask = task;
		m_composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				scheduledTask.cancel();
			}
		});
		
		m_status = new Label(m_composite, SWT.LEFT);
		m_status.setText(text);
		if(m_errorState.get()) {
			m_status.setForeground(BMUI.color_critical);
		} else {
			m_status.setForeground(BMUI.color_black);
		}
		
		m_statusConnection = new Label(m_composite, SWT.LEFT);
		m_statusConnection.setText("\u25cf");
		//initially connection is not active
		setConnectionActive(false);
		
		return m_composite;
	}

	protected boolean setUITime(Label st) {
		boolean isUpdateLayout = false;
		try{
			GenAttribute ga = UISettings.getInstance().getGenAttributes().get(GenAttributeProps.GEN_SHOW_UI_TIME);		
			// The time is hidden only when the setting exists and is not "true". A missing setting
			// shows the time.
			if (ga!=null && !"true".equalsIgnoreCase(ga.getValue())) {
				isUpdateLayout = (st.getText()==null||st.getText().length()>0);
				st.setText("");
			}else {
					// Displayed time is local time plus m_serverDiffMilliseconds. The pattern adds
					// the server time zone name and the local numeric offset.
					SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm '" +Repository.getInstance().m_serverTimeZone+"'(Z)");
					Calendar uiTime = Calendar.getInstance();
					uiTime.add(Calendar.MILLISECOND, Repository.getInstance().m_serverDiffMilliseconds);
					String time = simpleDateFormat2.format(uiTime.getTime());
			
					isUpdateLayout = (st.getText()==null||st.getText().length()==0);
					StringBuilder sb = new StringBuilder(time);
					st.setText(sb.toString());
				}
			// Errors are swallowed here. This also covers m_instance or widgets being unusable
			// during shutdown.
			m_instance.m_composite.layout(true);
		}catch(Throwable e){
			//ignore - might occure while shutdown
		}
		return isUpdateLayout;
	}

	protected int computeWidth(Control control) {
		// Only this contribution's own composite reports a width. Any other control gets 0.
		if ( m_instance.m_composite == control)
			return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		return 0;
	}

	public void setConnectionActive(boolean isActive) {
		if(isActive)
			m_statusConnection.setForeground(BMUI.color_green);
		else
			m_statusConnection.setForeground(BMUI.color_lightGrey);
	}

	public void setStatus(String message, boolean isError) {
		try{
			m_text = message;
			m_status.setText(message);
			m_statusConnection.setBackground(BMUI.color_light_green);
			// compareAndSet succeeds only when the error state actually changes, so the foreground
			// color is rewritten only on a transition.
			if(m_errorState.compareAndSet(!isError, isError)) {
				if(m_errorState.get()) {
					m_status.setForeground(BMUI.color_critical);
				}else {
					m_status.setForeground(BMUI.color_black);
				}
			}
			this.getParent().update(true);
		}catch(Throwable e){
			//ignore - might occure while shutdown
		}
	}
	
	/**
	 * Overrides WorkbenchWindowControlContribution.isDynamic
	 */
	public boolean isDynamic() {
		return true;
	}	
}

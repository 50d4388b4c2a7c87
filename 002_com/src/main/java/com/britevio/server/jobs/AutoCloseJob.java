/*
 * Closes active indications whose start time is at least MAXHOURS old, through the events router,
 * and forwards the acknowledged IDs to slave servers in scenario 1 or 2. getAutoCloseJob builds
 * one shared instance with a generated config whose initial hours come from the server's
 * close-days property. onInit and setJobConfig both turn MAXDAYS into MAXHOURS or fill in a
 * missing value. Both then call setActive, which ties activation to m_maxHours being at least 1.
 * After reading the hours, both reset the close-days property to -1.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.IEvent;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AutoCloseJob extends ServerJob
{
	public static final String JOB_NAME = "Auto Close indications";
	public static final String UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER = "Unparsable. Max hours attribute must be integer";
	public static final String MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED = "\"Max hours\" value less than 1 hour! Task deactivated";
	public static final String MAXDAYS = "MAXDAYS";
	public static final String MAXHOURS = "MAXHOURS";
	/**
	 * 720 hours is also the fallback setJobConfig uses when no MAXHOURS attribute exists.
	 */
	protected static final int m_maxHoursDefault = 30 * 24; // 30d
	protected int m_maxHours = m_maxHoursDefault;
	protected String m_lastResult = "-";
	/**
	 * This is the single shared instance, created lazily; it stays null if construction fails, so
	 * a later call tries again.
	 */
	protected static ServerJob m_this = null;

	public synchronized static ServerJob getAutoCloseJob()
	{
		if (m_this == null) {
			JobConfig jc = new JobConfig();
			jc.setJobName(JOB_NAME);
			jc.setJobDescription("Automatically Closes active indications older than specified amount of \"Max hours\"\n"
					+"Value of \"Max hours\" must be bigger 0.\n"
					+"To deactivate this task set \"Max hours\" value to 0 or -1");
			jc.setSchedulingInterval("d0:23:50:00");
			jc.setClassName(AutoCloseJob.class.getCanonicalName());

			// initialize MAXHOURS - settings
			int maxHours = m_maxHoursDefault;
			final int days = ServerProperties.getCloseDays();
			// A close-days value above -1 replaces the default, e.g. 7 days give 168 hours; 0
			// gives 0 hours and an inactive job.
			if (days > -1) {
				maxHours = days * 24;
			}
			jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+maxHours, "Max hours"));
			// The job starts active only with positive hours, the same rule setActive enforces
			// later.
			jc.setActive(maxHours > 0);
			// disable editing of some inherited attributes
			jc.getJobGroup().getAttribute("jobname").setEditable(false);
			jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
			jc.getJobGroup().getAttribute("class").setEditable(false);
			jc.getJobGroup().getAttribute("active").setEditable(false);
			// The Store XML flag is fixed at true and can be neither edited nor toggled.
			CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
			ac.setEditable(false);
			ac.setEnabled(false);
			jc.getJobGroup().addAttribute(ac);
			try {
				// Construction errors are logged rather than thrown, so callers must handle a null
				// return.
				m_this = new AutoCloseJob(jc);
			} catch (Throwable e) {
				RTLogger.print(2, "AutoCloseJob initialization failed", e);
			}

			// Resets the close-days property to -1 once the job is built, so the check above treats
			// it as unset on any later build.
			if (m_this != null) updateBoomProps();
		}
		return m_this;
	}

	/**
	 * Constructor.
	 *
	 * @param config
	 * @throws Exception
	 */
	public AutoCloseJob(JobConfig config) throws Exception
	{
		super(config);
	}

	/**
	 * Resets the last run result and reads the max hours setting.
	 *
	 * @return boolean
	 */
	public boolean onInit() throws Exception
	{
		// reset last run result
		m_lastResult = "-";

		// This runs on every init and may replace the just-reset m_lastResult with a parse or
		// deactivation message.
		convertToMaxHoursIfNeccessary();

		return true;
	}

	private void convertToMaxHoursIfNeccessary()
	{
		boolean xmlChanged = false;
		JobConfig jc = super.getJobConfig();
		TextAttribute attr = (TextAttribute)jc.getJobGroup().getAttribute(MAXDAYS);
		if (attr != null) {
			try {
				// A MAXDAYS value is migrated, e.g. 2 days become 48 hours; a value that does not
				// parse is ignored silently, and the current m_maxHours is written as MAXHOURS.
				m_maxHours = Integer.parseInt("" + attr.getValue()) * 24;
			} catch (NumberFormatException e) {}
			jc.getJobGroup().removeAttribute(MAXDAYS);
			jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
			xmlChanged = true;
		} else {
				TextAttribute attr2 = (TextAttribute)jc.getJobGroup().getAttribute(MAXHOURS);
				if (attr2 != null) {
					try {
						m_maxHours = Integer.parseInt("" + jc.getJobGroup().getAttribute(MAXHOURS).getValue());
					} catch (NumberFormatException e) {
						RTLogger.print(2, UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER, e);
						m_lastResult = UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER;
						if (jc.getJobGroup().getAttribute(MAXHOURS)  == null) {
							m_maxHours = m_maxHoursDefault;
							jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
							xmlChanged = true;
						}
					}
				} else {
					jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
					xmlChanged = true;
				}
		}
		// The argument does not decide the outcome: setActive activates the job only when
		// m_maxHours is at least 1.
		setActive(jc.getActive());
		if (xmlChanged) {
			// Persist the new xml job config
			ServerJobManager.getInstance().storeConfig(jc);
		}

		updateBoomProps();
	}

	private static void updateBoomProps()
	{
		ServerProperties.setCloseDays(-1);
	}

	public String getLastRunResult()
	{
		return m_lastResult;
	}

	public JobConfig getJobConfig()
	{
		return super.getJobConfig();
	}

	public boolean onGetData()
	{
		// With hours of 0 or below, the run is rejected and no indication is touched.
		if (m_maxHours >= 1) {
			// Example: 720 hours give 2,592,000,000 ms; the long literal keeps this product from
			// overflowing an int.
			final long closeDeltaMilliseconds = 3600000L * m_maxHours;
			final long time = System.currentTimeMillis();
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final String deleteTime = sdf.format(new Date(time - closeDeltaMilliseconds));
			RTLogger.print(2, "Auto Close all up to "+deleteTime);

			List<String> idToArchive = new LinkedList<String>();
			EventOperations EO = ServerEngine.getInstance().getEventsRouter().getEventOperations();
			for(Enumeration<String> it = EO.getActiveIndicationsEnum(); it.hasMoreElements(); ) {
				String id = it.nextElement();
				IEvent se = EO.getEvent(id);
				// An indication exactly closeDeltaMilliseconds old is closed too, because the test
				// uses >=.
				if (time - se.getSTime() >= closeDeltaMilliseconds) idToArchive.add(id);
			}
			final int size = idToArchive.size();
			if ( size > 0 ) {
				ServerEngine.getInstance().getEventsRouter().acknowledge2(idToArchive, "autoclose");
				RTLogger.print(4, "Auto Closed "+size);
				List<SlaveServerCard> slaves = ServerEngine.getInstance().getSlaves();
				for (Iterator<SlaveServerCard> it=slaves.iterator() ; it.hasNext() ; ) {
					SlaveServerCard ssc = it.next();
					// Only slaves in scenario 1 or 2 receive the acknowledgement.
					if (ssc.getScenario() != 2
						&& ssc.getScenario() != 1) continue;
					ssc.getServerClient().start("ACKN_MSG", null, idToArchive.toArray(new String[0]));
				}
			}
			m_lastResult = "Closed " + size + " indications";
		} else {
			m_lastResult = "Run rejected, \"Max hours\" value less than 1 hour!";
		}
		return true;
	}

	public void setJobConfig(JobConfig config) throws InvalidConfig
	{
		// The new config is installed first, so if a value then fails to parse, InvalidConfig is
		// thrown with that config already set and m_maxHours unchanged.
		super.setJobConfig(config);
		TextAttribute attribute = (TextAttribute)config.getJobGroup().getAttribute(MAXDAYS);
		if (attribute != null) {
			try {
				m_maxHours = Integer.parseInt("" + attribute.getValue()) * 24;
			} catch (NumberFormatException e) {
				throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
			}
			config.getJobGroup().removeAttribute(MAXDAYS);
			config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
		} else {
			try {
				// A missing MAXHOURS throws NullPointerException on getValue, which falls back to
				// the 720-hour default; a present but non-numeric value is rejected.
				m_maxHours = Integer.parseInt("" + config.getJobGroup().getAttribute(MAXHOURS).getValue());
			} catch (NumberFormatException | NullPointerException e) {
				if (config.getJobGroup().getAttribute(MAXHOURS)  != null) {
					throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
				}
				m_maxHours = m_maxHoursDefault;
				config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
			}
		}
		setActive(config.getActive());
		updateBoomProps();
	}

	// override to prohibit activation, if max hours are < 1
	public boolean setActive(boolean isActive)
	{
		// The isActive argument is ignored: m_maxHours of 0 or -1 forces the job inactive and
		// records the reason, while any value of 1 or more activates it even when false was
		// passed.
		if (m_maxHours < 1) {
			m_lastResult = MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED;
			getJobConfig().setActive(false);
		} else {
			getJobConfig().setActive(true);
		}
		return getJobConfig().getActive();
	}
}

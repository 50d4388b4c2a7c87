/*
 * Deletes archived indications older than a configured number of hours from the archive database
 * as a scheduled server job. getAutoDeleteJob builds one shared instance. Its default config takes
 * the "MAXHOURS" attribute from the deleteDays server property, and that property is then reset to
 * -1. onInit and setJobConfig read the hours into m_maxHours, turning an older "MAXDAYS" attribute
 * into hours, and setActive derives the active flag from that value. onGetData uses m_maxHours to
 * compute a cut-off time, runs three deletes on the archive and stores a summary that
 * getLastRunResult returns.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.sql.SQLException;

/**
 * This task is responsible for regular deletion of archived indications that are older than the configured "Max hours".
 * The initial value is taken from {@link com.britevio.server.ServerProperties#getDeleteDays() }.
 */
public class AutoDeleteJob  extends ServerJob
{
	/**
	 * Job name.
	 */
	public static final String JOB_NAME = "Auto Delete indications";

	public static final String UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER = "Unparsable. Max hours attribute must be integer";

	public static final String MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED = "\"Max hours\" value less than 1 hour! Task deactivated";
	
	public static final String MAXDAYS = "MAXDAYS";
	public static final String MAXHOURS = "MAXHOURS";
	/**
	 * Default retention of 2160 hours, that is 90 days, used when neither the property nor an
	 * attribute gives a value.
	 */
	protected static final int m_maxHoursDefault = 2160;

	/**
	 * Retention in hours shared by onGetData and setActive; a value below 1 deactivates the job
	 * and makes onGetData reject the run.
	 */
	protected int m_maxHours = m_maxHoursDefault;
	protected String m_lastResult = "-";

	protected static ServerJob m_this = null;
	/**
	 * Lazily creates the single instance under the class lock, so concurrent callers see at most
	 * one construction.
	 */
	public static synchronized ServerJob getAutoDeleteJob()
	{
		if (m_this == null)
		{
			JobConfig jc = new JobConfig();
			jc.setJobName(JOB_NAME);
			jc.setJobDescription("Automatically Deletes archived indications older than specified amount of \"Max hours\"\nValue of \"Max hours\" must be bigger 0.\nTo deactivate this task set \"Max hours\" value to 0 or -1");

			jc.setSchedulingInterval("d0:23:59:59");
			jc.setClassName(AutoDeleteJob.class.getCanonicalName());

			int	maxHours = m_maxHoursDefault;
			// A property of 5 days gives 120 hours; -1 or below keeps the 2160-hour default, and 0
			// gives 0 hours, which leaves the job inactive.
			int days = ServerProperties.getDeleteDays();
			if(days > -1)
			{
				maxHours = days * 24;
			}
			
			jc.getJobGroup().addAttribute(new TextAttribute("MAXHOURS", maxHours + "", "Max hours"));
			jc.setActive(maxHours > 0);
			
			// Name, description, class and active flag are locked, so the hours value is the only
			// editable setting and activity follows from it.
			jc.getJobGroup().getAttribute("jobname").setEditable(false);
			jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
			jc.getJobGroup().getAttribute("class").setEditable(false);
			jc.getJobGroup().getAttribute("active").setEditable(false);
			

			CheckAttribute ac = new CheckAttribute("STOREXML",true,"Store XML file");
			ac.setEditable(false);
			ac.setEnabled(false);
			jc.getJobGroup().addAttribute(ac);

			try
			{
				// If construction throws, the error is logged and m_this stays null, so this call
				// returns null and the next call tries again.
				m_this = new AutoDeleteJob(jc);
			}
			catch(Throwable e)
			{
				RTLogger.print(2,"AutoDeleteJob initialization failed",e);
			}

			// Runs only when construction succeeded, so a later call still takes over the
			// deleteDays property.
			if (m_this != null) updateBoomProps();
		}
		return m_this;
	}

	public AutoDeleteJob(JobConfig config) throws Exception
	{
		super(config);
	}

	@Override
	public boolean onInit() throws Exception
	{
		convertToMaxHoursIfNeccessary();
		return true;
	}

	/**
	 * Converts MAXDAYS attribute to MAXHOURS if necessary.
	 * Sets job active or not based on MAXHOURS value.
	 * Resets the deleteDays server property.
	 */
	private void convertToMaxHoursIfNeccessary()
	{
		boolean xmlChanged = false;

		JobConfig jc = super.getJobConfig();

		TextAttribute attr = (TextAttribute)jc.getJobGroup().getAttribute(MAXDAYS);
		if (attr != null)
		{
			try
			{
				// A legacy day count is multiplied by 24, e.g. 3 days become 72 hours; if it does
				// not parse, m_maxHours keeps its current value and the attribute is still
				// replaced.
				m_maxHours = (Integer.parseInt(""+attr.getValue())*24);
			}
			catch (NumberFormatException e)
			{
			}
			jc.getJobGroup().removeAttribute(MAXDAYS);
			jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
			xmlChanged = true;
		}
		else
		{
			TextAttribute hoursAttr = (TextAttribute)jc.getJobGroup().getAttribute(MAXHOURS);
			if (hoursAttr != null)
			{
				try
				{
					m_maxHours = Integer.parseInt(""+jc.getJobGroup().getAttribute(MAXHOURS).getValue());
				}
				catch (NumberFormatException e)
				{
					RTLogger.print(2, UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER, e);
					m_lastResult = UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER;
					if (jc.getJobGroup().getAttribute(MAXHOURS) == null)
					{
						m_maxHours = m_maxHoursDefault;
						jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
						xmlChanged = true;
					}
				}
			}
			else
			{
				// No hours attribute exists at all, so the current m_maxHours, initially 2160, is
				// written back as a new attribute.
				jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
				xmlChanged = true;
			}
		}

		// The active state is recomputed from m_maxHours, not taken from the stored flag as is;
		// see setActive.
		setActive(jc.getActive());

		if (xmlChanged)
		{
			// The config is persisted only when attributes were added or replaced here.
			ServerJobManager.getInstance().storeConfig(jc);
		}
		
		updateBoomProps();
	}

	/**
	 * Sets the deleteDays server property to -1 so that it is no longer used.
	 */
	private static void updateBoomProps()
	{
		ServerProperties.setDeleteDays(-1);
	}

	@Override
	public String getLastRunResult()
	{
		return m_lastResult;
	}

	@Override
	public JobConfig getJobConfig()
	{
		return super.getJobConfig();
	}

	@Override
	public boolean onGetData()
	{
		if(m_maxHours >= 1)
		{
			try
			{
				int deleted = -1;
				// Multiplying as long matters: the 2160-hour default is 7,776,000,000 ms, beyond
				// the int range.
				long DeleteDeltaMilliseconds = (long)3600*(long)1000*(long)m_maxHours;
				long expireTime = System.currentTimeMillis() - DeleteDeltaMilliseconds;
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				java.util.Date resultdate = new java.util.Date(expireTime);
				String deleteTime = sdf.format(resultdate);
				RTLogger.print(2, "Auto Delete all up to "+deleteTime);

				// STIME is compared with the epoch-millisecond cut-off; the Oracle variant differs
				// only by quoting the table-qualified column name.
				String deleteOld = "DELETE FROM EVENTS_A WHERE STIME<"+expireTime;
				if (ServerEngine.getInstance().getDB().m_isOracle)
				{
					deleteOld = "DELETE FROM EVENTS_A WHERE EVENTS_A.\"STIME\" < "+ expireTime;
				}
				RTLogger.print(4,"Auto Delete indication1 SQL "+deleteOld);
				// Only this first statement's row count goes into the result message.
				deleted = ServerEngine.getInstance().getDB().executeOnArchive(deleteOld);

				// Must run after the event delete, since it removes extension rows whose ID_E no
				// longer matches any remaining EVENTS_A ID.
				String deleteExt = "DELETE FROM EVENTS_EXT_A WHERE ID_E NOT IN (SELECT ID FROM EVENTS_A)";
				if (ServerEngine.getInstance().getDB().m_isOracle)
				{
					deleteExt = "DELETE FROM EVENTS_EXT_A WHERE EVENTS_EXT_A.\"ID_E\" NOT IN (SELECT ID FROM EVENTS_A)";
				}
				RTLogger.print(4,"Auto Delete indication2 SQL "+deleteExt);
				ServerEngine.getInstance().getDB().executeOnArchive(deleteExt);

				String deleteAnnotations = ServerEngine.getInstance().getDB().SQL_DELETE_ANNOTATIONS_V2;

				RTLogger.print(4,"Auto Delete Annotations SQL "+deleteAnnotations);
				ServerEngine.getInstance().getDB().executeOnArchive(deleteAnnotations);

				m_lastResult = "Deleted "+deleted+" archived indications";
			}
			catch(SQLException e)
			{
				// A SQL failure skips the remaining statements and its message becomes the last
				// result; the method still returns true.
				m_lastResult = e.getMessage();
			}
		}
		else
		{
			m_lastResult = "Run rejected, \"Max hours\" value less than 1 hour!";
		}
		return true;
	}

	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig
	{
		super.setJobConfig(config);
		TextAttribute attribute = (TextAttribute)config.getJobGroup().getAttribute(MAXDAYS);
		if (attribute != null)
		{
			try
			{
				//convert to maxhours
				m_maxHours = (Integer.parseInt(""+attribute.getValue())*24);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
			}
			config.getJobGroup().removeAttribute(MAXDAYS);
			config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
		}
		else
		{
			try
			{
				// A missing MAXHOURS attribute surfaces as NullPointerException and is treated as
				// absent, adding the default; a present but unparsable value rejects the config.
				m_maxHours = Integer.parseInt(""+config.getJobGroup().getAttribute(MAXHOURS).getValue());
			}
			catch (NumberFormatException | NullPointerException e)
			{
				if (config.getJobGroup().getAttribute(MAXHOURS) != null)
				{
					throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
				}
				else
				{
					m_maxHours = m_maxHoursDefault;
					config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
				}
			}
		}

		setActive(config.getActive());
		
		updateBoomProps();
	}
	
	/**
	 * If maxHours < 1 then job disabled
	 */
	@Override
	public boolean setActive(boolean isActive)
	{
		// The argument does not decide the outcome: the job is marked active exactly when
		// m_maxHours is at least 1, and the stored flag is returned.
		if (m_maxHours < 1)
		{
			m_lastResult = MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED;
			getJobConfig().setActive(false);
		}
		else
		{
			getJobConfig().setActive(true);
		}
		return getJobConfig().getActive();
	}
}

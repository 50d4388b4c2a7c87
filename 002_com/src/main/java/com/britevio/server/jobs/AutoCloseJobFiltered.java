/*
 * Closes active indications that are old enough and whose rendered text fully matches a configured
 * regular expression, then sends the same IDs to slave servers in scenario 1 or 2. initVariables,
 * run by onInit and by setJobConfig, loads the age limit and the pattern map into m_maxHours,
 * maxMinutes and m_patterns. onGetData reads those fields on each run. It applies the patterns one
 * after another, each with its own ID list and its own summary line in m_lastResult.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.IEvent;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.TextAttribute;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AutoCloseJobFiltered extends ServerJob
{
	static public String PATTERNS= "PATTERNS";
	static public String FILTER_MAP= "FILTER_MAP";
	public static final String MAXDAYS = "MAXDAYS";
	public static final String MAXHOURS = "MAXHOURS";
	public static final String MAXMINUTES = "MAXMINUTES";
	/**
	 * 30 * 24 * 3 = 2160 hours, i.e. 90 days, in effect until MAXDAYS or MAXHOURS supplies a
	 * value.
	 */
	protected static final int m_maxHoursDefault = 30 * 24 * 3;
	protected static final int m_maxMinutesDefault = 0;
	protected int m_maxHours = m_maxHoursDefault;
	protected int maxMinutes = m_maxMinutesDefault;
	public String m_lastResult = "-";
	/**
	 * Maps a variables template to the compiled regex its rendered text must fully match, in the
	 * configured map's order.
	 */
	public Map<String, Pattern> m_patterns = new LinkedHashMap<String, Pattern>();

	/**
	 * Constructor.
	 *
	 * @param config
	 * @throws Exception
	 */
	public AutoCloseJobFiltered(JobConfig config) throws Exception
	{
		super(config);
		if (config.getJobGroup().getAttribute(MAXMINUTES)==null)
			config.getJobGroup().addAttribute(new TextAttribute(MAXMINUTES, "0", "additional max minutes"));
	}

	/**
	 * Main job method, closes all active indications matching a pattern that are older
	 * than MAXHOURS plus MAXMINUTES.
	 *
	 * @return boolean
	 */
	public boolean onGetData()
	{
		RTLogger.print(4, "AutoCloseJobFiltered: Start "+getName());
		// This only logs: the run continues, the pattern loop runs zero times, and m_lastResult
		// ends up empty.
		if (m_patterns.size() == 0) {
			RTLogger.print(3, "AutoCloseJobFiltered: No patterns found. Task run skipped.");
		}
		StringBuilder resultBuilder = new StringBuilder();
		try {
			long maxTime = 0;
			if (m_maxHours >= 0) {
				// Example: MAXHOURS 2160 and MAXMINUTES 0 give now - 7,776,000,000 ms; indications
				// that started later stay open.
				maxTime = System.currentTimeMillis() - m_maxHours * 3600000L - maxMinutes  * 60000L;
			}
			for (Map.Entry<String,Pattern> entry: m_patterns.entrySet()) {
				String vars = entry.getKey();
				Pattern pattern = entry.getValue();
				List<String> idToArchive = new LinkedList<String>();
				EventOperations EO = ServerEngine.getInstance().getEventsRouter().getEventOperations();
				for(Enumeration<String> it_e=EO.getActiveIndicationsEnum(); it_e.hasMoreElements(); ) {
					String id = it_e.nextElement();
					IEvent se=EO.getEvent(id);
					// With MAXHOURS below 0, or MAXHOURS and MAXMINUTES both at 0, no age filter
					// applies, so every matching active indication is closed.
					if ((m_maxHours > 0 || (m_maxHours == 0 && maxMinutes > 0)) && se.getSTime() > maxTime) continue;
					// matches() needs the whole rendered string to fit the pattern, not only a
					// part of it.
					String result = SupportedVariablesS.prepareString(se, vars);
					if (pattern.matcher(result).matches()) {
						idToArchive.add(id);
					}
				}
				final int size = idToArchive.size();
				if ( idToArchive.size() > 0 ) {
					// Each batch is acknowledged with the job's own name as the second argument.
					ServerEngine.getInstance().getEventsRouter().acknowledge2(idToArchive, getName());
					RTLogger.print(4, "AutoCloseJobFiltered: Auto Closed "+size);
					List<SlaveServerCard> slaves = ServerEngine.getInstance().getSlaves();
					for (Iterator<SlaveServerCard> it=slaves.iterator() ; it.hasNext() ; ) {
						SlaveServerCard ssc = it.next();
						// Slaves outside scenarios 1 and 2 are skipped.
						if (ssc.getScenario() != 2
							&& ssc.getScenario() != 1) continue;
						ssc.getServerClient().start("ACKN_MSG", null, idToArchive.toArray(new String[0]));
					}
				}
				resultBuilder.append("(").append(vars).append(") - ").append(size).append(" indications closed\n");
			}
		} catch (Throwable e) {
			resultBuilder.append("Error: ").append(e.getMessage());
		}
		m_lastResult = resultBuilder.toString();
		RTLogger.print(4, "AutoCloseJobFiltered: Stop "+getName());
		return true;
	}

	@Override
	public boolean onInit() throws Exception
	{
		initVariables();
		return true;
	}

	@Override
	public String getLastRunResult()
	{
		return this.m_lastResult;
	}

	public void initVariables() throws Exception
	{
		// The map is cleared first so that patterns removed from the config vanish; if a later
		// compile fails, only the patterns before it remain.
		m_patterns.clear();
		this.convertToMaxHoursIfNeccessary();

		JobConfig jc = super.getJobConfig();
		AbstractAttribute attrMaxMinutes = jc.getJobGroup().getAttribute(MAXMINUTES);
		if (attrMaxMinutes != null) {
			try {
				// If parsing fails, the previous maxMinutes stays in effect and only a log line is
				// written.
				maxMinutes = Integer.parseInt("" + attrMaxMinutes.getValue());
			} catch (NumberFormatException e) {
				RTLogger.print(1, MAXMINUTES + ": error parsing: " + attrMaxMinutes.getValue());
			}
		}

		Group specificJobConfig = jc.getConfig().getGroup(FILTER_MAP);
		MapAttribute aa=(MapAttribute)specificJobConfig.getAttribute(PATTERNS);
		for (Map.Entry<String,String> entry: aa.getValue().entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			// An invalid regex throws here and makes setJobConfig reinstall the old config.
			Pattern p = Pattern.compile(value);
			m_patterns.put(name, p);
		}
	}

	private void convertToMaxHoursIfNeccessary()
	{
		boolean xmlChanged = false;
		JobConfig jc = super.getJobConfig();
		AbstractAttribute attr = jc.getJobGroup().getAttribute(MAXDAYS);
		if (attr != null) {
			try {
				// Example: 4 days become 96 hours; an unparsable value keeps the current
				// m_maxHours, which is still written as MAXHOURS while MAXDAYS is removed.
				m_maxHours = Integer.parseInt("" + attr.getValue()) * 24;
			} catch (NumberFormatException e) {
				RTLogger.print(1, MAXDAYS + ": error parsing: " + attr.getValue());
			}
			jc.getJobGroup().removeAttribute(MAXDAYS);
			jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
			xmlChanged = true;
		} else {
				TextAttribute attr2 = (TextAttribute)jc.getJobGroup().getAttribute(MAXHOURS);
				if (attr2 != null) {
					try {
						m_maxHours = Integer.parseInt("" + jc.getJobGroup().getAttribute(MAXHOURS).getValue());
					} catch (NumberFormatException e) {
						RTLogger.print(1, MAXHOURS + ": error parsing: " + attr2.getValue());
						if (jc.getJobGroup().getAttribute(MAXHOURS)  == null) {
							m_maxHours = m_maxHoursDefault;
							jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "0", "Max hours"));
						}
					}
				} else {
					// With no age attribute, the current value is added and the config is stored.
					jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, ""+m_maxHours, "Max hours"));
					xmlChanged = true;
				}
		}
		if (xmlChanged) {
			// Persist the new xml job config
			ServerJobManager.getInstance().storeConfig(jc);
		}
	}

	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig
	{
		// The current config is kept so that a failed apply can reinstall it and re-run onInit.
		JobConfig bkp = m_config;
		try {
			super.setJobConfig(config);
			onInit();
		} catch (Exception e) {
			RTLogger.print(2, "AutoCloseJobFiltered: Error processing new configuration. Rollback.");
			try {
				super.setJobConfig(bkp);
				onInit();
			} catch (Throwable e1) {
				RTLogger.print(2, "AutoCloseJobFiltered: Rollback failed");
			}
			// The original failure reaches the caller as InvalidConfig even when the rollback
			// succeeded.
			throw new InvalidConfig(e);
		}
	}
}

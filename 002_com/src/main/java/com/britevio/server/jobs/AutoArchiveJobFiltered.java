/*
 * Archives closed events that are old enough and whose rendered text fully matches a configured
 * regular expression, then tells slave servers to delete or archive the same IDs. initVariables,
 * run from onInit and from setJobConfig, loads the age limit and the pattern map into m_maxHours,
 * maxMinutes and m_patterns. onGetData reads only those fields on each run. It handles each
 * pattern in turn with its own ID list and adds one summary line per pattern to m_lastResult,
 * which getLastRunResult returns.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.TextAttribute;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AutoArchiveJobFiltered extends ServerJob
{
	static public String PATTERNS= "PATTERNS";
	static public String FILTER_MAP= "FILTER_MAP";
	public static final String MAXDAYS = "MAXDAYS";
	public static final String MAXHOURS = "MAXHOURS";
	public static final String MAXMINUTES = "MAXMINUTES";
	/**
	 * 24 * 60 = 1440 hours, i.e. 60 days; it stays in effect only until a MAXDAYS or MAXHOURS
	 * attribute supplies a value.
	 */
	protected static final int m_maxHoursDefault = 24 * 60;
	protected static final int m_maxMinutesDefault = 0;
	public int m_maxHours = m_maxHoursDefault;
	protected int maxMinutes = m_maxMinutesDefault;
	public String m_lastResult = "-";
	/**
	 * Maps a variables template (key) to the compiled regex its rendered text must fully match;
	 * patterns run in the order the configured map yields them.
	 */
	public Map<String, Pattern> m_patterns = new LinkedHashMap<String, Pattern>();

	public AutoArchiveJobFiltered(JobConfig config) throws Exception
	{
		super(config);
		if (config.getJobGroup().getAttribute(MAXMINUTES)==null)
			config.getJobGroup().addAttribute(new TextAttribute(MAXMINUTES, "0", "additional max minutes"));
	}

	public boolean onGetData()
	{
		RTLogger.print(4, "AutoArchiveJobFiltered: Start "+getName());
		// This only logs: with no patterns the loop below runs zero times, and the run ends with
		// an empty m_lastResult.
		if (m_patterns.size() == 0) {
			RTLogger.print(3, "AutoArchiveJobFiltered: No patterns found. Task run skipped.");
		}
		StringBuilder resultBuilder = new StringBuilder();
		try {
			long maxTime = 0;
			if (m_maxHours >= 0) {
				// Example: MAXHOURS 24 and MAXMINUTES 30 give now - 86,400,000 - 1,800,000 = now -
				// 88,200,000 ms; events whose start time is later than this are too young.
				maxTime = System.currentTimeMillis() - m_maxHours * 3600000L - maxMinutes  * 60000L;
			}
			for (Map.Entry<String,Pattern> entry: m_patterns.entrySet()) {
				String vars = entry.getKey();
				Pattern pattern = entry.getValue();
				List<String> idToArchive = new LinkedList<String>();
				EventOperations EO = ServerEngine.getInstance().getEventsRouter().getEventOperations();
				for(SEventFwd se: EO.getAllClosed()) {
					// With MAXHOURS below 0, or MAXHOURS and MAXMINUTES both at 0, no age filter
					// applies, so every closed event is tested against the pattern.
					if ((m_maxHours > 0 || (m_maxHours == 0 && maxMinutes > 0)) && se.getSTime() > maxTime) continue;
					// The event is rendered through this key's variable template; matches()
					// requires the whole string to fit the pattern, not just a substring.
					String result = SupportedVariablesS.prepareString(se, vars);
					if (pattern.matcher(result).matches()) {
						idToArchive.add(se.getID());
					}
				}
				final int size = idToArchive.size();
				if ( idToArchive.size() > 0 ) {
					// The IDs collected for this pattern are archived in one call before any slave
					// is told.
					ServerEngine.getInstance().getEventsRouter().archive2(idToArchive, false);
					RTLogger.print(4, "AutoArchiveJobFiltered: Auto archived "+size);
					List<SlaveServerCard> slaves = ServerEngine.getInstance().getSlaves();
					for (Iterator<SlaveServerCard> it=slaves.iterator() ; it.hasNext() ; ) {
						SlaveServerCard ssc = it.next();
						// Slaves in scenario 0 are asked to delete the messages, other scenarios
						// up to 2 to archive them, and higher scenarios get nothing.
						if (ssc.getScenario() == 0){
							ssc.getServerClient().start("DELETE_MSG", null, idToArchive.toArray(new String[0]));
						} else if (ssc.getScenario() <= 2){
							ssc.getServerClient().start("ARCH_MSG", null, idToArchive.toArray(new String[0]));
						}
					}
				}
				resultBuilder.append("(").append(vars).append(") - ").append(size).append(" indications archived\n");
			}
		} catch (Throwable e) {
			resultBuilder.append("Error: ").append(e.getMessage());
		}
		m_lastResult = resultBuilder.toString();
		RTLogger.print(4, "AutoArchiveJobFiltered: Stop "+getName());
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
		// The map is cleared first so that patterns removed from the config disappear; if a later
		// compile throws, it keeps only the patterns added before it.
		m_patterns.clear();
		this.convertToMaxHoursIfNeccessary();

		JobConfig jc = super.getJobConfig();
		AbstractAttribute attrMaxMinutes = jc.getJobGroup().getAttribute(MAXMINUTES);
		if (attrMaxMinutes != null) {
			try {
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
			// An invalid regex throws here, and setJobConfig then reinstalls the previous config.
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
				// MAXDAYS is migrated to MAXHOURS, e.g. 3 days become 72 hours; if it does not
				// parse, the current m_maxHours is written instead and MAXDAYS is still removed.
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
					// With no age attribute at all, the current value is written out and stored so
					// the setting appears in the config.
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
		// The active config is kept so a failed apply can be undone by reinstalling it and
		// re-reading its variables.
		JobConfig bkp = m_config;
		try {
			super.setJobConfig(config);
			onInit();
		} catch (Exception e) {
			RTLogger.print(2, "AutoArchiveJobFiltered: Error processing new configuration. Rollback.");
			try {
				super.setJobConfig(bkp);
				onInit();
			} catch (Throwable e1) {
				RTLogger.print(2, "AutoArchiveJobFiltered: Rollback failed");
			}
			// The caller receives the original failure as InvalidConfig, whether or not the
			// rollback succeeded.
			throw new InvalidConfig(e);
		}
	}
}

package com.britevio.agent.monitors;

import com.britevio.agent.AgentEngine;
import com.britevio.agent.Env;
import com.britevio.agent.MonitorValue;
import com.britevio.agent.utils.IMonitorSubmitListener;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;
import com.britevio.log.RTLogger;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.PatternMatchTimeout;
import com.britevio.shared.PatternMatcherThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Agent monitor to run Monitor PErformance Logger.
 */
public class Mopeli implements IMonitorExtPerf, IMonitorSubmitListener {
	/**
	 * No match indication for PatternB match.
	 */
	protected static final PatternB NOMATCH = new PatternB("");
	/**
	 * Prefix for class name definition.
	 */
	protected final static String PERFCLASS = "@PERFCLASS";
	/**
	 * Monitor submitter for performance measurement.
	 */
	protected IMonitorSubmitter m_monitorSubmitter = null;
	/**
	 * Raw values buffer, populated by incoming monitor data.
	 */
	protected Map<MonObj, Double> m_perfRawValues = new ConcurrentHashMap<MonObj, Double>();
	/**
	 * Performance log engine.
	 */
	protected IPerfLog m_perfSubmitter = null;
	/**
	 * Message submitter.
	 */
	protected IMessage m_msgSubmitter = null;
	/**
	 * Submit interval.
	 */
	protected long m_interval = 0;
	/**
	 * Monitor name.
	 */
	protected String m_monitor = "";
	/**
	 * Allowed monitor values.
	 */
	protected Map<PatternB, String> m_acceptMonitors = new ConcurrentHashMap<PatternB, String>();
	/**
	 * String fields to be sent.
	 */
	protected Map<String, String> m_stringFields = new ConcurrentHashMap<String, String>();
	/**
	 * Class name for this monitor.
	 */
	protected String m_class = null;
	/**
	 * Already matched monitor names.
	 */
	protected Map<String, PatternB> m_matchedMonitors = new ConcurrentHashMap<String, PatternB>();

	/**
	 * Create a new instance and register it as monitor submit listener.
	 *
	 * @param monitor
	 *            Monitor name
	 * @param params
	 *            Monitor parameters
	 * @return New instance
	 */
	public static Mopeli getInstance(String monitor, String[] params) {
		// Arguments: "@PERFCLASS=name" sets the class, "@field=text" adds a string field, and
		// "field=pattern" accepts matching monitors. Every non-null argument needs '=', otherwise
		// substring(0, -1) throws.
		Mopeli mon = new Mopeli();
		mon.m_monitor = monitor;
		for (String arg : params) {
			if (arg != null) {
				String prefix = "@PERFCLASS=";
				if (arg.startsWith(prefix)) {
					mon.m_class = arg.substring(prefix.length());
				} else {
					int eq = arg.indexOf('=');
					String fieldName = arg.substring(0, eq);
					if (fieldName.startsWith("@")) {
						mon.m_stringFields.put(fieldName.substring(1), arg.substring(eq + 1));
					} else {
						PatternB p = new PatternB(arg.substring(eq + 1));
						mon.m_acceptMonitors.put(p, fieldName);
					}
				}
			}
		}

		if (mon.m_class == null || mon.m_class.length() == 0) {
			// Falls back to the monitor name without non-word characters, e.g. "cpu.load-1"
			// becomes "cpuload1". The monitor must not be null here.
			mon.m_class = monitor.replaceAll("[^\\w]", "");
		}
		// Registration makes submitMonitorValue receive values. stop() removes it again.
		AgentEngine.getInstance().getCalcEngine().addMonitorSubmitListener(mon);

		return mon;
	}

	/**
	 * Set monitor submitter. Monitor submitter is used to submit monitor data
	 * (monitor ID to value) to Agent background process.
	 *
	 * @param submitter
	 *            Monitor submitter.
	 */
	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_monitorSubmitter = submitter;
	}

	/**
	 * Set performance log engine.
	 *
	 * @param submitter
	 *            Performance log engine.
	 */
	@Override
	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter = submitter;
	}

	/**
	 * Fill monitor raw values buffer with submitted monitor data.
	 *
	 * @param mv
	 *            Submitted monitor value
	 */
	@Override
	public void submitMonitorValue(MonitorValue mv) {
		MonObj mo = new MonObj(mv.p2_policyName, mv.p3_object);
		String mo_string = mo.toString();
		// The result is cached per monitor/object string, NOMATCH included, so patterns run once
		// per key. A timeout throws before caching, so the key is matched again on the next value.
		if (!m_matchedMonitors.containsKey(mo_string)) {
			m_matchedMonitors.put(mo_string, checkIfAccepted(mo));
		}
		PatternB pattern = m_matchedMonitors.get(mo_string);
		// Identity comparison: only the shared NOMATCH instance means rejected.
		if (pattern != NOMATCH) {
			String fieldname = m_acceptMonitors.get(pattern);
			mo.setFieldname(fieldname);
			// A new MonObj is built on every call, but put on an existing equal key keeps the
			// stored key. The objects captured on the first match stay attached to it.
			m_perfRawValues.put(mo, mv.p0_value);
		}
	}

	/**
	 * Returns the first matching pattern in map iteration order, which is unspecified when several
	 * patterns match. A null result after the 10000 timeout is reported as PatternMatchTimeout.
	 */
	public PatternB checkIfAccepted(MonObj mo) {
		String mo_string = mo.toString();
		Iterator<Map.Entry<PatternB, String>> it = m_acceptMonitors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<PatternB, String> en = it.next();
			PatternB p = en.getKey();
			PatternMatchResult txt = PatternMatcherThread.match(p, mo_string, 10000);
			if (txt == null)
				throw new PatternMatchTimeout(p.getOvPattern(), mo_string, PatternMatchTimeout.TEXT);
			if (txt.isMatch()) {
				// Pattern variables are later sent as string metrics next to the value.
				mo.setObjects(txt.getVariableMap());
				return en.getKey();
			}
		}
		return NOMATCH;
	}

	/**
	 * Run monitor action. The action actually sends performance log.
	 *
	 * @return Null
	 */
	@Override
	public String runMonitor() {
		// The monitor's own value is the number of metrics sent, string fields included. It is 0
		// when nothing was collected.
		int countOFMetrics = submitPerfNow();
		m_monitorSubmitter.submitMonitorValue(m_monitor, countOFMetrics, null, null);
		return null;
	}

	/**
	 * Actually send data to Agent buffer engine.
	 *
	 * @return number of metrics sent
	 */
	private int submitPerfNow() {
		int count = 0;
		long time = System.currentTimeMillis();
		List<IPerfMetric> metrics = new ArrayList<IPerfMetric>(m_perfRawValues.size());

		Iterator<Map.Entry<String, String>> itStrings = m_stringFields.entrySet().iterator();
		while (itStrings.hasNext()) {
			try {
				Map.Entry<String, String> en = itStrings.next();
				String rec = en.getValue();
				// Placeholders are replaced per run, so hostname, IP and environment changes show
				// up. Environment entries with null values leave their placeholder as is.
				rec = rec.replace("<$AGENT_HOST>", AgentEngine.getInstance().getAgentHostname());
				rec = rec.replace("<$AGENT_IP>", AgentEngine.getInstance().getAgentIP());
				rec = rec.replace("<$AGENT_ID>", AgentEngine.getInstance().getAgentID());
				Iterator<Map.Entry<String, String>> itEnv = Env.getInstance().getVariables().entrySet().iterator();
				while (itEnv.hasNext()) {
					Map.Entry<String, String> env = itEnv.next();
					String envVal = env.getValue();
					if (envVal != null) {
						rec = rec.replace("<$" + env.getKey() + ">", envVal);
					}
				}
				IPerfMetric p = new PerfStringMetric(en.getKey(), rec);
				metrics.add(p);
				count++;
			} catch (Throwable e) {
				RTLogger.print(4, "Mopeli Error getting string value", e);
			}
		}

		Iterator<Map.Entry<MonObj, Double>> it = m_perfRawValues.entrySet().iterator();
		while (it.hasNext()) {
			try {
				Map.Entry<MonObj, Double> en = it.next();
				Map<String, String> objects = en.getKey().getObjects();
				if (objects != null) {
					for (Map.Entry<String, String> pair : objects.entrySet()) {
						IPerfMetric op = new PerfStringMetric(pair.getKey(), pair.getValue());
						metrics.add(op);
						count++;
					}
				}
				IPerfMetric p = new PerfDoubleMetric(en.getKey().getFieldname(), en.getValue());
				metrics.add(p);
				// The entry is reset, not removed, so a key without new data is sent as -1.0 on
				// every later run.
				en.setValue(-1.0);
				count++;
			} catch (Throwable e) {
				RTLogger.print(4, "Mopeli Error getting double value", e);
			}
		}
		// No row is submitted when nothing was collected.
		if (metrics.size() > 0) {
			m_perfSubmitter.submitPerfRow(m_class, time, metrics);
		}
		return count;
	}

	/**
	 * Set monitor action run interval.
	 *
	 * @param ms
	 *            Interval in milliseconds
	 */
	@Override
	public void setInterval(long ms) {
		m_interval = ms;
	}

	/**
	 * Messages submitter. Engine to send messages to Agent message buffer.
	 *
	 * @param submitter
	 *            Message engine
	 */
	@Override
	public void setMessageSubmitter(IMessage submitter) {
		m_msgSubmitter = submitter;
	}

	@Override
	public void stop() {
		AgentEngine.getInstance().getCalcEngine().removeMonitorListener(this);
		m_acceptMonitors.clear();
		m_matchedMonitors.clear();
		m_perfRawValues.clear();
	}

	/**
	 * Equality and hash use only monitor and object. Fieldname and objects can therefore be set
	 * after insertion without breaking map lookups.
	 */
	public class MonObj {
		String m_mon;
		String m_obj;
		String m_fieldname = null;
		Map<String, String> m_objects = null;

		public MonObj(String monitor, String object) {
			m_mon = monitor;
			m_obj = object;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof MonObj) {
				MonObj mobj = (MonObj) obj;
				boolean mm = (m_mon == null) ? (mobj.m_mon == null) : m_mon.equals(mobj.m_mon);
				if (mm)
					return (m_obj == null) ? (mobj.m_obj == null) : m_obj.equals(mobj.m_obj);
			}
			return false;
		}

		@Override
		public int hashCode() {
			int m = (m_mon == null) ? 0 : m_mon.hashCode();
			int o = (m_obj == null) ? 0 : m_obj.hashCode();
			return m + o;
		}

		@Override
		public String toString() {
			// Requires a non-null monitor name; StringBuilder rejects null.
			StringBuilder sb = new StringBuilder(m_mon);
			if (m_obj != null)
				sb.append('_').append(m_obj);
			return sb.toString();
		}

		public String getMonitor() {
			return m_mon;
		}

		public String getObject() {
			return m_obj;
		}

		public String getFieldname() {
			return m_fieldname;
		}

		public void setFieldname(String fieldname) {
			this.m_fieldname = fieldname;
		}

		public Map<String, String> getObjects() {
			return m_objects;
		}

		public void setObjects(Map<String, String> objects) {
			this.m_objects = objects;
		}
	}
}

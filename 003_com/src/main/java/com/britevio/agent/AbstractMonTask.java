/*
 * Abstract scheduler task that turns monitor values into MonitorValue records for the engine's
 * submitter, and buffers performance rows as PerfAgt records in m_perfDataArray. When m_host or
 * m_object is non-empty, it replaces the node or object on every value submitted through
 * submitMonitorValue. Rows are buffered only while m_isPerformanceCollectionActivated is true, and
 * nothing in this class reads or clears the buffer. replaceGlobalVariables fills <$name> markers
 * from the Env global variables.
 */
package com.britevio.agent;

import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.dalsano.netty.service.events.PerfAgt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scheduled task that submits monitor values and collects performance rows.
 *
 */
public abstract class AbstractMonTask extends SchedulerTask implements IMonitorSubmitter, IPerfLog {

	/**
	 * A null or empty value leaves the node that the MonitorValue constructor set from its
	 * arguments.
	 */
	public String m_host = null;
	public String m_object = null;
	public boolean m_isPerformanceCollectionActivated = true;
	/**
	 * Gets one record for each accepted submitPerfRow call; it is a plain LinkedList with no
	 * synchronization.
	 */
	public List<PerfAgt> m_perfDataArray = new LinkedList<PerfAgt>();
	
	public AbstractMonTask(String TaskName) {
		super(TaskName);
	}

	@Override
	public void submitMonitorValue(String monitor, double value, String object, HashMap optionalVariables) {
		MonitorValue mv = new MonitorValue(value, System.currentTimeMillis(), monitor, object, optionalVariables);
		if(m_host != null && m_host.length() > 0) mv.p10_node = m_host;
		if(m_object != null && m_object.length() > 0) mv.p3_object = m_object;
		
		
		RTLogger.print(5, "mon value submitted. {"+mv+"}");
		AgentEngine.getInstance().getSubmitter().submit(mv);		
	}
	
	@Override
	public void submitPerfRow(String perfClass, long time, List<IPerfMetric> values) {
		// While collection is off, the whole row is dropped before any metric is read.
		if(!m_isPerformanceCollectionActivated) return;
		
		if(values == null || values.size() == 0) return;
				
		PerfAgt record = new PerfAgt(perfClass, time);
		Iterator<IPerfMetric> iter = values.iterator();
		while(iter.hasNext()) {
			IPerfMetric metric = iter.next();
			// A metric missing its value, name or type is skipped silently, so a row whose metrics
			// are all skipped is still added as an empty record.
			if(metric.getValue() == null 
					|| metric.getName() == null || metric.getType() == null) continue;
			
			PerfAgt.PerfValue val = new PerfAgt.PerfValue(
					metric.getName(), metric.getType(), metric.getLength(), "" + metric.getValue());
			// Fields are keyed by name, so a later metric with the same name overwrites the
			// earlier one in this record.
			record.getRecordSet().put(val.getFieldName(), val);
		}
		this.m_perfDataArray.add(record);
	}
	/**
	 * searches for occurrences of <$var> inside line and replaces it with value. only global variables supported.
	 * @param line
	 * @return
	 */
	public String replaceGlobalVariables(String line) {
		// Without any "<$" marker the line comes back unchanged and the variable map is never
		// fetched.
		if(!line.contains("<$"))
			return line;
		
		Map<String, String> variables = Env.getInstance().getVariables();		
		Set<Map.Entry<String, String>> vars = variables.entrySet();		
		Iterator<Map.Entry<String, String>> iterator = vars.iterator();		
		
		while (iterator.hasNext()) {
			Map.Entry<String, String> en = iterator.next();
			// Replaces every occurrence of the variable; for example "dir <$HOME>/x" with
			// HOME=/opt becomes "dir /opt/x". A marker with no matching variable stays in the
			// text, and the loop stops early once no marker is left.
			line = line.replace("<$"+en.getKey()+'>', en.getValue());			
			if (!line.contains("<$"))
				return line;
		}
		
		return line;
	}

}

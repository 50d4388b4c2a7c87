/*
 * Runs the inherited performance query and submits a monitor value for each metric sample of the
 * first returned entity. The entity name comes from the inherited m_me. Options merged from those
 * given to setOptions are extended with unit, sample time, entity and metric key. RuntimeFault and
 * RemoteException are logged and rethrown wrapped in EsxiTopException, while other exceptions pass
 * through unchanged.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.types.MetricInfo;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.RuntimeFault;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSubmitMonitor extends AbstractMonitor implements Command {

	private static Logger logger = LoggerFactory.getLogger(SingleSubmitMonitor.class);
	
	private IMonitorSubmitter m_monSubmitter;
	private HashMap<Object, Object> m_options;
	
	public SingleSubmitMonitor(IMonitorSubmitter monSub, MonitorConfig config) throws EsxiTopException {
		super(config);
		m_monSubmitter = monSub;
	}

	@Override
	public void execute() throws EsxiTopException {
		PerfEntityMetricBase[] base = null;
		try {
			base = m_config.getPerformanceManager().queryPerf(m_spec);
		
			logger.debug(String.format("queryPerf found %s elements", (base != null ? base.length : "0")));
			if (base != null) {
				// Only base[0] is read; any further bases in the result are ignored.
				List<MetricInfo> miList = Utils.getMetricInfo(base[0], counterToInfo);
				for (MetricInfo mi : miList) {
					// The name is resolved again for each sample, because determineEntityName is
					// called inside the loop.
					mi.setEntityName(Utils.determineEntityName(base[0], m_me));
					HashMap<Object, Object> newOpts 
						= Utils.mergeOptions(m_options);
					
					newOpts.put(MessageOptions.UNIT.getValue(), mi.getUnit());
					newOpts.put(MessageOptions.SAMPLETIME.getValue(), 
							SAMPLE_DATE_FORMAT.format(mi.getSampleTime().getTime()));
					newOpts.put(MessageOptions.ENTITY.getValue(), mi.getEntityName());
					newOpts.put(MessageOptions.METRIC_KEY.getValue(), mi.getMetricKey());
					
					// The object key is "entity:metricKey", for example "web1:cpu.usage", with no
					// host or instance part.
					String object = mi.getEntityName() + ":" + mi.getMetricKey();
				
					m_monSubmitter.submitMonitorValue(m_config.getMonitorName(), mi.getMetric(), object, newOpts);
				}
			}
		} catch (RuntimeFault e) {
			logger.error("Error getting monitor value", e);
			throw new EsxiTopException("Error getting monitor value", e);
		} catch (RemoteException e) {
			logger.error("Error getting monitor value", e);
			throw new EsxiTopException("Error getting monitor value", e);
		}
	}

	
	@Override
	public void setOptions(HashMap<Object, Object> options) {
		m_options = options;
	}

	
}

/*
 * Collects one configured performance counter from every HostSystem entity and submits each sample
 * as a monitor value. The constructor runs init, whose steps must stay in order: find the hosts,
 * read the refresh rate from the first host, look up the counter info for the metric key, then
 * build one query spec per host. execute sends those specs through Utils.queryPerformanceManager
 * and puts each host's name on its samples. It then submits every sample with options merged from
 * the inherited m_options.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.types.MetricInfo;
import com.britevio.esxi.utils.PerfGroupingUtils;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiHostMonitor extends AbstractCommand {
	final private static Logger logger = LoggerFactory.getLogger(MultiHostMonitor.class);
	
	private final IMonitorSubmitter m_monSubmitter;
	
	/**
	 * Filled once during init, so hosts that appear later are not queried by this instance.
	 */
	private ManagedEntity m_entities[];
	
	private PerfQuerySpec m_querySpec[];
	private PerfCounterInfo m_info;
	/**
	 * Interval id read from the first host's provider summary and reused for every host's spec.
	 */
	private int m_refresh;
	
	public MultiHostMonitor(IMonitorSubmitter monSubmit, CommandConfig cfg) throws EsxiTopException {
		super(cfg);
		m_monSubmitter = monSubmit;
		
		init();
	}

	public void execute() throws EsxiTopException {
		PerfEntityMetricBase[] bases = Utils.queryPerformanceManager(
				m_config.getServiceInstance().getPerformanceManager(),
				m_querySpec);
		
		logger.debug("MultiHostMonitor monitor. Query: {}", m_querySpec);
		
		if (bases != null && bases.length > 0) {
			for (PerfEntityMetricBase base : bases) {
				// The lookup map holds only the configured counter, keyed by its counter key, so
				// only that counter's samples become MetricInfos.
				MetricInfo metricInfos[] = Utils.getMetricInfos(base, Collections.singletonMap(m_info.getKey(), m_info));

				metricInfos = this.determineEntity(metricInfos, base);
				
				if (metricInfos != null && metricInfos.length > 0) {
					for (MetricInfo mi : metricInfos) {
						HashMap<Object, Object> newOpts 
							= Utils.mergeOptions(m_options);
						
						newOpts.put(MessageOptions.UNIT.getValue(), mi.getUnit());
						newOpts.put(MessageOptions.SAMPLETIME.getValue(), 
								SAMPLE_DATE_FORMAT.format(mi.getSampleTime().getTime()));
						newOpts.put(MessageOptions.ENTITY.getValue(), mi.getEntityName());
						newOpts.put(MessageOptions.METRIC_KEY.getValue(), m_config.getMetricKey());
						
						// For example, host "esx01", instance "vmhba1" and key "disk.read" give
						// "esx01:vmhba1:disk.read"; an empty instance leaves two adjacent colons.
						String object = mi.getEntityName() + ":" + mi.getInstance() + ":" + m_config.getMetricKey();
						
						m_monSubmitter.submitMonitorValue(m_config.getMonitorName(), mi.getMetric(), object, newOpts);
						
						logger.debug("MultiHostMonitor monitor. Submit. Object: {} {}", object, mi.getMetric());
					}
				}
			}
		} else {
			logger.debug("MultiHostMonitor monitor. Nothing found for Query: {}", m_querySpec);
		}
	}
	
	/**
	 * Wraps the base's entity reference in a HostSystem on the same connection to read its name
	 * and stamps that name on every info. If the name is null the infos are returned unchanged. No
	 * cache is kept, so the name is looked up on every call.
	 */
	private MetricInfo[] determineEntity(MetricInfo[] metricInfos, PerfEntityMetricBase base) {
		ManagedObjectReference mor = base.getEntity();
		HostSystem hs = new HostSystem(m_config.getServiceInstance().getServerConnection(), mor);
		String name = hs.getName();
		
		if (name != null) {
			for (MetricInfo info : metricInfos) {
				info.setEntityName(name);
			}
		}
		
		return metricInfos;
	}

	/**
	 * Each step reads fields set by the step before: the refresh rate needs m_entities, and
	 * createQuerySpec needs the entities, the rate and m_info.
	 */
	public void init() throws EsxiTopException {
		this.determineManagedEntity();
		
		this.determineRefreshRate();
		
		this.determineCounterInfo();
		
		this.createQuerySpec();
	}
	
	private void createQuerySpec() {
		PerfQuerySpec spec[] = new PerfQuerySpec[m_entities.length];
	
		int n = m_entities.length;
		for (int i = 0; i < n; i++) {
			spec[i] = new PerfQuerySpec();
			PerfMetricId id = new PerfMetricId();
			id.setCounterId(m_info.getKey());
			// Metric keys starting with "disk." request every instance with "*"; all other keys
			// request only the empty instance string.
			if (m_config.getMetricKey().startsWith("disk.")) {
				id.setInstance("*");
			} else {
				id.setInstance("");
			}
			
			spec[i].setEntity(m_entities[i].getMOR());
			spec[i].setMetricId(new PerfMetricId[] {id});
			// Each query asks for a single sample per host at the refresh interval.
			spec[i].setMaxSample(1);
			spec[i].setIntervalId(m_refresh);
		}
		
		m_querySpec = spec;
	}
	
	private void determineCounterInfo() throws EsxiTopException {
		m_info = 
				PerfGroupingUtils.getInstance().getPerfInfoPerKey(true, m_config.getServiceInstance().getPerformanceManager(), 
						m_config.getMetricKey());

		// Fails construction when the key has no counter, rather than building specs with no
		// counter id.
		if (m_info == null) {
			throw new EsxiTopException("Error no metric available for key=" + m_config.getMetricKey());
		}
	}

	private void determineManagedEntity() throws EsxiTopException {
		m_entities = Utils.determineManagedEntities(m_config.getServiceInstance(), "HostSystem", null);
		
		// Only null is rejected here; an empty array reaches the m_entities[0] access in
		// determineRefreshRate.
		if (m_entities == null) {
			throw new EsxiTopException("Error determine managed entities");
		}
	}
	
	private void determineRefreshRate() throws EsxiTopException {
		// -1 acts as a sentinel; any failure of the summary call is wrapped in EsxiTopException
		// before the sentinel check.
		m_refresh = -1;
		
		try {
			PerfProviderSummary pps =
					m_config.getServiceInstance().getPerformanceManager().
						queryPerfProviderSummary(m_entities[0]);
			m_refresh = pps.getRefreshRate();
		} catch (Throwable e) {
			throw new EsxiTopException(e);
		}
		if (m_refresh == -1) {
			throw new EsxiTopException("Error determining refresh rate");
		}
		
	}
}

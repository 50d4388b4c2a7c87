/*
 * Queries performance data with the inherited query spec and sends one monitor value for each
 * metric sample of every entity returned. execute only delegates to process, which runs the query
 * against the performance manager from the monitor config and passes the result to processChilds.
 * processChilds resolves entity and host names and builds an options map for each sample from the
 * options given to setOptions. It then submits each sample through the injected submitter. Any
 * throwable raised while querying or submitting is logged and rethrown wrapped in
 * EsxiTopException.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.types.MetricInfo;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MulitSubmitMonitor extends AbstractMonitor implements Command {

	private static final Logger logger = LoggerFactory.getLogger(MulitSubmitMonitor.class);
	
	private IMonitorSubmitter m_monSubmitter;
	/**
	 * Base options from setOptions; each submission passes them through Utils.mergeOptions and
	 * adds its per-sample keys to the returned map.
	 */
	private HashMap<Object, Object> m_options;
	
	public MulitSubmitMonitor(IMonitorSubmitter monSub, MonitorConfig config) throws EsxiTopException {
		super(config);
		m_monSubmitter = monSub;
	}

	private void process() throws EsxiTopException {
		PerfEntityMetricBase[] bases;
        try {
            bases = m_config.getPerformanceManager().queryPerf(m_spec);
            if (bases != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Found %s child metric bases", (bases != null ? bases.length : "0")));
                }
                processChilds(bases);
            } else {
            	logger.warn("No metrics found for metric " + m_config.getMetricKey());
            }
        } catch (Throwable e) {
            logger.error("Error getting monitor value", e);
            throw new EsxiTopException("Error getting monitor value", e);
        }
	}

    private void processChilds(PerfEntityMetricBase[] childBases) throws EsxiTopException {
        if (childBases != null) {
            // Names are looked up once per query, using the entity type of the first base only, so
            // every base in the result is resolved against that one type.
            Map<String, ManagedEntity> entities = Utils.determineEntities2(
            		m_config.getServiceInstance(),
                    childBases[0].getEntity().getType());
            for (PerfEntityMetricBase base : childBases) {
                MetricInfo miList[] = Utils.getMetricInfos(base, counterToInfo);
                String name = Utils.determineEntityName(base, entities);
                // The host name may be null; the HOST_SYSTEM option is then left out, and null is
                // passed on to constructObject.
                String hostname = Utils.determineHostForVm(m_config.getServiceInstance().getServerConnection(), base);
                for (MetricInfo mi : miList) {
                    // Samples with no resolved entity name, or whose metric equals
                    // Double.MIN_VALUE, are dropped without any submission.
                    if (name != null && mi.getMetric() != Double.MIN_VALUE) {
                        HashMap<Object, Object> newOpts = Utils.mergeOptions(m_options);
                        newOpts.put(MessageOptions.UNIT.getValue(), mi.getUnit());
                        newOpts.put(MessageOptions.SAMPLETIME.getValue(),
                                SAMPLE_DATE_FORMAT.format(mi.getSampleTime().getTime()));
                        newOpts.put(MessageOptions.ENTITY.getValue(), name);
                        newOpts.put(MessageOptions.METRIC_KEY.getValue(), mi.getMetricKey());
                        if (hostname != null) {
                            newOpts.put(MessageOptions.HOST_SYSTEM.getValue(), hostname);
                        }
                        // The object key combines host, entity name, instance and metric key, so
                        // samples of different instances get distinct objects.
                        String object = Utils.constructObject(hostname, name, mi.getInstance(), mi.getMetricKey());
                        m_monSubmitter.submitMonitorValue(m_config.getMonitorName(), mi.getMetric(), 
                        		object, newOpts);
                    }
                }
            }
        }
    }
	

	public void execute() throws EsxiTopException {
		process();
	}

	/**
	 * Until this is called the field stays null, and that null is what processChilds hands to
	 * mergeOptions.
	 */
	public void setOptions(HashMap<Object, Object> options) {
		m_options = options;
	}
	
}

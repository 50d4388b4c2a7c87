/*
 * Builds vSphere performance queries for one configured metric over the entities the config
 * selects. The constructor runs initMonitor, which first resolves the managed entities and then
 * reads the refresh rate of the first one. It then resolves the metric key to counter
 * descriptions, decides between per-instance and aggregated data, and finally builds one
 * PerfQuerySpec per entity. Each step reads fields set by the earlier ones. The results stay in
 * protected fields: m_spec holds the queries, and counterToInfo maps each counter id back to its
 * description.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.utils.PerfGroupingUtils;
import com.britevio.esxi.utils.Utils;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSummaryType;
import com.vmware.vim25.mo.ManagedEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractMonitor 
{
	private static final int GROUP_NAME_STATS = 3;

	private static final int GROUP_NAME = 2;

	/**
	 * Instance value written into each PerfMetricId when allInstances is false.
	 */
	public static final String AGGREGATED_STATISTICS = "";
	
	/**
	 * Serves both as the per-instance filter in PerfMetricId and as the wildcard segment in metric
	 * keys such as "cpu.*.average".
	 */
	public static final String ALL_INSTANCES_STATISTICS = "*";
	
	/**
	 * Positions in a metric key split on dots, as in "group.name.rollup": "mem.usage.average"
	 * gives group "mem", name "usage" and rollup "average".
	 */
	public static final int GROUP_INDEX = 0;
	public static final int METRIC_INDEX = 1;
	public static final int STATS_TYPE_INDEX = 2;
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractMonitor.class);
	
	public DateFormat SAMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Counter groups whose metrics default to per-instance data when the config leaves
	 * allInstances null; see determineInstanceType.
	 */
	public final static Set<String> allInstSet = new HashSet<String>();
	
	static
	{
		allInstSet.add("disk");
		allInstSet.add("net");
	}
	
	protected MonitorConfig m_config;
	protected int m_refresh; 
	
	protected PerfQuerySpec[] m_spec;
	protected PerfCounterInfo[] m_info;
	/**
	 * Filled by createQuerySpec with one entry per resolved counter, keyed by the counter key.
	 */
	protected Map<Integer, PerfCounterInfo> counterToInfo =  new HashMap<Integer, PerfCounterInfo>();
	protected ManagedEntity[] m_me;
	protected boolean allInstances=false;
	
	public AbstractMonitor(MonitorConfig config) throws EsxiTopException
	{
		m_config = config;
		
		initMonitor();
	}

	public String getKey() {
		return m_config.getMetricKey();
	}
	

	public MonitorConfig getMonitorConfig()
	{
		return this.m_config;
	}
	
	/**
	 * Final, so subclasses can override the individual steps but not their order.
	 * determineRefreshRate needs m_me, and createQuerySpec needs m_me, m_info, allInstances and
	 * m_refresh.
	 */
	public final void initMonitor() throws EsxiTopException {
		
		m_me = determineManagedEntity();
		m_refresh = determineRefreshRate();
		
		m_info = determineCounterInfo();
		
		allInstances = determineInstanceType();
		
		m_spec = createQuerySpec();
	}
	
	/**
	 * An explicit Boolean from the config wins. Otherwise the first dot segment decides:
	 * "disk.read.average" gives "disk", which is in allInstSet, so true, while "cpu.usage.average"
	 * gives false.
	 */
	protected boolean determineInstanceType() 
	{
		if (m_config.getAllInstances()!=null)
		{
			return m_config.getAllInstances();
		}
		
		String[] splits = m_config.getMetricKey().split("\\.");
		
		return (allInstSet.contains(splits[0]));		
	}

	/**
	 * Returns null rather than an empty array when nothing matches. determineRefreshRate then
	 * fails on m_me[0], and that error is wrapped in EsxiTopException, so construction fails.
	 */
	protected ManagedEntity[] determineManagedEntity() throws EsxiTopException {
		
		ManagedEntity[] me = Utils.determineManagedEntities(this.m_config.getServiceInstance(),
				this.m_config.getEntityType(), this.m_config.getEntityName());
		
		if (me != null && me.length > 0)
		{
			return me;
		}
		
		return null;
	}
	
	/**
	 * Keys without "*" are looked up whole through PerfGroupingUtils. Keys with "*" must have two
	 * or three dot segments; any other count throws.
	 */
	protected PerfCounterInfo[] determineCounterInfo() throws EsxiTopException
	{
		if (this.m_config.getMetricKey() == null)
		{
			throw new EsxiTopException("No valid metric key found");
		}
		
		if (m_config.getMetricKey().contains("*"))
		{
			String[] keys = m_config.getMetricKey().split("\\.");
			
			if (keys == null)
			{
				throw new EsxiTopException("Could not determine metric key");
			}
			
			// Three-part form: the group's counters are narrowed first by name ("*" keeps all) and
			// then by rollup type. For example, "cpu.*.average" keeps every cpu counter whose
			// rollup type is average.
			if (keys.length == 3)
			{
				List<PerfCounterInfo> infos = PerfGroupingUtils.getInstance().getPerfInfoPerGroup(true, 
						this.m_config.getPerformanceManager(), 
						keys[GROUP_INDEX]);
			
				if ((infos == null) || (infos.size() == 0))
				{
					throw new EsxiTopException("Could not determine metric info");
				}
				
				String name = keys[METRIC_INDEX];
				String stats = keys[STATS_TYPE_INDEX];
				
				List<PerfCounterInfo> nameCollected = new ArrayList<PerfCounterInfo>();
				
				if (ALL_INSTANCES_STATISTICS.equals(name))
				{
					nameCollected.addAll(infos);
				}
				else
				{
					for (PerfCounterInfo info : infos)
					{
						if (info.getNameInfo().getKey().equals(name))  
						{
							nameCollected.add(info);
						}
					}
				}
				
				List<PerfCounterInfo> statsCollected = new ArrayList<PerfCounterInfo>();
				
				// When no name matched, this branch is skipped and the loop below runs over an
				// empty list, so the empty-result check after it throws.
				if (ALL_INSTANCES_STATISTICS.equals(stats) 
						&& (nameCollected.size() > 0))
				{
					statsCollected.addAll(nameCollected);
				}
				else
				{
					for (PerfCounterInfo info : nameCollected)
					{
						// The stats segment is turned into a PerfSummaryType by constant name, for
						// example "average", and compared with the counter's rollup type.
						if (info.getRollupType() == PerfSummaryType.valueOf(stats)) 
						{
							statsCollected.add(info);
						}
					}
				}
				
				if (statsCollected.size() == 0)
				{
					throw new EsxiTopException("No metrics found for name " + m_config.getMetricKey());
				}
				
				return statsCollected
						.toArray(new PerfCounterInfo[statsCollected.size()]);		
			}
			else if (keys.length == 2)
			{
					// Two-part form, with no rollup filter: "net.*" returns every counter of the
					// net group, and "net.x" returns every counter whose name key is "x".
					String name = keys[METRIC_INDEX];
					
					List<PerfCounterInfo> infos = PerfGroupingUtils.getInstance().getPerfInfoPerGroup(true, 
							this.m_config.getPerformanceManager(), keys[GROUP_INDEX]);
				
					// Like the three-part form, a name with no match throws.
					if (infos.size() == 0)
					{
						throw new EsxiTopException("No metrics found for group " + keys[GROUP_INDEX]);
					}
					
					if (ALL_INSTANCES_STATISTICS.equals(name))
					{
						return infos.toArray(new PerfCounterInfo[infos.size()]);
					}
					
					List<PerfCounterInfo> result = new ArrayList<PerfCounterInfo>();
					for (PerfCounterInfo info : infos)
					{
						if (info.getNameInfo().getKey().equals(name))  
						{
							result.add(info);
						}
					}
					
					if (result.size() == 0)
					{
						throw new EsxiTopException("No metrics found for name " + m_config.getMetricKey());
					}
					
					return result.toArray(new PerfCounterInfo[result.size()]);
			}
			
			// Reached when a wildcard key has one segment or more than three, for example "*" or
			// "a.b.c.*".
			throw new EsxiTopException("No perfcounter info found for key=" + m_config.getMetricKey());
			
		}
		
		// The single lookup result is wrapped in a one-element array.
		return new PerfCounterInfo[] { 
				PerfGroupingUtils.getInstance().getPerfInfoPerKey(true,
						this.m_config.getPerformanceManager(),
						this.m_config.getMetricKey()) };		
	}
	
	/**
	 * All entities share one PerfMetricId array, so every query asks for the same counters with
	 * the same instance filter.
	 */
	protected PerfQuerySpec[] createQuerySpec()
	{
		PerfQuerySpec[] spec = new PerfQuerySpec[m_me.length];
		
		PerfMetricId[] ids = new PerfMetricId[m_info.length];
		
		for (int i=0, n=m_info.length; i<n; i++) 	
		{
			ids[i] = new PerfMetricId();
			ids[i].setCounterId(m_info[i].getKey());

			if (allInstances)
			{
				ids[i].setInstance(ALL_INSTANCES_STATISTICS);
			}
			else
			{
				ids[i].setInstance(AGGREGATED_STATISTICS);  
			}
			
			counterToInfo.put(m_info[i].getKey(), m_info[i]);
		}
		
		if (ids.length > 0)
		{
			for (int i=0, n=m_me.length; i<n; i++)
			{
				// Each query asks for only the latest sample, at the interval read by
				// determineRefreshRate.
				spec[i] = new PerfQuerySpec();
				spec[i].setEntity(m_me[i].getMOR());
				spec[i].setMetricId(ids);
				spec[i].setMaxSample(1);   // -- TODO maybe configurable
				spec[i].setIntervalId(m_refresh);
			}
		}
		
		return spec;
	}
	
	/**
	 * Reads the refresh rate of the first entity only and applies it to every query. Any failure,
	 * including a null m_me, is wrapped in EsxiTopException, so the initial -1 is never returned.
	 */
	protected int determineRefreshRate() throws EsxiTopException
	{
		int refresh = -1;
		
		try
		{
			PerfProviderSummary pps = m_config.getPerformanceManager().queryPerfProviderSummary(m_me[0]);
			refresh = pps.getRefreshRate();	
		}
		catch(Throwable err)
		{
			throw new EsxiTopException(err);
		}
		
		if (logger.isDebugEnabled())
			logger.debug(String.format("Refresh Intervall=%s", refresh));
		
		return refresh;
	}

	public int getRefreshRateSeconds() {
		return m_refresh;
	}

}

/*
 * Static helpers over the vSphere managed-object API that find inventory entities, turn
 * performance query results into MetricInfo records and build colon-joined labels. Inventory
 * lookups always start from the service instance's root folder and search by managed object type
 * name. Entity names are resolved by matching the MOR value string of a metric's entity against
 * the found entities, either by scanning an array or by looking it up in a map. Metric conversion
 * reads the last sample of each integer series and labels it through a
 * counter-id-to-PerfCounterInfo map. Checked vSphere faults are rethrown as EsxiTopException, and
 * the shared logger and date format are used only for logging.
 */
package com.britevio.esxi.utils;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MetricInfo;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	public static final Logger logger = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Short date with medium time in German locale; it is shared by every caller and only formats
	 * sample timestamps in debug output.
	 */
	private static final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT,	DateFormat.MEDIUM, Locale.GERMAN);

	/**
	 * Get entities of the given type
	 * 
	 * @param si
	 * @param type
	 * @return
	 * @throws EsxiTopException
	 */
	public static ManagedEntity[] determineEntities(
			ServiceInstance si, String type) throws EsxiTopException {
		// determine entities of given type
		Folder root = si.getRootFolder();
		// The navigator walks the whole tree below the root folder, so the result covers every
		// entity of the type, not just direct children.
		InventoryNavigator inv = new InventoryNavigator(root);
		ManagedEntity[] ent = null;
		try {
			ent = inv.searchManagedEntities(type);
		} catch (InvalidProperty e) {
			// All three fault kinds are wrapped with the same message, so callers see one
			// exception type and must read the cause to tell them apart.
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RuntimeFault e) {
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RemoteException e) {
			throw new EsxiTopException("Error dermine entity name", e);
		}

		return ent;
	}

	/**
	 * Determine entities for a given service instance, mapped by their MOR value
	 * @param si
	 * @param type
	 * @return
	 * @throws EsxiTopException
	 */
	public static Map<String,ManagedEntity> determineEntities2(
			ServiceInstance si, String type) throws EsxiTopException {
		// determine entities of given type
		Folder root = si.getRootFolder();
		InventoryNavigator inv = new InventoryNavigator(root);
		ManagedEntity[] ent = null;
		// Keyed by MOR value; if two entities share a value, the later one overwrites the earlier
		// one.
		HashMap<String,ManagedEntity> m_mapMORvalueToName = new HashMap<String, ManagedEntity>();
		try {
			ent = inv.searchManagedEntities(type);
			for(ManagedEntity me : ent) {
				// Building the map once lets the map overload of determineEntityName resolve each
				// metric in one lookup instead of scanning the array per metric.
				m_mapMORvalueToName.put(me.getMOR().get_value(), me);
			}
		} catch (InvalidProperty e) {
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RuntimeFault e) {
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RemoteException e) {
			throw new EsxiTopException("Error dermine entity name", e);
		}

		return m_mapMORvalueToName;
	}


	/**
	 * Determine the entity name for the given metric
	 * @param value
	 * @param entities
	 * @return
	 */
	public static String determineEntityName(PerfEntityMetricBase value,
			ManagedEntity[] entities) {

		// Linear scan that returns the first entity whose MOR value equals the metric's entity
		// value; only the value string is compared, not the type. Null slots are skipped, and null
		// is returned when nothing matches or the array is null or empty.
		if (entities != null && entities.length > 0) {
			for (ManagedEntity entity : entities) {
				if (entity != null) {

					// compare name and value
					if(value.getEntity().getVal().equals(entity.getMOR().get_value()))
						return entity.getName();

				}
			}
		}

		return null;
	}

	/**
	 * Determines the name for the given MOR (ManagedObjectReference)
	 * @param value PerfEntityMetricBase
	 * @param entities Map<String, ManagedEntity>
	 * @return
	 */
	public static String determineEntityName(PerfEntityMetricBase value,
			Map<String, ManagedEntity> entities) {
		// The map must not be null; a missing key yields null rather than an exception.
		ManagedEntity me = entities.get(value.getEntity().getVal()); 
		if (me != null) {
			return me.getName();
		}

		return null;
	}
	
	/**
	 * Determines the name for the given MOR
	 * @param si
	 * @param base
	 * @return
	 * @throws EsxiTopException
	 */
	public static String determineEntityName(
			ServiceInstance si, PerfEntityMetricBase base) throws EsxiTopException {
		// determine entities of given type
		Folder root = si.getRootFolder();
		InventoryNavigator inv = new InventoryNavigator(root);
		ManagedEntity[] ent = null;
		try {
			// Searches only entities of the metric's own type, so every call makes its own
			// inventory round trip before the same value scan as the array overload.
			ent = inv.searchManagedEntities(base.getEntity().getType());
		} catch (InvalidProperty e) {
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RuntimeFault e) {
			throw new EsxiTopException("Error dermine entity name", e);
		} catch (RemoteException e) {
			throw new EsxiTopException("Error dermine entity name", e);
		}
		
		if (ent != null) {
			for (ManagedEntity entity : ent) {
				if (entity != null) {

					// compare name and value
					if(base.getEntity().getVal().equals(entity.getMOR().get_value()))
						return entity.getName();

				}
			}
		}

		return null;
	}
	
	/**
	 * determine the metric infos
	 * @param perfEntityBase
	 * @param info
	 * @return
	 * @throws EsxiTopException
	 */
	public static MetricInfo[] getMetricInfos(
			PerfEntityMetricBase perfEntityBase,
			Map<Integer, PerfCounterInfo> info) throws EsxiTopException {
		
		// Stays null when the input is not a PerfEntityMetric or has no series, so callers must
		// handle a null array.
		MetricInfo[] mi = null;
		
		if(perfEntityBase!=null&&perfEntityBase instanceof PerfEntityMetric) {
			
			PerfEntityMetric perfMetric = (PerfEntityMetric) perfEntityBase;
			
			PerfSampleInfo[] infos = perfMetric.getSampleInfo();
			
			if(logger.isDebugEnabled()) {
				logger.debug(String.format("Found %s sample infos", infos!=null?infos.length:"0"));
				
				if(infos!=null)
				for(PerfSampleInfo sampleInfo : infos) {
					logger.debug(String.format("Sampleinfo with interval %s and timestamp %s ",
							sampleInfo.getInterval(),
							format.format(sampleInfo.getTimestamp().getTime())));
				}
			}
			
			PerfMetricSeries[] vals = perfMetric.getValue();
			
			if(logger.isDebugEnabled()) {
				logger.debug(String.format("Found %s performance metric series", vals!=null?vals.length:"0"));
			}
			
			if(vals!=null) {
				// The result has the same length as the series array; slots for series that are
				// not integer series stay null, so index i always matches vals[i].
				mi = new MetricInfo[vals.length];	
			
			for(int i=0;i<vals.length;i++) {
				if(vals[i] instanceof PerfMetricIntSeries) {
					PerfMetricIntSeries intVal = (PerfMetricIntSeries) vals[i];
					
					long[] values = intVal.getValue();
					
					// Only the most recent sample is kept, and the series must hold at least one
					// value or this index fails.
					long lastValue = values[values.length-1];
					
					if(logger.isDebugEnabled())
						logger.debug(String.format("Found %s values for metricId %s and instance %s", 
							values!=null?values.length:"0",
							intVal.getId().getCounterId(),intVal.getId().getInstance()));

					mi[i] = new MetricInfo();
					
					PerfMetricId metricId = intVal.getId();
					mi[i].setInstance(metricId.getInstance());
					
					// Counter ids without an entry in the map still produce a record, with unit
					// and key set to "error" and the raw last value, but no sample time.
					PerfCounterInfo counterInfo = info.get(intVal.getId().getCounterId());
					if(counterInfo==null) {
						mi[i].setUnit("error");
						mi[i].setMetricKey("error");
						mi[i].setMetric(lastValue);
					} else {

						ElementDescription unitInfo = counterInfo.getUnitInfo();
						ElementDescription groupInfo = counterInfo.getGroupInfo();
						ElementDescription nameInfo = counterInfo.getNameInfo();

						mi[i].setUnit(unitInfo.getKey());
						// The key joins group, name and rollup with dots, e.g. group "cpu", name
						// "usage" and rollup "average" give "cpu.usage.average".
						mi[i].setMetricKey(groupInfo.getKey() + "."
								+ nameInfo.getKey() + "."
								+ counterInfo.getRollupType().toString());

						if ("percent".equals(mi[i].getUnit())) {
							// Integer division drops the fraction: a raw value of 4567 becomes 45.
							mi[i].setMetric(lastValue / 100);
						} else {
							mi[i].setMetric(lastValue);
						}
						
						// Takes the timestamp of the last sample info to pair with the last value,
						// so sample infos must be present and non-empty here.
						mi[i].setSampleTime(infos[infos.length-1].getTimestamp());
					}
				}
			}
			}
		}
		
		return mi;
	}
	
	/**
	 * Get a list of performance metrics for given PerfEntityMetricBase 
	 * @param perfEntityBase
	 * @param info
	 * @return
	 * @throws EsxiTopException
	 */
	public static List<MetricInfo> getMetricInfo(
			PerfEntityMetricBase perfEntityBase,
			Map<Integer, PerfCounterInfo> info) throws EsxiTopException {
		
		// Unlike getMetricInfos, this returns an empty list instead of null, leaves out
		// non-integer series entirely and does not record the series instance.
		List<MetricInfo> result=new ArrayList<MetricInfo>();
		
		if(perfEntityBase!=null&&perfEntityBase instanceof PerfEntityMetric) {
			
			PerfEntityMetric perfMetric = (PerfEntityMetric) perfEntityBase;
			
			PerfSampleInfo[] infos = perfMetric.getSampleInfo();
			
			if(logger.isDebugEnabled()) {
				logger.debug(String.format("Found %s sample infos", infos!=null?infos.length:"0"));
				
				if(infos!=null)
				for(PerfSampleInfo sampleInfo : infos) {
					logger.debug(String.format("Sampleinfo with interval %s and timestamp %s ",
							sampleInfo.getInterval(),
							format.format(sampleInfo.getTimestamp().getTime())));
				}
			}
			
			PerfMetricSeries[] vals = perfMetric.getValue();
			
			if(logger.isDebugEnabled()) {
				logger.debug(String.format("Found %s performance metric series", vals!=null?vals.length:"0"));
			}
			
			if(vals!=null)
			for(PerfMetricSeries pms:vals) {

				if(pms instanceof PerfMetricIntSeries) {
					PerfMetricIntSeries intVal = (PerfMetricIntSeries) pms;
					
					long[] values = intVal.getValue();
										
					if(logger.isDebugEnabled())
						logger.debug(String.format("Found %s values for metricId %s ", 
							values!=null?values.length:"0",
							intVal.getId().getCounterId()));

					MetricInfo mi = new MetricInfo();
					
					PerfCounterInfo counterInfo = info.get(intVal.getId().getCounterId());
					if(counterInfo==null) {
						mi.setUnit("error");
						mi.setMetricKey("error");
						// Same "error" fallback as the array version: the raw last value is stored
						// without scaling and without a sample time.
						mi.setMetric(values[values.length-1]);
					} else {

						ElementDescription unitInfo = counterInfo.getUnitInfo();
						ElementDescription groupInfo = counterInfo.getGroupInfo();
						ElementDescription nameInfo = counterInfo.getNameInfo();

						mi.setUnit(unitInfo.getKey());
						mi.setMetricKey(groupInfo.getKey() + "."
								+ nameInfo.getKey() + "."
								+ counterInfo.getRollupType().toString());

						if ("percent".equals(mi.getUnit())) {
							// Percent values are cut to whole numbers by integer division, e.g.
							// 9950 becomes 99.
							mi.setMetric( values[values.length-1] / 100);
						} else {
							mi.setMetric( values[values.length-1]);
						}
						
						mi.setSampleTime(infos[infos.length-1].getTimestamp());
					}
					
					result.add(mi);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Determine managed entities for given object
	 * @param si
	 * @param type
	 * @param name
	 * @return
	 * @throws EsxiTopException
	 */
	public static ManagedEntity[] determineManagedEntities(ServiceInstance si, String type, String name) throws EsxiTopException {
		
		ManagedEntity[] entities = null;
		
		// A null type returns null at once without contacting the server.
		if(type==null)
			return entities;

		// determine entities of given type
		Folder root = si.getRootFolder();
		InventoryNavigator inv = new InventoryNavigator(root);

		try {
			// if name is not given
			if(name==null||"*".equals(name)) {
				// A null name or "*" selects every entity of the type.
				entities = inv.searchManagedEntities(type);
			} else {
				// if name is given
				ManagedEntity me = inv.searchManagedEntity(type, name);
				// A single named match is wrapped in a one-element array; if nothing matches,
				// entities stays null rather than empty.
				if(me!=null)
					entities = new ManagedEntity[] { me };
			}
		} catch (InvalidProperty e) {
			// Each fault is logged here and then rethrown, so it may appear again in the caller's
			// logs.
			logger.error("EsxiTop->determineManagedEntities: ", e);
			throw new EsxiTopException("EsxiTop->determineManagedEntities: ", e);
		} catch (RuntimeFault e) {
			logger.error("EsxiTop->determineManagedEntities: ", e);
			throw new EsxiTopException("EsxiTop->determineManagedEntities: ", e);
		} catch (RemoteException e) {
			logger.error("EsxiTop->determineManagedEntities: ", e);
			throw new EsxiTopException("EsxiTop->determineManagedEntities: ", e);
		}
		
		return entities;
	}
	

	/**
	 * Copies the given options into a new map
	 * @param opts
	 * @return
	 */
	public static HashMap<Object, Object> mergeOptions(HashMap<Object, Object> opts) {

		// Shallow copy: keys and values are shared with the source map, and a null source yields
		// an empty map.
		HashMap<Object, Object> newOpts = new HashMap<Object, Object>();

		if (opts != null) {
			Set<Object> set = opts.keySet();
			for (Object obj : set) {
				newOpts.put(obj, opts.get(obj));
			}
		}

		return newOpts;
	}


	/**
	 * Perform query for performance metrics
	 * @param pm
	 * @param querySpec
	 * @return
	 * @throws EsxiTopException
	 */
	public static PerfEntityMetricBase[] queryPerformanceManager(PerformanceManager pm, PerfQuerySpec[] querySpec) throws EsxiTopException {

		try {
			// Passes all query specs in one call and returns the server's result unchanged,
			// wrapping faults after logging them.
			return pm.queryPerf(querySpec);
		} catch (RuntimeFault e) {
			logger.error("Error query performance manager", e);
			throw new EsxiTopException("Error query performance manager", e);
		} catch (RemoteException e) {
			logger.error("Error query performance manager", e);
			throw new EsxiTopException("Error query performance manager", e);
		}
	}


	/**
	 * Determine host name for a given VM
	 * 
	 * @param conn
	 * @param base
	 * @return
	 */
	public static String determineHostForVm(ServerConnection conn,
			PerfEntityMetricBase base) {
		
		String hostname = null;
		
		// Only virtual machine metrics are resolved; any other entity type gives null.
		if("VirtualMachine".equals(base.getEntity().getType())) {
			
			// Wraps the metric's MOR in a proxy object without a server lookup; data is fetched
			// only when a property is read.
			VirtualMachine vm = new VirtualMachine(conn, base.getEntity());
			
			 hostname = Utils.determineHost(conn, vm);
		}
		
		return hostname;
	}


	/**
	 * Determine hostname for given mor
	 * 
	 * @param conn
	 * @param hostMor
	 * @return
	 */
	public static String determineHost(ServerConnection conn, ManagedObjectReference hostMor) {
		
		String hostname = null;
		
		HostSystem host = new HostSystem(conn, hostMor);
		
		// Reading the name fetches that property from the server through the connection.
		hostname = host.getName();
		
		return hostname;
	}


	/**
	 * Determine host for VM
	 * @param conn
	 * @param vm
	 * @return
	 */
	public static String determineHost(ServerConnection conn, VirtualMachine vm) {
		
		// The VM's runtime info supplies the MOR of the host it currently runs on, which is then
		// resolved to a name.
		return Utils.determineHost(conn, vm.getRuntime().getHost());
	}


	/**
	 * Builds a colon separated string from the given arguments
	 * @param args
	 * @return
	 */
	public static String constructObject(String... args) {
		// Every argument is followed by a colon, including the last: ("esx1", "vm1") gives
		// "esx1:vm1:", a null argument is written as "null", and no arguments give "".
		StringBuilder builder = new StringBuilder();
		
		if(args!=null) {
			for(String arg:args) {
				builder.append(arg);
				builder.append(":");
			}
		}
		return builder.toString();
	}
	
	/**
	 * Builds a colon separated string from the given arguments, skipping null parts
	 * @param hostname
	 * @param entityName
	 * @param instance
	 * @param key
	 * @return
	 */
	public static String constructObject(String hostname, String entityName, String instance, String key) {
		// Null parts are skipped, and the key always comes last with no trailing colon: ("esx1",
		// null, "0", "cpu.usage.average") gives "esx1:0:cpu.usage.average".
		StringBuilder builder = new StringBuilder();
		
		if(hostname!=null) {
			builder.append(hostname);
			builder.append(":");
		}
		
		if(entityName!=null) {
			builder.append(entityName);
			builder.append(":");
		}
		
		if(instance!=null) {
			builder.append(instance);
			builder.append(":");
		}
		builder.append(key);
		
		return builder.toString();
	}


}

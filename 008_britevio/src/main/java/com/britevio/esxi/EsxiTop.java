/*
 * Runs ESXi queries in two ways: as a one-shot action, where run parses options, connects,
 * performs a single operation and returns its text; and as a monitor extension, where the
 * two-argument constructor prepares options and each runMonitor call executes a Command built once
 * by CommandFactory. The analyser, connection attributes, connection and service instance are
 * fields shared by both paths. For monitoring, the message submitter and monitor submitter must be
 * set before runMonitor, because its failure paths send through m_msgSubmit and the factory
 * receives both. Teardown happens in stop, and only after a successful initialisation.
 */
package com.britevio.esxi;

import com.britevio.esxi.command.AbstractMonitor;
import com.britevio.esxi.command.Command;
import com.britevio.esxi.command.CommandFactory;
import com.britevio.esxi.connection.ConnectionAttributes;
import com.britevio.esxi.connection.EsxiConnection;
import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.monitor.MultiColMonSubmitter;
import com.britevio.esxi.options.CommandLineAnalyser;
import com.britevio.esxi.types.CLIOpts;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.types.MonitorType;
import com.britevio.esxi.types.Operation;
import com.britevio.esxi.types.Severity;
import com.britevio.esxi.utils.PropertyReader;
import com.britevio.esxi.utils.StringUtils;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IAction;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.HostListSummaryQuickStats;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsxiTop implements IAction, IMonitorExt {
	
	public static final Logger logger = LoggerFactory.getLogger(EsxiTop.class);
	
	/**
	 * Runs the action with a timeout of 0 and prints whatever text it returns, including error or
	 * help text.
	 */
	public static void main(String[] args)  {
		EsxiTop t = new EsxiTop();
		System.out.println(t.run(args, 0));
	}
	
	/**
	 * Trims the arguments before they reach the constructor, so the analyser and the debug dump
	 * both see the trimmed values.
	 */
	public static EsxiTop getInstance(String monitor, String[] args) {
		logger.info("Create EsxiTop instance for monitor " + monitor);
		
		args = StringUtils.trimArgs(args);
		
		if (logger.isDebugEnabled()) {	
			StringUtils.printArgsAsDebug(args, logger);
		}
		
		return new EsxiTop(monitor, args);
	}
	
	/**
	 * Prepares a monitor instance without connecting; options are analysed only on the first
	 * runMonitor call. The return value is fixed here, e.g. monitor "cpu" gives "cpu=0".
	 */
	public EsxiTop(String monitor, String[] args) {
		m_monitor = monitor;
		m_ret = m_monitor+"=0";
		
		Properties props = PropertyReader.init(args, currentWorkDir);

		analyser = new CommandLineAnalyser(args, props);
	}
	
	/**
	 * Used for the action path, where run builds the analyser itself; runMonitor needs the
	 * analyser that only the other constructor creates.
	 */
	public EsxiTop() {
	}	
	
	/**
	 * Returns the operation's text, the option diagnostics, a connection failure report or the
	 * help text; failures become output rather than exceptions.
	 */
	public String run(String[] parameters, int timeout) {
		
		Properties props = PropertyReader.init(parameters, currentWorkDir);
		String result = null;
		
		// The length check keeps the debug log from dereferencing a null parameter array.
		if (logger.isDebugEnabled()) {
			int len = parameters != null ? parameters.length : 0;
			logger.debug("Action called with " + len + " args: ");
			StringUtils.printArgsAsDebug(parameters, logger);
		}
		
		StringWriter str = new StringWriter();
		PrintWriter pw = new PrintWriter(str);
		// A fresh analyser on each call; when the options fail, the diagnostics collected in pw
		// are returned before any connection is attempted.
		analyser = new CommandLineAnalyser(parameters, props);
		if (!analyser.analyseOptions(pw)) {
			return str.toString();
		}
		
		// m_attrs keeps the entity name and type for the MONITOR case, and a separately fetched
		// copy configures the connection.
		m_attrs = analyser.getConnectionAttributes();
		connection = new EsxiConnection(analyser.getConnectionAttributes());
		
		// The operation is read before connecting, so a missing operation still connects, then
		// reaches the help-text branch and disconnects.
		Operation op = analyser.getOperation();
		try {
			// A failed connect returns the message plus the stack trace as text straight away.
			m_si = connection.connect();
		}
		catch (EsxiTopException e) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bos);
			ps.append("Connection failed. ");
			ps.append(e.getMessage() + "\n");
			e.printStackTrace(ps);
			result = bos.toString();
			return result;
		}
		
		// Every case except CLUSTER_INFO catches Throwable itself, and getClustersInfo catches
		// internally, so control always reaches the disconnect below once connected.
		if (op != null) {
			switch (op) {
			
			case PERFORMANCE_INFO:
				try {
					result = getPerformanceInfo();
				}
				catch (Throwable e) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bos);
					ps.append(e.getMessage()+"\n");
					e.printStackTrace(ps);
					result = bos.toString();
				}
				break;
				
			case MONITOR:
				try {
					String key = analyser.getAttributeValue(CLIOpts.MONITOR_NAME);
					String type = analyser.getAttributeValue(CLIOpts.MONITOR_TYPE);
					String aggregatedStr = analyser.getAttributeValue(CLIOpts.ALL_INSTANCES);
					// Three states: null when the option is absent, otherwise Boolean.valueOf,
					// which is true only for "true" in any case, so "yes" gives false.
					Boolean allInstances = aggregatedStr != null ? Boolean.valueOf(aggregatedStr) : null;
					// "-prr" is matched against the raw arguments, not through the analyser's
					// option handling.
					boolean print_refresh_rate = Arrays.asList(analyser.getArgs()).contains("-prr");
					// Collects the command's values so they can be rendered as text; the factory
					// gets no message submitter here.
					MultiColMonSubmitter mon = new MultiColMonSubmitter();
					
					CommandFactory factory = new CommandFactory(null, mon);
					
					Command cmd = factory.createCommand(m_si, 
							m_attrs.getEntityName(), 
							m_attrs.getEntityType(),
							MonitorType.get(type),
							key, 
							"ActionMonitor",
							allInstances);
					cmd.execute();
					// The refresh rate is added only when the command is an AbstractMonitor, as in
					// "refresh_rate=20sec"; other commands give a plain result.
					if(print_refresh_rate && cmd instanceof AbstractMonitor) {
						result = mon.toResult("refresh_rate=" + ((AbstractMonitor)cmd).getRefreshRateSeconds() + "sec");
					}
					else {
					    result = mon.toResult(null);
					}
				}
				// catch Throwable so any failure is returned as output instead of being thrown
				catch (Throwable e) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bos);
					ps.append(e.getMessage()+"\n");
					e.printStackTrace(ps);
					result = bos.toString();
				}
				break;
			
			case LISTVMS:
				// produce a list of virtual machines detected on the ESXi server.
				// including state and status
				try { 
					// Left-justified columns of 50, 50, 20, 25 and 20 characters separated by '|';
					// the row of "-" cells acts as a separator under the header.
					String format = "%-50s|%-50s|%-20s|%-25s|%-20s\n";
					StringBuilder builder = new StringBuilder(String.format(format, "VM-Name", "HostSystem", "PowerStatus", "Guest Heartbeat Status", "Tool Status"));
					builder.append(String.format(format, "-", "-", "-", "-", "-"));
					// Entities that are not VirtualMachine instances are skipped in the loop.
					ManagedEntity[] entities = Utils.determineManagedEntities(m_si, VirtualMachine.class.getSimpleName(), null);
					if (entities != null) {
						for (ManagedEntity entity : entities) {
							if (entity instanceof VirtualMachine) {
								VirtualMachine vm = (VirtualMachine) entity;
								VirtualMachineSummary sum = vm.getSummary();
								VirtualMachineRuntimeInfo runtime = vm.getRuntime();
								ManagedObjectReference hmor = runtime.getHost();
								// The host name is resolved by wrapping the runtime host reference
								// with the VM's server connection.
								HostSystem host = new HostSystem(vm.getServerConnection(), hmor);
								builder.append(String.format(format, vm.getName(), 
										host.getName(),
										runtime.getPowerState().name(),
										sum.getQuickStats().getGuestHeartbeatStatus().name(),
										String.valueOf(sum.getGuest().getToolsStatus())));
							}
						}
						result = builder.toString();
					}
					else {
						// With no entities, the result is just the header and separator rows.
						result = builder.toString();
					}
				}
				catch (Throwable e) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bos);
					ps.append(e.getMessage()+"\n");
					e.printStackTrace(ps);
					result = bos.toString();
				}
				break;
				
			// Any failure is turned into output here instead of propagating out of run.
			case LISTHOSTS:
				try {
					// Two columns, host name padded to 50 and power state to 20.
					String format = "%-50s|%-20s\n";
					StringBuilder builder = new StringBuilder(String.format(format, "HostSystem", "PowerStatus"));
					builder.append(String.format(format, "-", "-"));
					
					ManagedEntity[] entities = Utils.determineManagedEntities(m_si, HostSystem.class.getSimpleName(), null);
					if (entities != null) {
						for (ManagedEntity entity : entities) {
							if (entity instanceof HostSystem) {
								HostSystem hs = (HostSystem) entity;
								HostRuntimeInfo runtime = hs.getRuntime();
								builder.append(String.format(format,
										hs.getName(),
										runtime.getPowerState().name()));
							}
						}
					}
					
					// Reached with or without entities; an empty inventory yields only the two
					// header rows.
					result = builder.toString();
				}
				catch (Throwable e) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bos);
					ps.append(e.getMessage()+"\n");
					e.printStackTrace(ps);
					result = bos.toString();
				}
				break;
				
			case CLUSTER_INFO:
				StringBuilder sb = getClustersInfo();
				result = sb.toString();
				break;

			default:
				result = "no operation selected";
				break;
			}
		}
		else {
			result = analyser.getBasicHelpText("Operation missing");
		}
		
		// Runs after every operation branch, including the missing-operation help text.
		connection.disconnect();
		return result;
	}

	/**
	 * Builds a text block per cluster, each line prefixed with "[name]", summing host quick stats,
	 * VM counts, datastore space and resource pool memory figures. Any exception outside the
	 * per-host loop stops the report and appends "Error: ..." after the partial text already
	 * built.
	 */
	public StringBuilder getClustersInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			ManagedEntity[] arr = Utils.determineEntities(m_si, ClusterComputeResource.class.getSimpleName());

			for (ManagedEntity me : arr) {
				if (me instanceof ComputeResource) {
					ClusterComputeResource cr = (ClusterComputeResource) me;

					sb.append("Cluster: ").append(cr.getName()).append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" Status: ").append(cr.getOverallStatus()).append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" Hosts: ");

					// Totals are reset for each cluster.
					long usedMem = 0L, usedCPU = 0L;
					int cpuFairness = 0, memFairness = 0, vmTotal = 0, vmRunning = 0, hostCountOnline = 0;
					int hostL = cr.getHosts().length; 
					for (int i=0; i<hostL; i++) {
						// A host that throws is skipped, but counters it already added stay;
						// hostCountOnline rises only after its CPU, memory and fairness figures
						// are read.
						try {
							HostSystem hs = cr.getHosts()[i];
							if (i > 0) sb.append(", ");
							sb.append(hs.getName());
							HostListSummaryQuickStats quickStats = hs.getSummary().getQuickStats();
							// Quick-stats CPU is summed in MHz and memory in MB, matching the
							// units printed below.
							usedCPU += quickStats.getOverallCpuUsage();
							usedMem += quickStats.getOverallMemoryUsage();
							// Fairness is left out where the server has none (e.g. no DRS): it counts as 0.
							cpuFairness += quickStats.getDistributedCpuFairness() != null ? quickStats.getDistributedCpuFairness() : 0;
							memFairness += quickStats.getDistributedMemoryFairness() != null ? quickStats.getDistributedMemoryFairness() : 0;
							hostCountOnline++;

							// A failure while listing VMs skips only that host's VM counting; the
							// host stays counted as online.
							try {
								VirtualMachine[] vmList = hs.getVms();
								vmTotal += vmList.length;
								for (VirtualMachine vm: vmList) {
									// Anything not poweredOff counts as running, so suspended VMs
									// are included.
									if (vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
										vmRunning++;
									}
								}
							}
							catch (Throwable th) {
								continue;
							}
						}
						catch (Throwable th) {
							continue;
						}
					}
					sb.append('\n');

					// Fairness becomes an integer average over hosts whose stats were read, e.g. a
					// sum of 2500 over 3 hosts gives 833; the guard avoids dividing by zero.
					if (hostCountOnline > 0) {
						cpuFairness /= hostCountOnline;
						memFairness /= hostCountOnline;
					}
					sb.append('[').append(cr.getName()).append(']').append(" VMs Running/Total: ").append(vmRunning).append('/').append(vmTotal).append("\n");
					ComputeResourceSummary crs = cr.getSummary();
					// Integer percentage with the divisor held at least 1, e.g. 4000 of 16000 MHz
					// gives 25; a total of 0 prints the raw used value instead of throwing.
					sb.append('[').append(cr.getName()).append(']').append(" CPU Used/Effective: ").append(usedCPU).append('/').append(crs.getTotalCpu()).append(" MHz (").append(usedCPU * 100L / Math.max(1, crs.getTotalCpu())).append("%)\n");
					// Total memory is in bytes and is converted to MB to match usedMem, e.g.
					// 68719476736 bytes gives 65536 MB.
					long tmem = crs.getTotalMemory() / 1048576L;
					sb.append('[').append(cr.getName()).append(']').append(" Memory Used/Effective: ").append(usedMem).append('/').append(tmem).append(" MB (").append(usedMem * 100L / Math.max(1L, tmem)).append("%)\n");

					long freeDiskSpace = 0L, capacityDiskSpace = 0L;
					// Free space and capacity are summed in bytes across the cluster's datastores.
					for (int i=0; i<cr.getDatastores().length; i++) {
						Datastore ds = cr.getDatastores()[i];
						freeDiskSpace += ds.getSummary().getFreeSpace();
						capacityDiskSpace += ds.getSummary().getCapacity();
					}
					// 1024*1024*1024 fits in an int; each total is truncated to whole GB before
					// subtraction, e.g. capacity 500.9 and free 100.2 give 500, 100 and 400 used.
					freeDiskSpace /= 1024 * 1024 * 1024; // GB
					capacityDiskSpace /= 1024 * 1024 * 1024; // GB
					long usedDiskSpace = capacityDiskSpace - freeDiskSpace;
					sb.append('[').append(cr.getName()).append(']').append(" Disks Used/Effective: ").append(usedDiskSpace).append('/').append(capacityDiskSpace).append(" GB (").append(usedDiskSpace * 100L / Math.max(1L, capacityDiskSpace)).append("%)\n");

					sb.append('[').append(cr.getName()).append(']').append(" Hosts Effective/Total: ").append(crs.getNumEffectiveHosts()).append('/').append(crs.getNumHosts()).append('\n');

					// Each of these four lines fetches the resource pool summary again.
					sb.append('[').append(cr.getName()).append(']').append(" OverheadMemory: ").append(cr.getResourcePool().getSummary().getQuickStats().getOverheadMemory()).append(" MB").append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" ConsumedOverheadMemory: ").append(cr.getResourcePool().getSummary().getQuickStats().getConsumedOverheadMemory()).append(" MB").append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" SwappedMemory: ").append(cr.getResourcePool().getSummary().getQuickStats().getSwappedMemory()).append(" MB").append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" BalloonedMemory: ").append(cr.getResourcePool().getSummary().getQuickStats().getBalloonedMemory()).append(" MB").append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" CpuFairness: ").append(cpuFairness).append('\n');
					sb.append('[').append(cr.getName()).append(']').append(" MemoryFairness: ").append(memFairness).append('\n');
				}
				// Appended for every entity returned, including those skipped by the instanceof
				// check.
				sb.append("\n");
			}
		}
		catch (Throwable e) {
			// Falls back to the exception class when there is no message.
			sb.append("Error: ").append(e.getMessage() == null ? e.getClass().toString() : e.getMessage());
		}
		return sb;
	}
	
	/**
	 * DEBUG ONLY METHOD -- prints the resource pool quick stats of a cluster
	 */
	private void printCCRStats(ClusterComputeResource cr) {
		// Writes to standard output rather than the logger and re-fetches the resource pool
		// summary for every line.
		System.out.println("GuestMemoryUsage " + cr.getResourcePool().getSummary().getQuickStats().getGuestMemoryUsage());
		System.out.println("HostMemoryUsage " + cr.getResourcePool().getSummary().getQuickStats().getHostMemoryUsage());
		System.out.println("OverallCpuUsage() " + cr.getResourcePool().getSummary().getQuickStats().getOverallCpuUsage());
		System.out.println("DynamicType " + cr.getResourcePool().getSummary().getQuickStats().getDynamicType());

		System.out.println("BalloonedMemory " + cr.getResourcePool().getSummary().getQuickStats().getBalloonedMemory());
		System.out.println("CompressedMemory() " + cr.getResourcePool().getSummary().getQuickStats().getCompressedMemory());
		System.out.println("ConsumedOverheadMemory() " + cr.getResourcePool().getSummary().getQuickStats().getConsumedOverheadMemory());
		System.out.println("DistributedCpuEntitlement() " + cr.getResourcePool().getSummary().getQuickStats().getDistributedCpuEntitlement());
		System.out.println("DistributedMemoryEntitlement() " + cr.getResourcePool().getSummary().getQuickStats().getDistributedMemoryEntitlement());
		System.out.println("OverallCpuDemand() " + cr.getResourcePool().getSummary().getQuickStats().getOverallCpuDemand());
		System.out.println("OverheadMemory() " + cr.getResourcePool().getSummary().getQuickStats().getOverheadMemory());
		System.out.println("PrivateMemory() " + cr.getResourcePool().getSummary().getQuickStats().getPrivateMemory());
		System.out.println("SharedMemory() " + cr.getResourcePool().getSummary().getQuickStats().getSharedMemory());
		System.out.println("StaticCpuEntitlement() " + cr.getResourcePool().getSummary().getQuickStats().getStaticCpuEntitlement());
		System.out.println("StaticMemoryEntitlement() " + cr.getResourcePool().getSummary().getQuickStats().getStaticMemoryEntitlement());
		System.out.println("SwappedMemory()() " + cr.getResourcePool().getSummary().getQuickStats().getSwappedMemory());
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// The following methods are for IMonitorExt
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Monitor policy name
    private String m_monitor;
	// The submitter for monitor policy message should submit messages
    private IMessage m_msgSubmit;
    // interval for this monitor run
    private long m_interval;
    // The monitor initialised okay
    private AtomicBoolean m_instanceInitialised = new AtomicBoolean(false);
    // The ESXi hostname
    private String m_esxiHost;

	// The submitter for monitor policy should submit data
    private IMonitorSubmitter m_monSubmit;

    /**
     * This is the command line interface for EsxiTop.
     */
	private CommandLineAnalyser analyser;
 
	// The connection attributes to access ESXi host
	private ConnectionAttributes m_attrs;
	
	// The connection to the ESXi host
	private EsxiConnection connection;
	
	// The abstract command created to run an ESXi Monitor
	private Command m_command;
	
	// the application name
	public static final String APPLICATION="ESXiTop";
	
	// spi/ of the property file (-pf) lies under this directory
	private String currentWorkDir = ".";
	
	// the return code
	private String m_ret;
	
	// the service instance
	private ServiceInstance m_si;
	
	/**
	 * The first successful call connects and builds the command; every later call only executes
	 * it. While initialisation fails, each call reports a CRITICAL message and the next call tries
	 * again. The return value is always m_ret.
	 */
	@Override
	public String runMonitor() {
		if (!m_instanceInitialised.get()) {
			// first run: connect and create the monitor command
			StringWriter str = new StringWriter();
			PrintWriter pw = new PrintWriter(str);
			// Rejected options are not retried differently: the same analyser is analysed again on
			// the next call.
			if (analyser.analyseOptions(pw)) {
				m_attrs = analyser.getConnectionAttributes();
				m_esxiHost = m_attrs.getHostname();
				try {
					connection = new EsxiConnection(m_attrs);
					// On connect failure a CRITICAL message is sent and the connection closed; the
					// flag stays false, so the next call reconnects.
					m_si = connection.connect();
				}
				catch (EsxiTopException e) {
					logger.error("Could not connect: ", e);
					m_msgSubmit.sendMessage(null, APPLICATION, "ESXi", m_monitor, 
    						"Could not initialise reason: "+e.getMessage(), Severity.CRITICAL.getValue(), null);
					connection.disconnect();
					return m_ret;
				}
				
				try {
					logger.info("Create monitor for policy: " + m_monitor + " for managed entity " + m_attrs.getEntityName() + "and entity type: " + m_attrs.getEntityType());
					CommandFactory factory = new CommandFactory(m_msgSubmit, m_monSubmit);
					
					String allInstancesStr = analyser.getAttributeValue(CLIOpts.ALL_INSTANCES);
					// Same three-state handling as the action path: null when the option is
					// absent.
					Boolean allInst = allInstancesStr != null ? Boolean.valueOf(allInstancesStr) : null;
					m_command = factory.createCommand(m_si, 
							m_attrs.getEntityName(), 
							m_attrs.getEntityType(),
							MonitorType.get(analyser.getAttributeValue(CLIOpts.MONITOR_TYPE)),
							analyser.getAttributeValue(CLIOpts.MONITOR_NAME), 
							m_monitor,
							allInst);
					// A null command is turned into an EsxiTopException so the catch below reports
					// it and disconnects.
					if (m_command == null) {
						logger.error("No command to execute");
						throw new EsxiTopException("No command to execute");
					}
					// Set only once both connection and command exist, so stop and the execute
					// block below see a complete setup.
					m_instanceInitialised.set(true);
				}
				catch (EsxiTopException e) {
					logger.error("Could not create a monitor for policy: " + m_monitor + " managed entity " + m_attrs.getEntityName() + " type " + m_attrs.getEntityType(), e);
					m_msgSubmit.sendMessage(null, APPLICATION, "ESXi", m_monitor, 
    						"Could not create a monitor for managed entity " + m_attrs.getEntityName() + " reason: "+e.getMessage(), Severity.CRITICAL.getValue(), null);
					connection.disconnect();
					return m_ret;
				}
			}
			else {
				m_msgSubmit.sendMessage(null, APPLICATION, "ESXi", m_monitor, 
						str.toString(), Severity.CRITICAL.getValue(), null);
			}
		}
		
		// Read monitor data
		if(m_instanceInitialised.get()) {
			// process last metric
			HashMap<Object, Object> map = generateOptionsMap();
			// The options map is rebuilt on every run. A failed execute is reported but leaves the
			// instance initialised, so the next call executes again on the same connection.
			try {
				m_command.setOptions(map);
				m_command.execute();
			}
			catch (EsxiTopException e) {
				logger.error("Error getting last metric ", e);
			    // Prefers the cause's message, since the wrapper's message may only restate the
			    // failure.
			    m_msgSubmit.sendMessage(null, APPLICATION, "ESXi", m_monitor, 
			            "Error getting last metric " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), 
			            Severity.CRITICAL.getValue(), null);
			}
		}

		return m_ret;
	}
	
	/**
	 * Generate a Map of options for a Command
	 * 
	 * @return the options map
	 */
	private HashMap<Object, Object> generateOptionsMap() {
		// Keys are the MessageOptions values; the user and URL come from the attributes captured
		// at initialisation.
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		// username
		map.put(MessageOptions.USER.getValue(), m_attrs.getUser());
		// url
		map.put(MessageOptions.URL.getValue(), m_attrs.getUrlStr());
		return map;
	}

	/**
	 * compareAndSet tears down at most once per initialisation: a second stop, or a stop before
	 * any successful run, does nothing. Afterwards the flag is false, so a later runMonitor
	 * reconnects.
	 */
	@Override
	public void stop() {
		// if the instance has not been properly initialised we can't tear it down
		if(m_instanceInitialised.compareAndSet(true, false)) {
			// close the ESXi connection 
			connection.disconnect();
			// Submit a close successfully message
			m_msgSubmit.sendMessage(null, "ESXiTop", "ESXi", m_monitor, 
					String.format("Successfully disconnect from ESXi host %s", m_esxiHost), Severity.NORMAL.getValue(), null);
		}
	}

	@Override
	public void setInterval(long interval) {
		// Only stored; runMonitor does not read it.
		m_interval = interval;
	}

	@Override
	public void setMonitorSubmitter(IMonitorSubmitter monSubmitter) {
		m_monSubmit = monSubmitter;
		
	}

	@Override
	public void setMessageSubmitter(IMessage messageSubmitter) {
		m_msgSubmit = messageSubmitter;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public String dispatchRequest() {
		return null;
	}

	/**
	 * Lists every performance counter as "group.name.rollup" padded to 50 characters, followed by
	 * its unit key, one per line and sorted. It needs m_si, so it is only usable after run has
	 * connected.
	 */
	public String getPerformanceInfo() {
		String format = "%-50s %s\n";
		String keyFormat = "%s.%s.%s";
		StringBuilder builder = new StringBuilder();
		
		PerformanceManager pm = m_si.getPerformanceManager();
		PerfCounterInfo[] perfinfo = pm.getPerfCounter();
		String[] keys = new String[perfinfo.length];
				
		for (int i=0; i<perfinfo.length; i++) {
			String key = String.format(keyFormat, perfinfo[i].groupInfo.key, perfinfo[i].nameInfo.key, perfinfo[i].rollupType);
			keys[i] = String.format(format, key, perfinfo[i].getUnitInfo().getKey());
		}
		
		// Sorting whole lines orders them by the padded key, since the key leads each line.
		Arrays.sort(keys);
		for (String key : keys) {
			builder.append(key);
		}

		return builder.toString();
		
	}
}

/*
 * For powered-on VMs that match the configured name, maps the guest heartbeat status to a number
 * (green 0, gray 1, yellow 2, red 3) and submits it as a monitor value. Host names and object
 * names are cached per VM name in instance maps across execute calls. A host is resolved through
 * the VM's runtime host reference only when no name is cached for that VM.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

public class VMGuestHeartBeatMon extends AbstractCommand {

	private final static String TYPE = "VirtualMachine";
	private final static HashMap<ManagedEntityStatus, Double> status = new HashMap<ManagedEntityStatus, Double>();
	
	static {
		status.put(ManagedEntityStatus.green, 0.0);
		status.put(ManagedEntityStatus.gray, 1.0);
		status.put(ManagedEntityStatus.yellow, 2.0);
		status.put(ManagedEntityStatus.red, 3.0);
	}
	
	/**
	 * Entries are never removed, so a VM keeps its first object name even if its host changes.
	 */
	private final Map<String, String> objectNames = new HashMap<String, String>();
	private final Map<String, String> hosts = new HashMap<String, String>();
	
	IMonitorSubmitter m_monSubmit;
	
	public VMGuestHeartBeatMon(IMonitorSubmitter monSubmit, CommandConfig config) throws EsxiTopException {
		super(config);
		m_monSubmit = monSubmit;
	}
	
	@Override
	public void execute() throws EsxiTopException {
		com.vmware.vim25.mo.ManagedEntity[] entities = Utils.determineManagedEntities(m_config.getServiceInstance(), 
				TYPE, 
				m_config.getEntityName());
		
		for (com.vmware.vim25.mo.ManagedEntity entity : entities) {
			if (entity instanceof VirtualMachine) {
				VirtualMachine vm = (VirtualMachine) entity;
				VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
				if (vmRuntime.getPowerState() == VirtualMachinePowerState.poweredOn) {
					HashMap<Object, Object> opts = Utils.mergeOptions(m_options);
					opts.put(MessageOptions.ENTITY.getValue(), vm.getName());
					// A null host name is stored as null, so the next call on this VM finds no
					// entry and looks the host up again.
					if (hosts.get(vm.getName()) == null) {
						ManagedObjectReference hmor = vm.getRuntime().getHost();
						HostSystem host = new HostSystem(m_config.getServiceInstance().getServerConnection(), hmor);
						String hostname = host.getName();
						hosts.put(vm.getName(), hostname);
					}
					
					// The heartbeat status is read from the summary's quick stats and used as the
					// key into the status map.
					ManagedEntityStatus stat = vm.getSummary().getQuickStats().getGuestHeartbeatStatus();
					String name = entity.getName();
					
					String objectName = objectNames.get(entity.getName());
					if (objectName == null) {
						String hostname = hosts.get(vm.getName());
						if (hostname != null) {
							// For example, host "esx01", VM "web1" and key "heartbeat" give
							// "esx01:web1:heartbeat"; with no host name the result is
							// "web1:heartbeat".
							objectName = hostname + ":" + name + ":" + m_config.getMetricKey();
						} else {
							objectName = name + ":" + m_config.getMetricKey();
						}
						objectNames.put(name, objectName);
					}
					
					m_monSubmit.submitMonitorValue(m_config.getMonitorName(), status.get(stat).doubleValue(),
							objectName,
							opts);
				}
			}
		}
	}

}

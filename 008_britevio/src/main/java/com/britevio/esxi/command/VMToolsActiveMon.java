/*
 * Reports the VMware Tools state of each powered-on virtual machine as a number through the
 * monitor submitter. Each run looks up the matching VMs, maps the tools status to a value and
 * submits it under an object name built from the host, VM name and metric key. Host names and
 * object names are cached per VM name in instance maps, so each is looked up or built once while
 * this instance lives and is reused on later runs.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMToolsActiveMon extends AbstractCommand {

	private static final Logger logger = LoggerFactory.getLogger(VMToolsActiveMon.class);

	private static final String TYPE = "VirtualMachine";

	/**
	 * Status codes sent per tools state: ok 0, old 1, not installed 2, not running 3; any other
	 * state, or a null status, has no entry and falls back to unknown.
	 */
	private static final HashMap<VirtualMachineToolsStatus, Double> status = new HashMap<VirtualMachineToolsStatus, Double>();
	private final Map<String, String> objectNames = new HashMap<String, String>();
	private final Map<String, String> hosts = new HashMap<String, String>();
	static {
		status.put(VirtualMachineToolsStatus.toolsOk, 0.0);
		status.put(VirtualMachineToolsStatus.toolsOld, 1.0);
		status.put(VirtualMachineToolsStatus.toolsNotInstalled, 2.0);
		status.put(VirtualMachineToolsStatus.toolsNotRunning, 3.0);
	}
	
	/**
	 * Value sent when the tools status has no entry in the status map.
	 */
	private static final Double unknown = -1.0;

	private IMonitorSubmitter m_monSubmit;

	public VMToolsActiveMon(IMonitorSubmitter monSubmit, CommandConfig config) throws EsxiTopException {
		super(config);
		this.m_monSubmit = monSubmit;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws EsxiTopException {
		// use entity "*" as wildcard, so we need to null it
		String entityName = m_config.getEntityName();
		// A "*" name for the VirtualMachine type becomes null, which is passed on as the name
		// filter so that all virtual machines are looked up.
		if (m_config.getEntityType().equals(TYPE) && m_config.getEntityName().equals("*")) {
			entityName = null;
		}
		// get all managed entities of given type and name
		final ManagedEntity[] entities = Utils.determineManagedEntities(m_config.getServiceInstance(), TYPE, entityName);
		// loop trough entities

		for (final ManagedEntity entity : entities) {
			// class must be of type VirtualMachine

			if (entity instanceof VirtualMachine) {

				final VirtualMachine vm = (VirtualMachine) entity;
				final VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
				// only powered on machines are reported
				if (vmRuntime.getPowerState() != VirtualMachinePowerState.poweredOn) {
					continue;
				}

				// Each VM gets its own merged options map, so setting the entity name here does
				// not alter the shared options.
				HashMap<Object, Object> opts = Utils.mergeOptions(m_options);
				opts.put(MessageOptions.ENTITY.getValue(), vm.getName());

				// Find names of hosts running VMs
				if (hosts.get(vm.getName()) == null) {
					// The host lookup runs only the first time a VM name is seen; the cached host
					// name is reused even if the VM later runs on another host.
					ManagedObjectReference hostRef = vm.getRuntime().getHost();
					HostSystem host = new HostSystem(m_config.getServiceInstance().getServerConnection(), hostRef);
					String hostname = host.getName();

					hosts.put(vm.getName(), hostname);
				}

				VirtualMachineToolsStatus vmTools = vm.getSummary().getGuest().getToolsStatus();

				// The tools status comes from the VM summary's guest info, not from the runtime
				// info read above.
				Double toSend = status.get(vmTools);

				if (toSend == null) {
					toSend = unknown;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Submit value " + toSend + " for entity=" + opts.get(MessageOptions.ENTITY.getValue()));
				}
				// submit message value

				String objectName;
				String name = entity.getName();

				objectName = objectNames.get(entity.getName());

				// Object names are cached by entity name, for example host "esx01", VM "web1" and
				// metric key "tools" give "esx01:web1:tools", or "web1:tools" when no host name
				// was found.
				if (objectName == null) {
					String hostname = hosts.get(vm.getName());

					if (hostname != null) {
						objectName = hostname + ":" + name + ":" + m_config.getMetricKey();
					} else {
						objectName = name + ":" + m_config.getMetricKey();
					}
					objectNames.put(name, objectName);
				}
				m_monSubmit.submitMonitorValue(m_config.getMonitorName(), toSend, objectName, opts);
			}
		}
	}

}

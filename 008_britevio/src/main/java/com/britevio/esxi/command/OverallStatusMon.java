/*
 * Turns the overall status of the configured managed entities into numeric monitor values: green
 * 0, gray 1, yellow 2, red 3. Powered-off VMs are skipped. For the other VMs the host name is
 * resolved from the runtime host reference and added both to the options and to the object name.
 * Host names and object names are cached per entity name in instance maps. They are therefore
 * resolved once and reused on later execute calls of the same instance.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverallStatusMon extends AbstractCommand {
	
	private static final Logger logger = LoggerFactory.getLogger(OverallStatusMon.class);
	/**
	 * Static lookup from status to submitted value, filled once by the static block below.
	 */
	private static final HashMap<ManagedEntityStatus, Double> status = new HashMap<ManagedEntityStatus, Double>();
	
	static {
		status.put(ManagedEntityStatus.green, 0.0);
		status.put(ManagedEntityStatus.gray, 1.0);
		status.put(ManagedEntityStatus.yellow, 2.0);
		status.put(ManagedEntityStatus.red, 3.0);
	}
	
	/**
	 * Object name per entity name; entries are never removed, so an entity keeps the first object
	 * name built for it.
	 */
	private final Map<String, String> objectNames = new HashMap<String, String>();
	/**
	 * Host name per VM name; only VirtualMachine entities add entries.
	 */
	private final Map<String, String> hosts = new HashMap<String, String>();
	
	private IMonitorSubmitter m_monSubmit;
	
	public OverallStatusMon(IMonitorSubmitter monSubmit, CommandConfig config) throws EsxiTopException {
		super(config);
		m_monSubmit = monSubmit;
	}
	
	@Override
	public void execute() throws EsxiTopException {
		String entityName = m_config.getEntityName();
		
		String et = m_config.getEntityType();
		// A "*" name for VirtualMachine or HostSystem becomes null before the lookup; for other
		// types "*" is passed on as given.
		if (("VirtualMachine".equals(et)
				|| "HostSystem".equals(et)
				) &&
				"*".equals(m_config.getEntityName())) {
			entityName = null;
		}
		
		com.vmware.vim25.mo.ManagedEntity[] entities = Utils.determineManagedEntities(m_config.getServiceInstance(), 
				m_config.getEntityType(), 
				entityName);
		
		if (entities != null) {
			for (ManagedEntity entity : entities) {
				String hostname = null;
				if (entity instanceof VirtualMachine) {
					VirtualMachine vm = (VirtualMachine) entity;
					// Powered-off VMs submit nothing at all, not even a value.
					if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff) {
						if (logger.isDebugEnabled()) {
							logger.debug("Ignoring vm " + vm.getName() + " for overall status because it is offline");
						}
						continue;
					} else {
						hostname = hosts.get(entity.getName());
						if (hostname == null) {
							ManagedObjectReference mor = vm.getRuntime().getHost();
							HostSystem host = new HostSystem(m_config.getServiceInstance().getServerConnection(), mor);
							hostname = host.getName();
							hosts.put(entity.getName(), hostname);
						}
					}
				}

				
				HashMap<Object, Object> opts = Utils.mergeOptions(m_options);
				opts.put(MessageOptions.ENTITY.getValue(), entity.getName());
				// For entities other than VMs, hostname is still null here, so HOST_SYSTEM is
				// stored with a null value.
				opts.put(MessageOptions.HOST_SYSTEM.getValue(), hostname);
				
				if (logger.isDebugEnabled()) {
					logger.debug("Submit value " + status.get(entity.getOverallStatus()) 
							+ " for entity=" 
							+ opts.get(MessageOptions.ENTITY.getValue()));
				}
				
				String name = entity.getName();
				String objectName = objectNames.get(entity.getName());
				if (objectName == null) {
					if (hostname != null) {
						// For example, host "esx01", VM "web1" and key "status" give
						// "esx01:web1:status"; an entity with no host gives "web1:status".
						objectName = hostname + ":" + name + ":" + m_config.getMetricKey();
					} else {
						objectName = name + ":" + m_config.getMetricKey();
					}
					objectNames.put(name, objectName);
				}
				m_monSubmit.submitMonitorValue(m_config.getMonitorName(), status.get(entity.getOverallStatus()), 
						objectName, 
						opts);
			}
		}
		
	}

}

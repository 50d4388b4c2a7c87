/*
 * For each powered-on VM that matches the configured name, sends a message through the injected
 * IMessage with NORMAL severity. The message text is the VMware Tools status from the VM's guest
 * summary. setOptions writes the monitor name as the policy name into the inherited options used
 * by every send.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.types.Severity;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMessage;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;

public class VMToolsActive extends AbstractCommand {

	private IMessage m_msgSubmit;
	private final static String TYPE = "VirtualMachine";
	
	public VMToolsActive(IMessage msgSubm, CommandConfig config) throws EsxiTopException {
		super(config);
		m_msgSubmit = msgSubm;
	}

	@Override
	public void execute() throws EsxiTopException {
		com.vmware.vim25.mo.ManagedEntity[] entities = Utils.determineManagedEntities(m_config.getServiceInstance(), 
				TYPE, 
				m_config.getEntityName());
		
		for (com.vmware.vim25.mo.ManagedEntity entity : entities) {
			// Non-VM entities and VMs that are not poweredOn are skipped without any message.
			if (entity instanceof VirtualMachine) {
				VirtualMachine vm = (VirtualMachine) entity;
				VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
				if (vmRuntime.getPowerState() == VirtualMachinePowerState.poweredOn) {
					m_msgSubmit.sendMessage(vm.getName(), "ESXiTop", "ESXi", "VirtualMachine", 
							String.valueOf(vm.getSummary().getGuest().getToolsStatus()), 
							Severity.NORMAL.getValue(), 
							m_options);
				}
			}
		}
	}

	@Override
	public void setOptions(HashMap<Object, Object> options) {
		super.setOptions(options);
		// The policy name is added only when options are non-null and a monitor name is
		// configured; it is written into the inherited map itself.
		if (m_options != null && m_config.getMonitorName() != null) {
			m_options.put(MessageOptions.POLICY_NAME.getValue(), 
					m_config.getMonitorName());
		}
	}
	
}

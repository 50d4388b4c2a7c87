/*
 * Sends one message per managed entity of the configured type and name, with the entity's overall
 * status string as the text, through the injected IMessage and with null severity. setOptions
 * writes the monitor name as the policy name into the inherited options, so every later message
 * carries it.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MessageOptions;
import com.britevio.esxi.utils.Utils;
import com.britevio.ext.IMessage;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.HashMap;

public class OverallStatus extends AbstractCommand {

	private IMessage m_msgSubmit;
	
	public OverallStatus(IMessage msgSub, CommandConfig config) throws EsxiTopException {
		super(config);
		m_msgSubmit = msgSub;
	}

	public void execute() throws EsxiTopException {
		com.vmware.vim25.mo.ManagedEntity[] entities = Utils.determineManagedEntities(m_config.getServiceInstance(), 
				m_config.getEntityType(), 
				m_config.getEntityName());

		for (com.vmware.vim25.mo.ManagedEntity entity : entities) {
			m_msgSubmit.sendMessage(entity.getName(),
					"ESXiTop", 
					"ESXi", 
					m_config.getEntityType(), 
					entity.getOverallStatus().toString(), 
					null,
					m_options);
		}
	}
	
	public void setOptions(HashMap<Object, Object> options) {
		super.setOptions(options);
		
		// The policy name is added only when options are non-null and a monitor name is
		// configured; it goes into the inherited map itself.
		if (m_options != null && m_config.getMonitorName() != null) {
			m_options.put(MessageOptions.POLICY_NAME.getValue(), 
					m_config.getMonitorName());
		}
	}

}

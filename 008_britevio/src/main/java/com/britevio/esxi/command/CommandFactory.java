/*
 * Maps a MonitorType to a new command and passes every command the shared monitor submitter. A
 * null type yields null rather than an exception, while a type with no case throws
 * EsxiTopException carrying the config's toString. Monitors built on AbstractMonitor's performance
 * queries get a MonitorConfig, and the others get the CommandConfig built at the start.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;
import com.britevio.esxi.types.MonitorType;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorSubmitter;
import com.vmware.vim25.mo.ServiceInstance;

public class CommandFactory 
{
	private IMonitorSubmitter m_monSubmit;
	private IMessage m_msgSubmit;

	/**
	 * A metric key with this value routes the multi-submit, single-submit and multi-host types to
	 * DataStoreMonitor instead of their usual command.
	 */
	public static final String DATASTORE_USAGE="datastore_monitoring";


	
	
	public CommandFactory(IMessage msgSubmit, IMonitorSubmitter monSubmit) {
		this.m_msgSubmit = msgSubmit;
		this.m_monSubmit = monSubmit;
	}

	/**
	 * allInstances is passed on only in the MonitorConfig built for the multi-submit and
	 * single-submit monitors; every other command ignores it.
	 */
	public Command createCommand(ServiceInstance si, String entityName, String entityType, MonitorType type, 
			String key, String monitorName,Boolean allInstances)
			throws EsxiTopException
	{
		CommandConfig config = new CommandConfig(si, type, monitorName, key, entityType, entityName);
			
		Command cmd = null;
	
		if (type!=null)
		{
			switch (type)
			{
				case VM_HEART_BEAT_MON:
					cmd = new VMGuestHeartBeatMon(this.m_monSubmit, config);
					break;
				case VM_TOOLS_MON:
					cmd = new VMToolsActiveMon(this.m_monSubmit, config);
					break;
				case OVERALL_STATUS_MON:
					cmd = new OverallStatusMon(this.m_monSubmit, config);
					break;
				case MULTI_SUBMIT_MON:
					// key must be non-null for this case and the next two, because equals is
					// called on it.
					if (key.equals(DATASTORE_USAGE)) {
						cmd=new DataStoreMonitor(this.m_monSubmit, config);
						break;
					}
					cmd = new MulitSubmitMonitor(this.m_monSubmit, new MonitorConfig(si, entityName, entityType, key, monitorName,allInstances));
					break;	
				case SINGLE_SUBMIT_MON:
					if (key.equals(DATASTORE_USAGE)) {
						cmd=new DataStoreMonitor(this.m_monSubmit, config);
						break;
					}
					cmd = new SingleSubmitMonitor(this.m_monSubmit, new MonitorConfig(si, entityName, entityType, key, monitorName,allInstances));
					break;
				case MULTI_HOST_MON:
					if (key.equals(DATASTORE_USAGE)) {
						cmd=new DataStoreMonitor(this.m_monSubmit, config);
						break;
					}
					cmd = new MultiHostMonitor(this.m_monSubmit, config);
					break;
				default:
					throw new EsxiTopException("No Command found for the following command config : " + config.toString() );
			}
		}
		return cmd;
	}
}

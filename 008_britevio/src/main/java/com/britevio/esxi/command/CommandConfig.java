/*
 * Holds the settings of one command: the vSphere service instance, the monitor type and name, the
 * metric key, and the entity type and name that select what is monitored. The shorter constructors
 * delegate to the six-argument one and leave the omitted trailing fields null. AbstractCommand
 * rejects a config whose service instance is null, and CommandFactory puts toString into its error
 * message when no command matches the type.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.types.MonitorType;
import com.vmware.vim25.mo.ServiceInstance;

public class CommandConfig 
{
	  private ServiceInstance serviceInstance;
	  private String metricKey;
	  private String entityName;
	  private String entityType;
	  private String monitorName;
	  private MonitorType monitorType;
	
	  public CommandConfig(
		  		ServiceInstance si, 
			    MonitorType monitorType, 
			    String monitorName, 
			    String metricKey, 
			    String entityType, 
			    String entityName
	  		)
	  {
		    setServiceInstance(si);
		    setMonitorType(monitorType);
		    setMonitorName(monitorName);
		    setMetricKey(metricKey);
		    setEntityType(entityType);
		    setEntityName(entityName);
	  }	
	  
   /**
    * Leaves the entity name null, so entity selection rests on the type alone.
    */
   public CommandConfig(
	  		ServiceInstance si, 
	  		MonitorType monitorType, 
	  		String monitorName, 
	  		String metricKey, 
	  		String entityType
   		)
   {
	   this(si, monitorType, monitorName, metricKey, entityType, null);
   }
   
   public CommandConfig(
	  		ServiceInstance si, 
	  		MonitorType monitorType, 
	  		String monitorName, 
	  		String metricKey
  		)
   {
	   this(si, monitorType, monitorName, metricKey, null, null);
   }
   
   /**
    * Sets only the service instance. Every other field is null, and toString prints each of them
    * as "null".
    */
   public CommandConfig(ServiceInstance si)
   {
	   this(si, null, null, null, null, null);
   }
   
	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public String getMetricKey() {
		return metricKey;
	}

	public void setMetricKey(String metricKey) {
		this.metricKey = metricKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getMonitorName() {
		return this.monitorName;
	}

	public void setMonitorType(MonitorType monitorType) {
		this.monitorType = monitorType;
	}

	public MonitorType getMonitorType() {
		return this.monitorType;
	}
	
	/**
	 * Produces one labelled line per field, each starting with a newline, so it reads cleanly
	 * after a message prefix. The service instance is not printed.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		
		builder.append("\nmonitor_type="); builder.append(this.getMonitorType());
		builder.append("\nmonitor_name="); builder.append(this.getMonitorName());
		builder.append("\nmetrik_key="); builder.append(this.getMetricKey());
		builder.append("\nentity_type="); builder.append(this.getEntityType());
		builder.append("\nentity_name="); builder.append(this.getEntityName());
		
		return builder.toString();
	}
}

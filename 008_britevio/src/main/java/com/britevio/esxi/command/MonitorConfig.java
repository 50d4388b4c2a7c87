/*
 * Holds the settings of a performance-based monitor: the service instance, the entity type and
 * name, the metric key, the monitor name and an optional all-instances flag. Setting the service
 * instance also caches its PerformanceManager, which AbstractMonitor uses for counter lookups and
 * the refresh rate.
 */
package com.britevio.esxi.command;

import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

public class MonitorConfig 
{
  private ServiceInstance serviceInstance;
  private PerformanceManager performanceManager;
  private String entityName;
  private String entityType;
  private String metricKey;
  private String monitorName;
  /**
   * Null means undecided; AbstractMonitor then derives per-instance mode from the metric key's
   * group.
   */
  Boolean allInstances=null;
  
  public MonitorConfig(ServiceInstance si, String entityName, String entityType, String perfKey, String monitorName, Boolean allInstances)
  {
	    setServiceInstance(si);
	    setEntityName(entityName);
	    setEntityType(entityType);
	    setMetricKey(perfKey);
	    setMonitorName(monitorName);
	    setAllInstances(allInstances);
  }
  
  public ServiceInstance getServiceInstance() {
    return this.serviceInstance;
  }
  
  /**
   * A null instance leaves any earlier PerformanceManager in place. When the constructor is given
   * null, the PerformanceManager stays null.
   */
  public void setServiceInstance(ServiceInstance serviceInstance)
  {
    this.serviceInstance = serviceInstance;
    if (this.serviceInstance != null) {
      this.performanceManager = this.serviceInstance.getPerformanceManager();
    }
  }
  
  public String getEntityName()
  {
    return this.entityName;
  }
  
  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }
  
  public String getEntityType() {
    return this.entityType;
  }
  
  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }
  
  public String getMetricKey() {
    return this.metricKey;
  }
  
  public void setMetricKey(String metricKey) {
    this.metricKey = metricKey;
  }
  
  public PerformanceManager getPerformanceManager() {
    return this.performanceManager;
  }
  
  public void setMonitorName(String monitorName) {
    this.monitorName = monitorName;
  }
  
  public String getMonitorName() {
    return this.monitorName;
  }

public Boolean getAllInstances() {
	return allInstances;
}

public void setAllInstances(Boolean allInstances) {
	this.allInstances = allInstances;
}
  
  
}

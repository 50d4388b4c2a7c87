/*
 * Carries one performance sample as a mutable bean: the value, its sample time, unit, entity name,
 * instance and metric key, each set through its own setter.
 */
package com.britevio.esxi.types;

import java.util.Calendar;

public class MetricInfo {

	/**
	 * Defaults to the moment the object is built, so an unset sample time reads as the creation
	 * time.
	 */
	private Calendar sampleTime = Calendar.getInstance();
	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative number, so an unset metric
	 * reads as a tiny value above zero.
	 */
	private double metric = Double.MIN_VALUE;
	private String entityName = "";
	private String unit = "";
	private String instance = "";
	private String metricKey = "";
	
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public Calendar getSampleTime() {
		return sampleTime;
	}
	public void setSampleTime(Calendar sampleTime) {
		this.sampleTime = sampleTime;
	}
	public double getMetric() {
		return metric;
	}
	public void setMetric(double metric) {
		this.metric = metric;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getInstance() {
		return instance;
	}

	public String getMetricKey() {
		return metricKey;
	}

	public void setMetricKey(String metricKey) {
		this.metricKey = metricKey;
	}
}

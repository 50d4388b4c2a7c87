package com.britevio.ext;

/**
 * One field of a performance row: name, column type (VARCHAR, DOUBLE, BIGINT), length, value.
 */
public interface IPerfMetric {
	public String getName();

	public String getType();

	public int getLength();

	public Object getValue();
}

/*
 * Implements IMonitorSubmitter by printing monitor=value, the object and the optional variables to
 * standard output.
 */
package com.britevio.ext.test;

import com.britevio.ext.IMonitorSubmitter;

import java.util.HashMap;

public class NullMonSubmitter implements IMonitorSubmitter {
	public void submitMonitorValue(String monitor, double value, String object, HashMap optionalVariables) {
		System.out.println(monitor+"="+value+ " -o "+object+" "+optionalVariables);
	}
}

/*
 * Implements the monitor submitter by printing each monitor value, its object and its optional
 * variables to standard output.
 */
package com.britevio.dcom;

import com.britevio.ext.IMonitorSubmitter;

import java.util.HashMap;

public class NullMonSubmitter implements IMonitorSubmitter {

	@Override
	public void submitMonitorValue(String monitor, double value,
			String object, HashMap optionalVariables) {

		System.out.println(monitor+"="+value+" -o "+object+" "+optionalVariables);
	}

}

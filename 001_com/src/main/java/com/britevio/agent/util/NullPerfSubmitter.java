/*
 * Implements IPerfLog by printing each performance row to standard output. Two buffers are filled
 * in one pass over the metrics: column descriptors in the first, and the time, class and values in
 * the second, then joined by a space.
 */
package com.britevio.agent.util;

import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;

import java.util.Iterator;
import java.util.List;

public class NullPerfSubmitter implements IPerfLog {
	public void submitPerfRow( String perfClass, long time, List<IPerfMetric> values ){
		//prints the row to stdout
		StringBuffer lineToSubmit = new StringBuffer("_TIME/*BIGINT|20*/");		
		StringBuffer timeAndValues = new StringBuffer();
		
		timeAndValues.append(" ").append( time ).append(" \"IPerfMetric\" ").append(perfClass);
		
		IPerfMetric metric;
		for (Iterator<IPerfMetric> it = values.iterator(); it.hasNext(); ) {
			metric = it.next();
			
			lineToSubmit.append(",")
				.append(metric.getName())
				.append( "/*" )
				.append(metric.getType())
				.append( "|" )
				.append(metric.getLength())
				.append("*/");
			
			timeAndValues.append(" ").append(metric.getValue().toString());
		}
		
		lineToSubmit.append(" ").append(timeAndValues);
		
		System.out.println(lineToSubmit);
	}	
}

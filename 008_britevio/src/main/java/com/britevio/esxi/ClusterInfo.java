/*
 * Loads properties from the parameters and working directory, then analyses the command line; if
 * the options are rejected, the text written to the string writer is returned as the result,
 * otherwise a connection object is built, the operation is read and null is returned.
 */
package com.britevio.esxi;

import com.britevio.esxi.connection.EsxiConnection;
import com.britevio.esxi.options.CommandLineAnalyser;
import com.britevio.esxi.utils.PropertyReader;
import com.britevio.ext.IAction;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class ClusterInfo implements IAction {
	

	// properties
	private String currentWorkDir = ".";
	
	// instance fields
	private CommandLineAnalyser analyser;
	private EsxiConnection connection;;

	@Override
	public String run(String[] parameters, int timeout) {
		
		Properties props = PropertyReader.init(parameters, currentWorkDir);
		
		StringWriter str = new StringWriter();
		PrintWriter pw = new PrintWriter(str);
		analyser = new CommandLineAnalyser(parameters, props);
		if (!analyser.analyseOptions(pw)) {
			return str.toString();
		}
		
		connection = new EsxiConnection(analyser.getConnectionAttributes());
		
		analyser.getOperation();
		
		return null;
	}

}

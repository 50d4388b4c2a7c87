/*
 * Builds the encrypted config file from command-line switches: jdbc URL, user (u), password (p),
 * optional driver (d) and target file (f). The standalone main and the IAction run both parse
 * arguments the same way and hand them to writeConfigFile, which returns a status string.
 */
package com.dalsano.dbmpi;

import com.britevio.db.mpi.JdbcData;
import com.britevio.ext.IAction;

/**
 * Use this command to create the database encrypted configuration file which we refer as CFG_FILE
 */
public class CreateConfigFile implements IAction {

	public static void main(String[] args) {
		CliArgsParser cliArgs = new CliArgsParser(args);
		CliSwitches switches = cliArgs.switchPojo(CliSwitches.class);
		String result = writeConfigFile(switches);
		// main treats only this exact text as success, so it must match the string returned by
		// writeConfigFile; any other message exits with status 1.
		if (!"CreateConfigFile command executed successfully. ".equals(result)) {
			System.err.println(result);
			System.exit(1);
		}
	}
	
	@Override
	public String run(String[] parameters, int timeout) {
		CliArgsParser cliArgs = new CliArgsParser(parameters);
		CliSwitches switches = cliArgs.switchPojo(CliSwitches.class);
		return writeConfigFile(switches);
	}
	
	public static String writeConfigFile(CliSwitches switches) {
		
		// A missing or empty jdbc, u, p or f throws instead of returning a message; only d may be
		// null.
		if(switches.jdbc == null || switches.jdbc.isEmpty() || switches.u == null || switches.u.isEmpty()
				|| switches.p == null || switches.p.isEmpty()
				|| switches.f == null || switches.f.isEmpty()) {
			throw new IllegalArgumentException("Please Sepecify all required fields: jdbc, user and password");
		}
		
		JdbcData cfgData = new JdbcData(switches.jdbc,switches.u,switches.p,switches.d);
		try {
			EncryptionManager.WriteToFile(cfgData, switches.f);
			return "CreateConfigFile command executed successfully. ";
		} catch(Exception e) {
			// Write failures come back as the exception message rather than propagating.
			return e.getMessage();
		}
	}
}

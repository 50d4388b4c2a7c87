/*
 * Holds a host, port, user and scenario code, with named scenario constants, and prints itself as
 * "host:port (user)".
 */
package com.britevio.shared.ext;

import com.britevio.shared.BM;

public class SSCLite {
		
		public static final int
  		SCENARIO_ZERO = 0,
	  	SCENARIO_FULLMASTER = 1,
	  	SCENARIO_FWDCONTROL = 2,
	  	SCENARIO_READONLY = 3,
	  	SCENARIO_BACKUP = 8;

		protected String m_hostname;
		
		/**
		 * The constructor always overwrites this default, and there is no getter for the port;
		 * toString is the only reader.
		 */
		protected int m_port = BM.CLIENT_PORT;
		
		protected String m_user;
		
		protected int m_scenario;

		public SSCLite(String hostname, int port, String user, int scenario) {
			m_hostname = hostname;
			m_port = port;
			m_user = user;
			m_scenario = scenario;
		}

		public String getHostName() {
			return m_hostname;
		}

		public String getUser() {
			return m_user;
		}

		public int getScenario() {
			return m_scenario;
		}

		@Override
		public String toString() {
			return m_hostname + ":" + m_port + " (" + m_user + ")";
		}
}

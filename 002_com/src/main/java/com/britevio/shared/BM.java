package com.britevio.shared;

import java.text.SimpleDateFormat;

/**
 * Constants shared by the server, the agent and the console.
 */
public class BM {

	public static final String PRODUCT_lowercase = "boom";

	// default ports: server port of the agents, agent port, GUI/CLI port of the server
	public static final int SERVER_PORT = 23020;
	public static final int AGENT_PORT = 23021;
	public static final int CLIENT_PORT = 23022;

	/** Socket read timeout (ms) of a connection accepted by the agent listener. */
	public static final int agent_timeout = 60000;

	// agent files, relative to the agent's main directory
	public static final String agentEngine_dir_main = ".";
	public static final String CONFFILE = "agent.conf";
	public static final String agentDDF_file = "agent.ddf";
	public static final String msgBuffer_msgq_dat = "msgq.dat";
	public static final String perfBuffer_msgq_dat = "perfq.dat";

	public static final String SERVER_PID_FILE = PRODUCT_lowercase + "_server.pid";

	public static final String PolicyGroups_xml = "policyGroups.xml";

	public static final String GTO_PATH_SEPARATOR = "/";

	public static final String DUMMY_UUID = "00000000-0000-0000-0000-000000000000";

	public static final SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}

/*
 * Implements SUBMIT_INDI, which sends a new indication to the server as a fixed sequence of UTF
 * strings and reports the server's reply. initialize keeps the named parameters. executeCommand
 * writes the command name, the action and ten named fields in a set order, then reads back a
 * result string and a status string. The named-parameter map is the only source for the fields, so
 * initialize must be called first.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SubmitIndication extends AbstractCommand {


	public static final String SEVERITY = "severity";
	public static final String HOST = "host";
	public static final String GROUP = "group";
	public static final String APPLICATION = "application";
	public static final String OBJECT = "object";
	public static final String TEXT = "text";
	public static final String AGENT_HOST = "agent-host";
	public static final String SOURCE = "source";
	public static final String KEY = "key";
	public static final String CLOSE_MASK = "close-mask";
	public static final String CMD_SUBMIT_INDI = "SUBMIT_INDI";
	public static final String COMMAND = CMD_SUBMIT_INDI;
	/**
	 * Keyed by the constants above and read only in executeCommand.
	 */
	private Map<String, String> namedParameters;


	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
		this.namedParameters = namedParameters;
	}

	@Override
	public String getUsage() {
		return "";
	}


	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException,
			CommandProcessingException {
		int res = 0;
		String output = "";

	    // The server reads these values by position, so adding, removing or reordering any write
	    // would shift every later field.
	    os.writeUTF(getCommand());
	    os.writeUTF(action);
	    os.writeUTF(namedParameters.getOrDefault(SEVERITY, "unknown"));

		os.writeUTF(namedParameters.getOrDefault(HOST, "localhost"));
		// Group, application, object, text and source have no default and are written exactly as
		// the map returns them.
		os.writeUTF(namedParameters.get(GROUP));
		os.writeUTF(namedParameters.get(APPLICATION));
		os.writeUTF(namedParameters.get(OBJECT));
		os.writeUTF(namedParameters.get(TEXT));
		// Agent host falls back to host, then to localhost. For example, with host=srv1 and no
		// agent-host, srv1 is sent.
		os.writeUTF(namedParameters.getOrDefault(AGENT_HOST, namedParameters.getOrDefault(HOST, "localhost")));
		os.writeUTF(namedParameters.get(SOURCE));
		os.writeUTF(namedParameters.getOrDefault(KEY, ""));
		os.writeUTF(namedParameters.getOrDefault(CLOSE_MASK, ""));

	    // The reply is two strings in this order: the result text, then a status in which T means
	    // success.
	    String result = is.readUTF();
	    String status = is.readUTF();
	    
	    if ("T".equals(status)) {
	    	output +=result;
	    } else {
	    	// A status longer than one character is shown as the failure reason, so "no such
	    	// group" gives "Failed: no such group". A one-character or empty status gives just
	    	// "Failed". In every failure case the code is -99.
	    	if (status.length() > 1) {
	    		output += "Failed: "+ status + "\n";
	    	} else {
	    		output += "Failed\n";
	    	}
	    	res = -99;
	    }
	    
	    return new CommandResult(output, res);
	}

}

/*
 * Implements the SET_CA command, which sets one custom attribute on one indication through the
 * server's update request. initialize stores the indication ID (the action), the attribute name
 * and value (the positional parameters) and the auth object. executeCommand then builds a
 * ScUpdateIndicationAttribute from them, runs it on the given streams and turns its outcome into a
 * CommandResult. initialize must run before executeCommand, because executeCommand reads all four
 * of these fields.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScUpdateIndicationAttribute;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SetIndicationCustomAttribute extends AbstractCommand {


	public static final String CMD_SET_CA = "SET_CA";
	public static final String COMMAND = CMD_SET_CA;
	
	/**
	 * Kept from initialize so executeCommand can hand it to the request object. The request
	 * carries authorization itself instead of the command writing raw protocol strings.
	 */
	private IServerAuth auth;


	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
		this.auth = auth;
	}

	@Override
	public String getUsage() {
		String usage = "\n" + COMMAND;
		// The name and value come in as two separate -a arguments, which become params index 0 and
		// index 1 in executeCommand.
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <indicationID> -a <attributeName> -a <attributeValue>";
		usage += "\n\tDESCRIPTION\t" + ListOfCommands.SET_CA.getDescription() + "\n";
		usage += "\n\t\t\tCustom attributes: CA1 ... CA15. Values in the form of name=value";
		usage += "\n\tCOMMAND -c\t\"" + COMMAND +"\"";
		usage += "\n\tOPTION -cc\t\"indicationID\" (required)";
		usage += "\n\tARGUMENTS -a\t\"attributeName\" -a\t\"attributeValue\" (required)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c SET_CA -cc 125a4152-6928-4846-9e20-8ded4230589b -a CA1 -a \"MyAttribute=My value\"";
		return usage;
	}


	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException,
			CommandProcessingException {
		// Exactly two positional parameters are accepted: index 0 is the attribute name and index
		// 1 its value. One or three -a arguments return code -1 without contacting the server.
		if (params.size() == 2) {
			int res = 0;
			String output = "";
			ScUpdateIndicationAttribute sc = new ScUpdateIndicationAttribute(auth, action, params.get(0), params.get(1));
			
			try {
				sc.runDirect(is, os);
				// If the request completes but reports failure, the result is code -99 with the
				// request's result object appended as text. Success keeps code 0.
				if (sc.isSuccess()) {
					output += "Successfully set attribute for indication: " + action + "\n";
				} else {
					output += "Failed to set attribute: " + sc.getResultObject();
					res = -99;
				}				
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the caught exception cleared, so code further
				// up the stack still sees the interruption, then reports it as a -99 processing
				// error.
				Thread.currentThread().interrupt();
				throw new CommandProcessingException("Command execution has been interrupted", e, -99);
			}
		    
		    return new CommandResult(output, res);
		} else {
			return new CommandResult("Incorrect parameters!", -1);
		}
	}

}

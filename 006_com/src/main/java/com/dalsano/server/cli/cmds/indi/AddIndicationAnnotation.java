/*
 * Sends a free-text annotation for one indication to the server. executeCommand joins the
 * positional parameters into one text. It wraps that text, the stored auth and the action value
 * (used as the indication ID) in an ScPutAnnotation request, runs the request directly over the
 * given streams, and turns the outcome into a CommandResult. initialize must run first, since
 * executeCommand reads auth, action and params set there. The result code is 0 on success and -99
 * on failure or interruption.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScPutAnnotation;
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

public class AddIndicationAnnotation extends AbstractCommand {

    public static final String COMMAND = "ADD_ANNOTATION";

    public static final String CMD_ADD_ANNOTATION = "ADD_ANNOTATION";
	
	/**
	 * Credentials passed to initialize and handed to the annotation request, so it stays null
	 * until initialize has run.
	 */
	private IServerAuth auth;

    public AddIndicationAnnotation() {
        super();
    }

   
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        // The named parameters and separator are not kept; only the positional params carry the
        // annotation text.
        this.command = command;
        this.action = action;
        this.params = params;
		
		this.auth = auth;
    }


    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <indicationId> -a <annotationtext>";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.ADD_ANNOTATION.getDescription() + "\n";

        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"indication ID\" (required)";
        usage += "\n\tARGUMENTS -a\t\"annotation text\" (required)";

        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND 
            + " -cc f2e0682b-5e08-4f70-9209-38c42316f112 -a \"some annotation text\"";
        
        return usage;
    }

 
    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        
		int res = 0;
        String output = "";
        
        // Each parameter becomes its own line with a trailing newline, so params ["first",
        // "second"] give "first\nsecond\n", and an empty list gives an empty annotation.
        StringBuilder sb = new StringBuilder();
        for(String annotationText : params)
            sb.append(annotationText).append('\n');
        
        ScPutAnnotation sc = new ScPutAnnotation(auth, action, sb.toString());
        
        try {
            sc.runDirect(is, os);
            // On success the output names the action value as the indication ID; on failure it
            // shows the request's result object instead.
            if(sc.isSuccess()) {
                output += "Successfully set annotation for indication ID: " + action + "\n";
            }
            else {
                output += "Failed to set annotation: " + sc.getResultObject() + "\n";
                res = -99;
            }
        } 
        catch(InterruptedException e) {
            // Restoring the interrupt flag lets callers still see the interruption. The message
            // replaces any earlier output rather than appending to it.
            Thread.currentThread().interrupt();
            output = "Command execution has been interrupted";
            res = -99;
        }
		
		return new CommandResult(output, res);
    }
}

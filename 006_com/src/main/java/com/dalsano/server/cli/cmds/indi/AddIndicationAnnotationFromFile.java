/*
 * Sets an indication's annotation from a local file. executeCommand takes the first positional
 * parameter as a path and checks that the file exists and is readable. Only then does it build an
 * ScPutAnnotationFromFile request from the stored auth, the action value as indication ID, and the
 * path, and run it directly over the given streams. A missing or unreadable file returns -99
 * without any stream traffic. Success yields code 0, and a failed or interrupted request yields
 * -99. initialize must run first to set auth, action and params.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScPutAnnotationFromFile;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AddIndicationAnnotationFromFile extends AbstractCommand {

    public static final String COMMAND = "ADD_ANNOTATION_FROM_FILE";

    public static final String CMD_ADD_ANNOTATION_FROM_FILE = "ADD_ANNOTATION_FROM_FILE";
	
	/**
	 * Credentials from initialize, passed on to the request; null before initialize runs.
	 */
	private IServerAuth auth;

    public AddIndicationAnnotationFromFile() {
        super();
    }

   
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        // The named parameters and separator are dropped; only the first positional parameter is
        // read later.
        this.command = command;
        this.action = action;
        this.params = params;
		
		this.auth = auth;
    }


    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <indicationId> -a <filename>";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.ADD_ANNOTATION_FROM_FILE.getDescription() + "\n";

        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"indication ID\" (required)";
        usage += "\n\tARGUMENTS -a\t\"file name\" (required)";

        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND 
            + " -cc f2e0682b-5e08-4f70-9209-38c42316f112 -a annotation.txt";
        
        return usage;
    }

 
    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        
		int res = 0;
        String output = "";
        
        // Only the first positional parameter is used as the path; any further parameters are
        // ignored.
        String file = params.get(0);
        // check file exists
        File fileObj = new File(file);
        // A relative path resolves against the process working directory, as java.io.File does.
        // Checking here keeps a missing or unreadable file from reaching the request.
        if(fileObj.exists() && fileObj.canRead()) {
        
            // The request receives the path string, not the file contents.
            ScPutAnnotationFromFile sc = new ScPutAnnotationFromFile(auth, action, file);
		
            try {
				sc.runDirect(is, os);
                if(sc.isSuccess()) {
                    output += "Successfully set annotation for indication ID: " + action + "\n";
                }
                else {
                    output += "Failed to set annotation: " + sc.getResultObject() + "\n";
					res = -99;
				}
			} 
            catch(InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to callers, and this
                // message replaces any earlier output.
                Thread.currentThread().interrupt();
				output = "Command execution has been interrupted\n";
                res = -99;
			}
        }
        else {
            output = "The specified file could not be read";
            res = -99;
        }
        
		return new CommandResult(output, res);
    }
}

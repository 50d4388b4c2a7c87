/*
 * Enables or disables agents on the server, one agent per parameter, and returns one text report.
 * The action decides how a parameter becomes an agent ID. With agtname it is resolved through
 * GETAGENTID. With agtid it is checked through GETAGENTCARDSALL, and with agtpath it is first cut
 * down to an ID and then checked the same way. Each confirmed ID is then sent as an ACTION request
 * built from cmdParse. Lookups and requests share the same pair of streams, so each nested command
 * finishes its exchange before the next request is written.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.CliCommandFactory;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.nodegroup.NodeGroupUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;
import com.dalsano.server.cli.exceptions.UnknownCommandException;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

public abstract class AbstractEnableDisable extends AbstractCommand {

    /**
     * Sent to the server as the action name and also chooses the wording of the report. Any value
     * not containing "ENABLE" is reported as "disabled". It is not assigned in this class and must
     * be set before executeCommand, because contains is called on it.
     */
    protected String cmdParse;

    /**
     * Writes one ACTION request: a fresh random UUID as reference, cmdParse, the agent ID and the
     * int 1. It then reads the echoed reference and a status flag, and only "T" counts as success.
     * For example, param "a1" with an enabling cmdParse and reply "T" gives "Agent a1 was
     * enabled\n".
     */
    private String specialActionCmd(final SDataInputStream is, final SDataOutputStream os, final String param) throws IOException {
        final String outTxt;
        if (cmdParse.contains("ENABLE")) {
            outTxt = "enabled";
        } else {
            outTxt = "disabled";
        }
        os.writeUTF("ACTION");
        os.writeUTF(UUID.randomUUID().toString());
        os.writeUTF(cmdParse);
        os.writeUTF(param);
        os.writeInt(1);
        // The reference is not compared with the UUID sent, but it must be consumed to reach the
        // status flag.
        is.readUTF(); //read REFID
        final String isOk = is.readUTF();
        if (isOk.equals("T")) { // Action done!
            return "Agent " + param + " was " + outTxt + "\n";
        } else {
            return "Agent " + param + " couldn't be " + outTxt + "\n";
        }
    }

    /**
     * Processes every parameter in order and appends per-agent messages. A not-found lookup is
     * reported inline and the loop continues. Any IOException or UnknownCommandException aborts
     * the whole command as a CommandProcessingException, and the text gathered so far is dropped.
     */
    @Override
    public CommandResult executeCommand(final SDataInputStream is, final SDataOutputStream os) throws UnknownActionException, IOException,
            ParameterUsageException, InvalidInputException, CommandProcessingException {
        StringBuilder tmpMsg = new StringBuilder();

        //In case that AgentCmd was parsed in wrong way and action parameter does not exist.
        if (this.action == null) {
            throw new UnknownActionException("No action was parsed!", null);
        }

        // If no parameters are specified, the command cannot run.
        if (this.params.isEmpty()) {
            throw new ParameterUsageException("Missing Parameters", this.params);
        }

        switch (this.action) {
            case "agtname":
                try {
                    for (String param : this.params) {
                        CliCommandFactory fact = new CliCommandFactory();
                        // The output of GETAGENTID is itself used as the agent ID unless it
                        // contains "could not be found".
                        CommandResult agentIdResult = fact.getCommand("GETAGENTID", param, Collections.emptyList(), null, "\t", null).executeCommand(is, os);
                        if (!agentIdResult.getOutput().contains("could not be found")) {
                            tmpMsg.append(specialActionCmd(is, os, agentIdResult.getOutput()));
                        } else { // Agent Name could not be converted to agent id
                            tmpMsg.append(agentIdResult.getOutput());
                        }
                    }
                    break;
                } catch (IOException e) {
                    throw new CommandProcessingException("An error with the server communication occured.", e);
                } catch (UnknownCommandException e) {
                    throw new CommandProcessingException(e.getMessage(), e);
                }

            case "agtid":
                for (String param : this.params) {
                    CliCommandFactory fact = new CliCommandFactory();
                    try {
                        // The listing counts as confirming the agent only when it begins with the
                        // given ID. A missing ID yields "Agent not found. ID: x1", which does not
                        // start with "x1", so that text is appended instead.
                        CommandResult paramtmp = fact.getCommand("GETAGENTCARDSALL", "agtid", Collections.singletonList(param), null, "\t", null).executeCommand(is, os);
                        if (paramtmp.getOutput().startsWith(param)) {
                            tmpMsg.append(specialActionCmd(is, os, param));
                        } else {
                            tmpMsg.append(paramtmp.getOutput());
                        }

                    } catch (UnknownCommandException e) {
                        throw new CommandProcessingException(e.getMessage(), e);
                    } catch (IOException e) {
                        throw new CommandProcessingException("An error with the server communication occured.", e);
                    }
                }
                break;

            case "agtpath":
                // Unlike the other cases, one factory instance serves every parameter of this
                // loop.
                CliCommandFactory fact = new CliCommandFactory();
                try {

                    for (String param : this.params) {
                        // The path is replaced by its agent ID, so the reduced ID is what is
                        // checked, sent and reported.
                        param = NodeGroupUtils.extractAgentIdFromAgentPath(param);
                        CommandResult paramtmp = fact.getCommand("GETAGENTCARDSALL", "agtid", Collections.singletonList(param), null, "\t", null).executeCommand(is, os);
                        if (paramtmp.getOutput().startsWith(param)) {
                            tmpMsg.append(specialActionCmd(is, os, param));
                        } else {

                            tmpMsg.append(paramtmp.getOutput());
                        }


                    }

                } catch (IOException e) {
                    throw new CommandProcessingException("An error with the server communication occured.", e);
                } catch (UnknownCommandException e) {
                    throw new CommandProcessingException(e.getMessage(), e);
                }

                break;
            default:
                throw new UnknownActionException("Unknown action was parsed!", this.action);
        }
        return new CommandResult(tmpMsg.toString());
    }
}

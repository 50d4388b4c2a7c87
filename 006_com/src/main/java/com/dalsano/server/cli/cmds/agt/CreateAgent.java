package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates an Agent in the BOOM Server
 * <p>The following parameters are mandatory</p>
 * <ul>
 * <li>host</li>
 * </ul>
 * <p>The following parameters are optional</p>
 * <ul>
 * <li>agent_ip</li>
 * <li>port</li>
 * <li>agent_id</li>
 * <li>label</li>
 * <li>approved</li>
 * <li>firewalled</li>
 * <li>tls</li>
 * <li>slave_server</li>
 * </ul>
 */
public class CreateAgent extends AbstractCommand {
    /**
     * Reply the server sends when the agent was created; any other reply is shown to the user
     * unchanged as the error text.
     */
    public static final String T = "T";
    public static final String CMD_JOB = "JOB";
    public static final String JOB_CREATE_AGENT = "JOB_CREATE_AGENT";
    public static final String HOST = "host";
    public static final String AGENT_IP = "agent_ip";
    public static final String ENABLED = "enabled";
    public static final String PORT = "port";
    public static final String APPROVED = "approved";
    public static final String FIREWALLED = "firewalled";
    public static final String SLAVE_SERVER = "slave_server";
    public static final String AGENT_ID = "agent_id";
    public static final String LABEL = "label";
    public static final String TLS = "tls";

    /**
     * Set only in initialize, so initialize must run before getCreateAgentJson or executeCommand.
     */
    private Map<String, String> namedParameters;

    /**
     * Initialize this command object
     *
     * @param cmds            command to be executed
     * @param actions         action (sub command of command)
     * @param params          list of parameters
     * @param namedParameters named parameters (--name value) describing the agent
     * @param separator       character that will be used as a fields separator
     * @param serverConfig    boom server authentication and connection configuration
     */
    @Override
    public void initialize(String cmds, String actions,
                           List<String> params, Map<String, String> namedParameters,
                           String separator, IServerAuth serverConfig) {
        this.command = cmds;
        this.action = actions;
        this.params = params;
        // Only command, action, params and the named parameters are kept; separator and
        // serverConfig are not used by this command.
        this.namedParameters = namedParameters;
    }

    /**
     * Returns usage of this command and its parameters
     *
     * @return usage of this command and its parameters
     */
    @Override
    public String getUsage() {
        String text = getCommand();
        text += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + getCommand() + " --host hostname [--agent_ip agentip] [--agent_id agentID] [--label label] [--port port] [--approved true|false] [--firewalled true|false] [--tls true|false] [--slave_server slave]";
        text += "\n" + getCommand();
        text += "\n\tDESCRIPTION\t" + ListOfCommands.CREATE_AGENT.getDescription();
        text += "\n\t\teither --agent_ip or --host has to be defined!";
        text += "\n\t\tdefault values: port==0, approved=true, firewalled=false, tls=true";
        text += "\n\tCOMMAND -c\t" + '"' + getCommand() + '"';
        text += "\n\tARGUMENTS";
        text += "\n\t\t--host - hostname (Required)";
        text += "\n\t\t--agent_ip - IP address";
        text += "\n\t\t--agent_id - globally unique Agent ID (will be generated automatically if not set)";
        text += "\n\t\t--label - agent label (will be set to hostname if not specified )";
        text += "\n\t\t--port - agent port (for Virtual Agents must be '0')";
        text += "\n\t\t--approved - true|false";
        text += "\n\t\t--firewalled - true|false";
        text += "\n\t\t--tls - true|false";
        text += "\n\t\t--slave_server - Slave server name as known by master server";
        text += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + getCommand() + " --host hostname.domain.net --agent_ip 10.1.1.25 --port 23031 --approved true --firewalled false";
        return text;
    }

    /**
     * Configure a new Agent
     *
     * @param dis - input stream
     * @param dos - output stream
     * @return Error message (or 'Agent created' with the agent ID when created successfully)
     */
    @Override
    public CommandResult executeCommand(SDataInputStream dis, SDataOutputStream dos) throws InvalidInputException {
        String userOutput;
        try {
            // The request is written in this order: command name, job name, job type, then the
            // agent as JSON, after which one UTF reply is read. Reordering these writes changes
            // the request format.
            dos.writeUTF(CMD_JOB);
            dos.writeUTF(JOB_CREATE_AGENT);

            int jobType = 1;
            dos.writeInt(jobType);

            // An InvalidInputException from a bad port is not caught by the IOException handler
            // below and reaches the caller after the first three fields are already written.
            CreateAgentRcpUi toSend = getCreateAgentJson();
            // Gson writes the public fields under their own names, such as ip, slaveServer and
            // isTLS, and by default leaves out null fields. A missing label or agent_ip is
            // therefore absent from the JSON.
            dos.writeUTF(new GsonBuilder().create().toJson(toSend));

            // Check the result of the command on server
            String response = dis.readUTF();
            if (T.equals(response)) {
                // The ID comes from the sent object, so an ID generated for the user is shown only
                // in this message.
                userOutput = "Agent created. ID: " + toSend.id;
            } else {
                userOutput = response;
            }
        } catch (IOException ex) {
            // I/O failures are turned into output text instead of being thrown, so callers see
            // them as an ordinary result.
            userOutput = ex.getMessage();
        }
        return new CommandResult(userOutput);
    }


    /**
     * Builds the payload from the named parameters. With no options given, this yields port 0, tls
     * true, a random UUID as ID, approved true and firewalled false, and label, host, ip and
     * slaveServer stay null.
     */
    public CreateAgentRcpUi getCreateAgentJson() throws InvalidInputException {
        String ip = namedParameters.get(AGENT_IP);
        // A missing port gives 0. A non-numeric value or one beyond int range, such as "abc" or
        // "99999999999", throws InvalidInputException.
        String portStr = namedParameters.getOrDefault(PORT, "0");
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new InvalidInputException("Could not parse port value: " + portStr);
        }
        // Defaults to true when absent. Any given value other than "true" in any case, such as
        // "yes" or "1", gives false.
        boolean tls = "true".equalsIgnoreCase(namedParameters.getOrDefault(TLS, "true"));

        CreateAgentRcpUi data = new CreateAgentRcpUi(ip, port, tls);

        final String agentId = namedParameters.get(AGENT_ID);
        // An empty or whitespace-only ID counts as absent and gets a random UUID. A supplied ID is
        // sent untrimmed.
        data.id = isEmpty(agentId) ? UUID.randomUUID().toString() : agentId;

        data.label = namedParameters.get(LABEL);
        data.host = namedParameters.get(HOST);
        data.slaveServer = namedParameters.get(SLAVE_SERVER);

        final String appr = namedParameters.get(APPROVED);
        // Only "false" in any case turns approval off. A missing value or anything else, such as
        // "no", leaves it approved.
        if ("false".equalsIgnoreCase(appr)) {
            data.approved = false;
        } else {
            data.approved = true;
        }

        final String fw = namedParameters.get(FIREWALLED);
        // The reverse of approved: only "true" in any case sets it. A missing value or anything
        // else gives false.
        if ("true".equalsIgnoreCase(fw)) {
            data.firewalled = true;
        } else {
            data.firewalled = false;
        }

        return data;
    }

    /**
     * Null, "" and whitespace-only strings all count as empty.
     */
    private boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}

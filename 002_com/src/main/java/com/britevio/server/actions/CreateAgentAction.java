/*
 * Adds one agent card to the agent repository for each "host", "IP", "host:port" or "[IPv6]:port"
 * argument. Each argument is resolved through InetAddress. The resolved address and name are
 * stored, or the raw text when it does not resolve. The result is one report line per argument.
 * After all arguments are handled, a GETAGENTCARDS notice is queued for every client, once per
 * call, even if every argument failed.
 */
package com.britevio.server.actions;

import com.britevio.ext.IAction;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.BM;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Inserts a new host to data repository.
 */
public class CreateAgentAction implements IAction
{
    @Override
    public String run(String[] parameters, int timeout)
    {
        StringBuilder sb = new StringBuilder();

        // Each argument is handled on its own, so a bad entry adds an error line and the loop goes
        // on with the next one.
        for (String agentHostOrIPwithPort : parameters)
        {
            try
            {
                String IP = agentHostOrIPwithPort;
                String hostname = agentHostOrIPwithPort;
                Integer portNumber = null;

                int split = agentHostOrIPwithPort.lastIndexOf(':');
                boolean validIP = false;

                // The whole string is tried first, so a plain IPv6 literal such as "::1" resolves
                // here and its colons are never taken as a port separator.
                try
                {
                    InetAddress.getByName(agentHostOrIPwithPort);
                    validIP = true;
                    IP = InetAddress.getByName(agentHostOrIPwithPort).getHostAddress();
                    hostname = InetAddress.getByName(agentHostOrIPwithPort).getHostName();
                } catch (UnknownHostException e) {
                }
                ;

                // The port follows the last colon, so "agent1:4000" gives port 4000 and host
                // "agent1". "[fe80::1]:4000" loses its brackets below. A non-numeric port such as
                // "agent1:abc" makes parseInt throw, which ends in the error line.
                if (split != -1 && !validIP) // not resolvable as a whole, so probably host or IP with port
                {
                    String port = agentHostOrIPwithPort.substring(split + 1);
                    portNumber = Integer.parseInt(port);
                    String ipWithoutPort = agentHostOrIPwithPort.substring(0, split);  // ip or host name

                    if (ipWithoutPort.startsWith("[") && ipWithoutPort.endsWith("]")) {
                        ipWithoutPort = ipWithoutPort.substring(1, ipWithoutPort.length() - 1);
                    }
                    validIP = false;

                    try
                    {
                        InetAddress.getByName(ipWithoutPort);
                        validIP = true;
                    } catch (UnknownHostException e) {
                    }
                    ;

                    // If the host part does not resolve, the raw text is stored as both IP and
                    // hostname, so an unreachable host is still added.
                    IP = ipWithoutPort;
                    hostname = ipWithoutPort;
                    if (validIP) {
                        IP = InetAddress.getByName(ipWithoutPort).getHostAddress();
                        hostname = InetAddress.getByName(ipWithoutPort).getHostName();
                    }
                }


				Map<String, Object> map = new HashMap<String,Object>();
				map.put("HOSTNAME",hostname);
				map.put("ID",UUID.randomUUID().toString());
				map.put("IP",IP);
				// Without an explicit port, PORT falls back to BM.AGENT_PORT and the label is just
				// the hostname. An explicit port gives a label such as "agent1:4000".
				if (portNumber != null){
					map.put("PORT", portNumber.toString());
					map.put("LABEL", hostname+":"+portNumber.toString());
				} else {
					map.put("PORT",""+BM.AGENT_PORT);
					map.put("LABEL", hostname);
				}
				map.put("DESCRIPTION", "");
				map.put("OS", "Connecting...");
				map.put("MODE", 0);
				map.put("APPROVED", true);
				map.put("DISABLED", false);
				AgentCard ac = new AgentCard(map);
                ServerEngine.getInstance().getAgentRepository().createAgentCard(ac, null);

                sb.append('\n').append("OK Adding: ").append(ac);
            } catch (Throwable e)
            {
                e.printStackTrace();
                sb.append('\n').append("Error adding host: ").append(agentHostOrIPwithPort).append(" - ").append(e.getMessage());
            }
        }
        // Sent once after the loop, not once per agent.
        ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");

        // Every report line is preceded by '\n', so a non-empty result starts with a newline.
        return sb.toString();
    }
}

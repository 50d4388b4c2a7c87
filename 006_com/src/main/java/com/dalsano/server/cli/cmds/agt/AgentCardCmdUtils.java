package com.dalsano.server.cli.cmds.agt;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.server.cli.CliCommandFactory;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;
import com.dalsano.server.cli.exceptions.UnknownCommandException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that provides important methods for other AgentCard commands.
 */
public class AgentCardCmdUtils {

    /**
     * Shared helper used to strip quotes from IDs in getAgentsByID.
     */
    private static final StrUtils strUtils = new StrUtils();

    /**
     * Static helpers only; not instantiable.
     */
    private AgentCardCmdUtils() {
    }

    /**
     * Method to fetch AgentIDs by entered names.
     *
     * @param list list of AgentNames.
     * @return List of AgentIDs converted from names.
     * @throws ParameterUsageException     when invalid usage of parameters is detected.
     * @throws CommandProcessingException  when there are issues with the command processing.
     * @throws UnknownActionException      when an unknown action in the command arguments is detected.
     */
    public static List<String> fetchAgentIDbyName(final SDataInputStream is,
                                                  final SDataOutputStream os, final List<String> list
    ) throws ParameterUsageException, CommandProcessingException, UnknownActionException {
        // IDs are returned in input order. The first name that cannot be resolved aborts the whole
        // call.
        List<String> tmpList = new ArrayList<>();
        try {
            CliCommandFactory fact = new CliCommandFactory();
            for (String agentName : list) {
                String tmpres = fact.getCommand(
                        "GETAGENTID", agentName, Collections.emptyList(), null,
                        "\t", null
                ).executeCommand(is, os).getOutput();
                if (tmpres.contains("could not be found")) {
                    throw new CommandProcessingException(
                            "Agent name " + agentName + " could not be converted to agentID."
                    );
                } else {
                    // The command output is taken as the ID exactly as returned.
                    tmpList.add(tmpres);
                }
            }
            return tmpList;
        } catch (InvalidInputException | UnknownCommandException | IOException e) {
            throw new CommandProcessingException(e.getMessage(), e);
        }
    }

    /**
     * Method to fetch a collection of all agent cards from server.
     *
     * @return Collection of AgentCard value objects.
     * @throws IOException                 when there are issues with communication to the server.
     * @throws InstantiationException      In case is not possible to create the AgentCard object.
     * @throws IllegalAccessException      In case it was an attempt to access a no accessible method/field.
     * @throws CommandProcessingException  when there are issues with the command processing.
     */
    public static Map<String, AbstractAgentCard> collectAgentCards(final SDataInputStream is, final SDataOutputStream os
    ) throws IOException, IllegalAccessException, InstantiationException, CommandProcessingException {
        AbstractAgentCard ac;
        int numberOfEntries;
        Map<String, AbstractAgentCard> collectedAgentCards = new HashMap<>();

        // Reply format: a count, that many cards, then a status string.
        os.writeUTF("GETAGENTCARDS");
        numberOfEntries = is.readInt();

        // An empty list is signalled by throwing with code -16, not by returning an empty map. The
        // trailing status is not read in this case.
        if (numberOfEntries == 0){ // No AgentCards found
            throw new CommandProcessingException("No AgentCards found on the server!", -16);
        }
        for (int i = 0; i < numberOfEntries; i++) {
            // Every entry is read as AgentCardLite; this reflective creation is the source of the
            // IllegalAccess and Instantiation exceptions.
            ac = AgentCardLite.class.newInstance();
            ac.read(is);
            // Keyed by getID(); for a duplicate key, the card read last is kept.
            collectedAgentCards.put(ac.getID(), ac);
        }
        // Any status other than "T" discards all cards read and throws.
        if (is.readUTF().equals("T")) {
            return collectedAgentCards;
        } else {
            throw new IOException("A problem occurred during fetching of agent cards from server!");
        }
    }

    /**
     * Method to split external agents from collection of agents
     *
     * @param collAgtCrds = Collection of agentcards from the server.
     * @param fetchReal   = fetch real agents
     * @param fetchExternal = fetch external agents
     *
     * @return Map of the selected agentcards, keyed by agent ID.
     */
    public static Map<String, AbstractAgentCard> splitExternalAgents(final Map<String, AbstractAgentCard> collAgtCrds, boolean fetchReal, boolean fetchExternal){

        // The result is keyed by getAgentID(), and callers look cards up by agent ID. For a
        // duplicate agent ID, the card seen last is kept.
        Map<String, AbstractAgentCard> resMap = new HashMap<>();

        for (AbstractAgentCard agtCrd : collAgtCrds.values()) {

            boolean external = isExternal(agtCrd);

            // A card is included if its kind is requested; with both flags set, every card is
            // kept.
            if (fetchExternal && external) {
                resMap.put(agtCrd.getAgentID(), agtCrd);
            } else if (fetchReal && !external) {
                resMap.put(agtCrd.getAgentID(), agtCrd);
            }
        }

        return resMap;
    }

    /**
     * A port of 0 marks an external agent.
     */
    public static boolean isExternal(AbstractAgentCard agentCard) {
        //In case of external agents, the port is not set
        return agentCard.getAgentPort() == 0;
    }

    /**
     * Method to check the given agentIDs against the fetched agents.
     *
     * @param agents Map of fetched agents from server.
     * @param ids    Agent IDs that user entered as parameters of command.
     * @return Result of the command processing.
     */
    public static CommandResult getAgentsByID(
            final Map<String, AbstractAgentCard> agents,
            final String[] ids, final SDataInputStream is, final SDataOutputStream os
    ) {
        // Result codes: -1 for no IDs, -16 for no cards, 1 if any ID is unknown, otherwise 0.
        if (ids == null || ids.length == 0) {
            return new CommandResult("Incorrect parameters!", -1);
        }

        int res = 0;
        StringBuilder output = new StringBuilder();

        if (agents.isEmpty()){ // No AgentCards found
            return new CommandResult("No AgentCards found on the server!", -16);
        }

        int notFound = 0;
        List<String> idList = Arrays.asList(ids);
        for (String agentID : idList) {
            // Quotes are removed first, so "\"a1\"" matches the agent a1.
            agentID = strUtils.removeQuotes(agentID);
            if (output.length() > 0) output.append("\n");
            if (agents.containsKey(agentID)) {
                AbstractAgentCard acl = agents.get(agentID);
                output.append(agentID).append(" ").append(acl.getAgentHost());
            } else {
                output.append("Invalid ID: ").append(agentID);
                notFound++;
            }
        }
        if (notFound>0){
            res = 1;
        }
        return new CommandResult(output.toString(), res);
    }
}

/*
 * Lists agent cards as text, one card's toString per line, chosen by the action. It first fetches
 * every card, keeps only real or external ones per the two flags, and then fetches and parses the
 * node-group tree XML. Group-based actions walk the tree's leaves, take each leaf's last path
 * segment as an agent ID and look it up in the filtered map, so leaves whose card was filtered out
 * are skipped. The agtid action, the ungrouped action and the default listing work from the
 * filtered map. The fields are read here but assigned elsewhere, and must be set before
 * executeCommand.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.nodegroup.NodeGroupUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class AbstractGetAgentCards extends AbstractCommand {

    /**
     * A card is kept when it is external (port 0) and fetchExternal is set, or when it is not
     * external and fetchReal is set. With both flags false, every action sees an empty map.
     */
    protected boolean fetchReal;
    protected boolean fetchExternal;
    /**
     * Inserted between a card and a path only by the ngname-all and ngpath-all actions.
     */
    protected String separator;

    @Override
    public CommandResult executeCommand(final SDataInputStream is, final SDataOutputStream os)
            throws UnknownActionException, ParameterUsageException, CommandProcessingException {
        StringBuilder tmpMsg = new StringBuilder();
        try {
            //In case that AgentCmd was parsed in wrong way and action parameter does not exist.
            if (this.action == null) {
                // A missing action becomes "", which lists every filtered card and needs no
                // parameters.
                this.action = "";
            }

            // Every action except listing all or ungrouped agents needs parameters.
            if (this.params.isEmpty() && !(this.action.equals("") || this.action.equals(
                    "ungrouped"))) {
                throw new ParameterUsageException("Missing Parameters", this.params);
            }

            // A server with zero cards is reported by collectAgentCards as a
            // CommandProcessingException rather than an empty listing.
            Map<String, AbstractAgentCard> agentCards = AgentCardCmdUtils.collectAgentCards(is, os);
            // The result is keyed by getAgentID, while collectAgentCards keys by getID. All
            // lookups below use these agent-ID keys.
            agentCards = AgentCardCmdUtils.splitExternalAgents(agentCards, this.fetchReal, this.fetchExternal);
            String xmlAsString = NodeGroupUtils.getXml(is, os);
            XMLTree xmlTree = new XMLTree();
            GroupTreeObject nodeGroupTree;

            // getBytes uses the platform default charset to turn the XML back into bytes for the
            // parser.
            nodeGroupTree = xmlTree.parseXML(new ByteArrayInputStream(xmlAsString.getBytes()), true);

            // agentCards is reassigned above, so this final alias is what the lambdas below can
            // capture.
            final Map<String, AbstractAgentCard> filteredAgentCards = agentCards;

            switch (this.action) {
                case "ngname": {
                    // Ordered by label, so an agent found in several matching groups is listed
                    // once. Two different agents with the same label are kept apart by agent ID.
                    SortedSet<AbstractAgentCard> distinctAgents = new TreeSet<>(Comparator.comparing(AbstractAgentCard::getLabel).thenComparing(AbstractAgentCard::getAgentID));
                    for (GroupTreeObjectLast gto : nodeGroupTree.getAllGTOLs()) {
                        for (String ngname : this.params) {
                            String agtPath = gto.getPath();
                            // After the "/root/_Groups" prefix, the path must contain the name as
                            // a whole segment followed by a slash. For example,
                            // "/root/_Groups/eu/web/a1" matches "web" because "/eu/web/a1"
                            // contains "/web/", but it does not match "we". The agent segment
                            // itself never matches, since no slash follows it.
                            if (agtPath.substring("/root/_Groups".length()).contains("/" + ngname + "/")) {
                                String agentId = agtPath.substring(agtPath.lastIndexOf('/') + 1);
                                AbstractAgentCard abstractAgentCard = filteredAgentCards.get(agentId);
                                // Leaves whose ID is absent from the filtered map are skipped
                                // silently.
                                if (abstractAgentCard != null) {
                                    distinctAgents.add(abstractAgentCard);
                                }
                            }
                        }
                    }
                    //Record result into output (if there was no agent record for the given head group, result will be empty string)
                    distinctAgents.forEach(ac -> tmpMsg.append(ac).append("\n"));
                    break;
                }
                case "ngpath": {
                    SortedSet<AbstractAgentCard> distinctAgentsByPath = new TreeSet<>(Comparator.comparing(AbstractAgentCard::getLabel).thenComparing(AbstractAgentCard::getAgentID));
                    List<String> tmpParams = this.params.stream().map(NodeGroupUtils::normalizePath).toList();
                    for (String path : tmpParams) {
                        // An unknown path fails the whole command, even when earlier paths
                        // matched.
                        GroupTreeObject ngr = nodeGroupTree.searchPath(path, "");
                        if (ngr == null) {
                            throw new CommandProcessingException("NodeGroup not found: " + path);
                        }
                        ngr.getAllGTOLs().forEach(acGtol -> {
                            // The greedy pattern removes everything from the first slash to the
                            // last one, leaving the final segment. For example,
                            // "/root/_Groups/eu/a1" becomes "a1".
                            String agentIdFromPath = acGtol.getPath().replaceAll("\\/.*\\/", "");
                            AbstractAgentCard agentCardFromPath = filteredAgentCards.get(agentIdFromPath);
                            if (agentCardFromPath != null) {
                                distinctAgentsByPath.add(agentCardFromPath);
                            }
                        });
                    }
                    distinctAgentsByPath.forEach(ac -> tmpMsg.append(ac).append("\n"));
                    break;
                }
                // No de-duplication here: an agent under two matching groups is printed twice,
                // each time with its full leaf path.
                case "ngname-all":
                    for (GroupTreeObjectLast gto : nodeGroupTree.getAllGTOLs()) {
                        for (String ngname : this.params) {
                            String agtPath = gto.getPath();

                            if (agtPath.substring("/root/_Groups".length()).contains("/" + ngname + "/")) {
                                String agentId = agtPath.substring(agtPath.lastIndexOf('/') + 1);

                                AbstractAgentCard abstractAgentCard = filteredAgentCards.get(agentId);

                                if (abstractAgentCard != null) {
                                    tmpMsg.append(abstractAgentCard).append(this.separator).append(gto.getPath()).append("\n");
                                }
                            }

                        }
                    }
                    break;
                case "ngpath-all": {
                    List<String> tmpParamsAll = this.params.stream().map(NodeGroupUtils::normalizePath).toList();
                    for (String path : tmpParamsAll) {
                        GroupTreeObject ngr = nodeGroupTree.searchPath(path, "");
                        if (ngr == null) {
                            throw new CommandProcessingException("NodeGroup not found: " + path);
                        }
                        ngr.getAllGTOLs().forEach(acGtol -> {
                            String agentIdFromPath = acGtol.getPath().replaceAll("\\/.*\\/", "");
                            AbstractAgentCard agentCardFromPath = filteredAgentCards.get(agentIdFromPath);
                            if (agentCardFromPath != null) {
                                // Prints the parent's path, which is the group path, whereas
                                // ngname-all prints the leaf path that ends in the agent ID.
                                tmpMsg.append(agentCardFromPath).append(this.separator).append(acGtol.getParent().getPath()).append("\n");
                            }
                        });
                    }
                    break;
                }
                case "agtid":
                    for (String agentId : this.params) {
                        if (filteredAgentCards.containsKey(agentId)) {
                            AbstractAgentCard abstractAgentCard = filteredAgentCards.get(agentId);
                            if (abstractAgentCard != null) {
                                tmpMsg.append(abstractAgentCard).append("\n");
                            }
                        } else {
                            // An unknown ID is reported inline and does not fail the command.
                            tmpMsg.append("Agent not found. ID: ").append(agentId).append("\n");
                        }
                    }
                    break;

                case "ungrouped":
                    //Collect AgentCards that are not in the nodegroup tree.
                    filteredAgentCards.values()
                            .stream()
                            .filter(ac -> nodeGroupTree.findElement(ac.getAgentID(), "agt") == null)
                            .forEach(ac -> tmpMsg.append(ac).append("\n"));
                    break;

                case "":
                    filteredAgentCards.values().forEach(ac -> tmpMsg.append(ac).append("\n"));
                    break;
                default:
                    throw new UnknownActionException("Unknown action was parsed!", this.action);
            }
        } catch (IOException | NullPointerException | IllegalAccessException | InstantiationException e) {
            throw new CommandProcessingException(
                    "An internal problem when running the command occurred.",
                    e
            );
        } catch (ParameterUsageException e) {
            // The exception is rebuilt from its message alone, so the parameter list attached when
            // it was thrown above is not carried on.
            throw new ParameterUsageException(e.getMessage());
        }
        return new CommandResult(tmpMsg.toString());
    }
}

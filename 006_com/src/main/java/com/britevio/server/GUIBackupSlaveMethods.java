/*
 * Applies data received from another server over a request/reply stream to this server's local
 * state. The first int read picks the payload kind. Agent, assignment, firewalled-agent and policy
 * payloads arrive as JSON, are parsed with Gson, and are reconciled against the local repositories
 * and managers held by the ServerEngine singleton: matching entries are created, replaced or
 * deleted. Indication payloads are binary exchanges in which the receiver compares per-event
 * hashes and asks only for the events it lacks. Replies are UTF strings, with "T" meaning success
 * and any other text carrying an error.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SEventFwdCompare;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.Diff;
import com.dalsano.server.AgentAfoB2BList;
import com.dalsano.server.AgentCardB2B;
import com.dalsano.server.AgentCardB2BList;
import com.dalsano.server.AgentOutagesB2B;
import com.dalsano.server.AssignmentsB2B;
import com.dalsano.server.ModifyServerPoliciesB2B;
import com.dalsano.server.ServerOutagesB2B;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GUIBackupSlaveMethods {

    /**
     * Payload type codes, read as the first int of each request. Codes 2, 3 and 4 have no case of
     * their own in the stream dispatcher and reach the JSON overload through its default branch.
     */
    public static final int AGENTS = 1;
    public static final int AGENT_OUTAGES = 2;
    public static final int SERVER_OUTAGES = 3;
    public static final int MODIFY_POLICIES = 4;
    public static final int AGENTS_FIREWALLED_ONLINE = 5;
    public static final int ASSIGNMENTS = 10;
    public static final int INDICATIONS = 20;
    public static final int INDICATIONS_UPDATES = 21;

    /**
     * Reads the type code and then that type's payload, applies it, and writes one reply per JSON
     * request. Any exception, including one thrown by a nested call, ends up in the catch block
     * below. The caller then gets the exception's message as the reply, or "F" when that message
     * is null.
     */
    public static void processOutages(SDataInputStream in, SDataOutputStream out, String user) throws IOException {
        try {
            int typeOfData = in.readInt();
            switch (typeOfData) {
                case AGENTS:
                    String json = in.readUTF();
                    processAgents(json, user);
                    out.writeUTF("T");
                    break;
                case AGENTS_FIREWALLED_ONLINE:
                    String jsonAfo = in.readUTF();
                    processAfo(jsonAfo);
                    out.writeUTF("T");
                    break;
                case ASSIGNMENTS:
                    json = in.readUTF();
                    processAssignments(json, user);
                    out.writeUTF("T");
                    break;
                case INDICATIONS:
                    // The full sync writes its own replies inside processIndis, so this branch
                    // writes no "T".
                    processFullIndiSync(in, out, ServerEngine.getInstance().getEventsRouter().getEventOperations(), ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage());
                    break;
                case INDICATIONS_UPDATES:
                    // The sender must send the normal event set first and the outage set second,
                    // because each call consumes exactly one set from the stream.
                    processIndiUpdates(out, in, ServerEngine.getInstance().getEventsRouter().getEventOperations());
                    processIndiUpdates(out, in, ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage());
                    break;
                default:
                    json = in.readUTF();
                    // Reads the JSON before dispatching, so even an unknown code consumes one UTF
                    // string before the "Unknown type" reply is written.
                    boolean isUnknownType = processOutages(typeOfData, json, user);
                    if (isUnknownType) {
                        out.writeUTF("Unknown type=" + typeOfData);
                    } else {
                        out.writeUTF("T");
                    }
                    break;
            }
        } catch (Exception e) {
            out.writeUTF(e.getMessage() == null ? "F" : e.getMessage());
        }
    }

    /**
     * Runs four hash-driven exchanges in a fixed order that the sender must match: active events,
     * closed events, outage active events, then outage closed events. After each pair, local
     * events whose server type is "P" and whose ID neither exchange announced are archived. The ID
     * sets contain every announced ID, not only the changed ones, so unchanged events survive the
     * sweep.
     */
    public static void processFullIndiSync(SDataInputStream in, SDataOutputStream out, EventOperations eventOperations, EventOperationsOutage eventOperationsOutage) throws IOException {
        Set<String> processedIDs = processIndis(in, out, eventOperations::getEvent, eventOperations::submitFromPrimaryActive, true);
        Set<String> processedClosedIDs = processIndis(in, out, eventOperations::getEvent, eventOperations::submitFromPrimaryClosed, true);

        // Checks both the active (including inserted-as-closed) and the closed streams, so an
        // event is archived only if the sender listed it in neither of its two lists.
        Set<String> notProcessed = Stream.concat(eventOperations.getActiveAndInsertedAsClosedStream(), eventOperations.getClosedStream())
                .filter(s -> "P".equals(s.getSrvtype()))
                .map(SEvent::getID)
                .filter(id -> !(processedIDs.contains(id) || processedClosedIDs.contains(id)))
                .collect(Collectors.toSet());
        eventOperations.archive2(notProcessed, true);

        Set<String> processedIDsOutage = processIndis(in, out, eventOperationsOutage::getEvent, eventOperationsOutage::submitFromPrimaryActive, true);
        Set<String> processedClosedIDsOutage = processIndis(in, out, eventOperationsOutage::getEvent, eventOperationsOutage::submitFromPrimaryClosed, true);

        Set<String> notProcessedOutage = Stream.concat(eventOperationsOutage.getActiveAndInsertedAsClosedStream(), eventOperationsOutage.getClosedStream())
                .filter(s -> "P".equals(s.getSrvtype()))
                .map(SEvent::getID)
                .filter(id -> !(processedIDsOutage.contains(id) || processedClosedIDsOutage.contains(id)))
                .collect(Collectors.toSet());
        eventOperationsOutage.archive2(notProcessedOutage, true);
    }

    /**
     * Reads four sections in order after the server name: new active events, updated events,
     * acknowledgements, and IDs to archive. Each section begins with an int read ahead of its
     * records. Each record is preceded by true, and the section ends with false. One "T" is
     * written after each section.
     */
    public static void processIndiUpdates(SDataOutputStream os, SDataInputStream is, EventOperations eo) throws Exception {
        String serverName = is.readUTF();

        int placeholderCount = is.readInt();
        while (is.readBoolean()) {
            SEventFwd sef = new SEventFwd();
            sef.readSv2(is);
            eo.submitFromPrimaryActive(sef, serverName);
        }
        os.writeUTF("T");

        placeholderCount = is.readInt();
        while (is.readBoolean()) {
            SEventFwd sef = new SEventFwd();
            sef.readSv2(is);
            // The updated list holds open and closed events alike.
            if (sef.isActive()) {
                eo.submitFromPrimaryActive(sef, serverName);
            } else {
                eo.submitFromPrimaryClosed(sef, serverName);
            }
        }
        os.writeUTF("T");

        placeholderCount = is.readInt();
        while (is.readBoolean()) {
            String id = null;
            String input = is.readUTF();
            char state = 'A';
            String t9Attr = null;
            // Splits an acknowledgement into a 36-character ID, a state char and optional trailing
            // attributes. For example, a 36-character ID followed by "Cxyz" gives state 'C' and
            // attributes "xyz". A string of exactly 37 characters sets only the state. A string of
            // 36 characters or fewer is taken whole as the ID, with state 'A' and null attributes.
            if (input.length() > 36) {
                id = input.substring(0, 36);
                state = input.charAt(36);
                if (input.length() > 37) {
                    t9Attr = input.substring(37);
                }
            } else {
                id = input;
            }
            eo.acknowledgeFwd(id, state, t9Attr);
        }
        os.writeUTF("T");

        List<String> idsToArchive = new ArrayList<>(500);
        placeholderCount = is.readInt();
        while (is.readBoolean()) {
            idsToArchive.add(is.readUTF());
        }
        // The last "T" is written before archiving starts, so the sender's acknowledgement does
        // not wait for archive2.
        os.writeUTF("T");
        eo.archive2(idsToArchive, false);
    }

    /**
     * Returns true only for codes other than AGENT_OUTAGES, SERVER_OUTAGES and MODIFY_POLICIES. In
     * that case nothing is applied.
     */
    public static boolean processOutages(int typeOfData, String json, String user) {
        boolean isUnknownType = false;
        switch (typeOfData) {
            case AGENT_OUTAGES:
                processAgentOutages(json, user);
                break;
            case SERVER_OUTAGES:
                processServerOutages(json, user);
                break;
            case MODIFY_POLICIES:
                processModifyPolicies(json, user);
                break;
            default:
                isUnknownType = true;
                break;
        }
        return isUnknownType;
    }

    /**
     * Reconciles the agent cards received in the JSON list (passed to Diff first) against wrapped
     * copies of the local cards (passed second). Created and updated agents are handled one by
     * one, so a failure is logged and the remaining agents still go through. A failure while
     * deleting is not caught here and propagates to the caller.
     */
    public static void processAgents(String json, String user) throws Exception {
        AgentCardB2BList agents = new GsonBuilder().create().fromJson(json, AgentCardB2BList.class);
        List<AgentCardB2B> localList = ServerEngine.getInstance().getAgentRepository().getAgentCards()
                .values().stream().map(AgentCardB2B::new).collect(Collectors.toList());
        Diff<AgentCardB2B> diff = new Diff(agents.getAgents(), localList);

        //create new agents
        diff.newObjects.values().forEach(acb -> {
            try {
                if (null != acb.getCertificate()) {
                    // The certificate is stored before the card is created or updated, and only
                    // when the incoming card carries one.
                    ServerEngine.getInstance().getAgentCertificates().storeSignedCertToTrustStore(acb.getAgentID(), acb.getCertificate().getBytes());
                }
                // Created cards record the requesting user, while updates below are attributed to
                // "PRIMARY_SERVER".
                ServerEngine.getInstance().getAgentRepository().createAgentCard(getAsAgentCard(acb), user);
                if (acb.getAttributes() != null) {
                    // Attributes travel separately from the card built by getAsAgentCard, so they
                    // are applied through the companion record afterwards.
                    updateACM(acb);
                }
            } catch (Exception e) {
                RTLogger.getStaticLogger().warn("Error creating Agent card {}", acb, e);
            }
        });

        // update agents
        diff.updated.keySet().forEach(acb -> {
            try {
                if (null != acb.getCertificate()) {
                    ServerEngine.getInstance().getAgentCertificates().storeSignedCertToTrustStore(acb.getAgentID(), acb.getCertificate().getBytes());
                }
                ServerEngine.getInstance().getAgentRepository().updateFrom(getAsAgentCard(acb), "PRIMARY_SERVER");
                if (acb.getAttributes() != null) {
                    updateACM(acb);
                }
            } catch (Exception e) {
                RTLogger.getStaticLogger().warn("Error update Agent card {}", acb, e);
            }
        });

        //delete agents
        diff.deletedObjects.keySet().forEach(id -> ServerEngine.getInstance().getAgentRepository().deleteAgent(id));

        // refresh the last online time of local cards for firewalled agents reported online
        agents.getAgents().stream().filter(AbstractAgentCard::isFirewalled).filter(AbstractAgentCard::isOnline)
                .map((agentCardB2B) -> ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentCardB2B.getAgentID())).
                filter(Objects::nonNull).forEach(AgentCard::setLastTimeOnline);

    }

    /**
     * Replaces the companion attribute map wholesale: clear before putAll removes any attribute
     * that the incoming card no longer has. When no companion record exists, a new one is created,
     * filled and saved.
     */
    private static void updateACM(AgentCardB2B acb) throws Exception {
        AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(acb.getAgentID());
        if (acm != null) {
            acm.getAttributes().clear();
            acm.getAttributes().putAll(acb.getAttributes());
        } else {
            acm = new AgentCardCM(acb.getAgentID());
            acm.getAttributes().putAll(acb.getAttributes());
            ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(acm);
        }

    }

    /**
     * Makes the agent outage policies match the received list. Every incoming policy not classed
     * as deleted is passed to replaceServerPolicy, whether it is new, changed or unchanged.
     * Policies that Diff reports as deleted are then removed. A failing policy is logged at warn
     * level and skipped. Null JSON or a null list leaves the policies untouched.
     */
    private static void processAgentOutages(String json, String user) {
        AgentOutagesB2B agtOutages = new GsonBuilder().create().fromJson(json, AgentOutagesB2B.class);
        if (agtOutages != null && agtOutages.getAgtOutages() != null) {
            AgentOutageManager agentOutageMgr = ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr();
            // Takes a snapshot of the current policies, so the diff is computed against the state
            // before any replacement.
            List<AgentOutagePolicy> policies = new ArrayList(agentOutageMgr.getAllPolicies().values());

            Diff<AgentOutagePolicy> diff = new Diff(agtOutages.getAgtOutages(), policies);

            agtOutages.getAgtOutages().stream().filter(pol -> !diff.deletedObjects.containsKey(pol.getID()))
                    .forEach(pol -> {
                        try {
                            agentOutageMgr.replaceServerPolicy(pol);
                        } catch (Exception e) {
                            RTLogger.getStaticLogger().warn("Error delete outage id: {}", pol.getID(), e);
                        }
                    });

            diff.deletedObjects.forEach((id, pol) -> {
                try {
                    agentOutageMgr.deletePolicy(id);
                } catch (Exception e) {
                    RTLogger.getStaticLogger().warn("Error delete outage id: {}", id, e);
                }
            });

        }
    }

    /**
     * Uses the same replace-then-delete reconciliation as processAgentOutages, applied to server
     * outage policies. Failures are logged at debug level.
     */
    private static void processServerOutages(String json, String user) {
        ServerOutagesB2B outages = new GsonBuilder().create().fromJson(json, ServerOutagesB2B.class);
        if (outages != null && outages.getSrvOutages() != null) {
            OutageManager outageMgr = ServerEngine.getInstance().getEventsRouter().getOutageMgr();
            List<OutagePolicy> policies = new ArrayList(outageMgr.getAllPolicies().values());

            Diff<OutagePolicy> diff = new Diff(outages.getSrvOutages(), policies);

            outages.getSrvOutages().stream().filter(pol -> !diff.deletedObjects.containsKey(pol.getID()))
                    .forEach(pol -> {
                        try {
                            outageMgr.replaceServerPolicy(pol);
                        } catch (Exception e) {
                            RTLogger.getStaticLogger().debug("Error add outage policy {}", pol.getID(), e);
                        }
                    });
            diff.deletedObjects.forEach((id, pol) -> {
                try {
                    outageMgr.deletePolicy(id);
                } catch (Exception e) {
                    RTLogger.getStaticLogger().debug("Error update outage policy {}", id, e);
                }
            });

        }

    }

    /**
     * Uses the same replace-then-delete reconciliation, applied to modify-indication policies held
     * by the modify indication manager.
     */
    public static void processModifyPolicies(String json, String user) {
        ModifyServerPoliciesB2B outages = new GsonBuilder().create().fromJson(json, ModifyServerPoliciesB2B.class);
        if (outages != null && outages.getModPolicies() != null) {
            ModifyIndicationManager modifyIndicationMgr = ServerEngine.getInstance().getEventsRouter().getModifyIndicationMgr();

            List<ExtendedServerPolicy> policies = new ArrayList(modifyIndicationMgr.getAllPolicies().values());

            Diff<ExtendedServerPolicy> diff = new Diff(outages.getModPolicies(), policies);

            outages.getModPolicies().stream().filter(pol -> !diff.deletedObjects.containsKey(pol.getID()))
                    .forEach(pol -> {
                        try {
                            modifyIndicationMgr.replaceServerPolicy(pol);
                        } catch (Exception e) {
                            RTLogger.getStaticLogger().debug("Error add outage policy {}", pol.getID(), e);
                        }
                    });

            diff.deletedObjects.forEach((id, pol) -> {
                try {
                    modifyIndicationMgr.deletePolicy(id);
                } catch (Exception e) {
                    RTLogger.getStaticLogger().debug("Error update outage policy {}", id, e);
                }
            });

        }

    }

    /**
     * Applies new and updated assignments through the same add call with its flag set to true.
     * Deletions are collected into one AsnDbUpdate and written with a single saveDB after the
     * loop. If no assignments are deleted, saveDB still runs once.
     */
    public static void processAssignments(String json, String user) {
        AssignmentsB2B payload = new GsonBuilder().create().fromJson(json, AssignmentsB2B.class);
        if (payload != null && payload.getAssignments() != null) {
            SAssignmentRepository repo = ServerEngine.getInstance().getAssignmentRepository();
            List<Assignment> asns = repo.getAssignments();

            Diff<Assignment> diff = new Diff(payload.getAssignments(), asns);
            diff.newObjects.values().forEach(asn -> {
                repo.addAssignment((asn), true);
            });

            diff.updated.keySet().forEach(asn -> {
                repo.addAssignment((asn), true);
            });

            AsnDbUpdate adu = new AsnDbUpdate();
            diff.deletedObjects.values().forEach(asn -> {
                // Deleted assignments are identified by name, type and agent ID, and the deletion
                // is attributed to "PRIMARY_SERVER".
                repo.deleteAssignment(adu, "PRIMARY_SERVER", asn.getName(), asn.getType(), asn.getAgentID(), true);
            });
            adu.saveDB(ServerEngine.getInstance());
        }
    }

    /**
     * Runs one hash-comparison exchange. It reads the server name and writes a long, then handles
     * batches while the sender writes true. Each batch is a true-prefixed list of ID/hash pairs.
     * The method returns every ID announced in any batch, so callers can spot local events the
     * sender no longer has. The consumer receives each event it is sent.
     */
    public static Set<String> processIndis(SDataInputStream is, SDataOutputStream os, Function<String, SEventFwd> eventLookup, BiConsumer<SEventFwd, String> newEventConsumer, boolean isInitSync) throws IOException {

        String serverName = is.readUTF();
        os.writeLong(0);

        Set<String> knownIDs = new HashSet<>();
        while (is.readBoolean()) {
            // Within one batch a repeated ID keeps only its last hash.
            Map<String, String> idToHash = new HashMap<>();
            while (is.readBoolean()) {
                String id = is.readUTF();
                knownIDs.add(id);
                String hash = is.readUTF();
                idToHash.put(id, hash);
            }
            List<String> idsToRequest
                    = idToHash.entrySet().stream().filter(en -> {
                        SEventFwd sef = eventLookup.apply(en.getKey());
                        // An ID is requested when no local event has it or when the local event's
                        // hash differs from the announced one.
                        return sef == null || !SEventFwdCompare.hash(sef).equals(en.getValue());
                    }).map(Map.Entry::getKey).collect(Collectors.toList());

            if (!idsToRequest.isEmpty()) {
                RTLogger.getStaticLogger().debug(" Changes in {} indications according to hash", idsToRequest.size());
                os.writeBoolean(true);
                // Asks for the whole batch when more than 80 percent of it differs, using integer
                // division. For example, 9 of 10 gives 90 and requests all, 8 of 10 gives exactly
                // 80 and lists the 8 IDs, and 5 of 6 gives 83 and requests all. An empty batch
                // never reaches this line, because idsToRequest is then empty, so the divisor is
                // never zero.
                boolean isRequestAll = 100 * idsToRequest.size() / idToHash.size() > 80;
                os.writeBoolean(isRequestAll);

                if (!isRequestAll) {
                    for (String id : idsToRequest) {
                        os.writeBoolean(true);
                        os.writeUTF(id);
                    }
                    RTLogger.getStaticLogger().trace("asked: {}", idsToRequest);
                    os.writeBoolean(false);
                }

                // Events arrive true-prefixed until false, whether the whole batch or only the
                // listed IDs were requested.
                while (is.readBoolean()) {
                    SEventFwd sef = new SEventFwd();
                    sef.readSv2(is);
                    newEventConsumer.accept(sef, serverName);
                }
            } else {
                RTLogger.getStaticLogger().trace("Backup need no events");
                // A false reply tells the sender that no events follow for this batch, so none are
                // read.
                os.writeBoolean(false);
            }
        }
        return knownIDs;
    }

    /**
     * For each listed ID that has a local card, sets the mode silently to 8 and copies the card's
     * last update-from-agent time into its last-ping timestamp. IDs with no local card are
     * skipped.
     */
    private static void processAfo(String afoJson) {
        AgentAfoB2BList agentsFirewalledOnline = new GsonBuilder().create().fromJson(afoJson, AgentAfoB2BList.class);

        agentsFirewalledOnline.afo.forEach(afo -> {
            AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(afo.id);
            if (ac != null) {
                ac.setModeSilently(8);
                ac.setLastPingFromAgentTimestamp(ac.m_lastTimeUpdatedFromAgent);
            }
        });
    }

    /**
     * Builds a fresh card from the transfer object's identity, state and network fields. The
     * approval flag is mapped onto the two explicit calls. Certificate and attributes are not
     * copied here, because processAgents applies them separately.
     */
    private static AgentCard getAsAgentCard(AgentCardB2B acb) {
        AgentCard ac = new AgentCard(acb.getAgentID(), acb.getAgentHost(), acb.getAgentIP(), acb.getLabel(), acb.getDescription());
        ac.setDisabled(acb.isDisabled());
        ac.setModeSilently(acb.getMode());
        ac.setAgentFlags(acb.getAgentFlags());
        if (acb.isApproved()) {
            ac.setApproved();
        } else {
            ac.setUnApproved();
        }
        ac.setOSName(acb.getOSName());
        ac.setAgentPort(acb.getAgentPort());
        ac.setDefaultMode(acb.getDefaultMode());
        return ac;
    }

}

/*
 * Applies an ordered set of extended server policies to forwarded events. For most policies a
 * match rewrites fields of the event in place. For await policies it tracks a per-agent deadline
 * and raises a generated indication when no matching event arrives in time. Policies are loaded
 * from *.mp.xml files at construction, and their evaluation order comes from a text file of IDs,
 * which is reconciled against the loaded set and rewritten when the two differ. checkAndProcess
 * walks that order for each event, while the run loop calls checkAwaitPoliciesAndSendIndication
 * about once a second; the two share awaitBadIndications to pair a raised bad indication with a
 * later good one.
 */
package com.britevio.server.correlation;

import com.britevio.log.RTLogger;
import com.britevio.sa.Opts;
import com.britevio.server.AgentCard;
import com.britevio.server.EventsRouter;
import com.britevio.server.IEventProcessor;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.IUiNotificator;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.exceptions.ConfigException;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.IServerPolicyListener;
import com.britevio.shared.ext.ServerPolicyFactory;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

public class ModifyIndicationManager extends AbstractOutageManager<ExtendedServerPolicy> implements IServerPolicyListener<ExtendedServerPolicy>, IServerCorrelationProcessor, IServerPolicyManager<ExtendedServerPolicy>,  Runnable {

    /**
     * Generated indications get the source prefix + policy name + ":" + policy ID, and
     * checkAndProcess tests this prefix together with the ID suffix to recognise a policy's own
     * output.
     */
    private static final String ESP_SOURCE_PREFIX = "ESP:";
    /**
     * Relative path, so it resolves against the process working directory; the file holds one
     * policy ID per line, in evaluation order.
     */
    private static final String SORTED_IDS = "srv/etc/mpo_order.dat";


    /**
     * Holds keys from getAwaitKey for policy/agent pairs that received a bad await indication
     * while acknowledge was enabled. checkAwaitPoliciesAndSendIndication adds the key, and
     * checkAndProcess removes it when a matching event arrives for that agent.
     */
    Set<String> awaitBadIndications = new ConcurrentSkipListSet<>();

    /**
     * The same router is stored as both the event sink and the UI notifier.
     */
    final IEventProcessor eventProcessor;
    final IUiNotificator uiNotifier;


    /**
     * Errors from the factory, from policy loading or from ordering are logged, not thrown, so the
     * manager can come up with a partial or empty policy set. loadPolicies must run before
     * loadOrdering because the order is reconciled against m_policies.
     */
    public ModifyIndicationManager(EventsRouter router, String directory){
        super(router.getEventOperationsOutage());
        this.eventProcessor = router;
        this.uiNotifier = router;

        try {
            ServerPolicyFactory spf = new ServerPolicyFactory(directory);
            loadPolicies(spf);
            loadOrdering();
        }catch (Exception e){
            RTLogger.print(1, "error initialization ServerPolicyFactory", e);
        }
    }
    /**
     * Keeps only listed IDs that belong to loaded policies, then appends loaded IDs missing from
     * the list and saves the file if anything was added or dropped. Example: the file lists A and
     * B, and B and C are loaded; A is logged as unknown and skipped, C is appended, so the order
     * becomes [B, C] and is written back.
     */
    private void loadOrdering() throws IOException {
        File spids = new File(SORTED_IDS);
        try {
        // When the file is absent, its parent directories and an empty file are created, so every
        // loaded policy is appended below and the order is saved.
        if (spids.exists()) {
            try (FileReader fr = new FileReader(spids);
                 BufferedReader br = new BufferedReader(fr);) {
                String id = null;
                while ((id = br.readLine()) != null) {
                    // Lines shorter than 32 characters, such as blank lines, are skipped without a
                    // log entry.
                    if(id.length() >= 32) {
                        if (m_policies.containsKey(id)) {
                            m_sortedIDs.add(id);
                        } else {
                            RTLogger.print(2, "Server policy id unknown: " + id);
                        }
                    }
                }
            }
        } else {
            //  create Dirs
            Files.createDirectories(spids.toPath().getParent());
            if (!spids.createNewFile()) {
                RTLogger.print(1, "Can't create required file: " + spids.getAbsolutePath());
            }
        }
        } catch (IOException e) {
            RTLogger.print(1, "error reading order file: " + spids.getAbsolutePath(), e);
        }

        //  sync files if required
        boolean needsToBeStored = false;
        // Policies not yet in the order go to the end, in the iteration order of the policy map's
        // key set.
        for (String loadedID : m_policies.keySet()) {
            if (!m_sortedIDs.contains(loadedID)) {
                m_sortedIDs.add(loadedID);
                needsToBeStored = true;
                RTLogger.print(2, "Added to sp_order id: " + loadedID);
            }
        }

        //  remove from ordered IDs what is not in policies
        needsToBeStored = m_sortedIDs.retainAll(m_policies.keySet()) || needsToBeStored;

        if (needsToBeStored) {
            saveOrder(SORTED_IDS);
        }
    }
    private void loadPolicies(ServerPolicyFactory spf){
        File dir = spf.getDir();
        // listFiles returns null if the directory is missing or cannot be read. Each file is
        // loaded in its own try, so one bad file does not stop the rest.
        File[] list = dir.listFiles((folder, name)-> name.endsWith(".mp.xml"));
        if(list != null){
            for(File f : list){
                try {
                    ExtendedServerPolicy sp = spf.initServerPolicyMSP(f);
                    registerServerPolicy(sp);
                }catch (Exception e){
                    RTLogger.print(1, "error initialization ServerPolicy: "+f.getName(), e);
                }
            }
        }
    }
    public void updatePoliciesFromSlave(SlaveServerCard ssc){
        m_slaveOutagePolicies.put(ssc, ssc.getModifyPolicies());
    }

    /**
     * put replaces any earlier policy with the same ID. The listener registration is what routes
     * the policy's events to onEvent(int, ExtendedServerPolicy).
     */
    private void registerServerPolicy(ExtendedServerPolicy p){
        m_policies.put(p.getID(), p);
        p.addListener(this);
        p.isActive();
    }


    protected void saveServerPolicy(ExtendedServerPolicy p)throws Exception {
        // The factory is built with a null directory here; the policy is handed to it only for
        // saving.
        ServerPolicyFactory spf = new ServerPolicyFactory(null);
        spf.saveExtendedServerPolicy(p);
    }


    /** main method for checking a saved event
     * @param sef saved event
     * @param ac current agent card for this event
     * @return true if jumped to next step, false if not applied by this manager and should go to the next manager
     */
    public boolean checkAndProcess(SEventFwd sef, AgentCard ac){

        // Walks the policies in the persisted order. doAction changes sef in place, so a later
        // policy sees the fields an earlier one rewrote.
        for(String id : m_sortedIDs){
            ExtendedServerPolicy p = m_policies.get(id);
            if(p != null && p.isEnabled()){
                // Example: policy X emits source "ESP:name:X", which starts with the prefix and
                // ends with X. Policy X therefore skips its own indications, while other policies
                // still evaluate them.
                if(sef.getSource().startsWith(ESP_SOURCE_PREFIX) && sef.getSource().endsWith(p.getID())){
                    //  must be skipped. started not to react on self
                    continue;
                }
                PatternMatchResult chk = p.checkR(sef);
                if(chk.isMatch()){
                    // An await match counts as the awaited event instead of rewriting it. For each
                    // matched agent with a pending bad key, a good indication is sent only if
                    // acknowledge is set, but the key is removed either way.
                    if(p.isAwait()){
                        /*
                        Here we determine which agents are included in this policy. See checkNodeGroupsAndApplyTime(sef). This creates a map
                        agent 2 time for Await. It's checked by the thread each second

                         */
                        List<String> matchedAgentIDs = p.checkNodeGroupsAndApplyTime(sef);
                        if(matchedAgentIDs != null && !matchedAgentIDs.isEmpty()){
                            //  got a good trigger, may be some indications are raised before and needs to be closed
                            for(String agentIDmatched : matchedAgentIDs) {
                                String awaitKey = getAwaitKey(p.getID(), agentIDmatched);
                                if(awaitBadIndications.contains(awaitKey)){
                                    if(p.isAwaitAcknowlede()){
                                        //  should be switched into OK
                                        sendAwaitIndication(p, agentIDmatched, true);
                                    }
                                    awaitBadIndications.remove(awaitKey);
                                }
                            }
                        }

                        // Marks the matched original with state 'D' when the policy drops
                        // originals. Otherwise the event stays unchanged and the loop moves on to
                        // the next policy.
                        if(p.isAwaitDropOriginal()){
                            sef.setState('D');
                        }else{
                            //  leave indication as is
                            continue;
                        }
                    }else{
                        // The backup, including custom attributes, is taken before any field
                        // changes. doAction can then resolve its templates against the values the
                        // event had on arrival.
                        SEventFwd sefBKP = new SEventFwd(sef);
                        sefBKP.m_CustomAttributes.putAll(sef.m_CustomAttributes);
                        // The agent is looked up by the event's T1, and each attribute becomes a
                        // variable named "AA.<label>", where the label falls back to the raw key.
                        // Example: key "loc" labelled "Location" with value R1 gives AA.Location =
                        // "R1".
                        AgentCardCM acCM = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(sef.getT1());
                        if(acCM !=  null){
                            Map<String, Object> acAttributes = acCM.getAttributes();
                            String label;
                            for (Map.Entry<String, Object> en : acAttributes.entrySet()) {
                                label = ServerEngine.getInstance().getAgentRepository().getAgentCardCMLabels().get(en.getKey());
                                if (label == null) {
                                    label = en.getKey();
                                }
                                chk.getVariableMap().put("AA." + label, "" + en.getValue());
                            }
                        }
                        //  modify indication
                        doAction(p, sef, sefBKP, chk.getVariableMap());
                    }
                }
            }

        }

        // Returns false whether or not any policy matched, so the event always continues to the
        // next manager.
        return false;
    }
    @Override
    public boolean checkAndProcessInternal(SEventFwd sef) {
        // Delegates with a null agent card.
        return checkAndProcess(sef, null);
    }


    /** recalculate for all await policies
     */
    public void cleanAwaitPoliciesRuntime(){
        // Each policy is rebuilt inside its own try, so one failure is logged and the remaining
        // policies are still rebuilt.
        for(String id : m_sortedIDs){
            try {
                ExtendedServerPolicy p = m_policies.get(id);
                if(p != null && p.isEnabled() && p.isAwait()){
                    p.rebuildAgent2TimeRtMap();
                }
            }catch (Exception e){
                RTLogger.print(3, "error cleaning policy id: " + id, e);
            }
        }
    }
    @Override
    public boolean onEvent(CorrelationEvents event) {
        boolean isEventCatched = false;
        // Only NODEGROUP_CHANGE is handled, since node group changes alter which agents an await
        // policy covers; any other event returns false.
        switch (event){
            case NODEGROUP_CHANGE:
                cleanAwaitPoliciesRuntime();
                isEventCatched = true;
                break;
        }
        return isEventCatched;
    }
    /** checks if agent timer was already expired and sends a BadThresholded indication. Rebuilds
     * another timer for this agent.
     * Also if acknowledge (automatically) indication is set, adds to waiting for a good message list
     */
    public void checkAwaitPoliciesAndSendIndication(){
        for(String id : m_sortedIDs){
            ExtendedServerPolicy p = m_policies.get(id);
            // Checks every enabled await policy on each tick.
            if(p != null && p.isEnabled() && p.isAwait()){
                for(Map.Entry<String, Long> en : p.getAgent2ExpireTime().entrySet()){
                    // Entries with a null expiry are skipped. setNextExpire runs before sending,
                    // so the same passed deadline does not fire again on the next tick.
                    if(en.getValue() != null && System.currentTimeMillis() > en.getValue()){
                        String agentID= en.getKey();
                        p.setNextExpire(agentID);
                        sendAwaitIndication(p, agentID, false);
                        // The key is recorded only with acknowledge, which is the only case in
                        // which a later matching event sends the closing good indication.
                        if(p.isAwaitAcknowlede()){
                            awaitBadIndications.add(getAwaitKey(p.getID(), agentID));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new event from the policy templates alone. It gets a random UUID, the current time
     * for time, stime and first time, and the agent ID as T1. Its variables come only from the
     * agent card and the chosen severity, because no source event exists.
     */
    private void sendAwaitIndication(ExtendedServerPolicy p, String agentID, boolean isGoodMessage){
        SEventFwd newSEF = new SEventFwd();

        newSEF.setID(UUID.randomUUID().toString());
        newSEF.setSource(ESP_SOURCE_PREFIX+p.getName()+":"+p.getID());
        newSEF.setTime(System.currentTimeMillis());
        newSEF.setSTime(newSEF.getTime());
        newSEF.setFirstTime(newSEF.getTime());
        newSEF.setT1(agentID);

        AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
        HashMap<String, String> variables = new HashMap<>(0);
        //  variables only from AC
        if(ac != null){
            newSEF .setAgentNode(ac.getAgentHost()); //  set agent node name even not set explicitly by policy
            variables.put("AGENT_HOST", ac.getAgentHost());
            variables.put("AGENT_ID", ac.getAgentID());
            variables.put("AGENT_IP", ac.getAgentIP());
        }
        // Good indications take severity 1 and are closed only with awaitInsertAsClosed. Bad ones
        // take the policy severity, or 0 when none is set, and are closed with insertAsClosed.
        if(isGoodMessage){
            newSEF.setSeverity(1);
            if(p.isAwaitInsertAsClosed()){
                newSEF.setState('A');
            }
        }else{
            if(p.getSetSeverity().length()>0){
                newSEF.setSeverity(Severity.getSeverity(p.getSetSeverity()));
            }else{
                newSEF.setSeverity(0);
            }
            if(p.isInsertAsClosed()){
                newSEF.setState('A');
            }
        }

        // Added after the severity is decided, so templates below can use SEVERITY and
        // SEVERITY_INT.
        variables.put("SEVERITY", newSEF.getSeverity());
        variables.put("SEVERITY_INT", newSEF.getSeverityInt()+"");

        // Each field is set only when its policy template is non-empty, and is resolved with
        // replaceOptVars against the variables map.
        if(p.getSetHost().length()>0){
            newSEF.setNode(SupportedVariablesS.replaceOptVars(p.getSetHost(), variables));
        }
        if(p.getSetApplication().length()>0){
            newSEF.setApplication(SupportedVariablesS.replaceOptVars(p.getSetApplication(), variables));
        }
        if(p.getSetGroup().length()>0){
            newSEF.setGroup(SupportedVariablesS.replaceOptVars(p.getSetGroup(), variables));
        }
        if(p.getSetObject().length()>0){
            newSEF.setObject(SupportedVariablesS.replaceOptVars(p.getSetObject(), variables));
        }

        if(p.getSetAutoAction().length()>0){
            newSEF.setAutoAction(SupportedVariablesS.replaceOptVars(p.getSetAutoAction(), variables));
            newSEF.setAutoActionTimeout(p.getSetAutoActionTimeoutSec());
        }
        if(p.getSetAutoActionNode().length()>0){
            newSEF.setAutoActionNode(SupportedVariablesS.replaceOptVars(p.getSetAutoActionNode(), variables));
        }
        if(p.getSetKey().length()>0){
            newSEF.setKey(SupportedVariablesS.replaceOptVars(p.getSetKey(), variables));
        }
        if(p.getSetCloseMask().length()>0){
            newSEF.setCloseMask(SupportedVariablesS.replaceOptVars(p.getSetCloseMask(), variables));
        }
        // Only when the policy overrides deduplication: key-only sets the flag and the
        // DEDUPL_KEYONLY attribute, plain dedup sets the flag and removes the attribute, and
        // otherwise both are cleared.
        if(p.isOverwriteDeDuplication()){
            if(p.isDeduplicateKeyOnly()){
                newSEF.setDeduplication(true);
                newSEF.m_CustomAttributes.put(Opts.DEDUPL_KEYONLY, "true");
            }else if(p.isDeduplicate()){
                newSEF.setDeduplication(true);
                newSEF.m_CustomAttributes.remove(Opts.DEDUPL_KEYONLY);
            }else{
                newSEF.setDeduplication(false);
                newSEF.m_CustomAttributes.remove(Opts.DEDUPL_KEYONLY);;
            }
        }
        // AV takes precedence over KPI; with neither set, both type flags are 0.
        if(p.isOverwriteAV_KPI()){
            if(p.isAV()){
                newSEF.setTypeA(1);
                newSEF.setTypeK(0);
            }else if(p.isKPI()){
                newSEF.setTypeA(0);
                newSEF.setTypeK(1);
            }else{
                newSEF.setTypeA(0);
                newSEF.setTypeK(0);
            }
        }
        if(p.getCAs() != null && p.getCAs().size()>0){
            // Iterates over a copy of the policy's custom attributes, resolving each value as a
            // template.
            Map<String, String> cas = new HashMap<>(p.getCAs());
            for(Map.Entry<String, String> en : cas.entrySet()){
                String key = en.getKey();
                String value = en.getValue();
                newSEF.m_CustomAttributes.put(key, SupportedVariablesS.replaceOptVars(value, variables));
            }
        }

        // A good indication prefers the await-specific text and falls back to the normal text,
        // while a bad one uses only the normal text.
        if(isGoodMessage){
            if(p.getAwaitSetText()!=null && p.getAwaitSetText().length() > 0){
                newSEF.setText(SupportedVariablesS.replaceOptVars(p.getAwaitSetText(), variables));
            }else if(p.getSetText().length()>0){
                //  by default get a normal text
                newSEF.setText(SupportedVariablesS.replaceOptVars(p.getSetText(), variables));
            }
        }else{
            if(p.getSetText().length()>0){
                newSEF.setText(SupportedVariablesS.replaceOptVars(p.getSetText(), variables));
            }
        }


        List<SEventFwd> l = new ArrayList<>(1);
        l.add(newSEF);
        RTLogger.print(6, "{} send -> {} agt: {} - {} to eo: {}", System.currentTimeMillis(), newSEF, newSEF.getT1(), this, eventProcessor);
        // Submitted as a one-element list together with the agent card, which is null when the
        // agent is unknown.
        eventProcessor.submitNewMessage(l, ac);
    }


    /**
     * @param p the matched policy
     * @param sef message
     * @param clonedSource clone of sef before try to match parameters
     * @param variables map with the variables, key - name (see SupportedVariablesS) value
     */
    public void doAction(ExtendedServerPolicy p, SEventFwd sef, SEventFwd clonedSource, Map<String, String> variables){
        // Every template is resolved against clonedSource when one is given, otherwise against sef
        // itself. With the clone, values read from the source reflect the event as it was before
        // this method's earlier setters ran.
        SEventFwd sefBKP = clonedSource;
        if(p.getSetHost().length()>0){
            sef.setNode(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetHost(), variables));
        }
        if(p.getSetApplication().length()>0){
            sef.setApplication(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetApplication(), variables));
        }
        if(p.getSetGroup().length()>0){
            sef.setGroup(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetGroup(), variables));
        }
        if(p.getSetObject().length()>0){
            sef.setObject(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetObject(), variables));
        }
        if(p.getSetSeverity().length()>0){
            // Severity is mapped directly from the policy value, with no template substitution.
            sef.setSeverity(Severity.getSeverity(p.getSetSeverity()));
        }
        if(p.getSetText().length()>0){
            sef.setText(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetText(), variables));
        }
        if(p.getSetAutoAction().length()>0){
            sef.setAutoAction(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetAutoAction(), variables));
            sef.setAutoActionTimeout(p.getSetAutoActionTimeoutSec());
        }
        if(p.getSetAutoActionNode().length()>0){
            sef.setAutoActionNode(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetAutoActionNode(), variables) );
        }
        if(p.getSetKey().length()>0){
            sef.setKey(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetKey(), variables));
        }
        if(p.getSetCloseMask().length()>0){
            sef.setCloseMask(SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  p.getSetCloseMask(), variables));
        }
        // Setting state 'A' inserts the modified event as closed.
        if(p.isInsertAsClosed()){
            sef.setState('A');
        }

        // Same deduplication rules as in sendAwaitIndication, applied to the incoming event.
        if(p.isOverwriteDeDuplication()){
            if(p.isDeduplicateKeyOnly()){
                sef.setDeduplication(true);
                sef.m_CustomAttributes.put(Opts.DEDUPL_KEYONLY, "true");
            }else if(p.isDeduplicate()){
                sef.setDeduplication(true);
                sef.m_CustomAttributes.remove(Opts.DEDUPL_KEYONLY);
            }else{
                sef.setDeduplication(false);
                sef.m_CustomAttributes.remove(Opts.DEDUPL_KEYONLY);
            }
        }
        // AV takes precedence over KPI, and both flags are cleared when neither is set.
        if(p.isOverwriteAV_KPI()){
            if(p.isAV()){
                sef.setTypeA(1);
                sef.setTypeK(0);
            }else if(p.isKPI()){
                sef.setTypeA(0);
                sef.setTypeK(1);
            }else{
                sef.setTypeA(0);
                sef.setTypeK(0);
            }
        }

        // Custom attribute values from the policy overwrite existing keys of the same name on the
        // event.
        if(p.getCAs() != null && p.getCAs().size()>0){
            Map<String, String> cas = new HashMap<>(p.getCAs());
            for(Map.Entry<String, String> en : cas.entrySet()){
                String key = en.getKey();
                String value = en.getValue();
                sef.m_CustomAttributes.put(key, SupportedVariablesS.prepareString((sefBKP==null?sef:sefBKP),  value, variables));
            }
        }

    }

    @Override
    public boolean isStopProcessing(){
        // Always false, so this manager never stops the processing chain.
        return false;
    }

    @Override
    public void deletePolicy(String id)throws Exception{
        // The order file is saved before the policy is removed and its file deleted; UIs are
        // notified last.
        m_sortedIDs.remove(id);
        saveOrder(SORTED_IDS);
        ServerPolicyTemplate sp=m_policies.remove(id);
        ServerPolicyFactory spf=new ServerPolicyFactory(null);
        File f = spf.getFile(sp);
        Files.deleteIfExists(f.toPath());
        informUIs();
    }

    private void informUIs() {
        // Queues a status request to every connected UI so they refresh their policy list.
        uiNotifier.addPendingToALL("GET_SERVER_POLICIES_STATUS_EXT");
    }
    @Override
    public void updateServerPolicy(ExtendedServerPolicy pol, String user)throws Exception{
        // For a known ID the registered object is updated in place, keeping its listener. A new
        // policy gets its owner set and is registered. Both paths write an audit entry, save the
        // policy file, and append the ID to the end of the order only if missing.
        ExtendedServerPolicy runtimeSP = getServerPolicy(pol.getID());
        if(runtimeSP != null){
            //  already known ID
            runtimeSP.updateFrom(pol);
            ServerEngine.getInstance().getAuditLog().logModify(user, "ExtendedServerPolicy/"+pol.getID()+":"+runtimeSP.getName());
        }else{
            runtimeSP=pol;
            runtimeSP.setOwner(user);
            registerServerPolicy(runtimeSP);
            ServerEngine.getInstance().getAuditLog().logCreate(user, "ExtendedServerPolicy/"+pol.getID()+":"+runtimeSP.getName());
        }
        saveServerPolicy(runtimeSP);
        if(!m_sortedIDs.contains(pol.getID())){
            m_sortedIDs.add(pol.getID());
            saveOrder(SORTED_IDS);
        }

        informUIs();
    }

    @Override
    public void replaceServerPolicy(ExtendedServerPolicy pol)throws Exception{
        // Registers the given object as-is, replacing any registered policy with that ID and
        // subscribing to the new object. Unlike updateServerPolicy, it writes no audit entry and
        // sets no owner.
        registerServerPolicy(pol);
        if(!m_sortedIDs.contains(pol.getID())){
            m_sortedIDs.add(pol.getID());
            saveOrder(SORTED_IDS);
        }
        saveServerPolicy(pol);
        informUIs();
    }
    @Override
    public void setOrder(List<String> polIDs){
        // The two containment checks require the new list to hold the same IDs as the current
        // order. Otherwise a ConfigException is thrown and nothing changes. On success the given
        // list object itself becomes the order.
        if(m_sortedIDs.containsAll(polIDs) && polIDs.containsAll(m_sortedIDs)){
            m_sortedIDs = polIDs;
            saveOrder(SORTED_IDS);
            informUIs();
        }else{
            throw new ConfigException("Save order action impossible. List of existing policies was concurrently modified.");
        }
    }


    /**
     * @param eventType type of the policy event.
     *                All in general is reaction on start stop and just a triggering to send an Info to all connected UIs
     *                so the icon in the UI will be updated.
     */
    @Override
    public void onEvent(int eventType, ExtendedServerPolicy sp){
        // Case 3 saves the policy, rebuilds the agent timer map of await policies whatever their
        // enabled state, and logs enabledBy. Cases 4 to 7 save and log disabledBy. Other types are
        // ignored. UIs are notified even if the save failed.
        switch (eventType){
            case 3:
                try {
                    saveServerPolicy(sp);
                    //  regardless disabled or enabled
                    if(sp.isAwait()){
                        sp.rebuildAgent2TimeRtMap();
                    }
                }catch (Exception e){
                    RTLogger.print(4, "Error saving Modify Server Policy: "+sp.getID(), e);
                }
                RTLogger.print(3, sp.getID()+" enabled by "+sp.getEnabledBy());
                informUIs();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                try {
                    saveServerPolicy(sp);
                }catch (Exception e){
                    RTLogger.print(4, "Error saving Modify Server Policy: "+sp.getID(), e);
                }
                RTLogger.print(3, sp.getID()+" disabled by "+sp.getDisabledBy());
                informUIs();
                break;
        }
    }

    @Override
    public void run() {

        // Each pass sleeps before checking. An interrupt restores the thread's interrupt flag and
        // ends the loop, while any other exception is logged and the loop continues.
        while(true){
            try{
                Thread.sleep(1000);
                checkAwaitPoliciesAndSendIndication();



            }catch (InterruptedException e){
                RTLogger.print(1," -- stop thread: "+Thread.currentThread());
                Thread.currentThread().interrupt();
                break;
            }catch (Exception e){
                RTLogger.print(2,"", e);
            }
        }

    }
    public String getAwaitKey(String policyID,  String agentID){
        // Example: policy "P1" and agent "A7" give "P1_A7".
        return policyID+"_"+agentID;
    }

}

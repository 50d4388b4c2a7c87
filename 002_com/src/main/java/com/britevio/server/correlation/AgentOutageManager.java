/*
 * Keeps agent outage policies in memory, indexed by policy ID and by agent ID, loading them from
 * the database on construction and saving each one when it changes. Events for an agent are
 * checked against that agent's policies, and the first policy that matches runs the inherited
 * action. Policy state changes arrive back through onEvent, which saves the policy, asks all
 * clients to refresh policy status and recomputes the agent's outage flag. run() looks for active
 * policies past their expected end and sends one warning message for each. Policies for agents on
 * a slave server are sent to that slave instead of being stored here.
 */
package com.britevio.server.correlation;

import com.britevio.ctrl.sc.in.ScSaveAgentOutagePolicies;
import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.AgentsRepository;
import com.britevio.server.EventOperationsOutage;
import com.britevio.server.SMessage;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.server.UserManager;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.IServerPolicyListener;
import com.britevio.shared.ext.TimeInterval;
import com.britevio.shared.utils.GroupTreeObject;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AgentOutageManager extends AbstractOutageManager<AgentOutagePolicy> implements Runnable, IServerPolicyListener<AgentOutagePolicy>, IServerCorrelationProcessor {

    /**
     * Agent ID to the IDs of its policies, in the order they were added; each list is
     * synchronized, and readers copy it under its own lock before looping.
     */
    public Map<String, List<String>> m_agentToPoliciesMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * IDs of policies whose database save failed, each listed once; access is guarded by locking
     * this list.
     */
    public List<String> toSave = new LinkedList<>();

    /**
     * Policy ID to the ID of the overdue warning event sent for it; an entry stops run() from
     * warning twice, and removing it on disable or delete lets a later overrun warn again.
     */
    public Map<String, String> m_overdueNotification = Collections.synchronizedMap(new HashMap<>());

    public AgentOutageManager(EventOperationsOutage eo) {
        super(eo);
        // Loading happens in the constructor, so stored policies are present before any event is
        // checked.
        init();
    }

    public void init(){
        List<AgentOutagePolicy> list =  ServerEngine.getInstance().getDB().readAgentOutagePolicies();
        for(AgentOutagePolicy ap: list){
            // The no-save variant is used so that loading does not write each policy straight back
            // to the database.
            addPolicyNoSave(ap);
        }
    }

    public void updatePoliciesFromSlave(SlaveServerCard ssc){
        // Replaces the slave's whole snapshot; these policies are only listed by
        // getServerPoliciesOrdered and never used to match events.
        m_slaveOutagePolicies.put(ssc, ssc.getAgentOutages());
    }

    @Override
    public boolean checkAndProcess(SEventFwd sef, AgentCard ac){
        //check if there are policies bound to agentID
        boolean matched=false;
        if(ac != null && m_agentToPoliciesMap.containsKey(ac.getAgentID())){//corresponding Agent exists
            //get the policy
            List<String> policies = m_agentToPoliciesMap.get(ac.getAgentID());
            // Copying under the list's lock lets policies be added or removed while this loop
            // runs.
            synchronized (policies) { policies = new ArrayList<>(policies); }
            // Only the first matching policy in list order acts: with policies [A, B] that both
            // match, only A's action runs and the loop stops.
            for (String id : policies) {
                AgentOutagePolicy ap = m_policies.get(id);
                if (ap != null && ap.check(sef)) {
                    doAction(ap, sef, ac);
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    @Override
    public boolean checkAndProcessInternal(SEventFwd sef){
        boolean matched=false;
        //check if there are policies bound to agentID
        String agentID = sef.getT1();
        if(agentID != null && m_agentToPoliciesMap.containsKey(agentID)){
            List<String> policies = m_agentToPoliciesMap.get(agentID);
            synchronized (policies) { policies = new ArrayList<>(policies); }
            for (String id : policies) {
                AgentOutagePolicy ap = m_policies.get(id);
                if (ap != null && ap.check(sef)) {
                    doAction(ap, sef, null);
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    public void addServerPolicy(AgentOutagePolicy sp) throws Exception {
        AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(sp.getAgentID());

        if (ac != null && ac.isLocalAgent()) {
            // Restarts the interval at the current time and keeps the given interval length and
            // time mask.
            sp.setTimeInterval(new TimeInterval(System.currentTimeMillis(), sp.getTimeInterval().getInterval(), sp.getTimeInterval().getTimeMask()));
            AgentOutagePolicy p = addPolicyNoSave(sp);
            save(p);
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
        }else if(ac == null){
            throw new Exception("Agent not found: "+ sp.getAgentID());
        }else{//external
            // policies from slave
            SlaveServerCard ssc = ServerEngine.getInstance().getSlave(ac.getRelatedServer());
            if(ssc != null){
                // The slave's cached map is updated at once, so listings show the policy before
                // the slave has stored it.
                ssc.getAgentOutages().put(sp.getID(), sp);
                ssc.getServerClient().start(new ScSaveAgentOutagePolicies(ssc, List.of(sp)));
            }else{
                throw new Exception("Slave not found: "+ac.getRelatedServer());
            }
        }
    }

    private AgentOutagePolicy addPolicyNoSave(AgentOutagePolicy sp){
        List<String> listP = m_agentToPoliciesMap.computeIfAbsent(sp.getAgentID(), k -> Collections.synchronizedList(new LinkedList<>()));
        listP.add(sp.getID());
        m_policies.put(sp.getID(), sp);
        // Registers this manager so the policy's state changes come back through onEvent.
        sp.addListener(this);

        return sp;
    }

    protected void save(AgentOutagePolicy p){
        List<AgentOutagePolicy> listToSave = new ArrayList<>(1);
        listToSave.add(p);
        try {
            ServerEngine.getInstance().getDB().saveAgentOutagePolicies(listToSave);
        } catch (SQLException e) {
            e.printStackTrace();
            synchronized (toSave){
                if(!toSave.contains(p.getID()))
                    toSave.add(p.getID());
            }
        }
    }

    @Override
    public void deletePolicy(String id) throws Exception {
        AgentOutagePolicy ap = m_policies.remove(id);
        if (ap != null) {
            m_agentToPoliciesMap.getOrDefault(ap.getAgentID(), new ArrayList<>()).remove(ap.getID());
            ServerEngine.getInstance().getDB().deleteAgentOutagePolicy(id);
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
            // The policy is force-disabled after removal from both maps, so its listener callback
            // finds it gone.
            ap.setDisabledByFORCE("deleted");
        }
        m_overdueNotification.remove(id);
        // When the ID was unknown, the ID itself is passed as the agent ID.
        renewAgentOutageFlag(ap != null ? ap.getAgentID() : id);
    }

    @Override
    public void doAction(AgentOutagePolicy p, SEventFwd sef, AgentCard ac) {
        super.doAction(p, sef, ac);
    }

    @Override
    public void doPostAction(AgentOutagePolicy p) {
        super.doPostAction(p);
    }

    @Override
    public List<AgentOutagePolicy> getServerPoliciesOrdered(String user){
        // Local policies come first, then each slave's policies in map iteration order.
        ArrayList<AgentOutagePolicy> allAC = new ArrayList<>(m_policies.values());
        //add policies from slave servers
        for (Map.Entry<SlaveServerCard, Map<String, AgentOutagePolicy>> entry : m_slaveOutagePolicies.entrySet()) {
            allAC.ensureCapacity(allAC.size() + entry.getValue().size());
            allAC.addAll(entry.getValue().values());
        }
        if(UserManager.getInstance().isUserNodeGroupFiltered(user)) {
            GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
            allAC.removeIf(ac -> !UserManager.getInstance().isAgentVisible(user, ac.getAgentID(), nodeGroups));
        }
        return allAC;
    }

    @Override
    public void setOrder(List<String> polIDs) {
    }

    @Override
    public AgentOutagePolicy getServerPolicy(String id) {
        return m_policies.get(id);
    }

    public boolean isPolicyKnown(String id) {
        return m_policies.containsKey(id);
    }

    public boolean equals4UserAdHoc(AgentOutagePolicy ap) {
        for(AgentOutagePolicy sp: m_policies.values()){
            if(sp.equals4UserAdHoc(ap))
                return true;
        }
        return false;
    }

    @Override
    public boolean isStopProcessing(){
        return true;
    }

    @Override
    public void onEvent(int eventType, AgentOutagePolicy sp) {
        // Codes 1 and 2 only log and refresh, with 2 also running the post action; codes 3 to 7
        // save the policy, 4 to 7 also clear the overdue mark, and 6 and 7 then drop or publish;
        // other codes only renew the flag.
        switch (eventType){
            case 1:{
                RTLogger.print(3, sp.getID() + " activated");
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
            }break;
            case 2:{
                RTLogger.print(3, sp.getID() + " de-activated");
                doPostAction(sp);
                // A policy with a finite positive interval, for example 3,600,000 ms, is disabled
                // with reason "Auto"; an interval of 0 or Long.MAX_VALUE leaves it enabled.
                if(sp.getTimeInterval().getInterval()>0 && sp.getTimeInterval().getInterval() < Long.MAX_VALUE)
                    sp.setDisabled("Auto");
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
            }break;
            case 3:{
                //save
                try {
                    saveServerPolicy(sp);
                }catch (Throwable e){
                    RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
                }
                RTLogger.print(3, sp.getID() + " enabled by " + sp.getEnabledBy());
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
            }break;
            case 4:
            case 5:{
                //save
                try {
                    saveServerPolicy(sp);
                }catch (Throwable e){
                    RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
                }
                RTLogger.print(3, sp.getID() + " disabled by " + sp.getDisabledBy());
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
                m_overdueNotification.remove(sp.getID());
            }break;

            case 6:{
                //save
                try {
                    saveServerPolicy(sp);
                }catch (Throwable e){
                    RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
                }
                RTLogger.print(3, sp.getID() + " disabled by " + sp.getDisabledBy());
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
                m_overdueNotification.remove(sp.getID());
                postActionDrop(sp);
            }break;

            case 7:{
                //save
                try {
                    saveServerPolicy(sp);
                }catch (Throwable e){
                    RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
                }
                RTLogger.print(3, sp.getID() + " disabled by " + sp.getDisabledBy());
                ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
                m_overdueNotification.remove(sp.getID());
                postActionPublish(sp);
            }break;
        }
        //set AC.isOutage()
        renewAgentOutageFlag(sp.getAgentID());
    }

    public void renewAgentOutageFlag(String agentId){
        AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentId);
        if(ac!=null){
            // The agent counts as in outage if any of its policies is both active and enabled; an
            // agent with no policies gives false.
            boolean stateNow = m_agentToPoliciesMap.getOrDefault(agentId, new ArrayList<>()).stream()
                    .map(m_policies::get)
                    .anyMatch(policy -> policy.isActive() && policy.isEnabled());

            // The card is changed and listeners notified only when the flag actually flips.
            if(ac.getAgentOutage() != stateNow){
                ac.setAgentOutage(stateNow);
                RTLogger.print(5, "AC " + ac+ " maintenance on: " + stateNow);
                AgentsRepository.notifySingleAgentChange(ac);
            }
        }
    }

    @Override
    public void run() {
        for(AgentOutagePolicy sp: m_policies.values()){
            sp.isActive();
            // Only enabled, active policies with a finite positive expected duration and a known
            // first start are checked.
            if(sp.isEnabled() && sp.isActive() &&
                    sp.getExpectedDuration() > 0 && sp.getExpectedDuration() != Long.MAX_VALUE &&
                    sp.getTimeInterval() != null && sp.getTimeInterval().getFirstStart() > 0){
                // For example, a first start at 10:00 with an expected duration of 7,200,000 ms
                // gives an expected end of 12:00, and the warning goes out on the first run after
                // that.
                long expectedEnd = sp.getTimeInterval().getFirstStart()+sp.getExpectedDuration();
                if(System.currentTimeMillis() > expectedEnd && !m_overdueNotification.containsKey(sp.getID())){
                    //generate event when the outage runs past its expected end
                    AgentCard localAgentCard = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(sp.getAgentID(), true);
                    // The end time is formatted in the JVM's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String time = sdf.format(new Date(expectedEnd));
                    SEventFwd sef = SMessage.sendMessage(null, "Agent Outage not disabled at expected time: "+time+"\nOutage ID: "+sp.getID() +" Agent: "+localAgentCard.getLabel(), 4, "AGENT", "OUTAGE",
                            ServerEngine.getInstance().getServerProps().getHostname(), 0);
                    // Stores the sent event's ID, which also marks the policy as already warned.
                    m_overdueNotification.put(sp.getID(), sef.getID());
                }
            }
        }
    }

    @Override
    public void saveOrder(String orderFilePath){
        //do nothing
    }

    public void saveServerPolicy(AgentOutagePolicy p) throws Exception {
        save(p);
    }

    @Override
    public void updateServerPolicy(AgentOutagePolicy p, String user) throws Exception {
        // A known policy is not changed here; only unknown ones are added, and status refresh is
        // broadcast either way.
        if(!isPolicyKnown(p.getID())){
            addServerPolicy(p);
        }
        ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS_AOP");
    }

    @Override
    public void replaceServerPolicy(AgentOutagePolicy p) throws Exception {
        if(isPolicyKnown(p.getID())){
            // Deleting first clears the old entry from the agent index before the new version is
            // added.
            deletePolicy(p.getID());
        }
        addServerPolicy(p);
    }

    @Override
    public boolean onEvent(CorrelationEvents event) {
        // Correlation events such as node group changes are ignored.
        return false;
    }
}

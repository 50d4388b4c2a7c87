/*
 * Gathers events from an iterator into per-agent and per-policy statistics and answers ranking,
 * time-window and report queries over them. addStatistic is the entry point, and the iterator
 * constructor calls it. It stores every non-null event by ID in m_relevantMessages. It feeds
 * events whose source starts with "Message" or "Monitor" to a PStatisticClass keyed by the second
 * colon-separated field. It feeds SEventFwd events to an AStatisticClass for the event's own agent
 * ID and for each external agent whose host or IP equals the event's node. The query and rendering
 * methods only read those three maps, so addStatistic must run first or every result is empty.
 */
package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/*********************
* This class is a central point of statistics processing.<br>
********************/
public class Statistics {

    /**
     * Agent ID to its statistics; entries are only created by rememberEvent, on the first
     * forwarded event for that agent.
     */
    private Map<String, AStatisticClass> m_aStatistics = null;
    /**
     * Policy name, taken as the second colon-separated field of an event source, to its
     * statistics; entries are created on demand by processPolStats.
     */
    private Map<String, PStatisticClass> m_pStatistics = null;
    /**
     * Every non-null event seen, keyed by event ID; a later event with the same ID replaces the
     * earlier one. The getAgentMessages methods turn the IDs stored in AStatisticClass back into
     * events through this map.
     */
    private Map<String, SEvent> m_relevantMessages = null;
    private static String DESCENDING = "DESCENDING";
    private static List<Integer> sevEmpty = new ArrayList<Integer>(6);
    /**
     * Period codes 0 to 4, assigned in the static block, matching the switch cases of
     * getAgentMessages(String, int).
     */
    public static int LAST_MIN;
    public static int LAST_HOUR;
    public static int LAST_DAY;
    public static int LAST_WEEK;
    public static int LAST_MONTH;
    /**
     * Row limits used by toHTML for the top-agent table and for every top-policy list.
     */
    public int m_maxAgents = 10;
    public int m_maxPolicies = 10;
    private IResolveAgentID<AbstractAgentCard> m_agentIdResolver = null;
    private IResolveConditionID m_conditionIdResolver = null;
    /**
     * Null means no filtering. The set is only checked against external agents matched by node; an
     * event's own T1 agent ID is never filtered.
     */
    private Set<String> m_visibleAgentIDs = null;

    /**
     * Creates empty maps and leaves m_visibleAgentIDs null, so no visibility filter applies to
     * statistics built from this instance.
     */
    public Statistics(IResolveAgentID<AbstractAgentCard> agentIDResolver, IResolveConditionID conditionIdResolver) {
        m_agentIdResolver = agentIDResolver;
        m_conditionIdResolver = conditionIdResolver;
        m_aStatistics = new HashMap<String, AStatisticClass>();
        m_pStatistics = new HashMap<String, PStatisticClass>();
        m_relevantMessages = new HashMap<String, SEvent>();
    }

    /**
     * The visible-ID set is copied before addStatistic runs so the filter is already active while
     * the iterator is consumed; a null iterator leaves the statistics empty.
     */
    public Statistics(IResolveAgentID<AbstractAgentCard> agentIDResolver, IResolveConditionID conditionIdResolver,
            Iterator<? extends SEvent> iterator, List<String> visibleAgentIDs) {
        this(agentIDResolver, conditionIdResolver);
        if (visibleAgentIDs != null) {
            m_visibleAgentIDs = new HashSet<String>(visibleAgentIDs);
        }
        if (iterator == null) {
            return;
        }
        addStatistic(iterator);
    }

    public void setMaxAgents(int maxagents) {
        m_maxAgents = maxagents;
    }

    public void setMaxPolicies(int maxpol) {
        m_maxPolicies = maxpol;
    }

    /**
     * @return the m_agentIdResolver
     */
    public IResolveAgentID<AbstractAgentCard> getAgentIdResolver() {
        return m_agentIdResolver;
    }

    /**
     * @param mAgentIdResolver
     *            the agentIdResolver to set
     */
    @Deprecated
    public void setAgentIdResolver(IResolveAgentID<AbstractAgentCard> mAgentIdResolver) {
        this.m_agentIdResolver = mAgentIdResolver;
    }

    /**
     * @return the conditionIdResolver
     */
    public IResolveConditionID getConditionIdResolver() {
        return m_conditionIdResolver;
    }

    /**
     * @param mConditionIdResolver
     *            the conditionIdResolver to set
     */
    @Deprecated
    public void setConditionIdResolver(IResolveConditionID mConditionIdResolver) {
        this.m_conditionIdResolver = mConditionIdResolver;
    }

    /**
     * The agent resolver must be non-null here, because its card map is read before the first
     * event is looked at.
     */
    public void addStatistic(Iterator<? extends SEvent> iterator) {
        long time = 0;
        // Built once per call: every hostname and IP of each card with port 0 maps to that card.
        // One address can map to several cards, and all of them are credited for an event from
        // that node.
        HashMapMap<String, AbstractAgentCard> externalCards = new HashMapMap<String, AbstractAgentCard>();
        for (AbstractAgentCard aac : m_agentIdResolver.getAgentCards().values()) {
            if (aac.getAgentPort() == 0) {
                // External agent
                for (String host : AbstractAgentCard.getAllHostnames(aac)) {
                    externalCards.putV(host, aac);
                }
                for (String ip : AbstractAgentCard.getAllIPs(aac)) {
                    externalCards.putV(ip, aac);
                }
            }
        }

        // The iterator is consumed fully; calling addStatistic again adds more events on top of
        // the existing counts.
        while (iterator.hasNext()) {
            SEvent se = iterator.next();
            if (se == null) {
                continue;
            }
            try {
                String source = se.getSource();
                // Stored before any source check, so events that feed neither policy nor agent
                // statistics are still kept here.
                m_relevantMessages.put(se.getID(), se);
                if (source != null && (source.startsWith("Message") || source.startsWith("Monitor"))) {
                    // The colon is matched literally through \Q...\E. For "Message:pol1:x" the
                    // parts are ["Message","pol1","x"] and the policy is "pol1". "Message:pol1"
                    // has only two parts, so the continue also skips the agent statistics for that
                    // event.
                    String[] params = source.split("\\Q:\\E");
                    if (params.length < 3) {
                        continue;
                    }
                    processPolStats(se, params[1]);
                }
                // Only agent processing is timed; the total is logged once at level 5 or higher.
                long start = System.currentTimeMillis();
                proccessAgtStats(se, externalCards);
                time += System.currentTimeMillis() - start;
            } catch (Throwable e) {
                RTLogger.print(1, "", e);
            }
        }

        if (RTLogger.getCurrentLevel() >= 5) {
            RTLogger.print(5, "StatsAgt(ms): " + time + ". count of indi: " + m_relevantMessages.size());
        }
        // Clears the temporary map declared further down at the end of each call, as its own
        // comment requires.
        this.m_tempList.clear();
    }

    /**
     * Get-or-create: the first event for a policy name creates its statistics object, and later
     * events are appended to it.
     */
    private void processPolStats(SEvent se, String pName) {
        if (m_pStatistics.containsKey(pName)) {
            PStatisticClass pStats = m_pStatistics.get(pName);
            pStats.addEvent(se);
        } else {
            // if statistic for this policy does not exist we need to create it
            PStatisticClass pStats = new PStatisticClass(pName);
            pStats.addEvent(se);
            m_pStatistics.put(pName, pStats);
        }
    }

    /**
     * Events other than SEventFwd add nothing to agent statistics. If T1 equals the ID of an
     * external card matched by node, rememberEvent is called twice for that agent with the same
     * event.
     */
    private void proccessAgtStats(SEvent se, HashMapMap<String, AbstractAgentCard> externalHosts) {
        if (!(se instanceof SEventFwd)) {
            return;
        }
        SEventFwd sef = (SEventFwd) se;
        String agentID = sef.getT1();
        if (agentID != null && agentID.length() > 0) {
            rememberEvent(sef, agentID);
        }
        // A node with no matching external card yields null or an empty map, and both skip the
        // loop.
        Map<AbstractAgentCard, Object> map = externalHosts.getHashMap(sef.getNode());
        if (map != null && map.size() > 0) {
            for (AbstractAgentCard ac : map.keySet()) {
                // With a filter set, external agents outside it get no credit for this event.
                if (m_visibleAgentIDs != null && !m_visibleAgentIDs.contains(ac.getAgentID())) {
                    continue;
                }
                rememberEvent(sef, ac.getAgentID());
            }
        }
    }

    public long timeRemember = 0;

    /**
     * remember this Fwd event for agentID
     * 
     * @param sef
     * @param agentID
     */
    private void rememberEvent(SEventFwd sef, String agentID) {
        // Same get-or-create pattern as processPolStats, keyed by agent ID.
        if (m_aStatistics.containsKey(agentID)) {
            AStatisticClass aStats = m_aStatistics.get(agentID);
            aStats.addEvent(sef);
        } else {
            // if statistic for this agent does not exist we need to create it
            AStatisticClass aStats = new AStatisticClass(agentID);
            aStats.addEvent(sef);
            m_aStatistics.put(agentID, aStats);
        }
    }

    static {
        // Fills the list with six zero counts, one per severity slot used in topAgentsToJsonArray.
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);

        LAST_MIN = 0;
        LAST_HOUR = 1;
        LAST_DAY = 2;
        LAST_WEEK = 3;
        LAST_MONTH = 4;
    }

    /**
     * Builds a name to message count map, sorts the names through StatComparator in DESCENDING
     * order and keeps the first number entries. Example: counts {a:5, b:9, c:2} with number 2 give
     * [b, a]. A number larger than the list is clamped, and zero or a negative number returns an
     * empty list.
     */
    public List<String> getTopPolicies(int number) {
        List<String> topPolicies = new LinkedList<String>();

        Map<String, Integer> tmp = new HashMap<String, Integer>();
        Iterator<Entry<String, PStatisticClass>> it = m_pStatistics.entrySet().iterator();
        while (it.hasNext()) {
            // Get an entry in the hashMap
            Entry<String, PStatisticClass> en = it.next();
            PStatisticClass pStats = en.getValue();

            Integer msgCount = Integer.valueOf(pStats.getMessageCount());
            tmp.put(pStats.getPolicyName(), msgCount);
        }

        List<String> sorted = StatComparator.sortMapByValue(tmp, DESCENDING);

        if (number > sorted.size()) {
            number = sorted.size();
        }

        for (int i = 0; i < number; i++) {
            String pName = sorted.get(i);
            topPolicies.add(pName);
        }
        return topPolicies;
    }

    /**
     * Expects agentID to have statistics in m_aStatistics; toHTML only passes IDs that came from
     * getTopAgents, which reads that map.
     */
    public List<String> getTopPolicies(int number, String agentID) {
        AStatisticClass agentStats = m_aStatistics.get(agentID);
        return agentStats.getTopPolicies(number);
    }

    /**
     * Ranks agents the same way as getTopPolicies. Each entry is {agentID, resolved name}, and the
     * name stays "" when no resolver is set.
     */
    public List<String[]> getTopAgents(int topCount) {
        List<String[]> topAgents = new LinkedList<String[]>();

        Map<String, Integer> tmp = new HashMap<String, Integer>();
        Iterator<Entry<String, AStatisticClass>> it = m_aStatistics.entrySet().iterator();
        while (it.hasNext()) {
            // Get an entry in the hashMap
            Entry<String, AStatisticClass> en = it.next();
            AStatisticClass aStats = en.getValue();
            int msgCount = aStats.getMessageCount();
            tmp.put(aStats.getAgentID(), msgCount);
        }

        List<String> sorted = StatComparator.sortMapByValue(tmp, DESCENDING);

        if (topCount > sorted.size()) {
            topCount = sorted.size();
        }

        for (int i = 0; i < topCount; i++) {
            String agentID = sorted.get(i);
            String agentName = "";
            if (m_agentIdResolver != null) {
                agentName = m_agentIdResolver.resolve(agentID);
            }
            topAgents.add(new String[] { agentID, agentName });
        }

        return topAgents;
    }

    /**
     * The result is keyed by event time, so two events of one agent with the same millisecond
     * timestamp collapse into one entry.
     */
    public Map<Long, SEvent> getAgentMessages(String agentID) {
        Map<Long, SEvent> events = new HashMap<Long, SEvent>();
        if (agentID == null || agentID.equals("")) {
            return events;
        }
        AStatisticClass aStats = m_aStatistics.get(agentID);
        if (aStats == null) {
            return events;
        }
        Map<String, Long> times = aStats.getTimes();
        Iterator<Entry<String, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Long> en = it.next();
            String seID = en.getKey();
            long time = en.getValue().longValue();
            SEvent se = m_relevantMessages.get(seID);
            events.put(Long.valueOf(time), se);
        }
        return events;
    }

    /**
     * Codes 0 to 4 mean the last minute, hour, day, seven days or calendar month up to now; any
     * other code returns an empty map. Example: at 12:00:30 with code 0 the window is 11:59:30 to
     * 12:00:30, both ends included.
     */
    public Map<Long, SEvent> getAgentMessages(String agentID, int period) {
        Map<Long, SEvent> events = new HashMap<Long, SEvent>();
        Long startTime = null, endTime = null;
        if (agentID == null || agentID.equals("")) {
            return events;
        } else {
            Calendar calendar = Calendar.getInstance();
            Long currTime = calendar.getTimeInMillis();
            endTime = currTime;
            switch (period) {
            case 0:
                calendar.add(Calendar.MINUTE, -1);
                startTime = calendar.getTimeInMillis();
                break;
            case 1:
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                startTime = calendar.getTimeInMillis();
                break;
            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                startTime = calendar.getTimeInMillis();
                break;
            case 3:
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                startTime = calendar.getTimeInMillis();
                break;
            case 4:
                calendar.add(Calendar.MONTH, -1);
                startTime = calendar.getTimeInMillis();
                break;
            default:
                return events;
            }
            if (startTime != null && endTime != null) {
                events = getAgentMessages(agentID, startTime, endTime);
            }
            return events;
        }
    }

    /**
     * Both bounds are inclusive and must be non-null, since they are unboxed in the comparison.
     * Equal timestamps collapse into one entry as in getAgentMessages(String).
     */
    public Map<Long, SEvent> getAgentMessages(String agentID, Long startTime, Long endTime) {
        Map<Long, SEvent> events = new HashMap<Long, SEvent>();
        if (agentID == null || agentID.equals("")) {
            return events;
        }
        AStatisticClass aStats = m_aStatistics.get(agentID);
        if (aStats == null) {
            return events;
        }
        Map<String, Long> times = aStats.getTimes();
        Iterator<Entry<String, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Long> en = it.next();
            String seID = en.getKey();
            long seTime = en.getValue().longValue();
            if (seTime >= startTime && seTime <= endTime) {
                SEvent se = m_relevantMessages.get(seID);
                events.put(Long.valueOf(seTime), se);
            }
        }

        return events;
    }

    /**
     * Strictly earlier than timeMilliSec; an event at exactly that time is excluded.
     */
    public Map<Long, SEvent> getAgentMessagesBefore(String agentID, long timeMilliSec) {
        Map<Long, SEvent> events = new HashMap<Long, SEvent>();
        if (agentID == null || agentID.equals("")) {
            return events;
        }
        AStatisticClass aStats = m_aStatistics.get(agentID);
        if (aStats == null) {
            return events;
        }
        Map<String, Long> times = aStats.getTimes();
        Iterator<Entry<String, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Long> en = it.next();
            String seID = en.getKey();
            long seTime = en.getValue().longValue();
            if (seTime < timeMilliSec) {
                SEvent se = m_relevantMessages.get(seID);
                events.put(Long.valueOf(seTime), se);
            }
        }

        return events;
    }

    /**
     * Strictly later than timeMilliSec, mirroring getAgentMessagesBefore.
     */
    public Map<Long, SEvent> getAgentMessagesAfter(String agentID, long timeMilliSec) {
        Map<Long, SEvent> events = new HashMap<Long, SEvent>();
        if (agentID == null || agentID.equals("")) {
            return events;
        }
        AStatisticClass aStats = m_aStatistics.get(agentID);
        if (aStats == null) {
            return events;
        }
        Map<String, Long> times = aStats.getTimes();
        Iterator<Entry<String, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Long> en = it.next();
            String seID = en.getKey();
            long seTime = en.getValue().longValue();
            if (seTime > timeMilliSec) {
                SEvent se = m_relevantMessages.get(seID);
                events.put(Long.valueOf(seTime), se);
            }
        }

        return events;
    }

    /**
     * Temporary map, cleared at the end of the addStatistic method.
     */
    Map<String, List<? extends AbstractAgentCard>> m_tempList = new HashMap<String, List<? extends AbstractAgentCard>>();

    /**
     * Converts statistics about top agents to JsonArray
     * 
     * @param topA
     *            number of top agents
     * @return
     */
    public JsonArray topAgentsToJsonArray(int topA) {
        // A StatisticManager is loaded with this instance's agent map and then asked for each top
        // agent's statistics. Each JSON object carries id, label, a "virtual" flag (the string
        // "true" only for a card with port 0, "false" when no card is found), total, and six
        // severity counts read by index 0 to 5 from getSevCountGlobal.
        JsonArray ja = new JsonArray();
        StatisticManager sm = new StatisticManager(getAgentIdResolver(), getConditionIdResolver());
        sm.addAgentStatistic(m_aStatistics);
        List<String[]> topAgents = getTopAgents(topA);
        for (String[] arr : topAgents) {
            JsonObject agent = new JsonObject();
            String agentID = arr[0];
            // Calls the resolver without a null check, so a non-null agent resolver is required
            // here.
            AbstractAgentCard ac = getAgentIdResolver().getAgentCardByID(agentID);
            AStatisticClass aStats = sm.getAgentStats(agentID);
            agent.addProperty("id", aStats.getAgentID());
            agent.addProperty("label", arr[1]);
            String virtualAC = Boolean.toString(ac != null ? ac.getAgentPort() == 0 : false);
            agent.addProperty("virtual", virtualAC);
            agent.addProperty("total", Integer.valueOf(aStats.getMessageCount()));
            List<Integer> currSevArr = aStats.getSevCountGlobal();
            agent.addProperty("unknown", currSevArr.get(0));
            agent.addProperty("normal", currSevArr.get(1));
            agent.addProperty("warning", currSevArr.get(2));
            agent.addProperty("minor", currSevArr.get(3));
            agent.addProperty("major", currSevArr.get(4));
            agent.addProperty("critical", currSevArr.get(5));
            ja.add(agent);
        }
        return ja;
    }

    /**
     * One line per top agent: "name=count" padded with spaces to 100 characters, then " o=Agent
     * id=<id>". Example: "srv1=42" gets 93 spaces. A prefix already 100 characters or longer is
     * not padded.
     */
    public String topAgentsToText(int topA) {
        StringBuilder sb = new StringBuilder();
        StatisticManager sm = new StatisticManager(getAgentIdResolver(), getConditionIdResolver());
        sm.addAgentStatistic(m_aStatistics);
        List<String[]> topAgents = getTopAgents(topA);
        for (String[] arr : topAgents) {
            String agentID = arr[0];
            AStatisticClass aStats = sm.getAgentStats(agentID);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(arr[1]);
            sb2.append('=');
            sb2.append(aStats.getMessageCount());
            while (sb2.length() < 100) {
                sb2.append(' ');
            }
            sb.append(sb2);
            sb.append(" o=Agent");
            sb.append("   id=").append(aStats.getAgentID());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Same fixed-width layout as topAgentsToText, ending each line with " o=Policy" and no id.
     */
    public String topPoliciesToText(int topA) {
        StringBuilder sb = new StringBuilder();
        List<String> generalTopPolicies = getTopPolicies(topA);
        for (String policyName : generalTopPolicies) {
            PStatisticClass pStats = m_pStatistics.get(policyName);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(policyName);
            sb2.append('=');
            sb2.append(pStats.getMessageCount());
            while (sb2.length() < 100) {
                sb2.append(' ');
            }
            sb.append(sb2);
            sb.append(" o=Policy\n");
        }
        return sb.toString();
    }

    /**
     * Fills four placeholders in order: TOP_AGENTS, AGENT_DETAILS, TOP_POLICIES, POLICIES_DETAILS.
     * If any step throws, the error is logged at level 4 and placeholders not yet filled stay as
     * literal "[NAME]" text in the template.
     */
    public String toHTML() {
        Map<String, String> statisticData = new HashMap<String, String>();
        try {
            StatisticManager sm = new StatisticManager(getAgentIdResolver(), getConditionIdResolver());
            sm.addAgentStatistic(m_aStatistics);
            sm.addPolicyStatistic(m_pStatistics);

            // Get list of top agents
            List<String[]> topAgents = getTopAgents(m_maxAgents);
            // Get the list of data, formatted as HTML table to be inserted to
            // the main page
            String topAgentsHTML = sm.getTopAgentsHTML(m_maxAgents, topAgents);
            statisticData.put("TOP_AGENTS", topAgentsHTML);

            String agentDetailsHTML = "";
            // Builds a script line listing A0..An-1 with the trailing comma trimmed. Two agents
            // give "new Array(A0,A1);" and none gives "new Array();".
            String agentArray = "\nvar agentDetailsHTML = new Array(";
            for (int i = 0; i < topAgents.size(); i++) {
                String[] param = topAgents.get(i);
                String agentID = param[0];
                String agentName = param[1];

                // Per-agent policy lists use the same m_maxPolicies limit as the overall policy
                // table.
                List<String> topPolicies = getTopPolicies(m_maxPolicies, agentID);
                agentDetailsHTML += sm.getAgentDetailsHTML(i, agentID, agentName, topPolicies);
                agentArray += "A" + i + ",";
            }
            if (agentArray.endsWith(",")) {
                agentArray = agentArray.substring(0, agentArray.length() - 1);
            }
            agentArray += ");";
            agentDetailsHTML += agentArray;
            statisticData.put("AGENT_DETAILS", agentDetailsHTML);

            List<String> generalTopPolicies = getTopPolicies(m_maxPolicies);
            String topPolicyTableHTML = sm.getTopPoliciesHTML(generalTopPolicies);
            statisticData.put("TOP_POLICIES", topPolicyTableHTML);

            StringBuilder policyDetailsHTML = new StringBuilder();
            // Same naming scheme as the agent array, using P0..Pn-1.
            String policyArray = "\nvar policyDetailsHTML = new Array(";
            for (int i = 0; i < generalTopPolicies.size(); i++) {
                String pName = generalTopPolicies.get(i);
                policyDetailsHTML.append(sm.getPolicyDetailsHTML(i, pName));
                policyArray += "P" + i + ",";
            }
            if (policyArray.endsWith(",")) {
                policyArray = policyArray.substring(0, policyArray.length() - 1);
            }
            policyArray += ");";
            policyDetailsHTML.append(policyArray);
            statisticData.put("POLICIES_DETAILS", policyDetailsHTML.toString());
        } catch (Throwable e) {
            RTLogger.print(4, "Statistic generation error", e);
        }
        // Loaded after the try block, so a page is returned even when statistic generation failed.
        String htmlTemplate = loadTemplate("statistic.html", "no data");
        // Merge data with template
        return replaceAll(htmlTemplate, statisticData);
    }

    /**
     * Reads srv/html/<templateName> relative to the working directory. A missing file gives a
     * minimal page containing defaultKey, while an existing file that fails to read gives "".
     */
    private String loadTemplate(String templateName, String defaultKey) {
        String html = "";
        File template = new File("srv" + File.separator + "html" + File.separator + templateName);
        if (template.exists()) {
            try {
                html = FileUtils.readFile(template);
            } catch (Throwable e) {
                RTLogger.print(3, "Can't read template: " + templateName, e);
            }
        } else {
            html = "<html><body>" + defaultKey + "</body></html>";
        }
        return html;
    }

    /**
     * Replaces every literal "[KEY]" for each map entry, and a null value becomes "". Entries are
     * visited in HashMap order, so a value containing another placeholder may or may not be
     * replaced in turn.
     */
    private String replaceAll(String htmlTemplate, Map<String, String> params) {
        Iterator<Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> en = it.next();
            String name = en.getKey();
            String value = en.getValue();
            if (value == null) {
                value = "";
            }
            htmlTemplate = htmlTemplate.replace("[" + name + "]", value);
        }
        return htmlTemplate;
    }

}

/*
 * Serves the JSON endpoints of an embedded HTTP server, turning in-memory server state into
 * response bodies. Each public method first checks the caller's right level through UserManager,
 * then reads agents, events, group trees, performance rows, policies, assignments or deployment
 * statuses from the ServerEngine singleton. It narrows those results to the agents the user's node
 * groups allow and builds either a Gson tree or a map serialized with type adapters. Every path
 * that produces output ends in sendJSONResponse, which writes the bytes with status 200 and closes
 * the output stream. The class keeps no mutable fields, and each request builds its own
 * GsonBuilder, so calls do not share serialization state.
 */
package com.britevio.server.jetty;

import com.britevio.ctrl.sc.in.ScGetJson;
import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.AgentCard;
import com.britevio.server.DeploymentManager;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.server.UserManager;
import com.britevio.server.cube.AbstractEventSummary;
import com.britevio.server.cube.OnDemandSummary;
import com.britevio.server.db.DB;
import com.britevio.server.ext.EventIterator;
import com.britevio.server.jetty.json.AgentCardJson;
import com.britevio.server.jetty.json.AgentCardWithInventoryJson;
import com.britevio.server.jetty.json.AnnotationJson;
import com.britevio.server.jetty.json.AssignmentJson;
import com.britevio.server.jetty.json.ConditionJson;
import com.britevio.server.jetty.json.DDFFieldJson;
import com.britevio.server.jetty.json.GroupTreeObjectJson;
import com.britevio.server.jetty.json.MsgConditionJson;
import com.britevio.server.jetty.json.MsgPolicyJson;
import com.britevio.server.jetty.json.PolicyJson;
import com.britevio.server.jetty.json.SEventFwdJson;
import com.britevio.server.jetty.json.SEventShortJson;
import com.britevio.server.perf.PerfManager;
import com.britevio.server.services.EventFilter;
import com.britevio.server.services.ServiceDashBoard;
import com.britevio.server.services.ServiceDashBoardJson;
import com.britevio.server.services.ServiceDashboardFactory;
import com.britevio.server.utils.SKey;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.Condition;
import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectMD5;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.Statistics;
import com.britevio.shared.utils.TreeObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Access failures surface in two ways: most methods throw a RuntimeException carrying
 * ACCESS_DENIED before touching the response, while the three deployment-cancel and forget methods
 * write the same text as the response body and return normally.
 */
public class MapAgentJSON {
    /**
     * One message text serves both as the exception message and as the plain body written by the
     * deployment-cancel methods.
     */
    public static final String ACCESS_DENIED="Access denied";

    /**
     * Returns one page of approved agents sorted by display name, together with total and filtered
     * counts. A start below zero or a length of zero or less returns every match. Failures are
     * logged rather than thrown, so a caller sees no exception and no body is written.
     */
    public void processGetAgents(final HttpServletResponse response, final String user, final int start, final int lenght,final int draw, String filter, final boolean isRealOnly) {
        if(!canSeeAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        try {
            Map<String, AgentCard> agents = ServerEngine.getInstance().getAgentRepository().getAgentCards();
            // The capacity hint is the full agent count when the length is -1; otherwise it is the
            // requested page length, because at most that many cards are kept.
            List<AgentCard> list = new ArrayList<>(lenght==-1?agents.size():lenght);
            List<AgentCard> listT = new ArrayList<>(agents.values());
            if(filter!=null){
                filter = filter.toLowerCase();
            }
            // Agents are ordered by label, or by host name when the label is empty, ignoring case.
            // An agent with host "beta" and no label therefore sorts after one labelled "Alpha"
            // and before one labelled "Gamma".
            Collections.sort(listT,new Comparator<AgentCard>() {
                @Override
                public int compare(AgentCard a1, AgentCard a2) {
                    String l1 =a1.getLabel().isEmpty()?a1.getAgentHost():a1.getLabel();
                    String l2 =a2.getLabel().isEmpty()?a2.getAgentHost():a2.getLabel();
                    return l1.compareToIgnoreCase(l2);
                }
            });
            // count feeds recordsTotal and counts every agent that passes the approval, real-only
            // and visibility checks, whatever the text filter says. filtered also requires a text
            // match, feeds recordsFiltered, and doubles as the 0-based position used for paging.
            int count = 0;
            int filtered = 0;

            // The user's node groups are fetched once and reused for every isAgentVisible call in
            // the loop below, instead of once per agent.
            GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);

            for(Iterator<AgentCard> it = listT.iterator();it.hasNext();){
                AgentCard ac = it.next();
                // Unapproved agents are skipped before counting, so they never appear in
                // recordsTotal.
                if(!ac.isApproved()){
                    continue;
                }
                // With isRealOnly set, cards whose agent port is 0 are excluded. processStats
                // counts the same port-0 cards under its separate agt_v keys.
                if(isRealOnly && ac.getAgentPort()==0){
                    continue;
                }
                // The visibility check runs only for users whose node groups are filtered;
                // everyone else sees every approved agent.
                if(UserManager.getInstance().isUserNodeGroupFiltered(user)){
                    if(!UserManager.getInstance().isAgentVisible(user, ac.getAgentID(), nodeGroups)){
                        continue;
                    }
                }

                if(null==filter || filter.length()==0){
                    // Paging window: with start 20 and length 10, only matches numbered 20 to 29
                    // are added, but every match still increments filtered so the total stays
                    // correct.
                    if(start>=0 && lenght>0){
                        if(filtered>=start && filtered<(start+lenght)){
                            list.add(ac);
                        }
                    }else{
                        list.add(ac);
                    }
                    filtered++;
                }else{
                    // The filter was lowercased once above, so each check is a case-insensitive
                    // substring test against host name, the card's toString form, or OS name.
                    // "LIN" therefore matches an OS named "Linux".
                    if(ac.getAgentHost().toLowerCase().contains(filter) || ac.toString().toLowerCase().contains(filter) || ac.getOSName().toLowerCase().contains(filter)){
                        if(start>=0 && lenght>0){
                            if(filtered>=start && filtered<(start+lenght)){
                                list.add(ac);
                            }
                        }else{
                            list.add(ac);
                        }
                        filtered++;
                    }
                }
                count++;
            }
            // A LinkedHashMap keeps the keys in this order in the JSON. "size" is the number of
            // cards actually returned, while "length" echoes the request.
            Map<String,Object> all = new LinkedHashMap<>();
            all.put("size", list.size());
            all.put("draw", draw);
            all.put("start", start);
            all.put("length", lenght);
            all.put("recordsTotal", count);
            all.put("recordsFiltered", filtered);
            all.put("agents", list);
            GsonBuilder gsonBuilder = getGsonBuilder();
            // A hierarchy adapter is used so that AgentCard subclasses are also written through
            // AgentCardJson.
            gsonBuilder.registerTypeHierarchyAdapter(AgentCard.class, new AgentCardJson());
            Gson gson = gsonBuilder.create();
            String jsonString = gson.toJson(all);
            sendJSONResponse(response,jsonString);
        }catch (Throwable e) {
            RTLogger.print(5,"",e);
        }
    }

    /**
     * Returns the cards with inventory for the requested IDs. The access check runs before the
     * missing-ID check, so an unauthorized caller gets ACCESS_DENIED even without IDs. Unknown and
     * invisible IDs are silently dropped.
     */
    public void processGetAgent(HttpServletResponse response,String user,List<String>ids) {
        if(!canSeeAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        List<AgentCard> listAC = new LinkedList<>();
        if(ids==null || ids.size()==0){
            throw new RuntimeException("Missed required parameter: 'id'");
        }
        GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
        for(String id:ids){
            AgentCard ac =ServerEngine.getInstance().getAgentRepository().getAgentCardByID(id);
            if (ac!=null){
                if(UserManager.getInstance().isUserNodeGroupFiltered(user)){
                    if(!UserManager.getInstance().isAgentVisible(user, ac.getAgentID(), nodeGroups)){
                        continue;
                    }
                }
                listAC.add(ac);
            }
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        // AgentCardWithInventoryJson is used here instead of the shorter AgentCardJson from the
        // list endpoint.
        gsonBuilder.registerTypeHierarchyAdapter(AgentCard.class, new AgentCardWithInventoryJson());
        Gson gson = gsonBuilder.create();
        String jsonString = "";
        // The response shape depends on how many cards survive. Exactly one gives a bare object;
        // zero or several give an array, so an empty result is written as [].
        if(listAC.size()==1){
            jsonString = gson.toJson(listAC.get(0));
        }else{
            jsonString = gson.toJson(listAC);
        }
        sendJSONResponse(response, jsonString);
    }

    /**
     * Writes a JSON string as the response body with status 200 and type application/json. Error
     * payloads built by other methods are also sent with status 200. The body is copied in
     * 4096-byte chunks, and the output stream is closed on both success and failure.
     */
    public void sendJSONResponse(HttpServletResponse response,String jsonString){
        // getBytes() uses the platform default charset, so the byte count can exceed the character
        // count. Under UTF-8, "é" is one char but two bytes.
        byte [] bytes = jsonString.getBytes();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        try {
            response.setStatus(200);
            response.setContentType("application/json");
            // On an unread ByteArrayInputStream, available() equals the full byte array length, so
            // Content-Length matches the bytes actually sent.
            response.setContentLength(bis.available());
            byte arr[] = new byte[4096];
            for (int count=-1; (count=bis.read(arr))!=-1;) {
                response.getOutputStream().write(arr, 0, count);
            }
        }catch (Throwable e) {
            try {
                response.getOutputStream().close();
            } catch (Throwable e1) {}
            return;
        }
        try {
            response.getOutputStream().close();
        }catch (Throwable e1) {}
    }

    /**
     * Adds the DataTables-style draw counter from the request to the paged active-indication
     * result and sends it.
     */
    public void processGetActiveIndi4Agent(HttpServletResponse response,String username,List<EventFilter>filters, boolean shortAttrList, int start, int pageSize, int draw){
        if(!canSeeIndications(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        JsonObject element = getActiveIndications(filters, username, shortAttrList, start, pageSize);
        element.addProperty("draw", draw);

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(element);
        sendJSONResponse(response, jsonString);

    }
    /**
     * Builds the paged JSON of active indications. With a null username, events are iterated
     * unfiltered and no service dashboards are resolved. Otherwise an EventIterator limits events
     * to what the forwarding rules allow for that user.
     */
    public JsonObject getActiveIndications(List<EventFilter> filters, String username, boolean shortAttrList, int start, int pageSize) {
        if(!canSeeIndications(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        List<SEventFwd> col = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(true);
        Iterator<SEventFwd> it =null;
        if(username==null){
            it = col.iterator();
        }else{
            Iterator<SEventFwd> itOrig = col.iterator();
            it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), username);
            // This must run before processIndicationsPaged, so that filters with column code 103
            // already carry their ServiceDashBoard when select is called on them.
            initServiceDashBoardEventFilter(filters, username);
        }
        return processIndicationsPaged(shortAttrList, start, pageSize, it,filters,true);
    }

    /**
     * Resolves every filter whose column code is 103 to the service whose ID equals the filter's
     * pattern. The user's service file is loaded lazily, at most once, and only if at least one
     * such filter exists. A filter with no matching service keeps its previous m_serviceDashboard.
     * filters must be non-null because it is iterated directly.
     */
    public void initServiceDashBoardEventFilter(List<EventFilter> filters, String username) {
        List<ServiceDashBoard>services = null;
        for (Iterator<EventFilter>itf = filters.iterator(); itf.hasNext();) {
            EventFilter ef = itf.next();
            if(ef.m_columnInt == 103){
                if(services==null){
                    File file = getServiceFile(username);
                    ServiceDashboardFactory factory = new ServiceDashboardFactory();
                    services = factory.loadLocalFile(file);
                }
                for(ServiceDashBoard s:services){
                    // The loop stops at the first service with a matching ID, so if several
                    // services share an ID, only the first one in file order is attached.
                    if (ef.m_pattern.equals(s.getID())){
                        ef.m_serviceDashboard = s;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pages a stream of events after filtering them by state and by the given filters. Filters on
     * the same column combine with OR, and filters on different columns combine with AND. filters
     * must be non-null, because the counting loop below iterates it without a check.
     */
    private JsonObject processIndicationsPaged(boolean shortAttrList, int start,
                                               int pageSize, Iterator<SEventFwd> it,List<EventFilter> filters,boolean active) {
        JsonArray indis = new JsonArray();
        int totalIndications = 0;
        int filtered = 0;
        // Counts filters per column code. For two filters on column 7 and one on column 9, the map
        // is {7:2, 9:1}.
        Map<Integer,Integer> sameTypeFilters = new HashMap<>();
        for (EventFilter ef:filters) {
            Integer count = sameTypeFilters.get(ef.m_columnInt);
            if(count==null){
                sameTypeFilters.put(ef.m_columnInt,1);
            }else{
                sameTypeFilters.put(ef.m_columnInt,count+1);
            }
        }
        if(it!=null){
            int count = 0;
            while(it.hasNext()){
                // A fresh copy is taken for each event so that decrements from one event do not
                // carry over to the next.
                Map<Integer,Integer> sameTypeFiltersMatched = new HashMap<>(sameTypeFilters);
                SEventFwd ie = it.next();
                // With active true, only events whose state is '-' are kept; with active false,
                // only events in any other state are kept.
                if(active?'-'!=ie.getState():'-'==ie.getState()){
                    continue;
                }
                // totalIndications counts events that pass the state test, before any filter is
                // applied.
                totalIndications++;
                if(filters!=null && filters.size()>0){
                    boolean matched = true;
                    for (EventFilter ef:filters) {
                        if(!ef.select(ie)){
                            Integer notMatchedCount = sameTypeFiltersMatched.get(ef.m_columnInt);
                            // With {7:2, 9:1}, failing the first column-7 filter drops the count
                            // to 1 and the event continues. Failing the second column-7 filter as
                            // well, or failing the single column-9 filter, rejects the event.
                            if(notMatchedCount<=1){
                                matched = false;
                                break;
                            }else{
                                sameTypeFiltersMatched.put(ef.m_columnInt,notMatchedCount-1);
                            }
                        }
                    }
                    if(!matched){
                        continue;
                    }
                }
                filtered++;
                // The short serializer is the default. The full SEventFwdJson can be held in the
                // same variable, so it is a subtype of SEventShortJson.
                SEventShortJson sefshort = new SEventShortJson();
                if(!shortAttrList){
                    sefshort = new SEventFwdJson();
                }
                JsonElement el = sefshort.serialize(ie, null, null);
                // count equals the number of earlier events that passed the filters, so the window
                // works like the agent list: with start 0 and pageSize 25, filtered events 0 to 24
                // are serialized into the page.
                if(start>=0 && pageSize>0){
                    if(count>=start && count<start+pageSize){
                        indis.add(el);
                    }
                }else{
                    indis.add(el);
                }
                count++;
            }
        }
        JsonObject indisArrObj = new JsonObject();
        indisArrObj.addProperty("size", indis.size());
        indisArrObj.addProperty("start", start);
        // The page size is written under the key "lenght", while processGetAgents writes "length".
        // Clients read whichever key the endpoint emits.
        indisArrObj.addProperty("lenght", pageSize);
        indisArrObj.addProperty("recordsTotal", totalIndications);
        indisArrObj.addProperty("recordsFiltered", filtered);
        indisArrObj.add("indis", indis);
        return indisArrObj;
    }

    /**
     * The closed-indication counterpart of processGetActiveIndi4Agent: it adds the request's draw
     * counter to the paged result and sends it.
     */
    public void processGetClosedIndi4Agent(HttpServletResponse response,String username, List<EventFilter>filters,boolean shortAttrList, int start, int pageSize, int draw){
        if(!canSeeIndications(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        JsonObject element = getClosedIndications(filters,username,shortAttrList,start,pageSize);
        element.addProperty("draw", draw);
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(element);
        sendJSONResponse(response, jsonString);
    }
    /**
     * Merges acknowledged indications with active-list entries whose state is not '-'. It sorts
     * them together with the event operations' descending comparator, limits them to the user's
     * forwarded events, and pages them with active set to false. Unlike the active path, this
     * method resolves no service dashboards for filters.
     */
    public JsonObject getClosedIndications(List<EventFilter> filters, String username, boolean shortAttrList, int start, int pageSize) {
        if(!canSeeIndications(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        List<SEventFwd> indiActiveAndInsertedAsClosed = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false);
        List<SEventFwd> indiClosed = ServerEngine.getInstance().getEventsRouter().getEventOperations().getAcknowledgedIndications(false);
        // Entries in state '-' are removed here, so only the active-list entries already in
        // another state join the acknowledged ones.
        for (Iterator<SEventFwd> itpre = indiActiveAndInsertedAsClosed.iterator(); itpre.hasNext();) {
            SEventFwd sef = itpre.next();
            if('-'==sef.getState()){
                itpre.remove();
            }
        }
        indiClosed.addAll(indiActiveAndInsertedAsClosed);
        // Sorting happens after the merge, so the two sources interleave in one order instead of
        // appearing as two blocks.
        Collections.sort(indiClosed, ServerEngine.getInstance().getEventsRouter().getEventOperations().m_DescComparator);

        Iterator<SEventFwd> it = null;
        if(username==null){
            it = indiClosed.iterator();
        }else{
            Iterator<SEventFwd> itOrig = indiClosed.iterator();
            it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), username);
        }
        return processIndicationsPaged(shortAttrList, start, pageSize, it,filters,false);
    }

    /**
     * Returns full details for the requested indication IDs. IDs that the events router does not
     * know are skipped. When forwarding is filtered for the user, the survivors also pass through
     * an EventIterator.
     */
    public void processFullIndication(HttpServletResponse response,String user, List<String> ids) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        if(ids==null || ids.size()==0){
            throw new RuntimeException("Missed required parameter: 'id'");
        }
        List<SEventFwd> listOne =  new ArrayList<>(ids.size());
        for (String id:ids) {
            SEventFwd sef = ServerEngine.getInstance().getEventsRouter().getEvent(id);
            if(sef==null){
                continue;
            }
            listOne.add(sef);
        }
        List<SEventFwd> list  =  null;
        // Only users with filtered indications pay for the EventIterator copy; for everyone else,
        // the looked-up list is used as is.
        if(ServerEngine.getInstance().getForwardManager().isUserIndicationsFiltered(user)){
            EventIterator ei = new EventIterator(listOne.iterator(), ServerEngine.getInstance().getForwardManager(), user);
            list  =  new ArrayList<>(ids.size());
            while(ei.hasNext())
            {
                list.add(ei.next());
            }
        }else{
            list = listOne;
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(SEventFwd.class, new SEventFwdJson());
        Gson gson = gsonBuilder.create();
        String jsonString = "";
        // Like processGetAgent, a single surviving event is written as an object, and zero or
        // several are written as an array.
        if(list.size()==1){
            jsonString = gson.toJson(list.get(0));
        }else{
            jsonString = gson.toJson(list);
        }
        sendJSONResponse(response, jsonString);
    }

    /**
     * Sends the user's node-group tree. An MD5 attribute is attached to the tree's root before
     * serialization.
     */
    public void processGetNodeGroupTree(HttpServletResponse response, String username) {
        if(!canSeeAgents(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();
        GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(username);
        // The hash is computed before the MD5 attribute is set, so the value written does not
        // cover the attribute it is stored in.
        GroupTreeObjectMD5 md5g = new GroupTreeObjectMD5(nodeGroups);
        nodeGroups.setAttribute("MD5", md5g.getMD5());

        String jsonString = gson.toJson(nodeGroups);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Sends the policy group tree after merging the user's permission attributes into it. The
     * merge is applied to the tree object the repository returns.
     */
    public void processGetPolicyGroupTree(HttpServletResponse response, String username) {
        if(!canSeePolicies(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();
        GroupTreeObject policyTree = ServerEngine.getInstance().getPolicyRepository().getPolicyTree();
        GroupTreeObject permissions = UserManager.getInstance().getPolicyTreePermissions(username);
        policyTree.mergeAttributesFromTree(permissions);
        String jsonString = gson.toJson(policyTree);
        sendJSONResponse(response, jsonString);
    }
    /**
     * Works like the policy tree endpoint, but uses the assignment tree and the user's assignment
     * permissions.
     */
    public void processGetAsnGroupTree(HttpServletResponse response, String username) {
        if(!canSeeAssignments(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();
        GroupTreeObject asnTree = ServerEngine.getInstance().getAssignmentRepository().getAsnTree();
        GroupTreeObject permissions = UserManager.getInstance().getAsnTreePermissions(username);
        asnTree.mergeAttributesFromTree(permissions);
        String jsonString = gson.toJson(asnTree);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Sends the binaries tree. No per-user permission attributes are merged here.
     */
    public void processGetBinGroupTree(HttpServletResponse response, String username) {
        if(!canSeePackages(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();

        GroupTreeObject binTree = ServerEngine.getInstance().getBinariesRepository().getTree();

        String jsonString = gson.toJson(binTree);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Sends the actions tree that the action repository builds for this specific user.
     */
    public void processGetActions(HttpServletResponse response, String username) {
        if(!canSeeActions(username)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();

        GroupTreeObject actionsTree = ServerEngine.getInstance().getActionRepository().getTree(username);
        String jsonString = gson.toJson(actionsTree);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Each call returns a fresh builder, so type adapters registered by one endpoint never leak
     * into another. Inner class serialization is disabled and output is pretty-printed. A few
     * methods below build the same settings inline instead.
     */
    protected GsonBuilder getGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableInnerClassSerialization();
        gsonBuilder.setPrettyPrinting();
        return gsonBuilder;
    }


    /**
     * Closes the given indications in the user's name, after requiring the owning right level,
     * which is a value above 2. On success it replies {"result":0}.
     */
    public void processCloseIndications(final HttpServletResponse response,String user, List<String> indiIDs) {
        if(!canOwnIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        ServerEngine.getInstance().getEventsRouter().acknowledge2(indiIDs,user);
        sendOK(response);
    }
    /**
     * Archives the given indications with the same owning right check. Unlike closing, the user is
     * not passed to the router.
     */
    public void processArchiveIndications(final HttpServletResponse response,String user, List<String> indiIDs) {
        if(!canOwnIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        ServerEngine.getInstance().getEventsRouter().archive2(indiIDs,false);
        sendOK(response);
    }

    /**
     * The standard success reply, {"result":0}, pretty-printed by the shared builder.
     */
    public void sendOK(HttpServletResponse response) {
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        JsonObject ok = new JsonObject();
        ok.addProperty("result", 0);
        sendJSONResponse(response, gson.toJson(ok));
    }

    /**
     * Returns a map from each requested indication ID to its parsed annotations, in request order.
     * An unknown ID or one without annotations maps to an empty list.
     */
    public void processGetAnnotations(HttpServletResponse response, List<String> ids) {
        if(ids==null || ids.size()==0){
            throw new RuntimeException("Missed required parameter: 'id'");
        }
        Map<String,List<Annotation>> res = new LinkedHashMap<>();
        for (String iid :ids) {
            List<String> annotations = ServerEngine.getInstance().getEventsRouter().getAnnotations(iid);
            List<Annotation> ant = new LinkedList<>();
            if(annotations!=null){
                for (String astr:annotations) {
                    // A stored annotation string that fails to parse is dropped silently, so one
                    // bad entry does not fail the whole request.
                    try {
                        ant.add(Annotation.parseString(astr));
                    }catch (Throwable e) {}
                }
            }
            res.put(iid,ant);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(Annotation.class, new AnnotationJson());
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(res);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Returns help text per policy ID in request order. IDs without help map to an empty string
     * instead of being omitted.
     */
    public void processGetHelp(HttpServletResponse response, List<String> ids) {
        if(ids==null || ids.size()==0){
            throw new RuntimeException("Missed required parameter: 'id'");
        }
        Map<String,String> helps = new LinkedHashMap<>();
        for (String id :ids) {
            String help =ServerEngine.getInstance().getPolicyRepository().getHelps().get(id);
            if(help==null){
                help="";
            }
            helps.put(id,help);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(helps);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Lists every performance table with its field definitions, with class names sorted so the
     * LinkedHashMap writes them in ascending order.
     */
    public void processGetPerfClasses(HttpServletResponse response, String user) {
        if(!canSeePerf(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        HashMapArray<String, DDFField> hma = ServerEngine.getInstance().getDB().getPerfTables();

        List<String>classes = new ArrayList<>(hma.keySet());
        Collections.sort(classes);
        Map<String,List<DDFField>> res = new LinkedHashMap<>();
        for (Iterator<String> it = classes.iterator(); it.hasNext();) {
            String className = it.next();
            List<DDFField> fields = hma.getArray(className);
            res.put(className, fields);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(DDFField.class, new DDFFieldJson());
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(res);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Describes one performance class: its numeric metric fields, its key columns, and the
     * distinct key-value rows. Rows are limited to visible agents that still exist in the agent
     * repository.
     */
    public void processGetPerfClass(HttpServletResponse response, String user, String className) throws SQLException {
        if(!canSeePerf(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        PerfManager pm = new PerfManager();

        // This placeholder is always overwritten before sending, because every path that reaches
        // sendJSONResponse assigns the serialized result first.
        String jsonString = "Error getting data";
        List<String> numericFields = new LinkedList<>();
        // getDistinctKeyValues returns the header as the first row and fills numericFields as a
        // side effect. The header row must be present, because remove(0) on an empty list throws.
        List<List<String>> res =  pm.getDistinctKeyValues(className, numericFields);
        List<String> header = res.remove(0);
        int agentIDposition = -1;
        for (int i = 0; i < header.size(); i++) {
            // The agent column is found by a case-insensitive match on the header name. When no
            // such column exists, agentIDposition stays -1 and both row filters below are skipped.
            if("BOOMAGENTID".equalsIgnoreCase(header.get(i))){
                agentIDposition = i;
                break;
            }
        }

        // For node-group-filtered users, rows whose agent is null or not visible are removed. The
        // node groups are fetched once for the whole pass.
        if(UserManager.getInstance().isUserNodeGroupFiltered(user) && agentIDposition!=-1 ){
            GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
            for(Iterator<List<String>> it = res.iterator();it.hasNext();){
                String agentID =  it.next().get(agentIDposition);
                if(agentID==null || !UserManager.getInstance().isAgentVisible(user, agentID, nodeGroups)){
                    it.remove();
                }
            }
        }

        // Rows whose agent ID is null or unknown to the agent repository are dropped for every
        // user, so data from removed agents is not listed.
        if(agentIDposition!=-1){
            for(Iterator<List<String>> it = res.iterator();it.hasNext();){
                String agentID =  it.next().get(agentIDposition);
                if(agentID!=null){
                    AgentCard ac =ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
                    if (ac==null){
                        it.remove();
                    }
                }else{
                    it.remove();
                }
            }
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        JsonObject he = new JsonObject();
        he.addProperty("class", className);
        // List.remove(Object) returns whether "_TIME" was present. If it was, the time column is
        // reported separately instead of as a metric.
        boolean foundTime = numericFields.remove("_TIME");
        if(foundTime){
            he.addProperty("time_field", "_TIME");
        }
        Collections.sort(numericFields);
        // Rows are ordered by their first two columns, joined with a comma and compared ignoring
        // case. ["web01","cpu0"] compares as "web01,cpu0". Each row therefore needs at least two
        // columns.
        Collections.sort(res,new Comparator<List<String>>(){
            @Override
            public int compare(List<String> o1, List<String> o2) {
                String res1 =new StringBuilder(o1.get(0)).append(",").append(o1.get(1)).toString();
                String res2 =new StringBuilder(o2.get(0)).append(",").append(o2.get(1)).toString();
                return res1.compareToIgnoreCase(res2);
            }
        });
        he.add("metrics", gson.toJsonTree(numericFields));
        he.add("objects", gson.toJsonTree(header));
        he.add("objectvalues", gson.toJsonTree(res));
        jsonString = gson.toJson(he);

        sendJSONResponse(response, jsonString);
    }

    /**
     * Lists, for one agent, every performance class that has rows for it, with each class's key
     * header and its sorted key rows. Node-group-filtered users must be able to see the agent.
     */
    public void processGetPerfAgt(HttpServletResponse response, String user, String agentID) throws SQLException {
        if(!canSeePerf(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        if(
                UserManager.getInstance().isUserNodeGroupFiltered(user) && !UserManager.getInstance().isAgentVisible(user, agentID)
                ){
            throw new RuntimeException(ACCESS_DENIED);
        }
        PerfManager pm = new PerfManager();

        String jsonString = "Error getting data";
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        JsonObject main = new JsonObject();
        main.addProperty("agentid", agentID);
        JsonArray tablesMetaData = new JsonArray();
        main.add("classes", tablesMetaData);
        Map<String, List<List<String>>> result = pm.getAgentKeyValues(agentID);
        for (Iterator<Map.Entry<String, List<List<String>>>> it = result.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<List<String>>> en = it.next();

            String table = en.getKey();
            List<List<String>> res =  en.getValue();
            // Each table's first row is its header, and it is removed before sorting so it is not
            // mixed into the data.
            List<String> header = res.remove(0);

            Collections.sort(res,new Comparator<List<String>>(){
                @Override
                public int compare(List<String> o1, List<String> o2) {
                    // Each row becomes an SKey over all of its columns, so ordering is decided by
                    // SKey.compareTo across the full row.
                    SKey key1 = new SKey(o1.toArray(new String[0]));
                    SKey key2 = new SKey(o2.toArray(new String[0]));
                    return key1.compareTo(key2);
                }});
            JsonObject he = new JsonObject();
            he.addProperty("class", table);
            he.add("keys", gson.toJsonTree(header));
            he.add("values", gson.toJsonTree(res));
            tablesMetaData.add(he);
        }
        jsonString = gson.toJson(main);

        sendJSONResponse(response, jsonString);
    }



    /**
     * Returns time series for one metric, grouped by the requested object columns. Each distinct
     * combination of object values becomes one entry with aligned "times" and "values" arrays.
     * When the query yields no rows, one placeholder entry echoing the requested object values is
     * returned instead.
     */
    public void processGetPerfData(HttpServletResponse response, String user, String agentID, String className,
                                   String metric, Map<String, String> objects, Long from, Long to) throws SQLException {
        if(!canSeePerf(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        if(UserManager.getInstance().isUserNodeGroupFiltered(user) && !UserManager.getInstance().isAgentVisible(user, agentID)){
            throw new RuntimeException(ACCESS_DENIED);
        }



        // getPerfData repeats the right and visibility checks, so it can also be called on its
        // own.
        List<Map<String, Object>> res = getPerfData(className, user, metric,
                agentID, objects, from, to);

        JsonObject main = new JsonObject();
        main.addProperty("class", className);
        if(agentID!=null){
            main.addProperty("agentid", agentID);
        }
        main.addProperty("metric", metric);

        // The TreeMap orders series by their group key, so the output order is the ascending
        // string order of those keys.
        Map<String,JsonObject> temp = new TreeMap<>();
        if(res!=null && res.size()!=0){
            for (Map<String, Object> row : res) {
                StringBuilder keys = new StringBuilder();
                // The group key is the row's values for the object columns, concatenated in the
                // objects map's iteration order. For cpu="a" and core="1", the key is "a1".
                for (Iterator<String> it = objects.keySet().iterator(); it.hasNext();) {
                    keys.append(row.get(it.next()));
                }

                String key = keys.toString();
                JsonObject  obj = temp.get(key);
                if(obj==null){
                    obj = new JsonObject();
                    for (Iterator<Map.Entry<String, String>> it = objects.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, String> en = it.next();
                        Object objValue =row.get(en.getKey());
                        // Identity fields come from the row's values, not from the request, so a
                        // null filter value in objects still shows each series' actual value.
                        obj.addProperty(en.getKey(), objValue==null?null:objValue.toString());
                    }

                    temp.put(key, obj);
                }
                // The "times" and "values" arrays are created lazily on the first row of each
                // series and then appended to by later rows.
                JsonArray timeArr = (JsonArray)obj.get("times");
                if(timeArr==null){
                    timeArr = new JsonArray();
                    obj.add("times", timeArr);
                }
                JsonArray valArr = (JsonArray)obj.get("values");
                if(valArr==null){
                    valArr = new JsonArray();
                    obj.add("values", valArr);
                }
                // Both values are cast to Number. The catch skips a row whose _TIME or metric is
                // not numeric, while a null metric is written as JSON null so that times and
                // values keep matching positions.
                try{
                    timeArr.add(new JsonPrimitive((Number)(row.get("_TIME"))));
                    if(row.get(metric)==null){
                        valArr.add(JsonNull.INSTANCE);
                    }else{
                        valArr.add(new JsonPrimitive((Number)(row.get(metric))));
                    }
                }catch (Throwable e) {
                    //ignore wrong number format
                }
            }
        }else{//return dummy obj
            // The placeholder uses the requested object values verbatim and empty arrays, stored
            // under the empty key.
            JsonObject obj = new JsonObject();
            for (Iterator<Map.Entry<String, String>> it = objects.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> en = it.next();
                obj.addProperty(en.getKey(), en.getValue());
            }
            obj.add("times", new JsonArray());
            obj.add("values", new JsonArray());
            temp.put("", obj);
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        JsonArray vec = new JsonArray();
        // When the only entry is the placeholder, it is sent alone; otherwise every series is sent
        // in key order.
        if(temp.size()==1 && temp.get("")!=null){
            vec.add(temp.get(""));
        }else{
            for (Iterator<Map.Entry<String, JsonObject>> it = temp.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, JsonObject> en = it.next();
                vec.add(en.getValue());
            }
        }
        main.add("data", vec);
        String jsonString = gson.toJson(main);

        sendJSONResponse(response, jsonString);
    }

    /**
     * Builds and runs the SQL for one metric over time: it selects the metric, _TIME and each
     * object column from the class table. It adds conditions for the agent, an optional time
     * window that is exclusive at from and inclusive at to, and each non-null object value, then
     * orders by _TIME.
     */
    public List<Map<String, Object>> getPerfData(String className, String user, String metric,
            String agentID, Map<String, String> objects, Long from, Long to) throws SQLException {
        if(!canSeePerf(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        if(UserManager.getInstance().isUserNodeGroupFiltered(user) && !UserManager.getInstance().isAgentVisible(user, agentID)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        StringBuilder sbq = new StringBuilder();
        // For metric "cpu", objects {core:"1"}, class "cls", agent "a1" and from 100, the result
        // is SELECT `cpu`, `_TIME` , `core` FROM `cls` WHERE 1=1 AND `BOOMAGENTID`='a1' AND
        // `_TIME`>100 AND `core`='1' ORDER BY `_TIME`.
        sbq.append("SELECT ").append('`').append(quoteSqlName(metric)).append('`').append(", ").append('`').append("_TIME").append('`').append(" ");
        StringBuilder where = new StringBuilder();
        // Every object column is selected, but only those with a non-null value also restrict the
        // rows. A null value means "any value, returned per row".
        for (Iterator<Map.Entry<String, String>> it = objects.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> en = it.next();
            sbq.append(", ").append('`').append(quoteSqlName(en.getKey())).append('`');
            if(en.getValue()!=null){
                where.append(" AND ").append('`').append(quoteSqlName(en.getKey())).append('`').append("='").append(escapeSqlValue(en.getValue())).append('\'');
            }
        }
        sbq.append(" FROM ").append('`').append(quoteSqlName(className)).append('`').append(" ");
        // The constant-true condition lets every optional condition start with " AND " without
        // tracking whether it is the first.
        sbq.append(" WHERE 1=1 ");
        if(agentID!=null){
            sbq.append(" AND ").append('`').append("BOOMAGENTID").append('`').append("='").append(escapeSqlValue(agentID)).append('\'');
        }
        if(from!=null){
            sbq.append(" AND ").append('`').append("_TIME").append('`').append(">").append(from.longValue());
        }
        if(to!=null){
            sbq.append(" AND ").append('`').append("_TIME").append('`').append("<=").append(to.longValue());
        }
        // The object conditions, collected separately while building the column list, go after the
        // agent and time conditions.
        sbq.append(where);
        sbq.append(" ORDER BY ").append('`').append("_TIME").append('`');

        String sql = sbq.toString();

        DB db = ServerEngine.getInstance().getDB();
        if(db.m_isOraclePERF){
            // When m_isOraclePERF is set, every backquote becomes a double quote. A name doubled
            // by quoteSqlName, such as a``b, becomes a""b, which is the double-quote escape.
            sql = sql.replace('`','\"');
        }

        return db.queryPerf2(sql);
    }

    // escapes a table or column name for use inside a quoted identifier
    private static String quoteSqlName(String name) {
        if(name==null){
            return null;
        }
        String escaped = name.replace("`", "``");
        if(ServerEngine.getInstance().getDB().m_isOraclePERF){
            escaped = escaped.replace("\"", "\"\"");
        }
        return escaped;
    }

    // escapes a value for use inside a single-quoted string literal
    private static String escapeSqlValue(String value) {
        if(value==null){
            return null;
        }
        String escaped = value.replace("'", "''");
        if(!ServerEngine.getInstance().getDB().m_isOraclePERF){
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }

    /**
     * Builds one value history for a monitor, agent and object from in-memory indications rather
     * than the performance database. monname, agentID and object must be non-null because methods
     * are called on them. The monitor is matched ignoring case, and the agent and object exactly.
     */
    public void processGetMonitorHistory(HttpServletResponse response, String user, String agentID, String monname,
                                         String object) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        if(UserManager.getInstance().isUserNodeGroupFiltered(user) && !UserManager.getInstance().isAgentVisible(user, agentID)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        // A TreeMap keyed by timestamp sorts the points by time, and a later put at the same
        // timestamp replaces the earlier value.
        Map<Long,Double> values = new TreeMap<>();
        EventOperations eo = ServerEngine.getInstance().getEventsRouter().getEventOperations();
        Enumeration<String> active = eo.getActiveIndicationsEnum();
        while (active.hasMoreElements()) {
            String id = active.nextElement();
            SEventFwd sef = eo.getEvent(id);
            if(sef!=null && monname.equalsIgnoreCase(sef.getMonitor()) && agentID.equals(sef.getT1()) && object.equals(sef.getObject())){
                // Each matching event adds up to three points: its first time with its value, its
                // TFA time with the VFA value when TFA is positive, and its S time with its value
                // when it has duplicates.
                values.put(sef.getFirstTime(),sef.getValue());
                if(sef.getTFA()>0){
                    values.put(sef.getTFA(),sef.getVFA());
                }
                if(sef.getDuplicates()>0){
                    values.put(sef.getSTime(),sef.getValue());
                }
            }
        }
        // Closed events are scanned after active ones, so at an identical timestamp a closed
        // event's value wins.
        active = eo.getClosedIndicationsEnum();
        while (active.hasMoreElements()) {
            String id = active.nextElement();
            SEventFwd sef = eo.getEvent(id);
            if(sef!=null && monname.equalsIgnoreCase(sef.getMonitor()) && agentID.equals(sef.getT1()) && object.equals(sef.getObject())){
                values.put(sef.getFirstTime(),sef.getValue());
                if(sef.getTFA()>0){
                    values.put(sef.getTFA(),sef.getVFA());
                }
                if(sef.getDuplicates()>0){
                    values.put(sef.getSTime(),sef.getValue());
                }
            }
        }

        JsonObject obj = new JsonObject();
        obj.addProperty("agentid", agentID);
        obj.addProperty("monitor", monname);
        obj.addProperty("object", object);

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();


        JsonArray timeArr = new JsonArray();
        JsonArray valArr = new JsonArray();
        for (Map.Entry<Long, Double> en : values.entrySet()) {
            timeArr.add(new JsonPrimitive(en.getKey()));
            valArr.add(new JsonPrimitive(en.getValue()));
        }
        obj.add("times", timeArr);
        obj.add("values", valArr);


        String jsonString = gson.toJson(obj);
        sendJSONResponse(response, jsonString);

    }

    /**
     * Returns a history for every monitor, agent and object combination found in active
     * indications. For node-group-filtered users, invisible IDs are removed from the caller's
     * agentIDs list in place, and only the rest are kept. For other users, agentIDs is not
     * consulted and every agent is included.
     */
    public void processGetMonitorHistory(HttpServletResponse response, String user, List<String> agentIDs) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        // A null set means no agent restriction; otherwise it holds the visible IDs for fast
        // lookup per event.
        Set<String> visibleIDs = null; // null: the user is not node group filtered
        if(UserManager.getInstance().isUserNodeGroupFiltered(user)){
            GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
            for(Iterator<String> it = agentIDs.iterator();it.hasNext();){
                if(!UserManager.getInstance().isAgentVisible(user, it.next(), nodeGroups)){
                    it.remove();
                }
            }
            visibleIDs = new HashSet<>(agentIDs);
        }

        // The comparator keys object nodes by their tree path, so each series is listed once, in
        // path order.
        Map<GroupTreeObject,Object> collection =  new TreeMap<>(new Comparator<GroupTreeObject>() {
            @Override
            public int compare(GroupTreeObject o1, GroupTreeObject o2) {
                return o1.getPath().compareTo(o2.getPath());
            }
        });

        // Events are arranged into a tree, root → agt → mon → obj → val. Nodes are found by name
        // and type with getChild and created on first sight.
        GroupTreeObject root = new GroupTreeObject(new TreeObject("monitors", "", null));
        EventOperations eo = ServerEngine.getInstance().getEventsRouter().getEventOperations();
        Enumeration<String> active = eo.getActiveIndicationsEnum();
        while (active.hasMoreElements()) {
            String id = active.nextElement();
            SEventFwd sef = eo.getEvent(id);
            if(sef!=null && sef.getMonitor()!=null && sef.getMonitor().length()>0 &&
                    sef.getT1()!=null && sef.getT1().length()>0 &&
                    (visibleIDs == null || visibleIDs.contains(sef.getT1()))
                    ){
                // Events without a monitor or agent name are skipped, as are events for agents
                // outside the visible set.
                GroupTreeObject agt = root.getChild(sef.getT1(),"agt");
                if(agt==null){
                    agt = new GroupTreeObject(new TreeObject(sef.getT1(), "agt", null));
                    root.addElement(agt);
                }
                GroupTreeObject mon = agt.getChild(sef.getMonitor(),"mon");
                if(mon==null){
                    mon = new GroupTreeObject(new TreeObject(sef.getMonitor(), "mon", null));
                    agt.addElement(mon);
                }
                GroupTreeObject obj = mon.getChild(sef.getObject(),"obj");
                if(obj==null){
                    obj = new GroupTreeObject(new TreeObject(sef.getObject(), "obj", null));
                    mon.addElement(obj);
                    // An object node is registered in the collection only when it is first
                    // created, so each series is added exactly once.
                    collection.put(obj, null);
                }
                // Each point is stored as a node whose name is the timestamp as text and whose
                // payload is the value as a Double. Both are read back when the JSON is built.
                GroupTreeObject v1 = new GroupTreeObject(new TreeObject(sef.getFirstTime()+"","val", Double.valueOf(sef.getValue())));
                try{
                    // A failing addElement is ignored, so one point that cannot be added does not
                    // abort the scan.
                    obj.addElement(v1);
                }catch (Throwable e) {}
                if(sef.getTFA()>0){
                    GroupTreeObject v2 = new GroupTreeObject(new TreeObject(sef.getTFA()+"","val", Double.valueOf(sef.getVFA())));
                    try{
                        obj.addElement(v2);
                    }catch (Throwable e) {}
                }
                if(sef.getDuplicates()>0){
                    GroupTreeObject v3 = new GroupTreeObject(new TreeObject(sef.getSTime()+"","val", Double.valueOf(sef.getValue())));
                    try{
                        obj.addElement(v3);
                    }catch (Throwable e) {}
                }
            }
        }


        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(GroupTreeObject.class, new GroupTreeObjectJson());
        Gson gson = gsonBuilder.create();

        JsonArray agents = new JsonArray();
        for (Iterator<GroupTreeObject> it = collection.keySet().iterator(); it.hasNext();) {
            GroupTreeObject obj = it.next();
            // The agent and monitor names are recovered by walking up two parents from each object
            // node.
            GroupTreeObject mon = obj.getParent();
            GroupTreeObject agt = mon.getParent();
            JsonObject metric = new JsonObject();
            metric.addProperty("agentid", agt.getName());
            metric.addProperty("monitor", mon.getName());
            metric.addProperty("object", obj.getName());
            Map<Long,Double> values = new TreeMap<>();
            List<GroupTreeObject> elements = obj.getElements();
            for (Iterator<GroupTreeObject> it2 = elements.iterator(); it2.hasNext();) {
                GroupTreeObject vg = it2.next();
                // The name is parsed back to a Long and the payload cast to Double. The TreeMap
                // then sorts the points by time and keeps one value per timestamp.
                values.put(Long.valueOf(vg.getName()),(Double)vg.getTreeObject().getObject());

            }
            JsonArray timeArr = new JsonArray();
            JsonArray valArr = new JsonArray();
            for (Map.Entry<Long, Double> en : values.entrySet()) {
                timeArr.add(new JsonPrimitive(en.getKey()));
                valArr.add(new JsonPrimitive(en.getValue()));
            }
            metric.add("times", timeArr);
            metric.add("values", valArr);
            agents.add(metric);
        }

        String jsonString = gson.toJson(agents);
        sendJSONResponse(response, jsonString);

    }

    /**
     * Summarizes active indications in state '-' per application and group pair, with the counts
     * and maxima added by ods2Json. The TreeMap over SKey orders the entries by application, then
     * group.
     */
    public void getHeatMapAppGrp(HttpServletResponse response, String user) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        // Events are limited to the user's forwarded events through EventIterator unless the user
        // is null.
        List<SEventFwd> col = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false);
        Iterator<SEventFwd> it =null;
        if(user==null){
            it = col.iterator();
        }else{
            Iterator<SEventFwd> itOrig = col.iterator();
            it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), user);
        }

        Map<SKey,OnDemandSummary> map = new TreeMap<>();

        if(it!=null){
            while(it.hasNext()){
                SEventFwd ie = it.next();
                if('-'!=ie.getState()){
                    continue;
                }
                SKey key = new SKey(ie.getApplication(),ie.getGroup());
                OnDemandSummary ods = map.get(key);
                if(ods==null){
                    ods = new OnDemandSummary();
                    map.put(key, ods);
                }
                ods.addActiveEvent(ie);
            }
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();

        JsonArray summary = new JsonArray();
        for (Map.Entry<SKey,OnDemandSummary> en : map.entrySet()) {
            JsonObject metric = new JsonObject();
            metric.addProperty("app", en.getKey().getKeys().get(0));
            metric.addProperty("grp", en.getKey().getKeys().get(1));

            OnDemandSummary ods = en.getValue();
            ods2Json(metric, ods);

            summary.add(metric);
        }
        String jsonString = gson.toJson(summary);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Works like the application and group heat map, but groups by group and node. The key is
     * built group first, so entries sort by group and then node, while "host" is read from the
     * second key part.
     */
    public void getHeatMapHostGrp(HttpServletResponse response, String user) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        List<SEventFwd> col = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false);
        Iterator<SEventFwd> it =null;
        if(user==null){
            it = col.iterator();
        }else{
            Iterator<SEventFwd> itOrig = col.iterator();
            it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), user);
        }

        Map<SKey,OnDemandSummary> map = new TreeMap<>();

        if(it!=null){
            while(it.hasNext()){
                SEventFwd ie = it.next();
                if('-'!=ie.getState()){
                    continue;
                }
                SKey key = new SKey(ie.getGroup(),ie.getNode());
                OnDemandSummary ods = map.get(key);
                if(ods==null){
                    ods = new OnDemandSummary();
                    map.put(key, ods);
                }
                ods.addActiveEvent(ie);
            }
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();

        JsonArray summary = new JsonArray();
        for (Map.Entry<SKey,OnDemandSummary> en : map.entrySet()) {
            JsonObject metric = new JsonObject();
            metric.addProperty("host", en.getKey().getKeys().get(1));
            metric.addProperty("grp", en.getKey().getKeys().get(0));
            OnDemandSummary ods = en.getValue();
            ods2Json(metric, ods);
            summary.add(metric);
        }
        String jsonString = gson.toJson(summary);
        sendJSONResponse(response, jsonString);
    }
    /**
     * Works like the other heat maps, but groups by application and node. Entries sort by
     * application first, and "host" comes from the second key part.
     */
    public void getHeatMapHostApp(HttpServletResponse response, String user) {
        if(!canSeeIndications(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }

        List<SEventFwd> col = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false);
        Iterator<SEventFwd> it =null;
        if(user==null){
            it = col.iterator();
        }else{
            Iterator<SEventFwd> itOrig = col.iterator();
            it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), user);
        }

        Map<SKey,OnDemandSummary> map = new TreeMap<>();

        if(it!=null){
            while(it.hasNext()){
                SEventFwd ie = it.next();
                if('-'!=ie.getState()){
                    continue;
                }
                SKey key = new SKey(ie.getApplication(),ie.getNode());
                OnDemandSummary ods = map.get(key);
                if(ods==null){
                    ods = new OnDemandSummary();
                    map.put(key, ods);
                }
                ods.addActiveEvent(ie);
            }
        }

        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();

        JsonArray summary = new JsonArray();
        for (Map.Entry<SKey,OnDemandSummary> en : map.entrySet()) {
            JsonObject metric = new JsonObject();
            metric.addProperty("host", en.getKey().getKeys().get(1));
            metric.addProperty("app", en.getKey().getKeys().get(0));
            OnDemandSummary ods = en.getValue();
            ods2Json(metric, ods);
            summary.add(metric);
        }
        String jsonString = gson.toJson(summary);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Writes one summary's totals, maxima and per-level counts. Each level is given overall and
     * split into AVAILABILITY, KPI and OTHER. The key prefixes cri, maj, min, war, nor and unk
     * take the counts for levels 5, 4, 3, 2, 1 and 0 in that order.
     */
    private void ods2Json(JsonObject metric, OnDemandSummary ods) {
        metric.addProperty("indi_total", ods.getNumberOfMessagesTotal());
        metric.addProperty("indi_av", ods.getNumberOfMessagesAV());
        metric.addProperty("indi_kpi", ods.getNumberOfMessagesKPI());
        metric.addProperty("indi_other", ods.getNumberOfMessagesOther());

        metric.addProperty("sev_max", ods.getMaximumTotal());
        metric.addProperty("sev_max_av", ods.getMaximumAV());
        metric.addProperty("sev_max_kpi", ods.getMaximumKPI());
        metric.addProperty("sev_max_other", ods.getMaximumOther());

        metric.addProperty("cri_cnt", ods.getCount(5));
        metric.addProperty("cri_av_cnt", ods.getCount(5,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("cri_kpi_cnt", ods.getCount(5,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("cri_other_cnt", ods.getCount(5,AbstractEventSummary.TYPE.OTHER));

        metric.addProperty("maj_cnt", ods.getCount(4));
        metric.addProperty("maj_av_cnt", ods.getCount(4,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("maj_kpi_cnt", ods.getCount(4,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("maj_other_cnt", ods.getCount(4,AbstractEventSummary.TYPE.OTHER));

        metric.addProperty("min_cnt", ods.getCount(3));
        metric.addProperty("min_av_cnt", ods.getCount(3,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("min_kpi_cnt", ods.getCount(3,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("min_other_cnt", ods.getCount(3,AbstractEventSummary.TYPE.OTHER));

        metric.addProperty("war_cnt", ods.getCount(2));
        metric.addProperty("war_av_cnt", ods.getCount(2,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("war_kpi_cnt", ods.getCount(2,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("war_other_cnt", ods.getCount(2,AbstractEventSummary.TYPE.OTHER));

        metric.addProperty("nor_cnt", ods.getCount(1));
        metric.addProperty("nor_av_cnt", ods.getCount(1,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("nor_kpi_cnt", ods.getCount(1,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("nor_other_cnt", ods.getCount(1,AbstractEventSummary.TYPE.OTHER));

        metric.addProperty("unk_cnt", ods.getCount(0));
        metric.addProperty("unk_av_cnt", ods.getCount(0,AbstractEventSummary.TYPE.AVAILABILITY));
        metric.addProperty("unk_kpi_cnt", ods.getCount(0,AbstractEventSummary.TYPE.KPI));
        metric.addProperty("unk_other_cnt", ods.getCount(0,AbstractEventSummary.TYPE.OTHER));
    }

    /**
     * Evaluates service dashboards against the user's visible events, both active and
     * inserted-as-closed. With a null services argument, the dashboards are loaded from the user's
     * service file. Given a list, those same objects are reprocessed and then cleared of closed
     * entries. The list is sorted in place, sent, and returned.
     */
    public List<ServiceDashBoard> processServiceDashboard(HttpServletResponse response, String user,List<ServiceDashBoard> services) {
        File file = getServiceFile(user);
        if(services == null){
            ServiceDashboardFactory factory = new ServiceDashboardFactory();
            services = factory.loadLocalFile(file);
            // The event list is always filtered through EventIterator for this user, and then
            // every dashboard sees the same snapshot.
            Iterator<SEventFwd> itOrig = ServerEngine.getInstance().getEventsRouter().
                    getEventOperations().getActiveAndInsertedAsClosedIterator();
            EventIterator it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), user);
            List<SEventFwd> active = new LinkedList<>();
            while (it.hasNext()) {
                SEventFwd sef = it.next();
                active.add(sef);
            }
            for(ServiceDashBoard ssd:services){
                ssd.processActiveOrClosed(active);

            }
        }else{
            Iterator<SEventFwd> itOrig = ServerEngine.getInstance().getEventsRouter().
                    getEventOperations().getActiveAndInsertedAsClosedIterator();
            EventIterator it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), user);
            List<SEventFwd> active = new LinkedList<>();
            while (it.hasNext()) {
                SEventFwd sef = it.next();
                active.add(sef);
            }
            for(ServiceDashBoard ssd:services){
                ssd.processActiveOrClosed(active);
                // The reprocessing path also calls removeAllClosed on each dashboard after
                // processing; the first-load path does not.
                ssd.removeAllClosed();
            }
        }
        // The sort uses the services' natural order and reorders the caller's list when one was
        // passed in.
        Collections.sort(services);
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(ServiceDashBoard.class, new ServiceDashBoardJson());
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(services);
        sendJSONResponse(response, jsonString);
        return services;
    }

    /**
     * Chooses the service definition file. It defaults to the global file under srv/services, but
     * uses the copy in a subdirectory named after the user's role ID when that file exists and is
     * readable. For role "ops", that is srv/services/ops/ plus the same file name. Relative paths
     * resolve against the process's working directory.
     */
    public static File getServiceFile(String user) {
        File file =new File("srv/services/"+ServiceDashboardFactory.GLOBAL_SSDFILE);
        UserRole role =UserManager.getInstance().getRoleForUser(user);
        if(role!=null){
            File ssdFile_user =new File("srv/services/"+role.getID()+"/"+ServiceDashboardFactory.GLOBAL_SSDFILE);
            if(ssdFile_user.exists() && ssdFile_user.canRead()){
                file = ssdFile_user;
            }
        }
        return file;
    }

    /**
     * Builds the dashboard counters as strings. It reports indication counts by severity, agent
     * counts split by port 0 versus other ports and by approval and online state, the number of
     * services in the user's file, and the number of performance tables.
     */
    public void processStats(HttpServletResponse response, String user) {
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();

        Map<String, String> data = new LinkedHashMap<>();

        ServerEngine se = ServerEngine.getInstance();
        EventOperations eo =se.getEventsRouter().getEventOperations();
        Iterator<SEventFwd> it = eo.getActiveAndInsertedAsClosedIterator();
        EventIterator ei = new EventIterator(it, se.getForwardManager(), user);
        EventsAndStatus eas = new EventsAndStatus();

        while (ei.hasNext()) {
            SEventFwd sef = ei.next();
            // Only events in state '-' are counted, even though the iterator also yields
            // inserted-as-closed ones.
            if('-'==sef.getState()){
                eas.add(sef);
            }
        }

        data.put("indi", ""+eas.getCountAll(false,true));
        // Each severity bucket adds the count for a positive level and a paired negative level: 5
        // with -1, 4 with -2, 3 with -3, 2 with -4, and 1 with -5.
        data.put("indi_cri", ""+(eas.getCount(5, true,true,true)+
                eas.getCount(-1, true,true,true)
                ));
        data.put("indi_maj", ""+(eas.getCount(4, true,true,true)+
                eas.getCount(-2, true,true,true)
            ));
        data.put("indi_min", ""+(eas.getCount(3, true,true,true)+
                eas.getCount(-3, true,true,true)
            ));
        data.put("indi_war", ""+(eas.getCount(2, true,true,true)+
                eas.getCount(-4, true,true,true)
            ));
        data.put("indi_nor", ""+(eas.getCount(1, true,true,true)+
                eas.getCount(-5, true,true,true)
            ));

        int totalAC = 0;
        int onlineAC = 0;
        int notApprovedAC = 0;
        int totalACE = 0;
        int onlineACE = 0;
        int notApprovedACE = 0;
        // getAgentCards(user) returns the cards for this user. Cards with port 0 are counted under
        // the agt_v keys and all others under agt.
        List<AgentCard> agents = se.getAgentRepository().getAgentCards(user);
        for(AgentCard ac:agents){
            if(ac.getAgentPort()==0){
                totalACE++;
                if(ac.isApproved()){
                    if(ac.isOnline()){
                        onlineACE++;
                    }
                }else{
                    notApprovedACE++;
                }
            }else{
                totalAC++;
                if(ac.isApproved()){
                    if(ac.isOnline()){
                        onlineAC++;
                    }
                }else{
                    notApprovedAC++;
                }
            }
        }
        data.put("agt", ""+totalAC);
        data.put("agt_online", ""+onlineAC);
        // Offline is derived rather than counted: with 10 cards, 2 not approved and 5 online, it
        // reports 3.
        data.put("agt_offline", ""+(totalAC-notApprovedAC-onlineAC));
        data.put("agt_notapproved", ""+notApprovedAC);
        data.put("agt_v", ""+totalACE);
        data.put("agt_v_online", ""+onlineACE);
        data.put("agt_v_offline", ""+(totalACE-notApprovedACE-onlineACE));
        data.put("agt_v_notapproved", ""+notApprovedACE);

        ServiceDashboardFactory factory = new ServiceDashboardFactory();
        // The service file is parsed on every call just to count its entries.
        List<ServiceDashBoard> services = factory.loadLocalFile(getServiceFile(user));
        data.put("services", ""+services.size());

        int perfTablesCount = se.getDB().getPerfTableNames().size();
        data.put("perfclasses", ""+perfTablesCount);

        String jsonString = gson.toJson(data);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Returns the top agents ranked by Statistics over the user's active-only indications. When
     * the user is node-group filtered, Statistics is given the visible agent IDs; otherwise it
     * gets null. Failures are logged at level 4, and no body is written.
     */
    public void processTopAgents(HttpServletResponse response, String user, int top) {
        if(!canSeeAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        try {
            List<SEventFwd> list = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveOnlyIndicationsUnsorted(user);
            List<String> ids =null;
            if(UserManager.getInstance().isUserNodeGroupFiltered(user)){
                List<AgentCard> listA=ServerEngine.getInstance().getAgentRepository().getAgentCards(user);
                ids = new LinkedList<>();
                for (AgentCard ac : listA) {
                    ids.add(ac.getAgentID());
                }
            }
            Statistics st = new Statistics(ServerEngine.getInstance().getAgentRepository(),ServerEngine.getInstance().getPolicyRepository(),list.iterator(),ids);
            JsonArray array = st.topAgentsToJsonArray(top);
            GsonBuilder gsonBuilder = getGsonBuilder();
            Gson gson = gsonBuilder.create();
            String jsonString = gson.toJson(array);
            sendJSONResponse(response, jsonString);
        }catch (Throwable e) {
            RTLogger.print(4,"",e);
        }
    }

    /**
     * Lists assignments per agent. With no IDs, it uses every card the user can see whose port is
     * not 0. Given IDs, invisible ones are removed from the caller's list in place, so that list
     * must be modifiable. The IDs are then sorted ascending.
     */
    public void processGetAssigned(HttpServletResponse response, String user, List<String> ids) {
        if(!canSeeAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        if(ids==null || ids.size()==0){
            List<AgentCard>cards = ServerEngine.getInstance().getAgentRepository().getAgentCards(user);
            ids = new ArrayList<>(cards.size());
            for (AgentCard agentCard : cards) {
                if(agentCard.getAgentPort()!=0){
                    ids.add(agentCard.getAgentID());
                }
            }
        }else{
            GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
            for(Iterator<String> it = ids.iterator();it.hasNext();){
                if(!UserManager.getInstance().isAgentVisible(user, it.next(), nodeGroups)){
                    it.remove();
                }
            }
        }
        Collections.sort(ids);
        JsonArray arrayAllAsns = new JsonArray();
        ConcurrentHashMapMap<String,Assignment> slaves = new ConcurrentHashMapMap<String,Assignment>();
        // Assignments gathered for the user are collected into slaves, keyed by agent ID. For an
        // ID present there, this map is used instead of the local repository lookup.
        ServerEngine.getInstance().getAssignmentRepository().getAllAssignments_AlsoSlaves(user,slaves);
        for(String id:ids){
            Map<Assignment,Object> map = null;
            if(slaves.containsKey(id)){
                map = slaves.getHashMap(id);
            }else{
                map = ServerEngine.getInstance().getAssignmentRepository().getAssignments(id);
            }
            ArrayList<Assignment> agentAssignments = new ArrayList<Assignment>(map.keySet());
            // Assignments are ordered by agent ID, then by name and type, both ignoring case.
            Collections.sort(agentAssignments,new Comparator<Assignment>() {
                int res = 0;
                @Override
                public int compare(Assignment o1, Assignment o2) {
                    if(o1==null||o2==null){
                        return res;
                    }
                    res = o1.getAgentID().compareTo(o2.getAgentID());
                    if(res==0){
                        res = o1.getName().compareToIgnoreCase(o2.getName());
                        if(res==0){
                            res = o1.getType().compareToIgnoreCase(o2.getType());
                        }
                    }
                    return res;
                }
            });
            JsonObject agent = new JsonObject();
            agent.addProperty("agentid", id);
            AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(id);
            // The label is added only when the agent card exists; an ID without a card still gets
            // its assignments listed.
            if(ac!=null){
                agent.addProperty("label", ac.getLabel());
            }
            JsonArray asns = new JsonArray();
            for (Iterator<Assignment> it1 = agentAssignments.iterator();it1.hasNext();) {
                Assignment a = it1.next();
                asns.add(new AssignmentJson().serialize(a, null, null));
            }
            agent.add("assigned", asns);
            arrayAllAsns.add(agent);
        }
        GsonBuilder gsonBuilder = getGsonBuilder();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(arrayAllAsns);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Returns the named policies, or all of them when no names are given, keeping only those the
     * user may READ. They are sorted by name ignoring case and serialized with separate adapters
     * for monitor and message policies and their conditions.
     */
    public void processGetPolicies(HttpServletResponse response, String user, List<String> policyNames) {
        if(!canSeePolicies(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        List<AbstractPolicy> policies = null;
        if(policyNames!=null && policyNames.size()>0){
            policies = new ArrayList<>(policyNames.size());
            for (String name:policyNames) {
                // A name is looked up as a monitor policy first and as a message policy only if
                // that fails. Names found in neither are dropped.
                AbstractPolicy ap = ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy(name);
                if(ap!=null){
                    policies.add(ap);
                    continue;
                }
                ap = ServerEngine.getInstance().getPolicyRepository().getMessagePolicy(name);
                if(ap!=null){
                    policies.add(ap);
                }
            }
        }else{
            policies = new ArrayList<>();
            policies.addAll(ServerEngine.getInstance().getPolicyRepository().getAllPolicyMap().values());
        }
        for (Iterator<AbstractPolicy> it = policies.iterator(); it.hasNext();) {
            AbstractPolicy ap = it.next();
            // The permission category is "mon" for Policy instances and "msg" for anything else,
            // which matches the two repositories searched above.
            if(!UserManager.getInstance().checkPolicy(user, PGEntityAction.READ, ap.getName(), ap instanceof Policy?"mon":"msg")){
                it.remove();
            }
        }
        Collections.sort(policies, new Comparator<AbstractPolicy>() {
            @Override
            public int compare(AbstractPolicy o1, AbstractPolicy o2) {
                if(o1==null||o2==null){
                    return 0;
                }
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        GsonBuilder gsonBuilder = getGsonBuilder();
        gsonBuilder.registerTypeHierarchyAdapter(Policy.class, new PolicyJson());
        gsonBuilder.registerTypeHierarchyAdapter(Condition.class, new ConditionJson());
        gsonBuilder.registerTypeHierarchyAdapter(MsgPolicy.class, new MsgPolicyJson());
        gsonBuilder.registerTypeHierarchyAdapter(MsgCondition.class, new MsgConditionJson());
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(policies);
        sendJSONResponse(response, jsonString);
    }


    /**
     * Combines the local deployment list with the lists of every online slave whose scenario value
     * is below 3. Each slave entry is kept only when its agent is visible to the user. The method
     * blocks until every slave request reports finished.
     */
    public void processGetRunningDeployments(HttpServletResponse response,String user) {
        JsonArray array = DeploymentManager.getInstance().getListJsonArray(user);
        List<ScGetJson> clients = new ArrayList<>(ServerEngine.getInstance().getSlaves().size());
        for (Iterator<SlaveServerCard> itss = ServerEngine.getInstance().getSlaves().iterator();itss.hasNext();) {
            SlaveServerCard ssc = itss.next();
            if(ssc!=null && ssc.getSlaveServerClient()!=null && ssc.getSlaveServerClient().isOnline() && ssc.getScenario()<3){
                clients.add(ssc.getRunningDeployments());
            }
        }
        // The loop ends only after each pending client has reported finished and been removed.
        // Finished clients are handled once, whether they succeeded or failed.
        while(clients.size()>0){
            for (Iterator<ScGetJson> it = clients.iterator();it.hasNext();) {
                ScGetJson sc = it.next();
                if(sc.isFinished()){
                    if(sc.isSuccess()){
                        try {
                            String jsonString = (String) sc.getResultObject();
                            JsonElement el = new JsonParser().parse(jsonString);
                            // A successful result is parsed as JSON. Anything other than an array
                            // is ignored, and each array element is decoded into a
                            // DeploymentStatus only to read its agent ID for the visibility check.
                            if(el instanceof JsonArray){
                                JsonArray jsonArr = (JsonArray)el;
                                for(int i=0;i<jsonArr.size();i++){
                                    DeploymentStatus ds = new DeploymentStatus();
                                    JsonObject asJsonObject = jsonArr.get(i).getAsJsonObject();
                                    ds.initFromJson(asJsonObject);
                                    if(UserManager.getInstance().isAgentVisible(user, ds.getAcid())){
                                        array.add(asJsonObject);
                                    }
                                }
                            }
                        }catch (Throwable e) {
                            RTLogger.print(4, "", e);
                        }
                    }else{
                        RTLogger.print(3, "SC:"+sc.getServerAuth().getHostName()+" - error getting deployment statuses: "+sc.getResultObject());
                    }
                    it.remove();
                }
                // The 250 ms sleep runs after every pending client inside one pass, so three
                // pending clients make each pass take at least 750 ms.
                try {
                    Thread.sleep(250);
                } catch (Throwable e) {}
            }
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableInnerClassSerialization();
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(array);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Cancels the given deployments on every online slave whose scenario value is below 3 and then
     * locally. It requires owning rights on both assignments and agents. Denial is written as the
     * body instead of being thrown, and success replies "OK" without waiting for the slaves.
     */
    public void processCancelRunningDeployments(HttpServletResponse response,String user,List<String>ids) {
        if(!canOwnAssignments(user) || !canOwnAgents(user)){
            sendJSONResponse(response, ACCESS_DENIED);
            return;
        }
        for (Iterator<SlaveServerCard> itss = ServerEngine.getInstance().getSlaves().iterator();itss.hasNext();) {
            // The parameter map is rebuilt for each slave. putV adds every ID under the same "id"
            // key, so all IDs travel in one request.
            ConcurrentHashMapMap<String, String> idsToSend = new ConcurrentHashMapMap<String, String>();
            for (String id:ids) {
                idsToSend.putV("id", id);
            }
            SlaveServerCard ssc = itss.next();
            if(ssc!=null && ssc.getSlaveServerClient()!=null && ssc.getSlaveServerClient().isOnline() && ssc.getScenario()<3){
                ScGetJson sc = new ScGetJson(ssc,"/json/canceldc",idsToSend);
                // start() is called without waiting for a result, so a slave-side failure does not
                // reach this response.
                sc.start();
            }
        }
        DeploymentManager.getInstance().cancelDeployClient(user,ids);
        sendJSONResponse(response, "OK");
    }

    /**
     * Cancels every running deployment on eligible slaves, then cancels the user's local ones,
     * with the same rights gate and "OK" reply.
     */
    public void processCancelAllRunningDeployments(HttpServletResponse response,String user) {
        if(!canOwnAssignments(user) || !canOwnAgents(user)){
            sendJSONResponse(response, ACCESS_DENIED);
            return;
        }
        for (Iterator<SlaveServerCard> itss = ServerEngine.getInstance().getSlaves().iterator();itss.hasNext();) {
            SlaveServerCard ssc = itss.next();
            if(ssc!=null && ssc.getSlaveServerClient()!=null && ssc.getSlaveServerClient().isOnline() && ssc.getScenario()<3){
                ScGetJson sc = new ScGetJson(ssc,"/json/canceldcall",null);
                sc.start();
            }
        }
        DeploymentManager.getInstance().cancelAll(user);
        sendJSONResponse(response, "OK");
    }
    /**
     * Tells eligible slaves to forget finished deployments, then clears them locally. The local
     * call takes no user.
     */
    public void processForgetFinishedDeployments(HttpServletResponse response,String user) {
        if(!canOwnAssignments(user) || !canOwnAgents(user)){
            sendJSONResponse(response, ACCESS_DENIED);
            return;
        }
        for (Iterator<SlaveServerCard> itss = ServerEngine.getInstance().getSlaves().iterator();itss.hasNext();) {
            SlaveServerCard ssc = itss.next();
            if(ssc!=null && ssc.getSlaveServerClient()!=null && ssc.getSlaveServerClient().isOnline() && ssc.getScenario()<3){
                ScGetJson sc = new ScGetJson(ssc,"/json/forgetfinisheddc",null);
                sc.start();
            }
        }
        DeploymentManager.getInstance().forgetFinished();
        sendJSONResponse(response, "OK");
    }

    /**
     * Reads one agent attribute, or all of them when name is null. Errors are reported in order of
     * precedence: missing ID, unknown agent, then an agent the user cannot see. An unsupported
     * name gives an "error" entry rather than an exception.
     */
    public void getAgentAttribute(HttpServletResponse response, String id, String name,
            String user) {
        if(!canSeeAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        Map<String, Object> value = new LinkedHashMap<>(1);
        if(id==null){
            value.put("error", "Missing required parameter: id");
        }else if(ServerEngine.getInstance().getAgentRepository().getAgentCardByID(id)==null){
            value.put("error", "Unknown agent id: "+id);
        }else if(UserManager.getInstance().isAgentVisible(user, id)){
            String attribute = name;
            if(attribute!=null){
                try {
                    // The labels map goes from attribute key to display label. A name equal to a
                    // label, ignoring case, is replaced by its key. The loop does not break, so if
                    // several labels match, the last one wins.
                    for (Map.Entry<String, String> en : ServerEngine.getInstance().getAgentRepository().getAgentCardCMLabels().entrySet()) {
                        if(name.equalsIgnoreCase(en.getValue())){
                            attribute = en.getKey();
                        }
                    }
                }catch (Throwable e) {}
                if(AgentCardCM.isKnownAttribute(attribute)){
                    AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(id);
                    if(acm!=null){
                        Object valueObj = acm.getValue(attribute);
                        // The result is keyed by the name the caller sent, not the resolved
                        // attribute key.
                        value.put(name, valueObj);
                    }else{
                        value.put(name, null);
                    }
                }else{
                    value.put("error", "Unsupported attribute name: "+attribute);
                }
            }else{
                // With no name, every stored attribute is returned, with keys translated to labels
                // where a label exists and left raw otherwise.
                AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(id);
                if(acm!=null){
                    for (Map.Entry<String, Object> en : acm.getAttributes().entrySet()) {
                        String resolvedAttrName = ServerEngine.getInstance().getAgentRepository().getAgentCardCMLabels().get(en.getKey());
                        if(resolvedAttrName==null){
                            resolvedAttrName = en.getKey();
                        }
                        value.put(resolvedAttrName, en.getValue());
                    }
                }
            }
        }else{
            value.put("error", "Agent is not visible");
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableInnerClassSerialization();
        gsonBuilder.setPrettyPrinting();
        // serializeNulls keeps entries whose value is null, so a known attribute with no value
        // still appears in the reply.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(value);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Sets or removes one agent attribute and replies with the stored value. It needs the owning
     * agents right, which is a value above 2. The same label-to-key resolution as
     * getAgentAttribute applies, and the reply is keyed by the requested name.
     */
    public void setAgentAttribute(HttpServletResponse response, String id, String name, String value,
            String user) {
        if(!canOwnAgents(user)){
            throw new RuntimeException(ACCESS_DENIED);
        }
        Map<String, Object> result = new LinkedHashMap<>(1);
        if(id==null || name==null){
            result.put("error", "Invalid parameters");
        }else if(ServerEngine.getInstance().getAgentRepository().getAgentCardByID(id)==null){
            result.put("error", "Unknown agent id: "+id);
        }else if(UserManager.getInstance().isAgentVisible(user, id)){
            String attribute = name;
            try {
                for (Map.Entry<String, String> en : ServerEngine.getInstance().getAgentRepository().getAgentCardCMLabels().entrySet()) {
                    if(name.equalsIgnoreCase(en.getValue())){
                        attribute = en.getKey();
                    }
                }
            }catch (Throwable e) {}
            if(AgentCardCM.isKnownAttribute(attribute)){
                AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(id);
                if(acm!=null){
                    try {
                        // A null value removes the attribute instead of storing null. The reply
                        // then shows whatever getValue returns for it afterwards.
                        if(value!=null){
                            acm.add(attribute, value);
                        }else{
                            acm.remove(attribute);
                        }
                        // The change is saved before the value is read back. Any exception from
                        // adding, removing or saving is reported as an "error" entry with its
                        // message.
                        ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(acm);
                        Object valueObj = acm.getValue(attribute);
                        result.put(name, valueObj);
                    }catch(Exception e){
                        result.put("error", e.getMessage());
                    }
                }else{
                    result.put("error", "Error setting attributes for agent id: "+id);
                }
            }else{
                result.put("error", "Unsupported attribute name: "+attribute);
            }
        }else{
            result.put("error", "Agent is not visible");
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableInnerClassSerialization();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        String jsonString = gson.toJson(result);
        sendJSONResponse(response, jsonString);
    }

    /**
     * Replies with an empty JSON object.
     */
    public void getOK(final HttpServletResponse response) {
        sendJSONResponse(response, "{}");
    }

    /**
     * The right checks compare the level returned by getRights. A "see" right needs a level above
     * 1 and an "own" right needs a level above 2, so a user at level 2 can list indications but
     * not close or archive them.
     */
    private boolean canSeeIndications(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_INDICATION, username);
    }
    private boolean canOwnIndications(String username) {
        return 2<UserManager.getInstance().getRights(UserRight.RIGHT_INDICATION, username);
    }
    private boolean canSeeAgents(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_NODES, username);
    }
    private boolean canOwnAgents(String username) {
        return 2<UserManager.getInstance().getRights(UserRight.RIGHT_NODES, username);
    }
    private boolean canSeePolicies(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_POLICIES, username);
    }
    private boolean canSeeAssignments(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS, username);
    }
    private boolean canSeePackages(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_BINARIES, username);
    }
    private boolean canSeeActions(String username) {
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_ACTIONS, username);
    }
    private boolean canSeePerf(String username){
        return 1<UserManager.getInstance().getRights(UserRight.RIGHT_PERFVIEW, username);
    }
    private boolean canOwnAssignments(String username) {
        return 2<UserManager.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS, username);
    }
}

package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.server.db.DeleteTask;
import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.jobs.UnsupportedTypeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Scheduled job that archives acknowledged indications repeating the newest one of the same
 * source. It keeps the newest few of each duplicate group and mirrors the archive to slave
 * servers.
 */
public class AutoArchiveDuplicatesJob extends ServerJob
{
    //
    // local variables
    //

    private static int   m_keepIndicationsCount = 2;

    // job config finals

    public static final String JOB_NAME                                   = "Auto Archive Duplicates";

    public static final String KEEPINDICATIONS_COUNT                      = "keepIndicationsCount"; // int number
    public static final String UNPARSABLE_KEEP_INDI_COUNT_ATTRIBUTE_MUST_BE_INTEGER = "Unparsable. Attribute Keep Indications count must be integer";
    public static final String KEEP_INDI_COUNT_VALUE_LESS_THAN_0_TASK_DEACTIVATED  = "\"Keep last Indications count\" value less than 0! Task deactivated";

    public static String FILTER_GROUP                     = "Filter";
    /**
     * One "PolicyName:CondID" per line. For BOOM_SERVER the second part is a node name. "*" stands
     * for all conditions or all nodes.
     */
    public static final String POLICY_CONDITION_LIST      = "policyConditionList"; // "PolicyName" + ":" + "CondID" separated by newline
    private SALogger           m_logger                   = new SALogger();
    
    protected String           m_lastResult               = "-";
    /**
     * Values are always null. Each inner map serves as a set of condition IDs or node names, and a
     * "*" key matches any.
     */
    private Map<String, Map<String, String>> m_policyCondition_map = new HashMap<String, Map<String, String>>();
    /**
     * Per source, events are keyed by STime, newest first. Two events of one source with the same
     * STime share a key, so only the last one put remains.
     */
    private Map<String, TreeMap<Long, SEvent>> m_eventsBySource = new HashMap<String, TreeMap<Long, SEvent>>();
    /**
     * Both lists are cleared at the start of every run and handed out live by the getters.
     */
    private List<String> m_eventIDsToKeep = new LinkedList<String>();
    private List<String> m_eventIDsToArchive = new LinkedList<String>();

    public AutoArchiveDuplicatesJob(JobConfig config) throws Exception
    {
        super(config);
    }

    @Override
    public boolean onInit() throws Exception
    {
        m_lastResult = "-";
        return true;
    }

    @Override
    public String getLastRunResult()
    {
        return m_lastResult;
    }

    @Override
    public JobConfig getJobConfig()
    {
        return super.getJobConfig();
    }

    @Override
    public boolean onGetData()
    {
        // A negative count rejects the run, but the DeleteTask below is still started.
        if (m_keepIndicationsCount >= 0)
        {
            RTLogger.print(2,"Auto Archive all Closed Duplicates");
            try
            {
            	// reset the results of a previous run
            	m_eventIDsToKeep.clear();
            	m_eventIDsToArchive.clear();
            	// Config is re-read on every run. If it throws, nothing is filtered or archived
            	// and the result reports 0.
            	initJobConfig();
            	// reduce the list of events to be processed
            	filterEventsBySource();            
            	// cycle through our events splitted by indication Source
            	findDuplicates();        
            	// archive the acknowledged duplicates
            	archiveDuplicates();
            	RTLogger.print(2,"Archived " + m_eventIDsToArchive.size() + " duplicate indications");
            }
            catch (Throwable e)
            {
                RTLogger.print(2,"Error running AutoArchiveDuplicatesJob", e);
            }
            // After a failure the count holds whatever was collected before it, even if archiving
            // did not take place.
            m_lastResult =  "Archived " + m_eventIDsToArchive.size() + " duplicate indications";
        }
        else
        {
            m_lastResult = "Run rejected, \"Keep last Indications count\" is less than 0!";
            RTLogger.print(2,"AutoArchiveDuplicatesJob: " + "Run rejected, \"Keep last Indications count\" is less than 0!");
        }
        // Started on every call, in its own thread, whether the run was rejected, failed or
        // succeeded. This method does not wait for it.
        try
        {
            DeleteTask dt = new DeleteTask(ServerEngine.getInstance().getDB());
            Thread tr = new Thread(dt, "ArchiveTask");
            tr.start();

        }
        catch (Throwable e)
        {
            RTLogger.print(2,"Error running AutoArchiveDuplicatesJob - error in DeleteTask()" , e);
        }
        return true;
    }

    @Override
    public void setJobConfig(JobConfig jc) throws InvalidConfig {
    	// The new config is stored before it is validated, and a failure below does not undo that.
    	super.setJobConfig(jc);
   		try
    	{
   			List<String> messages = initJobConfig(); 
   			if (messages == null || messages.size() == 0) return;
   			
	        for (String str : messages) m_logger.print(1, str);	        	
    	}
        catch (Throwable e) // if logger or initJobConfig() fails
        { 
            RTLogger.print(2, AutoArchiveDuplicatesJob.class.getSimpleName() + " initialization failed", e);
            // Any failure, including a malformed filter line, reaches the caller as InvalidConfig.
            throw new InvalidConfig(e.getMessage());
        }    	
    }
    
    /* Filter condition Map generated from jobConfig
     * Structure of this Map - <policyName, <conditionID, null>>
     * 
     * runs through all indications and keeps those who match the given criteria (policyname and conditionID)
     * The filtered list of indications is stored in m_eventsBySource
     * ie. <"Message_Name", <1, event1, 2, event2, 3, event3>>
     */
    private void filterEventsBySource()
    {
    	// reset the list in case of a recurring run
    	m_eventsBySource.clear();
    	
		EventOperations EO = ServerEngine.getInstance().getEventsRouter().getEventOperations();
        // Only acknowledged indications are considered.
        Iterator<SEventFwd> it = EO.getAcknowledgedIndications(false).iterator();

        while (it.hasNext())
        {
            SEventFwd se = it.next();
            String source = se.getSource();
            // Sources other than BOOM_SERVER, or names starting with Message or Monitor, stay
            // unmatched.
            boolean matched = false;

            // For BOOM_SERVER the filter keys are matched against the event node rather than a
            // condition ID.
            if(source.equals("BOOM_SERVER"))
            { // not a policyName - lookup for node
	        	String node = se.getNode();
            	
	        	if(m_policyCondition_map.containsKey(source)) {
	        		Map<String, String> nodes = m_policyCondition_map.get(source);        		
	        		if(nodes.containsKey("*") || nodes.containsKey(node)) {        		
			        	matched = true;
			        }
	        	}	        	
	        }
	        else if(source.startsWith("Message") || source.startsWith("Monitor"))
	        {
		        // Expects "prefix:policy:condition", e.g. "Message:Disk:3" gives policy "Disk" and
		        // condition "3". A source with fewer than two colons throws here and ends the
		        // whole run.
		        String[] arr = source.split("\\Q" + ":" + "\\E"); 

		        String polName = arr[1];
	        	String condID = arr[2];
	        	       	
	        	if(m_policyCondition_map.containsKey(polName)) {
	        		Map<String, String> conditionIDs = m_policyCondition_map.get(polName);        		
	        		if(conditionIDs.containsKey("*") || conditionIDs.containsKey(condID)) {        		
			        	matched = true;
			        }
	        	}
	        }
	        
	        // found a match?
	        if(matched) {        	
	        	if(m_eventsBySource.containsKey(source)) { 
		        	// add the event to the existing list of this source
		        	TreeMap<Long, SEvent> eventList = m_eventsBySource.get(source);
		        	eventList.put(se.getSTime(), se);
		        	m_eventsBySource.put(source, eventList);
		        }
		        else
		        {		        	
		        	// Reverse order puts the newest STime first, which findDuplicates relies on
		        	// through firstKey.
		        	TreeMap<Long, SEvent> eventList = new TreeMap<Long, SEvent>(java.util.Collections.reverseOrder());
		        	eventList.put(se.getSTime(), se);
		        	m_eventsBySource.put(source, eventList);
		        }
	        }
        }
    }
    
    /**
     * Groups each source's events around its newest one. The newest is kept, its first keepCount-1
     * duplicates (newest first) are kept too, and the rest are archived. Events that don't match
     * go to the next pass with their own newest. Example with count 2 and duplicates A, B, C, D
     * newest first: A and B are kept, C and D archived. Can also run on a map given by setEvents.
     */
    public void findDuplicates() {

    	Iterator<String> it = m_eventsBySource.keySet().iterator();

    	while (it.hasNext()) { // all events should be decorated with the same source, the Message Policy Name
            String source = it.next();
            // now we have all qualifying events for a specific policy in the eventsBySource map:
        	TreeMap<Long, SEvent> eventsBySource = new TreeMap<Long, SEvent>(java.util.Collections.reverseOrder());
        	// Works on a copy, so removing processed keys leaves m_eventsBySource intact.
        	eventsBySource.putAll(m_eventsBySource.get(source));
 
        	// do this as long as we have events in the TreeMap
        	while (eventsBySource.size() > 0) {
            	Set<Long> processedEvents = new HashSet<Long>();
        		int dupCounter = 0;
   
        		// grab the newest event from the list - as the TreeMap is sorted we may acquire it with a quick travel call
            	Long firstEventServerTime = eventsBySource.firstKey();
            	SEvent newestEvent = eventsBySource.get(firstEventServerTime);
 
            	Iterator<Map.Entry<Long, SEvent>> it2 = eventsBySource.entrySet().iterator();

                while(it2.hasNext())
                {
                	SEvent event = null;

                	try {
	                    Map.Entry<Long, SEvent> me = it2.next();
	                    Long sTime = me.getKey();
	                    
	                    event = me.getValue();
	                    	                    
	            		// we gonna compare the newestEvent with the current event - regardless of anything
	            		// this makes sure,we have one indication in the keep list and do not delete the newest entry when the oldest in treemap is archived!
	                    if(newestEvent.getID().equals(event.getID())) {
	                    	// Recording the newest key means each pass removes at least one entry,
	                    	// which is what ends the outer loop.
	                    	processedEvents.add(sTime);
	                    	
	                    	m_eventIDsToKeep.add(event.getID());
	                    	
	                    	continue;                    	
	                    }	                                       	
	                		                    
	                    // Each event is compared with this pass's newest only, not with the other
	                    // duplicates.
	                    if(isDuplicateEvent(newestEvent, event, source))
	                    {
	                    	processedEvents.add(sTime);
	                    	
	                    	dupCounter++;
	                    	// dupCounter counts duplicates only, not the newest, so with a count
	                    	// of 1 or more up to keepCount events per group remain.
	                    	if(dupCounter >= m_keepIndicationsCount) {
		                    	// stored the event for archiving
		                    	m_eventIDsToArchive.add(event.getID());                          
	                    	} else {
	                    		m_eventIDsToKeep.add(event.getID());	                    		
	                    	}
	                    }
                	} catch (Exception e) {
                		// A failing entry is not marked processed, so it stays for a later pass
                		// and may become that pass's newest.
                		e.printStackTrace();
                	}
                 }
                 
                 /* cleanup 
                  *  - the newest event and its duplicates are removed from eventsBySource
                  *  - the remaining events are compared in the next pass
                  */   
                 eventsBySource.keySet().removeAll(processedEvents);
            }
        }    		
    }
    
    private void archiveDuplicates() {
        if ( m_eventIDsToArchive.size() > 0)
        {
            // The local archive happens before slaves are told.
            ServerEngine.getInstance().getEventsRouter().archive2(m_eventIDsToArchive, false);
            RTLogger.print(4,"Auto Archived " + m_eventIDsToArchive.size());            
            List<SlaveServerCard> slaves = ServerEngine.getInstance().getSlaves();
            for (SlaveServerCard ssc : slaves)
            {
                // Scenario 0 slaves delete the IDs, any other scenario up to 2 archives them, and
                // higher scenarios are sent nothing.
                if (ssc.getScenario() == 0)
                {
                    ssc.getServerClient().start("DELETE_MSG", null, m_eventIDsToArchive.toArray(new String[0]));
                }
                else
                if (ssc.getScenario() <= 2)
                {
                    ssc.getServerClient().start("ARCH_MSG", null, m_eventIDsToArchive.toArray(new String[0]));
                }
            }
        }        
    }
    
    /**
     * Loads the initial task configuration.
     * 
     * @return a list with error messages or an empty list in case of no errors
     * @throws Exception
     */
    private List<String> initJobConfig() throws Exception
    {
    	List<String> messages = new LinkedList<String>();
    	// The class name is always the first entry, so setJobConfig logs it ahead of any error
    	// lines.
    	messages.add("" + this.getClass());
    	
    	JobConfig jc = getJobConfig();      
        // A missing attribute ends in InvalidConfig below and a non-integer throws here. Negative
        // values are accepted here and handled by onGetData and setActive.
        TextAttribute textAttribute = (TextAttribute) jc.getJobGroup().getAttribute(KEEPINDICATIONS_COUNT); 
        
        if(textAttribute != null) {
           try {
    	       // Stored in the static field before the filter is parsed, so it stays even if the
    	       // filter lines fail.
    	       m_keepIndicationsCount = Integer.parseInt(textAttribute.getValue());
           } catch(Throwable e) {
               messages.add(ERROR + "invalid value for attribute: " + KEEPINDICATIONS_COUNT);
               throw new InvalidConfig(UNPARSABLE_KEEP_INDI_COUNT_ATTRIBUTE_MUST_BE_INTEGER);
           } 
           
           // The filter map is rebuilt from scratch on every call.
           m_policyCondition_map.clear();     
            
           Group archiveGroup = jc.getConfig().getGroup(FILTER_GROUP);
           // Creates the Filter group in the live config when it is absent.
           if(archiveGroup == null) {
        	   archiveGroup = new Group(FILTER_GROUP);
               jc.getConfig().addGroup(archiveGroup);
           }

           textAttribute = (TextAttribute) archiveGroup.getAttribute("description");
           if (textAttribute == null)
           {
               textAttribute = new TextAttribute("description", "", "Description");
               textAttribute.setEditable(false);
               textAttribute.setEnabled(true);
               try
               {
                   textAttribute.setValue("One PolicyName:ConditionID pair per line!");
               }
               catch (UnsupportedTypeException e)
               {
              	 // attribute value is valid
               }
            	
               archiveGroup.addAttribute(textAttribute);
           }
      
           textAttribute = (TextAttribute) archiveGroup.getAttribute(POLICY_CONDITION_LIST); 
           if(textAttribute != null) {
        	   String text = textAttribute.getValue();
        	   if(text != null && text.trim().length() > 0) {
            	   // build a list of policyName + ':' + conditionID
            	   String[] filterList = text.split("[\r\n]+");
            	   if(filterList != null && filterList.length > 0) {
            		   for (String filter : filterList)
                       {
                           try
                           {
                        	   String[] arr = filter.split("\\Q" + ":" + "\\E"); 
            				   // Exactly one colon is required. "Pol:1:2" and "Pol:" are both
            				   // rejected, the latter because split drops trailing empty strings.
            				   // Any such line makes the whole load fail.
            				   if(arr == null || arr.length != 2) {
            					   throw new Exception("Invalid Policy:Condition Filter: " + arr);
            				   } else {
                               String polName = arr[0].trim();
            				   String condID = arr[1].trim();
            				   
            				   // BOOM_SERVER lines skip the existence check, since their second
            				   // part is a node name.
            				   if(!polName.equals("BOOM_SERVER")) {
            				   		List<String> errorMsg = doesPolicyAndConditionExist(polName, condID);
            				   		// Unknown policies or conditions are only reported and the
            				   		// line skipped, unlike malformed lines.
            				   		if(!errorMsg.isEmpty()) {
            				   			messages.addAll(errorMsg);
            				   			continue;
            				   		}
            				   }
                           		
                        	   if(m_policyCondition_map.containsKey(polName)) {
                            	   Map<String, String> conditionList = m_policyCondition_map.get(polName);
       
                            	   // A later "*" replaces the list with every condition ID of the
                            	   // policy (BOOM_SERVER: adds the "*" key to the list instead).
                            	   // A "*" given first is stored as the "*" key itself.
                            	   if(condID.equals("*")) {	// wildcard, add all conditions of the specified Mon-/MsgPolicy                          		   
                            		   if(polName.equals("BOOM_SERVER")) {
                            			   conditionList.put("*", null);
                            		   } else {
                            			   addAllConditionIDs(polName, conditionList);
                            		   }
                                   } else if(!conditionList.containsKey("*")) {
                                	   // Specific IDs are not added once the "*" key is present,
                                	   // as it already matches everything.
                                	   conditionList.put(condID, null);
                                	   m_policyCondition_map.put(polName, conditionList);
                                   }
                               } else {
                            	   Map<String, String> conditionList = new HashMap<String, String>();
                        		   conditionList.put(condID, null);
                        		   m_policyCondition_map.put(polName, conditionList);
                               }
            				   }
            				 
			                                                        
                           }
                           catch (Throwable e)
                           {
        					   throw new Exception("Invalid Policy:Condition Filter: " + filter);
                           }
                       }
            	   }            	   
        	   }            
           } else {
        	   textAttribute = new TextAttribute(POLICY_CONDITION_LIST, "", "Policy:Condition Filter");
               textAttribute.setEditable(true);
               textAttribute.setEnabled(true);
               textAttribute.setHeight(200);
               archiveGroup.addAttribute(textAttribute);
           }
        } else {
        	throw new InvalidConfig(UNPARSABLE_KEEP_INDI_COUNT_ATTRIBUTE_MUST_BE_INTEGER);
        }
   		return messages;
    }
    
    /**
     * Validates whether the Policy:Condition pair are found as Message Policy/Condition or Monitor Policy/Condition.
     * In case there is no match a message needs so be added to the messages list.
     * 
     * @param polName Policy name
     * @param condID Condition ID
     * 
     * @return a list of messages in case of errors or an empty list if the pair is valid and no errors occurred
     */
    private List<String> doesPolicyAndConditionExist(String polName, String condID) {
    	List<String> messages = new LinkedList<String>();
    	
    	MsgPolicy msgPolicy = null;
    	Policy policy = ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy(polName);
        // Monitor policies are looked up first. A message policy of the same name is only checked
        // when no monitor policy exists.
        if(policy == null) {
           msgPolicy = ServerEngine.getInstance().getPolicyRepository().getMessagePolicy(polName);
           if(msgPolicy == null) {
               messages.add(ERROR + "Policy not found. Ignored name: " + polName);
           } else {
              // "*" is accepted for any existing policy without a condition lookup.
              if(!condID.equals("*")) {
		          MsgCondition condition = msgPolicy.getConditions().getCondition(condID);
		          if(condition == null) {
		        	  messages.add(ERROR + "Condition for Indication Policy " + polName + " not found. Ignored conditionID: " + condID);
		          }
              }  
           }              
         } else {
	          if(!condID.equals("*")) {
		          Condition condition = policy.getConditions().getCondition(condID);
		          if(condition == null) {
		        	  messages.add(ERROR + "Condition for Monitor Policy " + polName + " not found. Ignored conditionID: " + condID);
		          }		          	          
	          }	           
         }
    	
    	return messages;
    }
    
    /**
     *  Adds all condition IDs found in the list of Message-/Monitor Conditions for the specified policy name.
     * @param polName Policy name
     * @param conditionList List of conditions
     * @return List of added conditions including the new ones.
     */
    private Map<String, String> addAllConditionIDs(String polName, Map<String, String> conditionList) {
    	// Fills the given map in place, dropping its earlier entries; monitor policies take
    	// precedence. The map stays empty when no policy of that name exists.
    	conditionList.clear();
		Policy policy = ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy(polName);
		if(policy != null) {
            List<Condition> condList = policy.getConditions().getConditionList();
            for (int i = 0; i < condList.size(); i++)
            {
               String condID = condList.get(i).getConditionId();
               conditionList.put(condID, null);
            }		              		                           
        } else{
       	   MsgPolicy msgPolicy = ServerEngine.getInstance().getPolicyRepository().getMessagePolicy(polName);
           if(msgPolicy != null) {
               List<MsgCondition> condList = msgPolicy.getConditions().getConditionList();
               for (int i = 0; i < condList.size(); i++)
               {
                 String condID = condList.get(i).getConditionId();
                 conditionList.put(condID, null);
               }	
             }    
          
        }
		
		return conditionList;
    }
    
    private boolean isDuplicateEvent(SEvent se1, SEvent se2, String source) {    	
    	boolean isEqual = false;
    	
    	// BOOM_SERVER events are duplicates when their group matches, and other fields are
    	// ignored.
    	if(source.equals("BOOM_SERVER")) {
    		if(se1.getGroup().equals(se2.getGroup()))
    			isEqual = true;	    		
    	}
    	else {
	    	
	    	// compare application, group, object, node, agent node and severity of both events
	    	StringBuilder sb1 = getStringBuilder(se1);
	    	
	    	StringBuilder sb2 = getStringBuilder(se2);
	    	
	    	// Other events must agree on application, group, object, node, agent node and
	    	// severity, compared as one concatenated string.
	    	if(sb1.toString().equals(sb2.toString()))
	    		isEqual = true;	    		
   		}
    		
        return isEqual;
    }
        
    private StringBuilder getStringBuilder(SEvent se) {
    	StringBuilder sb = new StringBuilder();
		appendField(sb, se.getApplication());
		appendField(sb, se.getGroup());
		appendField(sb, se.getObject());
		appendField(sb, se.getNode());
		appendField(sb, se.getAgentNode());
		appendField(sb, se.getSeverity());
		
		return sb;
    }

    private static void appendField(StringBuilder sb, Object value) {
    	String s = String.valueOf(value);
    	sb.append(s.length()).append(':').append(s);
    }

	@Override
	public boolean setActive(boolean isActive)
	{
		 // A negative keep count forces the job inactive whatever is requested. The returned value
		 // is the state actually set.
		 if (m_keepIndicationsCount < 0)
	        {
	            m_lastResult = KEEP_INDI_COUNT_VALUE_LESS_THAN_0_TASK_DEACTIVATED;
	            getJobConfig().setActive(false);
	        }
	        else
	        {
	            getJobConfig().setActive(isActive);
	        }
	        return getJobConfig().getActive();
	}
	
	// Setter for the list of indications
	public void setEvents(Map<String, TreeMap<Long, SEvent>> events) {
		// The map is held, not copied, so the next run's filterEventsBySource clears and refills
		// this same object.
		m_eventsBySource = events;
	}
	
	public List<String> getDuplicateEvents() {
		return m_eventIDsToArchive;
	}
	
	public List<String> getEventsToKeep() {
		return m_eventIDsToKeep;
	}	
}

/*
 * Synchronizes local agents in two parallel passes over a thread pool. onGetData picks local
 * agents with a non-zero port whose label matches a configured filter, or all of them when no
 * filter is set. It submits each one through processAgent, then polls a shared finished counter
 * once per second until every submitted agent has counted itself or a stop is requested.
 * _processAgent compares each agent with its expected state and deploys the differences; agents
 * whose processing threw are queued in m_toRepeat and run once more, and those failing again are
 * listed in the result. initVariables fills the flags and lists the workers read, so it must run
 * before a run starts.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.server.AgentCard;
import com.britevio.server.AgentSyncStatus;
import com.britevio.server.DeployClient;
import com.britevio.server.DeploymentManager;
import com.britevio.server.ServerEngine;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.SelectAttribute;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.GroupTreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Job that synchronizes the local agents.
 * 
 */
public class SyncAgentsJob extends ServerJob
{
    /**
     * Relative directory handed to the logger in initLogfile, which writes the SyncAgents log
     * files there; printValues also logs it.
     */
    private String m_workingdir = "srv/jobs/syncagents";    
    private File m_dir;
    
    /**
     * Read by getLastRunResult; onGetData replaces it with "Try #n. Completed: x of y" progress
     * while waiting, and with the final summary, including failed agents, at the end.
     */
    String m_currentStatus = "-"; //shown in UI
    
    private SALogger m_logger = new SALogger();
    
    /**
     * Set by stopTask and reset by onStartRun; the submit retry in processAgent and both wait
     * loops in onGetData end early once it is true.
     */
    AtomicBoolean m_hasToStop = new AtomicBoolean(false);
    /**
     * Incremented once per worker in the finally block of _processAgent, whether the agent
     * succeeded or failed; onGetData resets it before each pass and waits until it reaches the
     * number of agents submitted in that pass.
     */
    AtomicInteger m_finishedThreads = new AtomicInteger(0);
    /**
     * Agents whose processing threw during the current pass; after pass 1 they are run again,
     * after pass 2 they are listed as failed. Workers add to it concurrently, hence the concurrent
     * queue.
     */
    ConcurrentLinkedQueue<AgentCard> m_toRepeat = new ConcurrentLinkedQueue<AgentCard>();
    
    /**
     * Core 2, max 10, and a SynchronousQueue that holds no tasks, so execute() throws
     * RejectedExecutionException once 10 workers are busy. processAgent relies on this to
     * throttle. Idle threads, core ones included, end after 5 s idle.
     */
    private ThreadPoolExecutor m_threadPool = new ThreadPoolExecutor(2, 10, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    
    //configurables
    private boolean m_ignoreDeploymentQueue = false;
    /**
     * Passed to AgentSyncStatus for each agent; set from the "undeploySingle" attribute.
     */
    private boolean m_undeploySingle = false;
    /**
     * When true, _processAgent hands m_autoDeployASNs to AgentSyncStatus; when false it passes
     * null instead.
     */
    private boolean m_autoDeployASN = false;
    
    /**
     * Compiled label filters from "agentLabelFilter"; when empty, every local agent is processed.
     */
    private List<Pattern> m_patterns = new ArrayList<Pattern>();
    /**
     * Assignment group names from "autoDeployASN" that were found in the assignment tree; unknown
     * names are dropped.
     */
    private List<String> m_autoDeployASNs = new ArrayList<String>();
    
    //state S1: skipDeployment
    private boolean m_skipDeployment = false;

    public SyncAgentsJob(JobConfig config) throws Exception
    {
        super(config);
        m_threadPool.allowCoreThreadTimeOut(true);
    }

    @Override
    public boolean onInit() throws Exception
    {
        
        // initVariables runs before initLogfile, so its warnings are kept in a list and printed
        // only once the logger has its directory and level. An invalid label pattern makes
        // initVariables throw, and onInit then ends with that exception.
        List<String> messages = initVariables();      
        initLogfile();
        
        m_logger.print(2, ""+getClass());
        
        m_logger.print(1, "init done");
        
        //write messages
        if(messages!=null && messages.size()>0){
            for(String str:messages){
                m_logger.print(1, str);
            }
        }
                
        printValues();      
        
        return true;
    }

    @Override
    public String getLastRunResult()
    {
        return m_currentStatus;
    }

    @Override
    public boolean onStartRun()
    {
        m_logger.print(1, "\n\njob started: SyncAgentJob");
        
        // Resetting the flag here keeps a stop from the previous run from cutting the new run
        // short.
        m_finishedThreads.set(0);
        m_hasToStop.set(false);
        return true;
    }
    
    @Override
    public boolean onGetData()
    {
        // clear repeats
        m_toRepeat.clear();
        
        m_currentStatus = "Starting";        
        
        //list of local agents to sync
        ArrayList<AgentCard> list = new ArrayList<AgentCard>(ServerEngine.getInstance().getAgentRepository().getAgentCards().values());
                 
        //retain the agents that must be checked       
        Iterator<AgentCard> it = list.iterator();
        while(it.hasNext()){
            AgentCard agentCard = it.next();
            // Only local agents with a non-zero agent port are synced; the others are removed from
            // this copied list, not from the repository.
            if(!agentCard.isLocalAgent() || agentCard.getAgentPort()==0){
                it.remove();
            }          
            //apply label filters
            else{
                // Starts true so that with no patterns every agent passes. With patterns,
                // Matcher.matches() needs the whole label to match: "web.*" keeps the label
                // "web01" but drops "prodweb01".
                boolean isMatchedAtLeastOne = true;
                if(m_patterns!=null && m_patterns.size()>0){
                    isMatchedAtLeastOne = false;
                    matchLoop:
                    for(Pattern p:m_patterns){
                        Matcher m = p.matcher(agentCard.getLabel());
                        if(m.matches()){
                            isMatchedAtLeastOne = true;
                            break matchLoop;
                        }
                    }
                }
                //if is not matching at least one, remove
                if(!isMatchedAtLeastOne){
                    it.remove();
                }
            }
        }
        
        //clear and make ready for the counting
        m_finishedThreads.set(0);
                
        // list.size() is the number of finishes the first wait loop expects.
        m_logger.print(1, "Local Agents to process: "+list.size());
        
        //parallel processing of all agents
        it = list.iterator();
        while(it.hasNext()){
            m_currentStatus = "Try #1. Completed: "+m_finishedThreads.get()+" of "+list.size();;
            // processAgent can block here while 10 workers are busy, so submitting and processing
            // overlap.
            AgentCard agentCard = it.next();
            
            //start the processing
            processAgent(agentCard, 1);
        }
        
        //wait, or if stopping
        while(m_finishedThreads.get()<list.size() && m_hasToStop.get()==false){
            // The loop ends when every pass-1 worker has counted itself, or on stop; onGetData
            // then returns at once while running workers carry on in the pool.
            // InterruptedException is swallowed, so an interrupt does not end the wait.
            try
            {
                m_currentStatus = "Try #1. Completed: "+m_finishedThreads.get()+" of "+list.size();
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                // can ignore
            }
        }    
        
        // did we stop?
        if(m_hasToStop.get()==true) return true;
        
        //if some failed, try one more time
        m_finishedThreads.set(0);
        // The snapshot fixes how many finishes the second wait expects. m_toRepeat is cleared
        // before try #2, so only agents failing again are listed.
        AgentCard[] secondTry = m_toRepeat.toArray(new AgentCard[0]);
        m_toRepeat.clear();
        
        // Each pass-1 failure is sent once more with tryNumber 2, which only shows in its log
        // line.
        for (AgentCard ac : secondTry)
        {
            processAgent(ac, 2);
            
        }
        // Same wait as in pass 1, against the snapshot length; with no failures secondTry is empty
        // and the loop is skipped.
        while(m_finishedThreads.get()<secondTry.length && m_hasToStop.get()==false){
            try
            {
                m_currentStatus = "Try #2. Completed: "+m_finishedThreads.get()+" of "+secondTry.length;
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                // can ignore
            }
            
        }
                
        //write stats
        StringBuffer result = new StringBuffer("Finish sync of ");
        // The count covers all selected agents, including those that failed.
        result.append(list.size()).append(" agents.");
        //skip deployment ?
        if(m_skipDeployment) result.append(" Simulated. (Deployments skipped)");
        result.append("\nPlease see logfile for further details: ").append(m_logger.getCurrentFileName());
        
        // Here m_toRepeat holds only agents that failed in pass 2. Example: 5 agents, 2 fail in
        // pass 1 and one of them fails again, so the summary reads "Finish sync of 5 agents." and
        // lists that one agent.
        if(m_toRepeat.size()>0){
            result.append("\nFailed Agents:\n");
            Iterator<AgentCard> itt = m_toRepeat.iterator();
            while(itt.hasNext()){
                AgentCard ac = itt.next();
                result.append(" (").append(ac.getAgentID()).append(") ").append(ac.getAgentHost());
                if(itt.hasNext())result.append('\n');
            }
            //clear the ones to repeat
            m_toRepeat.clear();
        }
                
        m_currentStatus = result.toString();
        m_logger.print(1, result);
        
        return true;
    }
    
    /**
     * Submission is retried every 100 ms until a worker takes the task. If a stop was requested it
     * gives up, so that agent is neither processed nor counted; this is harmless because the wait
     * loops also end on stop.
     */
    private void processAgent(AgentCard agentCard, int tryNumber){
        while(true){
            try{
                m_threadPool.execute(new Runnable() {
                        @Override
                        public void run()
                        {
                            _processAgent(agentCard, tryNumber);
                        }
                    });
                    return;
            }
            catch(RejectedExecutionException ex){
                // is stopping the process
                if(m_hasToStop.get()==true) return;
                
                //wait a while to allow processing threads to finish
                try {Thread.sleep(100);}catch(Throwable th){}
            }
        }
    }
    
    
    /**
     * Builds one log line per agent. It asks AgentSyncStatus for unassigned groups, policy
     * differences and binary package differences, appends each non-empty difference and, unless
     * deployments are skipped, issues the undeploy and deploy commands and waits for them. Any
     * Throwable, including deployment failures raised by waitDeployClients, is logged and queues
     * the agent for a retry.
     */
    private void _processAgent(AgentCard agentCard, int tryNumber)
    {
        StringBuffer sb = new StringBuffer();
        try
        {                        
            sb.append("try#").append(tryNumber);            
            sb.append(" (").append(agentCard.getAgentID()).append(") ").append(agentCard.getAgentHost());
           
            // The auto-deploy group list is handed over only when auto deploy is on.
            AgentSyncStatus async = new AgentSyncStatus(agentCard, m_ignoreDeploymentQueue, m_undeploySingle, m_autoDeployASN?m_autoDeployASNs:null);
            
            // Receives the skip flag, so it alone decides how groups are handled in simulation
            // mode; here its result is only logged.
            List<String> asnToDeploy = async.checkUnassignedGroups(m_skipDeployment);
            
            if(asnToDeploy!=null && asnToDeploy.size()>0){
                sb.append(" +AsnGrp: ").append(asnToDeploy);
            }            
           
            // STATE: policies
            boolean needToSyncPolicies = async.checkAssignedPolicies();
            if(needToSyncPolicies){
                if(async.getMonToUndeploy().size()>0) sb.append(" -Mon: ").append(async.getMonToUndeploy());
                if(async.getMsgToUndeploy().size()>0) sb.append(" -Msg: ").append(async.getMsgToUndeploy());

                if(async.getMonToDeploy().size()>0) sb.append(" +Mon: ").append(async.getMonToDeploy());
                if(async.getMsgToDeploy().size()>0) sb.append(" +Msg: ").append(async.getMsgToDeploy());
            }
            
            //STATE: now the binary packages            
            boolean needToSyncBinaries = async.checkBinaryPackages();            
            if(needToSyncBinaries){
                if(async.getBinpackagesToUnDeploy().size()>0) sb.append(" -Bin: ").append(async.getBinpackagesToUnDeploy());
                if(async.getBinpackagesUnsync().size()>0) sb.append(" +Bin: ").append(async.getBinpackagesUnsync());
            }

            // With nothing to change the agent is logged as OK; with differences but
            // m_skipDeployment set, only the planned changes are logged.
            if(!needToSyncPolicies && !needToSyncBinaries)
            {
                sb.append(" ---Checked, OK---");
            }else if(!m_skipDeployment)
            {
                //STATE: deployment. Individual deployments for every agent must be done.
               List<DeployClient> started  = new LinkedList<DeployClient>();           
               
               // The order is binary undeploy, binary deploy, then policy undeploy and deploy;
               // waitDeploymentsStarted blocks until the binary deploys have started, before any
               // policy command is issued.
               if(async.getBinpackagesToUnDeploy().size()>0){
                   List<DeployClient> bu = ServerEngine.getInstance().getBinariesRepository().undeploy(agentCard, async.getBinpackagesToUnDeploy());
                   started.addAll(bu);                   
               }
               if(async.getBinpackagesUnsync().size()>0){
                   List<DeployClient> bd = ServerEngine.getInstance().getBinariesRepository().deploy(agentCard, async.getBinpackagesUnsync());
                   started.addAll(bd);
                   DeploymentManager.waitDeploymentsStarted(bd);
               }

               if(async.getMonToUndeploy().size()>0 || async.getMsgToUndeploy().size()>0){
                  DeployClient pu = ServerEngine.getInstance().getPolicyRepository().undeploy(agentCard, async.getMonToUndeploy(), async.getMsgToUndeploy());
                  // A null client from the policy repository is not added to the wait list.
                  if(pu!=null) started.add(pu);
               }
               if(async.getMonToDeploy().size()>0 || async.getMsgToDeploy().size()>0){
                  DeployClient pd = ServerEngine.getInstance().getPolicyRepository().deploy(agentCard, async.getMonToDeploy(), async.getMsgToDeploy());
                  if(pd!=null) started.add(pd);
               }

               // now wait for all started commands
               waitDeployClients(started);
               sb.append(" ---Synchronized, OK---");
            }else sb.append(" ---Deployment Skipped---");
            
            m_logger.print(1, sb.toString());
        }
        catch (Throwable e)
        {            
            // getMessage() may be null, which appends "null".
            sb.append(" ---Error: ").append(e.getMessage()).append("---");
            m_logger.print(1, sb.toString());
            
            //check if already existed - due to parallel processing
            if(!m_toRepeat.contains(agentCard)){
                //eventually remake
                m_toRepeat.offer(agentCard);
                // The finally block still counts the agent as finished after this return.
                return;
            }
        }finally{
            // count the agent as finished in every case
            m_finishedThreads.incrementAndGet();
        }
    }
    
    /**
     * Polls every 10 ms, dropping clients as they report ready and appending each one's text to
     * the returned string. The first ready client with a non-zero resultCode makes it throw at
     * once with the text collected so far; the remaining clients are then no longer watched.
     */
    public String waitDeployClients(List<DeployClient> started)
    {
        StringBuilder sb = new StringBuilder();
        long startWait = System.currentTimeMillis();
        DeployClient timedOut = null;
        while (started.size()>0) {
            Iterator<DeployClient> it = started.iterator();
            while(it.hasNext()){
                DeployClient dc = it.next();
                if(dc.isReady()){
                    it.remove();
                    sb.append(dc);
                    if(dc.getResult().resultCode!=0){
                       //Error occured during deployment
                       throw new RuntimeException(sb.toString());
                    }
                } else {
                    // The 15 * 60 * 1000 = 900000 ms limit counts from the start of the whole
                    // wait, not per client. Timed-out clients are cancelled and dropped, and the
                    // wait then raises an error.
                    if(System.currentTimeMillis()-startWait>15*60*1000){
                        // timeout
                        dc.cancel();
                        it.remove();
                        timedOut = dc;
                    }
                }
            }
            // wait 10 ms
            try{Thread.sleep(10);}catch(Throwable ex){}
        }
        // Several clients may time out in one pass; all of them are cancelled, but only the last
        // is named in the message.
        if (timedOut != null) {
            throw new RuntimeException("Deployment timeout: "+timedOut);
        }
        return sb.toString();
    }
    
    @Override
    public boolean onStopRun(){
        m_logger.print(1, "job finished: SyncAgentJob\n");
        // Closes the logger's current print stream, which ends the log for this run.
        m_logger.getPrintStream(false).close();        
        return true;
    }
    
    @Override
    public boolean stopTask(){
        // The flag is set to true here and reset at the start of each run. The wait and submit loops poll it.
        m_hasToStop.compareAndSet(false, true);
        return super.stopTask();
    }

    /**
     * The new config is applied first, then onInit rereads it, so an invalid pattern or other init
     * error reaches the caller as InvalidConfig after the config has already been set.
     */
    @Override
    public void setJobConfig(JobConfig config) throws InvalidConfig
    {
        super.setJobConfig(config);
        
        try
        {
          onInit();
          printValues();
        } catch (Exception ex)
        {
            throw new InvalidConfig(ex.getMessage());
        }
    }
     
    /**
     * Reads the "SYNC" group. Each flag accepts either a SelectAttribute, where "yes" in any case
     * means true and any other value means false, or a CheckAttribute, where a null value keeps
     * the previous setting. A missing attribute or a missing group also keeps the previous values,
     * including both lists. The returned warnings are for the caller to log.
     */
    public List<String> initVariables() throws Exception
    {    
        List<String> messages = new LinkedList<String>();
        
        JobConfig jc = super.getJobConfig();
              
        Group syncGroup = jc.getConfig().getGroup("SYNC");
        
        if(syncGroup!=null){
            // ignore deployments queue
            AbstractAttribute aa = syncGroup.getAttribute("ignoreDeploymentsQueue");
            if(aa!=null && aa instanceof SelectAttribute){
                SelectAttribute selectAttr = (SelectAttribute) aa;
                String val = selectAttr.getValue();
                if("yes".equalsIgnoreCase(val)) m_ignoreDeploymentQueue=true;
                else m_ignoreDeploymentQueue = false;
            }
            
            // accept check attributes too
            if(aa!=null && aa instanceof CheckAttribute){
                CheckAttribute selectAttr = (CheckAttribute) aa;
                Boolean val = selectAttr.getValue();
                if(val!=null) m_ignoreDeploymentQueue = val.booleanValue();
            }
                        
            // UNDEPLOY SINGLE DEPLOYED ASN
            aa = syncGroup.getAttribute("undeploySingle");
            if(aa!=null && aa instanceof SelectAttribute){
                SelectAttribute selectAttr = (SelectAttribute) aa;
                String val = selectAttr.getValue();
                if("yes".equalsIgnoreCase(val)) m_undeploySingle=true;
                else m_undeploySingle = false;
            }
            // accept check attributes too
            if(aa!=null && aa instanceof CheckAttribute){
                CheckAttribute selectAttr = (CheckAttribute) aa;
                Boolean val = selectAttr.getValue();
                if(val!=null) m_undeploySingle = val.booleanValue();
            }

            // check: skipDeployment          
            aa = syncGroup.getAttribute("skipDeployments");
            if(aa!=null && aa instanceof SelectAttribute){
                SelectAttribute selectAttr = (SelectAttribute) aa;
                String val = selectAttr.getValue();
                if("yes".equalsIgnoreCase(val)) m_skipDeployment=true;
                else m_skipDeployment = false;
            }
            // accept check attributes too
            if(aa!=null && aa instanceof CheckAttribute){
                CheckAttribute selectAttr = (CheckAttribute) aa;
                Boolean val = selectAttr.getValue();
                if(val!=null) m_skipDeployment = val.booleanValue();
            }

            // check: autoDeploy
            aa = syncGroup.getAttribute("autoDeploy");
            if(aa!=null && aa instanceof SelectAttribute){
                SelectAttribute selectAttr = (SelectAttribute) aa;
                String val = selectAttr.getValue();
                m_autoDeployASN = "yes".equalsIgnoreCase(val);
            }            
            // accept check attributes too
            if(aa!=null && aa instanceof CheckAttribute){
                CheckAttribute selectAttr = (CheckAttribute) aa;
                Boolean val = selectAttr.getValue();
                if(val!=null) m_autoDeployASN = val.booleanValue();
            }
            
            // auto deploy - assignment groups
            m_autoDeployASNs.clear();
            
            aa = syncGroup.getAttribute("autoDeployASN");
            if(aa!=null && aa instanceof TextAttribute){
                TextAttribute asnList = (TextAttribute) aa;
                String text = asnList.getValue();
                
                if(text!=null && text.trim().length()>0){
                    //split lines
                    String[] arr = text.split("[\r\n]+");
                    if(arr!=null && arr.length>0){
                        for(String asnName:arr){
                            // A name is kept only when findFirstGroup finds it with "pga"; any
                            // other name becomes a warning message.
                            GroupTreeObject gtoASN = ServerEngine.getInstance().getAssignmentRepository().getAsnTree().findFirstGroup(asnName, "pga");
                            if(gtoASN!=null){
                                m_autoDeployASNs.add(asnName);
                            }else{
                                //ignore and write to message
                                messages.add("Assignment group not found. Ignored name: "+asnName);
                            }
                        }
                    }
                }
            }
            
            //agent label filter patterns for Agents tree
            
            m_patterns.clear();
            
            aa = syncGroup.getAttribute("agentLabelFilter");
            if(aa!=null && aa instanceof TextAttribute){
                TextAttribute asnList = (TextAttribute) aa;
                String text = asnList.getValue();
                
                if(text!=null && text.trim().length()>0){
                    //split lines
                    String[] arr = text.split("[\r\n]+");
                    if(arr!=null && arr.length>0){
                        for(String pattern:arr){
                            try
                            {
                                // One invalid regex aborts the whole method with "Invalid
                                // pattern"; patterns before it stay in m_patterns, and the flags
                                // above keep their new values.
                                Pattern p = Pattern.compile(pattern);
                                m_patterns.add(p);
                            } catch (Throwable ex)
                            {
                                throw new Exception("Invalid pattern: "+pattern);
                            }
                        }
                    }
                }
            }
        }
        
        return messages;
    }
    
    public void initLogfile()
    {
        m_logger.setMaxCount(super.getJobConfig().getLogcount());
        // The log size is configured in MiB: a logsize of 10 gives 10 * 1024 * 1024 = 10485760
        // bytes.
        m_logger.setMaxSize(1024L*1024*super.getJobConfig().getLogsize());
        
        m_logger.setDir(m_workingdir, "SyncAgents");
        m_logger.setLevel(super.getJobConfig().getLoglevel());        
    }
    
    private void printValues(){
        m_logger.print(1, "working dir: "+m_workingdir);        
        // Integer division: an interval of 90000 ms prints as 1 minute.
        m_logger.print(1, "scheduling interval (minutes): "+getInterval()/(60*1000));
        m_logger.print(1, "skip Deployments: "+m_skipDeployment);
        m_logger.print(1, "ignore Deployment queue: "+m_ignoreDeploymentQueue);     
        m_logger.print(1, "undeploy Single Deployed: "+m_undeploySingle);        
        m_logger.print(1, "auto deploy: "+m_autoDeployASN);
        m_logger.print(1, "auto deploy Assignmen Groups: "+m_autoDeployASNs);
        m_logger.print(1, "agent filters: "+m_patterns);
        
    }
}

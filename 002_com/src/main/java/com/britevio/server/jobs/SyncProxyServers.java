/*
 * Runs a single job instance that, on each run, asks the slave server factory to synchronize every
 * slave whose scenario is at most 1 or equal to 8. The collected text is kept as the result that
 * getLastRunResult returns. getServerJob builds that instance with a fixed default configuration
 * the first time it is called.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.UnsupportedTypeException;

public class SyncProxyServers extends ServerJob
{
    public static final String JOB_NAME = "Synchronize_PROXY_Slaves";
    
    private static ServerJob m_this = null;
    
    //shown in UI
    protected String m_lastResult = "-";
    
    /**
     * Synchronized lazy creation; if construction throws, the error is logged and null is
     * returned, and the next call tries again.
     */
    public static synchronized ServerJob getServerJob(){
       if(m_this==null){
           JobConfig jc = new JobConfig();
           jc.setJobName(JOB_NAME);
           jc.setJobDescription("Automatically Synchronize Binary packages, Policies and Assignments on PROXY servers");
           jc.setSchedulingInterval("10m");
           jc.getJobGroup().getAttribute("scheduling").setEditable(true);
           jc.setClassName(SyncProxyServers.class.getCanonicalName());
           jc.setActive(true);
           jc.getJobGroup().getAttribute("jobname").setEditable(false);
           jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
           jc.getJobGroup().getAttribute("class").setEditable(false);
           
           //this is false by default
           AbstractAttribute active = jc.getJobGroup().getAttribute("active");
           try
           {
               // Setting the value may throw UnsupportedTypeException, which is ignored and leaves
               // the attribute as it was.
               active.setValue(Boolean.FALSE);
           } catch (UnsupportedTypeException ex)
           {
               // ignored
           }
           active.setEditable(true);
           
           // Adds a fixed "Store XML file" check set to true, which can be neither edited nor
           // enabled.
           CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
           ac.setEditable(false);
           ac.setEnabled(false);
           jc.getJobGroup().addAttribute(ac);
           
           try
           {
               m_this = new SyncProxyServers(jc);
           } catch (Throwable ex)
           {
               RTLogger.print(2, "SyncProxyServers initialization failed", ex);
           }
       }
       return m_this;
    }

    public SyncProxyServers(JobConfig config) throws Exception
    {
        super(config);
    }

    @Override
    public boolean onInit() throws Exception
    {
        // nothing to do.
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
    public void setJobConfig(JobConfig config) throws InvalidConfig
    {
        super.setJobConfig(config);
    }

    @Override
    public boolean onGetData()
    {
        try{
            StringBuffer res = new StringBuffer();
            int foundProxies = 0;
            for(SlaveServerCard ssc:ServerEngine.getInstance().getSlaves()){
                // only proxy scenarios are synchronized
                if(ssc.getScenario()<=1 || ssc.getScenario()==8){
                    foundProxies++;
                    // syncProxy gets the buffer and returns the one to keep using, so results for
                    // all matching slaves accumulate in it.
                    res = ServerEngine.getInstance().getSlaveServerFactory().syncProxy(ssc, res);
                }
            }
            // Applies only when no slave matched; if some matched but wrote nothing, the fallback
            // below is used instead.
            if(foundProxies==0)res.append("No Proxy servers found");
            m_lastResult = res.toString();
            if(m_lastResult.length()==0)m_lastResult = "No PROXY servers configured.";
            
        }catch(Throwable ex){
            // Any failure becomes the result text, and the method still returns true.
            m_lastResult = "Error: "+ex.getMessage();
            RTLogger.print(2, "SyncProxyServer ERROR.", ex);
        }
        RTLogger.print(3, m_lastResult);
        return true;
    }
}

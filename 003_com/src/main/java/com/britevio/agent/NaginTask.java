/*
 * Scheduled task that runs a policy's monitor program as an external command and turns its exit
 * code and output into agent messages. The constructor resolves the command path and then calls
 * onInit, which fills in placeholders and resolves init, trigger and stopper pre-executions. Each
 * onGetData run resolves onStart pre-executions and runs the command once, or once per node and
 * object when those flags are set. execute maps exit codes 0 to 3 to message severities. Runs are
 * skipped while the policy is disabled or deactivated.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.os.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Modified Nagios like scripts
 */
public class NaginTask extends SchedulerTask
{
	public String m_exec = null;
    public String m_policyName = null;
    public long m_lastStarted = 0;
    public AgentEngine m_agent = AgentEngine.getInstance();
    public AbstractPolicy m_policy = null;

    public NaginTask(MsgPolicy mp) {
        super(mp.getName());
        m_policy = mp;
        // Set before onInit, which puts the interval in seconds into the command.
        setInterval(Interval.parseInterval(mp.getIntervalStr(),60));
        m_policyName = mp.getName();
        String exec = mp.getMonprog();
        if(exec == null || exec.length() == 0)
            throw new RuntimeException("Nothing to execute.");
        // A name without a leading '#' is resolved under the spi folder of the agent's main
        // directory.
        if(exec.charAt(0) == '#') // leading '#': path is taken as given
            m_exec = exec.substring(1);
        else{
            String spiDir = AgentEngine.getInstance().DIR_MAIN+File.separator+"spi";
            m_exec = spiDir+File.separator+exec;
            if(SystemUtils.OS == 1){
                // quote the directory part after the drive letter
                spiDir = spiDir.substring(0,2)+"\""+spiDir.substring(2)+"\"";
                m_exec = spiDir+File.separator+exec;
            }
        }
        // Newlines become spaces and carriage returns are removed, keeping the command on one
        // line.
        String replace = m_exec.replace('\n', ' ');
        replace = replace.replace("\r","");
        m_exec = replace;
        // Because onInit runs here, any failure in it makes construction fail with a
        // RuntimeException carrying its message.
        try{
            onInit();
        }catch(Exception e){
            RTLogger.print(4, "", e);
            throw new RuntimeException(e.getMessage());
        }
    }

	public boolean onGetData()
	{
        // For a disabled or deactivated policy, returns true without running anything.
        if(!m_policy.isEnabledCheckRuntime(Env.getInstance()) || m_policy.isDeactivationTime(System.currentTimeMillis()))
            return true;
		// onStart pre-executions resolve into this local copy on each run, so m_exec keeps its
		// original form for later runs.
		String exec = ""+m_exec;
        Map<String,String> onStart = getOnStartExec();
        if(onStart != null && onStart.size() > 0){
            try{
                exec = resolvePreExecs(onStart,exec,"onStart",AgentEngine.getInstance().FILE_SPI_DIR);
            }catch(Throwable e){
                // If an onStart pre-execution fails, a warning message is sent for the policy and
                // the run returns false without executing the command.
                HashMap<String, String> optVars = new HashMap<String, String>();
                optVars.put("POLICY_NAME", m_policyName);
                optVars.put("POLICY_CALL", exec);
                m_agent.sendMessage(m_agent.getAgentHostname(),"NAGIN","NAGIN",m_policyName,"Trigger "+m_policyName+" failed.\nCall: "+"POLICY_CALL"+"\n"+e.getMessage(),"warning",optVars);
                return false;
            }
        }
        boolean isOK = false;
        // Flag 4 expands the command over a list of objects and flag 8 over a list of nodes; with
        // neither, the command runs once for the agent host.
        if((m_flagMask & 4) == 0 && (m_flagMask & 8) == 0)
            isOK = execute(exec, isOK, "", m_agent.getAgentHostname());
        else{
            String origTextObj = null;
            String[] objects = {""};
            if((m_flagMask & 4) != 0){
                // Only the first entry of each map, in iterator order, is used; its key text is
                // replaced by each listed value.
                origTextObj = m_onObjects.keySet().iterator().next();
                objects = m_onObjects.get(origTextObj);
            }
            String origTextNode = null;
            String[] nodes = {m_agent.getAgentHostname()};
            if((m_flagMask & 8) != 0){
                origTextNode = m_onNodes.keySet().iterator().next();
                nodes = m_onNodes.get(origTextNode);
            }
            String baseExec = exec;
            // Runs once for each node and object pair, so 2 nodes and 3 objects give 6 executions;
            // each starts from baseExec so replacements do not build up. The result is true if any
            // execution produced a message.
            for(int i=0; i<nodes.length; i++){
                for (int j=0; j<objects.length; j++) {
                    exec = ""+baseExec;
                    if(origTextObj != null)
                        exec = exec.replace(origTextObj, objects[j]);
                    if(origTextNode != null)
                        exec = exec.replace(origTextNode, nodes[i]);
                    isOK = execute(exec,isOK,objects[j],nodes[i]);
                }
            }
        }
		return isOK;
	}
    /**
     * Exit codes 0 to 3 produce a message with severity normal, warning, critical or unknown. Any
     * other code is logged and reported as a warning, except one code that asks the scheduler to
     * repeat the task. Returns true when a message was sent, otherwise the isOK passed in.
     */
    private boolean execute(String exec,boolean isOK,String object,String node){
        try{
            ExecResult er = ExecUtils.exec2(exec,AgentEngine.getInstance().FILE_SPI_DIR,(int)(getInterval()/1000L));
            if(er.resultCode >= 0 && er.resultCode <= 3){
                StringBuffer sb = new StringBuffer();
                for(int i=0; i<er.m_outMessages.size(); i++){
                    String str = er.m_outMessages.get(i);
                    // Leading blank output lines are skipped; once text has begun, every line is
                    // kept. A newline goes between lines unless the text already ends in two
                    // newlines.
                    if(sb.length()!=0 || !str.trim().replace("\r","").equals("")){
                        sb.append(str);
                        String tail = sb.length() >= 2 ? ""+sb.charAt(sb.length()-1)+sb.charAt(sb.length()-2) : "";
                        if(!tail.equals("\n\n") && i < er.m_outMessages.size()-1)
                            sb.append('\n');
                    }
                }
                // Stderr lines follow stdout directly, with no separator between the two streams.
                for (int i = 0; i < er.m_errorMessages.size(); i++) {
                    String str = er.m_errorMessages.get(i);
                    sb.append(str);
                    if(i < er.m_errorMessages.size()-1)
                        sb.append('\n');
                }
                String msg = sb.toString();
                // Caps the text: the first 2042 characters plus the five-character marker give
                // 2047.
                if(msg.length() > 2048)
                    msg = msg.substring(0,2042)+"@MAX@";
                RTLogger.print(6,"NAGIN OUT: "+msg);
                // Exit code 3 keeps the default severity unknown.
                String severity = "unknown";
                switch(er.resultCode) {
                    case 0:  severity = "normal";       break;
                    case 1:  severity = "warning";      break;
                    case 2:  severity = "critical";    break;
                }
                HashMap<String,String> optVars = new HashMap<String,String>();
                optVars.put("POLICY_NAME",m_policyName);
                optVars.put("POLICY_CALL",exec);
                optVars.put("RESULT_CODE",""+er.resultCode);
                m_agent.sendMessage(node,"NAGIN","NAGIN",object,msg,severity,optVars);
                isOK = true;
            }else{
                RTLogger.print(2, "Nagin "+ getName() + " failed. " + er);
				StringBuffer err = new StringBuffer();
				err.append("STDERR:\n");
				for(int i=0; i<er.m_errorMessages.size(); i++){
				    err.append(er.m_errorMessages.get(i));
				    if(i < er.m_errorMessages.size()-1)
				        err.append('\n');
				}
				for(int i=0; i<er.m_outMessages.size(); i++){
                    if(i==0)
                        err.append("STDOUT:\n");
                    err.append(er.m_outMessages.get(i));
                    if(i < er.m_outMessages.size()-1)
                        err.append('\n');
                }
				RTLogger.print(3,err.toString());
				// For this one result code the task is rescheduled through the scheduler instead
				// of sending a warning.
				if(er.resultCode == -1073741502){
                    AgentEngine.getInstance().getScheduler().repeatMe(this);
                }else{
                    HashMap<String,String> optVars = new HashMap<String,String>();
                    optVars.put("POLICY_NAME",m_policyName);
                    optVars.put("POLICY_CALL",exec);
                    // Falls back to the agent host and the policy name when node or object is
                    // empty.
                    m_agent.sendMessage(node != null && node.length()!=0 ? node : m_agent.getAgentHostname(),
                            "NAGIN","NAGIN",object != null && object.length()!=0 ? object : m_policyName,"Trigger execution failed.\nResult code: "+
 er.resultCode+"\nPolicy: "+m_policyName+"\nCall: "+"POLICY_CALL"+"\n"+err.toString(),"warning",optVars);
                }
            }
        }catch(IOException e){
            // An IOException is only logged; no message is sent, and isOK is returned unchanged.
            RTLogger.print(1, "cant start trigger "+getName(),e);
        }
        return isOK;
    }

    public boolean onInit() throws Exception
    {
        // Both placeholders are replaced literally.
        m_exec = m_exec.replace("<$NAME>",getName());
        m_exec = m_exec.replaceAll("\\Q<$INTERVAL>\\E", ""+(getInterval()/1000L));
        // The mask drives this method and onGetData. Bit 1 resolves onInit pre-executions, 0x10
        // trigger ones and 0x20 stopper ones, all into m_exec now; bits 4 and 8 pick object and
        // node expansion on each run.
        m_flagMask = fillInitStartExecs(m_exec);
        if(m_flagMask > 0){
            if((m_flagMask & 1) != 0)
                m_exec = resolvePreExecs(getOnInitExec(),m_exec,"onInit",AgentEngine.getInstance().FILE_SPI_DIR);
            if((m_flagMask & 0x10) != 0)
                m_exec = resolvePreExecs(getTriggerExec(),m_exec,"trigger",AgentEngine.getInstance().FILE_SPI_DIR);
            if((m_flagMask & 0x20) != 0)
                m_exec = resolvePreExecs(getStopperExec(),m_exec,"stopper",AgentEngine.getInstance().FILE_SPI_DIR);
        }
        return true;
    }

    public boolean onStartRun()
    {
        // Uses the same enable check as onGetData; for an enabled policy this only logs the start.
        if(!m_policy.isEnabledCheckRuntime(Env.getInstance()) || m_policy.isDeactivationTime(System.currentTimeMillis()))
            return true;
        RTLogger.print(5, "Start nagin " + getName());
        long l = System.currentTimeMillis() +getInterval() -1000;
        return true;
    }

    public boolean onStopRun()
    {
        RTLogger.print(5, "Stop nagin " + getName());
        // If the policy is disabled or deactivated at stop, the monitor is unregistered from
        // Tracker with an expiry of one interval plus 50 seconds from now.
        if(!m_policy.isEnabledCheckRuntime(Env.getInstance()) || m_policy.isDeactivationTime(System.currentTimeMillis())){
            long expirationTime = System.currentTimeMillis()+getInterval()+50000;
            Tracker.unregisterMonitor(getName(),expirationTime);
        }
        return true;
    }

    protected boolean onStopTask()
    {
        return true;
    }

    public boolean refresh()
    {
        return true;
    }
}

/*
 * Keeps an external command running as a child process and reports whether it is still alive.
 * getInstance stores the command, runs the stop routine, and then calls runMonitor, which starts
 * the process. Each later runMonitor call asks the shared m_process for its exit code. If the
 * process has exited, runMonitor gathers its code and output, reports them, and starts it again.
 * The start and stop commands both run in "spi" when that directory exists, and in the current
 * directory otherwise.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.Exec;
import com.britevio.sa.ExecResult;
import com.britevio.agent.util.Utils;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Trigger Monitor Class
 * <p> This is class for running external programs.
 */
public class Trigger implements IMonitorExt{
    public String m_monitor ="";

    public String m_cmd = null;
    public String m_cmdStop = null;
    
    IMonitorSubmitter m_monSubmitter = null;
    IMessage m_msgSubmitter = null;

    /**
     * This method allows a hook for instantiation of the monitor by command line arguments.
     * It should be supported by every monitor
     *
     * @param monitor Monitor name
     * @param args Command to be executed, optionally followed by a stop command
     * @return initialized instance of IMonitor class
     */
    public static Trigger getInstance(String monitor, String[] args){
  	Trigger tm = new Trigger();
  	tm.m_monitor = monitor;
  	tm.m_cmd = "";
  	// The loop runs once, so only args[0] becomes the command. args[1], if present, is the stop
  	// command.
  	for(int i=0; i<1; i++){
  	    tm.m_cmd = tm.m_cmd + args[i];
  	}
        if ( args.length > 1 ) {
            tm.m_cmdStop = args[1].trim();
            // Runs before any process exists. The destroy step then fails on the null process, and
            // its catch absorbs the error.
            tm.stop();
        }
  	tm.m_cmd = tm.m_cmd.trim();
  	tm.runMonitor();
  	return tm;
    }
    
    private static void startCollector(Trigger tm){
        File workDir = new File(".");
        File spiDir  = new File("spi");
        if ( spiDir.exists() && spiDir.isDirectory() ){
            workDir = spiDir;
        }
        try{
            String[] args = Utils.processQuoted(tm.m_cmd);
            for(int i=0; i<args.length; i++){	
                args[i] = Utils.removeQuotesStrict(args[i]);
            }
            ProcessBuilder pb = new ProcessBuilder(args);    
            pb.directory(workDir);
            // Each system property with a String key and value is copied into the child's
            // environment, over any inherited variable of the same name.
            for (Map.Entry<Object, Object> en : System.getProperties().entrySet()){
                if ( (en.getValue() instanceof String) && (en.getKey() instanceof String)){ 
                    pb.environment().put((String)en.getKey(), (String)en.getValue());
                }
            }
            tm.m_process = pb.start();
            
            // After one second, exitValue inside readStreams throws IllegalThreadStateException if
            // the child is still alive, and that is the success path. An early exit instead
            // becomes a RuntimeException carrying its code and output.
            Thread.sleep(1000);
            try{
              StringBuilder sb = tm.readStreams(tm.m_process);
              throw new RuntimeException(sb.toString());
            }catch(IllegalThreadStateException e){
          	// working - great!!!
            }
         }catch(Throwable e){
            // Any failure is rethrown as a RuntimeException that keeps the original message and
            // stack trace.
            RuntimeException re=new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
         }
    }
    
    private StringBuilder readStreams(Process process) throws IOException{
      // Called first so that a running process throws here before any stream is read.
      int res = process.exitValue();
      StringBuilder sb = new StringBuilder();
      sb.append("Process exits with result code: ").append(res).append("\n");

      byte[] arr = new byte[1024];
      int readBytes = -1;
      while ((readBytes = process.getErrorStream().read(arr)) != -1){
    	  // Each header is added once, before that stream's first chunk, and stderr always comes
    	  // before stdout.
    	  if ( sb.indexOf("STDERR:") == -1){
    	      sb.append("STDERR:\n");
    	  }
    	  sb.append(new String(arr, 0, readBytes));
      }
      readBytes = -1;
      while ((readBytes = process.getInputStream().read(arr)) != -1){
    	  if ( sb.indexOf("STDOUT:") == -1){
    	      sb.append("STDOUT:\n");
    	  }
    	  sb.append(new String(arr, 0, readBytes));
      }
      return sb;
    }

    public void setInterval(long ml) {}
    
    public void setMonitorSubmitter(IMonitorSubmitter submitter){
      m_monSubmitter = submitter;
    }
    
    Process m_process = null;
    Map<String, String> env = new HashMap<String, String>();

    /**
     * Monitor method, should be overwritten
     *
     * @return Result as String
     */
    public String runMonitor(){
      HashMap<String,String> vars = new HashMap<String, String>();
  	  vars.put("POLICY_NAME", m_monitor);
  	  // Reported value: 0 while running or just started, 0.5 after a clean exit, or the exit code
  	  // after a failing exit.
  	  double res = 0;
        String msg = "Binary is running";
  	  // The first call starts the command. Later calls only restart it after it has exited.
  	  if ( m_process == null ){
  	      startCollector(this);
          msg = "Binary is started";
  	  }else{
  	      try{
  	          res = m_process.exitValue();
                StringBuilder sb = null;
                try {
                    sb = readStreams(m_process);
                    vars.put("output", sb.toString());
                }catch(Throwable t){}
                if ( res == 0 ) {
                    res = 0.5;
                    msg = "Unexpected stop of the triggered binary detected. Restarted.";
                    vars.put("RC", "0");
                } else {
                    msg = "Unexpected stop of the triggered binary detected. Restarted.";
                    // The exit code is a double, so an exit of 1 gives RC "1.0".
                    vars.put("RC", "" + res);
                }

  		        startCollector(this);	
  	      }catch(IllegalThreadStateException e){
  	          //working - good!
  	      	try{
  	      	    readStreams(m_process);
  	      	}catch(Throwable t){}
  	      }
  	  }
  	  try{
  		// Both submitters must be set before this point. The first run inside getInstance happens
  		// before either one is set, so its report is dropped by the catch.
  		m_msgSubmitter.sendMessage(null, "TRIGGER", "BOOM", m_monitor, msg, "normal", vars);
          m_monSubmitter.submitMonitorValue(m_monitor, res, null, vars);
  	  }catch(Throwable t){	
  	  }
  	  return null;
    }

    /**
     * Sets the message submitter
     *
     * @param submitter Message submitter
     */
    public void setMessageSubmitter(IMessage submitter){
    	m_msgSubmitter = submitter;	
    }

    /**
     * Stops monitoring
     */
    public void stop(){
    	try{
            File workDir = new File(".");
            File spiDir  = new File("spi");
            if ( spiDir.exists() && spiDir.isDirectory() ){
                workDir = spiDir;
            }
  	    if ( m_cmdStop != null ){
  	        String[] args = Utils.processQuoted(m_cmdStop);
  	        for(int i=0; i<args.length; i++){	
  	            args[i] = Utils.removeQuotesStrict(args[i]);
  	        }
  	        // Errors while starting the stop command are ignored, and the child is destroyed one
  	        // second later either way.
  	        Runtime.getRuntime().exec(args, Exec.envp, workDir);;
  	    }
    	}catch(Throwable e){
    	}
    	try{
    		Thread.sleep(1000);
    	    m_process.destroy();
    	}catch(Throwable t){}
    }
    
    public void readWindowsEnv(){
      try{
        ExecResult er = Exec.exec2("cmd /c \"set\"", new File("."), 10);
        for(String line : er.m_outMessages){
      	  int chEq = line.indexOf('=');
      	  // Each line is split at its first '=', for example "PATH=a=b" gives key "PATH" and value
      	  // "a=b". A line with no '=' throws, and the catch ends the loop.
      	  env.put(line.substring(0,chEq), line.substring(chEq+1));
        }
      }catch(Throwable t) {}
    }
}

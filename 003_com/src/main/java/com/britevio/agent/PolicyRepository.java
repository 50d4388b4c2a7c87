/*
 * Keeps the agent's monitor policies (.mon.xml) and message policies (.msg.xml) in memory, loads
 * them from the policy directory at startup, and deploys, schedules and removes them. init and
 * updatePolicy both go through processFile. It parses a file, stores it with addPolicy and, for
 * monitors and trigger-enabled message policies, starts its task through registerMonitor; results
 * are reported as internal messages only outside startup. Removal drops a policy from the maps,
 * the storm filter, the scheduler and the disk, where storePolicy writes files under the same
 * name-plus-suffix names. init must run first because it sets the policy directory.
 */
package com.britevio.agent;

import com.britevio.agent.utils.Cube;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.exceptions.JavaMonitorExeption;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyRepository {

  public static final String DEPLOY = "DEPLOY";
  public static final String UNDEPLOY = "UNDEPLOY";

  private static volatile PolicyRepository m_instance = null;

  //FIXME Review efficiency - map sharding
  public Map<String, Policy> m_knownMonitors = new ConcurrentHashMap<String, Policy>(500, 0.9f, 2);
  public Map<String, MsgPolicy> m_knownMsgPolicies = new ConcurrentHashMap<String, MsgPolicy>(500, 0.9f, 2);

  public PolicyFactory policy_factory = new PolicyFactory();
  public Cube m_msgCube = new Cube();

  /**
   * Every JAVA call-type policy registered through registerMonitor, kept by name so
   * reRegisterJavaMonitors can schedule them again.
   */
  public Map<String, AbstractPolicy> m_allJavaMonitors = new ConcurrentHashMap<String, AbstractPolicy>(20, 0.9f, 2);
  
  /**
   * Policy name to the time in ms its message policy was last added, read through
   * getRedeploymentTime.
   */
  private Map<String, Long> m_redeployedMsgPolicies = new ConcurrentHashMap<String, Long>();
  
  private File m_dirPolicies;

  public static PolicyRepository getInstance() {
    if (m_instance == null) {
      synchronized (PolicyRepository.class) {
        // The second null check inside the lock stops two threads that both saw null from building
        // two instances; volatile makes the finished instance visible to other threads.
        if (m_instance == null) {
          m_instance = new PolicyRepository();
        }
      }
    }
    return m_instance;
  }

  /**
   * loads the basic data during agent startup
   */
  public void init() {
    m_dirPolicies = new File(AgentEngine.getInstance().DIR_POLICIES);
    // mkdirs also creates missing parents; if it fails, isDirectory below is false and startup
    // only logs.
    if (!m_dirPolicies.exists()) {
      m_dirPolicies.mkdirs();
    }

    if (m_dirPolicies.isDirectory()) {
      File[] files = m_dirPolicies.listFiles();
      // Every entry is passed on; processFile picks policies by suffix alone, so other files are
      // ignored.
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        processFile(file, true);
      }
    } else {
      RTLogger.print(1, "No conf directory found");
    }
  }
  
  /**
   * processing that should be done during startup and when distributed Monitor files
   * arrive to Agent
   * @param file policy file with Monitor/Message definicion
   */
  private void processFile(File file, boolean isInit) {
    if (file.getName().endsWith(".mon.xml")) {
      Policy p = null;
      try {
        p = policy_factory.initPolicy(file);
      } catch (PolicyParsingException e) {
        // a policy that fails to parse is reported below as a failed deployment
      }
      // A parse exception and a null result are handled alike: silent at startup, otherwise a
      // failure message named after the file, e.g. cpu.mon.xml reports cpu.
      if (p == null) {
        if (!isInit) {
          String expectedPolicyName = file.getName().replace(".mon.xml", "");
          AgentEngine.getInstance().sendInternalMessageDupl(
              "Deployment of Policy " + expectedPolicyName + " failed.", 5,
              DEPLOY, expectedPolicyName);
        }
      } else {
        addPolicy(p);
        registerMonitor(p);

        if (!isInit) {
          String nameAndVer = p.getName() + " v" + p.getVersion();
          AgentEngine.getInstance().sendInternalMessage(
              "Policy " + nameAndVer + " was deployed.", 1, DEPLOY,
              p.getName());
        }
      }
    } else if (file.getName().endsWith(".msg.xml")) {
      MsgPolicy mp = null;
      try {
        mp = policy_factory.initMsgPolicy(file);
      } catch (PolicyParsingException e) {
        // a policy that fails to parse is reported below as a failed deployment
      }
      if (mp == null) {
        if (!isInit) {
          String expectedPolicyName = file.getName().replace(".msg.xml", "");
          AgentEngine.getInstance().sendInternalMessageDupl(
              "Deployment of Policy file " + expectedPolicyName + " failed.", 5,
              DEPLOY, expectedPolicyName);
        }
      } else {
        addPolicy(mp);

        // Message policies get a task only when their trigger is enabled; otherwise addPolicy has
        // put them in the cube instead.
        if (mp.isTriggerEnabled()) {
          registerMonitor(mp);
        }

        if (!isInit) {
          String nameAndVer = mp.getName() + " v" + mp.getVersion();
          AgentEngine.getInstance().sendInternalMessage(
              "Policy " + nameAndVer + " was deployed.", 1, DEPLOY,
              mp.getName());
        }
      }
    }
  }
  
  public void updatePolicy(File f) {
   processFile(f, false);
  }
  
  public Long getRedeploymentTime(String msgPolicyName) {
    return m_redeployedMsgPolicies.get(msgPolicyName);
  }

  /**
   * removes the policy from repository
   *
   * @param name - name of monitor
   */
  public void removePolicy(String name) {
    RTLogger.print(3, "Removing mon " + name);

    // Dropping the entry from m_allJavaMonitors keeps reRegisterJavaMonitors from scheduling this
    // policy again.
    removeFromFailed(name);

    // we remove it from the storage
    Object removed = m_knownMonitors.remove(name);
    // The storm filter setting is dropped even when the name is unknown here.
    AgentEngine.getInstance().getMessageStormFilter().removePolicyCfg(name);

    String canonicalName = "Monitor:" + name;

    // Only a known monitor is unscheduled, and its file is deleted only when the scheduler reports
    // the task removed; otherwise the file stays and an error message is sent.
    if (removed != null) {
      // we remove it from scheduler
      boolean isOK = AgentEngine.getInstance().getScheduler().removeTask(name);

      // we remove policy from disk

      if (isOK) {
        String text = "Removed mon task " + name;
        RTLogger.print(3, text);
        File f = new File(m_dirPolicies, name + ".mon.xml");

        // A failed delete is reported, and the removal message is still sent after it.
        if (!f.delete()) {
          String text2 = "Policy file can't be deleted. " + f.getName();
          AgentEngine.getInstance().sendInternalMessage(
              text2, 2, UNDEPLOY, canonicalName);
        }
        AgentEngine.getInstance().sendInternalMessage(
            text, 1, UNDEPLOY, canonicalName);
      } else {
        String text = "Can't remove mon task: " + name+"";
        RTLogger.print(3, text);
        AgentEngine.getInstance().sendInternalMessage(
            text, 2, UNDEPLOY, canonicalName);
      }
    } else {
      String text = "Can't remove mon " + name + ". Not assigned on this node.";
      RTLogger.print(3, text);
      AgentEngine.getInstance().sendInternalMessage(text, 2, UNDEPLOY,
          canonicalName);
    }
  }

  private void removeFromFailed(String name) {
    // we remove it from the failed storage
    this.m_allJavaMonitors.remove(name);
  }

  /**
   * removes the policy from repository
   *
   * @param name
   */
  public void removeMsgPolicy(String name) {
    RTLogger.print(3, "Removing msg " + name);

    removeFromFailed(name);

    // we remove it from the storage
    Object removed = m_knownMsgPolicies.remove(name);
    AgentEngine.getInstance().getMessageStormFilter().removePolicyCfg(name);

    String canonicalName = "Message:" + name;

    // The scheduler result is not checked here, since a message policy without an enabled trigger
    // was never scheduled by processFile; the file is deleted in either case.
    if (removed != null) {
      // remove msgtrigger from cube
      MsgCalcEngine.getInstance().unregisterMsgPolicy(name);

      // if we have scheduler for that policy, remove it
      AgentEngine.getInstance().getScheduler().removeTask(name);

      String text = "Removed message policy: " + name;
      RTLogger.print(3, text);

      // find policy on disk and remove it
      File f = new File(m_dirPolicies, name + ".msg.xml");

      if (!f.delete()) {
        String text2 = "Message policy file can't be deleted. " + f.getName();
        AgentEngine.getInstance().sendInternalMessage(
            text2, 2, UNDEPLOY, canonicalName);
      }
      AgentEngine.getInstance().sendInternalMessage(
          text, 1, UNDEPLOY, canonicalName);
    } else {
      String text = "Can't remove mon " + name + ". Not assigned on this node.";
      RTLogger.print(3, text);
      AgentEngine.getInstance().sendInternalMessage(
          text, 2, UNDEPLOY, canonicalName);
    }
  }

  /**
   * get all assigned monitors
   *
   * @return set of strings
   */
  public Set<String> getAssignedMonitors() {
    // Returns the map's live key view, so it follows later adds and removes.
    return m_knownMonitors.keySet();
  }

  public Set<String> getAssignedMessages() {
    return m_knownMsgPolicies.keySet();
  }

  /**
   * sets a new policy
   * 
   * @param p new Policy to be taken care of
   */
  public void addPolicy(Policy p) {
    if (p != null) { // we write this policy to repo
      // A policy with the same name replaces the earlier one.
      m_knownMonitors.put(p.getName(), p);

      //Activate external monitor
      if( p.getCallType().equals("EXTERNAL") ){
        Tracker.registerExternalMonitor(p.getName());
      }

      try {
        // Failures here and in configurePolicy are swallowed so the policy still stays stored.
        AgentEngine.getInstance().getCalcEngine().flashActiveStatus(p.getName());
      } catch (Throwable t) {
      }

      // A positive msd_mpm configures the storm filter with the three msd values; zero or less
      // removes any earlier setting, so a redeploy without it clears the old limit.
      if (p.getMsd_mpm() > 0) {
        try {
          AgentEngine.getInstance().getMessageStormFilter().configurePolicy(
              p.getName(), p.getMsd_mpm(), p.getMsd_bm(), p.getMsd_qm());
        } catch (Throwable t) {
        }
      } else {
        AgentEngine.getInstance().getMessageStormFilter().removePolicyCfg(
            p.getName());
      }
    }
  }

  /**
   * we put new message policy which is added to cube tree
   *
   * @param p
   */
  public void addPolicy(MsgPolicy p) {
    if (p != null) {
      // we write this policy to repo
      m_knownMsgPolicies.put(p.getName(), p);

      // we add it to the cube
      if (!p.isTriggerEnabled()) {
        m_msgCube.add(p);
      } else {
        // A trigger-enabled policy is taken out of the cube, dropping any copy from an earlier
        // deploy without a trigger.
        m_msgCube.remove(p.getName());
      }

      // With zero or less, an earlier storm filter setting for this name is left in place.
      if (p.getMsd_mpm() > 0) {
        AgentEngine.getInstance().getMessageStormFilter().configurePolicy(
            p.getName(), p.getMsd_mpm(), p.getMsd_bm(), p.getMsd_qm());
      }
      
      // Recorded on every add, startup loading included.
      m_redeployedMsgPolicies.put(p.getName(), System.currentTimeMillis());
    }
  }

  /**
   * returns a policy object for that name
   *
   * @param monitorName name of monitor
   * @return policy or null, if no monitor of that name is known
   */
  public Policy getPolicy(String monitorName) {
    return m_knownMonitors.get(monitorName);
  }

  /**
   * returns a message policy object for that name
   *
   * @param policyName name of message policy
   * @return policy
   */
  public MsgPolicy getMsgPolicy(String policyName) {
    return m_knownMsgPolicies.get(policyName);
  }

  /**
   * creates the proper task and schedule it
   *
   * @param p Policy
   */
  public void registerMonitor(final Policy p) {
    // Runs on a new thread so building the task does not block the caller; any Throwable is logged
    // and reported, never thrown back.
    Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          if (p.getCallType().equals("EXEC")) {
            // Removing the old task first means a redeploy under the same name does not leave the
            // previous task scheduled.
            AgentEngine.getInstance().getScheduler().removeTask(p.getName());
            MonTask mt = new MonTask(p);
            // The start value is one interval minus one second in the past, e.g. now - 59000 for a
            // 60000 ms interval, and the Tracker gets twice the interval.
            AgentEngine.getInstance().getScheduler().addTask(mt,
                    System.currentTimeMillis() - mt.getInterval() + 1000L);

            Tracker.unregisterMonitor(mt.getName(), mt.getInterval() * 2L);
          } else if (p.getCallType().equals("JAVA")) {
            registerJavaMonitor(p);
            m_allJavaMonitors.put(p.getName(), p);
          }else if( p.getCallType().equals("EXTERNAL")) {
            Tracker.registerExternalMonitor( p.getName() );
          }
        } catch (Throwable e) {
          RTLogger.print(3, "Trigger for policy "
              + p.getName() + " failed to init.", e);
          AgentEngine.getInstance().sendInternalMessageDupl(
              "Trigger can't be initialized: " + p.getMonprog() + "\n" + e.getMessage(), 2,
              p.getCallType(), p.getName());
        }
      }
    };
    thread.start();
  }

  /**
   * we register a new monitoring task
   *
   * @param p Policy
   */
  public void registerMonitor(final MsgPolicy p) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          if (p.getCallType().equals("EXEC")) {
            AgentEngine.getInstance().getScheduler().removeTask(p.getName());
            MonTask mt = new MonTask(p);
            AgentEngine.getInstance().getScheduler().addTask(mt,
                    System.currentTimeMillis() - mt.getInterval() + 1000L);

            Tracker.unregisterMonitor(mt.getName(), mt.getInterval() * 2L);

          } else if (p.getCallType().equals("JAVA")) {
            registerJavaMonitor(p);
            m_allJavaMonitors.put(p.getName(), p);
          } else if (p.getCallType().equals("NAGIN")) {
           // NAGIN tasks are scheduled with start 0 rather than a value derived from their
           // interval.
           AgentEngine.getInstance().getScheduler().removeTask(p.getName());
           NaginTask mt = new NaginTask(p);
           AgentEngine.getInstance().getScheduler().addTask(mt, 0L);
          }
        } catch (Throwable e) {
          RTLogger.print(3, "Trigger for policy "
              + p.getName() + " failed to init.", e);
          AgentEngine.getInstance().sendInternalMessageDupl(
              "Trigger can't be initialized: " + p.getBinary() + "\n" + e.getMessage(), 2,
              p.getCallType(), p.getName());
        }
      }
    };
    thread.start();
  }

  /**
   * Returns whether the task was scheduled; only JavaMonitorExeption is caught, so anything else
   * reaches registerMonitor's handler or the caller of reRegisterJavaMonitors.
   */
  private boolean registerJavaMonitor(MsgPolicy p) {

    boolean isRegistered = false;
    try {
      AgentEngine.getInstance().getScheduler().removeTask(p.getName());
      JavaMonTask mt = new JavaMonTask(p);
      AgentEngine.getInstance().getScheduler().addTask(mt,
              System.currentTimeMillis() - mt.getInterval() + 1000L);

      Tracker.unregisterMonitor(mt.getName(), mt.getInterval() * 2L);
      isRegistered = true;
    } catch (JavaMonitorExeption e) {
      RTLogger.print(3,
              "JavaMonitorPolicy can not be processed.", e);
      AgentEngine.getInstance().sendInternalMessageDupl(
          "Trigger can't be initialized: " + p.getBinary() + "\nError:" + e.getMessage(), 2, "JAVA_MONITOR",
          p.getName());
    }

    return isRegistered;
  }

  private boolean registerJavaMonitor(Policy p) {

    boolean isRegistered = false;
    try {
      AgentEngine.getInstance().getScheduler().removeTask(p.getName());
      JavaMonTask mt = new JavaMonTask(p);
      AgentEngine.getInstance().getScheduler().addTask(mt,
              System.currentTimeMillis() - mt.getInterval() + 1000L);

      Tracker.unregisterMonitor(mt.getName(), mt.getInterval() * 2L);
      isRegistered = true;
    } catch (JavaMonitorExeption e) {
      RTLogger.print(3,
              "JavaMonitorPolicy can not be processed.", e);
      // The reported class name is monprog up to its first space, e.g. "org.x.DiskMon /var" gives
      // "org.x.DiskMon"; with no space, or a leading one, the whole string is used.
      int spaceIndex = p.getMonprog().indexOf(' ');
      String className = p.getMonprog();
      if (spaceIndex > 0) {
        className = p.getMonprog().substring(0, p.getMonprog().indexOf(' '));
      }

      AgentEngine.getInstance().sendInternalMessageDupl(
          "Monitor can't be initialized: " + className + "\nError:" + e.getMessage(), 2, "JAVA_MONITOR",
          p.getName());
    }

    return isRegistered;
  }

  /**
   * re-registers all known Java monitors
   */
  public void reRegisterJavaMonitors() {
    // Only JAVA entries are rescheduled, and the map itself is not changed; a JavaMonitorExeption
    // is reported per policy without stopping the loop.
    Iterator<AbstractPolicy> it = m_allJavaMonitors.values().iterator();
    while (it.hasNext()) {
      AbstractPolicy policy = it.next();
      if (policy.getCallType().equals("JAVA")) {
        if (policy instanceof Policy) {
          Policy p = (Policy) policy;
          registerJavaMonitor(p);
        } else if (policy instanceof MsgPolicy) {
          MsgPolicy p = (MsgPolicy) policy;
          registerJavaMonitor(p);
        }
      }
    }
  }

  /**
   * writes policy to disk
   *
   * @param pol policy
   */
  public void storePolicy(Policy pol) {
    // Write failures are logged, but the caller gets no signal.
    try {
      PolicyFactory pf = new PolicyFactory();
      // Writes to name plus .mon.xml, the same file that processFile reads and removePolicy
      // deletes.
      pf.storePolicy(pol, new File(m_dirPolicies, pol.getName() + ".mon.xml"));
    } catch (Throwable t) {
      RTLogger.print(3, "Policy " + pol.getName() + " can't be stored.", t);
    }

  }

  /**
   * stores policy to disk
   *
   * @param pol
   */
  public void storePolicy(MsgPolicy pol) {
    try {
      PolicyFactory pf = new PolicyFactory();
      // Writes to name plus .msg.xml, the same file that processFile reads and removeMsgPolicy
      // deletes; failures are only logged.
      pf.storePolicy(pol, new File(m_dirPolicies, pol.getName() + ".msg.xml"));
    } catch (Throwable t) {
      RTLogger.print(3, "Message policy " + pol.getName() + " can't be stored.", t);
    }
  }
}

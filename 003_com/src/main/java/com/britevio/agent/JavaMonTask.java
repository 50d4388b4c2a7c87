/*
 * Loads a Java monitor class named by a policy, builds one or more monitor instances through the
 * class's static getInstance factory, and runs them on each data cycle. Construction splits the
 * class name from its arguments. initJavaMonitor then loads the class, calls onInit to expand
 * placeholders and collect flag bits, and calls createMonitor once per node and object pair. The
 * lists m_instances, m_hosts and m_objects grow together, so one index describes one instance and
 * its target. At run time, output is either parsed into monitor values or, for tasks built from a
 * MsgPolicy, turned into messages or heartbeat values.
 */
package com.britevio.agent;

import com.britevio.ext.ILookup;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.exceptions.JavaMonitorExeption;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java monitor loading and execution. Class is loaded at init phase and
 * executed at run phase.
 */
public class JavaMonTask extends AbstractMonTask {
	/**
	 * NullMessageSubmitter used in case sending messages is disabled.
	 */
	public static final NullMessageSubmitter NULL_MESSAGE_SUBMITTER = new NullMessageSubmitter();

	/**
	 * performance collection is switched off by phrase NOPERF if used after |
	 * in monitor path {package}.{class_name}|NOPERF
	 */
	public static final String NOPERF = "NOPERF";

	/**
	 * loaded class.
	 */
	private Class m_monitor = null;

	/**
	 * array of monitor instances one per object.
	 */
	private ArrayList<IMonitor> m_instances = new ArrayList<IMonitor>();

	/**
	 * array of hosts one per object.
	 */
	private ArrayList<String> m_hosts = new ArrayList<String>();

	/**
	 * array of objects.
	 */
	private ArrayList<String> m_objects = new ArrayList<String>();

	/**
	 * arguments of java monitor.
	 */
	private String m_parameters[] = null;

	/**
	 * variable to identify if monitor is hybrid type (created from a
	 * MsgPolicy).
	 */
	private boolean m_isHybrid = false;

	/**
	 * policy name.
	 */
	private String m_policyName = null;

	/**
	 * Policy checked at runtime for enabling and deactivation before runs and when choosing a
	 * message submitter.
	 */
	public AbstractPolicy m_policy = null;

	/**
	 * Constructor.
	 * 
	 * @param pol
	 *            MsgPolicy, the policy itself in which program= is to be
	 *            executed.
	 * @throws JavaMonitorExeption
	 */
	public JavaMonTask(MsgPolicy pol) throws JavaMonitorExeption {
		super(pol.getName());
		m_policy = pol;
		this.setInterval(Interval.parseInterval(pol.getIntervalStr(), 60));
		setType(1);
		m_policyName = pol.getName();
		// Marks the task as built from a MsgPolicy, so runMonitor sends messages or heartbeats
		// instead of parsing values.
		m_isHybrid = true;
		// init the monitor
		try {
			// m_parameters is assigned before initJavaMonitor because onInit edits this same
			// array, and createMonitor then receives the edited values.
			m_parameters = pol.getParameters();
			initJavaMonitor(pol.getName(), pol.getBinary(), m_parameters);
		} catch (Throwable e) {
			RTLogger.print(3, "JAVAMON_INIT: ", e);
			if (e instanceof JavaMonitorExeption) {
				throw (JavaMonitorExeption) e;
			}
			throw new JavaMonitorExeption("Java Monitor can't be initialized");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param pol
	 *            MonPolicy.
	 * @throws JavaMonitorExeption
	 */
	public JavaMonTask(Policy pol) throws JavaMonitorExeption {
		super(pol.getName());
		m_policyName = pol.getName();
		m_policy = pol;
		this.setInterval(Interval.parseInterval(pol.getIntervalStr(), 60));
		this.setType(1);
		try {
			String str = pol.getMonprog();
			int firstSpace = str.indexOf(" ");
			int firstNL = str.indexOf('\n');
			String parameters = null;
			// A newline selects the line format even when a space is present, with the class on
			// the first line and one argument per later line. Example: "com.x.Mon\n-a\nb" gives
			// class "com.x.Mon" and arguments ["-a","b"]. With neither a space nor a newline, the
			// whole string is the class and there are no arguments.
			if (((firstSpace == -1) || (firstNL != -1))) {
				String[] params = new String[0];
				String className = str;
				if (str.indexOf('\n') != -1) {
					// string should be splited
					str = str.replace("\r", "");
					String[] all = str.split("[\n]");
					className = all[0];
					if (all.length > 1) {
						params = new String[all.length - 1];
						for (int i = 1; i < all.length; i++) {
							params[i - 1] = all[i];
						}
					}
				}
				m_parameters = params;
				initJavaMonitor(pol.getName(), className, m_parameters);
			} else {
				// Example: "com.x.Mon -a b" gives class "com.x.Mon" and the single argument "-a
				// b"; the rest of the line is not split further.
				String className = str.substring(0, firstSpace);
				parameters = str.substring(firstSpace + 1);
				m_parameters = new String[] { parameters };
				initJavaMonitor(pol.getName(), className, m_parameters);
			}
		} catch (Throwable e) {
			RTLogger.print(3, "JAVAMON_INIT: ", e);
			if (e instanceof JavaMonitorExeption) {
				throw (JavaMonitorExeption) e;
			}
			throw new JavaMonitorExeption("Java Monitor can't be initialized");
		}
	}

	public String getClassName() {
		return "" + m_monitor.getName();
	}

	/**
	 * Load class and check if class implements all required interfaces.
	 * 
	 * @throws JavaMonitorExeption
	 */
	private void initJavaMonitor(String monName, String className,
			String[] parameters) throws JavaMonitorExeption {

		try {

			// check className for NOPERF

			int pipe = className.indexOf('|');

			if (pipe != -1) {
				String pdca = className.substring(pipe + 1);
				className = className.substring(0, pipe);

				if (pdca.trim().equalsIgnoreCase(NOPERF)) {
					m_isPerformanceCollectionActivated = false;

				}
			}

			// must trim
			className = className.trim();
			monName = monName.trim();

			// The class is resolved through BMClassLoader, and that loader becomes the thread's
			// context loader so classes the monitor loads later are found the same way.
			m_monitor = BMClassLoader.findClass2(className);
			Thread.currentThread()
					.setContextClassLoader(BMClassLoader.getInstance());
			// The check passes if the class implements any one of the three monitor interfaces.
			if (!IMonitor.class.isAssignableFrom(m_monitor)
					&& !IMonitorExt.class.isAssignableFrom(m_monitor)
					&& !IMonitorExtPerf.class.isAssignableFrom(m_monitor)) {
				throw new JavaMonitorExeption("JM002 Class " + className
						+ " is invalid. Must implement at least "
						+ "IMonitor interface.");
			}
			
			try {
				// onInit runs after the class is known but before any instance exists. It resolves
				// placeholders in the parameters and sets the m_flagMask bits that decide whether
				// one instance or many are created.
				this.onInit();
			} catch(Exception e1) {
				throw new JavaMonitorExeption("JM008 onInit exec failed.");
			}

			// Request a new instance
			if (((m_flagMask & 4) == 0)
					&& ((m_flagMask & 8) == 0)) {

				// no Host/Objects provided
				// monitor may start simple without Host/Objects

				createMonitor(monName, parameters, null, null);

			} else {

				// ok, at least Host or OO is provided, prepare array of
				// variables to iterate and start
				String origTextObj = null;
				// Bit 4 means objects were given and bit 8 means nodes were given. A side that was
				// not given gets a one-element default, the empty object or the agent host, so the
				// loops below still run once for it.
				String[] objects = { "" }; // by default, object is empty
				if ((m_flagMask & 4) != 0) {
					// Only the first map entry is used; its key is the placeholder text in the
					// parameters and its value the list of replacements.
					origTextObj = m_onObjects.keySet().iterator()
							.next();
					objects = m_onObjects.get(origTextObj);
				}
				String origTextNode = null;
				String[] nodes = { AgentEngine.getInstance().getAgentHostname() };
				if ((m_flagMask & 8) != 0) {
					origTextNode = m_onNodes.keySet().iterator()
							.next();
					nodes = m_onNodes.get(origTextNode);
				}

				// One instance is created per node and object pair, each with its own copy of the
				// parameters. Example: nodes ["h1","h2"] and objects ["a","b"] give four
				// instances, and with placeholder "OBJ" an argument "x=OBJ" becomes "x=a" or
				// "x=b".
				for (int i = 0; i < nodes.length; i++) {
					for (int j = 0; j < objects.length; j++) {
						// prepare array of parameters by replacing names by
						// values
						String nParameters[] = new String[parameters.length];
						for (int k = 0; k < parameters.length; k++) {
							nParameters[k] = parameters[k];
							// The object placeholder is replaced before the node placeholder, so
							// the node replacement also applies to text that came from an object
							// value.
							if (origTextObj != null) {
								nParameters[k] = nParameters[k].replace(
										origTextObj, objects[j]);
							}
							if (origTextNode != null) {
								nParameters[k] = nParameters[k].replace(
										origTextNode, nodes[i]);
							}

						}
						createMonitor(monName, nParameters, nodes[i],
								objects[j]);
					}
				}

			}

		} catch (UnsupportedClassVersionError bv) {
			// this exception will be triggered if JDK version is lower than
			// needed by thirdparty component
			throw new JavaMonitorExeption("JM016 " + bv.getMessage());

		} catch (ClassNotFoundException e) {
			throw new JavaMonitorExeption("JM001 Class " + className
					+ " not found.");
		}
	}

	/**
	 * Creates one instance by invoking the monitor class's static getInstance with a null target,
	 * then records it with its host and object. The form taking String[] is tried first, and the
	 * String form only when the first is absent. Absence of both ends as JM004, and the other
	 * reflection failures map to JM003, JM005 and JM006.
	 */
	private void createMonitor(String monName, String[] parameters,
			String host, String object) throws JavaMonitorExeption {
		try {
			Method m = null;
			IMonitor instance;
			try {
				// first we try to call getInstance method with String[]
				// parameters
				m = m_monitor.getMethod("getInstance", new Class[] {
						String.class, String[].class });
				instance = (IMonitor) m.invoke(null,
						new Object[] { monName, parameters });
				// All three lists are appended together so their indexes stay aligned.
				m_instances.add(instance);
				m_hosts.add(host);
				m_objects.add(object);
				try {
					// This form gets the submitter chosen by setMessageSubmitter. Extended
					// monitors also receive the interval and this task as monitor and performance
					// submitter.
					this.setMessageSubmitter(instance);
					if (instance instanceof IMonitorExt) {
						// this implementation is extended
						((IMonitorExt) instance).setInterval(this
									.getInterval());
						((IMonitorExt) instance).setMonitorSubmitter(this);
					}
					if (instance instanceof IMonitorExtPerf) {
						((IMonitorExtPerf) instance).setPerfSubmitter(this);
					}
				} catch (Throwable te) {
					RTLogger.print(2, "JM009 ", te);
					throw new JavaMonitorExeption(
							"JM009 Monitor does not support Monitor submitter. "
									+ getClassName());
				}

			} catch (NoSuchMethodException e) {
				// if failed, try to call getInstance(String, String)
				// it's required to convert parameters to proper cmd line
				// string.
				m = m_monitor.getMethod("getInstance", new Class[] {
						String.class, String.class });
				// Arguments are joined with single spaces and trimmed, so ["-a","b"] becomes "-a
				// b".
				StringBuffer inBuff = new StringBuffer();
				for (int i = 0; i < parameters.length; i++) {
					inBuff.append(parameters[i]).append(' ');
				}
				instance = (IMonitor) m.invoke(null, new Object[] {
						monName, inBuff.toString().trim() });
				m_instances.add(instance);
				m_hosts.add(host);
				m_objects.add(object);
				try {
					// At creation this form gets the agent engine directly; onStartRun later
					// replaces it with the policy-checked choice.
					instance.setMessageSubmitter(AgentEngine.getInstance());

					if (instance instanceof IMonitorExt) {
						// this implementation is extended
						((IMonitorExt) instance).setInterval(this
									.getInterval());
						((IMonitorExt) instance).setMonitorSubmitter(this);
					}
					if (instance instanceof IMonitorExtPerf) {
						((IMonitorExtPerf) instance).setPerfSubmitter(this);
					}
				} catch (Throwable te) {
					RTLogger.print(2, "JM007 ", te);
					throw new JavaMonitorExeption(
							"JM007 Does not support Message submitter. "
									+ getClassName());
				}

			}
			// Either getInstance form: a monitor class that is also an ILookup is registered as a
			// lookup service.
			if (ILookup.class.isAssignableFrom(m_monitor)) {
				((Env) Env.getInstance())
						.registerLookupService((ILookup) instance);
			}
		} catch (SecurityException e) {
			throw new JavaMonitorExeption(
					"JM003 security exception on getInstance");
		} catch (NoSuchMethodException e) {
			throw new JavaMonitorExeption(
					"JM004 None of 2 acceptable getInstance "
							+ "methods are implemented");
		} catch (InvocationTargetException e) {
			// The target's message and its frames from getStackTrace are added so the factory's
			// own failure shows in the error.
			if (e.getTargetException() != null) {
				throw new JavaMonitorExeption(
						"JM005 method invocation failed." + '\n' + "->"
								+ e.getTargetException().getMessage()
								+ "\nCaused by:\n"
								+ getStackTrace(e.getTargetException()));
			} else {
				throw new JavaMonitorExeption(
						"JM005 method invocation failed");
			}
		} catch (IllegalAccessException e) {
			throw new JavaMonitorExeption("JM006 IllegalAccessException");
		}
	}

	/**
	 * Uses the agent engine only while the policy is enabled at runtime and outside its
	 * deactivation time, and the null submitter otherwise. It is called at creation and again at
	 * each run start, so policy changes take effect without new instances.
	 */
	private void setMessageSubmitter(IMonitor instance) {
		IMessage submitter = NULL_MESSAGE_SUBMITTER;
		if (m_policy.isEnabledCheckRuntime(Env.getInstance())) {
			if (!((m_policy)
					.isDeactivationTime(System.currentTimeMillis()))) {
				submitter = AgentEngine.getInstance();
			}
		}

		instance.setMessageSubmitter(submitter);
	}

	/**
	 * Method is called at run phase.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onGetData() {
		// && binds tighter than ||, so instances run in three cases: a hybrid task whose class
		// simple name starts with LogFile or MPathLogFile, a NullMonSubmitter, or an enabled
		// policy that is not deactivated. The first two cases run even when the policy check
		// fails.
		if (m_isHybrid
				&& ((m_monitor.getSimpleName().startsWith("LogFile")) || (m_monitor
						.getSimpleName().startsWith("MPathLogFile")))
				|| (this instanceof NullMonSubmitter)
				|| ((m_policy.isEnabledCheckRuntime(Env.getInstance()) && !((m_policy)
						.isDeactivationTime(System.currentTimeMillis()))))) {
			for (int i = 0; i < m_instances.size(); i++) {
				// m_host and m_object are set before each run so submitValue tags the values with
				// that instance's own target.
				this.m_host = m_hosts.get(i);
				this.m_object = m_objects.get(i);
				runMonitor(m_instances.get(i));
			}
		}
		return true;
	}

	private void runMonitor(IMonitor instance) {  
		try {
			// A null result submits nothing.
			String result = instance.runMonitor();
			if (result != null) {
				if (m_isHybrid) {
					// For these log file monitors only a 0.0 value under the policy name is
					// submitted; the returned text is not sent.
					if ((m_monitor.getSimpleName().startsWith("LogFile"))
							|| (m_monitor.getSimpleName().startsWith("MPathLogFile"))) {
						// MonitorValue is submitted each time
						MonitorValue mv = new MonitorValue(0.0,
								System.currentTimeMillis(), m_policyName, "");
						AgentEngine.getInstance().getSubmitter().submit(mv);
					} else {
						doMessage(result);
					}
				} else {
					// Non-hybrid output is parsed as one value per line, and a single-line result
					// goes straight to submitValue.
					MonParser mp = new MonParser();
					if (result.indexOf('\n') != -1) {
						String arr[] = result.split("\\Q\n\\E");
						for (int i = 0; i < arr.length; i++) {
							// condition is always true, every line is
							// submitted
							if (arr[i].trim().length() >= 0) {
								submitValue(arr[i], mp);
							}
						}
					} else {
						submitValue(result, mp);
					}
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures are logged and reported as a minor message from the agent host, so
			// the loop in onGetData goes on to the next instance.
			RTLogger.print(2, "", e);
			AgentEngine
					.getInstance()
					.sendMessage(
							AgentEngine.getInstance().getAgentHostname(),
							"BOOM_AGENT",
							"JAVA_MONITOR",
							m_policyName,
							"Java monitor failed during execution.\n"
									+ e.getMessage() + '\n'
									+ getStackTrace(e), "minor", null);
		}
	}

	/**
	 * A 0.0 heartbeat value is submitted first. The text is then sent with severity "unknown" and
	 * the policy name among the optional variables.
	 */
	private void doMessage(String result) {
		MonitorValue mv = new MonitorValue(0.0, System.currentTimeMillis(),
				m_policyName, "");
		AgentEngine.getInstance().getSubmitter().submit(mv);
		String msg = result;
		// Example: a 3000-character result is cut to 2042 characters plus "@MAX@", 2047 in all.
		if (msg.length() > 2048) {
			msg = msg.substring(0, 2042) + "@MAX@";
		}
		RTLogger.print(6, "NAGIN OUT: " + msg);
		String severity = "unknown";

		HashMap optVars = new HashMap();
		optVars.put("POLICY_NAME", m_policyName);
		if (m_parameters != null) {
			// POLICY_CALL is set from the first parameter only when there are at least two
			// parameters.
			if (m_parameters.length > 1) {
				optVars.put("POLICY_CALL", m_parameters[0]);
			}
		}

		AgentEngine
				.getInstance()
				.sendMessage(AgentEngine.getInstance().getAgentHostname(),
						"NAGIN", "NAGIN", "", msg, severity, optVars);
	}

	/**
	 * Lines the parser returns null for are only logged. Node and object are overwritten only when
	 * the current instance has them; otherwise the parsed values stay.
	 */
	private void submitValue(String result, MonParser mp) {
		MonitorValue mv = mp.parse(result);
		if (mv != null) {
			RTLogger.print(3, "mon value received. {" + result + "}");
			if (m_host != null) {
				mv.p10_node = m_host;
			}
			if (m_object != null) {
				mv.p3_object = m_object;
			}
			AgentEngine.getInstance().getSubmitter().submit(mv);
		} else {
			RTLogger
					.print(3, "mon value has wrong format. {" + result + "}");
		}
	}
	
	/**
	 * init method
	 */
	@Override
	public boolean onInit() throws Exception {
		// Results are written back into m_parameters, the same array initJavaMonitor passes on to
		// createMonitor.
		if (m_parameters != null) {
			for (int i = 0; i < m_parameters.length; i++) {

				// Every "<$NAME>" is replaced literally by the name. The interval is in milliseconds
				// and is written in seconds, so 60000 becomes "60".
				m_parameters[i] = m_parameters[i].replace("<$NAME>", getName());
				m_parameters[i] = m_parameters[i].replaceAll(
						"\\Q<$INTERVAL>\\E", "" + (getInterval() / 1000));
	            
	            // replace global variables if set
	            m_parameters[i] = replaceGlobalVariables(m_parameters[i]); 
	            
	            // Bits 1, 0x10 and 0x20 of the returned mask select the onInit, trigger and
	            // stopper pre-executions resolved here; other bits such as 4 and 8 only reach
	            // m_flagMask.
	            int flagMask = fillInitStartExecs(m_parameters[i]);
	            if (flagMask > 0) {
					if ((flagMask & 1) != 0) {

						m_parameters[i] = resolvePreExecs(getOnInitExec(),
								m_parameters[i], "onInit",
								AgentEngine.getInstance().FILE_SPI_DIR);
					}
					if ((flagMask & 0x10) != 0) {
    
						m_parameters[i] = resolvePreExecs(getTriggerExec(),
								m_parameters[i], "trigger",
								AgentEngine.getInstance().FILE_SPI_DIR);
					}
					if ((flagMask & 0x20) != 0) {
    
						m_parameters[i] = resolvePreExecs(getStopperExec(),
								m_parameters[i], "stopper",
								AgentEngine.getInstance().FILE_SPI_DIR);
					}
	            }
	            
	            
				// Bits are ORed across all parameters, so a mode switched on by any one parameter
				// applies to the whole task.
				m_flagMask |= flagMask;
			}
		}
		return true;
	}

	@Override
	public boolean onStartRun() {
		if (m_policy.isEnabledCheckRuntime(Env.getInstance())
				&& !((m_policy)
						.isDeactivationTime(System.currentTimeMillis()))) {
			RTLogger.print(5, "Start monitor " + getName());
			// The call is registered to expire one second before the next interval; an interval of
			// 60000 gives now plus 59000.
			long expirationTime = System.currentTimeMillis() + getInterval()
					- 1000;
			Tracker.registerLastMonitorCall(getName(), expirationTime);
		}
		// The submitter is chosen again for every instance at each run start.
		for (int i = 0; i < m_instances.size(); i++) {
			setMessageSubmitter(m_instances.get(i));
		}
		return true;
	}

	@Override
	public boolean onStopRun() {

		RTLogger.print(5, "Stop monitor " + getName());
		if (!m_policy.isEnabledCheckRuntime(Env.getInstance())
				|| (m_policy)
						.isDeactivationTime(System.currentTimeMillis())) {
			// The monitor is unregistered only while the policy is disabled or deactivated, with
			// expiry one interval plus 50000 past now.
			long expirationTime = System.currentTimeMillis() + getInterval()
					+ 50000;
			Tracker.unregisterMonitor(getName(), expirationTime);
		}

		// KPI
		if (m_perfDataArray.size() > 0) {
			SendPerfToServer sts = new SendPerfToServer();
			sts.enqueuePerfRecord(m_perfDataArray);
			m_perfDataArray.clear();
		}

		return true;
	}

	/**
	 * Job Done.
	 * 
	 * @return
	 */
	@Override
	protected boolean onStopTask() {
		// Each instance is stopped and, if it is an ILookup, removed from the lookup registry.
		// Failures are ignored in separate blocks so one instance cannot block stopping or
		// unregistering the others.
		for (int i = 0; i < m_instances.size(); i++) {
			IMonitor iMonitor = m_instances.get(i);
			try {
				iMonitor.stop();
			} catch (Throwable e) {
			}

			try {
				if (iMonitor instanceof ILookup) {
					((Env) Env.getInstance())
							.unregisterLookupService(((ILookup) iMonitor)
									.getName());
				}
			} catch (Throwable e) {
			}
		}
		return true;
	}

	@Override
	public boolean refresh() {
		return true;
	}

	/**
	 * Builds the exception class, then ": ", then one stack frame per line, without the message; a
	 * null exception gives an empty string.
	 */
	public String getStackTrace(Throwable e) {
		StringBuffer sb = new StringBuffer();
		if (e != null) {
			sb.append(e.getClass()).append(": ");
			StackTraceElement els[] = e.getStackTrace();
			if (els != null) {
				for (int i = 0; i < els.length; i++) {
					sb.append(els[i].toString()).append('\n');
				}
			}
		}
		return sb.toString();
	}

}

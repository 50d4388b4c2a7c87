/*
 * Runs an external monitor program on a schedule and turns each line it prints into a MonitorValue
 * that is handed to the engine's submitter. Both constructors build the command line from the
 * policy's monitor program. After a leading '#' the program is taken as written; otherwise it is
 * prefixed with the engine's spi directory. They then call onInit, which substitutes placeholders
 * and resolves the init, trigger and stopper pre-execs according to the flag mask. Each run goes
 * through onStartRun, onGetData and onStopRun, and all three consult the policy's enabled and
 * deactivation-time checks. When the flag mask asks for objects or nodes, the command runs once
 * per node and object pair.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.os.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MonTask extends AbstractMonTask {

	/**
	 * Command line for every run, finished by the constructor and onInit. onGetData works on a
	 * local copy, so per-run substitutions never change this field.
	 */
	public String m_exec = null;

	public long m_lastStarted = 0; // last monitor started
	/**
	 * Set by either constructor and consulted on every run for the enabled and deactivation-time
	 * checks.
	 */
	public AbstractPolicy m_policy = null;

	/**
	 * Unlike the Policy constructor, this one leaves "<$NAME>" for onInit to replace with
	 * getName().
	 */
	public MonTask(MsgPolicy mp) {
		super(mp.getName());
		
		m_policy = mp;
		String exec = mp.getMonprog();

		// getInterval() is treated as milliseconds in this class: it is divided by 1000 for the
		// exec timeout and for "<$INTERVAL>".
		setInterval(Interval.parseInterval(mp.getIntervalStr(), 60));
		if (exec == null || exec.length() == 0) {
			throw new RuntimeException("Nothing to execute.");
		}
		// With a leading '#' the '#' is stripped and no spi directory is prepended, so "#check.sh
		// arg" becomes "check.sh arg".
		if (exec.charAt(0) == '#') {
			m_exec = exec.substring(1);
		} else {
			String spidir = AgentEngine.getInstance().DIR_MAIN + File.separator + "spi";
			m_exec = spidir + File.separator + exec;

			// quote the spi directory after its first two characters
			if (SystemUtils.OS == 1) {
				spidir = spidir.substring(0, 2) + "\"" + spidir.substring(2) + "\"";
				// m_exec is rebuilt here because the first assignment used the unquoted spidir.
				m_exec = spidir + File.separator + exec;
			}
		}

		// The command is flattened to one line: '\n' becomes a space and '\r' is dropped, so
		// "a\r\nb" becomes "a b".
		String replace = m_exec.replace('\n', ' ');
		replace = replace.replace("\r", "");
		m_exec = replace;

		// onInit must run last because it rewrites the finished m_exec in place. Any exception it
		// throws is rethrown as a RuntimeException that carries only the message.
		try {
			onInit();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Builds the command the same way as the MsgPolicy constructor, except that "<$NAME>" is
	 * replaced here with pol.getName() before onInit runs.
	 */
	public MonTask(Policy pol) {
		super(pol.getName());
		m_policy = pol;
		setInterval(Interval.parseInterval(pol.getIntervalStr(), 60));
		if (pol.getMonprog() == null || pol.getMonprog().length() == 0) {
			throw new RuntimeException("Nothing to execute.");
		}
		if (pol.getMonprog().charAt(0) == '#') {
			m_exec = pol.getMonprog().substring(1);
		} else {
			String spidir = AgentEngine.getInstance().DIR_MAIN + File.separator + "spi";
			m_exec = spidir + File.separator + pol.getMonprog();
			// quote the spi directory after its first two characters
			if (SystemUtils.OS == 1) {
				spidir = spidir.substring(0, 2) + "\"" + spidir.substring(2) + "\"";
				m_exec = spidir + File.separator + pol.getMonprog();
			}
		}

		// Every "<$NAME>" is replaced literally by the policy name.
		m_exec = m_exec.replace("<$NAME>", pol.getName());

		String replace = m_exec.replace('\n', ' ');
		replace = replace.replace("\r", "");
		m_exec = replace;

		try {
			onInit();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public boolean refresh() {
		return true;
	}

	@Override
	public boolean onGetData() {
		// A disabled or deactivated policy counts as a successful run in which nothing is
		// executed.
		if (!m_policy.isEnabledCheckRuntime(Env.getInstance()) ||
			m_policy.isDeactivationTime(System.currentTimeMillis())) {
	
			return true;
		}
		
		// onStart pre-execs are resolved into this local copy on every run, so m_exec keeps its
		// placeholders for later runs. If resolving throws, an internal message is sent and the
		// run reports failure.
		String exec = m_exec;
		Map onStart = this.getOnStartExec();
		if (onStart != null && onStart.size() > 0) {
			try {
				exec = resolvePreExecs(onStart, exec, "onStart", AgentEngine.getInstance().FILE_SPI_DIR);
			} catch (Throwable ex) {
				AgentEngine.getInstance().sendInternalMessageDupl("Monitor failed to start.\n" + ex.getMessage(), 2, "MONITOR", this.getName());
				return false;
			}
		}
		
		boolean isOK = false;
		// flag 4: run on objects, flag 8: run on nodes
		if ((m_flagMask & 4) == 0 && (m_flagMask & 8) == 0) {
			//no objects and no nodes for exec

			isOK = execute(exec, isOK, null, null);
		} else {
			String origTextObj = null;
			// The defaults of one empty object and the agent's own hostname make the nested loop
			// run exactly once along any axis that is not requested.
			String[] objects = {""};
			if ((m_flagMask & 4) != 0) {
				// Only the first key is used: its text is the placeholder to replace, and its
				// value is the list of substitutes.
				origTextObj = m_onObjects.keySet().iterator().next();
				objects = m_onObjects.get(origTextObj);
			}

			String origTextNode = null;
			String[] nodes = {AgentEngine.getInstance().getAgentHostname()};
			if ((m_flagMask & 8) != 0) {
				origTextNode = m_onNodes.keySet().iterator().next();
				nodes = m_onNodes.get(origTextNode);
			}
			
			String baseExec = exec;
			// For example, 2 nodes and 3 objects give 6 executions. Each one starts from baseExec,
			// so replacements from the previous pass do not carry over.
			for (int i = 0; i < nodes.length; i++) {
				for (int j = 0; j < objects.length; j++) {
					exec = ""+baseExec;
					if (origTextObj != null) {
						exec = exec.replace(origTextObj, objects[j]);
					}
					if (origTextNode != null) {
						exec = exec.replace(origTextNode, nodes[i]);
					}
					// execute only ever sets isOK to true, so the run succeeds if any single
					// execution succeeded.
					isOK = execute(exec, isOK, objects[j], nodes[i]);
				}
			}
		}
		return isOK;
	}
	
	/**
	 * Runs one command in the spi directory with the interval in seconds as the third argument, so
	 * a 60000 ms interval passes 60. Each output line is parsed with one MonParser per call, and
	 * every non-null value is submitted.
	 */
	private boolean execute(String exec, boolean isOK, String object, String node) {
		try {
			ExecResult er = ExecUtils.exec2(exec, AgentEngine.getInstance().FILE_SPI_DIR, (int) (getInterval() / 1000));
			if (er != null && er.resultCode == 0) {
				MonParser mp = new MonParser();
				for (int i = 0; i < er.m_outMessages.size(); i++) {
					MonitorValue mv = mp.parse(er.m_outMessages.get(i));

					// The loop's object and node fill in only the fields that the program's output
					// left null or empty, so values printed by the program take precedence.
					if (mv != null && object != null && (mv.p3_object == null || mv.p3_object.length() == 0)) {
						mv.p3_object = object;
					}
					if (mv != null && node != null && (mv.p10_node == null || mv.p10_node.length() == 0)) {
						mv.p10_node = node;
					}
					RTLogger.print(3, "mon value received. {" + mv + "}");
					if (mv != null) {
						AgentEngine.getInstance().getSubmitter().submit(mv);
					}
				}
				isOK = true;
			} else {
				// Both a null result and a non-zero result code count as failure. Error lines are
				// joined with '\n' for the log and for the internal message.
				RTLogger.print(2, "Monitor " + getName() + " failed. " + er);
				StringBuffer err = new StringBuffer();
				for (int i = 0; er != null && er.m_errorMessages != null && i < er.m_errorMessages.size(); i++) {
					err.append(er.m_errorMessages.get(i));
					if (i < er.m_errorMessages.size() - 1) {
						err.append('\n');
					}
				}
				RTLogger.print(3, err.toString());
				// on this exit code the run is repeated instead of reported
				if (er != null && er.resultCode == -1073741502) {
					AgentEngine.getInstance().getScheduler().repeatMe(this);
				} else {
					AgentEngine.getInstance().sendInternalMessageDupl("Monitor failed to start.\n" + err.toString(), 2, "MONITOR", this.getName());
				}
			}

		} catch (IOException e) {
			// An IOException is reported through sendInternalMessage instead of the Dupl variant
			// and leaves isOK unchanged.
			RTLogger.print(1, "cant start monitor " + getName(), e);
			AgentEngine.getInstance().sendInternalMessage("Monitor failed to start.\n" + e.getMessage(), 2, "MONITOR", this.getName());
		}
		return isOK;

	}

	/**
	 * Replaces "<$NAME>", then "<$INTERVAL>" with whole seconds (300000 ms gives "300"), then
	 * global variables. Only after that does fillInitStartExecs compute the flag mask from the
	 * finished string. The onInit (bit 1), trigger (0x10) and stopper (0x20) pre-execs are
	 * resolved into m_exec once here, while onStart is resolved on every run.
	 */
	@Override
	public boolean onInit() throws Exception {
		m_exec = m_exec.replace("<$NAME>", getName());
		// \Q...\E makes '<', '$' and '>' literal in the regular expression.
		m_exec = m_exec.replaceAll("\\Q<$INTERVAL>\\E", "" + getInterval() / 1000);
		m_exec = replaceGlobalVariables(m_exec);

		m_flagMask = fillInitStartExecs(m_exec);

		if (m_flagMask > 0) {
			if ((m_flagMask & 1) != 0) {
				m_exec = resolvePreExecs(getOnInitExec(), m_exec, "onInit", AgentEngine.getInstance().FILE_SPI_DIR);
			}

			if ((m_flagMask & 0x10) != 0) {
				m_exec = resolvePreExecs(getTriggerExec(), m_exec, "trigger", AgentEngine.getInstance().FILE_SPI_DIR);
			}

			if ((m_flagMask & 0x20) != 0) {
				m_exec = resolvePreExecs(getStopperExec(), m_exec, "stopper", AgentEngine.getInstance().FILE_SPI_DIR);
			}
		}
		return true;
	}

	@Override
	protected boolean onStopTask() {
		return true;
	}

	@Override
	public boolean onStartRun() {
		if (!m_policy.isEnabledCheckRuntime(Env.getInstance()) ||
			m_policy.isDeactivationTime(System.currentTimeMillis())) {
			return true;
		}
		
		RTLogger.print(5, "Start monitor " + getName());
		// The run is expected to end one second before the next interval elapses: starting at time
		// T with a 60000 ms interval, the tracker gets T+59000.
		long expirationTime = System.currentTimeMillis() + getInterval() - 1000;
		Tracker.registerLastMonitorCall(getName(), expirationTime);
		return true;
	}

	@Override
	public boolean onStopRun() {
		RTLogger.print(5, "Stop monitor " + getName());
		if (!m_policy.isEnabledCheckRuntime(Env.getInstance()) ||
			m_policy.isDeactivationTime(System.currentTimeMillis())) {
	
			//terminated and unregistered in disabled deactivation time
			long expirationTime = System.currentTimeMillis() + getInterval() + 50000;
			// Only a disabled or deactivated policy is unregistered, with an expiration of now
			// plus the interval plus 50000 ms, for example 110000 ms ahead for a 60000 ms
			// interval.
			Tracker.unregisterMonitor(getName(), expirationTime);
		}
		return true;
	}
}

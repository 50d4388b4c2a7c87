/*
 * Runs a worker thread that drains the command queue held by its SlaveServerCard
 * (m_ssc.m_commands) over a single socket to that slave. The start overloads queue work, either as
 * a CMD or as a ctrl.sc.ServerClient, and skip any item that is already queued. The run loop calls
 * process once per round; process reopens the socket if it is closed, then polls one item and runs
 * it, or sends a PING when the queue is empty. Each outcome is reported back to the card through
 * handleSucessCommands or handleFailedCommand. The synchronous run overloads cannot be used on
 * this class.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.dalsano.SocketUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerClientQ extends ServerClient {
	protected static final String PING = "PING";
	protected AtomicBoolean m_running = new AtomicBoolean(true);
	/**
	 * Changes only through compareAndSet, so the "restored" and "failed" messages are logged once
	 * per state change, not once per round.
	 */
	protected AtomicBoolean isONLINE = new AtomicBoolean(false);

	public ServerClientQ(SlaveServerCard ssc) {
		super(ssc);
	}

	@Override
	public void run() {

		// Limits logging of unexpected errors from a round to at most one entry per second.
		long lasterror = 0;
		try {
			while (m_running.get()) {
				try {
					process();
					// Waits up to 30 × 100 ms = 3 s and stops early once something is queued, so
					// an idle connection sends a PING about every 3 s.
					for (int i = 0; i < 30 && m_ssc.m_commands.size()==0; i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							// Restores the interrupt flag and ends only this wait; the outer loop
							// keeps going while m_running is true.
							Thread.currentThread().interrupt();
							break;
						}
					}

				} catch (Throwable e) {
					if (lasterror+1000<System.currentTimeMillis()) {
						lasterror = System.currentTimeMillis();
						RTLogger.print(2,"SCQ",e);
					}
				}
			}
		} catch (Exception e) {
			RTLogger.print(2,"SCQ - error",e);
		} finally {
			SocketUtils.closeSocket(m_sock);
			m_running.compareAndSet(true, false);
		}

	}

	private void process() {
		try {
			// Reset at the start of every round; only processCMD sets it again.
			m_command = null;
			if (m_sock == null || m_sock.isClosed()) {
				openSocket();
				RTLogger.print(4,m_ssc+" cmd Queue size="+m_ssc.m_commands.size());
			}
			if (m_ssc.m_commands.size()>10) {
				RTLogger.print(4,m_ssc+" cmd Queue size="+m_ssc.m_commands.size());
			}
			// poll removes the head of the queue, or returns null when the queue is empty, which
			// sends the round to the PING branch.
			Object object = m_ssc.m_commands.poll();
			if (object != null) {
				if (object instanceof CMD) {
					processCMD(object);
				} else if (object instanceof com.britevio.ctrl.sc.ServerClient)  {
					isFinished = false;
					isOKFinished = false;
					com.britevio.ctrl.sc.ServerClient sc = (com.britevio.ctrl.sc.ServerClient)object;
					// The queued client runs its whole exchange directly on this connection's open
					// streams.
					sc.runDirect(m_is, m_os);
					isOKFinished= sc.isSuccess();
					if (!isOKFinished) {
						RTLogger.print(5,"SCQ error on cmd "+sc.getCommand()+". Result: "+sc.getResultObject());
					}
					isFinished = true;
					sc.postProcess();
				}
			} else {
				m_os.writeUTF(PING);
				// The reply is read and discarded so the stream stays in step for the next
				// request.
				m_is.readUTF(); //ignore
			}
			if (isONLINE.compareAndSet(false, true)) {
				RTLogger.print(1,m_ssc.getHostName()+" SCQ connection restored");
			}
		} catch (final Throwable e) {
			// On any failure the socket is closed, so the next round reopens it. The card is then
			// told the command failed, and the thread pauses 1 s before retrying.
			if (isONLINE.compareAndSet(true, false)) {
				RTLogger.print(1,m_ssc.getHostName()+" SCQ failed",e);
			}
			SocketUtils.closeSocket(m_sock);
			m_ssc.handleFailedCommand(this);
			try { Thread.sleep(1000); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); }
		} finally {
			// Set even after a failure.
			isFinished = true;
		}


	}

	/**
	 * Copies the CMD fields into the inherited client state, runs the command over the open
	 * streams, and reports success to the card only when runCommand returns without throwing.
	 */
	private void processCMD(Object object) throws IOException, InterruptedException {
		final CMD cmd = (CMD)object;
		m_command = cmd.m_command;
		m_action = cmd.m_action;
		m_parameters = cmd.m_params;
		m_object = cmd.m_objects;
		m_events = cmd.m_events;
		m_result = null;
		isOKFinished = false;
		isFinished = false;
		if (RTLogger.getCurrentLevel() >= 5) {
			final StringBuffer sb = new StringBuffer();
			sb.append("Slave: "+m_hostname+" ").append("CMD:").append(m_command);
			// Actions of 1024 characters or more are left out of the log line. 150 parameters log
			// as " A size=150" instead of one entry each.
			if (m_action != null && m_action.length()<1024) {
				sb.append(" P1:").append(m_action);
			}
			if (m_parameters!=null && m_parameters.length>0) {
				if (m_parameters.length<100) {
					for (int i=0; i<m_parameters.length; i++) {
						sb.append(" A").append(i).append(':').append(m_parameters[i]);
					}
				} else {
					sb.append(" A size=").append(m_parameters.length);
				}
			}
			RTLogger.print(5, sb);
		}

		runCommand(m_is, m_os);
		m_ssc.handleSucessCommands(this);
	}
	public  void stopClient() {
		m_running.set(false);
	}
	public boolean isRunning() {
		return m_running.get();
	}
	public boolean isOnline() {
		return isONLINE.get();
	}

	@Override
	public void start(final String command, final String action, final IODataStream[] objects) {
		final CMD cmd = new CMD(command, action, objects);
		addCMD(command, cmd);
	}
	public void start(final String command, final String action, final SEventFwd[] objects) {
		final CMD cmd = new CMD(command, action, objects);
		addCMD(command, cmd);
	}
	@Override
	public void start(final String command, final String action, final String[] parameters) {
		final CMD cmd = new CMD(command, action, parameters);
		addCMD(command, cmd);
	}

	public void start(final com.britevio.ctrl.sc.ServerClient sc) {
		// Duplicate detection depends on the equals method of the queued objects.
		if (!m_ssc.m_commands.contains(sc)) {
			m_ssc.m_commands.offer(sc);
		} else {
			RTLogger.print(4,"Alredy in Queue "+sc);
		}
	}

	private void addCMD(final String command, final CMD cmd) {
		if (!m_ssc.m_commands.contains(cmd)) {
			m_ssc.m_commands.offer(cmd);
			if (m_ssc.m_commands.size()>50) {
				RTLogger.print(4,"SSC Queue size="+m_ssc.m_commands.size());
			}
		} else {
			RTLogger.print(4,"Alredy in Queue "+command);
		}
	}




	/**
	 * Both synchronous run overloads always throw, so callers must queue work through start.
	 */
	@Override
	@Deprecated
	public boolean run(final String command, final String action,
			final IODataStream[] objects) {
		throw new RuntimeException("Incorrect usage of ServiceClientQ");
	}

	@Override
	@Deprecated
	public boolean run(final String command, final String action,
			final String[] parameters) {
		throw new RuntimeException("Incorrect usage of ServiceClientQ");

	}

}

/*
 * Watches the Windows event logs of remote hosts over DCOM/WMI and forwards each newly written
 * record as a message. getInstance makes one listener per "host user password" string and starts a
 * thread for each. All of these listeners share one thread list and one peer list. Each thread
 * waits until the static message submitter is set, then connects to the host's WMI namespace. It
 * subscribes to creation events of Win32_NTLogEvent and loops on NextEvent, passing each record to
 * sendEvent. Calling stop on the returned listener clears the run flag of every peer and
 * interrupts every thread.
 */
package com.britevio.dcom;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class REventLogListener implements IMonitorExt, Runnable {

	private static final String WMI_DEFAULT_NAMESPACE = "ROOT\\CIMV2";
	/**
	 * Volatile because stop writes it from another thread. The run loop checks it before each
	 * event, and the catch block uses it to tell a requested stop from a failure.
	 */
	private volatile boolean m_run = true;
	private List<Thread> m_listeners = new ArrayList<Thread>();
	private List<REventLogListener> m_peers = new ArrayList<REventLogListener>();

	final String QUERY_FOR_ALL_LOG_EVENTS = 
	"SELECT * FROM __InstanceCreationEvent " + 
	"WHERE TargetInstance ISA 'Win32_NTLogEvent'";

	/**
	 * Summed into the ExecNotificationQuery flags. These are WMI's return-immediately and
	 * forward-only flags.
	 */
	final int RETURN_IMMEDIATE = 0x10; 
	final int FORWARD_ONLY = 0x20; 

	/**
	 * Static, so one submitter is shared by every listener. run() waits until it is set.
	 */
	static volatile IMessage m_msgSubmitter = null;

	String m_host = null;
	String m_user = null;
	String m_password = null;
	String m_monitor = null;

	/**
	 * Each listener has its own formatter, used only by its own thread. sendEvent sets the
	 * formatter's time zone before every parse because each record decides between GMT and the
	 * local zone.
	 */
	private SimpleDateFormat m_datetime = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Each parameter is split on whitespace into host, user and password. An entry with fewer than
	 * three tokens throws before its thread starts, but threads started for earlier entries keep
	 * running.
	 */
	public static REventLogListener getInstance(String monitor, String [] parameters) {

		// This first instance only supplies the shared lists. It is replaced on the first
		// iteration and is never started or added to the peers, so it is returned only for an
		// empty array.
		REventLogListener ll = new REventLogListener();
		List<Thread> threads = ll.m_listeners;
		List<REventLogListener> peers = ll.m_peers;
		for (int i = 0; i < parameters.length; i++) {
			ll = new REventLogListener();
			ll.m_listeners = threads;
			ll.m_peers = peers;
			peers.add(ll);
			ll.m_monitor = monitor;
			String [] prm = parameters[i].split("\\s+");
			ll.m_host = prm[0];
			ll.m_user = prm[1];
			ll.m_password = prm[2];
			// The thread starts at once. run then polls until setMessageSubmitter has been called.
			Thread tr = new Thread(ll);
			tr.start();
			ll.m_listeners.add(tr);
		}
		// Returns the last listener created. Because the lists are shared, its stop reaches every
		// listener.
		return ll;
	}
	
	public void run() {
	
		IJIDispatch wbemLocator = null;
		try {
			// getInstance starts this thread before the caller sets the submitter
			while (m_msgSubmitter == null) {
				Thread.sleep(10);
			}
			// getWmiLocator opens the DCOM session. The finally block below releases that session
			// through the locator.
			wbemLocator = getWmiLocator(m_host, m_user, m_password);
	
			// connect to the WMI namespace on host            
			JIVariant[] results = wbemLocator.callMethodA("ConnectServer", new Object [] {new JIString(m_host),
					new JIString(WMI_DEFAULT_NAMESPACE), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
					JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM() 
			}
			);

			// The first result of ConnectServer is the SWbemServices object for the namespace.
			IJIDispatch wbemServices = toIDispatch(results[0]);
			//get ExecNotificationQuery
			JIVariant[] eventSourceSet = wbemServices.callMethodA("ExecNotificationQuery", new Object [] {new JIString(QUERY_FOR_ALL_LOG_EVENTS),  // pass in query

					new JIString("WQL"),
					new JIVariant(new Integer (RETURN_IMMEDIATE + FORWARD_ONLY)) // set flags
			}
			);

			// The first result is the SWbemEventSource that delivers matching events one at a
			// time.
			IJIDispatch wbemEventSource = (IJIDispatch)JIObjectFactory.narrowObject(eventSourceSet[0].getObjectAsComObject());
			System.out.println("Listener started for "+m_host);
			while(m_run) {
				// blocks until the next event arrives
				JIVariant eventAsVariant = ( wbemEventSource.callMethodA ( "NextEvent", 
						new Object [] { JIVariant.OPTIONAL_PARAM()
				}
				)[0] );

				IJIDispatch wbemEvent = 
				toIDispatch(eventAsVariant);

				// The TargetInstance of an __InstanceCreationEvent is the newly created
				// Win32_NTLogEvent record.
				JIVariant f = wbemEvent.get ( "TargetInstance" );

				sendEvent(toIDispatch(f));
			}
		}
		catch(Throwable e) {
			// An exception that arrives after stop, such as one caused by its interrupt, is
			// dropped. Any other exception is reported once as a warning, and the thread then ends
			// without reconnecting.
			if (m_run) {
				m_msgSubmitter.sendMessage(m_host, "NTLog", null, null, "EventListener for host: "+m_host+
						" has been unexpectedly stopped\n"+e.getMessage(), "warning", null);
			} 
		}
		finally {
			// If getWmiLocator failed, wbemLocator is still null here. The resulting exception is
			// swallowed, and getWmiLocator has already destroyed its own session in that case.
			try {JISession.destroySession(wbemLocator.getAssociatedSession()); } catch(Throwable e){}
		}
	}

	/**
	 * Forwards one Win32_NTLogEvent record (the TargetInstance of a creation event) as a message.
	 */
	void sendEvent(IJIDispatch event) throws JIException {
		// Source, record number and event code go into the options as strings. The log file and
		// source become the message group and object.
		HashMap opts = new HashMap();

		String logfile = event.get("LogFile").getObjectAsString2();
		String message = event.get("Message").getObjectAsString2();
		String source = event.get("SourceName").getObjectAsString2();
		opts.put("source", source);
		int recnum = event.get("RecordNumber").getObjectAsInt(); 
		opts.put("recn", ""+recnum);
		int eventcode = event.get("EventCode").getObjectAsInt();
		opts.put("code", ""+eventcode);
		int eventtype = ((JIUnsignedByte)event.get("EventType").getObject()).getValue().intValue();
		String tg = event.get("TimeGenerated").getObjectAsString2();
		// TimeGenerated is a CIM datetime of the form yyyyMMddHHmmss.ffffff followed by a signed
		// offset in minutes. The six digits after the dot are skipped, so "...00.000000+060" gives
		// the offset "+060" and the time part before the dot.
		String off = tg.length() > tg.indexOf('.') + 7 ? tg.substring(tg.indexOf('.') + 7) : "";
		tg = tg.substring(0, tg.indexOf('.'));
		Date now = new Date();
		// On a parse failure the time stays the moment of receipt.
		// A trailing signed minute count is the UTC offset of the record time.
		try{
			// With "+060", the text is parsed as GMT and 60 × 60000 = 3,600,000 ms are subtracted,
			// which gives UTC. A "-" sign instead adds the minutes.
			if (off.matches("[+-]\\d+")) {
				m_datetime.setTimeZone(TimeZone.getTimeZone("GMT"));
				now = new Date(m_datetime.parse(tg).getTime()
						- Integer.parseInt(off.substring(1)) * (off.charAt(0) == '-' ? -60000L : 60000L));
			} else {
				// Without a usable offset, the time is read as local JVM time.
				m_datetime.setTimeZone(TimeZone.getDefault());
				now = m_datetime.parse(tg);
			}
		}catch(ParseException pe){}
		// Date.toString renders the instant in the JVM's default zone.
		opts.put("time", now.toString());
		
		String severity = "normal"; // default is "normal"
		// Win32_NTLogEvent types 1 (error) and 2 (warning) are raised in severity. Information and
		// the audit types keep "normal".
		switch (eventtype) {

			case 1: // EVENTLOG_ERROR_TYPE
				severity = "critical";
				break;
			case 2: // EVENTLOG_WARNING_TYPE
				severity = "minor";
				break;
			default:
				break;
		};
		opts.put("POLICY_NAME", m_monitor);
		opts.put("host", m_host);
		opts.put("winhost", m_host);

		// collapse doubled line breaks in the message text
		message = message.replace("\r\n\r\n", "\r\n");
		m_msgSubmitter.sendMessage(m_host, "NTLog", logfile, source, message, severity, opts);
	}

	/**
	 * Silences j-Interop logging and enables auto-registration, then creates an authenticated
	 * session to the host. It instantiates SWbemLocator there and asks for its IDispatch
	 * interface, the standard automation IID.
	 */
	private IJIDispatch getWmiLocator(String host, String user, String password) throws Exception {

		JISystem.getLogger().setLevel(Level.OFF);
		try { JISystem.setInBuiltLogHandler(false); } catch(Throwable e){}
		JISystem.setAutoRegisteration(true);

		JISession dcomSession = JISession.createSession(host, user, password);
		try {
			dcomSession.useSessionSecurity(true);

			JIComServer wbemLocatorComObj = new JIComServer(JIProgId.valueOf("WbemScripting.SWbemLocator"), host, dcomSession);

			return (IJIDispatch) JIObjectFactory.narrowObject(wbemLocatorComObj.createInstance().queryInterface("00020400-0000-0000-c000-000000000046"));
		} catch (Exception e) {
			// The caller never receives the locator on failure, so this is the only place the
			// session can be released.
			try { JISession.destroySession(dcomSession); } catch(Throwable t){}
			throw e;
		}
	}


	private IJIDispatch toIDispatch (JIVariant comObjectAsVariant) throws JIException { 

		return (IJIDispatch) JIObjectFactory.narrowObject (comObjectAsVariant.getObjectAsComObject ()); 
	}
		
	/**
	 * Events are pushed by the host rather than polled, so the interval is ignored.
	 */
	public void setInterval(long interval) {
	}

	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
	}

	/**
	 * Always reports 0 for the monitor. Event data travel only as messages.
	 */
	public String runMonitor() {
		return m_monitor+"=0";
	}

	/**
	 * The field is static, so setting it through any listener releases all waiting listener
	 * threads.
	 */
	public void setMessageSubmitter(IMessage submitter) {
		m_msgSubmitter = submitter;
	}

	/**
	 * A thread blocked inside NextEvent sees the cleared flag only after that call returns or
	 * throws.
	 */
	public void stop() {
		m_run = false;
		for (int i = 0; i < m_peers.size(); i++) {
			m_peers.get(i).m_run = false;
		}
		for (int i = 0; i < m_listeners.size(); i++) {
			try{
				m_listeners.get(i).interrupt();
			}catch(Throwable e){}
		}
		// Cleared after interrupting, so a second stop has no threads left to interrupt.
		m_listeners.clear();
	}

	/**
	 * Demo: starts listeners for two hosts, then stops them all after any input on standard input.
	 */
	public static void main(String [] args) {
		REventLogListener rl = REventLogListener.getInstance("mon", 
			new String[] {
			"winhost1.example administrator PASSWORD",
			"winhost2.example administrator PASSWORD"});
		rl.setMessageSubmitter(new NullMsgSubmitter());
		try {
			System.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rl.stop();
		System.out.println("Exit?");
	}

}

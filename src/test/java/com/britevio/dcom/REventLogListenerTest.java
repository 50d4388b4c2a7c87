/*
 * Maps a Win32_NTLogEvent record to an agent message. One test drives the real per-host thread
 * against loopback to see how it reports a failure. The other stops the listener and calls
 * sendEvent directly with proxy records, so no thread competes. The static m_msgSubmitter is
 * shared between getInstance and the tests. The failure test clears it first, so a submitter set
 * later must still receive the queued stop text.
 */
package com.britevio.dcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedFactory;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.junit.jupiter.api.Test;

/**
 * The listener's mapping of a Win32_NTLogEvent record to a message, on records made for the test
 * (no Windows host here): the record is an IJIDispatch answering get(property) from a map.
 */
class REventLogListenerTest {

	/**
	 * Builds a record with a fixed log, source, record number 4711, event code 7036 and a -000
	 * offset. Only the event type and the message vary between calls.
	 */
	private static IJIDispatch record(int type, String message) {
		Map<String, JIVariant> props = Map.of(
				"LogFile", new JIVariant(new JIString("System")),
				"Message", new JIVariant(new JIString(message)),
				"SourceName", new JIVariant(new JIString("Service Control Manager")),
				"RecordNumber", new JIVariant(4711),
				"EventCode", new JIVariant(7036),
				"EventType", new JIVariant(JIUnsignedFactory.getUnsigned(Short.valueOf((short) type), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE)),
				"TimeGenerated", new JIVariant(new JIString("20261217031500.000000-000")));
		return (IJIDispatch) Proxy.newProxyInstance(IJIDispatch.class.getClassLoader(), new Class<?>[] { IJIDispatch.class },
				(proxy, method, args) -> props.get(args[0]));
	}

	/**
	 * The agent sets the submitter after getInstance has started the per-host threads; the failure
	 * of a host that refuses DCOM at once still reaches it.
	 */
	@Test
	void failureReachesSubmitterSetAfterStart() throws Exception {
		// The static submitter survives from other tests, so it is cleared first. Otherwise the
		// failure could go to an old submitter.
		REventLogListener.m_msgSubmitter = null;
		REventLogListener listener = REventLogListener.getInstance("ntlog", new String[] { "127.0.0.1 administrator secret" });
		// The second of waiting lets the per-host thread fail before any submitter exists, which
		// is the order this test covers.
		Thread.sleep(1000); // DCOM on this host is refused at once
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		listener.setMessageSubmitter((node, app, grp, object, text, severity, opts) -> texts.add(node + "|" + app + "|" + text));
		// String.valueOf turns a 30 s poll timeout (null) into "null", so a timeout fails the
		// assertion rather than throwing.
		assertTrue(String.valueOf(texts.poll(30, TimeUnit.SECONDS)).startsWith("127.0.0.1|NTLog|EventListener for host: 127.0.0.1 has been unexpectedly stopped"));
	}

	/**
	 * Event types map to severities: 1 is critical, 2 is minor and 4 is normal. LogFile becomes
	 * the group, SourceName the object, and the policy name and host go into the options.
	 */
	@Test
	void recordsBecomeMessagesBySeverity() throws Exception {
		REventLogListener listener = REventLogListener.getInstance("ntlog", new String[] { "127.0.0.1 administrator secret" });
		// Stopping first keeps the background listener from emitting while sendEvent is called by
		// hand.
		listener.stop();
		List<String> messages = new ArrayList<>();
		listener.setMessageSubmitter((node, app, grp, object, text, severity, opts) -> messages.add(node + "|" + app + "|" + grp + "|"
				+ object + "|" + text + "|" + severity + "|" + opts.get("code") + "|" + opts.get("recn") + "|" + opts.get("time") + "|"
				+ opts.get("POLICY_NAME") + "|" + opts.get("winhost")));

		// The blank line in "\r\n\r\n" collapses to a single "\r\n" in the expected text.
		listener.sendEvent(record(1, "The service entered the stopped state.\r\n\r\nDetail"));
		listener.sendEvent(record(2, "warned"));
		listener.sendEvent(record(4, "informed"));

		// With a -000 offset, the record's local time is already UTC.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss"); // the record's offset is -000
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		String time = utc.parse("20261217031500").toString();
		String tail = "|7036|4711|" + time + "|ntlog|127.0.0.1";
		assertEquals(List.of(
				"127.0.0.1|NTLog|System|Service Control Manager|The service entered the stopped state.\r\nDetail|critical" + tail,
				"127.0.0.1|NTLog|System|Service Control Manager|warned|minor" + tail,
				"127.0.0.1|NTLog|System|Service Control Manager|informed|normal" + tail), messages);
	}
}

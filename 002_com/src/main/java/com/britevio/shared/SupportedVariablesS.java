/*
 * Fills message templates with data from an indication. Placeholders are written as <$NAME>.
 * prepareString(IEvent, String) swaps the set it knows for the event's getter values and adds the
 * custom attributes of an SEventFwd; replaceOptVars then swaps any token whose bare name is a key
 * of a caller-supplied map. The three-argument prepareString chains the two steps, so event values
 * win over map entries for the same token. Each replace works on the text left by the ones before
 * it, so a substituted value that itself contains <$...> can be expanded by a later step.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/*
 * $EMPTY$ - empty value
 * $VALUE$ - value
 * $DUPLICATES$ - count of duplicates
 * $TIME$ - time (epoch)
 * $STIME$ - start of indication
 * $FTIME$ - first indication
 * $SEVERITY$ - severity as string
 * $SEVERITY_INT$ - severity as integer
 * $TEXT$ - indication text
 * $NAME$ - monitor name
 * $KEY$ - configured key
 * $AKEY$ - closing key
 * $SOURCE$ - source of the monitor
 * $CA1$,... - custom attributes CA1..15
 * $TIME_STR$ - time
 * $STIME_STR$ - start of indication
 * $FTIME_STR$ - first start of indication
 * $OBJECT$ - object
 * $HOST$ - hostname
 * $IID$ - iid
 * $AGENT_HOST$ - source hostname with host context
 * $AGENT_ID$ - agent's id
 * $APPLICATION$ - assignment application
 * $GROUP$ - assignment group
 * $TYPE_A$ - type of indication active
 * $TYPE_K$ - type of indication keyed
 */
public class SupportedVariablesS {
	/**
	 * Bare names without the <$ and > wrapping; the wrapped token is MOPTS_B + name + MOPTS_E,
	 * e.g. <$APPLICATION>.
	 */
	public static final String _APPLICATION = "APPLICATION";
	public static final String _GROUP = "GROUP";
	public static final String _MSG_APPL = "MSG_APPL";
	public static final String _MSG_GRP = "MSG_GRP";

	public static final String _ORIG_APPLICATION = "ORIG_APPLICATION";
	public static final String _ORIG_GROUP = "ORIG_GROUP";
	public static final String _ORIG_OBJECT = "ORIG_OBJECT";
	public static final String _ORIG_NODE = "ORIG_NODE";
	
	public static final String _POLICY_CALL = "POLICY_CALL";
	public static final String _POLICY_NAME = "POLICY_NAME";
	public static final String _MSG_POLICY_NAME = "MSG_POLICY_NAME";
	public static final String _THRESHOLD = "THRESHOLD";
	
	public static final String _TIME = "TIME";
	public static final String _AGENT_HOST = "AGENT_HOST";
	public static final String _AGENT_ID = "AGENT_ID";
	public static final String _AGENT_IP = "AGENT_IP";
	public static final String _SEVERITY = "SEVERITY";
	public static final String _SEVERITY_INT = "SEVERITY_INT";

	/**
	 * The closing > keeps tokens that share a prefix apart, so replacing <$TIME> leaves
	 * <$TIME_STR> intact and <$SEVERITY> does not hit <$SEVERITY_INT>.
	 */
	public static final String MOPTS_B = "<$";
	public static final String MOPTS_E = ">";

	public static final String TYPE_A = MOPTS_B + "TYPE_A" + MOPTS_E;
	public static final String TYPE_K = MOPTS_B + "TYPE_K" + MOPTS_E;

	public static final String OPTIONS = MOPTS_B  + "OPTIONS" + MOPTS_E;

	public static final String NAME = MOPTS_B + "NAME" + MOPTS_E;

	public static final String SOURCE = MOPTS_B + "SOURCE" + MOPTS_E;

	public static final String DUPLICATES = MOPTS_B + "DUPLICATES" + MOPTS_E;
	public static final String KEY = MOPTS_B + "KEY" + MOPTS_E;
	public static final String AKEY = MOPTS_B + "AKEY" + MOPTS_E;

	public static final String VERSION = MOPTS_B + "VERSION" + MOPTS_E;

	public static final String IID = MOPTS_B + "IID" + MOPTS_E;

	public static final String EMPTY = MOPTS_B + "EMPTY" + MOPTS_E;

	public static final String OBJECT = MOPTS_B + "OBJECT" + MOPTS_E;

	public static final String HOST = MOPTS_B + "HOST" + MOPTS_E;
	public static final String AGENT_HOST = MOPTS_B + "AGENT_HOST" + MOPTS_E;
	public static final String AGENT_ID = MOPTS_B + "AGENT_ID" + MOPTS_E;
	public static final String AGENT_IP = MOPTS_B + "AGENT_IP" + MOPTS_E;
	public static final String HOST_NAME = MOPTS_B + "HOST_NAME" + MOPTS_E;

	/**
	 * From here through MSG_SEV, prepareString(IEvent, String) fills only APPLICATION, GROUP,
	 * SERVER and TEXT. The others stay in the text for replaceOptVars, which fills <$MSG_NODE>,
	 * for example, when vars has the key MSG_NODE.
	 */
	public static final String MSG_NODE = MOPTS_B + "MSG_NODE" + MOPTS_E;
	public static final String MSG_NODE_ID = MOPTS_B + "MSG_NODE_ID" + MOPTS_E;
	public static final String MSG_NODE_NAME = MOPTS_B + "MSG_NODE_NAME" + MOPTS_E;

	public static final String APPLICATION = MOPTS_B + "APPLICATION" + MOPTS_E;
	public static final String GROUP = MOPTS_B + "GROUP" + MOPTS_E;
	public static final String MSG_APPL = MOPTS_B + "MSG_APPL" + MOPTS_E;
	public static final String MSG_GRP = MOPTS_B + "MSG_GRP" + MOPTS_E;

	public static final String ORIG_OBJECT = MOPTS_B + "ORIG_OBJECT" + MOPTS_E;
	public static final String ORIG_APPLICATION = MOPTS_B + "ORIG_APPLICATION" + MOPTS_E;
	public static final String ORIG_GROUP = MOPTS_B + "ORIG_GROUP" + MOPTS_E;

	public static final String THRESHOLD = MOPTS_B + "THRESHOLD" + MOPTS_E;

	public static final String TEXT_40 = MOPTS_B + "TEXT_40" + MOPTS_E;
	public static final String TEXT_80 = MOPTS_B + "TEXT_80" + MOPTS_E;
	public static final String TEXT_255 = MOPTS_B + "TEXT_255" + MOPTS_E;
	public static final String TEXT_1LINE = MOPTS_B + "TEXT_1LINE" + MOPTS_E;

	public static final String $INSTRUCTION_SERVER = MOPTS_B + "INSTRUCTION_SERVER" + MOPTS_E;
	/**
	 * The token text is <$BOOM_SERVER>, not <$SERVER>; prepareString fills it from
	 * SEventFwd.getSrv().
	 */
	public static final String SERVER = MOPTS_B + "BOOM_SERVER" + MOPTS_E;
	public static final String SERVER_IP = MOPTS_B + "BOOM_SERVER_IP" + MOPTS_E;
	
	public static final String TEXT = MOPTS_B + "TEXT" + MOPTS_E;
	public static final String ORIG_TEXT = MOPTS_B + "ORIG_TEXT" + MOPTS_E;
	public static final String MSG_ORIG_TEXT = MOPTS_B + "MSG_ORIG_TEXT" + MOPTS_E;
	public static final String MSG_TEXT = MOPTS_B + "MSG_TEXT" + MOPTS_E;
	public static final String SMSG_TEXT = MOPTS_B + "SMSG_TEXT" + MOPTS_E;
	public static final String MSG_SEV = MOPTS_B + "MSG_SEV" + MOPTS_E;

	public static final String SEVERITY = MOPTS_B + "SEVERITY" + MOPTS_E;
	public static final String SEVERITY_INT = MOPTS_B + "SEVERITY_INT" + MOPTS_E;
	public static final String TIME = MOPTS_B + "TIME" + MOPTS_E;
	public static final String STIME = MOPTS_B + "STIME" + MOPTS_E;
	public static final String FTIME = MOPTS_B + "FTIME" + MOPTS_E;
	public static final String VALUE = MOPTS_B + "VALUE" + MOPTS_E;

	public static final String CA_CSV = MOPTS_B + "CA_CSV" + MOPTS_E;
	public static final String CA_NL = MOPTS_B + "CA_NL" + MOPTS_E;

	/**
	 * Each numbered token takes the raw value of the matching SEventFwd custom attribute,
	 * including any name= prefix.
	 */
	public static final String CA1 = MOPTS_B + "CA1" + MOPTS_E;
	public static final String CA2 = MOPTS_B + "CA2" + MOPTS_E;
	public static final String CA3 = MOPTS_B + "CA3" + MOPTS_E;
	public static final String CA4 = MOPTS_B + "CA4" + MOPTS_E;
	public static final String CA5 = MOPTS_B + "CA5" + MOPTS_E;
	public static final String CA6 = MOPTS_B + "CA6" + MOPTS_E;
	public static final String CA7 = MOPTS_B + "CA7" + MOPTS_E;
	public static final String CA8 = MOPTS_B + "CA8" + MOPTS_E;
	public static final String CA9 = MOPTS_B + "CA9" + MOPTS_E;
	public static final String CA10 = MOPTS_B + "CA10" + MOPTS_E;
	public static final String CA11 = MOPTS_B + "CA11" + MOPTS_E;
	public static final String CA12 = MOPTS_B + "CA12" + MOPTS_E;
	public static final String CA13 = MOPTS_B + "CA13" + MOPTS_E;
	public static final String CA14 = MOPTS_B + "CA14" + MOPTS_E;
	public static final String CA15 = MOPTS_B + "CA15" + MOPTS_E;
	
	/**
	 * These get the time formatted by BM.m_sdf and wrapped in double quotes, whereas <$TIME> gets
	 * the raw number; new Date(long) reads each value as epoch milliseconds.
	 */
	public static final String TIME_STR = MOPTS_B + "TIME_STR" + MOPTS_E;
	public static final String STIME_STR = MOPTS_B + "STIME_STR" + MOPTS_E;
	public static final String FTIME_STR = MOPTS_B + "FTIME_STR" + MOPTS_E;
	
	/**
	 * This method replaces all specified supported variables
	 * @param se indication
	 * @param message message which to process
	 * @return processed message
	 */
	public static String prepareString(IEvent se, String message, Map<String, String> vars) {
		// Tokens already filled from the event never reach the map. The map pass runs only when a
		// <$ remains, and vars must be non-null in that case.
		String result = prepareString(se, message);
		// perform optional vars replace if its needed
		if (result != null && result.contains(MOPTS_B)) {
			result = replaceOptVars(result, vars);
		}
		
		return result;
	}
	
	public static String prepareString(IEvent se, String message) {
		// With a null se the first getter call throws; the catch logs it and the template comes
		// back unchanged.
		if (message == null) return message;
		
		try {
			// ""+ turns a null getter result into the text null, so <$HOST> with no node becomes
			// null.
			message = message.replace(AGENT_HOST, ""+se.getAgentNode());
			message = message.replace(HOST, ""+se.getNode());
			message = message.replace(OBJECT, ""+se.getObject());
			message = message.replace(SEVERITY, ""+se.getSeverity());
			message = message.replace(SEVERITY_INT, ""+se.getSeverityInt());
			message = message.replace(NAME, ""+se.getMonitor());
			message = message.replace(SOURCE, ""+se.getSource());
			message = message.replace(VALUE, ""+se.getValue());
			
			message = message.replace(APPLICATION, ""+se.getApplication());
			message = message.replace(GROUP, ""+se.getGroup());
			
			message = message.replace(IID, ""+se.getID());
			message = message.replace(TIME, ""+se.getTime());
			message = message.replace(STIME, ""+se.getSTime());
			message = message.replace(FTIME, ""+se.getFirstTime());
			message = message.replace(TIME_STR, "\"" + BM.m_sdf.format(new Date(se.getTime())) + "\"");
			message = message.replace(STIME_STR, "\"" + BM.m_sdf.format(new Date(se.getSTime())) + "\"");
			message = message.replace(FTIME_STR, "\"" + BM.m_sdf.format(new Date(se.getFirstTime())) + "\"");

			message = message.replace(TYPE_A, ""+se.getTypeA());
			message = message.replace(TYPE_K, ""+se.getTypeK());
			
			// Text is cleaned so it stays on one line: null becomes empty, CR is dropped, LF
			// becomes a space and each double quote gets a backslash, so say "hi" CRLF bye turns
			// into say \"hi\" bye.
			if (message.contains(TEXT)) {
				String text = se.getText();
				if (text == null)
					text = "";

				text = text.replace("\r", "").
						replace('\n', ' ').
						replace("\"", "\\\"");
				message = message.replace(TEXT, text);
			}
			// Once no <$ is left, the remaining lookups are skipped; the check before the
			// SEventFwd block works the same way.
			if (message.contains(MOPTS_B)) {
				message = message.replace(EMPTY, "");
				
				message = message.replace(DUPLICATES, ""+se.getDuplicates());
				message = message.replace(KEY, ""+se.getKeyConfigured());
				message = message.replace(AKEY, ""+se.getCloseMask());
			}
			
			// Only an SEventFwd supplies an agent id, a server name and custom attributes; for
			// other events those tokens stay in the text.
			if (se instanceof SEventFwd && message.contains(MOPTS_B)) {
				SEventFwd sef = (SEventFwd) se;
				message = message.replace(AGENT_ID, ""+sef.getT1());
				
				String srv = sef.getSrv();
				// A null server name leaves <$BOOM_SERVER> in place for a later map pass, instead
				// of writing null.
				if (srv != null)
					message = message.replace(SERVER, srv);

				// Each attribute also fills a token named after itself through replaceCAbyName: if
				// CA3 is region=eu, <$CA3> becomes region=eu and <$region> becomes eu. A null
				// attribute writes null into its numbered token and leaves named tokens alone.
				String ca = sef.getCA1();
				message = message.replace(CA1, ""+ca);				
				message = replaceCAbyName(message, ca);

				ca = sef.getCA2();
				message = message.replace(CA2, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA3();
				message = message.replace(CA3, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA4();
				message = message.replace(CA4, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA5();
				message = message.replace(CA5, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA6();
				message = message.replace(CA6, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA7();
				message = message.replace(CA7, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA8();
				message = message.replace(CA8, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA9();
				message = message.replace(CA9, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA10();
				message = message.replace(CA10, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA11();
				message = message.replace(CA11, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA12();
				message = message.replace(CA12, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA13();
				message = message.replace(CA13, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA14();
				message = message.replace(CA14, ""+ca);
				message = replaceCAbyName(message, ca);

				ca = sef.getCA15();
				message = message.replace(CA15, ""+ca);
				message = replaceCAbyName(message, ca);
			}
			
		} catch (Throwable e) {
			// message is reassigned after every step, so the returned text keeps each replacement
			// made before the failure.
			RTLogger.print(5, "SVars processing failed for: "+message,e);
		}
		
		return message;
	}

	/**
	 * Splits at the first =, so a=b=c fills <$a> with b=c. A value with no = leaves the message
	 * unchanged, and so does a null value, whose NullPointerException the catch swallows.
	 */
	public static String replaceCAbyName(String message, String ca) {
		try {
			int idx = ca.indexOf('=');
			if (idx != -1) {
				String ca$ = ca.substring(0, idx);
				ca = ca.substring(idx+1);
				message = message.replace(MOPTS_B+ca$+MOPTS_E, ca);
			}
		} catch (Throwable ignore) {}
		return message;
	}

	public static String replaceOptVars(String message, Map<String, String> options) {
		// Entries apply in the map's iteration order and each replace sees earlier results: with A
		// -> <$B> and B -> x, <$A> ends as x only if A is visited before B.
		if (options.size() > 0) {
			Iterator<Map.Entry<String, String>> it = options.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> en = it.next();
				String variable = en.getKey();
				String optVal = en.getValue();

				// A null value leaves its token in place, as does a value equal to the whole
				// current message.
				if (optVal != null && !optVal.equals(message)) {
					message = message.replace(MOPTS_B+variable+MOPTS_E, optVal);
				}
			}
		}
		return message;
	}

}

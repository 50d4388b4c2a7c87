/*
 * Three fixed lists of placeholder tokens, each written as "<$NAME>", for three different
 * contexts. The lists share most entries and differ only by a few extras. They are public, static
 * and not final, so any caller can replace or change them.
 */
package com.britevio.boom.gui.views;

public class Proposals
{

	/**
	 * Shared base list: ends with the custom attributes "<$CA1>" to "<$CA15>", then "<$THRESHOLD>"
	 * and "<$VALUE>", with no ORIG_* entries other than "<$ORIG_OBJECT>".
	 */
	public static String[] SERVER_INSTRUCTIONS_MONITOR = {"<$IID>", "<$INSTRUCTION_SERVER>",  "<$AGENT_HOST>", "<$AGENT_ID>", "<$AGENT_IP>", "<$APPLICATION>", "<$GROUP>", "<$HOST>", "<$OBJECT>", "<$TEXT>", "<$TEXT_1LINE>", "<$TEXT_40>", "<$TEXT_80>", "<$TEXT_255>", "<$OPTIONS>", "<$ORIG_OBJECT>", "<$SEVERITY>", "<$SEVERITY_INT>", "<$KEY>", "<$AKEY>", "<$BOOM_SERVER>", "<$BOOM_SERVER_IP>", "<$DUPLICATES>", "<$TYPE_A>", "<$TYPE_K>", "<$TIME>", "<$STIME>", "<$FTIME>", "<$TIME_STR>", "<$STIME_STR>", "<$FTIME_STR>", "<$SOURCE>", "<$CA1>", "<$CA2>", "<$CA3>", "<$CA4>", "<$CA5>", "<$CA6>", "<$CA7>", "<$CA8>", "<$CA9>", "<$CA10>", "<$CA11>", "<$CA12>", "<$CA13>", "<$CA14>", "<$CA15>", "<$THRESHOLD>", "<$VALUE>"};
	/**
	 * Same as SERVER_INSTRUCTIONS_MONITOR plus "<$CA_CSV>" and "<$CA_NL>", placed right after
	 * "<$CA15>".
	 */
	public static String[] NOTIFICATIONS = {"<$IID>", "<$INSTRUCTION_SERVER>",  "<$AGENT_HOST>", "<$AGENT_ID>", "<$AGENT_IP>", "<$APPLICATION>", "<$GROUP>", "<$HOST>", "<$OBJECT>", "<$TEXT>", "<$TEXT_1LINE>", "<$TEXT_40>", "<$TEXT_80>", "<$TEXT_255>", "<$OPTIONS>", "<$ORIG_OBJECT>", "<$SEVERITY>", "<$SEVERITY_INT>", "<$KEY>", "<$AKEY>", "<$BOOM_SERVER>", "<$BOOM_SERVER_IP>", "<$DUPLICATES>", "<$TYPE_A>", "<$TYPE_K>", "<$TIME>", "<$STIME>", "<$FTIME>", "<$TIME_STR>", "<$STIME_STR>", "<$FTIME_STR>", "<$SOURCE>", "<$CA1>", "<$CA2>", "<$CA3>", "<$CA4>", "<$CA5>", "<$CA6>", "<$CA7>", "<$CA8>", "<$CA9>", "<$CA10>", "<$CA11>", "<$CA12>", "<$CA13>", "<$CA14>", "<$CA15>", "<$CA_CSV>", "<$CA_NL>", "<$THRESHOLD>", "<$VALUE>"};
	/**
	 * Same as SERVER_INSTRUCTIONS_MONITOR plus "<$ORIG_TEXT>", "<$ORIG_APPLICATION>" and
	 * "<$ORIG_GROUP>", placed just before "<$ORIG_OBJECT>".
	 */
	public static String[] SERVER_INSTRUCTIONS_MESSAGE = {"<$IID>", "<$INSTRUCTION_SERVER>",  "<$AGENT_HOST>", "<$AGENT_ID>", "<$AGENT_IP>", "<$APPLICATION>", "<$GROUP>", "<$HOST>", "<$OBJECT>", "<$TEXT>", "<$TEXT_1LINE>", "<$TEXT_40>", "<$TEXT_80>", "<$TEXT_255>", "<$OPTIONS>", "<$ORIG_TEXT>", "<$ORIG_APPLICATION>","<$ORIG_GROUP>", "<$ORIG_OBJECT>", "<$SEVERITY>", "<$SEVERITY_INT>", "<$KEY>", "<$AKEY>", "<$BOOM_SERVER>", "<$BOOM_SERVER_IP>", "<$DUPLICATES>", "<$TYPE_A>", "<$TYPE_K>", "<$TIME>", "<$STIME>", "<$FTIME>", "<$TIME_STR>", "<$STIME_STR>", "<$FTIME_STR>", "<$SOURCE>", "<$CA1>", "<$CA2>", "<$CA3>", "<$CA4>", "<$CA5>", "<$CA6>", "<$CA7>", "<$CA8>", "<$CA9>", "<$CA10>", "<$CA11>", "<$CA12>", "<$CA13>", "<$CA14>", "<$CA15>", "<$THRESHOLD>", "<$VALUE>"};

}

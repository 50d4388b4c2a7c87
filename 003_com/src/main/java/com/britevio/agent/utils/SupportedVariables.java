/*
 * Expands "<$NAME>"-style placeholders in message templates with values from the agent, a
 * monitored value or a message, in three output forms: plain text, URL-encoded text, and text
 * whose inserted values have regex-like characters backslash-escaped. Each public entry point
 * first fills a fixed set of agent, node, object, severity, time and policy variables, then any
 * leftover "<$key>" from the item's option map. The Message variants finally expand numbered forms
 * such as "<$+N>" from options keyed by numbers. Node-name placeholders may trigger a DNS lookup
 * through resolveHostName. On failure, the entry points catch the error and return the text
 * substituted so far.
 */
package com.britevio.agent.utils;

import com.britevio.agent.AgentEngine;
import com.britevio.agent.MMObject;
import com.britevio.agent.Message;
import com.britevio.agent.MonitorValue;
import com.britevio.shared.Severity;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportedVariables {

	private static final String PLACEHOLDER = "<1*>";
	/**
	 * Agent host name used for the node placeholders when a monitored value has no node of its
	 * own; only the no-argument constructor fills it, so it stays empty with the other
	 * constructor.
	 */
	private String  hostname = "";
	/**
	 * Only the no-argument constructor sets this; the pattern variants skip agent variables while
	 * it is null, whereas the plain and URL-encoded variants fetch the engine themselves.
	 */
	private AgentEngine agent = null;

    /**
     * Charset name for URLEncoder.encode(String, String), whose checked
     * UnsupportedEncodingException the callers catch.
     */
    public static final String UTF_8 = "UTF-8";
    
	/**
	 * Does not touch AgentEngine, leaving hostname empty and agent null; node placeholders of
	 * node-less monitored values then become empty strings.
	 */
	public SupportedVariables(boolean test) {
		
	}

	/**
	 * Caches the engine and its host name once, at construction, for use as the node fallback.
	 */
	public SupportedVariables(){
		agent = AgentEngine.getInstance();
		this.hostname = agent.getAgentHostname();
	}

	/**
	 * Plain-text substitution for a monitored value. Fixed variables go first and option keys
	 * last, so an option named, for example, VALUE cannot override <$VALUE>. On any Throwable the
	 * partly substituted text is returned; a null message gives null back, because indexOf throws
	 * before any work.
	 */
	public String replaceAll(String message, MonitorValue mv) {
		
		try{
			// Every placeholder contains '$', so text without one needs no work.
			if(message.indexOf('$') == -1){
				return message;
			}
			
			AgentEngine agent = AgentEngine.getInstance();
			message = message.replace("<$AGENT_HOST>",		agent.getAgentHostname());
			message = message.replace("<$AGENT_IP>", 		agent.getAgentIP());
			message = message.replace("<$AGENT_ID>", 		agent.getAgentID());
			message = message.replace("<$MSG_NODE_ID>", 	agent.getAgentID());
			

			// An empty node stands for this host, so the cached agent host name fills all four
			// node aliases.
			if( mv.getNode().equals("")) 
			{
				message = message.replace("<$MSG_NODE_NAME>",	this.hostname);
				message = message.replace("<$HOST_NAME>",	this.hostname);
				message = message.replace("<$MSG_NODE>", 		this.hostname);
				message = message.replace("<$HOST>",		  	this.hostname);
			}
			else
			{
				// Runs first so the two name tokens receive the looked-up name rather than the raw
				// node text.
				message = this.resolveHostName(message,mv.getNode());
					
				message = message.replace("<$MSG_NODE_NAME>",	mv.getNode());
				message = message.replace("<$HOST_NAME>",		mv.getNode());
				message = message.replace("<$MSG_NODE>", 		mv.getNode());
				message = message.replace("<$HOST>",		  	mv.getNode());
			}
			
			// Without an object, <$MSG_OBJECT> and <$OBJECT> stay in the text as they are.
			if( mv.p3_object != null ){
				message = message.replace("<$MSG_OBJECT>", 	mv.p3_object);
				message = message.replace("<$OBJECT>", 		mv.p3_object);
			}
			
			String severity = Severity.getSeverity(mv.p4_severity);
			message = message.replace("<$MSG_SEV>", 		severity);
			message = message.replace("<$SEVERITY>", 		severity);
			
			message = message.replace("<$NAME>", 			mv.p2_policyName);

			message = message.replace("<$VALUE>", 			"" + mv.p0_value);
			message = message.replace("<$TIME>", 			"" + mv.p1_time);
			// String concatenation turns a missing THRESHOLD option into the literal text "null".
			message = message.replace("<$THRESHOLD>", 		"" + mv.getOptions().get("THRESHOLD"));

			message = message.replace("<$EMPTY>", 			"");
			// Inserts the option map's toString form, so all options appear in a single piece.
			message = message.replace("<$OPTIONS>", 		"" + mv.getOptions());

			// Handles any leftover "<$key>" whose key is an option name.
			message = this.replaceOptVars(message, mv.getOptions());

		}
		catch (Throwable e) {
			// nothing to do
		}

		return message;
	}
///////////////////////////////////////////////////////////////////////////////
	public String replaceAll4URLEncoded(String message, MMObject mv) {
		// Shared by both URL-encoding entry points, so it takes the MMObject type that
		// MonitorValue and Message both pass as. Values go through URLEncoder (for example, "disk
		// full" becomes "disk+full"), while severity and time are inserted as they are. Only
		// UnsupportedEncodingException is caught here, so a null message or other runtime failure
		// reaches the caller, whose Throwable catch returns the text it held before the call.
		try{
			AgentEngine agent = AgentEngine.getInstance();
			message = message.replace("<$AGENT_HOST>",		URLEncoder.encode(agent.getAgentHostname(), UTF_8));
			message = message.replace("<$AGENT_IP>", 		URLEncoder.encode(agent.getAgentIP(),       UTF_8));
			message = message.replace("<$AGENT_ID>", 		URLEncoder.encode(agent.getAgentID(),       UTF_8));
			message = message.replace("<$MSG_NODE_ID>", 	URLEncoder.encode(agent.getAgentID(),       UTF_8));
			
			// Each optional field is encoded only when present, since encoding a null would fail.
			if( mv.p3_object != null ){
				message = message.replace("<$MSG_OBJECT>", 	URLEncoder.encode(mv.p3_object, UTF_8));
				message = message.replace("<$OBJECT>", 		URLEncoder.encode(mv.p3_object, UTF_8));
			}
			if( mv.p2_application != null ){
				String val = URLEncoder.encode(mv.p2_application, UTF_8);
				message = message.replace("<$MSG_APPL>", 		val);
				message = message.replace("<$APPLICATION>", val);
			}
			if( mv.p7_msg_grp != null ){
				String val = URLEncoder.encode(mv.p7_msg_grp, UTF_8);
				message = message.replace("<$MSG_GRP>", 	val);
				message = message.replace("<$GROUP>", 	val);
			}
			
			String severity = Severity.getSeverity(mv.p4_severity);
			message = message.replace("<$MSG_SEV>", 		severity);
			message = message.replace("<$SEVERITY>", 		severity);
			
			// The whole option map's toString text is encoded as one value.
			message = message.replace("<$OPTIONS>", 		URLEncoder.encode("" + mv.getOptions(), UTF_8));

			message = message.replace("<$TIME>", 			"" + mv.p1_time);

			message = message.replace("<$EMPTY>", 			"");
			
			if( mv.p2_policyName != null ){
				message = message.replace("<$NAME>", 			URLEncoder.encode(mv.p2_policyName, UTF_8));
			}

			// Fills leftover "<$key>" option tokens with encoded values.
			message = this.replaceOptVars_URLEncode(message, mv.getOptions());
		}
		catch (UnsupportedEncodingException e) {
			// no such system 
		}

		return message;
	}

	public String replaceAll_URLEncoded(String message, MonitorValue mv) {
		
		// URL-encoded substitution for a monitored value: shared fields through
		// replaceAll4URLEncoded, then node, value and threshold here. The second '$' check skips
		// node resolution when nothing is left to fill.
		try{
			if(message.indexOf('$') == -1){
				return message;
			}
				
			message = this.replaceAll4URLEncoded(message, mv);
			
			if(message.indexOf('$') == -1){
				return message;
			}
			
			String node = mv.getNode();
			// An empty node falls back to the cached host name, encoded like every other inserted
			// value.
			if( node.equals("")) 
			{
				String anode = URLEncoder.encode(hostname, UTF_8);
				message = message.replace("<$MSG_NODE_NAME>",	anode);
				message = message.replace("<$HOST_NAME>",		anode);
				message = message.replace("<$MSG_NODE>", 		anode);
				message = message.replace("<$HOST>",		  	anode);
			}
			else
			{

				// Resolves and encodes the name tokens before the node is encoded on the next
				// line, because the lookup needs the unencoded name.
				message = this.resolveHostName_URLEncode(message,node);

				node = URLEncoder.encode(node, UTF_8);
				message = message.replace("<$MSG_NODE_NAME>",	node);
				message = message.replace("<$HOST_NAME>",		node);
				message = message.replace("<$MSG_NODE>", 		node);
				message = message.replace("<$HOST>",		  	node);
			}
			
			message = message.replace("<$VALUE>", 			URLEncoder.encode("" + mv.p0_value		, UTF_8));
			// A missing THRESHOLD becomes the encoded text "null".
			message = message.replace("<$THRESHOLD>", 		URLEncoder.encode("" + mv.getOptions().get("THRESHOLD"), UTF_8));

		}
		catch (Throwable e) {
			// nothing to do
		}

		return message;
	}
	
///////////////////////////////////////////////////////////////////////////////
	
	public String replaceAllForPattern(String message, MonitorValue mv) {
		
		// Pattern-escaped substitution for a monitored value: the object and option texts pass
		// through escapeChars, while node, name, value, time and threshold go in as they are.
		// Agent variables are filled only when the no-argument constructor set agent. There is no
		// '$' shortcut here, and on failure the partial result is returned.
		try{
			
			if( agent != null)
			{
				message = message.replace("<$AGENT_HOST>",		agent.getAgentHostname());
				message = message.replace("<$AGENT_IP>", 		agent.getAgentIP());
				message = message.replace("<$AGENT_ID>", 		agent.getAgentID());
				message = message.replace("<$MSG_NODE_ID>", 	agent.getAgentID());
			}
			
			message = message.replace("<$EMPTY>", 			"");

			// No lookup happens in this variant; the node text is inserted directly and unescaped.
			if( mv.getNode().equals("")) 
			{
				
				message = message.replace("<$MSG_NODE_NAME>",	hostname);
				message = message.replace("<$MSG_NODE>", 		hostname);
				message = message.replace("<$HOST>",		  	hostname);

			} else {
				
				message = message.replace("<$MSG_NODE_NAME>",	mv.getNode());
				message = message.replace("<$MSG_NODE>", 		mv.getNode());
				message = message.replace("<$HOST>",		  	mv.getNode());

			}
			
			if( mv.p3_object != null ){
				
				String str = mv.p3_object;
				str = escapeChars(str);
				
				message = message.replace("<$MSG_OBJECT>", 	str);
				message = message.replace("<$OBJECT>", 		str);
			}
			
			String severity = Severity.getSeverity(mv.p4_severity);
			message = message.replace("<$MSG_SEV>", 		severity);
			message = message.replace("<$SEVERITY>", 		severity);
			
			message = message.replace("<$NAME>", 			mv.p2_policyName);

			message = message.replace("<$VALUE>", 			"" + mv.p0_value);
			message = message.replace("<$TIME>", 			"" + mv.p1_time);
			message = message.replace("<$THRESHOLD>", 		"" + mv.getOptions().get("THRESHOLD"));

			// The option map's toString text is escaped as a whole; for example, "{A=[x]}" becomes
			// "{A=\[x\]}".
			String str = "" + mv.getOptions();
			str = escapeChars(str);
			message = message.replace("<$OPTIONS>", str);

			// Leftover option tokens get escaped values the same way.
			message = this.replaceOptVarsForPattern(message, mv.getOptions());

		}
		catch (Throwable e) {
			// nothing todo
		}

		return message;
	}

	/**
	 * Backslash is escaped first, because doing it later would double the backslashes added for
	 * the other characters. Example: "a[1]$" becomes "a\[1\]\$". Only these eight characters are
	 * touched; others such as '.', '*' or '(' pass unchanged.
	 */
	private String escapeChars(String str){

		str = str.replace("\\", "\\\\");
		str = str.replace("[", "\\[");
		str = str.replace("]", "\\]");
		str = str.replace("|", "\\|");
		str = str.replace("<", "\\<");
		str = str.replace(">", "\\>");
		str = str.replace("^", "\\^");
		str = str.replace("$", "\\$");

		return str;
	}
	private String replaceOptVarsForPattern(String message, Map<String,String> options) {

		// Replaces each "<$key>" with the escaped option value, skipping null values, and stops
		// once no "<$" remains; an empty map returns at once.
		if(options.size()<=0){
			return message;
		}

		Iterator<Map.Entry<String, String>>	it = options.entrySet().iterator();

		while(it.hasNext()) {

			Map.Entry<String, String> en = it.next();
			String variable = en.getKey();
			String optVal	= en.getValue();

			if(optVal != null){
				String str = "" + optVal;
				str = escapeChars(str);

				message = message.replace("<$" + variable + ">", str);

				if(message.contains("<$") == false){
					break;
				}
			}
		}

		return message;
	}


	/**
	 * Plain-text option pass. The loop condition also checks for "<$", so a message with no tokens
	 * does no map work. Example: options {DISK=/var} turn "<$DISK> full" into "/var full". A null
	 * map throws at size(), and the callers' catch absorbs it.
	 */
	public String replaceOptVars(String message, Map<String,String> options) {

		if(options.size()<=0){
			return message;
		}

		Iterator<Map.Entry<String, String>>	it = options.entrySet().iterator();

		while(it.hasNext()	&& message.contains("<$") ) {

			Map.Entry<String, String> en = it.next();
			String variable = en.getKey();
			String optVal	= en.getValue();

			if(optVal != null){
				
				// Builds the token text "<$" + key + ">" for this option.
				StringBuffer sb = new StringBuffer();
				sb.append("<$");
				sb.append(variable);
				sb.append(">");
				
				message = message.replace( sb.toString(), optVal);

				if(message.contains("<$") == false){
					break;
				}
			}
		}

		return message;
	}


	/**
	 * Same walk as replaceOptVars, but each value is URL-encoded; it exits only through the loop
	 * condition.
	 */
	public String replaceOptVars_URLEncode(String message, Map<String,String> options) {

		if(options.size()<=0){
			return message;
		}

		Iterator<Map.Entry<String, String>>	it = options.entrySet().iterator();

		while(it.hasNext()	&& message.contains("<$") ) {

			Map.Entry<String, String> en = it.next();
			String variable = en.getKey();
			String optVal	= en.getValue();

			if(optVal != null){
				StringBuffer sb = new StringBuffer();
				sb.append("<$");
				sb.append(variable);
				sb.append(">");
				
				try {
					message = message.replace( sb.toString(), 
										 URLEncoder.encode(optVal, UTF_8));
				} catch (UnsupportedEncodingException e) {
					// "UTF-8" is supported
				}
			}
		}

		return message;
	}


///////////////////////////////////////////////////////////////////////////////////	
	public String replaceAllForPattern(String message, Message m) {
		
		// Pattern-escaped substitution for a Message. Text variables come first, with m_orig_text
		// preferred over p5_msg_text. Node, application, object, group and options values are
		// escaped; the policy name and time are not. This variant does no <$EMPTY> or
		// numbered-option expansion.
		try{
			
			// Skips escaping the message text when no text variable is asked for.
			if(message.contains("_TEXT>")){
				
				if (m.m_orig_text != null) {
					
					String str = m.m_orig_text;
					str = escapeChars(str);

					message = message.replace("<$MSG_ORIG_TEXT>", 	str);
					message = message.replace("<$ORIG_TEXT>", 		str);
					message = message.replace("<$MSG_TEXT>", 		str);
				}
				else if (m.p5_msg_text != null) {
					
					String str = m.p5_msg_text;
					str = escapeChars(str);

					message = message.replace("<$MSG_ORIG_TEXT>", 	str);
					message = message.replace("<$ORIG_TEXT>", 		str);
					message = message.replace("<$MSG_TEXT>", 		str);
				}
			}

			if( agent != null){
				message = message.replace("<$AGENT_HOST>",		agent.getAgentHostname());
				message = message.replace("<$AGENT_IP>", 		agent.getAgentIP());
				message = message.replace("<$AGENT_ID>", 		agent.getAgentID());
				message = message.replace("<$MSG_NODE_ID>", 	agent.getAgentID());
			}
			
			if (m.p10_node != null) {

				String str = m.p10_node;
				str = escapeChars(str);
				
				message = message.replace("<$MSG_NODE_NAME>",	str);
				message = message.replace("<$MSG_NODE>", 		str);
				message = message.replace("<$HOST>",		  	str);

			}
			if (m.p2_application != null) {

				String str = m.p2_application;
				str = escapeChars(str);
				
				message = message.replace("<$MSG_APPL>",	str);
				message = message.replace("<$APPLICATION>",	str);
			}
			if (m.p3_object != null) {

				String str = m.p3_object;
				str = escapeChars(str);
				
				message = message.replace("<$MSG_OBJECT>", 	str);
				message = message.replace("<$OBJECT>", 		str);

			}
			
			String severity = Severity.getSeverity(m.p4_severity);
			message = message.replace("<$MSG_SEV>", 		severity);
			message = message.replace("<$SEVERITY>", 		severity);
			
			if (m.p7_msg_grp != null) {

				String str = m.p7_msg_grp;
				str = escapeChars(str);
				
				message = message.replace("<$MSG_GRP>",	str);
				message = message.replace("<$GROUP>",	str);
			}			
			
			if (m.p2_policyName != null) {
				message = message.replace("<$NAME>", 			m.p2_policyName);
			}

			// The option map's toString text is escaped as a whole.
			String str = "" + m.getOptions();
			str = escapeChars(str);
			message = message.replace("<$OPTIONS>", 		str);

			
			message = message.replace("<$TIME>", 			"" + m.p1_time);

			message = this.replaceOptVarsForPattern(message, m.getOptions());
		}
		catch (Throwable e) {
			//nothing to do
		}
		
		return message;
	}
	
	public String replaceAll(String message, Message m) {
		
		// Plain substitution for a Message. The text goes in first, so any "<$...>" tokens inside
		// the inserted text are expanded by the later steps as well. On failure the partly
		// substituted text is returned.
		try{
			if(message.indexOf('$') == -1){
				return message;
			}
				
			if(message.contains("_TEXT>")){
				
				if (m.m_orig_text != null) {
					message = message.replace("<$MSG_ORIG_TEXT>", 	m.m_orig_text);
					message = message.replace("<$ORIG_TEXT>", 		m.m_orig_text);
					message = message.replace("<$MSG_TEXT>", 		m.m_orig_text);
				}
				else if (m.p5_msg_text != null) {
					message = message.replace("<$MSG_ORIG_TEXT>", 	m.p5_msg_text);
					message = message.replace("<$ORIG_TEXT>", 		m.p5_msg_text);
					message = message.replace("<$MSG_TEXT>", 		m.p5_msg_text);
				}
			
			}

			AgentEngine agent = AgentEngine.getInstance();
			message = message.replace("<$AGENT_HOST>",		agent.getAgentHostname());
			message = message.replace("<$AGENT_IP>", 		agent.getAgentIP());
			message = message.replace("<$AGENT_ID>", 		agent.getAgentID());
			message = message.replace("<$MSG_NODE_ID>", 	agent.getAgentID());
			
			
			// Without a node, none of the node aliases are touched; the MonitorValue version
			// instead falls back to the agent host name.
			if (m.p10_node != null) {

				// Fills <$MSG_NODE_NAME> and <$HOST_NAME> with the looked-up name; the raw node
				// then fills the two remaining aliases.
				message = this.resolveHostName(message,m.p10_node);
					
				message = message.replace("<$MSG_NODE>", 		m.p10_node);
				message = message.replace("<$HOST>",		  	m.p10_node);
			}
			if (m.p2_application != null) {
				message = message.replace("<$MSG_APPL>",	m.p2_application);
				message = message.replace("<$APPLICATION>",	m.p2_application);
			}
			if (m.p3_object != null) {
				message = message.replace("<$MSG_OBJECT>", 	m.p3_object);
				message = message.replace("<$OBJECT>", 		m.p3_object);

			}
			
			String severity = Severity.getSeverity(m.p4_severity);
			message = message.replace("<$MSG_SEV>", 		severity);
			message = message.replace("<$SEVERITY>", 		severity);
			
			if (m.p7_msg_grp != null) {
				message = message.replace("<$MSG_GRP>",	m.p7_msg_grp);
				message = message.replace("<$GROUP>",	m.p7_msg_grp);
			}			
			
			message = message.replace("<$OPTIONS>", 		"" + m.getOptions());
			message = message.replace("<$TIME>", 			"" + m.p1_time);
			
			
			message = message.replace("<$EMPTY>", 			"");
			
			if (m.p2_policyName != null) {
				message = message.replace("<$NAME>", 			m.p2_policyName);
			}
			// Named options run before the numbered forms: a "<$1>" token is matched here as
			// option key "1", while "<$+1>", "<$-1>" and "<$>1>" survive to replaceSNMPvars.
			message = this.replaceOptVars(message, m.getOptions());

			message = this.replaceSNMPvars(message, m);
		}
		catch (Throwable e) {
			// nothing to do
		}
		
		return message;
	}

///////////////////////////////////////////////////////////////////////////////	
	public String replaceAll_URLEncode(String message, Message m) {
		
		// URL-encoded substitution for a Message: encoded text variables here, shared fields
		// through replaceAll4URLEncoded, then node and numbered options. Unlike the plain variant,
		// text variables are filled without the "_TEXT>" check.
		try{
			if(message.indexOf('$') == -1){
				return message;
			}
			
			if (m.m_orig_text != null) {
				String val = URLEncoder.encode(m.m_orig_text, UTF_8);
				
				message = message.replace("<$MSG_ORIG_TEXT>", 	val);
				message = message.replace("<$ORIG_TEXT>", 		val);
				message = message.replace("<$MSG_TEXT>", 		val);
			}
			else if (m.p5_msg_text != null) {
				String val = URLEncoder.encode(m.p5_msg_text, UTF_8);
				
				message = message.replace("<$MSG_ORIG_TEXT>", 	val);
				message = message.replace("<$ORIG_TEXT>", 		val);
				message = message.replace("<$MSG_TEXT>", 		val);
			}
			
			message = this.replaceAll4URLEncoded(message,m);
			
			// Returns before any DNS lookup or numbered expansion once no '$' remains.
			if(message.indexOf('$') == -1){
				return message;
			}
			

			if (m.p10_node != null) {
				
				// The lookup needs the raw node, so encoding of the node comes after.
				message = this.resolveHostName_URLEncode(message, m.p10_node);

				String val = URLEncoder.encode(m.p10_node, UTF_8);
				message = message.replace("<$MSG_NODE>", 		val);
				message = message.replace("<$HOST>",		  	val);
			}
			
			message = this.replaceSNMPvars_URLEncode(message, m);
		}
		catch (Throwable e) {
			// nothing to do
		}
		
		return message;
	}

///////////////////////////////////////////////////////////////////////////////
	
	// pattern to check: .*(\Q<$\E[+-\\>]+\d+>).*	(\Q<$+\E(\d+)>)
	static Pattern doProcessing = Pattern.compile(".*(\\Q<$\\E[+-\\\\>]+\\d+>).*", Pattern.DOTALL);   
	
	/**
	 * Expands numbered option tokens in five forms, each in its own loop. "<$+N>" becomes option
	 * N's value and "<$-N>" becomes "[N]: value". "<$>N>" becomes a newline followed by the values
	 * from N upward, one per line. "<$>+N>" and "<$>-N>" produce the same list with "[i]: "
	 * labels. The method runs only when the doProcessing gate matches and option "1" exists; on
	 * failure it returns the text as far as it got.
	 */
	public String replaceSNMPvars(String msg, Message event) {
		
		try{
			if( msg.contains("<$") == false){
				return msg;
			}
			
			Matcher m = doProcessing.matcher(msg);
			// DOTALL on the gate pattern lets ".*" cross line breaks, so tokens in multi-line
			// messages are found.
			if (m.matches() 
					&& event.getOptions().containsKey("1")){
				// nothing to do
			}
			else {
				return msg;
			}
			
			// With the leading ".*" greedy, group 1 is the last "<$+N>" in the text and group 2
			// its digits; String.replace then swaps every copy of that exact token.
			Pattern p1 = Pattern.compile(".*(\\Q<$+\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p1.matcher(msg);
			
			while (m.matches()){
				
				String variable = m.group(1);
				String number = m.group(2);
				
				// The loop stops at the first token whose option is unset, leaving earlier tokens
				// of this form as they were. Example: options {1=up} turn "<$+1> <$+1>" into "up
				// up".
				String value = event.getOptions().get(number);
				if( value == null){
					// var is not set
					break;
				}
				else {
					msg = msg.replace(variable, value);
					// A new matcher is needed because a Matcher is bound to the string it was
					// created from.
					m = p1.matcher(msg);
				}
				
			}

			if( msg.contains("<$") == false){
				return msg;
			}
			
			Pattern p2 = Pattern.compile(".*(\\Q<$-\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p2.matcher(msg);
		
			while (m.matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
				
				String value = event.getOptions().get(number);
				if( value == null){
					// var is not set
					break;
				}
				else {					
					StringBuffer ab = new StringBuffer();
					// Example: option 3 = "eth0" turns "<$-3>" into "[3]: eth0".
					ab.append('[').append(number).append("]: ").append(value);

					msg = msg.replace(variable, ab.toString());
					m = p2.matcher(msg);
					
				}
			}

			if( msg.contains("<$") == false){
				return msg;
			}
			
			// \<$>(\d+)>
			Pattern p3 = Pattern.compile(".*(\\Q<$\\>\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p3.matcher(msg);
		
			while (m.matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
	
				// A digit run too long for an int throws here, and the catch returns the text as
				// it stood.
				int i = Integer.parseInt(number);
				
				StringBuffer ab = new StringBuffer("\n");
				
				// Collects consecutive options from N upward, stopping at the first missing key or
				// after 999. Example: options {2=a, 3=b} turn "<$>2>" into "\na\nb\n"; if option N
				// is unset, the token becomes just "\n".
				while(i < 1000){
					
					String value = event.getOptions().get(""+i);
					if( value == null){
						break;
					}
					else {
						
						ab.append(value).append('\n');
						
					}
					i++;
				}
				
				msg = msg.replace(variable, ab.toString());
				m = p3.matcher(msg);
			}
			
			if( msg.contains("<$") == false){
				return msg;
			}
			// \<$>+(\d+)>
			Pattern p4 = Pattern.compile(".*(\\Q<$\\>+\\E(\\d+)>).*", Pattern.DOTALL);   
						
			// \<$>-(\d+)>
			Pattern p5 = Pattern.compile(".*(\\Q<$\\>-\\E(\\d+)>).*", Pattern.DOTALL);   
			
			m = p4.matcher(msg);
			
			// Tries "<$>+N>" first and falls back to a matcher for "<$>-N>"; m is reset to the "+"
			// matcher after each replacement, so both forms drain until neither matches.
			while (m.matches() || (m=p5.matcher(msg)).matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
	
				int i = Integer.parseInt(number);
				
				StringBuffer ab = new StringBuffer("\n");
				
				while(i < 1000){
					
					String value = event.getOptions().get(""+i);
					if( value == null){
						break;
					}
					else {
						
						// Example: options {2=a, 3=b} turn "<$>+2>" into "\n[2]: a\n[3]: b\n".
						ab.append('[').append(i).append("]: ").append(value).append('\n');
					}
					i++;
				}
				
				msg = msg.replace(variable, ab.toString());
				m = p4.matcher(msg);
			}
			
			return msg;
			
		}
		catch (Throwable e) {
			// nothing to do
		}

		return msg;
	}
	

	/**
	 * Same gate and five forms as replaceSNMPvars, but each inserted text is URL-encoded as a
	 * whole, so label brackets, colons and spaces are encoded too: "[3]: eth0" becomes
	 * "%5B3%5D%3A+eth0".
	 */
	public String replaceSNMPvars_URLEncode(String msg, Message event) {
		
		try{
			if( msg.contains("<$") == false){
				return msg;
			}
			
			Matcher m = doProcessing.matcher(msg);
			if (m.matches() 
					&& event.getOptions().containsKey("1")){
				// nothing to do
			}
			else {
				return msg;
			}
			
			Pattern p1 = Pattern.compile(".*(\\Q<$+\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p1.matcher(msg);
			
			while (m.matches()){
				
				String variable = m.group(1);
				String number = m.group(2);
				
				String value = event.getOptions().get(number);
				if( value == null){
					// var is not set
					break;
				}
				else {
					// Only the inserted value is encoded; the rest of msg is left as it is.
					msg = msg.replace(variable, URLEncoder.encode(value, UTF_8));
					m = p1.matcher(msg);
				}
				
			}

			if( msg.contains("<$") == false){
				return msg;
			}
			
			Pattern p2 = Pattern.compile(".*(\\Q<$-\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p2.matcher(msg);
		
			while (m.matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
				
				String value = event.getOptions().get(number);
				if( value == null){
					// var is not set
					break;
				}
				else {					
					StringBuffer ab = new StringBuffer();
					ab.append('[').append(number).append("]: ").append(value);

					msg = msg.replace(variable, URLEncoder.encode(ab.toString(), UTF_8));
					m = p2.matcher(msg);
					
				}
			}

			if( msg.contains("<$") == false){
				return msg;
			}
			
			// \<$>(\d+)>
			Pattern p3 = Pattern.compile(".*(\\Q<$\\>\\E(\\d+)>).*", Pattern.DOTALL);   
			m = p3.matcher(msg);
		
			while (m.matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
	
				int i = Integer.parseInt(number);
				
				StringBuffer ab = new StringBuffer("\n");
				
				while(i < 1000){
					
					String value = event.getOptions().get(""+i);
					if( value == null){
						break;
					}
					else {
						
						ab.append(value).append('\n');
						
					}
					i++;
				}
				
				// Newlines in the collected list are encoded as "%0A".
				msg = msg.replace(variable, URLEncoder.encode(ab.toString(), UTF_8));
				m = p3.matcher(msg);
			}
			
			if( msg.contains("<$") == false){
				return msg;
			}
			// \<$>+(\d+)>
			Pattern p4 = Pattern.compile(".*(\\Q<$\\>+\\E(\\d+)>).*", Pattern.DOTALL);   
						
			// \<$>-(\d+)>
			Pattern p5 = Pattern.compile(".*(\\Q<$\\>-\\E(\\d+)>).*", Pattern.DOTALL);   
			
			m = p4.matcher(msg);
			
			while (m.matches() || (m=p5.matcher(msg)).matches()) {
				
				String variable = m.group(1);
				String number = m.group(2);
	
				int i = Integer.parseInt(number);
				
				StringBuffer ab = new StringBuffer("\n");
				
				while(i < 1000){
					
					String value = event.getOptions().get(""+i);
					if( value == null){
						break;
					}
					else {
						
						ab.append('[').append(i).append("]: ").append(value).append('\n');
						
					}
					i++;
				}
				
				msg = msg.replace(variable, URLEncoder.encode(ab.toString(), UTF_8));
				m = p4.matcher(msg);
			}
			
			return msg;
			
		}catch (Throwable e) {
			// nothing to do
		}
		
		return msg;
	}
	
	
	/**
	 * Fills <$MSG_NODE_NAME> and <$HOST_NAME> with a name found through InetAddress; a null node
	 * leaves the text unchanged. The lookup runs only when one of those two tokens is present,
	 * since getByName may query DNS. A loopback address maps to the agent's host name from
	 * AgentEngine. Any failure, such as an unknown host, puts the node text itself into both
	 * tokens.
	 */
	public String resolveHostName(String message, String nodeName){
		if(nodeName == null){
			return message;
		}
		if( (message.indexOf("<$MSG_NODE_NAME>") != -1) ||
				(message.indexOf("<$HOST_NAME>") != -1)){
			

			try{
				
				String lookup = nodeName;
				InetAddress byName = InetAddress.getByName(nodeName);
				if(byName.isLoopbackAddress()){
					lookup = AgentEngine.getInstance().getAgentHostname();
				}
				else{
					// For an IP literal, getHostName tries a reverse lookup and returns the
					// address text if that fails; for a name it returns the name as given.
					lookup = byName.getHostName();
				}
				message = message.replace("<$MSG_NODE_NAME>",	lookup);
				message = message.replace("<$HOST_NAME>",		lookup);
			}
			catch (Throwable e) {
				message = message.replace("<$MSG_NODE_NAME>",	nodeName);
				message = message.replace("<$HOST_NAME>",		nodeName);
			}
		}
		
		return message;
		
	}
	
/**
 * URL-encoded twin of resolveHostName; the looked-up or raw name is encoded just before insertion.
 */
public String resolveHostName_URLEncode(String message, String nodeName){
	if(nodeName == null){
		return message;
	}
	if( (message.indexOf("<$MSG_NODE_NAME>") != -1) ||
			(message.indexOf("<$HOST_NAME>") != -1)){
		
		try{
			String lookup = nodeName;
			InetAddress byName = InetAddress.getByName(nodeName);
			if(byName.isLoopbackAddress()){
				lookup = AgentEngine.getInstance().getAgentHostname();
			}
			else{
				lookup = byName.getHostName();
			}
			lookup = URLEncoder.encode(lookup, UTF_8);
			message = message.replace("<$MSG_NODE_NAME>",	lookup);
			message = message.replace("<$HOST_NAME>",		lookup);
		}
		catch (Throwable e) {
			// The Charset overload of URLEncoder.encode throws no checked exception, so it can run
			// inside this catch block without another try.
			nodeName = URLEncoder.encode(nodeName, StandardCharsets.UTF_8);
			message = message.replace("<$MSG_NODE_NAME>",	nodeName);
			message = message.replace("<$HOST_NAME>",		nodeName);
		}
	}
	
	return message;
	
}	

}

package com.britevio.agent.utils;

import com.britevio.agent.Message;
import com.britevio.log.SALogger;
import com.britevio.shared.MsgCondition;

/**
 * 
 * Produces one log line for each processed message.
 * 
 *  File format: TAG TAB CONDITION-ID TAB [COUNT TAB] NODE SEPA MSGGRP SEPA APP SEPA OBJECT SEPA SEV SEPA TEXT
 *  
 *  Sequence:
 *  	TAG:  	3 char tag giving result of processing (see below)
 *  	CONDITION-ID: the condition ID, empty if no condition is given
 *  	COUNT: the current count for the condition (only written when a counter is given)
 *  	NODE, MSGGRP, APP, OBJECT, SEV, TEXT: corresponding parts of the message.
 *  
 *  Tag values:
 *  	MST: Message was sent/logged based on condition represented by CONDITION-ID
 *  	SUB: Message was sub-processed
 *  	SUC: Message was suppressed based on condition represented by CONDITION-ID
 *  	SUT: First message for this condition was suppressed even though condition was triggered
 *  	MSE: Message was not monitored/logged based on CONDITION-ID
 *      NMA: No condition did match
 *      ---: Unknown result code
 *
 */

public class PLogger extends SALogger {
	/**
	 * Also joins application and message group in Cube's lookup keys.
	 */
	public final static String SEP = "@@";

	/**
	 * Result codes passed to print; NON_I and any other unlisted value are written as "---".
	 */
	public static final int SUB_I=6,MST_I=5,SUC_I=4,SUT_I=3,MSE_I=2,NMA_I=1, NON_I=0;
	
	public final static String MST="MST",SUC="SUC",SUT="SUT",MSE="MSE",NMA="NMA", SUB="SUB"; 
	
	public void print(int code, MsgCondition mc, Message msg) {
		if(msg == null) return;	
		StringBuffer sb = new StringBuffer();
		sb.append(getResultString(code)).append('\t');
		String condID = "";
		if(mc != null){
			condID = mc.getConditionId();
		}
		sb.append(condID).append('\t');
		toString(sb,msg);
		print(1,sb);
	}

	/**
	 * Same line as the other print, with COUNT as an extra tab-separated column; a null counter is
	 * written as "null".
	 */
	public void print(int code, Long counter, MsgCondition mc, Message msg) {
		if(msg == null) return;	
		StringBuffer sb = new StringBuffer();
		sb.append(getResultString(code)).append('\t');
		String condID = "";
		if(mc != null){
			condID = mc.getConditionId();
		}
		sb.append(condID).append('\t');
		sb.append(counter).append('\t');
		toString(sb,msg);
		print(1,sb);	
	}

	private String getResultString(int code){
		switch(code){
		case MST_I: return MST;
		case SUC_I: return SUC;
		case SUT_I: return SUT;
		case MSE_I: return MSE;
		case NMA_I: return NMA;
		case SUB_I: return SUB;
		}
		return "---";
	}
	
	/**
	 * Null node, message group, application and object become empty fields, so every line keeps
	 * the same number of separators.
	 */
	public void toString(StringBuffer in, Message m){
		in.append(m.p10_node == null ? "" : m.p10_node).append(SEP);
		in.append(m.p7_msg_grp == null ? "" : m.p7_msg_grp).append(SEP);
		in.append(m.p2_application == null ? "" : m.p2_application).append(SEP);
		in.append(m.p3_object == null ? "" : m.p3_object).append(SEP);
		in.append(m.p4_severity).append(SEP);
		// Each run of CR, LF or '*' becomes one space, which keeps one message on one log line.
		in.append(m.p5_msg_text.replaceAll("[\r*\n]+"," "));
	}
}

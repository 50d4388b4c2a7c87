package com.britevio.boom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StrUtils {
	public static final String NEW_LINE = System.getProperty("line.separator");
	public static final String SEP = "\u001D\u001E\u001F";
	public static String[] processQuoted(String cmd, String separator) {
		// Carriage returns are removed first so CRLF input splits the same as LF.
		cmd = cmd.replace("\r", "");
		String[] inCMD = null;
		if (cmd.contains(SEP)) {
			inCMD = cmd.split(SEP);
			return inCMD;
		} else if (cmd.indexOf('"') != -1) {
			// The separator is used as a regular expression, so characters such as "|" or "." act
			// as regex syntax unless escaped.
			inCMD = cmd.split("" + separator + "");
			List<String> params = new ArrayList<String>();
			boolean quoteStarted = false;
			String quoted = null;
			for (int i = 0; i < inCMD.length; i++) {
				int firstQ = inCMD[i].indexOf("\"");
				int lastQ = inCMD[i].lastIndexOf("\"");
				// A piece with exactly one quote opens a run. With separator " ", the input set "a
				// b" c splits into set, "a, b", c, and the result is set, "a b", c, with the
				// quotes kept. A piece such as "ab" that holds two quotes stays whole.
				if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {
					quoteStarted = true;
					quoted = inCMD[i] + separator;
				} else if (quoteStarted && (inCMD[i].endsWith("\\\""))) {
					quoted += inCMD[i] + separator;
				} else if (quoteStarted && (!inCMD[i].endsWith("\""))) {
					quoted += inCMD[i] + separator;
				} else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted += inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);
					quoted = null;
				} else {
					// Empty pieces from adjacent separators are dropped in the quote branch; the
					// plain split further down keeps them.
					String el = inCMD[i].replace("\\\"", "\"");
					if (!el.equals("")) {
						params.add(el);
					}
				}
			}
			// An unclosed quote still yields one final argument holding everything collected,
			// trailing separator included.
			if (quoted != null && !quoted.equals("")) {
				quoted = quoted.replace("\\\"", "\"");
				params.add(quoted);
			}
			inCMD = params.toArray(new String[0]);
		} else {
			inCMD = cmd.split("" + separator + "");
		}
		return inCMD;
	}
	public static String removeQuotes(String in) {
		// At most one quote is removed from each end, so ""x"" becomes "x".
		if (in.startsWith("\""))
			in = in.substring(1);
		if (in.endsWith("\""))
			in = in.substring(0, in.length() - 1);
		return in;
	}
	public static String replaceSpecials(String in) {
		in = in.replace("\\\"", "\"");
		return in;
	}
	/**
	 * Each non-null option replaces every <$key> occurrence, so "Hi <$user>" with user=Ann becomes
	 * "Hi Ann"; a null value leaves its placeholder untouched.
	 */
	public static String replaceOptVars(String message, Map<String, Object> options ) {
		if (options.size() > 0) {
			for (String variable : options.keySet()) {
				Object optVal = options.get(variable);
				if (optVal != null)
					message = message.replace("<$" + variable + ">", "" + optVal);
			}
		}
		return message;
	}
	public String[] processQuoted(String cmd) {
		cmd = cmd.replace("\r", "");
		String[] inCMD = null;
		if (cmd.indexOf(SEP) != -1) {
			inCMD = cmd.split(SEP);
			if (com.britevio.log.RTLogger.getCurrentLevel() >= 6)
				com.britevio.log.RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
			return inCMD;
		} else if (cmd.indexOf('"') != -1) {
			// " {1}" matches exactly one space, so a double space yields an empty piece, which the
			// loop below discards.
			inCMD = cmd.split(" {1}");
			if (com.britevio.log.RTLogger.getCurrentLevel() >= 6)
				com.britevio.log.RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
			List<String> params = new ArrayList<String>();
			boolean quoteStarted = false;
			String quoted = null;
			for (int i = 0; i < inCMD.length; i++) {
				int firstQ = inCMD[i].indexOf("\"");
				int lastQ = inCMD[i].lastIndexOf("\"");
				if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {
					quoteStarted = true;
					quoted = inCMD[i] + " ";
				} else if (quoteStarted && (inCMD[i].endsWith("\\\""))) {
					quoted += inCMD[i] + " ";
				} else if (quoteStarted && (!inCMD[i].endsWith("\""))) {
					quoted += inCMD[i] + " ";
				} else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted += inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);
					quoted = null;
				} else {
					String el = inCMD[i].replace("\\\"", "\"");
					if (!el.equals("")) {
						params.add(el);
					}
				}
			}
			if (quoted != null && !quoted.equals("")) {
				quoted = quoted.replace("\\\"", "\"");
				params.add(quoted);
			}
			inCMD = params.toArray(new String[0]);
			if (com.britevio.log.RTLogger.getCurrentLevel() >= 6)
				com.britevio.log.RTLogger.print(6, "msg recon: " + params);
		} else {
			// Without quotes, runs of spaces act as a single separator, though a leading space
			// still produces an empty first element.
			inCMD = cmd.split(" +");
		}
		return inCMD;
	}
}

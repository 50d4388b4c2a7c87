package com.britevio.shared.utils;

import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StrUtils {
	/**
	 * Used unescaped inside a regex in processQuoted, so any value assigned here must not contain
	 * regex metacharacters.
	 */
	public static String SEP = "\035\036\037";

	public static final char DOUBLEQUOTE_CHAR = '"';
	
	/**
	 * Splits a command into parameters. If the command contains SEP it is split on SEP,
	 * otherwise on spaces, keeping double-quoted parts together.
	 * Returns an empty array for <code>null</code> input.
	 * 
	 * @param cmd the command to split
	 * @return the parameters
	 */
	public String[] processQuoted(String cmd) {

		if (null == cmd) {
			return new String[0];
		}

		// Carriage returns are dropped first so CRLF input does not leave a trailing "\r" on the
		// last parameter.
		cmd = cmd.replace("\r", "");
		String[] inCMD = (String[]) null;
		
		if (cmd.indexOf(SEP) != -1) {
			// Runs of SEP count as one separator and trailing empty parameters are dropped, so "a"
			// SEP SEP "b" gives [a, b]. Double quotes are not grouped on this path.
			inCMD = cmd.split("(" + SEP + ")+");

			if (RTLogger.getCurrentLevel() >= 6) {
				RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
			}

			return inCMD;
		}
		else if (cmd.indexOf(DOUBLEQUOTE_CHAR) != -1) {

			// Consecutive spaces give empty tokens here. They are dropped outside quotes and kept
			// as extra spaces inside a quote.
			inCMD = cmd.split(" {1}"); // single space only.
			if (RTLogger.getCurrentLevel() >= 6) {
				RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
			}

			ArrayList<String> params = new ArrayList<String>(inCMD.length);
			boolean quoteStarted = false;
			String quoted = null;
			for (int i = 0; i < inCMD.length; ++i) {
				int firstQ = inCMD[i].indexOf("\""); //fq
				int lastQ = inCMD[i].lastIndexOf("\""); //lq

				// A token opens a quote only if it holds exactly one double quote. A token with
				// two quotes, like "x", goes to the plain branch. Quote characters stay in the
				// result: say "hi there" gives [say, "hi there"].
				if (!quoteStarted && (firstQ != -1) && (firstQ == lastQ)) {
					quoteStarted = true;
					quoted = inCMD[i] + (" "); // single space only.
				}
				else if (quoteStarted && inCMD[i].endsWith("\\\"")) {
					quoted += inCMD[i] + (" "); // single space only.
				}
				else if (quoteStarted && !inCMD[i].endsWith("\""))
				{
					quoted += inCMD[i] + " "; // single space only.
				}
				else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted += inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);
					quoted = null;
				}
				else {
					String el = inCMD[i].replace("\\\"", "\"");
					if (!el.equals("")) {
						params.add(el);
					}
				}
			} //end for

			// An unclosed quote still yields its collected text, including the trailing space
			// added after its last token.
			if (quoted != null && !quoted.equals("")) {
				params.add(quoted.replace("\\\"", "\""));
			}

			inCMD = (String[]) params.toArray(new String[0]);
			if (RTLogger.getCurrentLevel() >= 6) {
				RTLogger.print(6, "msg recon: " + params);
			}

		}
		else {
			// With no quotes, runs of spaces split, and a leading space yields an empty first
			// parameter.
			inCMD = cmd.split(" +");
		}

		return inCMD;


	}

	/**
	 * Splits a command on splitChar, keeping double-quoted parts together.
	 * Returns an empty array for <code>null</code> input.
	 * 
	 * @param cmd the command to split
	 * @param splitChar character to use to split
	 * @return the parameters
	 */
	public String[] processQuoted(String cmd, char splitChar) {
		if (null == cmd) {
			return new String[0];
		}

		cmd = cmd.replace("\r", "");
		String[] inCMD = (String[]) null;

		// split step: the character to split is modeled on splitChar parameter..
		if (cmd.indexOf(DOUBLEQUOTE_CHAR) != -1) {
			inCMD = cmd.split(Pattern.quote(String.valueOf(splitChar)));

			ArrayList<String> params = new ArrayList<String>(inCMD.length);

			boolean quoteStarted = false;
			String quoted = null;

			for (int i = 0; i < inCMD.length; ++i) {
				int firstQ = inCMD[i].indexOf("\""); // fq
				int lastQ = inCMD[i].lastIndexOf("\""); // lq

				if (!quoteStarted && (firstQ != -1) && (firstQ == lastQ)) {
					quoteStarted = true;
					quoted = inCMD[i] + (splitChar);
				}
				else if (quoteStarted && inCMD[i].endsWith("\\\"")) {
					quoted += inCMD[i] + splitChar;
				}
				else if (quoteStarted && !inCMD[i].endsWith("\""))
				{
					quoted += inCMD[i] + splitChar;
				}
				else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted += inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);
					quoted = null;
				}
				else {
					String el = inCMD[i].replace("\\\"", "\"");
					// Unlike the space-splitting overload, empty tokens are kept, so adjacent
					// split characters give empty parameters.
					params.add(el);

				}

			}
			if (quoted != null) {
				params.add(quoted.replace("\\\"", "\""));
			}

			inCMD = (String[]) params.toArray(new String[0]);

		} else // a split character with no double quotes..
		{
			inCMD = cmd.split(Pattern.quote(String.valueOf(splitChar)));
		}

		return inCMD;

	}

	/**
	 * Remove a quote if found on first position and another one on the last position
	 */
	public String removeQuotes(String in) {
		if (in != null) {

			// Each end is stripped independently, so "\"abc" becomes "abc" and a lone quote
			// becomes "".
			if (in.length()>0&&in.charAt(0) == DOUBLEQUOTE_CHAR) {
				in = in.substring(1);
			}
			if (in.endsWith("\"")) {
				in = in.substring(0, in.length() - 1);
			}
		}

		return in;
	}

	/**
	 * Remove the quotes on the first and last position, only if both are present
	 */
	public String removeQuotesStrict(String in) {
		// The length check stops a lone quote from counting as both the opening and the closing
		// quote.
		if (in != null && in.length() > 1 && in.startsWith("\"") && in.endsWith("\""))
			in = in.substring(1, in.length() - 1);
			
		return in;
	}

	/**
	 * The buffer passed in is modified in place, so the caller's buffer also loses its quotes.
	 */
	public String removeQuotesStrict(StringBuffer in) {
		if (in == null) {
			return null;
		}
		if (in.length() > 1 && in.charAt(0) == DOUBLEQUOTE_CHAR && in.charAt(in.length() - 1) == DOUBLEQUOTE_CHAR) {
			in = in.deleteCharAt(0);
			in = in.deleteCharAt(in.length() - 1);
		}
		return in.toString();
	}

	public String removeQuotesStrict(StringBuilder in) {
		if (in == null) {
			return null;
		}
		if (in.length() > 1 && in.charAt(0) == DOUBLEQUOTE_CHAR && in.charAt(in.length() - 1) == DOUBLEQUOTE_CHAR) {
			in = in.deleteCharAt(0);
			in = in.deleteCharAt(in.length() - 1);
		}
		return in.toString();
	}

	public String[] split(String input, char character) {
		if (input == null) {
			return new String[0];
		}
		String[] res = new String[0];

		if (input != null) {
			// A separator preceded by a backslash is not a split point. The escape is then removed
			// and each part trimmed: "a\\,b, c" on ',' gives [a,b, c]. The character sits inside a
			// regex class unescaped. Trailing empty parts are dropped.
			res = input.split("(?<![\\\\])(?:[" + character + "])");
			for (int i = 0; i < res.length; i++) {
				res[i] = res[i].replace("\\" + character, character + "");

				res[i] = res[i].trim();

			}
			return res;
		}
		return res;
	}

	/**
	 * Splits on any of the separator characters, except inside double quotes.
	 * A backslash escapes the next character and is removed; a trailing backslash is kept.
	 * Double quotes are kept in the result.
	 */

	public String[] split(String input, String separators) {
		if (input == null) {
			return null;
		}

		List<String> arr = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();

		boolean isDQ = false;

		for (int i = 0; i < input.length(); i++) {
			if (!isDQ && separators.indexOf(input.charAt(i)) != -1) {
				arr.add(sb.toString());
				sb = new StringBuilder();
			}
			else if (input.charAt(i) == '\\') {
				if (i < input.length() - 1) {
					sb.append(input.charAt(++i));
				}
				else {
					sb.append('\\');
				}
			}
			else {
				if (input.charAt(i) == '"') {
					isDQ = !isDQ;
				}
				sb.append(input.charAt(i));
			}
		}
		// The last token is always added, so "" gives [""] and a trailing separator gives a
		// trailing empty string.
		arr.add(sb.toString());
		return (String[]) arr.toArray(new String[0]);
	}

	public static boolean areStringEquals(String val1, String val2) {
		return (val1 == null ? val2 == null : val1.equals(val2));
	}
	
}

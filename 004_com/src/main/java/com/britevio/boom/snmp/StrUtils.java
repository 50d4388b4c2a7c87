/*
 * Splits command strings into arguments and strips surrounding double quotes. processQuoted splits
 * on the SEP sequence, on spaces or on a given character, rejoining the tokens of one
 * double-quoted argument and turning \" into a plain quote. The quotes around a rejoined argument
 * are kept, and removeQuotes or removeQuotesStrict can strip them. split breaks a string on a
 * character that is not escaped by a backslash.
 */
package com.britevio.boom.snmp;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StrUtils {

	/**
	 * Carriage returns are dropped first. If SEP occurs, splitting on runs of it wins and quotes
	 * are left as they are; else, if a quote occurs, quoted runs are rejoined; else the string is
	 * split on runs of spaces. Example: a "b c" d splits into a, "b, c", d; "b has one quote and
	 * opens a run, c" closes it, giving a, "b c", d.
	 */
	public String[] processQuoted(String cmd){
		if (cmd == null) return new String[0];	
		cmd = cmd.replace("\r", "");
		String[] inCMD = null;
		
		if(cmd.indexOf(SEP) != -1){
			inCMD = cmd.split("(" + SEP + ")+");
			return inCMD;
		} else if(cmd.indexOf(DOUBLEQUOTE_CHAR) != -1){
			inCMD = cmd.split(" {1}");
			ArrayList<String> params = new ArrayList<String>(inCMD.length); // parameters	
			boolean quoteStarted = false;

			String quoted = null;
			for(int i=0; i<inCMD.length; i++){
				int firstQ = inCMD[i].indexOf("\"");
				int lastQ = inCMD[i].lastIndexOf("\"");
				// Only a token with exactly one quote opens a run; a token such as "x", holding
				// two quotes, is a regular element.
				if (!quoteStarted && firstQ != -1 && firstQ == lastQ) { // first instance of quote
					quoteStarted = true;
					quoted = inCMD[i] + " ";
					continue;
				} 
				else if (quoteStarted && inCMD[i].endsWith("\\\"")) {
					quoted = quoted + inCMD[i] + " ";
					continue;
				} 
				else if (quoteStarted && !inCMD[i].endsWith("\"")) { // middle elements	
					quoted = quoted + inCMD[i] + " ";
					continue;
				}
				else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted = quoted + inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);		
					quoted = null;
					continue;
				}
				else { // regular element in array
					String el = inCMD[i].replace("\\\"", "\"");
					// Empty tokens from repeated spaces are dropped.
					if (!el.equals("")){
					params.add(el);
					}
				}				
			}
			// An unclosed run is still returned, with its trailing space.
			if (quoted != null && !quoted.equals("")) {
				params.add(quoted.replace("\\\"", "\""));
			}

			inCMD = params.toArray(new String[0]);
			
		} else {
		inCMD = cmd.split(" +");
		}
		return inCMD;
	}
	
/**
 * Same rejoining, but on splitChar matched literally; unlike the space version, empty tokens are
 * kept and an unclosed run keeps its trailing splitChar.
 */
public String[] processQuoted(String cmd, char splitChar){
		if (cmd == null) return new String[0];	
		cmd = cmd.replace("\r", "");
		String[] inCMD = cmd.split(Pattern.quote(String.valueOf(splitChar)));
		if(cmd.indexOf(DOUBLEQUOTE_CHAR) != -1){
			ArrayList<String> params = new ArrayList<String>(inCMD.length); // parameters	
			boolean quoteStarted = false;
			String quoted = null;
			for(int i=0; i<inCMD.length; i++){
				int firstQ = inCMD[i].indexOf("\"");
				int lastQ = inCMD[i].lastIndexOf("\"");
				if (!quoteStarted && firstQ != -1 && firstQ == lastQ) { // first instance of quote
					quoteStarted = true;
					quoted = inCMD[i] + splitChar;
					continue;
				} 
				else if (quoteStarted && inCMD[i].endsWith("\\\"")) {
					quoted = quoted + inCMD[i] + splitChar;
					continue;
				} 
				else if (quoteStarted && !inCMD[i].endsWith("\"")) { // middle elements	
					quoted = quoted + inCMD[i] + splitChar;
					continue;
				}
				else if (quoteStarted && inCMD[i].endsWith("\"")) {
					quoted = quoted + inCMD[i];
					quoteStarted = false;
					String el = quoted.replace("\\\"", "\"");
					params.add(el);		
					quoted = null;
					continue;
				}
				else { // regular element in array
					String el = inCMD[i].replace("\\\"", "\"");
					params.add(el);
				}				
			}
			if (quoted != null) {
				params.add(quoted.replace("\\\"", "\""));
			}

			inCMD = params.toArray(new String[0]);
			
		}
		return inCMD;
	}

	/**
	 * Strips a leading and a trailing quote independently, so "abc gives abc and a lone " gives an
	 * empty string.
	 */
	public String removeQuotes(String in) {
		if (in != null) {
			if (in.length() > 0 && in.charAt(0) == DOUBLEQUOTE_CHAR) {
				in = in.substring(1);
			}
			if (in.endsWith("\"")) {
				in = in.substring(0, in.length() -1);
			}
		}
		return in; 
	}
	
	/**
	 * deleteCharAt edits the caller's buffer in place before it is converted.
	 */
	public String removeQuotes(StringBuffer in) {
		if (in == null) {
			return null;
		} else {
			if (in.length() > 0 && in.charAt(0) == DOUBLEQUOTE_CHAR) {
				in = in.deleteCharAt(0);
			}
			if (in.length() > 0 && in.charAt(in.length() -1) == DOUBLEQUOTE_CHAR) {
				in = in.deleteCharAt(in.length() -1);
			}
			return in.toString();
		}
	}
	
	/**
	 * Strips quotes only when both ends have one and the length is over 1, so a lone " is returned
	 * unchanged.
	 */
	public String removeQuotesStrict(String in) {
		if (in != null) {
			if (in.length() > 1 && in.startsWith("\"") && in.endsWith("\"")) {
				in = in.substring(1, in.length()-1);
			}
		}
		return in; 
	}
	
	public String removeQuotesStrict(StringBuffer in) {
		if (in == null) {
			return null;
		} else {
			if(in.length() > 1 && 
					(in.charAt(0) == DOUBLEQUOTE_CHAR && 
							in.charAt(in.length()-1) == DOUBLEQUOTE_CHAR)) {
				in = in.deleteCharAt(0);
				in = in.deleteCharAt(in.length()-1);
			}
			return in.toString();
		}
	}

	
	public static final char DOUBLEQUOTE_CHAR = '\"';
	/**
	 * Three control characters that together form one separator for processQuoted.
	 */
	public static String SEP = "\u001D\u001E\u001F";
	
	/**
	 * Splits on the character unless a backslash precedes it, then turns each escaped character
	 * back into the plain character and trims every part, e.g. a\,b , c with ',' gives a,b and c.
	 */
	public String[] split(String input, char character){
		if (input == null) return new String[0];
		
		String res[] = new String[0];

		if (input != null) {
			res = input.split("(?<![\\\\])(?:[" + character + "])");
			for (int i=0; i<res.length; i++) {
				res[i] = res[i].replace("\\" + character, character + "").trim();
			}
			return res;
		}
		 else {
			return res;
		}
		
		
	}
	
	/**
	 * Null-safe equality: two nulls are equal, while null and a string are not.
	 */
	public static boolean areStringEquals(String val1, String val2){
		if(val1 == null){
		if(val1 == val2){
			return true;
		} else {
			return false;
		}
		}
		if(val1.equals(val2)){
			return true;
		}
		return false;
	}
}

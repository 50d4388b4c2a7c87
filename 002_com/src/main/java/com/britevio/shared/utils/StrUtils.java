package com.britevio.shared.utils;

import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StrUtils {

    public final static char DOUBLEQUOTE_CHAR = '"';

    /**
     * Three control characters marking the v2 format; any occurrence takes priority over quote
     * handling.
     */
    public static String SEP = "\u001D\u001E\u001F";

    /**
     * Splits string to commom parts. Additionally checks for quoted expressions
     * it might contain. Quoted expressions recognition was mainly developed to
     * recognize shell parameters that can have spaces. For this to work please
     * begin quoting with symbol - "
     * 
     * 
     * @param cmd
     * @return
     */
    public String[] processQuoted(String cmd) {
        if (cmd == null) {
            return new String[] {};
        }
        cmd = cmd.replace("\r", "");
        // v2 check (only agents)
        String[] inCMD = null;
        if (cmd.contains(SEP)) {
            // v2 code
            inCMD = cmd.split("(" + SEP + ")+");
            // DEBUG
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
            }
            return inCMD;
        } else if (cmd.indexOf('"') != -1) {
            // Strip quoted text and remove "
            inCMD = cmd.split(" {1}");
            // DEBUG
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, "v2 recon: " + Arrays.asList(inCMD));
            }
            // Reconstruct string back
            ArrayList<String> params = new ArrayList<String>(inCMD.length);
            boolean quoteStarted = false;
            StringBuilder quoted = null;
            for (String s : inCMD) {
                int firstQ = s.indexOf("\"");
                int lastQ = s.lastIndexOf("\"");

                // Quote characters stay in the output; only \" becomes ". Example: run "a b" c
                // gives run, "a b", c. A token holding two quotes, like "x", stays a plain token.
                if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {
                    // Quote started here
                    quoteStarted = true;
                    quoted = new StringBuilder(s + " ");
                } else if (quoteStarted && s.endsWith("\\\"")) {
                    // Quoted text vithin some code changes in quotes
                    // concatenated with next code. Save and followup.
                    quoted.append(s).append(" ");
                } else if (quoteStarted && !s.endsWith("\"")) {
                    // Quoted string continues on next passes
                    quoted.append(s).append(" ");
                } else if (quoteStarted && s.endsWith("\"")) {
                    // Quoted string finnished here
                    quoted.append(s);
                    // If string is no longer than 1 char then it is a single
                    // occurance
                    if (s.length() != 1 && s.startsWith("\"")) {
                        quoted.append(" ");
                    } else {
                        quoteStarted = false;
                        String el = quoted.toString().replace("\\\"", "\"");
                        params.add(el);
                        quoted = null;
                    }
                } else {
                    String el = s.replace("\\\"", "\"");
                    if (!el.equals("")) {
                        params.add(el);
                    }
                }
            }
            // An unterminated quote is still returned as the last element, with a trailing space.
            if (quoted != null && !quoted.toString().equals("")) {
                params.add(quoted.toString().replace("\\\"", "\""));
            }
            inCMD = params.toArray(new String[] {});
            // DEBUG
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, "msg recon: " + params);
            }
        } else {
            // A leading space yields an empty first element.
            inCMD = cmd.split(" +");
        }
        return inCMD;
    }

    /**
     * Removes quotas from the text that was sent as argument
     * 
     * @param in
     * @return
     */
    public String removeQuotes(String in) {
        if (in != null) {
            // Each end is stripped independently: "abc becomes abc, and a lone " becomes empty.
            if (in.length() > 0 && in.charAt(0) == DOUBLEQUOTE_CHAR) {
                in = in.substring(1);
            }
            if (in.endsWith("\"")) {
                in = in.substring(0, in.length() - 1);
            }
        }
        return in;
    }

    /**
     * Removes quotas from the text that was sent as argument only if string
     * starts and ends with quota.
     * 
     * @param in
     * @return
     */
    public String removeQuotesStrict(String in) {
        // Strips only when both ends are quotes: "" becomes empty, and a lone " is returned
        // unchanged.
        if (in != null && in.length() >= 2) {
            if (in.startsWith("\"") && in.endsWith("\"")) {
                in = in.substring(1, in.length() - 1);
            }
        }
        return in;
    }

    /**
     * Removes quotas from the text that was sent as argument. Works with strict
     * quotes.<br>
     * 
     * @param in
     * @return
     */
    public String removeQuotesStrict(StringBuffer in) {
        if (in == null) {
            return null;
        }
        // Modifies the caller's buffer in place.
        if (in.length() > 1 && in.charAt(0) == '"' && in.charAt(in.length() - 1) == '"') {
            in = in.deleteCharAt(0);
            in = in.deleteCharAt(in.length() - 1);
        }
        return in.toString();
    }

    /**
     * Removes quotas from the text that was sent as argument. Works with strict
     * quotes.<br>
     * 
     * @param in
     * @return
     */
    public String removeQuotesStrict(StringBuilder in) {
        if (in == null) {
            return null;
        }
        // Modifies the caller's builder in place.
        if (in.length() > 1 && in.charAt(0) == '"' && in.charAt(in.length() - 1) == '"') {
            in = in.deleteCharAt(0);
            in = in.deleteCharAt(in.length() - 1);
        }
        return in.toString();
    }

    /******************
     * Splits string into string array with specified separator symbol. If
     * separator was escaped with '\' symbol that corresponding separator will be
     * ignored. Items are trimmed of spaces at start and end.<br>
     * 
     * @param input
     *            - text to be split
     * @param character
     *            - separator char
     * @return
     ******************/
    public String[] split(String input, char character) {
        if (input == null) {
            return new String[0];
        }
        String[] res = new String[0];
        if (input != null) {
            // A separator preceded by a backslash is not split on, and the backslash is then
            // removed. Example: a\,b, c with ',' gives "a,b" and "c". String.split drops trailing
            // empty items.
            res = input.split("(?<![\\\\])(?:[" + character + "])");
            for (int i = 0; i < res.length; i++) {
                res[i] = res[i].replace("\\" + character, "" + character).trim();
            }
        }
        return res;
    }

    /**
     * Splits string into string array based on multiple separator symbols.
     * 
     * @param input
     * @param separators
     * @return
     */
    public String[] split(String input, String separators) {
        if (input == null) {
            return null;
        }
        List<String> arr = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean isDQ = false;
        for (int i = 0; i < input.length(); i++) {
            // Separators inside double quotes do not split, and the quotes are kept. A backslash
            // takes the next character literally, so an escaped quote does not toggle. Consecutive
            // separators give empty items, and empty input gives one empty item.
            if (!isDQ && separators.indexOf(input.charAt(i)) != -1) {
                arr.add(sb.toString());
                sb = new StringBuilder();
            } else {
                if (input.charAt(i) == '\\') {
                    if (i < input.length() - 1) {
                        i++;
                        sb.append(input.charAt(i));
                    } else {
                        sb.append('\\');
                    }
                } else {
                    if (input.charAt(i) == '\"') {
                        isDQ = !isDQ;
                    }
                    sb.append(input.charAt(i));
                }
            }
        }
        arr.add(sb.toString());
        return arr.toArray(new String[0]);
    }

    /**
     * Utility method for well-formed string comparison.
     * 
     * @param val1
     *            - one of the tested objects of string
     * @param val2
     *            - the other object of string for comparison
     * @return <code>true</code> if both values are null or otherwise equals,
     *         <code>false</code> otherwise
     */
    public static boolean areStringEquals(String val1, String val2) {
        // Null-safe; two nulls count as equal.
        return val1 == null ? val2 == null : val1.equals(val2);
    }
}

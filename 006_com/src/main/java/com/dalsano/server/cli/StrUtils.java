/*
 * Provides string helpers for parsing CLI input: splitting with double-quote handling, stripping
 * surrounding quotes, and null-safe comparison. The instance methods keep no state, so one
 * instance can be shared and each call takes all it needs as arguments. On null input,
 * processQuoted and split(String, char) return an empty array, split(String, String) returns null,
 * and the quote-removal methods return null.
 */
package com.dalsano.server.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StrUtils {
    public final static char DOUBLEQUOTE_CHAR = '\"';
    public final static String SEP = "";

    public StrUtils() {

    }

    public String[] processQuoted(String cmd) {
        if(cmd == null) {
            return new String[] {};
        }
        
        // Carriage returns are removed first so input with Windows line endings does not leave
        // '\r' at the end of the last element.
        cmd = cmd.replace("\r", "");
        
        String inCMD[] = null;
        // check for separators, then for quotes
        if (cmd.indexOf(SEP) != -1) {
            inCMD = cmd.split(SEP);
            return inCMD;
        } else if (cmd.indexOf(DOUBLEQUOTE_CHAR) != -1) {
            inCMD = cmd.split(SEP);

            List<String> params = new ArrayList<String>(inCMD.length);
            boolean quoteStarted = false;
            String quoted = null;
            // concatinate whole quoted elements into one string
            String el = null;
            for (int i = 0; i < inCMD.length; i++) {
                int firstQ = inCMD[i].indexOf("");
                int lastQ = inCMD[i].lastIndexOf("");

                if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {
                    quoteStarted = true;
                    quoted = inCMD[i] + SEP;
                } else if (quoteStarted && inCMD[i].endsWith("")) {
                    quoted += inCMD[i] + SEP;
                } else if (quoteStarted && !inCMD[i].endsWith("")) {
                    quoted += inCMD[i] + SEP;
                } else if (quoteStarted && inCMD[i].endsWith("")) {
                    quoted += inCMD[i];
                    quoteStarted = false;
                    el = quoted.replace("", "");
                    params.add(el);
                    quoted = null;
                } else {
                    el = inCMD[i].replace("", "");
                    // Unlike the char-based overload, empty elements are dropped here.
                    if(el.equals("")) {
                        continue;
                    }
                    params.add(el);
                }
            }

            // A quoted run still being collected when the input ends is kept as the last element
            // instead of being lost.
            if (quoted != null && !quoted.equals("")) {
                params.add(quoted.replace("", ""));
            }

            inCMD = params.toArray(new String[] {});
        } else {
            
            inCMD = cmd.split(SEP);
        }

        return inCMD;
    }

    public String[] processQuoted(String cmd, char splitChar) {
        if(cmd == null) {
            return new String[] {};
        }
        
        cmd = cmd.replace("\r", "");
        
        // Pattern.quote makes the split character match literally, so characters such as '|' or
        // '.' that mean something in a regular expression still split correctly.
        String inCMD[] = cmd.split(Pattern.quote(String.valueOf(splitChar)));
        // check for quotes
        if (cmd.indexOf(DOUBLEQUOTE_CHAR) != -1) {
            List<String> params = new ArrayList<String>(inCMD.length);
            boolean quoteStarted = false;
            String quoted = null;
            // concatinate whole quoted elements into one string
            String el = null;
            for (int i = 0; i < inCMD.length; i++) {
                int firstQ = inCMD[i].indexOf("");
                int lastQ = inCMD[i].lastIndexOf("");

                if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {
                    quoteStarted = true;
                    quoted = inCMD[i] + splitChar;
                } else if (quoteStarted && inCMD[i].endsWith("")) {
                    quoted += inCMD[i] + splitChar;
                } else if (quoteStarted && !inCMD[i].endsWith("")) {
                    quoted += inCMD[i] + splitChar;
                } else if (quoteStarted && inCMD[i].endsWith("")) {
                    quoted += inCMD[i];
                    quoteStarted = false;
                    el = quoted.replace("", "");
                    params.add(el);

                    quoted = null;
                } else {
                    el = inCMD[i].replace("", "");
                    // Empty elements are kept in this overload.
                    params.add(el);
                }
            }

            if (quoted != null) {
                params.add(quoted.replace("", ""));
            }

            inCMD = params.toArray(new String[] {});
        }

        return inCMD;
    }
    
    public String removeQuotes(String in) {
        if (in != null) {
            // Each end is checked on its own, so "\"abc" and "abc\"" both become abc, and a lone
            // quote becomes an empty string.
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
     * removes quotes only if both present
     */
    public String removeQuotesStrict(String in) {
        // Requiring a length above 1 stops a single quote character from counting as both the
        // opening and the closing quote; "\"a\"" becomes a, while "\"a" comes back unchanged.
        if (in != null && in.length() > 1 && in.startsWith("\"") && in.endsWith("\"")) {
            in = in.substring(1, in.length() - 1);
        }

        return in;
    }

    /**
     * removes quotes only if both present
     */
    public String removeQuotesStrict(StringBuffer in) {
        // When both quotes are present the buffer passed in is changed in place, so the caller's
        // buffer also loses them.
        if(in == null) {
            return null;
        }
        
        // After index 0 is deleted the length drops by one, so length() - 1 still points at the
        // original closing quote.
        if (in.length() > 1 && in.charAt(0) == DOUBLEQUOTE_CHAR && in.charAt(in.length() - 1) == DOUBLEQUOTE_CHAR) {
            in = in.deleteCharAt(0);
            in = in.deleteCharAt(in.length() - 1);
        }

        return in.toString();
    }

    /**
     * removes quotes only if both present
     */
    public String removeQuotesStrict(StringBuilder in) {
        // As in the StringBuffer version, the builder passed in is changed in place when both
        // quotes are present.
        if(in == null) {
            return null;
        }
        
        if (in.length() > 1 && in.charAt(0) == DOUBLEQUOTE_CHAR && in.charAt(in.length() - 1) == DOUBLEQUOTE_CHAR) {
            in = in.deleteCharAt(0);
            in = in.deleteCharAt(in.length() - 1);
        }

        return in.toString();
    }

    /**
     * Splits the input at the given character and trims each part
     */
    public String[] split(String input, char character) {
        if(input == null) {
            return new String[] {};
        }
        
        String[] res = new String[] {};

        if (input != null) {
            // Each part is trimmed, so "a , b" gives a and b; as with any String.split, trailing
            // empty parts are dropped, so "a,b,," gives only two parts.
            res = input.split(Pattern.quote(String.valueOf(character)));
            for (int i = 0; i < res.length; i++) {
                res[i] = res[i].replace("" + character, "" + character).trim();
            }
        }

        return res;
    }

    /**
     * Splits string to array by specified set of separators
     * 
     * !! Escaper is inversion symbol '\' !! Ignores separators between double quotes
     * 
     * @param separators (can include multiple separators e.g. ;- )
     */
    public String[] split(String input, String separators) {
        if (input == null) {
            return null;
        }

        // Scans character by character, flipping a double-quote flag so separators between quotes
        // stay in the token. A backslash copies the next character as it is, even a separator or a
        // quote (an escaped quote does not flip the flag), and is itself dropped unless it is the
        // last character. Quote characters stay in the output and empty tokens are kept, so the
        // result always has at least one element. Example with separators ";": a;"b;c";d\;e gives
        // a, "b;c" and d;e.
        List<String> arr = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();
        boolean isDQ = false;
        for (int i = 0; i < input.length(); i++) {
            if (!isDQ && separators.indexOf(input.charAt(i)) != -1) {
                arr.add(sb.toString());
                sb = new StringBuilder();
            }
            // escaping separators
            // !!! this code will remove the escaping symbols('\') !!!
            else if (input.charAt(i) == '\\') {
                if (i < input.length() - 1) {
                    sb.append(input.charAt(++i));
                } else {
                    sb.append('\\');
                }
            }
            // don't split if this is between double quotes
            else {
                if (input.charAt(i) == '"') {
                    isDQ = !isDQ;
                }
                sb.append(input.charAt(i));
            }
        }
        arr.add(sb.toString());

        return arr.toArray(new String[] {});
    }
    
    public static boolean areStringEquals(String val1, String val2) {
        // Two nulls count as equal; a null and a non-null value never do.
        return val1 == null ? val2 == null : val1.equals(val2);
    }
}

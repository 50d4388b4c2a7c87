/*
 * Compiles a pattern notation into java.util.regex patterns, matches input against them, and
 * extracts named variables. The constructor either compiles a "java=" prefixed regex as it stands,
 * or rewrites the numeric-comparison shorthand and tokenizes the text with split2OvPattern into
 * literals, <...> tokens and nested sub-patterns. It then has reformat translate each token
 * through replaceOVO or qouteAll while recording variable names in capture-group order. Negated
 * <!...> tokens produce a second NOT pattern. matchesR requires a full match of the main pattern
 * and no occurrence of the NOT pattern, then maps groups to variables and applies $$ numeric
 * checks. matchesR also overwrites m_values and m_map, which the deprecated accessors read, so
 * those reflect only the latest call.
 */
package com.britevio.shared;

import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PatternB {

	/**
	 * Key prefix for values of "java=" patterns: fillMap names them var1, var2 and so on, by group
	 * number.
	 */
	public static final String VAR = "var";

	/**
	 * Trimmed source text; equals, hashCode and toString use only this, and fillMap checks its
	 * "java=" prefix.
	 */
	private String m_pattern_str;

	private Pattern m_pattern;

	/**
	 * Built only when some token is negated; an input in which this pattern is found anywhere is
	 * rejected after a successful main match.
	 */
	private Pattern m_patternNOT;

	/**
	 * Variable names in the same order as the capturing groups of m_pattern, so group i+1 pairs
	 * with entry i.
	 */
	private ArrayList<String> m_variables = new ArrayList<String>(1);

	/**
	 * Values captured by the latest matchesR call, read lazily by getVariableMap.
	 */
	private List<String> m_values = null;

	private Map<String, String> m_map = null;

	/**
	 * Name given to this instance when an enclosing pattern nests it as "<[...].name>"; it makes
	 * the enclosing pattern wrap this one in a capturing group.
	 */
	private String m_TOP_VARIABLE = null;

	/**
	 * False only for "java=" patterns, which skips the NOT check in matchesR.
	 */
	private boolean m_OMU = true;

	public static final char PATTERN_SPLIT_CHAR = '\u2663';

	/**
	 * Shorthand "<<token> -op number>", rewritten by replaceMatchNUMOP1 into a nested variable
	 * that carries the comparison.
	 */
	public static final Pattern NUMOP1 = Pattern.compile(".*(<(<\\d*#\\.*\\S*>)\\s+(-\\w\\w)\\s+(-*[\\d\\,\\.]+)\\s*>).*");

	/**
	 * Shorthand "<number -op [token] -op number>" for a range check, rewritten by
	 * replaceMatchNUMOP2.
	 */
	public static final Pattern NUMOP2 = Pattern.compile(".*(<(-*[\\d\\,\\.]+)\\s+(-\\w\\w)\\s+\\[?([^\\]]*)\\]?\\s+(-\\w\\w)\\s+(-*[\\d\\,\\.]+)>).*");

	/**
	 * Non-capturing match-all pattern
	 */
	private static final String ALL_1_STR = "(?:.*?)";

	private static final Pattern ALL_1 = Pattern.compile(ALL_1_STR, Pattern.DOTALL);

	/**
	 * Capturing match-all pattern
	 */
	private static final String ALL_2_STR = "(.*?)";

	private static final Pattern ALL_2 = Pattern.compile(ALL_2_STR, Pattern.DOTALL);

	private boolean isMatchAll = false;//Look at ALL* above
	/**
	 * Placeholder variable for a nested sub-pattern that has inner variables but no name of its
	 * own, so that the names stay aligned with the group numbers.
	 */
	private static final String DUMMY1_VARIABLE = "dummy1";

	/**
	 * A "java=" prefix, in any case, skips all translation. Otherwise the ^ and $ anchors are
	 * stripped so the tokenizer sees only the body, then put back as the first and last list
	 * entries before joining.
	 */
	public PatternB(String ovpattern) {
		ovpattern = ovpattern.trim();
		m_pattern_str = ovpattern;
        if(ovpattern.toLowerCase().startsWith("java=")){
            try {
                String javaPattern = ovpattern.substring("java=".length());
				checkIfMatchesAll(javaPattern);
                m_pattern = Pattern.compile(javaPattern, Pattern.DOTALL);
                m_OMU = false;
                return;
            } catch (RuntimeException e){
                throw new ConfigException("invalid JAVA pattern", e);
            }
        }
		String BEGIN = "";
		String END = "";

		if (ovpattern.startsWith("^")) {
			ovpattern = ovpattern.substring(1);
			BEGIN = "^";
		}

		if (ovpattern.endsWith("$")) {
			ovpattern = ovpattern.substring(0, ovpattern.length() - 1);
			END = "$";
		}

        // NUMOP1 runs before NUMOP2. For example "<<#> -le 10>" becomes "<[<#>].$$ -le 10>", and
        // split2OvPattern then makes "$$ -le 10" the top variable of the sub-pattern "<#>".
        ovpattern = replaceMatchNUMOP1(ovpattern);
        ovpattern = replaceMatchNUMOP2(ovpattern);
		List<Object> al = split2OvPattern(ovpattern);

		// reformat rewrites al in place into regex fragments and returns the parallel NOT list, or
		// null when no token is negated.
		List<Object> alNot = reformat(al);
		al.add(0, BEGIN);
		if (alNot != null)
			alNot.add(0, BEGIN);
		al.add(END);
		if (alNot != null)
			alNot.add(END);
		//
		StringBuilder resultPattern = new StringBuilder();
		for (int i = 0; i < al.size(); i++) {
			Object o = al.get(i);
			if (o instanceof PatternB) {
				PatternB psub = (PatternB) o;
				// A sub-pattern is a capturing group only when it has a variable. This matches
				// reformat, which records the sub-pattern's own name (or dummy1) first and then
				// its inner names, following group order.
				resultPattern.append(psub.hasOvVariables() || psub.m_TOP_VARIABLE != null ? "(" : "(?:").append(psub.getJavaPattern()).append(")");
				if (!psub.hasOvVariables() && (psub.m_TOP_VARIABLE != null)) {
				}

			} else {
				String sp = (String) al.get(i);
				sp = lastFixes(sp);
				resultPattern.append(sp);
			}
		}
		//
		StringBuilder resultPatternNot = new StringBuilder();
		for (int i = 0; alNot != null && i < alNot.size(); i++) {
			Object o = alNot.get(i);
			if (o instanceof PatternB) {
				PatternB psub = (PatternB) o;
				String subNot = psub.getJavaNotPattern();
				// A sub-pattern contributes its own NOT pattern when it has one, otherwise its
				// ordinary pattern.
				resultPatternNot.append("(").append(subNot.length() > 0 ? subNot : psub.getJavaPattern()).append(")");

			} else {
				String sp = (String) alNot.get(i);
				sp = lastFixes(sp);
				resultPatternNot.append(sp);
			}
		}
		try {
			/**
			 * Remove empty quoted sections
			 */
			String rPattern = resultPattern.toString().replace("\\Q\\E", "");
			// Under matches(), "(.*?)(?:.*?)" on "abc" captures "" because the lazy group stays
			// empty. Dropping the trailing "(?:.*?)" lets "(.*?)" capture "abc".
			if (rPattern.endsWith(ALL_2_STR + ALL_1_STR) || rPattern.endsWith("(?:" + ALL_2_STR + ")" + ALL_1_STR)) {
				rPattern = rPattern.substring(0, rPattern.length() - (ALL_1_STR.length()));
			}
			if (alNot != null) {
				String rPatternNot = resultPatternNot.toString().replace("\\Q\\E", "");
				// When the NOT text equals the main pattern, m_patternNOT stays null, so no
				// negation check runs.
				if (!rPattern.equals(rPatternNot)) {
					if (rPatternNot.endsWith(ALL_2_STR + ALL_1_STR) || rPatternNot.endsWith("(?:" + ALL_2_STR + ")" + ALL_1_STR)) {
						rPatternNot = rPatternNot.substring(0, rPatternNot.length() - (ALL_1_STR.length()));
					}
					m_patternNOT = Pattern.compile(rPatternNot, Pattern.DOTALL);
				}
			}
			// The exact match-all strings reuse the shared static patterns instead of compiling
			// new ones.
			if (ALL_1_STR.equals(rPattern)) {
				m_pattern = ALL_1;
			} else if (ALL_2_STR.equals(rPattern)) {
				m_pattern = ALL_2;
			} else {
				m_pattern = Pattern.compile(rPattern, Pattern.DOTALL);
			}
			checkIfMatchesAll(rPattern);
		} catch (RuntimeException e) {
			throw new ConfigException("invalid pattern", e);
		}
	}

	/**
	 * Detects only these five exact spellings; an equivalent regex written differently is not
	 * flagged. When one matches, m_pattern_str is also replaced by its interned copy.
	 */
	private void checkIfMatchesAll(String rPattern) {
		if(rPattern.equals(".*")
				|| rPattern.equals("(?:.*?)")
				|| rPattern.equals("(?:.*)")
				|| rPattern.equals("(.*)")
				|| rPattern.equals("(.*?)")){
			isMatchAll = true;
			m_pattern_str = m_pattern_str.intern();
		}
	}

	public boolean isMatchAll(){
		return isMatchAll;
	}

	private String lastFixes(String sp) {
		if ("(?:.*)".equals(sp)) {
			sp = ALL_1_STR;
		} else if ("(.*)".equals(sp)) {
			sp = ALL_2_STR;
		} else if (sp.startsWith("\\Q|\\E)")) {
			sp = sp.replace("\\Q|\\E)", "|)");
		}
		return sp;
	}

	@Deprecated
	public String getValue(String variableName) {
		Map<String, String> m = getVariableMap();
		return m.get(variableName);
	}

	public Pattern getPattern() {
		return m_pattern;
	}

	public String getJavaPattern() {
		return m_pattern.pattern();
	}

	/**
	 * Callers treat the empty string as "this pattern has no negation".
	 */
	public String getJavaNotPattern() {
		if (m_patternNOT == null)
			return "";
		return m_patternNOT.pattern();
	}

	public String getOvPattern() {
		return m_pattern_str;
	}

	private boolean hasOvVariables() {
		return !m_variables.isEmpty();
	}

	public ArrayList<String> getOvVariables() {
		return m_variables;
	}

	@Deprecated
	public Map<String, String> getVariableMap() {
		if (m_map == null) {
			// Lets have one extra space
			m_map = new LinkedHashMap<String, String>(m_variables.size() + 1, 0.99f);
			fillMap(m_map, m_values);
		}

		return m_map;
	}

	/**
	 * "java=" patterns key every captured value as var1, var2 and so on. Other patterns key by
	 * variable name, and a name without a captured value maps to null.
	 */
	private void fillMap(Map<String, String> m_map, List<String> m_values) {
        if(m_pattern_str.toLowerCase().startsWith("java=")){
			for(int i = 0 ; i < m_values.size() ; i++){
				m_map.put(VAR+(i+1), m_values.get(i));
			}
        } else {
		for (int i = 0; i < m_variables.size(); i++) {
			String value = null;
			try {
				value = m_values.get(i);
			} catch (Throwable e) {
			}
			m_map.put(m_variables.get(i), value);
		}
	}
	}

	@Deprecated
	public boolean matches(String input) {
		return matchesR(input).m_match;
	}

	/**
	 * Returns a fresh result whose m_vars is set only on a match. The values also go to m_values
	 * for the deprecated accessors.
	 */
	public PatternMatchResult matchesR(String inputStr) {
		// Each charAt checks the thread's interrupt flag, so a long regex run on this input aborts
		// with a RuntimeException once the thread is interrupted.
		CharSequence input = new InterruptibleCharSequence(inputStr);
		PatternMatchResult result = new PatternMatchResult(false, null);
		List<String> values = new ArrayList<String>(1);
		Matcher mm = m_pattern.matcher(input);
		if (m_OMU){
		result.m_match = mm.matches();
		if (result.m_match && m_patternNOT != null) {
			// Uses find, not matches: the negated text occurring anywhere in the input rejects it.
			result.m_match = !m_patternNOT.matcher(input).find();
		}
		}else{
            result.m_match = mm.matches();
		}
		if (result.m_match) {
		result.m_vars = new LinkedHashMap<String, String>();
		if (hasOvVariables()) {// Associate variables
			for (int i = 1; i <= mm.groupCount(); i++) {
				int varNum = i - 1;
				String value = mm.group(i);
				// The value is stored before any numeric check. When a group has no variable name,
				// m_variables.get throws and the catch below leaves the value in place.
				values.add(varNum, value);
				try {
					String variable = m_variables.get(varNum);
					// "$$" is replaced by the captured number. For example, value "7" with name
					// "$$ -le 10" gives "7.0 -le 10", and 7.0 <= 10 passes. A value that does not
					// parse as a number skips the check, and the match stands.
					if (variable.indexOf("$$") != -1) {
						double val = Double.parseDouble(value.replace(',', '.'));
						String calc = variable.replace("$$", "" + val);
						String[] arr = calc.split("\\s+");
						// Walks chained comparisons two tokens at a time. For example, "1 -le 5.0
						// -le 10" checks 1<=5 and then 5<=10. An unknown operator checks nothing.
						for (int j = 0; (j + 2) < arr.length; j += 2) {
							double dbl1 = Double.parseDouble(arr[j].replace(',', '.'));
							String oper = arr[j + 1];
							double dbl2 = Double.parseDouble(arr[j + 2].replace(',', '.'));
							if (oper.equalsIgnoreCase("-le")) {
								if (!(dbl1 <= dbl2)) {
									result.m_match = false;
									// Returns the shared FALSE constant early, so m_values and
									// m_map keep the previous call's state.
									return PatternMatchResult.FALSE;
								}
							} else if (oper.equalsIgnoreCase("-lt")) {
								if (!(dbl1 < dbl2)) {
									result.m_match = false;
									return PatternMatchResult.FALSE;
								}
							} else if (oper.equalsIgnoreCase("-ge")) {
								if (!(dbl1 >= dbl2)) {
									result.m_match = false;
									return PatternMatchResult.FALSE;
								}
							} else if (oper.equalsIgnoreCase("-gt")) {
								if (!(dbl1 > dbl2)) {
									result.m_match = false;
									return PatternMatchResult.FALSE;
								}
							} else if (oper.equalsIgnoreCase("-eq")) {
								if (Double.compare(dbl1, dbl2) != 0) {
									result.m_match = false;
									return PatternMatchResult.FALSE;
								}
							} else if (oper.equalsIgnoreCase("-ne")) {
								if (Double.compare(dbl1, dbl2) == 0) {
									result.m_match = false;
									return PatternMatchResult.FALSE;
								}
							}
						}
					}
				} catch (Throwable e) {
				}
			}
			fillMap(result.m_vars, values);
		} else if (mm.groupCount() > 0) {// unnamed groups without variables
			for (int i = 1; i <= mm.groupCount(); i++) {
				values.add(i - 1, mm.group(i));
			}
			fillMap(result.m_vars, values);
		}
		}
		// Clearing the cache forces getVariableMap to rebuild from these values on its next call.
		m_map = null;
		m_values = values;
		return result;
	}

	private static Pattern JAVA_INJECTED = Pattern.compile("\\Q<^\\E(.*)\\^\\.?(.*)>");
	public static final Pattern JAVA_CAPTURING_GROUP = Pattern.compile(".*(.?)(?<!\\\\)\\([^?]*(.?)(?<!\\\\)\\).*");
	public static final Pattern JAVA_FLAGS = Pattern.compile("\\(\\?-?[idmsux]\\)");

	/**
	 * Translates each element of al in place and returns a copy for the NOT pattern that differs
	 * only at negated tokens. Sets m_variables, whose order must follow the order of the capturing
	 * groups.
	 */
	public List<Object> reformat(List<Object> al) {
		List<Object> alNOT = new ArrayList<Object>(al);
		m_variables = new ArrayList<String>();
		m_values = new ArrayList<String>();
		boolean notHere = false;
		for (int i = 0; i < al.size(); i++) {
			Object obj = al.get(i);
			if (obj instanceof PatternB) {
				PatternB psub = (PatternB) obj;
				if (psub.getJavaNotPattern().length() > 0) {
					notHere = true;
				}
				// A sub-pattern that contributes no group adds no names, matching the "(?:"
				// wrapping in the constructor.
				if (psub.hasOvVariables() || (psub.m_TOP_VARIABLE != null)) {
					if (psub.m_TOP_VARIABLE == null) {
						m_variables.add(DUMMY1_VARIABLE.intern());
					} else {
						m_variables.add(psub.m_TOP_VARIABLE.intern());
					}
					m_variables.addAll(psub.m_variables);
				}

			} else {
				String go = ((String) obj);
				if (go.startsWith("<")) {
					// "<^regex^.name>" injects raw Java regex: "<^\d{3}^.code>" becomes "(\d{3})"
					// with variable "code", and the form without a name becomes non-capturing.
					Matcher m = JAVA_INJECTED.matcher(go);
					if(m.matches()){
						String javaP = m.group(1);
						Matcher flags = JAVA_FLAGS.matcher(javaP);

						// A lone inline flag such as "(?i)" is inserted as it stands, with no
						// group around it.
						if(flags.matches()){
							go = javaP;
						} else {
							Matcher grps = JAVA_CAPTURING_GROUP.matcher(javaP);
							if(grps.matches()){
								// Capturing groups inside injected regex would shift group numbers
								// against m_variables, so they are refused.
								throw new ConfigException("injected java pattern contains capturing group.");
							}
							// Compiled only to validate; a syntax error propagates to the caller.
							Pattern.compile(javaP);
							String varName = m.group(2);
							if(varName!=null && varName.length() > 0){
								go = "(" + javaP + ")";
								m_variables.add(varName.intern());
							} else {
								go = "(?:" + javaP + ")";
							}
						}
						al.set(i, go);
						alNOT.set(i, go);
						continue;
					}
					boolean isVar = false;
					String varName = null;
					int lastDot = go.lastIndexOf('.');
					// A dot counts as a variable separator only if it is not the first character,
					// is not escaped, and is not followed by ']'. For example, "<*.x>" gives name
					// "x" and "(*)", which replaceOVO turns into "(.*)" and lastFixes into
					// "(.*?)".
					if (lastDot == -1 || lastDot == 0 || go.charAt(lastDot - 1) == '\\'|| go.charAt(lastDot + 1) == ']') {
						// not found or escaped reserved character
					} else {
						varName = go.substring(lastDot+1, go.length()-1);
						m_variables.add(varName.intern());
						String content = go.substring(1, lastDot);
						content = content.replace("[", "(?:");
						content = content.replace("]", ")");
						go = "("+content+")";
						al.set(i, go);
						alNOT.set(i, go);
						isVar = true;
					}
					// A negated token matches anything lazily in the main pattern, capturing if it
					// is a variable. Its real content goes into the NOT list, so "<!abc>" there
					// becomes "(abc)".
					if (go.length() > 1 && go.charAt(1) == '!') {
						notHere = true;
						if(isVar){
							al.set(i, "(.*?)");
						} else {
							al.set(i, ALL_1_STR);
						}
						String noGo = go.replace(go.charAt(0) + "!", "(");

						noGo = noGo.replace("[", "(?:");
						noGo = noGo.replace("]", ")");
						noGo = noGo.replace(">", ")");
						alNOT.set(i, noGo);
					} else {
						go = replaceOVO(go, isVar);
						al.set(i, go);
						alNOT.set(i, go);
					}

				} else if (!"|".equals(go)) {
					String quotedGo = qouteAll(go);
					al.set(i, quotedGo);
					alNOT.set(i, quotedGo);
				} else {
					al.set(i, go);
					alNOT.set(i, go);
				}

			}

		}
		//

		if (!notHere)
			alNOT = null;
		return alNOT;
	}

	/**
	 * 
	 * @param filterAsInPolicy
	 *            - String that is defined in policy as match filter.
	 * @return PatternB built from filterAsInPolicy
	 * @throws ConfigException
	 */
	public static PatternB getPattern(String filterAsInPolicy) throws ConfigException {
		// Wraps every runtime failure, including an unclosed '<' from split2OvPattern, in
		// ConfigException.
		try {
			return new PatternB(filterAsInPolicy);
		} catch (RuntimeException e) {
			throw new ConfigException("Incorrect pattern: " + filterAsInPolicy, e);
		}
	}

	/**
	 * @param in
	 * @param isVar
	 * @return - OV object like <*> or <#*> transformed to java regex.
	 *         Everything else is quoted.
	 **/
	public static String replaceOVO(String in, boolean isVar) {
		// Three-character tokens map one wildcard: * to .*, @ to \S+, _ to \s+, # to \d+, / to
		// line breaks. For example, "<#>" becomes "(?:\d+)", and an unknown character leaves the
		// length at 3, so the token is quoted as a literal.
		if (in.length() == 3) {
			in = in.replace("*", ".*");
			in = in.replace("@", "\\S+");
			in = in.replace("_", "\\s+");
			in = in.replace("#", "\\d+");
			in = in.replace("/", "[\r\n]+");
			if (in.length() == 3) {
				in = "\\Q" + removeBSlashes(in) + "\\E";
			} else {
				in = in.replace("<", "(?:");
				in = in.replace('>', ')');
			}
		} else {
			// Count form: "<3#>" becomes "(?:\d{3})". A character that is not a wildcard is
			// prefixed with a backslash.
			Pattern p = Pattern.compile("[<\\(](\\d+)(.+)[>\\)]");
			Matcher m = p.matcher(in);
			if (m.matches()) {
				String digits = m.group(1);
				String ch = m.group(2);
				String bkpCh = ch;
				ch = ch.replace("*", ".");
				ch = ch.replace("@", "\\S");
				ch = ch.replace("_", "\\s");
				ch = ch.replace("#", "\\d");
				ch = ch.replace("/", "[\r\n]");
				if (bkpCh.equals(ch))
					ch = "\\" + ch;
				if (isVar) {
					in = "(" + ch + "{" + digits + "})";
				} else {
					in = "(?:" + ch + "{" + digits + "})";
				}
			}
			// Literal alternatives: "<[a|b]>" becomes "(?:\Qa\E|\Qb\E)". Escaped pipes stay
			// literal, and a \E or \Q inside an alternative is split out of the quote.
			Pattern p2 = Pattern.compile("\\Q<[\\E(.*)\\Q]>\\E");
			Matcher m2 = p2.matcher(in);
			if (m2.matches()) {
				String ourPatternContent = m2.group(1);
				String[] split = ourPatternContent.split("(?<!\\\\)\\|");

				String convertedRegexContent = Stream.of(split).map(str -> {

					// quote each alternative, escaping literal \E and \Q
					return "\\Q" + str.replace("\\|", "|").replaceAll("\\\\([EQ])", "\\\\E[\\\\\\\\]$1\\\\Q") + "\\E";

				}).collect(Collectors.joining("|"));

				in = "(?:" + convertedRegexContent + ")";
			}
		}
		// Any token still starting with '<' was not recognised and is matched as literal text.
		if (in.startsWith("<")) {
			in = "\\Q" + removeBSlashes(in) + "\\E";
		}

		return in;
	}

	/**
	 * Quotes literal text, but unescaped brackets and pipes become a regex group. For example,
	 * "a[b|c]d" becomes "\Qa\E(?:\Qb\E|\Qc\E)\Qd\E".
	 */
	public static String qouteAll(String in) {
		if ("\\E".equals(in)) {
			// A lone \E token cannot appear inside a \Q...\E quote, so it becomes a quoted
			// backslash followed by a quoted E.
			return "\\Q\\\\E\\QE\\E";
		}
		String bropen = "<>";
		String brclosed = "><";
		// Escaped brackets and pipes are masked with these placeholders so the group logic below
		// skips them; they are restored afterwards.
		String pipe = ">>";
		in = in.replace("\\[", bropen);
		in = in.replace("\\]", brclosed);
		in = in.replace("\\|", pipe);
		int ob = in.indexOf('[');
		int cb = in.indexOf(']');
		if (ob == 0 || (ob > 0 && in.charAt(ob - 1) != '\\')) {
			if (cb >= 0) {
				if (in.indexOf('|', ob) != -1) {
					in = in.replace("[", "\\E(?:\\Q");
					in = in.replace("|", "\\E|\\Q");
					in = in.replace("]", "\\E)\\Q");
				} else if (in.indexOf('|', cb) != -1) {
					in = in.replace("[", "\\E(?:\\Q");
					in = in.replace("|", "\\E|\\Q");
					in = in.replace("]", "\\E)\\Q");
				} else {
					in = in.replace("[", "\\E(?:\\Q");
					in = in.replace("]", "\\E)\\Q");
				}
			} else {
				in = in.replace("[", "\\E(?:\\Q");
			}
		} else if (ob > 0 && in.charAt(ob - 1) == '\\') {
		} else {
			// With no '[', an unescaped ']' still emits a group close, while an escaped one
			// becomes a plain bracket.
			int cbmain = in.indexOf(']');
			if (cbmain == 0 || (cbmain > 0 && in.charAt(cbmain - 1) != '\\')) {
				in = in.replace("]", "\\E)\\Q");
			} else if (cbmain > 0 && in.charAt(cbmain - 1) == '\\') {
				in = in.replace("\\]", "]");
			}
		}
		in = in.replace(bropen, "[");
		in = in.replace(brclosed, "]");
		in = in.replace(pipe, "|");
		boolean containsBckslE = in.contains("\\E");
		// The \Q and \E markers added above are masked so that removeBSlashes does not strip their
		// backslashes.
		if (in.contains("\\Q") && containsBckslE) {
			in = in.replace("\\E", bropen);
			in = in.replace("\\Q", brclosed);
			in = removeBSlashes(in);
			in = in.replace(bropen, "\\E");
			in = in.replace(brclosed, "\\Q");
		} else {
			in = removeBSlashes(in);
		}
		in = in.replace("\\\\", "\\");
		in = "\\Q" + in + "\\E";
		return in;
	}

	/**
	 * @param in
	 * @return removes backslashes
	 */
	public static String removeBSlashes(String in) {
		String[] arr = in.split("\\\\{2}");
		Pattern pp = Pattern.compile(".*(\\\\[^\\\\]).*");
		for (int i = 0; i < arr.length; i++) {
			String s0 = arr[i];
			String s1 = arr[i];
			Matcher m = pp.matcher(s1);
			while (m.matches()) {
				s1 = s1.replace(m.group(1), m.group(1).substring(1));
				m = pp.matcher(s1);
			}
			in = in.replace(s0, s1);
		}
		return in;
	}

	/**
	 * @param akey
	 * @return
	 */
	@Deprecated
	public static List<String> splitOvPattern(String akey) {
		List<String> al = new ArrayList<String>();
		String arr[] = akey.split("<");
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].indexOf('>') == -1) {
				al.add(arr[i]);
			} else {
				String arr2[] = arr[i].split(">");
				al.add("<" + arr2[0] + ">");
				if (arr2.length > 1) {
					al.add(arr2[1]);
				}
			}
		}
		return al;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		PatternB patternB = (PatternB) o;
		return equals(patternB);
	}

	public boolean equals(PatternB obj) {
		return m_pattern_str == null ? obj.m_pattern_str == null : m_pattern_str.equals(obj.m_pattern_str);
	}

	@Override
	public int hashCode() {
		return m_pattern_str == null ? 0 : m_pattern_str.hashCode();
	}

	@Override
	public String toString() {
		return m_pattern_str;
	}

	/**
	 * @param akey
	 * @return
	 */
	public static List<Object> split2OvPattern(String akey) {
		List<Object> al = new ArrayList<Object>();
		CharSequence cs = akey;
		String tmp = "";
		int countStarts = 0;
		boolean forceRecursive = false;
		boolean javaInjection = false;
		boolean bckSlash = false;
		for (int i = 0; i < akey.length(); i++) {
			char ch = cs.charAt(i);
			if (ch == '\\') {
				if(i<akey.length()-1) {
					/**
					 * Escaped character - keep the backslash and take the next character
					 */
					switch (cs.charAt(i + 1)) {
						// An escaped angle bracket is kept with its backslash and flagged, so it
						// is not taken as a token boundary.
						case '<':
						case '>':
							bckSlash = true;
							tmp += ch;
							ch = cs.charAt(++i);
							break;
						case '\\':
							int thirdChpos = i+2;
							// A doubled backslash before 'E' is emitted as a separate \E token, so
							// that qouteAll can handle it outside any quote.
							if((thirdChpos < akey.length()) && cs.charAt(thirdChpos)=='E'){
								if(tmp.length()>0){//save tmp if not empty
									al.add(""+tmp);
								}
								al.add("\\E");//save also the \E symbol
								tmp = "";//initialize for next strings
								i = thirdChpos;//move pointer to \E symbol
								continue;
							} else {
								tmp += ch;
								i++;
								tmp += ch;
								continue;
							}
						default:
							/**
							 * By default save and take next character
							 */
							bckSlash = true;
							tmp += ch;
							ch = cs.charAt(++i);
					}
				}
			} else {
				bckSlash = false;
			}
			if (ch == '<' || ch == '>') {

				// Inside an injected "<^...^" section, angle brackets are literal text.
				if (i > 0 && (bckSlash || javaInjection)) {
					tmp += ch;
				} else if (ch == '<') {
					if (countStarts == 0) {
						if (tmp.length() > 0)
							al.add(""+tmp);
						tmp = "";
						countStarts++;
						tmp += ch;
					} else {
						countStarts++;
						tmp += ch;
						forceRecursive = true;
					}
				} else if (countStarts == 1) {
					tmp += ch;
					countStarts--;
					if (forceRecursive) {
						// The text between the first '[' and the last ']' becomes the sub-pattern.
						// The text after the dot in the remainder becomes its name: "<[<#>].$$ -le
						// 10>" yields sub-pattern "<#>" named "$$ -le 10".
						String res = tmp.substring(tmp.indexOf('[') + 1, tmp.lastIndexOf(']'));
						String nres = tmp.replace(res, "");
						PatternB subPattern = new PatternB(res);
						if (nres.indexOf('.') != -1) {
							subPattern.m_TOP_VARIABLE = nres.substring(nres.indexOf('.') + 1, nres.lastIndexOf('>'));
						}
						al.add(subPattern);
						tmp = "";
						forceRecursive = false;
					} else {
						al.add(tmp);
						tmp = "";
						try {
							// A '|' directly after a closed token is emitted on its own, so
							// reformat keeps it as a regex alternation.
							if (i < cs.length()-1 && cs.charAt(i + 1) == '|') {
								al.add("|");
								i++;
							}
						} catch (Throwable t) {
						}
					}
				} else {
					countStarts--;
					tmp += ch;
				}
			} else {
				// '^' right after '<' starts a Java injection; a later unescaped '^' ends it.
				if(ch=='^'){
					if(tmp.endsWith("<")){
						javaInjection = true;
					} else if(!bckSlash){
						javaInjection = false;
					}
				}
				tmp += ch;
			}
		}
		if(tmp.length()>0) {
			al.add(tmp);
		}
		// Reached when a '<' is never closed; the text gathered so far has already been added to
		// al.
		if (countStarts > 0) {
			throw new RuntimeException("Not closed group found");
		}
		return al;
	}

	private static String replaceMatchNUMOP1(String pattern) {
		while (true) {
			Matcher m = NUMOP1.matcher(pattern);
			if (m.matches()) {
				StringBuffer replacement = new StringBuffer();
				replacement.append("<[").append(m.group(2)).append("].$$ ").append(m.group(3)).append(" ").append(m.group(4)).append(">");
				// Replaces every occurrence of the matched shorthand and rescans until none is
				// left, because each match finds only one occurrence.
				pattern = pattern.replace(m.group(1), replacement.toString());
			} else
				break;
		}
        return pattern;
	}

	private static String replaceMatchNUMOP2(String pattern) {
		while (true) {
			Matcher m = NUMOP2.matcher(pattern);
			if (m.matches()) {
				StringBuffer replacement = new StringBuffer();
				// "<1 -le [<#>] -le 10>" becomes "<[<#>].1 -le $$ -le 10>", which matchesR checks
				// as 1<=value and then value<=10.
				replacement.append("<[").append(m.group(4)).append("].").append(m.group(2)).append(" ").append(m.group(3)).append(" $$ ").append(m.group(5)).append(" ")
						.append(m.group(6)).append(">");
				pattern = pattern.replace(m.group(1), replacement.toString());
			} else
				break;
		}
        return pattern;
	}

    public boolean isJavaPattern() {
        return !m_OMU;
    }

    /**
     * Interruptible charachter sequence that will break regex execution
     * once parent thread is interrupted.
     */
    public class InterruptibleCharSequence implements CharSequence {
        CharSequence inner;
        public InterruptibleCharSequence(CharSequence inner) {
            this.inner = inner;
        }

        public char charAt(int index) {
            // Thread.interrupted clears the flag, so the thread is no longer marked as interrupted
            // once this exception is thrown.
            if (Thread.interrupted()) {  // clears flag if set
                throw new RuntimeException(new  InterruptedException());
            }
            return inner.charAt(index);
        }

        public int length() {
            return inner.length();
        }

        public CharSequence subSequence(int start, int end) {
            // Subsequences are wrapped too, so regex work on slices of the input can also be
            // interrupted.
            return new InterruptibleCharSequence(inner.subSequence(start, end));
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }

}

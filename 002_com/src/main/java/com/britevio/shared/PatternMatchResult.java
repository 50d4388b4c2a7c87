package com.britevio.shared;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a pattern match: whether it matched and the values of the pattern's variables.
 * The variable map may be null when a result was built without one.
 */
public class PatternMatchResult {

	/** an empty, unmodifiable variable map */
	public static final Map<String, String> EMPTY = Collections.emptyMap();

	public static final PatternMatchResult TRUE = new PatternMatchResult(true, new LinkedHashMap<String, String>());
	public static final PatternMatchResult FALSE = new PatternMatchResult(false, EMPTY);

	public boolean m_match;
	public Map<String, String> m_vars;

	/**
	 * Keeps the given map itself.
	 */
	@SuppressWarnings("unchecked")
	public PatternMatchResult(boolean match, Map<String, ?> vars) {
		m_match = match;
		m_vars = (Map<String, String>) vars;
	}

	public boolean isMatch() {
		return m_match;
	}

	public Map<String, String> getVariableMap() {
		return m_vars;
	}

	public String getValue(String variableName) {
		return m_vars == null ? null : m_vars.get(variableName);
	}

	/**
	 * Adds the variables to this result; a null or EMPTY map is replaced by a new one first.
	 */
	public void putVariables(Map<String, String> vars) {
		if (vars == null || vars.isEmpty())
			return;
		if (m_vars == null || m_vars == EMPTY)
			m_vars = new LinkedHashMap<String, String>(vars);
		else
			m_vars.putAll(vars);
	}
}

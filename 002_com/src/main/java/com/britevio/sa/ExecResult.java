/*
 * Holds a process result code plus its output and error lines, and renders them as text.
 */
package com.britevio.sa;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExecResult {
	public List<String> m_errorMessages = new LinkedList<>();
	public List<String> m_outMessages = new LinkedList<>();
	public int resultCode = -1;
	/**
	 * Trims each line and joins them with single spaces, e.g. "  a " and "b" give "a b"; null
	 * entries appear as "null".
	 */
	public String getOutputSingleLine() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_outMessages.size(); i++) {
			String str = "" + m_outMessages.get(i);
			sb.append(str.trim()).append(' ');
		}
		return sb.toString().trim();
	}
	
	public String getOutput() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = m_outMessages.iterator();
		while(it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append('\n');
			}
		}

		// Error lines are used only when the joined output is empty.
		if (sb.length() == 0 && m_errorMessages.size() > 0) {
			it = m_errorMessages.iterator();
			while(it.hasNext()) {
				sb.append(it.next());
				if (it.hasNext()) {
					sb.append('\n');
				}
			}			
		}
		return sb.toString().trim();
	}

	public String toStringOnError() {
		return "RC: " + resultCode + "\n"+m_errorMessages;
	}
	
	/**
	 * Lists print in List.toString form, e.g. code 0 with lines a and b gives "RC: 0", a newline,
	 * then "[a, b]".
	 */
	public String toString() {
		return "RC: " + resultCode + "\n"+m_outMessages;
	}
}

/*
 * Holds the output and error lines of an executed command together with its result code, which
 * stays -1 until assigned, and renders them as text.
 */
package com.britevio.sa;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExecResult {
    public List<String> m_errorMessages = new LinkedList<String>();

    public List<String> m_outMessages = new LinkedList<String>();

    public int resultCode = -1;

    /**
     * Trims each line and joins them with single spaces; for example, "a " and " b" give "a b". A
     * null entry becomes "null" through the string concatenation.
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

        for (Iterator i = m_outMessages.iterator(); i.hasNext();) {
            sb.append((String) i.next());
            if (i.hasNext())
                sb.append('\n');
        }

        // Error lines are used only when there is no output text at all.
        if (sb.length() == 0 && m_errorMessages.size() > 0) {
            for (Iterator i = m_errorMessages.iterator(); i.hasNext();) {
                sb.append((String) i.next());
                if (i.hasNext())
                    sb.append('\n');
            }
        }
        return sb.toString().trim();
    }

    public String toStringOnError() {
        return "RC: " + resultCode + "\n" + m_errorMessages;
    }

    public String toString() {
        return "RC: " + resultCode + "\n" + m_outMessages;
    }
}

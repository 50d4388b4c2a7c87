/*
 * Holds an action type and message, and run executes the message as a command only for the exec
 * type. It runs from the current directory, passes 30 to exec2, and does nothing for other types.
 */
package com.britevio.server.ext;

import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.ext.ForwardCondition;

import java.io.File;
import java.io.IOException;

/**
 * Forward action; only the exec type runs anything here.
 */

public class ForwardAction {
    public String m_type = null;
    public String m_message = null;

    public ForwardAction(String type, String message) {
        m_type = type;
        m_message = message;
    }

    public void run() throws IOException {
        // m_type must be non-null, or this throws.
        if (m_type.equals(ForwardCondition.TYPE_EXEC)) {
            ExecResult er = ExecUtils.exec2(m_message, new File("."), 30);
            // A nonzero result code becomes an IOException carrying the command and its error
            // text.
            if (er.resultCode != 0)
                throw new IOException("Error executing binary: " + m_message + ". " + er.toStringOnError());
        }
    }
}

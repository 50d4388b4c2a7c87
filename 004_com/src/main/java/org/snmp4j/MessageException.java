package org.snmp4j;

import java.io.IOException;

import org.snmp4j.mp.StatusInformation;

/**
 * The <code>MessageException</code> is thrown in case an error occurs while receiving or sending message to the transport. The
 * exception encapsulates the <code>StatusInformation</code> that caused the exception.
 */
public class MessageException extends IOException {

    private static final long serialVersionUID = 7129156393920783825L;

    /**
     * Null unless set by the StatusInformation constructor or the setter.
     */
    private StatusInformation statusInformation;
    /**
     * Zero unless one of the two status-taking constructors sets it.
     */
    private int snmp4jErrorStatus;

    public MessageException() {
        super();
    }

    public MessageException(StatusInformation status) {
        // status must not be null. The message is its error indication rendered as text.
        super(status.getErrorIndication() + "");
        setStatusInformation(status);
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, int snmp4jErrorStatus) {
        super(message);
        this.snmp4jErrorStatus = snmp4jErrorStatus;
    }

    public MessageException(String message, int snmp4jErrorStatus, Throwable rootCause) {
        super(message);
        // Copies only the root cause's stack trace. The cause is not attached, so getCause()
        // returns null. rootCause must not be null.
        setStackTrace(rootCause.getStackTrace());
        this.snmp4jErrorStatus = snmp4jErrorStatus;
    }

    public StatusInformation getStatusInformation() {
        return statusInformation;
    }

    public void setStatusInformation(StatusInformation statusInformation) {
        this.statusInformation = statusInformation;
    }

    /**
     * Gets the SNMP4J internal error status given when this exception was created.
     * @return
     *    the SNMP4J internal error status, or zero if none was given.
     */
    public int getSnmp4jErrorStatus() { return snmp4jErrorStatus; }
}

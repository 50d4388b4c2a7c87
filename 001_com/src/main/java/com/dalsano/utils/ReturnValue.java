package com.dalsano.utils;

/**
 * Result of an NRPE command: the plugin's status and its output text.
 */
public class ReturnValue {

    /**
     * Nagios plugin return codes.
     */
    public enum Status {
        OK(0), WARNING(1), CRITICAL(2), UNKNOWN(3);

        private final int intValue;

        private Status(int value) {
            this.intValue = value;
        }

        public int intValue() {
            return intValue;
        }

        /**
         * Codes other than 0, 1 and 2 map to UNKNOWN.
         */
        public static Status fromIntValue(int value) {
            switch (value) {
            case 0:
                return OK;
            case 1:
                return WARNING;
            case 2:
                return CRITICAL;
            default:
                return UNKNOWN;
            }
        }
    }

    private final Status m_status;
    private final String m_message;

    public ReturnValue(Status status, String message) {
        m_status = status;
        m_message = message;
    }

    public Status getStatus() {
        return m_status;
    }

    public String getMessage() {
        return m_message;
    }
}

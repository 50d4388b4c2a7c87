package com.britevio.boom.gui.utils;

/**
 * PolicyType enumeration of monitor and message policy types with their order values.
 */
public enum PolicyType {
    /**
     * Each value equals the constant's position: MON types are 0 to 6 and MSG types 7 to 12.
     */
    MON_EXEC(0),
    MON_EXTERNAL(1),
    MON_JAVA(2),
    MON_OPM_LBL(3),
    MON_OPM_PUNCHCARD(4),
    MON_OPM_TABLE(5),
    MON_SNMP_WALK(6),
    MSG_INDI(7),
    MSG_LOGFIL(8),
    MSG_TRANSACT_LOGFILE(9),
    MSG_NAGIN(10),
    MSG_SNMP_TRAP(11),
    MSG_TRANSACT_LOGFILE_ML(12);

    private final int value;

    private PolicyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Turns event objects into the strings shown in an event table, maps column names to column
 * numbers, and builds key strings for indexing events. The column number links these parts.
 * getColumnPosition turns a name into a number through m_columnMap, and getLabel and getText
 * switch on that number to give a short cell label or the full cell text. defaultColumnOrder and
 * defaultColumnWidth give a default table layout, and all these tables are filled once in static
 * blocks. The key builders join identity fields with separator characters, and getCanonicalVersion
 * keeps a concurrent map so that equal strings can share one instance.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * Class has utility methods to store an event
 * 1. generate text and label for event for table
 * 2. generate canonical value from for text fields (who is not interned)
 * 3. generate key for index
 */
public class EventStorageUtils {

    /**
     * Timestamp pattern with a 24-hour clock and milliseconds after a colon rather than a dot, so
     * 5 seconds and 42 ms past 10:15 shows as 10:15:05:042.
     */
    private final static String TIME_FORMAT="yyyy-MM-dd HH:mm:ss:SSS";

    /**
     * Column numbers 0 to 37, used as the case labels of getLabel and getText and as the values of
     * m_columnMap; the suffix of each name repeats its number.
     */
    public static final int COL_SEVERITY_0 = 0;
    public static final int COL_DUPLICATES_1 = 1;
    public static final int COL_TIME_2 = 2;
    public static final int COL_HOST_3 = 3;
    public static final int COL_APPLICATION_4 = 4;
    public static final int COL_GROUP_5 = 5;
    public static final int COL_OBJECT_6 = 6;
    public static final int COL_TEXT_7 = 7;
    public static final int COL_ANNOT_8 = 8;
    public static final int COL_AUTOACT_9 = 9;
    public static final int COL_AVAILABILITY_10 = 10;
    public static final int COL_KPI_11 = 11;
    public static final int COL_AGENTHOST_12 = 12;
    public static final int COL_SOURCE_13 = 13;
    public static final int COL_STIME_14 = 14;
    public static final int COL_ID_15 = 15;
    public static final int COL_CA1_16 = 16;
    public static final int COL_CA2_17 = 17;
    public static final int COL_CA3_18 = 18;
    public static final int COL_CA4_19 = 19;
    public static final int COL_CA5_20 = 20;
    public static final int COL_CA6_21 = 21;
    public static final int COL_CA7_22 = 22;
    public static final int COL_CA8_23 = 23;
    public static final int COL_CA9_24 = 24;
    public static final int COL_CA10_25 = 25;
    public static final int COL_CA11_26 = 26;
    public static final int COL_CA12_27 = 27;
    public static final int COL_CA13_28 = 28;
    public static final int COL_CA14_29 = 29;
    public static final int COL_CA15_30 = 30;
    public static final int COL_OWNED_31 = 31;
    public static final int COL_NOTIFICATIONS_32 = 32;
    public static final int COL_OP_CLOSE_ID_33 = 33;
    public static final int COL_KEY_34 = 34;
    public static final int COL_SRVNAME_35 = 35;
    public static final int COL_AGENTID_36 = 36;
    public static final int COL_OUTAGE_POL_ID_37 = 37;

    /**
     * Column names used as keys of m_columnMap and defaultColumnWidth; getColumnPosition matches
     * them exactly, case included.
     */
    public static final String COL_GROUP = "Group";
    public static final String COL_TEXT = "Text";
    public static final String COL_OBJECT = "Object";
    public static final String COL_APPLICATION = "Application";
    public static final String COL_HOST = "Host";
    public static final String COL_TIME = "Time";
    public static final String COL_DUPLICATES = "Duplicates";
    public static final String COL_SEVERITY = "Severity";
    public static final String COL_ANNOT = "J";
    public static final String COL_OP_CLOSED = "O";
    public static final String COL_AUTOACT = "AA";
    public static final String COL_AGENTHOST = "Agent";
    public static final String COL_AVAILABILITY = "!AV";
    public static final String COL_KPI = "^KPI";
    public static final String COL_SOURCE = "Source";
    public static final String COL_STIME = "SrvTime";
    public static final String COL_KEY = "Key";
    public static final String COL_SRVNAME = "SlaveServerName";
    public static final String COL_AGENTID = "AgentID";
    public static final String COL_ID= "ID";
    public static final String COL_CA1 = "CA1";
    public static final String COL_CA2 = "CA2";
    public static final String COL_CA3 = "CA3";
    public static final String COL_CA4 = "CA4";
    public static final String COL_CA5 = "CA5";
    public static final String COL_CA6 = "CA6";
    public static final String COL_CA7 = "CA7";
    public static final String COL_CA8 = "CA8";
    public static final String COL_CA9 = "CA9";
    public static final String COL_CA10= "CA10";
    public static final String COL_CA11= "CA11";
    public static final String COL_CA12= "CA12";
    public static final String COL_CA13= "CA13";
    public static final String COL_CA14= "CA14";
    public static final String COL_CA15= "CA15";

    public static final String COL_OWNED="Owned";
    public static final String COL_NOTIFICATIONS="Notifications";
    public static final String COL_OUTAGE_POL_ID="MaintenancePolicyID";


    /**
     * Holds column numbers by display position 0 to 36. Position 0 is never assigned and keeps
     * Java's default 0, which is COL_SEVERITY_0, so Severity comes first.
     */
    public static int[] defaultColumnOrder = new int[37];

    //default widths of columns
    public static Map<String, Integer> defaultColumnWidth = new HashMap<String,Integer>();
    static {
            defaultColumnOrder[1] = COL_DUPLICATES_1;
            defaultColumnOrder[2] = COL_TIME_2;
            defaultColumnOrder[3] = COL_HOST_3;
            defaultColumnOrder[4] = COL_APPLICATION_4;
            defaultColumnOrder[5] = COL_GROUP_5;
            defaultColumnOrder[6] = COL_OBJECT_6;
            // From position 7 on, positions and column numbers differ. Owned and Notifications sit
            // before Text, Op-closed sits before AutoAct, and SlaveServerName, AgentID and Key
            // come before CA1 to CA15.
            defaultColumnOrder[7] = COL_OWNED_31;
            defaultColumnOrder[8] = COL_NOTIFICATIONS_32;
            defaultColumnOrder[9] = COL_TEXT_7;
            defaultColumnOrder[10] = COL_ANNOT_8;
            defaultColumnOrder[11] = COL_OP_CLOSE_ID_33;
            defaultColumnOrder[12] = COL_AUTOACT_9;
            defaultColumnOrder[13] = COL_AVAILABILITY_10;
            defaultColumnOrder[14] = COL_KPI_11;
            defaultColumnOrder[15] = COL_AGENTHOST_12;
            defaultColumnOrder[16] = COL_SOURCE_13;
            defaultColumnOrder[17] = COL_STIME_14;
            defaultColumnOrder[18] = COL_ID_15;
            defaultColumnOrder[19] = COL_SRVNAME_35;
            defaultColumnOrder[20] = COL_AGENTID_36;
            defaultColumnOrder[21] = COL_KEY_34;
            defaultColumnOrder[22] = COL_CA1_16;
            defaultColumnOrder[23] = COL_CA2_17;
            defaultColumnOrder[24] = COL_CA3_18;
            defaultColumnOrder[25] = COL_CA4_19;
            defaultColumnOrder[26] = COL_CA5_20;
            defaultColumnOrder[27] = COL_CA6_21;
            defaultColumnOrder[28] = COL_CA7_22;
            defaultColumnOrder[29] = COL_CA8_23;
            defaultColumnOrder[30] = COL_CA9_24;
            defaultColumnOrder[31] = COL_CA10_25;
            defaultColumnOrder[32] = COL_CA11_26;
            defaultColumnOrder[33] = COL_CA12_27;
            defaultColumnOrder[34] = COL_CA13_28;
            defaultColumnOrder[35] = COL_CA14_29;
            defaultColumnOrder[36] = COL_CA15_30;

    }

    static {
        // Default widths are keyed by column name, not number. Source, ID, SlaveServerName,
        // AgentID, Key and CA1 to CA15 start at width 0.
        defaultColumnWidth.put(COL_SEVERITY, 20);
        defaultColumnWidth.put(COL_DUPLICATES, 25);
        defaultColumnWidth.put(COL_TIME, 115);
        defaultColumnWidth.put(COL_HOST, 80);
        defaultColumnWidth.put(COL_APPLICATION, 80);
        defaultColumnWidth.put(COL_GROUP, 80);
        defaultColumnWidth.put( COL_OBJECT, 80);
        defaultColumnWidth.put(COL_TEXT, 350);
        defaultColumnWidth.put(COL_ANNOT, 20);
        defaultColumnWidth.put( COL_OP_CLOSED, 20);
        defaultColumnWidth.put( COL_AUTOACT, 20);
        defaultColumnWidth.put(COL_AVAILABILITY, 20);
        defaultColumnWidth.put(COL_KPI, 20);
        defaultColumnWidth.put(COL_AGENTHOST, 80);
        defaultColumnWidth.put( COL_SOURCE, 0);
        defaultColumnWidth.put( COL_STIME, 115);
        defaultColumnWidth.put( COL_ID, 0);
        defaultColumnWidth.put(COL_SRVNAME, 0);
        defaultColumnWidth.put(COL_AGENTID, 0);
        defaultColumnWidth.put(COL_KEY, 0);
        defaultColumnWidth.put( COL_CA1, 0);
        defaultColumnWidth.put( COL_CA2, 0);
        defaultColumnWidth.put( COL_CA3, 0);
        defaultColumnWidth.put( COL_CA4, 0);
        defaultColumnWidth.put( COL_CA5, 0);
        defaultColumnWidth.put( COL_CA6, 0);
        defaultColumnWidth.put( COL_CA7, 0);
        defaultColumnWidth.put( COL_CA8, 0);
        defaultColumnWidth.put( COL_CA9, 0);
        defaultColumnWidth.put( COL_CA10, 0);
        defaultColumnWidth.put( COL_CA11, 0);
        defaultColumnWidth.put( COL_CA12, 0);
        defaultColumnWidth.put( COL_CA13, 0);
        defaultColumnWidth.put( COL_CA14, 0);
        defaultColumnWidth.put( COL_CA15, 0);
        defaultColumnWidth.put( COL_OWNED, 16);
        defaultColumnWidth.put( COL_NOTIFICATIONS, 25);
    }

    /**
     * Returned for an event with no duplicates, so that case reuses one constant instead of
     * building a new "0" string.
     */
    static final String DUPLICATES_0 = "0";

    static final Integer NULL_VALUE = 1;


    /**
     * this is an empty array of severities
     */
    public static ArrayList<Integer> sevEmpty = new ArrayList<Integer>(6);


    //order of columns

    public static Map<String, Integer> m_columnMap = new HashMap<String, Integer>(20, (float) 0.9);

    static {
        // Fills the list with six zero entries; the list is public and mutable, so every caller
        // works on the same instance.
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);
        sevEmpty.add(0);

        // Each of the 38 names maps to a distinct number from 0 to 37, so getColumnNameByID finds
        // exactly one name per number. The name "O" maps to COL_OP_CLOSE_ID_33.
        m_columnMap.put(COL_SEVERITY, COL_SEVERITY_0);
        m_columnMap.put(COL_DUPLICATES, COL_DUPLICATES_1);
        m_columnMap.put(COL_TIME, COL_TIME_2);
        m_columnMap.put(COL_HOST, COL_HOST_3);
        m_columnMap.put(COL_APPLICATION, COL_APPLICATION_4);
        m_columnMap.put(COL_GROUP, COL_GROUP_5);
        m_columnMap.put(COL_OBJECT, COL_OBJECT_6);
        m_columnMap.put(COL_TEXT, COL_TEXT_7);
        m_columnMap.put(COL_ANNOT, COL_ANNOT_8);
        m_columnMap.put(COL_AUTOACT, COL_AUTOACT_9);
        m_columnMap.put(COL_AVAILABILITY, COL_AVAILABILITY_10);
        m_columnMap.put(COL_KPI, COL_KPI_11);
        m_columnMap.put(COL_AGENTHOST, COL_AGENTHOST_12);
        m_columnMap.put(COL_SOURCE, COL_SOURCE_13);
        m_columnMap.put(COL_STIME, COL_STIME_14);
        m_columnMap.put(COL_ID, COL_ID_15);

        m_columnMap.put(COL_CA1, COL_CA1_16);
        m_columnMap.put(COL_CA2, COL_CA2_17);
        m_columnMap.put(COL_CA3, COL_CA3_18);
        m_columnMap.put(COL_CA4, COL_CA4_19);
        m_columnMap.put(COL_CA5, COL_CA5_20);
        m_columnMap.put(COL_CA6, COL_CA6_21);
        m_columnMap.put(COL_CA7, COL_CA7_22);
        m_columnMap.put(COL_CA8, COL_CA8_23);
        m_columnMap.put(COL_CA9, COL_CA9_24);
        m_columnMap.put(COL_CA10, COL_CA10_25);
        m_columnMap.put(COL_CA11, COL_CA11_26);
        m_columnMap.put(COL_CA12, COL_CA12_27);
        m_columnMap.put(COL_CA13, COL_CA13_28);
        m_columnMap.put(COL_CA14, COL_CA14_29);
        m_columnMap.put(COL_CA15, COL_CA15_30);

        m_columnMap.put(COL_OWNED, COL_OWNED_31);

        m_columnMap.put(COL_NOTIFICATIONS, COL_NOTIFICATIONS_32);

        m_columnMap.put(COL_OP_CLOSED, COL_OP_CLOSE_ID_33);
        m_columnMap.put(COL_KEY, COL_KEY_34);
        m_columnMap.put(COL_SRVNAME, COL_SRVNAME_35);
        m_columnMap.put(COL_AGENTID, COL_AGENTID_36);

        m_columnMap.put(COL_OUTAGE_POL_ID, COL_OUTAGE_POL_ID_37);
    }


    /**
     * function that returns string for the specified cells
     *
     * @param e
     * @param columnNumber
     * @return
     */
    public static String getLabel(SEvent e, int columnNumber) {

        // Column numbers without a case, and branches that assign nothing, leave this empty string
        // as the label.
        String res = "";

        switch (columnNumber) {

            case EventStorageUtils.COL_SEVERITY_0:
                // Interning returns the pooled copy of the string, so many rows with equal
                // severity share one String object instead of holding separate copies.
                res = e.getSeverity().intern();
                break;
            case EventStorageUtils.COL_DUPLICATES_1:
                // Example: 0 duplicates gives the shared "0" constant, and 12 gives "12".
                if (e.getDuplicates() == 0)
                    res = DUPLICATES_0;
                else
                    res = "" + e.getDuplicates();
                break;

            case EventStorageUtils.COL_TIME_2: {
                // getTime is read as milliseconds since the epoch and shown in the JVM's default
                // time zone. Creating a new SimpleDateFormat per call means no formatter is shared
                // between threads, which matters because SimpleDateFormat is not thread-safe.
                Date d = new Date(e.getTime());
                res = new SimpleDateFormat(TIME_FORMAT).format(d);
            }
            break;
            case EventStorageUtils.COL_HOST_3:
                res = e.getNode().intern();
                break;
            case EventStorageUtils.COL_APPLICATION_4:
                res = e.getApplication().intern();
                break;
            case EventStorageUtils.COL_GROUP_5:
                res = e.getGroup().intern();
                break;
            case EventStorageUtils.COL_OBJECT_6:
                res = e.getObject().intern();
                break;
            case EventStorageUtils.COL_TEXT_7: {
                // Only the first line of the text is shown: "disk full\nsee log" gives "disk
                // full". Only that cut-down substring is interned; text without a newline is
                // returned unchanged and not interned.
                res = e.getText();
                int fnl = res.indexOf('\n');
                if (fnl != -1)
                    res = res.substring(0, fnl).intern();
            }
            break;
            case EventStorageUtils.COL_ANNOT_8:
                // The annotation and automatic-action flags become "+" when set and "-" when not.
                if (e.getAnnotationFlag())
                    res = "+";
                else
                    res = "-";
                break;
            case EventStorageUtils.COL_AUTOACT_9:
                if (e.getAutoActionFlag())
                    res = "+";
                else
                    res = "-";
                break;
            case EventStorageUtils.COL_AVAILABILITY_10:
                // Availability and KPI show "+" only for a positive type value; zero or a negative
                // value leaves the label empty rather than "-".
                if (e.getTypeA() > 0)
                    res = "+";
                break;
            case EventStorageUtils.COL_KPI_11:
                if (e.getTypeK() > 0)
                    res = "+";
                break;
            case EventStorageUtils.COL_AGENTHOST_12:
                res = e.getAgentNode().intern();
                break;
            case EventStorageUtils.COL_SOURCE_13:
                res = e.getSource().intern();
                break;
            case EventStorageUtils.COL_STIME_14: {
                Date d1 = new Date(e.getSTime());
                res = new SimpleDateFormat(TIME_FORMAT).format(d1);
            }
            break;
            case EventStorageUtils.COL_ID_15:
                res = e.getID();
                break;

            case EventStorageUtils.COL_CA1_16:
                // The custom attributes CA1 to CA15 are read only from SEventFwd, and any other
                // event leaves these columns empty. The getter's value is returned unchanged.
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA1();
                break;
            case EventStorageUtils.COL_CA2_17:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA2();
                break;
            case EventStorageUtils.COL_CA3_18:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA3();
                break;
            case EventStorageUtils.COL_CA4_19:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA4();
                break;
            case EventStorageUtils.COL_CA5_20:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA5();
                break;
            case EventStorageUtils.COL_CA6_21:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA6();
                break;
            case EventStorageUtils.COL_CA7_22:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA7();
                break;
            case EventStorageUtils.COL_CA8_23:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA8();
                break;
            case EventStorageUtils.COL_CA9_24:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA9();
                break;
            case EventStorageUtils.COL_CA10_25:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA10();
                break;
            case EventStorageUtils.COL_CA11_26:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA11();
                break;
            case EventStorageUtils.COL_CA12_27:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA12();
                break;
            case EventStorageUtils.COL_CA13_28:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA13();
                break;
            case EventStorageUtils.COL_CA14_29:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA14();
                break;
            case EventStorageUtils.COL_CA15_30:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA15();
                break;

            case EventStorageUtils.COL_OWNED_31:
                // Only the first line of T5 is used, and only when a newline follows at least one
                // character. "ops\nmore" gives "ops", while "ops" with no newline, a leading
                // newline, or null gives an empty label. A plain SEvent also gives an empty label.
                if (e instanceof SEventFwd) {
                    res = ((SEventFwd) e).getT5();
                    int sep = 0;
                    if (res != null && (sep = res.indexOf('\n')) > 0) {
                        res = res.substring(0, sep);
                    } else {
                        res = "";
                    }
                }
                break;
            case EventStorageUtils.COL_NOTIFICATIONS_32: {
                // The label is a count. When T6 holds at least one '|', it is the number of lines,
                // so "a|100\nb|200" gives "2". String.split drops trailing empty strings, so a
                // final newline does not add to the count. T6 without '|' gives an empty label.
                res = "";

                // number of notification lines
                String t6 = (e instanceof SEventFwd) ? ((SEventFwd) e).getT6() : null;
                if (t6 != null && t6.indexOf('|') != -1)
                    try {
                        String[] arr = t6.split("\n");
                        res = "" + arr.length;
                    } catch (Throwable e1) {
                    }
                break;
            }
            case EventStorageUtils.COL_OP_CLOSE_ID_33: {
                // An active event shows nothing. An inactive event shows "+" when its state is 'O'
                // and "-" for any other state.
                if (e.isActive()) {
                    res = "";
                } else {
                    char opAction = e.getState();
                    if (opAction == 'O')
                        res = "+";
                    else
                        res = "-";
                }
                break;
            }

            case EventStorageUtils.COL_KEY_34:
                // Unlike the other string columns, the key is interned in both getLabel and
                // getText.
                res = e.getKeyConfigured().intern();
                break;
            case EventStorageUtils.COL_SRVNAME_35:
                // The server name and the agent ID (read from T1) come only from SEventFwd, and
                // other events give an empty label. For SEventFwd the getter's value is returned
                // unchanged.
                res = "";
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getSrv();
                break;
            case EventStorageUtils.COL_AGENTID_36:
                res = "";
                if (e instanceof SEventFwd) {
                    res = ((SEventFwd) e).getT1();
                }
                break;
            case EventStorageUtils.COL_OUTAGE_POL_ID_37:
                // A null T8 is replaced by an empty string, so this column does not pass a null T8
                // through.
                res = "";
                if (e instanceof SEventFwd) {
                    String t8 = ((SEventFwd) e).getT8();
                    if (t8 != null) {
                        res = t8;
                    }
                }
                break;
        }

        return res;
    }

    /**
     * Expands T6 into readable notification lines. Each line is split on '|', and its second field
     * is read as milliseconds. "mail|0" becomes "mail|" followed by epoch 0 formatted with
     * TIME_FORMAT, and a third field x adds " User:x". Every output line ends with a newline.
     */
    private static String getNotificationsTestFromT6(SEvent e) {
        String res =  (e instanceof SEventFwd) ? ((SEventFwd)e).getT6() : null;
        // Text without any '|' yields an empty string, not the raw value. A plain SEvent has no
        // T6 and also yields an empty string.
        if (res != null && res.indexOf('|') != -1) {
            StringBuilder sb = new StringBuilder();
            // A line that fails to parse throws, for example one without a '|' (so there is no
            // second field) or one with a non-numeric second field. The catch then ends the loop
            // silently, keeping the lines built before it and dropping that line and the rest.
            try {
                String[] arr = res.split("\n");
                for (String line : arr) {
                    String[] elm = line.split("\\|");
                    // elm[1] == time in milliseconds
                    Long val = Long.valueOf(elm[1]);

                    Date date = new Date(val);
                    sb.append(elm[0]).append('|').
                            append(new SimpleDateFormat(TIME_FORMAT).format(date));
                    if (elm.length > 2) { //user specific
                        sb.append(" User:").append(elm[2]);
                    }
                    sb.append('\n');
                }
            }
            catch (Throwable e1) {
            }
            res = sb.toString();
        } else {
            res = "";
        }

        return res;
    }


    /**
     * find the column position by column name
     *
     * @param columnName
     * @return -1 - no such column name
     */
    public static int getColumnPosition(String columnName) {
        // A name not in m_columnMap, including null, gives -1. Matching is exact and
        // case-sensitive, so "host" does not find the Host column.
        Integer i = m_columnMap.get(columnName);

        if (i != null) return i;
        else return -1;
    }


    /**
     * Search column name by column ID
     * @param colID
     * @return
     */
    public static String getColumnNameByID(int colID) {
        // This is a linear scan over all names. Because each number comes from exactly one name,
        // the first match is the only one, and a number outside 0 to 37 gives null.
        for (String colname:m_columnMap.keySet()) {
            if (colID == m_columnMap.get(colname).intValue())
                return colname;
        }
        return null;
    }

    /**
     * <p/>
     * getText : returns the full text for the specified cell
     *
     * @param e            SEvent
     * @param columnNumber int
     * @return String
     */
    public static String getText(SEvent e, int columnNumber) {
        // Unlike getLabel, this returns raw values: the full multi-line text, flags as "true" or
        // "false", the type values themselves, and the state as one character. Unknown column
        // numbers give an empty string.
        String res = "";
        switch (columnNumber) {
            case EventStorageUtils.COL_SEVERITY_0:
                // Not interned here, unlike in getLabel, so repeated values are not folded into
                // pooled copies.
                res = e.getSeverity();
                break;
            case EventStorageUtils.COL_DUPLICATES_1:
                if (e.getDuplicates() == 0)
                    res = DUPLICATES_0;
                else
                    res = "" + e.getDuplicates();
                break;

            case EventStorageUtils.COL_TIME_2: {
                Date d = new Date(e.getTime());
                // Same formatting as getLabel, with a new formatter built per call for the same
                // thread-safety reason.
                res = new SimpleDateFormat(TIME_FORMAT).format(d);
            }
            break;
            case EventStorageUtils.COL_HOST_3:
                res = e.getNode();
                break;
            case EventStorageUtils.COL_APPLICATION_4:
                res = e.getApplication();
                break;
            case EventStorageUtils.COL_GROUP_5:
                res = e.getGroup();
                break;
            case EventStorageUtils.COL_OBJECT_6:
                res = e.getObject();
                break;
            case EventStorageUtils.COL_TEXT_7:
                // The whole text is returned, newlines included, where getLabel keeps only the
                // first line.
                res = e.getText();
                break;
            case EventStorageUtils.COL_ANNOT_8:
                // Appending a boolean to a StringBuilder gives "true" or "false", so these columns
                // do not use the "+" and "-" of getLabel.
                res = new StringBuilder().append(e.getAnnotationFlag()).toString();
                break;
            case EventStorageUtils.COL_AUTOACT_9:
                res = new StringBuilder().append(e.getAutoActionFlag()).toString();
                break;
            case EventStorageUtils.COL_AVAILABILITY_10:
                // The type value itself is appended, so a zero value still produces text where
                // getLabel shows nothing.
                res = new StringBuilder().append(e.getTypeA()).toString();
                break;
            case EventStorageUtils.COL_KPI_11:
                res = new StringBuilder().append(e.getTypeK()).toString();
                break;
            case EventStorageUtils.COL_AGENTHOST_12:
                res = e.getAgentNode();
                break;
            case EventStorageUtils.COL_SOURCE_13:
                res = e.getSource();
                break;
            case EventStorageUtils.COL_STIME_14: {
                Date d1 = new Date(e.getSTime());
                res = new SimpleDateFormat(TIME_FORMAT).format(d1);
            }
            break;
            case EventStorageUtils.COL_ID_15:
                res = e.getID();
                break;

            case EventStorageUtils.COL_CA1_16:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA1();
                break;
            case EventStorageUtils.COL_CA2_17:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA2();
                break;
            case EventStorageUtils.COL_CA3_18:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA3();
                break;
            case EventStorageUtils.COL_CA4_19:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA4();
                break;
            case EventStorageUtils.COL_CA5_20:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA5();
                break;
            case EventStorageUtils.COL_CA6_21:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA6();
                break;
            case EventStorageUtils.COL_CA7_22:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA7();
                break;
            case EventStorageUtils.COL_CA8_23:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA8();
                break;
            case EventStorageUtils.COL_CA9_24:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA9();
                break;
            case EventStorageUtils.COL_CA10_25:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA10();
                break;
            case EventStorageUtils.COL_CA11_26:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA11();
                break;
            case EventStorageUtils.COL_CA12_27:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA12();
                break;
            case EventStorageUtils.COL_CA13_28:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA13();
                break;
            case EventStorageUtils.COL_CA14_29:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA14();
                break;
            case EventStorageUtils.COL_CA15_30:
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getCA15();
                break;

            // Applies the same first-line rule to T5 as getLabel, so getText gives no more of T5
            // than the label does.
            case EventStorageUtils.COL_OWNED_31:
                if (e instanceof SEventFwd) {
                    res = ((SEventFwd) e).getT5();
                    int sep = 0;
                    if (res != null && (sep = res.indexOf('\n')) > 0) {
                        res = res.substring(0, sep);
                    } else {
                        res = "";
                    }
                }
                break;

            case EventStorageUtils.COL_NOTIFICATIONS_32: {
                // Here the full expanded notification list is returned, while getLabel gives only
                // the line count.
                res = getNotificationsTestFromT6(e);
                break;
            }
            case EventStorageUtils.COL_OP_CLOSE_ID_33:
                // The raw state character is returned whether or not the event is active; state
                // 'O' gives "O".
                res = new StringBuilder().append(e.getState()).toString();
                break;
            case EventStorageUtils.COL_KEY_34:
                res = e.getKeyConfigured().intern();
                break;
            case EventStorageUtils.COL_SRVNAME_35:
                res = "";
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getSrv();
                break;
            case EventStorageUtils.COL_AGENTID_36:
                res = "";
                if (e instanceof SEventFwd)
                    res = ((SEventFwd) e).getT1();
                break;
            case EventStorageUtils.COL_OUTAGE_POL_ID_37:
                res = "";
                if (e instanceof SEventFwd) {
                    String t8 = ((SEventFwd) e).getT8();
                    if (t8 != null) res = t8;
                }
                break;
        }

        return res;
    }

    /**
     * return explicit key for the event
     *
     * @param se
     * @return
     */
    public static String getEventKey(SEvent se) {
        StringBuffer sb = new StringBuffer();
        sb.append(se.getAgentNode()).append('\u25ba');
        sb.append(se.getNode()).append('\u25ba');
        sb.append(se.getApplication()).append('\u25ba');
        sb.append(se.getGroup()).append('\u25ba');
        sb.append(se.getObject()).append('\u25ba');
        sb.append(se.getMonitor());
        return sb.toString();
    }

    public static String getEventKeyNoAgent(SEvent se) {
        StringBuffer sb = new StringBuffer();
        sb.append(se.getNode()).append(":");
        sb.append(se.getApplication()).append(":");
        sb.append(se.getGroup()).append(":");
        sb.append(se.getObject()).append(":");
        sb.append(se.getMonitor());
        return sb.toString();
    }


    /**
     * interned key of host, application and object
     *
     * @param e
     * @return
     */
    static String getHAOKey(SEvent e) {
		// Builds the key from host, application and object only. Group and monitor are left out,
		// so events that differ only in those share a key. Interning makes every equal key the
		// same pooled object.
		StringBuffer key = new StringBuffer();

		key.append(e.getNode()).append('\u25ba').
			append(e.getApplication()).append('\u25ba').
			append(e.getObject());
		String keySTR = key.toString().intern();

		return keySTR;
	}
	
	/**
	 * interned key of host, application, object and monitor
	 * @param e
	 * @return
	 */
	static String getHAOMKey(SEvent e) {
		// Adds the monitor to the host, application and object key. Events that share a getHAOKey
		// key but differ in monitor get separate keys here, and these keys are interned too.
		StringBuffer key = new StringBuffer();

		key.append(e.getNode()).append('\u25ba').
		append(e.getApplication()).append('\u25ba').
		append(e.getObject()).append('\u25ba').append(e.getMonitor());
		String keySTR = key.toString().intern();

		return keySTR;

	}	
	
		private static final String PLUS="+";	
		private static final String MINUS="-";	
		
		/**
		 * Cache for getCanonicalVersion in which each stored key maps to itself; the first stored
		 * instance of a string is the one handed out for equal values. It starts with capacity
		 * 10000 and is cleared once it passes 50000 entries.
		 */
		private static ConcurrentMap<String, String> map = new ConcurrentHashMap<String, String>(10000);
	
		
		/**
		 * returns the shared instance of an equal string
		 * @param value
		 * @return
		 */
		static String getCanonicalVersion(String value) {
			
			// null and values with '-' at index 8 are not cached
			if (value == null
					|| (value.length()>8 && value.charAt(8)=='-')) 
					return value;

			// return canonical version from map
			
			String canon;
			
			// Past 50000 entries the whole cache is dropped rather than trimmed. Equal strings
			// returned before and after a clear may then be different objects, so callers must
			// still compare them with equals.
			if (map.size() >50000)
				map.clear();
			
			// putIfAbsent is atomic. It returns null when value is stored now, making value itself
			// canonical, or it returns the instance stored earlier. Example: a first "hostA" is
			// stored and returned, and a later, separate "hostA" gets that first object back.
			canon = map.putIfAbsent(value, value);
			
			return (canon==null? value: canon);
		}
		
    
}

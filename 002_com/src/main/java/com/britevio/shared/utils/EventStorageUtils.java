/*
 * Maps a column name to a numeric ID by its position in a list, and maps an ID to the matching
 * field of an SEventFwd, turning numbers, flags and times into text. Callers turn a name into an
 * ID with getColumnID and pass that ID to getText; setCustomAttribute writes the CA fields by
 * name. COLUMNS and the switch in getText must stay in the same order, because the ID is nothing
 * but the list index.
 */
package com.britevio.shared.utils;

import com.britevio.shared.SEventFwd;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Server side text of an event's cells, by the column names and IDs the console's indication
 * browser uses (IDs 0 to 37).
 */
public class EventStorageUtils {

    /**
     * SimpleDateFormat is not thread-safe, so each use below builds a new instance instead of
     * sharing one; it formats in the JVM's default time zone.
     */
    private final static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

    /**
     * Column names; the index of a name is its column ID.
     */
    private static final List<String> COLUMNS = Arrays.asList(
            "Severity", "Duplicates", "Time", "Host", "Application", "Group", "Object", "Text",
            "J", "AA", "!AV", "^KPI", "Agent", "Source", "SrvTime", "ID",
            "CA1", "CA2", "CA3", "CA4", "CA5", "CA6", "CA7", "CA8", "CA9", "CA10", "CA11", "CA12",
            "CA13", "CA14", "CA15",
            "Owned", "Notifications", "O", "Key", "SlaveServerName", "AgentID", "MaintenancePolicyID");

    /**
     * @return the column ID, -1 for an unknown column name
     */
    public static int getColumnID(String columnName) {
        // indexOf compares with equals, so matching is case-sensitive: "Host" gives 3, "host"
        // gives -1, and so does null.
        return COLUMNS.indexOf(columnName);
    }

    /**
     * The full text of the event in the given column; "" for an unknown column.
     */
    public static String getText(SEventFwd e, int columnID) {
        // A String getter returned directly passes null on as null; only cases 31, 32 and 37 turn
        // null into "".
        switch (columnID) {
            case 0: return e.getSeverity();
            case 1: return String.valueOf(e.getDuplicates());
            // Time here and SrvTime in case 14 are epoch milliseconds; for example, 0 gives
            // "1970-01-01 00:00:00:000" when the default zone is UTC.
            case 2: return new SimpleDateFormat(TIME_FORMAT).format(new Date(e.getTime()));
            case 3: return e.getNode();
            case 4: return e.getApplication();
            case 5: return e.getGroup();
            case 6: return e.getObject();
            case 7: return e.getText();
            case 8: return String.valueOf(e.getAnnotationFlag());
            case 9: return String.valueOf(e.getAutoActionFlag());
            case 10: return String.valueOf(e.getTypeA());
            case 11: return String.valueOf(e.getTypeK());
            case 12: return e.getAgentNode();
            case 13: return e.getSource();
            case 14: return new SimpleDateFormat(TIME_FORMAT).format(new Date(e.getSTime()));
            case 15: return e.getID();
            case 16: return e.getCA1();
            case 17: return e.getCA2();
            case 18: return e.getCA3();
            case 19: return e.getCA4();
            case 20: return e.getCA5();
            case 21: return e.getCA6();
            case 22: return e.getCA7();
            case 23: return e.getCA8();
            case 24: return e.getCA9();
            case 25: return e.getCA10();
            case 26: return e.getCA11();
            case 27: return e.getCA12();
            case 28: return e.getCA13();
            case 29: return e.getCA14();
            case 30: return e.getCA15();
            case 31: {
                // the owner is the first of several lines of T5
                String t5 = e.getT5();
                int sep;
                // sep must be above 0: a T5 with no newline (-1) or one that starts with it (0)
                // gives "", while "ab\ncd" gives "ab".
                return t5 != null && (sep = t5.indexOf('\n')) > 0 ? t5.substring(0, sep) : "";
            }
            case 32: return getNotificationsText(e.getT6());
            case 33: return String.valueOf(e.getState());
            case 34: return e.getKeyConfigured();
            case 35: return e.getSrv();
            case 36: return e.getT1();
            case 37: return e.getT8() == null ? "" : e.getT8();
            default: return "";
        }
    }

    /**
     * T6 holds lines "name|millis" or "name|millis|user"; the time is shown formatted. Text without
     * '|' gives "".
     */
    private static String getNotificationsText(String t6) {
        // A '|' anywhere lets the text through, yet a line lacking a number after '|' stops the
        // loop at that line; the text built so far is returned, including that line's name and
        // '|'.
        if (t6 == null || t6.indexOf('|') == -1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (String line : t6.split("\n")) {
                // For example, "mail|0|u1" gives "mail|1970-01-01 00:00:00:000 User:u1" plus a
                // newline when the default zone is UTC.
                String[] elm = line.split("\\|");
                sb.append(elm[0]).append('|')
                        .append(new SimpleDateFormat(TIME_FORMAT).format(new Date(Long.parseLong(elm[1]))));
                if (elm.length > 2) {
                    sb.append(" User:").append(elm[2]);
                }
                sb.append('\n');
            }
        } catch (Throwable e) {
        }
        return sb.toString();
    }

    /**
     * Sets the custom attribute CA1 .. CA15 named attributeName; false for any other name.
     */
    public static boolean setCustomAttribute(SEventFwd e, String attributeName, String value) {
        // A switch on a String calls hashCode, so a null attributeName throws NullPointerException
        // instead of returning false.
        switch (attributeName) {
            case "CA1": e.setCA1(value); break;
            case "CA2": e.setCA2(value); break;
            case "CA3": e.setCA3(value); break;
            case "CA4": e.setCA4(value); break;
            case "CA5": e.setCA5(value); break;
            case "CA6": e.setCA6(value); break;
            case "CA7": e.setCA7(value); break;
            case "CA8": e.setCA8(value); break;
            case "CA9": e.setCA9(value); break;
            case "CA10": e.setCA10(value); break;
            case "CA11": e.setCA11(value); break;
            case "CA12": e.setCA12(value); break;
            case "CA13": e.setCA13(value); break;
            case "CA14": e.setCA14(value); break;
            case "CA15": e.setCA15(value); break;
            default: return false;
        }
        return true;
    }
}

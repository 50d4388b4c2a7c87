/*
 * Connects to an Oracle database over JDBC and either formats query results as text for a one-off
 * call (run) or turns each result row into a monitor value sent through a submitter (runMonitor).
 * getInstance parses the statement list once with parseSQLs, which strips comments and splits on
 * semicolons through processQuoted. runMonitor then executes every statement on a fresh connection
 * each call. processResultSet stores rows under columnKey names, and submitValues maps the
 * reserved MONITOR, OBJECT, TYPE and VALUE columns onto the submission, sending the remaining
 * columns as attributes. m_counts keeps the previous raw counter values between runMonitor calls,
 * and runMonitor uses the submitters and interval, so the three setters are called before it.
 */
package com.britevio.db.mpi;

import com.britevio.ext.IAction;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OracleConnector implements IMonitorExt, IAction {
    /**
     * Static and shared by all instances, so initDriver loads the driver class only on the first
     * successful call in the JVM.
     */
    public static boolean DRIVER_REGISTERED = false;

    /**
     * The four reserved column names below are the canonical keys that columnKey folds matching
     * column names onto, case-insensitively; submitValues reads and then removes them.
     */
    public static String TYPE = "TYPE";

    public static String OBJECT = "OBJECT";

    public static String MONITOR = "MONITOR";

    public static String VALUE = "VALUE";

    public String m_monitor = null;

    public String m_JDBC = null;

    /**
     * Statements in execution order, built once by parseSQLs; runMonitor runs each one on the same
     * statement object.
     */
    public List<String> m_SQL = new ArrayList<String>();

    public String m_Driver = "oracle.jdbc.OracleDriver";

    /**
     * Polling interval in milliseconds, used only to turn COUNT/INTERVAL_SEC deltas into
     * per-second rates; with 0 the double division yields infinity or NaN.
     */
    public long m_interval = 0;

    protected IMonitorSubmitter m_submitter = null;

    protected IMessage m_msgSubmitter = null;

    /**
     * Reassigned by each query, queryValue and runMonitor call and closed in that call's finally
     * block, so no connection is held between calls.
     */
    protected Connection m_connection = null;

    protected boolean m_isOracleOnline = true;

    /**
     * Set by parseSQLs when a statement is exactly the DUAL probe; runMonitor then reports
     * failures as value 0 on m_monitor instead of sending warning messages.
     */
    protected boolean m_isStatus = false;

    /**
     * Static, so the last instance that parsed a DUAL probe decides the status monitor name for
     * every instance's connection-failure handling in runMonitor.
     */
    protected static String m_statusMonitorName = null;

    protected Map<String,Double> m_counts = new HashMap<String,Double>();

    /**
     * 1st String in "parameters" array is a JDBC url, other strings construct
     * a SQL command. If SQL query starts with "-f", following string contains
     * filename with SQL query.
     */
    public static OracleConnector getInstance(String monitor, String[] parameters) {
        OracleConnector mon = new OracleConnector();
        mon.m_monitor = monitor;
        mon.m_JDBC = parameters[0];
        // parseSQLs reads m_monitor when it detects the status probe, so m_monitor has to be
        // assigned before this call.
        mon.m_SQL = mon.parseSQLs(parameters, 1);
        initDriver(mon);
        return mon;
    }

    private static void initDriver(OracleConnector mon) {
        if (!DRIVER_REGISTERED) {
            try {
                // Loading the class is enough for a JDBC driver to register itself with
                // DriverManager; on failure the flag stays false, so a later call tries again, and
                // the error is rethrown unchecked with the original trace.
                Class.forName(mon.m_Driver).newInstance();
                DRIVER_REGISTERED = true;
            } catch (Throwable e) {
                RuntimeException rte = new RuntimeException(e.getMessage());
                rte.setStackTrace(e.getStackTrace());
                throw rte;
            }

        }
    }

    public void setInterval(long ms) {
        m_interval = ms;
    }

    public void setMonitorSubmitter(IMonitorSubmitter submitter) {
        m_submitter = submitter;
    }

    public String run(String[] parameters, int timeout) {
        String resultSTR = "";
        initDriver(this);

        // parameters[0] is the JDBC url and parameters[1] the statement; the url replaces any url
        // set by getInstance.
        m_JDBC = parameters[0];
        String sql = parameters[1];
        if (sql.startsWith("V$")) {
            // A "V$view.name" form is split on literal dots and only the first two pieces are
            // used; for example V$SYSSTAT."user commits" becomes SELECT VALUE FROM V$SYSSTAT WHERE
            // NAME = 'user commits'.
            String[] arr = sql.split("\\Q.\\E");
            String view = arr[0];
            String param = arr[1];
            if (param.startsWith("\""))
                param = param.substring(1);
            if (param.endsWith("\""))
                param = param.substring(0, param.length() - 1);
            sql = "SELECT VALUE FROM " + view + " WHERE NAME = '" + param + "'";
            resultSTR = queryValue(sql);
        } else if (sql.startsWith("-f")) {
            // Each line of the file is run as its own query without the comment stripping done by
            // parseSQLs, and the results are joined with blank lines.
            String[] sqlArr = loadFromFile(sql.substring(2).trim());
            for (int i = 0; i < sqlArr.length; i++) {
                resultSTR += query(sqlArr[i]);
                resultSTR += "\n\n";
            }
            return resultSTR;
        } else {
            resultSTR = query(sql);
        }
        return resultSTR;
    }

    /**
     * Returns the VALUE column of the first row as text, or null when the query returns no rows;
     * query errors become the returned text, while connection errors are rethrown unchecked.
     */
    private String queryValue(String sql) {
        String res = null;
        try {
            Properties props = new Properties();
            m_connection = DriverManager.getConnection(m_JDBC, props);
            Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
				ResultSet rs = stMain.executeQuery(sql);
				if (rs.next()) {
                    res = "" + rs.getObject("VALUE");
				}
				rs.close();
			} catch (Throwable e) {
				res = e.getMessage();
			}
        } catch (Throwable e) {
            RuntimeException rte = new RuntimeException(e.getMessage());
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        } finally {
            try {
                m_connection.close();
            } catch (Throwable e) {
            }
        }
        return res;
    }

    /**
     * Builds a header of column names and one line per row, each cell followed by a tab and bar;
     * cells are looked up with columnKey because processResultSet stores them that way, so absent
     * null or LOB values print as "null".
     */
    private String query(String sql) {
        StringBuffer sb = new StringBuffer();
        try {
            Properties props = new Properties();
            m_connection = DriverManager.getConnection(m_JDBC, props);
            Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
				ResultSet rs = stMain.executeQuery(sql);
				ResultSetMetaData rsMD = rs.getMetaData();
				LinkedList<Hashtable> result = new LinkedList<Hashtable>();
				processResultSet(result, rs, rsMD);
				for (int i = 1; i <= rsMD.getColumnCount(); ++i) {
					sb.append(rsMD.getColumnName(i)).append("\t| ");
				}
				sb.append("\n");
				for (int i = 0; i < result.size(); ++i) {
					Hashtable t = result.get(i);
					for (int j = 1; j <= rsMD.getColumnCount(); ++j) {
						sb.append(t.get(columnKey(rsMD.getColumnName(j)))).append("\t| ");
					}
					sb.append("\n");
				}
				rs.close();
			} catch (Throwable e) {
				sb.append(e.getMessage());
			}
        } catch (Throwable e) {
            RuntimeException rte = new RuntimeException(e.getMessage());
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        } finally {
            try {
                m_connection.close();
            } catch (Throwable e) {
            }
        }
        return sb.toString();
    }

    /**
     * Connects to the database, runs the configured queries and submits their
     * results as monitor values. If a status monitor is configured, connection
     * failures are reported through it instead of being thrown.
     */
    public String runMonitor() {
        // The login timeout is a DriverManager-wide setting, so it applies to every connection
        // opened in the JVM afterwards.
        DriverManager.setLoginTimeout(30);
        try {
            Properties props = new Properties();
            Statement stMain = null;
            try {
                m_connection = DriverManager.getConnection(m_JDBC, props);
                stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable e) {
                // In status mode a connection failure is reported as 0 here, and rethrowing still
                // sends control to the outer handler below.
                if (m_isStatus) {
                    m_submitter.submitMonitorValue(m_monitor, 0d, "", null);
                }
                throw e;
            }
            try {
                // 300 seconds per statement; a driver that rejects the setting throws
                // SQLException, which reaches the outer handler.
                stMain.setQueryTimeout(300); // 5 min
                for (int i = 0; i < m_SQL.size(); ++i) {
                    String sql = m_SQL.get(i);
                    try {
                        ResultSet rs = stMain.executeQuery(sql);
                        ResultSetMetaData rsMD = rs.getMetaData();
                        LinkedList<Hashtable> result = new LinkedList<Hashtable>();
                        processResultSet(result, rs, rsMD);
                        submitValues(result);
                        rs.close();
                    } catch (Throwable e) {
                        if (m_isStatus) {
                            m_submitter.submitMonitorValue(m_monitor, 0d, "", null);
                        } else {
                            // error when executing SQL
                            m_msgSubmitter.sendMessage(null, "Monitor", "BoomAgent", m_monitor, "SQL Error: \n" + e.getMessage() + "\n" + m_SQL.get(i), "warning", null);
                        }
                    }
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                try {
                    stMain.close();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
            // Connection-level failures end here; for example, when status monitor "DB" cannot
            // connect it gets 0 twice, once above and once here, while a non-status monitor
            // "Waits" in the same JVM gets -1 and "DB" gets 0.
            if (m_statusMonitorName != null) {
                m_submitter.submitMonitorValue(m_statusMonitorName, 0d, "", null);
                if (!m_monitor.equals(m_statusMonitorName)) {
                    m_submitter.submitMonitorValue(m_monitor, -1d, "", null);
                }
            } else {
                // Without any status monitor configured, the failure is rethrown unchecked with
                // its original message and trace.
                RuntimeException rte = new RuntimeException(e.getMessage());
                rte.setStackTrace(e.getStackTrace());
                throw rte;
            }
        } finally {
            try {
                m_connection.close();
            } catch (Throwable e) {
            }
        }
        // Results are delivered only through the submitters; the return value is always null.
        return null;
    }

    public void setMessageSubmitter(IMessage submitter) {
        m_msgSubmitter = submitter;
    }

    public void stop() {
    }

    /**
     * Submits one value per row; the MONITOR and OBJECT columns override the default monitor name
     * and set the object, which stays null when absent.
     */
    protected void submitValues(List<Hashtable> records) {
        if (records == null)
            return;

        for (int i = 0; i < records.size(); ++i) {
            Hashtable row = records.get(i);
            String monitor = m_monitor;
            if (row.get(MONITOR) != null) {
                monitor = (String) row.get(MONITOR);
            }

            String object = null;
            if (row.get(OBJECT) != null) {
                object = (String) row.get(OBJECT);
            }

            // Stays -1 when VALUE is missing or unparsable, because a missing value becomes the
            // text "null", which fails to parse; a string such as "3,5" is read as 3.5.
            Double value = -1d;
            Object obj = row.get(VALUE);
            if (obj instanceof Number) {
                if (obj != null) {
                    value = ((Number) obj).doubleValue();
                }
            } else {
                try {
                    String obstr = "" + obj;
                    value = Double.parseDouble(obstr.replace(',', '.'));
                } catch (Throwable e) {
                }
            }

            String type = (String) row.get(TYPE);
            // The first value seen for a key only stores a baseline and reports 0; later calls
            // report the difference, so readings 100 then 130 submit 0 and then 30.
            if (type != null && type.equalsIgnoreCase("COUNT")) {
                String mon_obj = monitor + "@@@" + object;
                // get previous count value
                Double prev = m_counts.get(mon_obj);
                // save new count value
                m_counts.put(mon_obj, value);

                if (prev != null) {
                    value = value - prev;
                } else {
                    value = 0d;
                }
            } else if (type != null && type.equalsIgnoreCase("COUNT/INTERVAL_SEC")) {
                String mon_obj = monitor + "@@@" + object;
                Double prev = m_counts.get(mon_obj);
                m_counts.put(mon_obj, value);

                if (prev != null) {
                    value = value - prev;
                } else {
                    value = 0d;
                }
                // The difference is divided by the interval in seconds: readings 100 then 130 with
                // a 5000 ms interval give 30 / 5 = 6 per second.
                value = value / (m_interval / 1000d);
            }
            // reserved columns are not submitted as attributes
            row.remove(MONITOR);
            row.remove(TYPE);
            row.remove(VALUE);
            row.remove(OBJECT);
            Map map = new HashMap(row);

            m_submitter.submitMonitorValue(monitor, value, object, map);
        }
    }

    // the key a column's value is stored under in a row
    private static String columnKey(String name) {
        // We may encounter ' symbols here when creating column
        // name space-separated
        name = name.replace('\'', ' ');
        // Quotes become spaces and are trimmed away, so a column named "Value" in double quotes
        // yields Value and then the canonical VALUE.
        name = name.replace('"', ' ');
        // There may be additional spaces
        name = name.trim();
        // normalize the case of the reserved column names
        if (name.equalsIgnoreCase(MONITOR))
            name = MONITOR;
        if (name.equalsIgnoreCase(OBJECT))
            name = OBJECT;
        if (name.equalsIgnoreCase(TYPE))
            name = TYPE;
        if (name.equalsIgnoreCase(VALUE))
            name = VALUE;
        return name;
    }

    /**
     * Each row becomes a Hashtable keyed by columnKey; null values are skipped since Hashtable
     * accepts no nulls, and two columns with the same key leave only the later one.
     */
    protected void processResultSet(LinkedList result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        int cSize = rsMD.getColumnCount();
        while (rs.next()) {
            Hashtable row = new Hashtable();
            for (int i = 1; i <= cSize; ++i) {
                Object valueObj = null;
                String name = columnKey(rsMD.getColumnName(i));

                if (rsMD.getColumnType(i) == Types.BLOB || rsMD.getColumnType(i) == Types.LONGVARBINARY || rsMD.getColumnType(i) == Types.CLOB) {
                    // binary and large object columns are left empty
                } else if (rsMD.getColumnType(i) == Types.DATE) {
                    java.sql.Date date = rs.getDate(i);
                    // DATE values are stored as epoch milliseconds, a Long, so submitValues treats
                    // them as numbers.
                    valueObj = date != null ? date.getTime() : null;
                } else
                    valueObj = rs.getObject(i);
                if (valueObj != null)
                    row.put(name, valueObj);
            }
            result.add(row);
        }
    }

    protected List parseSQLs(String[] params, int startLine) {

        List list = new ArrayList();
        try {
            // A "-f name" first parameter swaps the parameters for the file's lines and restarts
            // at index 0.
            if (params[startLine] != null && params[startLine].startsWith("-f")) {
                // read from file
                params = loadFromFile(params[startLine].substring(2).trim());
                startLine = 0;
            }
            // remove comments
            StringBuffer sb = new StringBuffer();
            String lineF = null;
            boolean isCommentsStarted = false;
            for (int i = startLine; i < params.length; ++i) {
                lineF = params[i];
                int commentStart = lineF.indexOf("/*");
                int commentEnd = lineF.indexOf("*/");
                // Lines starting with #, any dash or "REM " after trimming are dropped whole,
                // which also drops lines starting with "--".
                if (lineF.trim().startsWith("#") || lineF.trim().startsWith("-") || lineF.trim().startsWith("REM ")) {
                    // -, #, REM comment single line
                    continue;
                }
                if (isCommentsStarted) {
                    if (commentEnd != -1) {
                        // /*...*/ comment ends this line
                        if (commentEnd < lineF.length() - 2) {
                            lineF = lineF.substring(commentEnd + 2);
                            sb.append(lineF).append("\n");
                        }
                        isCommentsStarted = false;
                    }
                } else {
                    if (commentStart == -1) {
                        sb.append(lineF).append("\n");
                        continue;
                    } else if (commentStart >= 0) {
                        int tcharpos = commentStart + 2;
                        if (tcharpos < lineF.length() && lineF.charAt(tcharpos) == '!') {
                            // /*!...*/ comment should be preserved (was not removed)
                            sb.append(lineF).append("\n");
                            continue;
                        }
                        if (commentEnd > commentStart) {
                            // '/*...*/' comment found in the line, remove it
                            sb.append(lineF.substring(0, commentStart)).append(lineF.substring(commentEnd + 2)).append("\n");
                            continue;
                        }
                        // A comment opened without closing keeps the text before it and switches
                        // into block-comment mode for the following lines.
                        lineF = lineF.substring(0, commentStart);
                        sb.append(lineF).append("\n");
                    }
                    isCommentsStarted = true;
                }
            }
            // split into separate statements
            String[] linearr = processQuoted(sb.toString(), ";");
            for (int i = 0; i < linearr.length; ++i) {
                list.add(linearr[i]);
                // The match ignores case but needs exactly this text after splitting; it switches
                // the instance into status mode.
                if (linearr[i].equalsIgnoreCase("select '1' as VALUE from DUAL")) {
                    m_isStatus = true;
                    m_statusMonitorName = m_monitor;
                }
            }
        } catch (Throwable e) {
            // Every parse or file error is replaced by one generic message while keeping the
            // original stack trace.
            RuntimeException rte = new RuntimeException("Error parsing SQL queries");
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        }
        return list;
    }

    /**
     * The separator is placed into a regular expression unescaped, so it is read as a regex; only
     * double quotes protect text, since single quotes get no special handling.
     */
    public static String[] processQuoted(String cmd, String separator) {
        cmd = cmd.replace("\r", "");
        String[] inCMD = (String[]) null;
        if (cmd.indexOf('\"') != -1) {
            // String.split drops trailing empty pieces, so a final semicolon does not produce an
            // empty statement.
            inCMD = cmd.split("\\s*" + separator + "{1}\\s*");
            ArrayList params = new ArrayList();
            boolean quoteStarted = false;
            String quoted = null;
            for (int i = 0; i < inCMD.length; i++) {
                int firstQ = inCMD[i].indexOf("\"");
                int lastQ = inCMD[i].lastIndexOf("\"");
                // A piece holding exactly one double quote starts a quoted run; for a "x;y";b the
                // pieces a "x, y" and b are rejoined into a "x;y" and b.
                if (!quoteStarted && firstQ != -1 && firstQ == lastQ) {//quote found; beginning of quoted text
                    quoteStarted = true;
                    quoted = inCMD[i] + separator;
                } else if (quoteStarted && inCMD[i].endsWith("\\\"")) {//escaped quote found
                    quoted += inCMD[i] + separator;
                } else if (quoteStarted && !inCMD[i].endsWith("\"")) {//no end quote;
                    quoted += inCMD[i] + separator;
                } else if (quoteStarted && inCMD[i].endsWith("\"")) {//end quote;
                    quoted += inCMD[i];
                    quoteStarted = false;
                    String el = quoted.replace("\\\"", "\"");
                    params.add(el);
                    quoted = null;
                } else {
                    String el = inCMD[i].replace("\\\"", "\"");
                    if (!el.equals("")) {
                        params.add(el);
                    }
                }
            }
            // A quote never closed still yields its accumulated text as a final element, ending
            // with the separator.
            if (quoted != null && !quoted.equals("")) {
                params.add(quoted.replace("\\\"", "\""));
            }
            inCMD = (String[]) params.toArray(new String[0]);
        } else {
            inCMD = cmd.split("\\s*" + separator + "{1}\\s*");
        }
        return inCMD;
    }

    /**
     * Reads every line in order with FileReader, which uses the platform default charset; missing
     * or unreadable files become unchecked exceptions naming the file.
     */
    protected String[] loadFromFile(String filename) {
        String[] lines = (String[]) null;
        // Reading data from file
        BufferedReader br = null;
        FileReader fr = null;
        try {
            List<String> strlist = new ArrayList<String>();
            fr = new FileReader(new File(filename));
            br = new BufferedReader(fr);
            String lineF = null;
            while ((lineF = br.readLine()) != null) {
                strlist.add(lineF);
            }
            lines = strlist.toArray(new String[0]);
        } catch (FileNotFoundException e) {
            RuntimeException rte = new RuntimeException("FileNotFound: " + filename);
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        } catch (IOException e) {
            RuntimeException rte = new RuntimeException("Error reading file: " + filename);
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        } finally {
            try {
                // Close errors are ignored, including the null readers left when opening the file
                // failed.
                br.close();
            } catch (Throwable e) {
            }
            try {
                fr.close();
            } catch (Throwable e) {
            }
        }
        return lines;
    }

    public static void main(String[] args) {
        runOrampiScript();
    }

    private static void runOrampiScript() {
        String[] params = new String[] { "jdbc:oracle:thin:USER/PASSWORD@localhost:1521/ORCL", "-f orampi.sql" };
        OracleConnector mon = OracleConnector.getInstance("TEST", params);
        mon.setMessageSubmitter(new NullMsgSubmitter());
        mon.setMonitorSubmitter(new NullMonSubmitter());
        mon.setInterval(1000);

        // Two runs one second apart let COUNT columns record a baseline on the first run and
        // report a difference on the second; the interval of 1000 matches the sleep, so
        // INTERVAL_SEC rates come out per second.
        mon.runMonitor();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        System.out.println();
        mon.runMonitor();
    }

    private static void runTablespacesScript() {
        String[] params = new String[] { "jdbc:oracle:thin:USER/PASSWORD@localhost:1521/ORCL", "-f tblspaces.sql" };
        OracleConnector mon = OracleConnector.getInstance("TESTTBLSPC", params);
        mon.setMessageSubmitter(new NullMsgSubmitter());
        mon.setMonitorSubmitter(new NullMonSubmitter());
        mon.setInterval(1000);

        // A single run only records baselines, so any COUNT-type columns would submit 0.
        mon.runMonitor();
    }

    private static void runWaitsScript() {
        String[] params = new String[] { "jdbc:oracle:thin:USER/PASSWORD@localhost:1521/ORCL", "-f waits.sql" };
        OracleConnector mon = OracleConnector.getInstance("TESTWAITS", params);
        mon.setMessageSubmitter(new NullMsgSubmitter());
        mon.setMonitorSubmitter(new NullMonSubmitter());
        mon.setInterval(1000);

        // Like the orampi run, the second call after the one-second pause is the first to report
        // counter differences.
        mon.runMonitor();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        System.out.println();
        mon.runMonitor();
    }
}

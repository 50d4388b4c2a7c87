/*
 * Wraps one JDBC connection built from DBProperties and runs ad-hoc queries, prepared updates,
 * chunked batch writes and event-row conversions over it. Construction loads the driver class and
 * opens the connection. Every query, update and batch method then calls isReady, which sends a
 * probe at most once per 30 seconds, and falls back to onOpen to reconnect before using the shared
 * connection field. Those methods are synchronized on the instance, so they run one at a time on
 * the single connection, and the enabled flag can switch all connecting off. Result rows become
 * insertion-ordered column-to-value maps through processRS, and getSEvent turns such maps into
 * SEventFwd objects; prepInsertEvents and prepInsertEventsExt bind SEventFwd fields back into
 * prepared statements in a fixed parameter order.
 */
package com.britevio.boom;

import com.britevio.log.RTLogger;
import com.britevio.server.db.Bytes;
import com.britevio.server.db.DBException;
import com.britevio.server.db.DBProperties;
import com.britevio.shared.SEventFwd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for connection management.
 *
 */
public class Connector {

    // DB properties
    DBProperties props=null;

    /**
     * The one live JDBC handle. onOpen replaces it when it is null, closed or fails a validity
     * check, and every synchronized method reads it under the instance lock.
     */
    Connection connection = null;
    public static String ENCODING = "UTF-8";

    /**
     * Wall-clock milliseconds of the last successful probe or query. isReady skips its round trip
     * while less than 30000 ms have passed since this moment; the starting value of 0 makes the
     * first isReady call probe.
     */
    protected long lastQueryIsReady = 0;

    /**
     * Switch read without the lock. While it is false, onOpen returns false and isReady reports
     * not ready, so query methods throw DBException("Can't connect"), while readEvents returns
     * null and execute returns -1.
     */
    protected AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Constructor from properties file.
     *
     * The DB will be evaluated from this file.
     *
     * @param file - the properties file
     */
    public Connector(File file) {
        // Any failure in loading the driver or connecting is logged inside onInit and its boolean
        // result is dropped, so the object can exist without a connection; later calls retry
        // through onOpen.
        onInit(file);
    }

    /**
     * Constructor from properties.
     *
     * The DB will be evaluated from these properties.
     *
     * @param prop - DB properties
     * @throws Exception - prop are invalid or connection can't be established.
     */
    public Connector(Properties prop) throws Exception {
        // Unlike the file constructor, invalid properties, a missing driver class or a failed
        // connection reach the caller as an exception here.
        onInit(prop);
    }

    /**
     * Access the properties.
     *
     * @return the DB properties.
     */
    public synchronized DBProperties getDBProperties() {
        return props;
    }

    /**
     * Returns the HOST to that server and port being connected.
     *
     * @return the host
     */
    public synchronized String getHost() {
        return props.getHost();
    }

    /**
     * Returns the PORT to that server and port being connected.
     *
     * @return the port
     */
    public synchronized String getPort() {
        return props.getPort();
    }

    /**
     * Returns the user name being connected.
     *
     * @return the user
     */
    public synchronized String getUser() {
        return props.getLogin();
    }

    /**
     * Returns the password being connected.
     *
     * @return the p
     */
    public synchronized String getP() {
        return props.getPassword();
    }

    /**
     * Returns the poll interval in milliseconds; defaults to one minute.
     *
     * @return the poll interval
     */
    public synchronized long getPoll() {
        // The property holds seconds as text. A missing value or "0" gives the 60000 ms default,
        // and "15" gives 15000. Text that is not a whole number makes Long.parseLong throw
        // NumberFormatException to the caller.
        if (props.getPoll() == null) {
            return 60 * 1000;
        }
        long seconds = Long.parseLong(props.getPoll());
        if (seconds == 0) {
            return 60 * 1000;
        }
        return (seconds * 1000);
    }

    
    public void setEnabled(boolean enable) {
        // compareAndSet writes only when the flag differs from the requested value, so repeating a
        // call with the same argument changes nothing; the net effect is a plain set.
        enabled.compareAndSet(!enable, enable);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    protected synchronized boolean onInit(File file) {
        boolean isOK = false;
        props = new DBProperties(file);
        if (props.isValid()) {
            try {
                // Instantiating the driver class runs its static registration with DriverManager,
                // which onOpen needs before getConnection can find a driver for the JDBC URL.
                Class.forName(props.getDriverName()).newInstance();
                isOK = true;
                onOpen();
            } catch (Exception e) {
                // Any exception from driver loading or from onOpen, including SQLException, is
                // logged here instead of being thrown.
                RTLogger.print(1, "", e);
            }
        } else {
            RTLogger.print(1, "DB property file is invalid.");
        }
        return isOK;
    }

    protected synchronized boolean onInit(Properties properties) throws Exception {
        boolean isOK = false;
        props = new DBProperties(properties);
        if (props.isValid()) {

            // Exceptions from class loading, instantiation or onOpen pass straight through to the
            // constructor's caller.
            Class.forName(props.getDriverName()).newInstance();
            isOK = true;
            onOpen();
        } else {
            throw new Exception("DB property file is invalid.");
        }
        return isOK;
    }

    /**
     * Returns true whenever the switch is on, whether it reused the current handle or made a new
     * one. A failure to connect is thrown as SQLException rather than reported as false.
     */
    public synchronized boolean onOpen() throws SQLException {
        boolean isOK = false;
        if (!enabled.get()) {
            return false;
        }
        // isValid(3) checks the server with a three-second limit, so an open handle whose server
        // side has gone away is still replaced.
        if (connection == null || connection.isClosed() || !connection.isValid(3)) {
            // A closed or no longer valid handle is released before a new one replaces it.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable err) {
                }
            }
            // DriverManager's login timeout is a static, JVM-wide setting, so this three-second
            // value also applies to other connections opened through DriverManager in the same
            // process.
            DriverManager.setLoginTimeout(3);
            // This local Properties shadows the props field, which is reached as this.props below.
            Properties props = new Properties();
            props.setProperty("user", this.props.getLogin());
            props.setProperty("password", this.props.getPassword());
            // user and password are standard JDBC keys. useUnicode, characterEncoding,
            // rewriteBatchedStatements and useSSL are driver-specific options passed through to
            // whatever driver serves the JDBC URL.
            props.setProperty("useUnicode", "true");
            props.setProperty("characterEncoding", "utf8");
            props.setProperty("rewriteBatchedStatements", "true");
            props.setProperty("useSSL", "false");

            connection = DriverManager.getConnection(this.props.getJdbc(), props);
            // Selects the configured database as the working catalog for the statements that
            // follow.
            connection.setCatalog(this.props.getDbName());
            // Auto-commit is the baseline that every batch method restores in its finally block,
            // and deleteArchived and the plain execute calls rely on it to commit each statement.
            connection.setAutoCommit(true);
            // Driver metadata is only logged. A failure while reading it is ignored, so it cannot
            // undo a connection that was opened successfully.
            try {
                DatabaseMetaData dbmd = connection.getMetaData();
                RTLogger.print(1, "JDBC Driver Name: " + dbmd.getDriverName());
                RTLogger.print(1, "JDBC Driver Version: " + dbmd.getDriverVersion());
            } catch (Throwable err) {
            }
        }
        isOK = true;
        return isOK;
    }

    public synchronized void onClose() {
        // A missing connection is skipped. The field is kept after closing, so onOpen sees
        // isClosed() and reconnects.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            RTLogger.print(1, "Connection Error.", ex);
        }
    }

    /**
     * Does not reconnect; callers follow a false result with onOpen. A null or closed handle gives
     * false. An open handle gives true, with a real round trip only when the last success is more
     * than 30 s old.
     */
    public synchronized boolean isReady() throws SQLException {
        boolean isready = false;

        if (!enabled.get()) {
            return false;
        }

        if (connection != null) {
            Statement stMain = null;
            ResultSet rs = null;
            try {
                if (!connection.isClosed()) {
                    // Example: with lastQueryIsReady at 100000 and a current time of 120000, delta
                    // is 20000 and no probe is sent; at 131000 delta is 31000 and SELECT "TEST"
                    // goes out.
                    long delta = System.currentTimeMillis() - lastQueryIsReady;
                    if (delta>30000) {
                        stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        // If the probe fails, its SQLException leaves isReady uncaught, so a
                        // caller such as query sees that exception instead of making a reconnect
                        // attempt.
                        rs = stMain.executeQuery("SELECT \"TEST\"");
                        rs.next();
                        isready = true;
                        lastQueryIsReady = System.currentTimeMillis();
                    } else
                        isready = true;
                }
            } finally {
                // Result set and statement are closed on both paths, and close errors are ignored
                // so they cannot replace the probe's outcome.
                if (rs != null) {
                    try { rs.close(); } catch (Throwable err) {}
                }
                if (stMain != null) {
                    try { stMain.close(); } catch (Throwable err) {}
                }    
            }
        }
        return isready;
    }

    /**
     * Reads a two-column result into a map from column 1 as text to column 2 as an object. For
     * duplicate keys the last row wins: rows ("a",1) then ("a",2) leave a=2. It logs and swallows
     * SQLException, returning null if the failure came before the map was created, or the rows
     * gathered so far if it came during the loop.
     */
    public synchronized HashMap<String, Object> querySimple(String sql) throws SQLException {
        HashMap<String, Object> result = null;
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        Statement stMain = null;
        ResultSet rs = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }
            stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stMain.executeQuery(sql);
            result = new HashMap<String, Object>();
            while (rs.next()) {
                String name = rs.getString(1);
                Object value = rs.getObject(2);
                result.put(name, value);
            }
            // Only a fully read result refreshes the liveness timestamp.
            lastQueryIsReady = System.currentTimeMillis();
        } catch (SQLException e) {
            RTLogger.print(1, "", e);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Throwable err) {}
            }
            if (stMain != null) {
                try { stMain.close(); } catch (Throwable err) {}
            }
        }
        return result;
    }
    
    /**
     * Returns null, not an empty list, when no connection can be opened; an empty list means the
     * query ran and matched nothing. seconds goes to setQueryTimeout, where 0 means no limit under
     * JDBC.
     */
    public synchronized List<SEventFwd> readEvents(String sql, int seconds) throws SQLException {
        List<SEventFwd> result = null;
        if (!isReady()) {
            if (!onOpen()) {
                return null;
            }
        }

        Statement stMain = null;
        ResultSet rs = null;
        try {
            stMain = getStatementForReadArchived();
            stMain.setQueryTimeout(seconds);
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<>();
            while (rs.next()) {
                // Each row becomes a column map through processRS and then an SEventFwd through
                // getSEvent, so the query's column names must match the upper-case keys that
                // getSEvent looks up.
                SEventFwd sef = initSEventFwd(rs, rsMD);
                result.add(sef);
            }
            rs.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                try { rs.close();} catch (Throwable err) {}
            }
            if (stMain != null) {
                try { stMain.close();} catch (Throwable err) {}
            }
        }
        // Reached only after a successful read, because a SQLException leaves through the rethrow
        // above.
        lastQueryIsReady = System.currentTimeMillis();
        return result;
    }
    
    /**
     * Not synchronized, and reads the connection field directly, so it must be called from a
     * method that holds the instance lock after the connect check, as readEvents does. Some
     * drivers take a fetch size of Integer.MIN_VALUE as a request to stream rows instead of
     * buffering the whole result. A driver that rejects a negative size makes this method throw
     * SQLException.
     */
    public Statement getStatementForReadArchived() throws SQLException {
        Statement stMain = null;
        stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        stMain.setFetchDirection(ResultSet.FETCH_REVERSE);
        stMain.setFetchSize(Integer.MIN_VALUE);
        return stMain;
    }
            
    /**
     * Expects rs to be positioned on a row already; it reads only that row and never advances the
     * cursor.
     */
    public SEventFwd initSEventFwd(ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        Map<String, Object> row = processRS(rs, rsMD);
        return getSEvent(row);
    }

    /**
     * Fills the caller's map keyed by event ID and returns that same map, or null if no connection
     * could be opened. The first event seen for an ID is kept. An ID already present, whether the
     * caller put it there or an earlier row did, is never replaced.
     */
    public synchronized Map<String, SEventFwd> readEvents(String sql, Map<String, SEventFwd> putInHere) 
            throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                return null;
            }
        }

        Statement stMain = null;
        ResultSet rs = null;
        try {
            stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stMain.setFetchDirection(ResultSet.FETCH_REVERSE);
            // Here a driver that refuses the negative streaming fetch size is tolerated, and the
            // default fetch size stays in effect.
            try {
                stMain.setFetchSize(Integer.MIN_VALUE);
            } catch (Throwable err) {}
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            while (rs.next()) {
                SEventFwd sef = initSEventFwd(rs, rsMD);
                // When the result holds duplicate IDs, only the first row read for each ID
                // survives.
                if (!putInHere.containsKey(sef.getID())) {
                    putInHere.put(sef.getID(), sef);
                }
            }
            rs.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable err) {
                }
            }
            if (stMain != null) {
                try {
                    stMain.close();
                } catch (Throwable err) {
                }
            }
        }
        lastQueryIsReady = System.currentTimeMillis();
        return putInHere;
    }

    /**
     * Returns every row as an insertion-ordered column map, in result order; an empty list means
     * no rows. A successful run refreshes lastQueryIsReady.
     */
    public synchronized LinkedList<Map<String, Object>> query(String sql) throws SQLException {
        LinkedList<Map<String, Object>> result = null;
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        Statement stMain = null;
        ResultSet rs = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }
            stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<Map<String, Object>>();
            processResultSet(result, rs, rsMD);
            rs.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Throwable err) {}
            }
            if (stMain != null) {
                try { stMain.close(); } catch (Throwable err) {}
            }
        }
        lastQueryIsReady = System.currentTimeMillis();
        return result;
    }

    /**
     * Works like query, but the run time is bounded by setQueryTimeout and rows are built through
     * processResultSetDirect, which a subclass can override separately from processResultSet.
     */
    public synchronized LinkedList<Map<String, Object>> queryDirect(String sql, int timeoutSeconds) 
            throws SQLException {
        LinkedList<Map<String, Object>> result = null;
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        Statement stMain = null;
        ResultSet rs = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }
            stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stMain.setQueryTimeout(timeoutSeconds);
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<Map<String, Object>>();
            processResultSetDirect(result, rs, rsMD);
            rs.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable err) {
                }
            }
            if (stMain != null) {
                try {
                    stMain.close();
                } catch (Throwable err) {
                }
            }
        }
        lastQueryIsReady = System.currentTimeMillis();
        return result;
    }

    /**
     * Returns the affected row count from executeUpdate, or -1 when no connection could be opened.
     * It does not refresh lastQueryIsReady.
     */
    public synchronized int execute(String sql) throws SQLException {
        int rows = -1;
        if (!isReady()) {
            if (!onOpen()) {
                return rows;
            }
        }

        Statement stMain = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }
            stMain = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Each backslash is doubled before sending, so the text a\b reaches the server as
            // a\\b. The level-6 log line above shows the SQL before this doubling.
            rows = stMain.executeUpdate(sql.replace("\\", "\\\\"));
        } catch (SQLException e) {
            throw e;
        } finally {
            if (stMain != null) {
                try { stMain.close();} catch (Throwable err) {}
            }
        }
        return rows;
    }

    public synchronized int execute(String sql, int timeout_seconds) throws SQLException {
        int rows = -1;
        if (!isReady()) {
            if (!onOpen()) {
                return rows;
            }
        }

        Statement stMain = null;
        try {
            stMain = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // timeout_seconds limits how long the statement may run; 0 means no limit under JDBC.
            stMain.setQueryTimeout(timeout_seconds);
            rows = stMain.executeUpdate(sql.replace("\\", "\\\\"));
        } catch (SQLException e) {
            throw e;
        } finally {
            if (stMain != null) {
                try { stMain.close(); } catch (Throwable err) {}
            }
        }
        return rows;
    }

    /**
     * Values bind by position through fillValues and, unlike the plain-text execute variants, get
     * no backslash doubling.
     */
    public synchronized int execute(String prepSql, Object[] values) throws SQLException {
        int rows = -1;
        if (!isReady()) {
            if (!onOpen()) {
                return rows;
            }
        }

        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(prepSql);
            fillValues(values, ps);
            rows = ps.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (ps != null) {
                try { ps.close(); } catch (Throwable err) {}
            }
        }
        return rows;
    }

    /**
     * values[i] binds to placeholder i + 1, so the array length must match the placeholder count.
     * A null entry is sent as SQL NULL typed VARCHAR, whatever the target column type.
     */
    public void fillValues(Object[] values, PreparedStatement ps) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                ps.setNull(i + 1, java.sql.Types.VARCHAR);
            } else if (values[i] instanceof String) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(i + 1, (String) values[i]);
                }
            } else if (values[i] instanceof Integer) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.INTEGER);
                } else {
                    ps.setInt(i + 1, (Integer) values[i]);
                }
            } else if (values[i] instanceof Long) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.BIGINT);
                } else {
                    ps.setLong(i + 1, (Long) values[i]);
                }
            } else if (values[i] instanceof Double) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.DOUBLE);
                } else {
                    ps.setDouble(i + 1, (Double) values[i]);
                }
            } else if (values[i] instanceof java.sql.Timestamp) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.TIMESTAMP);
                } else {
                    ps.setTimestamp(i + 1, (java.sql.Timestamp) values[i]);
                }
            } else if (values[i] instanceof java.util.Date) {
                if (values[i] == null) {
                    ps.setNull(i + 1, java.sql.Types.DATE);
                } else {
                    // A plain java.util.Date is sent as a Timestamp carrying its full millisecond
                    // value, so its time of day is kept.
                    ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) values[i]).getTime()));
                }
            } else {
                // Any other type, such as Boolean, BigDecimal or byte[], is left to the driver's
                // setObject mapping.
                ps.setObject(i + 1, values[i]);
            }
        }
    }

    /**
     * Works like query(String) but with bound values. A successful run does not refresh
     * lastQueryIsReady, so the next isReady call may still send a probe.
     */
    public synchronized LinkedList<Map<String, Object>> query(String prepSql, Object[] values) throws SQLException {
        LinkedList<Map<String, Object>> result = null;
        int rows = -1;
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, prepSql);
            }
            ps = connection.prepareStatement(prepSql);
            fillValues(values, ps);
            rs = ps.executeQuery();
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<Map<String, Object>>();
            processResultSet(result, rs, rsMD);
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (Throwable err) {}
            }
            if (ps != null) {
                try { ps.close(); } catch (Throwable err) {}
            }
        }
        return result;
    }

    /**
     * Advances the cursor itself and adds one column map per row, so callers must pass a result
     * set that has not been read yet.
     */
    protected void processResultSet(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        while (rs.next()) {
            processRS(result, rs, rsMD);
        }
    }

    /**
     * Walks rows exactly as processResultSet does. Because it is a separate protected method, a
     * subclass can change how queryDirect handles rows without touching query.
     */
    protected void processResultSetDirect(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        while (rs.next()) {
            processRS(result, rs, rsMD);
        }
    }

    protected void processRS(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        Map<String, Object> row = processRS(rs, rsMD);
        result.add(row);
    }

    /**
     * Builds one row map keyed by column name, in column order. A later column with the same
     * cleaned name overwrites the earlier value but keeps the earlier position.
     */
    protected Map<String, Object> processRS(ResultSet rs, ResultSetMetaData rsMD) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 1; i <= rsMD.getColumnCount(); i++) {
            Object valueObj = null;
            String name = rsMD.getColumnName(i);
            // Quote characters become spaces and the ends are trimmed: a column reported as "TEST"
            // in double quotes becomes TEST, and 'A B' becomes A B.
            name = name.replace('\'', ' ');
            name = name.replace('"', ' ');
            name = name.trim();
            // BLOB and LONGVARBINARY columns are read fully into memory and wrapped in Bytes. A
            // SQL NULL blob stays null, and an IOException during the read is logged at level 3
            // and also leaves the value null.
            if ((rsMD.getColumnType(i) == Types.BLOB) || (rsMD.getColumnType(i) == Types.LONGVARBINARY)) {
                try {
                    java.sql.Blob blob = rs.getBlob(i);
                    if (blob != null) {
                        InputStream stream = blob.getBinaryStream();

                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        // The chunk size is the larger of the stream's available() estimate and
                        // 8192. For example, available() of 0 gives 8192-byte reads, and 20000
                        // gives a 20000-byte buffer.
                        byte[] data = new byte[Math.max(stream.available(), 8192)];
                        int bytesRead;
                        while ((bytesRead = stream.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, bytesRead);
                        }
                        buffer.flush();
                        Bytes value = new Bytes(buffer.toByteArray());
                        valueObj = value;
                    }
                } catch (IOException e1) {
                    RTLogger.print(3, "DB blob read failed.", e1);
                }
            } else if (rsMD.getColumnType(i) == Types.CLOB) {
                // CLOB columns are left null
            } else if ((rsMD.getColumnType(i) == Types.DATE) || (rsMD.getColumnType(i) == Types.TIMESTAMP)) {
                // DATE and TIMESTAMP columns both come back as java.sql.Timestamp, so callers see
                // one type for both.
                valueObj = rs.getTimestamp(i);
            } else {
                // Every other column type uses the driver's default Java mapping from getObject.
                valueObj = rs.getObject(i);
            }
            if (valueObj instanceof String) {
                if ("".equals(valueObj)) {
                    valueObj = "";
                }
            }
            row.put(name, valueObj);
        }
        return row;
    }

    /**
     * Binds every map value through prepInsertEvents and sends the rows in chunks, each committed
     * on its own. Example: 1203 events flush when batchCount reaches 501, again at the next 501,
     * and the last 201 go in the final batch, giving three commits. On a SQLException only the
     * chunk not yet committed is rolled back; earlier chunks stay in the table.
     */
    public synchronized void insertEvents(String prepSQL, Map<String, SEventFwd> events) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        // Auto-commit is turned off so that each chunk commits as one unit, and the finally block
        // turns it back on, even after a rollback.
        connection.setAutoCommit(false);
        PreparedStatement ps = null;
        try {
            int batchCount = 0;
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, prepSQL);
            }

            ps = connection.prepareStatement(prepSQL);

            Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();

            while (it.hasNext()) {
                SEventFwd se = it.next().getValue();

                prepInsertEvents(ps, se);

                ps.addBatch();
                batchCount++;
                // The test is > 500, so each chunk holds 501 rows.
                if (batchCount > 500) {
                    batchCount = 0;

                    ps.executeBatch();

                    connection.commit();

                    ps.clearBatch();
                }
            }
            // Sends the remainder. With an empty map batchCount stays 0, and nothing is executed
            // or committed.
            if (batchCount > 0) {
                ps.executeBatch();
                connection.commit();
                ps.clearBatch();
            }
        } catch (SQLException e) {
            RTLogger.print(4, "Save indi rolled back", e);
            // If the rollback itself throws, that exception replaces e for the caller.
            connection.rollback();

            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }

            // Under JDBC, switching auto-commit on while work is pending commits that work. On the
            // normal path nothing is pending by this point.
            connection.setAutoCommit(true);
        }
    }

    /**
     * The 25 parameters are bound in a fixed order, and prepSQL must follow that order placeholder
     * for placeholder. The event time is bound twice, at 7 and 24, and parameter 21 is always 0.
     */
    public void prepInsertEvents(PreparedStatement ps, SEventFwd se) throws SQLException {
        ps.setString(1, se.getID());
        ps.setString(2, se.getService());
        ps.setString(3, se.getNode());
        ps.setString(4, se.getApplication());
        ps.setString(5, se.getObject());
        ps.setString(6, se.getGroup());
        ps.setLong(7, se.getTime());
        ps.setString(8, se.getKeyConfigured());
        ps.setString(9, se.getCloseMask());
        ps.setInt(10, se.getSeverityInt());
        ps.setInt(11, se.getDuplicates());
        // The state char is sent as a one-character string, so 'O' becomes "O".
        ps.setString(12, "" + se.getState());
        ps.setString(13, se.getInstructionID());
        ps.setString(14, se.getAutoAction());
        ps.setString(15, se.getOpAction());
        ps.setLong(16, se.getSTime());
        ps.setString(17, se.getSource());
        // A NaN value is written as SQL NULL rather than as a number.
        if (Double.isNaN(se.getValue())) {
            ps.setNull(18, java.sql.Types.DOUBLE);
        } else {
            ps.setDouble(18, se.getValue());
        }
        ps.setString(19, se.getMonitor());
        ps.setString(20, se.getAgentNode());
        ps.setInt(21, 0);
        ps.setInt(22, se.getTypeA());
        ps.setInt(23, se.getTypeK());
        ps.setLong(24, se.getTime());
        ps.setString(25, se.getText());
    }

    /**
     * Uses the same chunked batching, per-chunk commit and rollback as insertEvents, but binds the
     * extended fields through prepInsertEventsExt.
     */
    public synchronized void insertEventsExt(String prepSQL, Map<String, SEventFwd> events) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        connection.setAutoCommit(false);
        PreparedStatement ps = null;
        try {
            int batchCount = 0;
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, prepSQL);
            }

            ps = connection.prepareStatement(prepSQL);

            Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();

            while (it.hasNext()) {
                SEventFwd se = it.next().getValue();

                prepInsertEventsExt(ps, se);

                ps.addBatch();
                batchCount++;
                if (batchCount > 500) {
                    batchCount = 0;

                    ps.executeBatch();

                    connection.commit();

                    ps.clearBatch();
                }
            }
            if (batchCount > 0) {
                ps.executeBatch();
                connection.commit();
                ps.clearBatch();
            }
        } catch (SQLException e) {
            RTLogger.print(4, "Save Ext indi info rolled back", e);
            connection.rollback();

            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }

            connection.setAutoCommit(true);
        }
    }

    /**
     * Binds 31 parameters in a fixed order: the ID first, then SRV, SRVTYPE and EXTID, T1 to T10
     * at 5 to 14, TFA and VFA at 15 and 16, and CA1 to CA15 at 17 to 31. These are the same fields
     * that getSEvent fills from columns of those names.
     */
    public void prepInsertEventsExt(PreparedStatement ps, SEventFwd se) throws SQLException {
        ps.setString(1, se.getID());
        ps.setString(2, se.getSrv());
        ps.setString(3, se.getSrvtype());
        ps.setString(4, se.getExtID());
        ps.setString(5, se.getT1());
        ps.setString(6, se.getT2());
        ps.setString(7, se.getT3());
        ps.setString(8, se.getT4());
        ps.setString(9, se.getT5());
        ps.setString(10, se.getT6());
        ps.setString(11, se.getT7());
        ps.setString(12, se.getT8());
        ps.setString(13, se.getT9());
        ps.setString(14, se.getT10());
        // TFA and VFA are turned into text by string concatenation, and getSEvent parses them back
        // with Long.parseLong and Double.parseDouble.
        ps.setString(15, "" + se.getTFA());
        ps.setString(16, "" + se.getVFA());
        ps.setString(17, se.getCA1());
        ps.setString(18, se.getCA2());
        ps.setString(19, se.getCA3());
        ps.setString(20, se.getCA4());
        ps.setString(21, se.getCA5());
        ps.setString(22, se.getCA6());
        ps.setString(23, se.getCA7());
        ps.setString(24, se.getCA8());
        ps.setString(25, se.getCA9());
        ps.setString(26, se.getCA10());
        ps.setString(27, se.getCA11());
        ps.setString(28, se.getCA12());
        ps.setString(29, se.getCA13());
        ps.setString(30, se.getCA14());
        ps.setString(31, se.getCA15());
    }

    /**
     * Runs the statement once per ID, with the ID at parameter 1, under the connection's
     * auto-commit mode, which the other methods leave on. Each deletion therefore stands alone,
     * and a failure part way leaves the earlier deletions in place. An empty list runs nothing.
     */
    public synchronized void deleteArchived(String prepSQL, List<String> ids) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(prepSQL);

            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                String id = it.next();

                ps.setString(1, id);

                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }
        }
    }

    /**
     * prepSQL must take the time, duplicate count, STIME and ID in that order, with the ID last as
     * parameter 4. Batching, per-chunk commit and rollback follow insertEvents, plus a level-4 log
     * line at each 501-row flush.
     */
    public synchronized void updateDuplicates(String prepSQL, List<SEventFwd> events)
            throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }
        if (RTLogger.getCurrentLevel() >= 6) {
            RTLogger.print(6, prepSQL);
        }

        this.connection.setAutoCommit(false);

        PreparedStatement ps = null;
        try {
            int batchCount = 0;
            ps = this.connection.prepareStatement(prepSQL);

            Iterator<SEventFwd> it = events.iterator();

            while (it.hasNext()) {
                SEventFwd se = it.next();

                ps.setLong(1, se.getTime());
                ps.setInt(2, se.getDuplicates());
                ps.setLong(3, se.getSTime());
                ps.setString(4, se.getID());

                ps.addBatch();
                batchCount++;
                if (batchCount > 500) {
                    batchCount = 0;
                    RTLogger.print(4, "DB Update 500");

                    ps.executeBatch();

                    this.connection.commit();

                    ps.clearBatch();
                }
            }

            if (batchCount > 0) {
                ps.executeBatch();
                this.connection.commit();
                ps.clearBatch();
            }
        } catch (SQLException e) {
            this.connection.rollback();

            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }

            this.connection.setAutoCommit(true);
        }
    }

    /**
     * Each Object[] is bound by fillValues as one row. Chunks of 501 rows are committed one at a
     * time, and a failure rolls back only the current chunk before the exception is rethrown.
     */
    public synchronized void insertBatchPrepared(String sql, List<Object[]> values) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        connection.setAutoCommit(false);
        PreparedStatement ps = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }

            ps = connection.prepareStatement(sql);
            int batchCount = 0;
            for (int i = 0; i < values.size(); i++) {
                Object[] vs = values.get(i);
                fillValues(vs, ps);

                ps.addBatch();
                batchCount++;
                if (batchCount > 500) {
                    ps.executeBatch();
                    connection.commit();
                    ps.clearBatch();
                    batchCount = 0;
                }
            }
            if (batchCount > 0) {
                ps.executeBatch();
                connection.commit();
                ps.clearBatch();
            }
        } catch (SQLException e) {
            connection.rollback();

            RTLogger.print(2, "Transaction rolled back.");

            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }
            connection.setAutoCommit(true);
        }
    }

    /**
     * Chunks and commits like insertBatchPrepared and logs how many milliseconds each 501-row
     * flush took, but on failure it does not call rollback. The finally block then switches
     * auto-commit back on, which under JDBC commits any work still pending.
     */
    public synchronized void insertBatchPreparedNoTransaction(String sql, List<Object[]> values)
            throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        connection.setAutoCommit(false);
        PreparedStatement ps = null;
        try {
            if (RTLogger.getCurrentLevel() >= 6) {
                RTLogger.print(6, sql);
            }

            ps = connection.prepareStatement(sql);
            int batchCount = 0;
            for (int i = 0; i < values.size(); i++) {
                Object[] vs = values.get(i);
                fillValues(vs, ps);

                ps.addBatch();
                batchCount++;
                if (batchCount > 500) {
                    long start = System.currentTimeMillis();
                    ps.executeBatch();
                    connection.commit();
                    ps.clearBatch();
                    // batchCount is still 501 at this point, so this log line always reports 501
                    // records.
                    RTLogger.print(4, "BATCH for " + batchCount + " records: "
                            + (System.currentTimeMillis() - start));
                    batchCount = 0;
                }
            }

            if (batchCount > 0) {
                ps.executeBatch();
                connection.commit();
                ps.clearBatch();
            }
        } catch (SQLException e) {
            RTLogger.print(2, "Batch failed.");
            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable err) {
                }
            }

            connection.setAutoCommit(true);
        }
    }

    /**
     * Raw SQL strings are batched with each backslash doubled, as in execute, and sent in
     * committed chunks of 501 statements; a failure rolls back only the current chunk.
     */
    public synchronized void insertBatch(String[] sql) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        Statement stmt = null;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();

            int batchCount = 0;
            for (int i = 0; i < sql.length; i++) {
                stmt.addBatch(sql[i].replace("\\", "\\\\"));
                batchCount++;
                if (batchCount > 500) {
                    stmt.executeBatch();
                    connection.commit();
                    stmt.clearBatch();
                    batchCount = 0;
                }
            }
            if (batchCount > 0) {
                stmt.executeBatch();
                connection.commit();
                stmt.clearBatch();
            }
        } catch (SQLException e) {
            connection.rollback();

            RTLogger.print(2, "Transaction rolled back.");

            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable err) {
                }
            }
            connection.setAutoCommit(true);
        }
    }

    /**
     * Sends every string in one batch under the current auto-commit mode, with no chunking and no
     * commit or rollback of its own. With auto-commit on, how much of a failed batch stays applied
     * depends on the driver's batch behaviour.
     */
    public synchronized void insertBatchNoTransaction(String[] sql) throws SQLException {
        if (!isReady()) {
            if (!onOpen()) {
                throw new DBException("Can't connect");
            }
        }

        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            for (int i = 0; i < sql.length; i++) {
                stmt.addBatch(sql[i].replace("\\", "\\\\"));
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            RTLogger.print(2, "Transaction rolled back.");
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable err) {
                }
            }
        }
    }

    /**
     * Maps one row map to an SEventFwd using fixed upper-case keys. Map lookups are
     * case-sensitive, so column names must arrive exactly as written here. Each key read through a
     * (String) cast must hold a String or null; anything else makes the method throw
     * ClassCastException.
     */
    static SEventFwd getSEvent(Map<String, Object> map) {
        SEventFwd sef = new SEventFwd();
        sef.setSrv((String) map.get("SRV"));
        sef.setSrvType((String) map.get("SRVTYPE"));
        sef.setExtID((String) map.get("EXTID"));
        String res = (String) map.get("T1");
        // T1 to T10 and CA2 to CA15 are set only when non-empty, while CA1 below is set even when
        // it is empty.
        if (res != null && res.length() > 0) {
            sef.setT1(res);
        }
        res = (String) map.get("T2");
        if (res != null && res.length() > 0) {
            sef.setT2(res);
        }
        res = (String) map.get("T3");
        if (res != null && res.length() > 0) {
            sef.setT3(res);
        }
        res = (String) map.get("T4");
        if (res != null && res.length() > 0) {
            sef.setT4(res);
        }
        res = (String) map.get("T5");
        if (res != null && res.length() > 0) {
            sef.setT5(res);
        }
        res = (String) map.get("T6");
        if (res != null && res.length() > 0) {
            sef.setT6(res);
        }
        res = (String) map.get("T7");
        if (res != null && res.length() > 0) {
            sef.setT7(res);
        }
        res = (String) map.get("T8");
        if (res != null && res.length() > 0) {
            sef.setT8(res);
        }
        res = (String) map.get("T9");
        if (res != null && res.length() > 0) {
            sef.setT9(res);
        }
        res = (String) map.get("T10");
        if (res != null && res.length() > 0) {
            sef.setT10(res);
        }
        String tfa = (String) map.get("TFA");
        // TFA and VFA arrive as text. Text that does not parse is ignored and leaves the field
        // unset; for example, "12x" skips setTFA.
        if (tfa != null) {
            try {
                long time = Long.parseLong(tfa);
                sef.setTFA(time);
            } catch (Throwable err) {
            }
        }
        String vfa = (String) map.get("VFA");
        if (vfa != null) {
            try {
                double value = Double.parseDouble(vfa);
                sef.setVFA(value);
            } catch (Throwable err) {
            }
        }

        String ca = (String) map.get("CA1");
        if (ca != null) {
            sef.setCA1(ca);
        }
        ca = (String) map.get("CA2");
        if (ca != null && ca.length() > 0) {
            sef.setCA2(ca);
        }
        ca = (String) map.get("CA3");
        if (ca != null && ca.length() > 0) {
            sef.setCA3(ca);
        }
        ca = (String) map.get("CA4");
        if (ca != null && ca.length() > 0) {
            sef.setCA4(ca);
        }
        ca = (String) map.get("CA5");
        if (ca != null && ca.length() > 0) {
            sef.setCA5(ca);
        }
        ca = (String) map.get("CA6");
        if (ca != null && ca.length() > 0) {
            sef.setCA6(ca);
        }
        ca = (String) map.get("CA7");
        if (ca != null && ca.length() > 0) {
            sef.setCA7(ca);
        }
        ca = (String) map.get("CA8");
        if (ca != null && ca.length() > 0) {
            sef.setCA8(ca);
        }
        ca = (String) map.get("CA9");
        if (ca != null && ca.length() > 0) {
            sef.setCA9(ca);
        }
        ca = (String) map.get("CA10");
        if (ca != null && ca.length() > 0) {
            sef.setCA10(ca);
        }
        ca = (String) map.get("CA11");
        if (ca != null && ca.length() > 0) {
            sef.setCA11(ca);
        }
        ca = (String) map.get("CA12");
        if (ca != null && ca.length() > 0) {
            sef.setCA12(ca);
        }
        ca = (String) map.get("CA13");
        if (ca != null && ca.length() > 0) {
            sef.setCA13(ca);
        }
        ca = (String) map.get("CA14");
        if (ca != null && ca.length() > 0) {
            sef.setCA14(ca);
        }
        ca = (String) map.get("CA15");
        if (ca != null && ca.length() > 0) {
            sef.setCA15(ca);
        }
        sef.setID((String) map.get("ID"));
        // A row without an ID is logged in full at level 6, and the event is still returned with a
        // null ID.
        if (sef.getID() == null) {
            RTLogger.print(6, "" + map);
        }
        sef.setCloseMask((String) map.get("ACKKEY"));
        sef.setApplication((String) map.get("APPLICATION"));
        sef.setAutoAction((String) map.get("AUTOACTION"));

        Object obj = map.get("TIME");
        // Numeric columns accept whatever Number type the driver returns, such as Long, Integer or
        // BigDecimal. Null or any other type leaves the field untouched.
        if (obj instanceof Number) {
            sef.setTime(((Number) obj).longValue());
        }

        obj = map.get("DUPL");
        if (obj instanceof Number) {
            sef.setDuplicate(((Number) obj).intValue());
        }
        sef.setInstructionID((String) map.get("INSTRUCTIONID"));
        sef.setGroup((String) map.get("MSGGRP"));
        sef.setKey((String) map.get("MSGKEY"));
        sef.setText((String) map.get("MSGTEXT"));
        sef.setNode((String) map.get("NODE"));
        sef.setObject((String) map.get("OBJECT"));
        sef.setOpAction((String) map.get("OPACTION"));
        sef.setService((String) map.get("SERVICE"));
        sef.setSource((String) map.get("SOURCE"));
        obj = map.get("SEVERITY");
        if (obj instanceof Number) {
            sef.setSeverity(((Number) obj).intValue());
        }
        String state = (String) map.get("STATE");
        // Only the first character of the state is kept: "OPEN" becomes 'O', and null or empty
        // becomes '-'.
        if (state == null || state.length() == 0) {
            sef.setState('-');
        } else {
            sef.setState(state.charAt(0));
        }
        obj = map.get("STIME");
        if (obj instanceof Number) {
            sef.setSTime(((Number) obj).longValue());
        }
        obj = map.get("VALUE");
        if (obj instanceof Number) {
            sef.setValue(((Number) obj).doubleValue());
        }

        sef.setMonitor((String) map.get("MONITOR"));
        sef.setAgentNode((String) map.get("AGENTNODE"));

        obj = map.get("TYPE_A");
        // TYPE_A and TYPE_K default to 0 when they are missing or not numeric.
        if (obj == null || !(obj instanceof Number)) {
            sef.setTypeA(0);
        } else {
            sef.setTypeA(((Number) obj).intValue());
        }
        obj = map.get("TYPE_K");
        if (obj == null || !(obj instanceof Number)) {
            sef.setTypeK(0);
        } else {
            sef.setTypeK(((Number) obj).intValue());
        }
        obj = map.get("FTIME");
        if (obj == null || !(obj instanceof Number)) {
            // Without a numeric FTIME, the first time falls back to the event time read from TIME
            // above, so TIME must be set before this line.
            sef.setFirstTime(sef.getTime());
        } else {
            sef.setFirstTime(((Number) obj).longValue());
        }
        // NODE has already been set above, so an empty or missing AGENTNODE takes NODE's value
        // here.
        if (sef.getAgentNode() == null || sef.getAgentNode().length() == 0) {
            sef.setAgentNode(sef.getNode());
        }
        // ANNOT is a count. Any number above 0 sets the annotation flag, while 0, a negative
        // number or a non-numeric value leaves it unset.
        try {
            obj = map.get("ANNOT");
            if (obj != null) {
                int count = 0;
                if (obj instanceof Number) {
                    count = ((Number) obj).intValue();
                }
                if (count > 0) {
                    sef.setAnnotationFlag(true);
                }
            }
        } catch (RuntimeException e) {
            RTLogger.print(6, "err258 ",e);
        }
        return sef;
    }


    /**
     * Callers that use the returned handle directly work outside this object's lock, and a later
     * onOpen may close it and replace it with a new one.
     */
    public synchronized Connection getConnection() {
        return connection;
    }
}

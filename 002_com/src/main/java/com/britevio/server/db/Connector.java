/*
 * Keeps one JDBC connection, built from DBProperties read from a file or a Properties object, and
 * offers synchronized methods that read rows as column-keyed maps, turn rows into SEventFwd
 * events, and write events or arbitrary rows in committed chunks. Each query, execute, insert,
 * update and delete method first calls isReady. That call trusts any query made in the last 30
 * seconds and otherwise runs a test query. If it fails, the method falls back to onOpen, which
 * replaces a missing, closed or invalid connection. Reads go through processRS to build row maps,
 * and getSEvent turns such maps into events. Writes bind values through fillValues or the
 * fixed-order prepInsert methods. Clearing isEnabled makes both isReady and onOpen return false,
 * so those methods then throw DBException, return null or return -1 without touching the database.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class Connector {

    /**
     * Connection settings set by onInit; the getters below read from it, so it must be set before
     * they are called, which both constructors ensure.
     */
    DBProperties m_props = null;

    /**
     * The single shared connection; onOpen replaces it and most access happens inside synchronized
     * methods on this object, so calls from different threads run one at a time.
     */
    Connection m_connection = null;

    /**
     * Wall-clock millis of the last successful round trip, used by isReady to skip test queries;
     * it starts at 0, so the first isReady call always runs the test query.
     */
    protected long m_lastQueryIsReady = 0;

    /**
     * Atomic so that setEnabled and isEnabled work without taking the object lock that
     * long-running queries hold.
     */
    protected AtomicBoolean isEnabled = new AtomicBoolean(true);

    /**
     * Construction never fails on a bad configuration or an unreachable server: onInit only logs,
     * and later calls try onOpen again.
     */
    public Connector(File file){
        onInit(file);
    }

    public Connector(Properties prop){
        onInit(prop);
    }

    public synchronized String getHost(){
        return m_props.getHost();
    }

    public synchronized String getPort(){
        return m_props.getPort();
    }

    public synchronized String getUser(){
        return m_props.getLogin();
    }

    public synchronized String getP(){ return m_props.getPassword(); }

    /**
     * Converts the configured poll value from seconds to millis, with 60000 for a missing or zero
     * value; for example "5" gives 5000, "0" gives 60000, and a non-numeric value throws
     * NumberFormatException.
     */
    public synchronized long getPoll(){
        if (m_props.getPoll() == null) return 60000L;
        long l = Long.parseLong(m_props.getPoll());
        return ((l == 0) ? 60000L : l * 1000L);
    }

    /**
     * Changes the flag only when it holds the opposite value, so repeated calls with the same
     * argument leave it unchanged; disabling does not close the current connection.
     */
    public void setEnabled(boolean enable){
        isEnabled.compareAndSet(!enable, enable);
    }

    public boolean isEnabled(){
        return isEnabled.get();
    }

    //----------------------------------------------------------------------------------------------------------
    // INIT/CLOSE
    //----------------------------------------------------------------------------------------------------------

    protected synchronized boolean onInit(File file){
        // Returns true once the driver class loads, even if onOpen then fails to connect, because
        // onOpen reports that failure by returning false, not by throwing.
        boolean isOK = false;
        m_props = new DBProperties(file);
        if (m_props.isValid()){
            try{
                // Loads and instantiates the configured JDBC driver class by name so that
                // DriverManager can find it when onOpen connects.
                Class.forName(m_props.getDriverName()).newInstance();
                isOK = true;
                onOpen();
            }catch(Exception e){
                RTLogger.print(1, "", e);
            }
        }
        else{
            RTLogger.print(1, "DB property file is invalid.");
        }
        return isOK;
    }

    protected synchronized boolean onInit(Properties props){
        boolean isOK = false;
        m_props = new DBProperties(props);
        if (m_props.isValid()){
            try{
                // Same steps as the File overload, but this catch takes Throwable, so Errors
                // raised while loading the driver class are logged here too instead of escaping
                // the constructor.
                Class.forName(m_props.getDriverName()).newInstance();
                isOK = true;
                onOpen();
            }catch(Throwable e){
                RTLogger.print(1, "", e);
            }
        }
        else{
            RTLogger.print(1, "DB property file is invalid.");
        }
        return isOK;
    }

    public synchronized boolean onOpen(){
        boolean isOK = false;
        // A disabled connector never reconnects, so every caller that falls back to onOpen gets
        // its failure path.
        if (!isEnabled.get()) {
            return false;
        }
        try{
            // A live connection is reused as is and the method returns true. Only a missing,
            // closed or no longer valid connection is replaced.
            if (m_connection == null || m_connection.isClosed() || !m_connection.isValid(3)){
                if (m_connection != null){
                    try{
                        m_connection.close();
                    }catch(Throwable e) {}
                }
                // The login timeout is a DriverManager-wide setting, so this 3-second limit also
                // applies to other connections opened through DriverManager in the same JVM.
                DriverManager.setLoginTimeout(3);
                Properties props = new Properties();
                props.setProperty("user", m_props.getLogin());
                props.setProperty("password", m_props.getPassword());
                props.setProperty("useUnicode", "true");
                props.setProperty("characterEncoding", "utf8");
                props.setProperty("rewriteBatchedStatements", "true");
                props.setProperty("allowPublicKeyRetrieval", "true");
                props.setProperty("useSSL", "false");
                // Auto-commit is forced on after each (re)connect; the batch methods turn it off
                // for their work and restore it in their finally blocks.
                m_connection = DriverManager.getConnection(m_props.getJdbc(), props);
                m_connection.setCatalog(m_props.getDbName());
                m_connection.setAutoCommit(true);

                // Driver details are only logged, and a failure while reading them is ignored so
                // that it cannot undo a connection that has already succeeded.
                try {
                    DatabaseMetaData dbmd = m_connection.getMetaData();
                    RTLogger.print(1, "JDBC Driver Name: " + dbmd.getDriverName());
                    RTLogger.print(1, "JDBC Driver Version: " + dbmd.getDriverVersion());
                } catch (Throwable e) {

                }

            }
            isOK = true;
        }catch(SQLException ex){
            // Only SQLException is caught here; on failure m_connection may still hold the old
            // closed object, and the next call retries the whole reconnect.
            RTLogger.print(1, "Connection Error. DB: " + m_props.getDbName(), ex);
        }

        return isOK;
    }

    /**
     * Closes without clearing m_connection; a later onOpen sees isClosed() and opens a new
     * connection.
     */
    public synchronized void onClose(){
        try{
            if (m_connection != null){
                m_connection.close();
            }
        }catch(SQLException ex){
            RTLogger.print(1, "Connection Error.", ex);
        }
    }

    public synchronized boolean isReady(){
        boolean isready = false;
        if (!isEnabled.get()){
            return false;
        }
        if (m_connection != null){
            try{
                if (!m_connection.isClosed()){
                    // For example, with the last success at t=0, a call at t=20000 returns true
                    // with no round trip, while a call at t=31000 runs the test query; the execute
                    // overloads, query(prepSql, values) and the write methods do not refresh the
                    // timestamp.
                    long delta = System.currentTimeMillis() - m_lastQueryIsReady;
                    if (delta > 30000){
                        try (Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                ResultSet.CONCUR_READ_ONLY);
                             ResultSet rs = stMain.executeQuery("SELECT \"TEST\"");){
                            rs.next();
                            isready = true;
                            m_lastQueryIsReady = System.currentTimeMillis();
                        }catch(Throwable e){
                            RTLogger.print(2, "MySQL connection failed.", e);
                        }
                    }
                    else {
                        isready = true;
                    }
                }
            }catch(SQLException e){
                RTLogger.print(2, "MySQL connection failed.", e);
            }
        }

        return isready;
    }

    //----------------------------------------------------------------------------------------------------------
    // QUERIES
    //----------------------------------------------------------------------------------------------------------

    public synchronized HashMap<String, Object> querySimple(String sql){
        // Reads a two-column result into a map from the first column's string to the second
        // column's value; on duplicate keys the later row wins.
        HashMap<String, Object> result = null;
        if (!isReady()){
            // querySimple declares no checked exceptions, so DBException is unchecked and passes
            // straight to the caller.
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        ResultSet rs = null;
        try (Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            rs = stMain.executeQuery(sql);
            result = new HashMap<>();
            while (rs.next()){
                String name = rs.getString(1);
                Object value = rs.getObject(2);
                result.put(name, value);
            }
            m_lastQueryIsReady = System.currentTimeMillis();
        }catch(SQLException e){
            RTLogger.print(1, "", e);
        }
        finally{
            if (rs != null){
                try{
                    rs.close();
                }
                catch(Throwable ex){}
            }
        }
        return result;
    }

    /**
     * Runs sql with a query timeout in seconds and turns each row into an SEventFwd through
     * processRS and getSEvent; returns null when no connection can be opened and rethrows SQL
     * errors.
     */
    public synchronized List<SEventFwd> readEvents(String sql, int seconds) throws SQLException{
        List<SEventFwd> result = null;
        if (!isReady()){
            if (!onOpen()){
                return null;
            }
        }
        ResultSet rs = null;
        try (Statement stMain = getStatementForReadArchived();){
            stMain.setQueryTimeout(seconds);
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<>();
            while (rs.next()){
                SEventFwd sef = initSEventFwd(rs, rsMD);
                result.add(sef);
            }
            rs.close();
        }
        catch(SQLException e){
            throw e;
        }
        finally{
            if (rs != null){
                try{
                    rs.close();
                }
                catch(Throwable ex){}
            }
        }
        m_lastQueryIsReady = System.currentTimeMillis();
        return result;
    }

    /**
     * Not synchronized and does no readiness check, so callers must hold the object lock and have
     * an open connection; the caller also owns and must close the returned statement.
     */
    public Statement getStatementForReadArchived() throws SQLException{
        Statement stMain = null;
        stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        stMain.setFetchDirection(ResultSet.FETCH_REVERSE);
        // With the MySQL driver a fetch size of Integer.MIN_VALUE makes it stream rows one at a
        // time instead of loading the whole result; JDBC lets drivers reject negative sizes with
        // SQLException, which here reaches the caller.
        stMain.setFetchSize(Integer.MIN_VALUE);
        return stMain;
    }

    /**
     * Builds the column-keyed row for the current cursor position and maps it to an event, so the
     * result columns must carry the names getSEvent looks up.
     */
    public SEventFwd initSEventFwd(ResultSet rs, ResultSetMetaData rsMD) throws SQLException{
        Map<String, Object> row = processRS(rs, rsMD);
        return getSEvent(row);
    }

    /**
     * Adds events from sql to putInHere, keyed by ID, and returns that same map; putInHere must
     * not be null.
     */
    public synchronized Map<String, SEventFwd> readEvents(String sql, Map<String, SEventFwd> putInHere) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                return null;
            }
        }
        ResultSet rs = null;
        try (Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);){
            stMain.setFetchDirection(ResultSet.FETCH_REVERSE);
            // Here a rejected fetch size is ignored, so the query still runs with the driver's
            // default fetching.
            try{
                stMain.setFetchSize(Integer.MIN_VALUE);
            }catch(Throwable e) {}
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            while (rs.next()){
                SEventFwd sef = initSEventFwd(rs, rsMD);
                // Existing entries are never replaced: if putInHere already holds A and the rows
                // are A, B, B, only the first B is added.
                if (!putInHere.containsKey(sef.getID())){
                    putInHere.put(sef.getID(), sef);
                }
            }
            rs.close();
        }
        catch(SQLException e){
            throw e;
        }
        finally{
            if (rs != null){
                try{
                    rs.close();
                }
                catch(Throwable ex){}
            }
        }
        m_lastQueryIsReady = System.currentTimeMillis();
        return putInHere;
    }

    /**
     * Returns one LinkedHashMap per row in read order, with an empty list for no rows; SQL errors
     * are rethrown and connection failure throws DBException.
     */
    public synchronized LinkedList<Map<String, Object>> query(final String sql) throws SQLException{
        LinkedList<Map<String, Object>> result = null;
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        ResultSet rs = null;
        try (Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<>();
            this.processResultSet(result, rs, rsMD);
            rs.close();
        }catch (SQLException e){
            throw e;
        }finally{
            if (rs != null){
                try{
                    rs.close();
                }catch (Throwable ex){}
            }
        }
        m_lastQueryIsReady = System.currentTimeMillis();
        return result;
    }

    /**
     * Same as query(sql) but with a timeout in seconds; under JDBC a timeout of 0 means no limit.
     */
    public synchronized LinkedList<Map<String, Object>> queryDirect(final String sql, int timeoutSeconds) throws SQLException{
        LinkedList<Map<String, Object>> result = null;
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        ResultSet rs = null;
        try (Statement stMain = m_connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            stMain.setQueryTimeout(timeoutSeconds);
            rs = stMain.executeQuery(sql);
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<>();
            // Rows go through processResultSetDirect, so a subclass can change how this method
            // reads rows without affecting query.
            processResultSetDirect(result, rs, rsMD);
            rs.close();
        }catch (SQLException e){
            throw e;
        }finally{
            if (rs != null){
                try{
                    rs.close();
                }catch (Throwable ex){}
            }
        }
        m_lastQueryIsReady = System.currentTimeMillis();
        return result;
    }

    //----------------------------------------------------------------------------------------------------------
    // EXEC
    //----------------------------------------------------------------------------------------------------------

    public synchronized int execute(final String sql) throws SQLException{
        // Returns the affected row count, or -1 without throwing when no connection can be opened;
        // SQL errors are rethrown.
        int rows = -1;
        if (!isReady()){
            if (!onOpen()){
                return rows;
            }
        }
        try(Statement stMain = m_connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            // Each backslash is doubled before sending, so a path written as C:\tmp in the SQL
            // reaches the server as C:\\tmp and a string literal keeps one backslash; SQL that
            // already contains escape backslashes gets them doubled again.
            rows = stMain.executeUpdate(sql.replace("\\", "\\\\"));
        }catch(SQLException e){
            throw e;
        }
        return rows;
    }


    /**
     * Same as execute(sql) with a query timeout in seconds; this overload does not log the
     * statement.
     */
    public synchronized int execute(final String sql, int timeout_seconds) throws SQLException{
        int rows = -1;
        if (!isReady()){
            if (!onOpen()){
                return rows;
            }
        }
        try(Statement stMain = m_connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)){
            stMain.setQueryTimeout(timeout_seconds);
            rows = stMain.executeUpdate(sql.replace("\\", "\\\\"));
        }catch(SQLException e){
            throw e;
        }
        return rows;
    }

    /**
     * Binds values in order to the placeholders, so no backslash doubling is needed; values must
     * not be null, or fillValues throws NullPointerException.
     */
    public synchronized int execute(final String prepSql, final Object[] values) throws SQLException{
        int rows = -1;
        if (!isReady()){
            if (!onOpen()){
                return rows;
            }
        }
        try (PreparedStatement ps = m_connection.prepareStatement(prepSql);){
            this.fillValues(values, ps);
            rows = ps.executeUpdate();
        }catch (SQLException e){
            throw e;
        }
        return rows;
    }

    /**
     * Binds values[i] to placeholder i+1, because JDBC parameter indexes start at 1; the array
     * length must match the number of placeholders in the statement.
     */
    public void fillValues(final Object[] values, PreparedStatement ps) throws SQLException{
        for (int i = 0; i < values.length; i++){
            if (values[i] == null){
                // A null element is bound as a VARCHAR null whatever the column type, since its
                // Java type is unknown.
                ps.setNull(i + 1, Types.VARCHAR);
            }
            else if (values[i] instanceof String){
                if (values[i] == null)
                    ps.setNull(i + 1, Types.VARCHAR);
                else
                    ps.setString(i + 1, (String)values[i]);
            }
            else if (values[i] instanceof Integer){
                if (values[i] == null)
                    ps.setNull(i + 1, Types.INTEGER);
                else
                    ps.setInt(i + 1, (Integer)values[i]);
            }
            else if (values[i] instanceof Long){
                if (values[i] == null)
                    ps.setNull(i + 1, Types.BIGINT);
                else
                    ps.setLong(i + 1, (Long)values[i]);
            }
            else if (values[i] instanceof Double){
                if (values[i] == null)
                    ps.setNull(i + 1, Types.DOUBLE);
                else
                    ps.setDouble(i + 1, (Double)values[i]);
            }
            else if (values[i] instanceof java.sql.Timestamp){
                if (values[i] == null)
                    ps.setNull(i + 1, Types.TIMESTAMP);
                else
                    ps.setTimestamp(i + 1, (Timestamp)values[i]);
            }
            else if (values[i] instanceof java.util.Date){
                // Reached only for Date values that are not Timestamps, because Timestamp extends
                // Date and is caught by the branch above, which keeps its nanoseconds; a plain
                // Date becomes a Timestamp with the same millisecond value.
                if (values[i] == null)
                    ps.setNull(i + 1, Types.DATE);
                else
                    ps.setTimestamp(i + 1, new Timestamp(((Date)values[i]).getTime()));
            }
            else{
                // Any other type, such as Boolean or BigDecimal, is left to the driver's own
                // setObject mapping.
                ps.setObject(i + 1, values[i]);
            }
        }
    }

    /**
     * Prepared-statement form of query(sql); it rethrows SQL errors, throws DBException on
     * connection failure and does not refresh m_lastQueryIsReady.
     */
    public synchronized LinkedList<Map<String, Object>> query(final String prepSql, final Object[] values) throws SQLException{
        LinkedList<Map<String, Object>> result = null;
        int rows = -1;
        if (!isReady())
        {
            if (!onOpen())
            {
                throw new DBException("Can't connect");
            }
        }
        ResultSet rs = null;
        try (PreparedStatement ps = m_connection.prepareStatement(prepSql);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, prepSql);
            }
            this.fillValues(values, ps);
            rs = ps.executeQuery();
            ResultSetMetaData rsMD = rs.getMetaData();
            result = new LinkedList<>();
            this.processResultSet(result, rs, rsMD);
        }catch (SQLException e){
            throw e;
        }finally{
            if (rs != null){
                try{
                    rs.close();
                }
                catch (Throwable ex){}
            }
        }
        return result;
    }

    /**
     * Reads from the current cursor position to the end, so the cursor must not have been advanced
     * beforehand.
     */
    protected void processResultSet(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException{
        while (rs.next()){
            processRS(result, rs, rsMD);
        }
    }

    /**
     * As a protected method it can be overridden independently of processResultSet, which only
     * query uses.
     */
    protected void processResultSetDirect(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException{
        while (rs.next()){
            processRS(result, rs, rsMD);
        }
    }

    protected void processRS(LinkedList<Map<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD) throws SQLException{
        Map<String, Object> row = processRS(rs, rsMD);
        result.add(row);
    }

    /**
     * Builds one row map keyed by cleaned column name in column order, reading binary columns
     * fully into memory and leaving CLOB columns null.
     */
    protected Map<String, Object> processRS(ResultSet rs, ResultSetMetaData rsMD) throws SQLException{
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= rsMD.getColumnCount(); i++){
            Object valueObj = null;
            String name = rsMD.getColumnName(i);
            // Quotes are turned into spaces and then trimmed, so a column reported as 'NAME' or
            // "NAME" becomes the key NAME.
            name = name.replace('\'', ' ');
            name = name.replace('\"', ' ');
            name = name.trim();
            // The whole blob is copied into a Bytes value; a SQL NULL blob leaves the value null,
            // and an IOException is logged and also leaves it null.
            if ((rsMD.getColumnType(i) == Types.BLOB) || (rsMD.getColumnType(i) == Types.LONGVARBINARY)){
                try{
                    Blob b = rs.getBlob(i);
                    if (b != null) {

                        InputStream is = b.getBinaryStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        // The read buffer is at least 8192 bytes, or larger when available()
                        // reports more, and the loop reads until -1, so short reads are fine.
                        byte[] data = new byte[Math.max(is.available(), 8192)];

                        int bytesRead;
                        while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, bytesRead);
                        }
                        buffer.flush();
                        Bytes value = new Bytes(buffer.toByteArray());
                        valueObj = value;
                    }
                }catch (IOException e1) {
                    RTLogger.print(3, "DB blob read failed.", e1);
                }
            }else if (rsMD.getColumnType(i) == Types.CLOB){
                // CLOB columns are not read and stay null
            }else if ((rsMD.getColumnType(i) == Types.TIMESTAMP) || (rsMD.getColumnType(i) == Types.DATE)){
                    // DATE and TIMESTAMP columns both come back as Timestamp, so callers handle
                    // one type for either.
                    valueObj = rs.getTimestamp(i);
            }else{
                valueObj = rs.getObject(i);
            }
            if ((valueObj instanceof String) && ("".equals(valueObj))){
                valueObj = "";
            }
            // If two columns share a cleaned name, the later value replaces the earlier one under
            // the same key, which keeps its first position.
            row.put(name, valueObj);
        }
        return row;
    }

    //----------------------------------------------------------------------------------------------------------
    // INSERT/UPDATE
    //----------------------------------------------------------------------------------------------------------

    public synchronized void insertEvents(final String prepSQL, Map<String, SEventFwd> events) throws SQLException{
        // Writes all events through prepSQL in chunks; insertion order follows the map's iteration
        // order.
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        try (PreparedStatement ps = m_connection.prepareStatement(prepSQL);){
            // Turning auto-commit off makes each chunk below one transaction; the finally block
            // turns it back on whatever happens.
            m_connection.setAutoCommit(false);
            int batchCount = 0;
	        if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, prepSQL);
            }
            for (Map.Entry<String, SEventFwd> stringSEventFwdEntry : events.entrySet()) {
                SEventFwd se = stringSEventFwdEntry.getValue();
                this.prepInsertEvents(ps, se);
                ps.addBatch();
                batchCount++;
                // The check runs after the increment, so a chunk holds 501 rows: 1200 events are
                // sent as 501, 501 and the final 198 after the loop.
                if (batchCount > 500){
                    batchCount = 0;
                    ps.executeBatch();
                    m_connection.commit();
                    ps.clearBatch();
                }
            }
            if (batchCount > 0){
                ps.executeBatch();
                m_connection.commit();
                ps.clearBatch();
            }
        }catch (SQLException e){
            RTLogger.print(4, "Save indi rolled back", e);
            // Rollback only undoes the current uncommitted chunk; chunks committed earlier stay in
            // the database.
            m_connection.rollback();
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Binds the 25 placeholders in this fixed order, so prepSQL must list its columns to match;
     * time is bound both at 7 and at 24, and 21 is always 0.
     */
    public void prepInsertEvents(PreparedStatement ps, SEventFwd se) throws SQLException{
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
        // The state character is sent as a one-character string; getSEvent reads it back from the
        // first character of STATE.
        ps.setString(12, "" + se.getState());
        ps.setString(13, se.getInstructionID());
        ps.setString(14, se.getAutoAction());
        ps.setString(15, se.getOpAction());
        ps.setLong(16, se.getSTime());
        ps.setString(17, se.getSource());
        // A NaN value is stored as SQL NULL; on reading, getSEvent only sets VALUE when the column
        // holds a Number.
        if (Double.isNaN(se.getValue()))
            ps.setNull(18, Types.DOUBLE);
        else
            ps.setDouble(18, se.getValue());
        ps.setString(19, se.getMonitor());
        ps.setString(20, se.getAgentNode());
        ps.setInt(21, 0);
        ps.setInt(22, se.getTypeA());
        ps.setInt(23, se.getTypeK());
        ps.setLong(24, se.getTime());
        ps.setString(25, se.getText());
    }

    /**
     * Same 501-row chunking and rollback as insertEvents, binding values with prepInsertEventsExt.
     */
    public synchronized void insertEventsExt(final String prepSQL, Map<String, SEventFwd> events) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        m_connection.setAutoCommit(false);
        try (PreparedStatement ps = m_connection.prepareStatement(prepSQL);){
            int batchCount = 0;
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, prepSQL);
            }
            Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();
            while (it.hasNext()){
                SEventFwd se = it.next().getValue();
                this.prepInsertEventsExt(ps, se);
                ps.addBatch();
                batchCount++;
                if (batchCount > 500){
                    batchCount = 0;
                    ps.executeBatch();
                    m_connection.commit();
                    ps.clearBatch();
                }
            }
            if (batchCount > 0){
                ps.executeBatch();
                m_connection.commit();
                ps.clearBatch();
            }
        }catch (SQLException e){
            RTLogger.print(4, "Save Ext indi info rolled back", e);
            m_connection.rollback();
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Binds 31 placeholders in this fixed order: ID, the Srv fields, ExtID, T1 to T10, TFA, VFA,
     * then CA1 to CA15.
     */
    public void prepInsertEventsExt(PreparedStatement ps, SEventFwd se) throws SQLException{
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
        // TFA and VFA are stored as text, which getSEvent parses back: 1500 becomes "1500" and
        // then 1500 again, and 2.5 becomes "2.5"; a NaN VFA is stored as "NaN", which
        // Double.parseDouble also reads back.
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
     * Runs prepSQL once per id with the id as its only parameter; under auto-commit each delete is
     * committed on its own, so a failure partway through keeps the earlier deletes.
     */
    public synchronized void deleteArchived(String prepSQL, List<String> ids) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        try (PreparedStatement ps = m_connection.prepareStatement(prepSQL);){
            for (String id : ids) {
				ps.setString(1, id);
				ps.executeUpdate();
            }

        }
        catch (SQLException e){
            throw e;
        }
    }

    /**
     * Updates events in 501-row chunks, logging each full chunk at level 4; any SQL error rolls
     * back the current chunk and is rethrown.
     */
    public synchronized void updateDuplicates(String prepSQL, List<SEventFwd> events) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
	    if (RTLogger.getCurrentLevel() >= 6){
            RTLogger.print(6, prepSQL);
        }
        m_connection.setAutoCommit(false);
        try (PreparedStatement ps = m_connection.prepareStatement(prepSQL);){
            int batchCount = 0;
            for (SEventFwd se : events) {
                // Placeholders are bound as time, duplicates, stime, then ID, so prepSQL must use
                // that order.
                ps.setLong(1, se.getTime());
                ps.setInt(2, se.getDuplicates());
                ps.setLong(3, se.getSTime());
                ps.setString(4, se.getID());
                ps.addBatch();
                batchCount++;
                if (batchCount > 500){
                    batchCount = 0;
                    RTLogger.print(4, "DB Update 500");
                    ps.executeBatch();
                    m_connection.commit();
                    ps.clearBatch();
                }
            }
            if (batchCount > 0){
                ps.executeBatch();
                m_connection.commit();
                ps.clearBatch();
            }
        }catch (SQLException e){
            m_connection.rollback();
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Binds each array through fillValues and commits every 501 rows; on failure the current chunk
     * is rolled back, a message is logged and the error is rethrown.
     */
    public synchronized void insertBatchPrepared(String sql, List<Object[]> values) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        m_connection.setAutoCommit(false);
        try (PreparedStatement ps = m_connection.prepareStatement(sql);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            int batchCount = 0;
            for (Object[] vs : values) {
                this.fillValues(vs, ps);
                ps.addBatch();
                batchCount++;
                if (batchCount > 500){
                    ps.executeBatch();
                    m_connection.commit();
                    ps.clearBatch();
                    batchCount = 0;
                }
            }
            if (batchCount > 0){
                ps.executeBatch();
                m_connection.commit();
                ps.clearBatch();
            }
        }catch (SQLException e){
            m_connection.rollback();
            RTLogger.print(2, "Transaction rolled back.");
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Also disables auto-commit and commits every 501 rows, logging the millis each full chunk
     * took, with the count 501 in the log message.
     */
    public synchronized void insertBatchPreparedNoTransaction(String sql, List<Object[]> values) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        m_connection.setAutoCommit(false);
        try (PreparedStatement ps = m_connection.prepareStatement(sql);){
            if (RTLogger.getCurrentLevel() >= 6){
                RTLogger.print(6, sql);
            }
            int batchCount = 0;
            for (Object[] vs : values) {
                this.fillValues(vs, ps);
                ps.addBatch();
                batchCount++;
                if (batchCount > 500){
                    long start = System.currentTimeMillis();
                    ps.executeBatch();
                    m_connection.commit();
                    ps.clearBatch();
                    RTLogger.print(4, "BATCH for " + batchCount + " records: " + (System.currentTimeMillis() - start));
                    batchCount = 0;
                }
            }
            if (batchCount > 0){
                ps.executeBatch();
                m_connection.commit();
                ps.clearBatch();
            }
        }catch (SQLException e){
            // No rollback is issued here; chunks committed before the failure stay, and JDBC
            // commits whatever is still pending when the finally block switches auto-commit back
            // on.
            RTLogger.print(2, "Batch failed.");
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Runs plain SQL strings as one batch per 501 statements, each chunk committed together and
     * the current one rolled back on error.
     */
    public synchronized void insertBatch(String[] sql) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        try(Statement stmt = m_connection.createStatement()) {
            m_connection.setAutoCommit(false);
            int batchCount = 0;
            for (String s : sql) {
				// Backslashes are doubled as in execute(sql), so the strings must not carry their
				// own escape backslashes.
				stmt.addBatch(s.replace("\\", "\\\\"));
				batchCount++;
				if (batchCount > 500) {
					stmt.executeBatch();
					m_connection.commit();
					stmt.clearBatch();
					batchCount = 0;
				}
            }
            if (batchCount > 0) {
                stmt.executeBatch();
                m_connection.commit();
                stmt.clearBatch();
            }
        }catch (SQLException e){
            m_connection.rollback();
            RTLogger.print(2, "Transaction rolled back.");
            throw e;
        }finally{
            m_connection.setAutoCommit(true);
        }
    }

    /**
     * Sends all statements in a single batch with auto-commit left as it is, normally on, so each
     * statement commits by itself; an empty array sends an empty batch.
     */
    public synchronized void insertBatchNoTransaction(String[] sql) throws SQLException{
        if (!isReady()){
            if (!onOpen()){
                throw new DBException("Can't connect");
            }
        }
        try(Statement stmt = m_connection.createStatement()) {
            for (String s : sql) {
				stmt.addBatch(s.replace("\\", "\\\\"));
            }
            // Under auto-commit the statements before a failing one stay applied; no rollback is
            // attempted.
            stmt.executeBatch();
        }catch (SQLException e){
            RTLogger.print(2, "Transaction rolled back.");
            throw e;
        }
    }

    /**
     * Copies a row map into a new SEventFwd by fixed upper-case keys; lookups are case-sensitive,
     * so column names must match exactly, and text columns must hold Strings or the casts throw
     * ClassCastException.
     */
    static SEventFwd getSEvent(Map<String, Object> map){
        SEventFwd sef = new SEventFwd();
        sef.setSrv((String)map.get("SRV"));
        sef.setSrvType((String) map.get("SRVTYPE"));
        sef.setExtID((String)map.get("EXTID"));
        // T1 to T10 are only set when non-empty, so an empty or missing column leaves whatever
        // value SEventFwd starts with.
        String res = (String) map.get("T1");
        if ((res != null) && (res.length() > 0)) {
            sef.setT1(res);
        }
        res = (String) map.get("T2");
        if ((res != null) && (res.length() > 0)) {
            sef.setT2(res);
        }
        res = (String) map.get("T3");
        if ((res != null) && (res.length() > 0)) {
            sef.setT3(res);
        }
        res = (String) map.get("T4");
        if ((res != null) && (res.length() > 0)) {
            sef.setT4(res);
        }
        res = (String) map.get("T5");
        if ((res != null) && (res.length() > 0)) {
            sef.setT5(res);
        }
        res = (String) map.get("T6");
        if ((res != null) && (res.length() > 0)) {
            sef.setT6(res);
        }
        res = (String) map.get("T7");
        if ((res != null) && (res.length() > 0)) {
            sef.setT7(res);
        }
        res = (String) map.get("T8");
        if ((res != null) && (res.length() > 0)) {
            sef.setT8(res);
        }
        res = (String) map.get("T9");
        if ((res != null) && (res.length() > 0)) {
            sef.setT9(res);
        }
        res = (String) map.get("T10");
        if ((res != null) && (res.length() > 0)) {
            sef.setT10(res);
        }
        // TFA and VFA arrive as text, as written by prepInsertEventsExt; a value that does not
        // parse is skipped silently.
        String tfa = (String) map.get("TFA");
        if (tfa != null) {
            try {
                long time = Long.parseLong(tfa);
                sef.setTFA(time);
            } catch (Throwable e) {
            }
        }
        String vfa = (String) map.get("VFA");
        if (vfa != null) {
            try {
                double value = Double.parseDouble(vfa);
                sef.setVFA(value);
            } catch (Throwable e) {
            }
        }
        // CA1 is set even when empty, while CA2 to CA15 below are set only when non-empty.
        String ca = (String) map.get("CA1");
        if (ca != null) {
            sef.setCA1(ca);
        }
        ca = (String) map.get("CA2");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA2(ca);
        }
        ca = (String) map.get("CA3");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA3(ca);
        }
        ca = (String) map.get("CA4");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA4(ca);
        }
        ca = (String) map.get("CA5");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA5(ca);
        }
        ca = (String) map.get("CA6");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA6(ca);
        }
        ca = (String) map.get("CA7");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA7(ca);
        }
        ca = (String) map.get("CA8");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA8(ca);
        }
        ca = (String) map.get("CA9");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA9(ca);
        }
        ca = (String) map.get("CA10");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA10(ca);
        }
        ca = (String) map.get("CA11");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA11(ca);
        }
        ca = (String) map.get("CA12");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA12(ca);
        }
        ca = (String) map.get("CA13");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA13(ca);
        }
        ca = (String) map.get("CA14");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA14(ca);
        }
        ca = (String) map.get("CA15");
        if ((ca != null) && (ca.length() > 0)) {
            sef.setCA15(ca);
        }

        // A row without ID is logged in full at level 6 but still produces an event with a null
        // ID.
        sef.setID((String)map.get("ID"));
        if (sef.getID() == null){
            RTLogger.print(6, "" + map);
        }
        sef.setCloseMask((String)map.get("ACKKEY"));
        sef.setApplication((String)map.get("APPLICATION"));
        sef.setAutoAction((String)map.get("AUTOACTION"));
        // Numeric columns are accepted as any Number subtype and narrowed here; a missing or
        // non-numeric value leaves the field untouched.
        Object o = map.get("TIME");
        if (o instanceof Number){
            sef.setTime(((Number)o).longValue());
        }
        o = map.get("DUPL");
        if (o instanceof Number){
            sef.setDuplicate(((Number)o).intValue());
        }
        sef.setInstructionID((String)map.get("INSTRUCTIONID"));
        sef.setGroup((String)map.get("MSGGRP"));
        sef.setKey((String)map.get("MSGKEY"));
        sef.setText((String)map.get("MSGTEXT"));
        sef.setNode((String)map.get("NODE"));
        sef.setObject((String)map.get("OBJECT"));
        sef.setOpAction((String)map.get("OPACTION"));
        sef.setService((String)map.get("SERVICE"));
        sef.setSource((String)map.get("SOURCE"));
        o = map.get("SEVERITY");
        if (o instanceof Number){
            sef.setSeverity(((Number)o).intValue());
        }
        // A null or empty STATE becomes '-'; otherwise only the first character is kept, so "OPEN"
        // becomes 'O'.
        String state = (String)map.get("STATE");
        if ((state == null) || (state.length() == 0)){
            sef.setState('-');
        }else{
            sef.setState(state.charAt(0));
        }
        o = map.get("STIME");
        if (o instanceof Number){
            sef.setSTime(((Number)o).longValue());
        }
        o = map.get("VALUE");
        if (o instanceof Number){
            sef.setValue(((Number)o).doubleValue());
        }
        sef.setMonitor((String)map.get("MONITOR"));
        sef.setAgentNode((String)map.get("AGENTNODE"));
        // TYPE_A and TYPE_K fall back to 0 when absent or not numeric.
        o = map.get("TYPE_A");
        if (o instanceof Number){
            sef.setTypeA(((Number)o).intValue());
        }else{
            sef.setTypeA(0);
        }
        o = map.get("TYPE_K");
        if (o instanceof Number){
            sef.setTypeK(((Number)o).intValue());
        }else{
            sef.setTypeK(0);
        }
        // Without FTIME, the first time copies the time already set from TIME, so TIME has to be
        // applied before this step.
        o = map.get("FTIME");
        if (o instanceof Number){
            sef.setFirstTime(((Number)o).longValue());
        }
        else{
            sef.setFirstTime(sef.getTime());
        }
        // An empty or missing agent node falls back to NODE.
        if ((sef.getAgentNode() == null) || (sef.getAgentNode().length() == 0)){
            sef.setAgentNode(sef.getNode());
        }
        try{
            // A numeric ANNOT greater than 0 sets the annotation flag; a non-numeric value counts
            // as 0, and runtime errors in this step are logged without failing the conversion.
            Object count = map.get("ANNOT");
            if (count != null){
                int annotationCount = 0;
                if (count instanceof Number){
                    annotationCount = ((Number)count).intValue();
                }
				if (annotationCount > 0){
					sef.setAnnotationFlag(true);
				}
            }
        }catch (RuntimeException e){
            RTLogger.print(6, "err258 ",e);
        }
        return sef;
    }

    /**
     * Returns the shared connection itself; work done with it outside this object's synchronized
     * methods is not serialized with them, and it may be null or closed.
     */
    public synchronized Connection getConnection(){
        return m_connection;
    }
}

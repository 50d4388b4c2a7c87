/*
 * Oracle-specific Connector that opens a JDBC connection from the inherited settings, checks its
 * health and turns result rows into maps keyed by column name. onOpen closes any earlier
 * connection, connects with a three-second login timeout and sets the session formats for numbers
 * and dates. isReady and onOpen are synchronized on the instance, so they do not interleave.
 * processRS reads each column by its SQL type: binary data becomes a Bytes value under a
 * '*'-prefixed key after unescaping, CLOBs become strings, and dates and timestamps become
 * Timestamps.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/*класс для коннекта к ORACLE*/
public class OraConnector extends Connector
{
    /*********** open/isReady *************/
    
    @Override
    public synchronized boolean onOpen()
    {
        // While disabled, the method returns false without touching the existing connection.
        if (!isEnabled.get())
            return false;

        boolean isOK = false;
        Statement st = null;
        try {
            // DriverManager's login timeout is global and in seconds, so it also applies to
            // connections opened elsewhere in the JVM afterwards.
            DriverManager.setLoginTimeout(3);
            RTLogger.print(2, "JDBC: " + m_props.getJdbc());
            // The earlier connection is closed first so that reopening does not leave it open;
            // close errors are ignored because the reference is replaced next.
            if (m_connection != null)
                try {
                    m_connection.close();
                } catch (Throwable t) {
                }
            // If getConnection throws, m_connection still refers to the closed old connection and
            // isOK stays false.
            m_connection = DriverManager.getConnection(m_props.getJdbc(),
                    m_props.getLogin(), m_props.getPassword());
            m_connection.setAutoCommit(true);
            m_connection.setCatalog(m_props.getDbName());

            // Driver details are logged on a best-effort basis; a failure here does not fail the
            // open.
            try {
                DatabaseMetaData dbmd = m_connection.getMetaData();
                RTLogger.print(1, "JDBC Driver Name: "
                        + dbmd.getDriverName());
                RTLogger.print(1, "JDBC Driver Version: "
                        + dbmd.getDriverVersion());
            } catch (Throwable t) {
            }

            // For this session the comma becomes the decimal separator and the dot the group
            // separator when numbers are converted to text.
            String NLS_NUM = "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = \",.\"";
            st = m_connection.createStatement();
            st.execute(NLS_NUM);
            RTLogger.print(5, NLS_NUM);
            
            // Dates converted to text in this session use year-month-day with 24-hour time.
            String NLS_DATE = "ALTER SESSION SET NLS_DATE_FORMAT = \"YYYY-MM-DD HH24:MI:SS\"";
            st.execute(NLS_DATE);
            RTLogger.print(5, NLS_DATE);
            
            // Turning off the recycle bin is optional: a failure is ignored and the open still
            // succeeds.
            try {
                String disableRecycleBin = "ALTER SESSION SET RECYCLEBIN=OFF";
                st.execute(disableRecycleBin);
                RTLogger.print(5, disableRecycleBin);
            } 
            catch (Throwable ex) {
            }
            
            // Closed here on success and again in finally; closing an already closed JDBC
            // statement has no effect.
            st.close();
            isOK = true;
        } catch (SQLException ex) {
            // Only SQLException is caught, so any runtime exception propagates to the caller after
            // finally closes the statement.
            RTLogger.print(1,
                    "Connection Error. DB: " + m_props.getDbName(), ex);
        } 
        finally {
            if (st != null)
                try {
                    st.close();
                } catch (Throwable t) {
                }
        } 
        return isOK;
    }
    
    
    public OraConnector(File file)
    {
        super(file);
    }
    
    public OraConnector(Properties prop)
    {
        super(prop);
    }    
    
    @Override
    public synchronized boolean isReady()
    {
        if (!isEnabled.get())
            return false;

        boolean isready = false;

        if (m_connection != null) {
            Statement stMain = null;
            ResultSet rs = null;

            try {
                if (!m_connection.isClosed()){
                    // Pings at most once per 30 seconds. Example: after a successful ping at time
                    // t, a call at t+20000 ms returns true without a query, while a call at
                    // t+31000 ms runs SELECT 1 FROM DUAL.
                    long delta = System.currentTimeMillis() - m_lastQueryIsReady;
                    
                    if(delta > 30000){
                        stMain = m_connection.createStatement(
                                                ResultSet.TYPE_FORWARD_ONLY,
                                                ResultSet.CONCUR_READ_ONLY);
                        rs = stMain.executeQuery("SELECT 1 FROM DUAL");

                        // The extra next call moves past the only row, and any error from it is
                        // ignored; only a failing query or first next marks the connection not
                        // ready.
                        rs.next();
                        try {
                            rs.next();
                        }
                        catch (Throwable t) {
                        }
                        isready = true;
                        rs.close();
                        // The timestamp advances only after a successful ping, so a failed ping is
                        // retried on the next call.
                        m_lastQueryIsReady = System.currentTimeMillis();
                    }
                    else{
                        isready = true;
                    }
                }
            } 
            catch (Throwable ex) {
                // Any failure leaves the result false; the connection is not reopened here.
                RTLogger.print(2, "Oracle connection is not ready. " + ex.getMessage());
            }
            finally {
                if (rs != null)
                    try {
                        rs.close();
                    } catch (Throwable t) {
                    }
                if (stMain != null)
                    try {
                        stMain.close();
                    } catch (Throwable t) {
                    }
            }
        }
        return isready;
    }
    
     /**
      * Forward-only, read-only statement for streaming archived rows; the fetch size of 1000 asks
      * the driver to pull rows in batches, and a driver that rejects the hint is tolerated.
      */
     @Override
    public Statement getStatementForReadArchived() throws SQLException{
        Statement stMain = m_connection.createStatement(
                             ResultSet.TYPE_FORWARD_ONLY,
                             ResultSet.CONCUR_READ_ONLY);
        try{
            stMain.setFetchSize(1000);
        } catch(Throwable th) {}        
        return stMain;
    }    
    
    
    //преобразование строки результата в карту
    @Override
    protected Map<String, Object> processRS(ResultSet rsOra, ResultSetMetaData rsMD) throws SQLException
    {
        // The cast gives access to the Oracle BLOB and CLOB getters, so the result set must come
        // from the Oracle driver.
        OracleResultSet rs = (OracleResultSet) rsOra;
        // LinkedHashMap keeps columns in select order; a repeated column name keeps its first
        // position but takes the last value.
        Map<String, Object> row = new LinkedHashMap<>();
        
        for (int i = 1; i <= rsMD.getColumnCount(); i++) {
            Object valueObj = null;
            String name = rsMD.getColumnName(i);
            // Quotes become spaces and the ends are trimmed, so a name wrapped in quotes loses
            // them, while a quote inside a name turns into a space.
            name = name.replace('\'', ' ');
            name = name.replace('"', ' ');
            name = name.trim();
                        
            //если тип поля - двоичные данные, заносим байты, а к имени добавляем '*'
            if (rsMD.getColumnType(i) == Types.BLOB
                    || rsMD.getColumnType(i) == Types.LONGVARBINARY) {
                try {
                    // A null value or a read failure leaves the value null and the key without '*'.
                    byte[] arr = null;
                    if (rsMD.getColumnType(i) == Types.LONGVARBINARY) {
                        arr = rs.getBytes(i);
                    } else {
                        BLOB b = rs.getBLOB(i);
                        if (b != null)
                            arr = toByteArray(b);
                    }
                    if (arr != null) {
                        //обработка escape-последовательностей
                        byte[] arrclean = cleanBytes(arr);
                        Bytes value = new Bytes(arrclean);
                        valueObj = value;
                        // Example: a binary column named DATA is stored under the key *DATA.
                        name = "*" + name;
                    }
                } catch (Throwable e1) {
                    // toByteArray wraps SQL and IO errors in RuntimeException, so they also end up
                    // in this catch.
                    RTLogger.print(3, "DB blob read failed.", e1);
                }
            } 
            else {
                if (rsMD.getColumnType(i) == Types.CLOB) {
                    // A null CLOB becomes an empty string through ClobToString, as does a stream
                    // IOException, while an SQLException from getCLOB or the stream propagates.
                    CLOB clob = rs.getCLOB(i);
                    try {
                        valueObj = ClobToString(clob);
                    } catch (IOException e) {
                        valueObj = "";
                    }
                }
                else {
                    // DATE and TIMESTAMP columns both come back as java.sql.Timestamp, keeping any
                    // time part; other types use the driver's default mapping.
                    if (rsMD.getColumnType(i) == Types.DATE
                            || rsMD.getColumnType(i) == Types.TIMESTAMP) {
                        valueObj = rs.getTimestamp(i);
                    } else {
                        valueObj = rs.getObject(i);
                    }
                }
            }
            if (valueObj instanceof String) {
                if ("".equals(valueObj))
                    valueObj = "";
            }
            row.put(name, valueObj);
        }
        return row;
    }
    
    /**
     * Reads the CLOB line by line, joins the lines with '\n' and drops the last newline, so \r\n
     * and \r endings become \n and a trailing line break is lost. Example: "a\r\nb\n" gives
     * "a\nb"; null gives "".
     */
    public static String ClobToString(CLOB cl) throws IOException, SQLException 
    {
        if (cl == null)
            return "";
        StringBuffer strOut = new StringBuffer();

        String aux;

        try (BufferedReader br = new BufferedReader(cl.getCharacterStream())) {
            while ((aux = br.readLine()) != null)
                strOut.append(aux).append('\n');
        }
        String res = strOut.toString();
        // An empty CLOB returns here, because substring would otherwise get an end index of -1.
        if (res.isEmpty())
            return res;
        return res.substring(0, res.length() - 1);
    }
    
    /**
     * Copies the whole BLOB into memory, turning checked SQL and IO errors into unchecked
     * RuntimeException.
     */
    private byte[] toByteArray(Blob fromBlob)
    {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                return toByteArrayImpl(fromBlob, baos);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] toByteArrayImpl(Blob fromBlob, ByteArrayOutputStream baos)
            throws SQLException, IOException
    {
        // Reads in chunks of up to 4000 bytes until the stream reports end, writing only the bytes
        // actually read. Example: a 9000-byte BLOB can arrive as 4000, 4000 and 1000.
        byte[] buf = new byte[4000];
        try (InputStream is = fromBlob.getBinaryStream();) {
            for (;;) {
                int dataSize = is.read(buf);
                if (dataSize == -1)
                    break;
                baos.write(buf, 0, dataSize);
            }
        }
        return baos.toByteArray();
    }
    
    /**
     * Undoes backslash escapes. A backslash followed by a single quote, backslash, double quote,
     * '0' or a zero byte is dropped and the next byte kept, with '0' turned into a zero byte. Any
     * other backslash, including a trailing one, is kept. Example: the bytes a \ 0 \ x become a, a
     * zero byte, \, x.
     */
    public static byte[] cleanBytes(byte[] array)
    {
        byte res[] = null;
        Vector<Byte> v = new Vector<Byte>();
        for (int i = 0; i < array.length; i++) {
            byte curr = array[i];
            if (curr != (byte) '\\') { //обычный байт, не escape
                v.add(curr);
            }
            else if (i + 1 < array.length
                    && (array[i + 1] == (byte) '\''
                    || array[i + 1] == (byte) '\\'
                    || array[i + 1] == (byte) '\"'
                    || array[i + 1] == (byte) '0'
                    || array[i + 1] == (byte) 0)) {
                // Advancing past the escaped byte keeps it from being checked again, so a double
                // backslash yields exactly one backslash.
                i++;
                curr = array[i];
                if (curr == (byte) '0')
                    curr = 0;
                v.add(curr);
            }
            else {
                v.add(curr);
            }
        }
        // The boxed bytes are copied into an array of exactly the kept length, which is never
        // longer than the input.
        res = new byte[v.size()];
        for (int i = 0; i < v.size(); i++) {
            res[i] = v.get(i).byteValue();
        }
        return res;

    }    
}

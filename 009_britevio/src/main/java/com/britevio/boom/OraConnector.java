/*
 * Oracle connector that opens a session with fixed numeric and date formats and the recycle bin
 * turned off. It checks liveness with a probe query run at most once per 30 seconds, and turns
 * each result-set row into an ordered column-to-value map, converting BLOB, CLOB and date columns
 * into Java values. onOpen assigns the inherited connection field that isReady,
 * getStatementForReadArchived and the row reads use. So onOpen must succeed before any of those
 * are called.
 */
package com.britevio.boom;

import com.britevio.server.db.Bytes;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class OraConnector extends Connector{
	@Override
	public synchronized boolean onOpen() throws SQLException {
		// While the inherited enabled flag is off, the method returns false without touching the
		// connection.
		if (!enabled.get())
			return false;
		boolean isOK = false;
		Statement st = null;
		try {
			// DriverManager's login timeout is JVM-wide, so this 3-second limit also applies to
			// every later getConnection call in the process.
			DriverManager.setLoginTimeout(3);
			com.britevio.log.RTLogger.print(2, props.getJdbc() + "");
			// The old connection is closed first so a reconnect replaces it rather than leaving it
			// open; close errors are ignored.
			if (connection != null)
				try {
					connection.close();
				} catch (Throwable e) {
				}
			connection = DriverManager.getConnection(props.getJdbc(), props.getLogin(), props.getPassword());
			connection.setAutoCommit(true);
			connection.setCatalog(props.getDbName());
			DatabaseMetaData dbmd = connection.getMetaData();
			com.britevio.log.RTLogger.print(1, "JDBC Driver Name: " + dbmd.getDriverName());
			com.britevio.log.RTLogger.print(1, "JDBC Driver Version: " + dbmd.getDriverVersion());
			// ALTER SESSION settings last only for this connection, so they must be reissued after
			// every reconnect, which is why they run here.
			String NLS_NUM = "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = \",.\"";
			st = connection.createStatement();
			st.execute(NLS_NUM);
			com.britevio.log.RTLogger.print(5, NLS_NUM);
			String NLS_DATE = "ALTER SESSION SET NLS_DATE_FORMAT = \"YYYY-MM-DD HH24:MI:SS\"";
			st.execute(NLS_DATE);
			com.britevio.log.RTLogger.print(5, NLS_DATE);
			//recycle bin off
			String disableRecycleBin = "ALTER SESSION SET RECYCLEBIN=OFF";
			st.execute(disableRecycleBin);
			com.britevio.log.RTLogger.print(5, disableRecycleBin);
			st.close();
			// isOK becomes true only after all three session statements succeed; an SQLException
			// on the way propagates rather than returning false.
			isOK = true;
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (Throwable e) {
				}
		}
		return isOK;
	}
	public OraConnector(File file) {
		super(file);
	}
	public OraConnector(Properties prop) throws Exception {
		super(prop);
	}
	@Override
	public synchronized boolean isReady() throws SQLException {
		if (!enabled.get())
			return false;
		boolean isready = false;
		if (connection != null) {
			Statement stMain = null;
			ResultSet rs = null;
			try {
				// A closed connection reports false; no reconnect is attempted here.
				if (!connection.isClosed()) {
					long delta = System.currentTimeMillis() - lastQueryIsReady;
					// The probe is throttled: if the last probe was 10 s ago an open connection
					// counts as ready with no query, while at 31 s SELECT 1 FROM DUAL runs again
					// and the timestamp is reset.
					if (delta > 30000) {
						stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
						rs = stMain.executeQuery("SELECT 1 FROM DUAL");
						rs.next();
						try {						
							rs.next();
						} catch(Throwable e ) {}
						// Readiness means the probe query ran and its first next() returned
						// without an exception; the selected value is never checked.
						isready = true;
						rs.close();
						lastQueryIsReady = System.currentTimeMillis();
					} else
						isready = true;
				}
			} finally {
				if(rs!=null)
					try {rs.close();} catch(Throwable e) {}
				if (stMain != null)
					try {
						stMain.close();
					} catch (Throwable e) {
					}
			}
		}
		return isready;
	}
	@Override
	public Statement getStatementForReadArchived() throws SQLException  {
		// The read-only, forward-only statement has a fetch size of 1000, so large archive reads
		// come back 1000 rows per round trip; drivers that reject the fetch size are ignored.
		Statement stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		try {
			stMain.setFetchSize(1000);
		} catch(Throwable e) {}
		return stMain;
	}
	@Override
	protected Map<String, Object> processRS(ResultSet rsOra, ResultSetMetaData rsMD) throws SQLException {
		OracleResultSet rs = (OracleResultSet) rsOra;
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 1; i <= rsMD.getColumnCount(); i++) {
			Object valueObj = null;
			String name = rsMD.getColumnName(i);
			name = name.replace('\'', ' ');
			name = name.replace('\"', ' ');
			name = name.trim();
			// LONGVARBINARY is read with getBytes and BLOB through its stream. Non-null bytes go
			// through cleanBytes and are wrapped in Bytes, and the key gets a "*" prefix, so a
			// column DATA becomes *DATA. A null or failed read leaves the value null and the name
			// unprefixed.
			if (rsMD.getColumnType(i) == Types.BLOB || rsMD.getColumnType(i) == Types.LONGVARBINARY) {
				try {
					byte[] arr = null;
					if (rsMD.getColumnType(i) == Types.LONGVARBINARY) {
						arr = rs.getBytes(i);
					} else {
						BLOB b = rs.getBLOB(i); //ora specific
						if (b != null)
							arr = toByteArray(b);
					}
					if (arr != null) {
						byte[] arrclean = cleanBytes(arr);
						Bytes value = new Bytes(arrclean);
						valueObj = value;
						name = "*" + name;
					}
				} catch (Throwable e) {
					com.britevio.log.RTLogger.print(3, "DB blob read failed.", e);
				}
			} else if (rsMD.getColumnType(i) == Types.CLOB) {
				// A null CLOB gives "" through ClobToString, and an IOException while reading also
				// gives "".
				CLOB clob = rs.getCLOB(i);
				try {
					valueObj = ClobToString(clob);
				} catch (IOException e) {
					valueObj = "";
				}
			} else if (rsMD.getColumnType(i) == Types.TIMESTAMP || rsMD.getColumnType(i) == Types.DATE) {
				// DATE columns are read as Timestamp so the time of day is kept along with the
				// date.
				valueObj = rs.getTimestamp(i);
			} else {
				valueObj = rs.getObject(i);
			}
			if (valueObj instanceof String && "".equals(valueObj)) {
				valueObj = "";
			}
			row.put(name, valueObj);
		}
		return row;
	}
	/**
	 * Reads line by line and rejoins the lines with '\n', so "a\r\nb" becomes "a\nb" and a
	 * trailing line break is lost: "a\n" comes back as "a".
	 */
	public static String ClobToString(CLOB cl) throws IOException, SQLException {
		if (cl == null) {
			return "";
		}
		StringBuilder strOut = new StringBuilder();
		try (BufferedReader br = new BufferedReader(cl.getCharacterStream())) {
			String aux;
			while ((aux = br.readLine()) != null) {
				strOut.append(aux).append('\n');
			}
		}
		String res = strOut.toString();
		if (res.isEmpty()) {
			return res;
		}
		// drop the trailing newline appended after the last line
		return res.substring(0, res.length() - 1);
	}
	/**
	 * Checked exceptions are rethrown as RuntimeException; processRS catches them as Throwable and
	 * logs them.
	 */
	private byte[] toByteArray(Blob fromBlob) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			return toByteArrayImpl(fromBlob, baos);
		} catch (SQLException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	private byte[] toByteArrayImpl(Blob fromBlob, ByteArrayOutputStream baos) throws SQLException, IOException {
		// Copies the blob stream in 4000-byte chunks until read returns -1.
		byte[] buf = new byte[4000];
		try (InputStream is = fromBlob.getBinaryStream()) {
			for (;;) {
				int dataSize = is.read(buf);
				if (dataSize == -1) {
					break;
				}
				baos.write(buf, 0, dataSize);
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Undoes backslash escapes. A backslash followed by ', \ or " keeps only the second byte, and
	 * a backslash followed by the character '0' or by a zero byte becomes a zero byte. Any other
	 * backslash, including one at the very end, is kept. Example: a \ 0 b becomes a, 0x00, b.
	 */
	public static byte[] cleanBytes(byte[] array) {
		byte[] res = null;
		List<Byte> v = new ArrayList<Byte>();
		for (int i = 0; i < array.length; i++) {
			byte curr = array[i];

			if (curr != '\\')
				v.add(curr);
			else {
				if (i + 1 < array.length && (array[i + 1] == '\'' || array[i + 1] == '\\' || array[i + 1] == '\"' || array[i + 1] == '0'
						|| array[i + 1] == 0)) {
					i++;
					curr = array[i];
					if (curr == '0')
						curr = 0;
					v.add(curr);
				} else {
					v.add(curr);
				}
			}
		}
		res = new byte[v.size()];
		for (int i = 0; i < v.size(); i++)
			res[i] = v.get(i).byteValue();
		return res;
	}
}

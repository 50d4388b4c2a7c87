/*
 * Runs SQL over plain JDBC and either formats the rows as tab-separated text or turns each row
 * into a monitor value. Every statement opens and closes its own connection. executeSql sends
 * DELETE, UPDATE and INSERT methods to update and everything else to query. Both read rows through
 * processResultSet, keyed by columnKey, and pass them to submitValues when a submitter is given.
 * The counts map keeps the previous reading per monitor and object between calls, so COUNT types
 * report deltas across successive runs of the same instance.
 */
package com.dalsano.dbmpi;

import com.britevio.ext.IMonitorSubmitter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DatabaseConnector {

	/**
	 * Column labels matching these names, in any case, are read as the monitor name, object, value
	 * type and value; all other columns become attributes.
	 */
	public static String TYPE = "TYPE";
	public static String OBJECT = "OBJECT";
	public static String MONITOR = "MONITOR";
	public static String VALUE = "VALUE";

	protected String connectionUrl = "";
	protected String driver = "";
	protected String userName = "";
	protected String password = "";

	protected Map<String, Double> counts = new HashMap<>();

	public DatabaseConnector(String connectionUrl, String driver, String user, String password) {
		this.connectionUrl = connectionUrl;
		this.driver = driver;
		this.userName = user;
		this.password = password;

		try {
			// Loading the driver class here makes a bad driver name fail at construction rather
			// than at the first query; the message joins the class name and cause text with no
			// separator.
			Class.forName(driver).newInstance();
		} catch (Exception e) {
			RuntimeException rte = new RuntimeException("Driver failed to load is:" + driver + e.getMessage());
			rte.setStackTrace(e.getStackTrace());
			throw rte;
		}
	}

	/**
	 * The result text is dropped; output goes only through the submitter, and null is always
	 * returned.
	 */
	public String runMonitor(String monitorName, IMonitorSubmitter monSubmitter, long interval, String sql,
			String method, int timeoutSec) {
		executeSql(monitorName, monSubmitter, interval, sql, method, timeoutSec);
		return null;
	}

	// the key a column's value is stored under in a row
	private static String columnKey(String name) {
		// Quotes become spaces and are then trimmed, so a label 'value' maps to VALUE. The four
		// reserved names are set to upper case so submitValues finds them however the query spells
		// them.
		name = name.replace('\'', ' ');
		name = name.replace('"', ' ');
		name = name.trim();

		if (name.equalsIgnoreCase(MONITOR)) {
			name = MONITOR;
		}

		if (name.equalsIgnoreCase(OBJECT)) {
			name = OBJECT;
		}

		if (name.equalsIgnoreCase(TYPE)) {
			name = TYPE;
		}

		if (name.equalsIgnoreCase(VALUE)) {
			name = VALUE;
		}
		return name;
	}

	protected void processResultSet(LinkedList<Hashtable<String, Object>> result, ResultSet rs, ResultSetMetaData rsMD)
			throws SQLException {
		int cSize = rsMD.getColumnCount();
		while (rs.next()) {
			Hashtable<String, Object> row = new Hashtable<>();
			for (int i = 1; i <= cSize; i++) {
				Object valueObj = null;
				String name = columnKey(rsMD.getColumnLabel(i));

				// Binary and large-text columns abort the whole result rather than being skipped.
				if (rsMD.getColumnType(i) == Types.BLOB || rsMD.getColumnType(i) == Types.LONGVARBINARY
						|| rsMD.getColumnType(i) == Types.CLOB) {
					throw new RuntimeException("Unsupported column types: " + rsMD.getColumnTypeName(i)
							+ " for column: " + name);
				}

				if (rsMD.getColumnType(i) == Types.DATE) {
					java.sql.Date date = rs.getDate(i);
					// DATE values are stored as epoch milliseconds, not as Date objects.
					valueObj = date != null ? date.getTime() : null;
				} else {
					valueObj = rs.getObject(i);
				}

				// a null value is stored as an empty string
				if (valueObj == null) {
					valueObj = "";
				}

				// Hashtable rejects null values, hence the empty-string substitution above; two
				// columns whose labels map to the same key keep only the later value.
				row.put(name, valueObj);
			}
			result.add(row);
		}
	}

	/**
	 * A null records list does nothing. For each row, a MONITOR column overrides monitorName, and
	 * OBJECT is passed on as the object name or null; both casts require string columns.
	 */
	protected void submitValues(String monitorName, List<Hashtable<String, Object>> records,
			IMonitorSubmitter monSubmitter, long interval) {
		if (records != null) {
			for (Hashtable<String, Object> row : records) {

				String monitor = monitorName;
				if (row.get(MONITOR) != null) {
					monitor = (String) row.get(MONITOR);
				}

				String object = null;
				if (row.get(OBJECT) != null) {
					object = (String) row.get(OBJECT);
				}

				// VALUE stays -1 when it is missing or not numeric. Strings are parsed with a
				// comma accepted as the decimal separator, so "3,5" gives 3.5, while a missing
				// value becomes "null" and fails to parse.
				double value = -1d;
				Object obj = row.get(VALUE);
				if (obj instanceof Number) {
					value = ((Number) obj).doubleValue();
				} else {
					try {
						String obstr = "" + obj;
						value = Double.parseDouble(obstr.replace(',', '.'));
					} catch (Throwable e) {
						// ignore, we do not need to know
					}
				}

				// normalize it if COUNT is defined
				String type = (String) row.get(TYPE);
				// COUNT reports the change since this instance last saw the same monitor and
				// object: readings 100 then 130 give 0 then 30. The first reading is always 0.
				if (type != null && type.equalsIgnoreCase("COUNT")) {
					String mon_obj = monitor + "@@@" + object;
					Double prev = counts.get(mon_obj);
					counts.put(mon_obj, value);
					if (prev != null) {
						value = value - prev;
					} else {
						value = 0;
					}

				} else if (type != null && type.equalsIgnoreCase("COUNT/INTERVAL_SEC")) {
					// Same delta, then divided by the interval in seconds: with an interval of
					// 60000 ms, a rise from 100 to 130 yields 30 / 60 = 0.5 per second. Under
					// double arithmetic, an interval of 0 yields an infinite or NaN value.
					String mon_obj = monitor + "@@@" + object;
					Double prev = counts.get(mon_obj);
					counts.put(mon_obj, value);
					if (prev != null) {
						value = value - prev;
					} else {
						value = 0;
					}
					// interval per second
					value = value / (interval / 1000d);
				}

				// the remaining columns are submitted as attributes

				row.remove(MONITOR);
				row.remove(TYPE);
				row.remove(VALUE);
				row.remove(OBJECT);

				// The reserved columns have already been removed from the row, so the copy hands
				// the submitter only the remaining columns as attributes.
				HashMap<String, Object> map = new HashMap<>(row);

				monSubmitter.submitMonitorValue(monitor, value, object, map);
			}
		}
	}

	/**
	 * Ad-hoc entry point. Each argument of the form key=value replaces every {key} in the SQL with
	 * the value, stripped of double quotes. Arguments without exactly one '=' are ignored, so
	 * "a=b=c" splits into three parts and is dropped. Results of all statements are concatenated.
	 */
	public String run(List<String> sqlQueries, String[] sqlArgs, String method, int timeoutSec) throws Exception {
		StringBuilder resultSTR = new StringBuilder();
		HashMap<String, String> dynParams = new HashMap<>();

		if (sqlArgs != null) {
			for (String arg : sqlArgs) {
				String[] keyVal = arg.split("=");
				if (keyVal.length == 2) {
					dynParams.put("{" + keyVal[0] + "}", keyVal[1]);
				}
			}
		}

		for (String sql : sqlQueries) {
			// A statement starting with V$ is read as view.name and rewritten into a lookup of
			// that name's VALUE, so V$VIEW."x" becomes SELECT VALUE FROM V$VIEW WHERE NAME = 'x'.
			// It ignores the method and the {key} arguments, and input with no dot makes arr[1]
			// throw.
			if (sql.startsWith("V$")) {

				String[] arr = sql.split("\\Q.\\E");
				String view = arr[0];
				String param = arr[1];
				if (param.startsWith("\"")) {
					param = param.substring(1);
				}
				if (param.endsWith("\"")) {
					param = param.substring(0, param.length() - 1);
				}
				// create query
				sql = "SELECT VALUE FROM " + view + " WHERE NAME = '" + param + "'";

				resultSTR.append(executeSql("", null, 0, sql, "SELECT", timeoutSec));
			} else {
				resultSTR.append(executeSql("", null, 0, replaceArgValues(sql, dynParams), method, timeoutSec));
				// The blank-line separator follows only non-V$ results.
				resultSTR.append("\n\n");
			}
		}
		return resultSTR.toString();
	}

	/**
	 * DELETE, UPDATE and INSERT, in any case, go to update, which can handle either rows or a
	 * count; every other method, including null, runs as a query.
	 */
	private String executeSql(String monitorName, IMonitorSubmitter monSubmitter, long interval, String sql,
			String method, int timeoutSec) {
		String response = "";
		if ("DELETE".equalsIgnoreCase(method) || "UPDATE".equalsIgnoreCase(method)
				|| "INSERT".equalsIgnoreCase(method)) {
			response += update(monitorName, monSubmitter, interval, sql, timeoutSec);
		} else {
			response += query(monitorName, monSubmitter, interval, sql, timeoutSec);
		}
		return response;
	}

	/**
	 * Any failure is rethrown as a RuntimeException whose message holds the SQL plus any text
	 * gathered so far, with the cause's stack trace kept; the connection is closed in every case.
	 */
	private String query(String monitorName, IMonitorSubmitter monSubmitter, long interval, String sql,
			int timeoutSec) {
		StringBuilder sb = new StringBuilder();
		Connection connection = null;
		try {
			connection = connect();
			try (Statement stMain = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);) {
				// Under JDBC a timeout of 0 means no limit.
				stMain.setQueryTimeout(timeoutSec);
				try (ResultSet rs = stMain.executeQuery(sql)) {
					ResultSetMetaData rsMD = rs.getMetaData();
					LinkedList<Hashtable<String, Object>> result = new LinkedList<>();
					processResultSet(result, rs, rsMD);

					// submit for monitoring
					if (monSubmitter != null) {
						submitValues(monitorName, result, monSubmitter, interval);
					} else {
						// print into the console
						for (int i = 1; i <= rsMD.getColumnCount(); i++) {
							sb.append(rsMD.getColumnName(i)).append("\t| ");
						}
						sb.append("\n");
						for (Hashtable<String, Object> t : result) {
							for (int j = 1; j <= rsMD.getColumnCount(); j++) {
								// The header uses column names, while cells are fetched by the
								// normalized label key used when the row was stored.
								sb.append(t.get(columnKey(rsMD.getColumnLabel(j)))).append("\t| ");
							}
							sb.append("\n");
						}
					}
				}

			}

		} catch (Exception e) {
			sb.append("Error executing sql: ").append(sql).append("\n").append(e.toString());
			RuntimeException rte = new RuntimeException(sb.toString());
			rte.setStackTrace(e.getStackTrace());
			throw rte;
		} finally {
			closeConnection(connection);
		}

		return sb.toString();
	}

	/**
	 * Unlike query, an error while reading a returned row set is appended to the text output,
	 * stack trace then message, instead of being thrown. Errors from connecting or executing are
	 * still rethrown with the SQL.
	 */
	private String update(String monitorName, IMonitorSubmitter monSubmitter, long interval, String sql,
			int timeoutSec) {
		StringBuilder sb = new StringBuilder();
		Connection connection = null;
		try {
			connection = connect();
			try (Statement statement = connection.createStatement()) {
				statement.setQueryTimeout(timeoutSec);
				boolean isResultSet = statement.execute(sql);

				if (isResultSet) {
					ResultSet rs = statement.getResultSet();
					LinkedList<Hashtable<String, Object>> responses = null;
					try {
						ResultSetMetaData rsMD = rs.getMetaData();
						responses = new LinkedList<>();
						processResultSet(responses, rs, rsMD);
						// submit for monitoring
						if (monSubmitter != null) {
							submitValues(monitorName, responses, monSubmitter, interval);
						} else {
							// print into the console
							for (int i = 1; i <= rsMD.getColumnCount(); i++) {
								sb.append(rsMD.getColumnName(i)).append("\t| ");
							}
							sb.append("\n");
							for (Hashtable<String, Object> t : responses) {
								for (int j = 1; j <= rsMD.getColumnCount(); j++) {
									sb.append(t.get(columnKey(rsMD.getColumnLabel(j)))).append("\t| ");
								}
								sb.append("\n");
							}
						}

						rs.close();
					} catch (Throwable e) {
						sb.append(Arrays.toString(e.getStackTrace()));
						sb.append(e.getMessage());
					}
				} else {
					int effectedRows = statement.getUpdateCount();
					if (effectedRows == -1) {
						sb.append("Job finished nothing to return.");
					} else {
						sb.append(effectedRows);
					}
					// submit for monitoring
					if (monSubmitter != null) {
						// The monitor receives the raw update count, including -1 when the
						// statement produced neither rows nor a count.
						monSubmitter.submitMonitorValue(monitorName, effectedRows, null, null);
					}
				}
			}
		} catch (Exception e) {
			sb.append("Error executing sql: ").append(sql).append("\n").append(e.toString());
			RuntimeException rte = new RuntimeException(sb.toString());
			rte.setStackTrace(e.getStackTrace());
			throw rte;
		} finally {
			closeConnection(connection);
		}

		return sb.toString();
	}

	private void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Keys already include the braces, so only {name} placeholders are replaced, every occurrence
	 * of each, in HashMap iteration order.
	 */
	private String replaceArgValues(String sql, HashMap<String, String> dynArgs) throws Exception {
		String newSql = sql;
		for (Map.Entry<String, String> e : dynArgs.entrySet()) {
			newSql = newSql.replace(e.getKey(), e.getValue().replace("\"", ""));
		}
		return newSql;
	}

	private Connection connect() throws SQLException {
		Connection connection;
		// A null or empty user opens the connection with the URL alone.
		if (this.userName != null && !this.userName.isEmpty()) {
			connection = DriverManager.getConnection(connectionUrl, userName, password);
		} else {
			connection = DriverManager.getConnection(connectionUrl);
		}
		return connection;
	}

}

/*
 * Loads a properties file, picks a database connector from its "Driver" value and forwards status
 * checks, updates and queries to it. A driver name containing mysql or mariadb gets a plain
 * Connector, and one containing oracle gets an OraConnector and sets isOracle. Any other value, or
 * a missing Driver key, throws. The connector is fixed once the constructor finishes.
 */
package com.britevio.boom;

import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

public class DB {
	boolean isOracle = false;
	Connector connector = null;
	public DB(String propertyFile) throws Exception {
		Properties dbProps = new Properties();
		try(FileInputStream inStream = new FileInputStream(propertyFile) ){
			dbProps.load(inStream);
			String driver = dbProps.getProperty("Driver");
			// The MySQL/MariaDB test runs first, so a driver string that also contains "oracle"
			// still gets a plain Connector.
			if(driver!=null && (driver.contains("mysql")  || driver.contains("mariadb") ) )
				connector = new Connector(dbProps);
			else if (driver!=null && driver.contains("oracle")) {
				connector = new OraConnector(dbProps);
				isOracle = true;
			} else
				throw new Exception("Unsupported database or corrupted property file: "+propertyFile);
		}
	}
	public boolean isOnline() throws SQLException {
		// The && short-circuits, so isReady runs only after onOpen succeeds; for Oracle, onOpen
		// closes and reopens the connection on every call.
		return connector.onOpen() && connector.isReady();
	}
	public int execute(String sql) throws SQLException {
		return connector.execute(sql);
	}
	public LinkedList<Map<String, Object>>  query(String sql) throws SQLException{
		return connector.query(sql);
	}
	public String getDefaultCatalog() {
		// Any failure, including a NullPointerException from a connection that was never opened,
		// is swallowed and gives null.
		try {
		return connector.getConnection().getCatalog();
		} catch(Throwable e) {return null;}
	}
}

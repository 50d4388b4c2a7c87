/*
 * Serializable holder for one database's connection URL, user, password and optional driver class.
 * EncryptionManager seals it into the config file, and Executor reads it back to fill in any
 * switches the command line leaves unset.
 */
package com.britevio.db.mpi;

import java.io.Serializable;

public class JdbcData implements Serializable {

	private static final long serialVersionUID = 6162170564970736468L;

	public String jdbc;
	public String user;
	public String password;
	public String driver;
	
	public JdbcData() {
		
	}
	
	public JdbcData(String jdbc, String user, String password) {
		this.jdbc = jdbc;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * The driver may be null; Executor then picks one from the URL prefix.
	 */
	public JdbcData(String jdbc, String user, String password, String driver) {
		this(jdbc,user,password);
		this.driver = driver;
	}
	
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	// Override toString
    @Override
    public String toString() {
        // The label printed is JdbcDataExt rather than the class name.
        return "JdbcDataExt{" +
                "Jdbc='" + jdbc + '\'' +
                ", User='" + user + '\'' +
                ", Password='" + password + '\'' +
                ", Driver='" + driver + '\'' +
                '}';
    }
}

package com.britevio.server.db;

import java.sql.SQLException;

/**
 * Unchecked failure of a database operation, e.g. a lost connection.
 */
public class DBException extends RuntimeException {

    public DBException(String message) {
        super(message);
    }

    public DBException(SQLException e) {
        super(e.getMessage(), e);
    }
}

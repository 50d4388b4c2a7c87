/*
 * Periodically reads the table status of the performance database and submits an internal message,
 * with a per-table key, for each table whose data size in whole MB exceeds the configured maximum.
 * With an Oracle performance database, the pass does nothing but log. A failed query ends the pass
 * with false. ServerProperties.testLic runs after every non-Oracle pass, whether it succeeded or
 * not.
 */
package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.server.SMessage;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.db.DB;
import com.britevio.shared.SEventFwd;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Raises an event for every performance table whose data size exceeds the configured maximum.
 */
public class PerfDBMonitor extends SchedulerTask {
    /**
     * Database handle given at construction. Supplies the Oracle flag and runs the status query.
     */
    DB m_db = null;

    public PerfDBMonitor(String TaskName, DB db) {
        super(TaskName);
        m_db = db;
    }

    @Override
    public boolean onGetData() {
        // The rest of the pass relies on SHOW TABLE STATUS, which is MySQL syntax, so an Oracle
        // database skips it and the pass reports success.
        if (!m_db.m_isOraclePERF) {
        } else {
            RTLogger.print(1, "");
            return true;
        }

        String sql = "SHOW TABLE STATUS FROM " + ServerEngine.getInstance().getDB().getPerfDBname();

        try {
            long maxPerfTblSize = ServerEngine.getInstance().getServerProps().getMaxPerfTblSize();
            List l = m_db.queryPerf2(sql);
            Iterator<HashMap> it = l.iterator();
            while (it.hasNext()) {
                HashMap row = it.next();
                try {
                    // Data_length is in bytes, and integer division gives whole MB: 5,767,168
                    // bytes gives 5 MB. A missing value becomes the text null, fails the parse,
                    // and the row is skipped.
                    long size = Long.parseLong("" + row.get("Data_length"));
                    size = size / 1024 / 1024;
                    String name = "" + row.get("Name");
                    // The test is strictly greater, so a table exactly at the maximum raises
                    // nothing.
                    if (size > maxPerfTblSize) {
                        SEventFwd se = SMessage.createMessage(4, 0, "", "BOOM Server", "PERFDB",
                            "Size of the table for performance class '" + name + "' reached max size: " + (maxPerfTblSize) + "MB (SIZE=" + size + "MB)");
                        // The key depends only on the table name, so repeated passes reuse the
                        // same key for the same table.
                        se.setKey("PERFDB:" + name + ":SIZE");
                        ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal((se));
                    }
                } catch (NumberFormatException e) {
                }
            }
        } catch (SQLException e) {
            RTLogger.print(1, "PerfDBMonitor: table status query failed: " + e.getMessage());
            return false;
        } finally {
            ServerProperties.testLic(this);
        }
        return true;
    }


    @Override
    public boolean onInit() throws Exception {
        return true;
    }

    @Override
    public boolean onStartRun() {
        RTLogger.print(5, "PerfDBMonitor Started");
        return true;
    }

    @Override
    public boolean onStopRun() {
        RTLogger.print(5, "PerfDBMonitor Stoped");
        return true;
    }

    @Override
    protected boolean onStopTask() {
        return true;
    }

    @Override
    public boolean refresh() {
        return true;
    }
}

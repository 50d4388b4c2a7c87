/*
 * Buffers perf rows per prepared insert statement and writes them to the database from a
 * background loop. Producers call queuePerf, which appends each row to a concurrent queue keyed by
 * PerfSQL. run drains all queues every 500 ms through insertQueuedPerfData, committing in batches.
 * When an insert fails, uncommitted rows are requeued and the target table is created or given its
 * missing columns before the row is retried. m_countIn counts rows queued, and m_countOut counts
 * rows committed or dropped.
 */
package com.britevio.server.perf;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.ServerEngine;
import com.britevio.server.db.Connector;
import com.britevio.server.db.DB;
import com.britevio.server.db.OraConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PerfThread implements Runnable {

	/**
	 * Holds one queue per distinct statement, and every row in a queue fills that statement's
	 * placeholders.
	 */
	Map<PerfSQL, Queue<Object[]>> perfdata = new ConcurrentHashMap<PerfSQL, Queue<Object[]>>();
	Connector m_connector = null;
	DB m_db = null;

	/**
	 * The difference between the two counters gives the backlog.
	 */
	public AtomicLong m_countIn = new AtomicLong(0);
	public AtomicLong m_countOut = new AtomicLong(0);

	public PerfThread(Connector con) {
		m_connector = con;
	}

	/**
	 * Any error from a pass is logged and the loop goes on, so the thread never leaves on its own;
	 * interrupts are swallowed.
	 */
	public void run() {
		for (;;) {
			try {
				insertQueuedPerfData();
			} catch (Throwable e) {
				RTLogger.print(3, "", e);
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	public void queuePerf(PerfSQL sql, Object[] values) throws SQLException {

		// m_db is set lazily here, and alterPerfTable reads it; that method is reached only after
		// a row has been queued.
		if (m_db == null)
			m_db = ServerEngine.getInstance().getDB();

		Queue<Object[]> queue = perfdata.get(sql);
		applyInCounter(1);

		if (queue == null) {
			queue = new ConcurrentLinkedQueue<Object[]>();
			this.perfdata.put(sql, queue);
			queue.add(values);
		} else
			queue.add(values);
	}

	public void insertQueuedPerfData() throws SQLException {
		String error = null;
		for (Iterator<Map.Entry<PerfSQL, Queue<Object[]>>> it = perfdata.entrySet().iterator(); it.hasNext();) {
			error = null;
			Map.Entry<PerfSQL, Queue<Object[]>> entry = it.next();
			PerfSQL prepSql = entry.getKey();
			Queue<Object[]> queuePerSQL = entry.getValue();
			if (queuePerSQL.size() > 0) {
				if (queuePerSQL.size() > 10000) {
					if (RTLogger.getCurrentLevel() >= 4)
						RTLogger.print(4, prepSql.m_class + " perf class has size of queue=" + queuePerSQL.size());
				}

				// If the connection is down and cannot be reopened, the oldest rows are dropped
				// until 100000 remain, and this statement is skipped for this pass.
				if (!m_connector.isReady()) {
					if (!m_connector.onOpen()) {
						while (queuePerSQL.size() > 100000)
							queuePerSQL.poll();
						continue;
					}
				}

				// begin executing all blocked perf data
				PreparedStatement ps = null;
				int count = 0;
				// Holds rows executed since the last commit, so they can be requeued if a later
				// row forces a rollback.
				List<Object[]> pending = new ArrayList<Object[]>();
				Connection connection = m_connector.getConnection();
				try {
					ps = connection.prepareStatement(prepSql.toString());
					connection.setAutoCommit(false);

					if (ps != null) {
						// Limits work per statement per pass so one busy class cannot starve the
						// others. Each row costs 1, and each failure costs another 100.
						int maxBlock = 5000;
						Object[] row = null;
						while (maxBlock > 0 && (row = queuePerSQL.poll()) != null) {
							try {
								m_connector.fillValues(row, ps);
								ps.executeUpdate();
								pending.add(row);
								// Commits once the count reaches 1001 rows, then counts those rows
								// as written.
								if (++count > 1000) {
									connection.commit();
									applyOutCounter(count);
									count = 0;
									pending.clear();
								}
								// Clearing after a success lets the same error be logged again
								// after a good row in between; consecutive identical errors are
								// logged once.
								error = null;
							} catch (SQLException e) {
								try {
									// The rollback undoes the uncommitted inserts, so those rows
									// go back to the tail of the queue and count restarts at zero.
									connection.rollback();
									queuePerSQL.addAll(pending);
									pending.clear();
									count = 0;
								} catch (Throwable t) {
									/** ignore */
								}
								String nerror = new StringBuffer("Can't insert data for class: ").append(prepSql.m_class)
								        .append(" fields:").append(prepSql.m_fields).append(" - ").append(row[row.length-1]).toString();
								if (error == null || !error.equals(nerror)) {
									error = nerror;
									RTLogger.print(3, error, e);
								}
								try {
									// If the table was created or altered, the failed row is
									// requeued for a later attempt. If that throws, the row is
									// dropped and counted as output.
									alterPerfTable(prepSql.m_class, prepSql.m_fields);
									queuePerSQL.offer(row);
								} catch (SQLException ex) {
									applyOutCounter(1);
									RTLogger.print(3, "Can't alter/create table: " + prepSql.m_class, ex);
									RTLogger.print(3, "Fields: " + prepSql.m_fields);
								} finally {
									try {
										// scrap 100 operations
										Thread.sleep(100);
										// Each failure pauses 100 ms and uses 101 of the 5000
										// budget, so about 50 failures end the pass.
										maxBlock -= 100;
									} catch (Throwable t) {
										/** ignore */
									}
								}
							} finally {
								maxBlock--;
							}
						}
					}
				} finally {
					try {
						// Commits the rows left from the last partial batch; if the commit fails,
						// they are rolled back and not counted.
						connection.commit();
						if (count > 0) applyOutCounter(count);
					} catch (Throwable t) {
						try {
							connection.rollback();
						} catch (Throwable t2) {
							/** ignore */
						}
					}
					try {
						connection.setAutoCommit(true);
					} catch (Throwable t) {
						/** ignore */
					}
					if (ps != null) {
						try {
							ps.close();
						} catch (Throwable t) {
							/** ignore */
						}
					}
				}
			}
		}
	}

	/**
	 * Once a counter reaches Long.MAX_VALUE, both counters are reset to 1 instead of being added
	 * to, which keeps in and out comparable.
	 */
	private void applyOutCounter(int count) {
		if (m_countOut.get() < Long.MAX_VALUE)
			m_countOut.addAndGet(count);
		else {
			m_countOut.set(1);
			m_countIn.set(1);
		}
	}

	private void applyInCounter(int count) {
		if (m_countIn.get() < Long.MAX_VALUE)
			m_countIn.addAndGet(count);
		else {
			m_countOut.set(1);
			m_countIn.set(1);
		}
	}

	public void alterPerfTable(String className, String fields) throws SQLException {
		List<DDFField> existingFields = checkTable(className);
		// A null list, meaning the metadata could not be read, is treated like a missing table, so
		// creation is tried.
		if (existingFields == null || existingFields.size() == 0) {
			String sql = PerfSubmitter.getCreateTableSQL(fields, className, this.m_db.m_isOraclePERF);
			try {
				RTLogger.print(1, "Creating a table for PERF class. " + className);
				m_connector.execute(sql);
				// A failure to create the index is only logged, and the table still counts as
				// created.
				try {
					if (m_connector instanceof OraConnector) {
						StringBuffer indexSQL = new StringBuffer("CREATE INDEX \"").append(this.m_db.getPerfDBname())
						        .append("\".").append(className).append(" ON \"").append(this.m_db.getPerfDBname()).append("\".")
						        .append(className).append(" (\"_TIME\")");
						m_connector.execute(indexSQL.toString());
					} else {
						StringBuffer indexSQL = new StringBuffer("alter table `").append(this.m_db.getPerfDBname()).append("`.")
						        .append(className).append(" add index `TIME` (`_TIME`)");
						m_connector.execute(indexSQL.toString());
					}
				} catch (Throwable t) {
					RTLogger.print(3, "Failed create index on " + className, t);
				}
				RTLogger.print(1, "Perf table " + className + " created.");
			} catch (SQLException ex) {
				String msg = "Failed to create table for PERF class: " + className;
				RTLogger.print(2, msg + sql);
				// Rethrowing makes insertQueuedPerfData drop the failed row.
				throw ex;
			}
		} else {
			String alterSQL = PerfSubmitter.getAlterTableSQL(fields, className, this.m_db.m_isOraclePERF, existingFields);
			
			// only execute when the statement contains "DEFAULT NULL" column definitions
			if(alterSQL.indexOf("DEFAULT NULL") != -1) 	{  
				try {
					RTLogger.print(1, "ALTERING table for PERF class. " + className);
					m_connector.execute(alterSQL);
					RTLogger.print(1, "ALTERING table done. SQL: " + alterSQL);
				} catch (SQLException ex) {
					String msg = "Failed to ALTER table for PERF class: " + className;
					RTLogger.print(2, msg + alterSQL);
					throw ex;
				}
			}
		}
	}

	/**
	 * Return the table's field list as read from the database, or null if it can't be read.
	 */
	public List<DDFField> checkTable(String table) {
		List<DDFField> fields = null;

		// Any error while reading the metadata is swallowed and yields null.
		try {
			fields = ServerEngine.getInstance().getDB().getPerfTableMetaData(table);
		} catch (Throwable t) {
			/** ignore */
		}

		return fields;
	}
}

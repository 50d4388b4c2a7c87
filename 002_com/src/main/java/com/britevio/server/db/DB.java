/*
 * Persistence gateway: one shared instance picks MySQL or Oracle connectors from the driver name
 * and keeps most SQL statements in fields that init rewrites after probing for optional tables and
 * columns. Events are saved in bulk, retried row by row to isolate rows that fail, and can be
 * spilled to files when the database is unreachable. Closing, duplicate counting, delete flagging
 * and deletes take a snapshot of a caller's map, clear it and run one at a time under a shared
 * busy flag; most hand IDs back on failure. Archiving moves rows in state D through a temporary ID
 * table, and the rest covers users, rights, agents, assignments and performance data.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.AgentCard;
import com.britevio.server.EventOperations;
import com.britevio.server.SMessage;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerThreadPool;
import com.britevio.server.ext.ForwardManager;
import com.britevio.server.perf.PerfSQL;
import com.britevio.server.perf.PerfThread;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.io.NEDataInputStream;
import com.britevio.shared.io.NEDataOutputStream;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.ArchiveDetails;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.IndicationPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callers normally reach the shared instance through getInstance. The SQL texts below are instance
 * fields rather than constants because init and setOracleQueries replace several of them to match
 * the detected dialect and schema; before init has run they all hold the MySQL forms.
 */
public class DB {

    //frequently used columns
    public static final String SQL_ERROR = "SQLError: ";
    /**
     * Names of frequently used event columns and tables. ANNOTATION_COUNT and EVENT_ANNOT both
     * resolve to the ANNOT column, which SQL_UPDATE_ANNOTATION_COUNT sets to the value 1 rather
     * than incrementing.
     */
    public static final String ANNOTATION_COUNT = "ANNOT";
    public static final String EVENT_ID = "ID";
    public static final String EVENT_MONITOR = "MONITOR";
    public static final String EVENT_VALUE = "VALUE";
    public static final String EVENT_SOURCE = "SOURCE";
    public static final String EVENT_STIME = "STIME";
    public static final String EVENT_OPACTION = "OPACTION";
    public static final String EVENT_AUTOACTION = "AUTOACTION";
    public static final String EVENT_INSTRUCTIONID = "INSTRUCTIONID";
    public static final String EVENT_STATE = "STATE";
    public static final String EVENT_DUPL = "DUPL";
    public static final String EVENT_SEVERITY = "SEVERITY";
    public static final String EVENT_ACKKEY = "ACKKEY";
    public static final String EVENT_MSGKEY = "MSGKEY";
    public static final String EVENT_TIME = "TIME";
    public static final String EVENT_MSGTEXT = "MSGTEXT";
    public static final String EVENT_MSGGRP = "MSGGRP";
    public static final String EVENT_OBJECT = "OBJECT";
    public static final String EVENT_APPLICATION = "APPLICATION";
    public static final String EVENT_NODE = "NODE";
    public static final String EVENT_SERVICE = "SERVICE";
    public static final String EVENT_AGENTNODE = "AGENTNODE";
    public static final String EVENT_ANNOT = "ANNOT";
    public static final String EVENT_TYPE_A = "TYPE_A";
    public static final String EVENT_TYPE_K = "TYPE_K";
    public static final String EVENT_FTIME = "FTIME";
    public static final String EVENT_ID_E = "ID_E";
    public static final String EVENTS_EXT = "EVENTS_EXT";
    public static final String EVENTS_EXT_A = "EVENTS_EXT_A";
    public static final String EVENTS_TABLE = "EVENTS";
    public static final String EVENTS_A_TABLE = "EVENTS_A";
    public static final String AGENTS_TABLE = "AGENTS";
    public static final String ANNOTATIONS_TABLE = "ANNOTATIONS";
    public static final String HELP_TABLE = "INSTRUCTIONS";
    public static final String ASSIGNMENTS_TABLE = "ASSIGNMENTS";
    public static final String USER_TABLE = "USERS";
    public static final String USER_ROLES_TABLE = "ROLES";
    public static final String GUI_ITEMS_TABLE = "ITEMS";
    public static final String PGROUPS_TABLE = "PGROUPS";
    public static final String PGITEMS_TABLE = "PGITEMS";
    public static final String PGRIGHTS_TABLE = "PGRIGHTS";
    public static final String USER_RIGHTS_TABLE = "RIGHTS";
    public static final String O_AGENTS = "O_AGENTS";

    /**
     * Matches a whole value written with a comma as decimal separator and an optional exponent,
     * such as "3,5" or "12,0e-4", and also plain integers like "42"; the leading "-*" accepts any
     * run of minus signs. insertPerfData uses it to turn the comma into a dot when the performance
     * database is MySQL.
     */
    protected static Pattern patternDoublesDDF = Pattern.compile("-*\\d+(,\\d+([eE][+-]?(\\d+))?)?");
    /**
     * Dot-separated counterpart of the pattern above, matching values such as "3.5" or "1.2E+3";
     * insertPerfData uses it to turn the dot into a comma when the performance database is Oracle.
     */
    protected static Pattern patternDoublesDDF2 = Pattern.compile("-*\\d+(\\.\\d+([eE][+-]?(\\d+))?)?");

    /**
     * Shared instance published by getInstance; volatile so that a thread which sees it non-null
     * outside the synchronized block also sees every field that init set before publication.
     */
    protected static volatile DB m_db = null;
    public SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each connector serves one path: m_connector loads and saves events, m_connectorUpdate runs
     * state changes and deletes, m_connectorOperator serves users, roles, agents and assignments,
     * m_connectorArchive handles archive reads, annotation saves and archiving batches,
     * m_connector4Master reads recent archive IDs, and the two perf connectors feed the insert
     * thread and the metadata or ad hoc queries.
     */
    protected Connector m_connector = null;
    protected Connector m_connectorUpdate = null;
    protected Connector m_connectorOperator = null;
    protected Connector m_connectorArchive = null;
    protected Connector m_connector4Master = null;
    protected Connector m_connector_perf = null;
    protected Connector m_connector_perf2 = null;
    /**
     * Busy flag shared by archiveInDB, deleteInDB, deleteInDBSpecial, updateActiveDuplicates and
     * acknowledgeMessagesByMsg. Each claims it with compareAndSet(false, true) and releases it in
     * a finally block; a call that finds it taken returns at once without touching the caller's
     * map, so those entries wait for a later call.
     */
    AtomicBoolean connectorUpdateIsRunning = new AtomicBoolean(false);
    

    public String sqlAnnotations = "SELECT * FROM ANNOTATIONS WHERE ID = '";

    /**
     * Dialect and schema flags set by init: m_isOracle and m_isOraclePERF choose Oracle SQL for
     * the main and performance databases, m_isEventEXT records that EVENTS_EXT answered a probe
     * query, and m_isAgentPortHERE that AGENTS has a PORT column. They stay false if init is never
     * run or its probes fail.
     */
    public boolean m_isOracle = false;
    public boolean m_isOraclePERF = false;
    public boolean m_isEventEXT = false;
    public boolean m_isAgentPortHERE = false;
    


    /**
     * Whether the database is switched on; enableDB and disableDB flip it with compareAndSet so
     * the connectors are toggled and the notice message is sent once per change.
     */
    public AtomicBoolean m_dbEnabled = new AtomicBoolean(true);

    /**
     * Taken in write mode around marking events D in archiveInDB and around filling EVENTS_TEMP in
     * archiveMessages, so those two steps never overlap each other. Its read side is public and is
     * not taken anywhere in this class.
     */
    public ReentrantReadWriteLock m_updateState = new ReentrantReadWriteLock();

    protected String SQL_UPDATE_ASSIGNMENT = "UPDATE ASSIGNMENTS SET ASSIGNMENT=?, UTIME=?, USER=?, _LOCK=? WHERE ID=?";
    protected String SQL_UPDATE_ASSIGNMENT2 = "UPDATE ASSIGNMENTS SET UTIME=?, USER=?, _LOCK=? WHERE ID=?";
    /**
     * STATE '-' is what the active-event reader selects and 'D' is the flag set before archiving
     * or deletion; this query reads every other state as closed. init swaps it for a join with
     * EVENTS_EXT when that table exists.
     */
    protected String SQL_SELECT_CLOSED_EVENTS = "SELECT * FROM EVENTS WHERE STATE <> '-' AND STATE <> 'D'";
    /**
     * MySQL upsert for one event over 25 columns; REPLACE deletes any row with the same key and
     * inserts the new one, so every column is rewritten. Parameters are positional, so
     * prepInsertEvents must bind them in this column order, and the Oracle MERGE built in
     * setOracleQueries keeps the same order so one binder serves both dialects.
     */
    protected String SQL_REPLACE_EVENTS = "REPLACE INTO EVENTS " +
            "(`ID`,`SERVICE`,`NODE`,`APPLICATION`,`OBJECT`,`MSGGRP`,`TIME`,`MSGKEY`,`ACKKEY`,`SEVERITY`,`DUPL`,`STATE`,`INSTRUCTIONID`,`AUTOACTION`,`OPACTION`,`STIME`,`SOURCE`,`VALUE`,`MONITOR`,`AGENTNODE`,`ANNOT`,`TYPE_A`,`TYPE_K`,`FTIME`,`MSGTEXT`) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Upsert for the 31 extension columns keyed by ID_E (SRV, SRVTYPE, EXTID, T1 to T10, TFA, VFA,
     * CA1 to CA15), bound positionally by prepInsertEventsExt.
     */
    protected String SQL_REPLACE_EVENTS_EXT = "REPLACE EVENTS_EXT SET ID_E=?,SRV=?,SRVTYPE=?,EXTID=?,T1=?,T2=?,T3=?,T4=?,T5=?,T6=?,T7=?,T8=?,T9=?,T10=?, TFA=?,VFA=?, CA1=?,CA2=?,CA3=?,CA4=?,CA5=?,CA6=?,CA7=?,CA8=?,CA9=?,CA10=?,CA11=?,CA12=?,CA13=?,CA14=?,CA15=?";
    /**
     * Placeholder order is the new TIME, the new DUPL count, STIME, and then the event ID for the
     * WHERE clause.
     */
    protected String SQL_UPDATE_DUPLICATES_EVENT = "UPDATE EVENTS SET TIME = ?, DUPL = ?, STIME = ? WHERE ID = ?";
    protected String SQL_SELECT_USERS = "SELECT u.*, r.ROLENAME FROM USERS u, ROLES r WHERE u.ROLE_ID = r.ID";
    protected String SQL_SELECT_ROLES = "SELECT * FROM ROLES";
    protected String SQL_SELECT_ACTIVE_EVENTS = "SELECT * FROM EVENTS where STATE = '-'";
    
    /**
     * Copies the events whose IDs sit in EVENTS_TEMP into EVENTS_A; IGNORE skips IDs already
     * archived, so a batch retried after a partial run does not fail on duplicate keys.
     */
    protected String SQL_INSERT_ARCHIVE_EVENTS_PREFIX = "INSERT IGNORE INTO EVENTS_A "
    		+"SELECT EVENTS.* FROM EVENTS JOIN EVENTS_TEMP ON EVENTS.ID=EVENTS_TEMP.ID";
    /**
     * The DELETE ... USING form removes from EVENTS only the rows joined to EVENTS_TEMP;
     * archiveMessages runs it after the copy statement of the same batch.
     */
    protected String SQL_DELETE_ARCHIVED_EVENTS_PREFIX = "DELETE FROM EVENTS USING EVENTS INNER JOIN EVENTS_TEMP ON EVENTS.ID=EVENTS_TEMP.ID";
    protected String SQL_SELECT_ITEMS = "SELECT * FROM ITEMS";
    protected String SQL_SELECT_POWERGROUPS = "SELECT * FROM PGROUPS";
    protected String SQL_SELECT_POWERGROUPS_ITEMS = "SELECT * FROM PGITEMS";
    protected String SQL_SELECT_POWERGROUPS_RIGHTS = "SELECT * FROM PGRIGHTS";
    protected String SQL_SELECT_AGENTS = "SELECT * FROM AGENTS";
    /**
     * Placeholder order is DESCRIPTION, LABEL, IP, HOSTNAME, MODE, OS, APPROVED, DISABLED, ID;
     * saveAgentCard builds its update array in this order, and init rebuilds the statement with
     * PORT just before ID when that column exists.
     */
    protected String SQL_UPDATE_AGENT = "UPDATE AGENTS SET " + "DESCRIPTION = ?" + ", LABEL = ?" + ", IP = ?" + ", HOSTNAME = ?" + ", MODE = ?" + ", OS = ?" + ", APPROVED = ?" + ", DISABLED = ?" + "  WHERE ID = ?";
    protected String SQL_INSERT_ANNOTATION = "INSERT INTO ANNOTATIONS " + "(`ID`,`TIME`,`STATUS`,`ANNOTATION`) " + "VALUES(?,?,?,?)";
    /**
     * Sets the flag on the event an annotation belongs to; setOracleQueries replaces it with a
     * form that quotes the column names.
     */
    protected String SQL_UPDATE_ANNOTATION_COUNT = "UPDATE EVENTS " + "SET ANNOT=1 " + "WHERE ID=?";

    protected String SQL_INSERT_HELP = "INSERT INTO INSTRUCTIONS VALUES(?,?)";
    protected String SQL_UPDATE_HELP = "UPDATE INSTRUCTIONS SET HELP = ? WHERE ID = ?";
    protected String SQL_SELECT_HELP = "SELECT HELP FROM INSTRUCTIONS WHERE ID = ?";
    protected String SQL_SELECT_HELPS = "SELECT * FROM INSTRUCTIONS";
    /**
     * Eight positional values in the table's column order; saveAssignment supplies them as id,
     * agent ID, assignment, type, current time, 0, user and lock.
     */
    protected String SQL_INSERT_ASSIGNMENT = "INSERT INTO ASSIGNMENTS VALUES (?,?,?,?,?,?,?,?)";
    protected String SQL_RENAME_ASSIGNMENT = "UPDATE ASSIGNMENTS SET ASSIGNMENT=?, UTIME=?, USER=? WHERE ASSIGNMENT=?";
    protected String SQL_DELETE_ASSIGNMENT = "DELETE FROM ASSIGNMENTS WHERE ID = ?";
    protected String SQL_DELETE_ASSIGNMENTS_FOR_AGENT= "DELETE FROM ASSIGNMENTS WHERE AGENT_ID = ?";
    protected String SQL_DELETE_ASSIGNMENT_BYNAMEANDTYPE = "DELETE FROM ASSIGNMENTS WHERE ASSIGNMENT = ? AND _TYPE = ?";
    protected String SQL_SELECT_ASSIGNMENTS = "SELECT * FROM ASSIGNMENTS";
    /**
     * SQL_CLOSE_EVENT and SQL_CLOSE_EVENT2 run as a pair in acknowledgeMessagesByMsg: the first
     * writes the new STATE, the second copies the event's T9 value into EVENTS_EXT.
     */
    protected String SQL_CLOSE_EVENT = "UPDATE EVENTS SET STATE=? WHERE ID = ?";
    protected String SQL_CLOSE_EVENT2 = "UPDATE EVENTS_EXT SET T9=? WHERE ID_E = ?";
    protected String SQL_SETDELETES_EVENT= "UPDATE EVENTS SET STATE='D' WHERE ID = ?";
    protected String SQL_SELECT_DELETED= "SELECT ID FROM EVENTS WHERE STATE='D'";
    protected String SQL_SET_DELETE_FLAG_PREFIX = "UPDATE EVENTS SET STATE='D' WHERE ID IN (";

    /**
     * Used in place of the plain EVENTS reads once EVENTS_EXT is detected; the LEFT JOIN keeps
     * events that have no extension row, whose EVENTS_EXT columns then come back null.
     */
    protected String SQL_SELECT_ACTIVE_EVENTS_EXT = "SELECT EVENTS.*, EVENTS_EXT.* FROM EVENTS LEFT JOIN EVENTS_EXT ON EVENTS.ID=EVENTS_EXT.ID_E WHERE EVENTS.STATE = '-'";
    protected String SQL_SELECT_CLOSED_EVENTS_EXT = "SELECT EVENTS.*, EVENTS_EXT.* FROM EVENTS LEFT JOIN EVENTS_EXT ON EVENTS.ID=EVENTS_EXT.ID_E WHERE EVENTS.STATE <> '-' AND EVENTS.STATE <> 'D'";
    protected String SQL_INSERT_ARCHIVE_EVENTS_PREFIX_EXT = "INSERT IGNORE INTO EVENTS_EXT_A "
    		+"SELECT EVENTS_EXT.* FROM EVENTS_EXT JOIN EVENTS_TEMP ON EVENTS_EXT.ID_E=EVENTS_TEMP.ID";
    protected String SQL_DELETE_ARCHIVED_EVENTS_PREFIX_EXT = "DELETE FROM EVENTS_EXT USING EVENTS_EXT INNER JOIN EVENTS_TEMP ON EVENTS_EXT.ID_E=EVENTS_TEMP.ID";
    protected String SQL_ACTIONS_RIGHTS = "SELECT * FROM ACTIONS";

	/**
	 * Scratch table that holds one batch of IDs during archiving; IF NOT EXISTS lets init run
	 * again without error on MySQL. setOracleQueries replaces it because Oracle's CREATE TABLE has
	 * no such clause.
	 */
	protected String SQL_CREATE_TEMP_IDS = "CREATE TABLE IF NOT EXISTS EVENTS_TEMP (ID char(36) NOT NULL default '', KEY EVENTS_TEMP_ID (ID))";
	/**
	 * Selects at most 10000 flagged IDs per archiving round; archiveMessages keeps looping while a
	 * round returns a full batch.
	 */
	protected String SQL_INSERT_TEMP_IDS = "INSERT INTO EVENTS_TEMP SELECT ID FROM EVENTS WHERE STATE='D' LIMIT 10000";
	protected String SQL_DROP_TEMP_IDS = "DROP TABLE EVENTS_TEMP";
	protected String SQL_TRUNCATE_TEMP_IDS = "TRUNCATE TABLE EVENTS_TEMP";
    
    /**
     * Removes annotations whose event is in neither EVENTS nor EVENTS_A; it is public and is not
     * executed by any method of this class.
     */
    public String SQL_DELETE_ANNOTATIONS_V2 = "DELETE FROM ANNOTATIONS "
    		+"WHERE NOT EXISTS (SELECT 1 FROM EVENTS_A WHERE ANNOTATIONS.ID = EVENTS_A.ID) "
    		+"AND NOT EXISTS (SELECT 1 FROM EVENTS WHERE ANNOTATIONS.ID = EVENTS.ID)";    	
	
	/**
	 * The role insert takes ID, name and description; the update takes name, description and then
	 * the ID.
	 */
	String SQL_INSERT_USERROLE = "INSERT INTO ROLES VALUES(?,?,?)";
	String SQL_UPDATE_USERROLE = "UPDATE ROLES SET ROLENAME = ?, DESCRIPTION=? WHERE ID = ?";
        

    /**
     * Double-checked creation: the new instance is fully initialised before it is stored in m_db,
     * so no thread receives a half-built object, and a failing first init throws DBException and
     * leaves m_db null. When an instance already exists, force re-runs init on that same object,
     * which builds new connectors and repeats the probes while other threads may be using it.
     */
    public static DB getInstance(boolean force) {
        if (m_db == null) {
            synchronized (DB.class) {
                if (m_db == null) {
                    DB db = new DB();
                    db.init();
                    m_db = db;
                }
            }
        } else {
            if (force) {
                m_db.init();
            }
        }
        return m_db;
    }

    /**
     * Reads both property sets from the running ServerEngine, so ServerEngine.getInstance() must
     * already have its server properties loaded.
     */
    public void init() {
        Properties perfDbprops = ServerEngine.getInstance().getServerProps().getDB_PERF_Properties();
        Properties dbprops = ServerEngine.getInstance().getServerProps().getDBProperties();
        init(dbprops, perfDbprops);
    }

    /**
     * The main driver string decides the dialect by substring: one containing "mysql" gives plain
     * Connectors, one containing "oracle" gives OraConnectors and sets m_isOracle, and anything
     * else, including null, throws DBException before any connector field changes. All five main
     * connectors are built from the same properties.
     */
    public void init(Properties dbprops, Properties perfDbprops) {
        String driver = dbprops.getProperty("Driver");
        String perfDriver = perfDbprops.getProperty("Driver");
        if (driver != null && driver.contains("mysql")) {
            m_connector = new Connector(dbprops);
            m_connectorUpdate = new Connector(dbprops);
            m_connectorOperator = new Connector(dbprops);
            m_connectorArchive = new Connector(dbprops);
            m_connector4Master = new Connector(dbprops);
        } else if (driver != null && driver.contains("oracle")) {
            m_isOracle = true;
            m_connector = new OraConnector(dbprops);
            m_connectorUpdate = new OraConnector(dbprops);
            m_connectorOperator = new OraConnector(dbprops);
            m_connectorArchive = new OraConnector(dbprops);
            m_connector4Master = new OraConnector(dbprops);
        } else {
            RTLogger.print(1, "Unsupported driver: " + driver);
            throw new DBException("Unsupported driver: " + driver);
        }
        // Performance connectors are built from their own properties; m_isOraclePERF switches
        // insertPerfData, getPerfTableMetaData and the table listings to Oracle quoting and
        // catalog queries.
        if (perfDriver != null && perfDriver.contains("mysql")) {
            m_connector_perf = new Connector(perfDbprops);
            m_connector_perf2 = new Connector(perfDbprops);
        } else if (driver.contains("oracle")) {
            m_isOraclePERF = true;
            m_connector_perf = new OraConnector(perfDbprops);
            m_connector_perf2 = new OraConnector(perfDbprops);
        } else {
            RTLogger.print(1, "PERF Unsupported driver: " + driver);
        }
        // Only an open main connection continues; otherwise DBException is thrown and none of the
        // probes, the perf thread or EVENTS_TEMP are set up.
        boolean isOK = m_connector.isReady();
        if (isOK) {
            //check EVENTS_EXT
            try {
                // Probe query: if EVENTS_EXT can be read, the extension table is taken as in use
                // and both event readers switch to their joined forms; any failure leaves the flag
                // false and the plain queries in place, with nothing logged.
                m_connector.query("SELECT * FROM EVENTS_EXT WHERE ID_E='1'");
                m_isEventEXT = true;
                RTLogger.print(5, "EVENTS_EXT - enabled");
                SQL_SELECT_ACTIVE_EVENTS = SQL_SELECT_ACTIVE_EVENTS_EXT;
                SQL_SELECT_CLOSED_EVENTS = SQL_SELECT_CLOSED_EVENTS_EXT;
            } catch (Throwable th) {
            }

            // check AGENTS table
            try {
                // Probe for the PORT column. Success rebuilds the agent update with PORT as the
                // ninth parameter before ID; failure keeps the shorter form and logs that the
                // schema is older than the server expects.
                m_connector.query("SELECT PORT FROM AGENTS WHERE ID='1'");
                m_isAgentPortHERE = true;
                SQL_UPDATE_AGENT = "UPDATE AGENTS SET "
                    + "DESCRIPTION = ?"
                    + ", LABEL = ?"
                    + ", IP = ?"
                    + ", HOSTNAME = ?"
                    + ", MODE = ?"
                    + ", OS = ?"
                    + ", APPROVED = ?"
                    + ", DISABLED = ?"
                    + ", PORT = ? "
                    + " WHERE ID = ?";
            } catch (Throwable th) {
            	RTLogger.print(1,"DB needs to be updated to support current version of the server. [AGENTS]");
            }
            
            // Must run after both probes: setOracleQueries reads m_isAgentPortHERE to pick its
            // agent update, and it does not touch the two event readers switched above.
            if (m_isOracle) {
            	setOracleQueries();
            }
            
            m_mainDBName = dbprops.getProperty(DBProperties.M_DB_NAME);
            m_perfDBName = perfDbprops.getProperty(DBProperties.M_DB_NAME);
            // The insert thread is started on every init; a forced re-init creates another
            // PerfThread on the new perf connector and replaces the references held in
            // m_perfBuffer and m_perfThread.
            m_perfBuffer = new PerfThread(m_connector_perf);
            m_perfThread = new Thread(m_perfBuffer);
            m_perfThread.setName("PerfIns");
            m_perfThread.start();

            // EVENTS_TEMP must exist before archiveMessages runs. On Oracle the plain CREATE fails
            // with ORA-00955 when the table already exists, which is logged at a low level and
            // ignored; any other error is logged as a failure but does not stop init.
            try { // create table EVENTS_TEMP
            	m_connector.execute(SQL_CREATE_TEMP_IDS);
			} catch (SQLException e) {
				if (m_isOracle && (e.getErrorCode() == 955)) {
					RTLogger.print(2, "EVENTS_TEMP exists");
				} else {
					RTLogger.print(1, "Error creation EVENTS_TEMP!", e);				
				}
			}
            
            RTLogger.print(1, "DB is ready");
        } else {
            RTLogger.print(1, "DB is NOT ready");
            throw new DBException("Can't connect to the DB");
        }
    }

    protected String m_mainDBName = null;
    protected String m_perfDBName = null;
    public PerfThread m_perfBuffer = null;
    public Thread m_perfThread = null;

    public String getMainDBname() {
        return m_mainDBName;
    }

    public String getPerfDBname() {
        return m_perfDBName;
    }

    /**
     * Rewrites the statements whose MySQL syntax Oracle rejects: backtick quoting, REPLACE, INSERT
     * IGNORE, DELETE ... USING and LIMIT. Double-quoting keeps names such as USER, MODE and _LOCK
     * usable as column identifiers in Oracle.
     */
    public void setOracleQueries() {
        SQL_UPDATE_ASSIGNMENT = "UPDATE ASSIGNMENTS SET \"" + "ASSIGNMENT\"=?, \"UTIME\"=?, \"USER\"=?, \"_LOCK\"=? WHERE \"ID\"=?";
        if (m_isAgentPortHERE) {
            SQL_UPDATE_AGENT = "UPDATE AGENTS SET \"" + "DESCRIPTION\" = ?, \"LABEL\" = ?, \"IP\" = ?, \"HOSTNAME\" = ?, \"MODE\" = ?, \"OS\" = ?, \"APPROVED\" = ?, \"DISABLED\" = ?, \"PORT\" = ?  WHERE \"ID\" = ?";
        } else {
            SQL_UPDATE_AGENT = "UPDATE AGENTS SET \"" + "DESCRIPTION\" = ?, \"LABEL\" = ?, \"IP\" = ?, \"HOSTNAME\" = ?, \"MODE\" = ?, \"OS\" = ?, \"APPROVED\" = ?, \"DISABLED\" = ?  WHERE \"ID\" = ?";
        }
        SQL_UPDATE_HELP = "UPDATE INSTRUCTIONS SET \"HELP\" = ? WHERE \"ID\" = ?";
        SQL_UPDATE_ANNOTATION_COUNT = "UPDATE EVENTS SET \"ANNOT\"=1 WHERE \"ID\"=?";
        SQL_UPDATE_DUPLICATES_EVENT = "UPDATE EVENTS SET \"TIME\" = ?, \"DUPL\" = ?, \"STIME\" = ? WHERE \"ID\" = ?";
        // Oracle has no INSERT IGNORE, so the archive copy is a plain insert filtered by an IN
        // subquery on EVENTS_TEMP, and the APPEND hint requests a direct-path load. On the
        // extension path archiveMessages deletes matching archive rows before running these
        // inserts.
        SQL_INSERT_ARCHIVE_EVENTS_PREFIX = "INSERT /*+ APPEND */ INTO EVENTS_A " 
        		+"SELECT * FROM EVENTS WHERE EVENTS.ID IN (SELECT ID FROM EVENTS_TEMP)";  
        SQL_INSERT_ARCHIVE_EVENTS_PREFIX_EXT = "INSERT /*+ APPEND */ INTO EVENTS_EXT_A " 
        		+ "SELECT * FROM EVENTS_EXT WHERE EVENTS_EXT.\"ID_E\" IN "            	
        		+ "(SELECT ID FROM EVENTS_TEMP)";      		
        SQL_DELETE_ASSIGNMENT_BYNAMEANDTYPE = "DELETE FROM ASSIGNMENTS WHERE ASSIGNMENT = ? AND \"_TYPE\" = ?";
        SQL_DELETE_ARCHIVED_EVENTS_PREFIX_EXT = "DELETE FROM EVENTS_EXT " 
        		+ "WHERE EVENTS_EXT.\"ID_E\" IN (SELECT ID FROM EVENTS_TEMP)";             
        SQL_DELETE_ARCHIVED_EVENTS_PREFIX = "DELETE FROM EVENTS "
        		+ "WHERE EVENTS.ID IN (SELECT ID FROM EVENTS_TEMP)";
        SQL_DELETE_ANNOTATIONS_V2 = "DELETE FROM ANNOTATIONS "
        		+ "WHERE NOT EXISTS (SELECT 1 FROM EVENTS_A WHERE ANNOTATIONS.\"ID\" = EVENTS_A.\"ID\") "
        		+ "AND NOT EXISTS (SELECT 1 FROM EVENTS WHERE ANNOTATIONS.\"ID\" = EVENTS.\"ID\")"; 
        
        // Turns every backtick in the column list into a double quote, so a backtick-quoted ID
        // becomes the Oracle quoted identifier "ID".
        SQL_INSERT_ANNOTATION = SQL_INSERT_ANNOTATION.replace('`', '"');
        // MERGE emulates REPLACE with the same 25 parameters in the same order. Unlike REPLACE, a
        // match updates only APPLICATION, OBJECT, MSGGRP, TIME, SEVERITY, DUPL, STATE,
        // INSTRUCTIONID, STIME, MONITOR, SERVICE, ANNOT and MSGTEXT; NODE, MSGKEY, ACKKEY,
        // AUTOACTION, OPACTION, SOURCE, VALUE, AGENTNODE, TYPE_A, TYPE_K and FTIME keep their
        // stored values.
        SQL_REPLACE_EVENTS = "MERGE INTO EVENTS "
            + "USING (" +
            "SELECT ? \"ID\",? \"SERVICE\",? \"NODE\",? \"APPLICATION\",? \"OBJECT\",? \"MSGGRP\",? \"TIME\",? \"MSGKEY\",? \"ACKKEY\",? \"SEVERITY\",? \"DUPL\",? \"STATE\",? \"INSTRUCTIONID\",? \"AUTOACTION\",? \"OPACTION\",? \"STIME\",? \"SOURCE\",? \"VALUE\",? \"MONITOR\",? \"AGENTNODE\",? \"ANNOT\",? \"TYPE_A\",? \"TYPE_K\",? \"FTIME\",? \"MSGTEXT\" " +
            "FROM DUAL) R ON (R.\"ID\" = EVENTS.\"ID\") " +
            "WHEN MATCHED THEN " +
            "UPDATE SET " +
            "\"APPLICATION\"=R.\"APPLICATION\",\"OBJECT\"=R.\"OBJECT\",\"MSGGRP\"=R.\"MSGGRP\",\"TIME\"=R.\"TIME\",\"SEVERITY\"=R.\"SEVERITY\",\"DUPL\"=R.\"DUPL\",\"STATE\"=R.\"STATE\",\"INSTRUCTIONID\"=R.\"INSTRUCTIONID\",\"STIME\"=R.\"STIME\",\"MONITOR\"=R.\"MONITOR\",\"SERVICE\"=R.\"SERVICE\",\"ANNOT\"=R.\"ANNOT\",\"MSGTEXT\"=R.\"MSGTEXT\"" +
            " " +
            "WHEN NOT MATCHED THEN " +
            "INSERT (\"ID\",\"SERVICE\",\"NODE\",\"APPLICATION\",\"OBJECT\",\"MSGGRP\",\"TIME\",\"MSGKEY\",\"ACKKEY\",\"SEVERITY\",\"DUPL\",\"STATE\",\"INSTRUCTIONID\",\"AUTOACTION\",\"OPACTION\",\"STIME\",\"SOURCE\",\"VALUE\",\"MONITOR\",\"AGENTNODE\",\"ANNOT\",\"TYPE_A\",\"TYPE_K\",\"FTIME\",\"MSGTEXT\") " +
            "VALUES (R.\"ID\",R.\"SERVICE\",R.\"NODE\",R.\"APPLICATION\",R.\"OBJECT\",R.\"MSGGRP\",R.\"TIME\",R.\"MSGKEY\",R.\"ACKKEY\",R.\"SEVERITY\",R.\"DUPL\",R.\"STATE\",R.\"INSTRUCTIONID\",R.\"AUTOACTION\",R.\"OPACTION\",R.\"STIME\",R.\"SOURCE\",R.\"VALUE\",R.\"MONITOR\",R.\"AGENTNODE\",R.\"ANNOT\",R.\"TYPE_A\",R.\"TYPE_K\",R.\"FTIME\",R.\"MSGTEXT\")";
        // Same MERGE pattern for EVENTS_EXT: every non-key column is overwritten on a match, so
        // existing rows end up as the MySQL REPLACE would leave them.
        SQL_REPLACE_EVENTS_EXT = "MERGE INTO EVENTS_EXT "
            + "USING (SELECT ? \"ID_E\",? \"SRV\",? \"SRVTYPE\",? \"EXTID\",? \"T1\",? \"T2\",? \"T3\",? \"T4\",? \"T5\",? \"T6\",? \"T7\",? \"T8\",? \"T9\",? \"T10\", ? \"TFA\",? \"VFA\", ? \"CA1\",? \"CA2\",? \"CA3\",? \"CA4\",? \"CA5\",? \"CA6\",? \"CA7\",? \"CA8\",? \"CA9\",? \"CA10\",? \"CA11\",? \"CA12\",? \"CA13\",? \"CA14\",? \"CA15\" FROM DUAL) R ON (R.\"ID_E\" = EVENTS_EXT.\"ID_E\") "
            + "WHEN MATCHED THEN "
            + "UPDATE SET "
            + "\"SRV\"=R.\"SRV\",\"SRVTYPE\"=R.\"SRVTYPE\",\"EXTID\"=R.\"EXTID\",\"T1\"=R.\"T1\",\"T2\"=R.\"T2\",\"T3\"=R.\"T3\",\"T4\"=R.\"T4\",\"T5\"=R.\"T5\",\"T6\"=R.\"T6\",\"T7\"=R.\"T7\",\"T8\"=R.\"T8\",\"T9\"=R.\"T9\",\"T10\"=R.\"T10\", "
            + "\"TFA\"=R.\"TFA\",\"VFA\"=R.\"VFA\", "
            + "\"CA1\"=R.\"CA1\",\"CA2\"=R.\"CA2\",\"CA3\"=R.\"CA3\",\"CA4\"=R.\"CA4\",\"CA5\"=R.\"CA5\",\"CA6\"=R.\"CA6\",\"CA7\"=R.\"CA7\",\"CA8\"=R.\"CA8\",\"CA9\"=R.\"CA9\",\"CA10\"=R.\"CA10\",\"CA11\"=R.\"CA11\",\"CA12\"=R.\"CA12\",\"CA13\"=R.\"CA13\",\"CA14\"=R.\"CA14\",\"CA15\"=R.\"CA15\"" +
            " " +
            "WHEN NOT MATCHED THEN " +
            "INSERT (ID_E,SRV,SRVTYPE,EXTID,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10, TFA,VFA, CA1,CA2,CA3,CA4,CA5,CA6,CA7,CA8,CA9,CA10,CA11,CA12,CA13,CA14,CA15) " +
            "VALUES (R.ID_E,R.SRV,R.SRVTYPE,R.EXTID,R.T1,R.T2,R.T3,R.T4,R.T5,R.T6,R.T7,R.T8,R.T9,R.T10, R.TFA,R.VFA, R.CA1,R.CA2,R.CA3,R.CA4,R.CA5,R.CA6,R.CA7,R.CA8,R.CA9,R.CA10,R.CA11,R.CA12,R.CA13,R.CA14,R.CA15)";
        // Oracle form without IF NOT EXISTS; the ORA-00955 handling in init covers a table that is
        // already there.
        SQL_CREATE_TEMP_IDS = "CREATE TABLE EVENTS_TEMP (ID CHAR(36) DEFAULT '' NOT NULL)";

        // Oracle replacement for the O_AGENTS REPLACE declared further down; field initialisers
        // run when the object is constructed, before init calls this method, so the MERGE form
        // stays in effect.
        SQL_REPLACE_AgOutPolicies =
        "MERGE INTO O_AGENTS "
        + "USING (SELECT ? \"ID\",? \"AGENTID\",? \"PATTERNS\",? \"STARTTIME\",? \"EXPDURATION\", ? \"ENDTIME\",? \"ENABLED\",? \"DISABLEDBY\",? \"ACTION\",? \"POSTACTION\",? \"INTERVAL\" FROM DUAL) R ON (R.\"ID\" = O_AGENTS.\"ID\") "
        + " WHEN MATCHED THEN "
        + "UPDATE SET "
        + "\"AGENTID\"=R.\"AGENTID\", \"PATTERNS\"=R.\"PATTERNS\", \"STARTTIME\"=R.\"STARTTIME\", \"EXPDURATION\"=R.\"EXPDURATION\", \"ENDTIME\"=R.\"ENDTIME\", "
        + "\"ENABLED\"=R.\"ENABLED\", \"DISABLEDBY\"=R.\"DISABLEDBY\", \"ACTION\"=R.\"ACTION\", \"POSTACTION\"=R.\"POSTACTION\", \"INTERVAL\"=R.\"INTERVAL\" "     
        + " WHEN NOT MATCHED THEN "
        + "INSERT (\"ID\",\"AGENTID\",\"PATTERNS\",\"STARTTIME\",\"EXPDURATION\",\"ENDTIME\",\"ENABLED\",\"DISABLEDBY\",\"ACTION\",\"POSTACTION\",\"INTERVAL\") "
        + "VALUES (R.\"ID\",R.\"AGENTID\",R.\"PATTERNS\",R.\"STARTTIME\",R.\"EXPDURATION\",R.\"ENDTIME\",R.\"ENABLED\",R.\"DISABLEDBY\",R.\"ACTION\",R.\"POSTACTION\",R.\"INTERVAL\")"
        ;
        
        // ROWNUM < 10000 yields at most 9999 rows, one fewer than the MySQL LIMIT 10000;
        // archiveMessages loops while a round inserts 9999 or more, so a full round in either
        // dialect triggers another pass.
        SQL_INSERT_TEMP_IDS = "INSERT INTO EVENTS_TEMP "
        		+ "SELECT ID FROM EVENTS WHERE STATE='D' AND ROWNUM < 10000";

        // MERGE upsert for AGENTS_EXT with the same 56 parameters in the same order as the MySQL
        // REPLACE that saveAgentCMs binds; like the O_AGENTS form it overrides the field
        // initialiser.
        SQL_REPLACE_AgentCM = 
                "MERGE INTO AGENTS_EXT "
                + "USING (SELECT ? \"ID\",? \"EMAIL\",? \"CONTACT\",? \"LIT\",? \"ACID\",? \"EID\",? \"BIGINT1\",? \"BIGINT2\",? \"BIGINT3\",? \"BIGINT4\",? \"BIGINT5\",? \"BIGINT6\",? \"BIGINT7\",? \"BIGINT8\",? \"BIGINT9\",? \"BIGINT10\",? \"INT1\",? \"INT2\",? \"INT3\",? \"INT4\",? \"INT5\",? \"INT6\",? \"INT7\",? \"INT8\",? \"INT9\",? \"INT10\",? \"DOUBLE1\",? \"DOUBLE2\",? \"DOUBLE3\",? \"DOUBLE4\",? \"DOUBLE5\",? \"DOUBLE6\",? \"DOUBLE7\",? \"DOUBLE8\",? \"DOUBLE9\",? \"DOUBLE10\",? \"VARCHAR1\",? \"VARCHAR2\",? \"VARCHAR3\",? \"VARCHAR4\",? \"VARCHAR5\",? \"VARCHAR6\",? \"VARCHAR7\",? \"VARCHAR8\",? \"VARCHAR9\",? \"VARCHAR10\",? \"VARCHAR11\",? \"VARCHAR12\",? \"VARCHAR13\",? \"VARCHAR14\",? \"VARCHAR15\",? \"TIMESTAMP1\",? \"TIMESTAMP2\",? \"TIMESTAMP3\",? \"TIMESTAMP4\",? \"TIMESTAMP5\" FROM DUAL) R ON (R.\"ID\" = AGENTS_EXT.\"ID\") "
                + " WHEN MATCHED THEN "
                + "UPDATE SET "
                + "\"EMAIL\"=R.\"EMAIL\",\"CONTACT\"=R.\"CONTACT\",\"LIT\"=R.\"LIT\",\"ACID\"=R.\"ACID\",\"EID\"=R.\"EID\",\"BIGINT1\"=R.\"BIGINT1\",\"BIGINT2\"=R.\"BIGINT2\",\"BIGINT3\"=R.\"BIGINT3\",\"BIGINT4\"=R.\"BIGINT4\",\"BIGINT5\"=R.\"BIGINT5\",\"BIGINT6\"=R.\"BIGINT6\",\"BIGINT7\"=R.\"BIGINT7\",\"BIGINT8\"=R.\"BIGINT8\",\"BIGINT9\"=R.\"BIGINT9\",\"BIGINT10\"=R.\"BIGINT10\",\"INT1\"=R.\"INT1\",\"INT2\"=R.\"INT2\",\"INT3\"=R.\"INT3\",\"INT4\"=R.\"INT4\",\"INT5\"=R.\"INT5\",\"INT6\"=R.\"INT6\",\"INT7\"=R.\"INT7\",\"INT8\"=R.\"INT8\",\"INT9\"=R.\"INT9\",\"INT10\"=R.\"INT10\",\"DOUBLE1\"=R.\"DOUBLE1\",\"DOUBLE2\"=R.\"DOUBLE2\",\"DOUBLE3\"=R.\"DOUBLE3\",\"DOUBLE4\"=R.\"DOUBLE4\",\"DOUBLE5\"=R.\"DOUBLE5\",\"DOUBLE6\"=R.\"DOUBLE6\",\"DOUBLE7\"=R.\"DOUBLE7\",\"DOUBLE8\"=R.\"DOUBLE8\",\"DOUBLE9\"=R.\"DOUBLE9\",\"DOUBLE10\"=R.\"DOUBLE10\",\"VARCHAR1\"=R.\"VARCHAR1\",\"VARCHAR2\"=R.\"VARCHAR2\",\"VARCHAR3\"=R.\"VARCHAR3\",\"VARCHAR4\"=R.\"VARCHAR4\",\"VARCHAR5\"=R.\"VARCHAR5\",\"VARCHAR6\"=R.\"VARCHAR6\",\"VARCHAR7\"=R.\"VARCHAR7\",\"VARCHAR8\"=R.\"VARCHAR8\",\"VARCHAR9\"=R.\"VARCHAR9\",\"VARCHAR10\"=R.\"VARCHAR10\",\"VARCHAR11\"=R.\"VARCHAR11\",\"VARCHAR12\"=R.\"VARCHAR12\",\"VARCHAR13\"=R.\"VARCHAR13\",\"VARCHAR14\"=R.\"VARCHAR14\",\"VARCHAR15\"=R.\"VARCHAR15\",\"TIMESTAMP1\"=R.\"TIMESTAMP1\",\"TIMESTAMP2\"=R.\"TIMESTAMP2\",\"TIMESTAMP3\"=R.\"TIMESTAMP3\",\"TIMESTAMP4\"=R.\"TIMESTAMP4\",\"TIMESTAMP5\"=R.\"TIMESTAMP5\" "     
                + " WHEN NOT MATCHED THEN "
                + "INSERT (\"ID\",\"EMAIL\",\"CONTACT\",\"LIT\",\"ACID\",\"EID\",\"BIGINT1\",\"BIGINT2\",\"BIGINT3\",\"BIGINT4\",\"BIGINT5\",\"BIGINT6\",\"BIGINT7\",\"BIGINT8\",\"BIGINT9\",\"BIGINT10\",\"INT1\",\"INT2\",\"INT3\",\"INT4\",\"INT5\",\"INT6\",\"INT7\",\"INT8\",\"INT9\",\"INT10\",\"DOUBLE1\",\"DOUBLE2\",\"DOUBLE3\",\"DOUBLE4\",\"DOUBLE5\",\"DOUBLE6\",\"DOUBLE7\",\"DOUBLE8\",\"DOUBLE9\",\"DOUBLE10\",\"VARCHAR1\",\"VARCHAR2\",\"VARCHAR3\",\"VARCHAR4\",\"VARCHAR5\",\"VARCHAR6\",\"VARCHAR7\",\"VARCHAR8\",\"VARCHAR9\",\"VARCHAR10\",\"VARCHAR11\",\"VARCHAR12\",\"VARCHAR13\",\"VARCHAR14\",\"VARCHAR15\",\"TIMESTAMP1\",\"TIMESTAMP2\",\"TIMESTAMP3\",\"TIMESTAMP4\",\"TIMESTAMP5\") "
                + "VALUES (R.\"ID\",R.\"EMAIL\",R.\"CONTACT\",R.\"LIT\",R.\"ACID\",R.\"EID\",R.\"BIGINT1\",R.\"BIGINT2\",R.\"BIGINT3\",R.\"BIGINT4\",R.\"BIGINT5\",R.\"BIGINT6\",R.\"BIGINT7\",R.\"BIGINT8\",R.\"BIGINT9\",R.\"BIGINT10\",R.\"INT1\",R.\"INT2\",R.\"INT3\",R.\"INT4\",R.\"INT5\",R.\"INT6\",R.\"INT7\",R.\"INT8\",R.\"INT9\",R.\"INT10\",R.\"DOUBLE1\",R.\"DOUBLE2\",R.\"DOUBLE3\",R.\"DOUBLE4\",R.\"DOUBLE5\",R.\"DOUBLE6\",R.\"DOUBLE7\",R.\"DOUBLE8\",R.\"DOUBLE9\",R.\"DOUBLE10\",R.\"VARCHAR1\",R.\"VARCHAR2\",R.\"VARCHAR3\",R.\"VARCHAR4\",R.\"VARCHAR5\",R.\"VARCHAR6\",R.\"VARCHAR7\",R.\"VARCHAR8\",R.\"VARCHAR9\",R.\"VARCHAR10\",R.\"VARCHAR11\",R.\"VARCHAR12\",R.\"VARCHAR13\",R.\"VARCHAR14\",R.\"VARCHAR15\",R.\"TIMESTAMP1\",R.\"TIMESTAMP2\",R.\"TIMESTAMP3\",R.\"TIMESTAMP4\",R.\"TIMESTAMP5\")";
        
    }

    /**
     * Reads active events from DB into the given map
     *
     * @return the given map filled with active events
     */
    public ConcurrentHashMap<String, SEventFwd> readActiveMessages(ForwardManager fm, EventOperations eo, ConcurrentHashMap<String, SEventFwd> activeMap) {
        try {
            RTLogger.print(5, SQL_SELECT_ACTIVE_EVENTS);
            long start = System.currentTimeMillis();
            m_connector.readEvents(SQL_SELECT_ACTIVE_EVENTS, activeMap);
            RTLogger.print(5, "DB read active messages in :" + (System.currentTimeMillis() - start) + " ms");
            start = System.currentTimeMillis();
            // After the bulk read, each event in the map, including any the caller put there
            // beforehand, gets getKeyInternal, whose result is discarded, is registered through
            // changeMonHosts, and, when a ForwardManager is given, goes through its loading
            // checks. A SQLException from the read is logged and rethrown as the unchecked
            // DBException.
            for (SEventFwd se : activeMap.values()) {
                se.getKeyInternal();
                eo.changeMonHosts(1, se, false);
                if (fm != null) {
                    fm.checkAllWhileLoading(se);
                }
            }
            RTLogger.print(5, "DB active messages filters processed in :" + (System.currentTimeMillis() - start) + " ms");
            
            RTLogger.print(5, "Mem Total 1 " + Runtime.getRuntime().totalMemory());
            return activeMap;
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Reads archive messages for period of time from DB
     *
     * @param start
     * @param finish
     * @return archive object which stores the count and minimum STIME of older records and the map of messages
     */
    public ArchiveDetails readArchiveMessages(final long start, final long finish, final String where, int timeout_seconds) {

        long startms = System.currentTimeMillis();
        ArchiveDetails ad = new ArchiveDetails();
        try {
            // First query: how many archived rows are older than the window and the smallest STIME
            // among them, both parsed from their string forms; min returns null when no row
            // qualifies, which becomes 0. The bounds are concatenated into the SQL as long
            // literals.
            LinkedList<Map<String, Object>> row = m_connectorArchive.query("SELECT count(*) AS COUNT, min(STIME) as MINSTIME FROM EVENTS_A WHERE STIME<" + start);
            Map<String, Object> r = row.get(0);
            ad.m_restRecords = Integer.parseInt("" + r.get("COUNT"));
            Object MINSTIME = r.get("MINSTIME");
            if (MINSTIME != null) {
                ad.m_minStime = Long.parseLong("" + MINSTIME);
            } else {
                ad.m_minStime = 0;
            }
            // The second query joins archive extension rows and keeps STIME in the half-open range
            // from start to finish, so start=1000 and finish=2000 return STIME 1000 through 1999.
            String sql = "SELECT EVENTS_A.*, EVENTS_EXT_A.* FROM EVENTS_A LEFT JOIN EVENTS_EXT_A ON EVENTS_A.ID=EVENTS_EXT_A.ID_E";
            sql = sql + " WHERE STIME>=" + start + " AND STIME <" + finish;
            // The extra filter is appended verbatim, so it must begin with its own leading space
            // and connective; strings of three characters or fewer are ignored. On SQLException
            // the partly filled details object is returned and the error is only logged.
            if (where != null && where.length() > 3) { // " and SEVERITY in (1,2,3,4,5) and AGENTNODE in (..)"
                sql = sql + where;
            }
            RTLogger.print(5, sql);
            ad.m_events = m_connectorArchive.readEvents(sql, timeout_seconds);
            RTLogger.print(5, "DB read " + ad.m_events.size() + " archived messages in :" + (System.currentTimeMillis() - startms) + " ms");
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
        }
        return ad;
    }

    /**
     * Collects IDs archived within the last WEEK milliseconds; the map serves as a set, every
     * value being null. A query error is logged and an empty map is returned.
     */
    public Map<String, Object> getArchiveIDs() {
        Map<String, Object> res = new HashMap<>();
        try {
            String sql = "SELECT ID FROM EVENTS_A WHERE STIME > " + (System.currentTimeMillis() - WEEK);
            LinkedList<Map<String, Object>> rows = m_connector4Master.query(sql);
            for (Map<String, Object> row : rows) {
                res.put("" + row.get("ID"), null);
            }
        } catch (SQLException e) {
            RTLogger.print(2, "ARCHIVE Select IDs " + SQL_ERROR, e);
        }
        return res;
    }

    /**
     * Runs any statement on the archive connection and returns the connector's result count;
     * failures are logged with an "ARCHIVE Delete" prefix and rethrown unchanged.
     */
    public int executeOnArchive(String sql) throws SQLException {
        int res = 0;
        try {
            res = m_connectorArchive.execute(sql);
        } catch (SQLException e) {
            RTLogger.print(2, "ARCHIVE Delete " + SQL_ERROR, e);
            throw e;
        }
        return res;
    }

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
     */
    public static final long WEEK = 604800000L;

    public List<String> loadAnnotations(String messageID) throws SQLException {

        ArrayList<String> annotations = new ArrayList<>();
        // Builds one string per stored annotation as STATUS, a bar, TIME, a newline and the text;
        // status A, time 1000 and text ok give "A|1000\nok". TIME goes through Long.valueOf on its
        // string form, so a null or non-numeric TIME throws NumberFormatException, and a null
        // ANNOTATION throws NullPointerException.
        LinkedList<Map<String, Object>> annotList = m_connectorOperator.query("SELECT * FROM ANNOTATIONS WHERE ID = ?", new Object[]{messageID});
        annotations.ensureCapacity(annotList.size());

        for (Map<String, Object> stringObjectMap : annotList) {
            StringBuilder ab = new StringBuilder();
            Long time = Long.valueOf("" + stringObjectMap.get("TIME"));
            ab.append(stringObjectMap.get("STATUS")).append('|').append(time).append('\n').append(stringObjectMap.get("ANNOTATION").toString());
            annotations.add(ab.toString());
        }

        return annotations;
    }

    public boolean isOnline() {
        return m_connector.isReady();
    }

    /**
     * Returns the COUNT column of the first row as text, or "0" when the query yields no rows;
     * callers compare with "0" or parse it, so each query must alias its count as COUNT.
     */
    private String queryCount(String sql, Object[] params) throws SQLException {
        LinkedList<Map<String, Object>> rows = m_connectorOperator.query(sql, params);
        if (rows.isEmpty()) {
            return "0";
        }
        return String.valueOf(rows.get(0).get("COUNT"));
    }

    public ConcurrentHashMap<String, SEventFwd> readAcknowledgedMessages(ForwardManager fm, EventOperations eo, ConcurrentHashMap<String, SEventFwd> closedMap) {
        try {
            RTLogger.print(5, SQL_SELECT_CLOSED_EVENTS);
            m_connector.readEvents(SQL_SELECT_CLOSED_EVENTS, closedMap);
            RTLogger.print(5, "Mem Total 2 " + Runtime.getRuntime().totalMemory());
            RTLogger.print(5, "Start processing closed.");
            // Same bulk read as readActiveMessages but for closed events; each is registered with
            // the last changeMonHosts argument true, gets its annotation flag set and goes through
            // the loading checks, so fm must not be null here.
            for (SEventFwd se : closedMap.values()) {
                eo.changeMonHosts(1, se, true);
                se.setAnnotationFlag(true);
                fm.checkAllWhileLoading(se);
            }
            RTLogger.print(5, "Finished processing closed.");
            RTLogger.print(5, "Mem Total 3 " + Runtime.getRuntime().totalMemory());
            return closedMap;
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Snapshot under the map's lock, write outside it, then remove only the snapshotted keys, so
     * entries a producer adds during the write stay for the next call. If the bulk write throws,
     * the row-by-row fallback decides what leaves the map, and a failure there too becomes
     * DBException. The returned map holds the events handled, in the fallback those written or
     * skipped as duplicates.
     */
    public Map<String, SEventFwd> saveEvents(Map<String, SEventFwd> events) {
        Map<String, SEventFwd> toExtProcessing;
        try {
            synchronized (events) {
                toExtProcessing = new HashMap<>(events);
            }
            m_connector.insertEvents(SQL_REPLACE_EVENTS, toExtProcessing);
            synchronized (events) {
                events.keySet().removeAll(toExtProcessing.keySet());
            }
        } catch (SQLException e) {
            try {
                toExtProcessing = failoverInsertEvents(events);
            } catch (SQLException e1) {
                throw new DBException(e1);
            }
        }
        return toExtProcessing;
    }

    /**
     * Same snapshot, write and remove sequence for extension rows; the fallback's result is not
     * returned.
     */
    public void saveEventsExt(Map<String, SEventFwd> sefList) {
        try {
            Map<String, SEventFwd> toExtProcessing;
            synchronized (sefList) {
                toExtProcessing = new HashMap<>(sefList);
            }
            m_connector.insertEventsExt(SQL_REPLACE_EVENTS_EXT, toExtProcessing);
            synchronized (sefList) {
                sefList.keySet().removeAll(toExtProcessing.keySet());
            }
        } catch (SQLException e) {
            try {
                failoverInsertEventsExt(sefList);
            } catch (SQLException e1) {
                throw new DBException(e1);
            }
        }
    }

    /**
     * Retries each event alone through loopInsertEvent, which removes failing rows from the clone
     * and leaves written rows and duplicates in it. The caller's map is then cleared of both sets
     * and the failed ones reported to markAsFailedInsertOrUpdate; that clean-up is skipped when
     * nothing stayed in the clone and two or more failed, so three events that all fail stay in
     * the map.
     */
    public Map<String, SEventFwd> failoverInsertEvents(Map<String, SEventFwd> events) throws SQLException {
        Map<String, SEventFwd> clone;
        synchronized (events) {
            clone = new LinkedHashMap<>(events);
        }
        Map<String, SEventFwd> failed = loopInsertEvent(clone);
        if (clone.size() != 0 || failed.size() <= 1) {
            synchronized (events) {
                events.keySet().removeAll(clone.keySet());
                events.keySet().removeAll(failed.keySet());
                ServerEngine.getInstance().getEventsRouter().getEventOperations().markAsFailedInsertOrUpdate(failed.values());
            }
        }
        return clone;
    }

    /**
     * Same procedure as failoverInsertEvents for extension rows, without returning the clone.
     */
    public void failoverInsertEventsExt(Map<String, SEventFwd> events) throws SQLException {
        Map<String, SEventFwd> clone;
        synchronized (events) {
            clone = new LinkedHashMap<>(events);
        }
        Map<String, SEventFwd> failed = loopInsertEventExt(clone);
        if (clone.size() != 0 || failed.size() <= 1) {
            synchronized (events) {
                events.keySet().removeAll(clone.keySet());
                events.keySet().removeAll(failed.keySet());
                ServerEngine.getInstance().getEventsRouter().getEventOperations().markAsFailedInsertOrUpdate(failed.values());
            }
        }
    }

    /**
     * Reuses one prepared statement for all events in map order. Duplicate-key errors (Oracle 1,
     * MySQL 1062 or 1582) leave the event in the map as if it had been written. Any other error,
     * when the connection is still up or can be reopened, or always for Oracle's value-too-large
     * 12899, is stored in m_toThrow and the event moves from the map to the returned failed map.
     */
    protected Map<String, SEventFwd> loopInsertEvent(Map<String, SEventFwd> events) throws SQLException {
        // When isReady and onOpen both return false, nothing is written and DBException reaches
        // the caller; the same exception inside the loop leaves every event not yet tried in the
        // map.
        if (!m_connector.isReady() && !m_connector.onOpen()) {
            throw new DBException("Can't connect");
        }
        Map<String, SEventFwd> failed = new LinkedHashMap<>();
        try (PreparedStatement ps = m_connector.getConnection().prepareStatement(SQL_REPLACE_EVENTS)) {
            RTLogger.print(6, SQL_REPLACE_EVENTS);
            Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();
            while (it.hasNext()) {
                SEventFwd se = it.next().getValue();
                ps.clearParameters();
                m_connector.prepInsertEvents(ps, se);
                try {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    int errorCode = e.getErrorCode();
                    if ((m_isOracle && errorCode == 1) || (!m_isOracle && (errorCode == 1062 || errorCode == 1582))) {
                        RTLogger.print(5, "Duplicate entry for key. ErrorCode=" + errorCode);
                        continue; // duplicate entry
                    }
                    if ((m_isOracle && errorCode == 12899) ||// ORA-12899 too large error
                            (m_connector.isReady() || m_connector.onOpen())) {
                        m_toThrow = e;
                        RTLogger.print(1, "DB error Indication insert: " + errorCode, e);
                        StringBuffer sb = new StringBuffer("" + se.getID());
                        sb.append(' ').append(se.getSource()).append(' ').append(se.getText());
                        RTLogger.print(2, sb);
                        //all other errors - remove one message
                        it.remove();
                        failed.put(se.getID(), se);
                    } else {
                        throw new DBException("Can't connect");
                    }
                }
            }
        }
        return failed;
    }

    protected Map<String, SEventFwd> loopInsertEventExt(Map<String, SEventFwd> events) throws SQLException {
        if (!m_connector.isReady() && !m_connector.onOpen()) {
            throw new DBException("Can't connect");
        }
        Map<String, SEventFwd> failed = new LinkedHashMap<>();
        try (PreparedStatement ps = m_connector.getConnection().prepareStatement(SQL_REPLACE_EVENTS_EXT)) {
            RTLogger.print(6, SQL_REPLACE_EVENTS_EXT);
            Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();
            while (it.hasNext()) {
                SEventFwd se = it.next().getValue();
                ps.clearParameters();
                m_connector.prepInsertEventsExt(ps, se);
                try {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    int errorCode = e.getErrorCode();
                    if ((m_isOracle && errorCode == 1) || (!m_isOracle && (errorCode == 1062 || errorCode == 1582))) {
                        RTLogger.print(5, "SQLCode: Duplicate entry for key." + errorCode);
                        continue; // duplicate entry
                    }
                    if ((m_connector.isReady() || m_connector.onOpen())) {
                        // The full error is logged only when its message differs from the last
                        // recorded one, so a run of identical failures produces one stack trace
                        // while each affected event still gets a short line.
                        if (m_toThrow == null || !m_toThrow.getMessage().equals(e.getMessage())) {
                            m_toThrow = e;
                            RTLogger.print(1, "DB error Indication insert or update: " + errorCode, e);
                        }
                        StringBuffer sb = new StringBuffer(" AFI: ");
                        sb.append(se.getID());
                        sb.append(' ').append(se.getSource()).append(' ').append(se.getText());
                        RTLogger.print(2, sb);
                        //all other errors - remove one message
                        it.remove();
                        failed.put(se.getID(), se);
                    } else {
                        throw new DBException("Can't connect");
                    }
                }
            }
        }
        return failed;
    }

    /**
     * Drains a spill queue: each event is written to EVENTS and then EVENTS_EXT with two reused
     * statements and removed only when both succeed, while events in state D are dropped unstored.
     * saveTrigger becomes true whenever the queue shrank. A failing event stays queued for the
     * next attempt, and if the statements cannot be prepared the pass is skipped with a
     * detail-level log.
     */
    public void tryInsertEvent(Queue<SEventFwd> events, AtomicBoolean saveTrigger) {
        int before = events.size();
        RTLogger.print(3, "unsaved indications queue size:" + before);
        HashMap<Integer, List<String>> errors = new HashMap<>();
        try (PreparedStatement ps1 = m_connector.getConnection().prepareStatement(SQL_REPLACE_EVENTS);
             PreparedStatement ps2 = m_connector.getConnection().prepareStatement(SQL_REPLACE_EVENTS_EXT)) {
            Iterator<SEventFwd> it = events.iterator();
            while (it.hasNext()) {
                SEventFwd sef = it.next();
                try {
                    if (sef.getState() == 'D') {
                        //deleted indications are dropped without storing
                        it.remove();
                        saveTrigger.set(true);
                    } else {
                        //other state
                        ps1.clearParameters();
                        m_connector.prepInsertEvents(ps1, sef);
                        ps1.executeUpdate();
                        ps2.clearParameters();
                        m_connector.prepInsertEventsExt(ps2, sef);
                        ps2.executeUpdate();
                        //stored successfully, so remove it from the queue
                        it.remove();
                        saveTrigger.set(true);
                    }
                } catch (SQLException e) {
                    // Failures are grouped by SQL error code, the first entry of each list being
                    // that code's message and the rest the event IDs.
                    int errorCode = e.getErrorCode();
                    List<String> arr = errors.get(errorCode);
                    if (arr == null) {
                        arr = new LinkedList<String>();
                        arr.add(e.getMessage());
                        errors.put(errorCode, arr);
                    }
                    arr.add(sef.getID());
                }
            }
        } catch (Exception e) {
            RTLogger.print(6, "", e);
        }
    }

    /**
     * Name of the spill file under srv/etc that storeInFile writes and loadFromFile reads back.
     */
    public String m_bkpIndiFile = "failed_inserts.dat";
    /**
     * Last non-duplicate insert error seen by the row-by-row loops; loopInsertEventExt compares
     * messages against it to limit repeated logging.
     */
    protected SQLException m_toThrow;

    /**
     * Overwrites the spill file with the whole queue, each event serialised by sendSv2 in queue
     * order. For an empty queue the freshly truncated file is deleted; if deletion fails a single
     * zero byte is written so the file is still present. Write errors are logged and the queue is
     * left as it was.
     */
    public void storeInFile(Queue<SEventFwd> events) {
        File dir = new File("srv/etc");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File bkpFile = new File(dir, m_bkpIndiFile);
        try (NEDataOutputStream dos = new NEDataOutputStream(new FileOutputStream(bkpFile, false))) { // <- HERE WE REWRITE THE FILE
            if (events.size() == 0) {
                if (!bkpFile.delete()) { // DELETE FILE IF THE QUEUE IS EMPTY
                    dos.write(0); // Lets file exist
                }
            } else {
                for (SEventFwd sef : events) {
                    sef.sendSv2(dos);
                }
                dos.flush();
            }
        } catch (Throwable e) {
            RTLogger.print(2, "can't write " + m_bkpIndiFile, e);
        }
    }
    /**
     * Base name of the size-rotated text dumps in srv/etc/afi; the pattern below matches names
     * like failed_inserts.7 in any letter case and captures the number.
     */
    public String m_archIndiFile = "failed_inserts";
    public File m_currentArchIndiFile = null;

    Pattern pattern_m_archIndiFile = Pattern.compile(m_archIndiFile + "\\.(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Appends one event in IndicationPrinter's export format to the current dump. The target is
     * chosen again when none is known, it was removed, or it exceeds 1048576 bytes (1 MiB): the
     * highest numbered dump is taken, and one numbered a step higher is started if that too is
     * over the limit. With failed_inserts.1 and failed_inserts.3 present and .3 over 1 MiB,
     * writing continues in failed_inserts.4; with no dumps, failed_inserts.1 is created.
     */
    public void printInFile(SEventFwd sef) {
        File dir = new File("srv/etc/afi");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            if (m_currentArchIndiFile == null || !m_currentArchIndiFile.exists() || m_currentArchIndiFile.length() > 1048576) {//if no archIndiFile or it is >1MB - find Last version
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return pattern_m_archIndiFile.matcher(name).matches();
                    }
                });
                int max = 0;
                if (files == null || files.length == 0) {//if no archive files
                    max++;
                    m_currentArchIndiFile = new File(dir, m_archIndiFile + "." + max);
                } else {
                    for (File t : files) {
                        Matcher matcher = pattern_m_archIndiFile.matcher(t.getName());
                        if (matcher.matches()) {
                            String intText = matcher.group(1);
                            try {
                                // A number too large for an int makes parseInt throw, and the
                                // empty catch skips that file, so it is never chosen.
                                int i = Integer.parseInt(intText);
                                if (i > max) {
                                    max = i;
                                    m_currentArchIndiFile = t;
                                }
                            } catch (Throwable ex) {
                            }
                        }
                    }
                    if (m_currentArchIndiFile != null && m_currentArchIndiFile.length() > 1048576) {
                        max++;
                        m_currentArchIndiFile = new File(dir, m_archIndiFile + "." + max);
                    }
                }
            }
            try (FileOutputStream fos = new FileOutputStream(m_currentArchIndiFile, true)) {
                IndicationPrinter ip = new IndicationPrinter();
                ip.export(sef, fos);
            }
        } catch (Throwable e) {
            RTLogger.print(2, "can't write " + m_archIndiFile, e);
        }
    }

    /**
     * Reads back the file written by storeInFile, decoding events with readSv2 until no bytes
     * remain. A missing directory or unreadable file yields an empty queue; a read error keeps the
     * events decoded so far and logs only the file path.
     */
    public ConcurrentLinkedQueue<SEventFwd> loadFromFile() {
        ConcurrentLinkedQueue<SEventFwd> events = new ConcurrentLinkedQueue<>();
        File dir = new File("srv/etc");
        if (!dir.exists() || !dir.isDirectory()) {
            return events;
        }
        File bkpFile = new File(dir, m_bkpIndiFile);
        if (!bkpFile.exists() || !bkpFile.canRead()) {
            return events;
        }
        try (NEDataInputStream dis = new NEDataInputStream(new FileInputStream(bkpFile))) {
            while (dis.available() > 0) {
                SEventFwd sef = new SEventFwd();
                sef.readSv2(dis);
                events.offer(sef);
            }
        } catch (Exception e) {
            RTLogger.print(3, "Failed to read indications from " + bkpFile.getAbsolutePath());
        }
        return events;
    }

    

    
	/**
	 * Archives flagged events in rounds: EVENTS_TEMP is emptied, filled with flagged IDs under the
	 * write lock, then the archive connector copies the matching rows into the archive tables and
	 * deletes them from the live ones. Rounds repeat while one collects at least 9999 IDs, so
	 * 25000 flagged rows on MySQL give rounds of 10000, 10000 and 5000. An SQLException ends
	 * archiving with DBException after EVENTS_TEMP is truncated.
	 */
	public void archiveMessages() {
    	RTLogger.print(1, "Archiving started");
    	long start = System.currentTimeMillis(); 
        int rowcount = 10000;
        // Deletes from the archive extension and archive tables any rows whose IDs are in the
        // current batch; only the Oracle extension path runs these two statements.
        StringBuilder sqlG_go = new StringBuilder();
        sqlG_go.append("DELETE FROM ").append(DB.EVENTS_EXT_A).append(" WHERE ").append(DB.EVENT_ID_E)
                .append(" IN (").append("SELECT ID FROM EVENTS_TEMP)");
        StringBuilder sqlD_go = new StringBuilder();
        sqlD_go.append("DELETE FROM ").append(DB.EVENTS_A_TABLE).append(" WHERE ").append(DB.EVENT_ID)
                .append(" IN (").append("SELECT ID FROM EVENTS_TEMP)");
        while (rowcount >= 9999) {
        	try {
        		try {
        			// Clears rows left by an interrupted earlier round; a failure here is ignored,
        			// and the finally block truncates again after the round.
        			m_connectorArchive.execute(SQL_TRUNCATE_TEMP_IDS);
        		}catch(Throwable e) {
        		}
        		// rowcount is the number of IDs inserted into EVENTS_TEMP, which drives the loop
        		// condition.
        		m_updateState.writeLock().lock();
        		try {
                    rowcount = m_connectorUpdate.execute(SQL_INSERT_TEMP_IDS);
        		} finally {
        			m_updateState.writeLock().unlock();
        		}

            	if (m_isOracle) {
            		if (m_isEventEXT) {
                		// Oracle order: drop archive copies of the batch first, because the plain
                		// INSERT has no IGNORE, then copy the main rows, clear and copy the
                		// extension rows, and finally delete live extension rows before live
                		// events, so each live row is deleted only after its copy statement has
                		// run.
                		m_connectorArchive.insertBatchNoTransaction(new String[]{
                				sqlD_go.toString(),
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX,
                				sqlG_go.toString(),
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX_EXT,
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX_EXT,
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX
                			});
                	} else {
                		m_connectorArchive.insertBatchNoTransaction(new String[]{
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX,
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX
                			});
                	}
            		
            	} else {
            		// MySQL order: copy events and extension rows with INSERT IGNORE, then delete
            		// extension rows before events; both deletes join EVENTS_TEMP, which still
            		// holds this batch.
            		if (m_isEventEXT) {
                		m_connectorArchive.insertBatchNoTransaction(new String[]{
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX, 
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX_EXT,  
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX_EXT,
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX
                			});
                	} else {
                		m_connectorArchive.insertBatchNoTransaction(new String[]{
                				SQL_INSERT_ARCHIVE_EVENTS_PREFIX, 
                				SQL_DELETE_ARCHIVED_EVENTS_PREFIX
                			});
                	}
            	} 
       
            	
                RTLogger.print(2, rowcount + " archived indications.");
            } catch (SQLException e) {
                RTLogger.print(1, "Failed to archive indications2", e);
                throw new DBException(e.getMessage());
            }        
	        finally {
	        	try {
	            	m_connectorArchive.execute(SQL_TRUNCATE_TEMP_IDS);
	        	} catch (Throwable e) {
	        		// ignore
	        	}
		    	RTLogger.print(1, "Archiving finished (" + (System.currentTimeMillis() - start) + ") ms");
	        }
        }
	}
    

    // ----------------------------------------
    // for ServerEngine
    // ----------------------------------------
    public void archiveInDB(Map<String, SEventFwd> events) {
    	// Skipped entirely while another guarded write runs, the caller's map keeping its entries.
    	// Otherwise the IDs are copied and the map cleared under its lock, the events are flagged
    	// D in one batch under the write lock, and a DeleteTask is submitted to the server pool, a
    	// failed submission being ignored. If flagging fails, the IDs go back through
    	// markToSetDeleted and a DBException carrying the original stack trace is thrown.
    	if (connectorUpdateIsRunning.compareAndSet(false, true)) {
	        try {
	            ArrayList<String> origIDs = new ArrayList<>(events.size());
	            synchronized (events) {
	                origIDs.addAll(events.keySet()); // copy events to process
	                events.clear();
	            }
	
	            try {
	            	m_updateState.writeLock().lock();
	            	try {
	                    setDeleteFlagPrepared(origIDs);
	            	} finally {
	            		m_updateState.writeLock().unlock();
	            	}
                    try {
	                	DeleteTask dt = new DeleteTask(ServerEngine.getInstance().getDB());
	                	ServerThreadPool.getInstance().submit(dt);
	                } catch (Throwable th) {
	                }
	            } catch (Throwable e) {
	                ServerEngine.getInstance().getEventsRouter().getEventOperations().markToSetDeleted(origIDs);
	                RTLogger.print(1, "DB error by archiving: ", e);
	                DBException dbException = new DBException(e.getMessage());
	                dbException.setStackTrace(e.getStackTrace());
	                throw dbException;
	            }
	        } finally {
	        	connectorUpdateIsRunning.compareAndSet(true, false);
	        }
    	}
    }
    
    public void deleteInDB(final Map<String, SEventFwd> events) {
        if (connectorUpdateIsRunning.compareAndSet(false, true)) {
        	try {
		    	ArrayList<String> origIDs = new ArrayList<>(events.size());
		        synchronized (events) {
		            origIDs.addAll(events.keySet()); // copy events to process
		            events.clear();
		        }
		        // Deletes in chunks of 500 IDs, so 1234 IDs give chunks of 500, 500 and 234. The
		        // first failing chunk stops the loop and hands every ID of the call to
		        // markToDelete, including chunks already processed, then throws DBException with
		        // the original stack trace.
		        int limit = 500;    // IDs per delete statement
		        ArrayList<String> aT = new ArrayList<>(limit);
		        int i = 0;
		        while (i < origIDs.size()) {
		            aT.clear();
		            int j = 0;
		            for (; j < limit && i < origIDs.size(); i++, j++) {
		                aT.add(origIDs.get(i));
		            }
		            try {
		                deleteEvents(aT);
		            } catch (Throwable e) {
		                ServerEngine.getInstance().getEventsRouter().getEventOperations().markToDelete(origIDs);
		                RTLogger.print(1, "DB error by deleting: ", e);
		                DBException dbException = new DBException(e.getMessage());
		                dbException.setStackTrace(e.getStackTrace());
		                throw dbException;
		            }
		        }
        	} finally {
        		connectorUpdateIsRunning.compareAndSet(true, false);
        	}
        }
    }

    /**
     * Same chunking as deleteInDB but through deleteEventsSpecial; errors are swallowed, nothing
     * is handed back and the remaining chunks still run.
     */
    public void deleteInDBSpecial(final Map<String, SEventFwd> events) {
        if (connectorUpdateIsRunning.compareAndSet(false, true)) {
        	try {
		    	ArrayList<String> origIDs = new ArrayList<>(events.size());
		        synchronized (events) {
		            origIDs.addAll(events.keySet()); // copy events to process
		            events.clear();
		        }
		        int limit = 500;    // IDs per delete statement
		        ArrayList<String> aT = new ArrayList<>(limit);
		        int i = 0;
		        while (i < origIDs.size()) {
		            aT.clear();
		            int j = 0;
		            for (; j < limit && i < origIDs.size(); i++, j++) {
		                aT.add(origIDs.get(i));
		            }
		            try {
		                deleteEventsSpecial(aT);
		            } catch (Throwable e) {
		                
		            }
		        }
        	} finally {
        		connectorUpdateIsRunning.compareAndSet(true, false);
        	}
        }        
    }    
    
        
    /**
     * Wraps each ID as a one-element parameter row and sets STATE D for all of them in one batch
     * on the update connector; an SQLException is logged and rethrown as DBException.
     */
    protected void setDeleteFlagPrepared(List<String> events) {
        int size = events.size();
        List<Object[]> ackList = new ArrayList<>(size);
        for (String messageID : events) {
            ackList.add(new Object[]{messageID});
        }
        try {
            m_connectorUpdate.insertBatchPrepared(SQL_SETDELETES_EVENT, ackList);
        } catch (SQLException e) {
            RTLogger.print(1, "DB error by set deleted: ", e);
            throw new DBException(e.getMessage());
        }
    }   
    
 
    /**
     * Removes events, then their extension rows when EVENTS_EXT is in use, then their annotations,
     * each as one batch of single-ID deletes. The annotation delete uses the connector's
     * NoTransaction batch variant while the other two use the plain one. Any failure is logged at
     * detail level and surfaces as DBException.
     */
    public void deleteEvents(List<String> events) {
        List<Object[]> ids = new ArrayList<>(events.size());
        for (String id : events) {
            ids.add(new Object[]{id});
        }
       
        try {        	
        	m_connectorUpdate.insertBatchPrepared("DELETE FROM EVENTS WHERE ID = ?", ids);
        	if (m_isEventEXT) {
        		m_connectorUpdate.insertBatchPrepared("DELETE FROM EVENTS_EXT WHERE ID_E = ?", ids);
        	}       	
        	m_connectorUpdate.insertBatchPreparedNoTransaction("DELETE FROM ANNOTATIONS WHERE ID = ?", ids);
        } catch (SQLException e) {
            RTLogger.print(5, "Failed to archive indications", e);
            throw new DBException(e.getMessage());
        }
    }    
        
    /**
     * Like deleteEvents but leaves ANNOTATIONS untouched and only logs failures.
     */
    public void deleteEventsSpecial(List<String> events) {
        List<Object[]> ids = new ArrayList<>(events.size());
        for (String id : events) {
            ids.add(new Object[]{id});
        }
       
        try {        	
        	m_connectorUpdate.insertBatchPrepared("DELETE FROM EVENTS WHERE ID = ?", ids);
        	if (m_isEventEXT) {
        		m_connectorUpdate.insertBatchPrepared("DELETE FROM EVENTS_EXT WHERE ID_E = ?", ids);
        	}       	      	
        } catch (SQLException e) {
            RTLogger.print(5, "Failed to clean indications", e);
        }
    }    

    public void updateActiveDuplicates(Map<String, SEventFwd> events) {
        // Snapshot and clear the pending map under its lock, then write the new TIME, DUPL and
        // STIME values in one call; on any failure the events are handed back through
        // markToUpdateInDBCount and the error is only logged, not thrown.
        if (connectorUpdateIsRunning.compareAndSet(false, true)) {
        	try {
        		ArrayList<SEventFwd> tempArr;
        		synchronized (events) {
        			tempArr = new ArrayList<>(events.values());
        			events.clear();
        		}
        		long start = System.currentTimeMillis();
        		try {
        			m_connectorUpdate.updateDuplicates(SQL_UPDATE_DUPLICATES_EVENT, tempArr);
        		} catch (Throwable e) {
        			ServerEngine.getInstance().getEventsRouter().getEventOperations().markToUpdateInDBCount(tempArr);
        			RTLogger.print(1, "Update DC DB error", e);
        		} finally {
        			// Elapsed time is in whole seconds by integer division, so only runs of 3000
        			// ms or more are logged; 2999 ms gives 2 and stays silent.
        			long delta = (System.currentTimeMillis() - start) / 1000;
        			if (delta > 2) {
        				RTLogger.print(4, "DB update DC finished. Size: " + tempArr.size());
        			}
        		}
        	} finally {
        		connectorUpdateIsRunning.compareAndSet(true, false);
        	}
        }
    }    
    
    public void acknowledgeMessagesByMsg(Map<String, SEventFwd> messages) {
        if (connectorUpdateIsRunning.compareAndSet(false, true)) {
        	try {
        		Map<String, SEventFwd> messagesTemp = new LinkedHashMap<>(messages.size());
        		List<Object[]> updList = new ArrayList<>(messages.size());
        		List<Object[]> updList2 = new ArrayList<>(messages.size());
        		int size = 0;
        		synchronized (messages) {
        			size = messages.size();
        			messagesTemp.putAll(messages);
        			messages.clear();
        		}
        		// Each event gets its annotation flag set and contributes two rows: its state
        		// character as a one-letter string with its ID for EVENTS, and its T9 value with
        		// its ID for EVENTS_EXT.
        		for (Map.Entry<String, SEventFwd> stringSEventFwdEntry : messagesTemp.entrySet()) {
        			SEventFwd message = stringSEventFwdEntry.getValue();
        			message.setAnnotationFlag(true);
        			updList.add(new Object[]{"" + message.getState(), message.getID()});
        			updList2.add(new String[]{message.getT9(), message.getID()});
        		}
        		if (size > 0) {
        			try {
        				// The state batch runs before the T9 batch; if either throws, the whole
        				// snapshot goes back through markAcknByNewMsg and a DBException follows.
        				m_connectorUpdate.insertBatchPrepared(SQL_CLOSE_EVENT, updList);
        				m_connectorUpdate.insertBatchPrepared(SQL_CLOSE_EVENT2, updList2);

        			} catch (SQLException e) {
        				ServerEngine.getInstance().getEventsRouter().getEventOperations().markAcknByNewMsg(messagesTemp);
        				RTLogger.print(1, "DB error by closing: ", e);
        				throw new DBException(e.getMessage());
        			}  
        		}
        	} finally{
        		connectorUpdateIsRunning.compareAndSet(true, false);
        	}
        }
    }        
    
    

    // ---------------------------------------------- 
    // Readers UI ServerEngine
    // ----------------------------------------------   
    
    
    public List<User> readUsers() {
        // Each row of the users-with-roles query becomes a User through User.createUser, carrying
        // its ROLENAME; the query is an inner join, so a user whose ROLE_ID matches no role is not
        // returned.
        ArrayList<User> list = new ArrayList<>();
        try {
            LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_USERS);
            list.ensureCapacity(ll.size());
            for (Map<String, Object> m : ll) {
                User bu = User.createUser(m);
                list.add(bu);
            }

            return list;
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while reading users");
            throw new DBException(e.getMessage());
        }
    }

    public void saveUser(User user) {
        try {
            String sql;
            Object[] params;
            // Chooses insert or update by counting rows with the user's ID. The login is stored in
            // lower case and the role is resolved by name through a scalar subquery, which yields
            // NULL for a name absent from ROLES. The insert is positional, so its ten values must
            // follow the USERS column order: ID, login, password, first and last name, role,
            // email, phone, pager, active.
            String c = queryCount("SELECT COUNT(*) AS COUNT FROM USERS WHERE ID = ?", new Object[]{user.getId()});

            if (c.equals("0")) {
                sql = "INSERT INTO USERS VALUES(?,?,?,?,?,"
                        + "(SELECT ID FROM ROLES WHERE ROLENAME = ?),?,?,?,?)";
                params = new Object[]{
                        user.getId(),
                        user.getLoginName().toLowerCase(),
                        user.getEncryptedPwd(),
                        user.getFirstName(),
                        user.getLastName(),
                        user.getRoleName(),
                        user.getEmail(),
                        user.getPhone(),
                        user.getPager(),
                        user.getActive()};
            } else {
                sql = "UPDATE USERS SET LOGIN = ?"
                        + ", PASSWORD = ?"
                        + ", FIRSTNAME = ?"
                        + ", LASTNAME = ?"
                        + ", ROLE_ID = (SELECT ID FROM ROLES WHERE ROLENAME = ?)"
                        + ", EMAIL = ?"
                        + ", PHONE = ?"
                        + ", PAGER = ?"
                        + ", ACTIVE = ?"
                        + " WHERE ID = ?";
                params = new Object[]{
                        user.getLoginName().toLowerCase(),
                        user.getEncryptedPwd(),
                        user.getFirstName(),
                        user.getLastName(),
                        user.getRoleName(),
                        user.getEmail(),
                        user.getPhone(),
                        user.getPager(),
                        user.getActive(),
                        user.getId()};
            }
            m_connectorOperator.execute(sql, params);
        } catch (SQLException e) {
            RTLogger.print(5, "error saving user " + user.getId() + ", " + user.getLoginName().toLowerCase(), e);
            throw new DBException(e.getMessage());
        }
    }

    public void deleteUser(User user) {
        try {
            String sql = "DELETE FROM USERS WHERE ID = ?";
            m_connectorOperator.execute(sql, new Object[]{user.getId()});
        } catch (SQLException e) {
            RTLogger.print(5, "error deleting user " + user.getId() + ", " + user.getLoginName(), e);
            throw new DBException(e.getMessage());
        }

    }
    
    /**
     * Removes the AGENTS row and then the agent's AGENTS_EXT row through deleteAgentCM; its
     * assignments are removed only by deleteAgentAssignments.
     */
    public void deleteAgent(String agentID) {
        try {
            String sql = "DELETE FROM AGENTS WHERE ID = ?";
            m_connectorOperator.execute(sql, new Object[]{agentID});
            deleteAgentCM(agentID);
        } catch (SQLException e) {
            RTLogger.print(5, "error deleting Agent " + agentID, e);
            throw new DBException(e.getMessage());
        }

    }    

    /**
     * Each role is followed by a query for its rights; readUserRights logs errors and returns an
     * empty list, so a role whose rights cannot be read is returned without rights instead of
     * failing.
     */
    public List<UserRole> readRoles() {
        List<UserRole> list = new LinkedList<>();
        try {
            LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_ROLES);
            for (Map<String, Object> m : ll) {
                UserRole role = UserRole.createRole(m);
                role.addRights(readUserRights(role.getID()));
                list.add(role);
            }
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while reading user: ", e);
            throw new DBException(e.getMessage());
        }
        return list;
    }

    // ROLES
    public void saveRole(UserRole role) {
        // Upserts the role row, then, only when the rights list is non-null, replaces all its
        // RIGHTS rows: the old ones are deleted first and the new ones inserted as one batch. A
        // null list keeps the stored rights, while an empty list removes them all.
        try {
            int c = Integer.parseInt(queryCount("SELECT COUNT(*) AS COUNT FROM ROLES WHERE ID = ?", new Object[]{role.getID()}));
            if (c == 0) {
                m_connectorOperator.execute(SQL_INSERT_USERROLE, new Object[]{role.getID(), role.getName(),
                    role.getDescription()});
            } else {
                m_connectorOperator.execute(SQL_UPDATE_USERROLE, new Object[]{role.getName(), role.getDescription(), role.getID()});
            }
            List<UserRight> list = role.getRights();
            if (list != null) {
                String sql = "DELETE FROM RIGHTS WHERE ROLE_ID = ?";
                m_connectorOperator.execute(sql, new Object[]{role.getID()});
                List<Object[]> rights = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    UserRight ur = list.get(i);
                    Object[] row;

                    // Each level becomes three 0/1 columns with exactly one set: level 1 gives
                    // 1,0,0, level 2 gives 0,1,0, level 3 gives 0,0,1, and any other level is
                    // stored like level 1. Each row takes its role ID from the right itself, not
                    // from role.getID().
                    switch (ur.getLevel()) {
                        case 1:
                            row = new Object[]{ur.getRoleID(), ur.getItemID(), 1, 0, 0};
                            break;
                        case 2:
                            row = new Object[]{ur.getRoleID(), ur.getItemID(), 0, 1, 0};
                            break;
                        case 3:
                            row = new Object[]{ur.getRoleID(), ur.getItemID(), 0, 0, 1};
                            break;
                        default:
                            row = new Object[]{ur.getRoleID(), ur.getItemID(), 1, 0, 0};
                            break;
                    }
                    rights.add(row);
                }
                if (!rights.isEmpty()) {
                    m_connectorOperator.insertBatchPrepared("INSERT INTO RIGHTS VALUES (?,?,?,?,?)", rights);
                }
            }
        } catch (SQLException e) {
            RTLogger.print(5, "error saving role " + role.getID() + ", " + role.getName(), e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Inserts positionally as ID, name and description; a duplicate ID surfaces as DBException.
     */
    public void addItem(final int item, final String name, final String description) {
        try {
            String roleSQL = "INSERT INTO ITEMS VALUES(?,?,?)";

            m_connectorOperator.execute(roleSQL, new Object[]{item, name, description});
        } catch (SQLException e) {
            RTLogger.print(5, "error add item " + item, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Deletes the role row first and then its rights rows, as two separate statements.
     */
    public void deleteRole(UserRole role) {
        try {
            String sql = "DELETE FROM ROLES WHERE ID = ?";
            m_connectorOperator.execute(sql, new Object[]{role.getID()});

            String sqlRights = "DELETE FROM RIGHTS WHERE ROLE_ID = ?";
            m_connectorOperator.execute(sqlRights, new Object[]{role.getID()});
        } catch (SQLException e) {
            RTLogger.print(5, "error deleting role " + role.getID() + ", " + role.getName(), e);
            throw new DBException(e.getMessage());
        }
    }

    public void deleteItem(final int itemID) {
        try {
            // Item rows are removed by their numeric ID; RIGHTS rows naming the item are not
            // touched here.
            String sql = "DELETE FROM ITEMS WHERE ID = " + itemID;
            m_connectorOperator.execute(sql);
        } catch (SQLException e) {
            RTLogger.print(5, "error deleting item " + itemID, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Parameters are name, description and then the ID for the WHERE clause.
     */
    public void updateItem(final int item, final String name, final String description) {
        try {
            String roleSQL = "UPDATE ITEMS SET NAME=?, DESCRIPTION=? WHERE ID=?";
            m_connectorOperator.execute(roleSQL, new Object[]{name, description, item});
        } catch (SQLException e) {
            RTLogger.print(5, "error updating item " + item, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Each ITEMS row becomes a UItem built from the row map; a query error surfaces as
     * DBException.
     */
    public List<UItem> readItems() {
        ArrayList<UItem> list = new ArrayList<>();
        try {
            LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_ITEMS);
            list.ensureCapacity(ll.size());
            for (Map<String, Object> m : ll) {
                UItem uitem = new UItem(m);
                list.add(uitem);
            }

            return list;
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while reading items: ", e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Loads every power group, then runs one PGITEMS query per group; each PGI text is parsed with
     * PGItem.parse, and a row that fails to parse is logged and skipped without dropping its
     * group. Groups are keyed by ID, so a repeated ID keeps the last row read, and SQLExceptions
     * reach the caller.
     */
    public Map<String, PowerGroup> readPowerGroups() throws SQLException {
        Map<String, PowerGroup> res = new HashMap<>();
        LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_POWERGROUPS);
        for (Map<String, Object> m : ll) {
            PowerGroup pg = new PowerGroup(m);
            LinkedList<Map<String, Object>> li = m_connectorOperator.query(SQL_SELECT_POWERGROUPS_ITEMS + " WHERE PGID=?", new Object[]{pg.m_ID});
            Iterator<Map<String, Object>> it2 = li.iterator();
            while (it2.hasNext()) {
                try {
                    final Map<String, Object> m2 = it2.next();
                    String actionStr = (String) m2.get("PGI");
                    PGItem pgi = PGItem.parse(actionStr);
                    pg.add(pgi);
                } catch (Throwable th) {
                    RTLogger.print(1, "PGItem parsing error: ", th);
                }

            }

            res.put(pg.m_ID, pg);
        }
        return res;
    }

    /**
     * For each group: upsert the PGROUPS row, replace its PGITEMS rows with the items' text forms
     * when the item list is non-null, and link the group to roleID in PGRIGHTS unless that link
     * exists. The first SQLException stops the loop with DBException, and groups handled before it
     * stay saved.
     */
    public void savePowerGroups(String roleID, List<PowerGroup> groups) {
        for (PowerGroup pg : groups) {
            try {
                int c = Integer.parseInt(queryCount("SELECT COUNT(*) AS COUNT FROM PGROUPS WHERE ID = ?", new Object[]{pg.m_ID}));
                if (c == 0) {
                    String roleSQL = "INSERT INTO PGROUPS VALUES(?,?,?)";
                    m_connectorOperator.execute(roleSQL, new Object[]{pg.m_ID, pg.m_name, pg.m_description});
                } else {
                    String roleSQL = "UPDATE PGROUPS SET NAME = ?, DESCRIPTION = ?  WHERE ID = ?";
                    m_connectorOperator.execute(roleSQL, new Object[]{pg.m_name, pg.m_description, pg.m_ID});
                }
                List<PGItem> list = pg.getAllItems();
                if (list != null) {
                    String dellOld = "DELETE FROM PGITEMS WHERE PGID = ?";
                    m_connectorOperator.execute(dellOld, new Object[]{pg.m_ID});
                    for (PGItem ur : list) {
                        String sqlRights = "INSERT INTO PGITEMS VALUES (?,?)";
                        m_connectorOperator.execute(sqlRights, new Object[]{pg.m_ID, ur.toString()});
                    }
                }
                c = Integer.parseInt(queryCount("SELECT COUNT(*) AS COUNT FROM PGRIGHTS WHERE ROLEID = ? and PGID = ?", new Object[]{roleID, pg.m_ID}));
                if (c == 0) {
                    String rightsSQL = "INSERT INTO PGRIGHTS VALUES (?,?)";
                    m_connectorOperator.execute(rightsSQL, new Object[]{roleID, pg.m_ID});
                }

            } catch (SQLException e) {
                RTLogger.print(5, "error saving PG " + pg.m_ID, e);
                throw new DBException(e.getMessage());
            }
        }
    }

    /**
     * Builds a multi-map from each role ID to its group IDs through HashMapMap.putV.
     */
    public HashMapMap<String, String> readPGRights() throws SQLException {
        HashMapMap<String, String> map = new HashMapMap<String, String>();
        LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_POWERGROUPS_RIGHTS);
        for (Map<String, Object> m : ll) {
            map.putV((String) m.get("ROLEID"), (String) m.get("PGID"));
        }
        return map;
    }

    /**
     * Inserts one link without checking for an existing one; errors are only logged.
     */
    public void savePGRights(String roleID, int pgid) {
        try {
            String sql = "INSERT INTO PGRIGHTS VALUES(?,?)";
            m_connectorOperator.execute(sql, new Object[]{roleID, pgid});
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while inserting PGRIGHT: ", e);
        }
    }

    /**
     * Removes the given links for the role, then groups no longer linked to any role, then items
     * whose group is gone; the item clean-up runs last so it also catches items of the groups
     * deleted just before.
     */
    public void deletePGRights(String roleID, List<String> pgidList) {
        try {
            for (String id : pgidList) {
                String sql1 = "DELETE FROM PGRIGHTS WHERE RoleID=? and PGID=?";
                m_connectorOperator.execute(sql1, new Object[]{roleID, id});
            }
            String sql = "DELETE FROM PGROUPS WHERE ID NOT IN (SELECT DISTINCT PGID FROM PGRIGHTS)";
            m_connectorOperator.execute(sql);
            String sql2 = "DELETE FROM PGITEMS WHERE PGID NOT IN (SELECT DISTINCT ID FROM PGROUPS)";
            m_connectorOperator.execute(sql2);
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while deleting PGRIGHT: ", e);
            throw new DBException(e.getMessage());
        }
    }

    // USERS ROLES RIGHTS
    protected ArrayList<UserRight> readUserRights(String roleID) {
        // Returns the RIGHTS rows of one role as UserRight objects; on SQLException it logs and
        // returns an empty list.
        ArrayList<UserRight> list = new ArrayList<>();
        String sql = "SELECT * FROM RIGHTS WHERE ROLE_ID = ?";
        try {
            LinkedList<Map<String, Object>> ll = m_connectorOperator.query(sql, new Object[]{roleID});
            list.ensureCapacity(ll.size());
            for (Map<String, Object> m : ll) {
                UserRight ur = new UserRight(m);
                list.add(ur);
            }
        } catch (SQLException e) {
            RTLogger.print(1, "DB error while reading user: ", e);
        }
        return list;
    }

    // AGENTS
    public AgentCard[] readAgentCards() {
        // The array is sized to the row count and filled in query order; a failure surfaces as
        // DBException, so null is never returned.
        AgentCard[] res = null;
        try {
            LinkedList<Map<String, Object>> ll = m_connectorOperator.query(SQL_SELECT_AGENTS);
            res = new AgentCard[ll.size()];
            Iterator<Map<String, Object>> it = ll.iterator();
            int i = 0;
            while (it.hasNext()) {
                Map<String, Object> m = it.next();
                res[i] = new AgentCard(m);
                i++;
            }
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
        return res;
    }

    /**
     * Inserts when no AGENTS row has this ID and updates otherwise, storing the approved and
     * disabled flags as 1 or 0.
     */
    public void saveAgentCard(AgentCard ac) {
        try {
            String c = queryCount("SELECT COUNT(*) AS COUNT FROM AGENTS WHERE ID = ?", new Object[]{ac.getAgentID()});
            if (c.equals("0")) {
                int app = 0, dis = 0;
                if (ac.isApproved()) {
                    app = 1;
                }
                if (ac.isDisabled()) {
                    dis = 1;
                }
                StringBuffer sb2 = new StringBuffer();
                // Positional insert of nine or ten values in the order ID, host, IP, mode with
                // flags, description, label, OS, approved, disabled, and PORT when init found that
                // column. The placeholder count and the value array grow together, so both must
                // change if a column is added.
                sb2.append("INSERT INTO ").append(DB.AGENTS_TABLE).append(" VALUES(?,?,?,?,?,?,?,?,?");
                Object[] values = null;
                if (m_isAgentPortHERE) {
                    sb2.append(",?");
                    values = new Object[]{
                        ac.getAgentID()
                        , ac.getAgentHost()
                        , ac.getAgentIP()
                        , ac.getDefaultModeCombinedWithFlags()
                        , ac.getDescription()
                        , ac.getLabel()
                        , ac.getOSName()
                        , app
                        , dis
                        , ac.getAgentPort()
                    };
                } else {
                    values = new Object[]{
                        ac.getAgentID()
                        , ac.getAgentHost()
                        , ac.getAgentIP()
                        , ac.getDefaultModeCombinedWithFlags()
                        , ac.getDescription()
                        , ac.getLabel()
                        , ac.getOSName()
                        , app
                        , dis
                    };
                }
                sb2.append(')');
                String sql = sb2.toString();
                RTLogger.print(6, sb2);
                m_connectorOperator.execute(sql, values);
            } else {
                int app = 0, dis = 0;
                if (ac.isApproved()) {
                    app = 1;
                }
                if (ac.isDisabled()) {
                    dis = 1;
                }
                Object[] values = null;
                if (m_isAgentPortHERE) {
                    // Update values follow SQL_UPDATE_AGENT's placeholders: description, label,
                    // IP, host, mode, OS, approved, disabled, PORT when present, and the ID last
                    // for the WHERE clause; m_isAgentPortHERE chose both the statement and this
                    // array, so they agree.
                    values = new Object[]{
                        ac.getDescription()
                        , ac.getLabel()
                        , ac.getAgentIP()
                        , ac.getAgentHost()
                        , ac.getDefaultModeCombinedWithFlags()
                        , ac.getOSName()
                        , app
                        , dis
                        , ac.getAgentPort()
                        , ac.getAgentID()
                    };
                } else {
                    values = new Object[]{
                        ac.getDescription()
                        , ac.getLabel()
                        , ac.getAgentIP()
                        , ac.getAgentHost()
                        , ac.getDefaultModeCombinedWithFlags()
                        , ac.getOSName()
                        , app
                        , dis
                        , ac.getAgentID()
                    };
                }
                m_connectorOperator.execute(SQL_UPDATE_AGENT, values);
            }
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }

    // ANNOTATIONS
    public void saveAnnotations(HashMapMap<String, Annotation> annotations) {
        // Flattens the per-event annotation sets into rows of event ID, time, status and text, and
        // clears the source while holding its lock so annotations added later go to the next call.
        // The rows are written in one batch on the archive connector; if the batch throws, each
        // row is retried alone, and rows that fail again are only logged and kept nowhere.
        List<Object[]> data = new LinkedList<>();
        try {
            synchronized (annotations) {
                for (Map.Entry<String, Map<Annotation, Object>> en : annotations.entrySet()) {
                    String message_id = en.getKey();
                    Map<Annotation, Object> list = en.getValue();
                    for (Annotation a : list.keySet()) {
                        data.add(new Object[]{message_id, a.getTime(), a.getStatus(), a.getText()});
                    }
                }
                annotations.clear();
            }
            m_connectorArchive.insertBatchPrepared(SQL_INSERT_ANNOTATION, data);
        } catch (SQLException e) {
            RTLogger.print(2, SQL_ERROR, e);
            for (Object[] arr : data) {
                try {
                    m_connectorArchive.execute(SQL_INSERT_ANNOTATION, arr);
                } catch (Throwable th) {
                    RTLogger.print(2, SQL_ERROR, e);
                }
            }
        }
    }

    //  HELP
    public ConcurrentHashMap<String, String> readHelp() {
        // Maps instruction IDs to help texts, skipping rows where either is null; a query error
        // surfaces as DBException.
        ConcurrentHashMap<String, String> helps = new ConcurrentHashMap<>();
        try {
            LinkedList<Map<String, Object>> l = m_connectorOperator.query(SQL_SELECT_HELPS);
            l.forEach(m -> {
                String text = (String) m.get("HELP");
                String id = (String) m.get("ID");
                if (text != null && id != null) {
                    helps.put(id, text);
                }
            });
            return helps;
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Wraps one assignment as an eight-value row in SQL_INSERT_ASSIGNMENT order, with the current
     * time in the fifth position and 0 in the sixth, and saves it through the batch path.
     */
    public void saveAssignment(String id, String agentID, String assignment, String user, String type, int lock) {
        Object[] data = new Object[]{
            id,
            agentID,
            assignment,
            type,
            System.currentTimeMillis(),
            0,
            user,
            lock,
        };
        List<Object[]> list = new ArrayList<>(1);
        list.add(data);
        saveAssignments(list);
    }

    /**
     * Inserts all rows in one batch on the operator connector through the NoTransaction variant;
     * failures surface as DBException.
     */
    public void saveAssignments(List<Object[]> data) {
        try {
            RTLogger.print(5, SQL_UPDATE_ASSIGNMENT + data);
            m_connectorOperator.insertBatchPreparedNoTransaction(SQL_INSERT_ASSIGNMENT, data);
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Sends a single row through the batch update; the array order follows the
     * SQL_UPDATE_ASSIGNMENT placeholders.
     */
    public void updateAssignment(String id, String assignment, String user, int lock, long utime) {
        Object[] data = new Object[]{
            assignment, // ASSIGNMENT=?, 
            utime, // UTIME=? 
            user, // USER=? 
            lock, // _LOCK=? 
            id, // WHERE ID=?"
        };
        List<Object[]> list = new ArrayList<>(1);
        list.add(data);
        updateAssignments(list);
    }

    public void updateAssignments(List<Object[]> data) {
        try {
            m_connectorOperator.insertBatchPreparedNoTransaction(SQL_UPDATE_ASSIGNMENT, data);
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }
    
    /**
     * Each parameter row must hold exactly one ID for the single placeholder of
     * SQL_DELETE_ASSIGNMENT.
     */
    public void deleteAssignments(List<Object[]> ids) {
        try {        
        	m_connectorOperator.insertBatchPreparedNoTransaction(SQL_DELETE_ASSIGNMENT, ids);
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }    
    
    /**
     * Renames every assignment whose ASSIGNMENT value equals oldname, stamping utime and user;
     * rows are matched by name, not by ID.
     */
    public void renamePackage(String oldname, String newName, String user, long utime) {
    	
        Object[] data = new Object[]{
        	newName, // ASSIGNMENT=?, 
            utime, // UTIME=? 
            user, // USER=? 
            oldname, // WHERE ASSIGNMENT=?"
        };    	
        try {
        	m_connectorOperator.execute(SQL_RENAME_ASSIGNMENT, data);
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    } 
    

    
    public void deleteAssignment(String id) {
        try {        	
        	m_connectorOperator.execute(SQL_DELETE_ASSIGNMENT, new Object[] {id});
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }    
    
    public void deleteAgentAssignments(String agentID) {
        try {        	
        	m_connectorOperator.execute(SQL_DELETE_ASSIGNMENTS_FOR_AGENT, new Object[] {agentID});
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }    
    
    /**
     * Deletes by name and type together, so same-named rows of another type remain.
     */
    public void deleteAssignment(String name, String type) {
        try {        	
        	m_connectorOperator.execute(SQL_DELETE_ASSIGNMENT_BYNAMEANDTYPE, new Object[] {name, type});
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
    }     
    
    public List<Assignment> loadAssignments() {
        ArrayList<Assignment> listRes = new ArrayList<>();
        try {
            List<Map<String, Object>> list = m_connectorOperator.query(SQL_SELECT_ASSIGNMENTS);
            listRes.ensureCapacity(list.size());
            for (Map<String, Object> row : list) {
                // Assignment.getInstance may return null for a row, and such rows are skipped.
                Assignment obj = Assignment.getInstance(row);
                if (obj != null) {
                    listRes.add(obj);
                }
            }
        } catch (SQLException e) {
            RTLogger.print(1, SQL_ERROR, e);
            throw new DBException(e.getMessage());
        }
        return listRes;
    }    
    
    
    // -------------------
    // SQL based Util's, Perf
    // -------------------
    
    public void insertPerfData(long time, String fields, String db, String className, String[] values) throws SQLException {

        // Builds an INSERT for db.className with the time as first value and one placeholder per
        // supplied value, then queues it on the perf insert thread instead of executing it here.
        // The unquoted field list is kept for PerfSQL.
        String originalFields=fields;
        if (m_isOraclePERF) {
            fields="\"" + fields;
            fields = fields.replace(",", ",\"");
            fields = fields.replace("/*", "\"/*");                    
        } else {
            fields="`" + fields;
            fields = fields.replace(",", ",`");
            fields = fields.replace("/*", "`/*");        	
        }

        // Slot 0 holds the time, so values[i] goes to slot i+1, and the SQL gets the time's
        // placeholder before the loop appends one per value.
        Object[] valuesObjArr = new Object[values.length+1];
        StringBuilder prepsql = new StringBuilder();
        valuesObjArr[0] = time;
        prepsql.append("INSERT INTO ").append(db).append('.').append(className).append(" (").append(fields).append(") VALUES (").append("?").append(", ");
        for (int i = 0; i < values.length; i++) {
            String val = values[i];
            // Normalises decimal separators for the target database: on MySQL "3,5" becomes "3.5",
            // on Oracle "3.5" becomes "3,5". Each value is then bound as a Long if it parses as
            // one, else as a Double, else as text, so "12" binds 12L, the MySQL "3,5" binds 3.5,
            // and the Oracle "3.5" ends as the string "3,5" because Double.parseDouble rejects the
            // comma.
            Matcher m = patternDoublesDDF.matcher(val);
            if (m.matches() && !m_isOraclePERF) { //to decimal point format
                val = val.replace(',', '.');
            }
            Matcher m2 = patternDoublesDDF2.matcher(val);
            if (m2.matches() && m_isOraclePERF) { //to decimal comma format
                val = val.replace('.', ',');
            }

            try {
                long v = Long.parseLong(val);
                valuesObjArr[i + 1] = v;
            } catch (NumberFormatException e) {
                try {
                    double d = Double.parseDouble(val);
                    valuesObjArr[i + 1] = d;
                } catch (NumberFormatException nfe) {
                    valuesObjArr[i + 1] = val;
                }
            }
            prepsql.append('?');
            if (i != values.length - 1) {
                prepsql.append(", ");
            }
        }
        prepsql.append(')');
		// Values are formatted into the log only at level 6 or above, with nulls shown as NULL.
		if (RTLogger.getCurrentLevel() >= 6) {
			StringBuffer sb = new StringBuffer("PERF SQL: ");
			sb.append(prepsql); sb.append(" ");
			for (Object obj : valuesObjArr) {
				if (obj == null) {
					obj = "NULL";
				}
				sb.append(obj).append(',');
			}
			RTLogger.print(6, sb);
		}
		
		PerfSQL psql = new PerfSQL(className, originalFields, prepsql.toString());
		m_perfBuffer.queuePerf(psql, valuesObjArr);
		// The insert thread is restarted on the same buffer if it is missing or has died, so
		// queued rows keep being drained.
		if (m_perfThread == null || !m_perfThread.isAlive()) {
			m_perfThread = new Thread(m_perfBuffer, "PerfIns");
			m_perfThread.start();
		}
   }    

    /**
     * Strips one surrounding quote of the dialect's kind, re-quotes the name, and reads at most
     * one row only to obtain column metadata, so an empty table still yields its columns. Each
     * column becomes a DDFField with a zero-based index, JDBC column 1 getting index 0, plus its
     * type name and precision. SQLException is logged and rethrown as DBException.
     */
    public List<DDFField> getPerfTableMetaData(String tableName) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        if (m_isOraclePERF ) {
        	if (tableName.startsWith("\"")) {
        		tableName=tableName.substring(1);
        	}
        	if (tableName.endsWith("\"")) {
        		tableName=tableName.substring(0, tableName.length()-1);
        	}        	
            sb.append(m_perfDBName).append(".\"").append(tableName).append("\" where rownum<=1");	
        } else {
        	if (tableName.startsWith("`")) {
        		tableName=tableName.substring(1);
        	}
        	if (tableName.endsWith("`")) {
        		tableName=tableName.substring(0, tableName.length()-1);
        	}        	
            sb.append(m_perfDBName).append(".`").append(tableName).append("` limit 1");
        }

        ArrayList<DDFField> al = new ArrayList<>();
        try (Statement stMain = m_connector_perf2.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stMain.executeQuery(sb.toString())) {

            ResultSetMetaData rsMD = rs.getMetaData();

            int size = rsMD.getColumnCount();
            al.ensureCapacity(size);
            for (int i = 1; i <= size; i++) {
                DDFField field = new DDFField(rsMD.getColumnName(i), i - 1);
                field.setType(rsMD.getColumnTypeName(i));
                field.setSize(rsMD.getPrecision(i));
                al.add(field);
            }
        } catch (SQLException e) {
            RTLogger.print(3, "Error getting meta information for table: " + tableName, e);
            throw new DBException(e.getMessage());
        }
        return al;
    }

    /**
     * Lists performance tables, from USER_TABLES on Oracle or SHOW TABLES on MySQL whose single
     * result column holds the name, and maps each upper-cased name to its column metadata. One
     * metadata query per table follows, and any failure aborts with DBException.
     */
    public HashMapArray<String, DDFField> getPerfTables() {
        HashMapArray<String, DDFField> res = new HashMapArray<>();
        String sql = "SHOW TABLES FROM " + m_perfDBName;
        if (m_isOraclePERF ) {
        	try {
        		LinkedList<Map<String, Object>> ll = m_connector_perf2.query("SELECT TABLE_NAME FROM USER_TABLES");
        		for (Map<String, Object> row:ll) {
                	String tableName=(String)row.get("TABLE_NAME");
                    List<DDFField> ddfFields = getPerfTableMetaData(tableName);
                    res.put(tableName.toUpperCase(), ddfFields);
        		}
        	} catch (SQLException e) {
        		throw new DBException(e.getMessage());
        	}
        } else {
        	try {
        		List<Map<String, Object>> l = m_connector_perf2.query(sql);
                for (Map<String, Object> row : l) {
                    String tableName = (String) row.values().toArray()[0];
                    List<DDFField> ddfFields = getPerfTableMetaData(tableName);
                    res.put(tableName.toUpperCase(), ddfFields);
                }
        	} catch (SQLException e) {
        		throw new DBException(e.getMessage());
        	}
        }
        return res;
    }

    /**
     * Same listing without metadata; any error is swallowed and the names gathered so far are
     * returned.
     */
    public List<String> getPerfTableNames() {
        List<String> res = new LinkedList<>();
        String sql = "SHOW TABLES FROM " + m_perfDBName;
        if (m_isOraclePERF ) {
        	try {
        		LinkedList<Map<String, Object>> ll = m_connector_perf2.query("SELECT TABLE_NAME FROM USER_TABLES");
        		for (Map<String, Object> row:ll) {
                	String tableName=(String)row.get("TABLE_NAME");
                	res.add(tableName);
        		}
        	} catch (Throwable th) {
        	}
        } else {
        	try {
        		List<Map<String, Object>> l = m_connector_perf2.query(sql);
                for (Map<String, Object> row : l) {
                    String tableName = (String) row.values().toArray()[0];
                    res.add(tableName);
                }
        	} catch (Throwable th) {
        	}            
        }
        return res;
    }    



    /**
     * Pass-throughs to the second perf connector; the overload below forwards the timeout as
     * given.
     */
    public int executePerf2(String sql) throws SQLException {
        return m_connector_perf2.execute(sql);
    }

    public int executePerf2(String sql, int timeoutSec) throws SQLException {
        return m_connector_perf2.execute(sql, timeoutSec);
    }

    /**
     * Logs the failing SQL text before rethrowing, so the caller still sees the original
     * SQLException.
     */
    public List<Map<String, Object>> queryPerf2(String sql) throws SQLException {
        try {
            return m_connector_perf2.query(sql);
        } catch (SQLException e) {
            RTLogger.print(4, "Error query PERF DB: " + sql, e);
            throw e;
        }
    }

    /**
     * Runs a query on the main connector; an SQLException is logged at detail level and an empty
     * list is returned, so callers cannot tell an error from no rows.
     */
    public List<Map<String, Object>> select(String sql) {
        List<Map<String, Object>> records = new ArrayList<>();
        try {
            records = m_connector.query(sql);
        } catch (SQLException e) {
            RTLogger.print(6, "" + e.getMessage());
        }
        return records;
    }

    /**
     * Forwards to queryDirect on the second perf connector with the timeout; the empty list made
     * first is replaced by the connector's result.
     */
    public List<Map<String, Object>> selectPerfDirect(String sql, int timeoutSeconds) throws SQLException {
        List<Map<String, Object>> records = new ArrayList<>();
        records = m_connector_perf2.queryDirect(sql, timeoutSeconds);
        return records;
    }

    /**
     * Same as selectPerfDirect but on the operator connector.
     */
    public List<Map<String, Object>> selectDirect(String sql, int timeoutSeconds) throws SQLException {
        List<Map<String, Object>> records = new ArrayList<>();
        records = m_connectorOperator.queryDirect(sql, timeoutSeconds);
        return records;
    }

    /**
     * Runs a statement on the operator connector and returns its count.
     */
    public int executeDirect(String sql) throws SQLException {
        return m_connectorOperator.execute(sql);
    }

    /**
     * Reads the ACTIONS table through select, so errors give an empty list.
     */
    public List<Map<String, Object>> queryActionRights() {
        return select(SQL_ACTIONS_RIGHTS);
    }

    public boolean isEnabled() {
        return m_dbEnabled.get();
    }
    
    /**
     * Only a false-to-true change acts: the five main connectors are enabled and an internal
     * message is submitted whose key ends in ENABLE and whose close mask is the DISABLE key. The
     * perf connectors are not touched; enableDB_PERF handles them.
     */
    public void enableDB() {
    	if (m_dbEnabled.compareAndSet(false, true)) {
    	    m_connector.setEnabled(true);
    	    m_connectorArchive.setEnabled(true);
    	    m_connector4Master.setEnabled(true);
    	    m_connectorOperator.setEnabled(true);
    	    m_connectorUpdate.setEnabled(true);
        	SEventFwd sm = SMessage.createMessage(1, 1, "BOOM_SERVER", "DB", "RUNTIME", "DB is enabled");
        	sm.setKey("BOOM_SERVER:RUNTIME:DB:ENABLE");
        	sm.setCloseMask("BOOM_SERVER:RUNTIME:DB:DISABLE");
        	ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
    	}
    }
    
    /**
     * Mirror of enableDB: a true-to-false change disables the same five connectors and submits a
     * message whose key and close mask are swapped relative to the enable message.
     */
    public void disableDB() {
    	if (m_dbEnabled.compareAndSet(true, false)) {
    	    m_connector.setEnabled(false);
    	    m_connectorArchive.setEnabled(false);
    	    m_connector4Master.setEnabled(false);
    	    m_connectorOperator.setEnabled(false);
    	    m_connectorUpdate.setEnabled(false);
        	SEventFwd sm = SMessage.createMessage(5, 1, "BOOM_SERVER", "DB", "RUNTIME", "DB is disabled");
        	sm.setKey("BOOM_SERVER:RUNTIME:DB:DISABLE");
        	sm.setCloseMask("BOOM_SERVER:RUNTIME:DB:ENABLE");
        	ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
    	}
    }    
    
    /**
     * Toggles both perf connectors without changing m_dbEnabled or sending a message.
     */
    public void enableDB_PERF() {
	    m_connector_perf.setEnabled(true);
	    m_connector_perf2.setEnabled(true);
    }
    
    public void disableDB_PERF() {
	    m_connector_perf.setEnabled(false);
	    m_connector_perf2.setEnabled(false);
    }

	public Connector getConnectorArchive() {
		return m_connectorArchive;
	}
	
	
	
	// ---------------------
	// AgentOutagePolicy -- O_Agents
	// ---------------------	

	
	protected String SQL_selectAgOutPolicies = "SELECT * FROM O_AGENTS ORDER BY STARTTIME";
	/**
	 * O_AGENTS statements; the selection returns policies ordered by STARTTIME.
	 */
	protected String SQL_deleteAgOutPolicy = "DELETE FROM O_AGENTS WHERE ID = ?";
	
	
	/**
	 * Builds one policy per row; an SQLException is logged and an empty list is returned.
	 */
	public List<AgentOutagePolicy> readAgentOutagePolicies() {
		List<AgentOutagePolicy> policies = new LinkedList<>();
		try {
			LinkedList<Map<String, Object>> res = m_connectorOperator.query(SQL_selectAgOutPolicies);
			for(Map<String, Object> row:res) {
				AgentOutagePolicy aop = new AgentOutagePolicy(row);
				policies.add(aop);
			}
		} catch (SQLException e) {
			RTLogger.print(1, "Error reading O_AGENTS", e);
		}
		return policies;
	}
	
	/**
	 * Returns true when at least one row was deleted; SQLException reaches the caller.
	 */
	public boolean deleteAgentOutagePolicy(String id) throws SQLException {
		boolean res = false;
		int cnt = m_connectorOperator.execute(SQL_deleteAgOutPolicy, new Object[]{id} );
		if (cnt > 0) res = true;
		return res;
	}
	
	/**
	 * MySQL upsert with eleven positional values; on Oracle setOracleQueries replaces it with a
	 * MERGE after this initialiser has run.
	 */
	protected String SQL_REPLACE_AgOutPolicies = 
            "REPLACE INTO O_AGENTS (`ID`,`AGENTID`,`PATTERNS`,`STARTTIME`,`EXPDURATION`,`ENDTIME`,`ENABLED`,`DISABLEDBY`,`ACTION`,`POSTACTION`,`INTERVAL` ) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?)"
            ;
	
	public void saveAgentOutagePolicies(List<AgentOutagePolicy> list) throws SQLException {
		List<Object[]> values = new ArrayList<>(list.size());
		// Each policy becomes an eleven-value row in the column order of
		// SQL_REPLACE_AgOutPolicies, with the start time and the interval both taken from its time
		// interval and ENABLED stored as 1 or 0. All rows go in one batch, and SQLException
		// reaches the caller.
		for(AgentOutagePolicy ap:list) {
			// `ID`,`AGENTID`,`PATTERNS`,`STARTTIME`,`EXPDURATION`,`ENDTIME`,`ENABLED`,`DISABLEDBY`,`ACTION`,`POSTACTION`,`INTERVAL`
			
			values.add( new Object[] {
					ap.getID(), 
					ap.getAgentID(), 
					ap.getFiltersAsString(), 
					ap.getTimeInterval().getFirstStart(), 
					ap.getExpectedDuration(), 
					ap.getIsEndTime(), 
					(ap.isEnabled()? 1:0), 
					ap.getDisabledBy(), 
					ap.getAction(), 
					ap.getPostAction(),
					ap.getTimeInterval().getInterval()
			});
		}
		m_connectorOperator.insertBatchPreparedNoTransaction(SQL_REPLACE_AgOutPolicies, values);
	}

	// ----------------------
	// AgentCM
	// ----------------------
	
	protected String SQL_selectAll_AgentCM = "SELECT * FROM AGENTS_EXT";
	protected String SQL_select_AgentCM = "SELECT * FROM AGENTS_EXT WHERE ID = ?";
	protected String SQL_delete_AgentCM = "DELETE FROM AGENTS_EXT WHERE ID = ?";
	/**
	 * MySQL upsert for AGENTS_EXT over 56 columns: ID, five named columns, then 10 BIGINT, 10 INT,
	 * 10 DOUBLE, 15 VARCHAR and 5 TIMESTAMP slots; saveAgentCMs supplies its values in this order.
	 */
	protected String SQL_REPLACE_AgentCM = "REPLACE INTO AGENTS_EXT (`ID`,`EMAIL`,`CONTACT`,`LIT`,`ACID`,`EID`,`BIGINT1`,`BIGINT2`,`BIGINT3`,`BIGINT4`,`BIGINT5`,`BIGINT6`,`BIGINT7`,`BIGINT8`,`BIGINT9`,`BIGINT10`,`INT1`,`INT2`,`INT3`,`INT4`,`INT5`,`INT6`,`INT7`,`INT8`,`INT9`,`INT10`,`DOUBLE1`,`DOUBLE2`,`DOUBLE3`,`DOUBLE4`,`DOUBLE5`,`DOUBLE6`,`DOUBLE7`,`DOUBLE8`,`DOUBLE9`,`DOUBLE10`,`VARCHAR1`,`VARCHAR2`,`VARCHAR3`,`VARCHAR4`,`VARCHAR5`,`VARCHAR6`,`VARCHAR7`,`VARCHAR8`,`VARCHAR9`,`VARCHAR10`,`VARCHAR11`,`VARCHAR12`,`VARCHAR13`,`VARCHAR14`,`VARCHAR15`,`TIMESTAMP1`,`TIMESTAMP2`,`TIMESTAMP3`,`TIMESTAMP4`,`TIMESTAMP5`) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Removes ID from each row before copying the rest, so ID never becomes an attribute; rows
	 * without an ID are skipped, null columns are not added, and values that AgentCardCM.add
	 * rejects with an exception are silently dropped. Results are keyed by the card's ID, and a
	 * query error gives an empty map after logging.
	 */
	public Map<String, AgentCardCM> readAgentCM() {
		Map<String, AgentCardCM> result = new HashMap<>();
		try {
			LinkedList<Map<String, Object>> res = m_connectorOperator.query(SQL_selectAll_AgentCM);
			for(Map<String, Object> row:res) {
				String id = (String)row.remove("ID");
				if (id != null) {
					AgentCardCM agCM = new AgentCardCM(id);
					for(Map.Entry<String, Object> en:row.entrySet()) {
						String colName = en.getKey();
						Object value = en.getValue();
						if (value != null) {
							try {
								agCM.add(colName, value);
							} catch (Exception e) {
							}
						}
					}		
					result.put(agCM.getID(), agCM);
				}
			}
		} catch (SQLException e) {
			RTLogger.print(1, "Error reading AGENTS_EXT", e);
		}
		return result;
	}
	
	/**
	 * Returns null when no row exists; the card is created on the first column of the first row,
	 * and ID is not removed here, so it is passed to add like any other column.
	 */
	public AgentCardCM readAgentCM(String id) {
		AgentCardCM agCM = null;
		try {
			LinkedList<Map<String, Object>> res = m_connectorOperator.query(SQL_select_AgentCM, new Object[]{ id });
			for(Map<String, Object> row:res) {
				for(Map.Entry<String, Object> en:row.entrySet()) {
					String colName = en.getKey();
					Object value = en.getValue();
					if (agCM == null) {
						agCM = new AgentCardCM(id);
					}
					if (value != null) {
						try {
							agCM.add(colName, value);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (SQLException e) {
			RTLogger.print(1, "Error reading AGENTS_EXT", e);
		}
		return agCM;
	}	
		
	/**
	 * Returns true when at least one AGENTS_EXT row was deleted; SQLException reaches the caller,
	 * as deleteAgent relies on.
	 */
	public boolean deleteAgentCM(String id) throws SQLException {
		boolean res = false;
		int cnt = m_connectorOperator.execute(SQL_delete_AgentCM, new Object[]{id} );
		if (cnt > 0) res = true;
		return res;
	}	
	
	/**
	 * Builds one 56-value row per card from getValue lookups by column name, in the REPLACE
	 * statement's order, and writes all rows in one batch.
	 */
	public void saveAgentCMs(Collection<AgentCardCM> list) throws SQLException {
		List<Object[]> values = new ArrayList<>(list.size());
		for(AgentCardCM ap:list) {
			values.add( new Object[] {
					ap.getID(), 
					ap.getValue("EMAIL"),
					ap.getValue("CONTACT"),
					ap.getValue("LIT"),
					ap.getValue("ACID"),
					ap.getValue("EID"), 
					ap.getValue("BIGINT1"), ap.getValue("BIGINT2"), ap.getValue("BIGINT3"), ap.getValue("BIGINT4"), ap.getValue("BIGINT5"), ap.getValue("BIGINT6"), ap.getValue("BIGINT7"), ap.getValue("BIGINT8"), ap.getValue("BIGINT9"), ap.getValue("BIGINT10"),
					ap.getValue("INT1"), ap.getValue("INT2"), ap.getValue("INT3"), ap.getValue("INT4"), ap.getValue("INT5"), ap.getValue("INT6"), ap.getValue("INT7"), ap.getValue("INT8"), ap.getValue("INT9"), ap.getValue("INT10"),
					ap.getValue("DOUBLE1"), ap.getValue("DOUBLE2"), ap.getValue("DOUBLE3"), ap.getValue("DOUBLE4"), ap.getValue("DOUBLE5"), ap.getValue("DOUBLE6"), ap.getValue("DOUBLE7"), ap.getValue("DOUBLE8"), ap.getValue("DOUBLE9"),ap.getValue("DOUBLE10"),
					ap.getValue("VARCHAR1"), ap.getValue("VARCHAR2"), ap.getValue("VARCHAR3"), ap.getValue("VARCHAR4"), ap.getValue("VARCHAR5"), ap.getValue("VARCHAR6"), ap.getValue("VARCHAR7"), ap.getValue("VARCHAR8"), ap.getValue("VARCHAR9"), ap.getValue("VARCHAR10"), ap.getValue("VARCHAR11"), ap.getValue("VARCHAR12"), ap.getValue("VARCHAR13"), ap.getValue("VARCHAR14"), ap.getValue("VARCHAR15"),
					ap.getValue("TIMESTAMP1"), ap.getValue("TIMESTAMP2"), ap.getValue("TIMESTAMP3"), ap.getValue("TIMESTAMP4"), ap.getValue("TIMESTAMP5")
			});
		}
		m_connectorOperator.insertBatchPreparedNoTransaction(SQL_REPLACE_AgentCM, values);
	}

	protected String SQL_selectAgentExtLabels = "SELECT * FROM AGENTS_EXT_LABELS";
	
	/**
	 * Maps AGENTS_EXT column names to their LABEL text, skipping rows missing either; a query
	 * error gives an empty map after logging.
	 */
	public Map<String, String> readAgentCMLabel() {
		Map<String, String> labels = new HashMap<>();
		try {
			LinkedList<Map<String, Object>> res = m_connectorOperator.query(SQL_selectAgentExtLabels);
			for(Map<String, Object> row:res) {
				String colName = (String)row.get("COLUMNNAME");
				String colLabel = (String)row.get("LABEL");
				if (colName!=null && colLabel!=null) {
					labels.put(colName, colLabel);
				}
			}
		} catch (SQLException e) {
			RTLogger.print(1, "Error reading AGENTS_EXT_LABELS", e);
		}
		return labels;
	}
	
}

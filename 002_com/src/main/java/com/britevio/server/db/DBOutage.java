/*
 * Stores server events, their extension rows and annotations in a separate set of outage tables
 * (O_EVENTS, O_EVENTS_EXT, O_ANNOTATIONS) by reusing the DB base class with its own statement
 * texts and connectors. getInstance creates one shared instance: the constructor loads MySQL
 * texts, and init picks MySQL or Oracle connectors from the "Driver" property, swapping in Oracle
 * texts if needed. Event saving, loading and annotation handling are passed to the superclass.
 * Deletion and archiving both remove rows outright. Duplicate-count updates and acknowledgements
 * share the connectorUpdateIsRunning guard on the update connector and hand failed batches to the
 * outage event operations so they can be retried.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.AgentCard;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.ext.ForwardManager;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.ArchiveDetails;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.HashMapMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Redirects the inherited DB logic to the O_ tables by replacing the statement texts and
 * connectors it works with.
 */
public class DBOutage extends DB {

	public static final String EVENTS_TABLE_O = "O_EVENTS";

	public static final String EVENTS_EXT_O       = "O_EVENTS_EXT";
	public static final String ANNOTATIONS_TABLE_O = "O_ANNOTATIONS";
	public static final String O_AGENTS = "O_AGENTS";

	/**
	 * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
	 * non-null value also sees the state init wrote before the instance was published.
	 */
	protected volatile static DBOutage m_dbo = null;

	/**
	 * Returns the shared instance, creating and initializing it on first use. With force set and
	 * an instance already present, init runs again, which rebuilds the connectors and re-reads the
	 * DB properties. On the very first call force has no extra effect, because init runs once
	 * either way.
	 */
	public static DBOutage getInstance(boolean force){
		if (m_dbo == null) {
			synchronized (DBOutage.class) {
				if (m_dbo == null){
					// The instance is initialized while still held in a local variable and only
					// then published. Other threads therefore never receive a half-initialized
					// object, and if init throws, m_dbo stays null so the next call tries again.
					DBOutage dbo = new DBOutage();
					dbo.init();
					m_dbo = dbo;
				}
			}
		}
		else{
			// The forced re-init runs outside the lock, so two concurrent forced calls can both
			// run init on the same instance.
			if(force){
				m_dbo.init();
			}
		}
		return m_dbo;
	}

	public DBOutage() {
		super();
		// The MySQL texts are loaded here, before init runs. setOracleQueries derives
		// SQL_INSERT_ANNOTATION from the MySQL text, so it depends on this call having happened
		// first.
		setMySQLQueries();
	}

	@Override
	public void disableDB() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void enableDB() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void disableDB_PERF() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void enableDB_PERF() {
		throw new RuntimeException("Not implemented");
	}

	public void setMySQLQueries(){
		SQL_UPDATE_ASSIGNMENT = "";
		SQL_UPDATE_ASSIGNMENT2 = "";
		SQL_SELECT_USERS = "";
		SQL_SELECT_ROLES = "";
		SQL_SELECT_ITEMS = "";
		SQL_SELECT_AGENTS = "";
		SQL_UPDATE_AGENT = "";

		SQL_INSERT_HELP = "";
		SQL_UPDATE_HELP = "";
		SQL_SELECT_HELP = "";
		SQL_SELECT_HELPS = "";

		SQL_INSERT_ASSIGNMENT = "";
		SQL_RENAME_ASSIGNMENT = "";
		SQL_DELETE_ASSIGNMENT = "";
		SQL_DELETE_ASSIGNMENTS_FOR_AGENT = "";
		SQL_DELETE_ASSIGNMENT_BYNAMEANDTYPE = "";
		SQL_SELECT_ASSIGNMENTS = "";

		SQL_SET_DELETE_FLAG_PREFIX = "";
		SQL_INSERT_ARCHIVE_EVENTS_PREFIX_EXT = "";
		SQL_DELETE_ARCHIVED_EVENTS_PREFIX_EXT = "";
		SQL_ACTIONS_RIGHTS = "";

		SQL_CREATE_TEMP_IDS = "";
		SQL_INSERT_TEMP_IDS = "";
		SQL_DROP_TEMP_IDS = "";
		SQL_TRUNCATE_TEMP_IDS = "";

		// The text ends with an opening quote, so whoever uses it must append the message ID and
		// the closing quote.
		sqlAnnotations = "SELECT * FROM " + ANNOTATIONS_TABLE_O + " WHERE ID = '";

		// Rows are classified by STATE: '-' means active, 'D' marks rows flagged as deleted, and
		// any other value counts as closed. This select therefore returns closed rows only.
		SQL_SELECT_CLOSED_EVENTS = "SELECT * FROM "+EVENTS_TABLE_O+" WHERE STATE <> '-' AND STATE <> 'D'";
		// The 25 placeholders bind in the column order listed here. MySQL REPLACE removes a row
		// with the same key and inserts the new one, so every column is rewritten.
		SQL_REPLACE_EVENTS = "REPLACE INTO "+EVENTS_TABLE_O+" (`ID`,`SERVICE`,`NODE`,`APPLICATION`,`OBJECT`,`MSGGRP`,`TIME`,`MSGKEY`,`ACKKEY`,`SEVERITY`,`DUPL`," +
				"`STATE`,`INSTRUCTIONID`,`AUTOACTION`,`OPACTION`,`STIME`,`SOURCE`,`VALUE`,`MONITOR`,`AGENTNODE`,`ANNOT`,`TYPE_A`,`TYPE_K`,`FTIME`,`MSGTEXT`)" +
				" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// MySQL REPLACE ... SET form keyed by ID_E, with 31 placeholders: ID_E, SRV, SRVTYPE and
		// EXTID, then T1 to T10, TFA and VFA, then CA1 to CA15.
		SQL_REPLACE_EVENTS_EXT = "REPLACE "+ EVENTS_EXT_O+" SET ID_E=?,SRV=?,SRVTYPE=?,EXTID=?,T1=?,T2=?,T3=?,T4=?,T5=?,T6=?,T7=?,T8=?,T9=?,T10=?, TFA=?,VFA=?, CA1=?,CA2=?,CA3=?,CA4=?,CA5=?,CA6=?,CA7=?,CA8=?,CA9=?,CA10=?,CA11=?,CA12=?,CA13=?,CA14=?,CA15=?";
		// Parameters bind as TIME, DUPL, STIME, then the event ID.
		SQL_UPDATE_DUPLICATES_EVENT = "UPDATE " + EVENTS_TABLE_O + " SET TIME = ?, DUPL = ?, STIME = ? WHERE ID = ?";
		SQL_SELECT_ACTIVE_EVENTS = "SELECT * FROM " + EVENTS_TABLE_O + " where STATE = '-'";
		SQL_SELECT_ACTIVE_EVENTS_EXT = "SELECT "+EVENTS_TABLE_O+".*, "+EVENTS_EXT_O+".* FROM "+EVENTS_TABLE_O+" LEFT JOIN "+ EVENTS_EXT_O +" ON "+EVENTS_TABLE_O+".ID="+ EVENTS_EXT_O +".ID_E WHERE "+EVENTS_TABLE_O+".STATE = '-'";

		SQL_INSERT_ANNOTATION = "INSERT INTO " + ANNOTATIONS_TABLE_O + " (`ID`,`TIME`,`STATUS`,`ANNOTATION`) VALUES(?,?,?,?)";
		SQL_UPDATE_ANNOTATION_COUNT = "UPDATE " + EVENTS_TABLE_O + " SET ANNOT=1 WHERE ID=?";

		// Parameters bind as the new state, then the ID, matching the two-element rows built in
		// acknowledgeMessagesByMsg.
		SQL_CLOSE_EVENT = "UPDATE "+EVENTS_TABLE_O+" SET STATE=? WHERE ID = ?";
		SQL_SELECT_CLOSED_EVENTS_EXT = "SELECT "+EVENTS_TABLE_O+".*, EVENTS_EXT_O.* FROM "+EVENTS_TABLE_O+" LEFT JOIN "+ EVENTS_EXT_O +" ON "+EVENTS_TABLE_O+".ID=EVENTS_EXT_O.ID_E WHERE "+EVENTS_TABLE_O+".STATE <> '-' AND "+EVENTS_TABLE_O+".STATE <> 'D'";

		//------------SELECT DELETED ------------------------------
		SQL_SETDELETES_EVENT = "UPDATE "+EVENTS_TABLE_O+" SET STATE='D' WHERE ID = ?";
		// Returns only the IDs of rows that carry the deleted marker 'D'.
		SQL_SELECT_DELETED = "SELECT ID FROM "+EVENTS_TABLE_O+" WHERE STATE='D'";

		// The text ends with an open IN list; the caller appends the quoted IDs and the closing
		// parenthesis.
		SQL_SET_DELETE_FLAG_PREFIX = "UPDATE " + EVENTS_TABLE_O + " SET STATE='D' WHERE ID IN (";

		SQL_SELECT_ACTIVE_EVENTS_EXT = "SELECT "+EVENTS_TABLE_O+".*, "+EVENTS_EXT_O+".* FROM "+EVENTS_TABLE_O+" LEFT JOIN "+ EVENTS_EXT_O +" ON "+EVENTS_TABLE_O+".ID="+ EVENTS_EXT_O +".ID_E WHERE "+EVENTS_TABLE_O+".STATE = '-'";
		SQL_SELECT_CLOSED_EVENTS_EXT = "SELECT "+EVENTS_TABLE_O+".*, "+EVENTS_EXT_O+".* FROM "+EVENTS_TABLE_O+" LEFT JOIN "+ EVENTS_EXT_O +" ON "+EVENTS_TABLE_O+".ID="+ EVENTS_EXT_O +".ID_E WHERE "+EVENTS_TABLE_O+".STATE <> '-' AND "+EVENTS_TABLE_O+".STATE <> 'D'";
		// Removes annotations whose event row no longer exists in O_EVENTS, for example after
		// deleteEventsSpecial has removed the events.
		SQL_DELETE_ANNOTATIONS_V2 = "DELETE FROM "+ANNOTATIONS_TABLE_O+" WHERE NOT EXISTS (SELECT 1 FROM "+EVENTS_TABLE_O+" WHERE "+ANNOTATIONS_TABLE_O+".ID = "+EVENTS_TABLE_O+".ID)";

	}

	@Override
	public void setOracleQueries(){
		// Oracle texts quote identifiers with double quotes so the upper-case column names match
		// exactly; the MySQL texts use backticks for the same purpose.
		SQL_UPDATE_ANNOTATION_COUNT = "UPDATE " + EVENTS_TABLE_O + " SET \"ANNOT\"=1 WHERE \"ID\"=?";
		SQL_UPDATE_DUPLICATES_EVENT = "UPDATE " + EVENTS_TABLE_O + " SET \"TIME\" = ?, \"DUPL\" = ?, \"STIME\" = ? WHERE \"ID\" = ?";
		SQL_DELETE_ANNOTATIONS_V2       = 	"DELETE FROM "+ANNOTATIONS_TABLE_O+" WHERE NOT EXISTS (SELECT 1 FROM "+EVENTS_TABLE_O+" WHERE "+ANNOTATIONS_TABLE_O+".\"ID\" = "+EVENTS_TABLE_O+".\"ID\")";
		// Builds the Oracle text by turning each backtick of the MySQL insert into a double quote.
		// Running it again on a forced re-init changes nothing, because no backticks are left.
		SQL_INSERT_ANNOTATION = SQL_INSERT_ANNOTATION.replace('`', '"');

		// A MERGE from DUAL stands in for MySQL REPLACE, binding the same 25 parameters in the
		// same order. On a match it updates only 13 columns: APPLICATION, OBJECT, MSGGRP, TIME,
		// SEVERITY, DUPL, STATE, INSTRUCTIONID, STIME, MONITOR, SERVICE, ANNOT and MSGTEXT. NODE,
		// MSGKEY, ACKKEY, AUTOACTION, OPACTION, SOURCE, VALUE, AGENTNODE, TYPE_A, TYPE_K and FTIME
		// keep their stored values.
		SQL_REPLACE_EVENTS = "MERGE INTO "+EVENTS_TABLE_O+" USING (SELECT ? \"ID\",? \"SERVICE\",? \"NODE\",? \"APPLICATION\",? \"OBJECT\",? \"MSGGRP\",? \"TIME\","
				+"? \"MSGKEY\",? \"ACKKEY\",? \"SEVERITY\",? \"DUPL\",? \"STATE\",? \"INSTRUCTIONID\",? \"AUTOACTION\",? \"OPACTION\",? \"STIME\",? \"SOURCE\",? \"VALUE\",? \"MONITOR\","
				+"? \"AGENTNODE\",? \"ANNOT\",? \"TYPE_A\",? \"TYPE_K\",? \"FTIME\",? \"MSGTEXT\""
				+" FROM DUAL) R ON (R.\"ID\" = "+EVENTS_TABLE_O+".\"ID\") WHEN MATCHED THEN UPDATE SET \"APPLICATION\"=R.\"APPLICATION\",\"OBJECT\"=R.\"OBJECT\",\"MSGGRP\"=R.\"MSGGRP\",\"TIME\"=R.\"TIME\","
				+"\"SEVERITY\"=R.\"SEVERITY\",\"DUPL\"=R.\"DUPL\",\"STATE\"=R.\"STATE\",\"INSTRUCTIONID\"=R.\"INSTRUCTIONID\",\"STIME\"=R.\"STIME\",\"MONITOR\"=R.\"MONITOR\","
				+"\"SERVICE\"=R.\"SERVICE\",\"ANNOT\"=R.\"ANNOT\",\"MSGTEXT\"=R.\"MSGTEXT\""
				+" WHEN NOT MATCHED THEN INSERT (\"ID\",\"SERVICE\",\"NODE\",\"APPLICATION\",\"OBJECT\",\"MSGGRP\",\"TIME\",\"MSGKEY\",\"ACKKEY\",\"SEVERITY\",\"DUPL\","
				+"\"STATE\",\"INSTRUCTIONID\",\"AUTOACTION\",\"OPACTION\",\"STIME\",\"SOURCE\",\"VALUE\",\"MONITOR\",\"AGENTNODE\",\"ANNOT\",\"TYPE_A\",\"TYPE_K\",\"FTIME\",\"MSGTEXT\")"
				+ " VALUES (R.\"ID\",R.\"SERVICE\",R.\"NODE\",R.\"APPLICATION\",R.\"OBJECT\",R.\"MSGGRP\",R.\"TIME\",R.\"MSGKEY\",R.\"ACKKEY\",R.\"SEVERITY\",R.\"DUPL\",R.\"STATE\",R.\"INSTRUCTIONID\""
				+",R.\"AUTOACTION\",R.\"OPACTION\",R.\"STIME\",R.\"SOURCE\",R.\"VALUE\",R.\"MONITOR\",R.\"AGENTNODE\",R.\"ANNOT\",R.\"TYPE_A\",R.\"TYPE_K\",R.\"FTIME\",R.\"MSGTEXT\")";

		// Binds the same 31 parameters in the same order as the MySQL form. On a match it updates
		// every column except the key ID_E; otherwise it inserts the full row.
		SQL_REPLACE_EVENTS_EXT = "MERGE INTO "+ EVENTS_EXT_O +" USING (SELECT ? \"ID_E\",? \"SRV\",? \"SRVTYPE\",? \"EXTID\",? \"T1\",? \"T2\",? \"T3\",? \"T4\",? \"T5\",? \"T6\",? \"T7\",? \"T8\",? \"T9\",? \"T10\", ? \"TFA\",? \"VFA\""
				+", ? \"CA1\",? \"CA2\",? \"CA3\",? \"CA4\",? \"CA5\",? \"CA6\",? \"CA7\",? \"CA8\",? \"CA9\",? \"CA10\",? \"CA11\",? \"CA12\",? \"CA13\",? \"CA14\",? \"CA15\""
				+" FROM DUAL) R ON (R.\"ID_E\" = "+ EVENTS_EXT_O +".\"ID_E\") WHEN MATCHED THEN UPDATE SET \"SRV\"=R.\"SRV\",\"SRVTYPE\"=R.\"SRVTYPE\",\"EXTID\"=R.\"EXTID\",\"T1\"=R.\"T1\""
				+",\"T2\"=R.\"T2\",\"T3\"=R.\"T3\",\"T4\"=R.\"T4\",\"T5\"=R.\"T5\",\"T6\"=R.\"T6\",\"T7\"=R.\"T7\",\"T8\"=R.\"T8\",\"T9\"=R.\"T9\",\"T10\"=R.\"T10\""
				+", \"TFA\"=R.\"TFA\",\"VFA\"=R.\"VFA\""
				+", \"CA1\"=R.\"CA1\",\"CA2\"=R.\"CA2\",\"CA3\"=R.\"CA3\",\"CA4\"=R.\"CA4\",\"CA5\"=R.\"CA5\",\"CA6\"=R.\"CA6\",\"CA7\"=R.\"CA7\",\"CA8\"=R.\"CA8\",\"CA9\"=R.\"CA9\",\"CA10\"=R.\"CA10\",\"CA11\"=R.\"CA11\",\"CA12\"=R.\"CA12\",\"CA13\"=R.\"CA13\",\"CA14\"=R.\"CA14\",\"CA15\"=R.\"CA15\""
				+" WHEN NOT MATCHED THEN INSERT (ID_E,SRV,SRVTYPE,EXTID,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10, TFA,VFA"
				+", CA1,CA2,CA3,CA4,CA5,CA6,CA7,CA8,CA9,CA10,CA11,CA12,CA13,CA14,CA15)"
				+" VALUES (R.ID_E,R.SRV,R.SRVTYPE,R.EXTID,R.T1,R.T2,R.T3,R.T4,R.T5,R.T6,R.T7,R.T8,R.T9,R.T10, R.TFA,R.VFA"
				+", R.CA1,R.CA2,R.CA3,R.CA4,R.CA5,R.CA6,R.CA7,R.CA8,R.CA9,R.CA10,R.CA11,R.CA12,R.CA13,R.CA14,R.CA15)";
	}

	//=========================ASSIGNMENTS HELP============================
	@Override
	public List<Assignment> loadAssignments(){
		throw new RuntimeException("Not implemented");
	}
	//=======================AGENT CARD====================================
	@Override
	public void saveAgentCard(AgentCard ac){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public AgentCard[] readAgentCards(){
		throw new RuntimeException("Not implemented");
	}
	//=======================USER ACTIONS========================
	@Override
	public List<Map<String, Object>> queryActionRights(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void saveRole(UserRole role){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteRole(UserRole role){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void saveUser(User user){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteUser(User user){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<UserRole> readRoles(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<User> readUsers(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<UItem> readItems(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void addItem(int item, String name, String description){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void updateItem(int item, String name, String description){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteItem(int itemID){
		throw new RuntimeException("Not implemented");
	}
	@Override
	protected ArrayList<UserRight> readUserRights(String roleID){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void updateAssignments(List<Object[]> data){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void updateAssignment(String id, String assignment, String user, int lock, long utime){
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void deleteAgentAssignments(String agentID){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void saveAssignments(List<Object[]> data){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void saveAssignment(
			String id,
			String agentID,
			String assignment,
			String user,
			String type,
			int lock)
	{
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteAssignment(String name, String type){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void renamePackage(String oldname, String newName, String user, long utime){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteAssignments(List<Object[]> ids){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteAgent(String agentID){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void deleteAssignment(String id){
		throw new RuntimeException("Not implemented");
	}
	//=======================MESSAGGES STUFF==================================
	@Override
	public ConcurrentHashMap<String, String> readHelp(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public Map<String, SEventFwd> saveEvents(Map<String, SEventFwd> events){
		return super.saveEvents(events);
	}
	@Override
	protected void setDeleteFlagPrepared(List<String> events){
	}
	@Override
	public void deleteEvents(List<String> events){

	}
	@Override
	public void deleteEventsSpecial(List<String> events){
		// A null or empty list returns before any statement is sent.
		if(events == null || events.size() == 0){return;}

		int size = events.size();
		List<Object[]> ackList = new ArrayList<Object[]>();
		// Each ID becomes a one-element parameter row, so each batch runs one DELETE per event.
		for (int i = 0; i < size; i++) {
			String messageID = events.get(i);
			ackList.add(new Object[]{messageID});
		}

		try {
			// Extension rows are deleted before the main rows. If the first batch throws, the main
			// rows are left untouched, so no extension row is left pointing at an event row that
			// was already removed.
			if(m_isEventEXT){
				m_connectorUpdate.insertBatchPrepared("DELETE FROM O_EVENTS_EXT WHERE ID_E = ?", ackList);
			}
			// A SQLException is logged and rethrown as the unchecked DBException, so callers do
			// not have to declare SQLException.
			m_connectorUpdate.insertBatchPrepared("DELETE FROM "+EVENTS_TABLE_O+" WHERE ID = ?", ackList);
		} catch (SQLException e) {
			RTLogger.print(1, "DB error by set deleted: " , e);
			throw new DBException(e.getMessage());
		}

	}
	@Override
	public void deleteInDBSpecial(Map<String, SEventFwd> events){
		if(events != null){
			try
			{
				// The keys are copied first so the same snapshot can be deleted in the database
				// and then removed from the map.
				ArrayList<String> ids = new ArrayList<String>(events.keySet());
				deleteEventsSpecial(ids);
				// This line is reached only if the delete succeeded. On any Throwable the error is
				// only logged and the entries stay in the map for a later attempt.
				events.keySet().removeAll(ids);
			}
			catch (Throwable e)
			{
				RTLogger.print(1, "DBOutage error by delete: ", e);
			}
		}

	}
	@Override
	public void deleteInDB(Map<String, SEventFwd> events){
		// Deleting from the outage tables and this general delete share one path, which physically
		// removes the rows.
		deleteInDBSpecial(events);
	}
	@Override
	public void archiveInDB(Map<String, SEventFwd> events) {
		// Archiving is handled the same way as deletion: the rows are removed and nothing is
		// copied elsewhere.
		deleteInDBSpecial(events);
	}

	@Override
	public Map<String, Object> getArchiveIDs() {
		throw new RuntimeException("Not implemented");
	}
	@Override
	public void archiveMessages(){
	}

	@Override
	public ConcurrentHashMap<String, SEventFwd> readActiveMessages(ForwardManager fm, EventOperations eo,
			ConcurrentHashMap<String, SEventFwd> activeMap){
		return super.readActiveMessages(fm, eo, activeMap);
	}
	@Override
	public void updateActiveDuplicates(Map<String, SEventFwd> events){
		// If an update or acknowledgement already holds the flag, the call returns at once and
		// leaves the events in the map for a later call, so only one of these batches uses the
		// update connector at a time.
		if (connectorUpdateIsRunning.compareAndSet(false, true)) {
			try {
				ArrayList<SEventFwd> tempArr = new ArrayList<SEventFwd>();
				// The map is copied and cleared under its own lock, so producers can keep adding
				// entries while the slow database call runs on the copy.
				synchronized (events) {
					tempArr.addAll(events.values());
					events.clear();
				}
				try {
					RTLogger.print(4, "DB update DC started : " + tempArr.size());
					m_connectorUpdate.updateDuplicates(SQL_UPDATE_DUPLICATES_EVENT, tempArr);
				} catch (Throwable e) {
					// Because the map was already cleared, failed entries are handed to the outage
					// event operations to be queued for another update attempt.
					ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().markToUpdateInDBCount(tempArr);
					RTLogger.print(1, "Update DC DB error", e);
				}
				finally{
					RTLogger.print(4, "DB update DC finished");
				}
			} finally {
				// The flag is released in the finally block, so any exception, including an Error,
				// cannot leave later updates and acknowledgements locked out.
				connectorUpdateIsRunning.compareAndSet(true, false);
			}
		}
	}
	@Override
	public void acknowledgeMessagesByMsg(Map<String, SEventFwd> messages){
		// This uses the same guard as updateActiveDuplicates. A concurrent call returns without
		// doing anything and leaves the messages queued.
		if (connectorUpdateIsRunning.compareAndSet(false, true)) {
			try {
				Map<String, SEventFwd> messagesTemp = new LinkedHashMap<String, SEventFwd>(messages.size());
				List<Object[]> updList = new ArrayList<Object[]>(messages.size());
				List<Object[]> updList2 = new ArrayList<Object[]>(messages.size());
				int size = 0;

				// The count is taken under the same lock as the copy, so it always matches what
				// was cleared. With a count of zero no statement is sent.
				synchronized (messages) {
					size = messages.size();
					messagesTemp.putAll(messages);
					messages.clear();
				}
				for (Map.Entry<String, SEventFwd> entry : messagesTemp.entrySet()) {
					SEventFwd message = entry.getValue();

					// Every message in the snapshot is flagged before the batches run, and the
					// flag stays set even if the batches later fail.
					message.setAnnotationFlag(true);

					// The state is converted to a String by concatenating it with an empty string.
					// It is bound first and the ID second, matching SQL_CLOSE_EVENT.
					updList.add(new Object[]{"" + message.getState(), message.getID()});
					// The second batch pairs each message's T9 value with its ID.
					updList2.add(new String[]{message.getT9(), message.getID()});
				}
				if (size > 0) {
					try {
						m_connectorUpdate.insertBatchPrepared(SQL_CLOSE_EVENT, updList);
						m_connectorUpdate.insertBatchPrepared(SQL_CLOSE_EVENT2, updList2);
					} catch (SQLException e) {
						// The whole snapshot is handed back for another attempt, even if
						// SQL_CLOSE_EVENT already succeeded and only the second batch failed.
						// After that the error is rethrown as a DBException.
						ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().markAcknByNewMsg(messagesTemp);
						RTLogger.print(1, "DB error by closing: ", e);
						throw new DBException(e.getMessage());
					}

				}
			} finally {
				// The finally block runs after the DBException is thrown, so a failed
				// acknowledgement still releases the guard.
				connectorUpdateIsRunning.compareAndSet(true, false);
			}
		}
	}
	/**
	 * копирует события и пытается записать их в БД,
	 * незаписанные помечаются для повторной записи
	 */
	@Override
	public Map<String, SEventFwd> failoverInsertEvents(Map<String, SEventFwd> events) throws SQLException {
		Map<String, SEventFwd> clone = new LinkedHashMap<String, SEventFwd>();
		// The copy is made under the map's lock, and loopInsertEvent then works on the copy
		// without holding that lock. This keeps writers to the map from waiting on the database.
		synchronized (events) {
			Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, SEventFwd> entry = it.next();
				clone.put(entry.getKey(), entry.getValue());
			}
		}
		// Both clone and failed are used after this call: keys left in clone and keys in failed
		// are removed from the source map, and the failed events are passed on for a later
		// attempt.
		Map<String, SEventFwd> failed = loopInsertEvent(clone);
		if(clone.size() != 0 || failed.size() <= 1)
		{
			synchronized (events) {
				events.keySet().removeAll(clone.keySet());
				events.keySet().removeAll(failed.keySet());
				// Marking happens while the map's lock is held, so producers cannot touch the map
				// until the failed events have been handed on.
				ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().markAsFailedInsertOrUpdate(failed.values());
			}
		}
		return clone;
	}
	/**
	 * копирует события и пытается записать их в расширенную таблицу,
	 * незаписанные помечаются для повторной записи
	 */
	@Override
	public void failoverInsertEventsExt(Map<String, SEventFwd> events) throws SQLException {
		Map<String, SEventFwd> clone = new LinkedHashMap<String, SEventFwd>();
		synchronized (events) {
			Iterator<Map.Entry<String, SEventFwd>> it = events.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, SEventFwd> entry = it.next();
				clone.put(entry.getKey(), entry.getValue());
			}
		}
		// This method follows the same copy, insert, remove and mark steps as
		// failoverInsertEvents, using the extension-row insert and returning nothing.
		Map<String, SEventFwd> failed = loopInsertEventExt(clone);
		if(clone.size() != 0 || failed.size() <= 1)
		{
			synchronized (events) {
				events.keySet().removeAll(clone.keySet());
				events.keySet().removeAll(failed.keySet());
				ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().markAsFailedInsertOrUpdate(failed.values());
			}
		}
	}

	// =============== FAILED INSERTS ================
	@Override
	public void tryInsertEvent(Queue<SEventFwd> events, AtomicBoolean saveTrigger){
		super.tryInsertEvent(events, saveTrigger);
	}
	@Override
	public void storeInFile(Queue<SEventFwd> events){
		super.storeInFile(events);
	}
	@Override
	public void printInFile(SEventFwd sef){
		super.printInFile(sef);
	}
	@Override
	public ConcurrentLinkedQueue<SEventFwd> loadFromFile(){
		return super.loadFromFile();
	}
	@Override
	protected Map<String, SEventFwd> loopInsertEvent(Map<String, SEventFwd> events) throws SQLException{
		return super.loopInsertEvent(events);
	}
	@Override
	protected Map<String, SEventFwd> loopInsertEventExt(Map<String, SEventFwd> events) throws SQLException{
		return super.loopInsertEventExt(events);
	}
	@Override
	public void saveAnnotations(HashMapMap<String, Annotation> annotations){
		super.saveAnnotations(annotations);
	}
	@Override
	public List<String> loadAnnotations(String messageID) throws SQLException{
		return super.loadAnnotations(messageID);
	}




	@Override
	public ConcurrentHashMap<String, SEventFwd> readAcknowledgedMessages(ForwardManager fm, EventOperations eo,
			ConcurrentHashMap<String, SEventFwd> closedMap){
		return super.readAcknowledgedMessages(fm, eo, closedMap);
	}



	@Override
	public ArchiveDetails readArchiveMessages(long start, long finish, String where, int timeout_seconds){
		throw new RuntimeException("Not implemented");
	}


	@Override
	public void saveEventsExt(Map<String, SEventFwd> sefList){
		super.saveEventsExt(sefList);
	}




	@Override
	public List<Map<String, Object>> queryPerf2(String sql) throws SQLException{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public int executePerf2(String sql) throws SQLException{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public List<Map<String, Object>> select(String sql){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public int executeDirect(String sql) throws SQLException{
		throw new RuntimeException("Not implemented");
	}
	@Override
	public int executeOnArchive(String sql) throws SQLException{
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<Map<String, Object>> selectDirect(String sql, int timeoutSeconds) throws SQLException{
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<Map<String, Object>> selectPerfDirect(String sql, int timeoutSeconds) throws SQLException{
		throw new RuntimeException("Not implemented");
	}
	@Override
	public String getMainDBname(){
		return super.getMainDBname();
	}
	@Override
	public String getPerfDBname(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public boolean isOnline(){
		return super.isOnline();
	}
	@Override
	public void init(){
		// These file names keep this instance's failed-insert backups separate from the ones the
		// base DB class uses.
		m_bkpIndiFile = "failed_inserts_o.dat";
		m_archIndiFile = "failed_inserts_o";
		// Matches archive names such as failed_inserts_o.12, capturing the digits "12", and
		// ignores case.
		pattern_m_archIndiFile = Pattern.compile(m_archIndiFile + "\\.(\\d+)", Pattern.CASE_INSENSITIVE);

		Properties dbprops = ServerEngine.getInstance().getServerProps().getDBProperties();

		String driver = dbprops.getProperty("Driver");
		// The connector type is chosen by substring match on the driver class name, and each
		// instance gets three separate connectors. A missing or unmatched driver ends init with a
		// DBException.
		if (driver != null && driver.contains("mysql")) {
			m_connector = new Connector(dbprops);
			m_connectorUpdate = new Connector(dbprops);
			m_connectorOperator = new Connector(dbprops);
		} else if (driver != null && driver.contains("oracle")) {
			m_isOracle = true;
			m_connector = new OraConnector(dbprops);
			m_connectorUpdate = new OraConnector(dbprops);
			m_connectorOperator = new OraConnector(dbprops);
		} else {
			RTLogger.print(1, "Unsupported driver: " + driver);
			throw new DBException("Unsupported driver: " + driver);
		}

		// Only the main connector is checked for readiness. If it is not ready, init throws after
		// logging, and getInstance leaves no instance published.
		boolean isOK = m_connector.isReady();

		if (isOK) {
			// Extension support is switched on unconditionally here. The active and closed selects
			// are replaced by their join versions, and this must happen before any event reads.
			m_isEventEXT = true;
			SQL_SELECT_ACTIVE_EVENTS = SQL_SELECT_ACTIVE_EVENTS_EXT;
			SQL_SELECT_CLOSED_EVENTS = SQL_SELECT_CLOSED_EVENTS_EXT;

			// setOracleQueries runs after the constructor has loaded the MySQL texts, because the
			// Oracle annotation insert is built from them.
			if(m_isOracle){
				setOracleQueries();
			}

			m_mainDBName = dbprops.getProperty(DBProperties.M_DB_NAME);
			try{
				// The probe query checks that O_EVENTS and its STATE and STIME columns can be
				// read. Any SQLException here is reported as the outage DB being absent.
				m_connector.query("SELECT STATE FROM "+EVENTS_TABLE_O+" WHERE STIME=0");
			}catch(SQLException ex){
				throw new DBException("OutageDB in not present");
			}
			RTLogger.print(1, "DB is ready");

		} else
		{
			RTLogger.print(1, "DB is NOT ready");
			throw new DBException("Can't connect to the DB");
		}
	}
	@Override
	public void insertPerfData(
			long time,
			String fields,
			String db,
			String className,
			String[] values)
			throws SQLException {
		throw new RuntimeException("Not implemented");
	}


	@Override
	public HashMapArray<String, DDFField> getPerfTables(){
		throw new RuntimeException("Not implemented");
	}
	@Override
	public List<DDFField> getPerfTableMetaData(String tableName){
		throw new RuntimeException("Not implemented");
	}
}

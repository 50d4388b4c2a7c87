/*
 * Holds the action strings and a command-name-to-code table that is filled once, when the class
 * loads. Server and console read the same constants, so a changed string must still match on both
 * sides. The table is a ConcurrentHashMap: get returns null for a name it does not hold, and a
 * null name makes get throw NullPointerException.
 */
package com.britevio.shared.sc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands of the GUI/CLI protocol. m_acceptable maps each command name to the code the server's
 * dispatcher (GUIWorker.processCommand2) and the clients switch on; VALIDATE_CMD answers "T" for
 * every name in it. The ACTION_ constants are the actions of the tree updates and object
 * commands, shared by the server and the console.
 */
public class CMDS {

	// policy, assignment and action tree updates
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DEL = "del";
	/**
	 * This action is the only one also entered in m_acceptable, at the end of the static block.
	 */
	public static final String ACTION_DEL_and_UNDEPLOY = "del_and_undeploy";
	public static final String ACTION_RNM = "rnm";
	public static final String ACTION_MOVE = "move";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_ADDLINK = "addlink";
	/**
	 * The _noDeploy constants differ from ACTION_ADDLINK and ACTION_DELLINK only by the
	 * '_nodeploy' suffix; they are separate values, so a test with equals against one does not
	 * match the other.
	 */
	public static final String ACTION_ADDLINK_noDeploy = "addlink_nodeploy";
	public static final String ACTION_DELLINK = "dellink";
	public static final String ACTION_DELLINK_noDeploy = "dellink_nodeploy";

	// users, user roles and agents (GET_ProcessUSER, GET_ProcessUSERROLE, ProcessAGENT)
	public static final String ACTION_CREATE_OBJECT = "create";
	public static final String ACTION_DELETE_OBJECT = "delete";
	public static final String ACTION_UPDATE_OBJECT = "update";

	// remote actions the server runs itself on the listed agents
	public static final String SPECIAL_ACTION_ENABLE_AGENTS = "BOOM_AGENT@ENABLE";
	/**
	 * Both special actions share the prefix before '@' and differ only after it.
	 */
	public static final String SPECIAL_ACTION_DISABLE_AGENTS = "BOOM_AGENT@DISABLE";

	/**
	 * Filled only by the static block below; nothing checks that codes are unique, so two names
	 * with one code reach the same case, and putting a name again replaces its earlier code. It is
	 * public and not final, so names can be added at runtime, and ConcurrentHashMap lets other
	 * threads read it meanwhile without locking.
	 */
	public static Map<String, Integer> m_acceptable = new ConcurrentHashMap<String, Integer>();

	static {
		// events
		m_acceptable.put("GETACKNMESSAGES", 1);
		// The _EXT and _EXT_ZIP names are separate entries with codes of their own, so each
		// variant is its own case in a switch on the code.
		m_acceptable.put("GETACKNMESSAGES_EXT", 2);
		m_acceptable.put("GETACKNMESSAGES_EXT_ZIP", 3);
		m_acceptable.put("GETACTIVEMESSAGES", 4);
		m_acceptable.put("GETACTIVEMESSAGES_EXT", 5);
		m_acceptable.put("GETACTIVEMESSAGES_EXT_ZIP", 6);
		m_acceptable.put("PING", 7);
		m_acceptable.put("GETUPDATENEW", 8);
		m_acceptable.put("GETUPDATENEW_EXT", 9);
		m_acceptable.put("GETUPDATEDELETED", 10);
		m_acceptable.put("GETUPDATEDELETED_B", 11);
		m_acceptable.put("GETUPDATEUPDATED", 12);
		m_acceptable.put("GETUPDATEUPDATED_EXT", 13);
		m_acceptable.put("CLEAR_PENDING", 14);
		m_acceptable.put("GETARCHIVED", 15);
		m_acceptable.put("ACTION", 16);
		m_acceptable.put("JOB", 17);
		// Code 24 follows 17 directly; 18 to 23 are not used in this table, and the same holds for
		// 25, 26, 32 and 33 below.
		m_acceptable.put("GETAGENTCARDS", 24);
		m_acceptable.put("GETPOLICIES", 27);
		m_acceptable.put("GETASSIGNMENTS", 28);
		m_acceptable.put("GET_ALL_ASSIGNMENTS", 29);
		m_acceptable.put("UPDATEPOLICY", 30);
		m_acceptable.put("DELETEPOLICY", 31);
		m_acceptable.put("ASSIGNMENTTREEUPDATE2", 34);
		m_acceptable.put("GETFILE", 35);
		// The _SLAVE names (36, 153 to 156, 201, 236 and 237) are entries apart from their plain
		// counterparts, each with its own code.
		m_acceptable.put("GETFILE_SLAVE", 36);
		m_acceptable.put("GETACTIONS", 37);
		// outage events
		m_acceptable.put("GETACTIVEMESSAGES_EXT_ZIP_O", 38);
		// The _O names here and at 60 to 62 mirror the plain event commands under separate codes.
		m_acceptable.put("GETACKNMESSAGES_EXT_ZIP_O", 39);
		m_acceptable.put("GETUPDATENEW_EXT_O", 40);
		m_acceptable.put("GETUPDATEDELETED_O", 41);
		m_acceptable.put("GETUPDATEUPDATED_EXT_O", 42);
		m_acceptable.put("GETARCHIVED_O", 43);
		m_acceptable.put("DISABLEOUTAGE_O", 44);
		// deployment
		m_acceptable.put("DEPLOY", 47);
		// Codes 45 and 46 are skipped before this group.
		m_acceptable.put("UNDEPLOY", 48);
		m_acceptable.put("DEPLOY_DELAYED", 49);
		m_acceptable.put("UNDEPLOY_DELAYED", 50);
		m_acceptable.put("DEPLOYMENT_TRIGGER", 51);
		m_acceptable.put("DEPLOYMENT_CANCEL", 52);
		m_acceptable.put("ACKN_MSG", 53);
		m_acceptable.put("ARCH_MSG", 54);
		m_acceptable.put("DELETE_MSG", 55);
		m_acceptable.put("GETASSIGNED", 56);
		m_acceptable.put("GETPENDING", 57);
		m_acceptable.put("UPDATEACTION", 58);
		m_acceptable.put("UPDATEACTIONTREE", 59);
		m_acceptable.put("ACKN_MSG_O", 60);
		m_acceptable.put("ARCH_MSG_O", 61);
		m_acceptable.put("DELETE_MSG_O", 62);
		// files
		m_acceptable.put("PUT_FILE", 65);
		m_acceptable.put("RENAME_FILE", 66);
		m_acceptable.put("DELETE_FILE", 67);
		m_acceptable.put("CREATE_FILE", 68);
		m_acceptable.put("CREATE_FOLDER", 69);
		m_acceptable.put("RENAME_PKG", 70);
		// Codes 71 and 72 are skipped here.
		m_acceptable.put("GET_ACKN_IDS", 73);
		m_acceptable.put("GET_ACKN_IDSA", 74);
		m_acceptable.put("GET_ACKN_IDSB", 75);
		m_acceptable.put("GET_HELPS", 76);
		m_acceptable.put("GET_HELP", 77);
		m_acceptable.put("GET_VERSIONS", 78);
		// users
		m_acceptable.put("GET_USERROLE", 79);
		m_acceptable.put("GET_USERS", 80);
		m_acceptable.put("GET_USERROLES", 81);
		m_acceptable.put("GET_UITEMS", 82);
		m_acceptable.put("GET_ProcessUSER", 83);
		m_acceptable.put("GET_ProcessUSERROLE", 84);
		m_acceptable.put("ProcessAGENT", 85);
		// Codes 86 to 88 are not used; annotations start at 89.
		m_acceptable.put("GET_ANNOT", 89);
		m_acceptable.put("PUT_ANNOT", 90);
		// forwarding
		m_acceptable.put("GET_FORWARD_FILTERS", 91);
		m_acceptable.put("PUT_FORWARD_FILTERS", 92);
		m_acceptable.put("GET_FORWARD_POLICIES", 93);
		m_acceptable.put("UPDATE_FORWARD_POLICIES", 94);
		m_acceptable.put("DELETE_FORWARD_POLICIES", 95);
		m_acceptable.put("ACTIVATE_FORWARD_POLICIES", 96);
		m_acceptable.put("RENAME_POLICYHISTORY", 97);
		m_acceptable.put("CHECK_UPDATE", 98);
		m_acceptable.put("PROCESS_UPDATE", 99);
		// GET_ARCHIVED (100) and GETARCHIVED (15) differ only by the underscore but are distinct
		// keys with distinct codes.
		m_acceptable.put("GET_ARCHIVED", 100);
		m_acceptable.put("GET_AGENT_INVENTORY_CARD", 101);
		m_acceptable.put("TRIGGER_AGENT_INVENTORY_CARD", 102);
		m_acceptable.put("GET_ANYUPDATE", 103);
		m_acceptable.put("GET_POLICIES_DETAILS", 104);
		m_acceptable.put("GET_AGENTCARD_LIST", 105);
		m_acceptable.put("MASTER_UPDATE", 106);
		m_acceptable.put("GET_LASTWEEK_ARCHIVED_IDS", 107);
		m_acceptable.put("GET_MIBS", 108);
		m_acceptable.put("GET_UI_PROFILE", 109);
		m_acceptable.put("UPDATE_INDICATION", 110);
		m_acceptable.put("TRIGGER_MASTER_UPDATE", 111);
		m_acceptable.put("TRIGGER_MASTER_UPDATE_SYNC", 112);
		m_acceptable.put("GET_AGENT_VERSIONS", 113);
		m_acceptable.put("GET_POLICY_VERSIONS", 114);
		m_acceptable.put("GET_BINPKG_ZIP", 115);
		// Adding a name to this map makes VALIDATE_CMD answer "T" for it, whether or not any case
		// handles its code yet.
		m_acceptable.put("VALIDATE_CMD", 116);
		m_acceptable.put("DEPLOY_VIRTUAL", 117);
		m_acceptable.put("DELETE_FOLDER", 118);
		// server jobs
		m_acceptable.put("SJOBS_LIST", 119);
		m_acceptable.put("SJOBS_RELOAD", 120);
		m_acceptable.put("SJOBS_SETACTIVE", 121);
		m_acceptable.put("SJOBS_TRIGGER", 122);
		m_acceptable.put("SJOBS_GETCONFIG", 123);
		m_acceptable.put("SJOBS_SETCONFIG", 124);
		m_acceptable.put("SEND_CMD", 125);
		m_acceptable.put("GET_CONNECTED_USERS", 126);
		m_acceptable.put("DEPLOYMENT_TRIGGER_FILTERED", 127);
		m_acceptable.put("GET_DIR_HASH", 128);
		m_acceptable.put("GET_DIR_HASH_SHORT", 129);
		m_acceptable.put("CMD_SEARCH_POLICIES", 130);
		m_acceptable.put("CMD_OWN", 131);
		m_acceptable.put("CMD_DISOWN", 132);
		m_acceptable.put("GPV", 133);
		// server policies: outages
		m_acceptable.put("GET_SERVER_POLICY", 134);
		m_acceptable.put("SAVE_SERVER_POLICIES", 135);
		m_acceptable.put("ENABLE_SERVER_POLICIES", 136);
		m_acceptable.put("DELETE_SERVER_POLICIES", 137);
		m_acceptable.put("GET_SERVER_POLICIES_STATUS", 138);
		// server policies: agent outages
		m_acceptable.put("GET_SERVER_POLICY_AOP", 139);
		m_acceptable.put("SAVE_SERVER_POLICIES_AOP", 140);
		m_acceptable.put("ENABLE_SERVER_POLICIES_AOP", 141);
		m_acceptable.put("DELETE_SERVER_POLICIES_AOP", 142);
		m_acceptable.put("GET_SERVER_POLICIES_STATUS_AOP", 143);
		// server policies: event modification (old policy format)
		m_acceptable.put("GET_SERVER_POLICY_MOD", 144);
		m_acceptable.put("SAVE_SERVER_POLICIES_MOD", 145);
		m_acceptable.put("ENABLE_SERVER_POLICIES_MOD", 146);
		m_acceptable.put("DELETE_SERVER_POLICIES_MOD", 147);
		m_acceptable.put("GET_SERVER_POLICIES_STATUS_MOD", 148);
		m_acceptable.put("SET_SERVER_POLICIES_ORDER", 149);
		m_acceptable.put("SET_SERVER_POLICIES_ORDER_MOD", 150);
		m_acceptable.put("GET_SRV_TIME", 151);
		m_acceptable.put("USER_ATTRIBUTES", 152);
		// server policies on slave servers
		m_acceptable.put("SET_SERVER_POLICIES_ORDER_SLAVE", 153);
		m_acceptable.put("SET_SERVER_POLICIES_ORDER_MOD_SLAVE", 154);
		m_acceptable.put("SAVE_SERVER_POLICIES_SLAVE", 155);
		m_acceptable.put("SAVE_SERVER_POLICIES_MOD_SLAVE", 156);
		m_acceptable.put("GET_SLAVES", 157);
		// options of the command that follows
		m_acceptable.put("CMD_OPTIONS", 158);
		m_acceptable.put("USER_AUTH", 159);
		// Codes jump from 159 to 200, so 160 to 199 are not used in this table.
		m_acceptable.put("GET_MEM_ANNOTATIONS", 200);
		m_acceptable.put("PUT_FILE_SLAVE", 201);
		// GET_VERSIONS2 is a separate entry from GET_VERSIONS (78), with its own code.
		m_acceptable.put("GET_VERSIONS2", 202);
		m_acceptable.put("REOPEN_INDI", 203);
		// UPDATEPOLICY_FORCE gets its own code, apart from UPDATEPOLICY (30).
		m_acceptable.put("UPDATEPOLICY_FORCE", 204);
		// notification
		m_acceptable.put("GET_INOTIFY_LIST", 205);
		m_acceptable.put("START_NOTIFIER", 206);
		m_acceptable.put("STOP_NOTIFIER", 207);
		m_acceptable.put("SAVE_NOTIFIER_CONF", 208);
		m_acceptable.put("DELETE_NOTIFIER_CONF", 209);
		m_acceptable.put("TEST_NOTIFIER_CONF", 210);
		m_acceptable.put("GET_SMS_TRANSPORTS", 211);
		m_acceptable.put("GET_STRINGS", 212);
		m_acceptable.put("GET_IODATASTREAM_OBJECT", 213);
		// power groups
		m_acceptable.put("GET_POLICYTREEPERMISSIONS", 214);
		// Code 215 is skipped between the two power group entries.
		m_acceptable.put("GET_POWERGROUPS", 216);
		m_acceptable.put("PUT_POWERGROUPS", 217);
		m_acceptable.put("DELETE_POWERGROUPS", 218);
		m_acceptable.put("DB_POWERGROUPS_LOAD", 219);
		m_acceptable.put("PUSH_INDI2NOTI", 220);
		m_acceptable.put("GET_ASNTREEPERMISSIONS", 221);
		m_acceptable.put("GET_POLICYTREE_MD5", 222);
		m_acceptable.put("GET_BINARYTREE_MD5", 223);
		// agent custom attributes
		m_acceptable.put("GET_AGENT_CM_LABELS", 224);
		// Code 225 is skipped, and 228 and 229 after this group.
		m_acceptable.put("GET_AGENTS_CM", 226);
		m_acceptable.put("PUT_AGENTS_CM", 227);
		// server policies: extended event modification
		m_acceptable.put("GET_SERVER_POLICY_EXT", 230);
		m_acceptable.put("SAVE_SERVER_POLICIES_EXT", 231);
		m_acceptable.put("ENABLE_SERVER_POLICIES_EXT", 232);
		m_acceptable.put("DELETE_SERVER_POLICIES_EXT", 233);
		m_acceptable.put("GET_SERVER_POLICIES_STATUS_EXT", 234);
		m_acceptable.put("SET_SERVER_POLICIES_ORDER_EXT", 235);
		m_acceptable.put("SET_SERVER_POLICIES_ORDER_EXT_SLAVE", 236);
		m_acceptable.put("SAVE_SERVER_POLICIES_EXT_SLAVE", 237);
		// GETAGENTCARD_SINGLE is a separate key from GETAGENTCARDS (24).
		m_acceptable.put("GETAGENTCARD_SINGLE", 238);
		// node groups
		m_acceptable.put("NG_ADD", 239);
		m_acceptable.put("NG_DEL", 240);
		m_acceptable.put("NG_RNM", 241);
		m_acceptable.put("NG_LINKAGENT", 242);
		m_acceptable.put("NG_UNLINKAGENT", 243);
		m_acceptable.put("UPDATE_INDI_ATTRIBUTE", 244);
		// GETUSERS_CONNECTED (245) and GET_CONNECTED_USERS (126) are two names with different
		// codes, each its own case.
		m_acceptable.put("GETUSERS_CONNECTED", 245);
		m_acceptable.put("GET_AGENT_POLICIES", 246);
		m_acceptable.put("SET_AGENT_ATTRIBUTE", 247);
		m_acceptable.put("SEND_MESSAGE", 248);
		// Codes 249 and 250 are skipped before JSON, and 253 to 255 before POLICYTREEUPDATE2.
		m_acceptable.put("JSON", 251);
		m_acceptable.put("GET_NODEGROUPTREEPERMISSIONS", 252);
		m_acceptable.put("POLICYTREEUPDATE2", 256);
		m_acceptable.put("UNDEPLOY_ALL", 257);
		m_acceptable.put("SUBMIT_INDI", 258);
		// 259 is the highest code in the table; a new entry may take any unused positive code,
		// since 0 is held by the action entry below.
		m_acceptable.put("B2B", 259);
		// an action, not a command (0 matches no case): listed so that VALIDATE_CMD shows the
		// server supports it
		m_acceptable.put(ACTION_DEL_and_UNDEPLOY, 0);
	}
}

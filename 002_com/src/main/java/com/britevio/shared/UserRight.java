/*
 * Records the access level that one role holds on one right item. Item ids are the RIGHT_ codes,
 * and the level is DISABLED 1, GUEST 2, OWNER 3 or UNKNOWN 0. An instance can be built from
 * values, from a map whose three flags come as Booleans or as numbers, or read from a stream. read
 * and send share the order role id, item id, level.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Map;

public class UserRight implements IODataStream {
	public static final int RIGHT_INDICATION		= 1000;
	public static final int RIGHT_POLICIES			= 1001;
	public static final int RIGHT_NODES				= 1002;
	public static final int RIGHT_PERFVIEW			= 1003;
	public static final int RIGHT_USERMGMT			= 1004;
	public static final int RIGHT_REMOTEACTIONS		= 1005;
	public static final int RIGHT_BINARIES			= 1006;
	public static final int RIGHT_ACTIONS			= 1007;
	public static final int RIGHT_ASSIGNMENTS		= 1008;
	public static final int RIGHT_SERVERFILTERS		= 1009;
	public static final int RIGHT_SERVICETREE		= 1010;

	public static final int RIGHT_SERVICEDASHBOARD		= 2001;
	public static final int RIGHT_LOCAL_SERVICEDASHBOARD= 2002;
	public static final int RIGHT_SERVERJOBS			= 2003;
	public static final int RIGHT_SERVERCONFIG			= 2004;
	public static final int RIGHT_OUTAGE_POLICIES 		= 2010;
	public static final int RIGHT_AGENTOUTAGES			= 2011;
	public static final int RIGHT_MODIFYPOLICIES 		= 2012;
	public static final int RIGHT_NOTIFICATION_INTERFACES= 2014;
	public static final int RIGHT_EXTENDED_AGENT_ATTRIBUTES = 2015;
	public static final int RIGHT_MAINTENANCE_INDICATIONS = 2016;

	public static final int UNKNOWN = 0;

	public static final int DISABLED = 1;
	public static final int GUEST = 2;
	public static final int OWNER = 3;

	public static final String DISABLED_STR = "DISABLED";
	public static final String GUEST_STR = "GUEST";
	public static final String OWNER_STR = "OWNER";

	public static final String ROLE_ID = "ROLE_ID";
	public static final String ITEM_ID = "ITEM_ID";

	private String roleID = null;
	private int itemID = 0;
	private int level = 0;

	/**
	 * Leaves roleID null and item and level 0; read can then fill such an instance, since it
	 * returns this.
	 */
	UserRight() { }

	public UserRight(String roleID, int itemID, int level) {
		this.roleID = roleID;
		this.itemID = itemID;
		this.level = level;
	}

	public UserRight(Map m) {
		roleID = (String) m.get(ROLE_ID);
		itemID = Integer.valueOf(""+m.get(ITEM_ID));

		int dis = 0;
		int gue = 0;
		int own = 0;

		Object o = m.get(DISABLED_STR);
		// The type of the DISABLED entry alone picks the branch. When it is a Boolean, GUEST and
		// OWNER are cast to Boolean too, and a missing one unboxes null and throws
		// NullPointerException.
		if (o instanceof Boolean) {
			Boolean b;
			b = (Boolean)m.get(DISABLED_STR);
			if (b) dis=1;
			b = (Boolean)m.get(GUEST_STR);
			if (b) gue=1;
			b = (Boolean)m.get(OWNER_STR);
			if (b) own=1;
		} else {
			// Here only the value 1 counts as set, so 0 or 2 leave the flag off; a missing key
			// yields "null" and a NumberFormatException.
			dis = Integer.valueOf(""+m.get(DISABLED_STR));
			gue = Integer.valueOf(""+m.get(GUEST_STR));
			own = Integer.valueOf(""+m.get(OWNER_STR));
		}

		// Flags are checked by priority, disabled first: DISABLED 0, GUEST 1, OWNER 1 gives GUEST.
		// With none set, level stays 0 (UNKNOWN).
		if (dis == 1) level = DISABLED;
		else if (gue == 1) level = GUEST;
		else if (own == 1) level = OWNER;
	}

	public int getLevel() {
		return level;
	}

	public Object read(SDataInputStream dis) throws IOException {
		roleID = dis.readUTF();
		itemID = dis.readInt();
		level = dis.readInt();

		return this;
	}

	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(roleID);
		dos.writeInt(itemID);
		dos.writeInt(level);
	}

	public String getRoleID() {
		return roleID;
	}

	public int getItemID() {
		return itemID;
	}
}

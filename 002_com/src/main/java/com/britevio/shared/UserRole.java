/*
 * Holds a user role: an ID, a name, a description and a map of rights keyed by each right's item
 * ID. A role is built from a data map or created fresh with a given or random UUID ID. read and
 * send move it over the project's data streams in a fixed order: description, name, ID, right
 * count, then each right.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class UserRole implements IODataStream {

	private String id = null;
	private String name = null;
	private String description=  null;
	/**
	 * Because the key is the right's item ID, adding a second right with the same item ID replaces
	 * the first.
	 */
	private Map<Integer,UserRight> rights = null;

	public final static String ID = "ID";
	public final static String NAME = "ROLENAME";
	public final static String DESCRIPTION = "DESCRIPTION";

	private transient String nameInBrackets = null;

	private UserRole() {
		rights = new ConcurrentHashMap<Integer,UserRight>(20);
	}

	/**
	 * Values are cast to String, so non-string entries throw ClassCastException; a missing
	 * description becomes "", while a missing ID or name stays null.
	 */
	public static UserRole createRole(Map userData) {
		UserRole role = new UserRole();
		role.id = (String)userData.get(ID);
		role.name = (String)userData.get(NAME);
		role.description = (String)userData.get(DESCRIPTION);
		if (role.description == null) {
			role.description="";
		}
		return role;
	}

	public static UserRole createNewRole(String id) {
		UserRole role = new UserRole();
		role.id = id;
		role.name= "";
		role.description = "";
		return role;
	}

	public static UserRole createNewRole() {
		return createNewRole(UUID.randomUUID().toString());
	}

	public void addRights(List<UserRight> rights) {
		for(UserRight r : rights) {
			this.rights.put(r.getItemID(), r);
		}
	}

	public void addRight(UserRight right) {
		rights.put(right.getItemID(), right);
	}

	/**
	 * Returns a new list, so changes to it leave the role's rights unchanged.
	 */
	public List<UserRight> getRights() {
		return new ArrayList<>(rights.values());
	}

	public boolean removeRightsIf(Predicate<UserRight> filter) {
		return rights.entrySet().removeIf(en->filter.test(en.getValue()));
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * An absent right counts as level 0; for example, getRightLevel(7) with no right for item 7
	 * returns 0.
	 */
	public int getRightLevel(int userRightID) {
		UserRight r = rights.get(userRightID);
		if (r==null) return 0;
		return r.getLevel();
	}

	public String getDescription() {
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		// Must read in the same order send writes; rights read here are merged into the current
		// map, which is not cleared first.
		description = dis.readUTF();
		name = dis.readUTF();
		id = dis.readUTF();
		int size = dis.readInt();
		for(int i=0;i<size;i++) {
			UserRight ur = new UserRight();
			ur.read(dis);
			rights.put(ur.getItemID(), ur);
		}
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(description);
		dos.writeUTF(name);
		dos.writeUTF(id);
		// A single snapshot keeps the written count and the rights written in agreement.
		List<UserRight> rights = getRights();
		int size = rights.size();
		dos.writeInt(size);
		for(int i=0;i<size;i++) {
			UserRight ur = rights.get(i);
			ur.send(dos);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getNameInBrackets() {
		// Built on first call and cached in a transient field, so it is not serialized.
		if (nameInBrackets==null) {
			nameInBrackets = "["+name+"]";
		}
		return nameInBrackets;
	}
}

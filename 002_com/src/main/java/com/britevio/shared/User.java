/*
 * Carries one user's ID, login, stored password form, names, role, contact fields and active flag.
 * A user is built empty, created fresh with a random ID, or filled from a row map keyed by the
 * column constants. read and send move the same ten strings and one int in the same order over the
 * S data streams, so the two methods must change together. toString gives only the login name.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * A user account as kept in USERS and sent between server and console. The password is held in
 * its encrypted form (or the LDAP marker). Active is 1, inactive 0.
 */
public class User implements IODataStream {

	/**
	 * Keys looked up in the row map passed to createUser; a missing key yields an empty string, or
	 * an inactive user in the case of ACTIVE.
	 */
	public static final String ID = "ID";
	public static final String LOGIN = "LOGIN";
	public static final String PASSWORD = "PASSWORD";
	public static final String FIRSTNAME = "FIRSTNAME";
	public static final String LASTNAME = "LASTNAME";
	public static final String ROLE_ID = "ROLE_ID";
	public static final String ROLENAME = "ROLENAME";
	public static final String EMAIL = "EMAIL";
	public static final String PHONE = "PHONE";
	public static final String PAGER = "PAGER";
	public static final String ACTIVE = "ACTIVE";

	public String m_id = "";
	public String m_loginName = "";
	public String m_pwd = "";
	public String m_firstName = "";
	public String m_lastName = "";
	public String m_roleID = "";
	public String m_roleName = "";
	public String m_email = "";
	public String m_phone = "";
	public String m_pager = "";
	/**
	 * A user from the constructor or createNewUser starts active (1); read and createUser
	 * overwrite this value.
	 */
	public int m_active = 1;

	/**
	 * An empty user, to be filled by read.
	 */
	public User() {
	}

	/**
	 * A new active user with a new ID and empty fields.
	 */
	public static User createNewUser() {
		User u = new User();
		u.m_id = UUID.randomUUID().toString();
		return u;
	}

	/**
	 * Builds a user from a row of USERS joined with its role name.
	 */
	public static User createUser(Map<String, Object> row) {
		User u = new User();
		u.m_id = str(row.get(ID));
		u.m_loginName = str(row.get(LOGIN));
		u.m_pwd = str(row.get(PASSWORD));
		u.m_firstName = str(row.get(FIRSTNAME));
		u.m_lastName = str(row.get(LASTNAME));
		u.m_roleID = str(row.get(ROLE_ID));
		u.m_roleName = str(row.get(ROLENAME));
		u.m_email = str(row.get(EMAIL));
		u.m_phone = str(row.get(PHONE));
		u.m_pager = str(row.get(PAGER));
		Object active = row.get(ACTIVE);
		// Only a Number counts here: a missing value, null or a string such as "1" gives 0
		// (inactive), while a Long 1 from the row gives 1.
		u.m_active = active instanceof Number ? ((Number) active).intValue() : 0;
		return u;
	}

	/**
	 * Maps null to an empty string. createUser uses it so a missing column becomes empty, and send
	 * uses it so writeUTF never receives null.
	 */
	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	public String getId() {
		return m_id;
	}

	public String getLoginName() {
		return m_loginName;
	}

	public void setLoginName(String loginName) {
		m_loginName = loginName;
	}

	public String getEncryptedPwd() {
		return m_pwd;
	}

	public void setEncryptedPwd(String pwd) {
		m_pwd = pwd;
	}

	public String getFirstName() {
		return m_firstName;
	}

	public void setFirstName(String firstName) {
		m_firstName = firstName;
	}

	public String getLastName() {
		return m_lastName;
	}

	public void setLastName(String lastName) {
		m_lastName = lastName;
	}

	public String getRoleID() {
		return m_roleID;
	}

	public void setRoleID(String roleID) {
		m_roleID = roleID;
	}

	public String getRoleName() {
		return m_roleName;
	}

	public void setRoleName(String roleName) {
		m_roleName = roleName;
	}

	public String getEmail() {
		return m_email;
	}

	public void setEmail(String email) {
		m_email = email;
	}

	public String getPhone() {
		return m_phone;
	}

	public void setPhone(String phone) {
		m_phone = phone;
	}

	public String getPager() {
		return m_pager;
	}

	public int getActive() {
		return m_active;
	}

	public void setActive(int active) {
		m_active = active;
	}

	/**
	 * Only exactly 1 counts as active; any other value, such as 2 or -1, is treated as inactive.
	 */
	public boolean isActive() {
		return m_active == 1;
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		// Fields are read in exactly the order send writes them; reordering either side misaligns
		// every later field.
		m_id = dis.readUTF();
		m_loginName = dis.readUTF();
		m_pwd = dis.readUTF();
		m_firstName = dis.readUTF();
		m_lastName = dis.readUTF();
		m_roleID = dis.readUTF();
		m_roleName = dis.readUTF();
		m_email = dis.readUTF();
		m_phone = dis.readUTF();
		m_pager = dis.readUTF();
		m_active = dis.readInt();
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		// str turns a field that a setter set to null into an empty string before writing it.
		dos.writeUTF(str(m_id));
		dos.writeUTF(str(m_loginName));
		dos.writeUTF(str(m_pwd));
		dos.writeUTF(str(m_firstName));
		dos.writeUTF(str(m_lastName));
		dos.writeUTF(str(m_roleID));
		dos.writeUTF(str(m_roleName));
		dos.writeUTF(str(m_email));
		dos.writeUTF(str(m_phone));
		dos.writeUTF(str(m_pager));
		// The active flag goes last as an int, matching the readInt at the end of read.
		dos.writeInt(m_active);
	}

	@Override
	public String toString() {
		return m_loginName;
	}
}

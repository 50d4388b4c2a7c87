package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.UserManager;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Reads group members from Active Directory through JNDI. env holds the connection settings and is
 * handed to InitialDirContext for each call.
 */
public class ActiveDirectoryConnector {

	Hashtable<String, String> env;

	public ActiveDirectoryConnector(Hashtable<String, String> env) {
		super();
		this.env = env;
	}

	public List<User> getUsersByGroupName(String adGroupName, String searchBase, StringBuilder lastResult) throws Exception{
		DirContext ctx = null;
		List<User> users = new ArrayList<User>();
		try {
			try {
				RTLogger.print(3, "Connecting to AD with principal: "+env.get(Context.SECURITY_PRINCIPAL)+" url: "+env.get(Context.PROVIDER_URL)+" factory: "+env.get("java.naming.ldap.factory.socket"));
				ctx = new InitialDirContext(env);
				// Referrals are followed, so entries held on other servers are returned instead of
				// a referral being raised.
				ctx.addToEnvironment(Context.REFERRAL, "follow");
			} catch (Exception e) {
				RTLogger.print(3, "Unable to connect to the ActiveDirectory server", e);
				throw new Exception("Unable to connect to the ActiveDirectory server: " + e.getMessage());
			}
			SearchControls searchCtls = createSearchControls();
			/**
			 * Search for the group by its common name.
			 */
			String searchFilter = "(&(objectClass=group)(CN=" + escapeFilterValue(adGroupName) + "))";
			RTLogger.print(3, "ADConnector - search filter :" + searchFilter+" search base: "+searchBase);
			NamingEnumeration<SearchResult> answer = null;
			try {
				answer = ctx.search(searchBase, searchFilter, searchCtls);
				RTLogger.print(3, "Answer: "+answer);
			} catch (Exception e) {
				RTLogger.print(3, "failed to search user group: " + adGroupName, e);
				lastResult.append(e.getMessage()).append('\n');
				throw new Exception("failed to search user groups: " + adGroupName);
			}

			// Exactly one group must match. No match returns an empty list with a note in
			// lastResult, and more than one match throws.
			if (answer != null && answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				/***
				 * This check can be kept since answer is iterating only through
				 * a list. Ideally this will be always false as we are fetching
				 * one group.
				 */
				if (sr != null) {
					/***
					 * This check will ensure that only if there is only one
					 * group exists with that name only the user will be
					 * imported.
					 */

					if (answer.hasMoreElements()) {
						// lastResult collects readable notes for the caller, one per line.
						lastResult.append("Matched multiple groups for the AD user group: ").append(adGroupName).append('\n');

						RTLogger.print(3, "Matched multiple groups for the AD user group: " + adGroupName);
						throw new Exception("Matched multiple groups for the AD user group: " + adGroupName);
					}
					Attributes attrs = sr.getAttributes();
					RTLogger.print(3, "Attributes: " + attrs);
					users = getGroupMembers(ctx, attrs, searchBase);
				} else {
					lastResult.append(adGroupName).append(" - No search result\n");
					RTLogger.print(3, "No search result for : " + adGroupName);
				}
			} else {
				lastResult.append(adGroupName).append(" is not found in Active Directory\n");
				RTLogger.print(3, adGroupName + " is not found in Active Directory");
			}
		} finally {
			// The context is closed in every case. Close errors are ignored so they cannot replace
			// an exception already in flight.
			RTLogger.print(3, "Found users: " + users);
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Throwable e) {
				}
			}
		}
		return users;
	}

	/******
	 * Search for the role with the given name. If the role exists, remove its
	 * users that were imported from LDAP.
	 * 
	 * @return true if the role has any users
	 */

	public boolean removeUserFromBoomGroup(UserManager userManager, String boomUserGroupName) {
		boolean userExist = false;
		List<User> user = new ArrayList<User>();
		UserRole role = userManager.getRoleByName(boomUserGroupName);
		if (null != role) {
			user = userManager.getUsers(role.getID());
		}
		// The result is decided before any deletion, so it is true whenever the role had users,
		// even if none came from LDAP.
		if (!user.isEmpty()) {
			userExist = true;
		}
		for (User usr : user) {
			// Users imported from LDAP are recognized by the "LDAP" suffix of the stored password
			// value. All other users stay.
			if (usr.getEncryptedPwd().endsWith("LDAP")) {
				userManager.deleteUser(usr);
			}
		}

		return userExist;
	}

	/**
	 * This method is used to get each members for the group. The 'member'
	 * attribute holds the distinguished names of the group members. Each
	 * member is looked up by its CN below the rest of its distinguished name.
	 * 
	 * @param ctx
	 * @param attrs
	 * @param searchBase
	 * @return
	 * @throws NamingException
	 */

	public List<User> getGroupMembers(DirContext ctx, Attributes attrs, String searchBase) throws NamingException {
		List<User> users = new ArrayList<User>();
		if (attrs != null) {
			Attribute members = attrs.get("member");
			if (members != null) {
				RTLogger.print(3, "extract members for group ");
				users = new ArrayList<User>();
				NamingEnumeration<?> attr = members.getAll();
				while (attr.hasMore()) {
					String member = (String) attr.next();
					RTLogger.print(3, "member: " + member);
					// A member DN such as "CN=user1,OU=Staff,DC=example,DC=com" splits at the
					// first comma. "user1" is searched for below "OU=Staff,DC=example,DC=com".
					String[] array = member.split(",", 2);
					String userName = array[0];
					User userFromAd = getUserFromAD(ctx, userName.split("=")[1], array[1]);
					// Only users with a non-null login name are added, and the login name is
					// lowercased.
					if (userFromAd.getLoginName() != null) {
						userFromAd.setLoginName(userFromAd.getLoginName().toLowerCase());
						users.add(userFromAd);
					} else {
						RTLogger.print(3, "User has no loginname: skipped ");
					}

				}
			} else {
				try {
					List<String> attrNames = new ArrayList<String>();
					NamingEnumeration<? extends Attribute> allAttributes = attrs.getAll();
					while (allAttributes.hasMoreElements()) {
						Attribute at = allAttributes.next();
						attrNames.add(at.getID());
					}

					RTLogger.print(3, "Attribute 'member' not found. " + attrNames);
				} catch (Exception e) {
					RTLogger.print(3, "", e);
				}
			}
		}
		return users;
	}

	public User getUserFromAD(DirContext ctx, String userName, String searchBase) throws NamingException {
		User user = new User();
		NamingEnumeration<SearchResult> answer;
		/**
		 * This is to get the user with the user name and if there is an entry
		 * exists with CN user then it will be returned and the details will be
		 * fetched
		 */
		SearchControls searchCtls = createSearchControls();
		String searchFilter = "(&(objectClass=user)(CN=" + escapeFilterValue(userName) + "))";
		RTLogger.print(3, "Search for users: " + searchFilter+" search base: "+searchBase);
		answer = ctx.search(searchBase, searchFilter, searchCtls);
		// With several matches, each overwrites the same User, so the last wins. With no match,
		// the newly constructed User is returned unchanged.
		while (answer.hasMoreElements()) {
			SearchResult sr = answer.next();
			Attributes attrs = sr.getAttributes();

			Attribute attribute = attrs.get("userprincipalname");
			if (attribute != null) {
				RTLogger.print(4, "userprincipalname: " + attribute.toString());
			} else {
				RTLogger.print(4, "userprincipalname: null");
			}

			extractUserAttributes(user, attrs);

			List<String> attrNames = new ArrayList<String>();
			NamingEnumeration<? extends Attribute> allAttributes = attrs.getAll();
			while (allAttributes.hasMoreElements()) {
				Attribute at = allAttributes.next();
				attrNames.add(at.getID() + "=" + at.get());
			}
			RTLogger.print(3, "User: " + user + " attributes from AD: " + attrNames);
		}
		return user;

	}

	/******
	 * Create a search control to search in the tree with only the object, one
	 * level down and the complete subtree.
	 */
	public SearchControls createSearchControls() {
		SearchControls searchCtls = new SearchControls();
		// Subtree scope covers the base entry and everything beneath it.
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return searchCtls;
	}

	/***
	 * This is to get the login name, role name, first and last name, mail
	 * address and phone number of the user.
	 * 
	 * @param user
	 * @param attrs
	 */

	public void extractUserAttributes(User user, Attributes attrs) {
		if (null != attrs) {
			user.setLoginName(getAttributeValue(attrs.get("userPrincipalName")));
			user.setRoleName(getAttributeValue(attrs.get("memberOf")));
			user.setFirstName(getAttributeValue(attrs.get("givenname")));
			user.setLastName(getAttributeValue(attrs.get("sn")));
			user.setEmail(getAttributeValue(attrs.get("mail")));
			user.setPhone(getAttributeValue(attrs.get("telephonenumber")));
		}
	}

	/***
	 * This is to get the value of an attribute. For "name: value" the trimmed
	 * text after the ':' is returned. If the attribute holds "memberOf", the
	 * value of the first part of the distinguished name (e.g. the CN) is
	 * returned.
	 * 
	 * @param attribute
	 * @return
	 */
	public String getAttributeValue(Attribute attribute) {
		String[] attrKey;
		String attrValue = "";
		if (null != attribute) {
			String attributeStr = attribute.toString();
			if ("memberOf".equalsIgnoreCase(attribute.getID())) {
				// This branch keeps the value of the first DN component. For example, "memberOf:
				// CN=Admins,OU=Groups" yields "Admins".
				String[] member = attributeStr.split(",");
				if (member.length > 1) {
					attrKey = member[0].split("=");
					if (attrKey.length > 0) {
						attrValue = attrKey[1].trim();
					}
				}
			} else {
				attrKey = attributeStr.split(":");
				if (attrKey.length > 1) {
					attrValue = attrKey[1].trim();
				}
			}
		}
		return attrValue;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				// Each special character becomes a backslash and two hex digits, for example "a*b"
				// becomes "a\2ab". A name therefore cannot add wildcards or change the filter's
				// structure.
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

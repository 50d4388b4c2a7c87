/*
 * Mirrors Active Directory group membership into application user roles. The job config supplies
 * the LDAP connection settings and an ordered map from role name to AD group name. Each run walks
 * that map, reads the AD group's members through a fresh ActiveDirectoryConnector, and creates,
 * updates or deletes the role's users to match. Users managed by the job are recognised by the
 * "LDAP" marker stored in their encrypted-password field, and only those are compared against AD.
 * A per-run set of handled login names means the first mapping that claims a user wins when that
 * user belongs to several AD groups; lastResult collects the report that getLastRunResult returns.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.PasswordAttribute;
import com.britevio.shared.jobs.TextAttribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;

public class ActiveDirectorySyncJob extends ServerJob {

	/**
	 * Keyed by application role name, valued by AD group name; insertion order decides which role
	 * a user listed in several AD groups ends up in, since later mappings skip users already
	 * handled in the run.
	 */
	private Map<String, String> groupMapping = new LinkedHashMap<>();
	
	/**
	 * Login names already placed or updated during the current run, across all mappings; cleared
	 * when a run starts and when it stops.
	 */
	private Set<String> processedUser = new HashSet<>();
	
	/**
	 * Replaced on every getConnector call, so each lookup uses a connector built from the settings
	 * current at that moment.
	 */
	private ActiveDirectoryConnector connector;
	
	private UserManager userManager = UserManager.getInstance();
	
	private static final String LDAP_PASS = "LDAP_PASS";
	
	private static final String LDAP_USER = "LDAP_USER";
	
	private static final String LDAP_URL = "LDAP_URL";

	private static final String LDAP_BASE = "LDAP_BASE";
	
	private static final String LDAP_SEARCH_BASE = "LDAP_SEARCH_BASE";
	
	private static final String LDAP_AUTHENTICATION = "Simple";
	
	private static final String LDAP_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	private static final String GROUP_CONN = "CONNECTION";
	
	private static final String USER_GROUP_MAP = "USER-GROUP-MAPPING";

	private static final String GROUPS = "GROUPS";
	
	/**
	 * Stored in place of a password hash on users this job creates. getBoomUsers keeps only users
	 * carrying it, so other users in a mapped role are not deleted for being absent from AD,
	 * though one whose login matches an AD member is replaced.
	 */
	public static final String LDAP2 = "LDAP";   
	
	private String ldapBase = "";
	
	private String ldapSearchBase = "";
	
	private String ldapUsername = "";
	
	private String ldapPassword = "";
	
	private String ldapUrl = "";
	
	private String ldapUserAttributes = "";
	
	/**
	 * Report for the current or last run; reset by onStartRun and initVariables and appended to by
	 * the sync steps.
	 */
	private StringBuilder lastResult = new StringBuilder();

	public ActiveDirectorySyncJob(JobConfig __config) throws Exception {
		super(__config);
    }	

	/**
	 * Builds the JNDI environment from the configured settings and constructs a new connector on
	 * each call, keeping it in the field; AuthenticationException can surface while preparing the
	 * environment.
	 */
	public ActiveDirectoryConnector getConnector() throws AuthenticationException {
		Hashtable<String, String> env = getEnvironmentForAD();
		connector = new ActiveDirectoryConnector(env);
		return connector;
	}
	
	public Map<String, String> getGroupMapping() {
		return groupMapping;
	}

	public void setGroupMapping(Map<String, String> groupMapping) {
		this.groupMapping = groupMapping;
	}

	@Override
	public void setJobConfig(JobConfig __config) throws InvalidConfig {
		super.setJobConfig(__config);
		try {
			initVariables();
		} catch (Exception e) {
			throw new InvalidConfig(e.getMessage());
		}
	}
	
	@Override
	public boolean onStartRun() {
		processedUser.clear();
		lastResult = new StringBuilder();
		return super.onStartRun();
	}
	
	@Override
	public boolean onStopRun() {
		processedUser.clear();
		RTLogger.print(3, "Job finished: %s", getName());
		return super.onStopRun();
	}

	@Override
	public boolean onGetData() {
		if(getGroupMapping().size() == 0) {
			lastResult.append("No User Group mapping configured.");
		}
		for(Map.Entry<String, String> entry : getGroupMapping().entrySet()) {
			try {
				String ldapUserGroupName = entry.getValue();
				final String boomRoleName = entry.getKey();
				RTLogger.print(3, "Start sync AD group: " +ldapUserGroupName+ " to boom group: "+boomRoleName);
				List<User> adUserList = new ArrayList<>();
				List<User> boomUserList = new ArrayList<>();
				// Entries with a null or empty side are reported and skipped rather than treated
				// as an empty group.
				if(null != ldapUserGroupName && !"".equals(ldapUserGroupName) 
					&& null != boomRoleName && !"".equals(boomRoleName)) {
					adUserList = getLdapUsers(ldapUserGroupName, ldapSearchBase, lastResult);
					boomUserList = getBoomUsers(boomRoleName);
					// A null role list means the role does not exist; it is created along with
					// users whose logins are unknown, then re-read so processSync compares against
					// the new role.
					if (null != adUserList && boomUserList==null) {
						final String msg = createBoomUserGroupWithUser((ArrayList<User>) adUserList, boomRoleName);
						lastResult.append(msg);
						boomUserList = getBoomUsers(boomRoleName);
					}
					if(adUserList != null) {
						processSync(adUserList, boomUserList, boomRoleName);
						try {
							boomUserList = getBoomUsers(boomRoleName);
							List<String> boomUserNames = new ArrayList<>(boomUserList.size());
							for (User usr : boomUserList) {
								boomUserNames.add(usr.getLoginName());
							}
							List<String> adUserNames = new ArrayList<>(adUserList.size());
							for (User usr : adUserList) {
							adUserNames.add(usr.getLoginName());
							}
							// Any login left is a marked user in the role that AD does not list.
							// For example, role [a,b,c] against AD [a,b,c] leaves nothing and
							// reports "is sync-ed. Users: 3"; if anything is left, no line is
							// written.
							boomUserNames.removeAll(adUserNames);
							if (boomUserNames.isEmpty()) {
								StringBuilder sb = new StringBuilder();
								sb.append(boomRoleName).append(" is sync-ed. Users: ").
												append(adUserNames.size()).append('\n');
								lastResult.append(sb);
								RTLogger.print(3, sb);
							}
						} catch (Exception e) {
							RTLogger.print(3, getName(), e);
						}

					} else {
						// A null AD list is treated as a missing group, and the role is left
						// untouched.
						RTLogger.print(3, "AD group '%s' not found", ldapUserGroupName);
					}	
				} else {
					final String msg = String.format("Skipped incomplete mapping. BoomUserRole:'%s' / ADUserGroup: '%s'.", 
																			boomRoleName, ldapUserGroupName);
					RTLogger.print(3, msg);
					lastResult.append(msg).append('\n');
				}
			} catch (Exception e) {
				lastResult.append("Job has been interrupted. Error ").append(e.getMessage());
				RTLogger.print(3, getName() + " - job has been interrupted", e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates the role with all rights when it is missing, then stores each AD user whose login is
	 * not known anywhere as an active user of that role with the LDAP marker. Existing logins are
	 * only reported, by email, and left for processSync to handle. Finally queues a GET_USERS
	 * pending event for all through the events router.
	 */
	public String createBoomUserGroupWithUser(final List<User> users, final String roleName) {
		final StringBuilder result = new StringBuilder();
		UserRole role = userManager.getRoleByName(roleName);
		if (role == null) {
			role = UserRole.createNewRole();
			role.setName(roleName);
			userManager.ensureAllRightsAssigned(role);
			userManager.saveRole(role, true);
			result.append("User Role: ").append(roleName).append(" created.\n\n");
		} 
		for(User usr : users) {
			if (userManager.getUser(usr.getLoginName()) == null) {
				final User us = User.createNewUser();
				us.setActive(1);
				us.setLoginName(usr.getLoginName());
				us.setRoleID(role.getID());
				us.setRoleName(role.getName());
				us.setFirstName(usr.getFirstName());
				us.setLastName(usr.getLastName());
				us.setEmail(usr.getEmail());
				us.setPhone(usr.getPhone());
				us.setEncryptedPwd(LDAP2);
				result.append('[').append(us.getLoginName()).append("] --- ");
				userManager.saveUser(us);
				result.append("User stored.\n");
			} else {
				result.append('[').append(usr.getEmail()).append("] --- already exist. Skipped.\n");
			}			
		}
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_USERS");
		return result.toString();
	}
	
	/**
	 * Works on login names only: users to delete are the role's marked users whose login is absent
	 * from AD. Example: the role holds a and b, and AD lists b and c, so a is deleted, b is
	 * updated in place and c is added.
	 */
	public void processSync(List<User> adUserList, List<User> boomUserList, final String roleName) {
		ArrayList<String> adUserLoginName = new ArrayList<>();
		ArrayList<String> originalBoomUserLoginName = new ArrayList<>();
		for(User adUser : adUserList) {
			adUserLoginName.add(adUser.getLoginName());
		}
		for(User boomUser : boomUserList) {
			originalBoomUserLoginName.add(boomUser.getLoginName());
		}
		ArrayList<String> usersToDelete = new ArrayList<>(originalBoomUserLoginName);
		usersToDelete.removeAll(adUserLoginName);
		processUser(usersToDelete, adUserList, originalBoomUserLoginName, roleName);
	}
	
	private void processUser(List<String> usersToDelete, List<User> adUserList,
			List<String> originalBoomUserLoginName, final String roleName) {
		// Removing the deleted login from processedUser lets a later mapping in the same run add
		// it again.
		for(String userName : usersToDelete) {
			User boomUser = userManager.getUser(userName); 
			userManager.deleteUser(boomUser);
			processedUser.remove(userName);
			final String output = String.format("User: %s deleted from the group: %s.", userName, roleName);
			lastResult.append(output).append("\n");
			RTLogger.print(3, output);
		}
		for(User adUser : adUserList) {
			final String usr = adUser.getLoginName();
			User boomUser = userManager.getUser(usr);
			// Logins already in this role are saved only when a field differs; null AD values
			// compare as empty strings, so a stored null name is replaced by "" and saved.
			if(originalBoomUserLoginName.contains(usr)){
				processedUser.add(usr);
				boolean isChanged = false;
				final String fName = adUser.getFirstName() == null ? "" : adUser.getFirstName();
				if (!fName.equals(boomUser.getFirstName())) {
					boomUser.setFirstName(fName);
					isChanged = true;
				}
				final String lName = adUser.getLastName() == null ? "" : adUser.getLastName();
				if (!lName.equals(boomUser.getLastName())) {
					boomUser.setLastName(lName);
					isChanged = true;
				}
				final String email = adUser.getEmail() == null ? "" : adUser.getEmail();
				if (!email.equals(boomUser.getEmail())) {
					boomUser.setEmail(email);
					isChanged = true;
				}
				final String phone = adUser.getPhone() == null ? "" : adUser.getPhone();
				if (!phone.equals(boomUser.getPhone())) {
					boomUser.setPhone(phone);
					isChanged = true;
				}
				if(isChanged) {
					userManager.saveUser(boomUser);
					final String output = String.format("Attributes updated for User: %s.", usr);
					RTLogger.print(3, output);
				}							
			} else {
				// The first mapping in a run that lists a login owns it. Any existing user with
				// that login, whether unmarked or in another role, is deleted and recreated in
				// this role; later mappings only report it.
				if(!processedUser.contains(usr)) {
					if(boomUser != null){
						userManager.deleteUser(boomUser);
						final String output = String.format("non-ldap boom user: %s is deleted and will be "
																+ "replaced with LDAP user.", usr);
						RTLogger.print(3, output);
					}
					boomUser = User.createNewUser();
					boomUser.setEncryptedPwd(LDAP2);
					boomUser.setLoginName(usr);
					if(adUser.getFirstName() != null) {
						boomUser.setFirstName(adUser.getFirstName());
					}
					// The role must exist here; onGetData creates it before calling processSync.
					boomUser.setRoleID(userManager.getRoleByName(roleName).getID());
					boomUser.setRoleName(roleName);
					if(adUser.getLastName() != null) {
						boomUser.setLastName(adUser.getLastName());
					}
					if(adUser.getEmail() != null) {
						boomUser.setEmail(adUser.getEmail());
					}
					if(adUser.getPhone() != null) {
						boomUser.setPhone(adUser.getPhone());
					}
					userManager.saveUser(boomUser);
					processedUser.add(usr);
					final String output = String.format("Added %s to Boom user group : %s", usr, roleName);
					lastResult.append(output).append("\n");
					RTLogger.print(3, output);
				} else {
					final String output = String.format("Already sync-ed user: %s also mapped in the group:  %s. Skipped.", usr, roleName);
					lastResult.append(output).append("\n");
					RTLogger.print(3, output);	
				}
			}
		}

	}

	public List<User> getLdapUsers(final String ldapUserGroupName, 
			final String searchBase, final StringBuilder lastResult) throws Exception {
		return getConnector().getUsersByGroupName(ldapUserGroupName, searchBase, lastResult);
	}

	/**
	 * Returns null when the role does not exist, which onGetData uses as its signal to create it;
	 * otherwise returns the role's users filtered in place to those with the LDAP marker.
	 */
	public List<User> getBoomUsers(final String roleName) {
		List<User> boomUserList = null;
		UserRole role = userManager.getRoleByName(roleName);
		if(null != role) {
			boomUserList = userManager.getUsers(role.getID());
			boomUserList.removeIf(u -> !LDAP2.equals(u.getEncryptedPwd()));
		}
		return boomUserList;
	}

	/**
	 * Fills the JNDI environment through UserManager, using simple authentication and the JDK LDAP
	 * context factory.
	 */
	public Hashtable<String, String> getEnvironmentForAD() throws AuthenticationException {
		final Hashtable<String,String> env = new Hashtable<>();
		userManager.prepareLdapEnvironment(env, ldapUsername, ldapPassword, ldapUrl, ldapBase,
						ldapUserAttributes, LDAP_AUTHENTICATION, LDAP_FACTORY); 
		return env;
	}

	@Override
	public String getLastRunResult() {
		return lastResult.toString();
	}

	@Override
	public boolean onInit() throws Exception {
		initVariables();
		return true;
	}
	
	/**
	 * Reads the five connection attributes, throwing InvalidConfig that names the first missing
	 * one, then copies the mapping; processedUser and lastResult are reset first. Fields are
	 * assigned as they are read, so a failure partway leaves the earlier settings updated and the
	 * old mapping in place.
	 */
	private void initVariables() throws Exception {
		TextAttribute baseAttr;
		JobConfig jc = super.getJobConfig();		
		Group specificJobConfig = jc.getConfig().getGroup(GROUP_CONN);
		processedUser = new HashSet<>();
		lastResult = new StringBuilder();

		baseAttr = (TextAttribute) specificJobConfig.getAttribute(LDAP_BASE);
		if(baseAttr != null){
			ldapBase = baseAttr.getValue();
		} else {
			throw new InvalidConfig(LDAP_BASE + " is null");
		}
		baseAttr =  (TextAttribute) specificJobConfig.getAttribute(LDAP_SEARCH_BASE);
		if(baseAttr != null){
			ldapSearchBase = baseAttr.getValue();
		} else {
			throw new InvalidConfig(LDAP_SEARCH_BASE + " is null");
		}
		baseAttr =(TextAttribute) specificJobConfig.getAttribute(LDAP_URL);
		if(baseAttr != null){
			ldapUrl = baseAttr.getValue();
		} else {
			throw new InvalidConfig(LDAP_URL + " is null");
		}
		baseAttr =(TextAttribute) specificJobConfig.getAttribute(LDAP_USER);
		if(baseAttr != null){
			ldapUsername = baseAttr.getValue();
		} else {
			throw new InvalidConfig(LDAP_USER + " is null");
		}

		PasswordAttribute pa =  (PasswordAttribute) specificJobConfig.getAttribute(LDAP_PASS);
		if(pa != null){
			ldapPassword = pa.getValue();
		} else {
			throw new InvalidConfig(LDAP_PASS + " is null");
		}
		
		specificJobConfig =  jc.getConfig().getGroup(USER_GROUP_MAP);
		MapAttribute mapAttr = (MapAttribute) specificJobConfig.getAttribute(GROUPS);
		// The new config's entries replace the map; a run in progress keeps iterating the old one.
		groupMapping = new LinkedHashMap<>();
		for(Map.Entry<String, String> entry : mapAttr.getValue().entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			groupMapping.put(name, value);
		}
	}

}

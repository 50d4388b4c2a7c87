/*
 * Keeps a client-side cache of users, roles, UItems, power groups and connected users, filled from
 * a server through ServerClient commands, and builds a role/user tree from it for registered
 * viewers. Save and delete calls start background commands with this object as post-processor.
 * postProcess then updates the cache or refetches, and always ends in refresh, which rebuilds the
 * tree and refreshes the viewers on a UI thread, or in a UIJob when called from another thread.
 * fetchAll and fetchUsers load in one synchronous batch and then queue a connected-user fetch.
 * Failures reported through postProcess are shown in an error dialog.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCException;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.ServerClientBatch;
import com.britevio.ctrl.sc.auth.ScDeleteUser;
import com.britevio.ctrl.sc.auth.ScDeleteUserRole;
import com.britevio.ctrl.sc.auth.ScGetUItems;
import com.britevio.ctrl.sc.auth.ScGetUserRoles;
import com.britevio.ctrl.sc.auth.ScGetUsers;
import com.britevio.ctrl.sc.auth.ScPutUser;
import com.britevio.ctrl.sc.auth.ScPutUserRole;
import com.britevio.ctrl.sc.in.ScDeletePowerGroup;
import com.britevio.ctrl.sc.in.ScGetConnectedUsers;
import com.britevio.ctrl.sc.in.ScGetPowerGroups;
import com.britevio.ctrl.sc.in.ScPutPowerGroups;
import com.britevio.log.RTLogger;
import com.britevio.shared.UItem;
import com.britevio.shared.UserRole;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class UserManager implements IRefreshable, ICmdPostProcess, ICommandListener {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static UserManager m_instance = null;
	
	// All known user roles
	private java.util.List<UserRole> m_roleList = new ArrayList<UserRole>();
	// All known UItems
	private java.util.List<UItem> m_items = new ArrayList<UItem>();
	// Action group name to UItem id (ids 8000-8999)
	private java.util.Map<String, Integer> m_actionItems = new HashMap<String, Integer>();
	// All known users
	private java.util.List<com.britevio.shared.User> m_users = new ArrayList<com.britevio.shared.User>();
	
	public static String ADMINISTRATOR = "Administrator";
	public static String ADMIN = "Admin";
	public static String USER_MANAGEMENT = "1004";
	
	public final static String DEFAULT			= "DEFAULT";
	public final static String LDAP				= "LDAP";
	
	/**
	 * Login names of connected users; null until the first connected-user fetch, which
	 * isUserOnline treats as nobody online.
	 */
	private List<String> m_onlineUsers;
	
	/**
	 * Maps each power group to the ID of the role it belongs to; readers select entries whose
	 * value equals a role ID. ConcurrentHashMap iterators do not throw
	 * ConcurrentModificationException if the map is cleared and refilled during iteration.
	 */
	ConcurrentHashMap <PowerGroup, String> m_powerGroups = new ConcurrentHashMap<PowerGroup, String>();
	
	/**
	 * Server connection handed to every command created here, except batch commands, which get
	 * null and use the batch's connection.
	 */
	IServerAuth m_rep = null;
	
	/**
	 * Role of the current session; fetchAll replaces it with the freshly fetched role object that
	 * has the same ID.
	 */
	private UserRole m_activeRole = null;

	/**
	 * Root of the role/user tree, created by getUserTree or createUserTree and reused by later
	 * rebuilds.
	 */
	private GroupTreeObject m_userTree;

	/**
	 * Viewers refreshed after each tree rebuild; addUserTreeListener rejects null and duplicates.
	 */
	private List<IRefreshable> m_userTreeViewers = new ArrayList<IRefreshable>();

	/**
	 * Copied from the isSupported flag of the most recent power-group fetch.
	 */
	private boolean m_isPowerGroupsSupported = false;

	public static String DUMMY_USERROLE = "DUMMY_USERROLE";
	
	private UserManager(IServerAuth rep) {
		m_rep = rep;
	}
	
	/**
	 * Double-checked creation: the rep argument is used only by the call that creates the
	 * instance, and later calls get the same object whatever rep they pass.
	 */
	public static UserManager getInstance(IServerAuth rep) {
		if( m_instance == null ) {
			synchronized (UserManager.class) {
				if( m_instance == null ) {
					m_instance = new UserManager(rep);
				}
			}
		}
		return m_instance;
	}
	
	public UserRole getActiveRole() {
		return m_activeRole;
	}
	
	public void setActiveRole( UserRole activeRole ) {
		m_activeRole = activeRole;
	}
	
	public boolean isPowerGroupsSupported() {
		return m_isPowerGroupsSupported;
	}
	
	/**
	 * Starts the command in the background; postProcess refetches users on success or reports the
	 * error. Server failures therefore never show up in the returned value.
	 */
	public boolean saveUser(com.britevio.shared.User user) {
		boolean isOk = true;
		try {
			ScPutUser sc = new ScPutUser(m_rep, new com.britevio.shared.User[] {user} );
			sc.addCmdPostProcess(this);
			sc.start();
		} catch( RuntimeException e ) {
			RTLogger.print(5, "Error saving user " + user.m_loginName, e);
		}
		return isOk;
	}
	
	/**
	 * Runs the command on the calling thread without post-processing, so the cached lists are not
	 * refetched. A failure becomes an exception whose message is the server's result string, else
	 * the last exception's message, else a generic text; it is shown in a dialog, logged, and
	 * returns false. The dialog uses Display.getCurrent(), so this needs the UI thread.
	 */
	public boolean saveUserSync(com.britevio.shared.User user) {
		boolean isOk = true;
		try {
			ScPutUser sc = new ScPutUser(m_rep, new com.britevio.shared.User[] {user} );
			sc.run();
			if( !sc.isSuccess() ) {
				String error = sc.getResultObject();
				if( error == null ) {
					error = sc.getLastException() == null ? "Unknown network problem occured." : sc.getLastException().getMessage();
				}
				throw new RuntimeException(error);
			}
		} catch( Throwable e ) {
			isOk = false;
			MessageDialog.openError( Display.getCurrent().getActiveShell(), "Error", "Cannot save User!\n" + e.getMessage());
			RTLogger.print(5, "Error saving user " + user.m_loginName, e);
		}
		return isOk;
	}

	/**
	 * Sends all users in one command; the result is handled in postProcess just as for saveUser.
	 */
	public boolean saveUsers(java.util.List<com.britevio.shared.User> users) {
		boolean isOk = true;
		try {
			ScPutUser sc = new ScPutUser(m_rep, users.toArray(new com.britevio.shared.User[0]));
			sc.addCmdPostProcess(this);
			sc.start();
		} catch( RuntimeException e ) {
			RTLogger.print(5, "Error saving users " + users, e);
		}
		return isOk;
	}
	
	/**
	 * On success, postProcess refetches the user list.
	 */
	public boolean deleteUser(com.britevio.shared.User user) {
		boolean isOk = true;
		try {
			ScDeleteUser sc = new ScDeleteUser(m_rep, new com.britevio.shared.User[] {user} );
			sc.addCmdPostProcess(this);
			sc.start();
		} catch(RuntimeException e) {
			RTLogger.print(5, "Error deleting user " + user.m_loginName, e);
		}
		return isOk;
	}
	
	/**
	 * Deletes all listed users in one command, handled in postProcess like deleteUser.
	 */
	public boolean deleteUsers(java.util.List<com.britevio.shared.User> users) {
		boolean isOk = true;
		try {
			ScDeleteUser sc = new ScDeleteUser(m_rep, users.toArray(new com.britevio.shared.User[0]));
			sc.addCmdPostProcess(this);
			sc.start();
		} catch( RuntimeException e ) {
			RTLogger.print(5, "Error deleting users " + users, e);
		}
		return isOk;
	}
	
	/**
	 * On success, postProcess calls fetchRoles to reload the role list.
	 */
	public boolean saveRole(UserRole role) {
		boolean isOk = true;
		try {
			ScPutUserRole sc = new ScPutUserRole(m_rep, new UserRole[] {role} );
			sc.addCmdPostProcess(this);
			sc.start();
		} catch(RuntimeException e) {
			RTLogger.print(5, "Error saving role " + role.getName(), e);
		}
		return isOk;
	}

	/**
	 * On success, postProcess reloads roles through fetchRoles.
	 */
	public boolean deleteRole(UserRole role) {
		boolean isOk = true;
		try {
			ScDeleteUserRole sc = new ScDeleteUserRole(m_rep, new UserRole[] {role} );
			sc.addCmdPostProcess(this);
			sc.start();
		} catch(RuntimeException e) {
			RTLogger.print(5, "Error deleting user role " + role.getName(), e);
		}
		return isOk;
	}

	/**
	 * Returns the live list rather than a copy; fetches clear and refill it in place, so a held
	 * reference sees later updates.
	 */
	public java.util.List<UserRole> getRoleList() {
		return m_roleList;
	}
	
	public java.util.List<com.britevio.shared.User> getUsers() {
		return m_users;
	}
	
	/**
	 * Case-insensitive match on login name.
	 */
	public boolean userExist(String username) {
		boolean b = false;
		Iterator<com.britevio.shared.User> iter = m_users.iterator();
		while( iter.hasNext() ) {
			com.britevio.shared.User user = iter.next();
			if (username.equalsIgnoreCase(user.m_loginName)) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Trims the input and returns the stored spelling: for " ADMIN " with a stored login "admin",
	 * the result is "admin". Returns null when no user matches.
	 */
	public String getCorrectUserName(String name) {
		name = name.trim();
		Iterator<com.britevio.shared.User> iter = m_users.iterator();
		while( iter.hasNext() ) {
			com.britevio.shared.User user = iter.next();
			if( name.equalsIgnoreCase(user.m_loginName)) {
				return user.m_loginName;
			}
			
		}
		return null;
	}

	public String getCorrectRoleName( String name ) {

		UserRole role;
		
		if( name != null ) {
			name = name.trim();
			
			// Bracketed names are unwrapped: "[Admin]" becomes "Admin". Brackets are removed only
			// when the name starts with "[", and then every bracket is removed.
			if( name.startsWith("[") ) {
				name = name.replace("[", "");
				name = name.replace("]", "");
			}
			
			for( int index = 0; index < m_roleList.size(); index++ ) {
				role = m_roleList.get( index );
				if(role.getName().equalsIgnoreCase(name)) {
					return role.getName ();
				}
			}
			
			return null;
			
		} else {
			return null;
		}
		
	}
	
	public List<UItem> getUItems() {
		return m_items;
	}
	
	/**
	 * Linear search by id; null when no item has it.
	 */
	public UItem getUItem(int id) {
		UItem item = null;
		Iterator<UItem> it = m_items.iterator();
		while (it.hasNext()) {
			UItem uui = it.next();
			if (uui.id == id) {
				item = uui;
				break;
			}
		}
		return item;
	}
	
	/**
	 * Returns -1 for names that processItems did not map, that is, names of items outside ids 8000
	 * to 8999.
	 */
	public int getUItemIDForActionGroup(String name) {
		int itemID = -1;
		if (m_actionItems.containsKey(name)) {
			itemID = m_actionItems.get(name);
		}
		return itemID;
	}

	/**
	 * Exact, case-sensitive match, unlike getCorrectRoleName.
	 */
	public UserRole getRoleByName(String name)
	{
		UserRole role = null;
		
		for( int index = 0; index < m_roleList.size(); index++ ) {
			role = m_roleList.get( index );
			if( role.getName().equals( name )) {
				return role;
			}
		}
		
		return null;
	}

	public UserRole getRoleByID(String roleID)
	{
		UserRole role = null;
		
		for( int index = 0; index < m_roleList.size(); index++ ) {
			role = m_roleList.get( index );
			if( role.getID().equals( roleID ) ) {
				return role;
			}
		}
		return null;
	}
	
	public com.britevio.shared.User getUserByLoginName(String name)
	{
		com.britevio.shared.User user = null;
		
		for( int index = 0; index < m_users.size(); index++ ) {
			user = m_users.get( index );
			if( user.m_loginName.equals( name )) {
				return user;
			}
		}
		
		return null;
	}


	/**
	 * Collects login names of users whose role name matches exactly; the result is empty when none
	 * match.
	 */
	public ArrayList<String> getAllUserFromRole(String roleName)
	{
		com.britevio.shared.User user;
		
		ArrayList<String> users = new ArrayList<String>();
		
		for( int i = 0; i < m_users.size(); i++ ) {
			user = m_users.get( i );
			if( user.m_roleName.equals( roleName ) ) {
				users.add(user.m_loginName);
			}
		}
		
		return users;
	}
	
	public boolean roleExist( String name )
	{
		boolean doExist = false;
		
		UserRole role = null;
		
		for( int index = 0; index < m_roleList.size(); index++ ) {
			role = m_roleList.get( index );
			if( role.getName().equals( name )) {
				doExist = true;
				break;
			}
		}
		return doExist;
	}
	
	/**
	 * The result arrives in postProcess, which stores m_onlineUsers and refreshes the tree.
	 */
	private void scheduleGetConnectedUsers() {
		ScGetConnectedUsers sc = new ScGetConnectedUsers( m_rep );
		sc.addCmdPostProcess(this);
		sc.start();
	}
	
	/**
	 * Replaces the item list and rebuilds the action map from it. For example, an item with id
	 * 8042 named "X" maps "X" to 8042, while id 9000 is left out. If two items share a name, the
	 * later one wins.
	 */
	private void processItems( java.util.List<UItem> list ) {
		m_items.clear();
		m_items.addAll(list);
		m_actionItems.clear();
		Iterator<UItem> it = m_items.iterator();
		while( it.hasNext() ) {
			UItem uItem = it.next();
			int id = uItem.id;
			if (id >= 8000 && id < 9000) {
				m_actionItems.put(uItem.name, id);
			}
		}
	}
	
	/**
	 * postProcess replaces m_roleList with the result.
	 */
	private void fetchRoles() {
		ScGetUserRoles sc = new ScGetUserRoles( m_rep );
		sc.addCmdPostProcess(this);
		sc.start();
	}
	
	/**
	 * Both commands run in one batch. Each list is replaced only if its own command succeeds, so a
	 * failed fetch keeps the old data. The connected-user fetch is queued whatever the outcome,
	 * and its postProcess then rebuilds the tree.
	 */
	public void fetchUsers() {
		ServerClientBatch scb = new ServerClientBatch( m_rep );
		try {
			ScGetUsers sc = new ScGetUsers( null );
			scb.runBatch(sc);
			if( sc.isSuccess() ) {
				m_users.clear();
				m_users.addAll( sc.getResultObject() );
			}
			ScGetUItems scItems = new ScGetUItems( null );
			scb.runBatch(scItems);
			if( scItems.isSuccess() ) {
				processItems( scItems.getResultObject() );
			}
		} catch( SCException sce ) {
			RTLogger.print(2, "", sce);
		} finally {
			try {
				// Errors on close are ignored so that the connected-user fetch below still runs.
				scb.close();
			} catch( Throwable e ) {
			}
		}
		scheduleGetConnectedUsers();
	}
	
	/**
	 * Like fetchUsers, but also reloads roles and power groups.
	 */
	public void fetchAll() {
		ServerClientBatch scb = new ServerClientBatch( m_rep );
		try {
			ScGetUsers sc = new ScGetUsers( null );
			scb.runBatch(sc);
			if( sc.isSuccess() ) {
				m_users.clear();
				m_users.addAll( sc.getResultObject() );
			}
			ScGetUserRoles scRoles = new ScGetUserRoles( null );
			scb.runBatch(scRoles);
			if( scRoles.isSuccess() ) {
				// Needs an active role to be set. After the roles are replaced, m_activeRole is
				// pointed at the new object with the same ID; if none matches, the old object
				// stays.
				String activeRoleId = getActiveRole().getID();
				m_roleList.clear();
				m_roleList.addAll(scRoles.getResultObject());
				for( UserRole role : m_roleList ) {
					if( role.getID().equals(activeRoleId)) {
						setActiveRole( role );
					}
				}
			}
			ScGetUItems scItems = new ScGetUItems( null );
			scb.runBatch(scItems);
			if( scItems.isSuccess() ) {
				processItems( scItems.getResultObject() );
			}
			// This command gets its own connection and runs outside the batch. The support flag
			// below is updated even when the fetch fails.
			ScGetPowerGroups scPowerGroups = new ScGetPowerGroups(m_rep, null);
			scPowerGroups.run();
			if( scPowerGroups.isSuccess() ) {
				m_powerGroups.clear();
				m_powerGroups.putAll(scPowerGroups.getResultObject());
			}
			m_isPowerGroupsSupported = scPowerGroups.isSupported();
		} catch( SCException sce ) {
			RTLogger.print(2, "", sce);
		} finally {
			try {
				scb.close();
			} catch( Throwable e ) {
			}
		}		
		scheduleGetConnectedUsers();
	}
	
	public void addUserTreeListener(IRefreshable comp)
	{
		if (comp != null && !m_userTreeViewers.contains(comp)) {
			m_userTreeViewers.add(comp);
		}
	}

	public void removeUserTreeListener(IRefreshable comp)
	{
		m_userTreeViewers.remove(comp);
	}

	
	/**
	 * Lazily creates an empty root so viewers can bind to it before the first rebuild.
	 */
	public GroupTreeObject getUserTree()
	{
		if (m_userTree == null) {
			m_userTree = new GroupTreeObject(new TreeObject("root",  BMUI.type_folder,  null));
		}
		return m_userTree;
	}
	
	/**
	 * Rebuilds the tree under the existing root. Existing role nodes are cleaned and reused by
	 * name, so a role node keeps its identity across rebuilds; new roles get new folder nodes.
	 */
	public GroupTreeObject createUserTree()
	{
		Map <String, GroupTreeObject> roles = new HashMap<String, GroupTreeObject>();
		
		if (m_userTree != null) {
			Iterator <GroupTreeObject> it = m_userTree.getElements().iterator();
			while (it.hasNext()) {
				GroupTreeObject gtoRole = it.next();
				gtoRole.clean();
				roles.put(gtoRole.getName(), gtoRole);
			}
			m_userTree.clean();
		} else {
			m_userTree = new GroupTreeObject(new TreeObject("root",  BMUI.type_folder,  null));
		}
		UserRole role = null;
		for (int index = 0; index < getRoleList().size(); index++) {
			role = getRoleList().get(index);
			// The lookup skips roles whose name is already in the tree, so duplicate role names
			// yield one node.
			GroupTreeObject gto = m_userTree.findFirstGroupByName(role.getName());
			if (gto == null) {
				gto = roles.get(role.getName());
				if (gto == null) {
					gto = new GroupTreeObject(new TreeObject(role.getName(), BMUI.type_folder,  null));
				}
				m_userTree.addElement(gto);
			}
		}
		
		Iterator<com.britevio.shared.User> it = getUsers().iterator();
		while (it.hasNext()) {
			com.britevio.shared.User user = it.next();
			
			// Users whose role name has no node in the tree are left out.
			GroupTreeObject roleGTO = m_userTree.findFirstGroupByName(user.m_roleName);
			if (roleGTO == null) {
				continue;
			}
			
			UserTreeObject userTreeObj = new UserTreeObject(user);
			
			String image = null;
			// The icon key depends on LDAP type, active flag and online state; see
			// getUserImageStr.
			image = getUserImageStr(user);
			GroupTreeObjectLast userTreeElement = new GroupTreeObjectLast(userTreeObj, null,  image);
			// An error while adding one user node is ignored, and the loop goes on with the next
			// user.
			try {
				roleGTO.addElement(userTreeElement);
			} catch (Throwable e) {
			}
		}			
		return m_userTree;
	}
	
	
	/**
	 * Synchronous. On failure the cache is reset to an empty list, so isUserOnline then reports
	 * every user as offline.
	 */
	public java.util.List <String> getConnectedUsers() {
		ScGetConnectedUsers sc = new ScGetConnectedUsers(m_rep);
		sc.run();
		if( sc.isSuccess() ) {
			m_onlineUsers = sc.getResultObject();
		} else {
			m_onlineUsers = new ArrayList <String>(0);
		}
		return m_onlineUsers;
	}
	
	public Image getUserImage(com.britevio.shared.User user) {
		return BMUI.IMAGE_MAP.get(getUserImageStr(user));
	}
	
	/**
	 * The inactive check comes before the online check. For example, an active LDAP user missing
	 * from m_onlineUsers gets "IMAGE_USER_OFF_LDAP", and an inactive one gets the NOTACTIVE key
	 * whether online or not.
	 */
	public String getUserImageStr(com.britevio.shared.User user) {
		String imageStr = null;
		
		if (getUserType(user).equals(LDAP)) {
			if (!user.isActive())
			{
				imageStr = "IMAGE_USER_NOTACTIVE_LDAP";
			}
			else
			{
				if (isUserOnline(user)) {
					imageStr = "IMAGE_USER_ON_LDAP";
				} else {
					imageStr = "IMAGE_USER_OFF_LDAP";
				}
			}
		} else {
			if (!user.isActive())
			{
				imageStr = "IMAGE_USER_NOTACTIVE";
			}
			else 
			{
				if (isUserOnline(user)) {
					imageStr = "IMAGE_USER_ON";
				} else {
					imageStr = "IMAGE_USER_OFF";
				}
			}
		}
		return imageStr;
	}
	
	public boolean isUserOnline(com.britevio.shared.User user) {
		if ( m_onlineUsers!= null && m_onlineUsers.contains(user.m_loginName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * LDAP users are recognised by a password field that holds exactly the string in LDAP.
	 */
	public String getUserType(com.britevio.shared.User user) {
		if (user.m_pwd.equals(LDAP)) {
			return LDAP;
		}
		return DEFAULT;
	}
	
	@Override
	public void refresh() {
		// findDisplay returns null when the current thread is not a UI thread, which selects the
		// UIJob branch.
		Display display = Display.findDisplay(Thread.currentThread());
		
		if (display != null) {
			createUserTree();
			
			// Each viewer's errors are swallowed, so one failing viewer does not stop the rest.
			for (IRefreshable r: m_userTreeViewers) {
				try {
					r.refresh();
				} catch (Throwable e) {
				}
			}
		} else {
			// Not on a UI thread: rebuild the tree in a UI job
			UIJob j = new UIJob(null) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						createUserTree();	
						
						for (IRefreshable r: m_userTreeViewers) {
							try {
								r.refresh();
							} catch (Throwable e) {
							}
						}
					} catch ( Throwable e ) {
						
					}
	
					return Status.OK_STATUS;
				}
			};
			UIJobManager.getInstance().schedule(j);
		}
	}


	@Override
	public void onCommand(String command, String action) {
		if("GET_POWERGROUPS".equals(command)) {
			loadPowerGroups();
		} else if("GET_CONNECTED_USERS".equals(command)) {
			scheduleGetConnectedUsers();
		}
	}
	
	@Override
	public void postProcess(ServerClient sc) {
		
		String error = null;

		if( sc != null ) {
			if( sc instanceof ScGetConnectedUsers ) {
				if( sc.isSuccess() ) {
					m_onlineUsers = ((ScGetConnectedUsers)sc).getResultObject();
				}
			} else if( sc instanceof ScGetPowerGroups ) {
				if( sc.isSuccess() ) {
					ScGetPowerGroups s = (ScGetPowerGroups)sc; 
					m_powerGroups.clear();
					m_powerGroups.putAll(s.getResultObject());
				}
				// Updated even when the fetch failed.
				m_isPowerGroupsSupported = sc.isSupported();
			} else if( sc instanceof ScPutUser ) {
				if( sc.isSuccess() ) {
					// Refetches synchronously inside postProcess; fetchUsers also queues a
					// connected-user fetch, which triggers another refresh.
					fetchUsers();
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						// The error text is the server's String result if there is one, otherwise
						// a generic message; with an exception, its message is used instead.
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error saving User: " + error;
					// Logged only at log level 5 or higher; the dialog below is shown regardless.
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			} else if( sc instanceof ScDeleteUser ) {
				if( sc.isSuccess() ) {
					fetchUsers();
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error deleting User: " + error;
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			} else if( sc instanceof ScPutUserRole ) {
				if( sc.isSuccess() ) {
					fetchRoles();
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error saving UserRole: " + error;
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			} else if( sc instanceof ScDeleteUserRole ) {
				if( sc.isSuccess() ) {
					fetchRoles();
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error deleting UserRole: " + error;
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			} else if( sc instanceof ScGetUserRoles ) {
				if( sc.isSuccess() ) {
					// Unlike fetchAll, this branch does not re-point m_activeRole to the new role
					// objects.
					m_roleList.clear();
					m_roleList.addAll(((ScGetUserRoles)sc).getResultObject());
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error getting UserRoles: " + error;
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			} else if( sc instanceof ScPutPowerGroups ) {
				if( sc.isSuccess() ) {
					// After a successful save, power groups are reloaded through JobManager, and
					// this method handles the result again.
					loadPowerGroups();
				} else {
					if( sc.getLastException() == null ) {
						Object res = sc.getResultObject();
						error = (res != null && res instanceof String) ? (String)sc.getResultObject() : "Unexpected server error";
					} else {
						error = sc.getLastException().getMessage();
					}
					error = "Error saving Privileged Group: " + error;
					if( RTLogger.getCurrentLevel() >= 5 ) {
						RTLogger.print(5, error);
					}
				}
			}

			refresh();			
		}
		
		if( error != null ) {
			final String ferror = error;
			// The dialog is opened inside runInUIThread, where Display.getCurrent() is available.
			UIJob j = new UIJob(null) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					MessageDialog.openError( Display.getCurrent().getActiveShell(), "Error", ferror);
					return null;
				}
			};

			UIJobManager.getInstance().schedule(j);
		}

	}	
	
	/**
	 * Scheduled through JobManager rather than started directly; the result comes back to
	 * postProcess.
	 */
	public void loadPowerGroups() {
		ScGetPowerGroups sc = new ScGetPowerGroups(m_rep, null);
		sc.addCmdPostProcess(this);
		JobManager.getInstance().schedule(sc);
	}

	/**
	 * Builds a tree for one role: the root is labelled with the role name, each power group of the
	 * role gets a folder, and each item gets a leaf. Groups with the same name share a folder. The
	 * role ID must be known, because the root label is read from the role it finds.
	 */
	public GroupTreeObject getPowerGroups(String roleID) {
		UserRole r = getRoleByID(roleID);
		GroupTreeObject root = new GroupTreeObject(new TreeObject(r.getName(), BMUI.type_folder, r));
		Iterator<Map.Entry<PowerGroup, String>> iter = m_powerGroups.entrySet().iterator();
		while( iter.hasNext() ) {
			Map.Entry<PowerGroup, String> en = iter.next();
			if( roleID.equals(en.getValue()) ) {
				PowerGroup p = en.getKey();
				GroupTreeObject pg = root.getChild(p.m_name, BMUI.type_folder);
				if( pg == null ) {
					pg = new GroupTreeObject(new TreeObject(p.m_name, BMUI.type_folder, p));
					root.addElement(pg);
				}
				for( PGItem item : p.getAllItems() ) {
					GroupTreeObjectLast itemGTOL = new GroupTreeObjectLast(new TreeObject(item.toString(), BMUI.type_file, item), null, null);
					pg.addElement(itemGTOL);
				}
			}
		}
		return root;
	}
	
	/**
	 * Returns IDs of the power groups mapped to the role, in map iteration order; the list is
	 * empty when none match.
	 */
	public List<String> getPowerGroupIDs(String roleID) {
		List<String> ids = new LinkedList<String>();
		Iterator<Map.Entry<PowerGroup, String>> iter = m_powerGroups.entrySet().iterator();
		while( iter.hasNext() ) {
			Map.Entry<PowerGroup, String> en = iter.next();
			if( roleID.equals(en.getValue()) ) {
				PowerGroup p = en.getKey();
				ids.add(p.m_ID);
			}
		}
		return ids;
	}
	
	/**
	 * With sync true the command runs on the caller's thread and the caller checks the returned
	 * command; the cached map is not reloaded. Otherwise postProcess reloads power groups on
	 * success.
	 */
	public ScPutPowerGroups savePowerGroup(String roleID, List<PowerGroup> pgList, boolean sync) {
		ScPutPowerGroups sc = new ScPutPowerGroups( m_rep, roleID, pgList );
		if( sync ) {
			sc.run();
		} else {
			sc.addCmdPostProcess(this);
			sc.start();
		}
		return sc;
	}

	/**
	 * With sync false, postProcess has no branch for this command type, so only refresh runs and
	 * the power group map is not reloaded.
	 */
	public ScDeletePowerGroup deletePowerGroups(String roleID, List<String> pgIDsList, boolean sync) {
		ScDeletePowerGroup sc = new ScDeletePowerGroup( m_rep, roleID, pgIDsList );
		if( sync ) {
			sc.run();
		} else {
			sc.addCmdPostProcess(this);
			sc.start();
		}
		return sc;
	}
	
}

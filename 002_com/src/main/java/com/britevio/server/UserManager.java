/*
 * Keeps the server's users, roles, numbered access items and LDAP server configurations in memory.
 * It loads them from the database and the srv/ldap directory through loadAll when getInstance
 * first builds the singleton, and answers login and permission questions from them. checkUser
 * sends users whose stored password is the LDAP marker to the configured LDAP servers, tried in
 * ldapUrlOrder, and compares decrypted passwords locally for other users. A BruteForceDetector
 * counts failed logins, and time-limited caches hold successful and failed results. Saving or
 * deleting a user or role writes to the database first, then updates the maps, the auth caches and
 * the connected consoles. Power group data is delegated to a PowerGroupFactory, from which
 * per-role node group trees are built, cached by role ID and rebuilt on a pool thread after node
 * group changes.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.ext.ForwardManager;
import com.britevio.server.utils.ServerSSLSocketFactory;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.pg.IAssignmentTree;
import com.britevio.shared.pg.INodeGroupTree;
import com.britevio.shared.pg.IPolicyTree;
import com.britevio.shared.pg.IPowerGroupMgr;
import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.pg.PowerGroupFactory;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.TreeObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * One shared instance per server, normally reached through getInstance; it also implements
 * IPowerGroupMgr, mostly by forwarding to its PowerGroupFactory.
 */
@SuppressWarnings("unchecked")
public class UserManager implements IPowerGroupMgr
{
    /**
     * LDAP_USER and LDAP_PASS are put only into per-request copies of a config (testUserLDAP);
     * storeLDAPConfig strips them so they are never written to an ldap*.conf file.
     */
    public static final String LDAP_PASS             = "LDAP_PASS";
    public static final String LDAP_USER             = "LDAP_USER";
    /**
     * Despite the name this is in milliseconds: 10 * 60 * 1000 = 600,000. It is the default cache
     * lifetime when LDAP_EXPIRE is missing or unparsable, and the lifetime for local logins cached
     * by checkLDAP.
     */
    public static final int    MINUTES_10            = 10 * 60 * 1000;
    public static final String LDAP2                 = "LDAP";
    /**
     * Used by importUsersFromLDAP when a config has no LDAP_SEARCH_FILTER; it matches Person
     * entries that carry either a userprincipalname or a uid attribute.
     */
    public static final String DEFAULT_SEARCH_FILTER = "(&(objectClass=Person)(|(userprincipalname=*)(uid=*)))";
    public static final String LDAP_SEARCH_DC        = "LDAP_SEARCH_DC";
    public static final String LDAP_SEARCH_KEY       = "LDAP_SEARCH_KEY";
    public static final String LDAP_SEARCH_FILTER    = "LDAP_SEARCH_FILTER";
    public static final String LDAP_ADMIN_PASS       = "LDAP_ADMIN_PASS";
    public static final String LDAP_ADMIN            = "LDAP_ADMIN";
    public static final String LDAP_URL              = "LDAP_URL";
    /**
     * JNDI context factory used when a config sets no LDAP_FACTORY.
     */
    public static final String DEFAULT_LDAP_FACTORY  = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String LDAP_FACTORY          = "LDAP_FACTORY";
    public static final String LDAP_AUTHENTICATION   = "LDAP_AUTHENTICATION";
    public static final String LDAP_USER_ATTR        = "LDAP_USER_ATTR";
    public static final String LDAP_EXPIRE           = "LDAP_EXPIRE";
    public static final String LDAP_BASE             = "LDAP_BASE";
    public static final String ENABLED               = "ENABLED";
    /**
     * Holds one LDAP URL per line, giving the order in which servers are tried. Its name starts
     * with "order", so initLDAP's "ldap*.conf" filter and getExpectedLDAPConfigFile's "ldap"
     * prefix check both pass over it.
     */
    public static final String LDAP_ORDER_FILENAME   = "order.ldap.conf";
    /**
     * Key under which the source file name is kept in a loaded config; storeLDAPConfig removes it
     * before writing and sets it again afterwards, so it exists only in memory.
     */
    public static final String FILE_NAME             = "FN";
    /**
     * Pseudo user name that getRoleForUser always maps to the Administrator role, even though no
     * stored User has this name.
     */
    public static final String PRIMARY_SERVER        = "PRIMARY_SERVER";
    
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference
     * before the fully loaded object is published.
     */
    protected static volatile UserManager   instance                    = null;
    /**
     * Keyed by exact login name; lookups such as getUser and checkUserLogin are case sensitive
     * because of this key.
     */
    protected Map<String, User>             userMap                     = new ConcurrentHashMap<>(20, 0.9f, 3);
    /**
     * Access items keyed by numeric ID: 1000-2016 are fixed views created by ensureItems, and
     * 8000-8999 are slots for action files handed out by addAction.
     */
    protected Map<Integer, UItem>        items                       = new ConcurrentHashMap<>(20, 0.9f, 3);
    /**
     * Keyed by role name, not ID, so a renamed role must be re-keyed; updateRoleInMemory finds the
     * old entry by ID for that reason.
     */
    protected Map<String, UserRole>         rolesMap                    = new ConcurrentHashMap<>(20, 0.9f, 3);
    
    // Cache of per role node group trees
    protected Map<String, UserGroupTree>       role2NodeGroupTree     = new ConcurrentHashMap<>(5, 0.9f, 2);
    
    /**
     * Relative path, so the directory is resolved against the process working directory.
     */
    protected static final String           LDAP_DIR                    = "srv" + File.separator + "ldap";
    
    // cache of Successful authentication
    protected Map<String, Long>             cachedAuth                  = new ConcurrentHashMap<>(20, 0.9f, 3);
    // cache of failed authentication. During this period we should not try to auth with ldap
    
    protected Map<String, Long>             cachedFailedAuth            = new ConcurrentHashMap<>(20, 0.9f, 3);
    // LDAP configs keyed by LDAP_URL
    protected Map<String, Properties>       ldapConfigs                 = new ConcurrentHashMap<>(3);
 
    /**
     * Order in which checkLDAP tries the servers, and the order written to order.ldap.conf. Every
     * entry is expected to have a matching ldapConfigs key, which loadLdapUrlOrder enforces on
     * load.
     */
    protected List<String>                  ldapUrlOrder                = new ArrayList<>();
    
    /**
     * Role name that receives the highest right level in ensureRights and addItem, and the role
     * returned for PRIMARY_SERVER.
     */
    public static final String              ADMINISTRATOR               = "Administrator";
    
    /**
     * Holds all power group assignments per role ID; loadPowerGroups fills it and the
     * IPowerGroupMgr methods below forward to it.
     */
    protected PowerGroupFactory             powerGroupFactory           = new PowerGroupFactory();
    
    /**
     * Set by getInstance or getMockInstance; checkUserLogin, isUserLocked and unlockUser
     * dereference it, so it must be set before any login check.
     */
    private BruteForceDetector bruteForceDetector;

    /**
     * Protected so that only getInstance, getMockInstance or a subclass create instances.
     */
    protected UserManager()
    {}
    
    /**
     * Replaces the shared instance with an empty one that loads nothing from the database. Its
     * detector locks after 3 failed logins, keeps the lock 10 minutes and keeps the failure count
     * 1 hour, following the parameter order used in initBruteForceDetectorUsingServerProps.
     */
    public static UserManager getMockInstance()
    {
        instance = new UserManager();
        instance.bruteForceDetector = new BruteForceDetector(3, TimeUnit.MINUTES.toMillis(10), TimeUnit.HOURS.toMillis(1));
        return instance;
    }
    
    /**
     * Double-checked lazy creation: the unsynchronized read skips the lock once the instance
     * exists, and the second check inside the lock stops two threads from both loading.
     */
    public static UserManager getInstance()
    {
        if (instance == null)
        {
            synchronized(UserManager.class)
            {
                if (instance == null)
                {
                    // Builds and loads into a local variable first, so other threads see the
                    // instance only after loadAll and the detector setup have finished.
                    UserManager um = new UserManager();
                    um.loadAll();
                    um.initBruteForceDetectorUsingServerProps();

                    instance = um;
                }
            }
        }
        return instance;
    }

    /**
     * Reads the lock threshold and the two retention periods from the server properties;
     * ServerEngine must already have its properties when getInstance first runs.
     */
    private void initBruteForceDetectorUsingServerProps()
    {
        ServerProperties serverProps = ServerEngine.getInstance().getServerProps();
        int maxFailedLoginsInARawBeforeLock = serverProps.getMaxFailedLoginsInARawBeforeLock();
        long userLockRetentionPeriodMs = serverProps.getUserLockRetentionPeriodMs();
        long failCountRetentionPeriodMs = serverProps.getFailedLoginCountRetentionPeriodMs();
        this.bruteForceDetector = new BruteForceDetector(maxFailedLoginsInARawBeforeLock, userLockRetentionPeriodMs, failCountRetentionPeriodMs);
    }
    
    /**
     * Order matters: items must exist before roles get default rights, the Administrator role must
     * exist before rights are filled in, roles before users, and power groups last because
     * loadPowerGroups resolves role IDs through rolesMap.
     */
    public void loadAll()
    {
        loadItems();
        ensureItems();
        
        loadRoles();
        
        ensureAdminRole();
        ensureDefaultRightsForAllRoles();
        
        loadUsers();
        
        initLDAP();
        
        loadPowerGroups();
    }

    /**
     * Adds any built-in item missing from the database. Roles are not saved here; loadAll's later
     * ensureDefaultRightsForAllRoles gives each role a right for new items.
     */
    private void ensureItems()
    {
        ensureItem(1000, "Indications", "Access to the Indication View");
        ensureItem(1001, "Policies", "Access to the Policies");
        ensureItem(1002, "Nodes", "Access to the Nodes");
        ensureItem(1003, "PerfView", "Access to the Performance View");
        ensureItem(1004, "User Management", "Access to the User Management");
        ensureItem(1005, "Remote Actions", "Access to the Remote Actions");
        ensureItem(1006, "Packages", "Access to the Binary Packages");
        ensureItem(1007, "ActionView", "Access to the Tools");
        ensureItem(1008, "Assignments", "Access to the Assignments View");
        ensureItem(1009, "Server Filters", "Access to the Server Filters");
        ensureItem(1010, "Server Tree", "Access to the Server Tree");
        ensureItem(2001, "Service Dashboard", "Access to the Global Service Dashboard");
        ensureItem(2002, "Local Service Dashboard", "Access to the Local Service Dashboard");
        ensureItem(2003, "Server Jobs", "Access to the Server Jobs View");
        ensureItem(2004, "Server Configuration", "Access to the Server Configuration View");
        ensureItem(2010, "Scheduled Maintenance", "Access to the Scheduled Maintenance View");
        ensureItem(2011, "AdHoc Maintenance", "Access to the AdHoc Maintenance View");
        ensureItem(2012, "Server Policies", "Access to the Server Policies View");
        ensureItem(2014, "Notification Interfaces", "Allow configuration of the Notification Interfaces");
        ensureItem(2015, "Extended Agent attributes", "Allow to see or edit extended Agent attributes");
        ensureItem(2016, "Maintenance Indications", "Access to the Maintenance Indications");
    }

    /**
     * Skips IDs already loaded by loadItems, so names and descriptions edited in the database are
     * kept.
     */
    private void ensureItem(int itemNumber, String itemName, String itemDescription)
    {
        if(!this.items.containsKey(itemNumber))
            addItem(itemNumber, itemName, itemDescription, false);
    }

    /**
     * Creates the Administrator role with a fixed ID when no role has that name. Errors are only
     * logged, so startup continues without it.
     */
    private void ensureAdminRole()
    {
        try
        {
            UserRole adminRole = getRoleByName(ADMINISTRATOR);
            if(adminRole == null )
            {
                Map<String, String> record = new HashMap<>();
                record.put("ID", "dec7d845-ef3e-4400-980e-f6f54e9b357a");
                record.put("ROLENAME", ADMINISTRATOR);
                record.put("DESCRIPTION", "");

                adminRole = UserRole.createRole(record);
                // saveRole also runs ensureAllRightsAssigned, so the new role gets a right for
                // every item loaded so far.
                saveRole(adminRole, false);
            }
        }
        catch(Exception e)
        {
            RTLogger.print(2, "", e);
        }
    }

    /**
     * Saves, without disconnecting users, only the roles whose rights list changed.
     */
    private void ensureDefaultRightsForAllRoles()
    {
        for (UserRole role : getRoles())
        {
            if(ensureAllRightsAssigned(role))
            {
                saveRole(role, false);
            }
        }
    }

    /**
     * Keeps a role's rights in step with the items map: it drops rights whose item ID no longer
     * exists, then adds a default right for each item where the role has level 0. Returns true if
     * either step changed something, which tells callers whether to save the role.
     */
    public boolean ensureAllRightsAssigned(UserRole role)
    {
        boolean rightsChanged = false;

        // delete rights with outdated ItemIDs
        rightsChanged = role.removeRightsIf(ur -> !items.containsKey(ur.getItemID()));

        // A level of 0 is treated as "no right yet". For example, after item 2016 is added, a role
        // with no right for it gets one and the method returns true.
        for (UItem uItem : getUItems())
        {
            if(role.getRightLevel(uItem.id) == 0)
            {
                ensureRights(role, uItem.id);
                rightsChanged = true;
            }
        }

        return rightsChanged;
    }

    /**
     * Adds one default right only when the role has level 0 for the item; the return value tells
     * whether a right was added.
     */
    private boolean ensureRights(UserRole role, int itemNumber)
    {
        if(role.getRightLevel(itemNumber) == 0)
        {
            UserRight ur;

            if(ADMINISTRATOR.equals(role.getName()))
            {
                // full rights for administrators
                ur = new UserRight(role.getID(), itemNumber, 3);
            }
            else
            {
                // Roles other than Administrator get level 2 for item 1000 and level 1 for every
                // other item.
                ur = new UserRight(role.getID(), itemNumber, 1000 == itemNumber ? 2 : 1);
            }

            role.addRight(ur);
            return true;
        }
        else
            return false;
    }

    /**
     * Writes the item to the database, caches it, then gives every role a right for it: level 3
     * for Administrator and 1 otherwise, unless it is an action item.
     */
    public void addItem(int number, String name, String description, boolean saveRoles)
    {
        ServerEngine.getInstance().getDB().addItem(number, name, description);
        UItem ui = new UItem(number, name, description);
        items.put(ui.id, ui);
          
        for (UserRole role : getRoles())
        {
            int level = ADMINISTRATOR.equals(role.getName()) ? 3 : 1;
            // Action items (8000-8999) take the level the role has for UserRight.RIGHT_ACTIONS,
            // unless getRights reports UserRight.UNKNOWN. For example, a role with level 2 on the
            // actions item gets level 2 on each new action.
            if(number >= 8000 && number < 9000)
            {
                // Action rights inherited from the Actions View access
                int defaultActionRights = getRights(UserRight.RIGHT_ACTIONS, role);
                if(defaultActionRights != UserRight.UNKNOWN)
                {
                    level = defaultActionRights;
                }
            }

            UserRight right = new UserRight(role.getID(), ui.id, level);
            role.addRight(right);
            // With saveRoles false the new rights live only in memory until the role is saved
            // again.
            if (saveRoles)
                saveRole(role, false);
        }
    }
    
    public UItem getUItem(int id)
    {
    	return items.get(id);
    }

    /**
     * Add Action ID & Name for corresponding file
     * 
     * @param filename string
     * @param saveRoles boolean
     * @exception Exception, no free slot for Action IDs
     */
    public void addAction(String filename, boolean saveRoles) throws Exception
    {
        // Looks for the lowest free ID from 8000 to 8999. Zero means no slot was found, because
        // every real slot is at least 8000.
        int currentNumber = 0;
        for (int i = 8000; i < 9000; i++)
        {
            if(getUItem(i) == null)
            {
                currentNumber = i;
                break;
            }
        }

        if(currentNumber == 0)
            throw new Exception("No more slots for Action IDs");

        // The name drops the ".act.xml" suffix and the description keeps the full file name, which
        // getActionID and removeZombieActions later match against. For example, "restart.act.xml"
        // gets the name "restart".
        addItem(currentNumber,
                // Name
                filename.replace(".act.xml", ""),
                // Description
                filename,
                false);
    }

    /**
     * Remove the rights for the action IDs that aren't associated with an actual file
     */
    public void removeZombieActions()
    {
        // Scans every action slot and deletes items whose description, the file name, is no longer
        // in the action repository. A failure on one item is logged and the scan goes on.
        try
        {
            for (int i = 8000; i < 9000; i++)
            {
                UItem uItem = getUItem(i);
                if(uItem == null)
                    continue;

                String filename = uItem.description;
                if(!
                ServerEngine.getInstance().getActionRepository().getFileNames().contains(filename))
                try
                {
                    deleteActionItem(filename);
                }
                catch(Exception e)
                {
                    RTLogger.print(3, "Error deleting zombie action right item: " + uItem.description, e);
                }
            }
        }
        catch(Exception e)
        {
            RTLogger.print(2, "", e);
        }
    }

    /**
     * Get the Action ID for the specified filename
     * 
     * @param filename string
     * @return int ( -1 if not found )
     */
    public int getActionID(String filename)
    {
        // Matches the stored file name case-insensitively, so "Restart.act.xml" finds an item
        // created for "restart.act.xml". Returns the lowest matching ID.
        for (int i = 8000; i < 9000; i++)
        {
            UItem act = getUItem(i);
            if(act != null && act.description != null && act.description.equalsIgnoreCase(filename))
                return act.id;
        }

        return -1; // not found
    }

    /**
     * Delete Action ID for corresponding file name
     * 
     * @param filename string
     */
    public void deleteActionItem(String filename)
    {
        int id = getActionID(filename);
        // Guards against the -1 "not found" result; only IDs in the action range reach the
        // database delete.
        if(id >= 8000)
        {
            ServerEngine.getInstance().getDB().deleteItem(id);
            // remove from memory too
            UItem removed = items.remove(id);
            // Running ensureDefaultRightsForAllRoles after removal makes every role drop its right
            // for the deleted item and saves the roles that changed.
            if (removed != null)
                ensureDefaultRightsForAllRoles();
        }
    }

    /**
     * Rename Action ID for corresponding old file name to new file name
     * 
     * @param oldfilename string
     * @param newfilename string
     */
    public void renameActionItem(String oldfilename, String newfilename)
    {
        // Updates the database row and the cached UItem to the new short name and file name, so
        // later getActionID calls find it under the new file name.
        int id = getActionID(oldfilename);
        if(id >= 8000)
        {
            String shortName = newfilename.replace(".act.xml", "");
            ServerEngine.getInstance().getDB().updateItem(id, shortName, newfilename);
            UItem action = items.get(id);
            action.name = shortName;
            action.description = newfilename;
            items.put(id, action);
        }
    }

    /**
     * Initialize the ldap configs directory,
     * loads ldapXX.conf properties
     */
    public void initLDAP()
    {
        // Loads every ldap*.conf file in srv/ldap into ldapConfigs keyed by its LDAP_URL, then
        // builds the try order. It does nothing if the directory is missing, leaving LDAP
        // disabled.
        File dir = new File(LDAP_DIR);
        if(dir.exists())
        {
            File[] list = dir.listFiles((dir1, name) ->
            {
                // The file name match ignores case, so "LDAP1.CONF" is also loaded.
                name = name.toLowerCase(Locale.getDefault());
                return name.startsWith("ldap") && name.endsWith(".conf");
            });
            List<File> flist = list == null ? new ArrayList<File>() : Arrays.<File> asList(list);
            // Files are read in case-insensitive name order, which decides which file wins a
            // duplicate URL. The comparison is on strings, so "ldap10.conf" sorts before
            // "ldap2.conf".
            flist.sort((f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
            for (File conf : flist)
            {
                try (FileInputStream fis = new FileInputStream(conf))
                {
                    Properties p = new Properties();
                    p.load(fis);
                    p.setProperty(FILE_NAME, conf.getName()); // not saved, only for internal use
                    // Files without LDAP_URL are read but ignored. For a repeated URL the first
                    // file in sort order is kept and later ones are only logged.
                    if(p.containsKey(LDAP_URL))
                    {
                        String url = p.getProperty(LDAP_URL);
                        if (getLdapProperties(url) == null)
                            ldapConfigs.put(url, p);
                        else
                        {
                            RTLogger.print(1, "Skipped Duplicate config for " + LDAP_URL + ": " + url + " file: " + conf.getName());
                        }
                    }
                }
                catch(Exception e)
                {
                    RTLogger.print(1, "Error processing LDAP config file: " + conf.getName(), e);
                }
            }
            // Rewrites order.ldap.conf only when the order read from it had to be corrected.
            if (loadLdapUrlOrder(dir))
                saveUrlOrder(dir);
        }
    }
    
    /**
     * Appends to ldapUrlOrder, so callers clear it first (reloadLDAP does). Lines naming a URL
     * with no loaded config are dropped, loaded URLs missing from the file are appended, and each
     * such correction makes the method return true.
     */
    protected boolean loadLdapUrlOrder(File dir)
    {
        boolean reSave = false;
        File order = new File(dir , LDAP_ORDER_FILENAME);
        if (order.exists())
        {
            try (FileReader fr = new FileReader(order); BufferedReader br = new BufferedReader(fr))
            {
                for (String line = null; (line = br.readLine()) != null; )
                {
                    if (line.trim().length() > 0)
                    {
                        // Blank lines are skipped without forcing a rewrite; an unknown URL forces
                        // one so that the stale line disappears from the file.
                        if (getLdapProperties(line) != null)
                            ldapUrlOrder.add(line);
                        else
                            reSave = true;
                    }
                }
            }
            catch (Exception e)
            {
                RTLogger.print(2, "", e);
            }
        }
        // A size mismatch means some loaded config is not in the order; such URLs go to the end in
        // ldapConfigs key order.
        if (ldapConfigs.size() != ldapUrlOrder.size())
        {
            for (String url : ldapConfigs.keySet())
            {
                if (!ldapUrlOrder.contains(url))
                {
                    ldapUrlOrder.add(url);
                    reSave = true;
                }
            }
        }
        return reSave;
    }
    
    /**
     * Replaces the order with the caller's list object itself, persists it, then clears both auth
     * caches so the next login runs against the new order.
     */
    public void saveUrlOrder(List<String> urls)
    {
        ldapUrlOrder = urls;
        saveUrlOrder(new File(LDAP_DIR));
        clearUserAuthCaches();
    }
    
    /**
     * Writes one URL per line, overwriting the file, then queues a REFRESH_LDAP_SERVERSE event to
     * all clients. On a write error only a log line is produced and no event is sent.
     */
    protected void saveUrlOrder(File dir)
    {
        File order = new File(dir , LDAP_ORDER_FILENAME);
        try (FileWriter fw = new FileWriter(order); BufferedWriter bw = new BufferedWriter(fw))
        {
            for (String url : ldapUrlOrder)
            {
                bw.write(url);
                bw.newLine();
            }
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("REFRESH_LDAP_SERVERSE");
        }
        catch (Exception e)
        {
            RTLogger.print(2, "", e);
        }
    }
    
    /**
     * Returns true if at least one LDAP server is enabled
     * @return the boolean that check if LDAP is enabled
     */
    public boolean isLDAPEnabled()
    {
        boolean isEnabled = false;
        for (String url : ldapUrlOrder)
        {
            Properties ldap = getLdapProperties(url);
            // Only an ENABLED value of "true", in any letter case, counts here, while checkLDAP
            // treats a missing ENABLED as enabled.
            String enabled = ldap.getProperty(ENABLED);
            if (enabled != null && enabled.equalsIgnoreCase("true"))
            {
                isEnabled = true;
                break;
            }
        }
        return isEnabled;
    }
    
    /**
     * Reload LDAP Configuration
     */
    public void reloadLDAP()
    {
        // Clears configs, order and both caches before initLDAP, because loadLdapUrlOrder appends
        // to the existing list.
        ldapConfigs.clear();
        ldapUrlOrder.clear();
        clearUserAuthCaches();
        initLDAP();
    }
  
    /**
     * Clear caches
     */
    private void clearUserAuthCaches()
    {
        cachedAuth.clear();
        cachedFailedAuth.clear();
    }
    
    /**
     * Drops only a key equal to the given string; cachedAuth keys are login plus separator plus
     * encrypted password, so a bare login name matches such a key only if it is exactly the full
     * key.
     */
    void cleanUserCache(String username)
    {
        cachedAuth.remove(username);
    }
    
    /**
     * Validate user credentials with server LDAP
     * 
     * @param user string.
     * @param notencryptedpass notencryptedpass.
     * @return String    Test LDAP server for the user. 
     */
    String testUserLDAP(String user, String notencryptedpass)
    {
        // Tries the user's credentials against every configured server in order, enabled or not,
        // and returns a readable report. No cache is read or written.
        StringBuilder result = new StringBuilder();
        if (ldapUrlOrder.isEmpty())
            return "LDAP configuration(s) not found!\n Please create at least one LDAP configuration in " + LDAP_DIR + " and perform \"LDAP RELOAD\" server command";
        result.append("For this test request, caching and server authentication are not used!\n");

        for (String url : ldapUrlOrder)
        {
            Properties ldap = getLdapProperties(url);

            // Works on a copy so that the entered user and password are never stored in the shared
            // config in ldapConfigs.
            Properties tp = new Properties();
            tp.putAll(ldap);
            tp.setProperty(LDAP_USER, user);
            tp.setProperty(LDAP_PASS, notencryptedpass);
            result.append('\n');
            testLdap(tp, result);
        }
        return result.toString();
    }
    
    public String testUserLDAP(Properties ldap)
    {
        StringBuilder result = new StringBuilder();
        result.append("For this test request, caching and server authentication are not used!\n");
        testLdap(ldap, result);
        return result.toString();
    }

    /**
     * A successful bind, meaning the InitialDirContext is created without an exception, is the
     * whole test; the context is closed at once. Failures are appended to the report with their
     * cause and logged.
     */
    protected void testLdap(Properties ldap, StringBuilder result)
    {
        Hashtable<String, String> env = new Hashtable<>();
        String user = ldap.getProperty(LDAP_USER);
        String pass = ldap.getProperty(LDAP_PASS);
        String url = ldap.getProperty(LDAP_URL);
        String base = ldap.getProperty(LDAP_BASE);
        String uattr = ldap.getProperty(LDAP_USER_ATTR);
        String authType = ldap.getProperty(LDAP_AUTHENTICATION, "simple");
        String ldapFactoryName = ldap.getProperty(LDAP_FACTORY, DEFAULT_LDAP_FACTORY);
        
        try
        {
            prepareLdapEnvironment(env, user, pass, url, base, uattr, authType, ldapFactoryName);
            
            result.append("LDAP AUTH start on LDAP server: ").append(url).append('\n');
            DirContext ctx = new InitialDirContext(env);
            ctx.close();
            result.append("LDAP AUTH OK for user: ").append(user);
        }
        catch(Exception e)
        {
            result.append("LDAP AUTH FAILED for user: ").append(user).append('\n');
            result.append("ERROR: ").append(e.getMessage()).append('\n');
            if(e.getCause() != null)
            {
                result.append("Caused by: ").append(e.getCause().getMessage()).append('\n');
            }
            RTLogger.print(2, "Test LDAP failed", e);
        }
    }
    
    /**
     * Add users authenticated by LDAP
     * 
     * @param users string
     * @return String    report of the added users
     */
    public String addUserLDAP(String[] users)
    {
        // Creates the LDAP role if needed, then stores each listed login not already known as a
        // new user linked to that role, reporting one line per login.
        StringBuilder result = new StringBuilder();
        
        UserRole role = getRoleByName(LDAP2);
        if (role == null)
        {
            role = UserRole.createNewRole();
            role.setName(LDAP2);
            role.setDescription("Temporary role for importing users from LDAP");
            saveRole(role, true);
            result.append("User Role: " + LDAP2 + " created.\n\n");
        }
        
        for (String user : users)
        {
            if(getUser(user) == null) // this user doesn't exist
            {
                User us = User.createNewUser();
                // Imported users start inactive (0), so checkLDAP's isUserEnabled check rejects
                // them until an administrator activates them.
                us.setActive(0);
                us.setLoginName(user);
                us.setRoleID(role.getID());
                us.setRoleName(role.getName());
                us.setFirstName("");
                us.setLastName("");
                us.setEmail("");
                // The "LDAP" value in the password field is the marker that makes checkLDAP
                // authenticate this user against LDAP and makes checkUserLogin refuse a local
                // login.
                us.setEncryptedPwd(LDAP2);
                
                result.append('[').append(us.getLoginName()).append("] --- ");
                saveUser(us);
                result.append("User stored.\n");
            }
            else
            {
                result.append('[').append(user).append("] --- already exist. Skipped.\n");
            }
        }
        // Tells all clients to reload their user lists.
        ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_USERS");
        return result.toString();
    }
    
    /**
     * Checks if user exists in LDAP, and if result is true
     * returns the appropriate user role.
     * Otherwise it returns null
     * 
     * @param user  string 
     * @param encryptedPass encryptedPass string
     * @return UserRole
     */
    protected UserRole checkLDAP(String user, String encryptedPass)
    {
        // Returns the user's role after an LDAP or local login, or null. Inactive or unknown users
        // are rejected before any cache or server is used.
        UserRole role = null; // Return null if not found
        if (!isUserEnabled(user))
            return null;
        
        // first check, if the user is in "Success" cache
        String userPass = user + "\u25ba" + encryptedPass;
        // Cache keys combine login, a separator character and the encrypted password, so a cached
        // result applies only to that exact password; values are expiry times in epoch
        // milliseconds.
        Long expired = cachedAuth.get(userPass);
        if (expired != null && System.currentTimeMillis() < expired.longValue())
        {
            // A valid success entry skips every server and password check until it expires.
            role = getRoleForUser(user);
        }
        else
        {
            // Search for user details
            User stored = getUser(user);

            // A still-valid failure entry skips LDAP for this exact password. role stays null, so
            // the local fallback below still runs.
            Long expiredFailedLogin = cachedFailedAuth.get(userPass);
            if (expiredFailedLogin != null && System.currentTimeMillis() < expiredFailedLogin.longValue())
            {
                RTLogger.print(6, "Failed login found in cache: " + user);
            }
            else if (stored != null && LDAP2.equals(stored.getEncryptedPwd()))
            {
                cachedFailedAuth.remove(userPass); // we test user every time
                cachedAuth.remove(userPass);
                // Tries the servers in configured order. A server is skipped when its config is
                // missing or its ENABLED value is present and not "true".
                for (String urlStr : ldapUrlOrder)
                {
                    Properties ldap = getLdapProperties(urlStr);
                    if (ldap == null) // bogus url
                        continue;
                    
                    String enabled = ldap.getProperty(ENABLED);
                    if (enabled != null && !enabled.equalsIgnoreCase("true"))
                        continue;
                    
                    Hashtable<String, String> env = new Hashtable<>();
                    String url = ldap.getProperty(LDAP_URL);
                    String base = ldap.getProperty(LDAP_BASE);
                    String factory = ldap.getProperty(LDAP_FACTORY, DEFAULT_LDAP_FACTORY);
                    String uattr = ldap.getProperty(LDAP_USER_ATTR);
                    String authType = ldap.getProperty(LDAP_AUTHENTICATION, "simple");
                    // Passwords arrive encrypted; the plain text is needed for the bind
                    // credentials.
                    String notEncrypterPass =  Cryptor.decrypt(encryptedPass);
                    // LDAP_EXPIRE is in minutes: a value of "30" gives 30 * 60 * 1000 = 1,800,000
                    // ms. A missing value makes parseLong throw, so the error is logged and the
                    // 600,000 ms default is kept.
                    long expireMillis = MINUTES_10;
                    try
                    {
                        String expiration = ldap.getProperty(LDAP_EXPIRE);
                        long min = Long.parseLong(expiration);
                        expireMillis = min * 60 * 1000;
                    }
                    catch (Exception e)
                    {
                        RTLogger.print(2, "Error parsing " + LDAP_EXPIRE + " " + ldap.getProperty(LDAP_EXPIRE));
                    }
                    DirContext ctx = null;
                    try
                    {
                        prepareLdapEnvironment(env, user, notEncrypterPass, url, base, uattr, authType,factory);

                        RTLogger.print(4, "LDAP AUTH start: " + url);
                        // Creating the context performs the bind; reaching the next line means
                        // this server accepted the credentials.
                        ctx = new InitialDirContext(env);
                        // If authentication fails, a NamingException is thrown
                        // the first one to success should stop the search.
                        role = getRoleForUser(user);
                        cachedAuth.put(userPass, System.currentTimeMillis() + expireMillis);
                        cachedFailedAuth.remove(userPass);
                        RTLogger.print(3, "LDAP AUTH OK for user: " + user);
                        break;
                    }
                    catch(AuthenticationException e)
                    {
                        // A definite rejection stops the search: the remaining servers are not
                        // tried, and the failure is cached for this server's expiry time.
                        StringBuilder sb = new StringBuilder("LDAP failed to AUTHENTICATE user: ");
                        sb.append(user).append(' ').append(e.getMessage());
                        if(e.getCause() != null)
                        {
                            sb.append("Caused by: ").append(e.getCause().getMessage()).append('\n');
                        }
                        RTLogger.print(2, sb);
                        cachedFailedAuth.put(userPass, System.currentTimeMillis() + expireMillis);
                        break;
                    }
                    catch(Exception e)
                    {
                        // Other errors, such as an unreachable server, are logged and the loop
                        // goes on to the next server.
                        RTLogger.print(1, "error ldap user check", e);
                    }
                    finally
                    {
                        try
                        {
                            if(ctx != null)
                                ctx.close();
                        }
                        catch(Exception e)
                        {}
                    }
                }
            }

            if(role == null)
            {
                // if user not found or LDAP failed. Fallback to regular server auth.
                role = checkUserLogin(user, encryptedPass);
                // A local login that succeeds is cached for the fixed 10 minutes, not for the
                // server's LDAP_EXPIRE.
                if(role != null)
                {
                    cachedAuth.put(userPass, System.currentTimeMillis() + MINUTES_10); // cache for next 10 mins
                    cachedFailedAuth.remove(userPass);
                    // LDAP activate, but we got local server login\pass
                    RTLogger.print(1, "LDAP activated, but user supplies plain server l/p");
                }
            }
        }
        return role;
    }
    
    /**
     * get ldap server properties
     * 
     * @param url String
     * @return Properties
     */
    public Properties getLdapProperties(String url)
    {
        // Exact-string lookup; a URL differing only by a trailing slash or letter case is not
        // found here, unlike in getExpectedLDAPConfigFile.
        return ldapConfigs.get(url);
    }

    /**
     * import temporary users from ldap search server.
     * 
     * @param ldap Properties 
     * @return String 
    */
    public String importUsersFromLDAP(Properties ldap)
    {
        // Binds with the config's admin account, searches the directory and creates inactive users
        // linked to the LDAP role for entries not yet known. Returns a text report. If LDAP_TEST
        // is present, with any value, nothing is saved and the users found are only listed.
        Map<String, User> usersTemp = new HashMap<>();
        boolean toSave = false;
        String test = ldap.getProperty("LDAP_TEST");
        StringBuilder result = new StringBuilder();
        
        Hashtable<String, String> env = new Hashtable<>();
        String user = ldap.getProperty(LDAP_ADMIN);        
        String pass = ldap.getProperty(LDAP_ADMIN_PASS);
        DirContext ctx = null;
        String url = ldap.getProperty(LDAP_URL);
        String base = ldap.getProperty(LDAP_BASE);
        String uattr = ldap.getProperty(LDAP_USER_ATTR);
        String authType = ldap.getProperty(LDAP_AUTHENTICATION, "simple");
        String ldapFactoryName = ldap.getProperty(LDAP_FACTORY, DEFAULT_LDAP_FACTORY);

        try
        {
            prepareLdapEnvironment(env, user, pass, url, base, uattr, authType, ldapFactoryName);
            // The bind uses REFERRAL "ignore" from prepareLdapEnvironment, then switches to
            // "follow" for the search.
            ctx = new InitialDirContext(env);
            // set referral to follow to avoid PartialResultException: Unprocessed Continuation Reference
            ctx.addToEnvironment(Context.REFERRAL, "follow");
            result.append("LDAP AUTH OK for user: ").append(user).append('\n');

            String filter = ldap.getProperty(LDAP_SEARCH_FILTER, DEFAULT_SEARCH_FILTER);
            
            // Create the search controls         
            SearchControls ctls = new SearchControls();
            
            // Specify the attributes to return
            String uidAttr = ldap.getProperty(LDAP_SEARCH_KEY);
            // LDAP_SEARCH_KEY names the attribute used as the login name; userprincipalname is the
            // default.
            if (uidAttr == null)
                uidAttr = "userprincipalname";
            
            // The key attribute is requested together with the name and mail attributes read
            // below.
            String attrIDs[] = { uidAttr, "distinguishedName", "CN", "SN", "givenname", "firstname", "lastname", "mail", "memberof", "userAccountControl" };
            ctls.setReturningAttributes(attrIDs);
            
            result.append('\n').append(LDAP_SEARCH_FILTER).append('=').append(filter).append("\n\n");
            
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // An empty search base means the search starts at the context named by the provider
            // URL.
            String dcSearch = ldap.getProperty(LDAP_SEARCH_DC);
            if(dcSearch == null)
                dcSearch = "";
            
            // check roleLDAP if not exist create
            UserRole role = getRoleByName(LDAP2);
            // Unlike addUserLDAP, rights are assigned before the save here; saveRole would assign
            // them anyway.
            if(role == null)
            {
                role = UserRole.createNewRole();
                role.setName(LDAP2);
                role.setDescription("Temporary role for importing users from LDAP");
                ensureAllRightsAssigned(role);
                saveRole(role, true);
            }            

            // search dc= domain component in ldap, filter info in key fields, limit to ctls attributes
            NamingEnumeration<SearchResult> answer = ctx.search(dcSearch, filter, ctls);

            // Whether anything was found is decided from the first result, and decides later
            // whether the collected users are saved.
            toSave = answer.hasMore();
            if(!toSave)
                result.append("Search result is empty!\n");
                
            while(answer.hasMore())
            {
                SearchResult sr = answer.next();
                Attributes attrs = sr.getAttributes();
                Attribute uid = attrs.get(uidAttr);
                
                // Entries without the key attribute are skipped with no line in the report.
                if(uid != null)
                {
                    String login = "" + uid.get();
                    // An existing login with a resolvable role is reported as skipped; users are
                    // collected in a map keyed by login, so a login returned twice is stored once.
                    if(getRoleForUser(login) == null)
                    {
                        User us = User.createNewUser();
                        us.setActive(0);
                        us.setLoginName(login);
                        us.setRoleID(role.getID());
                        us.setRoleName(role.getName());
                        
                        // For the first name, firstname is preferred over givenname; for the last
                        // name, lastname over SN.
                        Attribute val = attrs.get("firstname");
                        if(val != null)
                            us.setFirstName("" + val.get());
                        else
                        {
                            val = attrs.get("givenname");
                            if(val != null)
                                us.setFirstName("" + val.get());

                            
                        }
                        
                        val = attrs.get("lastname");
                        if(val != null)
                            us.setLastName("" + val.get());
                        else
                        {
                            val = attrs.get("SN");
                            if(val != null)
                                us.setLastName("" + val.get());
                            
                        }
                        
                        val = attrs.get("mail");
                        if(val != null)
                            us.setEmail("" + val.get());
                        
                        if(test == null)
                        {
                            usersTemp.put(us.getLoginName(), us);
                            
                        }
                        else
                        {
                            result.append('[').append(login).append("] --- ").append(us.getFirstName()).append(' ').append(us.getLastName());
                            if(us.getEmail() != null && us.getEmail().trim().length() > 0)
                                result.append(" <").append(us.getEmail()).append('>');
                            result.append('\n');
                        }
                    }
                    else
                    {
                        result.append('[').append(login).append("] --- ");
                        result.append("User already exist. Skipped.\n");
                    }
                }
            }
            // The else branch covers both test mode and an empty search result.
            if(toSave && test == null)
            {
                saveDiscoveredUsers(result, usersTemp);
            }
            else
            {
                result.append("\nLDAP import users was simulated!\n");
            }
        }
        catch(PartialResultException e)
        {
            // A referral error can break off the result loop; users gathered before it are still
            // saved when saving was due.
            if(toSave && test == null)
            {
                saveDiscoveredUsers(result, usersTemp);
            }
            result.append("\nLDAP Warning: Request to Referral system(s) was not successful.");
        }
        catch(Exception e)
        {
            // Other failures, including a rejected admin bind, end the import with no users saved
            // and an error line in the report.
            result.append("LDAP failed ").append(e.getClass().getName()).append(" ").append(e.getMessage() == null ? "" : e.getMessage()).append('\n');
            if(e.getCause() != null)
            {
                result.append('\t').append(e.getCause().getClass().getName()).append(" ").append(e.getCause().getMessage()).append('\n');
            }
        }
        finally
        {
            try
            {
                if(ctx != null)
                    ctx.close();
            }
            catch(Exception e)
            {}
        }
        return result.toString();
    }

    /**
     * Marks each user for LDAP authentication before saving; saveUser also fills in role ID and
     * name and disconnects the login.
     */
    public void saveDiscoveredUsers(StringBuilder result, Map<String, User> usersTemp)
    {
        for (User us : usersTemp.values())
        {
            us.setEncryptedPwd(LDAP2);
            result.append('[').append(us.getLoginName()).append("] --- ");
            saveUser(us);
            result.append("User stored.\n");
        }
    }

    /**
     * Fills the JNDI environment for a simple bind as the given user. The principal is built from
     * the user attribute, the login and the base.
     */
    public void prepareLdapEnvironment(Hashtable<String, String> env, String user, String notEncrypterPass, String url, String base, String uattr, String authType, String ldapFactoryName) throws AuthenticationException
    {
        // Rejects empty passwords, since many directories treat a simple bind with an empty
        // password as an unauthenticated bind that succeeds without checking the user.
        if(notEncrypterPass == null || notEncrypterPass.isEmpty())
        {
            throw new AuthenticationException("Unauthenticated authentication is denied");
        }
        
        if (base == null || base.trim().length() == 0)
            base = "";
        else if (!base.startsWith("@"))
            base = "," + base; // C=EXAMPLE,DC=CORP
        if(uattr == null || uattr.trim().trim().length() == 0)
            uattr = "";
        else
            uattr = uattr + "="; // e.g. uid=
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapFactoryName);
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        env.put(Context.SECURITY_PRINCIPAL, uattr + user + base);
        env.put(Context.SECURITY_CREDENTIALS, notEncrypterPass);
        // Referrals are ignored during login binds; importUsersFromLDAP switches to "follow" after
        // binding.
        env.put(Context.REFERRAL, "ignore");
        // ldaps URLs use the server's own SSL socket factory class for the connection.
        if (url.toLowerCase(Locale.getDefault()).startsWith("ldaps:"))
            env.put("java.naming.ldap.factory.socket", ServerSSLSocketFactory.class.getName());
    }

    /**
     * delete ldap server configuration
     * 
     * @param ldapURL String
     * @return String 
    */
    public String deleteLDAPConfig(String ldapURL)
    {
        // Removes the config from memory and from the saved order before touching the file, so the
        // server stops using it even if the file cannot be deleted.
        StringBuilder sb = new StringBuilder();
        Properties ldap = ldapConfigs.remove(ldapURL);
        ldapUrlOrder.remove(ldapURL);
        saveUrlOrder(ldapUrlOrder);
        try
        {
            // The file is found by rereading the directory and comparing URLs, not by the
            // FILE_NAME kept in memory.
            File file = getExpectedLDAPConfigFile(ldapURL);
            if(file == null)
                sb.append("LDAP configuration not found. " + LDAP_URL + "=").append(ldapURL);
            else
            {       
                delete(ldapURL, sb, ldap, file);
            }
        }
        catch(Exception e)
        {
            RTLogger.print(2, "Error deleting ldap config", e);        
        }
        return sb.toString();
    }

    /**
     * delete ldap server configuration
     * 
     * @param ldapURL String
     * @param sb StringBuilder
     * @param ldap Properties
     * @param file File
    */
    private void delete(String ldapURL, StringBuilder sb, Properties ldap, File file)
    {
        // If Files.delete fails, a writable file is rewritten as disabled instead; otherwise the
        // same deleted message as the success path is reported, the config having already left
        // memory.
        try
        {
            Files.delete(file.toPath());
            sb.append("LDAP configuration deleted. " + LDAP_URL + "=").append(ldapURL);            
        }
        catch (Exception e1)
        {
            if (file.canWrite())
            {
                rewrite(ldapURL, sb, ldap, file);
            }
            else
            {
                sb.append("LDAP configuration deleted. " + LDAP_URL + "=").append(ldapURL);            
            }
        }
    }

    /**
     * Disable ldap server configuration
     * 
     * @param ldapURL String
     * @param sb StringBuilder
     * @param ldap Properties
     * @param file File
    */
    private void rewrite(String ldapURL, StringBuilder sb, Properties ldap, File file)
    {
        // try to disable it first in memory
        ldap.setProperty(ENABLED, "false");
        // storeLDAPConfig writes ENABLED=false back to the matching file and puts the config back
        // into ldapConfigs and the order, so the server keeps it but skips it in checkLDAP.
        boolean stored = false;
        try
        {
            stored = storeLDAPConfig(ldap); // in memory too
            if (stored)
            {
                sb.append("LDAP configuration can't be deleted. "+LDAP_URL+"=").append(ldapURL);                           
                sb.append("\nDisabled.");
            }
            else
            {
                sb.append("Error delete LDAP configuration file. " + LDAP_URL + "=").append(ldapURL);            
                sb.append("\nDisabled in-memory only. Please delete file manually: ").append(file.getName());            
            }
        }
        catch (Exception e)
        {
            sb.append("Error delete LDAP configuration file. ").append(e);            
        }
    }
    
    /**
     * Creates srv/ldap if needed and returns the first of ldap1.conf to ldap99.conf that does not
     * exist yet.
     */
    protected File getLDAPFreeSlot() throws IOException
    {
        File file = null;
        File dir = new File(LDAP_DIR);
        if(!dir.exists())
            Files.createDirectories(dir.toPath());
        for (int i = 1; i < 100; i++)
        {
            file = new File(dir, "ldap" + i + ".conf");
            if(!file.exists())
                break;
        }
        return file;
    }
    
    /**
     * store server Ldap configuration Properties
     * 
     * @param ldap Properties
     * @return boolean
     * @exception Exception
     */
    public boolean storeLDAPConfig(Properties ldap) throws Exception
    {
        // Writes a config to its existing file, or to a new ldapN.conf, then registers it in
        // memory and in the saved order. The given Properties object is changed in place, and it
        // is the object kept in ldapConfigs.
        boolean stored = false;
        // Admin credentials, test user data and search settings are removed before storing, so
        // they are never persisted; importUsersFromLDAP therefore needs them supplied on each
        // call.
        ldap.remove(LDAP_ADMIN);
        ldap.remove(LDAP_ADMIN_PASS);
        // just in case. But those fields should be null
        ldap.remove(LDAP_PASS);
        ldap.remove(LDAP_USER);

        ldap.remove("LDAP_SEARCH_DC");
        ldap.remove("LDAP_SEARCH_KEY");
        ldap.remove("LDAP_SEARCH_FILTER");

        // The in-memory file name is removed so it is not written to the file, and it is set again
        // after the store.
        ldap.remove(FILE_NAME);
        
        // New configs are enabled unless the caller says otherwise.
        if (!ldap.containsKey(ENABLED))
            ldap.put(ENABLED, "true");
        
        String url = ldap.getProperty(LDAP_URL);
        if (url != null)
        {
            // A file already holding this URL is overwritten, so saving an edited config never
            // creates a second file for the same server.
            File file = getExpectedLDAPConfigFile(url);
            if(file == null)
            {
                file = getLDAPFreeSlot();
                if (file == null)
                    throw new Exception("No free slots");
            }
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                ldap.store(fos, "");
                stored = true;
                if (!ldapUrlOrder.contains(url))
                    ldapUrlOrder.add(url);
                saveUrlOrder(ldapUrlOrder);
                // The config is registered in memory only after the file was written; a write
                // error leaves ldapConfigs unchanged and is thrown to the caller.
                ldapConfigs.put(url, ldap);   // in memory too
                ldap.setProperty(FILE_NAME, file.getName()); // only for internal memory use
            }
            return stored;
        }
        else
        {
            throw new Exception(LDAP_URL+" is not specified");
        }
    }

    /**
     * Lists the configs in try order, each headed by its file name with keys sorted
     * alphabetically.
     */
    String listLDAPConfigs2()
    {
        StringBuilder sb = new StringBuilder();
        for (String url : ldapUrlOrder)
        {
            Properties ldap = getLdapProperties(url);
            if (ldap !=  null)
            {
                String fileName = ldap.getProperty(FILE_NAME);
                sb.append("--- ").append(fileName).append(" ---\n");
                List<String> keys = new ArrayList<>();

                for (Object o : ldap.keySet())
                {
                    String name = (String)o;
                    if(!FILE_NAME.equals(name))
                        keys.add(name);
                }
                Collections.sort(keys);
                for (String key : keys)
                {
                    sb.append(key).append('=').append(ldap.getProperty(key)).append('\n');
                }
                sb.append('\n');
            }
        }

        return sb.toString();
    }
    
    /**
     * Find the config file holding the given LDAP server URL
     * @param ldapURL ldapURL, example: ldap://host.example:389/
     * @return File
     */
    protected File getExpectedLDAPConfigFile(String ldapURL) throws IOException
    {
        if(ldapURL == null)
            return null;

        if(ldapURL.endsWith("/"))
            ldapURL = ldapURL.substring(0, ldapURL.lastIndexOf('/'));

        File dir = new File(LDAP_DIR);
        if(!dir.exists())
            Files.createDirectories(dir.toPath());
        
        File file = null;
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++)
        {
            String name = list[i].getName();
            if(name.startsWith("ldap"))
            {
                File file1 = list[i];
                Properties p = new Properties();
                try (FileInputStream fis = new FileInputStream(file1))
                {
                    p.load(fis);
                }
                String url = p.getProperty(LDAP_URL);
                if(url.endsWith("/"))
                    url = url.substring(0, url.lastIndexOf('/'));
                if(url.equalsIgnoreCase(ldapURL))
                {
                    file = file1;
                    break;
                }
            }
        }
        return file;
    }
    
    /**
     * Validate user credentials
     * 
     * @param login string
     * @param password string
     * @return userRole
     */
    protected UserRole checkUserLogin(String login, String password)
    {
        // Local password check guarded by the brute-force detector: a locked user is rejected
        // without a comparison. Success returns the role found by the stored role name and resets
        // the detector; a failure by an active user counts toward a lock.
        UserRole role = null; // Return null if not found
        User user = getUser(login);
        if(user != null && !bruteForceDetector.isUserLocked(login))
        {
            // LDAP-marked users never pass here, and both passwords are decrypted before
            // comparing, so two different encryptions of the same password still match.
            if(user.getLoginName() != null
                && user.getLoginName().equals(login)
                && !LDAP2.equals(user.getEncryptedPwd())
                && Cryptor.decrypt(password).equals(Cryptor.decrypt(user.getEncryptedPwd()))
                && user.isActive())
            {
                role = getRoleByName(user.getRoleName());
                bruteForceDetector.processLoginSuccessful(login);
            }
            else
            {
                // Failures by inactive users are not counted, so they cannot build up a lock.
                if(user.isActive())
                {
                    bruteForceDetector.processLoginFailed(login);
                }
            }
        }
        return role;
    }
    
    /**
     * check user LDAP, if LDAP disable check user login pass off Users manager, 
     * if success return UserRole.
     * @param login user login name
     * @param encryptedPass user password in encrypted mode. Password is always encrypted
     * in communication between server and console or JS API.
     * @return UserRole if user exist, or NULL.
     */
    public UserRole checkUser(String login, String encryptedPass)
    {
        // Unknown logins are rejected here. When at least one LDAP server is enabled every login
        // goes through checkLDAP, which falls back to the local check itself.
        User u = getUser(login);
        if (u == null)
            return null;
        
        UserRole userRole;
        if (isLDAPEnabled())
        {
            userRole = checkLDAP(login, encryptedPass);
        }
        else
            userRole = checkUserLogin(login, encryptedPass);
        
        return userRole;
    }
    
    /**
     * load user
     */
    protected void loadUsers()
    {
        // Rebuilds the map from the database; entries without a login name are logged and left
        // out.
        userMap.clear();
        for (User user : ServerEngine.getInstance().getDB().readUsers())
        {
            if(user != null && user.getLoginName() != null)
            {
                userMap.put(user.getLoginName(), user);
            }
            else
            {
                if(user == null)
                {
                    RTLogger.print(1, "skip user 'null' loaded from db");
                }
                else
                {
                    RTLogger.print(1, "skip user with 'null' loginName loaded from db");
                }
            }
        }
    }
    
    public List<User> getUsers()
    {
    	return new ArrayList<>(userMap.values());
    }
    
    /**
     * get user from role ID
     * 
     * @param roleID string
     * @return LinkedList<User>
     */
    public List<User> getUsers(String roleID)
    {
        // Linear scan of all users by role ID; returns an empty list when none match.
        List<User> res = new LinkedList<>();
        for (Map.Entry<String, User> entry : userMap.entrySet())
        {
            User u = entry.getValue();
            if(u != null && u.getRoleID().equals(roleID))
                res.add(u);
        }
        return res;
    }
    
    /**
     * get items list
     * 
     * @return List<UItem>
     */
    public List<UItem> getUItems()
    {
        return new ArrayList<>(items.values());
    }
    
    /**
     * update user in memory
     * 
     * @param user User
     * @param isDelete boolean
     */
    protected void updateUserInMemory(User user, boolean isDelete)
    {
        // Keeps memory in step after a database change: it drops the user's cached successful
        // logins, then removes or replaces the map entry.
        try
        {
            // drop cached authentications of this user (keys are user + separator + password)
            String prefix = user.getLoginName() + "\u25ba";
            // The separator in the prefix means that clearing "bob" leaves the entries of "bobby"
            // alone.
            cachedAuth.entrySet().removeIf(en -> en.getKey().startsWith(prefix));
        }
        catch (Exception e)
        {
            RTLogger.print(3, "", e);
        }
        
        if(isDelete)
        {
            userMap.remove(user.getLoginName());
        }
        else
        {
            // Only a user that already existed is treated as changed: reactivation lifts a
            // brute-force lock, and the login is disconnected so new settings apply.
            User stored = userMap.put(user.getLoginName(), user);
            if (stored != null) // not a new user
            {
                if (!stored.isActive() && user.isActive())
                    unlockUser(user.getLoginName());
                
                GUIWorker.disconnectUser(user.getLoginName());
            }
        }
    }

    /**
     * <p>
     * Push User Role changes in memory
     * </p>
     * 
     * @param userRole UserRole
     * @param isDelete boolean
     */
    protected void updateRoleInMemory(UserRole userRole, boolean isDelete)
    {
        // Replaces the cached role located by ID, which also covers a rename, and carries the
        // change over to dependent data. Deleting a role also deletes every user that has its ID.
        UserRole old = null;
        boolean nodeRightsChanged = false;
        Iterator<Map.Entry<String, UserRole>> it = rolesMap.entrySet().iterator();
        while(it.hasNext() )  // try to find old role by ID
        {
            Map.Entry<String, UserRole> en = it.next();
            if( !en.getValue().getID().equals(userRole.getID()) )
                continue;
            old = en.getValue();
            // A change in the level for item 1002 (Nodes) affects node group trees and triggers a
            // recalculation after the role is put back.
            int oldNodeRight = old.getRightLevel(1002);
            int newNodeRight = userRole.getRightLevel(1002);
            if(oldNodeRight != newNodeRight) // if new NG rights
                nodeRightsChanged = true; // required Tree recalc
            it.remove(); // delete old key-role data
            break;
        }
        if(!isDelete)
        {
            rolesMap.put(userRole.getName(), userRole);
            if(nodeRightsChanged)
                onNodeGroupChange();
            ForwardManager fm = ServerEngine.getInstance().getForwardManager();
            // On a rename, users of the role get the new name and forward policies that list the
            // old bracketed role name are rewritten to the new one.
            if(old != null && !old.getName().equals(userRole.getName()))
            {
                List<User> userList = getUsers(old.getID());
                for (User user : userList) // if user role name changed, push update to users
                {
                    if(user != null && !user.getRoleName().equals(userRole.getName()))
                    {
                        user.setRoleName(userRole.getName());
                        saveUser(user);
                    }
                }
                boolean forwardRefresh = false;
                if(fm != null) // if user role name changed, but user role name can be
                // used in the forward policy, they should be renaming too.
                {
                    String oldRoleInFP = old.getNameInBrackets();
                    String newRoleInFP = userRole.getNameInBrackets();
                    
                    for (ForwardPolicy fp : fm.getPolicies())
                    {
                        if(fp.getAllUsers().contains(oldRoleInFP))
                        {
                            RTLogger.print(3, "Updating FP " + fp.policyName + " with new UserRole name: " + newRoleInFP);
                            try
                            {
                                fm.updateFwdUsrPolicy(fp, oldRoleInFP, newRoleInFP);
                                forwardRefresh = true;
                            }
                            catch(Exception e)
                            {
                                RTLogger.print(3, "Error updating FP", e);
                            }
                        }
                    }
                }
                if(forwardRefresh)
                {
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
                }
            }
            // Runs on every save of a role, renamed or not.
            if(fm != null)
                fm.cleanIndicationCache();
        }
        else
        {
            // Each user of the deleted role is removed through deleteUser, which also disconnects
            // them.
            List<User> users = getUsers(userRole.getID());
            if(users != null)
            {
                for (User user : users)
                    deleteUser(user);
            }
        }
    }

    /**
     * <p>
     * Save User Details in Database, update them in memory and disconnect the
     * user from the console
     * </p>
     * 
     * @param user User
     * @return true if saved
     */
    public boolean saveUser(User user)
    {
        // Reconciles the user's role fields before saving: a missing role ID is taken from the
        // role with that name, a role name that resolves to another ID wins over the stored ID,
        // and otherwise the name is refreshed from the role found by ID.
        boolean isOk = false;
        
        try
        {
            UserRole ur = getRoleByName(user.getRoleName());
            if(user.getRoleID() == null || user.getRoleID().length() == 0)
            {
                if(ur != null )// ROLE name can change
                {
                    user.setRoleID(ur.getID());
                    user.setRoleName(ur.getName());
                }
            }
            else
            if(ur != null && !ur.getID().equals(user.getRoleID()))
            {
                user.setRoleID(ur.getID());
                user.setRoleName(ur.getName());
            }
            else
            {
                // Covers a renamed role: the user still holds the old name, the name finds
                // nothing, and the ID lookup supplies the new name.
                UserRole byID = getRoleByID(user.getRoleID());
                if(byID != null && !user.getRoleName().equals(byID.getName()))
                {
                    user.setRoleID(byID.getID());
                    user.setRoleName(byID.getName());
                }
            }
            
            // Writes to the database first; if that throws, memory and sessions stay unchanged and
            // false is returned.
            ServerEngine.getInstance().getDB().saveUser(user);
            updateUserInMemory(user, false);
            isOk = true;
            GUIWorker.disconnectUser(user.getLoginName());
        }
        catch(Exception e)
        {
            RTLogger.print(5, "Error saving user " + user.getLoginName(), e);
        }
        return isOk;
        
    }
    
    /**
     * <p>
     * Delete the user from database and memory and disconnect him from the
     * console
     * </p>
     * 
     * @param user User
     * @return true if deleted
     */
    public boolean deleteUser(User user)
    {
        boolean isSuccess = false;
        try
        {
            ServerEngine.getInstance().getDB().deleteUser(user);
            updateUserInMemory(user, true);
            isSuccess = true;
            GUIWorker.disconnectUser(user.getLoginName());
        }
        catch(Exception e)
        {
            RTLogger.print(5, "Error deleting user " + user.getLoginName(), e);
        }
        return isSuccess;
    }
    
    /**
     * <p>
     * return true if success
     * </p>
     * 
     * @param role UserRole
     * @param disconnect  Will disconnect all users that use this role. So
     *            rights for console may be changed.
     * @return boolean
     */
    public boolean saveRole(UserRole role, boolean disconnect)
    {
        // Fills in any missing rights before writing, so a stored role always has a right for
        // every loaded item.
        boolean isSuccess = false;
        try
        {
            // make sure that all rights are there
            ensureAllRightsAssigned(role);

            ServerEngine.getInstance().getDB().saveRole(role);
            updateRoleInMemory(role, false);
            // Disconnecting makes consoles reconnect and pick up the role's new rights.
            if(disconnect)
            {
                List<User> list = getUsers(role.getID());
                for (User u : list)
                    GUIWorker.disconnectUser(u.getLoginName());
            }
            isSuccess = true;
        }
        catch(Exception e)
        {
            RTLogger.print(5, "Error saving role " + role.getName(), e);
        }
        return isSuccess;
    }
    
    /**
     * <p>
     * return true if success
     * </p>
     * 
     * @param role UserRole
     * @return boolean
     */
    public boolean deleteRole(UserRole role)
    {
        // Deletes the role from the database, then from memory; the memory step also deletes the
        // role's users.
        boolean isSuccess = false;
        try
        {
            ServerEngine.getInstance().getDB().deleteRole(role);
            updateRoleInMemory(role, true);
            List<User> list = getUsers(role.getID());
            for (User u : list)
                GUIWorker.disconnectUser(u.getLoginName());
            isSuccess = true;
        }
        catch(Exception e)
        {
            RTLogger.print(5, "Error deleting user role " + role.getName(), e);
        }
        return isSuccess;
    }
    
    /**
     * Rebuilds the map from the database, skipping roles without a name; the full list read is
     * returned, including skipped entries.
     */
    protected List<UserRole> loadRoles()
    {
        rolesMap.clear();
        List<UserRole> userRoles = ServerEngine.getInstance().getDB().readRoles();
        for (UserRole role : userRoles)
        {
            if(role != null && role.getName() != null)
            {
                rolesMap.put(role.getName(), role);
            }
            else
            {
                if(role == null)
                {
                    RTLogger.print(1, "skipped userrole 'null' loaded from db");
                }
                else
                {
                    RTLogger.print(1, "skipped userrole with name: 'null' loaded from db");
                }
            }
        }
        return userRoles;
    }
    
    public List<UserRole> getRoles()
    {
    	return new ArrayList<>(rolesMap.values());
    }
    
    /**
     * <p>
     * Get all the user roles filtered for the security rules.
     * Users with more than basic User Management rights can see all of them,
     * other users can see only their current role.
     * </p>
     * 
     * @return List<UserRole>
     */
    public List<UserRole> getRoles(String userRequesting)
    {
    	// A level above 1 on item 1004 (User Management) lets the requester see all roles;
    	// otherwise the list holds only the requester's own role.
    	UserRole currentRequest = getRoleForUser(userRequesting);
    	if (currentRequest != null && currentRequest.getRightLevel(1004) > 1)
    	{
    		return getRoles();
    	}
    	else
    	{
    		// The single entry is null when the requester has no role.
    		ArrayList<UserRole> currentOnly = new ArrayList<>(1);
    		currentOnly.add(currentRequest);
    		return currentOnly;
    	}
    }
    
    /**
     * <p>
     * Get User Role by Name
     * </p>
     * 
     * @param roleName String
     * @return UserRole
     */
    public UserRole getRoleByName(String roleName)
    {
        return rolesMap.get(roleName);
    }
    
    /**
     * <p>
     * Add User Role to memory
     * </p>
     * 
     * @param userRole UserRole
     */
    public void addRole(UserRole userRole)
    {
        rolesMap.put(userRole.getName(), userRole);
    }
    
    /**
     * get role by ID
     * 
     * @param roleID String
     * @return UserRole
     */
    public UserRole getRoleByID(String roleID)
    {
        // Linear scan because the map is keyed by name; returns null when no role has the ID.
        UserRole res = null;
        for (Map.Entry<String, UserRole> en : rolesMap.entrySet())
            if(en.getValue().getID().equals(roleID))
            {
                res = en.getValue();
                break;
            }
        return res;
        
    }
    
    /**
     * get user by login name
     * 
     * @param loginName String
     * @return User
     */
    public User getUser(String loginName)
    {
        return userMap.get(loginName);
    }
    
    /**
     * set user in map
     * 
     * @param user User
     */
    public void setUser(User user)
    {
        // Puts the user into memory only; nothing is written to the database and no cache is
        // cleared.
        userMap.put(user.getLoginName(), user);
    }
    
    /**
     * get User Role for username
     * 
     * @param userName String
     * @return UserRole
     */
    public UserRole getRoleForUser(String userName)
    {
        // The pseudo user PRIMARY_SERVER always gets the Administrator role.
        if(PRIMARY_SERVER.equals(userName))
            return getRoleByName(ADMINISTRATOR);
        User u = getUser(userName);
        // The map lookup is exact, so the case-insensitive comparison only rechecks the stored
        // name; returns null for unknown users or users whose role name is not in rolesMap.
        if(u != null && u.getLoginName() != null && u.getLoginName().equalsIgnoreCase(userName))
        {
            return getRoleByName(u.getRoleName());
        }
        return null;
    }
    
    public boolean isUserEnabled(String userName)
    {
        User u = getUser(userName);
        if(u != null && u.getLoginName() != null && u.getLoginName().equals(userName))
        {
            // Only an active value of exactly 1 counts as enabled.
            return u.getActive() == 1;
        }
        return false;
    }
    
    public boolean isUserLocked(String userName)
    {
        User u = getUser(userName);
        if(u != null && u.getLoginName() != null && u.getLoginName().equals(userName))
        {
            return bruteForceDetector.isUserLocked(userName);
        }
        return false;
    }
    
    public void unlockUser(String userName)
    {
        User u = getUser(userName);
        if(u != null && u.getLoginName() != null && u.getLoginName().equals(userName))
        {
            // Unlocking is done by reporting a successful login to the detector, which clears the
            // lock.
            if (bruteForceDetector.isUserLocked(userName))
                bruteForceDetector.processLoginSuccessful(userName);
        }
    }
    
    /**
     * @param name
     *            of role (not ID)
     * @return true if contains
     */
    public boolean roleExist(String name)
    {
        return rolesMap.containsKey(name);
    }
    
    protected void loadItems()
    {
        try
        {
            // Fills the items map from the database; errors are logged, so startup continues and
            // ensureItems then recreates the built-in items.
            List<UItem> list = ServerEngine.getInstance().getDB().readItems();
            for (UItem uItem : list)
            {
                if(uItem != null)
                {
                    items.put(uItem.id, uItem);
                }
            }
        }
        catch(Exception e)
        {
            RTLogger.print(5, "Error loading item data ", e);
        }
    }
    
    /**
     * get rights for item
     * 
     * @param item
     * @param username
     * @return int
     */
    public int getRights(int item, String username)
    {
        UserRole activeRole = getRoleForUser(username);
        return getRights(item, activeRole);
    }

    public int getRights(int item, UserRole activeRole)
    {
        // Returns the level of the first right for the item, or 0 when the role is null or has no
        // such right.
        int level = 0;
        if(activeRole != null)
        {
            List<UserRight> list = activeRole.getRights();
            if(list != null)
            {
                for (UserRight m : list)
                    if(m.getItemID() == item)
                    {
                        level = m.getLevel();
                        break;
                    }
            }
        }
        return level;
    }
    
    // ----------------------------------------------------NODEGROUPS-----------------------------------------------------------------
    //
    
    public void loadPowerGroups()
    {
        // Rebuilds power group assignments from the database and registers the power group
        // commands; if anything fails, those commands are removed again so clients cannot use
        // them.
        try
        {
            // Clearing first makes a reload replace the assignments instead of adding to them.
            getPowerGroupFactory().clearAllRights();
            Map<String, PowerGroup> pgroups = ServerEngine.getInstance().getDB().readPowerGroups();
            HashMapMap<String, String> pgrights = ServerEngine.getInstance().getDB().readPGRights();
            for (String userRoleID : pgrights.keySet())
            {
                // Rights for role IDs or power group IDs that no longer exist are skipped.
                UserRole ur = getRoleByID(userRoleID);
                if (ur == null)
                    continue;
                
                Map<String, Object> groups = pgrights.getHashMap(userRoleID);
                for (String pgid : groups.keySet())
                {
                    PowerGroup pg = pgroups.get(pgid);
                    if(pg != null)
                        getPowerGroupFactory().addPowerGroup(ur.getID(), pg);
                }
            }
            // ensure commands exist on Server
            CMDS.m_acceptable.put("GET_ASNTREEPERMISSIONS", 221);
            // These command names and numbers are added to CMDS.m_acceptable only after a
            // successful load.
            CMDS.m_acceptable.put("GET_POLICYTREEPERMISSIONS", 214);
            CMDS.m_acceptable.put("GET_POWERGROUPS", 216);
            CMDS.m_acceptable.put("PUT_POWERGROUPS", 217);
            CMDS.m_acceptable.put("DELETE_POWERGROUPS", 218);
            CMDS.m_acceptable.put("DB_POWERGROUPS_LOAD", 219);
            CMDS.m_acceptable.put("GET_NODEGROUPTREEPERMISSIONS", 252);
        }
        catch(Exception e)
        {
            RTLogger.print(2, "Warning loading Privileged groups skipped");
            CMDS.m_acceptable.remove("GET_ASNTREEPERMISSIONS");
            CMDS.m_acceptable.remove("GET_POLICYTREEPERMISSIONS");
            CMDS.m_acceptable.remove("GET_POWERGROUPS");
            CMDS.m_acceptable.remove("PUT_POWERGROUPS");
            CMDS.m_acceptable.remove("DELETE_POWERGROUPS");
            CMDS.m_acceptable.remove("DB_POWERGROUPS_LOAD");
            CMDS.m_acceptable.remove("GET_NODEGROUPTREEPERMISSIONS");
        }
    }
    
    public void savePowerGroup(String roleID, PowerGroup pg)
    {
        // Wraps a single group in a list for savePowerGroups.
        List<PowerGroup> list = new ArrayList<>(1);
        list.add(pg);
        savePowerGroups(roleID, list);
    }

    protected void savePowerGroups(String roleID, List<PowerGroup> list)
    {
        // After the database write all clients are told to refetch the four permission data sets;
        // without an events router nothing is sent.
        ServerEngine.getInstance().getDB().savePowerGroups(roleID, list);
        EventsRouter eventsRouter = ServerEngine.getInstance().getEventsRouter();
        if(eventsRouter != null)
        {
            eventsRouter.addPendingToALL("GET_ASNTREEPERMISSIONS");
            eventsRouter.addPendingToALL("GET_POLICYTREEPERMISSIONS");
            eventsRouter.addPendingToALL("GET_POWERGROUPS");
            eventsRouter.addPendingToALL("GET_NODEGROUPTREEPERMISSIONS");
        }
    }
    
    protected void deletePowerGroups(String userRoleID, List<String> pgidListD)
    {
        ServerEngine.getInstance().getDB().deletePGRights(userRoleID, pgidListD);
        EventsRouter eventsRouter = ServerEngine.getInstance().getEventsRouter();
        if(eventsRouter != null)
        {
            eventsRouter.addPendingToALL("GET_ASNTREEPERMISSIONS");
            eventsRouter.addPendingToALL("GET_POLICYTREEPERMISSIONS");
            eventsRouter.addPendingToALL("GET_POWERGROUPS");
            eventsRouter.addPendingToALL("GET_NODEGROUPTREEPERMISSIONS");
        }
    }
    
    protected PowerGroupFactory getPowerGroupFactory()
    {
        return powerGroupFactory;
    }

    public boolean checkPolicy(String user, PGEntityAction action, String policyName, String policyType)
    {
        // Combines the role's power groups with the role's general level on the Policies item.
        boolean result = getPowerGroupFactory().checkAction4PolicyTree(getRoleForUser(user).getID(), action, policyName, policyType,
            getRights(UserRight.RIGHT_POLICIES, user));
        return result;
    }

    public boolean checkAsnTree(String user, PGEntityAction action, String pgaName)
    {
        return getPowerGroupFactory().checkAction4AsnTree(getRoleForUser(user).getID(), action, pgaName, getRights(UserRight.RIGHT_ASSIGNMENTS, user));
    }

    public GroupTreeObject getPolicyTreePermissions(String user)
    {
        String userRole = getRoleForUser(user).getID();
        return getPolicyTreePermissions(userRole, getRights(UserRight.RIGHT_POLICIES, user));
    }
    
    public GroupTreeObject getAsnTreePermissions(String user)
    {
        String userRole = getRoleForUser(user).getID();
        return getAsnTreePermissions(userRole, getRights(UserRight.RIGHT_ASSIGNMENTS, user));
    }
    
    @Override
    public void addPowerGroup(String userRoleID, PowerGroup pg)
    {
        // Persists first, then updates the factory, then schedules the node group tree rebuild.
        savePowerGroup(userRoleID, pg);
        getPowerGroupFactory().addPowerGroup(userRoleID, pg);
        onNodeGroupChange();
    }

    @Override
    public Map<PowerGroup, Object> getAllPowerGroups()
    {
        return getPowerGroupFactory().getAllPowerGroups();
    }
    
    @Override
    public ConcurrentHashMapMap<String, PowerGroup> getAllPowerGroups2()
    {
        return getPowerGroupFactory().getAllPowerGroups2();
    }
    
    @Override
    public Map<PowerGroup, Object> getPowerGroups(String userRoleID)
    {
        return getPowerGroupFactory().getPowerGroups(userRoleID);
    }

    @Override
    public boolean removePowerGroup(String userRoleID, List<String> pgidList)
    {
        // The return value comes from the in-memory removal; the database delete runs first either
        // way.
        deletePowerGroups(userRoleID, pgidList);
        boolean removed = getPowerGroupFactory().removePowerGroup(userRoleID, pgidList);
        onNodeGroupChange();
        return removed;
    }

    @Override
    public boolean checkAction4PolicyTree(String userRoleID, PGEntityAction action, String policyNameOrPath, String policyType, int generalAccessRight)
    {
        return getPowerGroupFactory().checkAction4PolicyTree(userRoleID, action, policyNameOrPath, policyType, generalAccessRight);
    }
    
    @Override
    public GroupTreeObject getActionGroups()
    {
        return getPowerGroupFactory().getActionGroups();
    }

    @Override
    public Map<String, AbstractAgentCard> getAgents()
    {
        return getPowerGroupFactory().getAgents();
    }

    @Override
    public Collection<PGItem> getAllExclusiveItems(ObjectType type)
    {
        return getPowerGroupFactory().getAllExclusiveItems(type);
    }

    @Override
    public GroupTreeObject getAssignmentGroups()
    {
        return getPowerGroupFactory().getAssignmentGroups();
    }

    @Override
    public Collection<PGItem> getExclusiveItems(String userRoleID, ObjectType type)
    {
        return getPowerGroupFactory().getExclusiveItems(userRoleID, type);
    }

    @Override
    public GroupTreeObject getNodeGroups()
    {
        return getPowerGroupFactory().getNodeGroups();
    }
    
    /**
     * PRIVILEGED NODE GROUPS DISPLAY
     * @param user user
     * @return GroupTreeObject    Node Groups
     */
    public GroupTreeObject getNodeGroups(String user)
    {
        // Users whose role is not node-group filtered get the factory's complete tree; filtered
        // users get their role's cached tree.
        GroupTreeObject nodeGroups = getPowerGroupFactory().getNodeGroups();    
        if(isUserNodeGroupFiltered(user))
        {
            UserRole userROLE = getRoleForUser(user);
            nodeGroups = getNodeGroups(userROLE);
        }
        return nodeGroups;
    }
    
    public GroupTreeObject getNodeGroups(UserRole userRole)
    {
        return getUserGroupTree(userRole).getTree();
    }
    
    public UserGroupTree getUserGroupTree(UserRole userRole)
    {
        // Trees are built lazily on first request and kept per role ID until _onNodeGroupChange
        // replaces them.
        String userRoleID = userRole.getID();
        UserGroupTree ugt = role2NodeGroupTree.get(userRoleID);
        if(ugt == null)
        {
            ugt = new UserGroupTree(_createNodeGroupTree(userRoleID));
            role2NodeGroupTree.put(userRoleID, ugt);
        }
        return ugt;
    }
    
    protected GroupTreeObject _createNodeGroupTree(String userRoleID)
    {
    	// Builds the node group tree a role may see. Roles with a Nodes level below GUEST start
    	// from an empty root/_Groups tree and get only the node groups their power groups enforce
    	// or grant exclusively; other roles start from a copy of the whole tree. In both cases the
    	// power group permissions are merged in and restricted branches are then pruned.
    	GroupTreeObject nodeGroups = null;
    	GroupTreeObject groups = null;
        if(this.getRights(UserRight.RIGHT_NODES, this.getRoleByID(userRoleID)) < UserRight.GUEST)
        {
            nodeGroups = new GroupTreeObject(new TreeObject("root", null, null));
            groups = new GroupTreeObject(new TreeObject("_Groups", "", null));
            nodeGroups.addElement(groups);  
        
            Map<PowerGroup, Object> powerGroups = getPowerGroups(userRoleID);
            if(powerGroups != null)
            {
                for (PowerGroup pg : powerGroups.keySet())
                {
                    GroupTreeObject gto;
                    for (PGItem pi : pg.getAllItems())
                    {
                        // Only node group items (ngr) with READ or MODIFY actions and ENFORCE or
                        // EXCLUSIVE flags add branches; other entries are skipped.
                        if(pi.getObjectType() != ObjectType.ngr )
                            continue;
                        switch(pi.getAction())
                        {
                            case READ:
                            case MODIFY:
                                // A path is looked up with the empty type first and the "agt" type
                                // second, in the role's tree and again in the full tree.
                                gto = nodeGroups.searchPath(pi.getPath(), "");
                                if(gto == null)
                                    gto = nodeGroups.searchPath(pi.getPath(), "agt");
                                switch(pi.getPermFlag())
                                {
                                    case ENFORCE:
                                    case EXCLUSIVE:
                                        if(gto == null)
                                        {   // ADD
                                            GroupTreeObject toAdd = getPowerGroupFactory().getNodeGroups().searchPath(pi.getPath(), "");
                                            if(toAdd == null)
                                                toAdd = getPowerGroupFactory().getNodeGroups().searchPath(pi.getPath(), "agt");
                                            
                                            if(toAdd != null)
                                            {
                                                // The parent path is created in the role's tree so
                                                // that the copied branch sits at the same path as in
                                                // the full tree.
                                                GroupTreeObject parent = GroupTreeObject.createPath(toAdd.getParent().getPath(), nodeGroups);
                                                try
                                                {
                                                    // A clone is added so that the cached role tree does
                                                    // not share nodes with the factory's tree.
                                                    toAdd = toAdd.clone();
                                                }
                                                catch(Exception e)
                                                {}
                                                parent.addElement(toAdd);                                    
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                }
            }
        }
        else
        {   // Get whole tree
            try
            {
                // A copy of the full tree is used so that the pruning below cannot change the
                // shared tree.
                nodeGroups = this.getNodeGroups().clone();
                groups = nodeGroups.getChild("_Groups", "");
            }
            catch(CloneNotSupportedException e)
            {}

            if(nodeGroups == null)
                nodeGroups = new GroupTreeObject(new TreeObject("root", null, null));

            // Makes sure root/_Groups exists even if the full tree lacks it.
            if(groups == null)
            {
                groups = new GroupTreeObject(new TreeObject("_Groups", "", null));
                nodeGroups.addElement(groups);
            }
        }
        
        // set permissions for privileged groups
        nodeGroups.mergeAttributesFromTree(getNodeGroupsTreePermissionsR(userRoleID));
        
        // delete restricted groups through traversal
        List<String> enforcement = new ArrayList<>(2);
        // Children of a restricted element survive only if their READ attribute is ENFORCE or
        // EXCLUSIVE.
        enforcement.add(PGEntityPermissionFlag.ENFORCE.name());
        enforcement.add(PGEntityPermissionFlag.EXCLUSIVE.name());
        // loop across nodes having some restricted path for 'read'
        List<GroupTreeObject> allRestrictedElements = nodeGroups.findElementsByAttribute(PGEntityAction.READ.name(), PGEntityPermissionFlag.RESTRICT.name());
        for (GroupTreeObject gto : allRestrictedElements)
        {
            gto.removeElementsIfAttributeNotSetRecursive(PGEntityAction.READ.name(), enforcement);
            // A restricted element left empty is removed from its parent, except /root/_Groups,
            // which stays as the tree's anchor.
            if(!gto.hasElements() && !"/root/_Groups".equals(gto.getPath()))
                try
                {
                    GroupTreeObject parent = gto.getParent();
                    parent.removeElement(gto);
                }
                catch(Exception e)
                {}
        }
        return nodeGroups;
    }
    
    public GroupTreeObject getNodeGroupsTreePermissions(String user)
    {
        String userRoleID = getRoleForUser(user).getID();
        return getNodeGroupsTreePermissionsR(userRoleID);
    }
    
    public GroupTreeObject getNodeGroupsTreePermissionsR(String userRoleID)
    {
        // Uses the role's own Nodes level as the general access level.
        return getPowerGroupFactory().getNodeGroupTreePermissions(userRoleID, getRights(UserRight.RIGHT_NODES, this.getRoleByID(userRoleID)));
    }
    
    @Override
    public GroupTreeObject getPackageGroups()
    {
        return getPowerGroupFactory().getPackageGroups();
    }

    @Override
    public GroupTreeObject getPolicyGroups()
    {
        return getPowerGroupFactory().getPolicyGroups();
    }

    /**
     * Build policy tree permissions for UserRole ID and return it.
     * @param userRoleID
     * @param generalAccess
     * @return GroupTreeObject
     */
    @Override
    public GroupTreeObject getPolicyTreePermissions(String userRoleID, int generalAccess)
    {
        return getPowerGroupFactory().getPolicyTreePermissions(userRoleID, generalAccess);
    }
    
    /**
     * Build assignment tree for UserRole ID and return it.
     * @param userRoleID -
     * @param generalAccess -
     * @return GroupTreeObject
     */
    @Override
    public GroupTreeObject getAsnTreePermissions(String userRoleID, int generalAccess)
    {
        return getPowerGroupFactory().getAsnTreePermissions(userRoleID, generalAccess);
    }

    @Override
    public void setActionGroups(GroupTreeObject actionGroups)
    {
        getPowerGroupFactory().setActionGroups(actionGroups);
    }

    @Override
    public void setAgents(Map<String, AbstractAgentCard> agents)
    {
        getPowerGroupFactory().setAgents(agents);
    }

    @Override
    public void setAssignmentGroups(IAssignmentTree assignmentGroups)
    {
        getPowerGroupFactory().setAssignmentGroups(assignmentGroups);
    }

    @Override
    public void setNodeGroups(INodeGroupTree nodeGroups)
    {
        getPowerGroupFactory().setNodeGroups(nodeGroups);
    }

    @Override
    public void setPackageGroups(GroupTreeObject packageGroups)
    {
        getPowerGroupFactory().setPackageGroups(packageGroups);
    }

    @Override
    public void setPolicyGroups(IPolicyTree policyGroupsTree)
    {
        getPowerGroupFactory().setPolicyGroups(policyGroupsTree);
    }

    @Override
    public boolean checkAction4AsnTree(String userRoleID, PGEntityAction action, String pgaNameOrPath, int generalAccessRight)
    {
        return getPowerGroupFactory().checkAction4AsnTree(userRoleID, action, pgaNameOrPath, generalAccessRight);
    }

    public boolean checkAction4NodeGroupTree(String userRole, PGEntityAction action, String agentIDOrPath)
    {
        // Here userRole is a role ID; the role's Nodes level is passed as the general access
        // right.
        return getPowerGroupFactory().checkAction4NodeGroupTree(userRole, action, agentIDOrPath, getRights(UserRight.RIGHT_NODES, getRoleByID(userRole)));
    }
    
    /**
     * Check if all IDs are visible for UserRole
     * @param userRole
     * @param action
     * @param agentIDs
     * @return false if any agent fails the check
     */
    public boolean checkAction4Agents(String userRole, PGEntityAction action, Collection<String> agentIDs)
    {
        // Stops at the first agent that fails; an empty collection yields true.
        for (String id : agentIDs)
            if(!checkAction4NodeGroupTree(userRole, action, id))
                return false;
        return true;
    }
    
    /**
     * Check if some node group tree object type (e.g. "ngr") has some exclusive nodegroup,
     * or some restricted nodegroup having also at least one exclusive nodegroup.<br>
     * If so, return true.
     * 
     * @param userRole
     * @param objType
     * @return
     */
    @Override
    public boolean isObjectTypeFiltered(String userRole, ObjectType objType)
    {
        return getPowerGroupFactory().isObjectTypeFiltered(userRole, objType);
    }
    
    public boolean isUserNodeGroupFiltered(String user)
    {
        UserRole ur = getRoleForUser(user);
        return isUserRoleNodeGroupFiltered(ur);
    }
    
    public boolean isUserRoleNodeGroupFiltered(UserRole ur)
    {
        // A null role counts as not filtered.
        return ur != null && isObjectTypeFiltered(ur.getID(), ObjectType.ngr);
    }

    public boolean isAgentVisible(String user, String agentID)
    {
        return isAgentVisible(user, agentID, getNodeGroups(user));
    }
    
    public boolean isAgentVisible(String user, String agentID, GroupTreeObject userNodeGroup)
    {
        UserRole role = getRoleForUser(user);
        return isAgentVisible(agentID, userNodeGroup, role);
    }
    
    
    /**
     * Check if this agent is visible for this UserRole
     * @param agentID String
     * @param userNodeGroup GroupTreeObject
     * @param role UserRole
     * @return boolean
     */
    public boolean isAgentVisible(String agentID, GroupTreeObject userNodeGroup, UserRole role)
    {
        // A filtered role sees a linked agent only if that agent appears as an "agt" link in its
        // own tree; an unlinked agent needs at least OWNER on Nodes plus READ on /root/_Groups. An
        // unfiltered role needs at least GUEST on Nodes.
        if(role == null)
            return false; // visibility failure
        
        if(this.isObjectTypeFiltered(role.getID(), ObjectType.ngr))
        {
            // in case user role is filtered only by some branches in Node Group Tree
            // exclude any agents attached to Node Group Tree nodes that are not in the user node group tree
            if(NodeGroupRepository.getInstance().isAgentLinkedToNodeGroupTree(agentID))
            {
                List<GroupTreeObjectLast> agentsInTheTree = userNodeGroup.findLinksByName(agentID, "agt");
                return !agentsInTheTree.isEmpty();
            }
            else
            {   // in case user role is filtered (e.g. read access to some branches in Node Group Tree)
                // but agent is not linked to any NG in NG Tree, ensure that user role is allowed to
                // list the root node, otherwise hide the agent
                return getRights(UserRight.RIGHT_NODES, role) >= UserRight.OWNER && getInstance().checkAction4NodeGroupTree(role.getID(), PGEntityAction.READ, "/root/_Groups");
            }
        }
        else // user role not filtered only by branches of Node Group Tree
        {
            return getRights(UserRight.RIGHT_NODES, role) >= UserRight.GUEST; // user role allowed if having at least read level on nodes
        }
    }
    
    /**
     * Return a list of visible agent IDs
     * @param user -- String
     * @return List<String>
     */
    public Collection<String> getVisibleAgentsIDs(String user)
    {
        // Returns null when the user's role is not node-group filtered, meaning no list of agent
        // IDs applies.
        HashSet<String> ids = null;
        if(this.isUserNodeGroupFiltered(user))
        {
            UserRole role = getRoleForUser(user);
            if(role != null)
            {
                return getVisibleAgentsIDs(role);
            }
        }
        return ids;
    }
    
    /**
     * Return a list of visible agent IDs
     * @param role -- UserRole
     * @return Collection<String>
     */
    public Collection<String> getVisibleAgentsIDs(UserRole role)
    {
        // Same null convention for a role; a filtered role's IDs come from its cached tree.
        Collection<String> ids = null;
        if(isUserRoleNodeGroupFiltered(role))
        {
            ids = getUserGroupTree(role).getAgentIDs();
        }
        return ids;
    }

    /**
     * when NG is changed, the trees are recalculated in a scheduled thread
     */
    public void onNodeGroupChange()
    {
        // Rebuilding runs on the server thread pool, so the caller returns before the trees are
        // updated.
        ServerThreadPool.getInstance().submit(this::_onNodeGroupChange);
    }

    private void _onNodeGroupChange()
    {
        // Recomputes only the trees already cached. Roles whose tree changed with the same agents
        // get a refresh event; roles whose agent set changed have their users disconnected.
        List<String> usersToDisconnect = new ArrayList<>(20);
        List<String> usersToNotify = new ArrayList<>(20);
        for (String roleID : role2NodeGroupTree.keySet())
        {
            UserGroupTree oldUgTree = role2NodeGroupTree.get(roleID);
            UserGroupTree newUgTree = new UserGroupTree(_createNodeGroupTree(roleID));
            // Trees are compared recursively, and an unchanged tree keeps its cached object.
            boolean eq = (oldUgTree.getTree() == null) ? (newUgTree.getTree() == null) :oldUgTree.getTree().isEqualRecursive(newUgTree.getTree());
            if(!eq)
            {
                role2NodeGroupTree.put(roleID, newUgTree);
                Collection<String> oldAgents = oldUgTree.getAgentIDs();
                Collection<String> newAgents = newUgTree.getAgentIDs();
                // retainAll returns true when it removes an ID. Equal sizes with nothing removed
                // mean every old ID is in the new list, so only a refresh is needed.
                if(oldAgents.size() == newAgents.size() &&  !oldAgents.retainAll(newAgents)) // same agents
                {
                    for (User u : getUsers(roleID))
                    {
                        // A user already queued for disconnection is not also notified; the check
                        // sees only roles handled earlier in the loop.
                        if(!usersToDisconnect.contains(u.getLoginName()))
                            usersToNotify.add(u.getLoginName());
                    }
                }
                else // agent list changes
                {
                    for (User u : getUsers(roleID))
                        usersToDisconnect.add(u.getLoginName());
                }
            }
        }
        
        // The forward manager's indication cache is cleared on every run, whether or not any tree
        // changed.
        ServerEngine.getInstance().getForwardManager().cleanIndicationCache();
        
        if(!usersToDisconnect.isEmpty())
        {
            RTLogger.print(3, "NG tree change requires to disconnect users: " + usersToDisconnect);
            for (String userName : usersToDisconnect)
                GUIWorker.disconnectUser(userName);
        }

        // Each queued user gets a REFRESH_NODEGROUPS event.
        for (String userName : usersToNotify)
        {
            ServerEngine.getInstance().getEventsRouter().addPendingToUser("REFRESH_NODEGROUPS", userName);
        }
    }
    
    public void renamePowerGroupNGPath(String oldNGPath, String newNGPath)
    {
        // Rewrites node group paths in every role's power groups after a group was renamed or
        // moved, saves the groups that changed and triggers one tree rebuild if any did.
        boolean isRolePGchanged = false;
        for (UserRole ur : getRoles())
        {
            Map<PowerGroup, Object> map = getPowerGroups(ur.getID());
            for (PowerGroup pg : map.keySet())
            {
                boolean toSave = false;
                if(pg.hasItems(ObjectType.ngr))
                {
                    for (PGItem pi : pg.getAllItems())
                    {
                        // The path must equal the old path or continue after it with the
                        // separator, so renaming "A" rewrites "A" followed by the separator and
                        // "x" but leaves "AB" alone.
                        if(pi.getObjectType() == ObjectType.ngr && (pi.getPath().startsWith(oldNGPath + BM.GTO_PATH_SEPARATOR) || pi.getPath().equals(oldNGPath)))
                        {
                            toSave = true;
                            // keep the sub path below the renamed group
                            pi.setPath(newNGPath + pi.getPath().substring(oldNGPath.length()));
                        }
                    }
                    // Saves the whole power group once, after all its items were rewritten.
                    if(toSave)
                    {
                        savePowerGroup(ur.getID(), pg);
                        isRolePGchanged = true;
                    }
                }
            }
        }
        if(isRolePGchanged)
            onNodeGroupChange();
    }

    /**
     * Returns the detector shared by login checks, so callers see the same lock state.
     */
    public BruteForceDetector getBruteForceDetector()
    {
        return bruteForceDetector;
    }
}

/*
 * Keeps named event-forwarding policies loaded from "*.fwd.xml" files in one directory, and
 * decides which bracketed user roles an incoming event reaches and which forward actions it
 * triggers. checkAll runs every active policy through the filter cache and
 * checkConditions/checkEvent, then adjusts the result for node-group filtered roles and caches it
 * per event ID in messages. Changes to policies go through updateFwdPolicy, setActive and
 * forgetFwdPolicy, which keep userRoles counts in step, clear the cached results and disconnect
 * users of affected roles. One read/write lock guards the caches and counters. Notification
 * actions run one at a time on a dedicated thread, while other actions go to a small thread pool.
 */
package com.britevio.server.ext;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.GUIWorker;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.AgentIDForwardFilter;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardConditions;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.ext.NodeGroupForwardFilter;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.FileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ForwardManager {

    /**
     * Runs non-notification forward actions, at most three at a time, off the thread that
     * evaluates the event.
     */
    protected ExecutorService executorServiceActions = Executors.newFixedThreadPool(3);

    /**
     * Resolves filter numbers to filters and checks events against them; it is built with
     * getPolicies as its source of policies.
     */
    private FiltersCache filtersCache;
    /**
     * Policies keyed by policy name; storing a policy under an existing name replaces the old
     * entry.
     */
    protected Map<String, ForwardPolicy> forwardPolicies = new ConcurrentHashMap<String, ForwardPolicy>();

    //user role names ("[<rolename>]") mapped to the number of active policies referring to them
    protected Map<String, Integer> userRoles = new ConcurrentHashMap<String, Integer>();
    protected Map<String, Boolean> userRolesChanged = new ConcurrentHashMap<String, Boolean>();

    /**
     * Event ID mapped to the role names checkAll computed for it; it is cleared whenever policies,
     * roles or node-group data change, because cached results could then be stale.
     */
    private final Map<String, Collection<String>> messages = new ConcurrentHashMap<String, Collection<String>>(5000, 0.9f, 100);

    /**
     * The write lock is taken for structural changes (reinit, policy updates, cache clears), and
     * the read lock for lookups and evaluation. Being reentrant, it lets updateFwdPolicy call
     * forgetFwdPolicy and cleanIndicationCache while already holding the write lock.
     */
    private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

    /**
     * Unbounded queue of notification tasks, consumed in order by notificationProcessingThread;
     * each task ignores the argument passed to accept.
     */
    private final BlockingQueue<Consumer<?>> notificationsQueue = new LinkedBlockingQueue<>();
    private final Path dir;

    private Thread notificationProcessingThread;

    /**
     * Creates the filter cache before init, because init validates each loaded policy against it.
     */
    public ForwardManager(Path dir) {
        this.dir = dir;
        filtersCache = new FiltersCache(dir, this::getPolicies);
        init();
    }

    /**
     * Uses the current directory and does not create filtersCache, load policies or start the
     * notification thread.
     */
    protected ForwardManager() {
        dir = Paths.get(".");
    }

    /**
     * Rebuilds all state from the directory under the write lock. The old notification thread is
     * interrupted so that it exits, and init then starts a new one. Tasks still waiting in
     * notificationsQueue are not cleared and are taken by the new thread.
     */
    public void reinit() {
        reentrantReadWriteLock.writeLock().lock();
        try {
            filtersCache.init(dir);
            messages.clear();
            forwardPolicies.clear();
            userRolesChanged.clear();
            userRoles.clear();
            notificationProcessingThread.interrupt();
            init();
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }

    }

    /**
     * Drops the cached role set of one event so that the next checkAll for that ID recomputes it.
     */
    public void forgetIndication(String indicationID) {
        reentrantReadWriteLock.writeLock().lock();
        try {
            messages.remove(indicationID);
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * A failure to create the directory is only logged, and Files.list then fails and is logged as
     * well, leaving no policies loaded. A file that cannot be parsed is logged and skipped while
     * the remaining files still load. Policies registered here use isInit=true, so nobody is
     * disconnected during startup.
     */
    private void init() {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            RTLogger.print(1, "Error create directory: " + dir);
        }
        try (Stream<Path> pathStream = Files.list(dir)) {
            pathStream.filter(file -> Files.isRegularFile(file))
                    .filter(path -> path.toFile().getName().endsWith(".fwd.xml"))
                    .forEach(path -> {
                        FPolicyFactory policyFactory = new FPolicyFactory();
                        ForwardPolicy fp = policyFactory.loadForwardPolicy(path.toFile());
                        if (fp != null) {
                            initFwdPolicy(fp, true);
                        } else {
                            RTLogger.print(2, "Error loading: " + path);
                        }
                    });
        } catch (Exception e) {
            RTLogger.print(1, "ERROR init fwd policies",e);
        }

        // The loop exits only on interruption; any other exception from a task is logged and the
        // next task is taken.
        notificationProcessingThread = new Thread(() -> {
            while (true) {
                try {
                    notificationsQueue.take().accept(null);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    RTLogger.print(2, "error processing notifications");
                }
            }
        },"FM-2-Notifications");
        notificationProcessingThread.start();
    }

    /**
     * activates or deactivates the policy and updates the related roles
     *
     * @param name
     * @param activate
     */
    public void setActive(String name, boolean activate) {
        // Acts only when the state really changes, so calling it twice with the same flag cannot
        // count or release a role twice. The flag is set before the lock is taken, so a concurrent
        // checkAll may see the new state before the role counts are updated.
        ForwardPolicy fp = forwardPolicies.get(name);
        if (fp != null && fp.isActive() != activate) {
            fp.setActive(activate);
            reentrantReadWriteLock.writeLock().lock();
            try {
                // Only user policies count roles, as in forgetFwdPolicy.
                if (fp.isUserPolicy()) {
                    if (activate) {
                        rememberRelatedRoles(fp, false);
                    } else {
                        forget1RelatedRoles(fp);
                    }
                }
            } finally {
                reentrantReadWriteLock.writeLock().unlock();
            }
        }
    }

    public void cleanIndicationCache() {
        reentrantReadWriteLock.writeLock().lock();
        try {
            messages.clear();
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns the removed policy, or null if no policy had that name. Role counts are released
     * only for an active user policy, which mirrors the counting done in initFwdPolicy and
     * setActive.
     */
    public ForwardPolicy forgetFwdPolicy(String name) {
        ForwardPolicy fp = null;

        reentrantReadWriteLock.writeLock().lock();
        try {
            fp = forwardPolicies.remove(name);
            if (fp != null) {
                if (fp.isActive()) {
                    if (fp.isUserPolicy()) {
                        forget1RelatedRoles(fp);
                    }
                }
            }
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }

        return fp;
    }

    /**
     * Entries count as roles only when they are wrapped in brackets and are longer than 3
     * characters. For example, "[ops]" is released, while "[a]" and plain login names are ignored.
     */
    private void forget1RelatedRoles(ForwardPolicy fp) {
        List<String> users = fp.getAllUsers();
        if (users != null && users.size() > 0) {
            for (String uname : users) {
                if (uname.length() > 3 && uname.charAt(0) == '[' && uname.endsWith("]")) {
                    forget1Role(uname);
                }
            }
        }
    }

    /**
     * Decrements the role's policy count and removes the entry when it reaches 0; with a count of
     * 1 the role becomes unfiltered. The indication cache is cleared and every user in the role is
     * disconnected, even when the role had no count recorded. Nothing happens if no role has that
     * name.
     */
    private void forget1Role(String roleNameWithBrackets) {
        UserRole role = UserManager.getInstance().getRoleByName(roleNameWithBrackets.substring(1, roleNameWithBrackets.length() - 1));
        if (role != null) {
            Integer relatedCount = userRoles.get(role.getNameInBrackets());
            if (relatedCount != null) {
                relatedCount = relatedCount - 1;
                userRoles.put(role.getNameInBrackets(), relatedCount);
                if (relatedCount <= 0) {
                    userRoles.remove(role.getNameInBrackets());
                }
            }

            // Cached event results may include or exclude this role, so they must be recomputed.
            cleanIndicationCache();

            List<User> usrs = UserManager.getInstance().getUsers(role.getID());
            for (User usr : usrs) {
                GUIWorker.disconnectUser(usr.getLoginName());
            }
        }
    }

    /**
     * Order matters here: the policy is validated, the old entry with the same name is forgotten
     * (releasing its role counts), the file is written, and the policy is registered again with
     * isInit=false. Registering it this way clears cached results and disconnects users of its
     * roles. An invalid policy throws before anything is changed.
     */
    public void updateFwdPolicy(String name, ForwardPolicy fp) {
        reentrantReadWriteLock.writeLock().lock();
        try {

            if (fp == null) {
                throw new RuntimeException("Invalid FwdPolicy file: " + name);
            }

            validateFilters(fp);

            if (fp.isUserPolicy()) {
                if (!fp.isUserPolicyValid()) {
                    throw new RuntimeException("Invalid UserRole FwdPolicy file: " + name);
                }
            }

            forgetFwdPolicy(fp.getPolicyName());

            FPolicyFactory pf = new FPolicyFactory();
            pf.storeForwardPolicy(fp, getFile4Policy(fp));
            initFwdPolicy(fp, false);
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Writes the policy file once before taking the lock, then renames the role in the "to" text
     * of every user-type condition. This is plain substring replacement, so "[ops]" inside
     * "[ops2]" would also be replaced. It then writes the file again and re-registers the policy.
     */
    public void updateFwdUsrPolicy(ForwardPolicy fpolicy, String oldUserRoleName, String newUserRoleName) {
        File fwp = getFile4Policy(fpolicy);
        FPolicyFactory pf = new FPolicyFactory();
        pf.storeForwardPolicy(fpolicy, fwp);

        reentrantReadWriteLock.writeLock().lock();
        try {
            forgetFwdPolicy(fpolicy.getPolicyName());

            for (ForwardCondition fc : fpolicy.getConditions().getConditionList()) {
                if (fc.isUsersType()) {
                    String userList = fc.to;
                    if (userList.contains(oldUserRoleName)) {
                        fc.to = fc.to.replace(oldUserRoleName, newUserRoleName);
                    }
                }
            }
            FPolicyFactory pf1 = new FPolicyFactory();
            pf1.storeForwardPolicy(fpolicy, getFile4Policy(fpolicy));
            initFwdPolicy(fpolicy, false);
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }

    }

    /**
     * For example, a policy named "Alarms" maps to "<dir>/Alarms.fwd.xml".
     */
    public File getFile4Policy(ForwardPolicy fpolicy) {
        return dir.resolve(fpolicy.getPolicyName() + ".fwd.xml").toFile();
    }

    /**
     * Recomputes the policy's filter types and stores it under its name. The role counts of an
     * active user policy are incremented, and isInit decides whether caches are cleared and users
     * disconnected.
     */
    private void initFwdPolicy(ForwardPolicy fp, boolean isInit) {
        validateFilters(fp);
        forwardPolicies.put(fp.policyName, fp);
        if (fp.isActive()) {
            if (fp.isUserPolicy()) {
                rememberRelatedRoles(fp, isInit);
            }
        }
    }

    /**
     * Splits a policy so that each resulting policy has user-type conditions only, or none at all.
     * An empty condition list returns an empty list. A single user condition, or no user
     * conditions, returns the policy itself. For example, "P" with conditions [mail, users A,
     * users B] yields "P_1" (A) and "P_2" (B), and "P" keeps only the mail condition.
     */
    public List<ForwardPolicy> convertFPolicyToUserTypeOnly(ForwardPolicy fp) {
        List<ForwardPolicy> policies = new ArrayList<ForwardPolicy>();
        List<ForwardCondition> nonUserConditions = new LinkedList<ForwardCondition>();
        List<ForwardCondition> userConditions = new LinkedList<ForwardCondition>();
        for (ForwardCondition fc : fp.getConditions().getConditionList()) {
            if (!fc.isUsersType()) {
                nonUserConditions.add(fc);
            } else {
                userConditions.add(fc);
            }
        }
        Set<String> pNames = new HashSet<String>();
        if (nonUserConditions.size() == 0 && userConditions.size() > 0) {
            if (userConditions.size() == 1) {
                policies.add(fp);
                pNames.add(fp.getPolicyName());
            } else {
                // Several user-only conditions: each one becomes a copy, and the original policy
                // itself is not returned.
                int count = 1;
                List<ForwardCondition> conditions = fp.getConditions().getConditionList();
                for (ForwardCondition fc : conditions) {
                    ForwardPolicy nfp = ForwardPolicy.getDuplicate(fp);
                    validateFilters(nfp);
                    nfp.setConditions(ForwardConditions.getNew());
                    nfp.getConditions().m_targets.add(fc);
                    String newPolicyName = nfp.getPolicyName() + "_" + (count++);
                    // Skips suffixes already used in this call or by a loaded policy. For example,
                    // if "P_1" exists, the first copy becomes "P_2".
                    while (pNames.contains(newPolicyName) || forwardPolicies.containsKey(newPolicyName)) {
                        newPolicyName = nfp.getPolicyName() + "_" + (count++);
                    }

                    nfp.setPolicyName(newPolicyName);
                    policies.add(nfp);
                    pNames.add(nfp.getPolicyName());
                }
            }
        } else if (nonUserConditions.size() > 0 && userConditions.size() == 0) {
            policies.add(fp);
            pNames.add(fp.getPolicyName());
        } else if (nonUserConditions.size() > 0 && userConditions.size() > 0) {
            // Mixed conditions: user conditions are removed from the original through the iterator
            // while the original is being split, so the original keeps only its non-user
            // conditions.
            int count = 1;
            Iterator<ForwardCondition> conditions = fp.getConditions().getConditionList().iterator();
            while (conditions.hasNext()) {
                ForwardCondition fc = conditions.next();
                if (fc.isUsersType()) {
                    conditions.remove();
                    ForwardPolicy nfp = ForwardPolicy.getDuplicate(fp);
                    validateFilters(nfp);
                    // User-type copies lose their node-group and agent-ID filters (types 21 and
                    // 26).
                    if(nfp.hasType(21) || nfp.hasType(26)) {
                        removeAllNodeGroupFilters(nfp);
                    }
                    nfp.setConditions(ForwardConditions.getNew());
                    nfp.getConditions().addCondition(fc);
                    String newPolicyName = fp.getPolicyName() + "_" + (count++);
                    while (pNames.contains(newPolicyName) || forwardPolicies.containsKey(newPolicyName)) {
                        newPolicyName = fp.getPolicyName() + "_" + (count++);
                    }
                    nfp.setPolicyName(newPolicyName);
                    policies.add(nfp);
                    pNames.add(nfp.getPolicyName());
                }
            }
            policies.add(fp);
            pNames.add(fp.getPolicyName());
        }
        return policies;
    }

    /**
     * Filters not found in the cache are left in place; removing them happens in one call after
     * the scan.
     */
    private void removeAllNodeGroupFilters(ForwardPolicy nfp) {
        ArrayList<ForwardFilter> toRemove = new ArrayList<ForwardFilter>();
        for (Integer fnumber : nfp.getFilters()) {
            ForwardFilter fromCache = filtersCache.getForwardFilter(fnumber);
            if(fromCache != null) {
                if ((21 == fromCache.getType()) || (26 == fromCache.getType())) {
                    toRemove.add(fromCache);
                }
            }
        }
        if(toRemove.size() > 0) {
            nfp.removeFilters(toRemove);

        }
    }

    /**
     * Migrates policy files from oldDir: each one gets power groups for its roles, is split into
     * user-only policies, has each part written to dir and registered, and then the old file is
     * deleted. An error on one file is logged, and the loop goes on with the next file.
     */
    public void convert(Path oldDir) {
        File[] farr = oldDir.toFile().listFiles(new FileFilter(".fwd.xml"));
        for (File file : farr) {
            if (!file.getName().endsWith(".fwd.xml")) {
                continue;
            }
            try {
                FPolicyFactory pf = new FPolicyFactory();
                ForwardPolicy fp = pf.loadForwardPolicy(file);
                if (fp != null) {
                    validateFilters(fp);
                    convertFPolicyToPowerGroup(fp);
                    List<ForwardPolicy> convertedPolices = convertFPolicyToUserTypeOnly(fp);
                    for (ForwardPolicy cfp : convertedPolices) {
                        FPolicyFactory pf1 = new FPolicyFactory();
                        pf1.storeForwardPolicy(cfp, getFile4Policy(cfp));
                        initFwdPolicy(cfp, true);
                    }

                    // The loop tries the delete up to 11 times, sleeping 100 ms between attempts,
                    // and then gives up silently.
                    int count = 10;
                    while (!file.delete() && count-- > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Throwable e) {
                            //IGNORE
                        }
                    }
                } else {
                    throw new RuntimeException("Invalid FwdPolicy file. " + file.getName());
                }
            } catch (Throwable e) {
                RTLogger.print(3, "", e);
            }
        }
    }

    /**
     * For an active policy with users and with type 26 (agent ID) or type 21 (node group) filters,
     * gathers the items those filters convert to. It then gives each bracketed, existing role a
     * power group named "FP_<policy name>".
     */
    private void convertFPolicyToPowerGroup(ForwardPolicy fp) {
        if (fp.isActive()) {
            if (fp.getAllUsers().size() > 0) {
                if (fp.hasType(26)
                        || fp.hasType(21)) {

                    List<PGItem> powerGroupItems = new ArrayList<PGItem>();
                    Collection<Integer> ids = fp.getFilters();
                    for (Integer number : ids) {
                        ForwardFilter ff = filtersCache.getForwardFilter(number);
                        if (ff != null) {
                            switch (ff.getType()) {
                                case 26: {
                                    AgentIDForwardFilter aaf = (AgentIDForwardFilter) ff;
                                    powerGroupItems.addAll(aaf.convert());
                                    break;
                                }
                                case 21: {
                                    NodeGroupForwardFilter ngf = (NodeGroupForwardFilter) ff;
                                    powerGroupItems.addAll(ngf.convert());
                                    break;
                                }
                            }
                        }
                    }

                    if (powerGroupItems.size() > 0) {
                        String name = "FP_" + fp.getPolicyName();
                        List<String> users = fp.getAllUsers();
                        for (String user : users) {
                            if (user.startsWith("[") && user.endsWith("]")) {
                                String userGroup = user.substring(1, user.length() - 1);
                                UserRole roleByName = UserManager.getInstance().getRoleByName(userGroup);
                                if (roleByName != null) {
                                    PowerGroup pg = new PowerGroup(name, fp.getDescription());
                                    int defaultRights = UserManager.getInstance().getRights(UserRight.RIGHT_NODES, roleByName);
                                    PGEntityAction action = PGEntityAction.READ;
                                    // A node rights value of 3 gives MODIFY, and any other value
                                    // gives READ.
                                    switch (defaultRights) {
                                        default:
                                            action = PGEntityAction.READ;
                                            break;
                                        case 3:
                                            action = PGEntityAction.MODIFY;
                                            break;
                                    }
                                    for (PGItem item : powerGroupItems) {
                                        pg.add(new PGItem(item.getPermFlag(), action, item.getObjectType(), item.getPath()));
                                    }

                                    Map<PowerGroup, Object> map = UserManager.getInstance().getPowerGroups(roleByName.getID());
                                    boolean found = false;
                                    // An existing power group with the same name on the role is
                                    // never replaced, so running the migration again adds nothing.
                                    for (PowerGroup pgs : map.keySet()) {
                                        if (pgs.m_name.equals(name)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        UserManager.getInstance().addPowerGroup(roleByName.getID(), pg);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Counterpart of forget1RelatedRoles: it uses the same bracket and length rule and increments
     * each role's count.
     */
    private void rememberRelatedRoles(ForwardPolicy fp, boolean isInit) {
        List<String> users = fp.getAllUsers();
        for (String uname : users) {
            if (uname.length() > 3 && uname.charAt(0) == '[' && uname.endsWith("]")) {
                remember1Role(isInit, uname);
            }
        }


    }

    private void remember1Role(boolean isInit, String roleNameWithBrackets) {
        UserRole role = UserManager.getInstance().getRoleByName(roleNameWithBrackets.substring(1, roleNameWithBrackets.length() - 1));
        if (role != null) {

            Integer numRelalatedPolicies = null;
            reentrantReadWriteLock.readLock().lock();
            try {
                // The count is keyed by the name as written in the policy, while forget1Role
                // decrements by role.getNameInBrackets().
                numRelalatedPolicies = userRoles.get(roleNameWithBrackets);
                if (numRelalatedPolicies == null) {
                    numRelalatedPolicies = 1;
                    userRoles.put(roleNameWithBrackets, numRelalatedPolicies);
                } else {
                    numRelalatedPolicies = numRelalatedPolicies + 1;
                    userRoles.put(roleNameWithBrackets, numRelalatedPolicies);
                }
            } finally {
                reentrantReadWriteLock.readLock().unlock();
            }

            // During loading nobody is connected yet, so only later changes clear the cache and
            // disconnect the role's users.
            if (!isInit) {
                cleanIndicationCache();
                List<User> usrs = UserManager.getInstance().getUsers(role.getID());
                for (User usr : usrs) {
                    GUIWorker.disconnectUser(usr.getLoginName());
                }
            }
        }
    }


    //returns the role names matched by the event; the result is cached per event ID unless forced
    public Collection<String> checkAll(SEventFwd se, boolean force, boolean triggerServerActions) {
        Collection<String> roles = null;

        reentrantReadWriteLock.readLock().lock();
        try {
            roles = messages.get(se.getID());
            // A cached set is returned as is, and the same set object is stored and returned, so
            // callers share it with the cache.
            if (force || roles == null) {
                roles = new HashSet<String>();

                for (Map.Entry<String, ForwardPolicy> en : forwardPolicies.entrySet()) {
                    ForwardPolicy fp = en.getValue();
                    if (fp != null) {
                        if (fp.isActive()) {
                            Collection<String> roleNames = checkConditions(fp, se, triggerServerActions);
                            roles.addAll(roleNames);
                        }
                    }
                }

                // A node-group filtered role is added when the event's agent is visible to it,
                // unless policies already count that role. The role is removed when the event's
                // agent is not visible, which overrides what the policies matched.
                for (UserRole ur : UserManager.getInstance().getRoles()) {
                    if (UserManager.getInstance().isUserRoleNodeGroupFiltered(ur)) {
                        if (isMatchedByFilteredAgents(se, UserManager.getInstance().getVisibleAgentsIDs(ur))) {
                            if (!userRoles.containsKey(ur.getNameInBrackets())) {
                                roles.add(ur.getNameInBrackets());
                            }
                        } else {
                            roles.remove(ur.getNameInBrackets());
                        }
                    }

                }
                messages.put(se.getID(), roles);
            }
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }

        return roles;
    }

    /**
     * Returns nothing unless the policy's filters pass. Every condition is evaluated, which may
     * start actions for non-user conditions, but only user conditions add roles. Those roles must
     * be bracketed names that resolve to an existing role.
     */
    protected Collection<String> checkConditions(ForwardPolicy fp, SEventFwd se, boolean triggerAction) {
        Collection<String> affectedRoles = new HashSet<String>();
        if (filtersCache.check(se, fp.getFilterTypes(), fp.m_filters)) {
            for (ForwardCondition fc : fp.conditions.getConditionList()) {
                boolean condMatch = checkEvent(fc, se, triggerAction);
                if (condMatch) {
                    if (fc.isUsersType()) {
                        List<String> condUsers = new ArrayList<String>(fc.getUsersAssociated());
                        for (String userRole : condUsers) {
                            if (userRole != null) {
                                if (userRole.startsWith("[") && userRole.endsWith("]")) {
                                    UserRole role = UserManager.getInstance().getRoleByName(userRole.substring(1, userRole.length() - 1));
                                    if (role != null) {
                                        affectedRoles.add(userRole);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return affectedRoles;
    }

    protected boolean checkEvent(ForwardCondition fc, SEventFwd se, boolean triggerAction) {
        boolean match = false;
        // Negative severities are shifted by 6 before the string compare; for example, -1 is
        // checked as "5".
        int sev = se.getSeverityInt();
        if (sev < 0) {
            sev += 6;
        }
        // forwardALL matches regardless of time, severity and type.
        if (fc.forwardALL) {
            match = true;
        } else {
            match = fc.checkTimeRange(se.getSTime()) && fc.checkSeverity("" + sev) && fc.checkTypeAandK(se.getTypeA(), se.getTypeK());
        }
        if (match) {
            // Actions fire only on a matching non-user condition, and only when the caller asks
            // for them.
            if (!fc.isUsersType() && triggerAction) {
                // Notifications are queued for the single notification thread, so they are sent
                // one at a time in order, while other action types run in parallel on the pool.
                if (!ForwardCondition.TYPE_NOTIFICATION.equals(fc.type)) {
                    executorServiceActions.submit(() -> {
                        ForwardActionsManager.getInstance().addAction(fc.type, fc.to, fc.xsend, se);
                    });
                } else {
                    //retry until the notification is queued
                    while (!notificationsQueue.offer(sendNotifiFunction(fc, se))) {
                        synchronized (this) {
                            try {
                                wait(100);
                            } catch (InterruptedException e) {
                                //IGNORED
                            }
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     * The Consumer's argument is ignored; the task only carries the condition and the event.
     */
    private Consumer<?> sendNotifiFunction(ForwardCondition fc, SEventFwd se) {
        return s -> ForwardActionsManager.getInstance().addAction(fc.type, fc.to, fc.xsend, se);
    }

    /**
     * Forces recomputation and stores the result but triggers no actions.
     */
    public void checkAllWhileLoading(SEventFwd se) {
        checkAll(se, true, false);
    }

    /**
     * True when the user's role, written in brackets, or the login name itself has a count in
     * userRoles. Without a role, only the login name is checked.
     */
    public boolean isUserIndicationsFiltered(String user) {
        boolean filtered = false;
        UserRole role = UserManager.getInstance().getRoleForUser(user);
        reentrantReadWriteLock.readLock().lock();
        try {
            if (role == null) {
                filtered = userRoles.containsKey(user);
            } else {
                String userRoleName = role.getNameInBrackets();
                filtered = userRoles.containsKey(userRoleName) || userRoles.containsKey(user);
            }
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
        return filtered;
    }

    /**
     * Returns a copy, so callers can iterate while policies change.
     */
    public List<ForwardPolicy> getPolicies() {
        List<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();
        reentrantReadWriteLock.readLock().lock();
        try {
            arr.addAll(forwardPolicies.values());
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
        return arr;
    }

    public ForwardPolicy getForwardPolicy(String name) {
        reentrantReadWriteLock.readLock().lock();
        try {
            return forwardPolicies.get(name);
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Works on a snapshot from getPolicies, so policies added during the loop are not revalidated.
     */
    public void validateFilters() {
        List<ForwardPolicy> fps = getPolicies();
        for (ForwardPolicy fp : fps) {
            validateFilters(fp);
        }
    }

    private void validateFilters(ForwardPolicy fp) {
        reentrantReadWriteLock.readLock().lock();
        try {
            //collect the types of known filters; unknown ones are only logged
            Iterator<Integer> it = fp.m_filters.iterator();
            // Types are rebuilt from scratch on each call; a filter number unknown to the cache
            // (type 0) contributes no type.
            fp.clearFilterTypes();
            while (it.hasNext()) {
                Integer fNumber = it.next();
                int type = filtersCache.isExist(fNumber);
                if (type == 0) {
                    String msg = "UNKNOWN Filter #" + fNumber + " in FPolicy :" + fp.getPolicyName();
                    RTLogger.print(5, msg);
                } else {
                    Integer typeInt = type;
                    if (!fp.hasType(typeInt)) {
                        fp.addFilterType(typeInt);
                    }
                }
            }
        } finally {
            reentrantReadWriteLock.readLock().unlock();
        }

    }

    /**
     * Types 21 and 26 are the filters that convertFPolicyToPowerGroup handles as node-group and
     * agent-ID filters.
     */
    public boolean containsNodeGroupOrAgentIdFilters(ForwardPolicy fp) {
        return fp.hasType(21) || fp.hasType(26);
    }

    /**
     * Cached event results may depend on node-group and agent-ID data, so they are dropped
     * together with that data.
     */
    public void cleanNodeGroupCache() {
        reentrantReadWriteLock.writeLock().lock();
        try {
            filtersCache.cleanNodeGroupCache();
            filtersCache.cleanAgentIDCache();
            cleanIndicationCache();
        } finally {
            reentrantReadWriteLock.writeLock().unlock();
        }
    }

    public FiltersCache getFiltersCache() {
        return filtersCache;
    }

    public ForwardFilter getForwardFilter(int number) {
        return getFiltersCache().getForwardFilter(number);
    }

    /**
     * A null filter collection means no restriction and always matches. Otherwise the event
     * matches when its T1 value is in the collection.
     */
    public boolean isMatchedByFilteredAgents(SEventFwd ie, Collection<String> filteredAgentIDs) {
        boolean isMatched = true;
        if ((filteredAgentIDs != null) && (!filteredAgentIDs.contains(ie.getT1())) ) {
            isMatched = false;
            // also matched when one of the node's external hosts is in the filter
            Collection<AgentCard> externalHosts = ServerEngine.getInstance().getAgentRepository().getExternalHosts(ie.getNode());
            for (AgentCard ac : externalHosts) {
                if (filteredAgentIDs.contains(ac.getAgentID())) {
                    isMatched = true;
                    break;
                }
            }
        }
        return isMatched;
    }

}

/*
 * Copies server data from the databases of the mock ServerEngine into target databases described
 * by target_db.props and target_db_perf.props, then prints source-target row counts. main runs the
 * steps in a fixed sequence. It first moves agent cards with their CM attributes, assignments, and
 * events with their ext rows and annotations, then the same for outage events. Last come power
 * groups, missing items, roles and users. Events are read by loading them through EventOperations
 * subclasses that expose their internal maps, and a no-op forward manager is installed before
 * that. Any exception outside the per-role and per-user handlers stops the program with exit code
 * 1; otherwise it exits with 0.
 */
package com.britevio.server.migrate;

import com.britevio.server.AgentCard;
import com.britevio.server.EventOperations;
import com.britevio.server.EventOperationsOutage;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.server.db.DB;
import com.britevio.server.db.DBOutage;
import com.britevio.server.db.DBProperties;
import com.britevio.server.ext.ForwardManager;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.HashMapMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBMigrate {

    /**
     * Target property files are relative paths resolved against the working directory, and both
     * target objects are initialised from the same two files.
     */
    public static void main(String[] args) {
        ServerEngine se = ServerEngine.getMockInstance();
        try {
            // Installed before any event operations object is created below, so event loading runs
            // with the no-op forwarding check.
            se.setForwardManager(new FakeForwardManager());
            /////////////////////////////////////////////////////////////////////////////////////
            DB target = new DB();
            target.init(new DBProperties(new File("target_db.props")), new DBProperties(new File("target_db_perf.props")));

            // The outage target is a separate DBOutage object, initialised from the same property
            // files as the main target.
            DBOutage targetOutage = new DBOutage();
            targetOutage.init(new DBProperties(new File("target_db.props")), new DBProperties(new File("target_db_perf.props")));
            /////////////////////////////////////////////////////////////////////////////////////

            /////////////////////////////////////////////////////////////////////////////////////
            System.out.println("Moving AgentCards");
            // Cards are saved one at a time; a null result is only reported and the migration goes
            // on.
            AgentCard[] cards = se.getDB().readAgentCards();
            if (cards != null) {
                for (AgentCard card : cards) {
                    target.saveAgentCard(card);
                    System.out.println("moved: " + card);
                }
            } else {
                System.err.println("Agents not found!");
            }
            /////////////////////////////////////////////////////////////////////////////////////

            /////////////////////////////////////////////////////////////////////////////////////
            System.out.println("Moving Agent Attributes");
            // Attributes are saved in one call from the map's values; the map keys are not passed
            // on.
            Map<String, AgentCardCM> agentAttributes = se.getDB().readAgentCM();
            if (agentAttributes != null) {
                System.out.println("Agent Attributes will be stored");
                target.saveAgentCMs(agentAttributes.values());
                System.out.println("Agent Attributes stored OK");
            } else {
                System.err.println("Agent Attributes not found!");
            }
            System.out.println("AGENTS_EXT_LABELS will be not moved");
            /////////////////////////////////////////////////////////////////////////////////

            /////////////////////////////////////////////////////////////////////////////////
            List<Assignment> assignments = se.getDB().loadAssignments();
            // Assignments are saved field by field; the progress counter starts at 0, so the last
            // line for 10 assignments reads "9 of 10". A null list is skipped without a message.
            if (assignments != null) {
                System.out.println("Assignments will be stored");
                int i = 0;
                for (Assignment asn : assignments) {
                    System.out.println("Assignments " + (i++) + " of " + assignments.size());
                    target.saveAssignment(asn.getID(), asn.getAgentID(), asn.getName(), asn.getUser(), asn.getType(), asn.getLock());
                }
                System.out.println("Assignments stored OK");
            }
            /////////////////////////////////////////////////////////////////////////////////

            /////////////////////////////////////////////////////////////////////////////////
            EventsMigrate eo = new EventsMigrate(se, se.getDB(), true);
            //////////////////////
            target.saveEvents(new LinkedHashMap<>(eo.getActiveAndInsertedAsClosed()));
            // Like the line before, this save gets its own LinkedHashMap copy in the source map's
            // order, leaving the maps held by eo intact for the annotation loops below.
            target.saveEventsExt(new LinkedHashMap<>(eo.getActiveAndInsertedAsClosed()));
            System.out.println("Moved active and inserted as closed events");
            target.saveEvents(new LinkedHashMap<>(eo.getClosed()));
            target.saveEventsExt(new LinkedHashMap<>(eo.getClosed()));
            System.out.println("Moved closed events");

            // Annotations move per event id: each stored string is parsed with
            // Annotation.parseString and grouped under that id with putV, and one saveAnnotations
            // call is made for each event that has any.
            for (String id : eo.getActiveAndInsertedAsClosed().keySet()) {
                List<String> annotations = se.getDB().loadAnnotations(id);
                if (annotations != null && !annotations.isEmpty()) {
                    HashMapMap<String, Annotation> anno = new HashMapMap<>();
                    for (String anStr : annotations) anno.putV(id, Annotation.parseString(anStr));
                    target.saveAnnotations(anno);
                    System.out.println(annotations.size() + " annotations moved. event id: " + id);
                }
            }
            for (String id : eo.getClosed().keySet()) {
                List<String> annotations = se.getDB().loadAnnotations(id);
                if (annotations != null && !annotations.isEmpty()) {
                    HashMapMap<String, Annotation> anno = new HashMapMap<>();
                    for (String anStr : annotations) anno.putV(id, Annotation.parseString(anStr));
                    target.saveAnnotations(anno);
                    System.out.println(annotations.size() + " annotations moved. event id: " + id);
                }
            }
            // The getters return eo's own maps, so clearing them empties the loaded event data
            // before the outage events are loaded.
            eo.getActiveAndInsertedAsClosed().clear();
            eo.getClosed().clear();
            /////////here we go to free memory
            /////////////////////////////////////////////////////////////////////////////////


            /////////////////////////////////////////////////////////////////////////////////
            EventsMigrateOutage eoutage = new EventsMigrateOutage(se, se.getDB_OUTAGE(), true);
            //////////////////////
            targetOutage.saveEvents(new LinkedHashMap<>(eoutage.getActiveAndInsertedAsClosed()));
            // Outage events follow the same steps but are read through getDB_OUTAGE and written to
            // targetOutage.
            targetOutage.saveEventsExt(new LinkedHashMap<>(eoutage.getActiveAndInsertedAsClosed()));
            System.out.println("Moved active and inserted as closed events");
            targetOutage.saveEvents(new LinkedHashMap<>(eoutage.getClosed()));
            targetOutage.saveEventsExt(new LinkedHashMap<>(eoutage.getClosed()));
            System.out.println("Moved closed events");

            for (String id : eoutage.getActiveAndInsertedAsClosed().keySet()) {
                // Annotations for outage events come from the outage source database, matching the
                // events being moved.
                List<String> annotations = se.getDB_OUTAGE().loadAnnotations(id);
                if (annotations != null && !annotations.isEmpty()) {
                    HashMapMap<String, Annotation> anno = new HashMapMap<>();
                    for (String anStr : annotations) anno.putV(id, Annotation.parseString(anStr));
                    targetOutage.saveAnnotations(anno);
                    System.out.println(annotations.size() + " annotations moved. event id: " + id);
                }
            }
            for (String id : eoutage.getClosed().keySet()) {
                List<String> annotations = se.getDB_OUTAGE().loadAnnotations(id);
                if (annotations != null && !annotations.isEmpty()) {
                    HashMapMap<String, Annotation> anno = new HashMapMap<>();
                    for (String anStr : annotations) anno.putV(id, Annotation.parseString(anStr));
                    targetOutage.saveAnnotations(anno);
                    System.out.println(annotations.size() + " annotations moved. event id: " + id);
                }
            }
            eoutage.getActiveAndInsertedAsClosed().clear();
            eoutage.getClosed().clear();
            /////////here we go to free memory
            /////////////////////////////////////////////////////////////////////////////////

            /////////////////////////////////////////////////////////////////////////////////
            UserManager um = new FakeUserManager();
            ////// store roles powergroups
            um.getRoles().forEach(role -> {
                // Power groups are saved per role as the key list of getPowerGroups; a failure for
                // one role is printed and the next role continues.
                try {
                    target.savePowerGroups(role.getID(), new ArrayList<>(um.getPowerGroups(role.getID()).keySet()));
                    System.out.println("Stored PGs for user role id: " + role.getID());
                } catch (Exception e) {
                    System.out.println("Error storing PGs for user role id: " + role.getID());
                    e.printStackTrace();
                }
            });

            ////// store items
            List<UItem> itemsSource = um.getUItems();
            // The target items are read once, so the check below runs over this snapshot, not over
            // items added during the loop.
            List<UItem> itemsTarget = target.readItems();
            // save missing items in target DB
            for (UItem item : itemsSource) {
                // An item is added only when no target item's id matches the source item's id by
                // ==.
                if (itemsTarget.stream().noneMatch(itemT -> itemT.id == item.id)) {
                    target.addItem(item.id, item.name, item.description);
                }
            }

            ////// store roles
            List<UserRole> rolesSource = um.getRoles();
            // Roles and then users are saved one by one; each failure is printed with its stack
            // trace and does not stop the rest.
            rolesSource.forEach(sourceRole -> {
                try {
                    target.saveRole(sourceRole);
                    System.out.println("Add Role " + sourceRole);
                } catch (Exception e) {
                    System.out.println("Error adding Role " + sourceRole);
                    e.printStackTrace();
                }
            });
            ////// store users
            List<User> usersSource = um.getUsers();
            usersSource.forEach(sourceUser -> {
                try {
                    target.saveUser(sourceUser);
                    System.out.println("Add User " + sourceUser);
                } catch (Exception e) {
                    System.out.println("Error adding User " + sourceUser);
                    e.printStackTrace();
                }
            });

            ////// report output
            System.out.println("agents " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM agents;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM agents;"));
            // Each report line prints the source count, a dash, then the target count, both
            // queried through getConnectorArchive, including for the o_ tables.
            System.out.println("agents_ext " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM agents_ext;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM agents_ext;"));
            System.out.println("agents_ext_labels " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM agents_ext_labels;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM agents_ext_labels;"));
            // For annotations the source count includes only rows whose ID is in EVENTS, while the
            // target count takes all rows.
            System.out.println("annotations " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM annotations" + " WHERE ID IN (SELECT ID FROM EVENTS);") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM annotations;"));
            System.out.println("assignments " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM assignments;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM assignments;"));

            System.out.println("events " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM events;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM events;"));
            System.out.println("events_ext " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM events_ext;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM events_ext;"));

            // Tables marked with * are reported for comparison only; the steps above do not
            // migrate them.
            System.out.println("* events_a " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM events_a;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM events_a;"));
            System.out.println("* events_ext_a " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM events_ext_a;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM events_ext_a;"));

            System.out.println("instructions " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM instructions;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM instructions;"));
            System.out.println("items " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM items;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM items;"));
            System.out.println("o_agents " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM o_agents;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM o_agents;"));
            System.out.println("o_annotations " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM o_annotations;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM o_annotations;"));
            System.out.println("o_events " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM o_events;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM o_events;"));
            System.out.println("o_events_ext " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM o_events_ext;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM o_events_ext;"));
            System.out.println("pgitems " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM pgitems;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM pgitems;"));
            System.out.println("pgrights " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM pgrights;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM pgrights;"));
            System.out.println("pgroups " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM pgroups;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM pgroups;"));
            System.out.println("policies " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM policies;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM policies;"));
            System.out.println("rights " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM rights;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM rights;"));
            System.out.println("roles " + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM roles;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM roles;"));
            System.out.println("users" + se.getDB().getConnectorArchive().query("SELECT COUNT(*) FROM users;") + "-" + target.getConnectorArchive().query("SELECT COUNT(*) FROM users;"));
            //// and others are not migrated
            System.out.println("* - not moved");
        } catch (Exception e) {
            // Any uncaught error ends the JVM with status 1, so the FINISHED line and exit 0 are
            // reached only when every step got through.
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println(" *** FINISHED *** ");
        System.exit(0);
    }

    /**
     * Loads items, roles, users and power groups through the parent class, in that order, as soon
     * as it is constructed; removeZombieActions is a no-op.
     */
    public static class FakeUserManager extends UserManager {

        public FakeUserManager() {
            super.loadItems();
            super.loadRoles();
            super.loadUsers();
            super.loadPowerGroups();
        }

        @Override
        public void removeZombieActions() {
            //nothing
        }
    }

    /**
     * Only checkAllWhileLoading is overridden; everything else comes unchanged from
     * ForwardManager.
     */
    public static class FakeForwardManager extends ForwardManager {
        // no forwarding checks while migrating
        @Override
        public void checkAllWhileLoading(SEventFwd se) {
        }
    }

    /**
     * Exposes the inherited event maps of EventOperations; the getters return the fields
     * themselves, not copies, so changes made through them reach the loaded object.
     */
    public static class EventsMigrate extends EventOperations {
        public EventsMigrate(ServerEngine se, DB db, boolean init) {
            super(se, db, init);
        }

        public Map<String, SEventFwd> getActiveAndInsertedAsClosed() {
            return m_activeAndInsertedAsClosed;
        }

        public Map<String, SEventFwd> getClosed() {
            return m_closed;
        }
    }

    /**
     * Outage counterpart of EventsMigrate, built on EventOperationsOutage with the outage database
     * passed in; its getters also return the inherited maps themselves.
     */
    public static class EventsMigrateOutage extends EventOperationsOutage {
        public EventsMigrateOutage(ServerEngine se, DB dboutage, boolean init) {
            super(se, dboutage, init);
        }

        public Map<String, SEventFwd> getActiveAndInsertedAsClosed() {
            return m_activeAndInsertedAsClosed;
        }

        public Map<String, SEventFwd> getClosed() {
            return m_closed;
        }
    }
}

/*
 * Writes audit entries through the inherited SALogger print at level 1. Each entry is a single
 * line made of user, action keyword, optional subject and optional "> target". The named helpers
 * only fill in the action keyword for the general log method. A list overload writes the same
 * header line, then writes the subject and agent lists directly to the logger's print stream. Any
 * failure while writing is reported to RTLogger and never reaches the caller.
 */
package com.britevio.server.audit;

import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;

import java.io.PrintStream;
import java.util.List;

public class AuditLog extends SALogger {

    /**
     * These action keywords appear verbatim as the second word of each audit line.
     */
    public static final String DELETE = "DELETE";
    public static final String NEW = "NEW";
    public static final String MODIFY = "MODIFY";
    public static final String DEPLOY = "DEPLOY";
    public static final String DEPLOYQUEUE = "DEPLOYQUEUE";
    public static final String REDEPLOY = "REDEPLOY";
    public static final String UNDEPLOY = "UNDEPLOY";
    public static final String UNDEPLOYQUEUE = "UNDEPLOYQUEUE";
    public static final String DISABLE = "DISABLE";
    public static final String ENABLE = "ENABLE";
    public static final String TRIGGERSYNC = "TRIGGERSYNC";
    public static final String RENAME = "RENAME";
    public static final String RUN_ON_AGENT = "RUN_ON_AGENT";
    public static final String RUN_ON_SERVER = "RUN_ON_SERVER";
    public static final String CONNECT = "CONNECT";
    public static final String DISCONNECT = "DISCONNECT";
    public static final String FAILEDLOGIN = "FAILEDLOGIN";
    public static final String ACCOUNTDISABLED = "ACCOUNTDISABLED";
    public static final String ACCOUNTLOCKED = "ACCOUNTLOCKED";
    public static final String WRONGCREDENTIALS = "WRONGCREDENTIALS";

    public AuditLog() {
        super();
    }

    /**
     * Passes the directory, file prefix, log count and byte size limit straight to SALogger.
     */
    public AuditLog(String dir, String prefix, int logCount, long sizelimit_bytes) {
        super(dir, prefix, logCount, sizelimit_bytes);
    }


    /**
     * Builds the line "user ACTION subject > target" and drops the null parts. For example, user
     * "admin", DEPLOY, "policyA" and "agent1" give "admin DEPLOY policyA > agent1". A null target
     * gives "admin DEPLOY policyA".
     */
    public void log(String user, final String action, String subject, String target) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(user).append(' ').append(action);

            if (subject != null) {
                sb.append(' ').append(subject);
            }

            if (target != null) {
                sb.append(" > ").append(target);
            }

            print(1, sb);
        } catch (Throwable e) {
            // Catching Throwable keeps any audit failure from breaking the action being audited.
            RTLogger.print(1, "Error writing into audit log", e);
        }
    }


    public void logDelete(String user, String subject) {
        log(user, DELETE, subject, null);
    }

    public void logCreate(String user, String subject) {
        log(user, NEW, subject, null);
    }

    public void logModify(String user, String subject) {
        log(user, MODIFY, subject, null);
    }

    public void logModify(String user, String subject, String what) {
        log(user, MODIFY, subject, what);
    }

    public void logDeploy(String user, String subject, String target) {
        log(user, DEPLOY, subject, target);
    }

    public void logDeployQueue(String user, String subject, String target) {
        log(user, DEPLOYQUEUE, subject, target);
    }
    
    public void logRunOnAgent(String user, String subject, String what) {
    	log(user, RUN_ON_AGENT, subject, what);
    }

    public void logRunOnServer(String user, String subject, String what) {
    	log(user, RUN_ON_SERVER, subject, what);
    }
    
    

    /**
     * Writes the header line through print, then appends a tab plus the subject list and a
     * "\n\tAgents: " line with the agents. Both lists are printed with their toString, for example
     * "[a, b]".
     */
    public void log(String user, final String action, List<String> subject, List<String> agents) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(user).append(' ').append(action);

            print(1, sb);

            PrintStream printStream = getPrintStream(false);
            printStream.print("\t");
            printStream.print(subject);
            printStream.print("\n\tAgents: " + agents);
        } catch (Throwable e) {
            RTLogger.print(1, "Error writing into audit log", e);
        }
    }

    public void logReDeploy(String user, String subject, String target) {
        log(user, REDEPLOY, subject, target);
    }

    public void logUnDeploy(String user, String subject, String target) {
        log(user, UNDEPLOY, subject, target);
    }

    public void logUnDeployQueue(String user, String subject, String target) {
        log(user, UNDEPLOYQUEUE, subject, target);
    }

    public void logDisable(String user, String subject, String target) {
        log(user, DISABLE, subject, target);
    }

    public void logEnable(String user, String subject, String target) {
        log(user, ENABLE, subject, target);
    }

    /**
     * The subject is an empty string, so the line holds two spaces before the target, as in "admin
     * TRIGGERSYNC  > agent1".
     */
    public void logTriggerSync(String user, String target) {
        log(user, TRIGGERSYNC, "", target);
    }

    /**
     * The old object name is written as the subject and the new name as the target, giving "user
     * RENAME old > new".
     */
    public void logRename(String user, String oldObj, String newObj) {
        log(user, RENAME, oldObj, newObj);
    }
}

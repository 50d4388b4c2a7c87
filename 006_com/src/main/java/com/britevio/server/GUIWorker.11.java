package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ext.IAction;
import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.server.db.DeleteTask;
import com.britevio.server.jetty.JettyMain;
import com.britevio.server.perf.NanoHTTPD;
import com.britevio.server.utils.BkpFile;
import com.britevio.server.utils.CheckAgentCardsConflicts;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.BM;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.crt.hlp.BasicCertificateInfo;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.eclipse.jetty.util.ssl.KeyStoreScanner;

public class GUIWorker extends CMDS implements Runnable {

    public void processRemoteActionServer(SDataOutputStream out, String action, int seconds) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (action.startsWith("GET_LOGLEVEL")) {
            try {
                out.writeUTF("Current loglevel: " + RTLogger.getCurrentLevel());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_LOGLEVEL")) {
            String[] arr = action.split("\\s+");
            try {
                int level = Integer.parseInt(arr[1]);
                m_serverEngine.getServerProps().setLogLevel(level);
                RTLogger.storeConfig();
                ServerProperties.saveProps();
                out.writeUTF("Loglevel is now set to " + level);
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("GET_PID")) {
            try {
                out.writeUTF(BM.PRODUCT_lowercase + " server PID: " + m_serverEngine.getPID());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_CTIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int newCtimeout = Integer.parseInt(args[1]);
                ServerProperties.setHB_Ctimeout(newCtimeout);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's connect timeout: " + ServerProperties.getHB_Ctimeout() + " ms");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_RTIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int newRtimeout = Integer.parseInt(args[1]);
                ServerProperties.setHB_Rtimeout(newRtimeout);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's read timeout: " + ServerProperties.getHB_Rtimeout() + " ms");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_INTERVAL")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int hbIntervalSeconds = Integer.parseInt(args[1]);
                ServerProperties.setHB_Interval(hbIntervalSeconds);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's Interval: " + ServerProperties.getHB_Interval() + " seconds");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_INSTRUCTION_SERVER")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setInstruction_server(args[1]);
                ServerProperties.saveProps();
                out.writeUTF("done. INSTRUCTION_SERVER: " + m_serverEngine.getServerProps().getInstruction_server());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_AUTO_BACKUP")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                BkpFile.isEnabled = Boolean.parseBoolean(args[1]);
                ServerProperties.saveProps();
                out.writeUTF("done. AUTO_BACKUP: " + BkpFile.isEnabled);
            } catch (Throwable e) {
                out.writeUTF("Command failed " + e.getMessage());
            }
        } else if (action.startsWith("SET_SHORT_LABELS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setUseAgentShortLabels(Boolean.parseBoolean(args[1]));
                ServerProperties.saveProps();
                out.writeUTF("done. SHORT_LABELS: " + m_serverEngine.getServerProps().isUseAgentShortLabels());
            } catch (Throwable e) {
                out.writeUTF("Command failed " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_UI_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxUIThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxUIThreads(maxUIThreads);
                ServerProperties.saveProps();
                m_serverEngine.getGUIServer().setUILimit(maxUIThreads);
                out.writeUTF("done. Max UI threads: " + m_serverEngine.getServerProps().getMaxUIThreads());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_AGENT_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxAgThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxAgentThreads(maxAgThreads);
                ServerProperties.saveProps();
                out.writeUTF("Saved. Max Agent threads: " + m_serverEngine.getServerProps().getMaxAgentThreads() + "\nRestart of the boom server is required to apply this change.");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_DEPLOY_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxDpThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxDeployThreads(maxDpThreads);
                ServerProperties.saveProps();
                out.writeUTF("done. Max Deploy threads: " + m_serverEngine.getServerProps().getMaxDeployThreads());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_FW_AGENT_OFFLINE_TIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxDpThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setFw_agent_offline_timeout(maxDpThreads);
                ServerProperties.saveProps();
                out.writeUTF("done. FW_AGENT_OFFLINE_TIMEOUT: " + m_serverEngine.getServerProps().getFw_agent_offline_timeout());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("GET_HB_CTIMEOUT")) {
            out.writeUTF("HB_CTIMEOUT: " + ServerProperties.getHB_Ctimeout() + " ms");
        } else if (action.startsWith("GET_HB_RTIMEOUT")) {
            out.writeUTF("HB_RTIMEOUT: " + ServerProperties.getHB_Rtimeout() + " ms");
        } else if (action.startsWith("GET_HB_INTERVAL")) {
            out.writeUTF("HB_INTERVAL: " + ServerProperties.getHB_Interval() + " seconds");
        } else if (action.startsWith("GET_FW_AGENT_OFFLINE_TIMEOUT")) {
            out.writeUTF("FW_AGENT_OFFLINE_TIMEOUT: " + m_serverEngine.getServerProps().getFw_agent_offline_timeout() + " ms");
        } else if (action.startsWith("GET_INSTRUCTION_SERVER")) {
            out.writeUTF("INSTRUCTION_SERVER: " + m_serverEngine.getServerProps().getInstruction_server());
        } else if (action.startsWith("GET_SHORT_LABELS")) {
            out.writeUTF("SHORT_LABELS: " + m_serverEngine.getServerProps().isUseAgentShortLabels());
        } else if (action.startsWith("IAction ")) //IAction <fully_qualified_class> param1 param2...
        {
            try {

                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                String className = args[1];
                Class cl;
                try {
                    cl = BMClassLoader.findClass2(className);
                } catch (Throwable e) {
                    m_serverEngine.loadJars();
                    cl = BMClassLoader.findClass2(className);
                }
                String[] params = new String[args.length - 2];
                for (int i = 2; i < args.length; i++) {
                    params[i - 2] = args[i];
                }
                Constructor con = cl.getConstructor();
                Object instance = con.newInstance();
                String res = "FAILED";
                if (instance instanceof IAction) {
                    res = ((IAction) instance).run(params, 300);
                }
                out.writeUTF(res);
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
                RTLogger.print(4, "Action failed", e);
            }
        } else if (action.startsWith("RESET_MPT")) {
            try {
                m_serverEngine.getEventsRouter().getEventOperations().resetMaxProcessingTime();
                out.writeUTF("Max processing time = 0");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("AGENTS_STATUS")) {
            StringBuilder outBuff = new StringBuilder();
            Map<String, AgentCard> cards = m_serverEngine.getAgentRepository().getAgentCards();
            for (Map.Entry<String, AgentCard> entry : cards.entrySet()) {
                AgentCard ac = entry.getValue();
                outBuff.append(ac.toString()).append('\n');
            }
            out.writeUTF(outBuff.toString());
        } else if (action.startsWith("ADD_SLAVE")) {
            String[] arr = action.split("\\s+");
            String res;
            if (arr.length != 5 && arr.length != 6 && arr.length != 7) {
                res = "Failed. Wrong format.\n Expected:\n<hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>";
            } else {
                String hostname = arr[1];
                String user = arr[2];
                String pass = arr[3];
                String scenarioInt = arr[4];
                int port = BM.CLIENT_PORT;
                boolean isTls = false;
                if (arr.length >= 6) {
                    try {
                        port = Integer.parseInt(arr[5]);
                    } catch (NumberFormatException e) {
                        out.writeUTF("Invalid port number: " + arr[5] + " Usage: <hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>");
                        return;
                    }
                }
                if (arr.length >= 7) {
                    try {
                        isTls = Boolean.parseBoolean(arr[6]);
                    } catch (Exception e) {
                        out.writeUTF("Invalid isTLS flag: " + arr[6] + " Usage: <hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>");
                        return;
                    }
                }
                try {
                    res = m_serverEngine.addNewSlave(hostname, port, user, pass, Integer.parseInt(scenarioInt), isTls);
                } catch (NumberFormatException e) {
                    res = "Failed. Wrong scenario. Expected [1-3] {1-Proxy, 2-Mirror, 3-Master}";
                }
            }
            out.writeUTF(res);
        } else if (action.startsWith("REMOVE_SLAVE")) {
            String[] arr = action.split("\\s+");
            String res;
            if (arr.length != 3) {
                res = "Failed. Wrong format.\n Expected parameters:\n<hostname> <user>";
            } else {
                String hostname = arr[1];
                String user = arr[2];
                res = m_serverEngine.removeSlave(hostname, user);
                m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
            }
            out.writeUTF(res);
        } else if (action.startsWith("ADD_LICENSE")) {
            String res = "Invalid license";
            try {
                String[] arr = action.split("\\s+");
                String lic = arr[1];
                Object[] licInfo = ServerProperties.checkAll(m_serverEngine.getServerProps().getHostname(), lic);
                if ((Integer) licInfo[0] > 0 && (Long) licInfo[1] > 0L) //if valid result
                {
                    if (lic.startsWith("LU")) {
                        ServerProperties.m_lic_users = lic.substring(3);
                        ServerProperties.getMAX_CONNECTED_USERS(this, true);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " users";
                    } else if (lic.startsWith("LH")) {
                        ServerProperties.m_lic_hosts = lic.substring(3);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " monitored hosts";
                    } else if (lic.startsWith("LA")) {
                        ServerProperties.m_lic_agents = lic.substring(3);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " agents";
                    } else if (lic.startsWith("BB")) {
                        ServerProperties.m_lic_b2b = lic.substring(3);
                        int number = ServerProperties.getMAX_B2B(this, true);
                        res = "Added License for " + licInfo[0] + " " + BM.PRODUCT_lowercase + "2" + BM.PRODUCT_lowercase + " integration module(s)";
                        List<SlaveServerCard> slaves = m_serverEngine.getSlaves();
                        if (slaves.size() > 0) {
                            for (SlaveServerCard ssc : slaves) {
                                if (!ssc.isRunning()) {
                                    if (m_serverEngine.getSlaveServerFactory().getRunningSlaves() < number) {
                                        ssc.start();
                                    }
                                }
                            }
                        }
                    }
                    ServerProperties.saveProps();
                }
            } catch (Throwable e) {
                RTLogger.print(3, "Error adding license");
                res = "Error processing license";
            }
            out.writeUTF(res);
        } else if (action.startsWith("LOOKUP")) //Lookup local hosts
        {
            String[] arr = action.split("\\s+");
            String host = arr[1];
            try {
                InetAddress ia = InetAddress.getByName(host);
                StringBuilder sbres = new StringBuilder();
                try {
                    sbres.append("Hostname: ").append(ia.getCanonicalHostName()).append('\n');
                } catch (Throwable e) {
                    sbres.append("Hostname: ").append(ia.getHostName()).append('\n');
                }
                sbres.append("IP: ").append(ia.getHostAddress()).append('\n');
                out.writeUTF(sbres.toString());
            } catch (Throwable e) {
                out.writeUTF("Error host lookup: " + e.getMessage());
            }
        } else if (action.startsWith("RLOOKUP")) //Reverse Lookup local hosts
        {
            String[] arr = action.split("\\s+");
            String host = arr[1];
            try {
                InetAddress ip = InetAddress.getByName(host);
                InetAddress ia = InetAddress.getByAddress(ip.getAddress());
                out.writeUTF(ia.getHostName());
            } catch (Throwable e) {
                out.writeUTF("Error IP lookup: " + e.getMessage());
            }
        } else if (action.startsWith("LDAP")) {
            String result = "done.";
            try {
                StrUtils su = new StrUtils();
                String[] arr = su.processQuoted(action);
                if ("RELOAD".equalsIgnoreCase(arr[1])) {
                    UserManager.getInstance().reloadLDAP();
                } else if ("IMPORT".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    result = UserManager.getInstance().importUsersFromLDAP(ldap);
                } else if ("SAVECONFIG".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    try {
                        UserManager.getInstance().storeLDAPConfig(ldap);
                        result = "\nOK.";
                    } catch (Throwable e) {
                        result = "Error: " + e.getMessage();
                    }
                } else if ("CHECKUSER".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    result = UserManager.getInstance().testUserLDAP(ldap);
                } else if ("CHECK".equalsIgnoreCase(arr[1])) {
                    // LDAP CHECK <user> <pass>
                    try {
                        if (arr.length != 4) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP CHECK <user> <pass>");
                        }
                        result = UserManager.getInstance().testUserLDAP(arr[2], arr[3]);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("ADDUSER".equalsIgnoreCase(arr[1]) || "ADD".equalsIgnoreCase(arr[1])) {
                    //LDAP ADDUSER username 
                    try {
                        if (arr.length < 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP ADD <user1> [<user2> <user3>]");
                        }
                        String[] users = new String[arr.length - 2];
                        System.arraycopy(arr, 2, users, 0, users.length);
                        for (int i = 0; i < users.length; i++) {
                            users[i] = su.removeQuotesStrict(users[i]);
                        }
                        result = UserManager.getInstance().addUserLDAP(users);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("DELETECONFIG".equalsIgnoreCase(arr[1])) {
                    //LDAP DELETECONFIG url
                    try {
                        if (arr.length != 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP DELETE <ldapURL>");
                        }
                        result = UserManager.getInstance().deleteLDAPConfig(arr[2]);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("LIST".equalsIgnoreCase(arr[1])) {
                    try {
                        result = UserManager.getInstance().listLDAPConfigs2();
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("SAVEORDER".equalsIgnoreCase(arr[1])) {
                    try {
                        if (arr.length < 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP SAVEORDER <url1> [<url2> <url3>]");
                        }
                        List<String> orderUrl = new ArrayList<>(5);
                        for (int i = 2; i < arr.length; i++) {
                            orderUrl.add(su.removeQuotesStrict(arr[i]));
                        }
                        UserManager.getInstance().saveUrlOrder(orderUrl);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                }

            } catch (Throwable e) {
                result = "Error: " + e.getMessage();
            }
            out.writeUTF(result);

        } else if (action.equalsIgnoreCase("RELOAD_HOSTS")) {
            ServerEngine.getInstance().getHostnameResolver().reload();
            out.writeUTF("done.");
        } else if (action.equalsIgnoreCase("REMOVE_FANTOM_AC")) {
            int removed = CheckAgentCardsConflicts.doCheck();
            sb.append("Removed ").append(removed).append(" fantom AgentCards.\ndone.");
            out.writeUTF(sb.toString());
        } else if (action.startsWith("MOVE_INDICATIONS")) {
            String[] arr = action.split("\\s+");
            if (arr.length >= 3) {
                String oldAgentID = arr[1];
                String newAgentID = arr[2];
                int merged = CheckAgentCardsConflicts.doMerge(oldAgentID, newAgentID);
                sb.append("Moved ").append(merged).append(" indications to a new Agent ID.\ndone.");
                out.writeUTF(sb.toString());
            } else {
                out.writeUTF("Wrong parameters. Usage: MOVE_INDICATIONS oldAgentID newAgentID");
            }
        } else if (action.startsWith("GENERATE_STATIC_PACKAGES")) {
            out.writeUTF(NanoHTTPD.generateStaticAgents());
        } else if (action.equals("@DB_ENABLE")) {
            m_serverEngine.getDB().enableDB();
            out.writeUTF("done");
        } else if (action.equals("@DB_DISABLE")) {
            m_serverEngine.getDB().disableDB();
            out.writeUTF("done");
        } else if (action.equals("@DB_PERF_ENABLE")) {
            m_serverEngine.getDB().enableDB_PERF();
            out.writeUTF("done");
        } else if (action.equals("@DB_PERF_DISABLE")) {
            m_serverEngine.getDB().disableDB_PERF();
            out.writeUTF("done");
        } else if (action.equals("@DB_ARCH_START")) {
            try {
                DeleteTask dt = new DeleteTask(ServerEngine.getInstance().getDB());
                Thread tr = new Thread(dt, "ArchiveTask");
                tr.start();
            } catch (Throwable e) {
            }
            out.writeUTF("done");
        } else if (action.startsWith("@DB_SQL")) {
            String[] arr = action.split("\\s+", 2);
            try {
                List<Map<String, Object>> result = m_serverEngine.getDB().selectDirect(arr[1], seconds);
                printSQLResult(out, result);
            } catch (SQLException e) {
                out.writeUTF("SQLException: " + e.getMessage());
            }
        } else if (action.startsWith("@DB_PERF_SQL")) {
            String[] arr = action.split("\\s+", 2);
            try {
                List<Map<String, Object>> result = m_serverEngine.getDB().selectPerfDirect(arr[1], seconds);
                printSQLResult(out, result);
            } catch (SQLException e) {
                out.writeUTF("SQLException: " + e.getMessage());
            }
        } else if (action.equals("@PERF_DISABLE")) {
            m_serverEngine.getServerProps().setIgnorePerfData(true);
            ServerProperties.saveProps();
            out.writeUTF("done");
        } else if (action.equals("@PERF_ENABLE")) {
            m_serverEngine.getServerProps().setIgnorePerfData(false);
            ServerProperties.saveProps();
            out.writeUTF("done");
        } else if (action.equals("RELOAD_IGNORE_PERF_CLASSES_FILE")) {
            m_serverEngine.getPerfSubmitter().reloadIgnorePerfClasses();
            out.writeUTF("done");
        } else if (action.equals("CLEAN_POLICY_TREE")) {
            m_serverEngine.getPolicyRepository().removeUnExistingPolicies();
            LinkedList<String> dummyList = new LinkedList<>();
            m_serverEngine.getPolicyRepository().checkLostAndFound(dummyList);
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETPOLICIES");
            out.writeUTF("done");
        } else if (action.equals("@@INIT_POLICY_TREE")) {
            m_serverEngine.getPolicyRepository().init();
        } else if (action.startsWith("GETSPIHASH")) {
            String[] arr = action.split("\\s+", 2);
            if (arr.length == 2) {
                String agentID = arr[1];
                AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, false);
                if (ac != null) {
                    if (ac.getMode() == 1 || ac.getMode() == 8) {
                        try {
                            RemoteCmdClient rcc = ac.processSyncStatus();
                            long maxTime = System.currentTimeMillis() + seconds * 1000L;
                            while (!rcc.isReady && System.currentTimeMillis() < maxTime) {
                                sleep(500);
                            }
                            if (ac.m_lastSyncReport == null) {
                                out.writeUTF("Timeout");
                            } else {
                                out.writeUTF(ac.m_lastSyncReport);
                            }
                        } catch (Throwable e) {
                            out.writeUTF(e.getMessage());
                        }
                    } else {
                        out.writeUTF("Agent is offline.");
                    }
                } else {
                    out.writeUTF("Agent not found.");
                }
            } else {
                out.writeUTF("Wrong parameters. Usage: GETSPIHASH agentID");
            }
        } else if (action.startsWith("@@SYNC_AGTS")) {
            processSyncAgentServerAction(m_login, action, seconds, sb);
            out.writeUTF(sb.toString());

        } else if (action.startsWith("AGENT_OUTAGE")) {
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            if (arr.length < 3) {
                sb.append("Wrong parameters. Usage: AGENT_OUTAGE ON|OFF agentID1 [agentID2] ...");
            } else {
                String command = su.removeQuotes(arr[1]);
                if (command.equalsIgnoreCase("ON") || command.equalsIgnoreCase("OFF")) {
                    for (int i = 2; i < arr.length; i++) {
                        String agentID = su.removeQuotes(arr[i]);
                        AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, true);
                        if (ac != null) {
                            if (command.equalsIgnoreCase("ON")) {
                                ac.setSingleFlagON(16);
                            } else {
                                ac.setSingleFlagOFF(16);
                            }
                            m_serverEngine.getAgentRepository().saveAgentCard_notifySingle(ac);
                        }
                    }
                    for (SlaveServerCard slaveServerCard : m_serverEngine.getSlaves()) {
                        if (slaveServerCard.getScenario() < 3) {
                            slaveServerCard.getServerClient().start("ACTION", null, new String[]{action, "BOOM_SERVER", "" + seconds});
                        }
                    }
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
                } else {
                    sb.append("Wrong parameters. Usage: AGENT_OUTAGE ON|OFF agentID1 [agentID2] ...");
                }
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("GET_ALL_IP")) {
            for (String ip : m_serverEngine.getServerProps().getAllServerIPs()) {
                sb.append(ip).append('\n');
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("GET_KNOWN_HOSTS")) {
            Map<String, Object> hostCache = new TreeMap<>(m_serverEngine.getEventsRouter().getEventOperations().getMonitoredHosts());
            for (Map.Entry<String, Object> stringObjectEntry : hostCache.entrySet()) {
                sb.append(stringObjectEntry.getKey()).append('\n');
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("RELOAD_AGENT_EXT_FROM_DB")) {
            m_serverEngine.getAgentRepository().reloadAgentCardCM();
            m_serverEngine.getEventsRouter().addPendingToALL("GET_AGENTS_CM");
            out.writeUTF("done.");
        } else if (action.startsWith("SET_AGENT_STATUS")) {
            // SET_AGENT_STATUS <agentID> <state>; "online" or "normal" sets online, anything else offline
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            try {
                String agentID = su.removeQuotesStrict(arr[1]);
                String state = su.removeQuotesStrict(arr[2]);
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                if (ac != null) {
                    String status = "online";
                    if ("online".equalsIgnoreCase(state) || "normal".equalsIgnoreCase(state)) {
                        ac.setMode(1);
                    } else {
                        ac.setMode(3);
                        status = "offline";
                    }
                    out.writeUTF("Agent new status is: " + status);
                } else {
                    out.writeUTF("Agent not found. ID=" + agentID);
                }
            } catch (Throwable e) {
                out.writeUTF("Action has invalid syntax: " + action);
            }
        } else if (action.startsWith("SET_AGENT_ATTRIBUTE")) {
            // SET_AGENT_ATTRIBUTE <agentID> <name> <value>
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            try {
                String agentID = su.removeQuotesStrict(arr[1]);
                String attrName = su.removeQuotesStrict(arr[2]);
                String attrValue = su.removeQuotesStrict(arr[3]);

                AgentCardCM ac = m_serverEngine.getAgentRepository().getAgentCardCM(agentID);
                if (ac != null) {
                    ac.add(attrName, attrValue);
                    m_serverEngine.getAgentRepository().saveAgentCardCM(ac);
                    out.writeUTF("OK setting Agent attribute: " + attrName + "=" + attrValue);
                    ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", agentID, "Attribute: " + attrName + "=" + attrValue);
                } else {
                    out.writeUTF("Agent not found. ID=" + agentID);
                }
            } catch (Throwable e) {
                out.writeUTF("Action has invalid syntax: " + action);
            }
        } else if (action.startsWith("@@OSCHG")) {
            for (AgentCard ac : m_serverEngine.getAgentRepository().getAgentCards().values()) {
                if (ac.getAgentPort() != 0 && ac.getRelatedServer() == null) {
                    String OSNAme = ac.getOSName();
                    if (OSNAme.contains("_")) {
                        ac.setOSName(OSNAme.substring(0, OSNAme.lastIndexOf('_')));
                    } else {
                        ac.setOSName(OSNAme + "_TEST");
                    }
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", ac.getID(), null));
                    break;
                }
            }
            out.writeUTF("OK ;)");
        } else if (action.startsWith("SIGN_AGENT_CERTIFICATE_REQUEST")) {
            StringBuilder stringBuilder = new StringBuilder();
            StrUtils su = new StrUtils();
            String[] args = su.processQuoted(action);
            if (args.length == 3) {
                String agentId = args[1];
                String inputFile = args[2];
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
                if (!"ca".equals(agentId) && ac != null) {
                    try {
                        byte[] csr = Files.readAllBytes(Paths.get(inputFile));
                        CertificateStateIndicationHelper.sendSendingAgentCSRtoPKI(ac);
                        ServerEngine.getInstance().getPki().processCSR(agentId, csr);
                    } catch (Exception e) {
                        stringBuilder.append("Error: could not sign certificate request ").append(e.getMessage());
                    }
                } else {
                    stringBuilder.append("Error: unknown agent id ").append(agentId);
                }
            } else {
                stringBuilder.append("Error: please specify agent id and input file");
            }
            out.writeUTF(stringBuilder.toString());
        } else if (action.startsWith("DELETE_AGENT_CERTIFICATE")) {
            String[] args = action.split("\\s+");
            if (args.length == 2) {
                String agentId = args[1];
                if (!"ca".equals(agentId) && m_serverEngine.getAgentRepository().getAgentCardByID(agentId) != null) {
                    try {
                        m_serverEngine.getCertificateManager().getTsClient().deleteCertificate(agentId);
                        m_serverEngine.getCertificateManager().getTsClient().saveKeyStore();
                        out.writeUTF("Certificate for agent id " + agentId + " has been deleted");
                    } catch (KeyStoreException e) {
                        out.writeUTF("Error: could not delete certificate for agent id " + agentId + " " + e.getMessage());
                    } catch (CertificateException | NoSuchAlgorithmException e) {
                        out.writeUTF("Error: could not store trust store");
                    }
                } else {
                    out.writeUTF("Error: unknown agent id " + agentId);
                }
            } else {
                out.writeUTF("Error: please specify agent id");
            }
        } else if (action.equals("RELOAD_TRUST_STORE")) {
            try {
                m_serverEngine.getCertificateManager().getTsClient().loadKeyStore();
                out.writeUTF("Trust store reloaded");
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("LIST_TRUST_STORE")) {
            try {
                List<BasicCertificateInfo> certificatesInfo = m_serverEngine.getCertificateManager().getTsClient().getCertificatesInfo();
                String result = certificatesInfo.stream().map(info -> CertificateSerializationHelper.certificateInfoToString(info) + "\n------------------------------\n").collect(Collectors.joining("\n"));
                out.writeUTF(result);
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("LIST_KEY_STORE")) {
            try {
                List<BasicCertificateInfo> certificatesInfo = m_serverEngine.getCertificateManager().getKsClient().getCertificatesInfo();
                String result = certificatesInfo.stream().map(info -> CertificateSerializationHelper.certificateInfoToString(info) + "\n------------------------------\n").collect(Collectors.joining("\n"));
                out.writeUTF(result);
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("UPDATE_SERVER_CERT")) {
            try {
                out.writeUTF(updateServerCertificate());
            } catch (Exception e) {
                out.writeUTF("Error: could not create new keystore. " + e.getMessage());
            }
        } else if (action.startsWith("SWITCH_SERVER_KEY_STORES")) {
            try {
                out.writeUTF(switchServerKeyStores());
            } catch (Exception e) {
                out.writeUTF("Error: could not switch keystores. " + e.getMessage());
            }
        } else if (action.startsWith("ENABLE_AGENT_TLS")) {
            String[] args = action.split("\\s+");
            if (args.length != 3) {
                out.writeUTF("Wrong parameters count. Expected two, got " + (args.length - 1));
                return;
            }
            String agentId = args[1];
            String portStr = args[2];
            try {
                Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                out.writeUTF("Could not parse port: " + portStr);
                return;
            }

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
            if (ac == null) {
                out.writeUTF("Could not find agent with ID : " + agentId);
                return;
            }

            try {
                Certificate cert = ServerEngine.getInstance().getCertificateManager().getKsClient().getKeyStore().getCertificate("ca");
                byte[] bytes = CertificateSerializationHelper.serializeCertificate(cert);
                RemoteCmdClient acl = new RemoteCmdClient('A', ac, "BOOM_AGENT ENABLE_AGENT_TLS \"" + new String(bytes) + "\" " + portStr, seconds);
                ac.scheduleTask(acl);
            } catch (KeyStoreException | CertificateEncodingException e) {
                out.writeUTF("Could not get CA certificate " + e.getMessage());
                return;
            }

            out.writeUTF("Task scheduled");
        } else if (action.startsWith("DISABLE_AGENT_TLS")) {
            String[] args = action.split("\\s+");
            if (args.length != 3) {
                out.writeUTF("Wrong parameters count. Expected two, got " + (args.length - 1));
                return;
            }
            String agentId = args[1];
            String communicationType = args[2];

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
            if (ac == null) {
                out.writeUTF("Could not find agent with ID : " + agentId);
                return;
            }

            RemoteCmdClient acl = new RemoteCmdClient('A', ac, "BOOM_AGENT DISABLE_AGENT_TLS " + communicationType, seconds);
            ac.scheduleTask(acl);

            out.writeUTF("Task scheduled");
        } else if (action.startsWith("REMOVE_AGENT_CSR")) {
            try {
                String[] args = action.split("\\s+");
                if (args.length != 2) {
                    out.writeUTF("Wrong parameters count. Expected one, got " + (args.length - 1));
                    return;
                }
                String agentId = args[1];
                CSRStorage.CSRPayload payload = m_serverEngine.getAgentCertificates().getCsrStorage().removeCSRRequest(agentId);
                m_serverEngine.getAgentCertificates().getCsrStorage().removeCSRResponse(agentId);

                out.writeUTF(payload != null ? "deleted" : "not found");
            } catch (Exception e) {
                RTLogger.print(2, "error remove agent CSR", e);
                out.writeUTF(e.getMessage());
            }

        } else if (action.equals("JETTY_KEYSTORE_RELOAD")) {
            try {
                KeyStoreScanner scanner = new KeyStoreScanner(JettyMain.sslContextFactory);
                scanner.reload();
                out.writeUTF("OK");
            } catch (Exception e) {
                RTLogger.print(1, "FileScanner failed to reload certificate for Jetty", e);
                out.writeUTF(e.getMessage());
            }
        } else if (action.startsWith("USE_LAST_DUPLICATE_TEXT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setUseLastDuplicateText(Boolean.parseBoolean(args[1]));
                ServerProperties.saveProps();
                out.writeUTF("OK");
            } catch (IOException e) {
                RTLogger.print(1, "Error parsing input: " + action, e);
                out.writeUTF("Error parsing input: " + action);
            }
        } else if (action.startsWith("RUN_ONCE_SERVER_JOB")) {
            try {
                String[] args = new StrUtils().processQuoted(action);
                if (args.length == 2) {
                    ServerEngine.getInstance().getServerJobManager().runJobOnce(new StrUtils().removeQuotesStrict(args[1]));
                    out.writeUTF("OK");
                } else {
                    out.writeUTF("incorrect syntax. RUN_ONCE_SERVER_JOB \"Server job name\"");
                }
            } catch (Throwable e) {
                RTLogger.print(4, "Error: RunOnce ", e);
                out.writeUTF("Error: RunOnce " + e.getMessage());
            }
        } else {
            ExecResult res = ExecUtils.exec2(action, new File("."), seconds);
            StringBuilder outBuff = new StringBuilder();
            outBuff.append("#RESULT CODE: ").append(res.resultCode).append('\n');
            if (res.m_errorMessages.size() > 0) {
                outBuff.append("#STDERR: ").append('\n');
                for (int i = 0; i < res.m_errorMessages.size(); i++) {
                    outBuff.append(res.m_errorMessages.get(i)).append('\n');
                }
            }
            if (res.m_outMessages.size() > 0) {
                outBuff.append("#STDOUT: ").append('\n');
                for (int i = 0; i < res.m_outMessages.size(); i++) {
                    outBuff.append(res.m_outMessages.get(i)).append('\n');
                }
            }
            RTLogger.print(3, "Server action finished." + res);
            out.writeUTF(outBuff.toString());
        }
        ServerEngine.getInstance().getAuditLog().logRunOnServer(m_login, m_serverEngine.getServerProps().getServerId(), action);
    }

    private final ServerEngine m_serverEngine;
    private String m_login;
}

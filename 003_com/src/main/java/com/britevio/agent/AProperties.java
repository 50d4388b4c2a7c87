/*
 * Loads the agent's settings from a properties file in a config directory, turns them into typed
 * fields (server addresses and ports, agent identity, logging, heartbeat, proxy, key and trust
 * stores, Netty mode) and writes them back. The constructor runs the whole sequence in a fixed
 * order: pick a config file, configure RTLogger, parse every key, check for cloning, detect the
 * local IP and hostname, save if anything changed, then collect interface addresses. The one
 * sortedProperties object is the shared state: loading fills it, parsing reads from it, and save()
 * copies the fields back into it through fillPropertiesWithNewValues before storing it. In ATM
 * mode every save writes a new numbered file and prunes older ones, while otherwise the single
 * initial file is rewritten.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;
import com.britevio.shared.os.SystemUtils;
import com.britevio.shared.utils.SortedProperties;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.SocketUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Building an instance has side effects: it can create the config directory, reconfigure RTLogger,
 * resolve names over DNS, open a socket to the main server and rewrite the config file.
 */
public class AProperties
{
    /**
     * Passed to RTLogger.setDir in initLogging as the prefix for log file names.
     */
    public final static String LOGFILE_PREFIX = "BOOMAgent_";

    private final static String PROTOCOL_VERSION = "PROTOCOL_VERSION";

    /**
     * These are the values setCommType folds COMM_TYPE into. TLS and WEBSOCKET_TLS_ONLY are the
     * only two that isTlsActivated counts as TLS.
     */
    public final static String SOCKET         = "SOCKET";
    public final static String TLS            = "TLS";
    public final static String HTTPS          = "HTTPS";
    public final static String HTTP           = "HTTP";
    @Deprecated public final static String WEBSOCKET      = "WEBSOCKET";
    public final static String WEBSOCKET_ONLY = "WEBSOCKET_ONLY";
    public final static String WEBSOCKET_TLS_ONLY = "WEBSOCKET_TLS_ONLY";

    /**
     * Heartbeat keys read in applyLoadedProperties. The interval is in seconds, both timeouts are
     * in milliseconds, and HB_RECONNECT is a count.
     */
    private static final String HB_INTERVAL = "HB_INTERVAL";
    private static final String HB_CTIMEOUT = "HB_CTIMEOUT";
    private static final String HB_RECONNECT = "HB_RECONNECT";
    private static final String HB_RTIMEOUT = "HB_RTIMEOUT";

    private static final String DISABLED = "DISABLED";
    /**
     * When FIXED_IP is "true" and AGENT_IP has at least 4 characters, the configured AGENT_IP is
     * kept and is not replaced by the detected address.
     */
    private static final String PRE_CONFIG_IP = "FIXED_IP";
    private static final String PRE_CONFIG_NAME = "FIXED_NAME";
    private static final String MAIN_SERVER_IP = "MAIN_SERVER_IP";
    private static final String MAIN_SERVER_NAME = "MAIN_SERVER_NAME";
    private static final String MAIN_SERVER_IP_MASK = "MAIN_SERVER_IP_MASK";
    private static final String MAIN_SERVER_PORT = "MAIN_SERVER_PORT";
    private static final String MAIN_SERVER_WS_PORT = "MAIN_SERVER_WS_PORT";
    private static final String BACKUP_SERVER_NAME = "BACKUP_SERVER_NAME";
    private static final String BACKUP_SERVER_IP = "BACKUP_SERVER_IP";
    private static final String BACKUP_SERVER_IP_MASK = "BACKUP_SERVER_IP_MASK";
    private static final String BACKUP_SERVER_PORT = "BACKUP_SERVER_PORT";
    private static final String BACKUP_SERVER_WS_PORT = "BACKUP_SERVER_WS_PORT";
    private static final String CLUSTER_NODES = "CLUSTER_NODES";
    /**
     * removeOldConfigFiles deletes numbered files until at most this many are left. It never
     * deletes suffix 0, which does not count toward the removals.
     */
    public static final int MAX_CONFIG_FILES_COUNT = 5;
    /**
     * Numbered config files are this prefix followed by an integer, e.g. prefix + "3". Names whose
     * remainder is not an integer are ignored when suffixes are collected.
     */
    public static final String VERSIONED_CONFIG_FILE_NAME_PREFIX = BM.CONFFILE + "_";
    private static final String MAX_BUFFERED_MESSAGES = "MAX_BUFFERED_MESSAGES";
    private static final String MAX_BUFFERED_PERFRECS = "MAX_BUFFERED_PERFRECS";
    private static final String AGENT_ID = "AGENT_ID";
    private static final String AGENT_HOST = "AGENT_HOST";
    private static final String AGENT_IP = "AGENT_IP";
    private static final String AGENT_PORT = "AGENT_PORT";
    public static final String AGENT_TLS_PORT = "AGENT_TLS_PORT";
    private static final String MODE = "MODE";
    private static final String CLONING_SUPPORT = "CLONING_SUPPORT";
    private static final String MAX_SYM_MONITOR_CALLS = "MAX_SYM_MONITOR_CALLS";
    private static final String OFFER_DATA_TO_ANY_CLUSTER_NODE = "OFFER_DATA_TO_ANY_CLUSTER_NODE";
    private static final String LOGLEVEL = "LOGLEVEL";
    private static final String LOGDIR = "LOGDIR";
    private static final String LOGCOUNT = "LOGCOUNT";
    private static final String LOGSIZE = "LOGSIZE";
    private static final String ACTIONS_ENABLED = "ACTIONS_ENABLED";
    private static final String MSD_MAX_PER_MINUTE = "MSD_MAX_PER_MINUTE";
    private static final String MSD_BLOCK_MINUTES = "MSD_BLOCK_MINUTES";
    private static final String MSD_QUARANTINE_MINUTES = "MSD_QUARANTINE_MINUTES";
    private static final String COMM_TYPE = "COMM_TYPE";
    private static final String PROXY_TYPE = "PROXY_TYPE";
    private static final String PROXY_HOST = "PROXY_HOST";
    private static final String PROXY_PORT = "PROXY_PORT";
    private static final String PROXY_USER = "PROXY_USER";
    /**
     * A non-empty plain proxy password found here is encrypted into PROXY_EnPASS, and the key is
     * dropped from the file on the resave that follows.
     */
    private static final String PROXY_PASS = "PROXY_PASS"; // deprecated
    private static final String PROXY_EnPASS = "PROXY_EnPASS";
    private static final String WAIT_SERVER_SOCKET_SECONDS = "WAIT_SERVER_SOCKET_SECONDS";
    private static final String BKP_IFACE_ENABLED = "BKP_IFACE_ENABLED";
    private static final String BKP_IFACE_START = "BKP_IFACE_START";
    private static final String BKP_IFACE_STOP = "BKP_IFACE_STOP";
    private static final String BKP_IFACE_TIME_THRESHOLD = "BKP_IFACE_TIME_THRESHOLD";
    private static final String NO_DEPLOY_ALLOWED = "NO_DEPLOY_ALLOWED";
    private static final String KEEP_CONNECTION_OPEN = "KEEP_CONNECTION_OPEN";
    private static final String MAX_MONITORSERIES_SIZE = "MAX_MONITORSERIES_SIZE";
    // files
    @Deprecated private static final String FT_PORT = "FT_PORT";
    /**
     * Deprecated port keys that checkWsPort reads only as fallbacks, after the per-server WS port
     * key and in this order: WS_PORT, then FT_PORT.
     */
    @Deprecated private static final String WS_PORT = "WS_PORT";
    private static final String WS_PORT_AGENT = "WS_PORT_AGENT";
    /**
     * Never parsed. fillPropertiesWithNewValues removes both protocol keys on every save.
     */
    @Deprecated private static final String FT_PROTOCOL = "FT_PROTOCOL";
    @Deprecated private static final String WS_PROTOCOL = "WS_PROTOCOL";
    private static final String FT_DIR = "FT_DIR";
    private static final String FT_TIMEOUT_MINS = "FT_TIMEOUT_MINS";
    // keystore/truststore
    private static final String KS_PASS          = "KS_PASS";
    /**
     * A non-empty plain KS_PASS or TS_PASS is encrypted into the matching _ENCODED key and then
     * removed, which forces a resave.
     */
    private static final String KS_PASS_ENCODED  = "KS_PASS_ENCODED";
    private static final String KS_FILE          = "KS_FILE";
    private static final String TS_PASS          = "TS_PASS";
    private static final String TS_PASS_ENCODED  = "TS_PASS_ENCODED";
    private static final String TS_FILE          = "TS_FILE";
    // netty usage
    private static final String NETTY_MODE = "NETTY_MODE";
    // agent certificate expiration threshold in days
    private static final String AGENT_CERT_EXPIRATION_THRESHOLD_DAYS = "AGENT_CERT_EXPIRATION_THRESHOLD_DAYS";
    /**
     * Used when AGENT_CERT_EXPIRATION_THRESHOLD_DAYS is absent, empty or not an integer.
     */
    private static final int DEFAULT_AGENT_CERT_EXPIRATION_THRESHOLD_DAYS = 30;
    // extended info about Agent on Server side: true by default if TLS not activated
    private static final String EXT_AGT_INFO = "AGT_EXT_INFO";
    // config dump interval in seconds (optional)
    public static final String DUMP_CONF_SEC = "DUMP_CONF_SEC";
    /**
     * A candidate file is accepted only if each of these three keys has a value that is not blank
     * after trimming.
     */
    public static final Set<String> MANDATORY_PROPERTIES = new HashSet<>(Arrays.asList(MAIN_SERVER_NAME, MAIN_SERVER_IP, COMM_TYPE));
    /**
     * The system property read first by detectATMMode.
     */
    public static final String ATM_MODE_PROP_NAME = "BOOM_AGENT_ATM_MODE";

    /**
     * Both sets keep insertion order and are filled by checkNetworkInterfaces at the end of
     * construction. The getters hand out these live sets.
     */
    private final Set<String> allHostnames = new LinkedHashSet<>();
    private final Set<String> allIPs = new LinkedHashSet<>();

    /**
     * Static and overwritten by every constructor call, so save() on any instance writes into the
     * directory given to the most recent constructor.
     */
    public static String DIR = ".";
    private int maxBufferedMessages = 3000;
    private int maxBufferedPerfRecs = 100;
    private boolean isDisabled = false;
    private boolean useFixIP = false;
    private boolean useFixHostname = false;
    /**
     * Holds every key from the loaded file, including keys this class never parses, so unknown
     * keys survive a save unchanged.
     */
    private final SortedProperties sortedProperties = new SortedProperties();
    public final static String m_version = "5.11.0";
    private String thisHostIP = null;
    private int agentPort = BM.AGENT_PORT;
    private String thisHostName = null;
    private String oldMainServerHost = null;
    /**
     * Fixed once in the constructor before any file access, because candidate selection, save()
     * and pruning all branch on it.
     */
    private final boolean atmMode;

    private String mainServerHost = null;
    private String mainServerIP = null;
    private String mainServerIPMask = "";
    private int mainServerPort = BM.SERVER_PORT;
    /**
     * Stays null when checkWsPort finds no numeric value. processNettyModeProperty treats null as
     * the signal to choose OFF when NETTY_MODE is absent.
     */
    private Integer mainServerWsPort = null;

    private String backupServerIP = null;
    private String backupServerHost = null;
    private String backupServerIPMask = null;
    private Integer backupServerPort = null;
    private Integer backupServerWsPort = null;

    private final List<String> clusterNodes = new ArrayList<>();
    /**
     * Overwritten on load, where an absent MODE parses as 0. On save any value of 7 or more is
     * written as "7" and anything lower as "0".
     */
    private int mode = 8;
    private int maxSymMonitors = 30;

    private String agentID = null;
    private String agentOS = null;
    private int hbInterval = 5; // seconds
    private boolean isCloningSupported = false;
    private int logLevel = 1;
    private int logCount = 7;
    private long logSize = 10 * 1024 * 1024;  // 10 Mb
    private String logDir = ".";
    /**
     * Set when a clone is detected in the constructor and exposed through getSentAgentClonedMsg.
     */
    private String sentClonedMessage = null;
    private boolean isActionsEnabled = true;
    /**
     * All three stay 0 when their keys are absent. For the first two an absent key still reaches
     * the catch and logs an error.
     */
    private int msdMaxPerMinute = 0;
    private int msdBlockMin = 0;
    private int msdQuarantineMin = 0;

    private int hbConnectTimeoutMs = 10000; // ms
    private int hbReadTimeoutMs = 10000; // ms
    private int hbMaxReconnectToSlave = 5;
    private boolean offerDataToAnyClusterNode = false;
    private String commType = SOCKET;
    private int protocolVersion = 2;

    // PROXY
    private String proxyType = null;
    private String proxyHost = null;
    private int proxyPort = 0;
    private String proxyUser = null;
    private String proxyEnPass = null;

    // files transfer
    private Integer wsAgentPort = 23027;
    private String ftDir = null;
    private Integer ftTimeOut = null;

    private int maxWaitServerSocketSec = 0;
    /**
     * Null means the key was absent. fillPropertiesWithNewValues writes these optional values only
     * when they are non-null and otherwise leaves whatever the file already had.
     */
    private Boolean bkpIfaceEnabled = null;
    private String bkpIfaceStart = null;
    private String bkpIfaceStop = null;
    private Interval bkpTimeThreshold = null;
    /**
     * Holds the NO_DEPLOY_ALLOWED value as read. getNoDeployAllowed reads null as false.
     */
    private Boolean deploymentAllowed = null;  // optional parameter
    private Boolean keepConnection = null;  // optional parameter
    /**
     * Null until set from the file or the setter, and getMaxMonitorSeriesSize then reports 300.
     */
    private Integer maxMonitorSeriesSize = null;  // optional parameter

    // Netty usage
    private Integer agentTlsPort = 23031;
    /**
     * These hold encrypted text only. Plain passwords from the file are passed through
     * Cryptor.encrypt4 before being stored here.
     */
    private String ksPassEncoded = null;
    private String ksFile = null;
    private String tsPassEncoded = null;
    private String tsFile = null;
    private NettyMode nettyMode = NettyMode.OFF; // Netty mode: OFF by default

    /**
     * Always assigned during loading, to the parsed value or to the default of 30.
     */
    private int agentCertExpirationThresholdDays;
    // extended info about Agent on Server side: true by default if TLS not activated
    private boolean isAgtExtInfo = true;

    /**
     * Null when DUMP_CONF_SEC is absent or not an integer.
     */
    private Integer dumpConfigSec = null;

    public AProperties(String dir) throws IOException {
        // Set when the file content itself has to be rewritten, for example after legacy keys are
        // removed or plain passwords are encrypted.
        boolean resaveNeeded = false;
        // DIR must be set before anything else, because save() reads it and can be reached from
        // resolveHostname as well as at the end of the constructor.
        DIR = dir;
        // A fresh random ID is the fallback for AGENT_ID. If agentID still equals it at the end,
        // the ID was just created and a save persists it.
        String genUUID = UUID.randomUUID().toString();
        agentOS = SystemUtils.osNameStr + ' ' + SystemUtils.osNameFullStr;
        // Must run before loading, since findConfigFileCandidates and save() decide between
        // numbered files and the single initial file from this flag.
        this.atmMode = detectATMMode();
        File configDir = new File(dir);

        // A failure to create the directory is only logged, and the exists check below then
        // decides whether any config is read.
        if (!configDir.exists()) {
            try {
                Files.createDirectories(configDir.toPath());
            } catch (IOException e) {
                RTLogger.print(1, "Error creating directories: " + dir, e);
            }
        }

        if (configDir.exists() && configDir.isDirectory()) {
            // Throws a RuntimeException when no candidate has all mandatory keys, which aborts
            // construction.
            loadLatestValidPropertyFile(configDir);

            // Logging is configured before the keys are parsed, so errors logged during parsing
            // already use the level, size and count from the file.
            initLogging(configDir);
            resaveNeeded = applyLoadedProperties(genUUID);
        } else {
            // Without a usable directory no file is read: fields keep their defaults, agentID
            // stays null and only the logger state is stored.
            RTLogger.storeConfig();
        }

        // The clone check runs only when CLONING_SUPPORT is true and the ID came from the file.
        // thisHostIP and thisHostName still hold the AGENT_IP and AGENT_HOST values from the file
        // at this point, because detection happens below. An UnknownHostException from
        // checkIfCloned propagates out of the constructor.
        if (isCloningSupported && !agentID.equals(genUUID) && checkIfCloned(thisHostIP, thisHostName)) {
            sentClonedMessage = "Clone detected. Old ID=" + agentID + " new ID=" + genUUID;
            agentID = genUUID;
            resaveNeeded = true;
        }

        if (!useFixIP) {
            try {
                thisHostIP = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                RTLogger.print(5, "Error getting LocalHost IP: ", e);
                thisHostIP = "127.0.0.1";
            } finally {
                RTLogger.print(3, "Resolved Local IP: " + thisHostIP);
            }
        } else {
            // With a fixed IP the socket is only bound to AGENT_IP on an ephemeral port to test
            // that the address is local. A failure is logged and thisHostIP is kept.
            try (Socket s = new Socket()) {
                InetSocketAddress bindpoint = new InetSocketAddress(getAgentIP(), 0);
                s.bind(bindpoint);
            } catch (Exception e) {
                RTLogger.print(1, "FIXED_IP can't be used! IP: " + getAgentIP(), e);
                RTLogger.print(1, "Agent will try to use FIXED_IP, but default socket will be used as fallback.");
            }
        }

        // resolveHostname can also overwrite thisHostIP when the IP is not fixed, so it runs after
        // the address detection above.
        if (!useFixHostname)
            resolveHostname();

        if (resaveNeeded || genUUID.equals(agentID))
            save();

        // Runs last so that the final thisHostName and thisHostIP are added to the sets if no
        // interface reported them.
        checkNetworkInterfaces();
    }

    /**
     * Tries the candidates in order and loads the first one that has every mandatory key. An
     * IOException while reading any candidate propagates instead of moving on to the next file.
     */
    private void loadLatestValidPropertyFile(File confDir) throws IOException {
        List<File> candidates = findConfigFileCandidates(confDir);
        for (File candidate : candidates) {
            if (loadCandidateFile(candidate)) {
                return;
            }
        }

        throw new RuntimeException("Configuration file not found. " + confDir.getCanonicalPath());
    }

    /**
     * The bytes are read once and parsed into a temporary object for validation, so an invalid
     * file never adds keys to sortedProperties. The same bytes are then parsed again into the
     * shared object.
     */
    private boolean loadCandidateFile(File candidate) throws IOException {
        boolean loaded = false;
        byte[] configBytes = Files.readAllBytes(candidate.toPath());
        SortedProperties tempProperties = new SortedProperties();
        try (ByteArrayInputStream inStream = new ByteArrayInputStream(configBytes)) {
            tempProperties.load(inStream);
        }

        if (isValidProperties(tempProperties)) {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(configBytes)) {
                sortedProperties.load(inStream);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * In ATM mode the order is numbered files by descending suffix and then the initial file as a
     * last resort, e.g. files _0, _2, _1 give _2, _1, _0, initial. Otherwise the list is just the
     * initial file, or empty when it is missing or unreadable. canRead is false for missing files,
     * which drops them as well.
     */
    private List<File> findConfigFileCandidates(File confDir) {
        List<File> candidates = Collections.emptyList();
        File initialConfigFile = getInitialConfigFile(confDir);

        if (isAtmMode()) {
            List<Integer> suffixes = getConfFileSuffixesSortedDesc(confDir);
            candidates = suffixes.stream()
                                 .map(suffix -> getCandidateFile(confDir, suffix))
                                 .filter(File::canRead)
                                 .collect(Collectors.toList());

            if (initialConfigFile.exists() && initialConfigFile.canRead()) {
                candidates.add(initialConfigFile);
            }
        } else {
            if (initialConfigFile.exists() && initialConfigFile.canRead()) {
                candidates = Collections.singletonList(initialConfigFile);
            }
        }

        return candidates;
    }

    public static File getInitialConfigFile(File confDir) {
        return new File(confDir, BM.CONFFILE);
    }

    /**
     * Builds the numbered file name, e.g. suffix 4 gives the prefix followed by "4".
     */
    public static File getCandidateFile(File confDir, Integer suffix) {
        return new File(confDir, VERSIONED_CONFIG_FILE_NAME_PREFIX + suffix);
    }

    /**
     * Returns one past the highest existing suffix, or 0 when there is none. For example, suffixes
     * 3 and 1 give 4.
     */
    private int getNextConfSuffix(File confDir) {
        List<Integer> confFileSuffixes = getConfFileSuffixesSortedDesc(confDir);
        int nextSuffix;
        if (confFileSuffixes.isEmpty()) {
            nextSuffix = 0;
        } else {
            nextSuffix = confFileSuffixes.get(0) + 1;
        }
        return nextSuffix;
    }

    /**
     * confDir must be a directory, because listFiles returns null otherwise and the loop would
     * then throw. Each name is stripped of the prefix and parsed, and non-integers are skipped.
     * For example, names with remainders "2", "bak" and "10" give [10, 2].
     */
    private List<Integer> getConfFileSuffixesSortedDesc(File confDir) {
        List<Integer> suffixes = new ArrayList<>();
        File[] files = confDir.listFiles((dir, name) -> name.startsWith(VERSIONED_CONFIG_FILE_NAME_PREFIX));
        for (File file : files) {
            String suffix = file.getName().substring(VERSIONED_CONFIG_FILE_NAME_PREFIX.length());
            try {
                suffixes.add(Integer.parseInt(suffix));
            } catch (NumberFormatException ignored) {
            }
        }

        suffixes.sort(Comparator.reverseOrder());
        return suffixes;
    }

    /**
     * A key that is missing or holds only whitespace makes the whole file invalid.
     */
    private boolean isValidProperties(SortedProperties tempProperties) {
        return MANDATORY_PROPERTIES.stream()
                                   .map(tempProperties::getProperty)
                                   .noneMatch(value -> value == null || value.trim().isEmpty());
    }

    /**
     * Copies every parsed value into its field and returns true when the file content must be
     * rewritten: legacy version keys were removed, plain passwords were encrypted, or EXT_AGT_INFO
     * was dropped under TLS.
     */
    private boolean applyLoadedProperties(String genUUID) {
        boolean resaveNeeded = false;
        //cleanup old versions
        if (sortedProperties.remove("Version") != null)
            resaveNeeded = true;
        if (sortedProperties.remove("VERSION") != null)
            resaveNeeded = true;
        if (sortedProperties.remove("VER") != null)
            resaveNeeded = true;

        // Unlike most keys here, a non-numeric MODE or MAX_SYM_MONITOR_CALLS is not caught, so the
        // exception leaves the constructor.
        String modeStr = sortedProperties.getProperty(MODE, "0");
        mode = Integer.parseInt(modeStr.trim());

        String maxMonCalls = sortedProperties.getProperty(MAX_SYM_MONITOR_CALLS, "30");
        maxSymMonitors = Integer.parseInt(maxMonCalls);

        mainServerIP = sortedProperties.getProperty(MAIN_SERVER_IP, "");
        mainServerIPMask = sortedProperties.getProperty(MAIN_SERVER_IP_MASK, "");
        // The host falls back to "localhost" while the IP and mask fall back to empty strings. An
        // empty IP triggers the resolution below.
        mainServerHost = sortedProperties.getProperty(MAIN_SERVER_NAME, "localhost");

        // DETECT IP:
        if (mainServerIP.isEmpty()) {
            // Resolves the IP from the host name only when MAIN_SERVER_IP was empty. On failure
            // the IP stays "", and getMainServerIP retries the lookup later.
            try {
                mainServerIP = InetAddress.getByName(mainServerHost).getHostAddress();
            } catch (Exception e) {
                RTLogger.print(1, "MAIN_SERVER_IP parameter is not defined in the config file and " +
                        "MAIN_SERVER_NAME have unresolved hostname: " + mainServerHost
                        + ". Please check your DNS settings, or define correct IP for parameter: " +
                        MAIN_SERVER_IP);
            }
        }

        // Both an absent key and a blank value fall back to the freshly generated ID.
        agentID = sortedProperties.getProperty(AGENT_ID, genUUID);
        if (agentID.isEmpty() || agentID.trim().isEmpty())
            agentID = genUUID;

        // main server port
        String serverPort = sortedProperties.getProperty(MAIN_SERVER_PORT, "" + mainServerPort);
        // The fallback text is the current field value, so an absent key keeps the built-in
        // default and an unparseable value is logged and ignored.
        if (serverPort != null)
            try {
                mainServerPort = Integer.parseInt(serverPort.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect MAIN_SERVER_PORT");
            }

        backupServerHost = sortedProperties.getProperty(BACKUP_SERVER_NAME);
        backupServerIP = sortedProperties.getProperty(BACKUP_SERVER_IP);
        backupServerIPMask = sortedProperties.getProperty(BACKUP_SERVER_IP_MASK);

        // With the key absent, the fallback text is "null" because the field is null. Parsing then
        // lands in the catch and backupServerPort stays null.
        String bsp = sortedProperties.getProperty(BACKUP_SERVER_PORT, "" + backupServerPort);
        if (bsp != null)
            try {
                backupServerPort = Integer.parseInt(bsp.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect BACKUP_SERVER_PORT");
            }

        // The local variable shadows the field, which is why the field is written through this.
        String agentPort = sortedProperties.getProperty(AGENT_PORT, "" + this.agentPort);
        if (agentPort != null)
            try {
                this.agentPort = Integer.parseInt(agentPort.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect AGENT_PORT");
            }

        // The TLS port and the agent WS port are overridden only when their keys are present, so
        // the field defaults 23031 and 23027 stay otherwise.
        String agtTlsPort = sortedProperties.getProperty(AGENT_TLS_PORT);
        if (agtTlsPort != null) {
            try {
                this.agentTlsPort = Integer.parseInt(agtTlsPort.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect AGENT_TLS_PORT");
            }
        }

        String wsAgentPortStr = sortedProperties.getProperty(WS_PORT_AGENT);
        if (wsAgentPortStr != null) {
            try {
                this.wsAgentPort = Integer.parseInt(wsAgentPortStr.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect WS_PORT_AGENT");
            }
        }
        // The main and backup servers each try their own key first and then the shared deprecated
        // WS_PORT and FT_PORT. For example, MAIN_SERVER_WS_PORT=abc with WS_PORT=8080 gives 8080.
        checkWsPort(sortedProperties, i -> this.mainServerWsPort = i, MAIN_SERVER_WS_PORT, WS_PORT, FT_PORT);
        checkWsPort(sortedProperties, i -> this.backupServerWsPort = i, BACKUP_SERVER_WS_PORT, WS_PORT, FT_PORT);

        // file transfer
        String fileTransferTimout = sortedProperties.getProperty(FT_TIMEOUT_MINS, "1");
        // The key is in minutes and an absent key gives 1. A bad value is logged and leaves
        // ftTimeOut unchanged.
        if (fileTransferTimout != null) {
            try {
                this.ftTimeOut = Integer.parseInt(fileTransferTimout.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect FT_TIMEOUT_MINS");
            }
        }

        // isValidPath creates the directory when it is missing. With FT_DIR absent the fallback is
        // the null ftDir, isValidPath returns false and ftDir stays null. The attempt to create a
        // default directory then ends in its catch and is logged.
        String fileTransferDir = sortedProperties.getProperty(FT_DIR, ftDir);
        if (isValidPath(fileTransferDir)) {
            // An empty FT_DIR that passes isValidPath is stored as the current directory ".".
            if (fileTransferDir.isEmpty()) {
                fileTransferDir = ".";
            }
            ftDir = fileTransferDir;
        } else {

            RTLogger.print(1, "Incorrect value for FT_DIR read value is : " + fileTransferDir);
            RTLogger.print(1, "Setting defaut value for FT_DIR : " + ftDir);

            try {
                File defaultFtDir = new File(ftDir);
                Files.createDirectories(defaultFtDir.toPath());
            } catch (Exception ex) {
                RTLogger.print(1, "Cannot create FT_DIR for : " + ftDir);
            }
        }

        // buffered messages
        String maxMessages = sortedProperties.getProperty(MAX_BUFFERED_MESSAGES, "3000");
        // Bad values are logged and keep the defaults of 3000 messages and 100 performance
        // records.
        if (maxMessages != null)
            try {
                maxBufferedMessages = Integer.parseInt(maxMessages.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect MAX_BUFFERED_MESSAGES");
            }

        String maxPerfs = sortedProperties.getProperty(MAX_BUFFERED_PERFRECS, "100");
        if (maxPerfs != null)
            try {
                maxBufferedPerfRecs = Integer.parseInt(maxPerfs.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect MAX_BUFFERED_PERFRECS");
            }

        // Boolean.parseBoolean gives true only for "true" in any case. Every other value,
        // including typos, gives false.
        String disabled = sortedProperties.getProperty(DISABLED, "false");
        isDisabled = Boolean.parseBoolean(disabled);

        String offerToAnyCluster = sortedProperties.getProperty(OFFER_DATA_TO_ANY_CLUSTER_NODE, "false");
        offerDataToAnyClusterNode = Boolean.parseBoolean(offerToAnyCluster);

        // Each heartbeat value is trimmed. A parse failure is logged and keeps the field default
        // of 5 s, 10000 ms, 10000 ms or 5.
        String hbInterval = sortedProperties.getProperty(HB_INTERVAL, "5");
        try {
            this.hbInterval = Integer.parseInt(hbInterval.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + HB_INTERVAL);
        }

        String hbcto = sortedProperties.getProperty(HB_CTIMEOUT, "10000");
        try {
            this.hbConnectTimeoutMs = Integer.parseInt(hbcto.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + HB_CTIMEOUT);
        }

        String hbrto = sortedProperties.getProperty(HB_RTIMEOUT, "10000");
        try {
            this.hbReadTimeoutMs = Integer.parseInt(hbrto.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + HB_RTIMEOUT);
        }

        String hbReconnet = sortedProperties.getProperty(HB_RECONNECT, "5");
        try {
            this.hbMaxReconnectToSlave = Integer.parseInt(hbReconnet.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + HB_RECONNECT);
        }

        String cloningSupport = sortedProperties.getProperty(CLONING_SUPPORT, "false");
        try {
            isCloningSupported = Boolean.parseBoolean(cloningSupport.toLowerCase());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + CLONING_SUPPORT);
        }

        // The list is split on commas with the surrounding whitespace removed, e.g. "a , b,c"
        // gives [a, b, c]. An empty value leaves the list empty.
        String clusterNodes = sortedProperties.getProperty(CLUSTER_NODES, "");
        if (!clusterNodes.isEmpty()) {
            String[] nodes = clusterNodes.split("\\s*,\\s*");
            this.clusterNodes.addAll(Arrays.asList(nodes));
        }

        // thisHostIP takes AGENT_IP whether or not FIXED_IP is set. A fixed IP shorter than 4
        // characters, such as "" or "1.2", turns fixed mode off, and the constructor then replaces
        // the value with the detected address.
        String preconfIP = sortedProperties.getProperty(PRE_CONFIG_IP, "false");
        try {
            useFixIP = Boolean.parseBoolean(preconfIP);
        } catch (Exception e) {
            RTLogger.print(1, "Error: Incorrect parameter " + PRE_CONFIG_IP);
            useFixIP = false;
        }
        thisHostIP = sortedProperties.getProperty(AGENT_IP, "");
        if (useFixIP && thisHostIP.length() < 4) {
            RTLogger.print(1, "Error: Incorrect IP for " + PRE_CONFIG_IP + " setting!");
            useFixIP = false;
        }

        String preconfName = sortedProperties.getProperty(PRE_CONFIG_NAME, "false");
        try {
            useFixHostname = Boolean.parseBoolean(preconfName);
        } catch (Exception e) {
            RTLogger.print(1, "Error: Incorrect parameter " + PRE_CONFIG_NAME);
            useFixHostname = false;
        }
        // Same rule for the hostname: fixed mode with an empty AGENT_HOST is turned off, and
        // resolveHostname then replaces the name.
        thisHostName = sortedProperties.getProperty(AGENT_HOST, "");
        if (useFixHostname && thisHostName.isEmpty()) {
            RTLogger.print(1, "Error: Incorrect Hostname for " + PRE_CONFIG_NAME + " setting!");
            useFixHostname = false;
        }

        String value = sortedProperties.getProperty(ACTIONS_ENABLED, "true");
        try {
            isActionsEnabled = Boolean.parseBoolean(value);
        } catch (Exception e) {
        }

        // intVal is null when the key is absent, so trim() throws inside the try. The error is
        // logged and the field keeps 0. The next two keys check for null first and stay silent.
        String intVal = sortedProperties.getProperty(MSD_MAX_PER_MINUTE);
        try {
            this.msdMaxPerMinute = Integer.parseInt(intVal.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + MSD_MAX_PER_MINUTE);
        }

        intVal = sortedProperties.getProperty(MSD_BLOCK_MINUTES);
        try {
            this.msdBlockMin = Integer.parseInt(intVal.trim());
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + MSD_BLOCK_MINUTES);
        }

        intVal = sortedProperties.getProperty(MSD_QUARANTINE_MINUTES);
        try {
            if (intVal != null) {
                this.msdQuarantineMin = Integer.parseInt(intVal.trim());
            }
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + MSD_QUARANTINE_MINUTES);
        }

        intVal = sortedProperties.getProperty(WAIT_SERVER_SOCKET_SECONDS);
        try {
            if (intVal != null) {
                this.maxWaitServerSocketSec = Integer.parseInt(intVal.trim());
            }
        } catch (Exception e) {
            RTLogger.print(1, "Incorrect value for " + WAIT_SERVER_SOCKET_SECONDS);
        }

        // The proxy port is set only when the key exists. 0 means unset, and save then removes
        // PROXY_PORT.
        intVal = sortedProperties.getProperty(PROXY_PORT);
        if (intVal != null) {
            try {
                this.proxyPort = Integer.parseInt(intVal.trim());
            } catch (Exception e) {
                RTLogger.print(1, "Incorrect value for " + PROXY_PORT);
            }
        }

        // Empty proxy type and host are turned into null, so save() removes those keys instead of
        // writing empty values.
        this.proxyType = sortedProperties.getProperty(PROXY_TYPE);
        if ("".equals(this.proxyType)) {
            this.proxyType = null;
        }

        this.proxyHost = sortedProperties.getProperty(PROXY_HOST);
        if ("".equals(this.proxyHost)) {
            this.proxyHost = null;
        }
        this.proxyUser = sortedProperties.getProperty(PROXY_USER);
        this.proxyEnPass = sortedProperties.getProperty(PROXY_EnPASS);
        // A plain PROXY_PASS, when present, overrides any PROXY_EnPASS from the file: it is
        // encrypted, stored, and removed from the properties.
        String notEncryptedPass = sortedProperties.getProperty(PROXY_PASS);
        if (notEncryptedPass != null && !notEncryptedPass.isEmpty()) {
            this.proxyEnPass = Cryptor.encrypt4(notEncryptedPass);
            sortedProperties.remove(PROXY_PASS);
            resaveNeeded = true;
        }

        // The raw value is stored without the case folding setCommType applies, so isTlsActivated
        // matches only the exact spellings "TLS" and "WEBSOCKET_TLS_ONLY".
        this.commType = sortedProperties.getProperty(COMM_TYPE, SOCKET);
        // get protocol version
        String protocolVer = sortedProperties.getProperty(PROTOCOL_VERSION);
        // An absent or empty PROTOCOL_VERSION gives 2. A non-numeric value is not caught and
        // propagates.
        if (protocolVer != null && !protocolVer.isEmpty()) {
            this.protocolVersion = Integer.parseInt(protocolVer.trim());
        } else {
            this.protocolVersion = 2;
        }

        // Backup-interface settings are assigned only when present, so null keeps the meaning that
        // the key was absent.
        String val = sortedProperties.getProperty(BKP_IFACE_ENABLED);
        if (val != null) {
            bkpIfaceEnabled = Boolean.parseBoolean(val);
        }

        val = sortedProperties.getProperty(BKP_IFACE_START);
        if (val != null) {
            bkpIfaceStart = val;
        }

        val = sortedProperties.getProperty(BKP_IFACE_STOP);
        if (val != null) {
            bkpIfaceStop = val;
        }

        val = sortedProperties.getProperty(BKP_IFACE_TIME_THRESHOLD);
        if (val != null) {
            // Only an interval with a positive length is accepted. bkpIfaceEnabled has already
            // been parsed above, and that order is what lets isBkpInterfaceEnabled decide on the
            // forced 300-second fallback.
            Interval parsedInterval = Interval.parseInterval(val, -1);
            if (parsedInterval != null && parsedInterval.getIntervalMilliseconds() > 0)
                bkpTimeThreshold = parsedInterval;

            if (isBkpInterfaceEnabled() && bkpTimeThreshold == null) {
                String sb = "Parameter: " + BKP_IFACE_TIME_THRESHOLD + " has incorrect interval value: " + val + ". Force set default interval of 300 seconds.";

                RTLogger.print(1, sb);
                bkpTimeThreshold = Interval.getSimpleInterval(300);
            }
        }

        val = sortedProperties.getProperty(NO_DEPLOY_ALLOWED);
        if (val != null) {
            try {
                // Boolean.valueOf does not throw, so any text other than "true" in any case
                // becomes FALSE and the catch is not reached.
                deploymentAllowed = Boolean.valueOf(val);
            } catch (Exception e) {
                RTLogger.print(1, "Parameter: " + NO_DEPLOY_ALLOWED + " has incorrect interval value: " + val + ". ");
            }
        }

        String valKCO = sortedProperties.getProperty(KEEP_CONNECTION_OPEN);
        if (valKCO != null) {
            keepConnection = Boolean.valueOf(valKCO);
        }

        String maxMSSize = sortedProperties.getProperty(MAX_MONITORSERIES_SIZE);
        if (maxMSSize != null) {
            try {
                // The value is not trimmed, so surrounding spaces make parsing fail. The failure
                // is logged and the field stays null.
                maxMonitorSeriesSize = Integer.valueOf(maxMSSize);
            } catch (Exception e) {
                RTLogger.print(1, "Error parsing " + MAX_MONITORSERIES_SIZE);
            }
        }

        // Either a plain KS_PASS is encrypted and removed, or an existing KS_PASS_ENCODED is kept
        // as it is. A non-empty plain value takes precedence.
        ksFile = sortedProperties.getProperty(KS_FILE);
        String ksP = sortedProperties.getProperty(KS_PASS);
        if (ksP != null && !ksP.isEmpty()) {
            ksPassEncoded = Cryptor.encrypt4(ksP);
            sortedProperties.remove(KS_PASS);
            resaveNeeded = true;
        } else {
            ksPassEncoded = sortedProperties.getProperty(KS_PASS_ENCODED);
        }

        // Must run after checkWsPort, because the default mode depends on whether mainServerWsPort
        // was found.
        processNettyModeProperty(sortedProperties);

        tsFile = sortedProperties.getProperty(TS_FILE);
        String tsP = sortedProperties.getProperty(TS_PASS);
        if (tsP != null && !tsP.isEmpty()) {
            tsPassEncoded = Cryptor.encrypt4(tsP);
            sortedProperties.remove(TS_PASS);
            resaveNeeded = true;
        } else {
            tsPassEncoded = sortedProperties.getProperty(TS_PASS_ENCODED);
        }


        String certExpiration = sortedProperties.getProperty(AGENT_CERT_EXPIRATION_THRESHOLD_DAYS);
        if (certExpiration != null && !certExpiration.isEmpty()) {
            try {
                agentCertExpirationThresholdDays = Integer.parseInt(certExpiration.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Error parsing " + AGENT_CERT_EXPIRATION_THRESHOLD_DAYS);
                agentCertExpirationThresholdDays = DEFAULT_AGENT_CERT_EXPIRATION_THRESHOLD_DAYS;
            }
        } else {
            agentCertExpirationThresholdDays = DEFAULT_AGENT_CERT_EXPIRATION_THRESHOLD_DAYS;
        }

        // isTlsActivated depends on commType, which was assigned above. Under TLS the key is
        // dropped and isAgtExtInfo keeps its default of true.
        if (isTlsActivated()) {
            if (sortedProperties.remove(EXT_AGT_INFO) != null)
                resaveNeeded = true;
        } else {
            String extAgtInfo = sortedProperties.getProperty(EXT_AGT_INFO);
            if (extAgtInfo != null) {
                try {
                    isAgtExtInfo = Boolean.parseBoolean(extAgtInfo);
                } catch (Exception e) {
                    RTLogger.print(1, "Error parsing " + EXT_AGT_INFO);
                }
            }
        }

        try {
            // Integer.parseInt(null) throws NumberFormatException, so an absent key also ends in
            // the catch and leaves dumpConfigSec null.
            dumpConfigSec = Integer.parseInt(sortedProperties.getProperty(DUMP_CONF_SEC));
        } catch (Exception e) {
            // do nothing
        }

        return resaveNeeded;
    }

    /**
     * Tries the names in order and passes the first value that parses as an integer to applyPort.
     * Values are not trimmed. If none parses, only the first name is reported as missing, e.g.
     * MAIN_SERVER_WS_PORT.
     */
    private void checkWsPort(Properties props, Consumer<Integer> applyPort, String... parameterNames) {
        boolean isFound = false;
        for (String param : parameterNames) {
            String val = props.getProperty(param);
            if (val != null) try {
                int valInt = Integer.parseInt(val);
                applyPort.accept(valInt);
                isFound = true;
                break;
            } catch (NumberFormatException nfe) {
                //do nothing
            }
        }
        if (!isFound)
            RTLogger.print(1, "Missing value for : " + Arrays.stream(parameterNames).findFirst().orElse(""));
    }

    /**
     * An explicit NETTY_MODE is parsed by NettyMode.fromString, and an IllegalArgumentException
     * from it falls back to OFF. Without the key, the mode is CLIENT when a main server WS port
     * exists and OFF otherwise.
     */
    private void processNettyModeProperty(SortedProperties properties) {
        String nettyModeStr = properties.getProperty(NETTY_MODE);
        try {
            if (nettyModeStr == null) {
                // if not defined, set CLIENT only when mainServerWsPort is defined!
                // else OFF
                if (mainServerWsPort == null) {
                    nettyMode = NettyMode.OFF;
                } else {
                    nettyMode = NettyMode.CLIENT;
                }
            } else {
                nettyMode = NettyMode.fromString(nettyModeStr);
            }
        } catch (IllegalArgumentException e) {
            RTLogger.print(1, "Could not parse netty mode '" + nettyModeStr + "' using default value OFF");
            nettyMode = NettyMode.OFF;
        }
    }

    /**
     * Reads the logging keys and pushes them into RTLogger. logDir becomes null when LOGDIR is
     * absent, and save then removes that key. Unparseable level, count or size values are ignored
     * silently and the defaults apply.
     */
    private void initLogging(File configDir) {

        logDir = sortedProperties.getProperty(LOGDIR);
        if (logDir != null) {
            // Environment variables are substituted before quotes are removed, so a quoted value
            // like "${HOME}/logs" resolves first and then loses its quotes.
            logDir = resolveEnvVars(logDir);
            logDir = new StrUtils().removeQuotes(logDir);
        }

        String loglevel = sortedProperties.getProperty(LOGLEVEL);
        if (loglevel != null)
            try {
                logLevel = Integer.parseInt(loglevel.trim());
            } catch (NumberFormatException e) {
            }

        String logcount = sortedProperties.getProperty(LOGCOUNT, "7");
        if (logcount != null)
            try {
                logCount = Integer.parseInt(logcount.trim());
            } catch (NumberFormatException e) {
            }

        String logsize = sortedProperties.getProperty(LOGSIZE, "10");
        if (logsize != null)
            try {
                logSize = RTLogger.parseMaxSize(logsize);
            } catch (Exception e) {
            }

        try {
            // Log files go to the parent of the config directory, not to logDir. If the path has
            // no parent, getParentFile returns null and the exception is swallowed.
            RTLogger.setDir(configDir.getParentFile().getCanonicalPath(), LOGFILE_PREFIX);
        } catch (Exception e) {
        }

        // The size, count and level are applied before storeConfig records the logger
        // configuration.
        RTLogger.setMaxSize(logSize);
        RTLogger.setMaxCount(logCount);
        RTLogger.setLevel(logLevel);
        RTLogger.storeConfig();
    }

    /**
     * Reads at most 8 interfaces and 3 addresses from each, skipping loopback addresses. The
     * resolved hostname and IP are then added if neither set already contains them. For example, a
     * hostname "srv1" that is not reported by any interface is appended to allHostnames. Any
     * exception is logged and leaves the sets partly filled.
     */
    private void checkNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (int iFaceCount = 0; interfaces.hasMoreElements() && iFaceCount < 8; iFaceCount++) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                for (int ipCount = 0; inetAddresses.hasMoreElements() && ipCount < 3; ipCount++) {
                    InetAddress addr = inetAddresses.nextElement();
                    addInterfaceInfo(addr);
                }
            }

            if (!allHostnames.contains(thisHostName) && !allIPs.contains(thisHostName))
                allHostnames.add(thisHostName);

            if (!allHostnames.contains(thisHostIP) && !allIPs.contains(thisHostIP))
                allIPs.add(thisHostIP);

            RTLogger.print(1, "Hostnames : " + allHostnames);
            RTLogger.print(1, "IPs : " + allIPs);
        } catch (Exception e) {
            RTLogger.print(1, "network interfaces check failed", e);
        }
    }

    /**
     * getCanonicalHostName can do a reverse DNS lookup for each address. A name is recorded only
     * when the lookup returns something other than the address text itself.
     */
    private void addInterfaceInfo(InetAddress addr) {
        try {
            if (!addr.isLoopbackAddress())
                if (addr instanceof Inet6Address) {
                    Inet6Address addrIPv6 = (Inet6Address) addr;  // rebuilt from raw bytes to drop the scope id
                    byte[] ipBytes = addrIPv6.getAddress();
                    Inet6Address addrIPv6c = (Inet6Address) Inet6Address.getByAddress(ipBytes);
                    String hAddr = addrIPv6c.getHostAddress();
                    allIPs.add(hAddr);
                    String hostN = addrIPv6c.getCanonicalHostName();
                    if (!hostN.equals(hAddr)) {
                        allHostnames.add(hostN);
                    }
                } else {
                    String hAddr = addr.getHostAddress();
                    allIPs.add(hAddr);
                    String hostN = addr.getCanonicalHostName();
                    if (!hostN.equals(hAddr)) {
                        allHostnames.add(hostN);
                    }
                }
        } catch (UnknownHostException e) {
            RTLogger.print(3, "error inet addr " + addr, e);
        }
    }

    /**
     * Tries three ways to get the local hostname. First it uses the canonical name; if that name
     * is just its own IP text, it throws to reach the fallback. Next it uses the plain host name.
     * Last it connects to the main server and reads the socket's local address. Unless the IP is
     * fixed, the first two steps may also set thisHostIP, and the last step does as well.
     */
    void resolveHostname() {
        try {
            thisHostName = InetAddress.getLocalHost().getCanonicalHostName();
            String ip = InetAddress.getByName(thisHostName).getHostAddress();
            // Without reverse DNS the canonical name is the IP text, which counts as a failure and
            // sends control to the fallback branch.
            if (thisHostName.equals(ip))
                throw new RuntimeException("no dns");
            try {
                if (!useFixIP) {
                    // The first non-loopback address of the resolved name becomes the agent IP. If
                    // all of them are loopback, thisHostIP keeps its earlier value.
                    InetAddress[] arr = InetAddress.getAllByName(thisHostName);
                    for (InetAddress inetAddress : arr) {
                        if (!inetAddress.isLoopbackAddress()) {
                            thisHostIP = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                RTLogger.print(3, "Error detecting IPs", e);
            }

        } catch (Exception e) {
            try {
                // Only the name is taken in this fallback, and thisHostIP keeps its earlier value.
                thisHostName = InetAddress.getLocalHost().getHostName();
            } catch (Throwable e1) {
                RTLogger.print(5, "Error getting HostName: ", e);
                Socket s = null;
                try {
                    s = SocketFactory.getSocket((InetSocketAddress) null, 60000);

                    try {
                        InetSocketAddress srvAddrByHost = new InetSocketAddress(mainServerHost, getMainServerPort());

                        // An unresolved server name is turned into a SocketException, which sends
                        // control to the retry by MAIN_SERVER_IP below.
                        if (srvAddrByHost.isUnresolved()) {
                            throw new SocketException("Hostname unresolved");
                        }

                        // A connect timeout raises SocketTimeoutException, which is not a
                        // SocketException. It therefore skips the IP retry and reaches the outer
                        // catch, which sets both values to 127.0.0.1.
                        s.connect(srvAddrByHost, 60000);

                        thisHostName = s.getLocalAddress().getHostName();
                        if (!useFixIP) {
                            try {
                                thisHostIP = s.getLocalAddress().getHostAddress();
                            } catch (Exception e2) {
                                RTLogger.print(3, "Error detecting local addr", e);
                            }
                        }
                    } catch (SocketException e2) {
                        try {
                            // The first socket is closed before the reference is replaced, because
                            // the finally block only closes the socket s points to last.
                            SocketUtils.closeSocket(s);
                            s = SocketFactory.getSocket((InetSocketAddress) null, 60000);
                            s.connect(new InetSocketAddress(mainServerIP, getMainServerPort()), 60000);
                            thisHostName = s.getLocalAddress().getHostName();
                            if (!useFixIP) {
                                try {
                                    thisHostIP = s.getLocalAddress().getHostAddress();
                                } catch (Exception e2_2) {
                                    RTLogger.print(3, "Error-2 detecting IPs", e);
                                }
                            }
                        } catch (SocketException e2_2) {
                            // Only a SocketException from the retry ends here. Any other exception
                            // reaches the outer catch instead.
                            thisHostName = "localhost";
                        }
                    }
                    // Persists the hostname discovered through the server connection. This is why
                    // DIR must be set before resolveHostname runs.
                    save();
                } catch (Exception e2) {
                    RTLogger.print(1, "Error getting local hostname. Please check DNS settings.");
                    thisHostName = "127.0.0.1";
                    thisHostIP = thisHostName;
                } finally {
                    if (s != null) {
                        SocketUtils.closeSocket(s);
                    }
                }
            }
        } finally {
            RTLogger.print(3, "Resolved local hostname: " + thisHostName);
        }
    }

    /**
     * Returns true when the path already exists as a file or directory, or when its directories
     * can be created, so a true result can leave new directories on disk. A null path makes new
     * File throw NullPointerException, which returns false.
     */
    public static boolean isValidPath(String path) {
        try {
            File file = new File(path);

            if (file.exists()) {
                return true;
            } else {
                try {
                    Path p = Files.createDirectories(file.toPath());
                    return Files.exists(p);
                } catch (Exception ex) {
                }
            }
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }

        return false;
    }

    public String getMainServerHost() {
        return mainServerHost;
    }

    /**
     * Retries resolution while the IP is still "" and caches the result on success. On failure it
     * returns "". It returns null when no config was loaded.
     */
    public String getMainServerIP() {
        if ("".equals(mainServerIP)) {
            try {
                mainServerIP = InetAddress.getByName(mainServerHost).getHostAddress();
            } catch (Exception e) {
                RTLogger.print(3, "Error getting IP for " + mainServerHost, e);
            }
        }
        return mainServerIP;
    }

    public int getMainServerPort() {
        return mainServerPort;
    }

    public String getMainServerIpMask() {
        return mainServerIPMask;
    }

    public int getMaxMessages() {
        return maxBufferedMessages;
    }

    public int getMaxPerfRecords() {
        return maxBufferedPerfRecs;
    }

    public int getAgentPort() {
        return agentPort;
    }

    public Integer getAgentTlsPort() {
        return agentTlsPort;
    }

    public void setAgentTlsPort(Integer agentTlsPort) {
        this.agentTlsPort = agentTlsPort;
    }

    public String getAgentIP() {
        return thisHostIP;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String id) {
        this.agentID = id;
    }

    public String getAgentOS() {
        return agentOS;
    }

    /**
     * Ignored while the IP is fixed, so a configured FIXED_IP cannot be overwritten at runtime.
     * setAgentHost follows the same rule for fixed names.
     */
    public void setAgentIP(String IP) {
        if (!isFixedIP())
            this.thisHostIP = IP;
    }

    public void setAgentHost(String host) {
        if (!isFixedName())
            this.thisHostName = host;
    }

    public boolean isFixedIP() {
        return useFixIP;
    }

    public boolean isFixedName() {
        return useFixHostname;
    }

    public boolean isActionsEnabled() {
        return isActionsEnabled;
    }

    public void setActionsEnabled(boolean enable) {
        isActionsEnabled = enable;
    }

    public boolean getDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        this.isDisabled = disabled;
    }

    /**
     * The host is assigned before the lookup. If resolution fails, the host has already changed,
     * the old IP stays, and a RuntimeException is thrown.
     */
    public void setMainServerHost(String hostname) {
        this.mainServerHost = hostname;
        try {
            this.mainServerIP = InetAddress.getByName(mainServerHost).getHostAddress();
        } catch (Exception e) {
            throw new RuntimeException("MAIN_SERVER_NAME can not be resolved: " + mainServerHost +
                    ". Please check your DNS settings");
        }
    }

    public boolean isOfferDataToAnyClusterNode() {
        return offerDataToAnyClusterNode;
    }

    public void setOfferDataToAnyClusterNode(boolean offerDataToAnyClusterNode) {
        this.offerDataToAnyClusterNode = offerDataToAnyClusterNode;
    }

    /**
     * The properties are written to a temporary file and then renamed over the target. In ATM mode
     * the target is a new numbered file; otherwise it is the initial file. Nothing happens when
     * the directory is missing or the target exists but is not writable. Failures are logged at
     * level 2, and by then fillPropertiesWithNewValues has already changed sortedProperties.
     */
    public void save() {
        File configDir = new File(DIR);
        if (configDir.exists() && configDir.isDirectory()) {
            File prTmp = new File(configDir, BM.CONFFILE + ".tmp");
            File pr;
            if (isAtmMode()) {
                pr = getCandidateFile(configDir, getNextConfSuffix(configDir));
            } else {
                pr = getInitialConfigFile(configDir);
            }
            if (!pr.exists() || pr.canWrite()) {
                try {
                    fillPropertiesWithNewValues();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(prTmp)) {
                        sortedProperties.store(fileOutputStream, "");
                    }

                    // The temporary file and the target are in the same directory, so the atomic
                    // move replaces the target in one step and readers do not see a partly written
                    // file.
                    Files.move(prTmp.toPath(), pr.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    // Pruning runs only after the new numbered file exists, so the newest copy is
                    // counted among those kept.
                    if (isAtmMode()) {
                        removeOldConfigFiles(configDir);
                    }
                } catch (Exception e) {
                    RTLogger.print(2, "", e);
                }
            }
        }
    }

    /**
     * Walks the suffixes from smallest to largest and deletes until only MAX_CONFIG_FILES_COUNT
     * remain, skipping suffix 0. For example, suffixes 6..0 (7 files) give 2 removals: 0 is
     * skipped and 1 and 2 are deleted, leaving 6, 5, 4, 3 and 0. A failed delete is logged and
     * still counts as a removal.
     */
    private void removeOldConfigFiles(File dir) {
        List<Integer> suffixes = getConfFileSuffixesSortedDesc(dir);
        int filesToRemove = suffixes.size() - MAX_CONFIG_FILES_COUNT;
        for (ListIterator<Integer> fileIterator = suffixes.listIterator(suffixes.size());
             fileIterator.hasPrevious() && filesToRemove > 0; ) {
            Integer suffix = fileIterator.previous();
            if (suffix > 0) {
                File candidateFile = getCandidateFile(dir, suffix);
                try {
                    Files.delete(candidateFile.toPath());
                } catch (IOException e) {
                    RTLogger.print(1, "Error: Could not remove config file " + candidateFile.getName(), e);
                }
                filesToRemove--;
            }
        }

    }

    /**
     * A non-empty system property decides first, and any value other than "true"
     * (case-insensitive) means false. Without it, ATM mode is assumed when
     * com.britevio.agent.AgentListener cannot be loaded. When that class is found, Class.forName also
     * initialises it.
     */
    public boolean detectATMMode() {
        String envAtmMode = System.getProperty(ATM_MODE_PROP_NAME);
        boolean atmMode;
        if (envAtmMode != null && !envAtmMode.isEmpty()) {
            atmMode = envAtmMode.equalsIgnoreCase("true");
        } else {
            try {
                Class.forName("com.britevio.agent.AgentListener");
                atmMode = false;
            } catch (ClassNotFoundException e) {
                atmMode = true;
            }
        }
        return atmMode;
    }

    public boolean isAtmMode() {
        return atmMode;
    }

    /**
     * Copies the fields back into sortedProperties. Several keys are removed when their value is
     * the default, which keeps the file short: MAX_BUFFERED_PERFRECS at 100,
     * OFFER_DATA_TO_ANY_CLUSTER_NODE when false, ACTIONS_ENABLED when true, proxy keys when unset,
     * and WAIT_SERVER_SOCKET_SECONDS at 0. The null backup-server and backup-interface fields
     * leave their existing keys untouched.
     */
    private void fillPropertiesWithNewValues() {
        sortedProperties.remove("Version");
        sortedProperties.remove("VERSION");
        sortedProperties.remove("VER");
        sortedProperties.setProperty(MAIN_SERVER_IP, mainServerIP);
        sortedProperties.setProperty(MAIN_SERVER_IP_MASK, mainServerIPMask);
        sortedProperties.setProperty(MAIN_SERVER_NAME, mainServerHost);
        sortedProperties.setProperty(MAIN_SERVER_PORT, "" + mainServerPort);
        if (backupServerHost != null)
            sortedProperties.setProperty(BACKUP_SERVER_NAME, backupServerHost);
        if (backupServerIP != null)
            sortedProperties.setProperty(BACKUP_SERVER_IP, backupServerIP);
        if (backupServerIPMask != null)
            sortedProperties.setProperty(BACKUP_SERVER_IP_MASK, backupServerIPMask);
        if (backupServerPort != null)
            sortedProperties.setProperty(BACKUP_SERVER_PORT, "" + backupServerPort);
        sortedProperties.setProperty(MAX_BUFFERED_MESSAGES, "" + maxBufferedMessages);
        if (maxBufferedPerfRecs != 100)
            sortedProperties.setProperty(MAX_BUFFERED_PERFRECS, "" + maxBufferedPerfRecs);
        else
            sortedProperties.remove(MAX_BUFFERED_PERFRECS);
        sortedProperties.setProperty(AGENT_HOST, thisHostName);
        sortedProperties.setProperty(AGENT_ID, agentID);
        sortedProperties.setProperty(AGENT_IP, thisHostIP);
        sortedProperties.setProperty(AGENT_PORT, "" + agentPort);
        if (agentTlsPort != null)
            sortedProperties.setProperty(AGENT_TLS_PORT, agentTlsPort.toString());
        if (mainServerWsPort != null)
            sortedProperties.setProperty(MAIN_SERVER_WS_PORT, "" + mainServerWsPort);
        if (backupServerWsPort != null)
            sortedProperties.setProperty(BACKUP_SERVER_WS_PORT, "" + backupServerWsPort);
        if (wsAgentPort != null)
            sortedProperties.setProperty(WS_PORT_AGENT, "" + wsAgentPort);
        // deprecated props
        sortedProperties.remove(WS_PROTOCOL);
        sortedProperties.remove(FT_PROTOCOL);
        if (ftTimeOut != null)
            sortedProperties.setProperty(FT_TIMEOUT_MINS, "" + ftTimeOut);
        if (ftDir != null)
            sortedProperties.setProperty(FT_DIR, ftDir);

        // MODE is written as "7" for any value of 7 or more, so the default of 8 is saved as 7,
        // and as "0" for anything lower.
        if (mode >= 7)
            sortedProperties.setProperty(MODE, "7");
        else
            sortedProperties.setProperty(MODE, "0");
        sortedProperties.setProperty(MAX_SYM_MONITOR_CALLS, "" + maxSymMonitors);
        sortedProperties.setProperty(DISABLED, "" + getDisabled());
        if (offerDataToAnyClusterNode)
            sortedProperties.setProperty(OFFER_DATA_TO_ANY_CLUSTER_NODE, "" + isOfferDataToAnyClusterNode());
        else
            sortedProperties.remove(OFFER_DATA_TO_ANY_CLUSTER_NODE);
        // The logging keys are taken from RTLogger's current state, not from the fields, so
        // runtime changes made on the logger are what get persisted.
        sortedProperties.setProperty(LOGLEVEL, "" + RTLogger.getCurrentLevel());
        sortedProperties.setProperty(HB_INTERVAL, "" + hbInterval);
        sortedProperties.setProperty(HB_CTIMEOUT, "" + hbConnectTimeoutMs);
        sortedProperties.setProperty(HB_RTIMEOUT, "" + hbReadTimeoutMs);
        sortedProperties.setProperty(HB_RECONNECT, "" + hbMaxReconnectToSlave);
        sortedProperties.setProperty(PRE_CONFIG_IP, "" + useFixIP);
        sortedProperties.setProperty(PRE_CONFIG_NAME, "" + useFixHostname);
        sortedProperties.setProperty(CLONING_SUPPORT, "" + isCloningSupported);
        try {
            // Nodes are trimmed and joined with commas, e.g. [" a", "b"] gives "a,b". An empty
            // list leaves any existing key unchanged.
            if (!clusterNodes.isEmpty()) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < clusterNodes.size(); i++) {
                    sb.append(clusterNodes.get(i).trim());
                    if (i < (clusterNodes.size() - 1))
                        sb.append(',');
                }

                sortedProperties.setProperty(CLUSTER_NODES, sb.toString());
            }
        } catch (Exception e) {
            RTLogger.print(3, CLUSTER_NODES, e);
        }

        if (logDir != null)
            sortedProperties.setProperty(LOGDIR, logDir);
        else
            sortedProperties.remove(LOGDIR);
        sortedProperties.setProperty(LOGCOUNT, "" + RTLogger.getMaxFileCount());
        sortedProperties.setProperty(LOGSIZE, "" + RTLogger.getMaxSizeMB());
        if (!isActionsEnabled)
            sortedProperties.setProperty(ACTIONS_ENABLED, "false");
        else
            sortedProperties.remove(ACTIONS_ENABLED);
        sortedProperties.setProperty(MSD_MAX_PER_MINUTE, "" + msdMaxPerMinute);
        sortedProperties.setProperty(MSD_BLOCK_MINUTES, "" + msdBlockMin);

        // PROXY
        if (proxyPort > 0)
            sortedProperties.setProperty(PROXY_PORT, "" + proxyPort);
        else
            sortedProperties.remove(PROXY_PORT);
        // Each optional proxy value is written when set and removed when null, so clearing a
        // setter to null removes the key on the next save.
        if (proxyType != null)
            sortedProperties.setProperty(PROXY_TYPE, proxyType);
        else
            sortedProperties.remove(PROXY_TYPE);
        if (proxyHost != null)
            sortedProperties.setProperty(PROXY_HOST, proxyHost);
        else
            sortedProperties.remove(PROXY_HOST);
        if (proxyUser != null)
            sortedProperties.setProperty(PROXY_USER, proxyUser);
        else
            sortedProperties.remove(PROXY_USER);
        if (proxyEnPass != null)
            sortedProperties.setProperty(PROXY_EnPASS, proxyEnPass);
        else
            sortedProperties.remove(PROXY_EnPASS);

        if (maxWaitServerSocketSec > 0)
            sortedProperties.setProperty(WAIT_SERVER_SOCKET_SECONDS, "" + maxWaitServerSocketSec);
        else
            sortedProperties.remove(WAIT_SERVER_SOCKET_SECONDS);

        sortedProperties.setProperty(COMM_TYPE, commType);

        if (bkpIfaceEnabled != null) {
            sortedProperties.setProperty(BKP_IFACE_ENABLED, "" + bkpIfaceEnabled);
        }

        if (bkpIfaceStart != null) {
            sortedProperties.setProperty(BKP_IFACE_START, bkpIfaceStart);
        }

        if (bkpIfaceStop != null) {
            sortedProperties.setProperty(BKP_IFACE_STOP, bkpIfaceStop);
        }

        if (bkpTimeThreshold != null) {
            sortedProperties.setProperty(BKP_IFACE_TIME_THRESHOLD, bkpTimeThreshold.toString());
        }

        if (keepConnection != null) {
            sortedProperties.setProperty(KEEP_CONNECTION_OPEN, keepConnection.toString());
        }

        if (maxMonitorSeriesSize != null) {
            sortedProperties.setProperty(MAX_MONITORSERIES_SIZE, maxMonitorSeriesSize.toString());
        }

        // The store files and encrypted passwords are removed when null, so clearing them through
        // a setter drops the keys from the file.
        if (ksFile == null) sortedProperties.remove(KS_FILE);
        else sortedProperties.setProperty(KS_FILE, ksFile);
        if (tsFile == null) sortedProperties.remove(TS_FILE);
        else sortedProperties.setProperty(TS_FILE, tsFile);
        if (ksPassEncoded == null) sortedProperties.remove(KS_PASS_ENCODED);
        else sortedProperties.setProperty(KS_PASS_ENCODED, ksPassEncoded);
        if (tsPassEncoded == null) sortedProperties.remove(TS_PASS_ENCODED);
        else sortedProperties.setProperty(TS_PASS_ENCODED, tsPassEncoded);
        // Always written, so a file loaded without PROTOCOL_VERSION gains the value 2 on its first
        // save.
        sortedProperties.setProperty(PROTOCOL_VERSION, Integer.toString(protocolVersion));
    }

    public int getHbConnectTimeoutMs() {
        return hbConnectTimeoutMs;
    }

    public void setHbConnectTimeoutMs(int hbCtimeout) {
        this.hbConnectTimeoutMs = hbCtimeout;
    }

    public int getHbReadTimeoutMs() {
        return hbReadTimeoutMs;
    }

    public void setHbReadTimeoutMs(int hbRtimeout) {
        this.hbReadTimeoutMs = hbRtimeout;
    }

    public String getBackupServerIp() {
        return backupServerIP;
    }

    public String getBackupServerHost() {
        return backupServerHost;
    }

    public String getBackupServerIpMask() {
        return backupServerIPMask;
    }

    public Integer getBackupServerPort() {
        return backupServerPort;
    }

    /**
     * Substitutes every environment variable into the string by plain substring replacement. When
     * SystemUtils.OS is 1, the form is %NAME%; otherwise it is ${NAME}, then $NAME. The braced
     * form goes first so no braces are left behind. Example: with HOME=/home/a, "${HOME}/logs"
     * becomes "/home/a/logs". Longer names go first, so a name that begins another one cannot
     * replace part of it.
     */
    public static String resolveEnvVars(String in) {
        List<String> keys = new ArrayList<>(System.getenv().keySet());
        keys.sort(Comparator.comparingInt(String::length).reversed());
        for (String key : keys) {
            String val = System.getenv(key);
            if (val == null)
                val = "";
            if (SystemUtils.OS == 1) {
                in = in.replace("%" + key + "%", val);
            } else {
                in = in.replace("${" + key + "}", val);
                in = in.replace("$" + key, val);
            }
        }
        return in;
    }

    public static boolean checkIfCloned(String configuredIP, String configuredHost) throws UnknownHostException {
        boolean isHostnamefound = false;
        boolean isIPFound = false;
        String hostName = "localhost";
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e1) {
                try {
                    hostName = InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e2) {
                }
            }
        }

        // An UnknownHostException from this lookup is not caught and reaches the caller.
        InetAddress[] iarr = InetAddress.getAllByName(hostName);
        for (InetAddress inetAddress : iarr) {

            try {
                // A null configuredIP or configuredHost makes its comparison throw inside the try,
                // which is swallowed, so that test simply does not match.
                if (configuredIP.equals(inetAddress.getHostAddress())) {
                    isIPFound = true;
                    break;
                }
            } catch (Exception e) {
            }

            try {
                if (configuredHost.equalsIgnoreCase(inetAddress.getCanonicalHostName())) {
                    isHostnamefound = true;
                    break;
                }
            } catch (Exception e) {
            }

            try {
                if (configuredHost.equalsIgnoreCase(inetAddress.getHostName())) {
                    isHostnamefound = true;
                    break;
                }
            } catch (Throwable e) {
            }

        }

        return !isHostnamefound && !isIPFound;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxy_type) {
        this.proxyType = proxy_type;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyEnPass() {
        return proxyEnPass;
    }

    public void setProxyEnPass(String proxyEnPass) {
        this.proxyEnPass = proxyEnPass;
    }

    /**
     * Takes a plain password and stores only the encrypted form. setProxyEnPass stores its
     * argument unchanged.
     */
    public void setProxyNonEnPass(String proxyPass) {
        this.proxyEnPass = Cryptor.encrypt4(proxyPass);
    }

    public int getMaxWaitServerSocketSec() {
        return maxWaitServerSocketSec;
    }

    public void setMaxWaitServerSocketSec(int waitServerSocketSec) {
        this.maxWaitServerSocketSec = waitServerSocketSec;
    }

    public String getCommType() {
        return commType;
    }

    /**
     * Matches the input against the constants, ignoring case, and stores the canonical spelling,
     * e.g. "tls" gives "TLS". Null or any unknown text gives SOCKET.
     */
    public void setCommType(String commType) {
        if (AProperties.HTTPS.equalsIgnoreCase(commType)) {
            this.commType = AProperties.HTTPS;
        } else if (AProperties.SOCKET.equalsIgnoreCase(commType)) {
            this.commType = AProperties.SOCKET;
        } else if (AProperties.HTTP.equalsIgnoreCase(commType)) {
            this.commType = AProperties.HTTP;
        } else if (AProperties.TLS.equalsIgnoreCase(commType)) {
            this.commType = AProperties.TLS;
        } else if (AProperties.WEBSOCKET.equalsIgnoreCase(commType)) {
            this.commType = AProperties.WEBSOCKET;
        } else if (AProperties.WEBSOCKET_TLS_ONLY.equalsIgnoreCase(commType)) {
            this.commType = AProperties.WEBSOCKET_TLS_ONLY;
        } else if (AProperties.WEBSOCKET_ONLY.equalsIgnoreCase(commType)) {
            this.commType = AProperties.WEBSOCKET_ONLY;
        } else {
            this.commType = AProperties.SOCKET;
        }
    }

    /**
     * Null, meaning the key was absent, counts as disabled.
     */
    public boolean isBkpInterfaceEnabled() {
        return bkpIfaceEnabled != null && bkpIfaceEnabled;
    }

    public void setBkpInterfaceEnabled(boolean enabled) {
        this.bkpIfaceEnabled = enabled;
    }

    public String getBkpInterfaceStart() {
        return bkpIfaceStart;
    }

    public void setBkpInterfaceStart(String start) {
        this.bkpIfaceStart = start;
    }

    public String getBkpInterfaceStop() {
        return bkpIfaceStop;
    }

    public void setBkpInterfaceStop(String stop) {
        this.bkpIfaceStop = stop;
    }

    public Interval getBkpInterfaceTimeThreshold() {
        return bkpTimeThreshold;
    }

    public void setBkpInterfaceTimeThreshold(Interval interval) {
        this.bkpTimeThreshold = interval;
    }

    /**
     * Returns the stored NO_DEPLOY_ALLOWED value, with null treated as false.
     */
    public boolean getNoDeployAllowed() {
        return deploymentAllowed != null && deploymentAllowed;
    }

    public void setNoDeployAllowed(Boolean noDeployAllowed) {
        this.deploymentAllowed = noDeployAllowed;
    }

    /**
     * Returns the nullable value so callers can tell an absent key apart from an explicit false.
     * getKeepConnectionOpen folds null into false.
     */
    public Boolean getKeepConnectionOpenVar() {
        return keepConnection;
    }

    public boolean getKeepConnectionOpen() {
        return keepConnection != null && keepConnection;
    }

    public void setKeepConnectionOpen(boolean keepConnectionOpen) {
        this.keepConnection = keepConnectionOpen;
    }

    /**
     * 300 is returned while no value has been set from the file or a setter.
     */
    public int getMaxMonitorSeriesSize() {
        return maxMonitorSeriesSize == null ? 300 : maxMonitorSeriesSize;
    }


    public void setMaxMonitorSeriesSize(int maxMonitorSeriesSize) {
        this.maxMonitorSeriesSize = maxMonitorSeriesSize;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getHbReconnect() {
        return hbMaxReconnectToSlave;
    }

    public int getHbInterval() {
        return hbInterval;
    }

    public void setHbInterval(int sec) {
        hbInterval = sec;
    }

    public Integer getMainServerWsPort() {
        return mainServerWsPort;
    }

    public Integer getBackupServerWsPort() {
        return backupServerWsPort;
    }

    public Integer getWsAgentPort() {
        return wsAgentPort;
    }

    public void setWsAgentPort(Integer wsAgentPort) {
        this.wsAgentPort = wsAgentPort;
    }

    public void setMainServerWsPort(int mainServerWsPort) {
        this.mainServerWsPort = mainServerWsPort;
    }

    public void setBackupServerWsPort(int bkpServerWsPort) {
        this.backupServerWsPort = bkpServerWsPort;
    }

    public String getFtDir() {
        return ftDir;
    }

    public void setFtDir(String ftDir) {
        this.ftDir = ftDir;
    }

    public int getFtTimeOut() {
        return ftTimeOut;
    }

    public void setFtTimeOut(int ftTimeOut) {
        this.ftTimeOut = ftTimeOut;
    }

    public String getLogDir() {
        return logDir;
    }

    public int getMsdMaxPerMin() {
        return msdMaxPerMinute;
    }

    public void setMsgMaxPerMin(int maxMsgPerMin) {
        this.msdMaxPerMinute = maxMsgPerMin;
    }

    public int getMsdBlockMin() {
        return msdBlockMin;
    }

    public void setMsdBlockMin(int blockMin) {
        this.msdBlockMin = blockMin;
    }

    public int getMsdQuarantineMin() {
        return msdQuarantineMin;
    }

    public void setMsdQuarantineMin(int qaMin) {
        this.msdQuarantineMin = qaMin;
    }

    public String getSentAgentClonedMsg() {
        return sentClonedMessage;
    }

    public void setSentAgentClonedMsg(String clonedMsgSent) {
        this.sentClonedMessage = clonedMsgSent;
    }

    public String getThisHostname() {
        return thisHostName;
    }

    /**
     * Returns the live list, so additions made by callers are written to CLUSTER_NODES on the next
     * save.
     */
    public List<String> getClusterNodes() {
        return clusterNodes;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getOldMainServer() {
        return oldMainServerHost;
    }

    public void setOldMainServer(String srv) {
        this.oldMainServerHost = srv;
    }

    public int getMaxSymMonitors() {
        return maxSymMonitors;
    }

    /**
     * Compares the stored commType exactly. A lower-case value read from the file therefore does
     * not count as TLS.
     */
    public boolean isTlsActivated() {
        return AProperties.TLS.equals(this.getCommType()) || AProperties.WEBSOCKET_TLS_ONLY.equals(this.getCommType());
    }

    public Set<String> getAllHostnames() {
        return allHostnames;
    }

    public Set<String> getAllIPs() {
        return allIPs;
    }

    public String getKsPassEncoded() {
        return ksPassEncoded;
    }

    public void setKsPassEncoded(String ksPassEncoded) {
        this.ksPassEncoded = ksPassEncoded;
    }

    public String getKsFile() {
        return ksFile;
    }

    public void setKsFile(String ksFile) {
        this.ksFile = ksFile;
    }

    public String getTsPassEncoded() {
        return tsPassEncoded;
    }

    public void setTsPassEncoded(String tsPassEncoded) {
        this.tsPassEncoded = tsPassEncoded;
    }

    public String getTsFile() {
        return tsFile;
    }

    public void setTsFile(String tsFile) {
        this.tsFile = tsFile;
    }

    public boolean isAgtExtInfo() {
        return isAgtExtInfo;
    }

    public NettyMode getNettyMode() {
        return this.nettyMode;
    }

    public void setNettyMode(NettyMode mode) {
        this.nettyMode = mode;
    }

    public int getAgentCertExpirationThresholdDays() {
        return this.agentCertExpirationThresholdDays;
    }

    public void setAgentCertExpirationThresholdDays(int agentCertExpirationThresholdDays) {
        this.agentCertExpirationThresholdDays = agentCertExpirationThresholdDays;
    }

    /**
     * Null when DUMP_CONF_SEC was absent or not an integer at load time.
     */
    public Integer getDumpConfigSec() { return dumpConfigSec; }
}

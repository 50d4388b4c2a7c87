/*
 * Loads the server's settings from boom.props in a main directory, configures the logger from them
 * and keeps them as typed fields, while the raw SortedProperties keeps every key, known or not.
 * load must run first: it parses the file, applies the values, resolves the host name and IP,
 * scans the network interfaces and stores the instance in m_this. saveProps and testLic read
 * m_this, and before any load saveProps does nothing. Heartbeat, auto-day and licence values are
 * static, so the static accessors work without an instance, but each load resets them. Setters
 * change memory only until saveProps copies the chosen fields back into the properties and
 * replaces the file.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.Cryptor;
import com.britevio.shared.utils.SortedProperties;
import com.britevio.shared.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Settings of the server, kept in boom.props in the main directory. Settings that the GUI
 * commands change at run time are written back by saveProps; keys this class does not know are
 * kept as loaded.
 */
public class ServerProperties
{
    /**
     * load reads this file name and saveProps writes it, first under the same name plus ".tmp" and
     * then by moving that file over it.
     */
    public final static String PROPS_FILE = "boom.props";
    /**
     * Passed to RTLogger.setDir together with the log directory.
     */
    public final static String LOGFILE_PREFIX = "BOOMServer_";

    /**
     * Each constant is the exact key text in the file, so changing a string stops existing files
     * from being read under that setting.
     */
    private static final String MAIN_SERVER_PORT = "MAIN_SERVER_PORT";
    private static final String AGENT_PORT = "AGENT_PORT";
    private static final String GUI_PORT = "GUI_PORT";
    private static final String HTTP_PORT = "HTTP_PORT";
    private static final String LISTEN_IP = "LISTEN_IP";
    private static final String HOSTNAME = "HOSTNAME";
    private static final String IP = "IP";
    private static final String SERVER_ID = "SERVER_ID";
    private static final String CLUSTER_NAME = "CLUSTER_NAME";
    private static final String CLUSTER_IP = "CLUSTER_IP";
    private static final String LOAD_BALANCING_IPS = "LOAD_BALANCING_IPS";
    private static final String HB_INTERVAL = "HB_INTERVAL";
    private static final String HB_CTIMEOUT = "HB_CTIMEOUT";
    private static final String HB_RTIMEOUT = "HB_RTIMEOUT";
    private static final String MAX_AGENT_THREADS = "MAX_AGENT_THREADS";
    private static final String MAX_DEPLOY_THREADS = "MAX_DEPLOY_THREADS";
    private static final String MAX_UI_THREADS = "MAX_UI_THREADS";
    private static final String AUTO_APPROVAL = "AUTO_APPROVAL";
    private static final String AUTO_ARCHIVE_DAYS = "AUTO_ARCHIVE_DAYS";
    private static final String AUTO_CLOSE_DAYS = "AUTO_CLOSE_DAYS";
    private static final String AUTO_DELETE_DAYS = "AUTO_DELETE_DAYS";
    private static final String AUTO_BACKUP = "AUTO_BACKUP";
    private static final String INSTRUCTION_SERVER = "INSTRUCTION_SERVER";
    private static final String SHORT_LABELS = "SHORT_LABELS";
    private static final String FW_AGENT_OFFLINE_TIMEOUT = "FW_AGENT_OFFLINE_TIMEOUT";
    private static final String IGNORE_ALL_PERFDATA = "IGNORE_ALL_PERFDATA";
    private static final String USE_LAST_DUPLICATE_TEXT = "USE_LAST_DUPLICATE_TEXT";
    private static final String AUTO_DETECT_EXTERNAL_HOSTS = "AUTO_DETECT_EXTERNAL_HOSTS";
    private static final String AUTO_DETECT_EXTERNAL_HOSTS_FROM_SLAVES = "AUTO_DETECT_EXTERNAL_HOSTS_FROM_SLAVES";
    private static final String AUTOCLOSE_FINISHED_ALERTS = "AUTOCLOSE_FINISHED_ALERTS";
    private static final String USE_HOST_LOWERCASE = "USE_HOST_LOWERCASE";
    private static final String DISABLE_HTTP_USER_AUTH = "DISABLE_HTTP_USER_AUTH";
    private static final String MAX_PERF_TBL_SIZE_MB = "MAX_PERF_TBL_SIZE_MB";
    private static final String MAX_FAILED_LOGINS = "MAX_FAILED_LOGINS";
    private static final String USER_LOCK_RETENTION_MS = "USER_LOCK_RETENTION_MS";
    private static final String FAILED_LOGIN_COUNT_RETENTION_MS = "FAILED_LOGIN_COUNT_RETENTION_MS";
    private static final String AUDIT_ENABLED = "AUDIT_ENABLED";
    private static final String AUDIT_LOGCOUNT = "AUDIT_LOGCOUNT";
    private static final String AUDIT_LOGSIZE = "AUDIT_LOGSIZE";
    private static final String LOGLEVEL = "LOGLEVEL";
    private static final String LOGDIR = "LOGDIR";
    private static final String LOGCOUNT = "LOGCOUNT";
    private static final String LOGSIZE = "LOGSIZE";
    // keystore/truststore
    private static final String KS_FILE = "KS_FILE";
    private static final String KS_PASS = "KS_PASS";
    private static final String KS_PASS_ENCODED = "KS_PASS_ENCODED";
    private static final String TS_FILE = "TS_FILE";
    private static final String TS_PASS = "TS_PASS";
    private static final String TS_PASS_ENCODED = "TS_PASS_ENCODED";
    private static final String AGENT_TS_FILE = "AGENT_TS_FILE";
    private static final String AGENT_TS_PASS = "AGENT_TS_PASS";
    private static final String AGENT_TS_PASS_ENCODED = "AGENT_TS_PASS_ENCODED";
    // keystore of the HTTP server, if it is not the server keystore
    private static final String SSL_KEYSTORE = "SSL_KEYSTORE";
    private static final String SSL_PASSWORD = "SSL_PASSWORD";
    private static final String EnSSL_PASSWORD = "EnSSL_PASSWORD";
    private static final String PKI_CLASS = "PKI_CLASS";
    private static final String PKI_CONFIG_FILE = "PKI_CONFIG_FILE";
    private static final String CSR_STORAGE_DIR = "CSR_STORAGE_DIR";
    private static final String CSR_TTL_MS = "CSR_TTL_MS";
    private static final String CERT_EXPIRATION_THRESHOLD_DAYS = "CERT_EXPIRATION_THRESHOLD_DAYS";
    // databases: "DB." and "DB_PERF." followed by a key of DBProperties (Driver, Host, Port, DbName, Login, Password or EnPass, JDBC, Poll)
    private static final String DB_PREFIX = "DB.";
    private static final String DB_PERF_PREFIX = "DB_PERF.";
    // licences
    private static final String LIC_USERS = "LIC_USERS";
    private static final String LIC_HOSTS = "LIC_HOSTS";
    private static final String LIC_AGENTS = "LIC_AGENTS";
    private static final String LIC_B2B = "LIC_B2B";

    /**
     * Limits without a licence: one connected user, 10 licence points (one agent takes 9, a
     * monitored host 1) and no B2B module.
     */
    private static final int UNLICENSED_MAX_CONNECTED_USERS = 1;
    private static final int UNLICENSED_MAX_ENABLED_HOSTS = 10;
    private static final int UNLICENSED_MAX_B2B = 0;

    /** Licence keys as stored, without their 3-character type prefix (LU-, LH-, LA-, BB-). */
    public static String m_lic_users = null;
    public static String m_lic_hosts = null;
    public static String m_lic_agents = null;
    public static String m_lic_b2b = null;

    /**
     * Instance from the last load; saveProps and testLic read it, and it stays null until load has
     * finished its scans.
     */
    private static ServerProperties m_this = null;
    /**
     * Main directory given to load; it is the log directory fallback, the parent of the default
     * CSR directory and the place saveProps writes to. It is "." before any load.
     */
    private static String DIR = ".";

    /**
     * Static so the static getters and setters below work without an instance; every load resets
     * them from the file or from the literal defaults, which drops values set at run time.
     */
    private static int m_hbInterval = 10; // seconds
    private static int m_hbCtimeout = 10000; // ms
    private static int m_hbRtimeout = 10000; // ms
    /**
     * -1 is kept when the key is missing or not a number.
     */
    private static int m_archiveDays = -1;
    private static int m_closeDays = -1;
    private static int m_deleteDays = -1;

    /**
     * Holds every loaded key; fillPropertiesWithNewValues overwrites only some keys, so the
     * others, including unknown ones, are written back as they were read.
     */
    private final SortedProperties m_props = new SortedProperties();
    /**
     * Insertion-ordered sets without duplicates, filled by checkNetworkInterfaces; the getters
     * return these live sets, not copies.
     */
    private final Set<String> m_allHostnames = new LinkedHashSet<>();
    private final Set<String> m_allIPs = new LinkedHashSet<>();
    private final Set<String> m_loadBalancingIPs = new LinkedHashSet<>();

    /**
     * Each default stays when its key is missing or not an integer, because applyLoadedProperties
     * passes the current field as the fallback.
     */
    private int m_serverPort = 23020;
    private int m_agentPort = 23021;
    private int m_guiPort = 23022;
    private int m_httpPort = 8888;
    private String m_listenIP = null;
    private String m_hostname = null;
    private String m_ip = null;
    private String m_serverId = null;
    private String m_clusterName = null;
    private String m_clusterIP = null;
    private int m_maxAgentThreads = 0;
    private int m_maxDeployThreads = 10;
    private int m_maxUIThreads = 100;
    private boolean m_autoApproval = false;
    private String m_instructionServer = "";
    private boolean m_useAgentShortLabels = false;
    private int m_fwAgentOfflineTimeout = 0; // ms
    private boolean m_ignorePerfData = false;
    private boolean m_useLastDuplicateText = false;
    private boolean m_autoDetectExternalHosts = false;
    private boolean m_autoDetectExternalHostsFromSlaves = false;
    private boolean m_autocloseFinishedAlerts = false;
    private boolean m_useHostLowercase = false;
    private boolean m_disableHttpUserAuth = false;
    private long m_maxPerfTblSizeMB = 1024;
    private int m_maxFailedLogins = 5;
    /**
     * 900000 ms is 15 minutes.
     */
    private long m_userLockRetentionMs = 900000;
    private long m_failedLoginCountRetentionMs = 900000;
    private boolean m_auditEnabled = true;
    private int m_auditLogCount = 10;
    private int m_auditLogSizeMB = 10;
    private String m_logDir = null;
    private String m_ksFile = null;
    private String m_ksPassEncoded = null;
    private String m_tsFile = null;
    private String m_tsPassEncoded = null;
    private String m_agentTsFile = null;
    private String m_agentTsPassEncoded = null;
    private String m_sslKeystore = null;
    private String m_sslPassEncoded = null;
    private String m_pkiClass = null;
    private String m_pkiConfigFile = null;
    private String m_csrStorageDir = null;
    /**
     * 7 * 24 * 3600000 = 604800000 ms, which is 7 days.
     */
    private long m_csrTTLMs = 7 * 24 * 3600000L;
    private int m_certExpirationThresholdDays = 30;

    /**
     * Instances come only from load.
     */
    private ServerProperties() {
    }

    /**
     * Reads boom.props of the given main directory and configures the logger from it. A missing
     * file leaves the defaults; an existing file is rewritten when a server ID was generated or a
     * plain password was replaced by its encoded form.
     */
    public static synchronized ServerProperties load(String dir) {
        // Set first, because initLogging, applyLoadedProperties and a later saveProps all read
        // DIR.
        DIR = dir;
        ServerProperties sp = new ServerProperties();
        File file = new File(dir, PROPS_FILE);
        if (file.exists()) {
            // The whole file is read into memory before parsing; on a read or parse error the
            // error is logged and loading goes on, so keys that were not read take their defaults.
            try (ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(file.toPath()))) {
                sp.m_props.load(in);
            } catch (Exception e) {
                RTLogger.print(1, "Error reading " + file.getAbsolutePath(), e);
            }
        } else {
            RTLogger.print(1, "Property file not found: " + file.getAbsolutePath() + ". Defaults are used.");
        }
        // The order matters: resolveHostname needs HOSTNAME and IP from applyLoadedProperties, and
        // checkNetworkInterfaces needs the resolved m_hostname and m_ip.
        sp.initLogging();
        boolean resaveNeeded = sp.applyLoadedProperties();
        sp.resolveHostname();
        sp.checkNetworkInterfaces();
        // Must be set before saveProps, which returns at once while m_this is null.
        m_this = sp;
        // A missing file is never created here, so without a file a new random server ID is made
        // at every load.
        if (resaveNeeded && file.exists())
            saveProps();
        return sp;
    }

    private void initLogging() {
        // The value is trimmed and passed through removeQuotes; a missing or empty result falls
        // back to the main directory.
        m_logDir = m_props.getProperty(LOGDIR);
        if (m_logDir != null)
            m_logDir = new StrUtils().removeQuotes(m_logDir.trim());
        if (m_logDir == null || m_logDir.isEmpty())
            m_logDir = DIR;
        // Defaults: level 1, 7 files, and 10 * 1024 * 1024 = 10485760 bytes per file.
        int logLevel = getInt(LOGLEVEL, 1);
        int logCount = getInt(LOGCOUNT, 7);
        long logSize = 10 * 1024 * 1024;
        String logsize = m_props.getProperty(LOGSIZE);
        if (logsize != null)
            try {
                // If parsing fails, the 10 MB default stays and the raw text is logged.
                logSize = RTLogger.parseMaxSize(logsize.trim());
            } catch (Exception e) {
                RTLogger.print(1, "Incorrect value for " + LOGSIZE + ": " + logsize);
            }
        RTLogger.setDir(m_logDir, LOGFILE_PREFIX);
        RTLogger.setMaxSize(logSize);
        RTLogger.setMaxCount(logCount);
        RTLogger.setLevel(logLevel);
        RTLogger.storeConfig();
    }

    /**
     * Returns true when the file must be rewritten: a server ID was generated, or a plain password
     * was encoded and its plain key removed.
     */
    private boolean applyLoadedProperties() {
        boolean resaveNeeded = false;
        // Each current field value is the fallback, so a missing or malformed key keeps the
        // initial value, e.g. MAIN_SERVER_PORT=abc logs an error and keeps 23020.
        m_serverPort = getInt(MAIN_SERVER_PORT, m_serverPort);
        m_agentPort = getInt(AGENT_PORT, m_agentPort);
        m_guiPort = getInt(GUI_PORT, m_guiPort);
        m_httpPort = getInt(HTTP_PORT, m_httpPort);
        m_listenIP = getString(LISTEN_IP);
        m_hostname = getString(HOSTNAME);
        m_ip = getString(IP);
        m_serverId = getString(SERVER_ID);
        // A missing or blank SERVER_ID gets a random UUID, and the resave makes it persist across
        // restarts.
        if (m_serverId == null) {
            m_serverId = UUID.randomUUID().toString();
            resaveNeeded = true;
        }
        m_clusterName = getString(CLUSTER_NAME);
        m_clusterIP = getString(CLUSTER_IP);
        String lbIPs = m_props.getProperty(LOAD_BALANCING_IPS, "").trim();
        if (!lbIPs.isEmpty())
            m_loadBalancingIPs.addAll(Arrays.asList(lbIPs.split("\\s*,\\s*")));

        // The static fields take literal defaults, not their current values, so a second load
        // discards settings changed through the static setters.
        m_hbInterval = getInt(HB_INTERVAL, 10);
        m_hbCtimeout = getInt(HB_CTIMEOUT, 10000);
        m_hbRtimeout = getInt(HB_RTIMEOUT, 10000);
        m_maxAgentThreads = getInt(MAX_AGENT_THREADS, m_maxAgentThreads);
        m_maxDeployThreads = getInt(MAX_DEPLOY_THREADS, m_maxDeployThreads);
        m_maxUIThreads = getInt(MAX_UI_THREADS, m_maxUIThreads);
        m_archiveDays = getInt(AUTO_ARCHIVE_DAYS, -1);
        m_closeDays = getInt(AUTO_CLOSE_DAYS, -1);
        m_deleteDays = getInt(AUTO_DELETE_DAYS, -1);
        // A flag owned by BkpFile is set here and written back from there by
        // fillPropertiesWithNewValues; it defaults to true.
        BkpFile.isEnabled = getBoolean(AUTO_BACKUP, true);
        m_autoApproval = getBoolean(AUTO_APPROVAL, false);
        // Unlike getString, a missing key gives "" here, not null.
        m_instructionServer = m_props.getProperty(INSTRUCTION_SERVER, "").trim();
        m_useAgentShortLabels = getBoolean(SHORT_LABELS, false);
        m_fwAgentOfflineTimeout = getInt(FW_AGENT_OFFLINE_TIMEOUT, m_fwAgentOfflineTimeout);
        m_ignorePerfData = getBoolean(IGNORE_ALL_PERFDATA, false);
        m_useLastDuplicateText = getBoolean(USE_LAST_DUPLICATE_TEXT, false);
        m_autoDetectExternalHosts = getBoolean(AUTO_DETECT_EXTERNAL_HOSTS, false);
        m_autoDetectExternalHostsFromSlaves = getBoolean(AUTO_DETECT_EXTERNAL_HOSTS_FROM_SLAVES, false);
        m_autocloseFinishedAlerts = getBoolean(AUTOCLOSE_FINISHED_ALERTS, false);
        m_useHostLowercase = getBoolean(USE_HOST_LOWERCASE, false);
        m_disableHttpUserAuth = getBoolean(DISABLE_HTTP_USER_AUTH, false);
        m_maxPerfTblSizeMB = getLong(MAX_PERF_TBL_SIZE_MB, m_maxPerfTblSizeMB);
        m_maxFailedLogins = getInt(MAX_FAILED_LOGINS, m_maxFailedLogins);
        m_userLockRetentionMs = getLong(USER_LOCK_RETENTION_MS, m_userLockRetentionMs);
        m_failedLoginCountRetentionMs = getLong(FAILED_LOGIN_COUNT_RETENTION_MS, m_failedLoginCountRetentionMs);
        m_auditEnabled = getBoolean(AUDIT_ENABLED, true);
        m_auditLogCount = getInt(AUDIT_LOGCOUNT, m_auditLogCount);
        m_auditLogSizeMB = getInt(AUDIT_LOGSIZE, m_auditLogSizeMB);

        m_ksFile = getString(KS_FILE);
        m_tsFile = getString(TS_FILE);
        m_agentTsFile = getString(AGENT_TS_FILE);
        m_sslKeystore = getString(SSL_KEYSTORE);
        // A plain password replaces its encoded key and is removed, so only the encoded form is
        // written back.
        resaveNeeded |= encodePlain(KS_PASS, KS_PASS_ENCODED);
        resaveNeeded |= encodePlain(TS_PASS, TS_PASS_ENCODED);
        resaveNeeded |= encodePlain(AGENT_TS_PASS, AGENT_TS_PASS_ENCODED);
        resaveNeeded |= encodePlain(SSL_PASSWORD, EnSSL_PASSWORD);
        // After this the DB properties hold EnPass and no Password key, so getDBProperties shows
        // only the encoded form.
        resaveNeeded |= encodePlain(DB_PREFIX + "Password", DB_PREFIX + "EnPass");
        resaveNeeded |= encodePlain(DB_PERF_PREFIX + "Password", DB_PERF_PREFIX + "EnPass");
        // These are read after encodePlain, so a password encoded a moment ago is already picked
        // up.
        m_ksPassEncoded = getString(KS_PASS_ENCODED);
        m_tsPassEncoded = getString(TS_PASS_ENCODED);
        m_agentTsPassEncoded = getString(AGENT_TS_PASS_ENCODED);
        m_sslPassEncoded = getString(EnSSL_PASSWORD);
        m_pkiClass = getString(PKI_CLASS);
        m_pkiConfigFile = getString(PKI_CONFIG_FILE);
        m_csrStorageDir = getString(CSR_STORAGE_DIR);
        // Without CSR_STORAGE_DIR the default is under the main directory, e.g. "/opt/boom" gives
        // "/opt/boom/srv/csr".
        if (m_csrStorageDir == null)
            m_csrStorageDir = Paths.get(DIR, "srv", "csr").toString();
        m_csrTTLMs = getLong(CSR_TTL_MS, m_csrTTLMs);
        m_certExpirationThresholdDays = getInt(CERT_EXPIRATION_THRESHOLD_DAYS, m_certExpirationThresholdDays);

        m_lic_users = getString(LIC_USERS);
        m_lic_hosts = getString(LIC_HOSTS);
        m_lic_agents = getString(LIC_AGENTS);
        m_lic_b2b = getString(LIC_B2B);
        return resaveNeeded;
    }

    /**
     * An empty plain value is left in place and reports no change; a non-empty one overwrites any
     * existing encoded key, untrimmed, and the plain key is removed.
     */
    private boolean encodePlain(String plainKey, String encodedKey) {
        String plain = m_props.getProperty(plainKey);
        if (plain != null && !plain.isEmpty()) {
            m_props.setProperty(encodedKey, Cryptor.encrypt4(plain));
            m_props.remove(plainKey);
            return true;
        }
        return false;
    }

    /**
     * Returns null for a missing or all-blank value and the trimmed text otherwise, which lets
     * callers test for null alone.
     */
    private String getString(String key) {
        String val = m_props.getProperty(key);
        if (val == null || val.trim().isEmpty())
            return null;
        return val.trim();
    }

    /**
     * A missing key gives def silently, while a malformed one is logged first, e.g. " 8080 " gives
     * 8080 and "80a" gives def.
     */
    private int getInt(String key, int def) {
        String val = m_props.getProperty(key);
        if (val != null)
            try {
                return Integer.parseInt(val.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect value for " + key + ": " + val);
            }
        return def;
    }

    /**
     * Same rules as getInt for long values.
     */
    private long getLong(String key, long def) {
        String val = m_props.getProperty(key);
        if (val != null)
            try {
                return Long.parseLong(val.trim());
            } catch (NumberFormatException e) {
                RTLogger.print(1, "Incorrect value for " + key + ": " + val);
            }
        return def;
    }

    /**
     * Only a blank or missing value gives def; Boolean.parseBoolean accepts "true" in any case and
     * turns every other text, such as "yes" or "1", into false.
     */
    private boolean getBoolean(String key, boolean def) {
        String val = m_props.getProperty(key);
        if (val == null || val.trim().isEmpty())
            return def;
        return Boolean.parseBoolean(val.trim());
    }

    /**
     * HOSTNAME, if set, is kept. Otherwise the canonical name of the local host is used, or its
     * plain name when reverse lookup gives only the address. IP, if not set, is the address of
     * that name.
     */
    private void resolveHostname() {
        // getCanonicalHostName returns the address text when reverse lookup fails, and that case
        // falls back to the plain host name.
        if (m_hostname == null) {
            try {
                InetAddress local = InetAddress.getLocalHost();
                m_hostname = local.getCanonicalHostName();
                if (m_hostname.equals(local.getHostAddress()))
                    m_hostname = local.getHostName();
            } catch (Exception e) {
                RTLogger.print(1, "Error getting local hostname. Please check DNS settings.", e);
                // When the local host cannot be found, "localhost" is used, and the IP is then
                // looked up from that name.
                m_hostname = "localhost";
            }
        }
        if (m_ip == null) {
            try {
                // A failed lookup leaves the loopback address, e.g. 127.0.0.1.
                m_ip = InetAddress.getByName(m_hostname).getHostAddress();
            } catch (Exception e) {
                RTLogger.print(1, "Error getting IP for " + m_hostname, e);
                m_ip = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }
        RTLogger.print(3, "Resolved local hostname: " + m_hostname + " IP: " + m_ip);
    }

    /**
     * Collects the non-loopback addresses of this machine and their names; at most 8 interfaces
     * and 3 addresses each are examined.
     */
    private void checkNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Loopback addresses still count toward the 3 per interface, because the for update
            // runs on continue as well.
            for (int iFaceCount = 0; interfaces.hasMoreElements() && iFaceCount < 8; iFaceCount++) {
                Enumeration<InetAddress> inetAddresses = interfaces.nextElement().getInetAddresses();
                for (int ipCount = 0; inetAddresses.hasMoreElements() && ipCount < 3; ipCount++) {
                    InetAddress addr = inetAddresses.nextElement();
                    if (addr.isLoopbackAddress())
                        continue;
                    // rebuilt from raw bytes to drop an IPv6 scope id
                    if (addr instanceof Inet6Address)
                        addr = InetAddress.getByAddress(addr.getAddress());
                    String hAddr = addr.getHostAddress();
                    m_allIPs.add(hAddr);
                    // A name that equals the address text means reverse lookup gave nothing, so
                    // only real names are added.
                    String hostN = addr.getCanonicalHostName();
                    if (!hostN.equals(hAddr))
                        m_allHostnames.add(hostN);
                }
            }
            // The configured host name is added unless it is already among the addresses, e.g.
            // when HOSTNAME holds an IP.
            if (!m_allIPs.contains(m_hostname))
                m_allHostnames.add(m_hostname);
            // In the same way, the resolved IP is added unless it is already among the names.
            if (!m_allHostnames.contains(m_ip))
                m_allIPs.add(m_ip);
            RTLogger.print(1, "Hostnames : " + m_allHostnames);
            RTLogger.print(1, "IPs : " + m_allIPs);
        } catch (Exception e) {
            RTLogger.print(1, "network interfaces check failed", e);
        }
    }

    /**
     * Writes the current settings to boom.props of the main directory: first into a .tmp file,
     * which then replaces the file in one step. Errors are logged only.
     */
    public static synchronized void saveProps() {
        // Writes the instance from the last load.
        ServerProperties sp = m_this;
        if (sp == null)
            return;
        File dir = new File(DIR);
        File tmp = new File(dir, PROPS_FILE + ".tmp");
        File file = new File(dir, PROPS_FILE);
        try {
            // Runtime values are copied into m_props first, so one store writes them together with
            // the untouched and unknown keys.
            sp.fillPropertiesWithNewValues();
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                sp.m_props.store(fos, "");
            }
            // If the filesystem cannot move the file atomically, the exception is logged,
            // boom.props stays unchanged and the .tmp file remains.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            RTLogger.print(2, "Error saving " + file.getAbsolutePath(), e);
        }
    }

    private void fillPropertiesWithNewValues() {
        // Only the keys set here and the licence keys take current values; HOSTNAME, LISTEN_IP,
        // the cluster, keystore, password and DB keys go back as they were loaded.
        m_props.setProperty(MAIN_SERVER_PORT, "" + m_serverPort);
        m_props.setProperty(AGENT_PORT, "" + m_agentPort);
        m_props.setProperty(GUI_PORT, "" + m_guiPort);
        m_props.setProperty(HTTP_PORT, "" + m_httpPort);
        // m_serverId is never null after load, which matters because Properties rejects null
        // values.
        m_props.setProperty(SERVER_ID, m_serverId);
        m_props.setProperty(HB_INTERVAL, "" + m_hbInterval);
        m_props.setProperty(HB_CTIMEOUT, "" + m_hbCtimeout);
        m_props.setProperty(HB_RTIMEOUT, "" + m_hbRtimeout);
        m_props.setProperty(MAX_AGENT_THREADS, "" + m_maxAgentThreads);
        m_props.setProperty(MAX_DEPLOY_THREADS, "" + m_maxDeployThreads);
        m_props.setProperty(MAX_UI_THREADS, "" + m_maxUIThreads);
        m_props.setProperty(AUTO_ARCHIVE_DAYS, "" + m_archiveDays);
        m_props.setProperty(AUTO_CLOSE_DAYS, "" + m_closeDays);
        m_props.setProperty(AUTO_DELETE_DAYS, "" + m_deleteDays);
        m_props.setProperty(AUTO_BACKUP, "" + BkpFile.isEnabled);
        m_props.setProperty(INSTRUCTION_SERVER, m_instructionServer);
        m_props.setProperty(SHORT_LABELS, "" + m_useAgentShortLabels);
        m_props.setProperty(FW_AGENT_OFFLINE_TIMEOUT, "" + m_fwAgentOfflineTimeout);
        m_props.setProperty(IGNORE_ALL_PERFDATA, "" + m_ignorePerfData);
        m_props.setProperty(USE_LAST_DUPLICATE_TEXT, "" + m_useLastDuplicateText);
        // the live logger level is saved, so a level set at run time is kept
        m_props.setProperty(LOGLEVEL, "" + RTLogger.getCurrentLevel());
        setOrRemove(LIC_USERS, m_lic_users);
        setOrRemove(LIC_HOSTS, m_lic_hosts);
        setOrRemove(LIC_AGENTS, m_lic_agents);
        setOrRemove(LIC_B2B, m_lic_b2b);
    }

    /**
     * Properties cannot hold null, so a null value removes the key instead.
     */
    private void setOrRemove(String key, String value) {
        if (value == null)
            m_props.remove(key);
        else
            m_props.setProperty(key, value);
    }

    // ---------------------------------------------------------------------------------------
    // Licence limits
    // ---------------------------------------------------------------------------------------

    /**
     * Checks a licence key for this host. Returns {Integer count, Long expiry}; a key is valid
     * only when both are above 0. No licence key format is known, so every key is refused.
     */
    public static Object[] checkAll(String hostname, String lic) {
        // Both arguments are ignored; the boxed Integer and Long must stay these types, because
        // testLic casts the elements to them.
        return new Object[]{0, 0L};
    }

    /**
     * Max number of distinct logins connected at once. With recheck the stored licence keys are
     * tested again.
     */
    public static int getMAX_CONNECTED_USERS(Object caller, boolean recheck) {
        // recheck only makes testLic log; the result is the unlicensed constant either way.
        if (recheck)
            testLic(caller);
        return UNLICENSED_MAX_CONNECTED_USERS;
    }

    /**
     * Licence points for enabled agents (9 each) and monitored hosts (1 each).
     */
    public static int getMAX_ENABLED_HOSTS(Object caller, boolean recheck) {
        if (recheck)
            testLic(caller);
        return UNLICENSED_MAX_ENABLED_HOSTS;
    }

    /**
     * Max number of B2B (slave server) modules running.
     */
    public static int getMAX_B2B(Object caller, boolean recheck) {
        if (recheck)
            testLic(caller);
        return UNLICENSED_MAX_B2B;
    }

    /**
     * Tests the stored licence keys and logs each one that is refused.
     */
    public static void testLic(Object caller) {
        // The host name is null before the first load, which checkAll ignores.
        String hostname = m_this == null ? null : m_this.getHostname();
        // Each stored key is paired with its type prefix and checked as prefix + key, e.g. "LU-"
        // followed by m_lic_users.
        String[][] stored = {{"LU-", m_lic_users}, {"LH-", m_lic_hosts}, {"LA-", m_lic_agents}, {"BB-", m_lic_b2b}};
        for (String[] lic : stored) {
            if (lic[1] != null) {
                Object[] res = checkAll(hostname, lic[0] + lic[1]);
                // A key is valid only when both count and expiry are above 0; with the checkAll
                // above, every stored key is logged.
                if (!((Integer) res[0] > 0 && (Long) res[1] > 0L))
                    RTLogger.print(1, "Stored licence " + lic[0] + " is not valid; limits without licence apply.");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings changed at run time (static)
    // ---------------------------------------------------------------------------------------

    public static int getHB_Interval() {
        // The static setters below store any value without range checks; the heartbeat interval is
        // in seconds and the two timeouts are in ms, and changes reach the file only through
        // saveProps.
        return m_hbInterval;
    }

    public static void setHB_Interval(int seconds) {
        m_hbInterval = seconds;
    }

    public static int getHB_Ctimeout() {
        return m_hbCtimeout;
    }

    public static void setHB_Ctimeout(int ms) {
        m_hbCtimeout = ms;
    }

    public static int getHB_Rtimeout() {
        return m_hbRtimeout;
    }

    public static void setHB_Rtimeout(int ms) {
        m_hbRtimeout = ms;
    }

    public static int getArchiveDays() {
        return m_archiveDays;
    }

    public static void setArchiveDays(int days) {
        // The three day values are written back by saveProps and replaced by the file value at the
        // next load.
        m_archiveDays = days;
    }

    public static int getCloseDays() {
        return m_closeDays;
    }

    public static void setCloseDays(int days) {
        m_closeDays = days;
    }

    public static int getDeleteDays() {
        return m_deleteDays;
    }

    public static void setDeleteDays(int days) {
        m_deleteDays = days;
    }

    // ---------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------

    public int getServerPort() {
        return m_serverPort;
    }

    public int getAgentPort() {
        return m_agentPort;
    }

    public int getGUIPort() {
        return m_guiPort;
    }

    public int getHTTPPort() {
        return m_httpPort;
    }

    public String getListenIP() {
        return m_listenIP;
    }

    public String getHostname() {
        return m_hostname;
    }

    public String getIP() {
        return m_ip;
    }

    /**
     * Returns the live set filled at load; changes made through it change this object.
     */
    public Set<String> getAllHostnames() {
        return m_allHostnames;
    }

    public Set<String> getAllServerIPs() {
        return m_allIPs;
    }

    public Set<String> getLoadBlancingIPs() {
        return m_loadBalancingIPs;
    }

    public String getServerId() {
        return m_serverId;
    }

    public String getClusterName() {
        return m_clusterName;
    }

    public String getClusterIP() {
        return m_clusterIP;
    }

    public int getMaxAgentThreads() {
        return m_maxAgentThreads;
    }

    /**
     * These thread limits are stored unchecked and are among the keys saveProps writes back.
     */
    public void setMaxAgentThreads(int maxAgentThreads) {
        m_maxAgentThreads = maxAgentThreads;
    }

    public int getMaxDeployThreads() {
        return m_maxDeployThreads;
    }

    public void setMaxDeployThreads(int maxDeployThreads) {
        m_maxDeployThreads = maxDeployThreads;
    }

    public int getMaxUIThreads() {
        return m_maxUIThreads;
    }

    public void setMaxUIThreads(int maxUIThreads) {
        m_maxUIThreads = maxUIThreads;
    }

    public boolean isAutoApproval() {
        return m_autoApproval;
    }

    /**
     * Gives "" when the key was missing or blank, never null after load.
     */
    public String getInstruction_server() {
        return m_instructionServer;
    }

    public void setInstruction_server(String instructionServer) {
        m_instructionServer = instructionServer;
    }

    public boolean isUseAgentShortLabels() {
        return m_useAgentShortLabels;
    }

    public void setUseAgentShortLabels(boolean useAgentShortLabels) {
        m_useAgentShortLabels = useAgentShortLabels;
    }

    public int getFw_agent_offline_timeout() {
        return m_fwAgentOfflineTimeout;
    }

    public void setFw_agent_offline_timeout(int ms) {
        m_fwAgentOfflineTimeout = ms;
    }

    public boolean isIgnorePerfData() {
        return m_ignorePerfData;
    }

    public void setIgnorePerfData(boolean ignorePerfData) {
        m_ignorePerfData = ignorePerfData;
    }

    public boolean isUseLastDuplicateText() {
        return m_useLastDuplicateText;
    }

    public void setUseLastDuplicateText(boolean useLastDuplicateText) {
        m_useLastDuplicateText = useLastDuplicateText;
    }

    /**
     * These flags have no setters and are not written back, so the file value stays as loaded.
     */
    public boolean getAutoDetectExternalHosts() {
        return m_autoDetectExternalHosts;
    }

    public boolean getAutoDetectExternalHostsFromSlaves() {
        return m_autoDetectExternalHostsFromSlaves;
    }

    public boolean getAutocloseFinishedAlerts() {
        return m_autocloseFinishedAlerts;
    }

    public boolean isUseHostLowercase() {
        return m_useHostLowercase;
    }

    public boolean isDisableHttpUserAuth() {
        return m_disableHttpUserAuth;
    }

    /**
     * The value is returned in MB as read, with no conversion.
     */
    public long getMaxPerfTblSize() {
        return m_maxPerfTblSizeMB;
    }

    public int getMaxFailedLoginsInARawBeforeLock() {
        return m_maxFailedLogins;
    }

    public long getUserLockRetentionPeriodMs() {
        return m_userLockRetentionMs;
    }

    public long getFailedLoginCountRetentionPeriodMs() {
        return m_failedLoginCountRetentionMs;
    }

    public boolean getAuditEnabled() {
        return m_auditEnabled;
    }

    public int getAuditLogCount() {
        return m_auditLogCount;
    }

    public int getAuditLogSizeMB() {
        return m_auditLogSizeMB;
    }

    public String getLogDir() {
        return m_logDir;
    }

    /**
     * Not kept in a field: saveProps reads RTLogger.getCurrentLevel, so a level set here is saved
     * with the next saveProps.
     */
    public void setLogLevel(int level) {
        RTLogger.setLevel(level);
    }

    public String getKsFile() {
        return m_ksFile;
    }

    /**
     * Only encoded passwords are exposed; load has already replaced plain keys by their encoded
     * form.
     */
    public String getKsPassEncoded() {
        return m_ksPassEncoded;
    }

    public String getTsFile() {
        return m_tsFile;
    }

    public String getTsPassEncoded() {
        return m_tsPassEncoded;
    }

    public String getAgentTsFile() {
        return m_agentTsFile;
    }

    public String getAgentTsPassEncoded() {
        return m_agentTsPassEncoded;
    }

    public String getSslKeystore() {
        return m_sslKeystore;
    }

    public String getSslPassEncoded() {
        return m_sslPassEncoded;
    }

    public String getPkiClass() {
        return m_pkiClass;
    }

    /**
     * A relative path here is resolved against the process working directory, not the main
     * directory.
     */
    public Path getPkiConfigFile() {
        return m_pkiConfigFile == null ? null : Paths.get(m_pkiConfigFile);
    }

    /**
     * Never null after load, because applyLoadedProperties sets a default.
     */
    public String getCSRStorageDir() {
        return m_csrStorageDir;
    }

    public long getCsrTTLMs() {
        return m_csrTTLMs;
    }

    public int getCertExpirationThresholdDays() {
        return m_certExpirationThresholdDays;
    }

    /**
     * Each call builds a new Properties with the prefix stripped and values trimmed, e.g.
     * "DB.Host= db1 " becomes Host=db1.
     */
    public Properties getDBProperties() {
        return getPrefixed(DB_PREFIX);
    }

    /**
     * Without any DB_PERF. key the performance tables go to the main database.
     */
    public Properties getDB_PERF_Properties() {
        // Any single DB_PERF. key makes this set be used alone, with no values merged in from DB.
        Properties perf = getPrefixed(DB_PERF_PREFIX);
        return perf.isEmpty() ? getDBProperties() : perf;
    }

    /**
     * Works on a snapshot of the key names and returns a separate copy, so changes to the result
     * do not reach m_props.
     */
    private Properties getPrefixed(String prefix) {
        Properties res = new Properties();
        for (String key : m_props.stringPropertyNames()) {
            if (key.startsWith(prefix))
                res.setProperty(key.substring(prefix.length()), m_props.getProperty(key).trim());
        }
        return res;
    }
}

/*
 * Boots and runs the monitoring agent as one process-wide engine, then serves the server's
 * heartbeat and message traffic. getInstance or getMockInstance calls initParameters and then
 * init. initParameters loads config, jars and the server list. init wires certificates, the
 * scheduler thread, persistent queues, submitter threads, policy and calc engines, the send task,
 * the socket listener, an optional websocket endpoint, the heartbeat and daily tasks. At runtime,
 * pendingUpdates tells the server whether to poll, fetchRemoteUpdates answers it, and messages are
 * routed to the message submitter or queue. Static state (m_engine, isStarted, PID) is shared with
 * other classes, and stop tears the pieces down in a fixed order.
 */
package com.britevio.agent;

import com.britevio.ext.IMessage;
import com.britevio.log.RTLogger;
import com.britevio.sa.ClassPathLoader;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.sa.Scheduler;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.BM;
import com.britevio.shared.IHeartbeatAccess;
import com.britevio.shared.Interval;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.ServerType;
import com.britevio.shared.Severity;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.os.SystemUtils;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.ShabalUtils;
import com.dalsano.AgentInfo;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.CertificateManagerInitializationException;
import com.dalsano.crt.KeyStoreClient;
import com.dalsano.crt.KeyStoreCreationException;
import com.dalsano.crt.TrustStoreClient;
import com.dalsano.crt.hlp.BasicCertificateInfo;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.netty.server.InetSocketAddressVerifier;
import com.dalsano.netty.service.cmds.RCmdMessageTypes;
import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.MessageTypesRepository;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertPathValidatorException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.NullConfiguration;

/**
 * Acts both as the heartbeat callback (IHeartbeatAccess) and as the message sink (IMessage), so
 * the heartbeat and messaging code reach the agent only through this one instance.
 */
public class AgentEngine implements IHeartbeatAccess, IMessage {

    /**
     * Set by getMockInstance and read through isJUnitTest, so fatal start-up errors exit with code
     * 0 instead of a failure code.
     */
    private static boolean test = false;
    private
    Scheduler m_scheduler = null;
    private
    Agent m_agent = null;
    /**
     * Volatile so the double-checked locking in getInstance sees a fully assigned reference; the
     * public constructor and getMockInstance also assign it directly.
     */
    private static volatile  AgentEngine m_engine = null;
    /**
     * The constructor first sets these queues to small relative-file buffers, and initQueues later
     * replaces them with files under DIR_MAIN and sizes taken from the properties.
     */
    private
    SendBuffer monitorQueue = null;
    private
    SendBufferFA finishAlertsQueue = null;
    /**
     * Left null when the comm type matches neither the HTTP(S) nor the SOCKET/TLS branch of
     * startSendTask, which main relies on when it calls onGetData.
     */
    public SendTask sendTask;
    private
    SendPerfBuffer perfQueue = null;

    public CalcEngine m_ce;

    public MsgBuffer msgBuffer = null;

    public MsgCalcEngine m_mce = null;

    public PolicyRepository m_policyRepository;

    public DeploymentHelper deploymentHelper = new DeploymentHelper(this);

    /**
     * These paths are computed once at construction from the initial main directory; getInstance
     * later canonicalises DIR_MAIN alone, and getMockInstance overrides only DIR_MAIN, DIR_CONF
     * and DIR_POLICIES.
     */
    public String DIR_MAIN = BM.agentEngine_dir_main;
    public String DIR_POLICIES = DIR_MAIN + File.separator + "policies";
    public String DIR_SPI = DIR_MAIN + File.separator + "spi";
    public String DIR_JARS = DIR_SPI + File.separator + "jars";
    public String DIR_CONF = DIR_MAIN + File.separator + "conf";

    /**
     * Set in getInstance and used by inventory as the working directory for the inventory script,
     * so it stays null on mock instances.
     */
    public File FILE_SPI_DIR = null;

    private AProperties m_properties = null;
    private Thread schedulerThread;
    private AgentServersInfo servers;
    private Submitter m_submitter;
    private MsgSubmitter m_msgSubmitter;
    private DDF m_DDF = null;

    public boolean isRestart = false;

    /**
     * Filled by storePID with the numeric part of the runtime name and exported to child processes
     * and system properties in init.
     */
    public static String PID = null;

    HB m_hb;

    /**
     * Zero until setLastTimeOnline is first called, so needsToBeChecked reports true right after
     * start.
     */
    private long m_lastTimeOnline = 0L;

    private static boolean m_PIDstored = false;

    /**
     * Only configured in init when a positive per-minute limit is set; otherwise it keeps whatever
     * defaults its own class has.
     */
    private MessageStormFilter m_stormDetector = new MessageStormFilter();

    private AgentOutageSendTask m_agentOutagerepository = new AgentOutageSendTask();

    public long m_startTime = System.currentTimeMillis();

    private CertificateManager m_certificateManager;
    private ThreadGroup agentThreadGroup;
    private ScheduledExecutorService scheduledExecutor;
    private NettyEndpoint nettyEndpoint;

    /**
     * Final and built in both constructors; init registers it with the runtime and stop removes
     * it.
     */
    private final Thread shutdownHook;

    /**
     * Window handed to ConnectionCheckAfterTLSSwitchTask; getMockInstance shortens it to 1 minute.
     */
    private long expectedReconnectAfterTLSSwitchMS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Delay before that check runs on the scheduled executor; getMockInstance shortens it to 2
     * minutes.
     */
    private long settingsTLSSwitchCheckDelayMS = TimeUnit.MINUTES.toMillis(40);

    /**
     * Only creates the thread group and shutdown hook; callers must set directories and then call
     * initParameters and init themselves.
     */
    private AgentEngine() {
        agentThreadGroup = new ThreadGroup("BA");
        shutdownHook = new Thread(new AgentShutdownHook(this), "AgentShutdownHook");
    }

    /**
     * Publishes itself as the singleton without running init; the test parameter shadows the
     * static flag, which stays unchanged, and when it is true the submitter and scheduler threads
     * are started right away.
     */
    public AgentEngine(Path workingDir, boolean test, PolicyRepository prep) throws IOException {
        m_engine = this;
        m_policyRepository = prep;
        agentThreadGroup = new ThreadGroup("BA");
        m_properties = new AProperties(workingDir.resolve("conf").toString());
        if (test) {
            initSubmitters();
            initScheduler();
        }
        monitorQueue = new SendBuffer("monitorQueue.txt", 1000);
        msgBuffer = new MsgBuffer("messageQueue.txt", 1000);
        perfQueue = new SendPerfBuffer("perfQueue.txt", 1000);
        finishAlertsQueue = new SendBufferFA("faQueue.txt", 1000);
        shutdownHook = new Thread(new AgentShutdownHook(this), "AgentShutdownHook");
    }

    public static AgentEngine getInstance() {
        // Double-checked locking: the synchronized block runs only while no engine exists, and the
        // second check stops two racing threads from both building one.
        if (m_engine == null) {
            synchronized (AgentEngine.class) {
                if (m_engine == null) {
                    // The engine is assigned before any setup, so calls to getInstance made during
                    // init return this instance instead of recursing.
                    m_engine = new AgentEngine();
                    String jlpath = System.getProperty("java.library.path");
                    if (jlpath == null) jlpath = "";
                    StringBuilder javaLibPath = new StringBuilder(jlpath);
                    StringBuilder pathOnly = new StringBuilder();

                    File dir = new File(".");

                    if (!jlpath.endsWith(File.pathSeparator))
                        javaLibPath.append(File.pathSeparator);

                    String currDir = dir.getAbsolutePath();
                    if (!currDir.endsWith(File.separator)) currDir += File.separator;

                    // Builds the current dir, spi and spi/libs as a path list ending in a
                    // separator; run in /opt/a, getAbsolutePath gives /opt/a/. so the result is
                    // /opt/a/./:/opt/a/./spi:/opt/a/./spi/libs: on Unix.
                    pathOnly.append(currDir).append(File.pathSeparator).append(currDir).append("spi");
                    pathOnly.append(File.pathSeparator).append(currDir).append("spi").append(File.separator).append("libs");
                    pathOnly.append(File.pathSeparator);

                    // The block is appended only if the exact block is not already present, so a
                    // second call does not grow the path.
                    if (javaLibPath.indexOf(pathOnly.toString()) == -1) {
                        String javaLibPathfinal = javaLibPath.append(pathOnly).toString();
                        try {
                            System.setProperty("java.library.path", javaLibPathfinal);
                            // Clearing the class loader's cached sys_paths makes it rebuild the
                            // native search list from the changed property at the next library
                            // load; any failure is only printed and start-up goes on.
                            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                            fieldSysPath.setAccessible(true);
                            fieldSysPath.set(null, null);
                        } catch (Throwable e1) {
                            System.out.println("Failed to change java.library.path=" + jlpath);
                        }
                    }

                    // The same directories are mirrored into LD_LIBRARY_PATH so native libraries
                    // they depend on can be found too.
                    addTo_LD_LIBRARY_PATH(pathOnly);

                    File f = new File(BM.agentEngine_dir_main);
                    try {
                        // If canonicalising fails, DIR_MAIN keeps its original value and start-up
                        // continues.
                        m_engine.DIR_MAIN = f.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    m_engine.FILE_SPI_DIR = new File(m_engine.DIR_SPI);
                    try {
                        // A config read failure is fatal: the process exits with -1, or 0 in test
                        // mode.
                        m_engine.initParameters();
                    } catch (IOException e) {
                        System.err.println("Can't read conf/agent.conf property file.");
                        e.printStackTrace();
                        // set error code 0 if exit in test mode
                        System.exit(isJUnitTest() ? 0 : -1);
                    }
                    // setLogDir log
                    setLogDir(m_engine);
                    // setLogDir must run after initParameters because it reads the log directory
                    // from the properties loaded there.
                    m_engine.init();
                }
            }
        }

        return m_engine;
    }

    public static AgentEngine getMockInstance(String dirMain, String dirConf) throws IOException {
        // Stops any existing engine first so its threads, sockets and shutdown hook do not outlive
        // the test instance.
        test = true;
        if (m_engine != null) {
            m_engine.stop();
        }
        m_engine = new AgentEngine();
        m_engine.DIR_MAIN = dirMain;
        m_engine.DIR_CONF = dirConf;
        Path policies = Paths.get(dirMain).resolve("policies");
        // Creates the policies directory up front because the repository loaded in init expects it
        // to exist.
        Files.createDirectories(policies);
        m_engine.DIR_POLICIES = policies.toAbsolutePath().toString();
        m_engine.expectedReconnectAfterTLSSwitchMS = TimeUnit.MINUTES.toMillis(1);
        m_engine.settingsTLSSwitchCheckDelayMS = TimeUnit.MINUTES.toMillis(2);
        // Same boot order as getInstance, minus the library-path and environment changes.
        m_engine.initParameters();
        // setLogDir log
        setLogDir(m_engine);
        m_engine.init();
        return m_engine;
    }

    public static String getExtendedAgentInfo() {
        AProperties agentProperties = AgentEngine.getInstance().getAgentProperties();
        // Returns an empty string when extended info is disabled; otherwise the AgentInfo object
        // serialised with Gson.
        if (agentProperties.isAgtExtInfo()) {
            String certificateRequest = null;
            if (agentProperties.isTlsActivated()) {
                try {
                    CertificateManager certManager = AgentEngine.getInstance().getCertManager();
                    // A certificate request is attached when the agent certificate is not signed
                    // by the latest CA or expires within the threshold; a
                    // CertPathValidatorException also produces one, while any other failure
                    // recreates the key store and sends no request.
                    certManager.checkKeyStoreCertificate("agent", false);
                    if (!certManager.isCertificateSignedByTheLatestCA("agent")  ||
                            KeyStoreUtils.isCertificateAboutToExpire(certManager.getKsClient().getKeyStore(), "agent",
                                    agentProperties.getAgentCertExpirationThresholdDays())) {
                        certificateRequest = AgentCertificateHelper.getCertificateRequest();
                    }
                } catch (CertPathValidatorException e) {
                    certificateRequest = AgentCertificateHelper.getCertificateRequest();
                } catch (Exception e) {
                    AgentEngine.getInstance().recreateKeyStore();
                }
            }
            String socketType = agentProperties.getCommType();
            // A plain TLS type is refined: TLS_CAPABLE when the agent alias is missing or
            // self-signed, TLS_READY otherwise; it stays TLS when the manager is null or the check
            // throws.
            if ("TLS".equals(socketType)) {
                CertificateManager certManager = AgentEngine.getInstance().getCertManager();
                try {
                    if (certManager != null) {
                        String alias = "agent";
                        KeyStoreClient ksClient = certManager.getKsClient();
                        if (!ksClient.getKeyStore().containsAlias(alias) || ksClient.isSelfSignedCertificate(alias)) {
                            socketType = "TLS_CAPABLE";
                        } else {
                            socketType = "TLS_READY";
                        }
                    } else {
                        RTLogger.print(2, "CertificateManager is null");
                    }
                } catch (Exception e) {
                    RTLogger.print(2, "hb failed(1): " + e.getMessage() + " could not detect TLS readiness");
                }
            }
            // The enabled flag is the inverse of getDisabled, and the version literal matches
            // getAgentVersion.
            AgentInfo info = new AgentInfo(socketType, !AgentEngine.getInstance().getDisabled(), "5.11.0", certificateRequest);

            // All optional fields share one try block, so a failure leaves the fields after it
            // unset but the object is still serialised.
            try {
                info.setActionsEnabled(AgentEngine.getInstance().getAgentProperties().isActionsEnabled());
                info.setDeploymentEnabled(AgentEngine.getInstance().getAgentProperties().getNoDeployAllowed());
                info.setHbInterval(AgentEngine.getInstance().getAgentProperties().getHbInterval());
                info.setOfferDataToAnyClusterNode(AgentEngine.getInstance().getAgentProperties().isOfferDataToAnyClusterNode());
                info.setUseFixHostname(AgentEngine.getInstance().getAgentProperties().isFixedName());
                info.setUseFixIP(AgentEngine.getInstance().getAgentProperties().isFixedIP());
                info.setTlsActive(AgentEngine.getInstance().getAgentProperties().isTlsActivated());
                info.setCurrentMode(AgentEngine.getInstance().getMode());
            } catch (Exception e) {
                RTLogger.print(2, "Error adding additional info", e);
            }

            return new GsonBuilder().create().toJson(info);
        }
        return "";
    }

    public AgentOutageSendTask getAgentOutageRepository(){
        return this.m_agentOutagerepository;
    }

    protected static void addTo_LD_LIBRARY_PATH(StringBuilder addDirs) {
        // Works on a full copy of the environment because the fallback in setEnv clears the target
        // map and refills it from this copy.
        try {
            HashMap<String, String> newENV = new HashMap<>();
            newENV.putAll(System.getenv());
            String LD_PATH = newENV.get("LD_LIBRARY_PATH");

            // Nothing is done when LD_LIBRARY_PATH is unset, so the variable is never created
            // here, and a value that already contains the block is left alone.
            if (LD_PATH == null) return;
            if (LD_PATH.contains(addDirs)) return;
            StringBuilder sb = new StringBuilder(LD_PATH);
            // A separator is inserted only for a non-empty value that lacks a trailing one;
            // /usr/lib plus the block gives /usr/lib:<block>, an empty value gives just the block.
            if (!LD_PATH.isEmpty() && !LD_PATH.endsWith(File.pathSeparator)) sb.append(File.pathSeparator);
            sb.append(addDirs);
            LD_PATH = sb.toString();
            newENV.put("LD_LIBRARY_PATH", LD_PATH);
            setEnv(newENV);
        } catch (Throwable e) {
            RTLogger.print(3, "LD_PATH", e);
        }
    }

    @SuppressWarnings("rawtypes")
    protected static void setEnv(Map<String, String> newenv)
    {
        // Writes into the JVM's cached environment maps by reflection; every Throwable is caught
        // and logged at level 3, so callers cannot tell whether it worked.
        try {
            try
            {
                Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
                Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
                theEnvironmentField.setAccessible(true);
                Map<String, String> env = (Map<String, String>) theEnvironmentField.get(null);
                env.putAll(newenv);
                // The case-insensitive map is looked up after the main map was already changed; if
                // that field does not exist, the NoSuchFieldException moves control to the
                // fallback below.
                Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
                theCaseInsensitiveEnvironmentField.setAccessible(true);
                Map<String, String> cienv = (Map<String, String>) theCaseInsensitiveEnvironmentField.get(null);
                cienv.putAll(newenv);
                RTLogger.print(2, "LD_PATH: " + newenv.get("LD_LIBRARY_PATH"));
            }
            catch (NoSuchFieldException e)
            {
                // Fallback: finds the map wrapped by the unmodifiable view that System.getenv
                // returns, then clears and refills it, which is why newenv must hold the whole
                // environment.
                Class[] classes = Collections.class.getDeclaredClasses();
                Map<String, String> env = System.getenv();
                for(Class cl : classes) {
                    if("java.util.Collections$UnmodifiableMap".equals(cl.getName())) {
                        Field field = cl.getDeclaredField("m");
                        field.setAccessible(true);
                        Object obj = field.get(env);
                        Map<String, String> map = (Map<String, String>) obj;
                        map.clear();
                        map.putAll(newenv);
                        RTLogger.print(2, "LD_PATH: " + newenv.get("LD_LIBRARY_PATH"));
                    }
                }
            }
        } catch (Throwable e) {
            RTLogger.print(3, "LD_PATH", e);
        }
    }

    private static void setLogDir(AgentEngine instance) {
        // Uses the configured log directory if it exists or can be created; if creation fails or
        // throws, logging falls back to DIR_MAIN with the same file prefix.
        if (instance.m_properties.getLogDir() != null) {
            File logdir = new File(instance.m_properties.getLogDir());
            if (!logdir.exists()) {
                try {
                    boolean isOK = logdir.mkdirs();
                    // set default instead
                    if (isOK) {
                        RTLogger.setDir(instance.m_properties.getLogDir(), "BOOMAgent_");
                    } else {
                        RTLogger.setDir(instance.DIR_MAIN, "BOOMAgent_");
                    }
                } catch (Throwable e) {
                    // set default instead
                    RTLogger.setDir(instance.DIR_MAIN, "BOOMAgent_");
                }
            } else {
                RTLogger.setDir(instance.m_properties.getLogDir(), "BOOMAgent_");
            }
        } else {
            // default (compatibility)
            RTLogger.setDir(instance.DIR_MAIN, "BOOMAgent_");
        }
    }

    public static boolean isPIDStored() {
        return m_PIDstored;
    }

    /**
     * Runs once from initAgent; on success m_PIDstored is set and the PID is logged next to the
     * value read back from the file.
     */
    public static void storePID() {
        FileOutputStream fos = null;
        try {
            PID = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is usually pid@host on HotSpot, so 4711@myhost becomes 4711; any
            // text up to an opening bracket is dropped as well.
            PID = PID.substring(0, PID.indexOf('@'));
            if (PID.indexOf('[') != -1) PID = PID.substring(PID.indexOf('[') + 1);

            // The file goes into the process's current working directory, not DIR_MAIN.
            File pidf = new File("BOOM_AGENT".toLowerCase() + ".pid");
            fos = new FileOutputStream(pidf);
            fos.write(PID.getBytes());
            fos.close();
            fos = null;

            // reading just in case ;-)
            String checked = "FAILED";
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(pidf);
                // At most 32 bytes are read back; if the file reads back empty, the String
                // constructor throws and the outer catch logs an error, leaving m_PIDstored false.
                byte[] buffer = new byte[32];
                int count = fis.read(buffer);
                checked = new String(buffer, 0, count);
            } finally {
                if (fis!=null) try {fis.close();}catch(Throwable e){}
            }

            m_PIDstored = true;
            RTLogger.print(1, "PID: " + PID + " checked: " + checked);
        } catch (Throwable e) {
            RTLogger.print(1, "ERROR writing PID:" + PID + " ", e);
        } finally {
            if (fos!=null) {try {fos.close();}catch(Throwable e){}}
        }
    }

    public void init() {
        RTLogger.print(1, "\nAgent starting...");
        // initAgent must come first because storePID fills PID, which the environment variables
        // and system properties below export.
        this.initAgent();

        // ExecUtils passes these variables to scripts it launches, so monitors and inventory
        // scripts can find the agent's port, PID, ID, host and IP.
        ExecUtils.addEnvVariable("BOOM_AGENT_PORT=" + m_properties.getAgentPort());
        ExecUtils.addEnvVariable("BOOM_AGENT_PID=" + PID);
        ExecUtils.addEnvVariable("BOOM_AGENT_ID=" + getAgentID());
        ExecUtils.addEnvVariable("BOOM_AGENT_HOST=" + getAgentHostname());
        ExecUtils.addEnvVariable("BOOM_AGENT_IP=" + getAgentIP());
        // Compatibility
        ExecUtils.addEnvVariable("BOOM_AGENT_PORT=" + m_properties.getAgentPort());
        ExecUtils.addEnvVariable("BOOM_AGENT_PID=" + PID);
        ExecUtils.addEnvVariable("BOOM_AGENT_ID=" + getAgentID());
        ExecUtils.addEnvVariable("BOOM_AGENT_HOST=" + getAgentHostname());
        ExecUtils.addEnvVariable("BOOM_AGENT_IP=" + getAgentIP());

        // Exposes the same values as system properties for code inside this JVM; getAgentID and
        // getAgentIP must return non-null here, as System.setProperty rejects null values.
        System.setProperty("BOOM_AGENT_PORT", m_properties.getAgentPort() + "");
        System.setProperty("BOOM_AGENT_PID", PID);
        System.setProperty("BOOM_AGENT_ID", getAgentID());
        System.setProperty("BOOM_AGENT_HOST", getAgentHostname());
        System.setProperty("BOOM_AGENT_IP", getAgentIP());
        // Compatability
        System.setProperty("BOOM_AGENT_PORT", m_properties.getAgentPort() + "");
        System.setProperty("BOOM_AGENT_PID", PID);
        System.setProperty("BOOM_AGENT_ID", getAgentID());
        System.setProperty("BOOM_AGENT_HOST", getAgentHostname());
        System.setProperty("BOOM_AGENT_IP", getAgentIP());

        RTLogger.print(1, "OS name full: " + getAgentOS());
        // init certificate manager
        try {
            // A certificate failure ends the process with the code carried by the exception (41,
            // 43 or 44 from initCertificateManager), or 0 in test mode.
            initCertificateManager();
        } catch (CertificateManagerInitializationException e) {
            e.printStackTrace();
            // set error code 0 if exit in test mode
            System.exit(isJUnitTest() ? 0 : e.getCode());
        }
        // The scheduler must exist before queues, tasks and the heartbeat are added, and before
        // getDisabled can deactivate it.
        this.initScheduler();
        this.initQueues();

        if (getAgentProperties().getMsdMaxPerMin() > 0)
            m_stormDetector.configureDefaults(getAgentProperties().getMsdMaxPerMin(), getAgentProperties().getMsdBlockMin(), getAgentProperties().getMsdQuarantineMin());

        try {
            // Command message types are registered on every start, whether or not a websocket
            // endpoint is started later.
            Map<Integer, Class<?>> typesUsedEventWithoutNetty = new HashMap<>();
            typesUsedEventWithoutNetty.putAll(RCmdMessageTypes.CMD_MESSAGE_TYPES);
            MessageTypesRepository.getInstance().registerMessageTypes(typesUsedEventWithoutNetty);
        } catch (MessageTypeRegistrationException e) {
            RTLogger.print(3, "can't register MessageBase types", e);
        }
        // Submitters start before the policy repository and send task, so internal messages sent
        // later in init are not dropped by the null check in sendInternalMessage.
        this.initSubmitters();

        this.initPolicyRepository();

        this.startSendTask();

        // The socket listener starts only after queues, submitters and the send task are ready to
        // handle what it receives.
        this.startAgent();

        // The comm type is matched as a substring, so every WEBSOCKET variant gets an endpoint.
        if (getAgentProperties().getCommType().contains("WEBSOCKET")) {
            initNettyEndpoint();
            nettyEndpoint.start();
        }

        // A disabled agent still finishes start-up, but its scheduler is deactivated and a
        // severity 2 message is queued.
        if (this.getDisabled()) {
            this.getScheduler().deactivate();
            this.sendInternalMessage("Agent disabled", 2, "BOOM_AGENT", "BOOM_AGENT");
            RTLogger.print(3, "Agent disabled.");
        }

        initHB();

        // The clone notice is sent once and then cleared in the properties so it does not repeat
        // on the next start.
        if (m_properties.getSentAgentClonedMsg() != null) {
            this.sendInternalMessage(m_properties.getSentAgentClonedMsg(), 5, "BOOM_AGENT", "BOOM_AGENT");
            m_properties.setSentAgentClonedMsg(null);
        }

        m_mce.startCleaningTask();

        // Inventory runs its script on a separate thread in the agent group, so start-up does not
        // wait and stop's interrupt reaches it; serverRequest false lets it send a change message.
        Thread inv = new Thread(agentThreadGroup, new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    AgentEngine.inventory(sb, false);
                } catch (Throwable e) {
                    RTLogger.print(3, "Init inventory failed", e);
                }
            }
        });
        inv.start();

        // Both daily tasks are set up with Interval.getDailyInterval(0, 0, 0); the certificate
        // expiry check is added only when TLS is on.
        DailyTask task = new DailyTask("DTC");
        task.setInterval(Interval.getDailyInterval(0, 0, 0));
        this.getScheduler().addTask(task, 0L);

        if (getAgentProperties().isTlsActivated()) {
            AgentCertExpirationCheckTask checkTask = new AgentCertExpirationCheckTask(m_certificateManager, m_properties.getAgentCertExpirationThresholdDays(), "AgentCertExpirationCheckTask");
            checkTask.setInterval(Interval.getDailyInterval(0, 0, 0));
            this.getScheduler().addTask(checkTask, 0L);
        }

        scheduleConnectionCheckAfterTLSSwitchTask();

        // add shutdown hook to cleanup
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        RTLogger.print(1, "Agent started");
        isStarted.set(true);

        // Periodic config dumps are scheduled only when a positive dump period is configured.
        if (m_properties.getDumpConfigSec() != null && m_properties.getDumpConfigSec() > 0) {
            this.getScheduler().addTask(new DumpConfig(), 0L);
        }
    }

    private void initNettyEndpoint() {
        // Only the hostnames and IPs from the accepted-hosts map are passed to the verifier; the
        // current server is passed as a method reference, so the endpoint reads AgentServersInfo
        // each time instead of keeping a snapshot.
        InetSocketAddressVerifier inetSocketAddressVerifier = new InetSocketAddressVerifier(getAcceptedServerHosts(DIR_CONF).keySet());
        nettyEndpoint = new NettyEndpoint(m_certificateManager,
                m_properties,
                m_scheduler,
                deploymentHelper,
                m_policyRepository,
                getServers()::getCurrentServer,
                inetSocketAddressVerifier,
                this);
        nettyEndpoint.init();
    }

    public void scheduleConnectionCheckAfterTLSSwitchTask() {
        // The backup file in the conf directory is the trigger: without it nothing is scheduled,
        // with it a one-shot check runs after settingsTLSSwitchCheckDelayMS (40 minutes by
        // default) on the executor from initScheduler.
        Path backupFile = Paths.get(getInstance().DIR_CONF, "conn_bkp.props");
        if (Files.exists(backupFile)) {
            ConnectionCheckAfterTLSSwitchTask task = new ConnectionCheckAfterTLSSwitchTask(expectedReconnectAfterTLSSwitchMS, backupFile);
            getInstance().getScheduledExecutor().schedule(task, settingsTLSSwitchCheckDelayMS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Static and set only at the end of init; stop does not reset it.
     */
    private static AtomicBoolean isStarted = new AtomicBoolean(false);

    public static AtomicBoolean getIsStarted() {
        return isStarted;
    }

    public void initCertificateManager() throws CertificateManagerInitializationException {
        // With TLS off the field stays as it was, null on a new engine, and every caller of
        // getCertManager must handle that.
        if (getAgentProperties().isTlsActivated()) {
            m_certificateManager = new CertificateManager();
            try {
                // Trust store failures map to code 41, key store creation to 44, and certificate
                // request creation to 43.
                m_certificateManager.initTrustStore(getAgentProperties().getTsFile(), getAgentProperties().getTsPassEncoded());
            } catch (Exception e) {
                e.printStackTrace();
                throw new CertificateManagerInitializationException("Error init certificate manager trust store", 41, e);
            }
            String ksFile = getAgentProperties().getKsFile();
            if (ksFile != null) {
                Path defaultKeyStorePath = Paths.get(ksFile);
                Path backupPath = KeyStoreUtils.getBackupPath(defaultKeyStorePath);
                // A leftover key store backup replaces the main key store file before loading; a
                // failed move is only logged and the current file is used.
                if (Files.exists(backupPath) && Files.isRegularFile(backupPath)) {
                    try {
                        Files.move(backupPath, defaultKeyStorePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                        RTLogger.print(1, "Restored key store from backup");
                    } catch (IOException e) {
                        RTLogger.print(1, "Could not replace default key store with the one from backup", e);
                    }
                }
            }
            try {
                m_certificateManager.initAgentKeyStore("agent",
                        getAgentHostname(),
                        getAgentProperties().getKsFile(),
                        getAgentProperties().getKsPassEncoded(), getAgentProperties().getAllIPs(), getAgentProperties().getAllHostnames());
            } catch (KeyStoreCreationException e) {
                // A key store that failed to build is deleted so the next start creates a fresh
                // one instead of reading a broken file.
                try {
                    Files.deleteIfExists(Paths.get(getAgentProperties().getKsFile()));
                } catch (IOException ex) {
                    RTLogger.print(1, "Could not remove key store " + getAgentProperties().getKsFile() + " on failed key store creation", ex);
                }
                throw new CertificateManagerInitializationException("Error init certificate manager key store", 44, e);
            } catch (Exception e) {
                throw new CertificateManagerInitializationException("Error init certificate manager key store", 44, e);
            }
            try {
                // The request for the agent alias is written as agent.csr next to the key store
                // file on every TLS start.
                byte[] certificateRequest = m_certificateManager.getKsClient().createAgentCertificateRequest("agent", getAgentProperties().getAllIPs(), getAgentProperties().getAllHostnames());
                Files.write(Paths.get(getAgentProperties().getKsFile())
                        .toAbsolutePath().getParent().resolve("agent.csr"), certificateRequest);
            } catch (Exception e) {
                throw new CertificateManagerInitializationException("Error init certificate manager key store", 43, e);
            }
        } else {
            RTLogger.print(1, "TLS is not enabled");
        }
    }

    /**
     * Deletes the key store file and initializes the certificate manager again
     */
    public void recreateKeyStore() {
        // Needs a certificate manager; a delete failure, for example a file that is already gone,
        // is logged and stops the reinitialisation.
        RTLogger.print(1, "Recreating key store");
        try {
             Files.delete(getCertManager().getKsClient().getKeyStorePath());
             initCertificateManager();
        } catch (CertificateManagerInitializationException e) {
            RTLogger.print(1, "Could not initialize certificate manager", e);
        }  catch (IOException e) {
            RTLogger.print(1, "Could not recreate key store", e);
        }
    }

    public void initParameters() throws IOException {
        // printout config to the log (for check up )
        printConfToLog(true);

        m_properties = new AProperties(DIR_CONF);

        System.out.println("Agent starting. Hostname:"+m_properties.getThisHostname()+" IP:"+m_properties.getAgentIP()+" ID:"+m_properties.getAgentID());

        // CHECK environment
        Env.getInstance();

        // reload prev jars
        this.loadJars();

        // Jars are loaded before the DDF is read and the server list is built from the properties.
        m_DDF = new DDF(BM.agentDDF_file);

        // servers info
        ServerInfo mainServer = new ServerInfo(
                m_properties.getMainServerHost(),
                m_properties.getMainServerIP(),
                m_properties.getMainServerPort(),
                m_properties.getMainServerWsPort() == null ? -1 : m_properties.getMainServerWsPort(),
                ServerType.STANDARD,
                m_properties.getMainServerIpMask(),
                null,
                m_properties.isTlsActivated() ? "wss" : "ws",
                m_properties.getHbInterval()
        );
        servers = new AgentServersInfo(mainServer, m_properties.getHbReconnect());
        // ADD BACKUP SERVER
        if (m_properties.getBackupServerHost() != null && m_properties.getBackupServerIp() != null && m_properties.getBackupServerPort() != null
                && (!m_properties.getBackupServerHost().isEmpty() || !m_properties.getBackupServerIp().isEmpty())) {
            ServerInfo backUpServer = new ServerInfo(
                    m_properties.getBackupServerHost(),
                    m_properties.getBackupServerIp(),
                    m_properties.getBackupServerPort(),
                    m_properties.getMainServerWsPort() == null ? -1 : m_properties.getMainServerWsPort(),
                    ServerType.BACKUP,
                    m_properties.getBackupServerIpMask(),
                    null,
                    m_properties.isTlsActivated() ? "wss" : "ws",
                    m_properties.getHbInterval()
                    );
            servers.setBackupMasterServer(backUpServer);
        }
    }

    public void loadJars() {
        // Creates the jars directory if needed and keeps only .jar files for the class path.
        File jarsDir = new File(DIR_JARS);
        if (!jarsDir.exists()) jarsDir.mkdirs();
        File[] files = jarsDir.listFiles();
        List<File> jarsOnly = new ArrayList<File>();
        for (File file : files) {
            if (file.getName().endsWith(".jar")) jarsOnly.add(file);
        }
        // update java.library.path
        try {
            StringBuilder sb = new StringBuilder(System.getProperty("java.library.path"));
            int ldPathLength = sb.length();
            // Subdirectories found under the relative spi directory are added to
            // java.library.path; the change is logged only when the length grew, and all errors in
            // this step are ignored.
            ExecUtils.addSubDirs(sb, new File("spi"));

            // set new java.library.path, log it only if it has been changed
            System.setProperty("java.library.path", sb.toString());
            java.lang.reflect.Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
            if (ldPathLength != sb.length()) {
                RTLogger.print(2, "LDP now: " + sb.toString());
            }
        } catch (Throwable e) {
            // ignored
        }
        try {
            // Failures here are logged and start-up goes on without those jars.
            ClassPathLoader.addFiles(jarsOnly);
        } catch (IOException e) {
            RTLogger.print(2, "Reloading of JAR files failed", e);
        }
    }

    public
    void initScheduler() {
        // The scheduler's capacity comes from the configured maximum of monitors; it runs on its
        // own thread in the agent group so stop can interrupt it.
        m_scheduler = new Scheduler(getMaxActiveMonitorsAllowed());
        schedulerThread = new Thread(agentThreadGroup, m_scheduler);
        schedulerThread.setName("AgentScheduler");
        schedulerThread.start();
        // This executor runs one-shot work such as the TLS switch check; stop shuts it down with
        // shutdownNow.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public
    Thread getSchedulerThread() {
        return schedulerThread;
    }

    /**
     * Synchronized because pendingUpdates calls it from heartbeat handling while init may also be
     * running it; any previous heartbeat task is removed by name first.
     */
    public synchronized void initHB() {
        if (m_hb != null) this.getScheduler().removeTask(m_hb.getName());
        // Websocket-only comm types get no heartbeat task, and modes of 7 or more get none either.
        if ("WEBSOCKET_ONLY".equals(m_properties.getCommType()) || "WEBSOCKET_TLS_ONLY".equals(m_properties.getCommType())) {
            RTLogger.print(2, "   ignore starting HB for WEBSOCKET_ONLY comm type");
        } else if (this.getMode() < 7) {
            if ("HTTPS".equalsIgnoreCase(m_properties.getCommType()) || "HTTP".equalsIgnoreCase(m_properties.getCommType())) {
                m_hb = new HB_HTTPS();
                RTLogger.print(2, m_properties.getCommType() + " heartbeat started");
                this.getScheduler().removeTask(m_hb.getName());
                // The start time passed is one heartbeat interval in the past.
                this.getScheduler().addTask(m_hb, System.currentTimeMillis() - m_hb.getInterval());
            } else {
                m_hb = new HB();
                this.getScheduler().removeTask(m_hb.getName());
                this.getScheduler().addTask(m_hb, System.currentTimeMillis() - m_hb.getInterval());
            }
        }

    }

    public void initAgent() {
        storePID();
        // A port of 0 or below turns a listener off.
        boolean startPlainSocket = m_properties.getAgentPort() > 0;
        boolean startTlsSocket = m_properties.getAgentTlsPort() > 0;
        boolean plainSocketOnlyLocalIP = false;
        // With websocket-only comm types the TLS listener is skipped even when a TLS port is set,
        // and the plain listener is restricted to the local IP.
        if (startTlsSocket && ("WEBSOCKET_ONLY".equals(m_properties.getCommType()) || "WEBSOCKET_TLS_ONLY".equals(m_properties.getCommType()))) {
            startTlsSocket = false;
            plainSocketOnlyLocalIP = true;
            RTLogger.print(1, "Pure TLS port listener will be not activated with COMM_TYPE=" + m_properties.getCommType());
            RTLogger.print(1, "Plain port will be activated only on local IP");
        }
        m_agent = new Agent(getAcceptedServerHosts(DIR_CONF), startTlsSocket, startPlainSocket, plainSocketOnlyLocalIP);
    }

    public void startAgent() {
        // Only the plain port decides whether the listener thread is started, even if initAgent
        // enabled the TLS listener.
        if (m_properties.getAgentPort() > 0) {
            Thread tr = new Thread(agentThreadGroup, m_agent, "AgentSocketServer");
            tr.start();
        } else {
            RTLogger.print(1, "Agent port: (%s) - no socket listener started", m_properties.getAgentPort());
        }
    }

    public void initQueues() {
        // The monitor and message queues are sized by the maximum message count, the performance
        // queue by the maximum performance record count.
        monitorQueue = new SendBuffer(Paths.get(DIR_MAIN).resolve("monq.dat").toString(), m_properties.getMaxMessages());
        msgBuffer = new MsgBuffer(Paths.get(DIR_MAIN).resolve(BM.msgBuffer_msgq_dat).toString(), m_properties.getMaxMessages());
        finishAlertsQueue = new SendBufferFA(null, m_properties.getMaxMessages()); // no file given, finish alerts are kept in memory
        perfQueue = new SendPerfBuffer(Paths.get(DIR_MAIN).resolve(BM.perfBuffer_msgq_dat).toString(), m_properties.getMaxPerfRecords());
    }

    void startSendTask() {
        // Any earlier send task is removed by name before a new one is chosen, so repeated calls
        // do not stack tasks.
        if (sendTask != null) m_scheduler.removeTask(sendTask.getName());
        if (this.getMode() < 7) {
            // HTTP and HTTPS use SendTask_HTTP, SOCKET and TLS use SendTask, any other type only
            // logs; nothing is started in modes of 7 or more.
            if ("HTTPS".equalsIgnoreCase(m_properties.getCommType()) || "HTTP".equalsIgnoreCase(m_properties.getCommType())) {
                sendTask = new SendTask_HTTP(this);
                m_scheduler.addTask(sendTask, 0L);
                RTLogger.print(2, m_properties.getCommType() + " submitter started.");
            } else if ("SOCKET".equalsIgnoreCase(m_properties.getCommType()) || "TLS".equalsIgnoreCase(m_properties.getCommType())) {
                sendTask = new SendTask();
                m_scheduler.addTask(sendTask, 0L);
                RTLogger.print(2, m_properties.getCommType() + " submitter started.");
            } else {
                RTLogger.print(2, m_properties.getCommType() + " submitter found");
            }
        }
    }

    public
    void initPolicyRepository() {
        // The calc engines are created with the repository before its init runs, and the
        // known-policy counts are logged afterwards.
        m_policyRepository = PolicyRepository.getInstance();
        // init calc engine
        this.initCalcEngines(m_policyRepository);
        m_policyRepository.init();

        RTLogger.print(1, "Monitor Policies found: " + m_policyRepository.m_knownMonitors.size());
        RTLogger.print(1, "Indication Policies found: " + m_policyRepository.m_knownMsgPolicies.size());
    }

    public
    void initCalcEngines(PolicyRepository pr) {
        m_ce = new CalcEngine(pr);
        m_mce = new MsgCalcEngine(pr);
    }

    public
    void initSubmitters() {
        // Two independent threads in the agent group: one for monitor values, one for messages.
        m_submitter = new Submitter();
        Thread tr = new Thread(agentThreadGroup, m_submitter, "MonSubmitter");
        tr.start();
        m_msgSubmitter = new MsgSubmitter();
        Thread msgSubmitterThread = new Thread(agentThreadGroup, m_msgSubmitter, "MsgSubmitter");
        msgSubmitterThread.start();

    }

    public
    int getProtocolVersion() {
        // TLS forces protocol version 1 whatever is configured.
        return m_properties.isTlsActivated() ?  1 : m_properties.getProtocolVersion();
    }

    public
    MessageStormFilter getMessageStormFilter() {
        return m_stormDetector;
    }

    public
    Submitter getSubmitter() {
        return m_submitter;
    }

    public
    MsgSubmitter getMsgSubmitter() {
        return m_msgSubmitter;
    }

    public
    SendBuffer getMonitorQueue() {
        return monitorQueue;
    }

    public
    SendPerfBuffer getPerfQueue() {
        return perfQueue;
    }

    public
    SendBufferFA getFAQueue() {
        return finishAlertsQueue;
    }

    public
    MsgBuffer getMessageQueue() {
        return msgBuffer;
    }

    public
    String getAgentHostname() {
        // Returns localhost before properties exist; a configured localhost is re-resolved on each
        // call unless a fixed name is set.
        if (m_properties == null) return "localhost";
        if (m_properties.getThisHostname().equals("localhost") && !m_properties.isFixedName()) {
            m_properties.resolveHostname();
        }
        return m_properties.getThisHostname();
    }

    public
    String getAgentIP() {
        return m_properties.getAgentIP();
    }

    public
    String getAgentID() {
        return m_properties.getAgentID();
    }

    public
    String getAgentOS() {
        return m_properties.getAgentOS();
    }

    public
    int getAgentPort() {
        return m_properties.getAgentPort();
    }

    public
    String getAgentVersion() {
        return "5.11.0";
    }

    public
    AProperties getAgentProperties() {
        return m_properties;
    }

    public
    Scheduler getScheduler() {
        return m_scheduler;
    }

    public
    CalcEngine getCalcEngine() {
        return m_ce;
    }

    public
    MsgCalcEngine getMsgCalcEngine() {
        return m_mce;
    }

    public
    PolicyRepository getPolicyRepository() {
        return m_policyRepository;
    }

    public
    List<String> getClusterNodes() {
        return m_properties.getClusterNodes();
    }

    public
    DDF getDDF() {
        return m_DDF;
    }

    public
    boolean getDisabled() {
        return m_properties.getDisabled();
    }

    public boolean isFixedIPUsed() {
        return m_properties.isFixedIP();
    }

    public boolean isFixedHostnameUsed() {
        return m_properties.isFixedName();
    }

    public void setDisabled(boolean disabled) {
        // test changes
        if (m_properties.getDisabled() == disabled) return;
        m_properties.setDisabled(disabled);
        m_properties.save();
        if (disabled) {
            // Disabling deactivates the scheduler, clears the tracker's expected events and sends
            // severity 2; enabling reactivates it and sends severity 1.
            this.getScheduler().deactivate();
            Tracker.m_expectedEvents.clear();
            this.sendInternalMessage("Agent disabled", 2, "BOOM_AGENT", "BOOM_AGENT");
            RTLogger.print(3, "Agent deactivated.");
        } else {
            this.getScheduler().activate();
            this.sendInternalMessage("Agent enabled", 1, "BOOM_AGENT", "BOOM_AGENT");
            RTLogger.print(3, "Agent re-activated.");
        }
    }

    public void setID(String id) {
        m_properties.setAgentID(id);
        m_properties.save();
    }

    @Override
    public int getMode()//Agent mode status
    {
        return m_properties.getMode();
    }

    @Override
    public void setMode(int modeStatus) {
        m_properties.setMode(modeStatus);
    }

    public void setSharedIP(boolean isSharedIP) {
    }

    public
    void setAgentIP(String ip) {
        m_properties.setAgentIP(ip);
        m_properties.save();
        RTLogger.print(2, "new IP stored: " + ip);
    }

    public
    void setAgentHost(String host) {
        m_properties.setAgentHost(host);
        m_properties.save();
        RTLogger.print(2, "new local Hostname stored: " + host);
    }

    @Override
    public boolean pendingUpdates() {
        try {
            // A missing or stopped heartbeat in modes below 7 is restarted, and true is returned
            // so the server polls at once.
            if (getMode() < 7 && (m_hb == null || m_hb.isStopped())) {
                // no send thread, HB was started
                initHB();
                return true;
            }
            if (getMonitorQueue().size() > 0 || getMessageQueue().size() > 0) {
                long minTime = Integer.MAX_VALUE;
                { // monitors
                    // Only the head element of each queue is inspected, and only when it is an
                    // MMObject.
                    Object obj = getMonitorQueue().m_queue.peek();
                    if (obj != null && obj instanceof MMObject) {
                        MMObject mmo = (MMObject) obj;
                        minTime = Math.min(minTime, mmo.p1_time);
                    }
                }
                { // messages
                    Object obj = getMessageQueue().m_queue.peek();
                    if (obj != null && obj instanceof MMObject) {
                        MMObject mmo = (MMObject) obj;
                        minTime = Math.min(minTime, mmo.p1_time);
                    }
                }
                // The wait limit is three heartbeat intervals: at 60 seconds it is 180000 ms, so a
                // head queued 4 minutes ago turns polling on.
                long maxTime = getAgentProperties().getHbInterval() * 1000L * 3;
                if (minTime < System.currentTimeMillis() - maxTime) {
                    RTLogger.print(2, "Polling activated.");
                    return true;
                }
            }
        } catch (Throwable e) {
            RTLogger.print(3, "error 510", e);
        }
        // The final fallback covers all four buffers, including finish alerts and performance
        // data, but counts only in mode 2 or above.
        boolean buffersAreNotEmpty
                = monitorQueue.size() > 0
                || msgBuffer.size() > 0
                || finishAlertsQueue.size() > 0
                || perfQueue.size() > 0;
        if (getMode() >= 2 && buffersAreNotEmpty) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void fetchRemoteUpdates(SDataInputStream in, SDataOutputStream out) {
        try {
            // One worker serves all requests of this call.
            AgentWorker worker = new AgentWorker(null, Collections.emptyMap());
            // upper bound of requests handled in one call
            int countMax = 1000;
            do {
                // The agent writes 3 before handling each request and keeps going while the server
                // sends 2; after 1000 requests, or while a deployment runs, it writes 0 and
                // returns.
                if (countMax > 0 && !deploymentHelper.isDeploymentRunning()) {
                    out.write('3');
                    worker.processIncomingData(out, in);
                    countMax--;
                } else {
                    out.write('0');
                    return;
                }
            }
            while (in.read() == '2');
        } catch (IOException e) {
            RTLogger.print(2, "Error read server socket", e);
        }
    }

    public
    int getMaxActiveMonitorsAllowed() {
        return m_properties.getMaxSymMonitors();
    }

    public
    void sendInternalMessage(String text, int severity, String msggrp, String object) {
        // Messages sent before initSubmitters runs are dropped silently.
        if (getMsgSubmitter() != null) {
            Message m = new Message("BOOM_AGENT", object, text, System.currentTimeMillis());
            m.setOptional(severity, msggrp, getAgentHostname());
            getMsgSubmitter().submitInternal(m);
        }
    }

    public
    void sendInternalMessageDupl(String text, int severity, String msggrp, String object) {
        if (getMsgSubmitter() != null) {
            Message m = new Message("BOOM_AGENT", object, text, System.currentTimeMillis());
            m.setOptional(severity, msggrp, getAgentHostname());
            // The key is host:application:group:object, so repeated calls with the same group and
            // object carry the same key.
            m.p8_messageKey = new StringBuilder(getAgentHostname())
                    .append(':').append("BOOM_AGENT")
                    .append(':').append(msggrp)
                    .append(':').append(object)
                    .toString();
            getMsgSubmitter().submitInternal(m);
        }
    }

    public void sendEmergency(String text, int severity, String msggrp, String object) {
        // Bypasses the submitter and puts the message straight into the message queue as an
        // emergency, so it works before submitters exist but needs an engine from getInstance.
        Message m = new Message("BOOM_AGENT", object, text, System.currentTimeMillis());
        m.setOptional(severity, msggrp, getAgentHostname());
        // The message key ends with the severity name from Severity.getSeverity, while the ack key
        // ends with <*> in that place.
        m.p8_messageKey = new StringBuilder(getAgentHostname())
                .append(':').append("BOOM_AGENT").append(':').append(msggrp).append(':').append(object)
                .append(':').append(Severity.getSeverity(severity)).toString();
        m.p9_ackKey = new StringBuilder(getAgentHostname())
                .append(':').append("BOOM_AGENT").append(':').append(msggrp).append(':').append(object)
                .append(':').append("<*>").toString();

        AgentEngine.getInstance().getMessageQueue().putEmergency(m);
    }

    @Override
    public
    void sendMessage(String node, String application, String msggrp, String object, String text, String severity, HashMap optVars) {
        // Null fields become empty strings and a null severity becomes unknown; an empty node is
        // replaced by the agent hostname.
        if (application == null) application = "";
        if (msggrp == null) msggrp = "";
        if (object == null) object = "";
        if (severity == null) severity = "unknown";

        Message m = new Message(application, object, text, System.currentTimeMillis());
        if (node == null || node.length() == 0) node = getAgentHostname();
        m.setOptional(severity, msggrp, node);

        if (optVars != null && !optVars.isEmpty()) {
            for (Iterator<Map.Entry<Object, Object>> it = optVars.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Object, Object> entry = it.next();
                // Non-string keys or values are turned into text by concatenation, so a null value
                // is stored as the text null.
                if (entry.getKey() instanceof String && entry.getValue() instanceof String)
                    m.putOptions((String) entry.getKey(), (String) entry.getValue());
                else m.putOptions("" + entry.getKey(), "" + entry.getValue());
            }
        }

        // Unlike sendInternalMessage there is no null check, so initSubmitters must have run.
        getMsgSubmitter().submit(m);
    }

    public
    void storeProps() {
        m_properties.save();
    }

    public
    int stop() {
        // deactivate scheduler
        this.getScheduler().deactivate();
        // stop agent's main socket
        this.shutdownServerSocket();
        this.storeQueues();
        if (nettyEndpoint != null) {
            nettyEndpoint.stop();
        }
        if (agentThreadGroup != null) {
            agentThreadGroup.interrupt();
        }
        if (m_stormDetector != null) {
            m_stormDetector.stop();
        }
        getScheduler().stopScheduler();

        scheduledExecutor.shutdownNow();
        // Removing the hook stops it from running again when the JVM exits after this stop.
        if (shutdownHook != null)
            Runtime.getRuntime().removeShutdownHook(shutdownHook);

        // Replacing the logging setup with a NullConfiguration and closing that context shuts down
        // the log4j output.
        LoggerContext loggerContext = Configurator.initialize(new NullConfiguration());
        if (loggerContext != null) {
            loggerContext.close();
        }

        return 0;
    }

    public void shutdownServerSocket() {
        if (m_agent != null)
            m_agent.shutdown();
        RTLogger.print(1, "Main socket closed");
    }

    public void storeQueues() {
        // store message queue and the rest
        if (m_isQueueStored.compareAndSet(false, true)) {
            if (getMessageQueue() != null)
                getMessageQueue().storeInFile();
            if (getMonitorQueue() != null) {
                getMonitorQueue().storeInFile();
            }
            // The finish-alerts queue is not written, as it was created without a file.
            if (getPerfQueue() != null)
                getPerfQueue().storeInFile();
        }
    }

    public AtomicBoolean m_isQueueStored = new AtomicBoolean(false);

    public
    void setLastTimeOnline() {
        m_lastTimeOnline = System.currentTimeMillis();
        return;
    }

    public long getTimeFromLastServerPing() {
        return System.currentTimeMillis() - m_lastTimeOnline;
    }

    @Override
    public
    boolean needsToBeChecked() {
        // True once more than one heartbeat interval has passed since the last server contact; at
        // a 60-second interval that is 60000 ms.
        return System.currentTimeMillis() - m_lastTimeOnline > (getAgentProperties().getHbInterval() * 1000);
    }

    public static void inventory(StringBuilder sb, boolean serverRequest) throws IOException {
        // Reads the static engine, so an engine must exist; sb collects key=value lines and also
        // goes back to the caller when the server asked for it.
        sb.append("ID=" + m_engine.getAgentID()).append('\n');
        sb.append("VERSION=" + m_engine.getAgentVersion()).append('\n');
        sb.append("HOSTNAME=" + m_engine.getAgentHostname()).append('\n');
        sb.append("IP=" + m_engine.getAgentIP()).append('\n');
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        sb.append("OS.NAME=" + os.getName()).append('\n');
        sb.append("OS.VERSION=" + os.getVersion()).append('\n');
        sb.append("OS.ARCH=" + os.getArch()).append('\n');
        sb.append("HW.CPUN=" + os.getAvailableProcessors()).append('\n');
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        sb.append("JAVA.HOME=" + System.getProperty("java.home")).append('\n');
        sb.append("JAVA.VMNAME=" + runtimeBean.getVmName()).append('\n');
        sb.append("JAVA.VMVENDOR=" + runtimeBean.getVmVendor()).append('\n');
        sb.append("JAVA.VMVER=" + runtimeBean.getVmVersion()).append('\n');
        String commType = AgentEngine.getInstance().getAgentProperties().getCommType();
        sb.append("COMM_TYPE=").append(commType).append("\n");
        // TLS comm types add trust store and key store certificate lines.
        if (commType.startsWith("TLS")) sb.append(getAgentCertificateInventory());
        ExecResult er = null;
        // When SystemUtils.OS is 1 the go.cmd script runs, otherwise go.sh through sh; both run in
        // FILE_SPI_DIR with a limit of 300.
        if (SystemUtils.OS != 1) {
            er = ExecUtils.exec2("sh inventory/go.sh", m_engine.FILE_SPI_DIR, 300);
        } else {
            er = ExecUtils.exec2("inventory\\go.cmd", m_engine.FILE_SPI_DIR, 300);
        }
        // Script output is kept only when the exit code is 0; error lines are logged one by one.
        if (er.resultCode == 0) {
            for (String str : er.m_outMessages) {
                sb.append(str).append('\n');
            }
            for (String str : er.m_errorMessages) {
                RTLogger.print(3, "Inventory silently failed: " + str);
            }
        } else {
            RTLogger.print(3, "Inventory failed: " + er.getOutputSingleLine());
        }

        String inventoryFilename = m_engine.DIR_CONF + File.separator + "inventory.dat";
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // Only the MD5 of the full text is stored in inventory.dat; a changed or missing
            // digest is rewritten, and a change message is sent unless the server made the
            // request.
            String runtime = ShabalUtils.getMD5(sb.toString());
            String stored = null;
            File stFile = new File(inventoryFilename);
            if (stFile.exists()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                fis = new FileInputStream(stFile);
                byte[] buffer = new byte[512];
                int c = -1;
                while ((c = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, c);
                }
                stored = bos.toString();
                if (!runtime.equals(stored)) {
                    if(!serverRequest) sendInventoryMessage(runtime);
                    fos = new FileOutputStream(stFile);
                    fos.write(runtime.getBytes());
                }
            } else {
                if(!serverRequest) sendInventoryMessage(runtime);
                fos = new FileOutputStream(stFile);
                fos.write(runtime.getBytes());
            }
        } catch (Throwable e) {
            // silently ignore
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (Throwable e) {
            }
            if (fis != null) try {
                fis.close();
            } catch (Throwable e) {
            }
        }
    }

    private static String getAgentCertificateInventory() {
        StringBuilder sb = new StringBuilder();
        try {
            CertificateManager certManager = AgentEngine.getInstance().getCertManager();
            // Errors are logged and the lines gathered so far are returned, so partial output is
            // possible.
            if (certManager != null) {
                TrustStoreClient tsClient = certManager.getTsClient();
                if (tsClient != null) {
                    List<BasicCertificateInfo> certificatesInfo = tsClient.getCertificatesInfo();
                    String tsInfo = certificatesInfo.stream().map(info -> certInfoToInventory("TS.", info)).collect(Collectors.joining());
                    sb.append(tsInfo);
                }
                KeyStoreClient ksClient = certManager.getKsClient();
                if (ksClient != null) {
                    List<BasicCertificateInfo> certificatesInfo = ksClient.getCertificatesInfo();
                    String ksInfo = certificatesInfo.stream().map(info -> certInfoToInventory("KS.", info)).collect(Collectors.joining());
                    sb.append(ksInfo);
                }
            }
        } catch (Exception e) {
            RTLogger.print(3, "Could not get certificate info inventory", e);
        }
        return sb.toString();
    }

    private static String certInfoToInventory(String prefix, BasicCertificateInfo info) {
        StringBuilder sb = new StringBuilder();
        // Each certificate gives three lines with the prefix and alias, for example
        // KS.agent.ISSUER, KS.agent.EXPIRATION and KS.agent.SHA256; the expiry is the UTC calendar
        // day in ISO form.
        LocalDate ld = info.getValidTo().toInstant().atOffset(ZoneOffset.UTC).toLocalDate();
        String expirationDate = DateTimeFormatter.ISO_LOCAL_DATE.format(ld);
        sb.append(prefix).append(info.getAlias()).append(".ISSUER=").append(info.getIssuerName()).append("\n");
        sb.append(prefix).append(info.getAlias()).append(".EXPIRATION=").append(expirationDate).append("\n");
        sb.append(prefix).append(info.getAlias()).append(".SHA256=").append(info.getSHA256Fingerprint()).append("\n");
        return sb.toString();
    }

    private static void sendInventoryMessage(String md5) {
        Message m = new Message("BOOM_AGENT", "INVENTORY", "Inventory change detected\n" + md5, System.currentTimeMillis());
        m.setOptional(1, "BOOM_AGENT", m_engine.getAgentHostname());
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String date = sdf.format(new Date());
        // The message key ends with the digest, so each distinct inventory gets its own key, while
        // the ack key uses <*> to match them all.
        String keyMain = new StringBuilder().append(m_engine.getAgentHostname()).append(":").append("BOOM_AGENT").append(":INVENTORY:").toString();
        m.p8_messageKey = keyMain + md5;
        m.p9_ackKey = keyMain + "<*>";
        // The auto action with a timeout of 30 is attached to the change message; DATE is local
        // time in yyMMddHHmmss form.
        m.p11_2_autoActionTimeout = 30;
        m.p11_autoAction = "BOOM_AGENT GET_DETAILS";
        m.m_internalMsg = true;
        m.putOptions("MD5", md5);
        m.putOptions("DATE", date);
        AgentEngine.getInstance().getMsgSubmitter().submitInternal(m);
    }

    public
    HB getHB() {
        return m_hb;
    }


    /**
     * @param args - -version prints the agent version and exits
     */
    public static void main(String[] args) {
        try {
            if (args != null && args.length == 1 && args[0].equalsIgnoreCase("-version")) {
                System.out.println("5.11.0");
                System.exit(0);
            }

            getInstance();
            // Watchdog loop: every 5 seconds a stopped scheduler is restarted on a new thread in
            // the agent group.
            while (true) {
                try {
                    while (true) {
                        Thread.sleep(5000);
                        if (m_engine.getScheduler().isStopped()) {
                            RTLogger.print(1, "Trying to restart Scheduler");
                            Thread sch = new Thread(m_engine.agentThreadGroup, m_engine.getScheduler());
                            sch.setName("Scheduler");
                            sch.start();
                        }
                    }

                } catch (Exception e) {
                    RTLogger.print(1, "Error", e);
                    try {
                        RTLogger.print(1, "Trying to send data to the server");
                        getInstance().sendTask.onGetData();
                    } catch (Exception e1) {
                        RTLogger.print(1, "Error", e1);
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            System.err.println(String.format("Wrong jre (?): %s version: %s", System.getProperty("java.vendor"), System.getProperty("java.version")));
        } catch (Exception e) {
            try {
                e.printStackTrace();
                // Other start-up errors are logged in the current directory with an ERROR prefix,
                // as the configured log directory may not be set yet.
                RTLogger.setDir(".", "BOOMAgent_ERROR");
                RTLogger.print(1, "Error init", e);
                RTLogger.flush();
            } catch (Exception e1) {
            }

        } finally {
            RTLogger.print(1, "AGENT TERMINATED.");
            RTLogger.flush();
        }

    }

    public void setSlaveServerHost(ServerInfo slaveServer) {
        // A slave without a public IP is rejected after being marked SLAVE; otherwise a missing
        // host defaults to the IP and a missing netty port to the main server's websocket port.
        slaveServer.setType(ServerType.SLAVE);
        if (slaveServer.getPublicIP() == null || slaveServer.getPublicIP().isEmpty()) {
            RTLogger.print(2, "Slave server IP cannot be null.");
        } else {
            if (slaveServer.getHost() == null || slaveServer.getHost().isEmpty()) {
                slaveServer.setHost(slaveServer.getPublicIP());
            }
            if (slaveServer.getNettyPort() <= 0) {
                slaveServer.setNettyPort(AgentEngine.getInstance().getAgentProperties().getMainServerWsPort());
            }

            RTLogger.print(1, "Slave server info: " + slaveServer.getHost() + ":" + slaveServer.getPort() + " (" + slaveServer.getPublicIP() + ")");
            RTLogger.print(2, "Slave server extended info: nettyPort=" + slaveServer.getNettyPort() + " protocol=" + slaveServer.getProtocol());

            servers.setSlaveServer(slaveServer);
            // add valid host
            getAgent().addValidHost(slaveServer.getPublicIP());
            // The websocket endpoint is created only when absent and the slave has a protocol; an
            // existing endpoint is started again.
            if (nettyEndpoint == null) {
                if (slaveServer.getProtocol() != null) {
                    initNettyEndpoint();
                    nettyEndpoint.start();
                } else {
                    RTLogger.print(1, "Netty endpoint is not initialized. Switch to the new server without WS/WSS channel ?");
                }
            } else {
                nettyEndpoint.start();
            }
        }
    }

    public Agent getAgent() {
        return m_agent;
    }

    public AgentServersInfo getServers() {
        return servers;
    }

    public CertificateManager getCertManager() {
        return m_certificateManager;
    }

    public DeploymentHelper getDeploymentHelper() {
        return deploymentHelper;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public void restart() throws IOException {
        RTLogger.print(1, "Agent restarting.");
        // Queues are stored after a one-second pause, so the later stop in the new process cycle
        // will not store them again.
        this.sendInternalMessage("Agent restarting.", 1, "RESTART", "AGENT");
        File f = new File(".");
        try {
            Thread.sleep(1000);
            this.storeQueues();
        } catch (Throwable e1) {
            RTLogger.print(1, "-e-", e1);
        }
        String osName = "undefined";
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            osName = os.getName();
            RTLogger.print(1, "OS: " + osName);
        } catch (Throwable e) {
        }
        ExecResult er = null;
        try {
            // When SystemUtils.OS is 2 the launcher script is called with -restart; on FreeBSD it
            // is detached with nohup in the background, and a non-zero result sends a
            // restart-failed message.
            if (SystemUtils.OS == 2) {
                if ("freebsd".equalsIgnoreCase(osName)) {
                    er = ExecUtils.exec2("sh -c \"nohup ./" + BM.PRODUCT_lowercase + "_agt -restart 1>/dev/null 2>&1 &\"", f, 10);
                } else {
                    er = ExecUtils.exec2("sh -c \"./" + BM.PRODUCT_lowercase + "_agt -restart\"", f, 10);
                }
                RTLogger.print(1, "Restart command RC: " + er.resultCode);
                RTLogger.print(1, "Restart command OUT: " + er.getOutput());
                if (er.resultCode != 0) {
                    this.sendInternalMessage("Agent restart failed. " + er.getOutput(), 2, "RESTART", "AGENT");
                }
            } else if (SystemUtils.OS == 1) {
                RTLogger.print(1, "Calling: cmd.exe /C start /i " + BM.PRODUCT_lowercase + "_agt.cmd -restart");
                Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", "start /i " + BM.PRODUCT_lowercase + "_agt.cmd -restart"});
            }

        } catch (Throwable e) {
            RTLogger.print(1, "-e-", e);
        }
        // On FreeBSD, if this process is still alive 30 seconds later, the restart is treated as
        // failed and the socket listener is rebuilt and started again.
        if ("freebsd".equalsIgnoreCase(osName)) {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
            }
            RTLogger.print(1, "Restart command did not work.");
            if (er != null) {
                RTLogger.print(1, "RC=" + er.resultCode + " STDOUT: " + er.toString() + " STDERR: " + er.toStringOnError());
            }
            try {
                this.initAgent();
                this.startAgent();
            } catch (Throwable e) {
                RTLogger.print(2, "", e);
            }
        }
    }

    public long getLastTimeOnline() {
        // Takes the later of the engine's own timestamp and the heartbeat's last real contact; 0
        // stands for no heartbeat.
        return Math.max(m_lastTimeOnline, m_hb == null ? 0 : m_hb.getLastTimeRealOnline());
    }

    private static boolean isJUnitTest() {
        return test;
    }

    public NettyEndpoint getNettyEndpoint() {
        return nettyEndpoint;
    }

    public Map<String, String> getAcceptedServerHosts(String confDir) {
                // The map is used as a set: keys are lowercased hosts or IPs and every value is
                // null.
                Map<String, String> hosts = new HashMap<>();
                File f = new File(confDir);
                File cfg = new File(f, "hosts.cfg");
                if (cfg.exists()) {
                    try (FileReader in = new FileReader(cfg)) {
                        try (BufferedReader br = new BufferedReader(in)) {
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                // Each line of hosts.cfg is trimmed and lowercased; read errors
                                // are logged and the built-in entries below are still added.
                                hosts.put(line.trim().toLowerCase(), null);
                            }
                        }
                    } catch (Exception e) {
                        RTLogger.print(4, "Reading configuration error.", e);
                    }
                }
                // Calling getInstance here needs servers from initParameters; during start-up it
                // returns the engine under construction instead of recursing.
                AProperties props = getInstance().getAgentProperties();
                // Loopback names, this agent's hostname and IP, the main and backup servers and
                // cluster nodes are always accepted.
                hosts.put("127.0.0.1", null);
                hosts.put("localhost", null);
                hosts.put("0:0:0:0:0:0:0:1", null);
                hosts.put("::1", null);
                hosts.put(getInstance().getAgentHostname().toLowerCase(), null);
                hosts.put(props.getAgentIP().toLowerCase(), null);
                ServerInfo mainServer = getInstance().getServers().getMainServer();
                if(mainServer != null) {
                    if(mainServer.getHost() != null) {
                        hosts.put(mainServer.getHost().toLowerCase(), null);
                    }
                    if(mainServer.getPublicIP() != null) {
                        hosts.put(mainServer.getPublicIP().toLowerCase(), null);
                    }
                }
                if (props.getBackupServerIp() != null)
                    hosts.put(props.getBackupServerIp(), null);
                if (props.getBackupServerHost() != null)
                    hosts.put(props.getBackupServerHost(), null);
                List<String> clusterNodes = getInstance().getClusterNodes();
                for (String clusterNode : clusterNodes) {
                    if (clusterNode != null)
                        hosts.put(clusterNode.toLowerCase(), null);
                }

        return hosts;
    }

    /**
     * Digest of agent.conf at its last full logging, used to avoid repeating the whole file.
     */
    private String hashConf = null;

    public void printConfToLog(boolean force) {
        try {
            // The full file is logged at level 1 the first time and after each digest change;
            // otherwise only the digest is logged at level 5.
            Path agentConf = Paths.get(DIR_CONF).resolve("agent.conf");
            String digest = FileSyncUtils.getDigest(agentConf.toFile());
            if (hashConf != null && hashConf.equals(digest)) {
                RTLogger.print(5, digest);
            } else {
                String conf = FileUtils.readFile(agentConf.toFile());
                RTLogger.print(1, digest + "\n" + conf);
                hashConf = digest;
            }
        } catch (Exception e) {
            RTLogger.print(5, "", e);
        }
    }

    /**
     * Inner task so it reads the enclosing engine's properties; its period comes from the dump
     * setting, and only onGetData does any work.
     */
    public class DumpConfig extends SchedulerTask {

        public DumpConfig() {
            super("dumpconf");
            // The interval is read once at construction, so a later change of the setting needs a
            // new task.
            setInterval(Interval.getSimpleInterval(m_properties.getDumpConfigSec()));
        }

        @Override
        public boolean onInit() throws Exception {
            return true;
        }

        @Override
        public boolean onStartRun() {
            return true;
        }

        @Override
        public boolean onGetData() {
            // Passing false lets printConfToLog skip the full dump when the digest is unchanged.
            printConfToLog(false);
            return true;
        }

        @Override
        public boolean onStopRun() {
            return true;
        }

        @Override
        protected boolean onStopTask() {
            return true;
        }

        @Override
        public boolean refresh() {
            return true;
        }
    }


}

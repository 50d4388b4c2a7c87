/*
 * Boots and holds the single server-side engine. getInstance builds one ServerEngine under a write
 * lock. init then wires up properties, the audit log, the database, policies, the scheduler, agent
 * cards, users, forwarding, event routing, host resolution, certificates and the PKI, in a fixed
 * order because later steps read state set by earlier ones. It then starts the agent socket, the
 * HTTP server, periodic tasks, the GUI socket and the external host resolver thread. Signing
 * requests go to a PKI implementation loaded by class name, whose replies come back through
 * processCSRResponse. A shared counter charges nine license points per enabled agent and one per
 * host, while main loops once a second running outage checks and flushing event data. The mock
 * factories assemble a reduced engine and set test mode, which turns exit codes into 0 and
 * supplies default store paths and passwords.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.ClassPathLoader;
import com.britevio.sa.HostnameResolver;
import com.britevio.sa.IHostnameResolver;
import com.britevio.sa.NullHostnameResolver;
import com.britevio.sa.Scheduler;
import com.britevio.server.audit.AuditLog;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.server.db.DB;
import com.britevio.server.db.DBException;
import com.britevio.server.db.DBOutage;
import com.britevio.server.ext.ForwardManager;
import com.britevio.server.jetty.JettyMain;
import com.britevio.server.jobs.ServerJobManager;
import com.britevio.server.notify.NotifierManager;
import com.britevio.server.perf.Chart01;
import com.britevio.server.perf.PerfManager;
import com.britevio.server.perf.PerfSubmitter;
import com.britevio.server.pki.BoomPKI;
import com.britevio.server.utils.CheckAgentCardsConflicts;
import com.britevio.server.utils.MaintenanceTask;
import com.britevio.server.utils.PerfDBMonitor;
import com.britevio.server.utils.UpdateDBObjectHourly;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.NodeGroupForwardFilter;
import com.britevio.shared.io.ByteArray;
import com.britevio.shared.utils.FileFilter;
import com.dalsano.SharedLocks;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.TrustStoreClient;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.pki.PKI;
import com.dalsano.pki.PKIResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Holds one process-wide instance in m_this. The same object is also the Runnable given to the JVM
 * shutdown hook registered in init.
 */
@SuppressWarnings("ConstantConditions")
public class ServerEngine implements Runnable {
    /**
     * Set to true only by the mock factories. isJUnitTest reads it, so every System.exit in this
     * class exits with 0 and empty store settings get defaults.
     */
    private static boolean test = false;
    /**
     * Guards only the slow path of getInstance. The fast path reads the volatile m_this without
     * taking the lock.
     */
    private static ReadWriteLock m_lock = new ReentrantReadWriteLock();
    /**
     * Cleared by stop, so the next getInstance builds and initializes a fresh engine.
     */
    private static volatile ServerEngine m_this = null;
    private Server m_server = null;
    private Scheduler m_scheduler = null;
    private volatile ServerProperties m_properties = null;
    private SPolicyRepository m_policyRepository = null;
    private SAssignmentRepository m_assignmentRepository = null;
    private EventsRouter m_eventsRouter = null;
    private GUIServer m_GUIServer = null;
    /**
     * Root for the srv, libs and deploy paths. getInstance sets it to the canonical working
     * directory; the mock factories set it to "." or a given directory.
     */
    private String DIR_MAIN = "";
    private DB m_db;
    private DBOutage m_db_OUTAGE;
    private ActionsRepository m_actionsRepository;
    /**
     * Created with the engine but empty until initAgentCards fills it from the database.
     */
    private AgentsRepository m_agentsRepository = new AgentsRepository();
    private UserManager m_userManager = null;
    private BinariesRepository m_binRepository = null;
    /**
     * Static and created lazily, so every engine in the JVM shares one submitter.
     */
    private static volatile PerfSubmitter m_perfSubmitter = null;
    private ForwardManager m_forwardManager = null;
    /**
     * Static, filled by storePID and reported by getPID and the status map.
     */
    private static String PID = null;
    private SlaveServerFactory m_slaveFactory = null;
    /**
     * Captured when the engine is constructed; getStatus formats it only on first use and caches
     * the string.
     */
    private final long m_startTime = System.currentTimeMillis();
    private String m_startTimeStr = null;
    /**
     * Stays 200 only until checkGUIUpdate runs, which resets it to 0 and raises it to the encoded
     * version of the best matching GUI jar.
     */
    private int m_GUIVersionBestFit = 200;
    private File m_GUIVersionBestFitFile = null;
    /**
     * A placeholder resolver until init or a mock factory installs a HostnameResolver.
     */
    private IHostnameResolver m_hostResolver = new NullHostnameResolver();
    private DeploymentTrigger m_deployTrigger;
    private ServerJobManager m_serverJobManager = null;
    private boolean isOutOfMemory = false;
    private AuditLog m_auditLog = null;
    private CertificateManager m_certificateManager;
    private AgentCertificates agentCertificates;
    private PKI pki;
    private CSRStorage csrStorage;
    /**
     * Kept so stop can unregister the hook it added.
     */
    private Thread shutdownHook;

    /**
     * Reuses any existing instance. Otherwise it builds one with only libraries, properties and
     * the database initialized, so most getters return null.
     */
    @Deprecated
    public static synchronized ServerEngine getMockInstance() {
        if (m_this == null) {
            test = true;
            ServerEngine tmpInstance = new ServerEngine();
            tmpInstance.DIR_MAIN = ".";
            tmpInstance.initLibs();
            tmpInstance.initParameters();
            tmpInstance.initDB();
            m_this = tmpInstance;
        }
        return m_this;
    }

    @Deprecated
    public static synchronized ServerEngine getMockInstanceNoDB(DB mock, DBOutage mock_outage) {
        return getMockInstanceNoDB(mock, mock_outage, ".");
    }

    /**
     * Stops any previous instance first, so its scheduler and socket are shut down and its
     * shutdown hook is removed. It then assigns m_this at once, so a getInstance call made during
     * the wiring below returns this mock instead of running a full init.
     */
    public static synchronized ServerEngine getMockInstanceNoDB(DB mock, DBOutage mock_outage, String dirMain) {
        if (m_this != null) {
            m_this.stop();
        }
        ServerEngine.test = true;
        ServerEngine tmpInstance = (m_this = new ServerEngine());
        tmpInstance.DIR_MAIN = dirMain;
        tmpInstance.initLibs();
        tmpInstance.initParameters();
        // Host names come from mockHostResolver.dat, resolved against the working directory rather
        // than dirMain.
        tmpInstance.m_hostResolver = new HostnameResolver(Paths.get("mockHostResolver.dat"), true);
        tmpInstance.m_db = mock;
        tmpInstance.m_db_OUTAGE = mock_outage;
        tmpInstance.initUserManager();
        tmpInstance.m_policyRepository = SPolicyRepository.getInstance(true);
        tmpInstance.m_binRepository = BinariesRepository.getInstance(tmpInstance.DIR_MAIN);
        tmpInstance.m_forwardManager = new ForwardManager(Paths.get(dirMain).resolve("srv").resolve("policies").resolve("fwd"));
        tmpInstance.m_scheduler = new Scheduler();
        tmpInstance.m_eventsRouter = new EventsRouter(tmpInstance, Paths.get(dirMain, "srv", "srv_policies").toAbsolutePath().toString());
        tmpInstance.m_auditLog = new AuditLog();
        // The scheduler object must exist before the agent repository calls below, which take it
        // as an argument; its thread only starts at the end.
        tmpInstance.initScheduler();
        tmpInstance.m_assignmentRepository = new SAssignmentRepository(true);
        tmpInstance.m_agentsRepository.initAgentCards(tmpInstance.getDB(), tmpInstance.getScheduler());
        tmpInstance.m_agentsRepository.initHBs(tmpInstance.getScheduler());
        //Initialize the external host resolver
        tmpInstance.m_externalHostResolver = new ExternalHostResolver();
        tmpInstance.m_externalHostResolver.setAgentResolver(tmpInstance.m_agentsRepository);
        tmpInstance.m_certificateManager = new CertificateManager();
        // Builds the trust store and key store and loads the PKI. This must precede
        // initAgentCertificates, which hands pki to AgentCertificates.
        tmpInstance.initCertificateManager();
        tmpInstance.initAgentCertificates();
        // The agent socket starts before the scheduler thread, matching the order used in init.
        tmpInstance.initServerSocket();
        tmpInstance.startScheduler();
        return tmpInstance;
    }

    /**
     * Double-checked creation: the unlocked read returns an existing engine, and the locked
     * recheck makes concurrent first callers build only one. init runs while the write lock is
     * held, so those callers wait for the whole startup, including its sleeps.
     */
    public static ServerEngine getInstance() {
        if (m_this != null) {
            return m_this;
        }
        m_lock.writeLock().lock();
        try {
            if (m_this == null) {
                m_this = new ServerEngine();
                // / INITIALIZE STATIC Variables.
                try {
                    // A failure to resolve the working directory ends the process with -99, or 0
                    // in test mode, before any subsystem starts.
                    m_this.DIR_MAIN = new File(".").getCanonicalPath();
                    storePID();
                } catch (IOException e) {
                    System.out.println("Error=-99. Can't start server");
                    System.exit(isJUnitTest() ? 0 : -99);
                }
                // Any exception from init propagates to the caller after the finally releases the
                // lock. m_this stays set to the partly initialized engine.
                m_this.init();
            }
        } finally {
            m_lock.writeLock().unlock();
        }
        return m_this;
    }

    public static boolean isNullInstance() {
        return m_this == null;
    }

    /**
     * Shuts down in a set order. The PKI stops first, then the scheduler is deactivated, then the
     * agent server stops, and only then is the scheduler thread stopped. Always returns 0.
     */
    public int stop() {
        RTLogger.print(1, "  stopping");
        if (getPki() != null) {
            getPki().stop();
        }
        if (getScheduler() != null) {
            getScheduler().deactivate();
        }
        if (getServer() != null) {
            getServer().stop();
        }
        if (getScheduler() != null) {
            getScheduler().stopScheduler();
        }
        // Deployment state is cleaned even when the components above were never created.
        DeploymentManager.getInstance().clean();
        // Only present after a full init, because the mock factories never register a hook.
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        m_this = null; // to allow start
        RTLogger.print(1, "  stop done");
        return 0;
    }

    /**
     * Derives the process id from the runtime MXBean name and writes it to BM.SERVER_PID_FILE,
     * replacing any earlier content. Every failure is swallowed, so a missing PID file never stops
     * startup. Production calls it twice: once in getInstance and again near the end of init.
     */
    public static void storePID() {
        try {
            String pidmx = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
            try {
                // For a name such as "1234@host" this keeps "1234". If there is no '@', substring
                // throws, the catch swallows it and the full name is kept.
                pidmx = pidmx.substring(0, pidmx.indexOf('@'));
                if (pidmx.indexOf('[') != -1) {
                    pidmx = pidmx.substring(pidmx.indexOf('[') + 1);
                }
            } catch (Throwable ignored) {
            }
            PID = pidmx;
            File pidf = new File(BM.SERVER_PID_FILE);
            try (FileOutputStream fos = new FileOutputStream(pidf)) {
                fos.write(PID.getBytes());
            } catch (Throwable ignored2) {
            }
        } catch (Throwable ignored) {
        }
    }

    public String getPID() {
        return PID;
    }

    /**
     * Runs once under getInstance's write lock. Each step below depends on fields set by earlier
     * steps, so reordering can leave a later step reading null.
     */
    private void init() {
        try {
            // Load libraries directory
            initLibs();
            // Load the property file
            initParameters();
            //Init the external host resolver
            m_externalHostResolver = new ExternalHostResolver();
            // The configured size is in megabytes and is multiplied by 1048576 to give bytes; for
            // example 10 becomes 10485760.
            m_auditLog = new AuditLog(getServerProps().getLogDir(), "BOOMAudit_", getServerProps().getAuditLogCount(), getServerProps().getAuditLogSizeMB() * 1048576L);
            m_auditLog.setEnabled(getServerProps().getAuditEnabled());
            RTLogger.print(1, "PID: " + getPID());
            // Connect to the Database.
            initDB();
            // initDB gives up after its retries without throwing, so this null check is what ends
            // the process when the database never came up.
            if (getDB() == null) {
                RTLogger.print(0, "DB is offline. Server can't start. Exiting...");
                System.exit(isJUnitTest() ? 0 : 1);
            }
            // Fix the BOOM agent ID column
            PerfManager.fixBoomAgentIDColumn();
            // Load the Policies...
            initPolicyRepository();
            initScheduler();
            // Agent cards need both the database and the scheduler object, so this follows initDB
            // and initScheduler.
            m_agentsRepository.initAgentCards(getDB(), getScheduler());
            // initialize the user map here rather than later
            initUserManager();
            //Init initForwardManager
            initForwardManager();
            //Init the events handler.
            initEventsRouter(); // <<==  this depends on policies and agentcards load
            // init host resolver
            m_hostResolver = new HostnameResolver(Paths.get(DIR_MAIN).resolve("srv").resolve("etc").resolve("hosts"), getServerProps().isUseHostLowercase());
            // Certificates and the PKI must exist before initAgentCertificates, and both come
            // before startScheduler, so the CSR cleanup task is queued before the scheduler thread
            // runs.
            initCertificateManager();
            initAgentCertificates();
            startScheduler();
            // Load assignments.
            initAssignmentRepository();
            initActionsRepository();
            // Runs after the actions repository exists.
            m_userManager.removeZombieActions();
            // -------------------------------------------------------
            //**** IF ADMIN RIGTHS ASSIGNMENT IS EMTPY, INITIALIZE ******
            if(m_userManager.getRights(8000, "admin") == UserRight.UNKNOWN) {
                Iterator<String> it = m_actionsRepository.getFilesIterator();
                while(it.hasNext()) {
                    try {
                        final String filename = it.next();
                        m_userManager.addAction(filename, !it.hasNext());
                    }
                    catch(Exception exc) {
                        RTLogger.print(2, "", exc);
                    }
                }
            }
            //****************************************************************************************
            // -------------------------------
            // Load the binary repository
            initBinariesRepository();

            CheckAgentCardsConflicts.doCheck();
            
            // Outage activation runs once here at startup; main repeats both checks every second
            // afterwards.
            checkOutagePoliciesActivation(this);
            checkAgentOutagesActivation(this);
            
            // / create the notifier manager.
            NotifierManager.getInstance();
            // Start the main server port...
            initServerSocket();
            // Wait for server to initialize, then manually reconnect all configured agents or nodes. Won't work if no server is started.
            try {
                Thread.sleep(1000);
            } catch (Throwable ignored) {
            }
            // Heartbeats are initialized only after the agent socket has started and the
            // one-second pause above has passed.
            m_agentsRepository.initHBs(getScheduler());
            storePID();
            //Deployment trigger
            m_deployTrigger = new DeploymentTrigger("DTTASK");
            // The deployment trigger is kept in m_deployTrigger so getDeploymentTrigger can return
            // it.
            getScheduler().addTask(m_deployTrigger, 0);
            //HTTP Server
            try {
                // A failure to start the HTTP server is only logged, and startup continues without
                // it.
                JettyMain.start(m_properties.getHTTPPort());
            } catch (Throwable e1) {
                RTLogger.print(1,"HTTP Server is not able to run.",e1);
            }
            MaintenanceTask mt = new MaintenanceTask("MaintenanceTask", new File("./srv/packages"));
            // The first maintenance pass runs synchronously before the task is handed to the
            // scheduler.
            mt.onGetData();
            getScheduler().addTask(mt, 0);
            // --------------------------------------
            Chart01 chartingTask = new Chart01("charts");
            // The first chart pass runs on the shared thread pool, so startup does not wait for
            // it.
            ServerThreadPool.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    chartingTask.onGetData();
                }
            });
            getScheduler().addTask(chartingTask, 0);
            // --------------------------------------
            PerfDBMonitor mon = new PerfDBMonitor("perfDBmon", getDB());
            mon.setInterval(Interval.getDailyInterval(1, 1, 59));
            getScheduler().addTask(mon, 0);
            // -------------------------------------
            //create a shutdown thread
            shutdownHook = new Thread(this, "ServerShutdownHook");
            // At JVM exit the hook calls this object's run method.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            m_serverJobManager = ServerJobManager.getInstance();
            m_userManager.setPolicyGroups(m_policyRepository);
            m_userManager.setAssignmentGroups(m_assignmentRepository);
            // Publishes the agent repository through a static field so node-group forward filters
            // can look agents up.
            NodeGroupForwardFilter.m_RA = m_agentsRepository;
            // Wait for server to initialize
            try {
                Thread.sleep(5000);
            } catch (Throwable ignored) {
            }
            // Connect to the GUI listening port. -----------------------
            initGUIServer();
            try {
                Thread.sleep(5000);
            } catch (Throwable ignored) {
            }
            m_slaveFactory = new SlaveServerFactory(); // after UI is started
            // The resolver is created early in init but only gets its agent source, node-group
            // tree and UI notifier here, just before its thread starts.
            m_externalHostResolver.setAgentResolver(this.m_agentsRepository);
            m_externalHostResolver.setNodeGroupTree(NodeGroupRepository.getInstance());
            // start the External resolver
            m_externalHostResolver.setUiNotificator(getEventsRouter());
            Thread ehrThread = new Thread(m_externalHostResolver, "EHR");
            ehrThread.start();
            // ------------------------------------
            UpdateDBObjectHourly updTaskHourly = new UpdateDBObjectHourly();
            getScheduler().addTask(updTaskHourly, 0);
            RTLogger.print(0, "server started. [" + getServerProps().getHostname() + "] [" + getServerProps().getServerId() + "]");
            System.out.println("server started. [" + getServerProps().getHostname() + "] [" + getServerProps().getServerId() + "]");
        } catch (DBException e) {
            RTLogger.print(1, "Error opening database connection.");
            System.err.println("Error opening database connection.");
            throw e;
        } catch (RuntimeException e) {
            RTLogger.print(1, "Initialization ERROR ", e);
            System.err.println("Initialization ERROR " + e.getMessage());
            throw e;
        }
    }

    /**
     * Loads stored signing requests from the configured directory and schedules the cleanup of
     * expired ones. It then builds AgentCertificates on the already loaded pki, and that pki must
     * be set first.
     */
    private void initAgentCertificates() {
        csrStorage = new CSRStorage(getServerProps().getCSRStorageDir(), getServerProps().getCsrTTLMs());
        csrStorage.load();
        getScheduler().addTask(new CSRStorage.CleanupExpiredPKIRequests(csrStorage, 360), 0);
        agentCertificates = new AgentCertificates(pki, csrStorage);
        autoCorrectTlsFlags(agentCertificates, getAgentRepository());
    }

    /**
     * Goes through agent cards not yet marked TLS. A card gets the flag the log line calls the TLS
     * flag (bit value 64) turned on and saved when a certificate is stored for its ID, or when its
     * OS name is still the "Connecting..." placeholder.
     */
    private void autoCorrectTlsFlags(AgentCertificates agentCertificates, AgentsRepository agtRepo) {
        agtRepo.getAgentCards().values().stream().filter(a -> !a.isTlsAgent()).forEach(ac -> {
            if ((!ac.isTlsAgent() && agentCertificates.getAgentCert(ac.getAgentID()).isPresent()) || ("Connecting...".equals(ac.getOSName()))) {
                ac.setSingleFlagON(64);
                agtRepo.saveAgentCard(ac);
                RTLogger.print(5, "auto-correct TLS flag (ON) for " + ac);
            }
        });
    }

    /**
     * Picks the PKI implementation class named in the properties, falling back to BoomPKI, and
     * creates it with its no-argument constructor. Its init receives the main directory, the PKI
     * config file, processCSRResponse as the reply callback, and the agent trust store file and
     * encoded password.
     */
    private void initPKIInterface() {
        String pkiClass = getServerProps().getPkiClass();
        if (pkiClass == null) {
            pkiClass = BoomPKI.class.getName();
        }
        try {
            //load class
            pki = (PKI) PKI.class.getClassLoader().loadClass(pkiClass).newInstance();
            Map<String, String> additionalProps = new HashMap<>();
            additionalProps.put("AGENT_TS_FILE", getServerProps().getAgentTsFile());
            additionalProps.put("AGENT_TS_PASS_ENCODED", getServerProps().getAgentTsPassEncoded());
            pki.init(Paths.get(getMainDir()), getServerProps().getPkiConfigFile(), this::processCSRResponse, additionalProps);
            //write trust store for legacy agents
            try {
                if (getServerProps().getAgentTsFile() != null) {
                    Path agtTsPath = Paths.get(getServerProps().getAgentTsFile());
                    if (Files.exists(agtTsPath)) {
                        TrustStoreClient agentTs = new TrustStoreClient("PKCS12", agtTsPath, getServerProps().getAgentTsPassEncoded());
                        agentTs.loadKeyStore(); // does it support PEM< DER format?
                        Path agtTsLegacyPass = agtTsPath.toAbsolutePath().getParent().resolve("truststore_legacy.p12");
                        agentTs.saveLegacyKeyStore(agtTsLegacyPass);
                    }
                }
            } catch (Exception e) {
                RTLogger.print(1, "Error writing legacy PKCS12 ", e);
            }
        } catch (Exception e) {
            RTLogger.print(1, "Could not load PKI class " + pkiClass, e);
            throw new RuntimeException("Could not load PKI class " + pkiClass, e);
        }
    }

    /**
     * Receives PKI replies and dispatches on device id. The id "ca" (exact match) is a CA
     * certificate, "server" (any case) is this server's signed certificate, and anything else is
     * looked up as an agent ID.
     */
    public void processCSRResponse(PKIResponse response) {
        //device_id=ca, it is a ca certificate
        String deviceId = response.getDeviceId();
        if ("ca".equals(deviceId)) { // process case when updated CA CERT gets to server
            boolean imported = false;
            try {
                String agentTsFile = getServerProps().getAgentTsFile();
                Path agentTsPath = agentTsFile == null ? null : Paths.get(agentTsFile);
                TrustStoreClient tsClient = m_certificateManager.getTsClient();
                // The server trust store is saved, and the import announced, only when the
                // certificate was newly imported.
                imported = tsClient.importTrustedCACertificate(response.getSignedCertificate());
                if(imported) {
                    tsClient.saveKeyStore();
                    CertificateStateIndicationHelper.sendTrustedCAImported();
                }
                // if file customized do not create it.
                if (agentTsPath != null && (imported || !Files.exists(agentTsPath) || !Files.isRegularFile(agentTsPath))) {
                    importCACertificateIntoTsForAgents(response.getSignedCertificate());
                }
            } catch (Exception e) {
                RTLogger.print(1, "Could not import CA certificate" + new String(response.getSignedCertificate()), e);
            }
            // This runs in its own try, so it executes even if the import failed; imported then
            // stays false and nothing happens. A new CA with a server certificate that is not
            // self-signed triggers a renewal request signed by that CA.
            try {
                if(imported && !m_certificateManager.getKsClient().isSelfSignedCertificate("server")) {
                    updateServerCertificate();
                }
            }
            catch (Exception e) {
                RTLogger.print(1, "Could not update server certificate after CA certificate update" + new String(response.getSignedCertificate()), e);
            }
        } else if ("server".equalsIgnoreCase(deviceId)) { // process case when signed server certificate gets back from PKI
            try {
                // A store failure is reported to the UI with the raw certificate text, instead of
                // throwing back into the PKI.
                m_certificateManager.storeServerCertificate(response.getSignedCertificate());
                CertificateStateIndicationHelper.sendServerCertImported();
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                String payload = new String(response.getSignedCertificate());
                RTLogger.print(4, "Cannot store server certificate " + payload, e);
                // if cannot process signed certificate
                CertificateStateIndicationHelper.sendServerSignedCertificateCorrupt(payload);
            }
        } else {
            // Goes through getInstance instead of this object's repository. An unknown ID is only
            // logged; a storage failure is also sent to the agent as an error.
            AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(deviceId);
            if (ac != null) {
                try {
                    agentCertificates.storeAndSendSignedCertToAgent(ac, response.getSignedCertificate());
                } catch (Exception e) {
                    RTLogger.print(2, "Error process agent's signed certificate", e);
                    // if cannot process signed certificate
                    ac.sendAgentCertificateError("Error processing agent's signed certificate. [" + new String(response.getSignedCertificate()) + "]");
                }
            } else {
                RTLogger.print(1, "can't import signed certificate for unknown agent ID=" + deviceId + ". [" + new String(response.getSignedCertificate()) + "]");
            }
        }
    }

    /**
     * Creates the renewal key store and CSR through a separate CertificateManager at the renewal
     * key store path, so m_certificateManager is not reinitialized. The CSR is sent as device
     * "server", so the signed reply arrives in processCSRResponse's server branch.
     */
    private void updateServerCertificate() throws Exception {
        ServerProperties serverProps = getServerProps();
        Path newKsFile = getCertificateManager().getRenewalKeyStore().getKeyStorePath();
        CertificateManager tmpCertManager = new CertificateManager();
        // generate CSR
        Optional<ByteArray> optionalCSR = tmpCertManager.initServerKeyStore(serverProps.getHostname(), serverProps.getClusterName(),
                serverProps.getClusterIP(), newKsFile.toAbsolutePath().toString(), serverProps.getKsPassEncoded(), serverProps.getAllServerIPs(), serverProps.getAllHostnames());
        if(optionalCSR.isPresent()) {
            CertificateStateIndicationHelper.sendSendingServerCSRtoPKI();
            pki.processCSR("server", optionalCSR.get().getBytes());
        }
    }

    /**
     * Callers only reach this with a configured agent trust store file, because Paths.get is
     * called on it directly. Parent directories are created as needed, and the store type is
     * chosen from the file name by KeyStoreUtils.
     */
    private void importCACertificateIntoTsForAgents(byte[] caCertificate) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        String agentTsFile = getServerProps().getAgentTsFile();
        Path agentTsPath = Paths.get(agentTsFile);
        Path agentTsDir = agentTsPath.toAbsolutePath().getParent();
        //make sure the directory exists ir createIt
        if (!Files.exists(agentTsDir) || !Files.isDirectory(agentTsDir)) {
            Files.createDirectories(agentTsDir);
        }
        // create and saveIt
        SharedLocks.agentTsFileLock.writeLock().lock();
        try {
            String agtTsPass = getServerProps().getAgentTsPassEncoded();
            // In test mode an empty password is replaced by an encrypted built-in default.
            if (isJUnitTest() && (agtTsPass == null || agtTsPass.isEmpty())) {
                agtTsPass = Cryptor.encrypt4("changeit");
            }
            TrustStoreClient caTS = new TrustStoreClient(KeyStoreUtils.getKeyStoreType(agentTsFile), agentTsPath, agtTsPass);
            if (Files.exists(agentTsPath)) {
                caTS.loadKeyStore();
            } else {
                RTLogger.print(1, "Truststore for agents doesn't exist, creating a new one " + agentTsPath.toAbsolutePath().toString());
                caTS.createKeyStore();
            }
            caTS.importTrustedCACertificate(caCertificate);
            caTS.saveKeyStore();
        } finally {
            SharedLocks.agentTsFileLock.writeLock().unlock();
        }
        RTLogger.print(1, "Truststore for agents has been created");
    }

    /**
     * Works in two stages, each ending the process on failure: exit code 41 for the trust store
     * and 43 for the key store, or 0 in test mode. The PKI is loaded only after both stages, and a
     * CSR returned by initServerKeyStore is then sent to it.
     */
    private void initCertificateManager() {
        // trust store for s2s
        m_certificateManager = new CertificateManager();
        try {
            String tsPass = getServerProps().getTsPassEncoded();
            String tsFile = getServerProps().getTsFile();
            // In test mode, missing store paths default to srv/etc under DIR_MAIN, and missing
            // passwords get an encrypted built-in default.
            if (isJUnitTest()) {
                if (tsFile == null || tsFile.isEmpty()) {
                    tsFile = Paths.get(DIR_MAIN).resolve("srv").resolve("etc").resolve("truststore.p12").toString();
                }
                if (tsPass == null || tsPass.isEmpty()) {
                    tsPass = Cryptor.encrypt4("changeit");
                }
            }
            m_certificateManager.initTrustStore(tsFile, tsPass);
        } catch (Exception e) {
            RTLogger.print(1, "Error init certificate manager trust store", e);
            e.printStackTrace();
            // if cannot init trust store no point to continue
            System.exit(isJUnitTest() ? 0 : 41);
        }
        // server key store
        Optional<ByteArray> optionalCSR = Optional.empty();
        try {
            String ksPass = getServerProps().getKsPassEncoded();
            String ksFile = getServerProps().getKsFile();
            if (isJUnitTest()) {
                if (ksFile == null || ksFile.isEmpty()) {
                    ksFile = Paths.get(DIR_MAIN).resolve("srv").resolve("etc").resolve("keystore.p12").toString();
                }
                if (ksPass == null || ksPass.isEmpty()) {
                    ksPass = Cryptor.encrypt4("changeit");
                }
            }
            optionalCSR = m_certificateManager.initServerKeyStore(getServerProps().getHostname(), getServerProps().getClusterName(),
                    getServerProps().getClusterIP(), ksFile, ksPass, getServerProps().getAllServerIPs(), getServerProps().getAllHostnames());
        } catch (Exception e) {
            RTLogger.print(1, "Error init certificate manager key store", e);
            e.printStackTrace();
            // if cannot init key store no point to continue
            System.exit(isJUnitTest() ? 0 : 43);
        }
        // init PKI interface
        initPKIInterface(); // DEPENDS on m_certificateManager instance
        // The CSR can only be submitted here, after initPKIInterface has set pki.
        if(optionalCSR.isPresent()) {
            CertificateStateIndicationHelper.sendSendingServerCSRtoPKI();
            pki.processCSR("server", optionalCSR.get().getBytes());
        }
    }

    public AuditLog getAuditLog() {
        return m_auditLog;
    }

    public ServerJobManager getServerJobManager() {
        return m_serverJobManager;
    }

    public IHostnameResolver getHostnameResolver() {
        return m_hostResolver;
    }

    public void setHostResolver(IHostnameResolver hostResolver) {
        this.m_hostResolver = hostResolver;
    }

    /**
     * m_slaveFactory is created late in init, so calling this earlier throws NullPointerException.
     * getSlaves instead returns an empty list in that case.
     */
    public SlaveServerCard getSlave(String hostname) {
        return m_slaveFactory.getSlave(hostname);
    }

    public List<SlaveServerCard> getSlaves() {
        if (m_slaveFactory == null) {
            return new ArrayList<>();
        }
        return m_slaveFactory.getSlaves();
    }

    /**
     * Rejects a slave whose host name and user match an existing one, ignoring case, on the same
     * port. It returns a message in that case and the factory is never called. After any add
     * attempt, every GUI client is queued a GET_SLAVES refresh.
     */
    public String addNewSlave(String hostname, int port, String user, String password, int scenario, boolean isTls) {
        for (SlaveServerCard ssc : m_slaveFactory.getSlaves()) {
            if ((ssc.getHostName().equalsIgnoreCase(hostname)) && (ssc.getPort() == port) && (ssc.getUser().equalsIgnoreCase(user))) {
                return "Server " + hostname + ":" + port + ":" + user + " already connected";
            }
        }
        String result = m_slaveFactory.addNewSlave(hostname, port, user, password, scenario, isTls);
        getEventsRouter().addPendingToALL("GET_SLAVES");
        return result;
    }

    public String removeSlave(String hostname, String user) {
        String result = m_slaveFactory.removeSlave(hostname, user);
        getEventsRouter().addPendingToALL("GET_SLAVES");
        return result;
    }

    public SlaveServerFactory getSlaveServerFactory() {
        return m_slaveFactory;
    }

    public int getUIVersionBestFit() {
        return m_GUIVersionBestFit;
    }

    public File getUIFileBestFit() {
        return m_GUIVersionBestFitFile;
    }

    public String getMainDir() {
        return DIR_MAIN;
    }


    /**
     * Adds every entry of libs/ext under DIR_MAIN to the class path, whatever its extension. A
     * listing error is only logged, but a class path failure ends the process with 851, or 0 in
     * test mode.
     */
    private void initLibs() {
        // collect the files of libs/ext
        List<File> jarsOnly = new ArrayList<>();
        Path extLibs = Paths.get(DIR_MAIN, "libs", "ext");
        if (Files.exists(extLibs)) {
            try (Stream<Path> libs = Files.list(extLibs)) {
                libs.forEach(path -> jarsOnly.add(path.toFile()));
            } catch (Exception e) {
                RTLogger.print(1, "can't list file in the directory " + extLibs, e);
            }
        }
        // Use it as class path
        try {
            ClassPathLoader.addFiles(jarsOnly);
        } catch (Exception e) {
            RTLogger.print(1, "Error init libs.", e);
            System.exit(isJUnitTest() ? 0 : 851);
        }
    }

    private void initActionsRepository() {
        // Reads DIR_MAIN through getInstance. During init m_this is already this engine, so it
        // returns the same value.
        String actDirPath = getInstance().DIR_MAIN + File.separator + "srv" + File.separator + "actions";
        m_actionsRepository = new ActionsRepository(actDirPath);
    }


    private void initBinariesRepository() {
        m_binRepository = BinariesRepository.getInstance(DIR_MAIN);
    }

    /**
     * Makes up to ten connection attempts, ten seconds apart. The outage tables are optional: if
     * they fail, m_db_OUTAGE stays as it was and the main connection still counts as success.
     * After ten failures the loop ends with m_db unchanged, which for a new engine is null, so
     * init's check exits.
     */
    private void initDB() {
        for (int i = 0; i < 10; i++) {
            try {
                m_db = DB.getInstance(true);
                //if succeeded to connect to Database then try to initialize Outage
                try {
                    m_db_OUTAGE = DBOutage.getInstance(true);
                } catch (Throwable e) {
                    RTLogger.print(1, "Outage management tables are not available.");
                }
                return;
            } catch (Exception e) {
                if (i < 10) {
                    RTLogger.print(1, "Database is not available. Try # " + (i + 1) + " from 10.");
                    try {
                        Thread.sleep(10000);
                    } catch (Throwable ignored) {
                    }
                } else {
                    RTLogger.print(1, "Database is not available. Exiting...");
                    System.exit(isJUnitTest() ? 0 : -4);
                }
            }
        }
    }

    private void initUserManager() {
        m_userManager = UserManager.getInstance();
        m_userManager.setNodeGroups(NodeGroupRepository.getInstance());
    }

    /**
     * Creates the GUI server only once. The thread is given a name in its constructor and then
     * renamed, so it runs as UIServerSocket.
     */
    private void initGUIServer() {
        if (m_GUIServer == null) {
            checkGUIUpdate();
            m_GUIServer = new GUIServer(m_properties.getGUIPort(), m_properties.getMaxUIThreads());
            Thread tr = new Thread(m_GUIServer, "GUIUpdateTask");
            tr.setName("UIServerSocket");
            tr.start();
        }
    }

    /**
     * Scans srv/deploy/auto for jar files whose names match the GUI plugin pattern and keeps the
     * highest encoded version. With equal totals the first file found stays. Any error, such as a
     * one-part version like "gui_5.jar" where arr[1] does not exist, resets both fields to none,
     * even if an earlier file matched.
     */
    public void checkGUIUpdate() {
        try {
            // 000 is an octal literal equal to zero, so the search starts with no best version.
            m_GUIVersionBestFit = 000;
            m_GUIVersionBestFitFile = null;
            File auto = new File(getInstance().DIR_MAIN + File.separator + "srv" + File.separator + "deploy" + File.separator + "auto");
            if (auto.exists() && auto.isDirectory()) {
                File list[] = auto.listFiles(new FileFilter(".jar"));
                if (list != null) {
                    for (File f : list) {
                        Pattern pluginRegexp = Pattern.compile("com\\.blixx.*\\.gui_(.*).jar");
                        final Matcher pluginMatcher = pluginRegexp.matcher(f.getName());
                        if (f.isFile() && pluginMatcher.matches()) {
                            final String version = pluginMatcher.group(1);
                            final String[] arr = version.split("\\Q.\\E");
                            // Version from a name like com.britevio.x.gui_5.11.3.jar: "5.11.3" gives
                            // 500000 + 11000 + 3 = 511003. A two-part "5.11" gives 511000. The
                            // ordering only holds while the minor part is below 100 and the patch
                            // part is below 1000. For example, minor 100 adds 100000, the same as
                            // one more major.
                            int h = Integer.parseInt(arr[0]) * 100000;
                            int t = Integer.parseInt(arr[1]) * 1000;
                            int d = 0;
                            if (arr.length != 2) {
                                d = Integer.parseInt(arr[2]);
                            }
                            int total = h + t + d;
                            if (total > m_GUIVersionBestFit) {
                                m_GUIVersionBestFit = total;
                                m_GUIVersionBestFitFile = f;
                            }
                        }
                    }
                }
            }
        } catch (Throwable r) {
            m_GUIVersionBestFit = 0;
            m_GUIVersionBestFitFile = null;
            RTLogger.print(5, "Error checkGuiUpdate", r);
        }
    }

    private void initPolicyRepository() {
        m_policyRepository = SPolicyRepository.getInstance(false);
    }

    private void initAssignmentRepository() {
        m_assignmentRepository = new SAssignmentRepository(false);
    }

    /**
     * The path is relative to the working directory, not DIR_MAIN; in production getInstance sets
     * DIR_MAIN to that directory. On failure the error is logged and m_forwardManager keeps its
     * previous value.
     */
    private void initForwardManager() {
        try {
            m_forwardManager = new ForwardManager(Paths.get("srv").resolve("policies").resolve("fwd"));
        } catch (Exception e) {
            RTLogger.print(5, "FM", e);
        }
    }

    public void setForwardManager(ForwardManager fm) {
        m_forwardManager = fm;
    }

    /**
     * Applies only to agents connected directly, with no related server, that are not disabled and
     * have a positive port. It returns false only when license registration fails; the agent is
     * then disabled, told so, saved and sent a license message. Agents already registered pass
     * again without extra charge.
     */
    public boolean ensureLicense(AgentCard ac) {
        if ((ac != null) && (ac.getRelatedServer() == null) && (!ac.isDisabled()) && (ac.getAgentPort() > 0)) {
            if (!registerAgentAsLicensed(ac.getAgentID())) {
                ac.setDisabled(true);
                ac.sendDisableAgent();
                m_agentsRepository.saveAgentCard_notifySingle(ac);
                SMessage.sendMessage(ac, "Agent can not be enabled. ID:" + ac.getAgentID() + ". Max number of licensed objects reached.", 2, "LICENSE", "BOOM Server", "BOOM Server", 0);
                return false;
            }
        }
        return true;
    }

    private void initParameters() {
        m_properties = ServerProperties.load(DIR_MAIN);
    }


    private void initEventsRouter() {
        // Only creates a router when none exists, so a router set by a mock factory is kept.
        if (m_eventsRouter == null) {
            m_eventsRouter = new EventsRouter(this, null);
        }
    }


    public EventsRouter getEventsRouter() {
        return m_eventsRouter;
    }

    public ServerProperties getServerProps() {
        return m_properties;
    }

    private void initScheduler() {
        m_scheduler = new Scheduler(100);
    }

    /**
     * Each call starts a new thread on the same scheduler, so it must run only once per engine.
     */
    private void startScheduler() {
        Thread sch = new Thread(m_scheduler);
        sch.setName("ServerScheduler");
        sch.start();
    }

    /**
     * Double-checked creation on the static volatile field, locking on PerfSubmitter.class so
     * concurrent callers share one instance.
     */
    public PerfSubmitter getPerfSubmitter() {
        if (m_perfSubmitter == null) {
            synchronized (PerfSubmitter.class) {
                if (m_perfSubmitter == null)
                    m_perfSubmitter = new PerfSubmitter();
            }
        }
        return m_perfSubmitter;
    }


    private void initServerSocket() {
        m_server = Server.getInstance(m_properties.getServerPort(), m_properties.getListenIP(), m_properties.getMaxAgentThreads());
        Thread tr = new Thread(m_server, "ServerSocket");
        tr.start();
    }

    public Scheduler getScheduler() {
        return m_scheduler;
    }

    /**
     * Marks the agents of the named slave as requesting. Any exception, including a
     * NullPointerException thrown before the slave factory exists, is logged at level 2 and not
     * rethrown.
     */
    public void setAgentsOffline(String slaveServer) {
        try {
            SlaveServerCard ssc = getSlave(slaveServer);
            if (ssc != null) {
                ssc.setAgentsAsRequesting();
            }
        } catch (Exception e) {
            RTLogger.print(2, "", e);
        }

    }


    // userfilter for all guis.
    public Map<String, Object> getAgentIDs4User(String user) {
        Map<String, Object> map = null;
        if (UserManager.getInstance().isUserNodeGroupFiltered(user)) {
            map = new HashMap<>();
            for (AgentCard ac : m_agentsRepository.getAgentCards(user)) {
                map.put(ac.getAgentID(), null);
            }
        }
        return map;
    }

    public DB getDB() {
        return m_db;
    }

    public DB getDB_OUTAGE() {
        return m_db_OUTAGE;
    }

    public SPolicyRepository getPolicyRepository() {
        return m_policyRepository;
    }

    public void setPolicyRepository(SPolicyRepository repo) {
        m_policyRepository = repo;
    }

    public SAssignmentRepository getAssignmentRepository() {
        return m_assignmentRepository;
    }

    public void setAssignmentRepository(SAssignmentRepository repo) {
        m_assignmentRepository = repo;
    }

    public ActionsRepository getActionRepository() {
        return m_actionsRepository;
    }

    public AgentsRepository getAgentRepository() {
        return m_agentsRepository;
    }

    public BinariesRepository getBinariesRepository() {
        return m_binRepository;
    }

    public BinariesRepository setBinaryRepository(BinariesRepository br) {
        m_binRepository = br;
        return getBinariesRepository();
    }

    public ForwardManager getForwardManager() {
        return m_forwardManager;
    }

    public DeploymentTrigger getDeploymentTrigger() {
        return m_deployTrigger;
    }

    // STATUS POLL ///////////////////
    public HashMap<String, String> getStatus() {
        if (m_startTimeStr == null) {
            m_startTimeStr = BM.m_sdf.format(new Date(m_startTime));
        }
        long startProcessing = System.currentTimeMillis();
        HashMap<String, String> m = new HashMap<>();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
        // Byte counts are divided by 0x100000, giving whole megabytes; for example 536870912 bytes
        // shows as 512MB.
        m.put("BOOMMemory", (usedMemory / 0x100000) + "MB/" + (totalMemory / 0x100000) + "MB/" + (maxMemory / 0x100000) + "MB");
        m.put("BOOMDir", DIR_MAIN);
        m.put("BOOMStartTime", m_startTimeStr);
        int insertedAsClosed = getEventsRouter().getEventOperations().getInsertedAsClosedCount();
        // Events inserted already closed are moved from the active count to the acknowledged
        // count. For example, 50 active, 10 closed and 5 inserted closed show as 45 active and 15
        // acknowledged.
        m.put("BOOMActiveEvents", "" + (getEventsRouter().getEventOperations().getActiveMessagesCount() - insertedAsClosed));
        m.put("BOOMAcknEvents", "" + (getEventsRouter().getEventOperations().getClosedMessagesCount() + insertedAsClosed));
        m.put("BOOMInsertedAsClosed", "" + insertedAsClosed);
        m.put("BOOMProcessors", "" + Runtime.getRuntime().availableProcessors());
        m.put("BOOMPolicies", "" + getPolicyRepository().getPoliciesCount());
        m.put("BOOMAgents", "" + m_agentsRepository.getRealAgentCardsCount());
        m.put("BOOMAgentsEnabled", "" + this.m_enabledAgents.size());
        m.put("BOOMAgentsPending", "" + m_agentsRepository.getAgentCardsPending().size());
        // Connected Users
        ArrayList<String> users = new ArrayList<>(GUIWorker.m_users.keySet());
        Collections.sort(users); // order users
        m.put("BOOMUsers", "" + users);
        m.put("BOOMUsersConnected", "" + users.size());
        m.put("BOOMUsersTotal", "" + UserManager.getInstance().getUsers().size());
        m.put("BOOMFilters", "" + getForwardManager().getPolicies().size());
        // Hostname and IP
        m.put("BOOMHostName", getServerProps().getHostname());
        m.put("BOOMHostIP", getServerProps().getIP());
        m.put("BOOMHostIP_LIST", "" + getServerProps().getAllServerIPs());
        m.put("BOOMVersion", "5.11.0");
        m.put("OSName", System.getProperty("os.name"));
        m.put("OSVersion", System.getProperty("os.version"));
        m.put("OSArch", System.getProperty("os.arch"));
        m.put("JAVAVersion", System.getProperty("java.version"));
        m.put("JAVAVendor", System.getProperty("java.vendor"));
        // BOOM EVENTS
        m.put("BOOMEventPrTime", "" + getEventsRouter().getEventOperations().getLastProcessingTime());
        m.put("BOOMEventMaxTime", "" + getEventsRouter().getEventOperations().getMaxProcessingTime());
        m.put("BOOMEventAvgTime", "" + getEventsRouter().getEventOperations().m_weightedAverage);
        m.put("BOOMEventAvgTimeC", "" + Server.getConcurAverage());
        m.put("BOOMEventsProcessed", "" + getEventsRouter().getEventOperations().m_weightedAverageCount);
        m.put("BOOMAgentThreads", "" + Server.getCurrentThreads());
        // Monitored hosts exclude licensed agents: 120 monitored with 20 enabled agents shows 100.
        m.put("BOOMMonHosts", "" + (getEventsRouter().getEventOperations().getMonitoredHostsCount() - m_enabledAgents.size()));
        // Slaves
        m.put("BOOMSlavesNum", "" + getSlaves().size());
        m.put("BOOMSlaves", "" + getSlaves());
        // If the GUI server has not started, getGUIServer returns null and the thrown exception is
        // swallowed, so the UI thread entries are simply left out.
        try {
            m.put("BOOMUIThreads", "" + getGUIServer().getActiveUIThreads());
        } catch (Throwable ignored) {
        }
        // UI threads limit
        try {
            m.put("BOOMUIThreadsMax", "" + getGUIServer().getUILimit());
        } catch (Throwable ignored) {
        }
        m.put("BOOMLA", "-");
        int maxCONNECTEDUSERS = ServerProperties.getMAX_CONNECTED_USERS(this, false);
        // A limit of Integer.MAX_VALUE is shown as "-". Otherwise the host entry reads as used
        // over limit, for example "27 of 100".
        if (Integer.MAX_VALUE == maxCONNECTEDUSERS) {
            m.put("BOOMLU", "-");
        } else {
            m.put("BOOMLU", "" + maxCONNECTEDUSERS);
        }
        int maxENABLEDHOSTS = ServerProperties.getMAX_ENABLED_HOSTS(this, false);
        if (Integer.MAX_VALUE == maxENABLEDHOSTS) {
            m.put("BOOMLH", "-");
        } else {
            m.put("BOOMLH", getUsedLicensedPoints() + " of " + maxENABLEDHOSTS);
        }
        m.put("BOOMBB", "" + ServerProperties.getMAX_B2B(this, false));
        m.put("BOOMPID", "" + getPID());
        // The perf buffer counters are left out when reading them throws.
        try {
            m.put("BOOMPerfIn", "" + m_db.m_perfBuffer.m_countIn.get());
            m.put("BOOMPerfOut", "" + m_db.m_perfBuffer.m_countOut.get());
        } catch (Exception ignored) {
        }
        m.put("BOOMHB_INTERVAL", "" + ServerProperties.getHB_Interval());
        m.put("BOOMHB_RTIMEOUT", "" + ServerProperties.getHB_Rtimeout());
        m.put("BOOMHB_CTIMEOUT", "" + ServerProperties.getHB_Ctimeout());
        m.put("BOOMIGNORE_ALL_PERFDATA", "" + getServerProps().isIgnorePerfData());
        StringBuilder sb = new StringBuilder();
        // Ignored perf class names are joined with newlines and no trailing separator, so "A" and
        // "B" give "A\nB".
        Iterator<String> it = getPerfSubmitter().getPerfClassesIgnored().iterator();
        while (it.hasNext()) {
            String perfClassName = it.next();
            sb.append(perfClassName);
            if (it.hasNext()) {
                sb.append('\n');
            }
        }
        m.put("BOOMIGNORE_PERFCLASSES", sb.toString());
        // The time spent building the map is logged only at log level 5 or above.
        if (RTLogger.getCurrentLevel() >= 5) {
            RTLogger.print(5, "Status metrics pt: " + (System.currentTimeMillis() - startProcessing));
        }
        return m;
    }

    /**
     * Body of the JVM shutdown hook registered in init; it writes the two shutdown log lines.
     */
    @Override
    public void run() {
        RTLogger.print(1, "Shutdown starts.");
        RTLogger.print(1, "Shutdown done.");
    }

    /**
     * Differs from initLibs: it reads srv/libs/ext, creates that directory when missing, adds only
     * files ending in .jar, and only logs a failure instead of exiting.
     */
    public void loadJars() {
        File jarsDir = new File(DIR_MAIN + File.separator + "srv" + File.separator + "libs" + File.separator + "ext");
        if (!jarsDir.exists()) {
            jarsDir.mkdirs();
        }
        File lfiles[] = jarsDir.listFiles();
        ArrayList jarsOnly = new ArrayList();
        for (int i = 0; i < lfiles.length; i++) {
            if (lfiles[i].getName().endsWith(".jar")) {
                jarsOnly.add(lfiles[i]);
            }
        }
        try {
            ClassPathLoader.addFiles(jarsOnly);
        } catch (IOException e) {
            RTLogger.print(2, "Reloading of JAR files failed", e);
        }
    }

    public boolean isOutOfMemory() {
        return isOutOfMemory;
    }

    public void setOutOfMemory(boolean isOut) {
        if (isOutOfMemory != isOut) {
            isOutOfMemory = isOut;
        }
    }

    /**
     * A single "-version" argument prints the version and exits 0 before any engine is built.
     * Otherwise getInstance runs the full startup and the loop below never returns.
     */
    public static void main(String[] args) {
        try {
            if (args != null && args.length == 1 && args[0].equalsIgnoreCase("-version")) {
                System.out.println("5.11.0");
                System.exit(0);
            }
            ServerEngine se = getInstance();
            while (true) {
                try {
                    // Each pass requests garbage collection and sleeps a second before running
                    // outage checks. While the database is enabled, it also saves event data and
                    // marks the database up.
                    Runtime.getRuntime().gc();
                    Thread.sleep(1000);
                    //check if Outages policies to be activated
                    checkOutagePoliciesActivation(se);
                    //check if Agent Outage to be activated
                    checkAgentOutagesActivation(se);
                    //check if database is UP
                    if (se.getDB().isEnabled()) {
                        se.getEventsRouter().getEventOperations().saveDBdata();
                        se.getEventsRouter().getEventOperations().dBup();
                        //Store the outage event operations data
                        try {
                            // Outage event data is saved in its own try, so a failure there is
                            // logged without marking the database down.
                            EventOperationsOutage eventOperationsOutage = se.getEventsRouter().getEventOperationsOutage();
                            if (eventOperationsOutage != null) {
                                eventOperationsOutage.saveDBdata();
                            }
                        } catch (Throwable e) {
                            RTLogger.print(1, "{DBO} SD ", e);
                        }
                    }
                } catch (DBException e) {
                    // Only a DBException marks the database down. Every other Throwable is
                    // dropped, so the loop keeps running.
                    se.getEventsRouter().getEventOperations().dBdown(e);
                } catch (Throwable ignored) {
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            System.err.println(String.format("Wrong jre (?): %s version: %s", System.getProperty("java.vendor"), System.getProperty("java.version")));
            System.exit(2);
        } catch (Throwable e) {
            e.printStackTrace();
            RTLogger.print(1, "MAIN thread exiting. ", e);
            System.exit(1);
        }
    }

    /**
     * Runs the agent outage manager once. It does nothing when the router or manager is missing,
     * and every Throwable is swallowed so callers in init and main are never interrupted.
     */
    private static void checkAgentOutagesActivation(ServerEngine se) {
        try {
            AgentOutageManager om = se.getEventsRouter().getAgentOutageMgr();
            if (om != null) {
                om.run();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same pattern as the agent check, for outage policies.
     */
    private static void checkOutagePoliciesActivation(ServerEngine se) {
        try {
            OutageManager om = se.getEventsRouter().getOutageMgr();
            if (om != null) {
                om.run();
            }
        } catch (Throwable ignored) {
        }
    }

    public GUIServer getGUIServer() {
        return m_GUIServer;
    }

    public Server getServer() {
        return m_server;
    }

    /**
     * Counts license points in use: 9 per registered agent and 1 per registered host.
     */
    AtomicInteger m_licenseHostObject = new AtomicInteger(0);
    /**
     * Agent IDs already charged, each stored as both key and value; it prevents charging an agent
     * twice and lets unregister refund it once.
     */
    ConcurrentHashMap<String, String> m_enabledAgents = new ConcurrentHashMap<>(10);
    public ExternalHostResolver m_externalHostResolver;

    /**
     * The limit minus points used; it goes negative when more points are held than the current
     * limit allows.
     */
    public int getFreeLicenseHostObjects() {
        return ServerProperties.getMAX_ENABLED_HOSTS(this, false) - m_licenseHostObject.get();
    }

    public int getUsedLicensedPoints() {
        return m_licenseHostObject.get();
    }

    /**
     * Refuses once the count has reached the limit. With a limit of 100, 99 used is accepted and
     * becomes 100, while 100 used is refused.
     */
    public boolean registerHostAsLicensed() {
        if (m_licenseHostObject.get() >= ServerProperties.getMAX_ENABLED_HOSTS(this, false))
            return false;
        else {
            m_licenseHostObject.incrementAndGet();
            return true;
        }
    }

    // an agent takes 9 license points
    public boolean registerAgentAsLicensed(String agentID) {
        // An agent already in m_enabledAgents is not charged again and is accepted at once. A new
        // agent is refused when fewer than 9 points are left: with a limit of 100 and 92 used it
        // is refused; with 91 used it is accepted and the count becomes 100.
        if (!m_enabledAgents.containsKey(agentID)) {
            if (m_licenseHostObject.get() > ServerProperties.getMAX_ENABLED_HOSTS(this, false) - 9)
                return false;
            else {
                m_licenseHostObject.addAndGet(9);
                m_enabledAgents.put(agentID, agentID);
                return true;
            }
        }
        return true;
    }

    /**
     * Returns one point on every call, whether or not a host was registered.
     */
    public void unregisterHostFromLicensed() {
        m_licenseHostObject.decrementAndGet();
    }

    /**
     * Refunds 9 points only when the ID was present with itself as the value, so unknown or
     * repeated IDs change nothing.
     */
    public void unregisterAgentFromLicensed(String agentID) {
        if (m_enabledAgents.remove(agentID, agentID))
            m_licenseHostObject.addAndGet(-9);
    }

    public ExternalHostResolver getExternalHostResolver() {
        return m_externalHostResolver;
    }

    public CertificateManager getCertificateManager() {
        return m_certificateManager;
    }

    public AgentCertificates getAgentCertificates() {
        return agentCertificates;
    }

    public PKI getPki() {
        return pki;
    }

    public void setPki(PKI pki) {
        this.pki = pki;
    }

    public CSRStorage getCsrStorage() {
        return csrStorage;
    }

    /**
     * Reports the static test flag, which only the mock factories set.
     */
    private static boolean isJUnitTest() {
        return test;
    }
}

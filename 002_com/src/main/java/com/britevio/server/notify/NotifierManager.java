/*
 * Keeps the notification interfaces, mail or exec, that are configured by .properties files under
 * a directory, plus the live notifier for each config id. Configs are loaded at startup and saved
 * or deleted through the INotiMgr methods. Each save also starts or stops the matching notifier
 * according to its start flag. sendAsNotification formats an event through a config's templates,
 * queues it on the notifier and records the send in the event's T6 field, which checkIfSent reads
 * to skip repeats. testConfig builds a throwaway sender and sends one sample message
 * synchronously.
 */
package com.britevio.server.notify;

import com.britevio.ctrl.sc.INotiMgr;
import com.britevio.log.RTLogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.ext.ForwardActionsManager;
import com.britevio.shared.Cryptor;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.notify.NotificationMsg;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NotifierQueueFull;
import com.britevio.shared.notify.NotifierStopped;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class NotifierManager implements INotiMgr {
    /**
     * Lazily created singleton; volatile so the double-checked lock in getInstance publishes a
     * fully loaded instance.
     */
    private static volatile NotifierManager m_instance = null;

    /**
     * Live notifiers keyed by config id; an id gets an entry only when creating its notifier
     * produced one.
     */
    private final ConcurrentHashMap<String, Notifier> instances = new ConcurrentHashMap<>();
    /**
     * Config per id, filled by loadConfigs and by saveProperties.
     */
    protected ConcurrentHashMap<String, NovelConfig> configs = new ConcurrentHashMap<>();
    /**
     * Default config directory, relative to the working directory, kept when the constructor
     * receives null.
     */
    private Path dir = Paths.get("srv").resolve("etc").resolve("ext");

    public Path getDir() {
        return dir;
    }

    public NotifierManager(Path dir) {
        if (dir != null) {
            this.dir = dir;
        }
    }

    /**
     * Swaps the singleton; a previous, different instance first has all its notifiers shut down.
     */
    public static void setMockInstance(NotifierManager m) {
        if (m_instance != null && m_instance != m)
            m_instance.stopAll();
        m_instance = m;
    }

    /**
     * Configs are loaded before the instance is published, so other threads never see a manager
     * that has not loaded. A load failure is logged and the instance is still published with the
     * configs read so far.
     */
    public static NotifierManager getInstance() {
        if (m_instance == null) {
            synchronized (NotifierManager.class) {
                if (m_instance == null) {
                    NotifierManager instance = new NotifierManager(null);
                    try {
                        instance.loadConfigs(instance.getDir());
                    } catch (Exception e) {
                        RTLogger.print(1, "Error loading notification configs", e);
                    }
                    m_instance = instance;

                }
            }
        }
        return m_instance;
    }

    /**
     * When the mapping function returns null, computeIfAbsent stores nothing. A lookup with
     * createIfNecessary false, an unknown id or an unsupported type therefore leaves no entry, and
     * a later call may still create one. Creation picks MailSender for MAIL and ExecSender for
     * EXEC; a constructor failure is logged and yields null.
     */
    @Override
    public synchronized Notifier getNotifier(String id, boolean createIfNecessary) {
        return instances.computeIfAbsent(id, idn -> {
            Notifier nfier = null;
            if (createIfNecessary) {
                NovelConfig conf = configs.get(id);
                if (conf != null) {
                    try {
                        if (conf.getType().equals(NovelConfig.NovelCgfType.MAIL))
                            nfier = new MailSender(conf, getDir());
                        else if (conf.getType().equals(NovelConfig.NovelCgfType.EXEC))
                            nfier = new ExecSender(conf, getDir());
                    } catch (Throwable e) {
                        RTLogger.print(1, "Failed to initialize the Notification Interface: " + conf.getId(), e);
                    }
                }

            }
            return nfier;
        });

    }

    @Override
    public NovelConfig getConfig(String configId) {
        return configs.get(configId);
    }

    @Override
    public Properties getConfigProperties(String configId) {
        NovelConfig conf = configs.get(configId);
        return conf.getProperties();
    }

    @Override
    public List<NovelConfig> getConfigs() {
        List<NovelConfig> list = new ArrayList<>(configs.values());
        // Status fields are refreshed only for ids with a live notifier. The queue size sums the
        // pending and failed queues, so 3 queued plus 2 awaiting retry reports 5.
        for (NovelConfig nc : list) {
            Notifier n = getNotifier(nc.getId(), false);
            if (n != null) {
                nc.getNotifierStatus().setFailedCount(n.getFailedFinal());
                nc.getNotifierStatus().setQueueSize(n.getQueSize() + n.getFailedQueSize());
                nc.getNotifierStatus().setStarted(n.isStarted());
            }

        }
        return list;
    }

    /**
     * Reloads every config. It clears configs, creates the directory if needed and walks it
     * recursively, so .properties files in subdirectories load too. Each file is handled on its
     * own: an exception in one is logged and the loop moves on.
     */
    public void loadConfigs(Path dir) throws IOException {
        configs.clear();
        if (dir != null) {
            Files.createDirectories(dir);

            List<Path> propFilesList = new ArrayList<>();

            try (Stream<Path> stream = Files.walk(dir)) {
                stream
                        .filter(path -> path.toString().endsWith(".properties"))
                        .forEach(propFilesList::add);
            }

            for (Path filePath : propFilesList) {
                boolean needsToStore = false;
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
                    props.load(fis);
                    // Encrypt password in mail.smtp.password.encrypted
                    String value = props.getProperty("mail.smtp.password");
                    // A plaintext mail.smtp.password is replaced by its encrypted form, and the
                    // file is marked to be rewritten by saveConfig below.
                    if (value != null && !value.isEmpty()) {
                        props.setProperty("mail.smtp.password.encrypted", Cryptor.encrypt3(value));
                        props.remove("mail.smtp.password");
                        needsToStore = true;
                    }

                    NovelConfig conf = null;
                    // The greedy first group takes everything up to the last word before
                    // .properties. So ops.mail.properties gives name ops and type mail, and
                    // a.b.exec.properties gives name a.b and type exec. The type matches the enum
                    // names MAIL or EXEC in any case.
                    Pattern p = Pattern.compile("(.*)\\.(\\w+)\\.properties");
                    Matcher m = p.matcher(filePath.toFile().getName());
                    if (m.matches()) {
                        String name = m.group(1);
                        String type = m.group(2);
                        if (type.equalsIgnoreCase(NovelConfig.NovelCgfType.MAIL.name())) {
                            conf = new NovelConfig(props, NovelConfig.NovelCgfType.MAIL, name);
                        } else if (type.equalsIgnoreCase(NovelConfig.NovelCgfType.EXEC.name())) {
                            conf = new NovelConfig(props, NovelConfig.NovelCgfType.EXEC, name);
                        } else {
                            RTLogger.print(5, "Error loading unknown type of notification props: " + filePath + " type: " + type);
                        }
                    } else {
                        RTLogger.print(5, "Error loading unknown type of notification props: " + filePath);
                    }

                    // A notifier is created for every loaded config, but init runs only when the
                    // start flag is set. With the flag set, the following saveConfig finds the
                    // notifier already started and does not init it again.
                    if (conf != null) {
                        configs.put(conf.getId(), conf);
                        Notifier n = getNotifier(conf.getId(), true);
                        if (conf.getStartFlag() && n != null) {
                            n.init();
                        }
                        if (needsToStore) {
                            saveConfig(conf);
                        }
                    }

                } catch (Exception ex) {
                    RTLogger.print(5, "Could not load Novel configs!", ex);
                }
            }
        }
    }

    /**
     * The file path is rebuilt as id.type.properties with the type lower-cased, and deleteIfExists
     * means a missing file is not an error. Any exception before the directory step returns false,
     * while a failed directory delete is only logged by deleteDir and still returns true.
     */
    @Override
    public boolean deleteConfig(String id, String type) {
        boolean success = true;
        try {
            Path file = getDir().resolve(id + "." + type.toLowerCase() + ".properties");
            Files.deleteIfExists(file);
            configs.remove(id);
            Notifier n = instances.remove(id);
            if (n != null)
                n.shutdown();

            // Removes the per-id directory notifications/<id> under the config directory.
            Path logDir = getDir().resolve("notifications" + File.separator + id);
            deleteDir(logDir);

        } catch (Exception e) {
            RTLogger.print(2, "Error deleting notification configuration: " + id + "." + type, e);
            success = false;

        }
        return success;
    }

    private void deleteDir(Path dir) {
        try {
            FileUtils.deleteDirectoryRecursive(dir.toString());
        } catch (Exception e) {
            RTLogger.print(2, "error deleting directory - " + dir);
        }
    }

    /**
     * Normalizes the config, then sets the HTML flag when the message is longer than 10 characters
     * and its last 10 characters contain </html> in any case. A message ending in </HTML> plus a
     * newline is one example. The flag is only set here, never cleared, and the file name is id
     * and the lower-cased type text plus .properties.
     */
    @Override
    public boolean saveConfig(NovelConfig conf) throws IOException {
        boolean result = false;

        NovelConfig.normalizeCfgProps(conf);

        String msg = conf.getMessage();
        if (msg != null && msg.length() > 10 && msg.substring((msg.length() - 10)).toLowerCase().contains("</html>"))
            conf.setHTML(true);

        Path configFile = getDir().resolve(conf.getId() + "." + conf.getType().getText().toLowerCase() + ".properties");
        Files.createDirectories(configFile.getParent());

        result = saveProperties(conf, configFile);
        return result;
    }

    /**
     * Works on a copy of the properties, but also moves a plaintext password into the encrypted
     * key on conf itself so the in-memory config matches the file. Every exception, including a
     * refused user name or a notifier that cannot be created, is logged and rethrown as an
     * IOException with a fixed message. The file is written and configs updated before the start
     * or stop step, so a failure there still leaves both changed.
     */
    private boolean saveProperties(NovelConfig conf, Path file) throws IOException {
        boolean result = false;
        Properties props = new Properties();

        props.putAll(conf.getProperties());

        try {

            String value = props.getProperty("mail.smtp.password");
            if (value != null && !value.isEmpty()) {
                String encryptedPwd = Cryptor.encrypt3(value);
                conf.getProperties().setProperty("mail.smtp.password.encrypted", encryptedPwd);
                conf.getProperties().remove("mail.smtp.password");

                props.setProperty("mail.smtp.password.encrypted", encryptedPwd);
                props.remove("mail.smtp.password");
            }

            // Username and password cannot be the same.
            // The stored password is encrypted, so it is decrypted before comparing
            // with an e-mail style mail.smtp.user.
            Pattern pattern = Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?!-)(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");

            // A user name in e-mail form that equals the decrypted stored password is refused; a
            // user name not in e-mail form is not compared.
            String userName = (String) props.get("mail.smtp.user");
            String pass = (String) props.get("mail.smtp.password.encrypted") ;
            if (userName != null && pass != null) {
                Matcher matcher = pattern.matcher(userName);
                if (matcher.matches() && userName.equals(Cryptor.decrypt(pass))) {
                    throw new IllegalArgumentException(" Username and Password can not be the same.");
                }
            }

            // Checks over ...
            try (OutputStream stream = new FileOutputStream(file.toFile())) {
                props.store(stream, null);
            }
            result = true;
            configs.put(conf.getId(), conf);
            // With the start flag set, a live notifier is replaced only when it holds a different
            // config object. When start or stop pass n.getConfig() back here, the same object is
            // found and that notifier keeps running.
            if (conf.getStartFlag()) {
                Notifier old = instances.get(conf.getId());
                if (old != null && old.getConfig() != conf) {
                    instances.remove(conf.getId());
                    old.shutdown();
                }
                Notifier n = getNotifier(conf.getId(), true);
                if (n == null)
                    throw new IllegalStateException("Notification interface could not be created: " + conf.getId());
                if (!n.isStarted())
                    n.init();
                n.getConfig().setStartFlag(true);
            } else {
                // Clearing the flag removes the notifier from instances, so a later start creates
                // a fresh one from the stored config.
                Notifier runningNoti = instances.remove(conf.getId());
                if (runningNoti != null) {
                    runningNoti.getConfig().setStartFlag(false);
                    runningNoti.shutdown();
                }
            }

        } catch (Exception e) {
            RTLogger.print(3, "Error saving Notification config " + file, e);
            throw new IOException("Error saving Notification templates");
        }

        return result;
    }


    /**
     * Creates the notifier if needed, starts it only when it is not running, then persists the
     * start flag. A save failure is only logged, leaving the notifier running with the flag
     * unsaved.
     */
    public Notifier start(String id) {
        Notifier n = getNotifier(id, true);
        if (n != null && !n.isStarted()) {
            n.init();
            RTLogger.print(2, "User started notification interface: " + id);
            n.getConfig().setStartFlag(true);
            try {
                saveConfig(n.getConfig());
            } catch (Exception e) {
                RTLogger.print(2, "Error saving notification config", e);

            }

        }
        return n;
    }

    /**
     * Acts only on an existing, started notifier. Saving with the flag cleared makes
     * saveProperties remove it from instances and call shutdown on it a second time.
     */
    public Notifier stop(String id) {
        Notifier n = getNotifier(id, false);
        if (n != null && n.isStarted()) {
            n.shutdown();
            n.getConfig().setStartFlag(false);
            RTLogger.print(2, "User stopped notification interface: " + id);
            try {
                saveConfig(n.getConfig());
            } catch (Exception e) {
                RTLogger.print(2, "Error saving notification config", e);
            }
        }
        return n;
    }

    /**
     * Shuts down every live notifier but leaves them all in instances.
     */
    public void stopAll() {
        instances.values().forEach(Notifier::shutdown);
    }

    /**
     * Sends one sample message on the calling thread through a temporary sender that is never put
     * into instances, and always shuts it down. The returned text is chosen in finally. No message
     * and no exception gives the unknown-error text, and an error on the message takes precedence
     * over the exec worker's error. Otherwise the success or exception text stays. A type other
     * than MAIL or EXEC builds no message and so reports the unknown error. The HTML flag of conf
     * may be set as a side effect.
     */
    @Override
    public String testConfig(NovelConfig conf, String rcp) {


        NotificationMsg bmsg = null;
        String result = "Test message successfully sent";
        Notifier sender = null;
        String error_msg = null;
        boolean failed = false;
        try {
            /* Set HTML flag */
            String msgC = conf.getMessage();
            if (msgC != null && msgC.length() > 10 && msgC.substring(msgC.length() - 10, msgC.length()).toLowerCase().contains("</html>"))
                conf.setHTML(true);

            // get sample indi
            SEventFwd test = getSampleIndication();

            if (conf.getType().equals(NovelConfig.NovelCgfType.MAIL)) {
                String msg = ForwardActionsManager.prepareString(test, conf.getMessage(), false);
                String subj = ForwardActionsManager.prepareString(test, conf.getSubject(), true);

                sender = new MailSender(conf, getDir());
                sender.init();
                bmsg = sender.createNotificationMsg(conf.getFrom(), rcp, msg, subj, conf.isHTML());
                // The return value of the mail worker is ignored; the outcome is read from the
                // message's error in finally.
                sender.getWorker().sendMessage(bmsg, conf.getExpireInterval());
            } else if (conf.getType().equals(NovelConfig.NovelCgfType.EXEC)) {
                String msg = prepareMessageForExec(conf, test);

                sender = new ExecSender(conf, getDir());
                sender.init();
                bmsg = sender.createNotificationMsg("", rcp, msg, "", conf.isHTML());
                // The cast depends on ExecSender.init having installed an ExecWorker as the
                // worker.
                ExecSender.ExecWorker execWorker = (ExecSender.ExecWorker) sender.getWorker();
                boolean gotProblem = execWorker.sendMessage(bmsg, conf.getExpireInterval());
                if (gotProblem) {
                    error_msg = execWorker.getErrorMsg();
                }
            }
        } catch (Throwable ex) {
            failed = true;
            result = "Could not test Novel config! \n" + ex.getMessage();
            RTLogger.print(5, result, ex);
            // The exception text is copied into the message so that finally reports it as not
            // sent.
            if (bmsg != null && ex.getMessage() != null)
                bmsg.error = "Initialization error: " + ex.getMessage();
        } finally {
            try {
                if (bmsg == null) {
                    if (!failed)
                        result = "Message was not sent.\nUnknown server error";
                } else if (bmsg.getError() != null)
                    result = "Message was not sent.\n" + bmsg.getError();
                else if (error_msg != null)
                    result = "Message was sent but got error back.\n" + error_msg;
                if (sender != null)
                    sender.shutdown();
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Newlines in the template are collapsed to one space before placeholders are filled. Each run
     * of newlines that the event data brings in then becomes the configured replacement, a space
     * by default. With replacement "; ", line1 followed by two newlines and line2 becomes line1;
     * line2. The replacement goes through String.replaceAll, so $ and \ in it keep their
     * regex-replacement meaning.
     */
    private String prepareMessageForExec(NovelConfig conf, SEventFwd test) {
        if (conf.getMessage() == null)
            return "";
        String call = conf.getMessage().replaceAll("[\r\n]+", " ");
        String msg = ForwardActionsManager.prepareString(test, call, false);
        String replaceNewLineStr = conf.getNewlineReplaceStr();
        if (replaceNewLineStr == null || replaceNewLineStr.length() == 0)
            replaceNewLineStr = " ";
        return msg.replaceAll("[\r\n]+", replaceNewLineStr);
    }

    /**
     * Builds a fixed test event with fixed ids and current times. Its text has lines numbered 1 to
     * 10 with a blank line after the fifth, and it carries 15 custom attributes, CA1 to CA15.
     */
    public SEventFwd getSampleIndication() {
        SEventFwd sef = new SEventFwd();

        sef.setID("00000000-0000-0000-0000-000000000000");

        sef.setValue(1.0);    // as double

        sef.setNode("host.org");
        sef.setSource("Monitor:NonExistingMonitor:00000000-0000-0000-0000-000000000001");

        sef.setFirstTime(System.currentTimeMillis());
        sef.setTime(System.currentTimeMillis());
        sef.setSTime(System.currentTimeMillis());

        sef.setTypeA(1);
        sef.setTypeK(1);
        sef.setDeduplication(true);
        sef.setApplication("Application");
        sef.setMonitor("Monitor");
        sef.setObject("Object");
        sef.setSeverity(5);

        sef.setText("Test indication text line1\nTest indication text line2\nTest indication text line3\nTest indication text line4\nTest indication text line5\n\nTest indication text line6\nTest indication text line7\nTest indication text line8\nTest indication text line9\nTest indication text line10");
        sef.setInstructionID("10000000-0000-0000-0000-000000000000");

        sef.setGroup("Group"); // indi group name

        sef.setKey("host.org:Test:critical");
        sef.setCloseMask("host.org:Test:<*>");
        sef.setDuplicate(1);
        sef.setAgentNode("192.168.0.1");

        sef.setAnnotationFlag(true); // is this indi an annotation?

        for (int i = 1; i < 16; i++) {
            sef.m_CustomAttributes.put("CA" + i, "Attribute" + i + "=value" + i);
        }

        return sef;
    }

    /**
     * Returns null when the event was already sent, when no notifier exists yet (none is created
     * here), or when the config is gone. T6 is updated only after enqueueMsg returns, so a stopped
     * or full queue leaves the event unmarked. The event is then saved and pushed to clients when
     * the router knows it; a database error is logged and the push still happens.
     */
    @Override
    public NotificationMsg sendAsNotification(String notifierID, SEventFwd se, String user) throws NotifierStopped, NotifierQueueFull {
        NotificationMsg res = null;

        boolean isAlreadySent = checkIfSent(notifierID, se, user);

        if (!isAlreadySent) {
            Notifier noti = getNotifier(notifierID, false);
            if (noti != null) {
                NovelConfig nc = getConfig(notifierID);
                if (nc != null) {
                    String msg = "";
                    if (nc.getType().equals(NovelConfig.NovelCgfType.EXEC))
                        msg = prepareMessageForExec(nc, se);
                    else
                        msg = ForwardActionsManager.prepareString(se, nc.getMessage(), false);

                    String sbj = ForwardActionsManager.prepareString(se, nc.getSubject(), true);
                    res = noti.enqueueMsg(nc.getFrom(), nc.getTo(), msg, sbj, nc.isHTML());
                    updateT6(notifierID, se, user);
                    EventOperations es = ServerEngine.getInstance().getEventsRouter().detectEventOperations(se.getID());
                    if (es != null) {
                        try {
                            es.markToInsertOrUpdateInDB(se);
                        } catch (Exception e) {
                            RTLogger.print(4, "error update indi", e);
                        }
                        es.getClientProxyMgr().addUpdatedToClients(Collections.singletonList(se));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only an automatic send, with user null, on an event whose T6 is not empty can count as a
     * repeat; any user-triggered send returns false. A T6 line counts when it starts with the id
     * plus '|' and holds exactly one '|', as updateT6 writes it without a user. For id ops,
     * ops|123 matches, while ops|123|admin and ops2|123 do not.
     */
    public boolean checkIfSent(String notifierID, SEventFwd se, String user) {
        boolean isAlreadySent = false;
        String t6 = se.getT6();

        if (!(user == null && t6 != null && t6.length() != 0)) { return isAlreadySent; }

        String[] lines = t6.split("\n");
        String prefix = notifierID + "|";
        for (String line : lines) {
            if (line.startsWith(prefix) && line.indexOf('|') == line.lastIndexOf('|')) {
                isAlreadySent = true;
                return isAlreadySent;
            }
        }

        return isAlreadySent;
    }

    /**
     * Appends one line, id|millis, plus |user when a user is given. A newline separates it from
     * earlier lines, which is the format checkIfSent parses.
     */
    public void updateT6(String notifierID, SEventFwd se, String user) {
        StringBuilder s = new StringBuilder();

        String old = se.getT6();
        if (old != null && old.length() > 0)
            s.append(old).append('\n');
        s.append(notifierID).append('|').append(System.currentTimeMillis());
        if (user != null && user.length() > 0)
            s.append('|').append(user);
        se.setT6(s.toString());
    }

}

package com.britevio.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.IllegalFormatException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The program's log: every static method works on one SALogger, so lines go to the files of the
 * directory given to setDir, named with its prefix, up to the level set (lower is more important).
 * An instance is an slf4j Logger writing into the same log: error 1, warn 2, info 3, debug 5,
 * trace 6.
 */
public class RTLogger extends LegacyAbstractLogger {

    /**
     * Settings file kept beside the log files: LOGLEVEL, LOGCOUNT and LOGSIZE.
     */
    private static final String CONFIG_FILE = "log.cfg";

    private static final String LOGLEVEL = "LOGLEVEL";

    private static final String LOGCOUNT = "LOGCOUNT";

    private static final String LOGSIZE = "LOGSIZE";

    private static final SALogger m_logger = new SALogger();

    private static final RTLogger m_staticLogger = new RTLogger(RTLogger.class);

    public RTLogger(Class<?> clazz) {
        this.name = clazz.getName();
    }

    public static Logger getStaticLogger() {
        return m_staticLogger;
    }

    public static void print(int level, String msg) {
        m_logger.print(level, msg);
    }

    public static void print(int level, StringBuilder msg) {
        m_logger.print(level, msg);
    }

    public static void print(int level, StringBuffer msg) {
        m_logger.print(level, msg);
    }

    public static void print(int level, String msg, Throwable e) {
        m_logger.print(level, msg, e);
    }

    /**
     * Callers write both "%s" and "{}" placeholders, sometimes in one message. A Throwable as the
     * last argument is also logged with its stack trace.
     */
    public static void print(int level, String msg, Object... args) {
        if (msg == null || level > m_logger.getCurrentLevel()) {
            return;
        }

        String text = format(msg, args);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            m_logger.print(level, text, (Throwable) args[args.length - 1]);
        } else {
            m_logger.print(level, text);
        }
    }

    /**
     * "{}" becomes "%s" so that both kinds take the arguments in order. A message that
     * String.format rejects, e.g. one holding a literal '%', is formatted the slf4j way.
     */
    static String format(String msg, Object[] args) {
        try {
            return String.format(msg.replace("{}", "%s"), args);
        } catch (IllegalFormatException e) {
            return MessageFormatter.arrayFormat(msg, args).getMessage();
        }
    }

    public static int getCurrentLevel() {
        return m_logger.getCurrentLevel();
    }

    public static void setLevel(int level) {
        m_logger.setLevel(level);
    }

    public static void setDir(String dir, String prefix) {
        m_logger.setDir(dir, prefix);
    }

    public static String getCurrentFileName() {
        return m_logger.getCurrentFileName();
    }

    public static void flush() {
        m_logger.flush();
    }

    /**
     * Stops writing and closes the log file, so it can be moved or copied; messages meanwhile
     * are dropped. unLockLogs opens the current file again.
     */
    public static void lockLogs() {
        m_logger.setEnabled(false);
    }

    public static void unLockLogs() {
        m_logger.setEnabled(true);
        if (m_logger.getDir() != null) {
            m_logger.getPrintStream(true);
        }
    }

    public static void setMaxCount(int count) {
        m_logger.setMaxCount(count);
    }

    public static void setMaxSize(long size) {
        m_logger.setMaxSize(size);
    }

    public static long parseMaxSize(String size) {
        return m_logger.parseMaxSize(size);
    }

    public static int getMaxFileCount() {
        return m_logger.getMaxFileCount();
    }

    public static long getMaxSize() {
        return m_logger.getMaxSize();
    }

    public static long getMaxSizeMB() {
        return m_logger.getMaxSizeMB();
    }

    /**
     * The settings file of the current log directory (the working directory while none is set),
     * named after the current prefix.
     */
    public static File getLogConfigFile() {
        String dir = m_logger.getDir();
        return new File(dir == null ? "." : dir, m_logger.getFilePrefix() + CONFIG_FILE);
    }

    public static void storeConfig() {
        storeConfig(true);
    }

    /**
     * Writes the current level and limits to getLogConfigFile; with overwrite false an existing
     * file is kept as it is.
     */
    public static void storeConfig(boolean overwrite) {
        File file = getLogConfigFile();
        if (!overwrite && file.exists()) {
            return;
        }

        Properties props = new Properties();
        props.setProperty(LOGLEVEL, "" + getCurrentLevel());
        props.setProperty(LOGCOUNT, "" + getMaxFileCount());
        props.setProperty(LOGSIZE, (getMaxSize() / 1024) + "kb");
        try (OutputStream os = new FileOutputStream(file)) {
            props.store(os, null);
        } catch (IOException e) {
            print(1, "Can't store the log settings: " + file, e);
        }
    }

    /**
     * Takes the level and limits again from getLogConfigFile.
     */
    public static void reinit() {
        File file = getLogConfigFile();
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(file)) {
            props.load(is);
            setMaxSize(parseMaxSize(props.getProperty(LOGSIZE, "0")));
            setMaxCount(Integer.parseInt(props.getProperty(LOGCOUNT, "0").trim()));
            setLevel(Integer.parseInt(props.getProperty(LOGLEVEL, "" + getCurrentLevel()).trim()));
        } catch (IOException | RuntimeException e) {
            print(1, "Can't read the log settings: " + file, e);
        }
    }

    private static int toLevel(Level level) {
        switch (level) {
            case ERROR:
                return 1;
            case WARN:
                return 2;
            case INFO:
                return 3;
            case DEBUG:
                return 5;
            default:
                return 6;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return getCurrentLevel() >= toLevel(Level.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return getCurrentLevel() >= toLevel(Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return getCurrentLevel() >= toLevel(Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return getCurrentLevel() >= toLevel(Level.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return getCurrentLevel() >= toLevel(Level.ERROR);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
        String msg = MessageFormatter.basicArrayFormat(messagePattern, arguments);
        if (throwable != null) {
            m_logger.print(toLevel(level), msg, throwable);
        } else {
            m_logger.print(toLevel(level), msg);
        }
    }
}

/*
 * Writes timestamped, level-filtered lines to daily log files in one directory, named prefix,
 * year.month.day_, a counter and ".log", or to System.out when no file is usable. Every print
 * locks the shared stream holder and calls getPrintStream(false), which recomputes today's name
 * and reopens through rotateLogfile when needed, then writes. A size limit moves writing to the
 * next counter, and each reopen prunes old files.
 */
package com.britevio.log;

import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SALogger {

    protected static final String LL_START = " <";
    protected static final String LL_END = "> ";
    /**
     * Highest level written: a message passes when its level is at most this value, so larger
     * values log more.
     */
    protected int m_level = 1;
    protected String m_dir = null;
    protected String m_currentFile = null;
    protected String FILE_PREFIX = "RTlog_";

    protected int m_count = 1;
    /**
     * Byte size beyond which writing moves to the next counter; 0 turns rollover off.
     */
    protected long SIZE_LIMIT = 0;
    /**
     * Number of newest files deleteOlds2 keeps; 0 selects deleteOlds pruning instead.
     */
    protected int FILE_LIMIT = 0;

    /**
     * Holds the open file, its output stream and print stream, and is the lock for every write; a
     * null fos means output is on System.out.
     */
    protected final CloseableStream stream = new CloseableStream(null, null, System.out);
    /**
     * Static, so File objects per full path are shared by all instances.
     */
    protected static Map<String, File> m_logfiles = new ConcurrentHashMap<String, File>();

    public SimpleDateFormat m_sdf_rtlogger = new SimpleDateFormat("yyMMdd HH:mm:ss");
    
    public AtomicBoolean m_enabled = new AtomicBoolean(true); 

    public SALogger() {
    }

    /**
     * Limits are set before setDir so the first file name computed already honours the size limit;
     * a negative count leaves FILE_LIMIT unchanged.
     */
    public SALogger(String dir, String prefix, int logCount, long sizelimit) {
        setMaxCount(logCount);
        setMaxSize(sizelimit);
        setDir(dir, prefix);
        checkLogLimits();
    }

    public boolean isEnabled() {
        return m_enabled.get();
    }
    
    public void setEnabled(boolean enabled) {
        // The compare-and-set succeeds only on a real change, so streams close once when switching
        // off and repeated calls do nothing.
        if( m_enabled.compareAndSet(!enabled, enabled)) {
            
            if( !enabled ) {
                // close all the streams
                try {
                    closeAllStreams();
                } catch( Throwable t) {
                    // ignore
                }
            }
        }
    }

    /**
     * Drops null messages, output while disabled, levels above m_level and blank text; failures
     * while writing are swallowed, so this method does not throw.
     */
    public void print(int level, String msg) {
        if (msg == null || !isEnabled()) {
            return;
        }

        try {
            if (level <= m_level) {
                if (msg.trim().length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Carriage returns and line feeds become spaces so each call yields one line,
                    // e.g. time, " <2> ", message.
                    sb.append(getTime()).append(LL_START).append(level).append(LL_END).append(msg.replace('\r', ' ').replace('\n', ' '));
                    synchronized (stream) {
                        getPrintStream(false);
                        stream.pStream.println(sb);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    public void print(int level, StringBuffer msg) {
        print(level, msg.toString());
    }

    public void print(int level, StringBuilder msg) {
        print(level, msg.toString());
    }

    /**
     * Writes the text as given: no timestamp, level, blank check or newline flattening, and
     * failures are not caught here.
     */
    public void printStringDirect(String msg) {
        if (msg == null || !isEnabled()) {
            return;
        }

        synchronized (stream) {
            getPrintStream(false);
            stream.pStream.println(msg);
        }
    }

    /**
     * Appends the throwable's message, then its stack trace; blank text is logged and newlines
     * kept. A null throwable fails before anything is written.
     */
    public void print(int level, String msg, Throwable e) {
        if (msg == null || !isEnabled()) {
            return;
        }

        if (level <= m_level) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(getTime()).append(LL_START).append(level).append(LL_END).append(msg).append(" Exception:").append(e.getMessage());

                synchronized (stream) {
                    getPrintStream(false);
                    stream.pStream.println(sb.toString());
                    e.printStackTrace(stream.pStream);
                }
            } catch (Throwable e1) {
            }
        }
    }

    /**
     * Formatting runs before the level check; a call with no arguments binds to print(int, String)
     * instead.
     */
    public void print(int level, final String msg, Object... arguments) {
        print(level, String.format(msg, arguments));
    }

    /**
     * Touches files only when a file stream is open or the directory changed; while output is on
     * System.out with an unchanged directory it stays there. Any failure falls back to System.out.
     */
    public PrintStream getPrintStream(boolean isDirChanged) {
        try {
            if (isDirChanged || stream.pStream != System.out) {
                String old = m_currentFile;
                m_currentFile = getCurrentLogFilename();
                // Same name as before: reopen only if the file was removed or the stream reported
                // an error; a changed name, from a new day or size rollover, always reopens.
                if (!isDirChanged && (m_currentFile == null || m_currentFile.equals(old))) {
                    File cf = new File(m_dir, m_currentFile);
                    if (!cf.exists() || stream.pStream.checkError()) {
                        rotateLogfile(m_dir, m_currentFile);
                    }
                } else {
                    rotateLogfile(m_dir, m_currentFile);
                }
            }
        } catch (Throwable t) {
            setPrintStream(null, null, System.out);
        }
        return stream.pStream;
    }

    public String getCurrentFileName() {
        return m_currentFile;
    }

    public void flush() {
        synchronized (stream) {
            stream.pStream.flush();
        }
    }

    /**
     * Closes the current file streams first; a null file installs nothing, leaving output on
     * System.out.
     */
    public void setPrintStream(File file, FileOutputStream fos, PrintStream out) {
        if (stream.fos != null) {
            closeAllStreams();
        }

        if (file != null) {
            stream.setRelatedFile(file);
            stream.setFos(fos);
            stream.setpStream(out);
        }
    }

    public String getDir() {
        return m_dir;
    }

    /**
     * A null directory returns output to System.out. Otherwise the counter is seeded from existing
     * files only for the first directory, and a file is reopened when the normalized path differs.
     */
    public void setDir(String logFileDir, String prefix) {
        if (logFileDir == null) {
            m_dir = null;
            closeAllStreams();
            stream.setpStream(System.out);
            return;
        }

        setPrefix(prefix);
        checkLogLimits();
        logFileDir = normalizePath(logFileDir);
        if (m_dir == null) {
            m_count = getMaxCountForToday(logFileDir);
        }
        boolean isDirChanged = logFileDir == null || !logFileDir.equals(m_dir);

        m_dir = logFileDir;
        // check/create dirs
        File checkDir = new File(m_dir);
        if (!checkDir.exists()) {
            checkDir.mkdirs();
        }
        getPrintStream(isDirChanged);
    }

    /**
     * Resolves variables through FileUtils.resolveEnvVars, turns either slash into the platform
     * separator and appends a trailing one, since paths are later built by concatenating directory
     * and name. Null or empty input gives null.
     */
    public static String normalizePath(String logFileDir) {
        if (logFileDir == null || logFileDir.length() == 0) {
            return null;
        }

        logFileDir = FileUtils.resolveEnvVars(logFileDir);

        if (File.separator.equals("/")) {
            logFileDir = logFileDir.replace("\\", File.separator);
        } else {
            logFileDir = logFileDir.replace("/", File.separator);
        }

        // ensure that is ends with File.separator
        if (!logFileDir.endsWith(File.separator)) {
            logFileDir = logFileDir + File.separator;
        }

        return logFileDir;
    }

    /**
     * Returns the largest number left after removing today's prefix and ".log" from matching
     * names, skipping non-numeric leftovers: <prefix>3.log and <prefix>7.log give 7; a missing or
     * empty directory gives 1.
     */
    protected int getMaxCountForToday(String logFileDir) {
        // now we have the prefix of today, find the highest number of log-file in the postfix
        final String fullTodayPrefix = getTodayPrefix();

        int maxExistingCounter = 1;

        try {

            File[] todayFiles = new File(logFileDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(fullTodayPrefix);
                }
            });

            if (todayFiles != null && todayFiles.length > 0) {
                String name;
                for (int i = 0; i < todayFiles.length; i++) {
                    name = todayFiles[i].getName();
                    name = name.replace(fullTodayPrefix, "");
                    name = name.replace(".log", "");
                    int counter;
                    try {
                        counter = Integer.parseInt(name);
                        maxExistingCounter = Math.max(maxExistingCounter, counter);
                    } catch (Throwable e) {
                        // what ever is going on, skip it and move on. its not our problem
                    }

                }
            } else {
                maxExistingCounter = 1;
            }
        } catch (Throwable e) {
            // ignore it
        }

        return maxExistingCounter;
    }

    /**
     * Year, month (Calendar's zero-based month plus one) and day without zero padding, closed by
     * an underscore that keeps day 1's prefix from matching day 11's files.
     */
    protected String getTodayPrefix() {
        Calendar rightNow = Calendar.getInstance();
        int dom = rightNow.get(Calendar.DAY_OF_MONTH);
        StringBuilder mid = new StringBuilder();
        mid.append(FILE_PREFIX);
        mid.append(rightNow.get(Calendar.YEAR)).append('.');
        mid.append((rightNow.get(Calendar.MONTH) + 1)).append('.');
        mid.append(dom).append('_');
        return mid.toString();
    }

    /**
     * Opens the file for appending with an auto-flushing PrintStream, reusing the cached File,
     * falling back to System.out on failure; pruning runs either way.
     */
    protected void rotateLogfile(String directory, String newFilename) {
        try {
            String fullPath = directory + newFilename;
            File nlf = null;
            nlf = m_logfiles.get(fullPath);
            if (nlf == null) {
                nlf = new File(directory + newFilename);
                m_logfiles.put(fullPath, nlf);
            }
            FileOutputStream fos = new FileOutputStream(nlf, true);
            setPrintStream(nlf, fos, new PrintStream(fos, true));
        } catch (Throwable e) {
            setPrintStream(null, null, System.out);
        }
        // With a count limit the newest FILE_LIMIT files stay; otherwise deletion follows the
        // LogFileFilterWeekOlder filter.
        if (FILE_LIMIT > 0) {
            deleteOlds2(directory);
        } else {
            deleteOlds(directory);
        }
    }

    /**
     * Rescans the directory on each call, so every print while a file is open costs a listing.
     * Returns null if anything fails.
     */
    protected String getCurrentLogFilename() {
        String fname = null;
        // the filename has to be like this.
        try {
            fname = null;
            String mid = getTodayPrefix();

            m_count = getMaxCountForToday(getDir());
            StringBuilder fin = new StringBuilder();
            fin.append(mid);
            fin.append(m_count);
            fin.append(".log");
            fname = fin.toString();
            File f = new File(m_dir + fname);

            // Flushing first lets the length check below see everything written.
            if (stream.pStream != null) {
                try {
                    stream.pStream.flush();
                } catch (Throwable t) {
                }
                ;
            }

            // Skips files already over the limit: with 10 MB and a 12 MB <prefix>2.log the name
            // becomes <prefix>3.log, or higher if that is full too.
            while ((SIZE_LIMIT > 0) && (f.length() > SIZE_LIMIT)) {
                m_count++;
                fin = new StringBuilder();
                fin.append(mid);
                fin.append(m_count);
                fin.append(".log");
                fname = fin.toString();
                f = new File(m_dir + fname);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return fname;
    }

    /**
     * Limits are all or nothing: if exactly one of size and count is zero, setMaxCount(0) clears
     * both, so 10 MB with count 0 ends with both at 0.
     */
    protected void checkLogLimits() {
        if ((getMaxSize() == 0 || getMaxFileCount() == 0) && (getMaxSize() != 0 || getMaxFileCount() != 0)) {
            setMaxCount(0);
        }
    }

    /**
     * A file that cannot be deleted gets one retry after the open streams, which may hold it, are
     * closed.
     */
    protected void deleteOlds(String logFileDir) {
        try {
            String dir = logFileDir;
            if (dir.endsWith(File.separator)) {
                dir = logFileDir.substring(0, logFileDir.length() - 1);
            }

            File[] oldfiles = new File(dir).listFiles(new LogFileFilterWeekOlder(getFilePrefix()));
            if (oldfiles != null) {
                for (int i = 0; i < oldfiles.length; i++) {
                    File file = oldfiles[i];
                    if (!file.delete()) {
                        closeAllStreams();
                        file.delete();
                    }
                }
            }

        } catch (Throwable a) {
        }
    }

    /**
     * Sorts prefix files oldest first and deletes all but the last FILE_LIMIT: 7 files with limit
     * 5 lose the first 2. An unparsable counter aborts the pass before any deletion.
     */
    protected void deleteOlds2(String logFileDir) {
        try {
            File[] logFiles = new File(logFileDir).listFiles(new LogFileFilterAll(getFilePrefix(), null));
            if (logFiles != null) {
                Comparator<File> comp = (o1, o2) -> {
                    // Whole-second comparison, so files written in the same second fall through to
                    // the counter.
                    long l1 = o1.lastModified() / 1000;
                    long l2 = o2.lastModified() / 1000;
                    int orderIfNotEarlier = l1 == l2 ? 0 : 1;
                    int order = l1 < l2 ? -1 : orderIfNotEarlier;
                    if (order == 0) {
                        String name1 = o1.getName();
                        // The counter sits between the last underscore and last dot; numeric order
                        // puts <prefix>4.log before <prefix>12.log, which string order would
                        // reverse.
                        String in1 = name1.substring(name1.lastIndexOf('_') + 1, name1.lastIndexOf('.'));

                        String name2 = o2.getName();
                        String in2 = name2.substring(name2.lastIndexOf('_') + 1, name2.lastIndexOf('.'));

                        Integer i1 = Integer.parseInt(in1);
                        Integer i2 = Integer.parseInt(in2);
                        order = i1.compareTo(i2);
                    }
                    return order;
                };
                Arrays.sort(logFiles, comp);

                for (int i = 0; i < logFiles.length - FILE_LIMIT; i++) {
                    File file = logFiles[i];
                    // Dropping the cached File lets a later rotate to this name create a new
                    // entry.
                    m_logfiles.remove(logFileDir + file.getName());
                    if (file.exists()) {
                        if (!file.delete()) {
                            closeAllStreams();
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Throwable a) {
        }
    }

    public String getFilePrefix() {
        return FILE_PREFIX;
    }

    protected void setPrefix(String prefix) {
        FILE_PREFIX = prefix;
    }

    /**
     * SimpleDateFormat is not thread-safe, so formatting is serialized on the shared instance.
     */
    public String getTime() {
        Date d = new Date();
        synchronized (m_sdf_rtlogger) {
            return m_sdf_rtlogger.format(d);
        }
    }

    /**
     * The notice is logged at level 1 under the old level.
     */
    public void setLevel(int i) {
        print(1, "Loglevel set to " + i);
        m_level = i;
    }

    /**
     * Returns early when no file is open, so System.out is never closed; finally resets the holder
     * to System.out even if closing fails.
     */
    public void closeAllStreams() {
        if (stream.fos == null) {
            return;
        }

        try {
            if (stream.pStream != null && stream.pStream != System.out) {
                stream.pStream.close();
            }

            if (stream.fos != null) {
                stream.fos.close();
            }
        } catch (Throwable a) {
        } finally {
            stream.relatedFile = null;
            stream.fos = null;
            stream.pStream = System.out;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeAllStreams();
    }

    public int getCurrentLevel() {
        return m_level;
    }

    static Pattern m_pattern_size = Pattern.compile("\\s*(\\d+)\\s*(\\w*)\\s*");

    /**
     * Converts text like "512kb" or " 20 MB " to bytes: kb is 1024, mb or m 1048576, gb
     * 1073741824, any other or no suffix megabytes. "512kb" gives 524288, "20" gives 20971520.
     * Non-matching text or too many digits throws RuntimeException.
     */
    public long parseMaxSize(String size) {
        long maxSize = 10 * 1024 * 1024;
        // normalize the string
        size = size.toLowerCase();
        Matcher m = m_pattern_size.matcher(size);
        if (m.matches()) {
            String digits = m.group(1);
            long di = 0;
            try {
                di = Long.parseLong(digits);
            } catch( Throwable t ) {
                throw new RuntimeException("invalid logfile size input string: " + size);
            }
            String suffix = m.group(2).toLowerCase();
            long mult = 1;
            if ( suffix.equalsIgnoreCase("kb") ) {
                mult = 1024;
            } else if ( suffix.equalsIgnoreCase("mb") || suffix.equalsIgnoreCase("m") ) {
                mult = 1024 * 1024;
            }else if ( suffix.equalsIgnoreCase("gb") ) {
                mult = 1024 * 1024 * 1024;
            } else {
                // otherwise if the user entered a suffix but there is no match, use megabyte
                mult = 1024 * 1024;
            }

            maxSize = di * mult;
        } else {
            throw new RuntimeException("invalid logfile size input string: " + size);
        }

        return maxSize;
    }

    public long getMaxSize() {
        return SIZE_LIMIT;
    }

    /**
     * Integer division truncates, so 1.5 MB reports 1.
     */
    public long getMaxSizeMB() {
        return SIZE_LIMIT / (1024 * 1024);
    }

    public int getMaxFileCount() {
        return FILE_LIMIT;
    }

    /**
     * Positive values set the count, zero switches off both count and size limit, negatives are
     * ignored.
     */
    public void setMaxCount(int maxLogFilesCount) {
        if (maxLogFilesCount > 0) {
            FILE_LIMIT = maxLogFilesCount;
        } else if (maxLogFilesCount == 0) {
            FILE_LIMIT = 0;
            SIZE_LIMIT = 0;
        }
    }

    /**
     * Non-positive values are ignored; only setMaxCount(0) clears the size limit.
     */
    public void setMaxSize(long maxSize) {
        if (maxSize > 0) {
            SIZE_LIMIT = maxSize;
        }
    }

    private static class CloseableStream {
        private File relatedFile;
        private FileOutputStream fos;
        private PrintStream pStream;

        private CloseableStream(File relatedFile, FileOutputStream fos, PrintStream pStream) {
            this.relatedFile = relatedFile;
            this.fos = fos;
            this.pStream = pStream;
        }

        public File getRelatedFile() {
            return relatedFile;
        }

        public void setRelatedFile(File relatedFile) {
            this.relatedFile = relatedFile;
        }

        public FileOutputStream getFos() {
            return fos;
        }

        public void setFos(FileOutputStream fos) {
            this.fos = fos;
        }

        public PrintStream getpStream() {
            return pStream;
        }

        public void setpStream(PrintStream pStream) {
            this.pStream = pStream;
        }
    }
}

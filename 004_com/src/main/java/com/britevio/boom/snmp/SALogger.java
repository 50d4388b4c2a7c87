package com.britevio.boom.snmp;

import com.britevio.log.LogFileFilterAll;
import com.britevio.log.LogFileFilterWeekOlder;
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SALogger
{
    
    private static final String LOG_EXTENSION = ".log";

    protected static final String LL_START = " <";

    protected static final String LL_END = "> ";

    protected int            m_level           = 1;
    
    public static int LEVEL_1     = 1;
    public static int LEVEL_2     = 2;
    public static int LEVEL_3     = 3;
    public static int LEVEL_OFF   = 0;
    
    

    protected PrintStream    m_log             = System.out;

    protected String         m_dir             = null;

    protected String         m_currentFile     = null;

    protected String         FILE_PREFIX       = "RTlog_";

    // Changes on start
    protected int            m_count           = 1;

    // 0 means unlimited
    protected long           SIZE_LIMIT        = 0;

    // max. number of log files. 0 means unlimited
    protected int            FILE_LIMIT        = 0;

    // PrintStream to File mapping. Needed to be able to close disposed file streams
    protected static Map<PrintStream, File> m_streamMap = new ConcurrentHashMap<PrintStream, File>();
    
    // Path to File mapping, so that a log file path always uses the same File instance.
    protected static Map<String, File> m_logfiles = new ConcurrentHashMap<String, File>();

    public SimpleDateFormat  m_sdf_rtlogger    = new SimpleDateFormat(
                                                       "yyMMdd HH:mm:ss");
    
    public AtomicBoolean m_enabled = new AtomicBoolean( true );
    
    public SALogger()
    {
    }

    public SALogger(String dir, String prefix, int logCount, long sizelimit)
    {
        // Count is set before size because setMaxCount(0) clears SIZE_LIMIT. A later setMaxSize
        // can set it again, and setDir then applies checkLogLimits.
        setMaxCount(logCount);
        setMaxSize(sizelimit);
        setDir(dir, prefix);

        checkLogLimits();
    }

    public boolean isEnabled()
    {
        return m_enabled.get();
    }
    
    public void setEnabled( boolean enabled )
    {
        // Acts only on a real state change, so repeated calls with the same value do nothing. On
        // disabling, the streams of the current file are closed and unregistered, while m_log
        // still refers to the closed stream.
        if ( m_enabled.compareAndSet( !enabled, enabled ) )
        {

            if ( false == enabled )
            {
                // on disabling, close the streams of the current log file
                try
                {
                    File f = m_streamMap.get( m_log );
                    closeAllStreams( f );
                }
                catch ( Throwable ignore )
                {
                }
            }
        }
    }

    public void print(int level, String msg)
    {
        if (msg == null || !isEnabled())
        {
            return;
        }

        try
        {
            // Whitespace-only strings are dropped. The buffer overloads drop only zero-length
            // input.
            if (level <= m_level && msg.trim().length() > 0)
            {

                StringBuffer sb = new StringBuffer();
                // Newlines become tabs so that each message stays on one log line.
                sb.append(getTime()).append(LL_START).append(level).append(
                        LL_END).append(msg.replace('\n', '\t'));

                PrintStream printStream = getPrintStream(false);
                File f = m_streamMap.get( printStream);
                if ( f != null ) // is synchronized stream
                {
                    // Locking on the File rather than the stream serialises writers to the same
                    // path. rotateLogfile hands out one File instance per path, so loggers sharing
                    // a path share this lock.
                    synchronized ( f )
                    {
                        printStream.println( sb.toString() );
                        f.notify();
                    }
                }
                else
                {
                    printStream.println( sb.toString() );
                }
            }
        }
        catch (Throwable e)
        {
            // logging failures are ignored
        }
    }

    public void print(int level, StringBuffer msg)
    {
        try
        {
            if (msg == null || !isEnabled())
            {
                return;
            }

            if (level <= m_level && msg.length() > 0)
            {

                // Each insert goes to index 0, so they run in reverse to build "time <level> msg".
                // The caller's buffer is modified in place and keeps this prefix afterwards.
                msg.insert(0, LL_END);
                msg.insert(0, level);
                msg.insert(0, LL_START);
                msg.insert(0, getTime());

                PrintStream printStream = getPrintStream(false);
                File f = m_streamMap.get( printStream);
                if ( f != null ) // is synchronized stream
                {
                    synchronized ( f )
                    {
                        printStream.println( msg.toString() );
                        f.notify();
                    }
                }
                else
                {
                    printStream.println( msg.toString() );
                }
            }
        }
        catch (Throwable e)
        {
            // logging failures are ignored
        }
    }

    public void print(int level, StringBuilder msg)
    {
        try
        {
            if (msg == null || !isEnabled())
            {
                return;
            }

            if (level <= m_level && msg.length() > 0)
            {

                msg.insert(0, LL_END);
                msg.insert(0, level);
                msg.insert(0, LL_START);
                msg.insert(0, getTime());

                PrintStream printStream = getPrintStream(false);
                File f = m_streamMap.get( printStream);
                if ( f != null ) // is synchronized stream
                {
                    synchronized ( f )
                    {
                        printStream.println( msg.toString() );
                        f.notify();
                    }
                }
                else
                {
                    printStream.println( msg.toString() );
                }
            }
        }
        catch (Throwable e)
        {
        }
    }

    public void printStringDirect(String msg)
    {
        if (msg == null || !isEnabled())
        {
            return;
        }
        
        PrintStream printStream = getPrintStream(false);
        File f = m_streamMap.get( printStream);
        if ( f != null ) // is synchronized stream
        {
            synchronized ( f )
            {
                printStream.println( msg.toString() );
                f.notify();
            }
        }
        else
        {
            printStream.println( msg.toString() );
        }
    }
    
    public void print(int level, String msg, Throwable e)
    {
        if (msg == null || !isEnabled())
        {
            return;
        }

        if (level <= m_level)
        {
            try
            {

                StringBuffer sb = new StringBuffer();
                sb.append(getTime()).append(LL_START).append(level).append(
                        LL_END).append(msg).append(" Exception:").append(
                        e.getMessage());
                
                PrintStream printStream = getPrintStream(false);
                File f = m_streamMap.get( printStream);
                if ( f != null ) // is synchronized stream
                {
                    synchronized ( f )
                    {
                        printStream.println( sb.toString() );
                        // The stack trace goes to m_log, which is the stream getPrintStream just
                        // returned, so both parts land in the same place.
                        e.printStackTrace(m_log);
                        f.notify();
                    }
                }
                else
                {
                    printStream.println( sb.toString() );
                    e.printStackTrace(m_log);
                }
            }
            catch (Throwable ex)
            {
            }
        }
    }

    public void print(int level, String msg, Object... arguments )
    {
        // The message is formatted before the level check, and an invalid format throws here
        // because it is outside print's catch.
        print( level, String.format(msg, arguments ) );
    }
    
    /**
     * Provides the PrintStream suitable for the current logfile according to the current time and
     * date in the logfile's name.
     */
    public synchronized PrintStream getPrintStream(boolean isDirChanged)
    {
        try
        {
            // While logging to System.out without a directory change, the console stream is kept
            // and no file name is computed.
            if (isDirChanged || m_log != System.out)
            {
                String old = m_currentFile;

                m_currentFile = getCurrentFilename();

                // Same name as before (or none): reopen only if the file has vanished or the
                // stream has reported an error. A new name after a day change or size rollover, or
                // a new directory, always opens a new stream.
                if ( !isDirChanged && ( m_currentFile == null || m_currentFile.equals(old) ) ) {
                    File cf = new File(m_dir, m_currentFile);

                    if (!cf.exists() || m_log.checkError()) {
                        rotateLogfile( m_dir, m_currentFile );
                    }
                } else {
                    rotateLogfile( m_dir, m_currentFile );
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure, including new File(null) for a missing name, falls back to console
            // output.
            setPrintStream(null, System.out);
        }
        
        return m_log;
    }

    public String getCurrentFileName()
    {
        return m_currentFile;
    }

    /**
     * Sets the PrintStream for the logger.
     * 
     * @param file
     *            the file associated with the PrintStream
     * @param out
     *            the PrintStream
     */
    public void setPrintStream(File file, PrintStream out)
    {
        // The old stream is closed through its file, which closes every stream mapped to that
        // file, including other loggers' streams, since the map is static. System.out and
        // re-setting the same stream are exempt.
        if ( m_log != null && m_log != System.out && m_log != out ) {
            // if the PrintStream was changed, close the old, but not "System.out"
            // if there are still other log destinations in use, they will need to be reassigned...
            closeAllStreams( m_streamMap.get(m_log) );
        }
        // Only streams with a file are registered. Unregistered streams are written without the
        // per-file lock.
        if ( file != null ) {
            m_streamMap.put( out, file );
        }
        m_log = out;
    }

    // ------------- getDir()
    // ----------------------------------------------------------------

    public String getDir()
    {
        return m_dir;
    }

    /**
     * Sets the output directory.
     * 
     * @param logFileDir
     *            the log directory.
     * @param prefix
     *            the log filename prefix
     */
    public void setDir(String logFileDir, String prefix)
    {
        // A null directory switches output to the console.
        if (logFileDir == null)
        {
            m_dir = null;
            setPrintStream(null, System.out);
            return;
        }

        setPrefix(prefix);
        checkLogLimits();

        logFileDir = normalizePath( logFileDir );
        
        // An unset m_dir marks the first directory assignment, so the counter starts from today's
        // files already on disk.
        if ( m_dir == null ) {
            //m_dir is null, so this is the first call after construction?
            m_count = getMaxCountForToday( logFileDir );
        }

        // Compared before m_dir is overwritten, so a repeated call with the same directory does
        // not force a new stream.
        boolean isDirChanged = !logFileDir.equals(m_dir);
        
        m_dir = logFileDir;

        File checkDir = new File(m_dir);
        if (!checkDir.exists())
        {
            checkDir.mkdirs();
        }

        getPrintStream(isDirChanged);
    }

    public static String normalizePath( String logFileDir ) {

        // Null or empty input yields null.
        if (logFileDir == null || logFileDir.length() == 0)
        {
            return null;
        }

        logFileDir = FileUtils.resolveEnvVars( logFileDir );
        
        // Both slash styles are accepted and converted to the platform separator, and a trailing
        // separator is ensured. On Windows, "C:/logs" becomes "C:\logs\".
        if (File.separator.equals("/"))
        {
            logFileDir = logFileDir.replace("\\", File.separator);
        }
        else
        {
            logFileDir = logFileDir.replace("/", File.separator);
        }
        if (!logFileDir.endsWith(File.separator))
        {
            logFileDir = logFileDir.concat(File.separator);
        }

        return logFileDir;
    }
    
    /**
     * Retrieves the max counter for today's prefix.
     * 
     * @param logFileDir
     *            the directory to search in
     * @return the counter 
     */
    @SuppressWarnings("unused")
    protected int getMaxCountForToday(String logFileDir)
    {
        // Find out what is today's highest number (count):
        String fullTodayPrefix = getTodayPrefix();

        // The result is never below 1. Files whose remainder after removing the prefix and ".log"
        // is not a number are ignored. For "…_3.log" and "…_12.log" the result is 12.
        int maxExistingCounter = 1;
        try
        {
            File[] todayFiles = new File(logFileDir)
                    .listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name)
                        {
                            return ( name.contains(fullTodayPrefix) );
                        }
                    });
            
            if (todayFiles != null && todayFiles.length > 0)
            {
                for (int i = 0; i < todayFiles.length; i++)
                {
                    String name = todayFiles[i].getName();
                    name = name.replace(fullTodayPrefix, "");
                    name = name.replace(LOG_EXTENSION, "");
                    try
                    {
                        int counter = Integer.parseInt(name);
                        maxExistingCounter = Math.max( maxExistingCounter, counter );
                    }
                    catch (Throwable t)
                    {
                        // not a numbered log file, skip it
                    }
                }
            }
            else
            {
                maxExistingCounter = 1;
            }

        }
        catch (Throwable e)
        {
            // e.g. called with a null directory; fall back to the default counter
        }

        return maxExistingCounter;
    }

    /**
     * Retrieves a string to start off a full filename.
     * 
     * @return the prefix
     */
    protected String getTodayPrefix()
    {
        Calendar rightNow = Calendar.getInstance();
        int dom = rightNow.get(Calendar.DATE);

        // build filename for logfile
        StringBuffer mid = new StringBuffer();
        mid.append(FILE_PREFIX);
        mid.append(rightNow.get(Calendar.YEAR)).append('.');
        // Calendar months are zero-based. Fields are not zero-padded, so names do not sort by date
        // as text.
        mid.append((rightNow.get(Calendar.MONTH) + 1)).append('.');
        mid.append(dom).append('_');

        return mid.toString();
    }

    /**
     * Rotates logfile into a new logfile and removes old logfiles.
     * 
     * @param directory
     *            the directory to file the logfile in 
     */
    protected void rotateLogfile(String directory, String newFilename)
    {
        try
        {
            String fullPath = directory + newFilename;
            File nlf = null;
            // Reuse the File already registered for this path. print() synchronizes on that
            // object, so a second File for the same path would give a second, separate lock.
            nlf = m_logfiles.get( fullPath );
            if ( nlf == null ) {
                nlf = new File(directory + newFilename);
                m_logfiles.put( fullPath, nlf );
            }
            FileOutputStream fos = new FileOutputStream(nlf, true);

            setPrintStream( nlf, new PrintStream(fos, true));
            
            
        }
        catch (Throwable e)
        {
            setPrintStream( null, System.out );
        }
        
        // Pruning runs even when opening the new file failed. A positive FILE_LIMIT prunes by
        // count, otherwise files are pruned by age.
        if (FILE_LIMIT > 0) {
            deleteOlds2(directory); // Max number of files
        } else {
            deleteOlds(directory); // Max age of files
        }
    }

    /**
     * Retrieves the correct name for the current logfile according to size and date. May restart with a new counter
     * suffix.
     */
    protected String getCurrentFilename()
    {
        String fname = null;

        try
        {
            String mid = getTodayPrefix();
            // The counter is re-read from disk on every call, not kept between calls.
            m_count = getMaxCountForToday(getDir());

            /*
             * Here we check if the current file is bigger than our limit. If the last file wasn't/or can't be
             * created, we regenerate it here.
             */
            StringBuffer fin = new StringBuffer(); //
            fin.append(mid);
            fin.append(m_count);
            fin.append(LOG_EXTENSION);
            fname = fin.toString();
            File f = new File(m_dir + fname);

            // flush old print stream, so there are no left over
            // logging msgs not yet written to the old file and there are no orphant streams
            if ( m_log != null ) {
                try {
                    m_log.flush();
                } catch ( Throwable t ) {
                    // may occur of the file handle has become invalid.
                    // this is ok, because it probably means that the old PrintStream
                    // was removed by calling closeAllStreams( fileToClose );
                }
            }
            
            // File.length() is 0 for a missing file, so the loop stops at the first missing or
            // small enough file. For example, with a 1 MB limit, _3 at 1.2 MB and no _4, the
            // result is _4.
            while (SIZE_LIMIT > 0 && f.length() > SIZE_LIMIT)
            {
                m_count++;

                fin = new StringBuffer();
                fin.append(mid);
                fin.append(m_count);
                fin.append(LOG_EXTENSION);
                fname = fin.toString();
                f = new File(m_dir + fname);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return fname;
    }

    /**
     * Sets the log file limits
     */
    protected void checkLogLimits()
    {
        // If exactly one limit is zero, both become zero, because setMaxCount(0) also clears
        // SIZE_LIMIT. With a 10 MB size and count 0, both end up 0. With size 0 and count 5, both
        // also end up 0.
        if ( ( getMaxSize() == 0 || getMaxFileCount() == 0 ) &&
             ( getMaxSize() != 0 || getMaxFileCount() != 0 ) )
        {
            // Only one of the limits is set, reset to unlimited
            setMaxCount(0);
        }
    }

    /**
     * Deletes old logfiles selected by <code>LogFileFilterWeekOlder</code>.
     * 
     * @param logFileDir
     *            the directory to file the logfile in 
     */
    protected void deleteOlds(String logFileDir)
    {
        try
        {
            String dir = logFileDir;
            // The trailing separator is dropped before listing.
            if (dir.endsWith(File.separator))
                dir = logFileDir.substring(0, logFileDir.length() - 1);

            File[] oldfiles = new File(dir).listFiles(new LogFileFilterWeekOlder(
                    getFilePrefix()));
            if (oldfiles != null)
            {
                for (int i = 0; i < oldfiles.length; i++)
                {
                    File file = oldfiles[i];

                    // A failed delete may mean the file is still open, so its streams are closed
                    // and the delete is tried once more.
                    if (!file.delete())
                    {
                        // First thing to do -> make sure nothing uses this file any more...
                        // If it's still in use, we will get lots of (stacktrace) output later on
                        // remove any printStreams that are/were using this file
                        closeAllStreams( file );
                        // now let's give it another try
                        file.delete();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // We don't do anything here, old logs are useless when we are out of
            // diskspace.
        }
    }

    /**
     * Deletes excess old log files based on global variable FILE_LIMIT. Dumping the lowest numbers.
     * 
     * @param logFileDir
     *            the logs file directory
     */
    protected void deleteOlds2(String logFileDir)
    {
        try
        {
            File[] oldfiles2 = new File(logFileDir)
                    .listFiles(new LogFileFilterAll(getFilePrefix(), null));

            // Oldest first, by modification time in whole seconds. On a tie, the number between
            // the last '_' and the last '.' decides. A non-numeric part there throws out of the
            // sort, and the catch below then skips the whole pass.
            Comparator<File> comp = new Comparator<File>() {
                public int compare(File o1, File o2) {
                    long time1 = o1.lastModified() / 1000;
                    long time2 = o2.lastModified() / 1000;
                    int check1 = ((time1 < time2) ? -1 : ((time1 == time2) ? 0
                            : 1));

                    if (check1 == 0) {
                        // check for distorted timestamps (compare filename)
                        String name1 = o1.getName();
                        String number1 = name1.substring(name1
                                .lastIndexOf('_')
                                + 1, name1.lastIndexOf('.'));
                        String name2 = o2.getName();
                        String number2 = name2.substring(name2
                                .lastIndexOf('_')
                                + 1, name2.lastIndexOf('.'));

                        Integer counter1 = Integer.parseInt(number1);
                        Integer counter2 = Integer.parseInt(number2);

                        check1 = counter1.compareTo(counter2);
                    }

                    return check1;
                }
            };

            Arrays.sort(oldfiles2, comp);

            // Delete all except for accepted number of files
            if (oldfiles2 != null)
            {
                // Deletes all but the newest FILE_LIMIT files. With 7 files and a limit of 5, the
                // 2 oldest go. With no more files than the limit, nothing is deleted.
                for (int i = 0; i < oldfiles2.length - FILE_LIMIT; i++)
                {
                    File file = oldfiles2[i];

                    m_logfiles.remove( logFileDir + file.getName() );
                    
                    if ( file.exists() && !file.delete() )
                    {
                        // First thing to do -> make sure nothing uses this file any more...
                        // If it's still in use, we will get lots of (stacktrace) output later on
                        // remove any printStreams that are/were using this file
                        closeAllStreams( file );
                        // now let's give it another try
                        if ( file.exists() ) {
                            file.delete();
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // We don't do anything here, old logs are useless when we are out of
            // diskspace.
        }
    }

    /**
     * Removes all entries from map m_streamMap, that have a matching value in param file and closes the
     * associated PrintStreams. Also removes entries without a file.
     * 
     * @param file
     *            the file
     */
    protected void closeAllStreams( File file ) {
        
        if ( file == null ) {
            return; // nothing to do...
        }
        
        try 
        {
            // A ConcurrentHashMap iterator supports removal while other threads keep logging.
            for ( Iterator<Map.Entry<PrintStream, File>> it = m_streamMap.entrySet().iterator( ); it.hasNext( ); )
            {
                Map.Entry<PrintStream, File> entry = it.next();
                File value = entry.getValue();
                if ( file.equals(value) ) // file matches the one we want
                {
                    PrintStream key = entry.getKey();
                    if ( key != null ) {
                        key.close();
                    }
                    it.remove();
                } 
                else if ( value == null ) {
                    it.remove(); // remove this one too
                }
            }
        } 
        catch ( Throwable t )
        {
            // something good may have happened/we may have freed space
            // so we can only hope that the rest will work too...
        }
    }

    public String getFilePrefix()
    {
        return FILE_PREFIX;
    }

    protected void setPrefix( String prefix )
    {
        FILE_PREFIX = prefix;
    }

    public String getTime()
    {
        Date d = new Date();
        synchronized ( m_sdf_rtlogger )
        {
            return m_sdf_rtlogger.format(d);
        }
    }

    public void setLevel(int i)
    {
        // Logged under the old level, so it is not shown if the old level was LEVEL_OFF.
        print( 1, "Loglevel set to " + i);
        m_level = i;
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        if ( m_log != System.out )
        {
            m_log.close();
        }
    }

    public int getCurrentLevel()
    {
        return m_level;
    }

    /**
     * Pattern for Maximum Filesize specification in RegEx.
     */
    static Pattern  m_pattern_size = Pattern.compile("\\s*(\\d+)\\s*(\\w*)\\s*");

    /**
     * Maximum Filesize as long Parse given input and return calculated long value for filesize in bytes <br />
     * input is "\s*(\d+)\s*(\w*)\s*"
     * 
     * @param size
     *            maximum filesize in one of the following formats: 1kb, 5MB, 300, etc...
     * @return maximum filesize in bytes
     */
    public long parseMaxSize(String size)
    {
        // No suffix or an unknown one means megabytes: "5kb" is 5120 bytes and "300" is 300 MB.
        // "m" is accepted like "mb".
        long maxSize = 10 * 1024 * 1024;

        size = size.toLowerCase();

        Matcher m = m_pattern_size.matcher(size);
        if (m.matches())
        {
            // find out the multiplicator
            String digits = m.group(1);
            long di = 0;
            try
            {
                di = Long.parseLong(digits);
            }
            catch (Throwable t)
            {
                throw new RuntimeException(
                        "invalid logfile size input string: " + size);
            }

            String suffix = m.group(2).toLowerCase();
            long mult = 1;
            if (suffix.equalsIgnoreCase("kb"))
            {
                mult = (1024);
            }
            else if (suffix.equalsIgnoreCase("mb")
                    || suffix.equalsIgnoreCase("m"))
            {
                mult = (1024 * 1024);
            }
            else if (suffix.equalsIgnoreCase("gb"))
            {
                mult = (1024 * 1024 * 1024);
            }
            else
            // no or unknown suffix: megabytes
            {
                mult = (1024 * 1024);
            }

            

            maxSize = di * mult;

        }
        else
        {
            throw new RuntimeException(
                    "invalid logfile size input string: " + size);
        }
        return maxSize;
    }

    /**
     * @return Returns the SIZE_LIMIT in Bytes.
     */
    public long getMaxSize()
    {
        return SIZE_LIMIT;
    }

    /**
     * @return Returns the SIZE_LIMIT in MB.
     */
    public long getMaxSizeMB()
    {
        // Integer division, so 1.5 MB reports 1.
        return SIZE_LIMIT / (1024 * 1024);
    }

    /**
     * @return Returns the FILE_LIMIT.
     */
    public int getMaxFileCount()
    {
        return FILE_LIMIT;
    }

    /**
     * Set maximum number of logfiles.
     * 
     * @param maxLogFilesCount
     *            maximum number of logfiles to keep.
     */
    public void setMaxCount(int maxLogFilesCount)
    {
        // Negative counts are ignored. Zero also clears the size limit.
        if (maxLogFilesCount > 0)
            this.FILE_LIMIT = maxLogFilesCount;
        else if (maxLogFilesCount == 0)
        {
            FILE_LIMIT = 0;
            // override size limit for easier handling
            SIZE_LIMIT = 0;
        }
    }

    /**
     * @param maxSize
     *            The SIZE_LIMIT to set.
     */
    public void setMaxSize(long maxSize)
    {
        // Zero or negative sizes leave the current limit unchanged.
        if (maxSize > 0)
            this.SIZE_LIMIT = maxSize;
    }
}

/*
 * Runs external commands with a prepared environment and collects their standard output and error
 * as lists of lines, within a time limit. A static initializer builds the shared envp array once.
 * It draws on system properties and environment variables, adds default search paths when they are
 * missing, appends directories found under a local spi folder, and on Windows detects the console
 * code page. The static exec2 entry creates a fresh instance for each call, which dispatches
 * either to a Unix path that builds the argument array itself or to a Windows path that hands the
 * command to cmd.exe. Both paths read output once right after launch, then poll exitValue until
 * the process exits or the deadline passes, draining the streams as they go, and finally flush
 * partial lines and close every stream.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.os.SystemUtils;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecUtils {
    /**
     * Fallback search path for non-Windows hosts; the static initializer appends this same text
     * when no variable named PATH, in any letter case, was found.
     */
    public static final String EMERGENCY_UNIX_PATH = "PATH=/bin:/usr/bin:/sbin:/usr/sbin:/usr/local:/usr/local/bin:/usr/local/sbin";
    public static final String EMERGENCY_WIN_PATH = "Path=%SystemRoot%;%SystemRoot%\\system32";
    public static final String EMERGENCY_UNIX_LDATH = "LD_LIBRARY_PATH=/lib:/usr/lib:/usr/share/lib";
    /**
     * Cap on kept characters, 8*1024*1024 = 8,388,608, counted per instance across stdout and
     * stderr together; newline and carriage-return characters are not counted.
     */
    public static final int MAX_CHARS_TOREAD = 8*1024*1024;
    /**
     * Shared child environment as NAME=value strings, built once by the static initializer and
     * passed to every launch made through exec2; addEnvVariable replaces the array rather than
     * growing it in place.
     */
    private static String[] envp = null;
    /**
     * Charset used to decode output on the Unix path; it is the JVM default unless the constructor
     * picks the job encoding.
     */
    Charset s_charset = Charset.defaultCharset();
    /**
     * Only getWindowsConsoleCharset assigns this, and only the initializer calls it on Windows, so
     * it stays null on other hosts; when it is null the Windows path decodes with the platform
     * default.
     */
    private static Charset m_win_charset = null;
    /**
     * Merged properties and environment from which envp was built; later changes here are not
     * copied into envp.
     */
    private static final Map<String, String> envMap = new HashMap<>();
    /**
     * Maps each raw output stream to the text after the last newline seen so far, so a line split
     * across reads is joined; it is cleared at the end of each command.
     */
    private final Map<InputStream, CharArrayWriter> m_tempBuffer = new HashMap<>(3, 100.0F);
    /**
     * Never reset within an instance; the static exec2 makes a new instance per command, so each
     * command's count starts at zero.
     */
    private int m_totalBytes = 0;
    /**
     * Set when os.name contains "windows" in any case; it shapes envp and charset detection, while
     * exec2 picks its path from the OS code passed in.
     */
    private static boolean isWindows = false;

    static {
        // Holds the class monitor, the same one addEnvVariable takes, so the nested calls below
        // re-enter it instead of blocking.
        synchronized(ExecUtils.class) {
            // Only String keys and values are copied; properties go in first, so an environment
            // variable of the same name overwrites the property on the next step.
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && entry.getValue() instanceof String && entry.getKey() instanceof String) {
                    envMap.put((String)entry.getKey(), (String)entry.getValue());
                }
            }

            envMap.putAll(System.getenv());
            // Drops JVM-internal properties by prefix; environment variables with these prefixes
            // go too, since the map does not record where an entry came from.
            envMap.keySet().removeIf((key) -> {
                return key.startsWith("java.") || key.startsWith("sun.") || key.startsWith("awt.");
            });
            ManagementFactory.getOperatingSystemMXBean();
            String osName = System.getProperty("os.name");
            if (osName != null && osName.toLowerCase().contains("windows")) {
                isWindows = true;
            }

            // One extra last slot holds UNIX95=1, and the loop below never overwrites it because
            // it fills only indices 0 to size-1.
            if (!isWindows) {
                envp = new String[envMap.size() + 1];
                envp[envMap.size()] = "UNIX95=1";
            } else {
                envp = new String[envMap.size()];
                // Runs before the loop so the console charset is known; its return value is
                // ignored and its effect is m_win_charset.
                getWindowsConsoleCharset();
                if (m_win_charset == null) {
                    RTLogger.print(2, "CHARSET can't be detected");
                }
            }

            int index = 0;
            boolean pathFound = false;
            boolean ldPathFound = false;

            // Each entry becomes one NAME=value slot in map order; the name checks ignore case, so
            // a Windows Path variable counts as PATH.
            for (String name : envMap.keySet()) {
                if ("PATH".equalsIgnoreCase(name)) {
                    pathFound = true;
                }

                if ("LD_LIBRARY_PATH".equalsIgnoreCase(name)) {
                    ldPathFound = true;
                }

                envp[index] = name + "=" + envMap.get(name);
                RTLogger.print(3, "ENV>> " + envp[index]);
                ++index;
            }

            // Fallbacks go through addEnvVariable, which grows the array by one, so on Unix they
            // land after UNIX95=1.
            if (!pathFound) {
                if (!isWindows) {
                    addEnvVariable("PATH=/bin:/usr/bin:/sbin:/usr/sbin:/usr/local:/usr/local/bin:/usr/local/sbin");
                } else {
                    addEnvVariable("Path=%SystemRoot%;%SystemRoot%\\system32");
                }
            }

            if (!ldPathFound && !isWindows) {
                addEnvVariable("LD_LIBRARY_PATH=/lib:/usr/lib:/usr/share/lib");
            }

            // Called on every OS; it also matches Windows-style Path= entries.
            setPATHForUnix();
        }
    }

    /**
     * Copies envp into an array one slot longer, with the new entry last; an existing entry of the
     * same name is not checked for, so adding PATH again leaves two. Arrays already handed out by
     * getEnvp keep their old contents.
     */
    public static synchronized void addEnvVariable(String entry) {
        String[] newEnvp = new String[envp.length + 1];
        System.arraycopy(envp, 0, newEnvp, 0, envp.length);
        newEnvp[envp.length] = entry;
        envp = newEnvp;
    }

    /**
     * Appends every directory under a spi folder in the JVM working directory, plus spi itself, to
     * each search-path entry in envp. Example on Unix with spi/jars and spi/lib/x: the list is
     * spi/jars:spi/lib:spi/lib/x:spi in listing order, and PATH=/bin becomes
     * PATH=/bin:spi/jars:spi/lib:spi/lib/x:spi. Nothing changes when spi is missing or is not a
     * directory.
     */
    public static void setPATHForUnix() {
        StringBuilder dirs = new StringBuilder();
        File root = new File("spi");
        if (root.exists() && root.isDirectory()) {
            addSubDirs(dirs, root);
            // spi itself goes last with no trailing separator, so the appended list does not end
            // in a separator.
            dirs.append("spi");

            for(int i = 0; i < envp.length; ++i) {
                if (envp[i].startsWith("PATH=") || envp[i].startsWith("Path=") || envp[i].startsWith("LD_LIBRARY_PATH=") || envp[i].startsWith("java.library.path=")) {
                    // The whole list is tested as one substring, so a second call finds it already
                    // present and does not append it twice.
                    if (!envp[i].contains(dirs)) {
                        envp[i] = envp[i] + File.pathSeparatorChar + dirs.toString();
                    }

                    RTLogger.print(3, "ENV>> " + envp[i]);
                }
            }

        }
    }

    /**
     * Walks the tree depth first, adding each subdirectory path followed by the path separator
     * before descending into it; listFiles returns null for an unreadable or non-directory root,
     * which adds nothing.
     */
    public static void addSubDirs(StringBuilder sb, File root) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    try {
                        String entry = file.getPath() + File.pathSeparatorChar;
                        // A path whose text already appears anywhere in the builder is not added
                        // again.
                        if (sb.indexOf(entry) == -1) {
                            sb.append(entry);
                        }
                    } catch (Throwable e) {
                    }

                    addSubDirs(sb, file);
                }
            }

        }
    }

    /**
     * Private, so instances come only from the static exec2. When SystemUtils.UNIX_WHO equals 6,
     * the charset is taken from the job file-encoding property; if that property is missing or
     * names no known charset, Charset.forName throws and the JVM default stays.
     */
    private ExecUtils() {
        if (SystemUtils.UNIX_WHO == 6) {
            String codePage = System.getProperty("os400.job.file.encoding");

            try {
                this.s_charset = Charset.forName(codePage);
            } catch (Throwable e) {
                RTLogger.print(1, "Error init charset: " + codePage);
            }
        }

    }

    /**
     * Launches under the class monitor, so concurrent callers start processes one at a time; these
     * launches inherit the JVM's own environment and working directory rather than envp, and the
     * caller owns the returned Process and its streams.
     */
    public static synchronized Process execRuntime(String cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd.trim());
    }

    public static synchronized Process execRuntime(String[] cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * A null working directory becomes the JVM working directory; the trimmed command then runs on
     * a new instance for the OS code in SystemUtils.OS, so buffers and the character count start
     * empty.
     */
    public static ExecResult exec2(String cmd, File workingDir, int seconds) throws IOException {
        if (workingDir == null) {
            workingDir = new File(".");
        }

        cmd = cmd.trim();
        RTLogger.print(3, "Exec: " + cmd);
        return (new ExecUtils()).exec2(cmd, SystemUtils.OS, workingDir, seconds);
    }

    /**
     * Dispatches on the OS code: 1 runs the Windows path, 2 the Unix path, and 0 or any other
     * value throws IllegalStateException.
     */
    ExecResult exec2(String cmd, int os, File workingDir, int seconds) throws IOException {
        if (cmd == null) {
            throw new IllegalArgumentException("Path must not be empty");
        } else {
            switch(os) {
                case 0:
                    throw new IllegalStateException("Unsupported operating system");
                case 1:
                    return this.execWindows2(cmd, workingDir, seconds);
                case 2:
                    return this.execUnix2(cmd, workingDir, seconds);
                default:
                    throw new IllegalStateException("Exception caught when determining operating system");
            }
        }
    }

    /**
     * processQuoted turns the command into the argument array and each element has its quotes
     * removed; no shell is involved, so shell syntax reaches the program as plain arguments. A
     * failed launch returns code 1 with one message; a timeout gives Integer.MAX_VALUE and
     * destroys the process.
     */
    private ExecResult execUnix2(String cmd, File workingDir, int seconds) throws IOException {
        InputStreamReader in = null;
        InputStreamReader err = null;
        InputStream errorStream = null;
        InputStream inputStream = null;
        ExecResult result = new ExecResult();
        Process pr = null;
        StrUtils su = new StrUtils();
        String[] inCMD = su.processQuoted(cmd);

        for(int i = 0; i < inCMD.length; ++i) {
            inCMD[i] = su.removeQuotesStrict(inCMD[i]);
        }

        RTLogger.print(5, "Exec recon3: " + Arrays.toString(inCMD));
        long startTime = System.currentTimeMillis();
        // Deadline in milliseconds: seconds=30 gives start+30000. With seconds=0 the polling loop
        // never runs, and the timeout branch below destroys the process at once.
        long maxWaitTime = startTime + seconds * 1000L;

        try {
            pr = Runtime.getRuntime().exec(inCMD, envp, workingDir);
            errorStream = pr.getErrorStream();
            inputStream = pr.getInputStream();
            err = new InputStreamReader(errorStream, this.s_charset);
            in = new InputStreamReader(inputStream, this.s_charset);
            this.readResults(in, err, errorStream, inputStream, result);
        } catch (Throwable e) {
            // Only a failed launch returns here; an exception while reading after the process has
            // started is dropped, and the polling in finally takes over.
            if (pr == null) {
                maxWaitTime = 0L;
                result.resultCode = 1;
                result.m_errorMessages.add("Error executing command: " + cmd);
                return result;
            }
        } finally {
            if (pr != null) {
                // Poll until the process exits or the timeout passes, draining its output meanwhile.
                long sec = 0L;

                // Unlike the Windows loop, this one has no sleep between passes.
                while(System.currentTimeMillis() < maxWaitTime) {
                    // Logs the remaining whole seconds only when that number changes, e.g. 29, 28
                    // and so on for a 30 second limit, rather than on every pass.
                    if (sec != (maxWaitTime - System.currentTimeMillis()) / 1000L) {
                        sec = (maxWaitTime - System.currentTimeMillis()) / 1000L;
                        RTLogger.print(5, "Exec: seconds to wait=" + (maxWaitTime - System.currentTimeMillis()) / 1000L);
                    }

                    try {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running; once it returns, both streams are read to end of file and the
                        // loop stops.
                        result.resultCode = pr.exitValue();
                        this.readTillEnd(in, err, inputStream, errorStream, result);
                        break;
                    } catch (IllegalThreadStateException exc) {
                        RTLogger.print(5, Arrays.toString(inCMD) + " process still running");
                        this.readDuringRun(in, err, errorStream, inputStream, result);
                    } catch (Throwable e) {
                    }
                }

                // Integer.MAX_VALUE is the timeout code on this path, whereas the Windows path
                // uses 1 plus an error message.
                if (maxWaitTime > 0L && System.currentTimeMillis() >= maxWaitTime) {
                    result.resultCode = Integer.MAX_VALUE;
                    pr.destroy();
                    RTLogger.print(5, Arrays.toString(inCMD) + "Process has been not finished. Timeout reached");
                }

                try {
                    // Text after the last newline was never added as a line, so it is added now,
                    // stderr before stdout; after readTillEnd these buffers are already empty.
                    CharArrayWriter caw = this.m_tempBuffer.get(errorStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_errorMessages.add(caw.toString());
                    }
                } catch (Throwable e) {
                }

                try {
                    CharArrayWriter caw = this.m_tempBuffer.get(inputStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_outMessages.add(caw.toString());
                    }
                } catch (Throwable e) {
                } finally {
                    // Buffers are emptied so the instance keeps no stream keys; readers are closed
                    // before their raw streams, and the child's stdin is closed as well.
                    this.m_tempBuffer.clear();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (err != null) {
                        try {
                            err.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (pr.getOutputStream() != null) {
                        try {
                            pr.getOutputStream().close();
                        } catch (Throwable e) {
                        }
                    }

                }
            }
        }

        return result;
    }

    /**
     * Non-blocking pass over stderr, then stdout; an IOException goes up to the polling loop,
     * which drops it and tries again on the next pass.
     */
    private void readDuringRun(InputStreamReader in, InputStreamReader err, InputStream errorStream, InputStream inputStream, ExecResult result) throws IOException {
        this.readInputStream(err, errorStream, result.m_errorMessages);
        this.readInputStream(in, inputStream, result.m_outMessages);
    }

    /**
     * Each stream is read to the end in its own try, so a failure on stderr still lets stdout be
     * read.
     */
    private void readTillEnd(InputStreamReader in, InputStreamReader err, InputStream inIS, InputStream errIS, ExecResult result) {
        try {
            this.readInputStreamTillEnd(err, errIS, result.m_errorMessages);
        } catch (Throwable e) {
        }

        try {
            this.readInputStreamTillEnd(in, inIS, result.m_outMessages);
        } catch (Throwable e) {
        }

    }

    /**
     * Waits 100 ms once if neither reader is ready, giving a fast command time to write, then
     * makes one non-blocking pass.
     */
    private void readResults(InputStreamReader in, InputStreamReader err, InputStream errorStream, InputStream inputStream, ExecResult result) throws IOException {
        if (!in.ready() && !err.ready()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

        this.readInputStream(err, errorStream, result.m_errorMessages);
        this.readInputStream(in, inputStream, result.m_outMessages);
    }

    // Reads what is currently available and splits it into lines; input past MAX_CHARS_TOREAD is read and discarded.
    private void readInputStream(InputStreamReader isr, InputStream is, List<String> output) throws IOException {
        // Nothing is read unless the reader reports ready, and the loop stops once the raw stream
        // shows no available bytes, so this never waits for more output.
        if (isr != null) {
            char[] arr = new char[1024];
            int count = 0;
            if (isr.ready()) {
                CharArrayWriter caw = this.m_tempBuffer.get(is);
                if (caw == null) {
                    caw = new CharArrayWriter(1024);
                    this.m_tempBuffer.put(is, caw);
                }

                while(is.available() > 0 && (count = isr.read(arr)) > 0) {
                    // The cap is tested once per chunk of up to 1024 chars, so a chunk begun just
                    // under it is kept whole: at 8,388,600 kept chars, a 1024-char chunk without a
                    // newline ends at 8,389,624. Later chunks are skipped entirely, newlines
                    // included.
                    if (this.m_totalBytes < MAX_CHARS_TOREAD) {
                        for(int i = 0; i < count; ++i) {
                            char ch = arr[i];
                            // Carriage returns are dropped and a newline ends the line, so a\r\nb
                            // adds the line a and leaves b buffered for the next read.
                            if ('\r' != ch) {
                                if ('\n' == ch) {
                                    String line = caw.toString();
                                    output.add(line);
                                    caw.reset();
                                    RTLogger.print(6, "\t" + line);
                                } else {
                                    caw.append(ch);
                                    ++this.m_totalBytes;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Like readInputStream, but reads until end of stream and blocks until the child closes it;
     * nothing is read if the reader is not ready at the start. Trailing text without a newline
     * becomes a final line and the buffer is reset, so the flush in the exec methods adds nothing
     * more.
     */
    private void readInputStreamTillEnd(InputStreamReader isr, InputStream is, List<String> output) throws IOException {
        if (isr != null) {
            char[] arr = new char[1024];
            int count = 0;
            if (isr.ready()) {
                CharArrayWriter caw = this.m_tempBuffer.get(is);
                if (caw == null) {
                    caw = new CharArrayWriter(1024);
                    this.m_tempBuffer.put(is, caw);
                }

                while((count = isr.read(arr)) != -1) {
                    if (this.m_totalBytes < MAX_CHARS_TOREAD) {
                        for(int i = 0; i < count; ++i) {
                            char ch = arr[i];
                            if ('\r' != ch) {
                                if ('\n' == ch) {
                                    String line = caw.toString();
                                    output.add(line);
                                    caw.reset();
                                    RTLogger.print(6, "\t" + line);
                                } else {
                                    caw.append(ch);
                                    ++this.m_totalBytes;
                                }
                            }
                        }
                    }
                }

                if (caw.size() > 0) {
                    output.add(caw.toString());
                    caw.reset();
                }
            }

        }
    }

    /**
     * Runs the command through cmd.exe /C, so shell built-ins and Path lookup apply. Before
     * launch, a first token ending in .exe, .com, .application or .gadget that names an existing
     * zero-length file, relative to the working directory or to the JVM working directory, raises
     * IOException and nothing runs. A timeout gives code 1 plus an error message.
     */
    private ExecResult execWindows2(String cmd, File workingDir, int sec) throws IOException {
        int seconds = sec;
        String[] cmdAttrbs = new String[]{"cmd.exe", "/C", cmd};
        StrUtils su = new StrUtils();
        String[] arrPrg = su.processQuoted(cmd);
        // arrPrg is used only for this check; the full cmd string goes to cmd.exe unchanged.
        if (arrPrg != null && arrPrg.length > 0) {
            String programm = su.removeQuotesStrict(arrPrg[0]);
            programm = programm.replace("\"", "");
            String prgLowerCase = programm.toLowerCase();
            if (prgLowerCase.endsWith(".exe") || prgLowerCase.endsWith(".com") || prgLowerCase.endsWith(".application") || prgLowerCase.endsWith(".gadget")) {
                File prg;
                if ((prg = new File(workingDir, programm)).exists() && prg.isFile() && prg.length() == 0L) {
                    throw new IOException("Can't start application. It's a zero-size file: " + programm);
                }

                if ((prg = new File(programm)).exists() && prg.isFile() && prg.length() == 0L) {
                    throw new IOException("Can't start application. It's a zero-size file: " + programm);
                }
            }
        }

        InputStreamReader in = null;
        InputStreamReader err = null;
        ExecResult result = new ExecResult();
        Process pr = null;
        InputStream errorStream = null;
        InputStream inputStream = null;
        long startTime = System.currentTimeMillis();
        long maxWaitTime = startTime + seconds * 1000L;

        try {
            pr = Runtime.getRuntime().exec(cmdAttrbs, envp, workingDir);
            errorStream = pr.getErrorStream();
            inputStream = pr.getInputStream();
            // Decodes with the detected console code page, or with the platform default when
            // detection left it null.
            if (m_win_charset != null) {
                in = new InputStreamReader(inputStream, m_win_charset);
                err = new InputStreamReader(errorStream, m_win_charset);
            } else {
                in = new InputStreamReader(inputStream);
                err = new InputStreamReader(errorStream);
            }

            this.readResults(in, err, errorStream, inputStream, result);
        } catch (Throwable e) {
            // Code 1 is returned only when no Process was created; read failures after launch are
            // logged and polling goes on.
            if (pr == null) {
                maxWaitTime = 0L;
                result.resultCode = 1;
                result.m_errorMessages.add("Exec cannot create a Process object.");
                return result;
            }

            RTLogger.print(5, "Exec failed. ", e);
        } finally {
            if (pr != null) {
                // Poll until the process exits or the timeout passes, draining its output meanwhile.
                boolean exited = false;
                // exited records a real exit, so a process that has ended is never reported as
                // timed out, even if reading to the end ran past the deadline.
                while(System.currentTimeMillis() < maxWaitTime) {
                    try {
                        result.resultCode = pr.exitValue();
                        this.readTillEnd(in, err, inputStream, errorStream, result);
                        exited = true;
                        break;
                    } catch (IllegalThreadStateException exc) {
                        this.readDuringRun(in, err, errorStream, inputStream, result);
                    } catch (Throwable e) {
                    } finally {
                        --seconds;

                        // Pauses 100 ms on every pass whether or not exitValue threw, so a 10
                        // second limit allows about 100 polls.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (!exited && maxWaitTime != 0L && System.currentTimeMillis() >= maxWaitTime) {
                    result.resultCode = 1;
                    pr.destroy();
                    // The message quotes the caller's original limit, e.g. sec=5 gives "...in
                    // specified 5 seconds."
                    String error = "Timeout! Process has been not finished in specified " + sec + " seconds.";
                    result.m_errorMessages.add(error);
                    RTLogger.print(5, error);
                }

                // Partial last lines are flushed here as on the Unix path, stderr first.
                try {
                    CharArrayWriter caw = this.m_tempBuffer.get(errorStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_errorMessages.add(caw.toString());
                    }
                } catch (Throwable e) {
                }

                try {
                    CharArrayWriter caw = this.m_tempBuffer.get(inputStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_outMessages.add(caw.toString());
                    }
                } catch (Throwable e) {
                } finally {
                    this.m_tempBuffer.clear();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (err != null) {
                        try {
                            err.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (Throwable e) {
                        }
                    }

                    if (pr.getOutputStream() != null) {
                        try {
                            pr.getOutputStream().close();
                        } catch (Throwable e) {
                        }
                    }

                }
            }
        }

        return result;
    }

    /**
     * Runs chcp through cmd.exe and takes the first line that matches: the digits after the last
     * whitespace become a Cp name, e.g. "Active code page: 437" gives Cp437. If the JVM lacks that
     * charset, the extended provider is tried; if that also fails, the outer handler tries Cp850
     * and then the JVM default. The result lands in m_win_charset.
     */
    private static String getWindowsConsoleCharset() {
        String charset = "Cp850";
        String[] cmdAttrbs = new String[]{"cmd.exe", "/C", "chcp"};
        BufferedReader in = null;
        Process pr = null;
        InputStream inputStream = null;

        try {
            // Whitespace is required before the digits, so a line consisting only of digits does
            // not match and is skipped.
            Pattern cp = Pattern.compile(".*\\s+(\\d+).*");
            pr = Runtime.getRuntime().exec(cmdAttrbs);
            inputStream = pr.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream));

            String lineR;
            while((lineR = in.readLine()) != null) {
                Matcher m = cp.matcher(lineR);
                if (m.matches()) {
                    String cpage = m.group(1);
                    // A digit run too long for an int throws NumberFormatException, which ends in
                    // the outer fallback.
                    int c = Integer.parseInt(cpage);
                    String charsetTemp = "Cp" + c;
                    try {
                        m_win_charset = Charset.forName(charsetTemp);
                        charset = charsetTemp;
                        RTLogger.print(3, "console charset: " + charset);
                    } catch (Throwable e) {
                        // Fall back to the extended charsets shipped as a separate jar.
                        File cFile = new File("charsets.jar");
                        // Search order is charsets.jar in the working directory, then
                        // spi/charsets.jar, then spi/jars/charsets.jar; the last is used even if
                        // it is absent, and loading then fails below.
                        if (!cFile.exists()) {
                            cFile = new File("spi/charsets.jar");
                            if (!cFile.exists()) {
                                cFile = new File("spi/jars/charsets.jar");
                            }
                        }

                        URLClassLoader urlcl = null;

                        try {
                            URL[] urls = new URL[]{cFile.toURI().toURL()};
                            urlcl = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
                            Class<?> epc = urlcl.loadClass("sun.nio.cs.ext.ExtendedCharsets");
                            CharsetProvider extendedProvider = (CharsetProvider)epc.newInstance();
                            // charsetForName returns null for a name the provider does not
                            // support; m_win_charset then stays null, and the initializer logs
                            // that no charset was detected.
                            m_win_charset = extendedProvider.charsetForName(charsetTemp);
                        } catch (Throwable e1) {
                            RTLogger.print(2, "Error getting actual console charset decoder: " + charsetTemp);
                            // Rethrows the first lookup error, not e1, so the outer catch applies
                            // its fallbacks.
                            throw e;
                        } finally {
                            if (urlcl != null) {
                                try {
                                    urlcl.close();
                                } catch (Throwable e1) {
                                }
                            }

                        }
                    }
                    // Only the first matching line is used.
                    break;
                }
            }
        } catch (Throwable e) {
            try {
                // charset still holds Cp850 here, because it changes only after a direct lookup
                // succeeds.
                m_win_charset = Charset.forName(charset);
                RTLogger.print(2, "Error getting actual console charset. Using default: " + charset);
            } catch (Throwable e2) {
                String javaHome = System.getProperty("java.home");
                RTLogger.print(1, "JRE has not installed support for additional languages. ");
                RTLogger.print(1, "Missed " + javaHome + "\\libs\\charsets.jar");
                // Last resort, so m_win_charset is not null once this path runs.
                m_win_charset = Charset.defaultCharset();
                RTLogger.print(1, "Using java default codepage for external binaries: " + m_win_charset.name());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            }

            if (pr != null && pr.getOutputStream() != null) {
                try {
                    pr.getOutputStream().close();
                } catch (Throwable e) {
                }
            }

        }

        // The name stays Cp850 unless the direct lookup succeeded; the static initializer ignores
        // it.
        return charset;
    }


    /**
     * Returns the Windows console charset, or null on other hosts.
     */
    public static Charset getDefaultCharset() {
        return m_win_charset;
    }

    /**
     * Returns the live map, not a copy; changes made through it do not reach envp, which was built
     * once.
     */
    public static Map<String, String> getEnvMap() {
        return envMap;
    }

    /**
     * Returns the current array itself: setPATHForUnix edits its elements in place, but
     * addEnvVariable swaps in a new array, so an array fetched earlier misses entries added later.
     */
    public static String[] getEnvp() {
        return envp;
    }
}

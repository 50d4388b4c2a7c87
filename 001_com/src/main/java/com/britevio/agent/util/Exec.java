/*
 * Runs external commands for the agent and collects their output into an ExecResult. A static
 * initializer copies the JVM environment into envp and adds the spi directory tree to PATH-style
 * variables. On Windows it also detects the console code page, so every process started through
 * exec2 or runNoCMD gets the same environment and decoding. exec2 creates a fresh instance and
 * takes either the Windows path (cmd.exe) or the Unix path (a direct argument array). It starts
 * the process, then polls every 100 ms until the process exits or the deadline passes. Output is
 * split into lines per stream through per-instance partial-line buffers, which are flushed and
 * cleared before the result is returned.
 */
package com.britevio.agent.util;

import com.britevio.sa.ExecResult;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exec {

    /**
     * Set only by the static initializer, to true when SystemUtils.OS is 1.
     */
    public static boolean isWindows = false;
    /**
     * Holds "NAME=value" entries passed as the environment of every process started by execUnix2
     * and runNoCMD. execRuntime does not pass it, so those processes inherit the JVM environment
     * instead.
     */
    public static String[] envp = null; // Variables of the current environment
    /**
     * Decodes child output on the Unix path only; the constructor may replace it with the OS/400
     * job encoding.
     */
    Charset s_charset = Charset.defaultCharset();

    /**
     * Decodes cmd.exe output in runNoCMD. It is filled once by getWindowsConsoleCharset on Windows
     * and left null elsewhere, in which case the platform default is used.
     */
    private static Charset m_win_charset;
    private static Map envMap;
    static {

        // The copy is only used to build envp, so environment changes after class load never reach
        // child processes.
        envMap = new HashMap();
        envMap.putAll(System.getenv());

        // OS code 1 is Windows
        if (com.britevio.shared.os.SystemUtils.OS != 1) {
            // Non-Windows gets one extra slot. The last index holds UNIX95=1 and the loop below
            // fills indices 0 to size-1, so the two never overlap.
            envp = new String[envMap.size() + 1];
            envp[envMap.size()] = "UNIX95=1";
        }
        else {
            isWindows = true;
            envp = new String[envMap.size()];
            // Must run before any Windows command, because runNoCMD reads m_win_charset; the
            // returned name is not used here.
            getWindowsConsoleCharset();
            if (m_win_charset == null) {
            }
        }
        int i = 0;
        Iterator it = envMap.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            envp[i] = name + "=" + envMap.get(name);
            i++;
        }

        // Runs on every OS, not only Unix; the check for "Path=" covers the Windows spelling of
        // the variable.
        setPATHForUnix();
    }

    /**
     * Builds a copy of envp one slot larger with the new entry last and swaps it in. An existing
     * entry with the same name is not replaced, and only processes started afterwards see the
     * change.
     */
    public static void addEnvVariable(String variable) {
        String[] nenvp = new String[envp.length + 1];
        System.arraycopy(envp, 0, nenvp, 0, envp.length);
        nenvp[envp.length] = variable;
        envp = nenvp;
    }

    /**
     * Add ./spi and all its subfolders to the PATH and LD_LIBRARY_PATH
     * variables, so that all shared libraries are available for
     * Runtime.exec.
     */
    public static void setPATHForUnix() {
        StringBuffer sb = new StringBuffer();
        java.io.File root = new java.io.File("spi");
        if (root.exists() && root.isDirectory()) {
            addSubDirs(sb, root);
            // Example: with spi/a and spi/a/b and ':' as separator, sb becomes
            // "spi/a:spi/a/b:spi". Each subdirectory comes depth first, then spi itself last with
            // no trailing separator.
            sb.append("spi");

            for (int i = 0; i < envp.length; i++) {
                if (envp[i].startsWith("PATH=") || envp[i].startsWith("Path=")) {
                    // The contains test makes repeated calls idempotent. A variable absent from
                    // envp is never created, so directories are added only when PATH or
                    // LD_LIBRARY_PATH already exists.
                    if (! envp[i].contains(sb)) {
                        envp[i] = envp[i] + java.io.File.pathSeparatorChar + sb.toString();
                    }
                }
                else if (envp[i].startsWith("LD_LIBRARY_PATH")) {
                    if (! envp[i].contains(sb)) {
                        envp[i] = envp[i] + java.io.File.pathSeparatorChar + sb.toString();
                    }
                }
            }
        } 
    }

    /**
     * Depth-first walk that appends each directory path followed by the path separator, parents
     * before their children. The indexOf check skips a path already present in the buffer as a
     * substring.
     */
    private static void addSubDirs(StringBuffer sb, File root) {
        if (sb == null) {
            sb = new StringBuffer();
        }

        java.io.File[] files = root.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                try {
                    String nn = files[i].getPath() + java.io.File.pathSeparatorChar;
                    if (sb.indexOf(nn) == -1) {
                        sb.append(nn);
                    }
                }
                catch (Throwable tt) {
                    // nothing
                }
                addSubDirs(sb, files[i]);
            }
        }
    }

    /**
     * Only on OS/400 (UNIX_WHO 6) is the job file encoding read. A missing or unknown name makes
     * Charset.forName throw, and the platform default stays in s_charset.
     */
    public Exec() {
        // 6 identifies OS/400
        if (com.britevio.shared.os.SystemUtils.UNIX_WHO == 6) {
            String codePage = System.getProperty("os400.job.file.encoding");
            try {
                this.s_charset = Charset.forName(codePage);
            }
            catch (Throwable t) {
                // nothing can be done
            }
        }
    }

    /**
     * Both overloads are static synchronized, so only one process at a time is started through
     * them. This String form is split into arguments by Runtime.exec on whitespace, with no quote
     * handling.
     */
    public static synchronized Process execRuntime(String cmd) throws IOException {
        cmd = cmd.trim();
        return Runtime.getRuntime().exec(cmd);
    }

    public static synchronized Process execRuntime(String[] cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * Each call uses a new Exec, so the partial-line buffers and the 8 MiB character count start
     * empty for every command. A null working directory becomes the current directory.
     */
    public static ExecResult exec2(String cmd, File workingDir,
            int seconds) throws IOException {

        if (workingDir == null) {
            workingDir = new File(".");
        }

        cmd = cmd.trim();
        return new Exec().exec2(cmd,
                com.britevio.shared.os.SystemUtils.OS, workingDir, seconds);

    }

    /**
     * Maps the OS code: 1 runs through cmd.exe and 2 runs the program directly. 0 and any other
     * value throw IllegalStateException instead of returning a result.
     */
    ExecResult exec2(String cmd, int os, File workingDir, int seconds)
            throws IOException {
        if (cmd == null) {
            throw new IllegalArgumentException("Path must not be empty");
        }
        switch (os) {
            case 0:
                throw new IllegalStateException("Unsupported operating system");
            case 1:
                return execWindows2(cmd, workingDir, seconds);
            case 2:
                return execUnix2(cmd, workingDir, seconds);
            default:
                throw new IllegalStateException(
                        "Exception caught when determining operating system");
        }
    }

    private ExecResult execUnix2(String cmd, File workingDir, int seconds) throws IOException {
        InputStreamReader in = null;
        InputStreamReader err = null;
        InputStream errorStream = null;
        InputStream inputStream = null;
        ExecResult result = new ExecResult();
        Process pr = null;
        boolean exited = false;

        com.britevio.agent.util.Utils ut = new com.britevio.agent.util.Utils();
        // The command is split into an argument array by Utils.processQuoted, and each token is
        // passed through removeQuotes. No shell parses the string, so pipes and redirections reach
        // the program as literal arguments.
        String[] inCMD = ut.processQuoted(cmd);

        for (int i = 0; i < inCMD.length; i++) {
            inCMD[i] = ut.removeQuotes(inCMD[i]);
        }


        // Example: seconds 5 gives a deadline 5000 ms after start, roughly 50 polls of 100 ms.
        // Seconds 0 skips polling entirely, leaving only the first read done by readResults.
        long startTime = System.currentTimeMillis();
        // Polling for results stops after the given number of seconds.
        long maxWaitTime = startTime + seconds * 1000; 

        try {
            pr = Runtime.getRuntime().exec(inCMD, envp, workingDir);
            errorStream = pr.getErrorStream();
            inputStream = pr.getInputStream();

            // s_charset is the platform default unless the constructor replaced it, so the else
            // branch is only a fallback.
            if (this.s_charset != null) {
                err = new InputStreamReader(errorStream, this.s_charset);
                in = new InputStreamReader(inputStream, this.s_charset);
            }
            else {
                err = new InputStreamReader(errorStream);
                in = new InputStreamReader(inputStream);
            }

            readResults(in, err, errorStream, inputStream, result);

        }
        catch (Throwable th) {
            // Only a failed start is reported. An exception after the process exists is swallowed
            // and polling still runs. A maxWaitTime of 0 skips the loop, which would otherwise
            // call exitValue on a null process.
            if (pr == null) {
                maxWaitTime = 0L;
                result.resultCode = 1;
                result.m_errorMessages.add("Error executing command: " + cmd);
            }
        }
        finally {
            // exitValue throws IllegalThreadStateException while the child runs. Each pass
            // therefore either drains what is available and retries, or reads both streams to end
            // of file and breaks. The inner finally still sleeps 100 ms after the break.
            while (System.currentTimeMillis() < maxWaitTime) {
                try {
                    result.resultCode = pr.exitValue();
                    exited = true;
                    readTillEnd(in, err, inputStream, errorStream, result);
                    break;
                }
                catch (IllegalThreadStateException itse) {
                    // Draining while the child runs keeps it from blocking on a full pipe buffer.
                    readDuringRun(in, err, errorStream, inputStream, result);
                }
                catch (Throwable th1) {
                    // Default result code will be 0
                    // Because finally section executes even after break, do not try
                    // to assign error result code here.
                }
                finally {
                    try {
                        // Polling interval is 0.1 seconds
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ie) {
                    // nothing
                    }
                }
            } // while

            // While loop finished executing. If process is still executing, 
            // result code will be 0, so check for it.
            if (pr != null && !exited && System.currentTimeMillis() >= maxWaitTime) {
                // This runs when the deadline has passed and the process had not exited. A process
                // still running is not destroyed here.
                result.resultCode = 0;
            }

            // Flushes text left without a trailing newline. After a normal exit readTillEnd has
            // usually flushed it already. This matters mainly on timeout, when readDuringRun may
            // leave a partial line buffered.
            try {
                CharArrayWriter caw = m_tempBuffer.get(errorStream);
                if (caw != null && caw.size() > 0) {
                    result.m_errorMessages.add(caw.toString());
                }
            }
            catch (Throwable t1) {
            // nothing
            }

            try {
                CharArrayWriter caw = m_tempBuffer.get(inputStream);
                if (caw != null && caw.size() > 0) {
                    result.m_outMessages.add(caw.toString());
                }
            }
            catch (Throwable t1) {
            // nothing
            }

            m_tempBuffer.clear();

            // Each close is guarded on its own, so a failure or a null reader (process never
            // started) does not stop the remaining closes.
            try {
                in.close();
            }
            catch (Throwable tt) {
            // nothing
            }

            try {
                err.close();
            }
            catch (Throwable tt) {
            // nothing
            }

            try {
                inputStream.close();
            }
            catch (Throwable tt) {
            // nothing
            }

            try {
                errorStream.close();
            }
            catch (Throwable tt) {
            // nothing
            }

            try {
                // Closing the child's standard input signals end of input to it.
                pr.getOutputStream().close();
            }
            catch (Throwable tt) {
            // nothing
            }
        }
        // write result object.
        return result;
    }

    /**
     * Reads only what is available now, stderr first and then stdout, without waiting for end of
     * stream.
     */
    private void readDuringRun(InputStreamReader in, InputStreamReader err,
            InputStream errorStream, InputStream inputStream, ExecResult result)
            throws IOException {

        readInputStream(err, errorStream, result.m_errorMessages);
        readInputStream(in, inputStream, result.m_outMessages);

    }

    /**
     * Called once the process has exited. Reads each stream to end of file, and an exception in
     * one stream does not prevent reading the other.
     */
    private void readTillEnd(InputStreamReader in, InputStreamReader err,
            InputStream inIS, InputStream errIS, ExecResult result) {
        try {
            readInputStreamTillEnd(err, errIS, result.m_errorMessages);
        }
        catch (Throwable tt) {
        // ignore exception
        }

        try {
            readInputStreamTillEnd(in, inIS, result.m_outMessages);
        }
        catch (Throwable tt) {
        // ignore exception
        }

        return;
    }

    private void readResults(InputStreamReader in, InputStreamReader err,
            InputStream errorStream, InputStream inputStream, ExecResult result)
            throws IOException {

        // If neither stream has data yet, waits once for 100 ms to give a just-started process
        // time to write. readInputStream returns at once when nothing is ready, so this call never
        // blocks.
        if (!in.ready() && !err.ready()) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
            }
        }

        readInputStream(err, errorStream, result.m_errorMessages);
        readInputStream(in, inputStream, result.m_outMessages);
    }

    /**
     * Lines are cut on '\n' and '\r' is dropped. For example, "a\r\nb" adds "a" to output and
     * keeps "b" in this stream's entry in m_tempBuffer until a later newline or flush. The entry
     * is keyed by the raw stream, so both read methods and the caller's final flush share it.
     */
    private void readInputStream(InputStreamReader isr, InputStream is,
            List<String> output) throws IOException {
        if (isr == null) {
            return;
        }

        //////
        // Reading in 1024 char chunks
        //////
        char[] arr = new char[1024];
        int count = 0;

        // Not an error; if there's nothing to be read, just return
        // Error is when Runtime.exec fails but that will be detected somewhere else in the code.
        if (isr != null && !isr.ready()) {
            return;
        }

        CharArrayWriter caw = m_tempBuffer.get(is);
        if (caw == null) {
            caw = new CharArrayWriter(1024);
            m_tempBuffer.put(is, caw);
        }

        char ch;

        while (is.available() > 0 && (count = isr.read(arr)) > 0) {
            // The limit is checked once per chunk and counts both streams together, so the total
            // can pass 8,388,608 by up to 1023 characters. After that, chunks are still read but
            // discarded, which keeps draining the pipe.
            if (m_totalBytes < (8 * 1024 * 1024)) {
                for (int i = 0; i < count; i++) {
                    ch = arr[i];
                    if ('\r' == ch) {
                        continue;
                    }
                    else if ('\n' == ch) {
                        output.add(caw.toString());
                        caw.reset();
                    }
                    else {
                        caw.append(ch);
                        m_totalBytes++;
                    }

                } // for
            }        
        }
    }

    /**
     * Uses the same line splitting as readInputStream, but blocks until end of stream and then
     * emits any trailing partial line. If the reader is not ready on entry it returns without
     * reading, leaving any buffered partial line for the caller's flush.
     */
    private void readInputStreamTillEnd(InputStreamReader isr,
        InputStream is,
        List<String> output) throws IOException {
        if (isr == null) {
            return;
        }

        //////
        // Reading in 1024 char chunks
        //////
        char[] arr = new char[1024];
        int count = 0;

        // Not an error; if there's nothing to be read, just return
        // Error is when Runtime.exec fails but that will be detected somewhere else in the code.
        if (isr != null && !isr.ready()) {
            return;
        }

        CharArrayWriter caw = m_tempBuffer.get(is);
        if (caw == null) {
            caw = new CharArrayWriter(1024);
            m_tempBuffer.put(is, caw);
        }

        char ch;

        while ((count = isr.read(arr)) != -1) {
            if (m_totalBytes < (8 * 1024 * 1024)) {
                for (int i = 0; i < count; i++) {
                    ch = arr[i];
                    if ('\r' == ch) {
                        continue;
                    }
                    else if ('\n' == ch) {
                        output.add(caw.toString());
                        caw.reset();
                    }
                    else {
                        caw.append(ch);
                        m_totalBytes++;
                    }

                } // for
            }        
    }

        if (caw.size() > 0) {
            output.add(caw.toString());
            caw.reset();
        }
    }

    private ExecResult execWindows2(String cmd, File workingDir, int seconds) throws IOException {

        // Without a double quote the whole string is one argument after cmd.exe /C, and cmd.exe
        // does the parsing.
        String[] cmdAttrbs = {"cmd.exe", "/C", cmd};

        if (cmd.indexOf('\"') != -1) {
            com.britevio.agent.util.Utils ut = new com.britevio.agent.util.Utils();
            String arr[] = ut.processQuoted(cmd);

            // Two leading slots are reserved for cmd.exe and /C; they are filled after the copy,
            // which starts at index 2.
            cmdAttrbs = new String[2 + arr.length];
            System.arraycopy(arr, 0, cmdAttrbs, 2, arr.length);

            for (int i = 2; i < cmdAttrbs.length; i++) {
                // Strips one pair of surrounding quotes, so a token "\"abc\"" becomes abc; tokens
                // quoted only at one end are kept as they are.
                if (cmdAttrbs[i].startsWith("\"") && cmdAttrbs[i].endsWith("\"")) {
                    cmdAttrbs[i] = cmdAttrbs[i].substring(1, cmdAttrbs[i].length() - 1);
                }
            }

            cmdAttrbs[0] = "cmd.exe";
            cmdAttrbs[1] = "/C";

        }

        // Passing false leaves a process that is still running at the deadline alive.
        ExecResult result = runNoCMD(workingDir,
                seconds,
                cmdAttrbs,
                false);
        
        return result;
    }

    /**
     * Runs the given argument array as it is, with envp and workingDir, decoding output with
     * m_win_charset when it is set. Polling matches execUnix2, but on timeout it also adds a
     * notice to the output lines and destroys the process only when destroyIfNotFinished is true.
     */
    public ExecResult runNoCMD(File workingDir,
            int seconds,
            String[] cmdAttrbs,
            boolean destroyIfNotFinished) throws IOException {
        InputStreamReader in = null;
        InputStreamReader err = null;
        ExecResult result = new ExecResult();

        Process pr = null;
        boolean exited = false;

        InputStream errorStream = null;
        InputStream inputStream = null;


        long startTime = System.currentTimeMillis();
        long maxWaitTime = startTime + seconds * 1000;


        try {
            pr = Runtime.getRuntime().exec(cmdAttrbs, envp, workingDir);

            errorStream = pr.getErrorStream();
            inputStream = pr.getInputStream();

            if (m_win_charset != null) {
                in = new InputStreamReader(inputStream, m_win_charset);
                err = new InputStreamReader(errorStream, m_win_charset);
            }
            else {
                in = new InputStreamReader(inputStream);
                err = new InputStreamReader(errorStream);
            }

            readResults(in, err, errorStream, inputStream, result);

        }
        catch (Throwable th) {
            // A failed start gives result code 1 and two error lines; the second is the exception
            // message, which may be null.
            if (pr == null) {
                maxWaitTime = 0L;

                result.resultCode = 1;

                result.m_errorMessages.add("Exec cannot create a Process object.");
                result.m_errorMessages.add(th.getMessage());

            }
        }
        finally {
            if (pr != null) {
                while (System.currentTimeMillis() < maxWaitTime) {
                    try {
                        result.resultCode = pr.exitValue();
                        exited = true;

                        readTillEnd(in, err, inputStream, errorStream, result);


                        seconds--;


                        break;
                    }
                    catch (IllegalThreadStateException itse) {
                        readDuringRun(in, err, errorStream, inputStream, result);

                        seconds--;
                    }
                    catch (Throwable th1) {
                        // finally clause executes even after break, so
                        // ignore exception
                    }
                    finally {
                        try {
                            seconds--;
                            Thread.sleep(100);
                        }
                        catch (InterruptedException ie) {
                        }

                    }
                }

                // Finished executing. If process is still executing, 
                // result code will be 0, so check for it.
                if (!exited && System.currentTimeMillis() >= maxWaitTime) {
                    // A timeout reports code 0, the same as a clean exit; the added output line is
                    // what marks it.
                    result.resultCode = 0;

                    result.m_outMessages.add("Process was not finished withing polling interval. Destroying process.");


                    if (destroyIfNotFinished) {
                        try {
                            pr.destroy();
                        }
                        catch (Throwable t) {
                            // ignore
                        }
                    }
                }

                try {
                    CharArrayWriter caw = m_tempBuffer.get(errorStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_errorMessages.add(caw.toString());
                    }
                }
                catch (Throwable t1) {
                // nothing
                }

                try {
                    CharArrayWriter caw = m_tempBuffer.get(inputStream);
                    if (caw != null && caw.size() > 0) {
                        result.m_outMessages.add(caw.toString());
                    }
                }
                catch (Throwable t1) {
                // nothing
                }

                try {
                    in.close();
                }
                catch (Throwable tt) {
                // nothing
                }

                try {
                    err.close();
                }
                catch (Throwable tt) {
                // nothing
                }

                try {
                    inputStream.close();
                }
                catch (Throwable tt) {
                // nothing
                }

                try {
                    errorStream.close();
                }
                catch (Throwable tt) {
                // nothing
                }


                try {
                    pr.getOutputStream().close();
                }
                catch (Throwable tt) {
                // nothing
                }
            }

            // Runs whether or not the process started, so this instance's buffers are always
            // emptied.
            m_tempBuffer.clear();
        } // finally

        // write result object.
        return result;
    }

    /**
     * Run 'chcp' through cmd.exe and load its charset (or the charset's
     * provider) in order to read in properly Windows console strings.
     */
    private static String getWindowsConsoleCharset() {
        // Returned when no code page is detected or loaded.
        String charset = "Cp850"; // default one
        String cmdAttrbs[] = {"cmd.exe", "/C", "chcp"};
        BufferedReader in = null;

        Process pr = null;
        InputStream inputStream = null;

        // String: Active code page: xxx
        Pattern cp = Pattern.compile(".*\\s+(\\d+).*");

        // The output of chcp is read line by line, and only the first matching line is used.
        try {
            pr = Runtime.getRuntime().exec(cmdAttrbs);

            inputStream = pr.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream));

            // The pattern must match a whole line and captures the last run of digits preceded by
            // whitespace. "Active code page: 850" gives "850" and the name "Cp850"; lines without
            // such digits are skipped.
            String lineR = null;
            String cpage;
            int c;
            while ((lineR = in.readLine()) != null) {
                Matcher m = cp.matcher(lineR);
                if (m.matches()) {
                    cpage = m.group(1);
                    // parseInt drops leading zeros. A digit run too large for int throws
                    // NumberFormatException, which reaches the outer catch and the default.
                    c = Integer.parseInt(cpage);
                    String charsetTemp = "Cp" + c;

                    try {
                        Charset c1 = Charset.forName(charsetTemp);
                        m_win_charset = c1;
                        charset = charsetTemp;
                    }
                    catch (Throwable t) {
                        // try the extended charsets provider from charsets.jar
                        URL[] urls;
                        // When the runtime lacks the charset, looks for charsets.jar in the
                        // current directory, then in spi, then in spi/jars. The last path is tried
                        // even if it is missing, in which case loading fails into the catch.
                        File cFile = new File("charsets.jar");
                        if (!cFile.exists()) {
                            cFile = new File("spi/charsets.jar");
                            if (!cFile.exists()) {
                                cFile = new File("spi/jars/charsets.jar");
                            }
                        }
                        try {
                            urls = new URL[]{cFile.toURI().toURL()};

                            URLClassLoader urlcl = new URLClassLoader(urls,
                                    ClassLoader.getSystemClassLoader());
                            Class epc = urlcl.loadClass("sun.nio.cs.ext.ExtendedCharsets"); //$NON-NLS-1$

                            CharsetProvider extendedProvider = (CharsetProvider) epc.newInstance();
                            // charsetForName returns null for a name the provider does not know.
                            // That leaves m_win_charset null, so runNoCMD uses the platform
                            // default.
                            m_win_charset = extendedProvider.charsetForName(charsetTemp);
                        }
                        catch (Throwable th) {
                            // Rethrows the first failure so the outer catch applies the default.
                            // charset still holds "Cp850" here because it is only updated on
                            // success.
                            throw t;
                        }
                    }
                    break;
                }
            }
        }
        catch (Throwable t) {
            // use default value
            try {
                // Tries "Cp850", then the platform default if the runtime lacks it. When no line
                // matches, no exception occurs and m_win_charset stays null.
                m_win_charset = Charset.forName(charset);
            }
            catch (Throwable t2) {
                m_win_charset = Charset.defaultCharset();
            }
        }
        finally {
            // in, inputStream and pr are null if exec failed; the resulting exceptions are
            // swallowed.
            try {
                in.close();
            }
            catch (Throwable t) {
            // nothing
            }

            try {
                inputStream.close();
            }
            catch (Throwable t) {
            // nothing
            }

            try {
                pr.getOutputStream().close();
            }
            catch (Throwable tt) {
            // nothing
            }
        }

        // The name is "Cp850" unless the detected page loaded through Charset.forName. A charset
        // found through the extended provider is not reflected in it.
        return charset;
    }
    //////////////////////////////////////////////
    ///////  Attributes ////////
    public static final int MAX_CHARS_TOREAD = (4 * 1024) * (2 * 1024);
    /**
     * One buffer per raw stream, holding its current partial line. With load factor 100 the table
     * never resizes for the two streams an execution uses.
     */
    private Map<InputStream, CharArrayWriter> m_tempBuffer =
            new HashMap<InputStream, CharArrayWriter>(3, 100.0F);
    /**
     * Counts characters kept so far across both streams and all reads on this instance, compared
     * against 8,388,608 before each chunk.
     */
    private int m_totalBytes = 0;
} // class Exec

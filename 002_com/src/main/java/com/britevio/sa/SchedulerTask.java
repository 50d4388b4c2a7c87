/*
 * Base for tasks the Scheduler runs. run() skips a turn while the previous one is still running;
 * otherwise it calls onStartRun, onGetData and onStopRun in that order. Each change of the running
 * flag is reported to the task's thread group through registerRun and registerStop. A stop flag,
 * set from onStopTask's result, marks the task for removal by the Scheduler. The class also parses
 * policy text for marker functions such as <$MON_TRIGGER(...)> into maps keyed by the full marker
 * text. resolvePreExecs then replaces those markers in a command with decrypted values or command
 * output.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a base abstract class for all Scheduler tasks <br/>
 * run() method is implemented in this class. <br/>
 * To provide specific action to be executed, one should define and call it in
 * onGetData method.
 */
public abstract class SchedulerTask implements Runnable {

    /**
     * Opening markers of policy functions; each BOOMMON form and its MON counterpart fill the same
     * map, and every function ends at FUNCTION_stop.
     */
    public final static String BMMON_TRIGGER_start = "<$BOOMMON_TRIGGER(";
    public final static String BMMON_STOPPER_start = "<$BOOMMON_STOPPER(";
    public final static String BMMON_ONINIT_start = "<$BOOMMON_ONINIT(";
    public final static String BMMON_ONSTART_start = "<$BOOMMON_ONSTART(";
    public final static String BMMON_OBJECTS_start = "<$BOOMMON_OBJECTS(";
    public final static String BMMON_NODES_start = "<$BOOMMON_NODES(";

    public final static String MON_TRIGGER_start = "<$MON_TRIGGER(";
    public final static String MON_STOPPER_start = "<$MON_STOPPER(";
    public final static String MON_ONINIT_start = "<$MON_ONINIT(";
    public final static String MON_ONSTART_start = "<$MON_ONSTART(";
    public final static String MON_OBJECTS_start = "<$MON_OBJECTS(";
    public final static String MON_NODES_start = "<$MON_NODES(";

    public final static String FUNCTION_stop = ")>";

    /**
     * Type values for which resolvePreExecs uses a 3-second command limit instead of 60 and
     * removes the marker from the command.
     */
    public static final String TRIGGER = "trigger";

    public static final String STOPPER = "stopper";

    /**
     * Default until setInterval is called; the Scheduler reads this object for both the
     * millisecond interval and the interval type.
     */
    protected Interval m_intervalObj = Interval.getSimpleInterval(60);

    private String m_name = null;

    protected AtomicBoolean m_running = new AtomicBoolean(false);

    protected AtomicBoolean m_stopped = new AtomicBoolean(false);

    /**
     * Changed only through setType; the Scheduler picks fixed-time scheduling from the interval
     * object's type, not from this field.
     */
    protected int m_type = 0;

    /**
     * Result of fillInitStartExecs, kept by the subclasses that call it.
     */
    protected int m_flagMask = 0;

    /**
     * Maps from the full marker text to its inner content, in the order the markers were found, so
     * resolvePreExecs substitutes in that order. Nothing here clears them, so a second
     * fillInitStartExecs call adds to them.
     */
    protected Map<String, String> m_stopperExec = new LinkedHashMap<String, String>(1);

    protected Map<String, String> m_triggerExec = new LinkedHashMap<String, String>(1);

    protected Map<String, String> m_onInitExec = new LinkedHashMap<String, String>(1);

    protected Map<String, String> m_onStartExec = new LinkedHashMap<String, String>(1);

    /**
     * Objects and nodes hold their content already split into items by readURLOrSplit.
     */
    protected Map<String, String[]> m_onObjects = new LinkedHashMap<String, String[]>(1);

    protected Map<String, String[]> m_onNodes = new LinkedHashMap<String, String[]>(1);

    /**
     * Wall-clock time of the latest run's start, set before onStartRun is called.
     */
    protected long m_startTime = 0;

    /**
     * Set by the Scheduler before the task is filed; while it is null, changes to the running flag
     * are not reported.
     */
    protected ThreadGroup m_threadGroup = null;

    public SchedulerTask(String taskName) {
        m_name = taskName;
    }

    public void setThreadGroup(ThreadGroup tgroup) {
        m_threadGroup = tgroup;
    }

    public String getName() {
        return m_name;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long getInterval() {
        return m_intervalObj.getIntervalMilliseconds();
    }

    public Interval getIntervalObj() {
        return m_intervalObj;
    }

    public void setInterval(Interval interval) {
        m_intervalObj = interval;
    }

    public boolean isRunning() {
        return m_running.get();
    }

    public boolean isStopped() {
        return m_stopped.get();
    }

    public void clearStopFlag() {
        m_stopped.set(false);
    }

    /**
     * Only an actual change of the flag is reported, so a repeated call cannot register the same
     * run or stop twice.
     */
    private void setRunning(boolean flag) {

        if (m_running
                .compareAndSet(!flag, flag)
                && m_threadGroup != null) {
            if (flag) {
                m_threadGroup.registerRun(this);
            } else {
                m_threadGroup.registerStop(this);
            }
        }

    }

    private void setStopped(boolean flag) {
        m_stopped.set(flag);
    }

    /**
     * Exceptions from onStartRun or onGetData are logged at level 5 and do not prevent stopRun, so
     * the running flag is cleared after every started turn.
     */
    @Override
    public void run() {

        if (isRunning()) {
            return;
        }

        try {
            startRun();

            onGetData();

        } catch (Throwable e) {
            RTLogger.print(5, "task abnormal exited: " + getName(), e);
        }

        stopRun();
    }

    private void startRun() {
        m_startTime = System.currentTimeMillis();

        setRunning(true);

        onStartRun();
    }

    /**
     * The finally block clears the running flag even when onStopRun throws; that exception is
     * dropped.
     */
    private void stopRun() {
        try {
            onStopRun();
        } catch (java.lang.Throwable e) {
            return;
        } finally {
            setRunning(false);
        }
    }

    public abstract boolean onInit() throws Exception;

    public abstract boolean onStartRun();

    public abstract boolean onGetData();

    public abstract boolean onStopRun();

    protected abstract boolean onStopTask();

    /**
     * The stop flag takes onStopTask's result, so a failed stop leaves the task not stopped and
     * the Scheduler logs it. putTask clears the flag again for repeating tasks when they are
     * re-filed.
     */
    public boolean stopTask() {
        boolean onStopFlag = onStopTask();
        setStopped(onStopFlag);

        return isStopped();
    }

    public abstract boolean refresh();

    @Override
    public String toString() {
        return "Task name=" + m_name + " Interval=" + getInterval() + ".";
    }

    protected int getPriority() {
        return 5;
    }

    /**
     * Collects every policy function in param into the maps and returns a bit mask of the kinds
     * found: 1 on-init, 2 on-start, 4 objects, 8 nodes, 0x10 trigger, 0x20 stopper. For example,
     * param holding one MON_ONINIT and one MON_TRIGGER function gives 0x11. An objects or nodes
     * function with blank content, or naming a file with only blank lines, throws.
     */
    protected int fillInitStartExecs(String param) throws Exception {

        int res = 0;

        extractFunctions(param, BMMON_ONINIT_start, FUNCTION_stop, m_onInitExec);
        extractFunctions(param, MON_ONINIT_start, FUNCTION_stop, m_onInitExec);
        if (!m_onInitExec.isEmpty()) {
            res |= 1;
        }

        extractFunctions(param, BMMON_ONSTART_start, FUNCTION_stop, m_onStartExec);
        extractFunctions(param, MON_ONSTART_start, FUNCTION_stop, m_onStartExec);
        if (!m_onStartExec.isEmpty()) {
            res |= 2;
        }

        Map<String, String> temp = new LinkedHashMap<String, String>();
        extractFunctions(param, BMMON_OBJECTS_start, FUNCTION_stop, temp);
        extractFunctions(param, MON_OBJECTS_start, FUNCTION_stop, temp);
        Iterator<Map.Entry<String, String>> it = temp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> en = it.next();
            String orig = en.getKey();
            String[] arr = readURLOrSplit(en.getValue(), orig);
            if (arr == null) {
                throw new Exception("Misconfigured " + orig + " in the policy.");
            }

            m_onObjects.put(orig, arr);
        }

        if (!m_onObjects.isEmpty()) {
            res |= 4;
        }

        temp = new LinkedHashMap<String, String>();
        extractFunctions(param, BMMON_NODES_start, FUNCTION_stop, temp);
        extractFunctions(param, MON_NODES_start, FUNCTION_stop, temp);
        it = temp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> en = it.next();
            String orig = en.getKey();
            String[] arr = readURLOrSplit(en.getValue(), orig);
            if (arr == null) {
                throw new Exception("Misconfigured " + orig + " in the policy.");
            }

            m_onNodes.put(orig, arr);
        }

        if (!m_onNodes.isEmpty()) {
            res |= 8;
        }

        extractFunctions(param, BMMON_TRIGGER_start, FUNCTION_stop, m_triggerExec);

        extractFunctions(param, MON_TRIGGER_start, FUNCTION_stop, m_triggerExec);

        if (!m_triggerExec.isEmpty()) {
            res |= 0x10;
        }

        extractFunctions(param, BMMON_STOPPER_start, FUNCTION_stop, m_stopperExec);

        extractFunctions(param, MON_STOPPER_start, FUNCTION_stop, m_stopperExec);

        if (!m_stopperExec.isEmpty()) {
            res |= 0x20;
        }

        return res;
    }

    /**
     * Finds each literal occurrence of functBegin and pairs it with the first funcEnd after it.
     * For example, "x <$MON_TRIGGER(a.sh)> y" stores "<$MON_TRIGGER(a.sh)>" mapped to "a.sh". A
     * start with no end is skipped, content that itself contains funcEnd is cut short there, and
     * identical functions share one entry.
     */
    public void extractFunctions(String text, String functBegin, String funcEnd, Map<String, String> cache) {
        Matcher m = Pattern.compile(Pattern.quote(functBegin))
                .matcher(text);

        while (m.find()) {
            int eof = text.indexOf(funcEnd, m.end());
            if (eof == -1) {
                continue;
            }

            String content = text.substring(m.end(), eof);
            String orig = text.substring(m.start(), eof + funcEnd.length());

            cache.put(orig, content);
        }

    }

    /**
     * Content starting with "file:" names a file whose lines are each split and collected; any
     * other content is split directly. Returns null for blank content or a file without items. A
     * missing, directory or unreadable file throws, and read errors are rethrown as
     * RuntimeException.
     */
    protected String[] readURLOrSplit(String content, String origText) throws Exception {
        String[] arr = null;

        List<String> instances = new LinkedList<String>();

        if (content.startsWith("file:")) {

            // replace removes every "file:" in the string, not only the leading one.
            File f = new File(content.replace("file:", ""));
            if (!f.exists()) {
                throw new Exception("File not found for function: " + origText);
            }

            if (f.isDirectory()) {
                throw new Exception("Directory can't be used for function: " + origText);
            }

            if (!f.canRead()) {
                throw new Exception("Read file: access denied. function: " + origText);
            }

            try (FileInputStream in = new FileInputStream(f); Reader reader = new InputStreamReader(in); BufferedReader br = new BufferedReader(reader);) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Here arr holds only the current line's items; after the loop it is replaced
                    // by all collected items, and it stays null only if no line had any.
                    arr = splitByCommaAndTrim(line);
                    if (arr != null) {

                        Collections.addAll(instances, arr);
                    }
                }
                br.close();
                if (!instances.isEmpty()) {
                    arr = instances.toArray(new String[0]);
                }
            } catch (Throwable e) {
                throw new RuntimeException("Error read content of the file for function: " + origText, e);
            }
        } else {

            arr = splitByCommaAndTrim(content);
        }

        return arr;
    }

    /**
     * Splits on commas and newlines not preceded by a backslash, trims each item and turns "\,"
     * back into a comma. For example, "a, b\,c" gives "a" and "b,c", and ",a" gives an empty first
     * item. Null or blank input gives null.
     */
    public String[] splitByCommaAndTrim(String content) {
        String[] arr = null;
        if (content != null && !content.trim().isEmpty()) {
            arr = content.split("(?<![\\\\])(?:[," + '\n' + "])");
            for (int i = 0; i < arr.length; i++) {

                arr[i] = arr[i].trim().replace("\\,", ",");
            }
        }
        return arr;
    }

    protected Map<String, String> getOnInitExec() {
        return m_onInitExec;
    }

    protected Map<String, String> getTriggerExec() {
        return m_triggerExec;
    }

    protected Map<String, String> getStopperExec() {
        return m_stopperExec;
    }

    protected Map<String, String> getOnStartExec() {
        return m_onStartExec;
    }

    /**
     * Resolves each marker from params into origExec, in map order. A value starting with $$ is
     * decrypted and substituted without running anything. Any other value is run as a command in
     * workingDir, and its single-line output replaces the marker. A non-zero exit code throws and
     * ends the resolution.
     */
    protected String resolvePreExecs(Map<String, String> params, String origExec, String type, File workingDir) throws IOException, Exception {
        String execRes = origExec;

        // Passed to exec2 as its seconds limit.
        int seconds = 60;

        if (TRIGGER.equals(type) || STOPPER.equals(type)) {
            seconds = 3;
        }

        for (Map.Entry<String, String> en : params.entrySet()) {
            String orig = en.getKey();
            String exec = en.getValue();

            if (exec.startsWith("$$")) {
                String decr = Cryptor.decrypt(exec.substring(2));
                execRes = execRes.replace(orig, decr);
                continue;
            }

            ExecResult er = ExecUtils.exec2(exec, workingDir, seconds);

            if (TRIGGER.equals(type) || STOPPER.equals(type)) {
                execRes = execRes.replace(orig, "");
            }

            if (er.resultCode != 0) {
                RTLogger.print(1,
                        "Nagin monitor failed: " + getName() + type + " exec failed: "
                        + er.toStringOnError());

                throw new Exception(type + " exec failed for NAGIN: " + getName());
            }

            RTLogger.print(4,
                    "Nagin monitor: " + getName() + " Exec: " + execRes);

            // For trigger and stopper the marker was already blanked above, so this replace finds
            // nothing. For other types, "check <$MON_ONINIT(hostname)>" with output srv1 becomes
            // "check srv1".
            execRes = execRes.replace(orig, er.getOutputSingleLine());

            RTLogger.print(4,
                    "Nagin monitor: " + getName() + " new Exec: " + execRes);
        }

        return execRes;
    }

    /**
     * The Scheduler files tasks under their name, so renaming a filed task leaves its entries
     * under the old name.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Only affects logging: when true, the Scheduler does not print its busy-turn message, but the
     * turn is still skipped.
     */
    public boolean iCanRunLongerThanScheduleInterval() {
        return false;
    }

}

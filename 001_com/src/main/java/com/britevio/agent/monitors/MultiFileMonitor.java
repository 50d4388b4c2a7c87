/*
 * Keeps one processing job per file found by one or more path patterns and runs those jobs on a
 * small thread pool. Each runMonitor call resolves the patterns, split from pathPattern or taken
 * from an external command's output, and globs them into files. processPaths then reuses, switches
 * or creates a job for each file and finishes jobs whose files are gone. ConcurrentMonitoringJob
 * puts a subclass's job on the pool, once per scan or at a fixed rate, and hands rotated files to
 * it through a queue. Errors go through sendError, which drops an immediate repeat of the same
 * error.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.Exec;
import com.britevio.sa.ExecResult;
import com.britevio.shared.utils.FileUtils;
import com.britevio.agent.util.GlobScanner;
import com.britevio.agent.util.RotatingFile;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Multiple file monitor. Scan files by pattern for the list of the files.
 * For each file start separate job that processes it.
 * Deal with rotated files.
 * - pick another job when scan process new files.
 *
 * Several patterns can be separated by '|'.
 * pathPattern can be computed by an external command: <$LOGFILES(command)>
 *   each output line of the command is split by '|' into patterns.
 */
public abstract class MultiFileMonitor implements IMonitorExtPerf
{
    /**
     * Runtime class name reported as the monitor class in every message, so each subclass reports
     * its own name.
     */
    final public String MONITOR_CLASS = getClass().getSimpleName();
    
    protected final String monitorName;
    private IMessage msgSubmitter;
    protected IMonitorSubmitter monitorSubmitter;
    protected IPerfLog perfLog;
    
    protected long interval = 1000L * 60; // 1 minute
    
    protected final String pathPattern;
    /**
     * Command text from inside <$LOGFILES(...)>, or null when paths come from pathPattern itself.
     */
    protected final String pathComputer;
    
    protected ScheduledThreadPoolExecutor execPool;
    /**
     * Jobs keyed by pattern plus file key from the last scan; processPaths replaces the whole map.
     */
    protected HashMap<String, FileMonitoringJob> currentJobs = new HashMap<String, FileMonitoringJob>();

    // remember last error to avoid repetitive message
    private String lastError;

    public MultiFileMonitor(final String monitorName, final String pathPattern)
    {
        this.monitorName = monitorName;
        this.pathPattern = pathPattern;
        
        if (pathPattern == null || pathPattern.length() == 0)
            throw new IllegalArgumentException("Path to the file can't be empty");

        final String pref = "<$LOGFILES(";
        if (pathPattern.indexOf(pref) != -1)
        {
            // The marker must wrap the whole pattern: "<$LOGFILES(ls logs)>" gives pathComputer
            // "ls logs", while any text before or after the marker is rejected.
            if (!pathPattern.startsWith(pref) || !pathPattern.endsWith(")>"))
                throw new IllegalArgumentException("Bad path pattern: " + pathPattern);
            pathComputer = pathPattern.substring(pref.length(), pathPattern.length() - 2);
        }
        else
            pathComputer = null;
    }

    @Override
    public void setPerfSubmitter(final IPerfLog submitter)
    {
        perfLog = submitter;
    }

    @Override
    public void setInterval(final long ms)
    {
        interval = ms;
    }

    @Override
    public void setMonitorSubmitter(final IMonitorSubmitter submitter)
    {
        this.monitorSubmitter = submitter;
    }

    public void setMessageSubmitter(final IMessage submitter)
    {
        this.msgSubmitter = submitter;
    }

    /**
     * Repeats are detected on object and text joined, so the same error from consecutive scans is
     * sent once until another error or a sendMessage call resets lastError. The option map is
     * copied without POLICY_NAME.
     */
    protected void sendError(final String object, final String text, final String severity, final HashMap optVars)
    {
        final String error = object + text;
        if (error.equals(lastError)) return;
        lastError = error;
        final HashMap withoutPolicName = new HashMap(optVars);
        withoutPolicName.remove("POLICY_NAME");
        msgSubmitter.sendMessage(null, monitorName, MONITOR_CLASS, object, text, severity, withoutPolicName);
    }

    /**
     * Sends message. Clear error flag.
     */
    protected void sendMessage(final String object, final String text, final String severity, final HashMap optVars)
    {
        // Clearing lastError lets the next error be sent even if it repeats the one before.
        lastError = null;
        msgSubmitter.sendMessage(null, monitorName, MONITOR_CLASS, object, text, severity, optVars);
    }

    /**
     * Like sendMessage, but POLICY_NAME is removed from a copy of the options.
     */
    protected void sendMessageInternal(final String object, final String text, final String severity, final HashMap optVars)
    {
        lastError = null;
        final HashMap withoutPolicName = new HashMap(optVars);
        withoutPolicName.remove("POLICY_NAME");
        msgSubmitter.sendMessage(null, monitorName, MONITOR_CLASS, object, text, severity, withoutPolicName);
    }

    @Override
    public void stop()
    {
        if (execPool != null)
        {
            // The pool is shut down before each concurrent job is cancelled. currentJobs is kept,
            // so a later runMonitor makes a new pool, and its process calls schedule the same jobs
            // again.
            execPool.shutdown();
            execPool = null;
            for (final FileMonitoringJob j : currentJobs.values())
            {
                if (j instanceof ConcurrentMonitoringJob)
                    ((ConcurrentMonitoringJob) j).stop();
            }
        }
    }

    /**
     * Creates the thread pool on first run and scans the paths.
     */
    @Override
    public String runMonitor()
    {
        if (execPool == null)
	    execPool = new ScheduledThreadPoolExecutor(2);
        processPaths();
        // The result is always the monitor name followed by "=0".
        return monitorName +  "=0";
    }


    /**
     * Job that processes one monitored file.
     */
    protected abstract class FileMonitoringJob
    {
        protected RotatingFile file;

        protected FileMonitoringJob(final RotatingFile file)
        {
            this.file = file;
        }
        
        /**
         * called on ready
         */
        public abstract void process();

        /**
         * changed file but keep context
         */
        public abstract void switchToFile(final RotatingFile newFile);

        /**
         * cancelled job, can free memory
         */
        public abstract void finish();
    }

    /**
     * Runs a wrapped job on the pool. The scan thread calls process, switchToFile and finish while
     * pool threads call run, so the state they share is kept in the concurrent queue and the
     * atomic flag.
     */
    protected class ConcurrentMonitoringJob extends FileMonitoringJob implements Runnable
    {
        protected final Queue<RotatingFile> rotated = new ConcurrentLinkedQueue<RotatingFile>();
        protected final FileMonitoringJob job;
        protected Future future;
        /**
         * Set from scheduling until a one-shot run ends or the job is stopped or finished; process
         * does nothing while it is set, so a one-shot job has at most one pending run.
         */
        protected final AtomicBoolean isScheduled = new AtomicBoolean();
        protected final long period;

        protected ConcurrentMonitoringJob(final FileMonitoringJob job, final long period)
        {
            super(job.file);
            this.job = job;
            this.period = period;
        }

        @Override
        public void process()
        {
            if (isScheduled.compareAndSet(false, true))
            {
                if (period == 0)
                    future = execPool.submit(this);
                else
                    future = execPool.scheduleAtFixedRate(this, period / 2, period, TimeUnit.MILLISECONDS);
                // Re-checking after scheduling catches a stop or finish that cleared the flag
                // between the compareAndSet and the assignment of future.
                if (!isScheduled.get())
                    // someone called stop() or finish() meanwhile
                    future.cancel(false);
            }
        }

        @Override
        public void switchToFile(RotatingFile newFile)
        {
            // The queue hands the file to the pool thread, which switches the wrapped job before
            // its next process. The file field is updated at once, so the next scan compares
            // against the newest file.
            rotated.add(newFile);
            file = newFile;
        }

        public void stop()
        {
            if (future != null)
            {
                future.cancel(false);
                future = null;
            }
            // Clearing the flag also lets a later process call schedule the job again.
            isScheduled.set(false);
        }

        @Override
        public void finish()
        {
            // Clearing the flag makes a one-shot run that is not cancelled call job.finish()
            // instead of processing. A cancelled run never starts, so job.finish() is called here.
            if (isScheduled.compareAndSet(true, false))
            {
                if (future != null)
                {
                    if (future.cancel(false))
                        job.finish();
                    future = null;
                }
            }
            else
                // not scheduled, finish directly out of the pool
                job.finish();
        }

        @Override
        public void run()
        {
            if (!isScheduled.get())
            {
                job.finish();
                return;
            }
            try
            {
                // Queued rotations are applied in order, so the wrapped job passes through each
                // rotated file before processing the newest.
                while (!rotated.isEmpty())
                    job.switchToFile(rotated.poll());

                job.process();
            }
            finally
            {
                // Only a one-shot run clears the flag, which lets the next scan submit it again; a
                // periodic job stays scheduled until it is stopped or finished.
                if (period == 0)
                    isScheduled.set(false);
            }
        }
    }

    /**
     * Find files to look at.
     * On new file start new 'scanner'
     * On file update send updates to the running job.
     * Jobs of files no longer found are finished.
     */
    protected void processPaths()
    {
        // Scan time is measured in nanoseconds and reported in whole milliseconds as a FILE_SCAN
        // row when a perf submitter is set.
        long start = System.nanoTime();
        final HashMap<String, RotatingFile> actualFiles = collectPaths();
        long scanMS = (System.nanoTime() - start) / 1000000L;

        if (perfLog != null)
        {
            final ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
            perfMetrics.add(new PerfStringMetric("OBJECT", pathPattern));
            perfMetrics.add(new PerfDoubleMetric("TIME", (double) scanMS));
            perfLog.submitPerfRow("FILE_SCAN", System.currentTimeMillis(), perfMetrics);
        }

        // Jobs whose files are still found are removed from this copy, so whatever is left
        // afterwards belongs to files no longer found.
        HashMap<String, FileMonitoringJob> oldJobs = new HashMap<String, FileMonitoringJob>(currentJobs);
        HashMap<String, FileMonitoringJob> newJobs = new HashMap<String, FileMonitoringJob>();
        for (final Map.Entry<String, RotatingFile> e : actualFiles.entrySet())
        {
            final RotatingFile actual = e.getValue();
            FileMonitoringJob job = oldJobs.remove(e.getKey());
            if (job == null)
                job = createMonitorJob(actual);
            else if (!actual.file.getAbsolutePath().equals(job.file.file.getAbsolutePath()))
                // different file, switch the job to it
                job.switchToFile(actual);
            else if (actual.file.getAbsolutePath().equals(job.file.file.getAbsolutePath()) && job.file.date > actual.file.lastModified())
                // same file with an older modification time
                job.switchToFile(actual);

            newJobs.put(e.getKey(), job);
            // process is called on every scan for every file found; a ConcurrentMonitoringJob
            // submits a new one-shot run only if none is pending and schedules a periodic job only
            // once.
            job.process();
        }
        for (final Map.Entry<String, FileMonitoringJob> e : oldJobs.entrySet())
        {
            e.getValue().finish();
        }

        currentJobs = newJobs;
    }

    /**
     * One instance can deal with one file or multiple files.
     */
    abstract protected FileMonitoringJob createMonitorJob(final RotatingFile file);

    /***
     * Scans files and expands $LOGFILES plugin.
     * @return found files keyed by pattern and file key
     */
    final protected HashMap<String, RotatingFile> collectPaths()
    {
        final HashMap<String, RotatingFile> total = new HashMap<String, RotatingFile>();
        final ArrayList<String> paths = new ArrayList<String>();

        // With a path command, each output line is split on '|' into patterns; otherwise
        // pathPattern itself is split.
        if (this.pathComputer != null)
        {
            final ArrayList<String> computed = exec(pathComputer);
            // A failed command has already been reported by exec; the empty result makes
            // processPaths finish every current job.
            if (computed == null)
                return total;

            for (final String l : computed)
                paths.addAll(Arrays.asList(l.split("\\|")));
            if (paths.isEmpty())
                sendError(pathPattern, "Empty path pattern provided", "major", new HashMap());
        }
        else
            paths.addAll(Arrays.asList(pathPattern.split("\\|")));

        for (String p : paths)
        {
	    // Empty pieces, as from "a.log||b.log" or a trailing '|', are skipped.
	    if (p.length() == 0) continue;

	    p = FileUtils.resolveEnvVars(p);

            final HashMap<String, RotatingFile> current = GlobScanner.findFiles(p);
            for (final Map.Entry<String, RotatingFile> e : current.entrySet())
            {
                e.getValue().pattern = p;
                // Prefixing the pattern keeps keys distinct per pattern, so a file matched by two
                // patterns gets two jobs; the pattern is also recorded on the file.
                total.put(p + '@' + e.getKey(), e.getValue());
            }
        }
        // Sent once through sendError while files stay missing.
        if (total.isEmpty())
            sendError(pathPattern, "File(s) not found", "major", new HashMap());

        return total;
    }

    protected ArrayList<String> exec(final String cmd)
    {
        final Exec exec = new Exec();
        try
        {
            // The command runs in the spi directory when it exists, otherwise in the working
            // directory.
            File dir = new File("spi");
            if (!dir.exists())
                // fall back to the working directory
                dir = new File(".");
            final ExecResult er = exec.exec2(cmd, dir, 300);
            // Only a zero result code returns the output lines; any other code or any throwable is
            // reported, and the method returns null.
            if (er.resultCode == 0) return new ArrayList<String>(er.m_outMessages);
            final String output = er.toStringOnError();
            sendError("", MONITOR_CLASS + ": external trigger failed " + cmd + '\n' + output, "major", new HashMap());
        }
	catch (final Throwable e)
        {
            sendError("", MONITOR_CLASS + ": external trigger failed " + cmd + '\n' + e.toString(), "major", new HashMap());
        }
        return null;
    }
}

/*
 * Base for server jobs that write timestamped export files into a configured working directory.
 * onInit reads the job's config group into fields, points the logger at the working directory and
 * logs the settings. Each run first recreates the directory if it is gone and deletes old .csv
 * files, then hands over to the superclass run. Subclasses use isSelectedToExport to filter agents
 * and getFile to build the output path from the file mask. setJobConfig re-runs onInit and
 * restores the previous config when the new one fails.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.BM;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractExportJob extends ServerJob {

    /**
     * Name of the config group that initVariables reads with getGroup, so it must hold that name
     * before onInit runs.
     */
    public String GROUP;

    /**
     * Serves as both the default pattern and the fallback in getFileMaskDate; its fields run year,
     * day, month, then hour, minute, second.
     */
    protected final static String YYYY_DD_MM_HH_MM_SS = "yyyy-dd-MM-HH-mm-ss";

    public static final String ATTR_FILE_MASK_DATE_FORMAT = "fileMaskDateFormat";
    public static final String ATTR_FILE_MASK = "fileMask";

    public static final String ATTR_WORKING_DIR = "workingDir";
    public static final String ATTR_KEEPFILES_DAYS = "keepFilesDays";
    public static final String ATTR_EXPORT_NORMAL_ONLINE = "exportNormalOnline";
    public static final String ATTR_EXPORT_NORMAL_OFFLINE = "exportNormalOffline";
    public static final String ATTR_EXPORT_EXTERNAL_ONLINE = "exportExternalOnline";
    public static final String ATTR_EXPORT_EXTERNAL_OFFLINE = "exportExternalOffline";

    /**
     * Placeholder in the file mask that getFilename replaces with the formatted date.
     */
    public final static String $DATE = "<$DATE>";

    /** filename to be exported */
    protected String m_fileMask = BM.PRODUCT_lowercase + "_" + $DATE + ".csv";
    protected String m_fileMaskDateFormat = YYYY_DD_MM_HH_MM_SS;

    /**
     * Default only; initVariables always overwrites it from the workingDir attribute, and a
     * relative path resolves against the process's working directory.
     */
    protected String m_workingdir = "srv/jobs/cmdbexport";
    /**
     * Set in initVariables; onStartRun and getFile dereference it, so onInit must have run first.
     */
    protected File m_dir;

    /** number of days to keep old files **/
    protected int keepFilesDays = 7;

    /** should export all online agents */
    protected boolean m_exportNormalOnline = true;
    /**
     * The four flags cover each pairing of agent kind (port non-zero or zero) with online or
     * offline state; see isSelectedToExport.
     */
    protected boolean m_exportNormalOffline = true;
    protected boolean m_exportExternalOnline = true;
    protected boolean m_exportExternalOffline = true;

    protected SALogger m_logger = new SALogger();

    /**
     * Returned by getLastRunResult; it stays "-" until something assigns it.
     */
    public String m_lastResult = "-";

    public AbstractExportJob(JobConfig jobconfig) throws Exception {
        super(jobconfig);
    }

    @Override
    public boolean onInit() throws Exception {
        // initVariables must come first because initLogfile places the log in m_workingdir, which
        // is read from the config.
        initVariables();
        initLogfile();
        printValues();
        m_logger.print(2, "" + getClass());
        m_logger.print(1, "init done");

        return true;
    }

    @Override
    public boolean onStartRun() {
        m_logger.print(1, "job started AgentExport");
        try {

            try {
                // The directory can disappear between runs; after recreating it the logger is
                // re-pointed so the log files land there again. Any error here is swallowed
                // without a log entry.
                if (!m_dir.exists()) {
                    m_dir.mkdirs();
                    initLogfile();
                    printValues();
                    m_logger.print(1, "working directory created " + m_dir.getPath());
                } else {
                    m_logger.print(3, "directory exist. " + m_dir.getCanonicalPath());
                }
            } catch (Throwable e) {

            }

            /** delete old files **/
            File to_delete[] = m_dir.listFiles(new TooOldFiles(keepFilesDays, null, ".csv"));
            // listFiles returns null when m_dir is not a readable directory; the resulting
            // exception lands in the outer catch, is logged at level 3, and the run still goes on.
            m_logger.print(3, "old files to delete: " + to_delete.length);
            for (int i = 0; i < to_delete.length; i++) {
                try {
                    // A failed delete, whether it returns false or throws, is logged and the loop
                    // moves on to the next file.
                    if (!to_delete[i].delete())
                        m_logger.print(1, ERROR + "can't delete old file: " + to_delete[i]);
                } catch (Throwable e) {
                    m_logger.print(1, ERROR + "can't delete old file: " + to_delete[i], e);
                }
            }
        } catch (Throwable e) {

            m_logger.print(3, "", e);
        }

        // Cleanup problems never stop the run itself.
        return super.onStartRun();
    }

    @Override
    public String getLastRunResult() {
        return m_lastResult;
    }

    public void initVariables() throws Exception {

        JobConfig jconf = super.getJobConfig();

        Group group = jconf.getConfig().getGroup(GROUP);

        /** find workingdir **/
        TextAttribute tattr = (TextAttribute)group.getAttribute(ATTR_WORKING_DIR);
        // workingDir, fileMask and fileMaskDateFormat are required; a missing one throws
        // InvalidConfig, and fields read before it keep their new values.
        if (tattr == null)
            throw new InvalidConfig(ATTR_WORKING_DIR + " is null");
        m_workingdir = tattr.getValue();

        m_dir = new File(m_workingdir);
        if (!m_dir.exists()) {
            m_dir.mkdirs();
            m_logger.print(1, "working directory created " + m_dir.getPath());
        }

        tattr = (TextAttribute)group.getAttribute(ATTR_FILE_MASK);
        if (tattr == null)
            throw new InvalidConfig(ATTR_FILE_MASK + " is null");
        m_fileMask = tattr.getValue();

        tattr = (TextAttribute)group.getAttribute(ATTR_FILE_MASK_DATE_FORMAT);
        if (tattr == null)
            throw new InvalidConfig(ATTR_FILE_MASK_DATE_FORMAT + " is null");

        try {
            // Building the formatter only validates the pattern; a bad pattern is logged and the
            // previous value is kept.
            SimpleDateFormat format = new SimpleDateFormat(tattr.getValue());
            m_fileMaskDateFormat = tattr.getValue();
        } catch (Throwable e) {
            m_logger.print(1, ERROR + "unsupported " + ATTR_FILE_MASK_DATE_FORMAT + "" + tattr.getValue());
        }

        tattr = (TextAttribute)group.getAttribute(ATTR_KEEPFILES_DAYS);
        if (tattr != null) {
            try {
                // A non-numeric value is logged and the current value is kept, which is 7 on the
                // first init.
                keepFilesDays = Integer.parseInt(tattr.getValue());
            } catch (Throwable e) {
                m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_KEEPFILES_DAYS);
            }
        }

        // Each of the four check attributes is optional; its value is turned into text and taken
        // only when it reads true or false, otherwise the field keeps its current value.
        CheckAttribute cattr = (CheckAttribute)group.getAttribute(ATTR_EXPORT_NORMAL_ONLINE);
        if (cattr != null) {
            String vc = "" + cattr.getValue();
            if (vc.equalsIgnoreCase("true") || vc.equalsIgnoreCase("false"))
                m_exportNormalOnline = cattr.getValue();
            else
                m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_EXPORT_NORMAL_ONLINE);

        }
        else {
            // A missing attribute is added to the group with the current default and a label.
            group.addAttribute(new CheckAttribute(ATTR_EXPORT_NORMAL_ONLINE, m_exportNormalOnline, "Export online Agents"));
        }

        cattr = (CheckAttribute)group.getAttribute(ATTR_EXPORT_NORMAL_OFFLINE);
        if (cattr != null) {
            String vc = "" + cattr.getValue();
            if (vc.equalsIgnoreCase("true") || vc.equalsIgnoreCase("false"))
                m_exportNormalOffline = cattr.getValue();
            else
                m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_EXPORT_NORMAL_OFFLINE);
        }
        else {
            group.addAttribute(new CheckAttribute(ATTR_EXPORT_NORMAL_OFFLINE, m_exportNormalOffline, "Export offline Agents"));
        }

        cattr = (CheckAttribute)group.getAttribute(ATTR_EXPORT_EXTERNAL_ONLINE);
        if (cattr != null) {
            String vc = "" + cattr.getValue();
            if (vc.equalsIgnoreCase("true") || vc.equalsIgnoreCase("false"))
                m_exportExternalOnline = cattr.getValue();
            else
                m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_EXPORT_EXTERNAL_ONLINE);
        }
        else {
            group.addAttribute(new CheckAttribute(ATTR_EXPORT_EXTERNAL_ONLINE, m_exportExternalOnline, "Export online Hosts"));
        }

        cattr = (CheckAttribute)group.getAttribute(ATTR_EXPORT_EXTERNAL_OFFLINE);
        if (cattr != null) {
            String vc = "" + cattr.getValue();
            if (vc.equalsIgnoreCase("true") || vc.equalsIgnoreCase("false"))
                m_exportExternalOffline = cattr.getValue();
            else
                m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_EXPORT_EXTERNAL_OFFLINE);
        }
        else {
            group.addAttribute(new CheckAttribute(ATTR_EXPORT_EXTERNAL_OFFLINE, m_exportExternalOffline, "Export offline Hosts"));
        }

    }

    public boolean isSelectedToExport(AgentCard ac) {
        // Port 0 marks an external host, any other port a normal agent. For example, an offline
        // agent with port 0 is selected only when m_exportExternalOffline is true.
        if ((m_exportNormalOnline && ac.getAgentPort() != 0 && ac.isOnline())
            || (m_exportNormalOffline && ac.getAgentPort() != 0 && !ac.isOnline())
            || (m_exportExternalOnline && ac.getAgentPort() == 0 && ac.isOnline())
            || (m_exportExternalOffline && ac.getAgentPort() == 0 && !ac.isOnline()))
            return true;

        return false;
    }

    public void initLogfile() {

        m_logger.setMaxCount(super.getJobConfig().getLogcount());
        // logsize is in megabytes; the long literal keeps the product from overflowing int, e.g. 5
        // gives 5242880 bytes.
        m_logger.setMaxSize(1048576L * super.getJobConfig().getLogsize());//mega bytes
        // Log files go into the working directory under the base name agentexport.
        m_logger.setDir(m_workingdir, "agentexport");
        m_logger.setLevel(super.getJobConfig().getLoglevel());

    }

    private void printValues() {

        m_logger.print(1, "working dir: " + m_workingdir);
        // getInterval is in milliseconds; integer division truncates, so 90000 logs as 1.
        m_logger.print(1, "scheduling interval (minutes): " + (getInterval() / 60000L));
        m_logger.print(1, ATTR_KEEPFILES_DAYS + ": " + keepFilesDays);

        m_logger.print(1, "filemask: " + m_fileMask);
        m_logger.print(1, "filemask Date format: " + m_fileMaskDateFormat);

        m_logger.print(1, "export agents online: " + m_exportNormalOnline);
        m_logger.print(1, "export agents offline: " + m_exportNormalOffline);

        m_logger.print(1, "export external online: " + m_exportExternalOnline);
        m_logger.print(1, "export external offline: " + m_exportExternalOffline);

    }

    @Override
    public void setJobConfig(JobConfig jobconf) throws InvalidConfig {
        // The current config is kept so that a failure in the superclass setter or in onInit can
        // be rolled back by re-applying it and re-running onInit. A failed rollback is only
        // logged, and the original error is thrown as InvalidConfig in both cases.
        JobConfig bkp = m_config;
        try {
            super.setJobConfig(jobconf);
            onInit();
        } catch (Exception e) {
            m_logger.print(1, ERROR + "Error processing new configuration. Rollback.");
            try {
                super.setJobConfig(bkp);
                onInit();
            } catch (Throwable e1) {
                m_logger.print(1, ERROR + "Rollback failed");
            }

            throw new InvalidConfig(e);
        }
    }

    public String getFileMaskDate(Date date) {
        // Fallback in case the stored pattern is rejected. A new formatter is built on each call,
        // so none is shared between calls.
        SimpleDateFormat format = new SimpleDateFormat(YYYY_DD_MM_HH_MM_SS);
        try {
            format = new SimpleDateFormat(m_fileMaskDateFormat);
        } catch (Exception e) {
            m_logger.print(1, ERROR + "date format is wrong: " + m_fileMaskDateFormat, e);
        }

        return format.format(date);
    }

    public String getFilename(Date time) {
        // Every occurrence of each placeholder is replaced, for example mask "export_<$DATE>.csv"
        // with pattern "yyyy" gives "export_" plus the four-digit year plus ".csv".
        // "<$BOOM_SERVER>" becomes the server's hostname.
        String res = m_fileMask.replace($DATE, getFileMaskDate(time));
        res = res.replace("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());

        return res;
    }

    public File getFile(Date time) {
        String filename = getFilename(time);
        // The name is resolved inside m_dir, so initVariables must have run.
        return new File(m_dir, filename);
    }

}

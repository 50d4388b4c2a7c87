/*
 * Archives closed indications whose getSTime value is at least a configured number of hours old,
 * then starts a background delete task. A lazily built singleton creates the default job config,
 * seeding the hour limit from the global archive-days property and then setting that property to
 * -1, so the job's own setting is used from then on. onInit and setJobConfig read the limit,
 * converting a day-based MAXDAYS attribute into MAXHOURS, and setActive keeps the job inactive
 * while the limit is below one hour. onGetData collects the qualifying IDs, archives them locally
 * and sends them to slave servers, which delete or archive them according to their scenario.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.EventOperations;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.SlaveServerCard;
import com.britevio.server.db.DeleteTask;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AutoArchiveJob extends ServerJob
{
    //
    // local variables
    //

    // job config finals

    public static final String JOB_NAME                                   = "Auto Archive indications";

    public static final String UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER           = "Unparsable. Max hours attribute must be integer";
    public static final String MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED        = "\"Max hours\" value less than 1 hour! Task deactivated";
    public static final String MAXDAYS                                    = "MAXDAYS"; // must not be translated - parameter name<int>
    public static final String MAXHOURS                                   = "MAXHOURS"; // must not be translated - parameter name<int>

    /**
     * Default limit of 24 * 60 = 1440 hours, used when no global archive-days value applies.
     */
    protected static final int    m_maxHoursDefault           = 24 * 60;
    protected int                 m_maxHours                  = m_maxHoursDefault;
    protected String              m_lastResult                = "-";
    
    //
    // methods
    //

    protected static ServerJob m_this = null;

    /**
     * Synchronized so concurrent callers share one instance; if construction throws, m_this stays
     * null and the next call tries again.
     */
    public static synchronized ServerJob getAutoArchiveJob()
    {
        if (m_this == null)
        {
            JobConfig jc = new JobConfig();
            jc.setJobName(JOB_NAME);
            jc.setJobDescription("Automatically Archives closed indications older than specified amount of \"Max hours\"\nValue of \"Max hours\" must be bigger 0.\nTo deactivate this task set \"Max hours\" value to 0 or -1");
            jc.setSchedulingInterval("d0:23:55:00");
            jc.setClassName(AutoArchiveJob.class.getCanonicalName());
            int maxHours = m_maxHoursDefault;
            // A global value of 7 days gives 7 * 24 = 168 hours; -1 keeps the 1440-hour default.
            int days = ServerProperties.getArchiveDays(); // transfer settings from Global to Job, if Job settings are -1, see updateBoomProps
            if (days>-1)
            {
                maxHours = days*24;
            }
            jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + maxHours, "Max hours"));
            // A global value of 0 days yields 0 hours, so the job is created inactive.
            jc.setActive(maxHours>0);

            jc.getJobGroup().getAttribute("jobname").setEditable(false);
            jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
            jc.getJobGroup().getAttribute("class").setEditable(false);
            jc.getJobGroup().getAttribute("active").setEditable(false);
           
            // always create XML
            CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
            ac.setEditable(false);
            ac.setEnabled(false); 
            jc.getJobGroup().addAttribute(ac);

            try
            {
                m_this = new AutoArchiveJob(jc);
            }
            catch (Throwable e)
            {
                RTLogger.print(2,AutoArchiveJob.class.getSimpleName() + " initialization failed", e);
            }

            // Runs only when construction succeeded.
            if (m_this != null) updateBoomProps();
        }
        return m_this;
    }

    public AutoArchiveJob(JobConfig config) throws Exception
    {
        super(config);
    }

    @Override
    public boolean onInit() throws Exception
    {
        m_lastResult = "-";
        convertToMaxHoursIfNeccessary();
        return true;
    }
    
    /**
     * Called from onInit; it migrates a MAXDAYS attribute to MAXHOURS, adds MAXHOURS if neither
     * attribute exists, and stores the config only when an attribute was added or replaced.
     */
    private void convertToMaxHoursIfNeccessary()
    {
        boolean xmlChanged = false;
        JobConfig jc = super.getJobConfig();
        TextAttribute attr  = (TextAttribute) jc.getJobGroup().getAttribute(MAXDAYS);
        if (attr != null)
        {
            try
            {
                // MAXDAYS "3" gives m_maxHours = 72; on an unparsable value m_maxHours keeps its
                // current value, and that value is what replaces MAXDAYS below.
                m_maxHours = Integer.parseInt("" + attr.getValue()) * 24;
            }
            catch (NumberFormatException e)
            {
            }
            jc.getJobGroup().removeAttribute(MAXDAYS);
            jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + m_maxHours, "Max hours"));
            xmlChanged = true;
        }
        else
        {
            TextAttribute attr2 = (TextAttribute) jc.getJobGroup().getAttribute(MAXHOURS);
            if (attr2 != null)
            {
                try
                {
                    m_maxHours = Integer.parseInt("" + jc.getJobGroup().getAttribute(MAXHOURS).getValue());
                }
                catch (NumberFormatException e)
                {
                    RTLogger.print(2, UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER, e);
                    m_lastResult = UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER;
                    if (jc.getJobGroup().getAttribute(MAXHOURS) == null)
                    {
                        m_maxHours = m_maxHoursDefault;
                        jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + m_maxHours, "Max hours"));
                        xmlChanged = true;
                    }
                }
            }
            else
            {
                // With neither attribute present, the current m_maxHours (1440 unless set earlier)
                // is written so the stored config has a limit.
                jc.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + m_maxHours, "Max hours"));
                xmlChanged = true;
            }
        }
        // The resulting active flag depends only on m_maxHours; see setActive.
        setActive(jc.getActive());
        if (xmlChanged) ServerJobManager.getInstance().storeConfig(jc);  
        updateBoomProps();
    }

    /**
     * -1 tells getAutoArchiveJob to ignore the global property and use the default.
     */
    private static void updateBoomProps()
    {
        ServerProperties.setArchiveDays(-1);
    }

    @Override
    public String getLastRunResult()
    {
        return m_lastResult;
    }

    @Override
    public JobConfig getJobConfig()
    {
        return super.getJobConfig();
    }

    @Override
    public boolean onGetData()
    {
        if (m_maxHours >= 1)
        {
            // The long literal keeps the product from overflowing int: 1440 hours gives 3,600,000
            // * 1440 = 5,184,000,000 ms, which is more than Integer.MAX_VALUE.
            long ArchiveDeltaMilliseconds = 60 * 60 * 1000L * m_maxHours;
            long time = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The formatted cutoff is used only for the log line below.
            String deleteTime = sdf.format(new Date(time - ArchiveDeltaMilliseconds));
            RTLogger.print(2,"Auto Archive all up to " + deleteTime);
            List<String> idToArchive = new LinkedList<String> ();

            EventOperations EO = ServerEngine.getInstance().getEventsRouter().getEventOperations();

            Iterator<SEventFwd> it = EO.getAllClosed().iterator();

            while (it.hasNext())
            {
                SEventFwd se = it.next();
                // getSTime is compared with currentTimeMillis, so it is treated as epoch
                // milliseconds; an event exactly at the cutoff age is included.
                if (time - se.getSTime() >= ArchiveDeltaMilliseconds)
                {
                    idToArchive.add(se.getID());
                }
            }
            int size = idToArchive.size();
            if ( size > 0)
            {
                ServerEngine.getInstance().getEventsRouter().archive2(idToArchive, false);
                RTLogger.print(4,"Auto Archived " + size);
                List<SlaveServerCard> slaves = ServerEngine.getInstance().getSlaves();
                for (SlaveServerCard ssc : slaves)
                {
                    // Scenario 0 slaves get DELETE_MSG, any other scenario up to 2 gets ARCH_MSG,
                    // and larger scenarios receive nothing.
                    if (ssc.getScenario() == 0)
                    {
                        ssc.getServerClient().start("DELETE_MSG", null, idToArchive.toArray(new String[0]));
                    }
                    else
                    if (ssc.getScenario() <= 2)
                    {
                        ssc.getServerClient().start("ARCH_MSG", null, idToArchive.toArray(new String[0]));
                    }
                }
            }
            // Only the count is reported; IDs are not kept between runs.
            m_lastResult = "Archived " + size + " indications";

        }
        else
        {
            // Nothing is archived, but the delete task below is still started.
            m_lastResult = "Run rejected, \"Max hours\" value less than 1 hour!";
        }
        
        // run the delete task in its own thread
        try
        {
            // Any failure to create or start the delete thread is swallowed, and the run still
            // returns true.
            DeleteTask dt = new DeleteTask(ServerEngine.getInstance().getDB());
            Thread tr = new Thread(dt, "ArchiveTask");
            tr.start();
        }
        catch (Throwable e)
        {
        }

        return true;
    }

    @Override
    public void setJobConfig(JobConfig config) throws InvalidConfig
    {
        super.setJobConfig(config);
        // Performs the same MAXDAYS-to-MAXHOURS migration as onInit, but an unparsable number
        // throws InvalidConfig and the config is not stored here.
        TextAttribute attribute  = (TextAttribute) config.getJobGroup().getAttribute(MAXDAYS);
        if (attribute != null)
        {
            try
            {
                m_maxHours = Integer.parseInt("" + attribute.getValue()) * 24;
            }
            catch (NumberFormatException e)
            {
                throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
            }
            config.getJobGroup().removeAttribute(MAXDAYS);
            config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + m_maxHours, "Max hours"));
        }
        else
        {
            try
            {
                // A missing MAXHOURS attribute surfaces as a NullPointerException; the handler
                // tells this apart from a bad number by checking whether the attribute exists.
                m_maxHours = Integer.parseInt("" + config.getJobGroup().getAttribute(MAXHOURS).getValue());
            }
            catch (NumberFormatException | NullPointerException e)
            {
                if (config.getJobGroup().getAttribute(MAXHOURS) != null)
                {
                    throw new InvalidConfig(UNPARSABLE_MAX_HOURS_ATTRIBUTE_MUST_BE_INTEGER);
                }
                else
                {
                    // Only reached when MAXHOURS is absent, so the 1440-hour default is added to
                    // the incoming config.
                    m_maxHours = m_maxHoursDefault;
                    config.getJobGroup().addAttribute(new TextAttribute(MAXHOURS, "" + m_maxHours, "Max hours"));
                }
            }
        }
        // The previous config's active flag is ignored; setActive decides it from the freshly
        // parsed limit.
        setActive(config.getActive());
        updateBoomProps();
    }

    @Override
    public boolean setActive(boolean isActive)
    {
        // The isActive argument is not consulted: a limit of at least one hour always activates
        // the job, while 0 or -1 deactivates it and records why in m_lastResult.
        if (m_maxHours < 1)
        {
            m_lastResult = MAX_HOURS_VALUE_LESS_THAN_1_HOUR_TASK_DEACTIVATED;
            getJobConfig().setActive(false);
        }
        else
        {
            getJobConfig().setActive(true);
        }
        return getJobConfig().getActive();
    }
}

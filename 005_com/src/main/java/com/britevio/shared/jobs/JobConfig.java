/*
 * Keeps a job definition as a Group tree whose JOB subgroup holds the job name, scheduling
 * interval, active flag, class name, description and log settings. Loading parses XML into a new
 * Group and then validates it, reading the log settings into fields. Storing rebuilds a fresh DOM
 * from the Group and writes it with XMLFactory. Every setter, and getJobGroup, creates the JOB
 * group on demand.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobConfig {
   
    
    public static final String CLASS = "class";
    public static final String ACTIVE = "active";
    /**
     * Element name "jobDescription", which differs from AbstractAttribute.DESCRIPTION.
     */
    public static final String DESCRIPTION = "jobDescription";
    public static final String SCHEDULING = "scheduling";
    public static final String JOBNAME = "jobname";
    public static final String LOGLEVEL = "loglevel";
    
    public static final String LOGCOUNT = "logcount";
    public static final String LOGSIZE  = "logsize";
    
    public static final String TRUE = "true";
    public static final String FALSE = "false";
   
    
    /**
     * Name of the subgroup that every lookup path starts with.
     */
    public static final String JOB = "JOB";
    /**
     * Root group name used only when a new configuration is built in the constructor.
     */
    public static final String CONFIG = "CONFIG";
    

    /**
     * Replaced on every load and every store.
     */
    private Document m_doc = null;
    private Group m_config = null;


    /**
     * Defaults 0, 3 and 10. They have no setters and change only when validate reads them during a
     * load.
     */
    private int m_loglevel  = 0;
    private int m_logcount  = 3;
    private int m_logsize   = 10;

    /**
     * A new job gets a time-stamped name, interval "1h" and inactive state but no class name, so
     * storing it and loading it back fails validation unless setClassName was called.
     */
    public JobConfig() {
        try {
            final DocumentBuilder b = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder();
            m_doc = b.newDocument();
            m_config = new Group(CONFIG);

            setJobName("New Job " + System.currentTimeMillis());
            setSchedulingInterval("1h");
            setActive(false);

        } catch (ParserConfigurationException ex) {
        }
    }
            
    /**
     * m_doc and m_config are replaced before validate runs, so when InvalidConfig is thrown the
     * earlier configuration is already gone.
     */
    public void loadXML(File file) throws Exception {
        m_doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        final Element root = m_doc.getDocumentElement();
        m_config = new Group();
        m_config.parse(root);
        
        validate();

    }    
    
    /**
     * Check the basic configuration and read the log settings.
     * @throws InvalidConfig 
     */
    private void validate() throws InvalidConfig {
        
        
        // The job name, active flag, scheduling interval and class name must all be present, otherwise
        // loading fails with InvalidConfig.
        if ( m_config == null || getJobName() == null || getActive() == null || getSchedulingInterval() == null || getClassName() == null ) {
            throw new InvalidConfig("Invalid job configuration");
        }
  
        // Each cast sits outside the try, so an attribute of another type throws
        // ClassCastException. A missing or non-numeric value keeps the current field; for example,
        // loglevel "abc" leaves 0 after a first load.
        TextAttribute loglevel = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, LOGLEVEL} );
        if ( loglevel != null ) {
            try {
                m_loglevel = Integer.parseInt(loglevel.getValue());
            }
            catch (Throwable t) {}
        }
        
        TextAttribute logcount = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, LOGCOUNT} );
        if ( logcount != null ) {
            try {
                m_logcount = Integer.parseInt(logcount.getValue());
            }
            catch (Throwable t) {}
        }
        
        TextAttribute logsize = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, LOGSIZE} );
        if ( logsize != null ) {
            try {
                m_logsize = Integer.parseInt(logsize.getValue());
            }
            catch (Throwable t) {}
        }        
    }
    
    /**
     * Same steps as the File overload, with the same replace-then-validate order.
     */
    public void loadXML(InputStream io) throws Exception {
        m_doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(io);
        final Element root = m_doc.getDocumentElement();
        m_config = new Group();
        m_config.parse(root);
        
        validate();
    }
    
    public boolean storeXML(File file) {
        try {
            // A new document on each call stops nodes from earlier stores piling up in the output.
            m_doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {}
        
            m_config.addToXML(m_doc);
            // write the DOM object to the file
            return XMLFactory.writeXml(m_doc, file);
    }    
    
    public void storeXML(OutputStream os) throws Exception {
        try {
            m_doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {}
        
            m_config.addToXML(m_doc);
            // write the DOM object to the stream
            XMLFactory.writeXml(m_doc, os);
    }

    public Group getConfig() {
        return m_config;
    }

    
    /**
     * Only null is rejected; the new group is not validated, and the log settings are not read
     * again from it.
     */
    public void setConfig(Group config)throws InvalidConfig {
        if(config ==  null) {
            throw new InvalidConfig("null CONFIG is not allowed");
        }
        this.m_config = config;
    }
    
    public Group getJobGroup() {
        
        // Even this getter changes the configuration, because a missing JOB group is created and
        // added.
        Group job = m_config.getGroup(JOB);
        // ensure job group
        job = ensureJobGroup(job);
        
        return job;
    }    
    
    /**
     * Get Job name from config
     */
    public String getJobName() {
        if ( m_config == null ) {
            return null;
        }
        // Path JOB then JOBNAME; null when either the group or the attribute is absent.
        final TextAttribute jnameAttr = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, JOBNAME} );
        if ( jnameAttr == null ) {
            return null;
        }
        return jnameAttr.getValue();
    }
    
    /**
     * Set Job name to configuration
     * @param jobname
     */    
    public void setJobName(String jobname) {
        Group job = m_config.getGroup(JOB);
        job = ensureJobGroup(job);
        job.addAttribute(new TextAttribute(JOBNAME, jobname, "Job Name"));
    }
   
    /**
     * Get Scheduling from config
     */
    public String getSchedulingInterval() {
        if ( m_config == null ) {
            return null;
        }        
        final TextAttribute intervalAttr = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, SCHEDULING } );
        if ( intervalAttr == null ) {
            return null;
        }
        return intervalAttr.getValue();
    }
    
    /**
     * Set Scheduling to configuration
     */
    public void setSchedulingInterval(final String timeOrInterval) {
        Group job = m_config.getGroup(JOB);
        job = ensureJobGroup(job);
        job.addAttribute(new TextAttribute(SCHEDULING, timeOrInterval, "Interval"));
    }    
    
    public Boolean getActive() {
        if ( m_config == null ) {
            return null;
        }        
        // The active flag is stored as a CheckAttribute, unlike the other entries, which are
        // TextAttributes.
        final CheckAttribute intervalAttr = (CheckAttribute)m_config.getAttributeByPath(new String[] {JOB, ACTIVE } );
        if ( intervalAttr == null ) {
            return null;
        }
        return intervalAttr.getValue();
    }    
    
    /**
     * Set Active 
     * @param isactive
     */
    @Deprecated
    public void setActive(Boolean isactive) {
        Group job = m_config.getGroup(JOB);
        job = ensureJobGroup(job);
        
        job.addAttribute(new CheckAttribute(ACTIVE,  isactive, "Active"));
    }    
    
    public String getJobDescription() {
        if ( m_config == null ) {
            return null;
        }          
        // A missing description is not an error, as validate does not check it.
        final TextAttribute descr = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, DESCRIPTION } );
        if ( descr == null ) {
            return null;
        }
        return descr.getValue();
    }    
    
    public void setJobDescription(final String text) {
        Group job = m_config.getGroup(JOB);
        job = ensureJobGroup(job);
        
        job.addAttribute(new TextAttribute(DESCRIPTION, text, "Description"));
    }        
    
    public String getClassName() {
        if ( m_config == null ) {
            return null;
        }        
        final TextAttribute classAttr = (TextAttribute)m_config.getAttributeByPath(new String[] {JOB, CLASS } );
        if ( classAttr == null ) {
            return null;
        }
        return classAttr.getValue();
    }        
    
    public void setClassName(final String className) {
        Group job = m_config.getGroup(JOB);
        job = ensureJobGroup(job);
        
        job.addAttribute(new TextAttribute(CLASS, className, "Class"));
    }
    
    /**
     * A newly created group is added to m_config, so later path lookups and setters find the same
     * group.
     */
    private Group ensureJobGroup(Group job) {
        if ( job == null ) {
            job = new Group(JOB);
            m_config.addGroup(job);
        }    
        return job;
    }

    /**
     * Values from the last load, or the defaults when nothing has been loaded.
     */
    public int getLoglevel() {
        return m_loglevel;
    }
    
    public int getLogcount() {
        return m_logcount;
    }

    public int getLogsize() {
        return m_logsize;
    }    
    
    
}

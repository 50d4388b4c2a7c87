/*
 * Builds a message-matching condition from policy Properties, replacing missing filter fields with
 * the wildcard "<*>" and compiling each field into a PatternB filter. getInstance fills the fields
 * and then runs initVFilters and initFilter, which must both run before isMatch, isMatchALL or
 * isVFilterMatch is used. isMatch and isVFilterMatch store their per-field match results in
 * instance fields. getVariables, getOtherVariables and getVFilterVariables read those fields
 * afterwards, so they describe the most recent match call. getProperties writes the condition back
 * to Properties, and clone rebuilds a copy from that output.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class MsgCondition extends AbstractCondition implements Cloneable {
    /**
     * Raw filter texts for the matched fields. getInstance replaces a missing value with "<*>",
     * and initFilter compiles each one into the matching m_filter_* pattern.
     */
    protected String                        severity  = null;
    protected String                        application  = null;
    protected String                        text      = null;
    protected String                        msggrp    = null;
    protected String                        node      = null;
    /**
     * A null value means the severity is not overridden; getInstance also maps blank, "<*>" and
     * unrecognised names to null.
     */
    protected String                        set_severity  = null;
    protected boolean                       expected  = true;
    protected boolean                       isStopEvaluation = false;
    /**
     * Held in seconds: getInstance takes getIntervalSeconds, and getProperties divides by 60 when
     * writing it back.
     */
    protected int                           suppress_interval = 0;
    protected int                           suppress_count = 0;
    private   PatternB                      m_filter_text = null;
    private   PatternMatchResult            m_filter_text_PMR = null;
    private   PatternB                      m_filter_node = null;
    private   PatternMatchResult            m_filter_node_PMR = null;
    private   PatternB                      m_filter_group = null;
    private   PatternMatchResult            m_filter_group_PMR = null;
    private   PatternB                      m_filter_app = null;
    private   PatternMatchResult            m_filter_app_PMR = null;
    /**
     * Result of matching the object field; its compiled pattern m_filter_obj is inherited.
     */
    private   PatternMatchResult            m_filter_obj_PMR = null;
    private   PatternB                      m_filter_sev = null;
    /**
     * Null until isMatchALL first runs, then cached. This private field is never reset, so later
     * filter changes do not update it.
     */
    private   Boolean                       m_isMatchALL = null;
    /**
     * The raw VFILTER value: a first whitespace-separated token kept as vfilterString, followed by
     * patterns separated by U+2663.
     */
    protected String                        vfilterAsInPolicy = null;
    protected String                        vfilterString = null;
    private   PatternB[]                    vfilters = null;
    private   PatternMatchResult            vfilter_PMR = null;
    protected boolean                       m_evilPatternDetected = false;
    /**
     * Set by getInstance only when the group is exactly "SNMP" and the application is exactly
     * "SNMPTrapd".
     */
    protected boolean                       isSNMPcondition = false;
    public final static String  GROUP_SNMP = "SNMP";
    public final static String  APPL_SNMPTRAPD = "SNMPTrapd";
    
    /**
     * The supptime and suppcount arguments are assigned first, but every branch below replaces
     * them, so the kept values come only from SUPP_TIME and SUPP_COUNT.
     */
    public static MsgCondition getInstance(Properties prop, int supptime, int suppcount) throws ConfigException {
        MsgCondition c = new MsgCondition();
        c.initFrom(prop);
        c.severity = (String) prop.get("SEVERITY");
        // Interning lets every condition with the same filter text share one String instance.
        if (c.severity == null || c.severity.length()==0) {
            c.severity = "<*>".intern();
        } else {
            c.severity = c.severity.intern();
        }
        c.application = (String) prop.get("APPLICATION");
        if (c.application == null || c.application.length()==0) {
            c.application = "<*>".intern();
        } else {
            c.application = c.application.intern();
        }
        c.text = (String) prop.get("TEXT");
        // Unlike the other fields, an empty TEXT is kept as an empty pattern; only a missing value
        // or an exact "<*>" becomes the wildcard.
        if (c.text==null || "<*>".equals(c.text)) {
            c.text = "<*>".intern();
        }
        c.msggrp = (String) prop.get("MSGGRP");
        if (c.msggrp == null || c.msggrp.length()==0) {
            c.msggrp = "<*>".intern();
        } else {
            c.msggrp = c.msggrp.intern();
        }
        c.node = (String) prop.get("NODE");
        if (c.node == null || c.node.length()==0) {
            c.node = "<*>".intern();
        } else {
            c.node = c.node.intern();
        }
        c.set_text = prop.getProperty("SET_TEXT","").trim();
        c.suppress_interval = supptime;
        String suppressInterval = (String)prop.get("SUPP_TIME");
        if (suppressInterval == null) {
            c.suppress_interval = 0;
        } else {
            // A zero or negative parsed interval counts as no suppression.
            int res = Interval.parseInterval(suppressInterval,0).getIntervalSeconds();
            if (res > 0) {
                c.suppress_interval = res;
            } else {
                c.suppress_interval = 0;
            }
        }
        c.suppress_count = suppcount;
        String suppressCount = (String)prop.get("SUPP_COUNT");
        if (suppressCount == null) {
            c.suppress_count = 0;
        } else {
            try {
                // For example, "3" gives 3, while "-1" or "abc" gives 0.
                int res = Integer.parseInt(suppressCount);
                if (res > 0) {
                    c.suppress_count = res;
                } else {
                    c.suppress_count = 0;
                }
            } catch (NumberFormatException e) {
                c.suppress_count = 0;
            }
        }
        if (c.suppress_interval <0) {
            c.suppress_interval = 0;
        }
        c.set_severity = (String)prop.get("SET_SEVERITY");
        if (c.set_severity != null) {
            c.set_severity = c.set_severity.trim();
            if (c.set_severity.length() == 0 || c.set_severity.equals("<*>")) {
                c.set_severity = null;
            } else {
                // A name that Severity.getSeverity maps to 0 is dropped, except for "unknown" in
                // any letter case, which is kept as written.
                int sint = Severity.getSeverity(c.set_severity);
                if (sint == 0) {
                    if (!"unknown".equalsIgnoreCase(c.set_severity)) {
                        c.set_severity = null;
                    }
                }
            }
        }
        // actionType is filled by initFrom and must be non-null here; "STOP" in any letter case
        // sets isStopEvaluation.
        if (c.actionType.equalsIgnoreCase("STOP")) {
            c.isStopEvaluation = true;
        }
        String negation = (String)prop.get("NEGATION");
        // Only "true" in any letter case sets expected to false; any other value, such as "yes",
        // leaves it true.
        if (negation!=null){
            c.expected = !Boolean.parseBoolean(negation);
        }
        c.vfilterAsInPolicy = prop.getProperty("VFILTER");
        if (c.vfilterAsInPolicy != null) {
            c.vfilterAsInPolicy = c.vfilterAsInPolicy.intern();
        }
        // This runs after all fields are filled because both methods read them. A ConfigException
        // from initFilter leaves getInstance without a result.
        c.initVFilters();
        c.initFilter();
        if (GROUP_SNMP.equals(c.msggrp) && APPL_SNMPTRAPD.equals(c.application)) {
            c.isSNMPcondition = true;
        }
        return c;
    }
    
    public void initVFilters() {
        if (vfilterAsInPolicy == null || vfilterAsInPolicy.length() <= 0) {
            return;
        }
        try {
            // At least two tokens are needed; with only one, vfilters stays null and
            // isVfilterActive reports false. For example, "KEY p1♣p2" gives vfilterString "KEY"
            // and the two patterns "p1" and "p2".
            String[] aa = vfilterAsInPolicy.split("\\s+");
            if (aa.length > 1) {
                this.vfilterString = aa[0];
                String vfpattern  = vfilterAsInPolicy.substring(aa[0].length()).trim();
                String[] arrayPb = vfpattern.split("\u2663");
                PatternB[] compiled = new PatternB[arrayPb.length];
                for (int i=0; i<compiled.length; i++) {
                    compiled[i] = PatternB.getPattern(arrayPb[i]);
                }
                // The array is assigned only after every pattern compiles, so a failure leaves
                // vfilters unchanged even though vfilterString may already be set.
                this.vfilters = compiled;
            }
        } catch (Throwable e) {
            // Any failure is only logged, so a bad VFILTER does not stop the condition from
            // loading.
            RTLogger.print(4, "Incorrect VFILTER: " + vfilterAsInPolicy);
        }
    }
    
    public void initFilter() throws ConfigException {
        try {
            // When checkPipe accepts a value, it is wrapped in brackets before compiling. The text
            // pattern below is never wrapped.
            if (checkPipe(node)) {
                m_filter_node   = PatternB.getPattern("[" + node + "]");
            } else {
                m_filter_node   = PatternB.getPattern(node);
            }
            if (checkPipe(msggrp)) {
                m_filter_group  = PatternB.getPattern("[" + msggrp + "]");
            } else {
                m_filter_group  = PatternB.getPattern(msggrp);
            }
            if (checkPipe(application)) {
                m_filter_app    = PatternB.getPattern("[" + application + "]");
            } else {
                m_filter_app    = PatternB.getPattern(application);
            }
            if (checkPipe(object)) {
                m_filter_obj    = PatternB.getPattern("[" + object + "]");
            } else {
                m_filter_obj    = PatternB.getPattern(object);
            }
            if (checkPipe(severity)) {
                m_filter_sev = PatternB.getPattern("[" + severity + "]");
            } else {
                m_filter_sev = PatternB.getPattern(severity);
            }
            m_filter_text   = PatternB.getPattern(text);
        } catch (ConfigException e) {
            // The condition id and description are logged before rethrowing, so the caller still
            // sees the failure.
            RTLogger.print(2, "ID:" + this.condition_id + " condition:" + description + " error. " + e.getMessage());
            throw e;
        }
    }
    
    public boolean isMatchALL() {
        if (m_isMatchALL==null) {
            // This is true only when all six compiled patterns are one of the match-anything forms
            // and no VFILTER pattern exists. It needs the m_filter_* fields compiled, as
            // initFilter or getNew does.
            if (isFilterAll(m_filter_text.getJavaPattern()) && 
                isFilterAll(m_filter_node.getJavaPattern()) && 
                isFilterAll(m_filter_group.getJavaPattern()) && 
                isFilterAll(m_filter_app.getJavaPattern()) && 
                isFilterAll(m_filter_obj.getJavaPattern()) && 
                isFilterAll(m_filter_sev.getJavaPattern()) && 
                (vfilters == null || vfilters.length==0)
            ) {
                m_isMatchALL = true;
            } else {
                m_isMatchALL = false;
            }
        }
        return m_isMatchALL;
    }
    
    private boolean isFilterAll(String javaPattern) {
        // The comparison is by exact string, so an equivalent pattern written another way does not
        // count as match-all.
        return     javaPattern.equals("(?:.*)") || 
                    javaPattern.equals("(?:.*?)")|| 
                    javaPattern.equals(".*");
    }
    
    /** Calculates m_*_PMR variables!
     * @param text
     * @param node
     * @param group
     * @param application
     * @param object
     * @param severity
     * 
     * @return true if ALL filters match
     */
    public boolean isMatch (String text, String node, String group, String application, String object, String severity) {

        // The fields are checked in the order object, text, application, group, node, severity,
        // and checking stops at the first miss. The PMR fields of fields not reached stay null. A
        // null result from PatternMatcherThread.match is turned into a PatternMatchTimeout. The
        // severity result is not stored, and expected is not applied here.
        boolean isMatch = false;
        // Clearing the stored results first keeps getOtherVariables from mixing in results from
        // the previous message.
        m_filter_obj_PMR = null;
        m_filter_text_PMR = null;
        m_filter_app_PMR = null;
        m_filter_group_PMR = null;
        m_filter_node_PMR = null;
        
        // The bypass needs both this condition and the message to carry the exact SNMP group and
        // SNMPTrapd application.
        boolean isSNMPMatch = (this.isSNMPcondition() && GROUP_SNMP.equals(group) && APPL_SNMPTRAPD.equals(application));
        
        m_filter_obj_PMR    = PatternMatcherThread.match(m_filter_obj,object);
        if (m_filter_obj_PMR == null) {
            throw new PatternMatchTimeout(m_filter_obj.getOvPattern(), object, PatternMatchTimeout.OTHER);
        }
        if (m_filter_obj_PMR.isMatch()) {
            m_filter_text_PMR   = PatternMatcherThread.match(m_filter_text , text );
            if (m_filter_text_PMR == null) {
                throw new PatternMatchTimeout(m_filter_text.getOvPattern(), text, PatternMatchTimeout.TEXT);
            }
            if (m_filter_text_PMR.isMatch()) {
                
                // For SNMP messages the application, group and severity checks are skipped by
                // using PatternMatchResult.TRUE.
                m_filter_app_PMR    = isSNMPMatch ? PatternMatchResult.TRUE : PatternMatcherThread.match(m_filter_app , application );
                if (m_filter_app_PMR == null) {
                    throw new PatternMatchTimeout(m_filter_app.getOvPattern(), application, PatternMatchTimeout.OTHER);
                }
                if (m_filter_app_PMR.isMatch()) {
                    
                    m_filter_group_PMR  = isSNMPMatch ? PatternMatchResult.TRUE : PatternMatcherThread.match(m_filter_group, group );
                    if (m_filter_group_PMR == null) {
                        throw new PatternMatchTimeout(m_filter_group.getOvPattern(), group, PatternMatchTimeout.OTHER);
                    }
                    if (m_filter_group_PMR.isMatch()) {
                        
                        m_filter_node_PMR   = PatternMatcherThread.match(m_filter_node , node  );
                        if (m_filter_node_PMR == null) {
                            throw new PatternMatchTimeout(m_filter_node.getOvPattern(), node, PatternMatchTimeout.OTHER);
                        }
                        if (m_filter_node_PMR.isMatch()) {
                            PatternMatchResult sevPMR = isSNMPMatch ? PatternMatchResult.TRUE : PatternMatcherThread.match(m_filter_sev, severity) ;
                            if (sevPMR == null) {
                                throw new PatternMatchTimeout(m_filter_sev.getOvPattern(), severity, PatternMatchTimeout.OTHER);
                            }
                            if (sevPMR.isMatch()) {
                                isMatch = true;
                            }
                        }
                    }
                }
            }
        }
        return isMatch;
    }
    
    public boolean isVFilterMatch(String prepared, IEnv env) {
        // With no active VFILTER this returns true without running any match, so vfilter_PMR keeps
        // whatever it held before.
        if (vfilters == null || vfilters.length == 0 || vfilterString==null) {
            return true;
        }
        Map<String,String> tempVars = new HashMap<String,String>();
        // The limit keeps the extra text in the last part. For example, with two patterns, "a♣b♣c"
        // splits into "a" and "b♣c"; fewer parts than patterns gives false.
        String[] preparedParts = prepared.split(Character.toString('\u2663'), vfilters.length);
        if (preparedParts.length != vfilters.length) {
            return false;
        }
        
        for (int i = 0; i < vfilters.length; i++) {
            PatternB p = vfilters[i];
            vfilter_PMR   = PatternMatcherThread.match(p, preparedParts[i]);
            if (vfilter_PMR == null) {
                throw new PatternMatchTimeout(p.getOvPattern(), prepared, PatternMatchTimeout.VFILTER);
            }
            if (!vfilter_PMR.isMatch()) {
                return false;
            }
            // lookup runs on the map before it is copied, so tempVars receives the map as lookup
            // leaves it.
            lookup(vfilter_PMR.getVariableMap(), env);
            tempVars.putAll(vfilter_PMR.getVariableMap());
            // substitute the variables found so far into the remaining parts
            if (vfilter_PMR.getVariableMap().size()>0) {
                // Each later part has the variables captured so far substituted in, so a later
                // pattern sees values bound by an earlier one.
                for (int j=i+1; j<preparedParts.length; j++) {
                    preparedParts[j] = SupportedVariablesS.replaceOptVars(preparedParts[j], tempVars);
                }
            }
        }
        // The last pattern's result ends up holding the variables from every part; it is read
        // later through getVFilterVariables.
        vfilter_PMR.getVariableMap().putAll(tempVars);
        return vfilter_PMR.isMatch();
    }
    
    public boolean isVFilterHasVariables() {
        // This is meaningful only after isVFilterMatch has matched with active VFILTER patterns.
        return vfilter_PMR.getVariableMap().size()>0;
    }
    
    public Map<String,String> getVFilterVariables() {
        return vfilter_PMR.getVariableMap();
    }
    
    public boolean isVfilterActive() {
        return (vfilters != null && vfilters.length>0);
    }
    
    public String getVfilterAsInPolicy() {
        return vfilterAsInPolicy;
    }
    
    public boolean isTextPatternHasVariables() {
        // This needs a prior isMatch call that reached the text check; otherwise m_filter_text_PMR
        // is null.
        return isOtherHasVariables() || m_filter_text_PMR.getVariableMap().size() > 0;
    }
    
    public Map<String,String> getVariables() {
        if (isOtherHasVariables()) {
            // The node, group, application and object variables are merged into the text result's
            // own map, so the map returned includes them.
            m_filter_text_PMR.putVariables(getOtherVariables());
        }
        return m_filter_text_PMR.getVariableMap();
    }
    
    public boolean isOtherHasVariables() {
        return getOtherVariables().size()>0;
    }

    /**
     * Each override flag is true only when its set_* value is non-null and non-empty.
     */
    @Override
    public boolean isOverrideNode() {
        return set_node!=null && set_node.length() > 0;
    }

    @Override
    public boolean isOverrideObject() {
        return set_object!=null && set_object.length() > 0;
    }

    @Override
    public boolean isOverrideApplication() {
        return set_application!=null && set_application.length() > 0;
    }

    @Override
    public boolean isOverrideGroup() {
        return set_msggrp!=null && set_msggrp.length() > 0;
    }

    public Map<String,String> getOtherVariables() {
        // A new map is built on each call, in the order node, group, application, object. For a
        // variable captured twice, the later put wins; for example, object's value replaces
        // node's.
        Map<String,String> map = new LinkedHashMap<String,String>();
        if (m_filter_node_PMR != null) {
            map.putAll(m_filter_node_PMR.getVariableMap());
        }
        if (m_filter_group_PMR != null) {
            map.putAll(m_filter_group_PMR.getVariableMap());
        }
        if (m_filter_app_PMR != null) {
            map.putAll(m_filter_app_PMR.getVariableMap());
        }
        if (m_filter_obj_PMR != null) {
            map.putAll(m_filter_obj_PMR.getVariableMap());
        }
        return map;
    }

    @Override
    public Properties getProperties() {
        // Properties.setProperty rejects null values, so severity, application, text, msggrp and
        // node must all be set.
        Properties p = super.getProperties();
        p.setProperty("SEVERITY",severity);
        p.setProperty("APPLICATION",application);
        p.setProperty("TEXT",text);
        p.setProperty("MSGGRP",msggrp);
        p.setProperty("NODE",node);
        p.setProperty("MSGKEY", msgkey);
        p.setProperty("NEGATION", ""+(!expected));
        p.setProperty("SET_SEVERITY",(set_severity==null?"":set_severity));
        p.setProperty("SET_TEXT", (set_text==null?"":set_text));
        p.setProperty("SET_MSGGRP", (set_msggrp==null?"":set_msggrp));
        if (this.suppress_interval > 0) {
            // Integer division rounds down to whole minutes. For example, 300 seconds is written
            // as "5m" and 90 seconds as "1m".
            p.setProperty("SUPP_TIME", ""+(suppress_interval/60) + 'm');
        } else {
            p.setProperty("SUPP_TIME",""+'0');
        }
        p.setProperty("SUPP_COUNT",""+suppress_count);
        if (this.vfilterAsInPolicy != null) {
            p.setProperty("VFILTER", vfilterAsInPolicy);
        }
        putCustomAttributes(p);
        return p;
    }
    
    public java.util.HashSet<String> getAMKey() {
        // Builds every application@@group pair. For example, application "[a|b]" with group "G"
        // gives "a@@G" and "b@@G".
        HashSet<String> n = new HashSet<String>();
        List<String> aplist = new LinkedList<String>();
        String aa = application;
        // Any '<' in the value makes the whole entry the wildcard "<*>", so "<*>" with group "G"
        // gives "<*>@@G".
        if (aa.indexOf('<')!=-1) {
            aplist.add("<*>");
        } else if (aa.indexOf('|')!=-1) {
            aa = cleanSpecials(aa);
            String[] arr = aa.split("\\Q|\\E");
            for (int i=0; i<arr.length; i++) {
                aplist.add(arr[i].trim());
            }
        } else {
            aa = cleanSpecials(aa);
            aplist.add(aa);
        }
        List<String> mglist = new LinkedList<String>();
        String mm = msggrp;
        if (mm.indexOf('<')!=-1) {
            mglist.add("<*>");
        } else if (mm.indexOf('|')!=-1) {
            mm = cleanSpecials(mm);
            String[] arr = mm.split("\\Q|\\E");
            for (int i=0; i<arr.length; i++) {
                mglist.add(arr[i].trim());
            }
        } else {
            mm = cleanSpecials(mm);
            mglist.add(mm);
        }
        for (int i=0; i<aplist.size(); i++) {
            String appl = aplist.get(i);
            for (int j=0; j<mglist.size(); j++) {
                String msggr = mglist.get(j);
                n.add(appl+"@@"+msggr);
            }
        }
        return n;
    }

    public String cleanSpecials(String str) {
        // Strips at most one leading '<', then one leading '[', one trailing '>' and one trailing
        // ']'. For example, "<[x]>" becomes "x".
        if (str.startsWith("<")) {
            str = str.substring(1);
        }
        if (str.startsWith("[")) {
            str = str.substring(1);
        }
        if (str.endsWith(">")) {
            str = str.substring(0, str.length()-1);
        }
        if (str.endsWith("]")) {
            str = str.substring(0, str.length()-1);
        }
        return str;
    }
    
    @Override
    public String getAsSourceString(String policy_name) {
        StringBuilder sb = new StringBuilder();
        // The result has the form "Message:" followed by the policy name, ':' and the condition
        // id.
        sb.append("Message:").append(policy_name).append(':').append(condition_id);
        return sb.toString();
    }

    @Override
    public MsgCondition clone() {
        MsgCondition cn = null;
        // The copy is rebuilt through getProperties and getInstance, so its patterns are compiled
        // again and it receives new random condition and help-text ids. The suppress interval
        // passes through the whole-minute form written by getProperties.
        Properties nP = this.getProperties();
        nP.setProperty("CONDITION_ID", UUID.randomUUID().toString() );
        nP.setProperty("HELPTEXT_ID", UUID.randomUUID().toString() );
        try {
            cn = MsgCondition.getInstance(nP, this.suppress_interval, this.suppress_count);
        } catch (Throwable e) {
            // Any failure is logged, and null is returned.
            RTLogger.print(4, "Cannot clone condition ID: " + this.condition_id, e);
        }
        return cn;
    }
    
    public static MsgCondition getNew(int number) {
        // Builds a blank match-everything condition without initFrom or initFilter: its patterns
        // are built directly from "<*>", vfilters stays null, and the number appears only in the
        // description.
        MsgCondition cn = new MsgCondition();
        cn.msgkey    = "<$AGENT_HOST>:<$HOST>:<$APPLICATION>:<$GROUP>:<$OBJECT>:<$SEVERITY>";
        cn.ackkey    = "<$AGENT_HOST>:<$HOST>:<$APPLICATION>:<$GROUP>:<$OBJECT>:<*>";
        cn.application = "<*>".intern();
        cn.description = "Condition "+ number;
        cn.actionType = "".intern();
        cn.m_filter_node    = new PatternB("<*>");
        cn.m_filter_app     = new PatternB("<*>");
        cn.m_filter_group   = new PatternB("<*>");
        cn.m_filter_obj     = new PatternB("<*>");
        cn.m_filter_sev     = new PatternB("<*>");
        cn.m_filter_text    = new PatternB("<*>");
        cn.msggrp = "<*>".intern();
        cn.node = "<*>".intern();
        cn.set_severity = "".intern();
        cn.set_text = "".intern();
        cn.severity = "<*>".intern();
        cn.text = "<*>".intern();
        cn.suppress_interval = 0;
        cn.suppress_count = 0;
        cn.expected = true;
        cn.initCAs();
        return cn;
    }

    public String getSeverityFilter() {
        return severity;
    }

    public void setSeverityFilter(String severity) {
        this.severity = severity;
    }

    public String getTextFilter() {
        return text;
    }

    public void setTextFilter(String text) {
        // Like the other filter setters, this changes only the text. The compiled pattern stays as
        // it was until initFilter runs again.
        this.text = text;
    }

    public String getGroupFilter() {
        return msggrp;
    }

    public void setGroupFilter(String msggrp) {
        this.msggrp = msggrp;
    }

    public String getNodeFilter() {
        return node;
    }

    public void setNodeFilter(String node) {
        this.node = node;
    }

    public String getSetSeverity() {
        return set_severity;
    }

    public void setSetSeverity(String setSeverity) {
        this.set_severity = setSeverity;
    }

    public int getSuppressInterval() {
        return suppress_interval;
    }

    public void setSuppressInterval(int suppressInterval) {
        this.suppress_interval = suppressInterval;
    }

    public int getSuppressCount() {
        return suppress_count;
    }

    public void setSuppressCount(int suppressCount) {
        this.suppress_count = suppressCount;
    }

    public String getVfilterString() {
        return vfilterString;
    }

    public void setVfilterString(String vfilterString) {
        this.vfilterString = vfilterString;
    }

    public PatternB[] getVfilters() {
        return vfilters;
    }

    public void setVfilters(PatternB[] vfilters) {
        this.vfilters = vfilters;
    }

    public PatternMatchResult getVfilterPMR() {
        return vfilter_PMR;
    }

    public void setVfilterAsInPolicy(String vfilterAsInPolicy) {
        // The new value is not parsed until initVFilters is called.
        this.vfilterAsInPolicy = vfilterAsInPolicy;
    }

    public String getApplicationFilter() {
        return application;
    }

    public void setApplicationFilter(String application) {
        this.application = application;
    }

    public boolean isEvilPatternDetected() {
        return m_evilPatternDetected;
    }

    public void setEvilPatternDetected(boolean evilPatternDetected) {
        this.m_evilPatternDetected = evilPatternDetected;
    }

    public boolean getExpected() {
        return expected;
    }

    public void setExpected(boolean expected) {
        this.expected = expected;
    }

    public boolean isStopEvaluation() {
        return isStopEvaluation;
    }

    public void setStopEvaluation(boolean isStopEvaluation) {
        this.isStopEvaluation = isStopEvaluation;
    }

    public boolean isSNMPcondition() {
        return isSNMPcondition;
    }
}

/*
 * Decides which incoming monitor values become alerts and turns the accepted ones into queued
 * messages. isUpdate notifies listeners and feeds matching values to performance data collection.
 * It then rejects values whose policy is missing or disabled, can replace the value with a
 * deviation distance, and picks a condition. After that it decides whether to send, using per-key
 * state (active condition and time, last sent value, silence counter) and a value series. All four
 * maps are keyed by MonitorValue.getKey() after any node or object override. sendValue must run
 * isUpdate first, because it reads back the condition that isUpdate stored in order to fill the
 * alert fields.
 */
package com.britevio.agent;

import com.britevio.agent.da.DaConfig;
import com.britevio.agent.da.DeviationAnalyzer;
import com.britevio.agent.da.IDeviationAnalyzer;
import com.britevio.agent.utils.IMonitorSubmitListener;
import com.britevio.agent.utils.SupportedVariables;
import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.sa.Opts;
import com.britevio.shared.AbstractCondition;
import com.britevio.shared.Condition;
import com.britevio.shared.MonitorSerie;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.PatternMatcherThread;
import com.britevio.shared.Policy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CalcEngine {
    /**
     * Source marker given to a held-back first value; sendFinishAlert queues no finish alert when
     * the current value carries it.
     */
    private static final String dummy = "dummy";
    
    /**
     * Condition last chosen per value key and the value time when it was stored;
     * getActualCondition reads it back after isUpdate.
     */
    private final Map<String, CalcStatus> m_activeStatus=new ConcurrentHashMap(10, 0.9f, 3);
    /**
     * Recent values per key; updateMonitorSerie grows it, while sendFinishAlert,
     * dropOldMonitorSeries and clearMonitorSeries shrink it.
     */
    protected Map<String, MonitorSerie> monitorSeries=new ConcurrentHashMap(10, 0.9f, 3);
    /**
     * Last value sent per key, or a held-back first value with dummy source; its time starts reset
     * intervals and its uuid is needed for a finish alert.
     */
    private final Map<String, MonitorValue> lastSentValues=new ConcurrentHashMap(10, 0.9f, 3);
    /**
     * Silence counter per key: the number of repeats of the same condition, set to -1 after an
     * ignore-reset send so counting restarts.
     */
    private final Map<String, Integer> m_counters=new ConcurrentHashMap(10, 0.9f, 3);
    private final PolicyRepository m_policies;
    private final SupportedVariables m_variables=new SupportedVariables();    
    private final PerfDataCollection m_PDC;
    private IDeviationAnalyzer m_deviationAnalyzer=null;
    private final List<IMonitorSubmitListener> m_listeners=new LinkedList<>();
    
    /**
     * The analyzer's working directory is a "da" folder under the agent main directory; any
     * Throwable from its setup is logged at level 1 and construction goes on.
     */
    public CalcEngine(PolicyRepository pr) {
        m_policies=pr;
        try {
            m_deviationAnalyzer=new DeviationAnalyzer();
            Properties config=new Properties();
            config.setProperty("DA_WDIR", AgentEngine.getInstance().DIR_MAIN + File.separator + "da");
            m_deviationAnalyzer.setConfig(config);
            m_deviationAnalyzer.init();
        } catch (Throwable e) {
            RTLogger.print(1, "DeviationAnalyzer init failed", e);
        }
        m_PDC=new PerfDataCollection(AgentEngine.getInstance().getAgentHostname());
    }
    
    /**
     * The contains check keeps a listener from being registered, and so notified, twice.
     */
    public void addMonitorSubmitListener(IMonitorSubmitListener msl) {
        if(!m_listeners.contains(msl))
            m_listeners.add(msl);
    }

    public void removeMonitorListener(IMonitorSubmitListener msl) {
        m_listeners.remove(msl);
    }
    
    /**
     * Drops all per-key alert state, so the next value for every key is handled as a first value;
     * series are kept.
     */
    public void flashActiveStatuses() {
        this.m_activeStatus.clear();
        this.lastSentValues.clear();
        this.m_counters.clear();
    }

    public void flashActiveStatus(final String monitor) {
        String prefix=monitor+"@@";
        
        for(String monValueKey : m_activeStatus.keySet()) {
            if(!monValueKey.startsWith(prefix)) continue;
            
            RTLogger.print(5, "flash status for " + monValueKey);
            m_activeStatus.remove(monValueKey);
            lastSentValues.remove(monValueKey);
            m_counters.remove(monValueKey);
        }
    }

    public void clearMonitorSeries() {
        monitorSeries.clear();
    }

    /**
     * set max monitorSeries size for existing series
     */
    public void setMaxMonitorSeriesSize(int maxSize) {
        // Only series that already exist are resized; new series take their size from the agent
        // properties in updateMonitorSerie.
        for(MonitorSerie ms: monitorSeries.values()){
            ms.setMaxSize(maxSize);
        }
    }
    /**
     * drop series older than oldestTimeInMillis date
     */
    public void dropOldMonitorSeries(long oldestTimeInMillis) {
        // Removes a series when its latest value time is below the bound, e.g. latest 1000 with
        // bound 2000 is removed and latest 2000 is kept.
        monitorSeries.entrySet().removeIf( en -> en.getValue()!=null &&
        	en.getValue().getLatestValue().getTime() < oldestTimeInMillis);
    }
    
    public void addPolicy(Policy p) {
        m_policies.addPolicy(p);
    }
    
    /**
     * Returns true when the value should be sent as an alert; it also rewrites mv in place (value,
     * object, node, source, options), updates the state maps and series, and may queue a finish
     * alert.
     */
    public boolean isUpdate(MonitorValue mv) {
        boolean isUpdate=false;
        
        // Listeners see every value, even those rejected below.
        for (IMonitorSubmitListener l : m_listeners) {
            l.submitMonitorValue(mv);
        }
       
        Policy p=m_policies.getPolicy(mv.p2_policyName);
        
        if(p==null) {
            if(RTLogger.getCurrentLevel()>=3) 
               RTLogger.print(3, "Monitor "+mv.p2_policyName+" rejected (Policy not found).");
            return false;
        }
        
        // Each class map key is a pattern; the first pattern that matches gives an instance name
        // built from its variable values joined with '_' (values "db1" and "t2" give "db1_t2"),
        // and the value is stored under the mapped class.
        if(p.isPerfActive()) {
            // only the first matching performance pattern is collected
            for (Object perfKey : p.getClassMap().keySet()) {
                PatternB perfPB=(PatternB) perfKey;
                PatternMatchResult matchesR=PatternMatcherThread.match(perfPB, mv.p3_object);
                if(!((matchesR != null) && (matchesR.isMatch()))) continue;
                    
                StringBuilder sb=new StringBuilder();
                    
                if(matchesR.getVariableMap()!=null) {
                    Map<String,String> vars=matchesR.getVariableMap();
                        
                    AbstractCondition.lookup(vars, Env.getInstance());
                    Iterator<Map.Entry<String,String>> it=vars.entrySet().iterator();
                        
                    while (it.hasNext()) {
                        Map.Entry<String,String> en=it.next();
                        String val=en.getValue();
                            
                        sb.append(val);
                        if(it.hasNext()) sb.append('_');
                    }
                }
                    
                m_PDC.addValue(p.getClassMap().get(perfPB), sb.toString(), mv.getNode(), mv.p0_value);
                break;
            }            
        }
        
        // Runs after performance collection, so a disabled policy still feeds performance data.
        if(!(p.isEnabledCheckRuntime(Env.getInstance())) || p.isDeactivationTime(mv.p1_time)) {
            RTLogger.print(3, "Monitor "+mv.p2_policyName+" rejected (Policy disabled).");
            return false;
        }
        
        // Keeps the object as it arrived, before any condition override changes it.
        mv.putOptions("ORIG_OBJECT", mv.p3_object);
        
        // getSeverity may add a reset condition here; only the first entry is used.
        List<Condition> nextIfReset=new ArrayList<>(1);
        
        // For deviation policies the value becomes the analyzer distance; until the learned count
        // reaches the initial threshold the value is dropped with false.
        if("STDDEV".equals(p.getType()) || "STDDEVMIN".equals(p.getType())) {
            final double distance = m_deviationAnalyzer.process(p.getName(), mv.p3_object, mv.p0_value);
            DaConfig dc=m_deviationAnalyzer.getConfig(p.getName(), mv.p3_object);
            DeviationAnalyzer.DataSet dataSet = m_deviationAnalyzer.getDataSet(p.getName(), mv.p3_object);
            
            if(dc.count < dataSet.initialThreshold) {
                RTLogger.print(5, "Policy %s (%s) - count of values: %d in not yet reached learning threshold: %d", 
                        p.getName(), p.getType(), dc.count, dataSet.initialThreshold);                    
                return false;                
            }
            
            double mvValue = distance;
            
            // STDDEV alerts on distance in either direction, so -2.5 becomes 2.5; STDDEVMIN keeps
            // the sign.
            if("STDDEV".equals(p.getType()))
                mvValue=Math.abs(mvValue);
            
            mv.getOptions().put("DA_STDDEV", ""+dc.stdDev);
            mv.getOptions().put("DA_AVERAGE", ""+ dc.average);
            mv.getOptions().put("DA_COUNT", ""+ dc.count);
            mv.getOptions().put("ORIG_VALUE", ""+ mv.p0_value);
            // The raw value stays available as the ORIG_VALUE option after the distance replaces
            // it.
            mv.p0_value = mvValue;
        }

        String mvkey;
        CalcStatus status=null;
        MonitorSerie serie;
        
        // The condition is picked from the possibly replaced value.
        Condition c=p.getSeverity(mv.p0_value, mv.p3_object, mv.getOptions(), nextIfReset);
        // Kept before the condition's source, node and object overrides, so the fallback path
        // starts from the unmodified value.
        final String origObject = mv.p3_object;
        final String origNode = mv.p10_node;
        final String origSource = mv.p12_source;
        // Copied rather than referenced, because setSource and the overrides change mv.m_CAs and
        // the restore below needs the earlier attributes.
        final Map<String, String> origCAs = new HashMap<>(mv.m_CAs);
        
        if (c != null) {
            mv.setSource(c.getAsSourceString(p.getName()), c.getCustomAttributes(), p.getName());
        }
        if (c != null && c.isOverrideNode()) {
            mv.setNode(c.getSetNode(), m_variables);
        }
        
        if (c != null && c.isOverrideObject()) {
            mv.setObject(c.getSetObject(), m_variables);
        }
        
        // The key is taken after the overrides, so a condition that sets node or object keeps its
        // state apart from the unmodified value's key.
        mvkey = mv.getKey();
        status = m_activeStatus.get(mvkey);
        
        /*
        * если значением condition является условие nextIfReset, 
        * то c=nextIfReset. определяется на базе предыдущего статуса
        *
        */
        if(!nextIfReset.isEmpty()){
            // With no stored condition, or one different from c, the reset condition takes over:
            // mv is restored, that condition's source and overrides are applied, and the key and
            // status are looked up again. If the stored condition equals c, c is kept.
            Condition prevCond = status == null ? null : status.getCondition();
            if(prevCond==null || !prevCond.equals(c)){
                c = nextIfReset.get(0);
                // The caller sends this same value, so it is reset in place.
                mv.p3_object = origObject;
                mv.p10_node = origNode;
                mv.p12_source = origSource;
                mv.m_CAs.clear();
                mv.m_CAs.putAll(origCAs);
                if (c != null) {
                    mv.setSource(c.getAsSourceString(p.getName()), c.getCustomAttributes(), p.getName());
                    if (c.isOverrideNode()) {
                        mv.setNode(c.getSetNode(), m_variables);
                    }

                    if (c.isOverrideObject()) {
                        mv.setObject(c.getSetObject(), m_variables);
                    }
                }
                mvkey = mv.getKey();
                status = m_activeStatus.get(mvkey);
            }
        }
        
        // No condition or a STOP condition never sends; a finish alert is tried for the last sent
        // value. The series is still updated when a finish alert was queued, when c is non-null,
        // or when the object is null or empty.
        if(c==null || c.getActionType().equals("STOP")) {
            if(sendFinishAlert(mv, mvkey)){
                updateMonitorSerie( mv, mvkey);
            }else if( c!=null || mv.p3_object==null || mv.p3_object.isEmpty()){
                updateMonitorSerie( mv, mvkey);
            }
            return false;
        }
        
        // The series is updated before the reset check, so values in a reset interval are still
        // recorded.
        serie = updateMonitorSerie( mv, mvkey);
        // Elapsed time counts from the last sent value if there is one, else from the stored
        // status time, else stays 0.
        long msSinceLast=0;
        MonitorValue mvLastSent = lastSentValues.get(mvkey);
        if(mvLastSent!=null){
            msSinceLast=mv.p1_time-mvLastSent.p1_time;
        }else if (status != null){
            msSinceLast=mv.p1_time-status.getTime();
        }

        // With resetStateMinutes 5 the limit is 300000 ms; once that much time has passed, all
        // state for the key is dropped and the value is handled as a first value.
        if(c.getResetStateMinutes() > 0 && 1000L*60L*c.getResetStateMinutes() <= msSinceLast){
            status = null;
            m_activeStatus.remove(mvkey);
            lastSentValues.remove(mvkey);
            m_counters.remove(mvkey);
            RTLogger.print(4, "reset condition interval for : %s", mvkey);
        }
        
        // Change-only policies compare with the series' second entry; only an existing status plus
        // an exactly equal previous value (Double.compare) returns false, and every other case
        // stores status and last sent and returns true.
        if (p.getType().equals("MAXONLYCHANGES") || p.getType().equals("MINONLYCHANGES")) {
            boolean result=true;
            MonitorSerie.TimeValue previousValue=(serie.getValues().size()<2||serie.getValues().get(1) == null)?null:serie.getValues().get(1);
            
            if (status != null) {
                if (previousValue != null && Double.compare(previousValue.getValue(), mv.p0_value) == 0) {
                    result=false;// не сохраняем новое значение в m_activeStates
                } else {
                    m_activeStatus.put(mvkey, new CalcStatus(c, mv.p1_time));
                    lastSentValues.put(mvkey, mv);
                }
            } else {
                m_activeStatus.put(mvkey, new CalcStatus(c, mv.p1_time));
                lastSentValues.put(mvkey, mv);
            }
            
            return result;
        }
        
        // A non-reset policy without silence count sends every value; the resend check below only
        // applies to reset policies.
        if (!p.isReset() && c.getSilenceCount()<=0) {
            isUpdate=true;
        } else {
            // Ignore-reset with silence count 0 returns at once, bypassing the resend check below.
            if(c.isIgnoreReset() && c.getSilenceCount()==0){ // send every time
                m_activeStatus.put(mvkey, new CalcStatus(c, mv.p1_time));
                lastSentValues.put(mvkey, mv);
                return true;
            }
            Condition last=(status==null)?null:status.getCondition();
            
            if (last != null) {
                // Same condition as before: without silence count nothing is resent. With silence
                // count 3 and the counter at 0, repeats count 1, 2 and 3. For a reset policy
                // without ignore-reset, the value that brings the count to exactly 3 is sent and
                // later repeats are not. Otherwise the value is sent and the counter set to -1, so
                // the next send comes after four more repeats. If the key has no counter, nothing
                // changes and the value is not sent.
                if (c.equals(last)) {
                    if(c.getSilenceCount()<=0)
                        return false;
                    
                    if(m_counters.containsKey(mvkey)) {
                        Integer v=m_counters.get(mvkey);
                        int currentCount=v+1;
                        
                        if(currentCount>=c.getSilenceCount()){
                            if(!c.isIgnoreReset() && p.isReset()) {
                                if(currentCount==c.getSilenceCount()) {
                                    isUpdate = true;
                                    if (RTLogger.getCurrentLevel()>=4)
                                        RTLogger.print(4, "Monitor %s.%s=%f count reached. Count=%d", mv.p2_policyName, mv.p3_object, mv.p0_value, currentCount);
                                } else {
                                    if (RTLogger.getCurrentLevel()>=4)
                                        RTLogger.print(4, "Monitor %s.%s=%f Count=%d. do not send.", mv.p2_policyName, mv.p3_object, mv.p0_value,currentCount);
                                }
                                m_counters.put(mvkey, currentCount);
                            } else {
                                if (RTLogger.getCurrentLevel()>=4)
                                    RTLogger.print(4, "Monitor %s.%s=%f IgnoreReset found. sending...", mv.p2_policyName, mv.p3_object, mv.p0_value);
                                m_counters.put(mvkey, -1);
                                isUpdate=true;
                            }                                                        
                        }else {
                            m_counters.put(mvkey, currentCount);
                            if (RTLogger.getCurrentLevel()>=4)
                                RTLogger.print(4, "Monitor %s.%s=%f count not reached. Count=%d", mv.p2_policyName, mv.p3_object, mv.p0_value, currentCount);                                                            
                        }
                    }
                } else {
                    // A new condition with silence count restarts counting at 0 and is not sent
                    // now; without silence count it is sent, except that ignore-reset or non-reset
                    // policies send it only if sendFirst is set.
                    if(c.getSilenceCount()>0) {
                        m_counters.put(mvkey, 0);
                    } else {
                        isUpdate=true;
                        if(c.isIgnoreReset() || !p.isReset())
                            isUpdate=c.isSendFirst(); // send only the first time 
                    } // if(c.getSilenceCount()>0)
                } // if (c.equals(last))
            } else {
                // First condition seen for this key.
                isUpdate=true;
                
                if(c.getSilenceCount()>0) {
                    m_counters.put(mvkey, 0);
                    RTLogger.print(4, "Monitor %s.%s=%f (Silence Count=0).", mv.p2_policyName, mv.p3_object, mv.p0_value);
                    isUpdate =false;
                    if(c.isIgnoreReset() || !p.isReset())
                        isUpdate=c.isSendFirst();
                                              
                    // mv itself is stored as last sent, its time one millisecond earlier and its
                    // source set to dummy; the stored time then serves as the base for the reset
                    // interval.
                    if(!isUpdate) {
                        mv.p1_time -= 1;
                        mv.p12_source = dummy;
                        lastSentValues.put(mvkey, mv);
                    }
                }
            } // if (last != null)
        } // if (!p.isReset() && c.getSilenceCount()<=0)
        
        // Status is stored on every path that reaches here, sent or not, so getActualCondition and
        // later calls see the current condition.
        m_activeStatus.put(mvkey, new CalcStatus(c, mv.p1_time));
        
        MonitorValue lastSent=lastSentValues.get(mvkey);
        
        // For reset policies, a value is not sent again while the last sent value's source
        // contains this condition's id.
        if(lastSent!=null 
                && !c.isIgnoreReset()
                && p.isReset()
                && lastSent.p12_source.contains(c.getConditionId())) {
            isUpdate=false;
            RTLogger.print(4, "skip resend for key: "+mvkey);
        }
        
        // Only sent values are recorded, so the elapsed time and resend check refer to the last
        // real send.
        if (isUpdate) {
            lastSentValues.put(mvkey, mv);
        }
        
        return isUpdate;
    }

    /**
     * A new series leaves the node out when it equals the agent hostname, ignoring case, and takes
     * its maximum size from the agent properties at creation time.
     */
    private MonitorSerie updateMonitorSerie( MonitorValue mv, String mvkey) {
        MonitorSerie serie = monitorSeries.get(mvkey);
        if(serie==null) {
            serie=new MonitorSerie(mv.p2_policyName, mv.p3_object,
                    (mv.getNode().equalsIgnoreCase(AgentEngine.getInstance().getAgentHostname()))?null:mv.getNode(),
                    AgentEngine.getInstance().getAgentProperties().getMaxMonitorSeriesSize());
            monitorSeries.put(mvkey, serie);
        }
        serie.add(mv.p0_value, mv.p1_time);        
        return serie;
    }
    
    /**
     * Only acts when a last sent value with a uuid exists; then all state and the series for the
     * key are dropped. A failed queue put is logged and returns false.
     */
    private boolean sendFinishAlert(MonitorValue mv,String mvkey ){
        boolean isFASent = false;
        MonitorValue monitorValue = lastSentValues.get(mvkey);
        
        if(monitorValue!=null) {
            String lastUUID = monitorValue.p00_uuid;
            
            if(lastUUID!=null) {
                lastSentValues.remove(mvkey);
                m_activeStatus.remove(mvkey);
                monitorSeries.remove(mvkey);

                // The state above is removed even when the current value carries the dummy source
                // and no finish alert is queued.
                if(!dummy.equals(mv.p12_source)) {
                    // The finish alert points at the uuid of the previously sent value, with the
                    // current time and value.
                    FA fa=new FA(lastUUID, mv.p1_time, mv.p0_value);

                    try {
                        AgentEngine.getInstance().getFAQueue().put(fa);
                        isFASent=true;
                    } catch (Throwable e) {
                        RTLogger.print(1, "FA queue put failed for " + mvkey, e);
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    }
                }
            }
        }
        
        return isFASent;
    }
    
    /**
     * Reads the condition isUpdate stored; because isUpdate rewrote mv in place, getKey here gives
     * the key after overrides.
     */
    public Condition getActualCondition(MonitorValue mv) {
        CalcStatus status=m_activeStatus.get(mv.getKey());
        return (status==null)?null:status.getCondition();
    }
    
    
    /**
     * isUpdate runs first and stores the condition that the alert fields are then filled from; an
     * InterruptedException from the queue put goes to the caller.
     */
    public void sendValue(MonitorValue mv) throws InterruptedException {
        if (isUpdate(mv)) {
            Condition c = getActualCondition(mv);
            
            if (c == null) {
                if ( RTLogger.getCurrentLevel() >= 2) {
                    RTLogger.print(2, "no condition for MonValue: %s.%s=%f", mv.p2_policyName, mv.p3_object, mv.p0_value);
                }
                return;
            }
            Policy p = m_policies.getPolicy(mv.p2_policyName);
            
            mv.putOptions("THRESHOLD", "" + c.getThreshold());
            mv.p4_severity = c.getSetSeverity();
            mv.p11_2_autoActionTimeout = c.getAutoActionTimeout();
            mv.px_autoActionOnDuplicate = c.getAutoActionOnDuplicate();
            mv.p6_instructionID = c.getHelptextId();            
            mv.setTypeA(c.getTypeA());
            mv.setTypeK(c.getTypeK());
            mv.setDedupl(c.isDedupl());            
            
            final String setApplication;
            
            // Condition settings for application and group take precedence over the policy's.
            if(c.isOverrideApplication()) {
                setApplication=c.getSetApplication();
            } else {
                setApplication=p.getSetApplication();
            }
            
            final String setGroup;
            
            if(c.isOverrideGroup()) {
                setGroup=c.getSetGroup();
            } else {
                setGroup=p.getSetGroup();
            }
            
            // Variables are resolved first; any application or group placeholder left after that
            // is replaced by the policy's own setting, so "<$MSG_APPL>-x" with policy application
            // "DB" gives "DB-x".
            String setApplicationResolved = m_variables.replaceAll(setApplication, mv);                     
            
            setApplicationResolved = setApplicationResolved.replace("<$APPLICATION>", p.getSetApplication());
            setApplicationResolved = setApplicationResolved.replace("<$MSG_APPL>", p.getSetApplication());
            setApplicationResolved = setApplicationResolved.replace("<$GROUP>", p.getSetGroup());
            setApplicationResolved = setApplicationResolved.replace("<$MSG_GRP>", p.getSetGroup());
            mv.putOptions("MSG_APPL", setApplicationResolved);
            mv.putOptions("APPLICATION", setApplicationResolved);
            
            String setGroupResolved = m_variables.replaceAll(setGroup, mv);
            
            setGroupResolved = setGroupResolved.replace("<$APPLICATION>", p.getSetApplication());
            setGroupResolved = setGroupResolved.replace("<$MSG_APPL>", p.getSetApplication());
            setGroupResolved = setGroupResolved.replace("<$GROUP>", p.getSetGroup());
            setGroupResolved = setGroupResolved.replace("<$MSG_GRP>", p.getSetGroup());
            mv.putOptions("MSG_GRP", setGroupResolved);
            mv.putOptions("GROUP", setGroupResolved);
            
            mv.p5_msg_text = getMessageText(c, mv);
            mv.p8_messageKey = getMessageKey(p, c, mv);            
            mv.p9_ackKey = getAckKey(c, mv, p.getCloseMask());
            mv.p11_autoAction = getAutoAction(c, mv);
            mv.p11_1_autoActionNode = getAutoActionNode(c, mv);
            mv.p13_opAction = getOpAction(c, mv);
            
            /**
             * override deduplication key
             */
            if(c.isDeduplKeyOnly() && (mv.p8_messageKey!=null && !mv.p8_messageKey.isEmpty())) {                
                mv.m_CAs.put(Opts.DEDUPL_KEYONLY, "true");
                mv.p23_deduplicationKeyOnly=true;
            }
            
            if(c.getAutoActionOnDuplicate()!=0) {                
                mv.m_CAs.put(Opts.AUTOACTION_START_ON_DUPLICATE, ""+c.getAutoActionOnDuplicate());
            }

            if(c.getInsertClosed()>0) {
                mv.p30_state = "A";
            }
            
            /**
             * override policy application and groups by condition settings
             */
            mv.m_CAs.put("<$APPLICATION>", setApplicationResolved);
            mv.m_CAs.put("<$GROUP>", setGroupResolved);
            
            if(c.getInstructionAction()!=null && !c.getInstructionAction().isEmpty()) {
                mv.m_CAs.put(Opts.INSTRUCTION_ACTION, m_variables.replaceAll(c.getInstructionAction(), mv));
            }
            // The value is queued only when the storm filter reports OK for its policy; otherwise
            // it is dropped here, although isUpdate already recorded it as sent.
            if(AgentEngine.getInstance().getMessageStormFilter().filterMessage(mv.p2_policyName) == MessageStormFilter.PolicyState.OK) {
                AgentEngine.getInstance().getMonitorQueue().put(mv);
            }            
                        
            if (RTLogger.getCurrentLevel() >= 5) {
                RTLogger.print(5, "Monitor %s.%s=%f new value", mv.p2_policyName, mv.p3_object, mv.p0_value);
            }
            // Counted for every value accepted by isUpdate, whether or not the storm filter let it
            // through.
            AgentHealth.m_totalMatchedMonitorValues.incrementAndGet();
        } else {
            if (RTLogger.getCurrentLevel() >= 5) {
                RTLogger.print(5, "Monitor %s.%s=%f is droped", mv.p2_policyName, mv.p3_object, mv.p0_value);
            }            
        }
    }

    /**
     * A null policy close mask is treated as empty, a condition close mask replaces it, and the
     * result is resolved with the pattern variant of variable replacement.
     */
    public String getAckKey(Condition c, MonitorValue mv, String policyGlobalCloseMask) {
        String closeMask=(policyGlobalCloseMask==null)?"":policyGlobalCloseMask;

        if(c.isOverrideCloseMask()) {
            closeMask=c.getCloseMask();
        }
        return m_variables.replaceAllForPattern(closeMask, mv);
    }

    public String getAutoAction(Condition c, MonitorValue mv) {
        return m_variables.replaceAll(c.getAutoAction(), mv);
    }
    
    public String getAutoActionNode(Condition c, MonitorValue mv) {
		return m_variables.replaceAll(c.getAutoAction_Node(), mv);
	}
    
    public String getOpAction(Condition c, MonitorValue mv) {
        return m_variables.replaceAll(c.getOpAction(), mv);
    }
        
    /**
     * A null policy key becomes empty before a condition key may replace it; the chosen key then
     * has its variables resolved against mv.
     */
    public String getMessageKey(Policy p, Condition c, MonitorValue mv) {
        String key=(p.getKey()==null)?"":p.getKey();
        
        if(c.isOverrideKey()) {
            key=c.getKey();
        }
        
        return m_variables.replaceAll(key, mv);
    }
    
    public String getMessageText(Condition c, MonitorValue mv) {
        return m_variables.replaceAll(c.getSetText(), mv);
    }
    
    /**
     * Returns the live map, so callers see and can change the engine's series.
     */
    public Map<String, MonitorSerie> getMonitorSeries() {
        return this.monitorSeries;
    }
    
    public MonitorSerie getMonitorSerie(String mvkey) {
        return this.monitorSeries.get(mvkey);
    }

    /**
     * Returns the live counter map used by isUpdate.
     */
    public Map<String, Integer> getCounters() {
        return this.m_counters;
    }
}

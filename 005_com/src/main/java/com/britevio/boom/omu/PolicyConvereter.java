/*
 * Converts text policy definitions into the shared Policy/MsgPolicy and Conditions/MsgConditions
 * objects. readFile splits a file's lines into a header section, a monitor section of policy
 * settings and a conditions section, and creates a further converter in m_REST for each policy
 * keyword line that follows a conditions block or SCHEDPROG line. createPolicy or createMsgPolicy
 * turns the monitor lines into a policy, then createConditions or createMsgConditions turns the
 * condition lines into conditions, filling gaps from m_headerAsMap and the deduplication mode. The
 * policy call must come first for a converter, since it sets m_globalServiceName, m_isSNMP and
 * m_isSCHEDULE, may append lines to m_conditions, and supplies the interval and name the condition
 * calls read. Instruction parameters are URL-encoded with variable tokens kept literal, and the
 * static m_instrInterfaces map shares packed interface parameters across converters.
 */
package com.britevio.boom.omu;

import com.britevio.log.SALogger;
import com.britevio.shared.AbstractCondition;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PatternB;
import com.britevio.shared.Policy;
import com.britevio.shared.Severity;
import com.britevio.shared.exceptions.PolicyException;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds the lines of one policy; the section vectors and flags are per instance, so
 * a file with several policies fills this converter with the first and converters in m_REST with
 * the rest, each needing its own create calls.
 */
public class PolicyConvereter {
    /**
     * Charset name passed to every URLEncoder.encode call; UTF-8 is a charset every Java platform
     * supports, so the UnsupportedEncodingException handlers below are not reached.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Lines read before the first policy keyword line, stored verbatim; unlike monitor lines they
     * do not feed m_headerAsMap.
     */
    public Vector<String> m_header = new Vector<String>();
    /**
     * Policy-level lines from the policy keyword line up to the conditions block marker, including
     * SCHEDPROG and the lines after it; parsed by createPolicy and createMsgPolicy.
     */
    public Vector<String> m_monitor = new Vector<String>();
    /**
     * Condition lines starting with the MSGCONDITIONS, SUPPRESSCONDITIONS or SUPP_UNM_CONDITIONS
     * marker; createMsgPolicy can append extra condition lines here before createMsgConditions
     * consumes them.
     */
    public Vector<String> m_conditions = new Vector<String>();
    /**
     * Converters for the second and later policies of the same file, filled by readFile on this
     * instance only; each must be run through the create methods separately.
     */
    public Vector<PolicyConvereter> m_REST = new Vector<PolicyConvereter>();

    /**
     * First word of each monitor-section line mapped to the rest of the line, unquoted and passed
     * through normVariables; a repeated key keeps its last value. setDefaults reads it for default
     * severity, node, object and key, and createMsgConditions checks it for FORWARDUNMATCHED.
     */
    public Map<String, String> m_headerAsMap = new HashMap<String, String>();

    public SALogger m_logger = new SALogger();

    /**
     * Set from the policy-level SERVICE_NAME line by createPolicy; putCondition copies it into
     * custom attribute slot 1 of conditions that have none, so createPolicy must run before
     * createConditions for it to apply.
     */
    public String m_globalServiceName = null;

    /**
     * Set by createMsgPolicy when the policy keyword is SNMP; createMsgConditions then accepts
     * $-prefixed trap lines and calls fillSNMPfields on each condition it closes.
     */
    public boolean m_isSNMP = false;
    /**
     * Set by createMsgPolicy when the policy keyword is SCHEDULE; it enables the SCHEDPROG,
     * SEND_OUTPUT, MINUTE, HOUR, WEEKDAY, MONTHDAY and FAILURE branches and the
     * schedule-to-interval translation at the end of that method.
     */
    public boolean m_isSCHEDULE = false;

    /**
     * Copied onto each condition by setDefaults: 0 turns deduplication off, 1 deduplicates by key
     * only, 2 turns full deduplication on; a value outside 0 to 2 matches no case there and leaves
     * the condition's flags as they were.
     */
    public int deduplicationMode = 2;

    /**
     * Static, so shared by all converters: interface name mapped to its URL-encoded parameter
     * string of the form &p1=...&p2=..., filled by addInstructionInterface and appended to a
     * condition's instruction action when it names that interface. An interface must be registered
     * before conditions referring to it are converted.
     */
    public static Map<String, StringBuffer> m_instrInterfaces = new HashMap<String, StringBuffer>();

    /**
     * Maps the boolean onto a mode: true gives full deduplication (2), false gives none (0);
     * key-only mode is reachable only through the int constructor.
     */
    @Deprecated
    public PolicyConvereter(SALogger m_logger, boolean isDeduplicationsByDefault) {
        this.m_logger = m_logger;
        deduplicationMode = 2;
         if(!isDeduplicationsByDefault) {
             deduplicationMode = 0;
         }
    }

    /**
     *
     * @param dedupl 0 - no dedupl, 1 - keyOnle, 2 - full dedupl
     */
    public PolicyConvereter(SALogger m_logger, int dedupl) {
        this.m_logger = m_logger;
        // Rejecting values outside 0 to 2 here means setDefaults finds a matching case for any
        // converter built through this constructor.
        if(dedupl<0 || dedupl>2) {
            throw new RuntimeException("Unsupported dedupl value!! 0 - no dedupl, 1 - keyOnle, 2 - full dedupl");
        }
        this.deduplicationMode = dedupl;
    }

    /**
     * Packs the parameter text with numbering from p1 and stores it under name, replacing any
     * earlier entry for that name. ap and cond are used only to label warnings about unsupported
     * variables; null for either labels it as test.
     */
    public static void addInstructionInterface(String name, String IIParams, SALogger m_logger, AbstractPolicy ap, AbstractCondition cond) {
        StringBuffer packedInUrlEncoded = packInstructionParameters(IIParams, 1,m_logger, ap, cond);
        m_instrInterfaces.put(name, packedInUrlEncoded);
    }

    /**
     * Walks m_conditions once, building Condition objects: each DESCRIPTION closes the previous
     * condition and opens a new one, and the lines after it set its fields until the next
     * DESCRIPTION or the end. Most branches write to cond, so a DESCRIPTION must come before them;
     * cond is null until then. p supplies the interval for THRESHOLD ... FOR lines and the names
     * used in log messages.
     */
    public Conditions createConditions(Policy p) {
        m_logger.print(0, "+++   Start importing policy " + p.getName());

        final String conditionDescr = p.getDescription();
        Conditions conds = new Conditions();

        Condition cond = null;

        boolean setSectionOfCondition = false;

        // The index is also advanced inside the body when a quoted value spans several lines, so
        // the loop must stay index-based.
        for (int i = 0; i < m_conditions.size(); i++) {
            String param = null;
            String val = null;
            String str = m_conditions.get(i);
            // Variable renaming runs on the raw line before it is split, so it also reaches the
            // full line that the CUSTOM and INSTRUCTION branches re-parse.
            str = replaceOVOVars(str);
            // A quote splits the line at its first quote: the text before it is the keyword, the
            // rest is the value with quotes still on, e.g. TEXT "disk full" gives param TEXT and
            // val "disk full".
            if (str.indexOf('"') != -1) {
                int posOfLastSpace = str.indexOf('"');
                param = str.substring(0, posOfLastSpace).trim();
                val = str.substring(posOfLastSpace).trim();
                // The value is incomplete when it does not end with a quote or ends with an
                // escaped one; this covers both keywords trailing the closing quote and values
                // that continue on later lines.
                if (!val.endsWith("\"") || val.endsWith("\\\"")) {
                    // When a closing quote exists past index 1 and is not escaped, everything
                    // after it is dropped, e.g. "x" ANNOTATE ACK becomes "x"; only otherwise are
                    // the ICASE and ANNOTATE ACK suffixes and line continuation tried.
                    int posend = val.lastIndexOf('"');
                    // not support embedded \"
                    if (posend > 1 && val.charAt(posend - 1) != '\\') {
                        val = val.substring(0, posend + 1);
                    } else {
                        if (val.endsWith("\" ICASE")) {
                            val = val.substring(0, val.indexOf("\" ICASE") + 1);
                            val = "<^(?i)^>" + val;
                        } else if (val.endsWith("\" ANNOTATE ACK")) {
                            val = val.substring(0, val.indexOf("\" ANNOTATE ACK") + 1);
                        } else {
                            // Appends the following lines, joined by newlines, until the text ends
                            // with an unescaped quote, so a value opened on one line and closed
                            // two lines later becomes one value; if no closing quote ever comes,
                            // get runs past the end of the list and throws.
                            while (!val.endsWith("\"") || val.endsWith("\\\"")) {
                                val = val + "\n" + m_conditions.get(++i);
                            }
                        }
                    }
                    m_logger.print(3, param + " -> " + val);
                } else {
                    m_logger.print(3, param + " -> " + val);
                }
                // A value shorter than three characters, such as an empty pair of quotes, is
                // skipped together with its keyword, so TEXT "" leaves the condition untouched.
                if (val.length() < 3) {
                    continue;
                }
                //remove quotes
                val = val.substring(1, val.length() - 1);
            } else {
                // Without quotes the last space splits keyword from value: THRESHOLD 90 gives
                // param THRESHOLD and val 90, while a single word such as SET leaves val null and
                // acts as a flag.
                int posOfLastSpace = str.lastIndexOf(' ');
                if (posOfLastSpace == -1) {
                    param = str;
                    m_logger.print(3, param + " -> !YES!");
                } else {
                    param = str.substring(0, posOfLastSpace).trim();
                    val = str.substring(posOfLastSpace).trim();
                    m_logger.print(3, param + " -> " + val);
                }
            }
            // Unescaping in this order turns an escaped quote into a plain quote and a doubled
            // backslash into one backslash.
            if (val != null) {
                val = val.replace("\\\"", "\"");
                val = val.replace("\\\\", "\\");
            }
            if (param.equalsIgnoreCase("MSGCONDITIONS")) {
                // The block header only labels the collection with the policy description and a
                // fresh random id; it creates no condition.
                conds.description = conditionDescr;
                conds.uuid = UUID.randomUUID();
            } else if (param.equalsIgnoreCase("DESCRIPTION")) {
                // The condition collected so far is closed before the next starts; at the first
                // DESCRIPTION cond is still null and putCondition adds nothing.
                putCondition(conds, cond);
                // getNew receives the number of conditions already added, so it grows by one with
                // each condition in file order.
                cond = Condition.getNew(conds.getConditionCount());
                // NaN marks the reset value as not yet given, so a later THRESHOLD line can tell
                // whether a RESET line came before it.
                cond.setReset(Double.NaN);
                cond.setDescription(val);
            } else if (param.equalsIgnoreCase("CONDITION_ID")) {
                // CONDITION_ID ends any SET section, so OBJECT and NODE lines after it are treated
                // as match criteria again.
                cond.setConditionId(val);
                setSectionOfCondition = false;
            } else if (param.equalsIgnoreCase("SET")) {
                // From here until the next CONDITION_ID, OBJECT writes the output object and NODE
                // IP lines write the output node; before SET those NODE IP lines are ignored.
                setSectionOfCondition = true;
            } else if (param.startsWith("THRESHOLD")) {
                // OMW 8: Auto-Reset Messages After Threshold Number of consecutive threshold violations are detected 
                // OMW 8: Suppress Duplicate Messages for Interval
                if (param.indexOf("FOR") != -1) {
                    // In a line such as THRESHOLD 90 FOR "10m" the quote keeps the number and FOR
                    // in param, so splitting param on whitespace must give exactly three parts:
                    // keyword, threshold, FOR; any other count is only logged.
                    final String[] arr = param.split("\\s+");
                    if (arr.length == 3) {
                        cond.setThreshold(Condition.getDouble(arr[1]));
                        m_logger.print(3, "THRESHOLD=" + cond.getThreshold());
                        try {
                            // The suppression time is turned into a count of policy intervals by
                            // integer division, e.g. 10m over a 5m policy interval gives 600 / 300
                            // = 2; an exception from parsing or from the division lands in the
                            // catch and is only logged.
                            final int interval = Interval.parseInterval(val, -1).getIntervalSeconds();
                            final int policyInterval = Interval.parseInterval(p.getIntervalStr(), -1).getIntervalSeconds();
                            cond.setSilenceCount(interval / policyInterval);
                            // A suppression time shorter than the policy interval divides to 0, so
                            // the count is raised to 1, e.g. 2m over 5m gives 120 / 300 = 0, then
                            // 1.
                            if (interval < policyInterval) {
                                cond.setSilenceCount(1L);
                                m_logger.print(1, "Suppress interval: ({2}) is less than policy interval ({3}). SilenceCount=1 for policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription(), val, p.getIntervalStr()});
                            } else {
                                m_logger.print(1, "Suppress interval: ({2}) converted to SilenceCount={3} for policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription(), val, "" + cond.getSilenceCount()});
                            }
                        } catch (Throwable t) {
                            m_logger.print(1, "Failed to parse suppress interval: ({2}) policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription(), val});
                        }
                    } else {
                        m_logger.print(1, "Error can't recognize THRESHOLD");
                    }
                } else {
                    try {
                        // A bare THRESHOLD takes the value after the last space; a non-numeric
                        // value is logged and leaves the threshold unchanged.
                        cond.setThreshold(Condition.getDouble(val));
                    } catch (Throwable t) {
                        m_logger.print(1, "Failed to parse threshold value: ({2}) policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription(), val});
                    }
                }

                // The reset level defaults to the threshold only if no RESET line came earlier; a
                // RESET line after THRESHOLD overwrites it in any case.
                if (Double.isNaN(cond.getReset())) {
                    cond.setReset(cond.getThreshold());
                }
            } else if (param.equalsIgnoreCase("RESET")) {
                cond.setReset(Condition.getDouble(val));
            } else if (param.equalsIgnoreCase("OBJECT")) {
                // Before SET, OBJECT is a match pattern; inside SET it is the object written to
                // the output.
                if (!setSectionOfCondition) {
                    cond.setObjectFilter(removeQuotes(val));
                    try {
                        // The pattern is compiled only as a check: an invalid mask is logged but
                        // stays on the condition.
                        PatternB.getPattern(cond.getObjectFilter());
                    } catch (PolicyException pe) {
                        m_logger.print(1, "INVALID OBJECT MASK Pattern: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getObjectFilter(), p.getName(), cond.getDescription()});
                    }
                } else {
                    cond.setSetObject(normVariables(removeQuotes(val)));
                }
            } else if (param.equalsIgnoreCase("SEVERITY")) {
                // SEVERITY sets the output severity in both sections; this path has no severity
                // filter.
                cond.setSetSeverity(Severity.getSeverity(val));
            } else if (param.equalsIgnoreCase("MSGKEYRELATION ACK")) {
                // A SEPARATORS clause is cut off so only the key pattern is kept, then variable
                // references are normalised before storing it as the close mask.
                final int sepi = val.indexOf("\" SEPARATORS");
                if (sepi != -1) {
                    val = val.substring(0, sepi);
                }
                val = normVariables(val);
                cond.setCloseMask(val);
                //just check cond.getCloseMask() should be complete
                try {
                    PatternB.getPattern(cond.getCloseMask());
                    // A valid pattern containing a pipe is kept but flagged in the log for a
                    // manual check.
                    if (cond.getCloseMask().indexOf('|') != -1) {
                        m_logger.print(1, "Warning: Please review pipe character '|' in Close Key: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getCloseMask(), p.getName(), cond.getDescription()});
                    }
                } catch (PolicyException pe) {
                    m_logger.print(1, "INVALID CLOSE MASK Pattern: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getCloseMask(), p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("TEXT")) {
                // Output text has bare <NAME> references rewritten to <$NAME> by normVariables.
                cond.setSetText(normVariables(val));
            } else if (param.equalsIgnoreCase("DURATION")) {
                //check if there is any NUMBER of OVO agents count conditions?
                cond.setSilenceCount((long) Condition.getDouble(val));
            } else if (param.equalsIgnoreCase("HELPTEXT")) {
                cond.setHelptext(val);
            } else if (param.equalsIgnoreCase("HELP")) {
                cond.setHelptextId(val);
            } else if (param.equalsIgnoreCase("OPACTION")) {
                //TODO support OVO variable -e.g  OPCMSG
                if (val.indexOf("ACTIONNODE IP") != -1) {
                    // Drops the ACTIONNODE clause together with the character before its leading
                    // space, which after quote removal is the command's closing quote: OPACTION
                    // "cmd" ACTIONNODE IP followed by a node leaves cmd.
                    val = val.substring(0, val.indexOf(" ACTIONNODE IP") - 1);
                }
                cond.setOpAction(val);
                // Logged at level 1 so each converted operator action is listed for a manual
                // check; the output text serves as the condition label here.
                m_logger.print(1, "CHECK Operator Action: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getOpAction(), p.getName(), cond.getSetText()});
            } else if (param.equalsIgnoreCase("AUTOACTION")) {
                if (val.indexOf("ACTIONNODE IP") != -1) {
                    val = val.substring(0, val.indexOf(" ACTIONNODE IP") - 1);
                }
                if (val.indexOf("ANNOTATE ACK") != -1) {
                    // The same trimming is applied to an ANNOTATE ACK clause after the ACTIONNODE
                    // one, so both can be removed from one value.
                    val = val.substring(0, val.indexOf(" ANNOTATE ACK") - 1);
                }

                cond.setAutoAction(val);
                m_logger.print(1, "CHECK Auto Action: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getAutoAction(), p.getName(), cond.getSetText()});
            } else if (param.equalsIgnoreCase("APPLICATION")) {
                // Unlike OBJECT, APPLICATION and MSGGRP set output values whether or not a SET
                // line has been seen.
                cond.setSetApplication(normVariables(removeQuotes(val)));
            } else if (param.equalsIgnoreCase("MSGGRP")) {
                cond.setSetGroup(normVariables(removeQuotes(val)));
            } else if (param.equalsIgnoreCase("MSGKEY")) {
                val = normVariables(val);
                cond.setKey(val);
            } else if (param.equalsIgnoreCase("SERVERLOGONLY")) {
                // SERVERLOGONLY carries no value; it only sets the insert-closed flag to 1.
                cond.setInsertClosed(1);
            } else if (param.equalsIgnoreCase("NODE IP 0.0.0.0")) {
                if (setSectionOfCondition) {
                    cond.setSetNode(normVariables(removeQuotes(val)));
                }
            } else if (param.startsWith("NODE IP")) {
                if (setSectionOfCondition) {
                    cond.setSetNode(normVariables(removeQuotes(val)));
                }
            } else if (param.equalsIgnoreCase("SUPP_DUPL_COND")) {
                // SUPP_DUPL_COND is not converted here; its value is dropped and a warning is
                // logged.
                m_logger.print(1, "Unsupported SUPP_DUPL_COND for policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription()});
            } else if (param.equalsIgnoreCase("SERVICE_NAME")) {
                val = normVariables(val);
                // Unlike the other branches that use cond, this one checks it for null, so a
                // SERVICE_NAME line before the first DESCRIPTION is skipped silently.
                if (cond != null) {
                    // Slot 1 of the custom attributes is reserved for SERVICE_NAME=value; a later
                    // SERVICE_NAME line overwrites it, and putCondition fills it from the policy
                    // only when it is still empty.
                    cond.getCustomAttributes().set(1, param + "=" + val); // CA2
                    m_logger.print(2, "SERVICE_NAME attribute is now mapped to CA2 in policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("MSGTYPE")) {
                val = normVariables(val);
                // Slot 0 is reserved for MSGTYPE=value; addCustomAttribute does not touch slots 0
                // and 1.
                cond.getCustomAttributes().set(0, param + "=" + val); // CA1
                m_logger.print(2, "MSGTYPE attribute is now mapped to CA1 in policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription()});

            } else if (param.startsWith("CUSTOM")) {
                // The whole line is normalised and re-split with processQuoted rather than using
                // param and val, so the name and the value are separate tokens.
                String line = normVariables(str);
                StrUtils su = new StrUtils();
                String[] params = su.processQuoted(line);
                // Exactly three tokens with CUSTOM first are accepted; the name and value are
                // unquoted and stored as name=value in the first free slot.
                if (params.length == 3 && "CUSTOM".equals(params[0])) {
                    String caName = su.removeQuotes(params[1]);
                    String caValue = su.removeQuotes(params[2]);

                    final int res = addCustomAttribute(cond, caName, caValue);
                    if (res < 0) {
                        // A negative result means slots 2 to 14 are all taken, so the attribute is
                        // dropped.
                        m_logger.print(1, "Failed to set custom attribute: " + str + " in policy ({0}), condition ({1})  . No more free slots", new String[]{p.getName(), cond.getDescription()});
                    }
                } else {
                    m_logger.print(1, "Failed to parse custom attribute: " + str, new String[]{p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("TROUBLETICKET")) {
                //convert to CA
                if (val == null) val = "";
                // TROUBLETICKET becomes the custom attribute TROUBLETICKET=value, and a bare
                // TROUBLETICKET line gives TROUBLETICKET= with an empty value.
                int res = addCustomAttribute(cond, "TROUBLETICKET", val);
                if (res < 0) {
                    m_logger.print(1, "Failed to set TROUBLETICKET attribute: " + str + " in policy ({0}), condition ({1}). No more free slots", new String[]{p.getName(), cond.getDescription()});
                }


            } else if (param.startsWith("INSTRUCTION_TEXT_INTERFACE")) {
                try {
                    StrUtils su = new StrUtils();
                    String[] params = su.processQuoted(str);
                    // The interface name is the second token of the line; a line with fewer tokens
                    // throws here and is only logged.
                    String IIName = su.removeQuotes(params[1]);

                    // Starts a fresh instruction action, replacing any earlier one, as
                    // <$INSTRUCTION_SERVER>iiname=NAME, then appends the parameters registered for
                    // NAME if there are any.
                    cond.setInstructionAction("<$INSTRUCTION_SERVER>iiname=" + IIName);
                    if (m_instrInterfaces.get(IIName) != null && m_instrInterfaces.get(IIName).length() > 0) {
                        cond.setInstructionAction(cond.getInstructionAction() + m_instrInterfaces.get(IIName));
                    }

                } catch (Throwable t) {
                    m_logger.print(1, "Failed to set INSTRUCTION_ACTION in policy ({0}), condition ({1}) -- " + str, new String[]{p.getName(), cond.getDescription()});
                }

            } else if (param.startsWith("INSTRUCTION_PARAMETERS")) {
                try {
                    int pstart = 1;
                    // Numbering continues after the last &pN already in the action, so parameters
                    // from several lines and from the registered interface do not reuse a number;
                    // an action ending in &p2=x gives pstart 3.
                    pstart = getNextInstructionParameterNumber(cond.getInstructionAction());
                    StringBuffer sb = packInstructionParameters(str, pstart,m_logger, p, cond);
                    cond.setInstructionAction(cond.getInstructionAction() + sb.toString());
                } catch (Throwable t) {
                    m_logger.print(1, "Failed to set INSTRUCTION parameters in policy ({0}), condition ({1}) -- " + str + "\n{2}", new String[]{p.getName(), cond.getDescription(), t.getMessage()});
                }
            }
        }
        // The last condition has no following DESCRIPTION to close it, so it is added here.
        putCondition(conds,cond);
        return conds;
    }

    /**
     * Reads the number after the last &p and returns one more; null, empty text, or text whose
     * last & is not before its last = gives 1. E.g. iiname=X&p1=a&p2=b yields tail 2 and result 3;
     * the two characters skipped after the & are the &p prefix.
     */
    public static int getNextInstructionParameterNumber(String instrAction) throws Exception {
        //find last parameter and get next
        int pstart = 1;
        if (instrAction != null && instrAction.length() != 0) {
            try {
                int posLa = instrAction.lastIndexOf('&');
                int posEq = instrAction.lastIndexOf('=');
                if (posLa > -1 && posLa < posEq) {
                    String tail = instrAction.substring(posLa + 2, posEq);
                    pstart = Integer.parseInt(tail) + 1;
                }
            } catch (Throwable t) {
                // Any failure, such as a non-numeric tail, is rethrown as a checked Exception
                // without the cause; both callers catch it and log.
                throw new Exception("Failed during parsing INSTRUCTION_ACTION parameter number");
            }
        }
        return pstart;
    }

    /**
     * Turns a parameter line into &pN=value pairs numbered from pstart. Each token is unquoted,
     * has its variables normalised and renamed, and is then URL-encoded; tokens holding a $ go
     * through replaceInstructionVariables so variable tokens stay readable after encoding.
     */
    private static StringBuffer packInstructionParameters(String str, int pstart, SALogger m_logger, AbstractPolicy p, AbstractCondition c) {
        final StrUtils su = new StrUtils();
        final String[] arr = su.processQuoted(str);
        String[] params = null;
        // A line of exactly two tokens whose first is INSTR_INTERF_CALL carries all parameters in
        // its quoted second token, which is split again; any other line uses its own tokens as the
        // parameters.
        if (arr.length == 2 && "INSTR_INTERF_CALL".equalsIgnoreCase(arr[0])) {
            params = su.processQuoted(su.removeQuotes(arr[1]));
        } else {
            params = arr;
        }

        StringBuffer sb = new StringBuffer();
        // Parameter numbers follow token positions, e.g. pstart 3 with two tokens gives &p3=...
        // and &p4=....
        for (int jj = 0; jj < params.length; jj++) {
            String parameter = su.removeQuotes(params[jj]);

            parameter = normVariables(parameter);
            // TODO call replace variables from INSTRUCTION!!!
            parameter = replaceOVOVars(parameter);
            parameter = replaceSNMP_OVOVars(parameter);
            // The $ test runs after normVariables has turned bare <NAME> into <$NAME>, so any
            // variable reference takes the branch that keeps it readable.
            if (parameter.indexOf('$') != -1) {
                parameter = replaceInstructionVariables(parameter, m_logger,p,c);
                sb.append("&p").append(jj + pstart).append('=').append(parameter);
            } else {
                try {
                    // Plain values are encoded whole, e.g. a b becomes a+b.
                    sb.append("&p").append(jj + pstart).append('=').append(URLEncoder.encode(parameter, UTF_8));
                } catch (UnsupportedEncodingException e) {
                    //never
                }
            }
        }
        return sb;
    }

    /**
     * Matches $OPC_CUSTOM[name] and captures name, a run of non-whitespace characters other than
     * square brackets.
     */
    static Pattern p = Pattern.compile("\\Q$OPC_CUSTOM[\\E([\\S&&[^\\]\\[]]+)\\]");
    /**
     * Matches <$OPTION(name)> and captures name, a run of non-whitespace characters.
     */
    static Pattern p1 = Pattern.compile("\\Q<$OPTION(\\E([\\S]+)\\Q)>\\E");
    /**
     * Matches any <$name> token whose name has no whitespace or >; used to register existing
     * variables so encoding does not change them.
     */
    static Pattern p2 = Pattern.compile("\\Q<$\\E([\\S&&[^\\>]]+)\\>");

    /**
     * Variables with no counterpart here, mapped to text that keeps the name but replaces the $
     * with --, so the result no longer reads as a variable and the supported renames later do not
     * match it. The insertion order of this LinkedHashMap is the order in which
     * replaceInstructionVariables tries the keys.
     */
    public static Map<String, String> unsupportedKeys = new LinkedHashMap<String, String>();

    static {
        // Longer keys go in before their prefixes, e.g. .AUTOMATIC.NODE before .AUTOMATIC, so the
        // warning names the most specific variable; once replaced, the $ is gone and the shorter
        // key no longer matches at that spot.
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC.ACKNOWLEDGE", "--OPC_MSG.ACTIONS.AUTOMATIC.ACKNOWLEDGE");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC.ANNOTATION", "--OPC_MSG.ACTIONS.AUTOMATIC.ANNOTATION");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC.COMMAND", "--OPC_MSG.ACTIONS.AUTOMATIC.COMMAND");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC.NODE", "--OPC_MSG.ACTIONS.AUTOMATIC.NODE");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC.STATUS", "--OPC_MSG.ACTIONS.AUTOMATIC.STATUS");

        //move automatic to top - substitute
        unsupportedKeys.put("$OPC_MSG.ACTIONS.AUTOMATIC", "--OPC_MSG.ACTIONS.AUTOMATIC");

        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR.ACKNOWLEDGE", "--OPC_MSG.ACTIONS.OPERATOR.ACKNOWLEDGE");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR.ANNOTATION", "--OPC_MSG.ACTIONS.OPERATOR.ANNOTATION");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR.COMMAND", "--OPC_MSG.ACTIONS.OPERATOR.COMMAND");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR.NODE", "--OPC_MSG.ACTIONS.OPERATOR.NODE");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR.STATUS", "--OPC_MSG.ACTIONS.OPERATOR.STATUS");
        //move top
        unsupportedKeys.put("$OPC_MSG.ACTIONS.OPERATOR", "--OPC_MSG.ACTIONS.OPERATOR");

        unsupportedKeys.put("$OPC_MSG.ACTIONS.TROUBLE_TICKET.ACKNOWLEDGE", "--OPC_MSG.ACTIONS.TROUBLE_TICKET.ACKNOWLEDGE");
        unsupportedKeys.put("$OPC_MSG.ACTIONS.TROUBLE_TICKET.STATUS", "--OPC_MSG.ACTIONS.TROUBLE_TICKET.STATUS");

        //move to top
        unsupportedKeys.put("$OPC_MSG.ANNOTATIONS", "--OPC_MSG.ANNOTATION");

        unsupportedKeys.put("$OPC_MSG.ATTRIBUTES", "--OPC_MSG.ATTRIBUTES");
        unsupportedKeys.put("$OPC_MSG.ESCALATION.TO", "--OPC_MSG.ESCALATION.TO");
        unsupportedKeys.put("$OPC_MSG.ESCALATION.BY", "--OPC_MSG.ESCALATION.BY");
        unsupportedKeys.put("$OPC_MSG.ESCALATION.TIME", "--OPC_MSG.ESCALATION.TIME");

        unsupportedKeys.put("$OPC_MSG.INSTRUCTIONS", "--OPC_MSG.INSTRUCTIONS");
        unsupportedKeys.put("$OPC_MSG.NO_OF_ANNOTATIONS", "--OPC_MSG.NO_OF_ANNOTATIONS");
        unsupportedKeys.put("$OPC_MSG.ORIG_TEXT", "--OPC_MSG.ORIG_TEXT");
        unsupportedKeys.put("$OPC_MSG.OWNER", "--OPC_MSG.OWNER");

        // These must be defused before the supported $OPC_MSG.SERVICE rename, which would
        // otherwise turn the prefix of $OPC_MSG.SERVICE.MAPPED_SVCS into <$SERVICE_NAME>.
        unsupportedKeys.put("$OPC_MSG.SERVICE.MAPPED_SVC_COUNT", "--OPC_MSG.SERVICE.MAPPED_SVC_COUNT");
        unsupportedKeys.put("$OPC_MSG.SERVICE.MAPPED_SVC[n]", "--OPC_MSG.SERVICE.MAPPED_SVC[");
        unsupportedKeys.put("$OPC_MSG.SERVICE.MAPPED_SVCS", "--OPC_MSG.SERVICE.MAPPED_SVCS");

        unsupportedKeys.put("$OPC_MSG.TEXT[n]", "--OPC_MSG.TEXT[");
        unsupportedKeys.put("$OPC_MSG.TIME_OWNED", "--OPC_MSG.TIME_OWNED");
        unsupportedKeys.put("$OPC_MSG.TYPE", "--OPC_MSG.TYPE");


        unsupportedKeys.put("$OPC_EXACT_SELECTED_NODE_LABELS", "--OPC_EXACT_SELECTED_NODE_LABELS");
        unsupportedKeys.put("$OPC_GUI_CLIENT_WEB", "--OPC_GUI_CLIENT_WEB");
        unsupportedKeys.put("$OPC_GUI_CLIENT", "--OPC_GUI_CLIENT");
        unsupportedKeys.put("$OPC_NODE_LABELS", "--OPC_NODE_LABELS");
        unsupportedKeys.put("$OPC_USER", "--OPC_USER");
        unsupportedKeys.put("$OPC_NODES", "--OPC_NODES");
        unsupportedKeys.put("$OPC_MSGIDS_PEND", "--OPC_MSGIDS_PEND");
        unsupportedKeys.put("$OPC_MSGIDS_HIST", "--OPC_MSGIDS_HIST");
        unsupportedKeys.put("$OPC_MSGIDS_ACT", "--OPC_MSGIDS_ACT");
        unsupportedKeys.put("$OPC_MSG_GEN_NODES", "--OPC_MSG_GEN_NODES");
        unsupportedKeys.put("$OPC_MSG_NODES", "--OPC_MSG_NODES");
        unsupportedKeys.put("$OPC_EXT_NODES", "--OPC_EXT_NODES");
        unsupportedKeys.put("$OPC_ENV(", "--OPC_ENV(");


    }


    /**
     * URL-encoded form of each supported variable token mapped back to the token, e.g.
     * %3C%24HOST%3E back to <$HOST>; used after encoding a parameter to put the tokens back.
     */
    public static Map<String, String> supportedUrlEnc = new HashMap<String, String>();

    static {
        try {
            supportedUrlEnc.put(URLEncoder.encode("<$HOST>", UTF_8), "<$HOST>");
            supportedUrlEnc.put(URLEncoder.encode("<$GROUP>", UTF_8), "<$GROUP>");
            supportedUrlEnc.put(URLEncoder.encode("<$APPLICATION>", UTF_8), "<$APPLICATION>");
            supportedUrlEnc.put(URLEncoder.encode("<$OBJECT>", UTF_8), "<$OBJECT>");
            supportedUrlEnc.put(URLEncoder.encode("<$SOURCE>", UTF_8), "<$SOURCE>");
            supportedUrlEnc.put(URLEncoder.encode("<$IID>", UTF_8), "<$IID>");
            supportedUrlEnc.put(URLEncoder.encode("<$IID>", UTF_8), "<$IID>");
            supportedUrlEnc.put(URLEncoder.encode("<$TIME_STR>", UTF_8), "<$TIME_STR>");
            supportedUrlEnc.put(URLEncoder.encode("<$DUPLICATES>", UTF_8), "<$DUPLICATES>");
            supportedUrlEnc.put(URLEncoder.encode("<$STIME_STR>", UTF_8), "<$STIME_STR>"); //LAST_RECEIVED
            supportedUrlEnc.put(URLEncoder.encode("<$KEY>", UTF_8), "<$KEY>");
            supportedUrlEnc.put(URLEncoder.encode("<$FTIME_STR>", UTF_8), "<$FTIME_STR>");
            supportedUrlEnc.put(URLEncoder.encode("<$SERVICE_NAME>", UTF_8), "<$SERVICE_NAME>");
            supportedUrlEnc.put(URLEncoder.encode("<$SEVERITY>", UTF_8), "<$SEVERITY>");
            supportedUrlEnc.put(URLEncoder.encode("<$TEXT>", UTF_8), "<$TEXT>");
            supportedUrlEnc.put(URLEncoder.encode("<$BOOM_SERVER>", UTF_8), "<$BOOM_SERVER>");

        } catch (UnsupportedEncodingException e) {
            //never
            e.printStackTrace();
        }
    }

    /**
     * Rewrites variable syntaxes in one instruction parameter into <$NAME> tokens, then
     * URL-encodes the parameter while leaving those tokens readable. The passes run in order:
     * $OPC_CUSTOM[..] and <$OPTION(..)> forms become <$NAME>, existing <$NAME> tokens are
     * registered, unsupported variables are defused with a warning, known $OPC_ names are renamed,
     * and the text is encoded with each registered token restored.
     */
    private static String replaceInstructionVariables(String parameter, SALogger sl, AbstractPolicy ap, AbstractCondition cond) {


        // A per-call copy, so names registered for this parameter do not leak into the static
        // supportedUrlEnc.
        Map<String, String> caNE = new HashMap<String, String>();
        caNE.putAll(supportedUrlEnc);


        Matcher m = p.matcher(parameter);

        // Each found name has all its occurrences replaced, so the matcher is rebuilt on the
        // changed text and the loop ends when no $OPC_CUSTOM[...] is left, e.g. $OPC_CUSTOM[ENV]
        // becomes <$ENV>.
        while (m.find()) {
            String ca_name = m.group(1);
            String replacement = "<$" + ca_name + ">";
            try {
                caNE.put(URLEncoder.encode(replacement, UTF_8), replacement);
            } catch (UnsupportedEncodingException e) {
                //never reached
            }
            parameter = parameter.replace("$OPC_CUSTOM[" + ca_name + "]", replacement);
            m = p.matcher(parameter);
        }

        m = p1.matcher(parameter);

        // Same scheme for <$OPTION(name)>, e.g. <$OPTION(port)> becomes <$port>.
        while (m.find()) {
            String ca_name = m.group(1);
            String replacement = "<$" + ca_name + ">";
            try {
                caNE.put(URLEncoder.encode(replacement, UTF_8), replacement);
            } catch (UnsupportedEncodingException e) {
                //never reached
            }
            parameter = parameter.replace("<$OPTION(" + ca_name + ")>", replacement);
            m = p1.matcher(parameter);
        }

        m = p2.matcher(parameter);

        int start = 0;
        // Existing tokens are replaced by themselves, leaving the text unchanged, so the search
        // moves on from the previous match end instead of restarting, which would find the same
        // token again and again.
        while (m.find(start)) {
            start = m.end();
            String ca_name = m.group(1);
            String replacement = "<$" + ca_name + ">";
            try {
                caNE.put(URLEncoder.encode(replacement, UTF_8), replacement);
            } catch (UnsupportedEncodingException e) {
                //never reached
            }
            parameter = parameter.replace("<$" + ca_name + ">", replacement);
        }

        // Each unsupported key present is replaced everywhere and logged once per parameter with
        // the policy and condition names, or test where those are null.
        Iterator<Map.Entry<String, String>> itu = unsupportedKeys.entrySet().iterator();
        while (itu.hasNext()) {
            Map.Entry<String, String> en = itu.next();
            if (parameter.contains(en.getKey())) {
                parameter = parameter.replace(en.getKey(), en.getValue());
                String pname = "test";
                String condName = "test";
                if (ap != null) {
                    pname = ap.getName();
                }
                if (cond != null) {
                    condName = cond.getDescription();
                }
                sl.print(1, "WARNING: Unsupported variable: ({0}) replaced with: ({1}) in policy ({2}), condition ({3}) ", new String[]{en.getKey(), en.getValue(), pname, condName});
            }
        }


        // Plain $OPC_ names are mapped onto target variables, e.g. $OPC_MSG.NODE becomes <$HOST>;
        // both $OPC_MSG.MSG_ID and $OPC_MSG_IDS map to <$IID>.
        parameter = parameter.replace("$OPC_MSG.NODE", "<$HOST>");
        parameter = parameter.replace("$OPC_MSG.GROUP", "<$GROUP>");
        parameter = parameter.replace("$OPC_MSG.APPLICATION", "<$APPLICATION>");
        parameter = parameter.replace("$OPC_MSG.OBJECT", "<$OBJECT>");
        parameter = parameter.replace("$OPC_MSG.SOURCE", "<$SOURCE>");
        parameter = parameter.replace("$OPC_MSG.MSG_ID", "<$IID>");
        parameter = parameter.replace("$OPC_MSG_IDS", "<$IID>");
        parameter = parameter.replace("$OPC_MSG.CREATED", "<$TIME_STR>");
        parameter = parameter.replace("$OPC_MSG.DUPLICATES", "<$DUPLICATES>");
        parameter = parameter.replace("$OPC_MSG.LAST_RECEIVED", "<$STIME_STR>"); //LAST_RECEIVED
        parameter = parameter.replace("$OPC_MSG.MSG_KEY", "<$KEY>");
        parameter = parameter.replace("$OPC_MSG.RECEIVED", "<$FTIME_STR>");
        parameter = parameter.replace("$OPC_MSG.SERVICE", "<$SERVICE_NAME>");
        parameter = parameter.replace("$OPC_MSG.SEVERITY", "<$SEVERITY>");
        parameter = parameter.replace("$OPC_MSG.TEXT", "<$TEXT>");
        parameter = parameter.replace("$OPC_MGMTSV", "<$BOOM_SERVER>");

        try {
            // Encoding turns <, $ and > into percent escapes; replacing each registered encoded
            // token by its raw form then restores only those variables, e.g. host <$HOST> is
            // encoded to host+%3C%24HOST%3E and restored to host+<$HOST>.
            parameter = URLEncoder.encode(parameter, UTF_8);
            Iterator<Map.Entry<String, String>> it = caNE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                parameter = parameter.replace(entry.getKey(), entry.getValue());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return parameter;
    }

    /**
     * Finishes a Condition and adds it: the policy-level service name fills slot 1 only when the
     * condition has none, then header defaults and the deduplication mode are applied. A null cond
     * adds nothing.
     */
    private void putCondition(Conditions conds, Condition cond) {
         if (cond != null) {
             if (m_globalServiceName != null) {
                 String serviceNameInCond = cond.getCustomAttributes().get(1);//TODO check this in case of CONFLICT 
                 if (serviceNameInCond == null || serviceNameInCond.length() == 0) {
                     cond.getCustomAttributes().set(1, "SERVICE_NAME=" + m_globalServiceName); // CA2
                 }
             }
             setDefaults(cond, m_headerAsMap);
             conds.addCondition(cond);
         }
     }

    /**
     * Builds a Policy from m_monitor with the same line splitting as createConditions. Reset
     * starts true and key, application and group start empty so a policy without those lines still
     * has values; version, syntax, separator and spiName are set after the loop.
     */
    public Policy createPolicy(String spiName) {
        Policy p = Policy.createNewPolicy();
        p.setReset(true);
        p.setKey("");
        p.setSetApplication("");
        p.setSetGroup("");
        for (int i = 0; i < m_monitor.size(); i++) {
            String param = null;
            String val = null;
            String str = m_monitor.get(i);
            if (str.indexOf('"') != -1) {
                int posOfLastSpace = str.indexOf('"');
                param = str.substring(0, posOfLastSpace).trim();
                val = str.substring(posOfLastSpace).trim();
                if (val.endsWith("\"")) {
                    m_logger.print(3, param + " -> " + val);
                } else {
                    int posend = val.lastIndexOf('"');
                    // not support embedded \"
                    if (posend > 1 && val.charAt(posend - 1) != '\\') {
                        val = val.substring(0, posend + 1);
                    } else {
                        // This continuation stops at the first line ending in a quote, escaped or
                        // not, and has no ICASE or ANNOTATE ACK handling.
                        while (!val.endsWith("\"")) {
                            val = val + "\n" + m_monitor.get(++i);
                        }
                    }
                    m_logger.print(3, param + " -> " + val);
                }
                // An empty quoted value is skipped with its keyword, as in createConditions.
                if (val.length() < 3) {
                    continue;
                }
                //remove quotes
                val = val.substring(1, val.length() - 1);
            } else {
                int posOfLastSpace = str.lastIndexOf(' ');
                if (posOfLastSpace == -1) {
                    param = str;
                    m_logger.print(3, param + " -> !YES!");
                } else {
                    param = str.substring(0, posOfLastSpace).trim();
                    val = str.substring(posOfLastSpace).trim();
                    m_logger.print(3, param + " -> " + val);
                }
            }
            if (val != null) {
                val = val.replace("\\\"", "\"");
                val = val.replace("\\\\", "\\");
            }
            if (param.equalsIgnoreCase("DESCRIPTION")) {
                p.setDescription(val);
            } else if (param.equalsIgnoreCase("INTERVAL")) {
                // Intervals that parse to under 60 seconds become 5m; see parseInterval.
                parseInterval(p, val);
            } else if (param.equalsIgnoreCase("MAXTHRESHOLD") || param.equalsIgnoreCase("MINTHRESHOLD")) {
                // The policy type is the keyword itself, MAXTHRESHOLD or MINTHRESHOLD, in the case
                // it was written; the value on the line is not used.
                p.setType(param);
            } else if (param.equalsIgnoreCase("APPLICATION")) {
                p.setSetApplication(val);
            } else if (param.equalsIgnoreCase("MSGGRP")) {
                p.setSetGroup(val);
            } else if (param.equalsIgnoreCase("MSGKEY")) {
                p.setKey(val);
            } else if (param.equalsIgnoreCase("MONPROG")) {
                // MONPROG stores the program with call type EXEC; EXTERNAL sets call type EXTERNAL
                // with an empty program.
                p.setMonprog(val);
                p.setCallType("EXEC");
            } else if (param.equalsIgnoreCase("EXTERNAL")) {
                p.setMonprog("");
                p.setCallType("EXTERNAL");
            } else if (param.equalsIgnoreCase("ADVMONITOR") || param.equalsIgnoreCase("MONITOR")) {
                // The name comes from the policy keyword line, with whitespace and punctuation
                // other than . and - turned into underscores.
                p.setName(normalizePolicyName(val));
            } else if (param.equalsIgnoreCase("GEN_ALWAYS")) {
                // GEN_ALWAYS switches off the reset flag set before the loop.
                p.setReset(false);
            } else if (param.equalsIgnoreCase("SERVICE_NAME")) {
                // Not stored on the policy: kept on the converter for putCondition to copy into
                // conditions later.
                m_globalServiceName = normVariables(val);
            }

        }
        p.setVersion("1.0");
        p.setSpiName(spiName);
        p.setSeparator("\u25ba");
        p.setSyntax("1");
        return p;
    }

    /**
     * Builds a MsgPolicy from m_monitor, taking its name and kind from the OPCMSG, LOGFILE, SNMP
     * or SCHEDULE keyword line. Log-file keywords build a newline-separated monitor program
     * string; SCHEDULE keywords set a program, add condition lines to m_conditions and collect
     * minute, hour, weekday and month-day fields that become an interval string at the end.
     * createMsgConditions reads the flags set here, so this must run first; calling it twice
     * appends the added condition lines twice.
     */
    public MsgPolicy createMsgPolicy(String spiName) {
        // Flags are cleared so a policy without SNMP or SCHEDULE does not inherit them from an
        // earlier call.
        m_isSCHEDULE = false;
        m_isSNMP = false;

        String intervalMIN = "";
        String intervalHRS = "";
        String intervalWDA = "";
        String intervalMDA = "";

        MsgPolicy p = MsgPolicy.createNewPolicy();
        // The name stays null unless a keyword line supplies one.
        p.setName(null);
        m_logger.printStringDirect("\n");
        // Lines are split as in createPolicy; the index can jump ahead for multi-line values, and
        // the FAILURE branch ends the loop early.
        for (int i = 0; i < m_monitor.size(); i++) {
            String param = null;
            String val = null;
            String str = m_monitor.get(i);
            if (str.indexOf('"') != -1) {
                int posOfLastSpace = str.indexOf('"');
                param = str.substring(0, posOfLastSpace).trim();
                val = str.substring(posOfLastSpace).trim();
                if (val.endsWith("\"")) {
                    m_logger.print(3, param + " -> " + val);
                } else {
                    int posend = val.lastIndexOf('"');
                    // not support embedded \"
                    if (posend > 1 && val.charAt(posend - 1) != '\\') {
                        val = val.substring(0, posend + 1);
                    } else {
                        while (!val.endsWith("\"")) {
                            val = val + "\n" + m_monitor.get(++i);
                        }
                    }
                    m_logger.print(3, param + " -> " + val);
                }
                if (val.length() < 3) {
                    continue;
                }
                //remove quotes
                val = val.substring(1, val.length() - 1);
            } else {
                int posOfLastSpace = str.lastIndexOf(' ');
                if (posOfLastSpace == -1) {
                    param = str;
                    m_logger.print(3, param + " -> !YES!");
                } else {
                    param = str.substring(0, posOfLastSpace).trim();
                    val = str.substring(posOfLastSpace).trim();
                    m_logger.print(3, param + " -> " + val);
                }
            }
            if (val != null) {
                val = val.replace("\\\"", "\"");
                val = val.replace("\\\\", "\\");
            }
            if (param.equalsIgnoreCase("DESCRIPTION")) {
                p.setDescription(val);
            } else if (param.equalsIgnoreCase("OPCMSG") || param.equalsIgnoreCase("LOGFILE") || param.equalsIgnoreCase("SNMP") || param.equalsIgnoreCase("SCHEDULE")) {
                p.setName(normalizePolicyName(val));
                if (param.equalsIgnoreCase("SNMP")) {
                    m_isSNMP = true;
                }
                if (param.equalsIgnoreCase("SCHEDULE")) {
                    m_isSCHEDULE = true;
                }
            } else if (param.equalsIgnoreCase("LOGPATH")) {
                // check pattern matches <` ... `>
                if (val.startsWith("<`") && val.endsWith("`>")) {
                    // The text between <` and `> is trimmed and wrapped, e.g. <`ls /x`> gives
                    // <$LOGFILES(ls /x)>.
                    val = val.substring(2, val.length() - 2);
                    val = "<$LOGFILES(" + val.trim() + ")>";
                } else {
                    try {
                        StrUtils su = new StrUtils();
                        String[] files = su.processQuoted(val);
                        // When processQuoted yields more than one token, the non-empty unquoted
                        // tokens are joined with | and the trailing | is cut; a single token, or a
                        // parse error, leaves val as it was.
                        if (files.length > 1) {
                            StringBuffer logfiles = new StringBuffer();
                            for (int z = 0; z < files.length; z++) {
                                if (files[z] != null) {
                                    String pathLF = su.removeQuotes(files[z].trim());
                                    if (pathLF.length() != 0) {
                                        logfiles.append(pathLF).append('|');
                                    }
                                }
                            }
                            val = logfiles.toString();
                            if (val.endsWith("|")) {
                                val = val.substring(0, val.length() - 1);
                            }
                        }
                    } catch (Throwable t) {
                        //IGNORE
                    }
                }
                // The monitor program is a newline-separated list: the monitor class, the path
                // value, then two .* lines; the keywords below append to it or insert into it by
                // position, so LOGPATH must come before them.
                p.setMonprog("com.britevio.agent.monitors.MPathLogFileMonitor\n" + val + "\n.*\n.*");
                p.setCallType("JAVA");
            } else if (param.equalsIgnoreCase("INTERVAL")) {
                parseInterval(p, val);
            } else if (param.equals("ALWAYS_FROM_BEGIN")) {
                // Only log-file programs change. With nothing after the two .* lines the start
                // mode is appended; otherwise it fills the empty line EXEFILE leaves after them,
                // e.g. ...\n.*\n.*\n\nexe becomes ...\n.*\n.*\nFROM_START\nexe.
                if (p.getMonprog().startsWith("com.britevio.agent.monitors.MPathLogFileMonitor")) {
                    if (p.getMonprog().endsWith("\n.*\n.*")) {
                        p.setMonprog(p.getMonprog() + "\nFROM_START");
                    } else {
                        p.setMonprog(p.getMonprog().replace("\n.*\n.*\n", "\n.*\n.*\nFROM_START"));
                    }
                }
            } else if (param.equals("FROM_LAST_POS")) {
                if (p.getMonprog().startsWith("com.britevio.agent.monitors.MPathLogFileMonitor")) {
                    if (p.getMonprog().endsWith("\n.*\n.*")) {
                        p.setMonprog(p.getMonprog() + "\nFROM_LAST");
                    } else {
                        p.setMonprog(p.getMonprog().replace("\n.*\n.*\n", "\n.*\n.*\nFROM_LAST"));
                    }
                }
            } else if (param.equals("FIRST_FROM_BEGIN")) {
                // FIRST_FROM_BEGIN is handled exactly like FROM_LAST_POS and a warning is logged.
                if (p.getMonprog().startsWith("com.britevio.agent.monitors.MPathLogFileMonitor")) {
                    if (p.getMonprog().endsWith("\n.*\n.*")) {
                        p.setMonprog(p.getMonprog() + "\nFROM_LAST");
                    } else {
                        p.setMonprog(p.getMonprog().replace("\n.*\n.*\n", "\n.*\n.*\nFROM_LAST"));
                    }
                }
                m_logger.print(1, "FIRST_FROM_BEGIN keyword unsupported. Replaced with FROM_LAST. Policy: ({0})}", new String[]{p.getName()});
            } else if (param.equals("EXEFILE")) {
                // EXEFILE without an earlier LOGPATH first creates a log-file program with an
                // empty path line.
                if (p.getMonprog().length() == 0) {
                    p.setMonprog("com.britevio.agent.monitors.MPathLogFileMonitor" + "\n" + "" + "\n" + ".*" + "\n" + ".*");
                    p.setCallType("JAVA");
                }
                if (p.getMonprog().startsWith("com.britevio.agent.monitors.MPathLogFileMonitor")) {
                    // After a start-mode line the executable follows directly; without one an
                    // empty line is kept before it so the executable sits at the same position,
                    // and a later start-mode keyword fills that line.
                    if (p.getMonprog().endsWith("\nFROM_START") || p.getMonprog().endsWith("\nFROM_LAST")) {
                        p.setMonprog(p.getMonprog() + "\n" + removeQuotes(val));
                    } else {
                        p.setMonprog(p.getMonprog() + "\n" + "" + "\n" + removeQuotes(val));
                    }
                }
                m_logger.print(1, "LogFileMonitor executable needs to be checked:({0}) Policy: ({1})}", new String[]{val, p.getName()});
            } else if (param.equalsIgnoreCase("READFILE")) {
                // READFILE overwrites the path line at index 1 and rebuilds the program with
                // newlines; the program must already have at least two lines, as LOGPATH or
                // EXEFILE leave it, or arr[1] throws.
                String[] arr = p.getMonprog().split("\n");
                String oldval = arr[1];
                arr[1] = removeQuotes(val);
                p.setMonprog("");
                for (int k = 0; k < arr.length; k++) {
                    p.setMonprog(p.getMonprog() + arr[k]);
                    if (k < arr.length - 1) {
                        p.setMonprog(p.getMonprog() + "\n");
                    }
                }
                m_logger.print(1, "LOGPATH: ({0}) replaced with READFILE: ({1}) in policy ({2})", new String[]{oldval, val, p.getName()});
            } else if (param.equalsIgnoreCase("APPLICATION")) {
                p.setSetApplication(val);
            } else if (param.equalsIgnoreCase("MSGGRP")) {
                p.setSetGroup(val);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("SCHEDPROG")) {
                // An absolute program path gets # in front; the call type becomes NAGIN with
                // interval 5m, which the schedule translation at the end of this method
                // overwrites.
                p.setMonprog(removeQuotes(val));
                if (p.getMonprog().startsWith("/")) {
                    p.setMonprog("#" + p.getMonprog());
                }
                p.setCallType("NAGIN");
                p.setIntervalStr("5m");
                // A STOP condition is added straight to the policy, not to m_conditions; if
                // m_conditions stays empty, createMsgConditions returns these conditions as they
                // are.
                MsgCondition suppressAll = MsgCondition.getNew(1);
                suppressAll.setDescription("Suppress All messages");
                suppressAll.setSetSeverity("unknown");
                suppressAll.setActionType("STOP");
                p.getConditions().addCondition(suppressAll);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("SEND_OUTPUT")) {
                // SEND_OUTPUT appends the lines of a condition with a random id that matches
                // severity normal and sets severity normal, for createMsgConditions to parse like
                // file lines.
                m_conditions.add("DESCRIPTION \"SEND_OUTPUT\"");
                m_conditions.add("CONDITION");
                m_conditions.add("CONDITION_ID \"" + UUID.randomUUID().toString() + "\"");
                m_conditions.add("SEVERITY \"normal\"");
                m_conditions.add("SET");
                m_conditions.add("SEVERITY \"normal\"");
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("MINUTE")) {
                intervalMIN = removeQuotes(val);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("HOUR")) {
                intervalHRS = removeQuotes(val);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("WEEKDAY")) {
                intervalWDA = removeQuotes(val);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("MONTHDAY")) {
                intervalMDA = removeQuotes(val);
            } else if (m_isSCHEDULE && param.equalsIgnoreCase("FAILURE")) {
                // FAILURE appends the head of a condition matching unknown through critical, moves
                // every remaining monitor line into m_conditions as its body and stops the loop,
                // so keywords after FAILURE are not read as policy settings.
                m_conditions.add("DESCRIPTION \"FAILURE\"");
                m_conditions.add("CONDITION");
                m_conditions.add("CONDITION_ID \"" + UUID.randomUUID().toString() + "\"");
                m_conditions.add("SEVERITY \"unknown|warning|minor|major|critical\"");
                for (int iii = i + 1; iii < m_monitor.size(); iii++) {
                    m_conditions.add(m_monitor.get(iii));
                }
                break;
            }
        }

        p.setVersion("1.0");
        p.setSpiName(spiName);
        p.setSeparator("\u25ba");
        p.setSyntax("1");

        // The schedule fields are translated into an interval string, and their original values
        // are appended to the description.
        if (m_isSCHEDULE) {
            StringBuffer sb = new StringBuffer();
            sb.append("\nOriginal OMU Interval: \n");
            if (intervalMIN.length() > 0) {
                sb.append("MINUTES ").append(intervalMIN).append('\n');
            }
            if (intervalHRS.length() > 0) {
                sb.append("HOURS ").append(intervalHRS).append('\n');
            }
            if (intervalWDA.length() > 0) {
                sb.append("WEEKDAY ").append(intervalWDA).append('\n');
            }
            if (intervalMDA.length() > 0) {
                sb.append("MONTHDAY ").append(intervalMDA).append('\n');
            }

            String intervalStr = "";

            // Minutes are padded to two digits and default to 00, e.g. 5 becomes 05.
            if (intervalMIN.length() == 1) {
                intervalMIN = "0" + intervalMIN;
            } else if (intervalMIN.length() == 0) {
                intervalMIN = "00";
            }

            // TRANSFORM

            if (intervalWDA.length() == 0 || "0-6".equals(intervalWDA)) {
                // An empty weekday field, or one covering all seven days, means no weekday
                // restriction.
                intervalWDA = "";
            } else if ("0,1,2,3,4,5,6".equals(intervalWDA)) {
                intervalWDA = "";
            } else if (intervalWDA.length() != 1) {
                try {
                    String deactivate = "";
                    // A weekday list or range is used as a regex character class to test digits 0
                    // to 6; each failing digit is recorded as i, one above it, and those days are
                    // deactivated all day. E.g. 1-5 fails on 0 and 6, giving 17;00:00;24:00, and
                    // the weekday field is cleared.
                    Pattern pp = Pattern.compile("[" + intervalWDA + "]{1}");
                    for (int i = 1; i <= 7; i++) {
                        Matcher m = pp.matcher("" + (i - 1));
                        if (!m.matches()) {
                            deactivate = deactivate + i;
                        }
                    }
                    if (deactivate.length() > 0) {
                        deactivate = deactivate + ";00:00;24:00";
                        p.setDeactivationTimes(deactivate);
                        intervalWDA = "";
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }

            // Hours are padded to two digits; 0-23 means every hour and is cleared.
            if (intervalHRS.length() == 1) {
                intervalHRS = "0" + intervalHRS;
            } else if ("0-23".equals(intervalHRS)) {
                intervalHRS = "";
            }

            if ("1-31".equals(intervalMDA)) {
                intervalMDA = "";
            }

            // A month-day restriction that remains cannot be expressed and gets the fixed
            // w1:01:01:01 with a warning.
            if (intervalMDA.length() > 0) {
                intervalStr = "w1:01:01:01";
                m_logger.print(1, "Unsupported INTERVAL syntax: ({0}) replaced with : ({1}) in policy ({2})", new String[]{sb.toString(), intervalStr, p.getName()});
            } else {
                if (intervalWDA.length() == 0 && intervalHRS.length() == 0) {
                    // A single minute value gives h0:00:MM:00, e.g. 05 gives h0:00:05:00.
                    if (intervalMIN.indexOf(',') == -1) {
                        intervalStr = "h0:00:" + intervalMIN + ":00";
                    } else {
                        try {
                            String[] arr = intervalMIN.split(",");
                            // A minute list uses its first two entries: their gap is the m period
                            // and the first entry the offset, e.g. 5,10 gives delta 5 and
                            // m5:00:05:00; a non-numeric or missing entry falls back to
                            // h0:00:00:01.
                            int m1 = Integer.parseInt(arr[0]);
                            int m2 = Integer.parseInt(arr[1]);
                            int deltaMin = m2 - m1;

                            if (deltaMin < 10) {
                                intervalStr = "m" + deltaMin + ":00:0" + m1 + ":00";
                            } else {
                                intervalStr = "m" + deltaMin + ":00:" + m1 + ":00";
                            }
                        } catch (Throwable t) {
                            // ignore
                            intervalStr = "h0:00:00:01";
                            m_logger.print(1, "Error parsing INTERVAL: ({0}) replaced with : ({1}) in policy ({2})", new String[]{sb.toString(), intervalStr, p.getName()});
                        }
                    }
                } else {
                    // Parse digits only
                    Pattern digitsOnly = Pattern.compile("\\d+");
                    Matcher m = digitsOnly.matcher(intervalMIN);
                    // With hours or a single weekday present, minutes and hours must both be plain
                    // numbers; HOUR 0-23 was cleared to empty above and so fails this test.
                    if (m.matches()) {
                        m = digitsOnly.matcher(intervalHRS);
                        if (m.matches()) {
                            if (intervalWDA.length() == 0) {
                                // E.g. HOUR 2 and MINUTE 30 with no weekday give h0:02:30:00.
                                intervalStr = "h0:" + intervalHRS + ":" + intervalMIN + ":00";
                            } else if (intervalWDA.length() == 1) {
                                //wdaInt+1
                                int wdaInt = Integer.parseInt(intervalWDA);
                                // Weekday digits start at 0 and the w form counts from 1, e.g.
                                // WEEKDAY 1, HOUR 2, MINUTE 30 give w2:02:30:00.
                                wdaInt++;
                                intervalStr = "w" + wdaInt + ":" + intervalHRS + ":" + intervalMIN + ":00";
                            }
                        } else {
                            // Non-numeric hours fall back to h0:00:05:01 and non-numeric minutes
                            // to h0:00:10:01, each with a warning.
                            intervalStr = "h0:00:05:01";
                            m_logger.print(1, "Error parsing INTERVAL: ({0}) replaced with : ({1}) in policy ({2})", new String[]{sb.toString(), intervalStr, p.getName()});
                        }
                    } else {
                        intervalStr = "h0:00:10:01";
                        m_logger.print(1, "Error parsing INTERVAL: ({0}) replaced with : ({1}) in policy ({2})", new String[]{sb.toString(), intervalStr, p.getName()});
                    }
                }
            }

            // The translated interval replaces the 5m set by SCHEDPROG, and the summary of
            // original values is appended to the description.
            p.setIntervalStr(intervalStr);
            p.setDescription(p.getDescription() + sb.toString());
        }

        return p;
    }

    /**
     * Keeps the interval text as written when it parses to 60 seconds or more; shorter results are
     * replaced by 5m with a warning. Exceptions from Interval.parseInterval are not caught here.
     */
    private void parseInterval(AbstractPolicy p, String val) {
        Interval ivl = Interval.parseInterval(val, -1);
        if (ivl.getIntervalSeconds() < 60) {
            m_logger.print(1, "Failed to parse interval ({0}) in policy ({1}). Forced to 5m ", new String[]{val, p.getName()});
            val = "5m";
        }
        p.setIntervalStr(val);
    }

    /**
     * Replaces each whitespace or punctuation character other than . and - with _, e.g. My
     * Policy(v2) becomes My_Policy_v2_.
     */
    public static String normalizePolicyName(final String val) {
        return val.replaceAll("[\\s\\p{Punct}&&[^\\.\\-]]", "_");
    }

    /**
     * Builds MsgCondition objects from m_conditions. Each DESCRIPTION closes the previous
     * condition and opens the next; CONDITION_ID and SET move lines between match filters and
     * output values; the block header decides whether conditions get action SEND or STOP and, for
     * SUPP_UNM_CONDITIONS, whether a match is expected. For SNMP policies trap keys are collected
     * per condition and folded into its filters when it is closed.
     */
    public MsgConditions createMsgConditions(MsgPolicy p) {
        // With no condition lines but conditions already on the policy, as after SCHEDPROG added
        // its STOP condition, those conditions are returned unchanged.
        if(m_conditions.size() == 0 && p.getConditions()!=null && p.getConditions().getConditionList()!=null && p.getConditions().getConditionList().size()>0) {
            //do nothing already imported
            return p.getConditions();
        }
        
        m_logger.print(0, "+++   Start importing policy " + p.getName());

        final String conditionDescr = p.getDescription();
        MsgConditions conds = new MsgConditions();

        MsgCondition cond = null;

        // Trap fields of the condition being built, reset on each DESCRIPTION and consumed by
        // fillSNMPfields when the condition is closed; $G and $S start as the wildcard <*>, the
        // others as empty.
        String SNMP_trap_e = "";
        String SNMP_trap_G = "<*>";
        String SNMP_trap_S = "<*>";
        String SNMP_trap_VAR = "";
        String SNMP_trap_VAR_PATTERN = "";

        // True while lines are match criteria, false after SET; only CONDITION_ID sets it back,
        // not DESCRIPTION.
        boolean flagCondition = true;
        // Set for SUPPRESSCONDITIONS and SUPP_UNM_CONDITIONS blocks, where each new condition gets
        // action STOP.
        boolean suppressConditionsBlock = false;

        // Set only for SUPP_UNM_CONDITIONS blocks, whose conditions are marked setExpected(false).
        boolean NEGATION = false;

        for (int i = 0; i < m_conditions.size(); i++) {
            // ICASE and SEPARATORS belong to the current line and are reset for each one; they
            // affect the TEXT and SNMP $n patterns on that same line.
            boolean ICASE = false;
            String SEPARATORS = null;
            String param = null;
            String val = null;
            String str = m_conditions.get(i);
            str = replaceOVOVars(str);
            if (str.indexOf('"') != -1) {
                int posOfLastSpace = str.indexOf('"');
                param = str.substring(0, posOfLastSpace).trim();
                val = str.substring(posOfLastSpace).trim();

                // A trailing ICASE after the closing quote is cut and remembered, e.g. "Error"
                // ICASE leaves "Error" with case-insensitive matching on.
                if (val.endsWith("\" ICASE")) {
                    val = val.substring(0, val.indexOf("\" ICASE") + 1);
                    ICASE = true;
                }

                // A trailing SEPARATORS clause is cut off; each of its characters gets a backslash
                // and the set becomes a regex class token, e.g. separators of space and comma give
                // <^[\ \,]+^>.
                Pattern separat = Pattern.compile("(.+\") SEPARATORS \"(.+)\"\\s*");
                Matcher sepM = separat.matcher(val);
                if (sepM.matches()) {
                    val = sepM.group(1);
                    final String sep = sepM.group(2);
                    final StringBuilder ssb = new StringBuilder();
                    for (int is = 0; is < sep.length(); is++) {
                        ssb.append('\\').append(sep.charAt(is));
                    }
                    // A tab character is replaced by the letter t after its backslash, giving the
                    // regex escape for tab.
                    SEPARATORS = ssb.toString().replace("\t", "t");//TODO
                    SEPARATORS = "<^[" + SEPARATORS + "]+^>";
                }

                // Continuation as in createConditions; ICASE was already handled above and there
                // is no ANNOTATE ACK case.
                if (!val.endsWith("\"") || val.endsWith("\\\"")) {
                    int posend = val.lastIndexOf('"');
                    // not support embedded \"
                    if (posend > 1 && val.charAt(posend - 1) != '\\') {
                        val = val.substring(0, posend + 1);
                    } else {
                        while (!val.endsWith("\"") || val.endsWith("\\\"")) {
                            val = val + "\n" + m_conditions.get(++i);
                        }
                    }
                    m_logger.print(3, param + " -> " + val);
                } else {
                    m_logger.print(3, param + " -> " + val);
                }
                if (val.length() < 3) {
                    continue;
                }
                //remove quotes
                val = val.substring(1, val.length() - 1);
            } else {
                int posOfLastSpace = str.lastIndexOf(' ');
                if (posOfLastSpace == -1) {
                    param = str;
                    m_logger.print(3, param + " -> !YES!");
                } else {
                    param = str.substring(0, posOfLastSpace).trim();
                    val = str.substring(posOfLastSpace).trim();
                    m_logger.print(3, param + " -> " + val);
                }
            }

            // After unescaping, <$MSG_TEXT> is renamed <$ORIG_TEXT> in every value, filters and
            // outputs alike.
            if (val != null) {
                val = val.replace("\\\"", "\"");
                val = val.replace("\\\\", "\\");

                // Convert message onto original text
                val = val.replace("<$MSG_TEXT>", "<$ORIG_TEXT>");
            }

            // The three block headers label the collection and set the block flags; a later header
            // in the same list changes the flags for the conditions after it.
            if (param.equalsIgnoreCase("MSGCONDITIONS") || param.equalsIgnoreCase("SUPPRESSCONDITIONS") || param.equalsIgnoreCase("SUPP_UNM_CONDITIONS")) {
                conds.description = conditionDescr;
                conds.uuid = UUID.randomUUID();
                suppressConditionsBlock = param.equalsIgnoreCase("SUPPRESSCONDITIONS") || param.equalsIgnoreCase("SUPP_UNM_CONDITIONS");
                NEGATION = param.equalsIgnoreCase("SUPP_UNM_CONDITIONS");
            } else if (param.equalsIgnoreCase("DESCRIPTION")) {
                if (cond != null) {
                    // Header defaults are applied before SNMP folding, so defaults copied from the
                    // header also get the trap variable renames.
                    setDefaults(cond, m_headerAsMap, NEGATION);
                    if (m_isSNMP) {
                        fillSNMPfields(cond, SNMP_trap_e, SNMP_trap_G, SNMP_trap_S, SNMP_trap_VAR, SNMP_trap_VAR_PATTERN);
                    }
                    conds.addCondition(cond);
                }
                cond = MsgCondition.getNew(conds.getConditionCount());
                if (NEGATION) {
                    cond.setExpected(false);
                }


                // Trap fields start over for each condition so values do not carry from one
                // condition to the next.
                SNMP_trap_e = "";
                SNMP_trap_G = "<*>";
                SNMP_trap_S = "<*>";
                SNMP_trap_VAR = "";
                SNMP_trap_VAR_PATTERN = "";

                cond.setDescription(val);
                // Close mask and key start empty; setDefaults later fills the key from MSGKEY or
                // MSG_KEY in the header when no key line is given.
                cond.setCloseMask("");
                cond.setKey("");
                if (suppressConditionsBlock) {
                    // Conditions in suppress blocks get STOP with stop-evaluation on; other
                    // conditions get SEND with it off.
                    cond.setActionType("STOP");
                    cond.setKey("");
                    cond.setStopEvaluation(true);
                } else {
                    cond.setActionType("SEND");
                    cond.setStopEvaluation(false);
                }
            } else if (param.equalsIgnoreCase("CONDITION_ID")) {
                cond.setConditionId(val);
                flagCondition = true;
            } else if (param.equalsIgnoreCase("SET")) {
                flagCondition = false;
            } else if (param.equalsIgnoreCase("OBJECT")) {
                // The plain <$OBJECT> reference is turned into an empty value in both sections.
                if (val.equals("<$OBJECT>")) {
                    val = "";
                }
                if (flagCondition) {
                    cond.setObjectFilter(val);
                    try {
                        PatternB.getPattern(cond.getObjectFilter());
                    } catch (PolicyException pe) {
                        m_logger.print(1, "INVALID OBJECT MASK Pattern: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getObjectFilter(), p.getName(), cond.getDescription()});
                    }
                } else {
                    val = normVariables(val);
                    cond.setSetObject(val);
                }
            } else if (param.equalsIgnoreCase("SEVERITY")) {
                // Severities are lowercased and space-separated lists become alternatives, e.g.
                // Warning Minor becomes warning|minor, used as the filter before SET and the
                // output after it.
                val = val.toLowerCase();
                if (val.indexOf(' ') != -1) {
                    val = val.replace(' ', '|');
                }
                if (flagCondition) {
                    cond.setSeverityFilter(val);
                } else {
                    cond.setSetSeverity(val);
                }
            } else if (param.equalsIgnoreCase("MSGKEYRELATION ACK")) {
                // Line breaks from a multi-line value are removed before the SEPARATORS cut and
                // the pattern check.
                val = val.replace("\n", "");
                val = val.replace("\r", "");
                final int sepi = val.indexOf("\" SEPARATORS");
                if (sepi != -1) {
                    val = val.substring(0, sepi);
                }
                val = normVariables(val);
                cond.setCloseMask(val);
                //TODO check how ICASE{}... logic applies here
                //just check cond.getCloseMask() should be complete
                try {
                    PatternB.getPattern(cond.getCloseMask());
                    if (cond.getCloseMask().indexOf('|') != -1) {
                        m_logger.print(1, "Warning: Please review pipe character '|' in Close Key: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getCloseMask(), p.getName(), cond.getDescription()});
                    }
                } catch (PolicyException pe) {
                    m_logger.print(1, "INVALID CLOSE MASK Pattern: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getCloseMask(), p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("TEXT")) {
                if (flagCondition) {
                    cond.setTextFilter(val);
                    // The filter is rewritten by convertOVOPattern with this line's ICASE and
                    // SEPARATORS, then compiled only as a check; an invalid pattern is logged and
                    // kept.
                    cond.setTextFilter(convertOVOPattern(cond.getTextFilter(), ICASE, SEPARATORS));
                    //check
                    try {
                        PatternB.getPattern(cond.getTextFilter());
                    } catch (PolicyException pe) {
                        m_logger.print(1, "INVALID TEXT Pattern: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getTextFilter(), p.getName(), cond.getDescription()});
                    }
                } else {
                    val = normVariables(val);
                    cond.setSetText(val);
                }
            } else if (param.equalsIgnoreCase("HELPTEXT")) {
                cond.setHelptext(val);
            } else if (param.equalsIgnoreCase("HELP")) {
                cond.setHelptextId(val);
            } else if (param.equalsIgnoreCase("OPACTION")) {
                if (val.indexOf("ACTIONNODE IP") != -1) {
                    // Same ACTIONNODE trimming as in createConditions; here the result is also
                    // passed through normVariables.
                    val = val.substring(0, val.indexOf(" ACTIONNODE IP") - 1);
                }
                val = normVariables(val);
                cond.setOpAction(val);
                // The condition is labelled by its text filter in this log line.
                m_logger.print(1, "CHECK Operator Action: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getOpAction(), p.getName(), cond.getTextFilter()});
            } else if (param.equalsIgnoreCase("AUTOACTION")) {
                if (val.indexOf("ACTIONNODE IP") != -1) {
                    val = val.substring(0, val.indexOf(" ACTIONNODE IP") - 1);
                }
                if (val.indexOf("ANNOTATE ACK") != -1) {
                    val = val.substring(0, val.indexOf(" ANNOTATE ACK") - 1);
                }

                val = normVariables(val);
                cond.setAutoAction(val);
                m_logger.print(1, "CHECK Auto Action: ({0}) in policy ({1}), condition ({2}) ", new String[]{cond.getAutoAction(), p.getName(), cond.getTextFilter()});
            } else if (param.equalsIgnoreCase("APPLICATION")) {
                if (flagCondition) {
                    // APPLICATION and MSGGRP follow the section: filters before SET, normalised
                    // output values after.
                    cond.setApplicationFilter(val);
                } else {
                    val = normVariables(val);
                    cond.setSetApplication(val);
                }
            } else if (param.equalsIgnoreCase("MSGGRP")) {
                if (flagCondition) {
                    cond.setGroupFilter(val);
                } else {
                    val = normVariables(val);
                    cond.setSetGroup(val);
                }
            } else if (param.equalsIgnoreCase("MSGKEY") || param.equalsIgnoreCase("MSG_KEY")) {
                // MSGKEY and MSG_KEY are treated as the same keyword.
                val = normVariables(val);
                cond.setKey(val);
            } else if (param.equalsIgnoreCase("SERVICE_NAME")) {
                val = normVariables(val);
                // Same slot use as in createConditions, slot 1 for SERVICE_NAME and slot 0 for
                // MSGTYPE; here cond must already exist.
                cond.getCustomAttributes().set(1, param + "=" + val); // CA2
                m_logger.print(2, "SERVICE_NAME attribute is now mapped to CA2 in policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription()});
            } else if (param.equalsIgnoreCase("MSGTYPE")) {
                val = normVariables(val);
                cond.getCustomAttributes().set(0, param + "=" + val); // CA1
                m_logger.print(2, "MSGTYPE attribute is now mapped to CA1 in policy ({0}), condition ({1}) ", new String[]{p.getName(), cond.getDescription()});
            } else if (param.equalsIgnoreCase("SERVERLOGONLY")) {
                cond.setInsertClosed(1);
            } else if (param.equalsIgnoreCase("NODE IP 0.0.0.0")) {
                cond.setSetNode(normVariables(removeQuotes(val)));
            } else if (param.startsWith("NODE IP") || param.startsWith("NODE OTHER")) {
                if (flagCondition) {
                    // Keyword and value are rejoined and split on whitespace so each name on the
                    // line becomes a token; the IP, NODE and OTHER keywords themselves are
                    // skipped.
                    String[] ipsOrNodes = (param + " \"" + val + "\"").split("[\r\n \t]+");

                    StringBuffer sb = new StringBuffer();
                    // An existing node filter is kept and extended only when it is already a |
                    // list; a single earlier node is replaced.
                    if (cond.getNodeFilter().indexOf('|') != -1) {
                        sb.append(cond.getNodeFilter());
                    }

                    for (String strI : ipsOrNodes) {
                        if ("IP".equalsIgnoreCase(strI) || "NODE".equals(strI) || "OTHER".equals(strI)) {
                            //skip
                        } else {
                            if (strI.endsWith("\"IP")) {
                                strI = strI.replace("\"IP", "");
                            }
                            if (strI.endsWith("\"OTHER")) {
                                strI = strI.replace("\"OTHER", "");
                            }

                            strI = removeQuotes(strI);
                            // A * becomes the <*> wildcard, and doubled angle brackets from an
                            // existing <*> collapse back: <*> turns into <<*>> and then <*> again.
                            strI = strI.replace("*", "<*>");
                            strI = strI.replace("<<", "<");
                            strI = strI.replace(">>", ">");
                            if (sb.length() > 0) {
                                // The first token is stored plain; the second wraps the filter in
                                // [ ] and each further token is inserted before the closing ]
                                // after a |, e.g. hostA then hostB give [hostA|hostB].
                                if (sb.charAt(0) != '[') {
                                    sb.insert(0, '[');
                                    sb.append(']');
                                }
                                sb.insert(sb.length() - 1, '|');
                                sb.insert(sb.length() - 1, strI);
                            } else {
                                sb.append(strI);
                            }
                        }
                    }
                    cond.setNodeFilter(sb.toString());
                } else {
                    cond.setSetNode(normVariables(removeQuotes(val)));
                }
            } else if (param.equalsIgnoreCase("SUPP_DUPL_COND") || param.equalsIgnoreCase("SUPP_DUPL_IDENT")) {
                // When the keyword stands alone, the next line is taken as its value if it starts
                // with a quote; otherwise the index is stepped back and the keyword is ignored.
                if (val == null) {
                    val = m_conditions.get(++i);
                    if (val.startsWith("\"")) {
                        //OK
                    } else {
                        --i;
                        continue;
                    }
                }
                try {
                    // The time text, parsed with a default of 0, is stored in seconds; a parse
                    // failure is logged and leaves the interval unchanged.
                    cond.setSuppressInterval(Interval.parseInterval(removeQuotes(val), 0).getIntervalSeconds());
                } catch (Throwable t) {
                    m_logger.print(1, "Failed to parse suppress interval ({0}) in policy ({1}), condition ({2}) ", new String[]{val, p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("SUPP_DUPL_IDENT_OUTPUT_MSG")) {
                if (val == null) {
                    val = m_conditions.get(++i);
                    if (val.startsWith("\"")) {
                        //OK
                    } else {
                        --i;
                        continue;
                    }
                }

                try {
                    // Only the first whitespace-separated word of the value is used as the
                    // interval.
                    val = val.trim().split("\\s+")[0];
                    cond.setSuppressInterval(Interval.parseInterval(removeQuotes(val), 0).getIntervalSeconds());
                } catch (Throwable t) {
                    m_logger.print(1, "Failed to parse suppress interval ({0}) in policy ({1}), condition ({2}) ", new String[]{val, p.getName(), cond.getDescription()});
                }
            } else if (m_isSNMP && param.startsWith("$")) {
                if (param.equalsIgnoreCase("$e")) {
                    SNMP_trap_e = val;
                } else if (param.equalsIgnoreCase("$G")) {
                    SNMP_trap_G = val;
                } else if (param.equalsIgnoreCase("$S")) {
                    SNMP_trap_S = val;
                } else if (Pattern.matches("\\$\\d+", param)) {
                    if (SNMP_trap_VAR.length() > 0) {
                        SNMP_trap_VAR += "\u2663<" + param + ">";
                    } else {
                        SNMP_trap_VAR = "<" + param + ">";
                    }

                    if (SNMP_trap_VAR_PATTERN.length() > 0) {
                        val = convertOVOPattern(val, ICASE, SEPARATORS);
                        SNMP_trap_VAR_PATTERN += '\u2663' + val;
                    } else {
                        val = convertOVOPattern(val, ICASE, SEPARATORS);
                        SNMP_trap_VAR_PATTERN = val;
                    }
                } else {
                    // UNSUPPORTED
                    m_logger.print(1, "Unsupported SNMP variable: " + param, new String[]{p.getName(), cond.getDescription()});
                }

            } else if (param.startsWith("CUSTOM")) {
                String line = normVariables(str);
                StrUtils su = new StrUtils();
                String[] params = su.processQuoted(line);
                if (params.length == 3 && "CUSTOM".equals(params[0])) {
                    String caName = su.removeQuotes(params[1]);
                    String caValue = su.removeQuotes(params[2]);

                    final int res = addCustomAttribute(cond, caName, caValue);
                    if (res < 0) {
                        m_logger.print(1, "Failed to set custom attribute: " + str + " . No more free slots", new String[]{p.getName(), cond.getDescription()});
                    }
                } else {
                    m_logger.print(1, "Failed to parse custom attribute: " + str, new String[]{p.getName(), cond.getDescription()});
                }
            } else if (param.equalsIgnoreCase("TROUBLETICKET")) {
                //convert to CA
                if (val == null) val = "";
                int res = addCustomAttribute(cond, "TROUBLETICKET", val);
                if (res < 0) {
                    m_logger.print(1, "Failed to set TROUBLETICKET attribute: " + str + " . No more free slots", new String[]{p.getName(), cond.getDescription()});
                }

            } else if (param.startsWith("INSTRUCTION_TEXT_INTERFACE")) {
                try {
                    StrUtils su = new StrUtils();
                    String[] params = su.processQuoted(str);
                    String IIName = su.removeQuotes(params[1]);

                    cond.setInstructionAction("<$INSTRUCTION_SERVER>iiname=" + IIName);
                    if (m_instrInterfaces.get(IIName) != null && m_instrInterfaces.get(IIName).length() > 0) {
                        cond.setInstructionAction(cond.getInstructionAction() + m_instrInterfaces.get(IIName));
                    }

                } catch (Throwable t) {
                    m_logger.print(1, "Failed to set INSTRUCTION_ACTION in policy ({0}), condition ({1}) -- " + str, new String[]{p.getName(), cond.getDescription()});
                }

            } else if (param.startsWith("INSTRUCTION_PARAMETERS")) {
                try {
                    int pstart = 1;
                    pstart = getNextInstructionParameterNumber(cond.getInstructionAction());
                    StringBuffer sb = packInstructionParameters(str, pstart,m_logger, p, cond);
                    cond.setInstructionAction(cond.getInstructionAction() + sb.toString());
                } catch (Throwable t) {
                    m_logger.print(1, "Failed to set INSTRUCTION parameters in policy ({0}), condition ({1}) -- " + str + "\n{2}", new String[]{p.getName(), cond.getDescription(), t.getMessage()});
                }
            }
        }
        // The last condition is closed with the same defaults and SNMP folding used on
        // DESCRIPTION.
        if (cond != null) {
            setDefaults(cond, m_headerAsMap, NEGATION);
            if (m_isSNMP) {
                fillSNMPfields(cond, SNMP_trap_e, SNMP_trap_G, SNMP_trap_S, SNMP_trap_VAR, SNMP_trap_VAR_PATTERN);
            }
            conds.addCondition(cond);
        }

        // A FORWARDUNMATCHED line in the policy section adds an extra condition, numbered 0, with
        // empty key and close mask; it bypasses setDefaults and SNMP folding.
        if (m_headerAsMap.containsKey("FORWARDUNMATCHED")) {
            cond = MsgCondition.getNew(0);
            cond.setKey("");
            cond.setCloseMask("");
            cond.setDescription("FORWARDUNMATCHED");
            conds.addCondition(cond);
        }
        return conds;
    }

    /**
     * Stores name=value in the first empty custom attribute slot from 2 to 14 and returns that
     * slot, or -1 when all thirteen are taken. Names are not compared, so the same name given
     * twice takes two slots.
     */
    public int addCustomAttribute(AbstractCondition condition, String name, String value) {
        int res = -1;
        for (int i = 2; i < 15; i++) {
            String val = condition.getCustomAttributes().get(i);
            if (val == null || val.length() == 0) {
                condition.getCustomAttributes().set(i, name + "=" + value);
                res = i;
                break;
            }
        }
        return res;
    }

    //TODO do not send Separators
    public static String convertOVOPattern(String val, boolean ICASE, String separatorsReplacement) {
        // Turns a source match pattern into the target form: unanchored ends get <*> wildcards, ^
        // and $ anchors are removed instead, ICASE adds a case-insensitive prefix, and separator
        // tokens are rewritten. E.g. disk full becomes <*>disk full<*>, while ^ERROR$ becomes
        // ERROR; null and empty input give an empty string.
        if (val == null) return "";
        if("".equals(val)) return "";
        //^...^ |_|...|_| L{2}<*>.+\..+\..+\.L{2}
        boolean strictStart = val.startsWith("^");
        boolean strictEnd = val.endsWith("$");
        if (strictStart) {
            val = val.substring(1);
        } else if (!val.startsWith("<*")) {
            // A pattern already starting with <*, a plain wildcard or a <*.x> form, gets no extra
            // leading wildcard.
            val = "<*>" + val;
        }

        if (strictEnd) {
            val = val.substring(0, val.length() - 1);
        } else if (!isEndedWithStar(val)) {
            // Without a $ anchor a trailing <*> is added unless isEndedWithStar finds one already.
            val = val + "<*>";
        }

        if (ICASE) {
            // The prefix goes in front of any leading wildcard, e.g. <^(?i)^><*>error<*>.
            val = "<^(?i)^>" + val;
        }

        // With a separator token from a SEPARATORS clause, <_> and <S> become that token and <NS>
        // becomes it with its + quantifier replaced by {N}, e.g. <2S> with <^[\ ]+^> gives <^[\
        // ]{2}^>.
        if (separatorsReplacement != null) {
            //TODO check separators ???
            val = val.replace("<_>", separatorsReplacement);
            val = val.replace("<S>", separatorsReplacement);
            Pattern p = Pattern.compile(".*<(\\d+)S>.*");
            Matcher m = p.matcher(val);
            // Each round replaces all copies of one <NS> form, so the loop ends when none is left.
            while (m.matches()) {
                String num = m.group(1);
                val = val.replace("<" + num + "S>", separatorsReplacement.replace("+^>", "{" + num + "}^>"));
                m = p.matcher(val);
            }
        } else {
            //check if val does not contain <N_>  or <S>   - replace it with <_>
            val = val.replace("<S>", "<_>");
            // Without separators, <S> and <NS> fall back to the generic <_> and <N_> forms, e.g.
            // <3S> becomes <3_>.
            Pattern p = Pattern.compile(".*<(\\d+)S>.*");
            Matcher m = p.matcher(val);
            while (m.matches()) {
                String num = m.group(1);
                val = val.replace("<" + num + "S>", "<" + num + "_>");
                m = p.matcher(val);
            }
        }

        return val;
    }

    /**
     * True when v ends in <*> or in a <*.something> token optionally followed by ], e.g.
     * abc<*.log> or [x|<*.tmp>]; convertOVOPattern then adds no trailing wildcard.
     */
    public static boolean isEndedWithStar(String v){
        if(v.endsWith("<*>")) return true;
        final int lastCh = v.lastIndexOf('<');
        if((v.endsWith(">") || v.endsWith(">]") ) && lastCh!=-1) {
            final String ending = v.substring(lastCh);
            if (Pattern.matches("<\\*\\.[^<>]+>\\]?", ending)) return true;
        }
        return false;
    }

    /**
     * e=1.3.6.1.4.1.3.6.1.4.1.232.3.2.5.1.0.6034_0 G=4 S=16 VAR0=<$1> Pat0=<2ETH.IF.WN>
     *
     * e -> OBJECT
     * G -> OBJECT
     * S -> OBJECT
     *
     * VAR -> OBJECT
     *
     * $[0-9]+ -> patterns
     */
    private void fillSNMPfields(MsgCondition cond, String SNMP_trap_e, String SNMP_trap_G, String SNMP_trap_S, String SNMP_trap_VAR, String SNMP_trap_VAR_PATTERN) {
        // Folds the trap keys collected for one condition into its filters: the object filter is
        // built from $e plus a suffix chosen from $G and $S, application and group filters become
        // SNMPTrapd and SNMP, and trap variable spellings in the output fields are renamed. It
        // runs when a condition is closed, after setDefaults, so it sees the condition's final
        // values.
        if ("".equals(SNMP_trap_e)) {
            SNMP_trap_e = "<*>";
        }
        // An empty $e becomes the wildcard; a specific $e gets <*> appended, e.g. 1.2.3 gives
        // 1.2.3<*>.
        cond.setObjectFilter(SNMP_trap_e);
        if(!"<*>".equals(SNMP_trap_e)) cond.setObjectFilter(cond.getObjectFilter() + "<*>");
        if (SNMP_trap_VAR.length() > 0 && SNMP_trap_VAR_PATTERN.length() > 0) {

            // The variable filter is the name list and the pattern list joined by one space, set
            // only when both lists are non-empty.
            cond.setVfilterAsInPolicy(SNMP_trap_VAR + " " + SNMP_trap_VAR_PATTERN);
        }

        if ("".equals(SNMP_trap_S)) {
            SNMP_trap_S = "<*>";
        }
        if ("".equals(SNMP_trap_G)) {
            SNMP_trap_G = "<*>";
        }
        // Both $G and $S wildcards give [:|.]<*>; a specific $S gives [:|.][6.S|S|0.S] with S
        // substituted and a warning when $G is neither 6 nor a wildcard; otherwise $G 6 gives
        // [:|.]<*> and any other $G gives :G.0, e.g. $e 1.2.3 with $G 2 gives 1.2.3<*>:2.0.
        if ("<*>".equals(SNMP_trap_G) && "<*>".equals(SNMP_trap_S)) {
            cond.setObjectFilter(cond.getObjectFilter() + "[:|.]<*>");
        } else if (!SNMP_trap_S.equals("<*>")) {
            if (!"6".equals(SNMP_trap_G) && !"<*>".equals(SNMP_trap_G)) {
                m_logger.print(1, "Condition ID=" + cond.getConditionId() + " has wrong SNMP varaibles " + "$G=" + SNMP_trap_G + " $S=" + SNMP_trap_S);
            }
            cond.setObjectFilter(cond.getObjectFilter() + "[:|.][6.$S|$S|0.$S]");
            cond.setObjectFilter(cond.getObjectFilter().replace("$S", SNMP_trap_S));
        } else {
            if ("6".equals(SNMP_trap_G)) {
                cond.setObjectFilter(cond.getObjectFilter() + "[:|.]<*>");
            } else {
                cond.setObjectFilter(cond.getObjectFilter() + ":" + SNMP_trap_G + ".0");
            }
        }

        //SNMP_TRAP.APP
        cond.setApplicationFilter("SNMPTrapd");
        // SNMP_TRAP.GRP
        cond.setGroupFilter("SNMP");

        //replace opc_snmptrap vars to $vars
        cond.setCloseMask(replaceSNMP_OVOVars(cond.getCloseMask()));
        // Output fields and both variable filters get the renames of replaceSNMP_OVOVars.
        cond.setKey(replaceSNMP_OVOVars(cond.getKey()));
        cond.setSetText(replaceSNMP_OVOVars(cond.getSetText()));
        cond.setSetApplication(replaceSNMP_OVOVars(cond.getSetApplication()));
        cond.setSetGroup(replaceSNMP_OVOVars(cond.getSetGroup()));
        cond.setSetNode(replaceSNMP_OVOVars(cond.getSetNode()));
        cond.setSetObject(replaceSNMP_OVOVars(cond.getSetObject()));
        cond.setAutoAction(replaceSNMP_OVOVars(cond.getAutoAction()));
        cond.setOpAction(replaceSNMP_OVOVars(cond.getOpAction()));
        cond.setVfilterAsInPolicy(replaceSNMP_OVOVars(cond.getVfilterAsInPolicy()));
        cond.setVfilterString(replaceSNMP_OVOVars(cond.getVfilterString()));
    }

    /**
     * Applies the deduplication mode and fills empty output fields from the policy header map:
     * severity from SEVERITY; node from MSG_NODE, NODE and MSGNODE in that order with later keys
     * overwriting, so MSGNODE wins; object from OBJECT before MSGOBJECT and key from MSGKEY before
     * MSG_KEY, the first present one winning.
     */
    private void setDefaults(MsgCondition cond, Map<String, String> defs, boolean negation) {
        //TODO add map definition
        switch (deduplicationMode) {
            case 0:
                cond.setDedupl(false);
                cond.setDeduplKeyOnly(false);
                break;
            case 1:
                cond.setDedupl(false);
                cond.setDeduplKeyOnly(true);
                break;
            case 2:
                cond.setDedupl(true);
                cond.setDeduplKeyOnly(false);
                break;
        }

        if (cond.getSetSeverity().length() == 0 && defs.containsKey("SEVERITY")) {
            cond.setSetSeverity(defs.get("SEVERITY"));
        }

        // Node defaults are applied only when the condition set no node itself.
        if (cond.getSetNode().length() == 0) {
            if (defs.containsKey("MSG_NODE")) {
                cond.setSetNode(normVariables(defs.get("MSG_NODE")));
            }
            if (defs.containsKey("NODE")) {
                cond.setSetNode(normVariables(defs.get("NODE")));
            }
            if (defs.containsKey("MSGNODE")) {
                cond.setSetNode(normVariables(defs.get("MSGNODE")));
            }
        }

        if (cond.getSetObject().length() == 0 && defs.containsKey("OBJECT")) {
            cond.setSetObject(normVariables(defs.get("OBJECT")));
        }

        if (cond.getSetObject().length() == 0 && defs.containsKey("MSGOBJECT")) {
            cond.setSetObject(normVariables(defs.get("MSGOBJECT")));
        }


        if (cond.getKey().length() == 0 && defs.containsKey("MSGKEY")) {
            cond.setKey(normVariables(defs.get("MSGKEY")));
        }

        if (cond.getKey().length() == 0 && defs.containsKey("MSG_KEY")) {
            cond.setKey(normVariables(defs.get("MSG_KEY")));
        }
    }

    /**
     * Condition counterpart of the MsgCondition setDefaults: the same deduplication flags and node
     * and object defaults, without severity or key.
     */
    private void setDefaults(Condition cond, Map<String, String> defs) {
        //TODO add map definition
        switch (deduplicationMode) {
            case 0:
                cond.setDedupl(false);
                cond.setDeduplKeyOnly(false);
                break;
            case 1:
                cond.setDedupl(false);
                cond.setDeduplKeyOnly(true);
                break;
            case 2:
                cond.setDedupl(true);
                cond.setDeduplKeyOnly(false);
                break;
        }
        if (cond.getSetNode().length() == 0) {
            if (defs.containsKey("MSG_NODE")) {
                cond.setSetNode(normVariables(defs.get("MSG_NODE")));
            }
            if (defs.containsKey("NODE")) {
                cond.setSetNode(normVariables(defs.get("NODE")));
            }
            if (defs.containsKey("MSGNODE")) {
                cond.setSetNode(normVariables(defs.get("MSGNODE")));
            }
        }

        if (cond.getSetObject().length() == 0 && defs.containsKey("OBJECT")) {
            cond.setSetObject(normVariables(defs.get("OBJECT")));
        }

        if (cond.getSetObject().length() == 0 && defs.containsKey("MSGOBJECT")) {
            cond.setSetObject(normVariables(defs.get("MSGOBJECT")));
        }
    }

    /**
     * Strips line breaks and makes each <...> segment a variable reference: a segment already
     * starting with $ is kept, a wildcard mask such as <*>, <_>, <2_>, <@> or <#> is kept, and any
     * other gets $ inserted, e.g. on <NODE> at <*> becomes on <$NODE> at <*>. Null and empty input
     * are returned unchanged.
     */
    private static String normVariables(String val) {
        if (val == null || val.length() == 0) {
            return val;
        }
        val = val.replace("\n", "");
        val = val.replace("\r", "");
        // prefix every '<' segment with '$' unless it already is a variable or an OVO mask
        String[] segments = val.split("<");
        StringBuffer sb = new StringBuffer();
        // Text before the first < is copied unchanged.
        sb.append(segments[0]);
        for (int k = 1; k < segments.length; k++) {
            if (segments[k].startsWith("$")) {
                sb.append('<').append(segments[k]);
            } else {
                Pattern ovoMasks = Pattern.compile("\\d*[@#_*]>.*");
                Matcher m = ovoMasks.matcher(segments[k]);
                if (m.matches()) {
                    sb.append("<");
                    sb.append(segments[k]);
                } else {
                    sb.append("<$");
                    sb.append(segments[k]);
                }
            }
        }
        val = sb.toString();
        return val;
    }

    /**
     * Renames trap variable spellings: <$E> to <$e>, <$r> and <$R> both to <$A>, and <$O> to <$o>;
     * null is returned as is.
     */
    public static String replaceSNMP_OVOVars(String val) {
        if (val == null) {
            return val;
        }
        val = val.replace("<$E>", "<$e>");
        val = val.replace("<$r>", "<$A>");
        val = val.replace("<$R>", "<$A>");
        val = val.replace("<$O>", "<$o>");
        return val;
    }

    /**
     * Renames variables that have a direct target equivalent, e.g. <$MSG_GEN_NODE> to <$AGENT_IP>;
     * applied to raw condition lines and instruction parameters, and null is returned as is.
     */
    public static String replaceOVOVars(String val) {
        if (val == null) {
            return val;
        }
        val = val.replace("<$*>", "<$OPTIONS>");
        val = val.replace("<$MSG_GEN_NODE>", "<$AGENT_IP>");
        val = val.replace("<$MSG_GEN_NODE_NAME>", "<$AGENT_HOST>");
        val = val.replace("<$MSG_TIME_CREATED>", "<$TIME>");
        return val;
    }

    /**
     * Overload taking a path, resolved against the working directory when relative.
     */
    public void readFile(String filename) {
        File f = new File(filename);
        readFile(f);
    }

    /**
     * Reads a policy file line by line with the platform default charset and routes each cleaned
     * line into the header, monitor or conditions vector of the current converter. A policy
     * keyword line after a conditions block or SCHEDPROG line starts a new converter in m_REST,
     * and monitor lines also fill that converter's m_headerAsMap. Errors are logged at level 3 and
     * a missing file is reported on standard error; nothing is thrown.
     */
    public void readFile(File f) {
        String fname = f.getName();
        // Lines before the first policy keyword line go to m_header.
        Vector<String> actualSection = m_header;
        // Counts conditions-block and SCHEDPROG markers seen so far; a non-zero count means the
        // current converter already has its body, so the next policy keyword line needs a new
        // converter.
        int count = 0;
        PolicyConvereter pcCURRENT = this;
        if (f.exists()) {
            try {
                // A policy start line is one word followed by a single quoted name, e.g. OPCMSG
                // "disk"; keyword lines not of that shape stay in the current section.
                Pattern startPolicy = Pattern.compile("\\w+\\s*[^\\\\]\"([^\"]*)[^\\\\]\"\\s*");
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // remove control chars
                    line = line.trim();
                    StringBuffer lineSB = new StringBuffer();
                    for (int ii = 0; ii < line.length(); ii++) {
                        final char cc = line.charAt(ii);
                        // Drops control characters other than tab, line feed and carriage return,
                        // and drops DEL and codes 128 to 159 except 133.
                        if (cc <= 8 || cc == 11 || cc == 12 || cc >= 14 && cc <= 31 || cc >= 127 && cc <= 132 || cc >= 134 && cc <= 159) {
                            // SKIP
                        } else {
                            lineSB.append(cc);
                        }
                    }
                    line = lineSB.toString();
                    // <$OPTION(name)> is shortened to <$name> here; on such a line every )>
                    // becomes >.
                    if (line.indexOf("<$OPTION(") != -1) {
                        line = line.replace("<$OPTION(", "<$");
                        line = line.replace(")>", ">");
                    }

                    // SCHEDULE needs a trailing space, so longer words starting with SCHEDULE do
                    // not start a policy; the other keywords are matched as prefixes.
                    if ((line.startsWith("ADVMONITOR") || line.startsWith("MONITOR") || line.startsWith("OPCMSG") || line.startsWith("LOGFILE") || line.startsWith("SNMP") || line.startsWith("SCHEDULE ") ) && startPolicy.matcher(line).matches()) {
                        // The first policy fills this converter; each later one gets a new
                        // converter sharing the logger and deduplication mode, appended to this
                        // instance's m_REST.
                        if (count > 0) {
                            PolicyConvereter pc = new PolicyConvereter(m_logger, deduplicationMode);
                            pcCURRENT = pc;
                            m_REST.add(pc);
                        }
                        // The keyword line itself goes into the monitor section, where
                        // createPolicy and createMsgPolicy read the policy name from it.
                        actualSection = pcCURRENT.m_monitor;
                    } else if (line.startsWith("MSGCONDITIONS") || line.startsWith("SUPPRESSCONDITIONS") || line.startsWith("SUPP_UNM_CONDITIONS")) {
                        // The block marker line is stored as the first conditions line so the
                        // condition builders see which block kind follows.
                        count++;
                        actualSection = pcCURRENT.m_conditions;
                    } else if (line.startsWith("SCHEDPROG ")) {
                        // SCHEDPROG counts as a body marker but stays in the monitor section, so a
                        // schedule policy without a conditions block still ends the current
                        // converter at the next policy line.
                        count++;
                    }
                    actualSection.add(line);

                    // Monitor lines also become key/value defaults: the first word is the key, and
                    // the line with every occurrence of that word removed, unquoted and
                    // normalised, is the value, e.g. MSGGRP "OS" maps MSGGRP to OS.
                    if (actualSection == pcCURRENT.m_monitor) {
                        String key = line.trim().split("\\s+")[0];
                        pcCURRENT.m_headerAsMap.put(key, normVariables(removeQuotes(line.replace(key, "").trim())));
                    }
                }
                br.close();
            } catch (Throwable e) {
                // A failure partway through the file is logged and leaves the lines read so far in
                // place.
                m_logger.print(3, "", e);
            }
        } else {
            System.err.println("Can't find file: " + fname);
        }
    }

    /**
     * Delegates to StrUtils.removeQuotes with a new helper instance per call.
     */
    public static String removeQuotes(String in) {
        return new StrUtils().removeQuotes(in);
    }
}

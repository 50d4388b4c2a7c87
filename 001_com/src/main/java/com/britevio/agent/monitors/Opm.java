/*
 * Runs one configured command or action, reads its output lines and turns regex captures into
 * numeric values that it submits per object name. getInstance parses the parameter array into one
 * of three modes: line-by-line patterns, a single table-summary pattern with column aggregates, or
 * punch cards that group consecutive lines into blocks. Each runMonitor call runs execute to
 * collect output, then dispatches to processLines, processSummary or processPunchCard, and counts
 * submissions in m_numSubmittedValues. setMonitorSubmitter and setMessageSubmitter must be called
 * before runMonitor, because both submitters are used without null checks. m_previousValues
 * carries DELTA results from one run to the next.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.actions.HttpAction;
import com.britevio.agent.actions.JmxAction;
import com.britevio.agent.actions.SshAction;
import com.britevio.agent.actions.StrAction;
import com.britevio.agent.util.Exec;
import com.britevio.sa.ExecResult;
import com.britevio.agent.util.HashMapArray;
import com.britevio.agent.util.SyntaxException;
import com.britevio.ext.IAction;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.OpmExpressionBuilder;

/**
 * Each instance is one configured monitor: getInstance fills the pattern, function and punch-card
 * lists once, and every runMonitor call reuses them.
 */
public class Opm implements IMonitorExt {

    /**
     * A capture group i becomes the numeric variable VAR+i and the text variable SVAR+i, so group
     * 2 is var2 and svar2.
     */
    public final static String VAR = "var";
    public final static String SVAR = "svar";

    /**
     * Holds the variables from one regex match or one punch-card block, with numbers and text kept
     * in separate maps under their own keys.
     */
    private class Values {
        public Values() {
            doubleValues = new HashMap<String, Double>();
            stringValues = new HashMap<String, String>();
        }

        public HashMap<String, Double> doubleValues;
        public HashMap<String, String> stringValues;


        /**
         * Keys present in both objects take the other object's value, so a later punch-card line
         * overwrites an earlier variable of the same name.
         */
        public void putAll(final Values otherValues) {
            this.doubleValues.putAll(otherValues.doubleValues);
            this.stringValues.putAll(otherValues.stringValues);
        }

        /**
         * A name stored both as number and as text counts twice; callers only test whether the
         * result is non-zero.
         */
        public int size() {
            return stringValues.size() + doubleValues.size();
        }

        public String toString() {
          return  doubleValues.toString() + " " + stringValues.toString();
        }
    }

    /**
     * A block of output starts at a line fully matching splitPattern and runs until the next such
     * line; its lines fill values, which are then turned into one submission using the object and
     * value expressions.
     */
    private class PunchCard {
        public PunchCard(String splitPatternString, String objectExpression, String valueExpression) {
            splitPattern = Pattern.compile(splitPatternString);
            this.objectExpression = objectExpression;
            this.valueExpression = valueExpression;
            values = new Values();
        }



        public Pattern splitPattern;
        public String objectExpression;
        public String valueExpression;
        public Values values;



        /**
         * Every line of an open block is tried against each of these in order.
         */
        public List<PunchCardLine> lines = new ArrayList<PunchCardLine>();
    }

    /**
     * One regex for lines inside a block, plus trimmed "name = expression" assignments that run
     * when the regex matches.
     */
    private class PunchCardLine {
        public PunchCardLine(String stringPattern, String[] variables) {
            pattern = Pattern.compile(stringPattern);
            for (int i = 0; i < variables.length; i++) {
                functions.add(variables[i].trim());
            }
        }

        public Pattern pattern;
        public List<String> functions = new ArrayList<String>();
    }


    /**
     * Matches any text that contains "svar" followed by digits; replaceSValues uses it to decide
     * whether substring substitution is needed.
     */
    public static Pattern m_svarPattern = null;
    static {
        m_svarPattern = Pattern.compile(".*(svar\\d+).*");
    }

    /**
     * Layout: params[0] is the exec string and params[1] the mode. TableSummary reads params[2] as
     * the regex and every later entry as a calculation. PunchCard reads cards starting at
     * params[1] itself. Any other mode reads regex and function pairs from index 2.
     */
    public static Opm getInstance(String monitor, String[] params){
        Opm mon = new Opm();

        mon.m_monitor = monitor;

        // Fewer than four entries cannot hold an exec, a mode, a regex and one calculation in any
        // mode.
        if(params == null || params.length < 4){
            throw new RuntimeException("Monitor expects at least 4 parameters:\nExec, type, regexp, calculation string. See documentation about usage of this monitor");
        }
        mon.m_exec = params[0];
        mon.m_type = params[1];
        // The mode is compared ignoring case, but inside the punch-card loop the markers are
        // compared exactly after trimming.
        if(mon.m_type.equalsIgnoreCase(TABLE_SUMMARY)){ // We run Opm in Table summary mode
            String patternStr = params[2];
            mon.m_patternStr.add(patternStr);
            Pattern p = Pattern.compile(patternStr);
            mon.m_pattern.add(p);
            // Each remaining entry is one "object FUNCTION expression" calculation, handled later
            // by processFunction.
            for(int i = 3; i< params.length; i++){
                mon.m_functions.add(params[i]);
            }
        } else if(mon.m_type.equalsIgnoreCase(PUNCH_CARD)){ // We run Opm in "Punch card" mode
            // the inner loop leaves i on the next "PunchCard" marker, so no increment here
            for(int i=1; i<params.length; ) {
                // Example trace with params [exec, "PunchCard", S, O, V, L1, A1, L2, A2]: i=1 is
                // the marker, i goes to 4 while reading S, O and V, then pairs (L1,A1) and (L2,A2)
                // are read, and i ends at 9, which ends the outer loop.
                String punchCardType = params[i].trim();
                if (!PUNCH_CARD.equals(punchCardType)) {
                    break;
                }
                // Java evaluates arguments left to right, so the three ++i reads give the split
                // regex, object expression and value expression in that order.
                PunchCard punchCard = mon.new PunchCard(params[++i], params[++i], params[++i]);
                mon.punchCards.add(punchCard);
                while (++i < params.length) {
                    if (PUNCH_CARD.equals(params[i].trim())) {
                        break;
                    }
                    // The inner ++i consumes the assignment string that follows each line regex;
                    // assignments are separated by ';', and "\;" stands for a literal semicolon.
                    PunchCardLine line = mon.new PunchCardLine(params[i], splitStringUsingEscapeCharacter(params[++i], ";", "\\"));
                    punchCard.lines.add(line);
                }

            }
        } else { // we run Opm in line-by-line mode
            // Entries come in pairs from index 2: the regex goes to m_pattern and the next entry
            // to m_functions at the same index, so processLines can pair them by position.
            for(int i=2; i<params.length; i+=2){
                String patternStr = params[i];
                mon.m_patternStr.add(patternStr);
                Pattern p = Pattern.compile(patternStr);
                mon.m_pattern.add(p);
                mon.m_functions.add(params[i+1]);
            }
        }

        return mon;
    }

    /**
     * The lookbehind splits only on delimiters not preceded by the escape, and the escaped pairs
     * are then unescaped. Example: "a=svar1;b=x\;y" gives ["a=svar1", "b=x;y"]. String.split drops
     * trailing empty pieces.
     */
    private static String[] splitStringUsingEscapeCharacter(String text, String delimiter, String escape) {
        String regex = "(?<!" + Pattern.quote(escape) + ")" + Pattern.quote(delimiter);
        String[] result = text.split(regex);
        for(int i = 0; i < result.length; i++) {
            result[i] = result[i].replace(escape + delimiter, delimiter);
        }
        return result;
    }

    public String m_monitor = "";
    public IMonitorSubmitter m_submitter = null;
    public IMessage m_msgSubmitter = null;
    public long m_interval = 0;
    public ArrayList<String> m_patternStr = new ArrayList<String>();
    public ArrayList<Pattern> m_pattern = new ArrayList<Pattern>();
    public ArrayList<String> m_functions = new ArrayList<String>();
    public String m_type = null;
    public String m_exec = null;
    public static String LINE_BY_LINE = "LineByLine";
    public static String TABLE_SUMMARY = "TableSummary";
    public static String PUNCH_CARD = "PunchCard";
    public static String FUNC_COUNT = "COUNT";
    public static String FUNC_SUM = "SUM";
    public static String FUNC_MIN = "MIN";
    public static String FUNC_MAX = "MAX";
    public static String FUNC_AVG = "AVG";

    /**
     * Keyed by the resolved object name; each entry is [raw result as Double, time in ms], and it
     * survives across runs for DELTA.
     */
    HashMap<String, ArrayList<Object>> m_previousValues = new HashMap<String, ArrayList<Object>>();

    /**
     * Reset at the start of each run and incremented for every submission, including -2 error
     * values.
     */
    protected int m_numSubmittedValues = 0;

    public List<PunchCard> punchCards = new ArrayList<PunchCard>();
    
    public Opm(){
        
    }

    public void setInterval(long ms){
        m_interval = ms;
    }
    
    public void setMonitorSubmitter(IMonitorSubmitter submitter){
        m_submitter = submitter;
    }

    /**
     * Results leave through the submitters, and the return value is always null.
     */
    public String runMonitor(){

        try {
            m_numSubmittedValues = 0;
            ExecResult er = execute();

            Iterator<String> it = er.m_outMessages.iterator();

            // Only these three names, ignoring case, lead to processing; any other mode leaves the
            // counter at zero, so the warning below is sent.
            if(m_type.equalsIgnoreCase(TABLE_SUMMARY)){
                // summary mode: submits several objects
                processSummary(it, m_pattern.get(0), m_functions);
            } else if(m_type.equalsIgnoreCase(LINE_BY_LINE)){
                processLines(it);
            } else if(m_type.equalsIgnoreCase(PUNCH_CARD)){
                processPunchCard(it);
            }

            // When nothing was submitted, the whole output goes into the warning so the configured
            // patterns can be checked against it.
            if(m_numSubmittedValues == 0){
                StringBuffer sb = new StringBuffer();
                for(int i=0; i<er.m_outMessages.size(); i++){
                    sb.append(er.m_outMessages.get(i)).append("\n");
                }
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "Zero matches for the output: \n"+sb.toString(), "warning", null);
            }
        } catch(IOException ie){
            // An IOException from the exec step produces a warning and no values for this run.
            m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "Exec failed.", "warning", null);
        } catch(StopProcessing e){

        }        
        
        // StopProcessing is swallowed above because execute has already sent a warning before
        // throwing it.
        return null;
    }

    /**
     * Thrown by execute after it has reported a failure, so runMonitor ends the run without
     * sending a second message.
     */
    public class StopProcessing extends Exception{

    }

    /**
     * Picks a runner from the exec string's prefix and collects output lines into an ExecResult.
     * Every action branch turns any Throwable into a warning plus StopProcessing. The timeout is
     * the interval in whole seconds, so 60000 ms gives 60 and 999 ms gives 0.
     */
    protected ExecResult execute() throws StopProcessing, IOException{
        int tm = (int)(m_interval / 1000);
        File workDir = new File(".");
        // Shell commands run in the "spi" directory under the working directory when it exists,
        // otherwise in the working directory itself.
        File spiDir = new File("spi");
        if(spiDir.exists() && spiDir.isDirectory()){
            workDir = spiDir;
        }

        ExecResult er = new ExecResult();
        // Branches that succeed overwrite this value; the IAction branch does not, and runMonitor
        // never reads resultCode.
        er.resultCode = -404;
        if(
                m_exec.startsWith("SshAction ") || m_exec.startsWith("com.britevio.agent.actions.SshAction ")

                ){
            try{
                IAction sshAction = new SshAction();
                // SshAction always gets four entries: tokens 1 to 3, then every later token joined
                // with spaces. Example: "SshAction a b c df -k" gives {"a", "b", "c", "df -k "}.
                String[] parameters = new String[4];
                String[] split = com.britevio.agent.util.Utils.processQuoted(m_exec);
                if(split != null){
                    for(int i=0; i<split.length; i++){
                        if(split[i] != null){
                            split[i] = com.britevio.agent.util.Utils.removeQuotes(split[i]);
                        }
                    }
                }
                parameters[0] = split[1];
                parameters[1] = split[2];
                parameters[2] = split[3];
                parameters[3] = "";
                for(int i=4; i< split.length; i++){
                    parameters[3] += split[i]+" ";
                }
                String res = sshAction.run(parameters, tm);
                er.resultCode = 0;
                // Splitting on optional carriage returns before each newline handles both CRLF and
                // LF output; blank lines are kept in this branch.
                String[] lines = res.split("\r*\n");
                for(int i=0; i<lines.length; i++){

                    er.m_outMessages.add(lines[i]);
                }
            } catch (Throwable e){
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "SshAction failed (" + m_exec + ")\n" + e.getMessage(), "warning", null);
                throw new StopProcessing();
            }
        } else
        if(
                m_exec.startsWith("JmxAction ") || m_exec.startsWith("com.britevio.agent.actions.JmxAction ")

                ){
            try{
                String[] params = com.britevio.agent.util.Utils.processQuoted(m_exec);
                if(params != null){
                    for(int i=0; i<params.length; i++){
                        if(params[i] != null){
                            params[i] = com.britevio.agent.util.Utils.removeQuotes(params[i]);
                        }
                    }
                }
                // Drops the leading action name and passes the remaining tokens unchanged.
                String[] params2 = new String[params.length-1];
                System.arraycopy(params, 1, params2, 0, params2.length);

                JmxAction jmx = new JmxAction();
                String res = jmx.run(params2, tm);
                er.resultCode = 0;
                String[] lines = res.split("\r*\n");
                for(int i=0; i < lines.length; i++){
                    er.m_outMessages.add(lines[i]);
                }
            } catch (Throwable e){
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "JmxAction failed (" + m_exec + ")\n" + e.getMessage(), "warning", null);
                throw new StopProcessing();
            }
        } else
        if(
            m_exec.startsWith("HttpAction ") || m_exec.startsWith("com.britevio.agent.actions.HttpAction ")

        ){
            try{
                String[] params = com.britevio.agent.util.Utils.processQuoted(m_exec);
                if(params != null){
                    for(int i=0; i<params.length; i++){
                        if(params[i] != null){
                            params[i] = com.britevio.agent.util.Utils.removeQuotes(params[i]);
                        }
                    }
                }
                String[] params2 = new String[params.length-1];
                System.arraycopy(params, 1, params2, 0, params2.length);

                HttpAction web = new HttpAction();
                String res = web.run(params2, tm);
                // A status of 400 or more is recorded as resultCode, but the body is still
                // collected and parsed.
                if(web.m_responseCode >= 400){
                    er.resultCode = web.m_responseCode;
                } else {
                    er.resultCode = 0;
                }
                String[] lines = res.split("\r*\n");
                for(int i=0; i<lines.length; i++){
                    // Blank and whitespace-only lines are dropped so they cannot reach the
                    // patterns.
                    if(lines[i].trim().length() != 0){
                        er.m_outMessages.add(lines[i]);
                    }
                }
            } catch (Throwable e){
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "HttpAction failed (" + m_exec + ")\n" + e.getMessage(), "warning", null);
                throw new StopProcessing();
            }
        } else
        if(m_exec.startsWith("IAction ")){
            try{
                String[] params = com.britevio.agent.util.Utils.processQuoted(m_exec);
                // At least the "IAction" token and a class name are needed.
                if(params.length < 2){
                    throw new RuntimeException("Incorrect format. Expected format: IAction <className> [parameters]");
                }
                if(params != null){
                    for(int i=0; i<params.length; i++){
                        if(params[i] != null){
                            params[i] = com.britevio.agent.util.Utils.removeQuotes(params[i]);
                        }
                    }
                }
                String className = params[1];
                // Tokens after the class name become the action's parameters.
                String[] params2 = new String[params.length-2];
                System.arraycopy(params, 2, params2, 0, params2.length);

                Class actionClass = Class.forName(className);
                Constructor constr = actionClass.getConstructor();
                Object instance = constr.newInstance();
                String res = ((IAction)instance).run(params2, tm);
                String[] lines = res.split("\r*\n");
                for(int i=0; i<lines.length; i++){
                    if(lines[i].trim().length() != 0){
                        er.m_outMessages.add(lines[i]);
                    }
                }
            } catch (Throwable e){
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "IAction failed (" + m_exec + ")\n" + e.getMessage(), "warning", null);
                throw new StopProcessing();
            }
        } else
        if(
            m_exec.startsWith("StrAction ") || m_exec.startsWith("com.britevio.agent.actions.StrAction ")

        ){
            try{
                String[] params = com.britevio.agent.util.Utils.processQuoted(m_exec);
                if(params != null){
                    for(int i=0; i<params.length; i++){
                        if(params[i] != null){
                            params[i] = com.britevio.agent.util.Utils.removeQuotes(params[i]);
                        }
                    }
                }
                String[] params2 = new String[params.length-1];
                System.arraycopy(params, 1, params2, 0, params2.length);

                StrAction action = new StrAction();
                action.run(params2, tm);
                er.resultCode = 0;
                // StrAction's output is read from its m_result list, not from the value returned
                // by run.
                er.m_outMessages.addAll(action.m_result);
            } catch (Throwable e){
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "StrAction failed (" + m_exec + ")\n" + e.getMessage(), "warning", null);
                throw new StopProcessing();
            }
        }
        else {
            // Any other prefix is run as a command through Exec.exec2.
            er = Exec.exec2(m_exec, workDir, tm);

            // A run fails only with a non-zero exit plus either error output or no standard
            // output; a non-zero exit with standard output and no error output is still parsed.
            if((er.resultCode != 0) && ((er.m_errorMessages != null && er.m_errorMessages.size() > 0) ||
                    (er.m_outMessages == null || er.m_outMessages.size() == 0))){

                
                m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, "Exec failed. returnCode: "+er.resultCode+"\n"+er.toStringOnError(), "warning", null);
                throw new StopProcessing();
            }
        }
        return er;
    }

    /**
     * Each output line is first checked against every card's split pattern: a match submits that
     * card's previous block and opens a new one. The same line is then fed to all open cards, so a
     * split line can also be parsed by a card line. A card stays open until the end of the output,
     * and the final blocks are submitted after the loop.
     */
    public void processPunchCard(final Iterator<String> it) {
        Set<PunchCard> currentPunchCards = new HashSet<PunchCard>();
        while (it.hasNext()) {
            final String textLine = it.next();
            for (PunchCard punchCard : punchCards) {
                if (punchCard.splitPattern.matcher(textLine).matches()) {
                    submitPunchCardResult(punchCard);
                    // A fresh Values keeps the new block from inheriting variables of the previous
                    // one.
                    punchCard.values = new Values();
                    currentPunchCards.add(punchCard);
                }
            }
            for (PunchCard punchCard : currentPunchCards) {
                for (PunchCardLine punchCardLine : punchCard.lines) {
                    // Later matches in the same block overwrite variables of the same name.
                    punchCard.values.putAll(processPunchCardLine(punchCardLine, textLine));
                }
            }
        }
        for (PunchCard punchCard : currentPunchCards) {
            submitPunchCardResult(punchCard);
        }
    }

    /**
     * The object expression gets its "<$name>" placeholders replaced by text values, then by
     * numeric values. The value expression has every '<', '$' and '>' removed, so "VALUE
     * <$used>*100/<$size>" becomes "VALUE used*100/size", which processLine evaluates against the
     * block's numbers. Any '<' or '>' operator is removed as well.
     */
    private void submitPunchCardResult(PunchCard punchCard) {
        // A block with no variables, such as the one before the first split line, is not
        // submitted.
        if (punchCard.values.size() > 0) {
            String object = replaceVariables(punchCard.objectExpression, punchCard.values.stringValues, true);
            object = replaceVariables(object, punchCard.values.doubleValues, true);
            processLine(punchCard.values, object, punchCard.valueExpression.replaceAll("[<\\$>]", ""), new HashMap<String, Double>());
        }
    }

    /**
     * The line must match the whole regex. Each assignment is split at its first '='. If the
     * expression contains "var" but not "svar", it is evaluated numerically and stored as both
     * number and text; otherwise it is treated as a text template. Example: "Used: 40 of 80" with
     * "(\d+) of (\d+)" and "pct = var1*100/var2" stores pct = 50.0 and "50.0".
     */
    private Values processPunchCardLine(PunchCardLine punchCardLine, String textLine) {
        Values resultValues = new Values();
        Matcher m = punchCardLine.pattern.matcher(textLine);
        if (m.matches()) {
            Values parsedValues = parseValues(m);
            for (String function : punchCardLine.functions) {
                String[] objectNameExpression = function.split("=", 2);
                String variableName = objectNameExpression[0].trim();
                String expression = objectNameExpression[1].trim();
                // The svar test must come first, because any text containing "svar" also contains
                // "var".
                if (!expression.contains(SVAR) && expression.contains(VAR)) { // calculate expression to a double value
                    try {
                        double result = calculateLine(parsedValues.doubleValues, expression, new HashMap<String, Double>());
                        resultValues.doubleValues.put(variableName, result);
                        resultValues.stringValues.put(variableName, String.valueOf(result));
                    } catch (SyntaxException e) {
                        // A failed calculation submits -2 under the variable name and stores
                        // nothing for that variable.
                        m_submitter.submitMonitorValue(m_monitor,  -2.0d, variableName, null);
                        m_numSubmittedValues++;
                        m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, e.getMessage() + " Line: " + function, "minor", null);
                    }
                } else { // substitute variables with their values
                    String variableValue = replaceVariables(expression, parsedValues.stringValues, false);
                    // Text values are substituted before numbers, so "svar1" is already gone when
                    // "var1" is replaced. A numeric value appears in Double form, so 40 becomes
                    // "40.0", and a null value appears as "null".
                    variableValue = replaceVariables(variableValue, parsedValues.doubleValues, false);
                    resultValues.stringValues.put(variableName, variableValue);
                    try {
                        // A decimal comma is accepted; text that does not parse is kept only as a
                        // string variable.
                        resultValues.doubleValues.put(variableName, Double.parseDouble(variableValue.trim().replace(',', '.')));
                    } catch (Throwable e) {

                    }
                }
            }
        }
        return resultValues;
    }

    private String getVariableSubstitutionKey(String variable) {
        StringBuilder builder = new StringBuilder();
        builder.append("<$").append(variable).append(">");
        return builder.toString();
    }

    /**
     * Longest keys come first so "var10" is replaced before "var1" can corrupt it; the sort is
     * stable, so keys of equal length keep the set's iteration order.
     */
    private static List<String> keysLongestFirst(Set<String> keys) {
        List<String> sorted = new ArrayList<String>(keys);
        Collections.sort(sorted, new Comparator<String>() {
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        return sorted;
    }

    /**
     * In braced mode only "<$key>" placeholders are replaced; otherwise the bare key is replaced
     * wherever it appears as a substring.
     */
    public String replaceVariables(String expression, Map<String, ? extends Object> variableValues, boolean expressionContainsBracedVariables) {
        String result = new String(expression);
        for (String var : keysLongestFirst(variableValues.keySet())) {
            Object value = variableValues.get(var);
            if (value == null) {
                value = "null";
            }
            if (expressionContainsBracedVariables) {
                result = result.replace(getVariableSubstitutionKey(var), value.toString());
            } else {
                result = result.replace(var, value.toString());
            }
        }
        return result;
    }

    /**
     * Every output line is tested against every pattern in order, so one line can produce several
     * submissions. Results already computed for the current line are passed on, so a later
     * function on that line can use an earlier object name as a variable; the map is cleared for
     * each new line.
     */
    public void processLines(Iterator<String> it){
        while(it.hasNext()){

            String line = it.next();

            Map<String, Double> previousObjectsCalculated = new LinkedHashMap<String, Double> ();

            for(int i=0; i<m_pattern.size(); i++){
                Pattern pt = m_pattern.get(i);

                Matcher m = pt.matcher(line);
                if(m.matches()){
                    Values values = parseValues(m);
                    // Splits off the object name and leaves "FUNCTION expression" for processLine.
                    String[] arr = m_functions.get(i).split("\\s+", 2);
                    processLine(values, arr[0], arr[1], previousObjectsCalculated);
                }
            }
        }
    }

    /**
     * For group i, svar<i> holds the trimmed text and var<i> its number with ',' read as '.', or
     * null if it is not numeric. Example: " 12,5 " gives svar1 "12,5" and var1 12.5. A group that
     * did not take part throws, leaving var<i> null and svar<i> absent.
     */
    private Values parseValues(Matcher m) {
        Values values = new Values();
        if(m != null){
            for(int i=1; i<=m.groupCount(); i++){
                try{
                    String str = m.group(i).trim();
                    values.stringValues.put(SVAR + i, str);
                    final double v = Double.parseDouble(str.replace(',', '.'));
                    values.doubleValues.put(VAR + i, v);
                } catch (Throwable e){
                    values.doubleValues.put(VAR + i, null);
                }
            }
        }
        return values;
    }

    /**
     * The first whitespace token names the function and the rest is the expression; svar tokens
     * are replaced by their text before evaluation, and the object name is substituted the same
     * way. Only DELTA changes the result; any other name submits the evaluated value. A
     * SyntaxException submits -2 instead.
     */
    private void processLine(Values values, String object, String expression, Map<String, Double> previousObjectsCalculated) {
        String[] arr = expression.split("\\s+");
        String function = arr[0];
        StringBuilder expressionBuilder = new StringBuilder();
        for(int i=1; i<arr.length; i++){
            String element = arr[i];
            element = replaceSValues(element, values.stringValues);
            expressionBuilder.append(element).append(' ');
        }
        try{
            double res = calculateLine(values.doubleValues, expressionBuilder.toString(), previousObjectsCalculated);
            Matcher ma = null;
            object = replaceSValues(object, values.stringValues);
            if(function.equalsIgnoreCase("DELTA")){
                // The stored pair holds the raw result, taken before the subtraction below, so the
                // next run compares against this run's reading.
                ArrayList<Object> al = new ArrayList<Object>();
                al.add(res);
                al.add(System.currentTimeMillis());
                if(m_previousValues.containsKey(object)){
                    ArrayList<Object> stored = m_previousValues.get(object);
                    // The previous reading and its time go out with the submission as extra text
                    // attributes.
                    values.stringValues.put("lastValue", ""+stored.get(0));
                    values.stringValues.put("lastTime", ""+stored.get(1));
                    try{
                        Double pr = (Double)stored.get(0);
                        res = res - pr;
                        // A drop gives -1 instead of a negative delta; for example, going from 100
                        // to 40 submits -1, not -60. The first reading of an object also gives -1.
                        if(res < 0) res = -1.0;
                    } catch (Throwable e){
                        res = -1.0;
                    }
                } else {
                    res = -1.0;
                }
                m_previousValues.put(object, al);
            }
            m_submitter.submitMonitorValue(m_monitor,  res, object, values.stringValues);
            // Recorded under the object name so later functions on the same output line can
            // reference it.
            previousObjectsCalculated.put(object, res);
            m_numSubmittedValues++;
        }catch(SyntaxException e){
            m_submitter.submitMonitorValue(m_monitor,  -2.0d, object, null);
            m_numSubmittedValues++;
            m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, e.getMessage() + " Line: " + object+function+expression, "minor", null);
        }
    }

    /**
     * Merges the non-null variables, and previously calculated objects override variables of the
     * same name. Null-valued variables are left undeclared. Any failure while building or
     * evaluating with exp4j comes back as a SyntaxException.
     */
    public double calculateLine(final Map<String, Double> values, final String expression, Map<String, Double> previousObjectsCalculated) throws  SyntaxException {

        Map<String, Double> valuesAndCalculatedObjects = new HashMap<String, Double>();
        for (String variableName : values.keySet()) {
            Double variableValue = values.get(variableName);
            if (variableValue != null) {
                valuesAndCalculatedObjects.put(variableName, variableValue);
            }
        }
        for (String variableName : previousObjectsCalculated.keySet()) {
            Double variableValue = previousObjectsCalculated.get(variableName);
            if (variableValue != null) {
                valuesAndCalculatedObjects.put(variableName, variableValue);
            }
        }

        try {
            Expression e = new OpmExpressionBuilder(expression).variables(valuesAndCalculatedObjects.keySet()).build().setVariables(valuesAndCalculatedObjects);
            double result = e.evaluate();

            return result;
        } catch (Throwable t) {
            throw new SyntaxException(t);
        }
    }
    
    /**
     * A token that starts with "svar" and names a known key is replaced whole. Otherwise, text
     * containing svar<digits> has every key replaced as a substring, longest first. Example: with
     * svar1 "sda", "disk_svar1" becomes "disk_sda".
     */
    private String replaceSValues(String text, HashMap<String, String> svalues){
        if(text.startsWith("svar") && svalues.get(text) != null){
            text = svalues.get(text);
        }else{
            Matcher ma;
            if((ma = m_svarPattern.matcher(text)).matches()){
                Iterator<String> it = keysLongestFirst(svalues.keySet()).iterator();
                while(it.hasNext()){
                    String key = it.next();
                    text = text.replace(key, svalues.get(key));
                }
            }
        }
        return text;
    }

    /**
     * Builds columns across every fully matching line: values holds var<i> as numbers or null, and
     * strvalues holds both svar<i> and var<i> as text. Lines that do not match are ignored. Each
     * calculation then runs over the finished columns.
     */
    public void processSummary(Iterator<String> it, Pattern pattern, List<String> calcs) {
        HashMapArray values = new HashMapArray();
        HashMapArray strvalues = new HashMapArray();

        while(it.hasNext()){
            String line = it.next();
            
            Matcher m = pattern.matcher(line);
            if(m.matches()){
                for(int i=1; i<=m.groupCount(); i++){
                    try{
                        String val = m.group(i).trim();
                        strvalues.putIgnoreUnique("svar"+i, val);
                        strvalues.putIgnoreUnique("var"+i, val);
                        final double v = Double.parseDouble(val.replace(',', '.'));
                        values.putIgnoreUnique("var"+i, v);
                        
                    } catch (Throwable e){
                        // A non-numeric cell is stored as null so the numeric columns stay aligned
                        // by row.
                        values.putIgnoreUnique("var"+i, null);
                    }
                }
            }
        }

        int line = 3;
        for(String function: calcs){
            line++;
            processFunction(values, strvalues, function);
        }
    }

    /**
     * Parses "object FUNCTION expression", with function names compared case-sensitively. SUM,
     * MIN, MAX and AVG evaluate the expression once per row and then aggregate. "COUNT col regex"
     * counts text cells of col that fully match regex, and "COUNT col" counts all cells. Example:
     * svar2 = ["UP", "DOWN", "UP"] with "down COUNT svar2 DOWN" submits 1 for "down".
     */
    public double processFunction(HashMapArray values, HashMapArray strvalues, String function) {
        double res = -1;
        String[] arr = function.split("\\s+", 3);
        String object = arr[0];
        // These two checks run before the try, so a line with too few tokens throws
        // SyntaxException to the caller instead of being submitted as -2.
        if(arr.length < 2)throw new SyntaxException("Function is missed in a line: {"+function+"}");
        if(arr.length < 3)throw new SyntaxException("Calculation is missed in a line: {"+function+"}");
        String func = arr[1];
        String expression = arr[2];
        try{
            if(func.equals(FUNC_SUM)){
                res = sum(values, expression);
            }else if(func.equals(FUNC_MIN)){
                res = min(values, expression);
            }else if(func.equals(FUNC_MAX)){
                res = max(values, expression);
            }else if(func.equals(FUNC_AVG)){
                res = avg(values, expression);
            }else
            if(func.equals(FUNC_COUNT)){
                String[] calcs = expression.split("\\s+", 2); //svar1 someRegex
                if(calcs != null && calcs.length > 1){
                    String regex = calcs[1];
                    Pattern p = null;
                    try{
                        p = Pattern.compile(regex);
                    }catch (Throwable e){
                        throw new SyntaxException("Invalid pattern \""+regex+"\" in a line: {"+function+"}");
                    }
                    int matched = 0;

                    // strvalues also holds var<i> as text, so a var column can be counted by regex
                    // too.
                    ArrayList al = strvalues.getArray(calcs[0]);

                    if(al != null){
                        Iterator its = al.iterator();
                        while(its.hasNext()){
                            String s = ""+its.next();

                            Matcher m = p.matcher(s);
                            if(m.matches()){
                                matched++;
                            }
                        }
                    }
                    res = matched;

                }else
                if(calcs != null && calcs.length == 1){
                    ArrayList array = strvalues.getArray(calcs[0]);
                    if(array != null){
                        res = array.size();
                    }else{
                        res = 0;
                    }
                }else{
                    ArrayList array = strvalues.getArray(SVAR + "1");
                    if(array != null){
                        res = array.size();
                    }else{
                        res = 0;
                    }
                }
            }else{
                throw new SyntaxException("Incorrect syntax in a line: {"+function+"}");
            }

            // Aggregates are submitted without attributes.
            m_submitter.submitMonitorValue(m_monitor,  res, object, null);
            m_numSubmittedValues++;
        }catch(SyntaxException e){
            // After a failure -2 is submitted, but the method returns -1, because res is never
            // assigned on any failing path.
            m_submitter.submitMonitorValue(m_monitor,  -2.0d, object, null);
            m_numSubmittedValues++;
            m_msgSubmitter.sendMessage(null, "AGENT", "Opm", m_monitor, e.getLocalizedMessage(), "minor", null);
        }
        return res;
    }
    
    /**
     * Opm holds no resources between runs, so there is nothing to release.
     */
    public void stop(){
        
    }

    @Override
    public void setMessageSubmitter(IMessage submitter) {
        this.m_msgSubmitter = submitter;
    }


    
    /*
     * Functions for data aggregation
     */
    public double _sum(List<Double> values){
        double sumVal = 0;
        
        for(int i=0; i<values.size(); i++){
            Double next = values.get(i);
            
            // Null cells are skipped, so an empty or all-null list sums to 0.
            if(next != null){
                sumVal += next;
            }
        }
        
        return sumVal;
    }
    
    public double _max(List<Double> values){
        // With no numeric value, -Double.MAX_VALUE is returned unchanged.
        double maxVal = -Double.MAX_VALUE; 
        
        for(int i=0; i<values.size(); i++){
            Double next = values.get(i);
            
            if(next != null){
                if(next > maxVal) maxVal = next;
            }
        }
        
        return maxVal;
    }
    
    public double _min(List<Double> values){
        // With no numeric value, Double.MAX_VALUE is returned unchanged.
        double minVal = Double.MAX_VALUE; 
        
        for(int i=0; i<values.size(); i++){
            Double next = values.get(i);
            
            if(next != null){
                if(next < minVal) minVal = next;
            }
        }
        
        return minVal;
    }
    
    public double _avg(List<Double> values){
        double avgVal = 0; 
        int count = 0;
        
        for(int i=0; i<values.size(); i++){
            Double next = values.get(i);
            
            // Nulls are left out of both the sum and the count, so [2, null, 4] averages to 3;
            // with no numeric value the result is 0.0/0, which is NaN.
            if(next != null){
                avgVal += next;
                count++;
            }
        }
        
        return avgVal / count;
    }
    
    /**
     * The sum, min, max and avg wrappers all evaluate the expression once per row through
     * calculateLines and then aggregate; a SyntaxException passes through to processFunction.
     */
    public double sum(HashMapArray allData, String expression){
        double sumVal = 0;
                
        List<Double> in = calculateLines(allData, expression);
        
        sumVal = _sum(in);
              
        return sumVal;
    }
    
    public double min(HashMapArray allData, String expression){
        double minVal = 0;
                
        List<Double> in = calculateLines(allData, expression);
        
        minVal = _min(in);
              
        return minVal;
    }
    
    public double max(HashMapArray allData, String expression){
        double maxVal = 0;
                
        List<Double> in = calculateLines(allData, expression);
        
        maxVal = _max(in);
              
        return maxVal;
    }
    
    public double avg(HashMapArray allData, String expression){
        double avgVal = 0;
                
        List<Double> in =  calculateLines(allData, expression);
        
        avgVal = _avg(in);
              
        return avgVal;
    }
    
    public List<Double> calculateLines(HashMapArray allData, String expressionString){
        
        List<Double> intermediate = new ArrayList<Double>();
        
        Expression expression = null;
        
        // The number of rows is taken from the var1 column, which is missing when no line matched.
        if (!allData.containsKey(VAR + "1")) return intermediate;
        // The row count comes from var1, and every other column is indexed by the same row number,
        // so each column must hold at least this many entries.
        int rows = allData.getArray(VAR + "1").size();
        
        try{
            // Every column key is declared as a variable; processFunction passes only the numeric
            // map, so only var<i> names are available here.
            expression = new OpmExpressionBuilder(expressionString)
                    .variables(allData.keySet()).build();
        }catch(Throwable t){
            throw new com.britevio.agent.util.SyntaxException("Opm function has wrong syntax: ", t);
        }
        
        for(int i=0; i<rows; i++){
            
            Iterator it = allData.keySet().iterator();
            boolean rowHasNull = false;
            
            while(it.hasNext()){
                Object varName = it.next();
                // Each cell of the numeric map is a Double or null.
                Double varValue = (Double)allData.getArray(varName).get(i);
                
                if(varValue != null){
                    expression.setVariable(varName.toString(), varValue);
                } else {
                    // NaN keeps the expression evaluable; a row whose null cell is unused by the
                    // expression still yields a finite value and is kept.
                    expression.setVariable(varName.toString(), Double.NaN);
                    rowHasNull = true;
                }
            }
            
            try{
                double val = expression.evaluate();
                // A row whose used cell is non-numeric gives NaN and is stored as null, so the
                // aggregates skip it.
                intermediate.add(rowHasNull && Double.isNaN(val) ? null : Double.valueOf(val));
            }
            catch(Throwable t){
                // One failing row aborts the whole aggregate; processFunction then submits -2 for
                // it.
                throw new com.britevio.agent.util.SyntaxException("Opm function evaluation exception: ", t);
            }
        }
        
        return intermediate;
    }
}

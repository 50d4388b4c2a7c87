/*
 * Interprets a line-based script. function reads a file into trimmed lines, dropping one trailing
 * semicolon, and processLines walks them once, handling if/else-if/else chains, while loops,
 * break, return, sub-scripts, typed declarations and assignments. Block state lives in three
 * locals of processLines: a count of open blocks, a skip depth, and a stack with one entry per
 * open block. Any other statement goes to call, which runs a sub-script or an ICommand class found
 * by name and stores the result in the shared variables map. Failures go through error, which
 * exits the process unless setNoExit(true) made it collect messages in errors.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;
import com.britevio.shared.PatternB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Run {

    /**
     * Name under which return( stores its value; call reads it from the sub-script's map once that
     * script has run.
     */
    public static final String FUCTION_RESULT = "_FUNCTION_RESULT";

    /**
     * Script lines in file order; processLines indexes them by position, and while loops jump back
     * by index.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Passed to every command through call; a sub-script starts with a copy of these entries.
     */
    Map<String, Object> variables = new HashMap<>();

    /**
     * Unsigned decimal literal, as _if uses it to tell numbers from names: '3' and '3.14' match,
     * '-1' does not.
     */
    static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+\\.*\\d*");
    /**
     * The greedy group runs to the last ')' before the brace, so 'if(f(a) == 1) {' yields 'f(a) ==
     * 1'.
     */
    static final Pattern IF_PATTERN = Pattern.compile("if\\s*\\((.*)\\)\\s*\\{\\s*");
    static final Pattern FOR_PATTERN = Pattern.compile("for\\s*\\((.*)\\)\\s*\\{\\s*");
    static final Pattern WHILE_PATTERN = Pattern.compile("while\\s*\\((.*)\\)\\s*\\{\\s*");
    /**
     * Splits a condition such as "a <= 5" or "a<=5" into "a", "<=", "5". The left operand cannot
     * contain spaces; a "<$name>" placeholder or a quoted string is taken whole.
     */
    static final Pattern COND_PATTERN = Pattern.compile("(<\\$[^>]*>|\"[^\"]*\"|\\S*?)\\s*([!<>=]+)\\s*(.*)");

    public static boolean trace = false;

    private static boolean noExitFlag = false;

    /**
     * Filled by error only in no-exit mode; nothing shown here clears it.
     */
    public static final List<String> errors = new ArrayList<>();

    /**
     * The first argument is the script path or a version flag, and -trace may follow at any later
     * position. A readable file runs in a fresh Run with no preset variables and a log path of the
     * script path plus '.log'.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            usage();
            return;
        }
        String filename = args[0];
        if (filename.toLowerCase().startsWith("-ver") ||
                filename.toLowerCase().startsWith("--ver")) {
            System.out.println("3.5.0");
            System.exit(0);
        }
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                String param = args[i];
                if (param != null &&
                        param.equalsIgnoreCase("-trace")) {
                    trace = true;
                    break;
                }
            }
        }
        File sc = new File(filename);
        if (sc.canRead()) {
            Run run = new Run(null);
            RTLogger.setFile(filename + ".log");
            run.function(sc);
        } else {
            error("File not found: " + filename);
        }
    }

    /**
     * Entries are copied, so later puts on either map do not reach the other; null starts empty.
     */
    public Run(Map<String, Object> globalVars) {
        if (globalVars != null) {
            variables.putAll(globalVars);
        }
    }

    /**
     * Appends the file's lines to lines, then runs them from index 0. After a read failure in
     * no-exit mode, the lines read so far still run. Any Throwable from processing, such as a
     * failed cast or number parse, is printed and reported as a script failure.
     */
    public void function(File sc) {
        try (FileReader fileReader = new FileReader(sc);
             BufferedReader br = new BufferedReader(fileReader)) {
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Only one ';' is removed, after trimming, so 'x = 1;' becomes 'x = 1'.
                if (line.endsWith(";")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.add(line);
            }
        } catch (FileNotFoundException e) {
            error("File not found: " + sc.getName());
        } catch (IOException e) {
            error("Reading failed: " + sc.getName());
        }
        try {
            processLines(lines, 0); // process single-lines individually
        } catch (Throwable e) {
            e.printStackTrace();
            error("Script failed: " + sc.getName());
        }
    }

    /**
     * Runs from currentLineNumber until a return( line or the end, returning the index where it
     * stopped. ifstarted always equals the size of stackBackpoints; an entry is -1 for an if or a
     * finished loop, a while header's index for a live loop, or -2 for a chain whose taken branch
     * has ended. nextifelse is 0 while executing, otherwise the depth being skipped.
     */
    public int processLines(List<String> lines, int currentLineNumber) {
        int ifstarted = 0;
        int nextifelse = 0;
        List<Integer> stackBackpoints = new ArrayList<>();
        lloop:
        for (; currentLineNumber < lines.size(); currentLineNumber++) {
            String line = lines.get(currentLineNumber);
            if (line.startsWith("//") ||
                    line.startsWith("#") ||
                    line.length() == 0) {
                continue;
            }
            int equalsIndex = line.indexOf('=');
            int bracketIndex = line.indexOf('(');
            int bracketEndIndex = line.indexOf(')');
            if (nextifelse > 0) {
                // skipping a block: track nested blocks until the matching '}'
                int cbi = line.indexOf('{');
                if (nextifelse == 1 && line.startsWith("}") && line.contains("else") &&
                        stackBackpoints.get(ifstarted - 1) == -2) {
                    // A branch of this chain already ran: its later branches stay skipped.
                } else if (nextifelse == 1 && line.startsWith("}") && line.contains("else if")) {
                    // An else-if at depth 1 resumes execution when its condition holds.
                    Matcher matcher = IF_PATTERN.matcher(line.substring(line.indexOf("else") + 4).trim());
                    // matches() must run before group() can be read; the text after 'else' is
                    // matched as a plain if header.
                    matcher.matches();
                    matcher = COND_PATTERN.matcher(matcher.group(1));
                    matcher.matches();
                    // On a true condition the if's entry stays -1, and the chain's closing brace
                    // pops it in executing mode.
                    if (_if.eq(matcher.group(1), matcher.group(2), matcher.group(3), variables)) {
                        nextifelse = 0;
                    }
                } else if (line.indexOf("else") == 1 ||
                        (cbi == -1 ||
                                line.indexOf('}') == -1) ||
                        nextifelse <= 1) {
                    // A nested block opens when '(' comes after index 0 and before ')', ')' comes
                    // before '{', and no quote follows the '{': 'if(a == 1) {' counts,
                    // 'print("{")' does not.
                    if (bracketIndex > 0 &&
                            (bracketIndex < bracketEndIndex &&
                                    bracketEndIndex < cbi &&
                                    (line.lastIndexOf('"') < cbi))) {
                        nextifelse++;
                        ifstarted++;
                        stackBackpoints.add(-1);
                    }
                    // The closing brace drops its block's entry; an else resumed here stays in it.
                    if (line.startsWith("}")) {
                        // Example: a false if followed by '} else {' at depth 1 ends here at depth
                        // 0 with the entry kept, so the else body runs and its plain '}' pops the
                        // entry.
                        nextifelse--;
                        if (nextifelse > 0 || !line.contains("else")) {
                            stackBackpoints.remove(--ifstarted);
                        }
                    }
                }
            } else {
                // In executing mode a '}' closes the innermost block. A while entry sends control
                // back to its header: with the header at index 10, currentLineNumber becomes 9 and
                // the loop increment re-reads 10, which pushes a fresh entry and re-tests the
                // condition. A plain '}' for an if reaches call with no '(' and no target, which
                // does nothing.
                if (ifstarted > 0 &&
                        line.startsWith("}")) {
                    ifstarted--;
                    Integer lineBack = stackBackpoints.remove(ifstarted);
                    if (lineBack != null && lineBack >= 0) {
                        currentLineNumber = lineBack - 1;
                        continue;
                    } else if (line.contains("else") ||
                            line.contains("else if")) {
                        // The if stays open: the brace closing the skipped else body drops it.
                        // -2 marks the chain as taken, so a later else-if or else is skipped too.
                        stackBackpoints.add(-2);
                        ifstarted++;
                        nextifelse++;
                        continue;
                    }
                }
                if (line.startsWith("//") ||
                        line.startsWith("#")) {

                } else if (line.startsWith("return(")) {
                    if (bracketEndIndex - bracketIndex > 0) {
                        String returnObject = line.substring(bracketIndex + 1, bracketEndIndex);
                        String var = StrUtils.removeQuotes(returnObject);
                        variables.put(FUCTION_RESULT, variables.get(var));
                    } else {
                        variables.put(FUCTION_RESULT, null);
                    }
                    return currentLineNumber;
                } else if (line.startsWith("function(")) {
                    Run sub = new Run(variables);
                    String file = line.substring(bracketIndex + 1, bracketEndIndex);
                    File subFile = new File(file);
                    if (subFile.exists()) {
                        sub.function(subFile);
                    } else {
                        error("function file not found: " + file);
                    }
                } else if (line.startsWith("if(")) {
                    stackBackpoints.add(-1);
                    Matcher matcher = IF_PATTERN.matcher(line);
                    matcher.matches();
                    String condition = matcher.group(1);
                    matcher = COND_PATTERN.matcher(condition);
                    matcher.matches();
                    String var1 = matcher.group(1);
                    String comp = matcher.group(2);
                    String var2 = matcher.group(3);
                    ifstarted++;
                    if (!_if.eq(var1, comp, var2, variables)) {
                        nextifelse++;
                    }
                } else if (line.startsWith("for(")) {

                } else if (line.startsWith("while(")) {
                    // The entry holds the header's index for the jump back. A false condition
                    // turns it into -1 and skips the body, so the closing brace pops it and
                    // execution continues after the loop.
                    stackBackpoints.add(currentLineNumber);
                    Matcher matcher = WHILE_PATTERN.matcher(line);
                    matcher.matches();
                    String condition = matcher.group(1);
                    matcher = COND_PATTERN.matcher(condition);
                    matcher.matches();
                    String var1 = matcher.group(1);
                    String comp = matcher.group(2);
                    String var2 = matcher.group(3);
                    ifstarted++;
                    if (!_if.eq(var1, comp, var2, variables)) {
                        stackBackpoints.set(stackBackpoints.size() - 1, -1);
                        nextifelse++;
                    }
                } else if (line.equals("break")) {

                    for (int i = stackBackpoints.size() - 1; i >= 0; i--) {
                        nextifelse++;
                        if (stackBackpoints.get(i) != -1) {
                            stackBackpoints.set(i, -1);
                            continue lloop;
                        }
                    }
                } else if (equalsIndex != -1 &&
                        (bracketIndex == -1 || equalsIndex < bracketIndex)) {
                    String var = line.substring(0, equalsIndex).trim();
                    String rest = null;
                    // A type word declares the variable. Without '(' the text is parsed to that
                    // type: 'int n = 5' stores Integer 5, 'double d = 5' stores 5.0, and
                    // unparseable text throws into the catch in function. With '(' the type word
                    // is dropped, so a new variable takes whatever type the command returns.
                    if (var.startsWith("int ")) {
                        var = var.substring(4).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            Integer n = Integer.parseInt(rest);
                            variables.put(var, n);
                        }
                    } else if (var.startsWith("boolean ")) {
                        var = var.substring(8).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            // Boolean.parseBoolean gives false for any text other than 'true' in
                            // any case, so 'boolean b = yes' stores false.
                            Boolean n = Boolean.parseBoolean(rest);
                            variables.put(var, n);
                        }
                    } else if (var.startsWith("long ")) {
                        var = var.substring(5).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            Long n = Long.parseLong(rest);
                            variables.put(var, n);
                        }
                    } else if (var.startsWith("double ")) {
                        var = var.substring(7).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            Double n = Double.parseDouble(rest);
                            variables.put(var, n);
                        }
                    } else if (var.startsWith("String ")) {
                        var = var.substring(7).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else if (StrUtils.processQuoted(rest, "\\+").length > 1) {
                            concatenateStrings(var, rest);
                        } else {
                            variables.put(var, StrUtils.replaceSpecials(StrUtils.removeQuotes(rest)));
                        }
                    } else if (var.startsWith("List ")) {
                        var = var.substring(5).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            // Any right side without '(' gives a new empty collection, whatever
                            // its text; the Map case below does the same.
                            variables.put(var, new ArrayList<>());
                        }
                    } else if (var.startsWith("Map ")) {
                        var = var.substring(4).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        if (rest.indexOf('(') != -1) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            variables.put(var, new HashMap<>());
                        }
                    } else if (var.startsWith("PatternB ")) {
                        var = var.substring(9).trim();
                        rest = line.substring(equalsIndex + 1).trim();
                        // A call only when the text before '(' has no quote and a ')' follows.
                        // Otherwise the text is compiled as a pattern.
                        if (Pattern.matches("\\s*[^\"]+\\(.*\\).*", rest)) {
                            call(var, rest, currentLineNumber, lines);
                        } else {
                            try {
                                // An exception from PatternB.getPattern is reported as an invalid
                                // pattern instead of stopping the script.
                                variables.put(var, PatternB.getPattern(StrUtils.removeQuotes(rest)));
                            } catch (Exception e) {
                                error("Invalid pattern: " + rest);
                            }

                        }
                    } else {
                        rest = line.substring(equalsIndex + 1).trim();
                        call(var, StrUtils.replaceOptVars(rest, variables), currentLineNumber, lines);
                    }
                } else {
                    // The result of a bare call is discarded, and text without '(' does nothing
                    // here.
                    call(null, StrUtils.replaceOptVars(line, variables), currentLineNumber, lines);
                }
            }
        }
        return currentLineNumber;
    }

    /**
     * varname is null when the result is not stored. The name before the first '(' is "function"
     * or a simple class name in com.britevio.jsi. The parameter runs to the last ')', or to the end
     * if there is none.
     */
    public void call(String varname, String line, int pos, List<String> lines) {
        int st = line.indexOf('(');
        if (st != -1) {
            String classname = line.substring(0, st);

            int end = line.lastIndexOf(')');
            if (end == -1) {
                end = line.length();
            }
            // Specials are replaced and replaceOptVars applied before either branch sees the
            // parameter.
            String param = line.substring(st + 1, end);
            param = StrUtils.replaceSpecials(param);
            param = StrUtils.replaceOptVars(param, variables);
            try {
                Object result = null;
                if (classname.equalsIgnoreCase("function")) {
                    Run sub = new Run(variables);
                    File subFile = new File(param);
                    if (subFile.exists()) {
                        sub.function(subFile);
                        result = sub.variables.get(Run.FUCTION_RESULT);
                    } else {
                        error("function file not found: " + param);
                    }
                } else {
                    // The class is loaded by name in this package, created with its no-argument
                    // constructor on every call, and cast to ICommand; it receives the trimmed
                    // parameter.
                    Class<?> clazz = Class.forName("com.britevio.jsi." + classname);
                    Object instance = clazz.newInstance();
                    ICommand cmd = (ICommand) instance;
                    result = cmd.run(param.trim(), variables, pos, lines);
                }
                // A null result leaves the variable untouched and a new name takes the result as
                // is. An existing one keeps its type by converting the result's text: Integer with
                // result "42" stores 42, Double with result Integer 3 stores 3.0; other types are
                // replaced outright.
                if (varname != null && result != null) {
                    Object existing = variables.get(varname);
                    if (existing == null) {
                        variables.put(varname, result);
                    } else {
                        String resAsStr = "" + result;
                        if (existing instanceof String) {
                            variables.put(varname, resAsStr);
                        } else if (existing instanceof Integer) {
                            variables.put(varname, Integer.parseInt(resAsStr));
                        } else if (existing instanceof Long) {
                            variables.put(varname, Long.parseLong(resAsStr));
                        } else if (existing instanceof Boolean) {
                            variables.put(varname, Boolean.parseBoolean(resAsStr));
                        } else if (existing instanceof Double) {
                            variables.put(varname, Double.parseDouble(resAsStr));
                        } else if (existing instanceof PatternB) {
                            variables.put(varname, PatternB.getPattern(resAsStr));
                        } else {
                            variables.put(varname, result);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                error("ClassNotFound " + classname);
            }

        } else if (varname != null) { // this is only variable / no method call
            Object val = variables.get(varname);
            if (line.indexOf('"') != -1 && line.indexOf('+') != -1) {
                concatenateStrings(varname, line);
            } else if (val instanceof String) {
                val = StrUtils.replaceOptVars(StrUtils.removeQuotes(line), variables);
                variables.put(varname, val);
            } else if (val instanceof Boolean) {
                variables.put(varname, Boolean.parseBoolean(StrUtils.removeQuotes(line)));
            } else {
                // Anything else is arithmetic, stored only if the variable already holds a Double,
                // Integer or Long; casting truncates, so Integer x with 'x = 7 / 2' becomes 3. An
                // unset variable is left unset.
                double dd = _math.calculateLine(line, variables);
                Object varInstance = variables.get(varname);
                if (varInstance != null) {
                    if (varInstance instanceof Double) {
                        variables.put(varname, dd);
                    } else if (varInstance instanceof Integer) {
                        variables.put(varname, (int) dd);
                    } else if (varInstance instanceof Long) {
                        variables.put(varname, (long) dd);
                    }
                }
            }
        }
    }

    /**
     * Each piece is trimmed and unquoted, and the pieces are joined with no separator; the
     * variable always ends up a String, whatever it held before.
     */
    private void concatenateStrings(String varname, String line) {
        line = StrUtils.replaceOptVars(line, variables);
        StringBuilder nl = new StringBuilder();
        String[] quotedStrings = StrUtils.processQuoted(line, "\\+");
        for (String quotedString : quotedStrings) {
            nl.append(StrUtils.removeQuotes(quotedString.trim()));
        }
        variables.put(varname, nl.toString());
    }

    public static void usage() {
        RTLogger.println("java -cp srv/libs/xercesImpl.jar" +
                ":srv/libs/mysql-connector-java-commercial-5.1.7-bin.jar" +
                ":srv/libs/ojdbc5.jar" +
                ":srv/libs/boom_jsi.jar com.britevio.jsi.Run jsi/install.jsi [-trace]");
    }

    /**
     * The flag is static, so it applies to every Run and every command in the process.
     */
    public static void setNoExit(boolean noExit) {
        noExitFlag = noExit;
    }

    /**
     * In no-exit mode control returns to the caller, which carries on with its next step;
     * otherwise the message is logged and the JVM exits with status -1.
     */
    public static void error(String error) {
        if (noExitFlag) {
            errors.add(error);
        } else {
            RTLogger.println("Error! " + error);
            System.exit(-1);
        }
    }

}

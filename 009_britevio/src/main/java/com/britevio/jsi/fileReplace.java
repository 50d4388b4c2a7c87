/*
 * Rewrites a text file line by line: each line that wholly matches a search regex is replaced,
 * either entirely or in the text captured by its single group, and all lines are then written back
 * to the same file. An optional fourth argument acts as a guard, so if any line already fully
 * matches it, nothing is written and the result is true. Any exception inside the try block makes
 * the result false and stores its message under _ERROR.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class fileReplace implements ICommand {


    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        // The input is split on commas outside quotes and needs at least three parts: file, search
        // regex and variable name. The indexing happens before the try block, so with fewer parts
        // the exception reaches the caller.
        String[] arr = StrUtils.processQuoted("" + input, ",");
        File file = new File(StrUtils.removeQuotes(arr[0]));
        String search = StrUtils.removeQuotes(arr[1]);
        String variableName = StrUtils.removeQuotes(arr[2]);
        // If no variable has this name, the name itself becomes the replacement text.
        Object obj = variables.getOrDefault(variableName, variableName);
        String checkIfExist = null;
        if (arr.length > 3) {
            checkIfExist = StrUtils.removeQuotes(arr[3]);
        }
        List<String> strl;
        boolean isOK = true;
        try {
            if (file.exists()) {
                fileLoad fl = new fileLoad();
                strl = fl.read(file, variables);
                if (strl == null) {
                    // A file that exists but yields no line list gives false without setting
                    // _ERROR here.
                    return false;
                }
                if (checkIfExist != null) {
                    Pattern pch = Pattern.compile(checkIfExist);
                    Matcher m;
                    for (String text : strl) {
                        m = pch.matcher("" + text);
                        // One full match means the content is already present, so the method
                        // returns before any replacement or write.
                        if (m.matches()) {
                            return true;
                        }
                    }
                }
                if (strl != null && strl.size() > 0) {
                    Pattern p = Pattern.compile(search);
                    String ln;
                    Matcher m;
                    for (int i = 0; i < strl.size(); i++) {
                        ln = strl.get(i);

                        m = p.matcher(ln);
                        if (m.matches() && obj instanceof String replacement) {
                            // With one group, every literal occurrence of the captured text in the
                            // line is replaced. For example, search "name=(.*)", line "name=old"
                            // and value "new" give "name=new".
                            if (m.groupCount() == 1) {
                                strl.set(i, ln.replace(m.group(1), replacement));
                            } else if (m.groupCount() > 1) {
                                throw new Exception("More than one matching group is not supported");
                            } else {
                                strl.set(i, (String) obj);
                            }
                        }
                    }
                    // The file is rewritten even when no line was replaced, with each line
                    // followed by StrUtils.NEW_LINE.
                    try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {
                        for (String lineToWrite : strl) {
                            bw.write(lineToWrite + StrUtils.NEW_LINE);
                        }
                    }


                }
            }
        } catch (Throwable e) {
            isOK = false;
            variables.put("_ERROR", e.getMessage());
            if (Run.trace) {
                e.printStackTrace();
            }
        }
        return isOK;
    }
}

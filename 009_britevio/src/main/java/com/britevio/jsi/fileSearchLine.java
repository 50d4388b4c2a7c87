/*
 * Reports whether any line of a file matches a PatternB pattern. On the first match, it copies the
 * variables captured by that match into the shared variable map. A missing file or any exception
 * gives false and stores a message under _ERROR.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;

import java.io.File;
import java.util.List;
import java.util.Map;

public class fileSearchLine implements ICommand {


    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        String[] arr = StrUtils.processQuoted("" + input, ",");
        File file = new File(StrUtils.removeQuotes(arr[0]));
        String searchPattern = StrUtils.removeQuotes(arr[1]);
        List<String> strl;


        boolean isOK = true;
        try {
            if (file.exists()) {
                PatternB p = PatternB.getPattern(searchPattern);
                fileLoad fl = new fileLoad();
                strl = fl.read(file, variables);
                if (strl == null) {
                    // A file that exists but yields no line list gives false without setting
                    // _ERROR here.
                    return false;
                }
                for (String lineStr : strl) {
                    PatternMatchResult res = p.matchesR(lineStr);


                    // isOK follows the last line tested, so it ends false when no line matches,
                    // but stays true for a file with no lines.
                    isOK = res.isMatch();
                    if (res.isMatch()) {
                        variables.putAll(res.getVariableMap());
                        break;
                    }
                }

            } else {
                String error = "** file not found: " + file.getCanonicalPath();
                System.out.println(error);
                variables.put("_ERROR", error);
                isOK = false;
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

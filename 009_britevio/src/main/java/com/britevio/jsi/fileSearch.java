/*
 * Recursively collects the absolute paths of files under a start path whose names fully match a
 * regex, and logs each hit. run compiles the pattern into the shared field before calling search,
 * which reads it at every level. An invalid regex leaves the returned list empty and stores the
 * message under _ERROR.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class fileSearch implements ICommand {
    /**
     * Set by run on each call and read by search, so search must not be called before run has set
     * it.
     */
    private Pattern pattern = null;

    @Override
    public Object run(Object arr, Map<String, Object> variables, int line, List<String> lines) {
        List<String> files = new ArrayList<>();

        String[] array = StrUtils.processQuoted("" + arr, ",");

        File f = new File(StrUtils.removeQuotes(array[0]));
        String patternString = StrUtils.removeQuotes(array[1]);

        try {
            pattern = Pattern.compile(patternString);
            // If the start path is a plain file, only its own name is tested, and a missing path
            // returns an empty list.
            if (f.exists()) {
                search(f, files);
            }
        } catch (PatternSyntaxException e) {
            if (Run.trace) {
                e.printStackTrace();
            }
            variables.put("_ERROR", e.getMessage());
        }
        return files;
    }


    public void search(File start, List<String> files) {
        if (start.isDirectory()) {
            try {
                start.getCanonicalPath();
            } catch (IOException ignore) {
            }
            File[] list = start.listFiles();
            // listFiles returns null for unreadable directories
            if (list != null) {
                for (File file : list) {
                    // The walk is depth-first, so the files of a subdirectory are added before
                    // those of its later siblings.
                    search(file, files);
                }
            }
        } else {
            // Only the file name is matched, not its directory part, and matches() requires the
            // whole name to fit the pattern.
            Matcher m = pattern.matcher(start.getName());
            if (m.matches()) {
                try {
                    String canonicalPath = start.getAbsolutePath();
                    files.add(canonicalPath);
                    RTLogger.println("found " + canonicalPath);
                } catch (Throwable ignore) {
                }
            }
        }
    }
}

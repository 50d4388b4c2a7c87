/*
 * Returns the current working directory as a canonical path. It falls back to the absolute path if
 * that throws, and returns "." if both fail.
 */
package com.britevio.jsi;

import java.io.File;
import java.util.List;
import java.util.Map;

public class getWorkingDir implements ICommand {


    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        String path = ".";
        try {
            path = new File(path).getCanonicalPath();
        } catch (Exception e) {
            try {
                path = new File(path).getAbsolutePath();
            } catch (Exception ignore) {
            }
        }
        return path;
    }
}

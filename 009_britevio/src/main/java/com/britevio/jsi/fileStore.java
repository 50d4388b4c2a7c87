/*
 * Writes the value of a named variable to a file, replacing the file's content. A String is
 * written as it is, and each element of a List is written on its own line.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

/**
 * jsi command.
 * store to file
 * $my.array<filestore>("variables.txt", "my.array");
 */
public class fileStore implements ICommand {


    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        String[] arr = StrUtils.processQuoted("" + input, ",");
        File file = new File(StrUtils.removeQuotes(arr[0]));
        String var = StrUtils.removeQuotes(arr[1]);
        Object obj = variables.get(var);
        boolean isOK = true;
        // The writer opens and truncates the file before the type check, so a missing variable or
        // a value of another type leaves an empty file.
        try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {
            if (obj instanceof String) {
                // No line separator is added after a String value.
                bw.write((String) obj);
            } else if (obj instanceof List towrite) {
                for (Object objectToWrite : towrite) {
                    bw.write(objectToWrite + StrUtils.NEW_LINE);
                }
            }
        } catch (Throwable e) {
            isOK = false;
            if (Run.trace) {
                e.printStackTrace();
            }
            variables.put("_ERROR", e.getMessage());
        }
        return isOK;
    }
}

/*
 * Prompts with a default and returns the typed line trimmed, or the default when the answer is
 * blank.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class askUserString implements ICommand {

    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        String[] arr = StrUtils.processQuoted("" + input, ",");
        String res = null;
        // Only an argument of exactly two comma-separated parts, prompt then default, prompts;
        // otherwise null is returned without reading.
        if (arr.length == 2) {
            res = StrUtils.removeQuotes(arr[1]);
            String print = StrUtils.removeQuotes(arr[0]) + " [" + res + "]: ";

            System.out.print(print);
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            try {
                // An empty answer keeps the default; a read failure or end of input returns null.
                String answ = br.readLine();
                if (answ == null) {
                    res = null;
                } else if (answ.trim().length() > 0) {
                    res = answ.trim();
                }
            } catch (IOException ioe) {
                res = null;
            }
        }
        return res;
    }
}

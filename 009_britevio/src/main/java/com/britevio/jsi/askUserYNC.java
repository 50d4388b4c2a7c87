/*
 * Asks a yes/no/cancel question and returns 0 for yes or 1 for no; cancel ends the whole program
 * with status 0.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class askUserYNC implements ICommand {
    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        int ync = -1;
        String def = null;
        String[] arr = null;
        // The argument is either a ready String array or comma-separated text; the first element
        // is the prompt and a second, if present, the default.
        if (input instanceof String[]) {
            arr = (String[]) input;
        } else {
            arr = StrUtils.processQuoted("" + input, ",");
        }
        String print = StrUtils.removeQuotes(arr[0]) + " (yes|no|cancel)? ";
        if (arr.length == 2) {
            def = StrUtils.removeQuotes(arr[1]);
            print += "[" + def + "] ";
        }
        System.out.print(print);
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        while (ync < 0) {
            try {
                String answ = br.readLine();
                if (answ == null) {
                    // End of input: no answer can come, so cancel the script.
                    answ = "cancel";
                }
                answ = answ.trim().toLowerCase();
                // A blank answer uses the default when one exists; without one it counts as
                // invalid and asks again.
                if (answ.length() == 0 && def != null) {
                    answ = def.trim().toLowerCase();
                }
                // Matching uses the trimmed, lower-cased answer, so 'Y', 'yes' and ' YES ' all
                // give 0.
                if (answ.equals("y") || answ.equals("yes")) {
                    ync = 0;
                } else if (answ.equals("n") || answ.equals("no")) {
                    ync = 1;
                } else if (answ.equals("c") || answ.equals("cancel")) {
                    ync = 2;
                    RTLogger.println("Script canceled.");
                    System.exit(0);
                } else {
                    RTLogger.println("Invalid input!");
                    System.out.print(print);
                }
            } catch (IOException e) {
                // read failed, ask again
            }
        }
        return ync;
    }
}

/*
 * Prompts on standard output for a non-negative integer with a shown default, reading answers from
 * standard input; Run stores the returned number through its reflective command calls.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class askUserNumber implements ICommand {
    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        // The argument must split into exactly two comma-separated parts, prompt then default; any
        // other count returns -1 without prompting.
        String[] arr = StrUtils.processQuoted("" + input, ",");
        int res = -1;
        int def = -1;
        if (arr.length == 2) {
            Object prompt = StrUtils.removeQuotes(arr[0]);
            try {
                // An unparseable default stays -1, so the prompt shows [-1].
                def = Integer.parseInt(StrUtils.removeQuotes(arr[1]));
            } catch (NumberFormatException e) {
                // no valid default, keep -1
            }
            String print = prompt + " [" + def + "]: ";

            System.out.print(print);
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            // Loops until a non-negative number is read or input ends. An empty answer takes the default only if
            // it is above 0, and negative numbers ask again silently.
            while (res < 0) {
                try {
                    String answ = br.readLine();
                    if (answ == null) {
                        // End of input stops the loop and returns -1.
                        break;
                    }
                    answ = answ.trim();
                    if (answ.length() > 0) {
                        res = Integer.parseInt(answ);
                    } else if (def > 0) {
                        res = def;
                    }
                } catch (NumberFormatException ioe) {
                    // A non-numeric answer prints a message and the prompt again.
                    RTLogger.println("Invalid input! Please select from (yes|no|cancel)");
                    System.out.print(print);
                } catch (IOException e) {
                    RTLogger.println("Failed to read from STDIN");
                }
            }
        }
        return res;
    }
}

/*
 * Commands that Run creates by class name and calls with argument text and variables.
 */
package com.britevio.jsi;

import java.util.List;
import java.util.Map;

public interface ICommand {

    String _ERROR = "_ERROR";

    Object run(Object input,
               Map<String, Object> variables,
               int line, List<String> lines);
}

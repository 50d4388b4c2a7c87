/*
 * Returns a new map holding the OS name, OS and UNIX_WHO values from SystemUtils. The input and
 * the variable map are not used.
 */
package com.britevio.jsi;

import com.britevio.shared.os.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class getRuntime implements ICommand {


    @Override
    public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("OSNAME", SystemUtils.osNameStr);
        vars.put("OS", SystemUtils.OS);
        vars.put("UNIX_WHO", SystemUtils.UNIX_WHO);

        return vars;
    }
}

/*
 * Script command that recursively deletes a directory, named literally or by a variable, returning
 * true unless deletion throws; the exception message goes to _ERROR.
 */
package com.britevio.jsi;

import com.britevio.shared.utils.FileUtils;

import java.util.List;
import java.util.Map;

public class rmdir extends stringAbstract implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		boolean isOK = false;
		String dir = resolveStr(variables, "" + input);
		try {

			FileUtils.deleteDirectoryRecursive(dir);
			isOK = true;
		} catch (Exception e) {

			if (Run.trace) e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}

		return isOK;
	}
}

/*
 * Script command that creates a directory and any missing parents, returning false if it already
 * exists or cannot be created.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class mkdir implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {
		
		boolean isOK = false;
		String dir = StrUtils.removeQuotes("" + input);
		File dirF = new File(dir);
		try {
			isOK = dirF.mkdirs();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return isOK;
	}
}

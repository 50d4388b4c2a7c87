/*
 * Returns the canonical form of the unquoted input path; if resolving it throws, the raw input,
 * quotes included, is returned instead.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class fileGetPath implements ICommand{

	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		String path = input+""; 
		File f = new File(StrUtils.removeQuotes(path));
		try {
			path = f.getCanonicalPath();
		} catch (IOException e) {		}
		return path;
	}
}

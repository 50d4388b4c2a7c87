/*
 * Returns true only when the unquoted input path exists and is a directory; a regular file gives
 * false.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class dirExist implements ICommand{
	public Object run(Object arr,  Map<String,Object> variable, int line,  List<String> lines ) {
			File f = new File(StrUtils.removeQuotes(arr+""));
			return f.exists() && f.isDirectory();
		}
}

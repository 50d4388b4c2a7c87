/*
 * Deletes the unquoted input path and returns File.delete's result, which is false for a missing
 * file or a non-empty directory.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class fileDelete implements ICommand{
	public Object run(Object arr,  Map<String,Object> variable, int line,  List<String> lines ) {
			File f = new File(StrUtils.removeQuotes(arr+""));
			return f.delete();
		}
	
}

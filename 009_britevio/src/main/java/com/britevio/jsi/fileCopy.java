/*
 * Copies one file for input "from, to" with FileUtils.copyFile, returning false and putting the
 * message in _ERROR when the copy throws.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class fileCopy implements ICommand{
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		// With fewer than two parts, run throws, because parsing sits outside the try.
		String[] arr = StrUtils.processQuoted(input+"",",");
		File from= new File(StrUtils.removeQuotes( arr[0]));
		File to = new File(StrUtils.removeQuotes(arr[1]));
		boolean isOK = true;
		try {
			FileUtils.copyFile(from, to);
		} catch (Throwable e) {
			isOK = false;
			if(Run.trace) e.printStackTrace();
			variables.put("_ERROR",  e.getMessage());
		}
		return isOK;
	}
}

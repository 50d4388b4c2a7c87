/*
 * Script command that zips a source directory into a target zip path, returning true only when the
 * directory exists and zipping completes without throwing.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.util.List;
import java.util.Map;

public class zipDir implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		boolean isOK = false;
		String arr[] = StrUtils.processQuoted("" + input, ",");

		String sourcePath = StrUtils.removeQuotes(arr[0]);
		File dir = new File(sourcePath);
		String targetZipPath = StrUtils.removeQuotes(arr[1]);
		if (dir.exists()) {

			ZIP zip = new ZIP();

			try {
				zip.zipDir(sourcePath, targetZipPath);
				isOK = true;
			} catch (Throwable e) {
				// Failures are printed but not written to _ERROR, so the caller sees only false.
				e.printStackTrace();
			}
		}

		return isOK;
	}
}

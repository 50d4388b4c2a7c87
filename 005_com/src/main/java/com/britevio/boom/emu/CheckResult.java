/*
 * Outcome of fetching one URL, shown as tree text: "not checked" while time is -1, otherwise
 * either the error or the status line with time and size.
 */
package com.britevio.boom.emu;

import java.util.List;
import java.util.Map;

public class CheckResult {
	
	public long size = 0;
	public int monitorValue = 0;
	public String httpStatus = null;
	public String error = null;
	public int time = -1;
	
	public String toString() {
		if (time==-1)
			return Check.NOT_CHECKED;
		if (error==null)
			return httpStatus + " time="+time+" size="+size;
		else
			return error;
	}
	
	/**
	 * Reads the second whitespace-separated word of the status line, so "HTTP/1.1 404 Not Found"
	 * gives 404.
	 */
	public static int parseHTTPResponseCode(Map<String, List<String>> headers) {
	    List statusList = headers.get(null);
	    String status = (String)statusList.get(0);
	    String arr[] = status.split("\\s+");
	    return Integer.parseInt(arr[1]);
	}
}

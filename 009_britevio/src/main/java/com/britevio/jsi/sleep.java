/*
 * Script command that pauses the running thread for a whole number of seconds and returns null.
 */
package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.util.List;
import java.util.Map;

public class sleep implements ICommand {

	public Object run(Object input, Map<String, Object> variables, int line,
			List<String> lines) {

		int seconds = Integer.parseInt(StrUtils.removeQuotes("" + input));
		
		try {
			// The long factor keeps large second counts from overflowing int.
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {

			//ignore
		}
		
		return null;
	}
}

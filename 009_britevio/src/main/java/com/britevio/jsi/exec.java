/*
 * Logs the unquoted input, then runs it as a command in the current working directory through
 * ExecUtils.exec2.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class exec implements ICommand{

	public Object run(Object input,  Map<String,Object> variable, int line,  List<String> lines ) {
		ExecResult er = null;
		 try {
			String cmd = input+""; 
			cmd = StrUtils.removeQuotes(cmd);
			RTLogger.println(cmd);
			er = ExecUtils.exec2(cmd,new File("."), 300);
			// Exit code, standard output and error output go to EXECRC, EXECSTD and EXECERR; after
			// an IOException none are set and null is returned.
			variable.put("EXECRC", er.resultCode);
			variable.put("EXECSTD", er.m_outMessages);
			variable.put("EXECERR", er.m_errorMessages);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return er;
	}
}

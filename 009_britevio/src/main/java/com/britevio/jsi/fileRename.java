package com.britevio.jsi;

import com.britevio.boom.StrUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The input is "from, to". The result is false when the rename fails or throws, with the reason
 * in _ERROR.
 */
public class fileRename implements ICommand {
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		String[] arr = StrUtils.processQuoted(input+"",",");
		File from= new File( StrUtils.removeQuotes(arr[0]));
		File to = new File(StrUtils.removeQuotes(arr[1]));
		boolean isOK = true;
		try {
			isOK = from.renameTo(to);
			if(!isOK) variables.put("_ERROR", "** rename failed: "+from.getPath()+" to "+to.getPath());
		} catch (Throwable e) {
			isOK = false;
			if(Run.trace) e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}
		return isOK;
	}

}

/*
 * Copies a directory tree for input "from, to[, print[, replace]]": run sets the print and replace
 * fields, then copy recurses through the source listing, creating target directories as it goes,
 * and run returns true unless the walk throws.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class cpdir implements ICommand{
	/**
	 * These are instance fields, so when the optional arguments are absent, a reused instance
	 * keeps the values an earlier call set.
	 */
	boolean print = false;
	boolean replace = true;
	public Object run(Object input,  Map<String,Object> variables, int line,  List<String> lines ) {
		boolean isOK =  false;
		String[] dirs = StrUtils.processQuoted(input+"",",");
		String dirFrom= StrUtils.removeQuotes(dirs[0]);
		String dirTo = StrUtils.removeQuotes(dirs[1]);
		File dirF = new File(dirFrom);
		File dirT = new File(dirTo);
		if(dirs.length>2) try{print = Boolean.parseBoolean(dirs[2]);}catch(Throwable e) {}
		if(dirs.length>3) {
			try{replace = Boolean.parseBoolean(dirs[3]);}catch(Throwable e) {}
			
			  if(Run.trace) System.out.println(" Copy directory isReplaceFiles = "+ replace);  
		}		
		try {
			// listFiles gives null for a source that is not a readable directory; copy then only
			// logs, and true is still returned.
			File[] flist= dirF.listFiles();
			copy(flist,dirT);
			isOK = true;
		} catch (Throwable e) {
			if(Run.trace) e.printStackTrace();
			variables.put("_ERROR", e.getMessage());
		}
		return isOK;
	}
	private void copy(File[] flist, File targetDir) {
		if(flist==null) {
			RTLogger.println("Nothing to copy to "+targetDir);
			return;
		}
		if(!targetDir.exists()) targetDir.mkdirs();
		for(File file:flist) {
			File target = new File(targetDir,file.getName());
			// An existing subdirectory is skipped whole as well, not merged into.
			if(!replace && target.exists()) {
				System.out.println("File "+target.getAbsolutePath()+" exists. Skipped.");				
				continue;
			}			
			if(file.isFile()) {
				try{
						FileUtils.copyFile(file, target);
						if(print) {
						String path = target.getCanonicalPath();
							RTLogger.println(path+" done.");
						}
				}catch (Throwable e) {
					if(Run.trace) e.printStackTrace();
				}
			}else {
					copy(file.listFiles(),target);
			}
			
		}
	}
}

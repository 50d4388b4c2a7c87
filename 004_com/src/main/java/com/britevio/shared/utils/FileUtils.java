/*
 * Static helpers that copy, append, delete and list files, read and write text line by line,
 * replace characters in file names and substitute environment variables. Each stream helper closes
 * its streams in a finally block and ignores close errors, including the NullPointerException when
 * a stream never opened. The recursive delete and the listing walk the tree the same way: plain
 * files and symbolic links are leaf entries, and only real directories are entered.
 */
package com.britevio.shared.utils;

import com.britevio.shared.os.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FileUtils {
	
	/**
	 * Overwrites target; if either file fails to open, that IOException propagates after any
	 * opened stream is closed.
	 */
	public static void copyFile(File source, File target) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			
			int count = -1;
			byte[] buffer = new byte[2048];
			while((count = fis.read(buffer)) != -1)
				fos.write(buffer,0,count);
		} finally {
			
			try {
				fis.close();
			} catch (Throwable t){}
			try {
				fos.close();
			} catch (Throwable t){}
			
		}
	}

	public static void appendFile(File source, File target) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			// Append mode keeps the target's existing bytes and adds the source after them.
			fos = new FileOutputStream(target, true);
			
			int count = -1;
			byte[] buffer = new byte[2048];
			while((count = fis.read(buffer)) != -1)
				fos.write(buffer,0,count);
		} finally {
			
			try {
				fis.close();
			} catch (Throwable t){}
			try {
				fos.close();
			} catch (Throwable t){}
			
		}
	}
	
	public static String resolveEnvVars(String in) {
		// Sorting names longest first stops a shorter name from replacing the start of a longer
		// one, such as PATH inside $PATHEXT. Ties fall back to alphabetical order so the TreeSet
		// does not drop equal-length names as duplicates.
		Set<String> keys = new TreeSet<String>(new Comparator<String>() {
			public int compare(String a, String b) {
				return a.length() != b.length() ? b.length() - a.length() : a.compareTo(b);
			}
		});
		keys.addAll(System.getenv().keySet());
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			String val = System.getenv(key);
			if (val == null)
				val = "";
			// %VAR% syntax for OS code 1, ${VAR} / $VAR otherwise
			if (SystemUtils.OS==1)
				in = in.replace("%"+key+"%", val);
			else {
				in = in.replace("${"+key+"}", val);
				in = in.replace("$"+key, val);
			}
		}
		
		return in;
	}
	
	/**
	 * A missing path or a non-directory returns silently; otherwise the first entry that cannot be
	 * deleted aborts with an IOException, and whatever was already removed stays gone.
	 */
	public static void deleteDirectoryRecursive(String dirPath) throws IOException {
		boolean deleted = true;
		
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory())
			return;
		
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Can't list directory "+dir.getCanonicalPath());
		for (int i=0; i< files.length; i++) {
			String canonicalPath = files[i].getCanonicalPath();
			// A link is deleted itself and never followed, so nothing outside the tree is removed.
			if (files[i].isFile() || Files.isSymbolicLink(files[i].toPath())) {
				deleted = files[i].delete();
				if (!deleted)
					throw new IOException("Can't delete file "+canonicalPath);
			} else
				deleteDirectoryRecursive(canonicalPath);
		}
		deleted = dir.delete();
		if (!deleted)
			throw new IOException("Can't delete directory "+dir.getCanonicalPath());
	}

		
	/**
	 * Returns the directory first, then its entries in listing order with each subdirectory
	 * expanded in place; an absent path gives an empty list.
	 */
	public static List<File> getPathsRecursive(String dirPath) throws IOException {
		List<File> toCollect = new LinkedList<File>();
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory())
			return toCollect;
		
		toCollect.add(dir);
		
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("Can't list directory "+dir.getCanonicalPath());
		for (int i=0;  i < files.length;  i++) {
			if (files[i].isFile() || Files.isSymbolicLink(files[i].toPath()))
				toCollect.add(files[i]);
			else
				toCollect.addAll(getPathsRecursive(files[i].getCanonicalPath()));
		}
		
		return toCollect;
	}
	
	/**
	 * A run of invalid characters becomes a single underscore, for example "a: b" becomes "a_b".
	 */
	public static String invalidFileNameChars_regex ="[\"/*?<>:\\\\|@',;!% =]+";
	public static String getValidFileName(String name){
		return name.replaceAll(invalidFileNameChars_regex, "_");
	}
	
	/**
	 * Lines are joined with '\n' and no trailing newline, so "\r\n" endings come back as '\n'; a
	 * missing file gives an empty string instead of an exception.
	 */
	public static String readFile(File file) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    FileReader fr = null;
	    try {
	       fr = new FileReader(file);
	       BufferedReader br = new BufferedReader(fr);
	       String line = null;
	       while ((line = br.readLine()) != null) {
	           if (sb.length()>0) sb.append('\n');
	           sb.append(line);
	       }
	    } catch (FileNotFoundException fnfe){
	    } finally {
	    	try { fr.close();} catch (Throwable t){}
	    }
	    return sb.toString();
	}
	
	/**
	 * As with readFile, a missing file gives an empty list, and line terminators are stripped.
	 */
	public static List<String> readFileAsList(File file) throws IOException {
		List<String> lines = new LinkedList<String>();
	    FileReader fr = null;
	    try {
	       fr = new FileReader(file);
	       BufferedReader br = new BufferedReader(fr);
	       String line = null;
	       while ((line = br.readLine()) != null) {
	           lines.add(line);
	       }
	    } catch (FileNotFoundException fnfe){
	    } finally {
	    	try { fr.close();} catch (Throwable t){}
	    }
	    return lines;
	}

	public static void writeFileAsList(File file, List<String> lines) throws IOException {
	    FileOutputStream fos = null;
	    try {
	       // Truncates the file, then writes each line plus '\n' in the platform default encoding,
	       // so readFileAsList returns the same lines.
	       fos = new FileOutputStream(file, false);
	       for (String line : lines) {
	    	   fos.write(line.getBytes());
	    	   fos.write((int)'\n');
	       }
	    } finally {
	    	try { fos.close();} catch (Throwable t){}
	    }
	}

	
	
}

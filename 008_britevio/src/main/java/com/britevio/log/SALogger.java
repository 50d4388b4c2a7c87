/*
 * Writes timestamped, level-filtered log lines either to the console or to dated, numbered files
 * in one directory, moving to a new file when the day changes or the current file grows past a
 * size limit. Each print call asks getPrintStream for the stream. getPrintStream rebuilds the
 * filename from today's date and the highest existing counter, and when the name changes
 * rotateLogfile opens that file and prunes old ones. Two static maps, shared by every instance,
 * tie open streams to their File and full paths to one File object. Writers can therefore lock a
 * single object per path, and closing or deleting a file can first close every stream on it. File
 * output only starts through setDir (or the four-argument constructor); until then lines go to
 * System.out.
 */
package com.britevio.log;

import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SALogger {

	//Logging
	protected static final String LL_START = " <";
	protected static final String LL_END = "> ";
		
	/**
	 * The print methods write only when the message level is at most m_level, so with LEVEL_OFF
	 * only messages given level 0 or below still pass.
	 */
	public static int LEVEL_1 = 1;
	public static int LEVEL_2 = 2;
	public static int LEVEL_3 = 3;
	public static int LEVEL_OFF = 0;

	protected int m_level = 1;
	protected PrintStream m_log = System.out;
	protected String m_dir = null;
	protected String m_currentFile = null;
	/**
	 * Start of every log file name; getTodayPrefix appends year, month and day, and
	 * getCurrentFilename appends the counter and ".log".
	 */
	protected String FILE_PREFIX = "RTlog_";
	protected int m_count = 1;

	/**
	 * Both limits use 0 for "no limit": SIZE_LIMIT is in bytes per file, FILE_LIMIT is how many
	 * matching files rotateLogfile keeps.
	 */
	protected long SIZE_LIMIT = 0;
	protected int FILE_LIMIT = 0;

	//need this to make sure we do not close the file or delete it if there are already processes writing to it
	protected static Map<PrintStream, File> m_streamMap = new ConcurrentHashMap<PrintStream, File>();

	//need this to make sure we do use the same file object for print stream and file
	protected static Map<String, File> m_logfiles = new ConcurrentHashMap<String, File>();

	/**
	 * SimpleDateFormat keeps mutable state, so getTime formats under a lock on this instance.
	 */
	public SimpleDateFormat m_sdf_rtlogger = new SimpleDateFormat("yyMMdd HH:mm:ss");

	public SALogger () {
		
	}
	/**
	 * Limits are set before setDir because setDir opens the first file, which reads SIZE_LIMIT for
	 * naming and FILE_LIMIT to choose the pruning method. With logCount 5 and sizelimit 0,
	 * setMaxSize ignores the 0 and checkLogLimits then clears both limits.
	 */
	public SALogger (String dir, String prefix, int logCount, long sizelimit){
		
		setMaxCount(logCount);
		setMaxSize(sizelimit);
		setDir(dir, prefix);
		
		checkLogLimits();
	}
	/******************* Dispatch methods to logging streams **********************************************/

	public void print(int level, String msg){

		if (msg == null) return;
		
		try{
			// Whitespace-only text is dropped, and newlines become tabs so each message stays on
			// one line.
			if (level <= m_level && msg.trim().length()>0){
				StringBuffer sb = new StringBuffer();
				sb.append(getTime()).append(LL_START).append(level).append(LL_END).append(msg.replace('\n', '\t'));
				PrintStream printStream = getPrintStream(false);
				File f = m_streamMap.get(printStream);
				// A stream mapped to a File is written under that File's lock, so instances
				// sharing a path do not interleave lines; notify wakes one thread waiting on it.
				if (f != null){
					synchronized (f){
						printStream.println(sb.toString());
						f.notify();
					}
				}
				else {
					printStream.println(sb.toString());
				}
			}
		}
		catch (Throwable e){}
	}
	
	public void print(int level, StringBuffer msg){
		try{
			if (msg == null) return;
			
			if (level <= m_level && msg.length()>0){

				// Inserting at index 0 in reverse order yields time, " <", level, "> " ahead of
				// the text, and it changes the caller's buffer.
				msg.insert(0, "> ");
				msg.insert(0, level);
				msg.insert(0, " <");
				msg.insert(0, getTime());

				PrintStream printStream = getPrintStream(false);
				File f = m_streamMap.get(printStream);
				if (f != null){
					synchronized (f){
						printStream.println(msg.toString());
						f.notify();
					}
				}
				else {
					printStream.println(msg.toString());
				}
			}
		}
		catch (Throwable e){}
	}
	/**
	 * Unlike the other overloads, msg is not checked and is appended as-is; the stack trace
	 * follows the header line on m_log.
	 */
	public void print(int level, String msg, Throwable e){
		if (level <= m_level){
			try{
				StringBuffer sb = new StringBuffer();
				sb.append(
						getTime()).append(LL_START).append(level).append(LL_END)
						.append(msg).append(" Exception:").append(e.getMessage());
				PrintStream printStream = getPrintStream(false);
				File f = m_streamMap.get(printStream);
				if (f != null){
					synchronized (f){
						printStream.println(sb.toString());
						e.printStackTrace(m_log);
						f.notify();
					}
				}
				else {
					printStream.println(sb.toString());
					e.printStackTrace(m_log);
				}
			}
			catch (Throwable e1){}
		}
	}
		
	public synchronized PrintStream getPrintStream(boolean isDirChanged){
		try{
			// In console mode with no directory change this returns System.out at once. Otherwise
			// every call recomputes the name (listing the directory), and a file is reopened only
			// when the name differs or the directory changed.
			if (isDirChanged || m_log!= System.out){//get the correct file by name
				String old = m_currentFile;
				m_currentFile = getCurrentFilename();
				if (isDirChanged || (m_currentFile!=null && !m_currentFile.equals(old))){
					rotateLogfile(m_dir, m_currentFile);
				}
			}
		}
		catch (Throwable e){
			//there was a problem, just write to console
			setPrintStream(null, System.out);
		}
		return m_log;
	}

	public String getCurrentFileName() {
		return m_currentFile;
	}

	/**
	 * Before switching, every stream registered to the old stream's file is closed, including
	 * streams held by other instances on the same file.
	 */
	public void setPrintStream(File file, PrintStream out){
		if (m_log!= null && m_log!= System.out && m_log!=out){
			//close all streams of the old file, if there are streams left, the file cannot be deleted in windows
			closeAllStreams(m_streamMap.get(m_log));
		}
		if (file != null) m_streamMap.put(out, file);
		
		//set it in main usage field, this is the main point
		m_log = out;
	}

	public String getDir() {
		return m_dir;
	}
	public void setDir(String logFileDir, String prefix) {
		// A null directory sends all further output to the console.
		if (logFileDir == null){
			m_dir = null;
			setPrintStream(null, System.out);
			return;
		}
		 
		setPrefix(prefix);
		checkLogLimits();
				
		logFileDir = normalizePath(logFileDir);
		
		// The counter is taken from existing files only on the first directory set.
		if (m_dir == null){
			m_count = getMaxCountForToday(logFileDir);
		}

		// A changed directory forces a new stream even when the filename stays the same.
		boolean isDirChanged = !logFileDir.equals(m_dir); 
		m_dir = logFileDir;
		File checkDir = new File(m_dir);
		if (!checkDir.exists()){
			// If creation fails, opening the file later fails too and rotateLogfile falls back to
			// the console.
			if (!checkDir.mkdirs()){
				//a failure to create the directory is ignored here
			}
		}
		getPrintStream(isDirChanged);
	}

	/**
	 * Returns the directory with separators converted to the platform's and one trailing
	 * separator, so callers can concatenate dir + name. For example "logs/app" on Windows becomes
	 * "logs\app\". An empty or null input gives null.
	 */
	public static String normalizePath(String logFileDir) {
		if (logFileDir==null || logFileDir.length()==0) return null;
		
		logFileDir = FileUtils.resolveEnvVars(logFileDir);

		if (File.separator.equals("/")){
			logFileDir = logFileDir.replace("\\", File.separator);
		}
		else {
			logFileDir = logFileDir.replace("/", File.separator);
		}
		
		if (!logFileDir.endsWith(File.separator)) logFileDir += File.separator;
		return logFileDir;
	}

	@SuppressWarnings("serial")
	protected int getMaxCountForToday(final String logFileDir){
		final String fullTodayPrefix = getTodayPrefix();
		
		int maxExistingCounter = 1;
		try {
		//get the right counter via the old log files
		File[] todayFiles = new File(logFileDir).listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.contains(fullTodayPrefix);
			}});
		if (todayFiles != null && todayFiles.length > 0){
			for (int i=0; i<todayFiles.length; i++){
				String name = todayFiles[i].getName();
				name = name.replace(fullTodayPrefix, "");
				name =  name.replace(".log", "");
				try {
					int counter = Integer.parseInt(name);
					maxExistingCounter = Math.max(maxExistingCounter, counter);
				}
				catch(Throwable t){
					//not a numbered logfile name
				}
			}
		}
		else {
			maxExistingCounter = 1;
		}

		}
		catch (Throwable e){
			//invalid logfile dir
		}
		return maxExistingCounter;
	}

	protected String getTodayPrefix() {
				Calendar rightNow = Calendar.getInstance();
				
				int dom = rightNow.get(Calendar.DAY_OF_MONTH);
				StringBuffer mid = new StringBuffer();
				mid.append(FILE_PREFIX);
				mid.append(rightNow.get(Calendar.YEAR)).append('.');
				// Calendar months start at 0, hence +1. No zero padding is used, so the fifth day
				// of the third month ends the prefix with ".3.5_".
				mid.append(rightNow.get(Calendar.MONTH) + 1).append('.');
				mid.append(dom).append('_');
				return mid.toString();
	}
	
	protected void rotateLogfile(String directory, String newFilename) {
		//get printstream for file with name filename

		try {
			String fullPath = directory+newFilename;
			File nlf = null;
			// Reusing the File from m_logfiles gives every instance the same lock object per path.
			nlf = m_logfiles.get(fullPath);
			if (nlf == null){
				nlf = new File(directory+newFilename); 
				m_logfiles.put(fullPath, nlf);
			}
			// The file is opened in append mode, and the PrintStream autoflushes.
			FileOutputStream fos = new FileOutputStream(nlf, true);
			
			setPrintStream(nlf,new PrintStream(fos, true));
						
		}
		catch (Throwable e){
			//logging is not yet set up, just use the console
			setPrintStream(null, System.out);
		}
		
		//delete old logfiles
		if (FILE_LIMIT > 0){
			deleteOlds2(directory);
		}
		else {
			deleteOlds(directory);
		}
	}

	protected String getCurrentFilename() {
		String fname = null;
		try {
			fname = null;
			String mid = getTodayPrefix();
			m_count = getMaxCountForToday(getDir());
			StringBuffer fin = new StringBuffer();
			fin.append(mid);
			fin.append(m_count);
			fin.append(".log");
			fname = fin.toString();
			File f = new File(m_dir+fname);
						
			// Flushing first lets f.length() include bytes still buffered in the current stream.
			if (m_log!=null) {
				try{
					m_log.flush();
				}
				catch (Throwable t){/**/}
			}
			//add a max logfile size to prevent filling the disc completely
			while (SIZE_LIMIT > 0 && f.length() > SIZE_LIMIT){
				m_count++;
				fin = new StringBuffer();
				fin.append(mid);
				fin.append(m_count);
				fin.append(".log");
				fname = fin.toString();
				f = new File(m_dir+fname);
			}
		}
		catch (Throwable e){
			// ignore this and return the name built so far
		}
		
		return fname;
		
	}
	
	protected void checkLogLimits() {
		//if only one of the two limits is set, both are reset
		if ((getMaxSize()==0 || getMaxFileCount()==0) && (getMaxSize() != 0 || getMaxFileCount() != 0)){
			setMaxCount(0);
		}
	}

	//try to delete old logfiles 
	@SuppressWarnings("serial")
	protected void deleteOlds(String logFileDir) {
		try {
		String dir = logFileDir;
		if (dir.endsWith(File.separator)) dir = logFileDir.substring(0, logFileDir.length() - 1);
		File[] oldfiles = new File(dir).listFiles(new LogFileFilterWeekOlder(getFilePrefix()));
		
		if (oldfiles != null){
			for (int i=0; i< oldfiles.length; i++){
				File file = oldfiles[i];
				
				// A failed delete is retried once after closing every stream open on the file.
				if (!file.delete()){
					closeAllStreams(file);
					file.delete();
				} 
			}
		}
		}
		catch (Throwable e){/**/}
	}
	
	//try to delete old logfiles 
	@SuppressWarnings("serial")
	protected void deleteOlds2(String logFileDir) {
		try {
		File[] oldfiles2 = new File(logFileDir).listFiles(new LogFileFilterAll(getFilePrefix(), null));
		
		Comparator<File> comp = new Comparator<File>() {
			public int compare(File o1, File o2) {
				// Sorts oldest first by modification time in whole seconds. Ties are ordered by
				// the number between the last '_' and the last '.', so "…_2.log" precedes
				// "…_10.log".
				long l1 = (((File)o1).lastModified()/1000);
				long l2 = (((File)o2).lastModified()/1000);
				int check1 = l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
				if (check1 == 0){
					//compare numbering of log file names for same date
					String name1 = o1.getName();
					String in1 = name1.substring(name1.lastIndexOf('_')+1, name1.lastIndexOf('.'));
					String name2 = o2.getName();
					String in2 = name2.substring(name2.lastIndexOf('_')+1, name2.lastIndexOf('.'));
					Integer i1 = Integer.parseInt(in1);
					Integer i2 = Integer.parseInt(in2);
					check1 = i1.compareTo(i2);
				}
				return check1;
			}
		};
		
		Arrays.sort(oldfiles2, comp);
		
		if (oldfiles2 != null){
			// Deletes all but the newest FILE_LIMIT files; with 7 files and a limit of 5, the
			// first two are removed.
			for (int i=0; i< (oldfiles2.length-FILE_LIMIT); i++){
				File file = oldfiles2[i];
				// Dropping the cached File means a later rotation to this path creates a fresh
				// object.
				m_logfiles.remove(logFileDir + file.getName());
				if (file.exists() && !file.delete()){
					closeAllStreams(file);
					if (file.exists() && !file.delete()){
						//file could not be deleted, nothing more to do
					}
				} 
			}
		}
						
		}
		catch (Throwable e){/**/}
	}

	protected void closeAllStreams(File file) {
		if (file==null) return;
		
		try{
			Iterator<Map.Entry<PrintStream, File>> it = m_streamMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<PrintStream, File> entry = it.next();
				File value = entry.getValue();
				// File.equals compares paths. Removing through the iterator changes the shared map
				// while other instances may read it.
				if (file.equals(value)){
					PrintStream key = entry.getKey();
					if (key != null) key.close();
					it.remove();
				}
				else if (value == null) it.remove();	
			}
		}
		catch (Throwable e){/**/}
	}	

	public String getFilePrefix() {
		return FILE_PREFIX;
	}
	protected void setPrefix(String prefix) {
		FILE_PREFIX = prefix;
	}
	public String getTime(){
		Date d = new Date();
		synchronized (m_sdf_rtlogger){
			return m_sdf_rtlogger.format(d);
		}
	}
	
	public void setLevel(int i){
		// The change is logged under the old level, so it appears only if that level is at least
		// 1.
		print(1, "Loglevel set to " + i);
		m_level = i;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (m_log != System.out) m_log.close();
	}

	public int getCurrentLevel() {
		return m_level;
	}

	/**
	 * Parses sizes like "20 kb" to 20480. The suffix "mb" or "m" means MiB and "gb" means GiB. Any
	 * other suffix, including none, also multiplies by 1MiB, so "5" gives 5MiB and "2g" gives
	 * 2MiB. Input that does not match throws a RuntimeException.
	 */
	static Pattern m_pattern_size = Pattern.compile("\\s*(\\d+)\\s*(\\w*)\\s*");
	public long parseMaxSize(String size) {
		long maxSize = 1024*1024*10;
		size = size.toLowerCase();
		Matcher m = m_pattern_size.matcher(size);
		
		if (m.matches()){
			String digits = m.group(1);
			long di = 0;
			try{
				di = Long.parseLong(digits);
			}
			catch (Throwable e){
				throw new RuntimeException("invalid logfile size input string: " + size);
			}
			
			String suffix = m.group(2).toLowerCase();
			long mult = 1;
			if (suffix.equalsIgnoreCase("kb")){
				mult = 1024;
			}
			else if (suffix.equalsIgnoreCase("mb") || suffix.equalsIgnoreCase("m")){
				mult = 1024*1024;
			}
			else if (suffix.equalsIgnoreCase("gb")){
				mult = 1024*1024*1024;
			}
			else {
				//default for unknown suffix: 1MB
				mult = 1024*1024;
			}
			maxSize = di * mult;
			
			return maxSize;
		}
		else throw new RuntimeException("invalid logfile size input string: " + size);
	}
	public long getMaxSize() {
		return SIZE_LIMIT;
	}
	public long getMaxSizeMB() {
		// Integer division, so 1.5MiB reports 1.
		return SIZE_LIMIT/(1024*1024);
	}	
	public int getMaxFileCount() {
		return FILE_LIMIT;
	}
	public void setMaxCount(int maxLogFilesCount) {
		// Negative counts are ignored, and 0 clears both limits.
		if (maxLogFilesCount > 0) FILE_LIMIT = maxLogFilesCount;
		else if (maxLogFilesCount == 0){
			FILE_LIMIT = 0;
			SIZE_LIMIT = 0;
		}
	}
	public void setMaxSize(long maxSize) {
		// Non-positive sizes are ignored; the size limit can only be cleared through
		// setMaxCount(0).
		if (maxSize > 0) SIZE_LIMIT = maxSize;
	}
	
}

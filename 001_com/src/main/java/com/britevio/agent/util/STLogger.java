/*
 * Level-filtered logger that writes timestamped lines to standard output or to a dated file such
 * as RTlog_Y.M.D.log in a directory. Every print goes through getPrintStream, which reopens the
 * file through setDir when the stream reports an error or the day's file name has changed. setDir
 * opens the new file in append mode, closes the previous stream unless it is System.out, writes a
 * start banner and deletes matching logs older than seven days, using this object as the
 * FileFilter.
 */
package com.britevio.agent.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class STLogger implements FileFilter{
	private PrintStream m_log;
	/**
	 * Because m_dir starts at ".", even the no-argument logger moves to a dated file in the
	 * working directory on its first getPrintStream call.
	 */
	private String m_dir = ".";
	private String m_currentFile = null;
	private String FILE_PREFIX = "RTlog_";

	/**
	 * A message is written only when its level is at most m_level; with m_level 0 only level 0 and
	 * below pass.
	 */
	public int m_level = 1; //default
	public int LEVEL_1   = 1;
	public int LEVEL_2  = 2;
	public int LEVEL_3  = 3;
	public int LEVEL_OFF = 0;
	
	/**
	 * One formatter shared by all instances; its pattern gives two-digit year, month and day, then
	 * the time.
	 */
	public static SimpleDateFormat m_sdf_rtlogger = new SimpleDateFormat("yyMMdd HH:mm:ss"); // log date format
	/**
	 * A Logger that logs to the stdout.
	 */
	public STLogger(){
		m_log = System.out;
	}

	public STLogger(String dir, String prefix){
		m_log = System.out;
		setDir(dir, prefix);		
	}
			
	public void print( int level, String msg ){
		if ( msg==null ) return;

		// A call at level 0 or below runs the rotation check even when the message is blank and
		// nothing gets printed.
		if ( level<=0 ) getPrintStream();
		if ( level<=m_level && msg.trim().length()>0){			
			// Newlines become tabs so each entry stays on one line; this variant does not do that
			// for exception messages.
			getPrintStream().println(getTime()+" <"+level+"> "+(msg.replaceAll("\n", "\t")) );			
		}		
	}

	public void print( int level, String msg, Throwable e ){
		if ( level<=m_level){
			getPrintStream().println(getTime()+" <"+level+"> "+msg+" Exception:"+e.getMessage() );
			// The stack trace goes to m_log directly, after getPrintStream has had its chance to
			// rotate the file.
			e.printStackTrace(m_log);
		}    
	}
	
	public void print( int level, String msg, Object[] params ){
		if ( level<=m_level){
			if ( params!=null) 
				for (int i=0; i<params.length;i++) msg = msg.replace("{"+i+"}", ""+params[i]); // {i} placeholders
			
			getPrintStream().println(getTime()+" <"+level+"> "+(msg.replaceAll("\n", "\t")));
		}
	}
		
	
	public void printAsIs( int level, String msg ){
		if ( msg==null ) return;
		
		if ( level<=m_level){
			getPrintStream().println(msg);			
		}		
	}

	
	public PrintStream getPrintStream() {
		// The two triggers are a write error with a directory set, or a day change; a null m_dir
		// gives a null name, so no reopen happens.
		if ( m_log.checkError() && m_dir != null ){			
			setDir(m_dir, FILE_PREFIX); // might be log rotation
		} else {
			String fname = getCurrentFilename(m_dir);
			if (	fname != null && !fname.equals(m_currentFile) ){ 
				// old one open, and new is with outdated name
				setDir(m_dir, FILE_PREFIX); // might be log rotation				
			}
		}
		return m_log;
	}

	public void setPrintStream(PrintStream out) {
	    m_log = out;
    }

	public String getDir() { return m_dir;  }
	
	public void setDir( String logFileDir, String prefix ) {
		
		m_dir = logFileDir;
		setPrefix(prefix);

		// m_currentFile is set before the banner prints, so the nested getPrintStream calls see a
		// matching name and don't call setDir again.
		try{			
			m_currentFile = getCurrentFilename(m_dir);
			if ( m_currentFile!=null){
				// The new stream is opened before the old one is closed, so a failed open leaves
				// the current stream in use.
				FileOutputStream fos = new FileOutputStream( m_currentFile, true );
				if ( m_log != System.out ) m_log.close();
				setPrintStream(new PrintStream( fos ));
			}
			
			printAsIs(0, "\n");
			print(0," ================  NEW START  ================\n");

			//clear older then 7 day
			deleteOlds( logFileDir );
		} catch ( Throwable e  ){
			e.printStackTrace();
		}				
	}
		
	
	private String getCurrentFilename( String logFileDir ){
		if (logFileDir==null) return null;
		if (!logFileDir.endsWith(File.separator)) logFileDir = logFileDir+File.separator;		
		String fname = null;
		// Parts are not zero-padded and Calendar.MONTH counts from zero, so month 3 and day 5 give
		// RTlog_Y.3.5.log.
		Calendar rightNow = Calendar.getInstance();
		{
			StringBuffer mid = new StringBuffer();
            mid.append( FILE_PREFIX);
			mid.append( rightNow.get(Calendar.YEAR)).append( "." );
			mid.append( rightNow.get(Calendar.MONTH)+1).append( "." );
			mid.append( rightNow.get(Calendar.DAY_OF_MONTH));
			mid.append(".log");
			fname = logFileDir+mid.toString();
		}
       return fname;
	}

	//delete all logs older than 7 days
	public static final long sevendays = 7*24*60*60*1000L;
	
	@Override
	public boolean accept( File pathname ) {
		// A file is old only when its name has the current prefix, it ends in .log, and it was
		// modified more than 604,800,000 ms ago.
		boolean isOldLogFile = false;
		if (  pathname.getName().startsWith(getFilePrefix()) 
				&& pathname.getName().endsWith(".log") 
				&& pathname.lastModified()<(System.currentTimeMillis() - sevendays)	){
			isOldLogFile = true;
		}
		return isOldLogFile;
	}
	
	private void  deleteOlds(String logFileDir ){
		try {
			String dir = logFileDir;
			// listFiles gives null when the path is not a readable directory, and then the loop is
			// skipped.
			if ( dir.endsWith(File.separator) ) dir = logFileDir.substring(0, logFileDir.length()-1);
			File[] oldfiles = new File(dir).listFiles(this);
			
			String name2;
			if ( oldfiles!=null ){
				for (int i=0;i<oldfiles.length;i++){
					 name2 = oldfiles[i].getName();
					 oldfiles[i].delete();
					 // The delete result is not checked, and the notice only shows when m_level is
					 // 4 or more.
					 print(4,"Old logfile: "+name2+" removed");
				}
			}
		} catch( RuntimeException e ){
			print(4,"Err removing logfile: ", e );
		}

	}

	public String getFilePrefix(){
		return FILE_PREFIX;
	}
	private void setPrefix(String prefix){FILE_PREFIX = prefix;}
	
	public String getTime(){
		Date d = new Date();
		return m_sdf_rtlogger.format(d);
	} 
	
	public void setLevel(int i){
		// The notice is filtered by the old level, before the change.
		print(1,"Loglevel set to "+i);
		m_level = i;
	}


	protected void finalize( ) throws Throwable{
		super.finalize(); // Invoke the finalizer of our superclass
		if ( m_log != System.out ) m_log.close();    // Then perform finalization
	}

	public int getCurrentLevel() { return m_level;	}
}

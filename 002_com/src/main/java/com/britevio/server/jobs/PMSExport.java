/*
 * Exports rows of database performance tables into tab-separated files in a working directory and
 * then uploads those files over SFTP. `onInit` reads the job configuration (`initVariables`), sets
 * up the log and builds `m_export` from the `PMSTablesMapping` group and the DB's performance
 * tables (`refreshPerfDBMapping`). Each `onGetData` run goes through every external class in
 * `m_export`. For each one it runs the pre-processing SQL, orders the mapped fields and calls
 * `outputPMS` per table. `outputPMS` marks rows with `PMS_STATUS` 1, selects them grouped by
 * interval, appends them to the class's file and marks them 2. Then `sftpAll_PKI` and/or `sftpAll`
 * upload matching files and delete them locally. The static connection, `m_isOracle` and
 * `COL_TIME` are set by `getConn`, so the SQL builders must only run after `getConn` has been
 * called.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.ServerEngine;
import com.britevio.server.db.Connector;
import com.britevio.server.db.DB;
import com.britevio.server.db.DBException;
import com.britevio.server.db.OraConnector;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.PasswordAttribute;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.HashMapArray;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PMSExport extends ServerJob   {
	
	public static final String WARNING 			= "WARNING";

	public static final String VERSION			= "2.66";
	public static final String YY_M_MDD_H_HMM 		= "yyMMddHHmm";
	
	private static final String _TIME			= "_TIME";
	
	//colums in the SQL result
	public static String MAX_PMS_STATUS	= "MAX_PMS_STATUS";
	public static String INTERVL 		= "PMS_INTERVL";
	public static String PMS_STATUS 	= "PMS_STATUS";			//export status: 1 for ready to export, 2 for already exported
	public static String SUMMARY 		= "PMS_SUMMARY";		//count of combined perf.records, 1 if no summarization

	public static String STIME_AS_TIME_FORMATTED 	= "PMS_TIME_FORMATTED";	//time without seconds
	public static final String OBJ_PREFIX		= "OBJ";
	public static final String NE_ID 			= "NE_ID";				//imortant field
	public static final String NULL			= "_NULL_";				//marked as null values
	
	/**
	 * Not final: the first `getConn` on an Oracle DB wraps it in double quotes, and every SQL
	 * string built later embeds this value.
	 */
	public static String COL_TIME	= _TIME;	//db time column
	public static String STIME		= "STIME";
	public static final String ATTR_FILE_MASK_DATE_FORMAT = "fileMaskDateFormat";
	public static final String ATTR_FILE_MASK = "fileMask";
	public static final String ATTR_IGNORE_LAST_MIN = "ignoreLastMin";
	public static final String ATTR_INTERVAL_MIN = "intervalMin";
	public static final String ATTR_MAX_HISTORY_MIN = "maxHistoryMin";
	public static final String ATTR_WORKING_DIR = "workingDir";
	
	public static final String ATTR_SFTP_HOST 	= "sftpHost";
	public static final String ATTR_SFTP_PORT 	= "sftpPort";
	public static final String ATTR_SFTP_USER 	= "sftpUser";
	public static final String ATTR_SFTP_PASS 	= "sftpPass";
	
	
	public static final String ATTR_SFTP_PRIV_KEY = "sftpPrivKey";
	public static final String ATTR_SFTP_PUB_KEY = "sftpPubKey";
	public static final String ATTR_SFTP_PRIV_KEY_PASS = "sftpPrivKeyPass";
	
	
	public static final String ATTR_SFTP_DIR 	= "sftpDir";
	public static final String GROUP_PMSEXPORT = "PMSExport";
	
	/**
	 * Placeholder token in the file mask; `getFilename` replaces it with the formatted date, while
	 * the SFTP methods replace it with `.*` to match files of any date.
	 */
	public static final String $DATE			= "<$DATE>";
	private static final String $EXTCLASS		= "<$EXTCLASS>";
	private static final String MAP_ATTRIBUTE		= "map";
	private static final String TABLE_NAME_ATTRIBUTE= "tableName";
	private static final String TABLE_PREPROCESSING_SQL = "preprocessingSQL";
	
	private static final String MAPPING_GROUP		= "PMSTablesMapping";
	
	/**
	 * Names of all performance tables as returned by the DB (not upper-cased), refilled by
	 * `refreshPerfDBMapping`; `getPerfTables` hands out this list itself.
	 */
	private List<String> 				m_dbTables 		= new LinkedList<>();
	
	/**
	 * External class name to its `Mapping`; insertion order decides the order in which `onGetData`
	 * exports the classes.
	 */
	private Map<String, Mapping> 			m_export 		= new LinkedHashMap<>();
	private String 						m_workingdir 	= null;
	private int 							m_maxHistoryMin 	= 60;	//60min
	private int 							m_ignoreLastMin 	= 5;	//5min
	private int							m_intervalMin 		= 5;	//5min
	/**
	 * Default mask, replaced by `initVariables`; with class `ABC` and host `h1` it becomes
	 * `<date>.h1.Z5_ABC_BO10`.
	 */
	private String						m_fileMask			= $DATE + ".<$BOOM_SERVER>.Z5_" + $EXTCLASS + "_BO10";
	private String						m_fileMaskDateFormat	= YY_M_MDD_H_HMM;
	private File 						m_dir;
	/**
	 * Shared by every instance of this job, created lazily by `getConn` and reopened there when
	 * not ready.
	 */
	private static Connector 			m_connection;
	/**
	 * False until the first `getConn`; every SQL builder picks Oracle syntax (`rownum`, quoted
	 * names) or `LIMIT`/`date_format` syntax from it.
	 */
	private static boolean			m_isOracle 		= false;
	private SALogger m_logger = new SALogger();
	
	/**
	 * Text returned by `getLastRunResult`; written by `onGetData`, and by
	 * `initVariables`/`onStartRun` when the working directory cannot be created.
	 */
	public String m_lastResult		= "-";
	
	public String m_sftpHost		= null;
	public int m_sftpPort		= 22;
	public String m_sftpUser		= null;
	public String m_sftpPass		= null;
	public String m_sftpDir		= ".";
	
	public String m_sftpPrivateKey		= null;
	public String m_sftpPublicKey		= null;
	public String m_sftpPrivateKeyPass		= null;
	
	public PMSExport(JobConfig config) throws Exception {
		super(config);
	}

	@Override
	public boolean onInit() throws Exception {
		// Order matters: `initLogfile` needs `m_workingdir` from `initVariables`, and
		// `printValues` reports counts that only exist after `refreshPerfDBMapping`.
		initVariables ();
		initLogfile();
		refreshPerfDBMapping();
		printValues();
		
		m_logger.print(2, ""+getClass());
		m_logger.print(1, "init done");
		return true;
	}
	
	public void initLogfile() {
		m_logger.setMaxCount(super.getJobConfig ().getLogcount ());
		// The configured size is taken in megabytes and the long literals keep the product in
		// long, e.g. 10 becomes 10485760 bytes.
		m_logger.setMaxSize(super.getJobConfig ().getLogsize ()*1024l*1024l);
		m_logger.setDir(m_workingdir,"PMSExport_");
        m_logger.setLevel (super.getJobConfig ().getLoglevel ());
	}
	
	private void printValues(){
		m_logger.print(1, "version: "+VERSION);
		m_logger.print(1, "working dir: "+ m_workingdir);
		m_logger.print(1, "max history (minutes): "+ m_maxHistoryMin);
		m_logger.print(1, "ignore latest (minutes): "+ m_ignoreLastMin);
		m_logger.print(1, "summarization interval (minutes): "+ m_intervalMin);
		// Divided by 60000 so a millisecond interval prints as minutes, e.g. 300000 prints 5.
		m_logger.print(1, "scheduling interval (minutes): "+ (getInterval ()/60000));
		m_logger.print(1, "filemask: "+ m_fileMask);
		m_logger.print(1, "filemask Date format: "+ m_fileMaskDateFormat);
		m_logger.print(1, "known perf classes: "+ getPerfTables ().size ());
		m_logger.print(1, "known mappings: "+ m_export.size ());
	}

	/**
	 * Required attributes (`workingDir`, history, ignore, interval, mask, date format) throw
	 * `InvalidConfig` when absent, and a non-numeric minute value throws `NumberFormatException`
	 * out of `onInit`. Missing SFTP host, user, password and directory keep their previous values.
	 * Missing key attributes are reset to null.
	 */
	public void initVariables() throws Exception {
		JobConfig jc = super.getJobConfig ();
		
	    Group specificJobConfig = jc.getConfig().getGroup (GROUP_PMSEXPORT);
		
		TextAttribute aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_WORKING_DIR);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_WORKING_DIR + " is null");
		}
		m_workingdir = aa.getValue ();
		m_dir = new File (m_workingdir);
		
		// A failed `mkdirs` only records an error in `m_lastResult`; `onStartRun` tries again
		// before each run.
		if( !m_dir.exists () ) {
			if (m_dir.mkdirs ()) {
				m_logger.print(1, "working directory created "+m_dir.getPath ());
			} else {
				m_lastResult = ERROR+"creating working directory "+m_dir.getPath ();
				m_logger.print(1, m_lastResult);
			}
		}
		
		
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_MAX_HISTORY_MIN);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_MAX_HISTORY_MIN + " is null");
		}
		// Minutes; `onGetData` turns it into a negative millisecond offset for `outputPMS`, e.g.
		// 60 gives -3600000.
		m_maxHistoryMin = Integer.parseInt(aa.getValue ());
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_IGNORE_LAST_MIN);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_IGNORE_LAST_MIN + " is null");
		}
		m_ignoreLastMin = Integer.parseInt(aa.getValue ());
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_INTERVAL_MIN);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_INTERVAL_MIN + " is null");
		}
		m_intervalMin = Integer.parseInt(aa.getValue ());
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_FILE_MASK);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_FILE_MASK + " is null");
		}
		m_fileMask = aa.getValue ();
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_FILE_MASK_DATE_FORMAT);
		if ( aa == null ) {
			throw new InvalidConfig(ATTR_FILE_MASK_DATE_FORMAT + " is null");
		}
		
		//check if date format available
		try {
			// The `SimpleDateFormat` constructor throws on an invalid pattern; in that case the
			// previous format stays (initially `yyMMddHHmm`).
			SimpleDateFormat sdf = new SimpleDateFormat (aa.getValue ());
			m_fileMaskDateFormat = aa.getValue ();
		} catch (Throwable e) {
			m_logger.print(1, "unsupported "+ATTR_FILE_MASK_DATE_FORMAT+aa.getValue ());
		}
		
		
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_HOST);
		if ( aa != null ) {
			m_sftpHost = aa.getValue ( );
		}
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_PORT);
		// A missing attribute makes `aa` null, so the resulting exception is caught here and the
		// port keeps its previous value, 22 by default.
		try {
			m_sftpPort = Integer.parseInt(aa.getValue ( ));
		} catch (Exception e) {
			m_logger.print(1, "invalid "+ATTR_SFTP_PORT+ (aa == null ? null : aa.getValue ( )));
		}
		
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_USER);
		if ( aa != null ) {
			m_sftpUser = aa.getValue ( );
		}
		
		PasswordAttribute passAttr = (PasswordAttribute)specificJobConfig.getAttribute (ATTR_SFTP_PASS);
		if ( passAttr != null ) {
			m_sftpPass = passAttr.getValue ( );
		}
		
		// Key attributes are set to null when absent rather than kept; `onGetData` treats a null
		// key differently from an empty one.
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_PRIV_KEY);
		if ( aa != null ) {
			m_sftpPrivateKey = aa.getValue();
		} else {
			m_sftpPrivateKey = null;
		}
		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_PUB_KEY);
		if ( aa != null ) {
			m_sftpPublicKey = aa.getValue();
		} else {
			m_sftpPublicKey = null;
		}
		passAttr = (PasswordAttribute)specificJobConfig.getAttribute (ATTR_SFTP_PRIV_KEY_PASS);
		if ( passAttr != null ) {
			m_sftpPrivateKeyPass = passAttr.getValue();
		} else {
			m_sftpPrivateKeyPass = null;
		}

		aa = (TextAttribute)specificJobConfig.getAttribute (ATTR_SFTP_DIR);
		if ( aa != null ) {
			m_sftpDir = aa.getValue ( );
		}

	}
	

	
	/**
	 * Formats with the configured pattern, falling back to `yyMMddHHmm` (two digits each for year,
	 * month, day, hour and minute) if that pattern cannot be built.
	 */
	public String getFileMaskDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat (YY_M_MDD_H_HMM);
		try {
			sdf = new SimpleDateFormat (m_fileMaskDateFormat);
		} catch (Exception e){
			m_logger.print(1, ERROR+"date format is wrong: "+m_fileMaskDateFormat, e);
		}
		return sdf.format (date);
	}
	
	/**
	 * Fills the three tokens of the mask: date, this server's hostname and the external class
	 * name.
	 */
	public String getFilename(String className, Date time) {
		String res = m_fileMask.replace ($DATE, getFileMaskDate (time));
		res = res.replace ("<$BOOM_SERVER>", ServerEngine.getInstance ().getServerProps ().getHostname ());
		res = res.replace ($EXTCLASS, className);
		return res;
	}
	
	/**
	 * `onGetData` passes one timestamp per cycle, so every table of one external class writes into
	 * the same file during that run.
	 */
	public File getFile(String className, Date time) {
		String filename = getFilename (className, time);
		return new File(m_dir, filename);
	}

	@Override
	public JobConfig getJobConfig () {
		// Adds empty key-file and passphrase attributes to the `PMSExport` group when they are
		// missing, so configurations lacking them expose the fields for editing.
		JobConfig jobConfig = super.getJobConfig ();
		
	    Group specificJobConfig = jobConfig.getConfig().getGroup (GROUP_PMSEXPORT);
		
	    AbstractAttribute aa = specificJobConfig.getAttribute (ATTR_SFTP_PRIV_KEY);
		if ( aa == null ) {
			TextAttribute ta = new TextAttribute (ATTR_SFTP_PRIV_KEY,"","Private key file");
			specificJobConfig.addAttribute (ta);
		}
		
		aa = specificJobConfig.getAttribute (ATTR_SFTP_PUB_KEY);
		if ( aa == null ) {
			TextAttribute ta = new TextAttribute (ATTR_SFTP_PUB_KEY,"","Public key file");
			specificJobConfig.addAttribute (ta);
		}
		
		aa = specificJobConfig.getAttribute (ATTR_SFTP_PRIV_KEY_PASS);
		if ( aa == null ) {
			PasswordAttribute pa = new PasswordAttribute (ATTR_SFTP_PRIV_KEY_PASS,"","Private key passphrase");
			specificJobConfig.addAttribute (pa);
		}
		
		m_config.getConfig ().getGroup (MAPPING_GROUP);
		
		return jobConfig;
	}

	/**
	 * Builds the `PMSTablesMapping` group: one subgroup per upper-cased table name holding
	 * `tableName`, `preprocessingSQL` and a `map` attribute (DB field name to `EXTCLASS.FIELD`).
	 * From the non-empty map values it rebuilds `m_export`. For example, value `ABC.NE_ID` on
	 * field `ne` of table `T1` yields `m_export["ABC"].m_dbTables["T1"]["ne"] = "NE_ID"`.
	 */
	public void refreshPerfDBMapping () {
		boolean storeConfig			= false;
		Group mapping				= m_config.getConfig ().getGroup (MAPPING_GROUP);
		
		//create if not exist
		if (mapping == null) {
			mapping = new Group (MAPPING_GROUP);
			m_config.getConfig ().addGroup (mapping);
		}

		//ensure every mapped table has a pre-processing SQL attribute
		Iterator<Map.Entry<String, Group>> itt = mapping.getGroups ().entrySet ().iterator ();
		// Runs over every configured table group, including tables no longer in the DB, so each
		// gets a pre-processing SQL attribute.
		while (itt.hasNext ()) {
			Map.Entry<String, Group> entry = itt.next ();
			
			Group table = entry.getValue ();
			
			checkAndGetPPSQL (table);
		}
		 
		HashMapArray<String, DDFField> hma = ServerEngine.getInstance ().getDB ().getPerfTables ();
		
		//store all performance table names
		m_dbTables.clear ();
		// Both are rebuilt from scratch, so a mapping value removed from the configuration stops
		// being exported after the next refresh.
		m_export.clear ();
		m_dbTables.addAll (hma.keySet ());
		
		if (hma.size () == 0) {
			TextAttribute warning = new TextAttribute ( WARNING, "NO Performance Classes found in the DB!", WARNING );
			m_config.getConfig ().addAttribute (warning);
		} else {
			m_config.getConfig ().removeAttribute (WARNING);
		}
		
		//update all tables and fields
		Iterator<String> it = hma.keySet().iterator();
		while (it.hasNext()) {
			String tableName = it.next();

			//add missed tables to the mapping
			tableName = tableName.toUpperCase ();
			// The group and the field iterator below are looked up with the upper-cased name,
			// while `m_dbTables` keeps the name as the DB returned it.
			Group table = mapping.getGroup (tableName);
			
			String preProcessingSQL = "";
			
			if (table == null) {

				table = new Group (tableName);
				mapping.addGroup (table);
				
				TextAttribute tbl = new TextAttribute(TABLE_NAME_ATTRIBUTE,tableName,"Performance class");
				table.addAttribute (tbl);
			}
			
			preProcessingSQL = checkAndGetPPSQL (table);
			
			MapAttribute tableMapping = (MapAttribute) table.getAttribute (MAP_ATTRIBUTE);
			
			
			if ( tableMapping == null ) {	//create CFG structure
				
				
				//fill mapping attribute
				tableMapping = new MapAttribute(MAP_ATTRIBUTE,new TreeMap<String,String>(),"Map of metrics for export");
				table.addAttribute (tableMapping);
			}
			tableMapping.setKeyEditable (false);
			tableMapping.setEditable (false);
			
			
			//collect the mapped fields of this table
			Iterator<DDFField> it2 = hma.iterator (tableName);
			// Each DB field either gets a new empty map entry or, when its value is set, is added
			// to the `Mapping` of its external class.
			while (it2.hasNext()) {
				DDFField field = it2.next();
				
				//add missed fields to the mapping
				Map<String, String> mapObj = tableMapping.getValue ();
				String fname = field.getName ();
				
				//key missed (check case sensetive)
				String extClassField = mapObj.get (fname);
				
				// A field already present in upper or lower case is not added again; new fields
				// get a null value that an operator fills in. The lookup above uses the exact
				// case, so a key stored only in another case yields null and is not exported.
				if ( ! mapObj.containsKey (fname) && ! mapObj.containsKey (fname.toUpperCase ()) && ! mapObj.containsKey (fname.toLowerCase ()) ){	//keep case
					mapObj.put (fname, null);
					storeConfig = true;
				}else if(extClassField != null && extClassField.length () > 3) {
					String[] ar = extClassField.split ("\\.");
					if (ar.length == 2) {
						Mapping m	 	= m_export.get (ar[0]);
						if (m == null) {
							m 			= new Mapping (ar[0]);
							m_export.put(ar[0], m);
						}
						
						// Added once per mapped table; the set removes duplicates, and an empty
						// string added here is filtered out by `onGetData`.
						m.addPreProcessingSQL (preProcessingSQL);
						
						Map<String, String> map 		= m.m_dbTables.get (tableName);
						if (map == null) {
							map = new LinkedHashMap<>();
							m.m_dbTables.put(tableName, map);
						}
						if (ar[1] != null &&  ar[1].length () > 0) {
							map.put (fname, ar[1]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates an empty `Pre-processing SQL` attribute with height 100 when missing (returning ""),
	 * otherwise returns its value and repairs a non-positive height.
	 */
	private String checkAndGetPPSQL (Group table) {
		String preProcessingSQL = "";
		TextAttribute ppsqlATTR = (TextAttribute)table.getAttribute (TABLE_PREPROCESSING_SQL);
		if (ppsqlATTR == null) {
			ppsqlATTR = new TextAttribute (TABLE_PREPROCESSING_SQL,"","Pre-processing SQL");
			ppsqlATTR.setHeight (100);
			table.addAttribute (ppsqlATTR);
		} else {
			preProcessingSQL = ppsqlATTR.getValue ();
			if (ppsqlATTR.getHeight () <= 0) ppsqlATTR.setHeight (100);
		}
		return preProcessingSQL;
	}
	
	/**
	 * Export data of one external class: its name, per DB table the field-to-export-column map,
	 * and the distinct pre-processing SQL statements. `m_dbTables` is a `HashMap`, so the order of
	 * tables within a class is not fixed.
	 */
	public class Mapping {
		private String 							m_externalName		= null;
		private Map<String, Map<String, String>> 	m_dbTables 		= new HashMap<> ();
		private Set<String>						m_preProcessingSQL	= new LinkedHashSet<> ();	//of the mapped tables, each distinct one run once
		
		public Set<String> getPreProcessingSQL () {
			return m_preProcessingSQL;
		}
		
		public void addPreProcessingSQL (String preProcessingSQL) {
			m_preProcessingSQL.add (preProcessingSQL);
		}
		
		public Mapping (String extScope) {
			this.m_externalName = extScope;
		}
		public String getExternalScope () {
			return m_externalName;
		}
	}
	
	@Override
	public void setJobConfig (JobConfig config) throws InvalidConfig {
		// Applies the new configuration and reinitializes. On any failure it restores the previous
		// configuration, reinitializes again and throws `InvalidConfig` with the original cause,
		// whether or not the rollback worked.
		JobConfig bkp = m_config;
		try {
			super.setJobConfig (config);
			this.onInit ();
		} catch (Exception e) {
			m_logger.print(1, ERROR+"processing new configuration. Rollback.");
			try {
				super.setJobConfig (bkp);
				this.onInit ();
			} catch (Throwable e1) {
				m_logger.print(1, ERROR+"Rollback failed");
			}
			throw new InvalidConfig (e);
		}
	}

	public List<String> getPerfTables () {
		return m_dbTables;
	}
	
	public Mapping getMapping (String externalClass) {
		return m_export.get (externalClass);
	}
	
	/**
	 * A copy of the keys in insertion order.
	 */
	public List<String> getExternalClasses () {
		return new ArrayList<>(m_export.keySet ());
	}
	
	
	/**
	 * Retries creating the working directory, and on success reinitializes the log, which could
	 * not write into a missing directory; exceptions here are ignored.
	 */
	public boolean onStartRun() {
		m_logger.print(1, "job started PMSExport");
		
		//check  is the folder/disk usable
		try{
			if( !m_dir.exists() ) {
				if (m_dir.mkdirs()) {
					//reinit logfile due the previous failure
					initLogfile();	
					printValues();
					m_logger.print(1, "working directory created "+m_dir.getPath());
				} else {
					m_lastResult = ERROR+"creating working directory "+m_dir.getPath();
					m_logger.print(1, m_lastResult);
				}
			}
		}catch(Exception ise) {
		}
			
		
		return super.onStartRun();
	}

	/**
	 * Exports every external class with one shared timestamp and then uploads the files. It always
	 * returns true; problems are counted, logged and joined into `m_lastResult`.
	 */
	public boolean onGetData() {
		
		
		
		StringBuffer sftpResult = new StringBuffer ();
		int errors = 0;
		
		try{
			
			//take one date for all files in this cycle
			Date now = new Date ();
			Iterator<String> it = getExternalClasses ().iterator ();
			while (it.hasNext ()) {
				String extClass = it.next ();
				Mapping mapping = getMapping (extClass);
				
				// PreProcessingSQL of each table
				for (String ppSQL : mapping.getPreProcessingSQL ()) if (ppSQL != null && ppSQL.trim ().length() > 1) {
					Statement sqlStmt = null;
					ResultSet rs = null;
					try {
						Connection con = getConn ();
						
						//add the PMS_STATUS column where it is missing
						ensureAllTablesHasPMS_EXPORT (mapping, con);
						
						// Runs only after `ensureAllTablesHasPMS_EXPORT`, so every table of the
						// class has the status column when the statement executes.
						sqlStmt = con.createStatement ();
						
						// `execute` returns true for a result set, whose rows are counted;
						// otherwise the update count is logged.
						if (sqlStmt.execute (ppSQL)) {
							int updatedRecords = 0;
						
							rs = sqlStmt.getResultSet ();
							while ( rs.next () ) updatedRecords++;
							
							m_logger.print(2, "Records: "+updatedRecords);
							
						} else {
							int updatedRecords = sqlStmt.getUpdateCount ();
							
							m_logger.print(2, "Updated records: "+updatedRecords);
						}
					
						m_logger.print(2, SUCCESS + " Pre-processing SQL: "+ppSQL);
					} catch (Throwable e) {
						m_logger.print(1, ERROR + "Failed Pre-processing SQL: "+ppSQL);
						m_logger.print(1, ERROR,e);
						// A failed pre-processing statement is reported in the result text but
						// does not raise `errors`, and the export still continues.
						sftpResult.append (ERROR + "Failed Pre-processing SQL: "+ppSQL + " table: "+ extClass).append ('\n');
						
					} finally {
						if (rs != null) try{ rs.close (); } catch (Throwable e) {}
						if (sqlStmt != null) try{ sqlStmt.close (); } catch (Throwable e) {}
					}
				}
				
				Iterator<String> it2 = mapping.m_dbTables.keySet ().iterator ();
				while (it2.hasNext ()){
					String perfTable = it2.next ();
					// Copied because `appendField` removes entries; the resulting order is the
					// `STIME` entry, the `NE_ID` entry, all `OBJ...` entries, then the rest in
					// their original order.
					Map<String,String> mapCloned = new LinkedHashMap<>(mapping.m_dbTables.get (perfTable));
					Map<String,String> mapOrdered = new LinkedHashMap<>();
					//set order to map
					appendField (mapCloned, mapOrdered, STIME);
					appendField (mapCloned, mapOrdered, NE_ID);
					appendFieldStartedWith (mapCloned, mapOrdered, OBJ_PREFIX);
			
					//append other fields that don't treat in appendField/appendFieldStartedWith methods
					mapOrdered.putAll(mapCloned);
					m_logger.print(2, "start exporting of performance table: "+perfTable +" to scope: "+extClass);

					try {
						// Converts minutes to the units `outputPMS` expects, e.g. history 60,
						// interval 5 and ignore 5 become -3600000 ms, 300 s and 300 s.
						outputPMS(perfTable, getFile(extClass, now), mapOrdered, (-60*1000L)*m_maxHistoryMin,m_intervalMin*60, m_ignoreLastMin*60);
					} catch (Throwable e) {
						errors++;
						m_logger.print(1, ERROR +  "Error occurred during export of performance table: "+perfTable+" scope: "+extClass);
						m_logger.print(1, ERROR,e);
						sftpResult.append (ERROR + "Error occurred during export of performance table: "+perfTable);
					}
					
				}
			}
			String res = "";
			// Without complete SFTP settings the files stay in the working directory, and a later
			// upload sends all files matching the mask.
			if(m_sftpHost == null || m_sftpUser == null || m_sftpDir == null) {
				res = "Missing SFTP Parameters in XML File. PMS Files created, SFTP-Transfer skipped.";
				m_logger.print(1, ERROR+res);
				sftpResult.append (res);
				errors++;
				
			} else if (m_sftpHost.length () == 0 || m_sftpUser.length () == 0 || m_sftpDir.length () == 0) {
				res = "Incomplete SFTP Parameters. PMS Files created, SFTP-Transfer skipped.";
				m_logger.print(1, ERROR+res);
				sftpResult.append (res);
				errors++;
				
			} else {
				// Key authentication needs both key files. A blank public key name defaults to the
				// private key path plus `.pub`, and that value stays in the field until
				// `initVariables` runs again.
				if (m_sftpPrivateKey != null && m_sftpPrivateKey.length () > 0)  {
					boolean keyAuthSuccess = false;
					
					boolean keyExist = false;
					boolean pubKeyExist = false;
					
					keyExist = doesFileExist(m_sftpPrivateKey);
					
					if(keyExist) {
						if (m_sftpPublicKey == null || m_sftpPublicKey.length () == 0) {
							m_sftpPublicKey = m_sftpPrivateKey + ".pub";
						} 
							
						pubKeyExist = doesFileExist(m_sftpPublicKey);
							
						if(pubKeyExist) {
							m_logger.print(2, "Start SFTP Key Authentication");
							
							res = sftpAll_PKI();
							if (res.indexOf (ERROR) != -1) {
								m_logger.print(2, ERROR+"SFTP Key Authentication");
								sftpResult.append ("SFTP Key Authentication failed.");
								errors++;
							} else {
								m_logger.print(2, SUCCESS+"SFTP Key Authentication");
								sftpResult.append (res).append (" (SFTP privKey)");
								keyAuthSuccess = true;
							}
								
						} else {
							sftpResult.append ("SFTP Public key file not found." );
							m_logger.print(2, "SFTP Public key "+m_sftpPublicKey+" does not exist!");
						} 
					}else {
						sftpResult.append ("SFTP Key file not found." );
						m_logger.print(2, "SFTP key "+m_sftpPrivateKey+" does not exist!");
					}
						
					// Falls back to password authentication after any key step fails; a failed key
					// attempt and a failed password attempt each add to `errors`.
					if(!keyExist || !pubKeyExist || !keyAuthSuccess) {
						m_logger.print(2, "Start SFTP user/password Authentication");
						res = sftpAll();
						if (res.indexOf (ERROR) != -1) {
							m_logger.print(2, ERROR+"SFTP user/password Authentication");
							sftpResult.append (" SFTP user/pass Auth failed.").append (" Files created, SFTP-Transfer skipped.");
							errors++;
						} else {
							m_logger.print(2, SUCCESS+"SFTP user/password Authentication");
							sftpResult.append (res).append (" (SFTP user/pass)");
						}
					}
						
				} else {
					//Old XML-File
					if(m_sftpPrivateKey != null && m_sftpPublicKey != null) {
						// Reached when the private key is null or empty: an empty private key with
						// a non-null public key is only informational, otherwise it counts as an
						// error. Password upload is tried in both cases.
						res = "No SFTP Key available.";
						m_logger.print(1, res);
						sftpResult.append (res);
					} else {
						res = "Missing SFTP Private/Public Keys in XML File. ";
						m_logger.print(1, ERROR+"Old XML File! "+res);
						sftpResult.append (res);
						errors++;
					}
					
					m_logger.print(2, "Start SFTP user/password Authentication");
					
					res = sftpAll();
					if (res.indexOf (ERROR) != -1) {
						m_logger.print(2, ERROR+"SFTP user/password Authentication");
						sftpResult.append (" SFTP user/pass auth failed.").append (" Files created, SFTP-Transfer skipped.");
						errors++;
					} else {
						m_logger.print(2, SUCCESS+"SFTP user/password Authentication");
						sftpResult.append (res).append (" (SFTP user/pass)");
					}
						
					
				}

			}
			
			
			
		
			// The error count is only logged; the stored result is the accumulated text.
			m_lastResult = sftpResult.toString ();
			m_logger.print(1, errors+" errors occured during last run");
			m_logger.print(1, SUCCESS + "job finished PMSExport");
		} catch(Throwable e) {
			m_lastResult = e.getMessage ();
			m_logger.print(1, ERROR+e.getMessage (),e);
			m_logger.print(1, FAILED + "job finished PMSExport");
		}
		return true;
	}
	
	/**
	 * For each table of the mapping, reads the column list only to see whether `PMS_STATUS`
	 * exists, and adds it if not. A failure on one table is logged and the others are still
	 * processed.
	 */
	private void ensureAllTablesHasPMS_EXPORT (Mapping mapping, Connection con) {
		try {
			Iterator<String> it2 = mapping.m_dbTables.keySet ().iterator ();
			while (it2.hasNext ()){
				try {
					String perfTable = it2.next ();
					
					boolean statusColumnExists = getKeyAndValues(perfTable, new LinkedList<>(), new LinkedList<>());
					if (!statusColumnExists) {
						Statement sqlStmt = con.createStatement ();
						try {
							alterTable (perfTable, sqlStmt);
						} finally {
							sqlStmt.close ();
						}
					}
				} catch (Throwable e) {
					m_logger.print(1, ERROR, e);
				}
			}
		} catch (Throwable e) {
		}
	}
	
	//Check if keyFile or pubKey exists
	private boolean doesFileExist (String name) {
		boolean exist = false;
		File file = new File(name);
		if(file != null && file.exists()) {
			exist = true;
		}
		return exist;
	}
	
	public String getLastRunResult () {
		return m_lastResult;
	}
	
	/**
	 * Moves the first entry whose value equals the field ignoring case, e.g. field `NE_ID` moves
	 * `{ne:"ne_id"}`. Null values never match.
	 */
	private void appendField(Map<String,String> map, Map<String,String> mapOrdered, String field){
		Iterator<Map.Entry<String, String>> it3 = map.entrySet().iterator();
		while ( it3.hasNext() ){	//move the first entry mapped to the field (keep case)
			Map.Entry<String, String> en = it3.next();
			if( field.equalsIgnoreCase(en.getValue()) ) {
				mapOrdered.put(en.getKey(), en.getValue());
				
				//get match from 1st map and remove this
				it3.remove();
				break;
			}
		}
	}
	
	/**
	 * Unlike `appendField` the prefix test is case-sensitive and moves every match, so `obj1`
	 * stays behind while `OBJ1` and `OBJ2` move in order.
	 */
	private void appendFieldStartedWith(Map<String,String> map, Map<String,String> mapOrdered, String fieldPrefix){
		Iterator<Map.Entry<String, String>> it3 = map.entrySet().iterator();
		while ( it3.hasNext() ){	//move all entries mapped to fields with the prefix (keep case)
			Map.Entry<String, String> en = it3.next();
			
			if( en.getValue() != null && en.getValue().startsWith(fieldPrefix) ) {
				mapOrdered.put(en.getKey(), en.getValue());
				//get match from 1st map and remove this
				it3.remove();
			}
		}
	}

	/**
	 * Current time truncated to the minute, minus the given minutes, e.g. 10:07:42 with 5 gives
	 * 10:02:00.
	 */
	public Date cleanDate(int backInMinutes){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		c.add(Calendar.MINUTE, - backInMinutes);
		
		return c.getTime();
	}


	/**
	 * Perform export of a performance table to a file for a particular format
	 * @param table		- database table
	 * @param outFile	- output file
	 * @param pmsMap	- mapping of table columns to export fields
	 * @param beginDateMillis - begin time; a negative value is relative to now
	 * @param intervalSec - summarization interval in seconds
	 * @param ignoreSec - latest seconds left out of the export
	 */
	public void outputPMS(String table, File outFile, Map<String, String> pmsMap, long beginDateMillis, int intervalSec, int ignoreSec) {
		// Same export without collecting the rows into a list.
		outputPMS ( table, outFile, pmsMap, beginDateMillis, intervalSec, ignoreSec,  ( ArrayList<Map<String, String>> ) null);
	}
	public void outputPMS(String table, File outFile, Map<String, String> pmsMap, long beginDateMillis, int intervalSec, int ignoreSec, ArrayList<Map<String, String>> result) {
		// Exact, case-sensitive value check, so a mapping to `ne_id` stops the export even though
		// `appendField` would have ordered it.
		if( !pmsMap.containsValue(NE_ID) ) {
			m_logger.print(1, ERROR+NE_ID+" field not found in the mapping. Stop this run!");
			return;
		}		
			
		
		Connection con 			= null;
		Date now 				= new Date();
		FileOutputStream fos 	= null;
		PrintWriter pw 			= null;
		Statement sqlStmt 	    = null;
		ResultSet sqlRslt 	    = null;
		// Any failure inside is rethrown as a `RuntimeException` after logging; rows already
		// written to the file stay there.
		try {
			//leave out the latest ignoreSec seconds
			now.setTime(now.getTime() - (1000l*ignoreSec) );
			
			//a negative begin is relative to now, aligned to the interval
			if (beginDateMillis < 0) {
				// A negative begin is an offset from the shifted now, floored to a multiple of the
				// interval since the epoch. The end is the shifted now floored the same way and is
				// exclusive, so the current unfinished interval waits for a later run. With
				// interval 300 s and shifted now 10:07:30, a -3600000 begin gives 09:05:00 and the
				// end is 10:05:00. A positive begin is used unaligned, and an interval of 0 throws
				// `ArithmeticException`.
				beginDateMillis = ((now.getTime() + beginDateMillis)/1000/intervalSec *1000*intervalSec);
			}
			
			//end time
			long endDateMillis = (now.getTime() /1000/intervalSec *1000*intervalSec);
			
			//my custom format for logging
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			m_logger.print(3, " Begin time: "+sdf.format(new Date (beginDateMillis)));
			m_logger.print(3, " End time: "+sdf.format(new Date (endDateMillis)));
			m_logger.print(3, " Now time: "+sdf.format(new Date ()));
			
			if( outFile == null ) {
				m_logger.print(2, ERROR+" unknown output file!");
				return;	
			}
			
			m_logger.print(2, "Output file: "+outFile.getName ());
			
			//concat export field names
			String header = "\n"; //header starts with \n
			// The header lists the export column names separated by tabs after a leading newline,
			// so `println` puts an empty line before it.
			Iterator<Map.Entry<String, String>> it = pmsMap.entrySet ().iterator ();
			ArrayList<String> outValues= new ArrayList<> ();
			ArrayList<String> outHeader= new ArrayList<> ();
			
			while (it.hasNext ()) {
				Map.Entry<String, String> en = it.next ();
				if (!header.equals ("\n")) header += "\t";
				header += en.getValue ();
				outHeader.add ( en.getValue ().toUpperCase () );
				outValues.add (en.getKey ().toUpperCase ());
				m_logger.print(3, "pmsMap: "+en.getKey ()+", "+en.getValue ());
			}

			// Measured before opening: a missing or empty file gets the header, while later tables
			// of the same class append rows under the header of the first table.
			boolean emptyFile = outFile.length() ==0;
			if( outFile != null) {
				fos= new FileOutputStream( outFile, true );
				pw = new PrintWriter( fos, true );
			}

			if( emptyFile ) { // header only for a new file
				pw.println( header );
			}
			//db open
			con = getConn();
			
			m_logger.print(2, (con==null?"conn==NULL": "connection established"));
			if ( con != null ) {
				
				sqlStmt = con.createStatement ();
				
				ArrayList<String> keys = new ArrayList<>();
				ArrayList<String> values  = new ArrayList<>();
				
				//return false if table has no PMS_STATUS
				boolean statusColumnExists = getKeyAndValues(table, keys, values);
				
				// `keys` (varchar columns) become group-by columns and `values` (all other
				// columns) are averaged in the select.
				if( !statusColumnExists ) {
					alterTable (table, sqlStmt);
				}
				
				// Unmarked rows in the window become 1 first. The select only returns groups whose
				// highest status is 1, so a group containing an already-sent row is skipped.
				// `markAsSent` then sets every row still at 1 in the window to 2, including rows
				// of skipped groups.
				markAsReadyToSend (table, beginDateMillis, endDateMillis, sqlStmt);
				
				
				String q = null;
				if( m_isOracle ) {
					q = buildSelectWithGroupingORA(table, beginDateMillis, intervalSec, endDateMillis, keys, values);
				} else {
					q = buildSelectWithGrouping( table, beginDateMillis, intervalSec, endDateMillis, keys, values);
				}
				m_logger.print(2, "group statement: "+q);
				sqlRslt = sqlStmt.executeQuery (q);
				
				int rowCounter = 0;
				
				while (sqlRslt.next()) {
					Map<String,String> record = new LinkedHashMap<> ();
					
					// `record` is keyed by export names and collected only when a result list was
					// given.
					String stime = sqlRslt.getString( STIME_AS_TIME_FORMATTED );
					record.put(STIME,stime);
					
					String summary = sqlRslt.getString( SUMMARY );
					m_logger.print(2, "\n"+STIME +": "+stime+"   ("+summary+" records in "+intervalSec / 60+" minutes)");
					
					StringBuffer oneLine= new StringBuffer();
					
					Iterator<Map.Entry<String, String>> it2 = pmsMap.entrySet().iterator ();
					while (it2.hasNext()) {
						Map.Entry<String, String> entry = it2.next ();
						String key = entry.getKey ();
						// A mapping key `_TIME` writes the formatted interval time instead of a
						// column value.
						if (key.equalsIgnoreCase (_TIME)) {
							oneLine.append( stime );
						} else {
							// Reads the column by the DB field name of the mapping; a name missing
							// from the select throws and fails the whole table.
							String val = sqlRslt.getString(key);
							
							// Null key columns become `_NULL_`, null value columns become empty.
							// All whitespace is then removed, even inside, so "a b" becomes "ab".
							if (val == null) {
								if( keys.contains( key ) ) val = NULL;
								else val = "";
							}
							//trim \t and spaces completely!
							val = val.replaceAll("\\s+","");
							
							record.put( entry.getValue (), val);
							
							//numeric values in the file get a trailing dot
							if ( !keys.contains (key) && !"".equals (val) && val.indexOf ('.') == -1) {
								// Non-empty value columns without a dot get one, e.g. 12 becomes
								// "12." while 12.5 is unchanged. Key columns never do, and
								// `record` keeps the undotted value.
								val += "."; 
							}
							
							oneLine.append ('\t').append (val);
						}
					}
					pw.println( oneLine );
					
					rowCounter++;
					if(result != null) {
						result.add (record);
					}
				}
				
				markAsSent (table, beginDateMillis, endDateMillis, sqlStmt);
				
				m_logger.print(2, "Written lines: "+rowCounter);
			}
		}catch (Throwable e) {
			// Only the message is logged here, and the caller logs the full exception.
			m_logger.print(1, ERROR + "Exception: "+ e.getMessage ());
			throw new RuntimeException (e);
		} finally {
			
			// Result set and statement are closed before the connection, then the writer and
			// stream.
			if (sqlRslt != null) 	try{ sqlRslt.close 	(); 	} catch (Throwable e) {}
			if (sqlStmt != null) 	try{ sqlStmt.close 		(); 	} catch (Throwable e) {}
			
			try { if (con != null)  con.close 	(); } catch (Throwable e) {}
			try { if (pw  != null)  pw.close 	(); } catch (Throwable e) {}
			try { if (fos != null)  fos.close 	(); } catch (Throwable e) {}
		}
	}
	
	/**
	 * Example: `UPDATE T SET PMS_STATUS = 2 WHERE PMS_STATUS = 1 AND _TIME >= b AND _TIME < e`,
	 * with the same window as the select.
	 */
	private void markAsSent(String table, long beginDateMillis, long endDateMillis, Statement sqlStmt) throws SQLException  {
		
		String update = "UPDATE "+table+	" SET "+PMS_STATUS+" = 2" +
		" WHERE "+PMS_STATUS+" = 1 AND "+COL_TIME+" >= " + beginDateMillis +
		" AND "+COL_TIME+" < " + endDateMillis;
		
		m_logger.print(2, "Mark as processed");
		
		m_logger.print(2, "UdateStmt: "+update);
		
		sqlStmt.executeUpdate (update);
	}
	
	
	private String buildSelectWithGrouping(String table, long beginDateMillis, int intervalSec, long endDateMillis, ArrayList<String> keys, ArrayList<String> values) {
		StringBuffer _time = new StringBuffer();
			// Start of the row's interval in epoch seconds: with interval 300, `_TIME`
			// 1000000123456 ms gives floor(1000000123456/300000)=3333333, times 300 = 999999900.
			_time.append("FLOOR(" )
			.append(COL_TIME)
			.append(" / " )
			.append(intervalSec*1000) //multiply by 1000 to convert it in milliseconds
			.append(") * " )
			.append(intervalSec);
			
		StringBuffer q = new StringBuffer();
		// `from_unixtime` turns those seconds into a datetime, formatted as `yymmdd HH:mm` in the
		// result column `PMS_TIME_FORMATTED`.
		q.append("select date_format(from_unixtime(")
		.append( _time ) //PMS_INTERVAL
		.append("), \"%y%m%d %H:%i\") as ")
		.append( STIME_AS_TIME_FORMATTED ) //PMS_TIME_FORMATTED
		.append(", " )
		.append( _time ) //PMS_INTERVAL
		.append(" as " )
		.append( INTERVL )
		
		.append(", count(*) as " )
		.append( SUMMARY ); //PMS_SUMMARY
		
		for ( String key:keys ) {
			q.append(", ").append (key);
		}
		for ( String value:values ) {
			q.append(", avg(").append (value).append (") as ").append (value);
		}
		// `MAX_PMS_STATUS` is selected so the `HAVING` clause can refer to it by alias.
		q.append(", max(").append (PMS_STATUS).append (") as ").append (MAX_PMS_STATUS)
		.append(" FROM ").append (table)
		.append(" WHERE ")
		.append (PMS_STATUS).append (" >= 1 AND ")
		.append (COL_TIME	).append (" >= ")
		.append (beginDateMillis).append (" AND ")
		.append (COL_TIME	).append (" < ")
		.append (endDateMillis)
		.append(" group by ").append (INTERVL);
		
		for ( String key:keys ) {
			q.append(", ").append (key);
		}
		// Groups whose highest status is 2 already went out and are dropped.
		q.append("  HAVING ")
		.append (MAX_PMS_STATUS).append (" = 1 ")
		
		.append(" ORDER BY " )
		.append( INTERVL ).append(' ');
		
		return q.toString ();
	}
 
	private String buildSelectWithGroupingORA(String table, long beginDateMillis, int intervalSec, long endDateMillis, ArrayList<String> keys, ArrayList<String> values) {
		StringBuffer _time = new StringBuffer();
		_time.append("FLOOR(" )
		.append(COL_TIME)
		.append(" / " )
		.append(intervalSec*1000) //multiply by 1000 to convert it in milliseconds
		.append(") * " )
		.append(intervalSec);
		
		StringBuffer q = new StringBuffer();
		// Oracle variant: the interval start of the group's smallest `_TIME`, converted to days
		// and added to the epoch timestamp, read as UTC and shown in the session time zone as
		// `yymmdd hh24:mi`.
		q.append("SELECT to_char( from_tz ( CAST (")
		.append (" 1/24/60/60 * (FLOOR(min(").append (COL_TIME).append (") / ").append (intervalSec).append (" / 1000) * ").append (intervalSec).append (") + to_timestamp('01011970','ddmmyyyy') ")
		.append (" as TIMESTAMP), 'UTC') at time zone (select sessiontimezone from dual) ,'yymmdd hh24:mi') as ")
		.append (STIME_AS_TIME_FORMATTED)
		.append(", ")
		
		.append(" count(*) as " )
		.append( SUMMARY ); //PMS_SUMMARY
		
		// Column names are double-quoted, so they must match the DB's stored case exactly.
		for ( String key:keys ) {
			q.append(", \"").append (key).append ('"');
		}
		for ( String value:values ) {
			q.append(", avg(\"").append (value).append ("\") as \"").append (value).append ('"');
		}
		q
		.append(" FROM ").append (table)
		.append(" WHERE ")
		.append (PMS_STATUS).append (" >= 1 AND ")
		.append (COL_TIME	).append (" >= ")
		.append (beginDateMillis).append (" AND ")
		.append (COL_TIME	).append (" < ")
		.append (endDateMillis)
		.append(" group by ").append (_time);
		
		for ( String key:keys ) {
			q.append(", \"").append (key).append ('"');
		}
		// Uses `max(...)` directly, because this select defines no `MAX_PMS_STATUS` alias.
		q.append("  HAVING ")
		.append ("max(").append (PMS_STATUS).append (") = 1 ")
		
		.append(" ORDER BY " )
		.append (_time);
				
		return q.toString ();
	}
	 
	private void markAsReadyToSend(String table, long beginDateMillis, long endDateMillis, Statement sqlStmt) throws SQLException  {

		// Updates at most 5000 rows per statement and repeats while a full batch was changed:
		// 12000 rows run as 5000, 5000, 2000; exactly 10000 need a final statement that changes 0.
		int limit = 5000;
		StringBuffer sql = new StringBuffer(); 
		sql.append("UPDATE ").append (table)
		.append(" SET ").append (PMS_STATUS).append (" = 1")
		.append(" WHERE ").append (PMS_STATUS).append (" IS NULL ")  
		.append("AND ").append (COL_TIME).append (" >= ").append (beginDateMillis)
		.append(" AND ").append (COL_TIME).append (" < ")	.append (endDateMillis);
		
		if( m_isOracle ) {
			sql.append (" AND rownum<=" ).append (limit);
		} else {
			sql.append (" LIMIT ").append (limit);
		}

		//repeat while full batches are updated
		while ( limit == sqlStmt.executeUpdate( sql.toString () ) );
	}
	
	private void alterTable(String table, Statement sqlStmt) throws SQLException {
		
		StringBuffer sql = new StringBuffer();
		if( m_isOracle ) {
			// The new column is nullable, so existing rows hold NULL, the state
			// `markAsReadyToSend` picks up.
			sql.append("ALTER TABLE ").append (table).append (" ADD ( ").append (PMS_STATUS).append (" NUMBER(1) NULL )");
		} else {
			sql.append ("ALTER TABLE ").append (table).append (" ADD COLUMN ").append (PMS_STATUS).append (" TINYINT NULL");
		}
		
		int sqlRet = sqlStmt.executeUpdate (sql.toString ());
		
		m_logger.print(1, "ALTER TABLE "+table+" returns: "+sqlRet);
	}
	
	/**
	 * Fill lists with the field names, _TIME is excluded
	 * @param tableName - table to get list of fields
	 * @param keys - list of key fields
	 * @param values - list of values with numeric values
	 * @return true if the table has the PMS_STATUS column
	 */
	public boolean getKeyAndValues(String tableName, List<String> keys, List<String> values) {
		
		Statement stMain = null;
		ResultSet rs = null;
		boolean isPMSColumnFound = false;
		
		try {
			// Calling `getConn` here also sets `m_isOracle` before the dialect check below.
			stMain = getConn().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stMain.setQueryTimeout(300);

			StringBuffer sql = new StringBuffer();
			// At most one row is fetched; only the metadata is used, which is available even for
			// an empty table.
			if( m_isOracle ) {
				sql.append("SELECT * from ").append (tableName).append (" where rownum<=1");
			} else {
				sql.append("SELECT * from ").append (tableName).append (" limit 1");
			}
			rs = stMain.executeQuery (sql.toString ());

			ResultSetMetaData rsMD = rs.getMetaData();
			int size = rsMD.getColumnCount();

			for (int i=1; i <= size; i++) {
				// The status column and `_TIME` are excluded from both lists.
				if (rsMD.getColumnName(i).equalsIgnoreCase (PMS_STATUS)) {
					isPMSColumnFound = true;
				} else if(rsMD.getColumnName(i).equalsIgnoreCase (_TIME)) {
					//skip _TIME its appended separately
				} else {
					// Type names starting with `varchar`, ignoring case (so Oracle `VARCHAR2`
					// too), become keys; every other type, including dates and other text types,
					// becomes a value column.
					if (rsMD.getColumnTypeName(i).toLowerCase().startsWith("varchar")) {
						keys.add(rsMD.getColumnName(i));
					} else {
						values.add(rsMD.getColumnName(i));
					}
				}
			}

		} catch (SQLException e) {
			// SQL errors surface as `DBException`; if the query failed, `rs` is null and the close
			// below throws into its empty catch.
			throw new DBException(e.getMessage());
		} finally {
			try{ rs.close (); } catch (Throwable e) {}
			if (stMain != null) try{ stMain.close (); } catch (Throwable e) {}
		}
		return isPMSColumnFound;
	}
	
	/**
	 * Synchronized so only one connector is created. The first call fixes the dialect from the DB
	 * settings; later calls only reopen the connector when it is not ready.
	 */
	public static synchronized Connection getConn() {
		DB db		= ServerEngine.getInstance().getDB();
		if( m_connection == null ) {
			
			if (db.m_isOraclePERF) {
				m_isOracle = true;
				m_connection = new OraConnector(ServerEngine.getInstance().getServerProps().getDB_PERF_Properties());
				// Adds quotes only when missing, so repeated calls never produce doubled quotes.
				if( COL_TIME.length ()==0 || COL_TIME.charAt (0) != '"') {
					COL_TIME = '"'+COL_TIME+'"';
				}
			} else {
				m_isOracle = false;
				m_connection = new Connector(ServerEngine.getInstance().getServerProps().getDB_PERF_Properties());
			}
		}
		
		if( !m_connection.isReady() ) {
			m_connection.onOpen();
		}

		return m_connection.getConnection ();
	}
	
	
	//Start - SFTP
	public String sftpAll () {
		// Password login needs host, user, password and directory set; otherwise an
		// `ERROR`-prefixed text is returned, which `onGetData` detects with `indexOf(ERROR)`.
		if(m_sftpHost == null || m_sftpUser == null || m_sftpPass == null || m_sftpDir == null) {
			String err = "SFTP login parameters or SFTP-Directory are not complete in XML File. SFTP-Transfer will be skipped!";
			m_logger.print(1, ERROR + err);
			return ERROR + err;
		}
		ChannelSftp sftp;
		Session session = null;
		Channel channel = null;
		JSch jsch = new JSch();
		try {
			session = jsch.getSession(m_sftpUser, m_sftpHost, m_sftpPort);
			session.setUserInfo(new UserInfo() {
			      public String getPassphrase() { return null; }
			      public String getPassword() { return m_sftpPass; }
			      public boolean promptPassword(String message) { return true; }
			      public boolean promptPassphrase(String message) { return false; }
			      // Answering yes accepts every prompt, including host-key questions.
			      public boolean promptYesNo(String message) { return true; }
			      public void showMessage(String message) { }
			    }
			);

			session.connect();

			channel = session.openChannel("sftp");
			channel.connect();
			sftp = (ChannelSftp)channel;
			try {
				sftp.cd(m_sftpDir);
			} catch (Throwable e) {
				String err = "SFTP: can't change remote directory: " + m_sftpDir;
				m_logger.print(1, ERROR + err);
				return ERROR + err;
			}
			
			int count = 0;//count of transferred files
			int total = 0;
			try {
				
				// The date and class tokens become `.*`, so the filter covers files of every date
				// and class for this host.
				String mask = m_fileMask.replace ($DATE, ".*");
				mask = mask.replace ("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());
				mask = mask.replace ($EXTCLASS, ".*");
				
				FileNameFilter ff = new FileNameFilter(mask);
				
				File[] list = m_dir.listFiles(ff);
				total = list.length;
				// An empty directory is not an error. A missing directory makes `listFiles` return
				// null, and the resulting exception goes to the catch below.
				if( total == 0 ) return "Nothing to transfer";
				
				for (int i = 0; i < total; i++) {
					File f = list[i];
					String relative = m_workingdir+"/"+f.getName ();
					// Each file is uploaded under a `.tmp` name and renamed afterwards, so the
					// final remote name only appears once the upload is complete.
					String tmpName = f.getName () + ".tmp";
					try {
						sftp.put(relative,tmpName);
						// Counts successful uploads even if the rename fails.
						count++;
						try {
							sftp.rename(tmpName,f.getName ());
							m_logger.print(2, "File: " + f.getName () + " transferred. Bytes: "+ f.length ());
							// The local file is deleted only after a successful rename; files that
							// failed stay and are sent again next run.
							if(!f.delete()) {
								m_logger.print(1, ERROR + "deleting file "+f.getName ());
							}
						} catch (SftpException  e) {
							m_logger.print(1, ERROR + e.getMessage ()+" rename file: "+ tmpName);
						}
					} catch (SftpException  e) {
						m_logger.print(1, ERROR + e.getMessage ()+" put file: "+ tmpName);
					}
				}
				String msg = "Transferred " + count + " of " + total + " files to " +  m_sftpHost;
				m_logger.print(1, msg);
				return msg;
			} catch (Throwable e) {
				String err = "SFTP Error - "+e.getMessage () + ". Transferred " + count + " of " + total + " files to " +  m_sftpHost;
				m_logger.print(1, ERROR + err);
				return ERROR + err;
			}

		} catch (JSchException e) {
			String err = "SFTP: connection failed: " + e.getMessage ();
			m_logger.print(1, ERROR + err);
			return ERROR + err;
		} finally {
			if (channel != null) try {channel.disconnect ();} catch (Throwable e) {}
			if (session != null) try {session.disconnect ();} catch (Throwable e) {}
		}
		
	}
	//End - SFTP
	
	//Begin - SFTP-Key
		public String sftpAll_PKI () {
			if(m_sftpHost == null || m_sftpUser == null || m_sftpPrivateKey == null || m_sftpPrivateKeyPass == null || m_sftpDir == null) {
				String err = "SFTP Key-Authorization-Parameters or SFTP-Directory are not complete in XML File. SFTP-Transfer will be skipped!";
				m_logger.print(1, ERROR + err);
				return ERROR + err;
			}
			
			if( ! m_dir.exists () ) {
				String err = ERROR + "creating working directory " + m_dir.getPath();
				m_logger.print(1, err);
				return err;
			}
			
			ChannelSftp sftp;
			Session session = null;
			Channel channel = null;
			JSch jsch = new JSch();
			try {
				byte[] bytes = null;
				try {
					// The passphrase is passed to `addIdentity` as UTF-8 bytes, falling back to
					// the platform encoding.
					bytes = m_sftpPrivateKeyPass.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e1) {
					bytes = m_sftpPrivateKeyPass.getBytes();
				}
				
				jsch.addIdentity(m_sftpPrivateKey, m_sftpPublicKey, bytes);
				session = jsch.getSession(m_sftpUser, m_sftpHost, m_sftpPort);
				session.setUserInfo(new UserInfo() {
				      public String getPassphrase() { return m_sftpPrivateKeyPass; }
				      public String getPassword() { return null; }
				      public boolean promptPassword(String message) { return false; }
				      public boolean promptPassphrase(String message) { return true; }
				      public boolean promptYesNo(String message) { return true; }
				      public void showMessage(String message) { }
				    }
				);

				session.connect();

				channel = session.openChannel("sftp");
				channel.connect();
				sftp = (ChannelSftp)channel;
				
				try {
					sftp.cd(m_sftpDir);
				} catch (Throwable e) {
					String err = "SFTP: can't change remote directory: " + m_sftpDir;
					m_logger.print(1, ERROR + err);
					return ERROR + err;
				}
				
				int count = 0;//count of transferred files
				int total = 0;
				try {
					
					String mask = m_fileMask.replace ($DATE, ".*");
					mask = mask.replace ("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());
					mask = mask.replace ($EXTCLASS, ".*");
					
					FileNameFilter ff = new FileNameFilter(mask);
					
					File[] list = m_dir.listFiles(ff);
					total = list.length;
					if( total == 0 ) return "Nothing to transfer";
					
					for (int i = 0; i < total; i++) {
						File f = list[i];
						String relative = m_workingdir+"/"+f.getName ();
						String tmpName = f.getName () + ".tmp";
						try {
							sftp.put(relative,tmpName);
							count++;
							try {
								sftp.rename(tmpName,f.getName ());
								m_logger.print(2, "File: " + f.getName () + " transferred. Bytes: "+ f.length ());
								if(!f.delete()) {
									m_logger.print(1, ERROR + "deleting file "+f.getName ());
								}
							} catch (SftpException  e) {
								m_logger.print(1, ERROR + e.getMessage ()+" rename file: "+ tmpName);
							}
						} catch (SftpException  e) {
							m_logger.print(1, ERROR + e.getMessage ()+" put file: "+ tmpName);
						}
					}
					String msg = "Transferred " + count + " of " + total + " files to " +  m_sftpHost;
					m_logger.print(1, msg);
					return msg;
				} catch (Throwable e) {
					String err = "SFTP Error - "+e.getMessage () + ". Transferred " + count + " of " + total + " files to " +  m_sftpHost;
					m_logger.print(1, ERROR + err);
					return ERROR + err;
				}
			} catch (JSchException e) {
				String err = "SFTP: connection failed: " + e.getMessage ();
				m_logger.print(1, ERROR + err);
				return ERROR + err;
			} finally {
				if (channel != null) try {channel.disconnect ();} catch (Throwable e) {}
				if (session != null) try {session.disconnect ();} catch (Throwable e) {}
			}
			
		}
		//End - SFTP-Key
		
}

/*
 * Exports every known user to a semicolon-separated CSV file in a configured working directory.
 * onInit must run first: initVariables reads the USERS group of the job config, which sets the
 * working directory that initLogfile then points the logger at. Each run, onStartRun makes sure
 * the directory exists and deletes .csv files older than keepFilesDays using TooOldFiles.
 * onGetData then writes a header and one sorted, quoted line per user to a file named from
 * fileMask and the current time. setJobConfig applies a new config by re-running onInit and
 * restores the previous config if that fails.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.server.GUIWorker;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.shared.BM;
import com.britevio.shared.User;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserExport extends ServerJob {
	/**
	 * Starting value of fileMaskDateFormat, and the pattern getFileMaskDate falls back to when the
	 * stored pattern cannot be built.
	 */
	private static final String YYYY_DD_MM_HH_MM_SS = "yyyy-dd-MM-HH-mm-ss";

	public static final String ATTR_FILE_MASK_DATE_FORMAT = "fileMaskDateFormat";

	public static final String ATTR_FILE_MASK = "fileMask";

	public static final String ATTR_WORKING_DIR = "workingDir";
	
	public static final String ATTR_KEEPFILES_DAYS = "keepFilesDays";
	
	public static final String GROUP_USERS = "USERS";

	/**
	 * Placeholder in fileMask; getFilename replaces it with the run time formatted by
	 * fileMaskDateFormat.
	 */
	public static final String VAR_DATE = "<$DATE>";

	/**
	 * Default mask only; initVariables overwrites it with the required fileMask attribute.
	 */
	private String fileMask = BM.PRODUCT_lowercase + "_" + VAR_DATE + ".csv";
	private String fileMaskDateFormat = YYYY_DD_MM_HH_MM_SS;
	private String workingdir = "srv/jobs/userexport";

	/**
	 * Stays null until initVariables runs, so onStartRun and getFile depend on onInit having
	 * completed.
	 */
	private File workingdirFile;
	
	/**
	 * Age limit for .csv files in the working directory; replaced only when keepFilesDays is
	 * present and parses as an int.
	 */
	private int keepFilesDays = 7;
	
	private SALogger logger = new SALogger();

	/**
	 * Value returned by getLastRunResult: the output file name after a good run, or "Error " plus
	 * the exception message.
	 */
	public String lastResult = "-";
	
	public static final String LDAP = "LDAP";

	public UserExport(JobConfig config) throws Exception {
		super(config);
	}

	/**
	 * performs initialization of the Job
	 * @return true if init was OK
	 */
	@Override
	public boolean onInit() throws Exception {
		initVariables();
		initLogfile();
		printValues();
		logger.print(2, "" + String.valueOf(getClass()));
		logger.print(1, "init done");
		return true;
	}

	@Override
	public boolean onStartRun() {
		logger.print(1, "job started UserExport");
		try {
			if(workingdirFile.exists()) {
				logger.print(3, "directory exist. "+workingdirFile.getCanonicalPath());
			} else {
				// Recreates the directory if it was removed after init, then re-points the logger,
				// whose files live in that directory.
				try {
					Files.createDirectories(workingdirFile.toPath());
					initLogfile();
					printValues();
					logger.print(1, "working directory created " + workingdirFile.getPath());
				} catch(Exception e) {
					logger.print(1, "Error creating worker directory: " + workingdir, e);
				}
			}
			
			// delete too old files
			File toDelete[] = workingdirFile.listFiles(new TooOldFiles(keepFilesDays, null, ".csv"));
			// listFiles returns null when the directory cannot be listed, for example if creating
			// it failed above.
			if(toDelete != null) {
				logger.print(3, "old files to delete: " + toDelete.length);
				for(File file : toDelete) {
					try {
						// A failed delete is logged and the loop moves on to the next old file.
						Files.deleteIfExists(file.toPath());
					} catch (Exception e) {
						logger.print(1, ERROR + "can't delete old file: " + file, e);
					}
				}
			}
		} catch(Exception e) {
			logger.print(3, "", e);
		}
		return super.onStartRun();
	}
	
	@Override
	public boolean onGetData() {
		logger.print(3, "starting...");
		File outFile = getFile(new Date());
		// try-with-resources closes the writer on both success and failure; an existing file with
		// the same name is truncated.
		try(PrintWriter pw = new PrintWriter(outFile)) {
	        StringBuilder header = new StringBuilder();
	        header.append("USER_ROLE").append(';');
	        header.append("LOGIN").append(';');
	        header.append("LAST_NAME").append(';');
	        header.append("FIRST_NAME").append(';');
	        header.append("TYPE").append(';');
	        header.append("ACTIVATION_STATUS").append(';');
	        header.append("ONLINE_STATUS");
	        pw.println(header.toString());
			
	        // Only the keys matter: a login counts as online if it is a key in GUIWorker.m_users
	        // at this moment.
	        Map<String,String> connectedUsers = new HashMap<>();
	        List<String> users = new ArrayList<>(GUIWorker.m_users.keySet());
	        for(String s : users) {
		        connectedUsers.put(s, "");
	        }
	        
	        // Lines are buffered instead of printed at once so they can be sorted before writing.
	        List<String> userLine = new ArrayList<>();
	        for(User user : UserManager.getInstance().getUsers()) {
				String roleName = user.getRoleName();
				logger.print(3, "processing user login: " + user.getLoginName());
	            // An exception while building one user's line drops only that user; the rest of
	            // the export continues.
	            try {
			        StringBuilder sb = new StringBuilder();
			        // Fields follow the header order: role, login, last name, first name, type,
			        // activation, online status, each in double quotes.
			        sb.append('"').append(roleName).append('"').append(';');
			        sb.append('"').append(user.getLoginName()).append('"').append(';');
			        sb.append('"').append(user.getLastName()).append('"').append(';');
			        sb.append('"').append(user.getFirstName()).append('"').append(';');
			        // The type column is LDAP when the stored encrypted password equals the
			        // literal "LDAP", otherwise BOOM.
			        if(user.getEncryptedPwd().equals(LDAP)) {
				        sb.append('"').append(LDAP).append('"').append(';');
			        } else {
				        sb.append('"').append("BOOM").append('"').append(';');
			        }
			        // An active value of 0 is written as DISABLED; any other value is written as
			        // ENABLED.
			        if(user.getActive() == 0) {
				        sb.append('"').append("DISABLED").append('"').append(';');
			        } else {
				        sb.append('"').append("ENABLED").append('"').append(';');
			        }
			        if(connectedUsers.containsKey(user.getLoginName())) {
				        sb.append('"').append("ONLINE").append('"'); 
			        } else {
				        sb.append('"').append("OFFLINE").append('"'); 
			        }
			        userLine.add(sb.toString());
	            } catch(Throwable e) {
	                logger.print(1, ERROR + "Error occurred during processing user login: " + user.getLoginName(), e);
	            }
	        }
	        
	        // Plain string sort of whole lines; since the quoted role comes first, lines group by
	        // role, then by login.
	        Collections.sort(userLine);
	        for(String line : userLine) {
	        	pw.println(line);
	        }
	        // PrintWriter hides write errors; checkError flushes and reports them, and throwing
	        // here makes lastResult show the failure.
	        if (pw.checkError()) {
	        	throw new IOException("Error writing output file " + outFile.getName());
	        }
	        
	        lastResult = "Output file: " + outFile.getName();
			logger.print(2, "Output file: " + outFile.getName());
	        logger.print(1, SUCCESS + "job finished UserExport");
		} catch(Exception e) {
	        lastResult = "Error " + e.getMessage();
	        if(outFile != null ) {
		        logger.print(1, ERROR + "Error creating output file " + outFile.getName());
	        }
	        logger.print(1, ERROR, e);
		}
		// Returns true even after an error; the outcome is visible only in lastResult and the log.
		return true;
	}

	@Override
	public String getLastRunResult() {
		return lastResult;
	}
	
	/**
	 * workingDir, fileMask and fileMaskDateFormat are required and throw InvalidConfig when
	 * missing; a bad date pattern is logged and the previous pattern is kept.
	 */
	public void initVariables() throws Exception {
		JobConfig jc = super.getJobConfig();
		Group specificJobConfig = jc.getConfig().getGroup(GROUP_USERS);
        TextAttribute aa = (TextAttribute)specificJobConfig.getAttribute(ATTR_WORKING_DIR);
        if(aa == null) {
        	throw new InvalidConfig("workingDir is null");
        }
        workingdir = aa.getValue();
        workingdirFile = new File(workingdir);
		if(workingdirFile.exists() == false) {
			workingdirFile.mkdirs();
			logger.print(1, "working directory created " + workingdirFile.getPath());
		}
		
        aa = (TextAttribute)specificJobConfig.getAttribute(ATTR_FILE_MASK);
        if(aa == null) {
        	throw new InvalidConfig("fileMask is null");
        }
        fileMask = aa.getValue();
        
        aa = (TextAttribute)specificJobConfig.getAttribute(ATTR_FILE_MASK_DATE_FORMAT);
        if(aa == null) {
        	throw new InvalidConfig("fileMaskDateFormat is null");
        }
        try {
        	// Built only to validate the pattern; the constructor throws on an invalid pattern, so
        	// the assignment below is skipped.
        	new SimpleDateFormat(aa.getValue());
        	fileMaskDateFormat = aa.getValue();
        } catch(Throwable e) {
            logger.print(1, ERROR + "unsupported fileMaskDateFormat" + aa.getValue());
        }
        
        aa = (TextAttribute)specificJobConfig.getAttribute(ATTR_KEEPFILES_DAYS);
        if(aa != null) {
    		try {
    			keepFilesDays = Integer.parseInt(aa.getValue());
    		} catch(Throwable e) {
    			logger.print(1, ERROR + "invalid value for attribute: " + ATTR_KEEPFILES_DAYS);
    		}
        }
	}
	
	public void initLogfile() {
		logger.setMaxCount(super.getJobConfig().getLogcount());
		// The configured log size is in megabytes; for example 10 becomes 10 * 1048576 = 10485760
		// bytes.
		logger.setMaxSize(1024L*1024*super.getJobConfig().getLogsize());
		logger.setDir(workingdir, "userexport");
		logger.setLevel(super.getJobConfig().getLoglevel());
	}

    private void printValues() {
        logger.print(1, "working dir: " + workingdir);
        logger.print(1, "scheduling interval (minutes): " + getInterval()/60000L);
        logger.print(1, ATTR_KEEPFILES_DAYS + ": " + keepFilesDays);
        logger.print(1, "filemask: "+fileMask);
        logger.print(1, "filemask Date format: "+fileMaskDateFormat);
    }
	
	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig {
		// Saves the current config so it can be restored if onInit rejects the new one.
		JobConfig bkp = m_config;
    	try {
		    super.setJobConfig(config);
		    onInit();
    	} catch(Exception e) {
	        logger.print(1, ERROR + "Error processing new configuration. Rollback.");
	        try {
	        	// Re-applies the old config; InvalidConfig is thrown afterwards either way, so the
	        	// caller learns the new config was refused.
	        	super.setJobConfig(bkp);
	        	onInit();
			} catch (Throwable e1) {
		        logger.print(1, ERROR + "Rollback failed");
			}
	        throw new InvalidConfig(e);
    	}
	}
	
    /************************************/
	// util
    /************************************/
    public String getFileMaskDate(Date date) {
        // build date part of the filename
        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_DD_MM_HH_MM_SS);
        try {
        	// Uses the configured pattern when it can be built and otherwise keeps the default
        	// pattern created above.
        	sdf = new SimpleDateFormat(fileMaskDateFormat);
        } catch(Exception e) {
        	logger.print(3, "Wrong date format: %s", fileMaskDateFormat, e);
        }
        return sdf.format(date);
    }
     
    public String getFilename(Date time) {
        // Every occurrence of the date placeholder and of <$BOOM_SERVER> is replaced, the second
        // with this server's host name.
        String res = fileMask.replace(VAR_DATE, getFileMaskDate(time));
        res = res.replace("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());
        return res;
    }
    
    public File getFile(Date time) {
        String filename = getFilename(time);
        // A relative mask is resolved inside the working directory set by initVariables.
        return new File(workingdirFile, filename);
    }
        
}

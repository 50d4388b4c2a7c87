/*
 * Imports policy XML files from one local directory into the server over a data-stream protocol,
 * deciding for each file whether to upload it by comparing versions. processImportPolicy asks the
 * server for its policy list and matches each local ".mon.xml" or ".msg.xml" file to a server
 * entry through getPolicyParams. It reads the local POLICY_VERSION and calls uploadPolicy when the
 * policy is new to the server or newer locally. With the "force" option, an older or equal local
 * file is copied to a "_tmp" file that carries the server version plus one, and that copy is
 * uploaded. Each file adds a status line to the shared output through printMsg, and the number of
 * files not imported becomes the result code.
 */
package com.dalsano.server.cli.cmds.pol;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * COMMAND IMPORT_POLICIES
 *
 */

public class ImportPolicies extends AbstractCommand {

    public static final String COMMAND = "IMPORT_POLICIES";
    private static final String CMD_UPDATEPOLICY = "UPDATEPOLICY";
    private static final String ROOT_POLICIES = "/root/Policies";
    public String separator = "\t";
    /**
     * A line matches only if it contains POLICY_VERSION and ends with a major.minor number, apart
     * from trailing whitespace; group 1 is the number, for example "2.7".
     */
    private static final Pattern POLICY_VERSION_PATTERN = Pattern.compile(".*POLICY_VERSION.*?(\\d+\\.\\d+)\\s*");
    private static final StrUtils stringUtils = new StrUtils();
    private static final String CMD_GET_POLICY_VERSIONS = "GET_POLICY_VERSIONS";

    /**
     * Collects every message written by printMsg and becomes the text of the returned
     * CommandResult; nothing clears it, so it keeps growing across calls on the same instance.
     */
    private String output = "";

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.separator = separator;
    }
    
    @Override
    public String getUsage() {
        String usage = "\nIMPORT_POLICIES";
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c IMPORT_POLICIES [-cc force] -a <\"SourceDirectory\">";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.IMPORT_POLICIES.getDescription() + "\n";
        usage += "\n\tCOMMAND -c\t\"IMPORT_POLICIES\"";
        usage += "\n\tOPTION -cc\t\"force\"";
        usage += "\n\t\t\tforce:\tIn case of a version conflict, the Policy will be imported with a higher version.";
        usage += "\n\t\t\t\t\tWithout this option all Policies with version conflicts will be ignored.";
        usage += "\n\tARGUMENTS -a\tLocal directory that contains all Policy files for import.";
        return usage;
    }
    
    @Override
    public CommandResult executeCommand(final SDataInputStream is, final SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
	return processImportPolicy(getAction(), getParams().toArray(new String[0]), is, os);
    }


    /**
     * Needs exactly one argument, the source directory, or it throws InvalidInputException. The
     * action carries the -cc option and may be null or "force" in any case. Returns code -8 when
     * the directory is missing or unreadable, -11 when the server lists no policies, and otherwise
     * the collected output with the count of files that failed or were skipped.
     */
    protected CommandResult processImportPolicy(final String action, final String[] args, final SDataInputStream is, final SDataOutputStream os) throws InvalidInputException, IOException {

        if ((args != null) && (args.length == 1)) {
	    int res = 0;
            boolean forceImport = false;
            if (action != null) {
		if (action.equalsIgnoreCase("force")) {
		    forceImport = true;
		} else {
		    throw new InvalidInputException("Invalid Option: " + action);
		}
	    }
	    String localDir;
            List<File> localDirectories= new ArrayList<File>();
            // Runs once, because the check above allows only a single argument.
            for (String arg : args) {
		localDir = stringUtils.removeQuotes(arg);
		File dir = new File(localDir);
		if (!dir.exists()) {
		    printMsg("Directory not found: " + localDir);
		    continue;
		} else if (!dir.canRead()) {
		    printMsg("Cannot read directory: " + localDir);
		    continue;
                } else {
                    localDirectories.add(dir);
                }

            }
            if (localDirectories.isEmpty()) {
                return new CommandResult("Invalid directories!", -8);
            }

            // Get Policy Versions from Server
            String pols;
            // The request is answered by a string of newline-separated entries, then a status. An
            // empty answer ends the command with -11.
            os.writeUTF(CMD_GET_POLICY_VERSIONS);

            pols = is.readUTF();
            // Reads the status string that ends the reply; its value is not used.
            is.readUTF();
            if (pols.length() == 0) {
                return new CommandResult(" No Policies found on the server!", -11);
            }

            // Each entry is taken apart later by getPolicyParams.
            String[] srvPolicies = pols.split("\n");         // get "Path/Name Type Version" for all Policies on the server
            String  localVersion;
            List<File> policies4Import;
	    int value;
            for(File dir : localDirectories) {
		// Get local Policies in the directory for import
		policies4Import = getLocalPolicyFiles(dir);

		if (policies4Import == null || policies4Import.isEmpty()) {
		    printMsg("No Policies found in " + dir.getName());
		    continue;
		}

		String srvVersion;
		String[] params;
		String importedVersion;
		StringBuilder sb;
		for (File file : policies4Import) {
		    sb = new StringBuilder();
		    // get info about local file to compare with the server entry (if any)
		    params = getPolicyParams(file, srvPolicies);
		    // params is null for names that end neither in ".mon.xml" nor in ".msg.xml", so such
		    // XML files are counted as errors with every version shown as X.
		    if ((params == null) || (params.length != 5)) {
			res++;
            sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append("X").append(separator).append("srv=").append("X").append(separator).append("imported=").append("X");

			printMsg(sb.toString());
			continue;
		    }

		    srvVersion = params[4];
		    localVersion = getLocalPolicyVersion(file);
            importedVersion="X";
		    if (localVersion == null) {
			res++;
            localVersion="X";
                sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append("X").append(separator).append("imported=").append(importedVersion);
						
                printMsg(sb.toString());
			continue;

		    }

		    // An empty server version is the marker getPolicyParams sets when no server entry has
		    // the same name and type, so the file is uploaded under ROOT_POLICIES.
		    if (srvVersion.equals("")) {
			// Policy does not exist on the server -- import file
			srvVersion = "X";
			value = uploadPolicy(params, is, os);
			if (value < 0) {
			    res++;
			    importedVersion="X";
                sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);

			} else {
			    importedVersion=localVersion;
				sb.append(file.getName()).append(separator).append("ok").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);
			}
			
			printMsg(sb.toString());
			continue;
		    }

		    // Compares the versions as numbers, not as text: local "1.10" gives 110 and server
		    // "1.9" gives 109, so the local file counts as newer.
		    if (getVersionAsInt(localVersion) > getVersionAsInt(srvVersion)) {
			// local version is newer than the version on the server -- import file
			importedVersion = localVersion;
			value = uploadPolicy(params, is, os);
			if (value < 0) {
                res++;
                importedVersion="X";
                sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);
			} else {
                sb.append(file.getName()).append(separator).append("ok").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);

			}
			
			printMsg(sb.toString());
			continue;
		    }

		    // Otherwise, local policy's version is equal or lower than the version on the server
		    if (forceImport) {
			// increment version and import
			importedVersion = getNextVersion(srvVersion);
			// updatePolicyVersion writes to the file's path with "_tmp" appended, so params[2] is
			// pointed at that copy before the upload. The finally block schedules the copy for
			// deletion when the JVM exits and cuts the four-character suffix off again.
			int resUpdate = updatePolicyVersion(file, importedVersion);
			if (resUpdate == 0) {
			    File tmpfile;
			    params[2] = params[2] + "_tmp";
			    try {
				value = uploadPolicy(params, is, os);
				if (value < 0) {
				    res++;
				    importedVersion = "X";
				    sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);
				} else {
				    sb.append(file.getName()).append(separator).append("ok").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);
				}
			    } finally {
				tmpfile = new File(params[2]);
				tmpfile.deleteOnExit();
				params[2] = params[2].substring(0, params[2].length()-4);
			    }
			} else {
			    res++;
			    importedVersion = "X";
			    sb.append(file.getName()).append(separator).append("error").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);

			}
		    } else {
			// skip policy
			res++;
			importedVersion = "X";
            sb.append(file.getName()).append(separator).append("skipped").append(separator).append("local=").append(localVersion).append(separator).append("srv=").append(srvVersion).append(separator).append("imported=").append(importedVersion);
			
		    }
		    printMsg(sb.toString());
		} 


            }
	    return new CommandResult(output, res);
	}
	throw new InvalidInputException("Incorrect parameters!");
    }


    /**
     * Returns {name, type, absolute local path, server tree path, server version}. For
     * "alarms.mon.xml" with a server entry whose path is "/root/Policies/Net/alarms", type "mon"
     * and version "1.3", it returns name "alarms", path "/root/Policies/Net" and version "1.3".
     * Without a match it returns ROOT_POLICIES and an empty version.
     */
    protected static String[] getPolicyParams(File policy, String[] srvPolicies) {
	String fileName = policy.getName();
	String localPolType;
	String localPolName;

	if (fileName.endsWith(".mon.xml")) {
	    localPolType = "mon";
	    String[] split = fileName.split(".mon.xml");
	    localPolName = split[0];
	} else if (policy.getName().endsWith(".msg.xml")) {
	    localPolType = "msg";
	    String[] split = fileName.split(".msg.xml");
	    localPolName = split[0];
	} else {
	    // file name does not match pattern
	    return null;
	}

	String srvPolPath, srvPolName, srvPolType, srvPolVersion;
	String[] params = null;
	for (String polDetails:srvPolicies) {
	    // Each server entry must have a '/' in its path and at least three space-separated fields,
	    // the last two being type and version, so the path may hold spaces. Otherwise substring or
	    // the array access throws.
	    String[] elem = GetPolicies.splitPolicyDetails(polDetails);
	    srvPolPath = elem[0].substring(0, elem[0].lastIndexOf('/'));
	    srvPolName = elem[0].substring(elem[0].lastIndexOf('/')+1, elem[0].length());
	    srvPolType = elem[1];
	    srvPolVersion = elem[2];
	    // Only the first server entry that matches both the name and the type is used.
	    if (srvPolName.equals(localPolName) && srvPolType.equals(localPolType)) {
		params = new String[] {srvPolName, srvPolType, policy.getAbsolutePath(), srvPolPath, srvPolVersion};
		break;
	    }
	}
	// policy does not exist on the server
	if (params == null) {
	    params = new String[] {localPolName, localPolType, policy.getAbsolutePath(), ROOT_POLICIES, ""};
	}
	return params;
    }

    /**
     * Encodes major.minor as major*100+minor, so "2.7" gives 207. A string without a dot gives 1,
     * and non-numeric parts throw NumberFormatException. Two versions get distinct values only
     * while the minor part stays below 100.
     */
    public static int getVersionAsInt(String version) {
	int pos = version.indexOf(".");
	int ver = 1;
	if (pos != -1) {
	    String major = version.substring(0, pos);
	    String minor = version.substring(pos+1);
	    ver = Integer.parseInt(major)*100 + Integer.parseInt(minor);
	}
	return ver;
    }

    /**
     * Adds one to the encoded value and splits it again: "1.9" gives 110 and so "1.10", while
     * "1.99" gives 200 and so "2.0".
     */
    public String getNextVersion(String version) {
	int old = getVersionAsInt(version);
	old++;
	int major = old / 100;
	int minor = old - major *100;
	return major + "." + minor;
    }

    /**
     * Returns the number from the first matching line, or null when no line matches or reading
     * fails; the exception message is added to the output.
     */
    protected String getLocalPolicyVersion(File file) {
	String localVersion = null;
	try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr);) {
	    Matcher m;
	    String line;
	    for(boolean eof = false; !eof;) {
		line = br.readLine();
		if (line == null) {
		    eof = true;
		} else {
		    m = POLICY_VERSION_PATTERN.matcher(line);
		    if (m.matches()) {
			localVersion = m.group(1);
			break;
		    }
		}
	    }
	} catch (Exception e) {
	   printMsg(e.getMessage());
	}
	return localVersion;
    }

    private void printMsg(String msg) {
        output = output + msg + "\n";
    }

    /**
     * Sends UPDATEPOLICY, then the name, type, file base name, tree path and byte length, then the
     * contents through writeFile, and reads back a result text and a status. Status "F" logs the
     * result and returns -9, and any other status returns 0.
     */
    protected int uploadPolicy(String[] params, SDataInputStream reader, SDataOutputStream writer) throws IOException {
	String objectName = params[0];
	String objectType = params[1];
	String file = params[2];
	String treePath = params[3];
	writer.writeUTF(CMD_UPDATEPOLICY);
	writer.writeUTF(objectName);
	writer.writeUTF(objectType);
        
	File f = new File(file);
	long size = f.length();

        writer.writeUTF(f.getName());
        writer.writeUTF(treePath);
        writer.writeLong(size);
	FileInputStream fis = new FileInputStream(f);
        try {
            writer.writeFile(fis);
        } finally {
            fis.close();
        }

        String result = reader.readUTF();
        String status = reader.readUTF();

	if (status.equals("F")) {
	    printMsg("[ERROR] pushing file " + objectName + ": \n" + result);
	    return -9;
        }	

        printMsg("File pushed: " + objectName + "  " + status);
	return 0;
    }

    /**
     * Copies the file line by line with CRLF endings into a sibling file named after it plus
     * "_tmp", leaving the original unchanged. Returns 0 on success and 1 on any exception.
     */
    protected int updatePolicyVersion(File file, String newVersion) {
	int res = 0;
	try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {
	    StringBuilder sb = new StringBuilder();
	    String line;
	    String currVersion;
	    for(boolean eof = false; !eof;) {
		line = br.readLine();
		if (line == null) {
		    eof = true;
		} else {
		    if (line.contains("POLICY_VERSION")) {
			// Takes everything from the digits before the last dot to the end of the line, so
			// "POLICY_VERSION 1.5" yields "1.5". Every occurrence of that text on the line is
			// replaced.
			int start = line.lastIndexOf(".");
			while (start > 0 && Character.isDigit(line.charAt(start - 1))) {
			    start--;
			}
			currVersion = line.substring(start, line.length());
			line = line.replace(currVersion, newVersion);
		    }
		    sb.append(line).append("\r\n");
		}
	    }
	    // The copy is written only after the whole source has been read, so a read failure leaves
	    // no new "_tmp" content behind.
	    try (FileWriter fw = new FileWriter(file + "_tmp"); BufferedWriter bw = new BufferedWriter(fw)) {
		bw.write(sb.toString());
	    }
	} catch (Exception e) {
	    res = 1;
	    printMsg(e.getMessage());
	}
	return res;
    }

    /**
     * Returns the readable entries whose names end in ".xml" in any case, or null when listFiles
     * fails, for example when dir is not a directory. Unreadable files are left out of the result.
     */
    protected static List<File> getLocalPolicyFiles(File dir) {
        File[] list = dir.listFiles(new XMLFileFilter());
        if (list == null) { return null; }
        List<File> fileList = new ArrayList<File>();
        List<File> fileListReadErr = new ArrayList<File>();
	for (File file : list) {
	    if (file.canRead()) {
		fileList.add(file);
	    } else {
		fileListReadErr.add(file);
	    }
	}
        return fileList;
    }

    private static class XMLFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Checks only the name, so a directory whose name ends in ".xml" is accepted too.
            return pathname.getName().toLowerCase().endsWith(".xml");
        }
    }

}

/*
 * Works out at class-load time which operating system the JVM runs on and stores the result in
 * public static fields. `OS` gets the broad family, `UNIX_WHO` the Unix variant, `osNameStr` the
 * raw `os.name` property and `osNameFullStr` a short distribution or release name. On Linux the
 * name comes from the first matching file under /etc; on the other named Unix variants it comes
 * from the operating system MXBean's version string. Readers only see the fields, so nothing has
 * to be called first.
 */
package com.britevio.boom.snmp;

import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
    public static final int INIT_PROBLEM = -1;
    public static final int OTHER        =  0;
    public static final int WINDOWS      =  1;
    public static final int UNIX         =  2;
    /**
     * Assigned exactly once, at the end of the static block, to one of INIT_PROBLEM, OTHER,
     * WINDOWS or UNIX.
     */
    public static final int OS;
    /**
     * Stays 0 outside Unix, and also for Unix names that no variant branch matches, such as "aix"
     * or "irix".
     */
    public static int UNIX_WHO = 0;
    public static final int UNIX_LINUX    = 1;
    public static final int UNIX_HPUX     = 2;
    public static final int UNIX_SUN      = 3;
    public static final int UNIX_MAC      = 4;
    public static final int UNIX_FREBSD   = 5;
    public static final int UNIX_OS400    = 6;
    public static String osNameStr = "Other";
    /**
     * Stays empty unless a variant branch below sets it, or when no Linux release file yields a
     * name.
     */
    public static String osNameFullStr = "";
    /**
     * Filled, with all 20 names, only when the OS name contains "linux"; on every other system it
     * stays empty.
     */
    public static ArrayList<String> knownLinuxVersionFiles = new ArrayList<String>(0);;
	static {
		  int os = OTHER;
		  try {
		    OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		    String osVersionFromBean = osBean.getVersion();
		    String osName = System.getProperty("os.name");
		    osNameStr = osName;
		    if(osNameStr == null) osNameStr = "Other";
		    else {
		    osName = osName.toLowerCase();
		    // Windows is tested before the Unix list, so any name containing "windows" is classed
		    // WINDOWS.
		    if (osName.indexOf("windows") != -1) {
			      os = WINDOWS;
		    } else if (osName.indexOf("linux") != -1 ||
		               osName.indexOf("sun os") != -1 ||
		               osName.indexOf("sunos") != -1 ||
		               osName.indexOf("solaris") != -1 ||
		               osName.indexOf("mpe/ix") != -1 ||
		               osName.indexOf("hp-ux") != -1 ||
		               osName.indexOf("aix") != -1 ||
		               osName.indexOf("freebsd") != -1 ||
		               osName.indexOf("irix") != -1 ||
		               osName.indexOf("digital unix") != -1 ||
		               osName.indexOf("unix") != -1 ||
		               osName.indexOf("400") != -1 ||
		               osName.indexOf("mac os x") != -1) {
			      os = UNIX;
		    	
			      if(osName.indexOf("linux") != -1) {
			    	  UNIX_WHO = UNIX_LINUX;
			    	  try {
			    		  knownLinuxVersionFiles.ensureCapacity(20);
			    		  knownLinuxVersionFiles.add("debian_version");
			    		  knownLinuxVersionFiles.add("gentoo-release");
			    		  knownLinuxVersionFiles.add("fedora-release");
			    		  knownLinuxVersionFiles.add("mandriva-release");
			    		  knownLinuxVersionFiles.add("mandrake-release");
			    		  knownLinuxVersionFiles.add("meego-release");
			    		  knownLinuxVersionFiles.add("arch-release");
			    		  knownLinuxVersionFiles.add("oracle-release");
			    		  knownLinuxVersionFiles.add("enterprise-release");
			    		  knownLinuxVersionFiles.add("ovs-release");
			    		  knownLinuxVersionFiles.add("vmware-release");
			    		  knownLinuxVersionFiles.add("redhat-release");
			    		  knownLinuxVersionFiles.add("SuSE-release");
			    		  knownLinuxVersionFiles.add("bluewhite64-version");
			    		  knownLinuxVersionFiles.add("slamd64-version");
			    		  knownLinuxVersionFiles.add("slackware-version");
			    		  knownLinuxVersionFiles.add("alpine-release");
			    		  knownLinuxVersionFiles.add("system-release");
			    		  knownLinuxVersionFiles.add("centos-release");
			    		  knownLinuxVersionFiles.add("issue.net"); //last one! many other files also contain it...
			    		  File etc = new File("/etc");
			    		  if(etc.isDirectory()) {			    			  
			    			  // The list order sets priority, because the first existing file that
			    			  // yields a name ends the loop with break.
			    			  for (String fname : knownLinuxVersionFiles) {
								File pr = new File(etc,fname);
								if(pr.exists()) {									
									String release_or_version = FileUtils.readFile(pr);
									// Here continue skips issue.net, and since it is the last
									// entry the loop then ends with `osNameFullStr` still empty.
									if(fname.equals("issue.net") && release_or_version.contains("Linux"))
										continue;
									if(fname.endsWith("version")) {
										// e.g. "Bluewhite64 14.0"
										osNameFullStr = fname.substring(0,1).toUpperCase() + fname.substring(1, fname.length() - 8) + ' ' + release_or_version;
										break;
									}
									if(release_or_version.indexOf('\n') != -1)
										release_or_version = release_or_version.substring(0, release_or_version.indexOf('\n')).trim();
									if (release_or_version.indexOf('(') != -1)
										release_or_version = release_or_version.substring(0,release_or_version.indexOf('(')).trim();
									release_or_version = release_or_version.substring(0,1).toUpperCase() + release_or_version.substring(1);
									// Trace: "Example Linux release 7.9.2009 (Core)" is cut at '('
									// to "Example Linux release 7.9.2009", the replacements give
									// "Example 7.9.2009", and the pattern below reduces it to
									// "Example 7.9". Two-part versions do not match the pattern
									// and are kept as they are.
									osNameFullStr = release_or_version
											.replace(" Linux", "")
											.replace(" Server","")
											.replace(" release", "")
											.replace(" version", ""); //SUSE Linux Enterprise Server 11
									// keep only major.minor of a three-part version
									Pattern verP = Pattern.compile("(.*\\s+\\d+\\.\\d+)\\.\\d+\\s*");
									Matcher m = verP.matcher(osNameFullStr);
									if(m.matches())
										osNameFullStr = m.group(1);
									break;
								}
							}
			    		  }
					} catch (Throwable e) {}
			      } else if(osName.indexOf("hp-ux") != -1) {
			    	  UNIX_WHO = UNIX_HPUX;
			    	  osNameFullStr = osVersionFromBean;
			      } else if(osName.indexOf("400") != -1) {
			    	  UNIX_WHO = UNIX_OS400;
			    	  osNameFullStr = osVersionFromBean;
			      } else if(osName.indexOf("freebsd") != -1) {
			    	  UNIX_WHO = UNIX_FREBSD;			    	  
			    	  osNameFullStr = osVersionFromBean;
			    	  String release = osVersionFromBean;
			    	  // A version such as "13.2-RELEASE" becomes "13.2".
			    	  osNameFullStr = release
			    			  .replace("-RELEASE", "");
			      } else if (osName.indexOf("sun os") != -1 ||
			               osName.indexOf("sunos") != -1 ||
			               osName.indexOf("solaris") != -1) {
			    	  UNIX_WHO = UNIX_SUN; 
			    	  osNameFullStr = osVersionFromBean;
			      } else if (osName.indexOf("mac") != -1) {
			    	  UNIX_WHO = UNIX_MAC;
			    	  osNameFullStr = osVersionFromBean;
			      }

		    	}
		      }
		  } catch (Throwable ex) {os = INIT_PROBLEM;}
		  
		  // The local `os` lets the catch block choose the value while the final field is still
		  // assigned exactly once.
		  OS = os;
		}
	/**
	 * Runs a command and returns only the first trimmed line of whatever its output holds by the
	 * time of a single read.
	 */
	private static String execSimpleCmd(String command) throws IOException {
		Process p = Runtime.getRuntime().exec(command);		
		byte[] arr = new byte[1024];
		try {
			// The pause gives the process time to write output before the one non-looping read
			// below.
			Thread.sleep(200);
		} catch (Throwable e2) {}
		// Takes at most 1024 bytes, and only those that this one read call returns.
		int chars = p.getInputStream().read(arr);
		String release = new String(arr,0,chars);
		p.getInputStream().close();
		release = release.trim();
		if(release.indexOf('\n') != -1)
			release = release.substring(0,release.indexOf('\n')).trim();
		return release;
	}
}

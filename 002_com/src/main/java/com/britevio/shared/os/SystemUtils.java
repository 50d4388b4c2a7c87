/*
 * Detects the host operating system once, in a static initializer, and publishes the result
 * through public static fields. OS holds the family code, UNIX_WHO the Unix flavour code,
 * osNameStr the raw os.name property, and osNameFullStr a readable name with its version. On Linux
 * the readable name comes from the first existing file in a fixed list under /etc, and lsb_release
 * -d may refine it. Other recognised Unix flavours use the version reported by the operating
 * system MXBean. Any failure during detection sets OS to INIT_PROBLEM.
 */
package com.britevio.shared.os;

import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is an utilities class to help out to recognize the operating systems
 */
public class SystemUtils {

	/** Initialisation problem */
	public static final int INIT_PROBLEM = -1;

	/** Other/Something went wrong, this is fallback */
	public static final int OTHER = 0;

	/** given operating system is Windows */
	public static final int WINDOWS = 1;

	/** given operating system is UNIXesque */
	public static final int UNIX = 2;

	/** The OS ID. One of given IDs */
	public static int OS = 0;

	/** The Unix flavour ID */
	public static int UNIX_WHO = 0;

	/** OS is Linux */
	public static final int UNIX_LINUX = 1;

	/** OS is HP-UX */
	public static final int UNIX_HPUX = 2;

	/** OS is SUN or Solaris */
	public static final int UNIX_SUN = 3;

	/** OS is Mac or Mac OS X */
	public static final int UNIX_MAC = 4;

	/** OS is Free BSD */
	public static final int UNIX_FREBSD = 5;

	/** OS is OS/400 */
	public static final int UNIX_OS400 = 6;
	
	/** The string with the operating system's name */
	public static String osNameStr="Other";

	/** The full name of the operating system's version */
	public static String osNameFullStr = "";

	/** The list of known files from witch operating system's full name can be extracted */
	public static ArrayList<String> knownLinuxVersionFiles = new ArrayList<String>(0);

	static {
		// Runs once when the class loads; any Throwable, whether from the MXBean, the property
		// lookup or the parsing below, lands in the outer catch.
		try {
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			// The bean's version string serves as the full name for the non-Linux Unix flavours,
			// unchanged except that FreeBSD loses its -RELEASE suffix.
			String osVersionFromBean = osBean.getVersion();
			osNameStr = System.getProperty("os.name");
			// Without os.name the other fields keep their defaults: OS stays OTHER (0) and
			// osNameFullStr stays empty.
			if (osNameStr == null) {
				osNameStr = "Other";
			} else {
				// Matching uses substring searches on a lowercased copy, so "Mac OS X" becomes
				// "mac os x" and matches both the Unix list and the later "mac" test.
				String osName = osNameStr.toLowerCase();

				// Windows
				if (osName.indexOf("windows") != -1) {
					OS = WINDOWS;
				} else {
					// Unix-like
					if (osName.indexOf("linux") != -1 ||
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
						// A name that matches the list but none of the flavour tests below, such
						// as AIX or IRIX, leaves UNIX_WHO at 0.
						OS = UNIX;

						// Linux
						if (osName.indexOf("linux") != -1) {
							UNIX_WHO = UNIX_LINUX;
							// Any unexpected behaviour will be ignored
							try {
								// List order decides the result: the first file that exists under
								// /etc is used, apart from the skips below, so os-release is tried
								// before the distribution-specific files and issue.net comes last.
								knownLinuxVersionFiles.ensureCapacity(20);
								knownLinuxVersionFiles.add("os-release");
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

								knownLinuxVersionFiles.add("issue.net");

								File etc = new File("/etc");
								if (etc.isDirectory()) {
// The label lets each parsing branch stop the whole search once a name has been taken from a file.
MAIN:									// enumeration
										for (String fname: knownLinuxVersionFiles) {
											File pr = new File(etc, fname);
											if (pr.exists()) {
												// read it...
												String release_or_version = FileUtils.readFile(pr);
												System.out.println(release_or_version);
												// issue.net is used only when it does not mention
												// Linux; otherwise the loop moves on, and because it
												// is the last entry the name stays empty.
												if (fname.equals("issue.net") && release_or_version.contains("Linux")) {
													continue;
												}

												// is there is a PRETTY_NAME line in the file
												if (fname.equals("os-release")) {
													// (?s) lets .* span lines, so a quoted PRETTY_NAME
													// is found anywhere in the file; "Debian GNU/Linux
													// 12 (bookworm)" becomes "Debian 12 (bookworm)"
													// after the replacements.
													Pattern p = Pattern.compile("(?s).*PRETTY_NAME=\"([^\"\\n]+)\".*");
													Matcher matcher = p.matcher(release_or_version);
													if (matcher.matches()) {
														String name = matcher.group(1);
														if (name != null && !name.isEmpty()) {
															osNameFullStr = name.replace(" Linux", "").replace(" Server", "").replace(" release", "").replace(" version", "").replace(" GNU/Linux", "").replace("/sid", "");
														}
														// The search ends here only when PRETTY_NAME is
														// present; an os-release without it falls through to
														// the next file.
														break MAIN;
													}
													// no PRETTY_NAME, try the next file
													continue;
												} else if (fname.endsWith("version")) {
													// if there is just a version description lie 4.34.23
													Pattern verT = Pattern.compile(".*?(\\d+\\.\\d+)\\.\\d+\\s*");
													// For content such as "4.34.23" the lazy prefix and
													// the required third number leave group 1 as "4.34";
													// content that does not match is kept whole.
													Matcher mt = verT.matcher(release_or_version);
													if (mt.matches()) {
														release_or_version = mt.group(1);
													}
													// The file name loses its 8-character suffix and
													// gets a capital first letter: debian_version (14
													// chars) gives substring(1, 6) = "ebian", so the
													// result is "Debian " plus the version.
													osNameFullStr = fname.substring(0,1).toUpperCase() + fname.substring(1, fname.length() - 8) + " " + release_or_version.replace("/sid", "").replace(" GNU/Linux", "");
													try {
														// When lsb_release -d exits with 0 and prints a
														// description containing a version, its output
														// replaces the file-based name; errors are printed
														// and the file-based name is kept.
														ExecResult er = ExecUtils.exec2("lsb_release -d", new File("."), 10);
														if (er.resultCode == 0)
														{
															String str = er.getOutput();
															// Example: "Description:\tUbuntu 20.04.6 LTS" gives
															// group 1 "Ubuntu 20.04", dropping the third version
															// part and everything after it.
															Pattern verP = Pattern.compile(".*:\\s+(.*\\s+\\d+\\.\\d+)\\.*\\d*.*");
															Matcher m = verP.matcher(str);
															if (m.matches()) {
																osNameFullStr = m.group(1);
																osNameFullStr = osNameFullStr.replace(" Linux", "").replace(" Server", "").replace(" release", "").replace(" version", "").replace(" GNU/Linux", "").replace("/sid", "") ;
															}
														} else {
															System.out.println("lsb_release -d error: " + er.toStringOnError());
														}
													} catch( Throwable e ) {
														System.out.println("lsb_release -d error: " + e.getMessage());
													}
												} else {
													// try to read as a text file
													if (release_or_version.indexOf('\n') != -1) {
														// Plain release files use only their first line, cut
														// before any '(', so "CentOS Linux release 7.9.2009
														// (Core)" becomes "CentOS Linux release 7.9.2009".
														release_or_version = release_or_version.substring(0, release_or_version.indexOf('\n')).trim();
													}
													if (release_or_version.indexOf('(') != -1) {
														release_or_version = release_or_version.substring(0, release_or_version.indexOf('(')).trim();
													}
													// Capitalising needs at least one character; an
													// empty string here throws, and the catch around
													// this Linux block swallows it, leaving
													// osNameFullStr empty.
													release_or_version = release_or_version.substring(0,1).toUpperCase() + release_or_version.substring(1);
													osNameFullStr = release_or_version.replace(" Linux", "").replace(" Server", "").replace(" release", "").replace(" version", "").replace("/sid", "");
													// Continuing the example, removing " Linux" and "
													// release" gives "CentOS 7.9.2009", which this
													// pattern trims to "CentOS 7.9".
													Pattern verP = Pattern.compile("(.*\\s+\\d+\\.\\d+)\\.\\d+\\s*");
													Matcher m = verP.matcher(osNameFullStr);
													if (m.matches()) {
														osNameFullStr = m.group(1);
													}
												}
												// Any existing file other than os-release ends the
												// search, whether or not its content parsed.
												break MAIN;
											}
										}
								}
							} catch (Throwable e) {}

							// HPUX
						} else if (osName.indexOf("hp-ux") != -1) {
							UNIX_WHO = UNIX_HPUX;
							osNameFullStr = osVersionFromBean;

							// OS400
						} else if (osName.indexOf("400") != -1) {
							// "400" is tested before the remaining flavours, so any os.name
							// containing those digits is classed as OS/400.
							UNIX_WHO = UNIX_OS400;
							osNameFullStr = osVersionFromBean;

							// FreeBSD
						} else if (osName.indexOf("freebsd") != -1) {
							UNIX_WHO = UNIX_FREBSD;
							osNameFullStr = osVersionFromBean;
							// A bean version such as "13.2-RELEASE" becomes "13.2".
							osNameFullStr = osVersionFromBean.replace("-RELEASE", "");

							// SUN
						} else if (osName.indexOf("sun os") != -1 ||
								osName.indexOf("sunos") != -1 ||
								osName.indexOf("solaris") != -1) {
							UNIX_WHO = UNIX_SUN;
							osNameFullStr = osVersionFromBean;

							// Mac os x
						} else if (osName.indexOf("mac") != -1) {
							// Only "mac os x" lets a Mac name into the Unix list, so this branch
							// sees only that phrase.
							UNIX_WHO = UNIX_MAC;
							osNameFullStr = osVersionFromBean;
						}
					}
				}
			}
		} catch (Throwable ex) {
			// Fields set before the failure keep their values; only OS is overwritten.
			OS = SystemUtils.INIT_PROBLEM;
			System.out.println("Error detecting OS name: " + ex.getMessage());
		}
	}

	/**
	 * Starts the command, waits 200 ms, does a single read of at most 1024 bytes from its standard
	 * output and returns the first trimmed line; output that arrives later or beyond that chunk is
	 * not seen, and the process is never waited for.
	 */
	private static String execSimpleCmd(String command) throws IOException
	{
		Process p = Runtime.getRuntime().exec(command);
		byte [] arr = new byte[1024];
		try {
			Thread.sleep(200);
		} catch ( Throwable e ) {
		}
		int chars = p.getInputStream().read(arr);
		String release = new String(arr, 0, chars);
		p.getInputStream().close();
		release = release.trim();
		if (release.indexOf('\n') != -1) {
			release = release.substring(0, release.indexOf('\n')).trim();
		}
		return release;
	}
}

/*
 * Command-line tool that gives the policy files in one directory fresh random UUIDs. It reads the
 * options, checks that the directory exists, then asks the user to confirm on standard input. Only
 * after confirmation does it list the .mon.xml and .msg.xml files and process them one at a time.
 * Each file is parsed, optionally given a forced version and plugin name, assigned new
 * condition-set, condition and help-text ids, and stored back into the same directory. An error on
 * one file is printed and the loop moves on to the next.
 */
package com.talvazo.utils;

import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

/**
 * Utility application , which will re-generate UUID of given policy file set.
 *
 */
public class GenerateUUID {

	/**
	 * Printed by usage() next to the class name.
	 */
	public static String m_version = "1.0";

	/**
	 * Re-generate UUIDs of given path.
	 * @param _args - directory, force set version and force set plugin name.
	 */
	public static void main(String[] _args) {

		// Null means the policy's own version is kept; only -setver sets it.
		String setVersion = null;
		String setMPIName = null;

		// Used when -d is not given.
		String directory = ".";
		String[] args = _args;
		// With no arguments the tool prints usage and exits 0, so "." is never processed unless
		// some option is passed.
		if (args != null && args.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < args.length; i++) {
				sb.append(args[i]);
				if (i < args.length - 1) {
					sb.append(" ");
				}
			}
			// a single argument holds them all; separate ones are kept, so a path may hold a space
			args = args.length > 1 ? args : sb.toString().split("\\s+");

			try {
				// Each flag takes the next element through ++i, and unknown tokens are skipped. A
				// flag given last throws ArrayIndexOutOfBoundsException, which the catch below
				// prints before exiting with 1.
				for (int i = 0; i < args.length; i++) {
					if (args[i].trim().equalsIgnoreCase("-d")) {
						directory = args[++i];
					} else if (args[i].trim().equalsIgnoreCase("-setver")) {
						setVersion = args[++i];
						try {
								// Called only to validate the value, and its result is discarded.
								// Any Throwable counts as a bad format.
								PolicyFactory.getVersionAsInt(setVersion);
						} catch (Throwable e) {
								System.err.println("policy version has invalid format: " + setVersion);
								System.err.println("Expected <major>.<minor> in ranges: [1 ... 99].[0 ... 99] i.e. 1.0, 2.99, 3.5, 4.25, etc ...");
								System.exit(1);
						}
					} else if (args[i].trim().equalsIgnoreCase("-setmpi")) {
						setMPIName = args[++i];
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			usage();
			System.exit(0);
		}

		final File dir = new File(directory);
		if (!dir.exists()) {
			System.err.println("Directory not found: " + directory);
			System.exit(1);
		}

		System.out.println("This utility will re-generate UUIDs of all policy components.");
		System.out.println("Selected directory: " + dir.getAbsolutePath());
		System.out.println("Please make sure, that you have a backup of files.");
		// 32 only lets the loop start. System.in.read() returns one byte per call, so every byte
		// other than y/Y, including the newline, prints the prompt again.
		int yes = 32;
		// wait for 'y' (121) or 'Y' (89)
		while (121 != yes && 89 != yes) {
			System.out.println("Please press [Y] if you want to do the operation or (CTRL-C) for exit ...");
			try {
				yes = System.in.read();
				// -1 means input has ended, so the tool exits 0 before changing any file.
				if (yes == -1) {
					System.exit(0);
				}
			} catch (IOException e) {
			}
		}

		// Names are lowercased before the suffix test, so the match ignores case.
		File[] list = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".mon.xml") || name.toLowerCase().endsWith(".msg.xml")) {
					return true;
				}
				return false;
			}
		});

		// listFiles gives null when the path exists but is not a readable directory, so that case
		// also ends here.
		if (null == list || 0 == list.length) {
			System.err.println("no policies found in directory: "  + dir.getAbsolutePath());
			System.exit(0);
		}

		for (File f : list) {
			// A new factory is created for each file.
			PolicyFactory pf = new PolicyFactory();
			if (f.getName().toLowerCase().endsWith(".mon.xml")) {
				System.out.println("processing policy file: " + f.getName());
				try {
					Policy p = pf.initPolicy(f);
					if (setVersion != null) {
						p.setVersion(setVersion);
					}
					if (setMPIName != null) {
						p.setSpiName(setMPIName);
					}
					Conditions cnds = p.getConditions();
					cnds.uuid = UUID.randomUUID();
					for (Condition cond : cnds.getConditionList()) {
						cond.setConditionId(UUID.randomUUID().toString());
						cond.setHelptextId(UUID.randomUUID().toString());
					}
					try {
						// Save errors are caught here, so one failed write does not stop the
						// remaining files.
						pf.storePolicy(directory, p);
					} catch (Throwable e) {
						System.err.println("Error saving policy : " + p.getName());
						e.printStackTrace();
					}
				} catch (PolicyParsingException e) {
					System.err.println("Error reading policy file: " + f.getName());
					e.printStackTrace();
				}
			} else {
				// not a .mon file, i.e. MSG policy
				System.out.println("processing policy file: " + f.getName());
				try {
					// The filter admits only two suffixes, so every file in this branch ends in
					// .msg.xml.
					MsgPolicy mp = pf.initMsgPolicy(f);
					if (setVersion != null) {
						mp.setVersion(setVersion);
					}
					if (setMPIName != null) {
						mp.setSpiName(setMPIName);
					}
					MsgConditions cnds = mp.getConditions();
					cnds.uuid = UUID.randomUUID();
					for (MsgCondition cond : cnds.getConditionList()) {
						cond.setConditionId(UUID.randomUUID().toString());
						cond.setHelptextId(UUID.randomUUID().toString());
					}
					try {
						pf.storePolicy(directory, mp);
					} catch (Throwable e) {
						System.err.println("Error saving policy : " + mp.getName());
						e.printStackTrace();
					}
				} catch (PolicyParsingException e) {
					System.err.println("Error reading policy file: " + f.getName());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Print out usage info of GenerateUUID to the console.
	 */
	public static void usage() {
		System.out.print("com.talvazo.utils.GenerateUUID");
		System.out.println(" v " + m_version);
		System.out.println("Usage: ");
		System.out.println("java -cp nnn.jar com.talvazo.utils.GenerateUUID <parameters>");
		System.out.println("parameters:");
		System.out.println("\t-d <dir>\tsource directory with policy files");
		System.out.println("\t-setver <ver>\tforce to set version. (i.e. 1.0, 2.5, etc)");
		System.out.println("\t-setmpi <mpiName>\tforce to set Plugin Name.");
	}
}

/*
 * Command-line tool that gives policy XML files in one directory fresh random UUIDs. main reads
 * the -d, -setver and -setmpi options, checks that the directory exists, and waits for a Y
 * keystroke on standard input. It then loads each *.mon.xml file as a Policy and each *.msg.xml
 * file as a MsgPolicy through PolicyFactory. For each one it can override the version and plugin
 * name, replaces the conditions UUID and every condition's id and help text id, and stores the
 * result through PolicyFactory.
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

public class GenerateUUID {
    /**
     * Version string, printed only by usage.
     */
    public static String m_version = "1.0";

    public static void main(String[] parameters) {
        String setVersion = null;
        String setMPIName = null;
        String directory = ".";

        // With no arguments the tool prints usage and exits with status 0 rather than running on
        // the default directory.
        if (parameters != null && parameters.length > 0) {
            // restore parameters
            StringBuffer sb = new StringBuffer();
            // The joined string is used only when a single argument arrives. For example, the one
            // argument "-d /tmp -setver 2.5" becomes four tokens.
            for (int i = 0; i < parameters.length; i++) {
                sb.append(parameters[i]);
                if (i < parameters.length - 1) {
                    sb.append(" ");
                }
            }

            // break parameters given as one string; separate ones are kept, so a path may hold a space
            parameters = parameters.length > 1 ? parameters : sb.toString().split("\\s+");

            // If an option comes last with no value, i steps past the end of the array. The
            // ArrayIndexOutOfBoundsException lands in the outer catch, which prints the trace and
            // exits with status 1. Unknown tokens are skipped silently, and a repeated option
            // keeps its last value.
            try {
                // search for parameters
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i].trim().equalsIgnoreCase("-d")) {
                        i++;
                        directory = parameters[i];
                    } else if (parameters[i].trim().equalsIgnoreCase("-setver")) {
                        i++;
                        setVersion = parameters[i];
                        // The parsed integer is discarded. The call only rejects a malformed
                        // version before any file is touched.
                        try {
                            // check version format
                            PolicyFactory.getVersionAsInt(setVersion);
                        } catch (Throwable e) {
                            System.err.println("policy version has invalid format: " + setVersion);
                            System.err.println("Expected <major>.<minor> in ranges: [1 ... 99].[0 ... 99] i.e. 1.0, 2.99, 3.5, 4.25, etc ...");
                            System.exit(1);
                        }
                    } else if(parameters[i].trim().equalsIgnoreCase("-setmpi")) {
                        i++;
                        setMPIName = parameters[i];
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

        // directory keeps the raw -d string, because storePolicy later receives that string rather
        // than this File.
        File dir = new File(directory);
        if (!dir.exists()) {
            System.err.println("Directory not found: " + directory);
            System.exit(1);
        }

        System.out.println("This utility will re-generate UUIDs of all policy components.");
        System.out.println("Selected directory: "+dir.getAbsolutePath());
        System.out.println("Please make sure, that you have a backup of files.");
        {
            // System.in.read returns one byte per call. Typing "n" and Enter therefore shows the
            // prompt twice, once for 'n' and once for the newline. End of input (-1) exits with
            // status 0, and an IOException just repeats the prompt.
            int yes = ' ';
            while ('y' != yes && 'Y' != yes) {
                System.out.println("Please press [Y] if you want to do the operation or (CTRL-C) for exit ...");
                try {
                    yes = System.in.read();
                    if (yes == -1) {
                        System.exit(0);
                    }
                } catch (IOException e) {
                }
            }
        }

        // The suffix test lower-cases the name, so POLICY.MON.XML also matches. listFiles returns
        // null when the path is not a readable directory, and the next check treats that like an
        // empty list.
        File[] list = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".mon.xml")
                        || name.toLowerCase().endsWith(".msg.xml");
            }
        });

        if (list == null || list.length == 0) {
            System.err.println("no policies found in directory: "+dir.getAbsolutePath());
            System.exit(0);
        }

        // Each file gets its own PolicyFactory. A parse error or a save error is printed and the
        // loop goes on, so one bad file does not stop the rest.
        for (File f : list) {
            PolicyFactory pf = new PolicyFactory();
            if (f.getName().toLowerCase().endsWith(".mon.xml")) {
                System.out.println("processing policy file: " + f.getName());
                Policy p;
                try {
                    p = pf.initPolicy(f);

                    if(setVersion != null) {
                        p.setVersion(setVersion);
                    }

                    if(setMPIName != null) {
                        p.setSpiName(setMPIName);
                    }

                    Conditions cnds = p.getConditions();

                    // Every id comes from UUID.randomUUID, so each run of the tool produces
                    // different values.
                    cnds.uuid = UUID.randomUUID();

                    for (Condition cond : cnds.getConditionList()) {
                        cond.setConditionId(UUID.randomUUID().toString());
                        cond.setHelptextId(UUID.randomUUID().toString());
                    }

                    try {
                        // storePolicy gets the directory string and the Policy, not the source
                        // File, so PolicyFactory decides the name of the written file.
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
                System.out.println("processing policy file: " + f.getName());

                MsgPolicy mp;
                try {
                    mp = pf.initMsgPolicy(f);

                    if(setVersion != null) {
                        mp.setVersion(setVersion);
                    }

                    if(setMPIName != null) {
                        mp.setSpiName(setMPIName);
                    }

                    // Same steps as the monitor branch, applied to MsgConditions and MsgCondition.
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
     * Lists the same three options that main recognises.
     */
    public static void usage() {
        System.out.print("com.talvazo.utils.GenerateUUID");
        System.out.println(" v "+m_version);
        System.out.println("Usage: ");
        System.out.println("java -cp nnn.jar com.talvazo.utils.GenerateUUID <parameters>");
        System.out.println("parameters:");
        System.out.println("\t-d <dir>\tsource directory with policy files");
        System.out.println("\t-setver <ver>\tforce to set version. (i.e. 1.0, 2.5, etc)");
        System.out.println("\t-setmpi <mpiName>\tforce to set Plugin Name.");
    }

}

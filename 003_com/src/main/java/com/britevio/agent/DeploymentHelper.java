/*
 * Deploys and undeploys packages delivered as zip files into the agent's SPI directory, and guards
 * them with a single-run flag. deployBinaries reads an optional "<name>.props" entry from the zip
 * for STOP/START commands and a TIMEOUT. It runs STOP, extracts every entry with retries on locked
 * files, deletes the package file, runs START and then reports to the agent engine. undeployBinary
 * runs STOP the same way, deletes every file and directory the zip lists under the target, and
 * reports what was removed. Callers are expected to bracket work with startDeployment and
 * finishDeployment.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.os.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeploymentHelper {

    /**
     * Shared flag that lets only one deployment run at a time; it is set by startDeployment and
     * cleared by finishDeployment.
     */
    private AtomicBoolean deploymentRunning = new AtomicBoolean(false);
    private AgentEngine agentEngine;

    /**
     * Returns true only for the caller that flips the flag from false to true; concurrent callers
     * get false until finishDeployment runs.
     */
    public boolean startDeployment() {
        return deploymentRunning.compareAndSet(false, true);
    }

    public void finishDeployment() {
        deploymentRunning.set(false);
    }

    public boolean isDeploymentRunning() {
        return deploymentRunning.get();
    }

    public DeploymentHelper(AgentEngine agentEngine) {
        this.agentEngine = agentEngine;
    }

    /**
     * Returns true when the zip holds at least one ".jar" entry, which tells the caller that
     * classes must be reloaded.
     */
    public boolean deployBinaries(File pkgFile, String pkgName) throws IOException {
        boolean isClassLoaderMustBeUpdated = false;
        Properties props = getConfFile(pkgFile.getAbsolutePath());
        String stopStr = null;
        String startStr = null;
        // Default command timeout in seconds, replaced by a parsable TIMEOUT property.
        int secondsToWait = 30;

        // An empty Properties means the zip had no props entry or could not be read, so no STOP or
        // START command runs.
        if (props.size() > 0) {
            stopStr = props.getProperty("STOP");
            startStr = props.getProperty("START");
            String seconds = props.getProperty("TIMEOUT");
            if (seconds != null) {
                try {
                    secondsToWait = Integer.parseInt(seconds);
                } catch (Throwable e) {
                    RTLogger.print(2, "Package property conatins unparsable TIMEOUT=" + seconds + ". Agent will use default 120 sec.");
                }
            }
        }

        // STOP runs before extraction, from the SPI directory, and is bounded by secondsToWait.
        if (stopStr != null) {
            ExecResult er = ExecUtils.exec2(stopStr, agentEngine.FILE_SPI_DIR, secondsToWait);
            RTLogger.print(1, "STOP command on the package {" + pkgName + "} ResultCode=" + er.resultCode);
        }

        // With 12 tries and a 5000 ms delay, a locked file is retried for up to about 60 seconds
        // before unzip throws.
        isClassLoaderMustBeUpdated = unzip(pkgName, pkgFile.getAbsolutePath(), agentEngine.DIR_SPI, 12, 5000) || isClassLoaderMustBeUpdated;

        // A second delete attempt is made if the first one fails; the result is not checked
        // further.
        if (!pkgFile.delete()) {
            pkgFile.delete();
        }

        if (startStr != null) {
            ExecResult er = ExecUtils.exec2(startStr, agentEngine.FILE_SPI_DIR, secondsToWait);
            RTLogger.print(1, "START command on the package {" + pkgName + "} ResultCode=" + er.resultCode);
        }

        agentEngine.sendInternalMessage("Package " + pkgName + " successfully deployed.", 1, "DEPLOY", pkgName);

        return isClassLoaderMustBeUpdated;
    }

    /**
     * Mirrors deployBinaries but has no START step. Removal is driven by the entry list of the
     * same zip, so the package file must still be the one that was deployed.
     */
    public void undeployBinary(File pkgFile, String pkgName) throws IOException {
        Properties props = getConfFile(pkgFile.getAbsolutePath());
        String stopStr = null;
        int secondsToWait = 30;

        if (props.size() > 0) {
            stopStr = props.getProperty("STOP");
            String seconds = props.getProperty("TIMEOUT");
            if (seconds != null) {
                try {
                    secondsToWait = Integer.parseInt(seconds);
                } catch (Throwable e) {
                    RTLogger.print(2, "Package property conatins unparsable TIMEOUT=" + seconds + ". Agent will use default 120 sec.");
                }
            }
        }

        if (stopStr != null) {
            ExecResult er = ExecUtils.exec2(stopStr, agentEngine.FILE_SPI_DIR, secondsToWait);
            RTLogger.print(1, "STOP command on the package {" + pkgName + "} ResultCode=" + er.resultCode);
        }

        // The returned text lists each deleted or undeleted path and is appended to the UNDEPLOY
        // message.
        String res = deleteWhatInZip(pkgName, pkgFile.getAbsolutePath(), agentEngine.DIR_SPI, 12, 5000);

        if (!pkgFile.delete()) {
            pkgFile.delete();
        }

        agentEngine.sendInternalMessage("Package " + pkgName + " successfully undeployed.\n" + res, 1, "UNDEPLOY", pkgName);
    }

    /**
     * Precondition: the file name must contain '_'. For "foo_2.zip" the package name is "foo" and
     * the entry looked up is "foo.props". With no '_' the substring call throws, and that
     * exception is not caught here.
     */
    public Properties getConfFile(String zipfile) {
        Properties props = new Properties();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipfile);
            File zipFileObj = new File(zipfile);
            String fileName = zipFileObj.getName();
            String pkgName = fileName.substring(0, fileName.lastIndexOf('_'));

            ZipEntry propEntry = zipFile.getEntry(pkgName + ".props");
            if (propEntry != null) {
                props.load(zipFile.getInputStream(propEntry));
            }

        } catch (IOException e) {
            RTLogger.print(5, "zip error while reading prop file.", e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable e) {
                }
            }
        }
        return props;
    }

    /**
     * Extracts every entry under targetDir and returns true when any entry name ends in ".jar".
     * Entries extracted before a failure stay on disk.
     */
    public boolean unzip(String pkgName, String zipfile, String targetDir, int numberOfTries, long delay) throws IOException {

        boolean isJarsFound = false;
        File targetD = new File(targetDir);
        if (!targetD.exists()) {
            targetD.mkdirs();
        }

        ZipFile zipFile = new ZipFile(zipfile);
        try {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                RTLogger.print(5, "unzip: " + entry.getName());
                
                String entryShortName = entry.getName();

                // On the platform code that chmod also handles, backslash separators in entry
                // names become '/', so "lib\\a.jar" lands in targetDir/lib/a.jar.
                if (SystemUtils.OS == 2) {
                    entryShortName = entryShortName.replace('\\', '/');
                }

                File file = new File(targetD, entryShortName);
                String entryLongName = file.getCanonicalPath();

                // Entries whose canonical path escapes targetDir, for example "../x", abort the
                // whole extraction with an IOException.
                if (!isInsideDir(targetD, file)) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside of the target directory " + targetDir);
                }

                if (entryShortName.endsWith(".jar")) {

                    isJarsFound = true;

                    if (entryLongName.endsWith("jars/" + entryShortName) || entryLongName.endsWith("jars\\" + entryShortName)) {
                        isJarsFound = true;
                    }

                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {

                    File outFile = file;

                    // canWrite is also false for a file that does not exist yet, so most new files
                    // first get a recursive chmod of their parent directory.
                    if (!outFile.canWrite()) {
                        chmod(file.getParent());
                        chmod(outFile.getParent());
                    }

                    FileOutputStream fileOutputStream = null;
                    boolean isFinished = false;
                    int count = 0;
                    // Only failures to open the output file are retried. An IOException while
                    // copying propagates out of unzip at once, without a further attempt.
                    while (count < numberOfTries) {
                        ++count;

                        //Try to open file or  get old file and override it.
                        try {
                            fileOutputStream = new FileOutputStream(outFile, false);
                        } catch (Throwable e) {
                            // Each failed open sends a warning to the agent engine and sleeps for
                            // delay ms; an interrupt just ends the sleep early.
                            try {
                                agentEngine.sendInternalMessageDupl("File " + entryShortName + " is locked. The Agent will try to redo action", 2, "DEPLOY", pkgName);
                                Thread.sleep(delay);
                            } catch (InterruptedException e1) {
                                ;
                            }
                            continue;
                        }

                        InputStream inputStream = null;
                        try {
                            inputStream = zipFile.getInputStream(entry);
                            copyInputStream(inputStream, new BufferedOutputStream(fileOutputStream));
                            isFinished = true;
                        } finally {
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable e) {
                                }
                            }
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable e) {
                                }
                            }
                        }

                        if (isFinished) {
                            break;
                        }

                    }
                    if (!isFinished) {
                        throw new IOException("File " + entryShortName + " could not be written after " + numberOfTries + " attempts.");
                    }
                }
            }
        } finally {
            try {
                zipFile.close();
            } catch (Throwable e) {
            }
        }

        // Finally applies 755 recursively to the whole target directory.
        chmod(targetDir);
        return isJarsFound;
    }

    /**
     * Deletes, under targetDir, each path named by the zip's entries. Failures are reported in the
     * returned text instead of being thrown, except for the path-escape check.
     */
    public String deleteWhatInZip(String pkgName, String zipfile, String targetDir, int numberOfTries, long delay) throws IOException {
        StringBuffer sb = new StringBuffer();
        File targetD = new File(targetDir);

        ZipFile zipFile = null;

        List<File> directoriesToDelete = new ArrayList<File>();
        try {
            zipFile = new ZipFile(zipfile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                String entryShortName = entry.getName();

                if (SystemUtils.OS == 2) {
                    entryShortName = entryShortName.replace('\\', '/');
                }

                File file = new File(targetD, entryShortName);

                if (!isInsideDir(targetD, file)) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside of the target directory " + targetDir);
                }

                // Existing directories are deferred, because they can only be removed once the
                // files inside them are gone. A directory entry that does not exist falls through
                // and is reported as not deleted.
                if (entry.isDirectory() && file.exists()) {
                    directoriesToDelete.add(file);
                } else if (!file.delete()) {
                    sb.append("File: ").append(file.getCanonicalPath()).append(" not deleted.\n");
                } else {
                    sb.append("File: ").append(file.getCanonicalPath()).append(" deleted.\n");
                }
            }
        } finally {

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable e) {
                }
            }
        }

        // Runs in reverse entry order so that nested directories, which are usually listed after
        // their parents, are tried first. A directory that still holds files not in the zip stays
        // and is reported.
        for (int i = directoriesToDelete.size() - 1; i >= 0; i--) {
            File file = directoriesToDelete.get(i);
            if (!file.delete()) {
                sb.append("Directory: ").append(file.getCanonicalPath()).append(" not deleted.\n");
            } else {
                sb.append("Directory: ").append(file.getCanonicalPath()).append(" deleted.\n");
            }
        }

        return sb.toString();
    }

    /**
     * For UNIX changes file permissions recursively to 755.
     *
     * @param entryLongName path to change
     */
    private void chmod(String entryLongName) {
        if (entryLongName != null && SystemUtils.OS == 2) {
            try {
                ExecUtils.exec2("chmod -R 755 " + entryLongName, null, 20);
            } catch (Throwable e) {
                RTLogger.print(1, "Can't change mode for file: " + entryLongName);
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. The
     * separator-suffixed prefix means a base of /opt/spi accepts /opt/spi/a but rejects
     * /opt/spi2/a.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Copies until read returns -1 and closes both streams in every case, so the caller's stream
     * is already closed on return.
     */
    private void copyInputStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[64000];
            int len = 0;

            while ((len = in.read(buffer)) >= 0) {
                try {
                    out.write(buffer, 0, len);
                } catch (Throwable e) {
                    String message = "Error copying files. ";
                    if (e.getMessage() != null) {
                        message = message + e.getMessage();
                    }
                    throw new IOException(message);
                }
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (Throwable e) {
            }
            try {
                out.close();
            } catch (Throwable e) {
            }
        }
    }
}

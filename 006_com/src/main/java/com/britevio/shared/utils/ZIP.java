/*
 * Builds zip archives from directory trees, single files and strings, extracts archives into a
 * directory, and deletes a directory's contents except for chosen paths. The instance keeps its
 * settings across calls until they are changed. Glob-style exception masks skip matching files
 * when zipping and keep matching files when deleting. Setting an agent ID makes zipFile replace
 * the content of ".asf" files with agent-specific data, and records whether any replacement
 * happened. The recursive directory walkers throw FileNotFoundException on an empty or unlistable
 * directory; nested levels catch it and log it, while the top-level public methods mostly let it
 * propagate.
 */
package com.britevio.shared.utils;

import com.britevio.log.LoggerMain;
import com.dalsano.SharedLocks;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

public class ZIP {
    public static final String AGENT_CONF_DIR = "conf/";
    private final Logger logger = LoggerMain.getLogger(ZIP.class);
    public static final String DIRECTORY_IS_EMPTY = "Directory is empty";
    /**
     * Each pattern is tested with matches() against a file's whole absolute path, so a mask must
     * cover the full path. For example "*.log" becomes ".*\.log" and matches "/a/b/x.log".
     */
    private final List<Pattern> exceptMasks = new ArrayList<>();
    /**
     * Null means agent-specific processing is off; see isForceAgentSpecificFilesProcessing.
     */
    private String specificAgentID = null;
    /**
     * Set by zipFile when an ".asf" file's content was replaced; reset only by
     * setForceAgentSpecificFilesProcessing.
     */
    protected boolean isSpecificFound = false;

    public ZIP() {

    }

    /**
     * Adds an exception mask using relatives masks (with * and ?)
     */
    public void addExceptionMask(String mask) {
        // Dots are escaped first because the next step inserts ".*", whose dot must stay a
        // wildcard. For example "a?.txt" becomes "a?\.txt", then "a.\.txt". Only dots are escaped,
        // so other characters keep their regex meaning.
        mask = mask.replace(".", "\\.");
        mask = mask.replace("*", ".*");
        mask = mask.replace("?", ".");
        Pattern p = Pattern.compile(mask);
        this.exceptMasks.add(p);
    }

    public void cleanExceptions() {
        this.exceptMasks.clear();
    }

    /**
     * The agent jar goes at the archive root, followed by a "conf/" directory entry holding the
     * config file and, when present, the trust store, and then the whole source tree filtered by
     * the masks. An empty source directory is only logged, so the archive still holds the jar and
     * conf entries.
     */
    public void zipAgent(String sourcePath, String targetZipPath, File agentJar, File agentConf, File agtTrustStore) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Separators are unified and one trailing separator is stripped, so zipRootPath below
            // ends with exactly one separator. Stripping it makes the entry names come out
            // relative.
            sourcePath = sourcePath.replace('\\', File.separatorChar);
            sourcePath = sourcePath.replace('/', File.separatorChar);
            if (sourcePath.endsWith(File.separator)) {
                sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
            }
            // The root passed is the jar's parent path plus a separator, so the entry name is just
            // the jar's file name.
            zipFile(zos, agentJar, agentJar.getParentFile().getPath() + File.separatorChar);

            ZipEntry anEntry = new ZipEntry(AGENT_CONF_DIR);
            zos.putNextEntry(anEntry);

            zipFileInSpecificPath(zos, AGENT_CONF_DIR, agentConf);

            // The read lock is held across the existence check and the copy, so the trust store is
            // read under the shared lock as one step.
            SharedLocks.agentTsFileLock.readLock().lock();
            try {
                if (agtTrustStore != null && agtTrustStore.exists() && agtTrustStore.isFile()) {
                    zipFileInSpecificPath(zos, AGENT_CONF_DIR, agtTrustStore);
                }
            } finally {
                SharedLocks.agentTsFileLock.readLock().unlock();
            }
            String zipRootPath = sourcePath + File.separatorChar;
            try {
                // If the source tree also holds a "conf" directory, its "conf/" entry duplicates
                // the one written above; zipDir tolerates duplicate directory entries, but not
                // duplicate file entries.
                zipDir(sourcePath, zos, zipRootPath);
            } catch (FileNotFoundException e) {
                logger.debug("File not found: {}", zipRootPath, e);
            }
        }
    }
    /**
     * The target file is created before the walk, so an empty source directory throws
     * FileNotFoundException after the target file already exists.
     */
    public void zipDir(String sourcePath, String targetZipPath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            String srcPath = sourcePath;
            srcPath = srcPath.replace('\\', File.separatorChar);
            srcPath = srcPath.replace('/', File.separatorChar);
            if (srcPath.endsWith(File.separator)) {
                srcPath = srcPath.substring(0, srcPath.length() - 1);
            }
            String zipRootPath = srcPath + File.separator;

            zipDir(srcPath, zos, zipRootPath);

        }

    }

    /**
     * Only the listed subdirectories are archived, each with its own directory entry. Names that
     * are missing or are not directories are skipped. An empty subdirectory keeps its entry and is
     * only logged. A name listed twice makes putNextEntry throw a duplicate-entry ZipException.
     */
    public void zipDir(String sourcePath, List<String> onlySubDirs, String targetZipPath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            String srcPath = sourcePath;
            srcPath = srcPath.replace('\\', File.separatorChar);
            srcPath = srcPath.replace('/', File.separatorChar);
            if (srcPath.endsWith(File.separator)) {
                srcPath = srcPath.substring(0, srcPath.length() - 1);
            }
            String zipRootPath = srcPath + File.separator;

            for (String onlySubDir : onlySubDirs) {
                File f = new File(srcPath, onlySubDir);
                if (f.exists() && f.isDirectory()) {
                    String filePath = f.getPath();
                    // For example, with source "/data" and subdirectory "logs", f's path
                    // "/data/logs" becomes "logs" and the entry "logs/".
                    String zipPath = f.getPath().replace(zipRootPath, "");
                    ZipEntry anEntry = new ZipEntry(zipPath + "/");
                    zos.putNextEntry(anEntry);

                    try {
                        zipDir(filePath, zos, zipRootPath);
                    } catch (java.io.FileNotFoundException e) {
                        logger.trace("FileNotFound src.dir {}, zipPath: {}", filePath, zipRootPath, e);
                    }


                }
            }
        }

    }

    /**
     * Same tree layout as zipDir, but every file is stored as an empty entry, so only names and
     * structure are written.
     */
    public void zipDirZero(String sourcePath, String targetZipPath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            sourcePath = sourcePath.replace('\\', File.separatorChar);
            sourcePath = sourcePath.replace('/', File.separatorChar);
            if (sourcePath.endsWith(File.separator)) {
                sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
            }
            String zipRootPath = sourcePath + File.separator;
            zipDirZero(sourcePath, zos, zipRootPath);
        }
    }


    public void zipDirZero(String dir2zip, ZipOutputStream zos, String zipRootPath) throws IOException {
        File zipDir = new File(dir2zip);
        String[] dirList = zipDir.list();
        // list() returns null when the path is not a directory or cannot be read; both cases are
        // treated like an empty directory.
        if (dirList == null || dirList.length == 0) {
            throw new FileNotFoundException(DIRECTORY_IS_EMPTY + " {" + dir2zip + "}");
        }
        for (String s : dirList) {
            File f = new File(zipDir, s);
            if (f.isDirectory()) {
                String filePath = f.getPath();
                String zipPath = f.getPath().replace(zipRootPath, "");

                ZipEntry anEntry = new ZipEntry(zipPath + "/");
                zos.putNextEntry(anEntry);

                try {
                    // A nested empty directory is logged and skipped, so its directory entry stays
                    // in the archive.
                    zipDirZero(filePath, zos, zipRootPath);
                } catch (FileNotFoundException e) {
                    logger.debug("", e);
                }
            } else {
                if (exceptMasks.stream().noneMatch(pattern -> pattern.matcher(f.toPath().toAbsolutePath().toString()).matches())) {
                    zipFileZero(zos, f, zipRootPath);
                }
            }
        }
    }

    /**
     * Recurses depth-first in the order that File.list() returns. Directories are never filtered
     * by the masks; only files are.
     */
    public void zipDir(String dir2zip, ZipOutputStream zos, String zipRootPath) throws IOException {
        File zipDir = new File(dir2zip);
        String[] dirList = zipDir.list();
        if (dirList == null || dirList.length == 0) {
            throw new FileNotFoundException(DIRECTORY_IS_EMPTY + " {" + dir2zip + "}");
        }
        for (String s : dirList) {
            File f = new File(zipDir, s);
            if (f.isDirectory()) {
                String filePath = f.getPath();
                String zipPath = f.getPath().replace(zipRootPath, "");
                ZipEntry anEntry = new ZipEntry(zipPath + "/");
                try {
                    zos.putNextEntry(anEntry);
                } catch (ZipException e) {
                    // Only a duplicate directory entry is ignored; any other ZipException still
                    // propagates.
                    if (e.getMessage() == null || !e.getMessage().contains("duplicate entry")) {
                        throw e;
                    }
                }
                try {
                    zipDir(filePath, zos, zipRootPath);
                } catch (FileNotFoundException e) {
                    logger.debug("", e);
                }

            } else {
                // Masks are tested against the absolute path, not the path inside the archive.
                if (exceptMasks.stream().noneMatch(pattern -> pattern.matcher(f.toPath().toAbsolutePath().toString()).matches())) {
                    zipFile(zos, f, zipRootPath);
                }
            }
        }
    }

    /**
     * The root here is the parent path without a trailing separator. So "/tmp/a.txt" yields the
     * entry "/a.txt" with a leading slash, which unzip strips again for file entries.
     */
    public void zipFiles(List<? extends Path> sourcePaths, String targetZipPath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (Path sourcePath : sourcePaths) {
                zipFile(zos, sourcePath.toFile(), sourcePath.getParent().toFile().getPath());
            }
        }
    }

    public void zipFile(ZipOutputStream zos, File f, String rootPath) throws IOException {
        // replace removes every occurrence of rootPath, not only a leading one.
        String zipPath = f.getPath().replace(rootPath, "");
        // Zip entry names always use forward slashes
        zipPath = zipPath.replace('\\', '/');
        ZipEntry anEntry = new ZipEntry(zipPath);
        zos.putNextEntry(anEntry);

        InputStream fis;
        // The extension check ignores case. When AsfUtils returns null, the file's own bytes are
        // used unchanged.
        if (isForceAgentSpecificFilesProcessing() && f.getName().toLowerCase().endsWith(".asf")) {
            // Use the agent-specific content when the file provides one
            String data = AsfUtils.getAgentSpecificJson(f, specificAgentID);
            if (data == null) {
                fis = new FileInputStream(f);
            } else {
                // getBytes() encodes with the platform default charset.
                fis = new ByteArrayInputStream(data.getBytes());
                isSpecificFound = true;
            }
        } else {
            fis = new FileInputStream(f);
        }

        // The try block only closes fis; reading goes straight through the same stream.
        try (InputStream stream = fis) {
            byte[] readBuffer = new byte[64000];
            int bytesIn;
            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
        }
    }


    public void zipStringData(ZipOutputStream zos, String data, String rootPath, String fileName) throws IOException {
        byte[] readBuffer = new byte[64000];
        int bytesIn = 0;
        try (InputStream fis = new ByteArrayInputStream(data.getBytes())) {
            // The name is plain concatenation, so rootPath must end with "/" to place the file in
            // a folder.
            ZipEntry anEntry = new ZipEntry(rootPath + fileName);
            zos.putNextEntry(anEntry);
            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
        }
    }

    /**
     * Writes a name-only entry with no data, and unlike zipFile it keeps the platform separator in
     * the name.
     */
    public void zipFileZero(ZipOutputStream zos, File f, String rootPath) throws IOException {
        String zipPath = f.getPath().replace(rootPath, "");
        ZipEntry anEntry = new ZipEntry(zipPath);
        zos.putNextEntry(anEntry);
    }

    protected void zipFileInSpecificPath(ZipOutputStream zos, String specificZipPath, File f) throws IOException {
        // The file is opened before any entry is written, so a missing file throws without leaving
        // an empty entry behind.
        try (FileInputStream fis = new FileInputStream(f)) {
            specificZipPath = specificZipPath.replace('\\', '/');
            if (!specificZipPath.endsWith("/")) {
                specificZipPath += "/";
            }
            ZipEntry anEntry = new ZipEntry(specificZipPath + f.getName());
            zos.putNextEntry(anEntry);
            byte[] readBuffer = new byte[64000];
            int bytesIn = 0;
            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
        }
    }

    /**
     * Returns the absolute paths of the extracted files in archive order; directory entries create
     * directories but are not listed.
     */
    public List<String> unzip(String zipFilePath, String destDirectory) throws IOException {
        List<String> extractedFiles = new ArrayList<>();
        Path destDir = Paths.get(destDirectory);
        if (!Files.exists(destDir)) {
            Files.createDirectories(destDir);
        }
        Path normalizedDestDir = destDir.toAbsolutePath().normalize();
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String fname = entry.getName();
                // The leading slash is stripped only for file entries. A directory entry such as
                // "/x/" resolves to an absolute path and is rejected by the check below.
                if (!entry.isDirectory() && fname.startsWith("/")) {
                    fname = fname.substring(1);
                }
                Path filePath = destDir.resolve(fname);
                // Reject entries that would end up outside the destination directory
                if (!filePath.toAbsolutePath().normalize().startsWith(normalizedDestDir)) {
                    throw new ZipException("Zip entry is outside of the target directory: " + fname);
                }
                if (!entry.isDirectory()) {
                    // Parent directories are not created here, so a file entry needs its directory
                    // to exist, for example from an earlier directory entry.
                    extractFile(zipIn, filePath);
                    extractedFiles.add(filePath.toAbsolutePath().toString());
                } else {
                    Files.createDirectories(filePath);
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
        return extractedFiles;
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so only that entry's bytes
     * are copied. An existing file is overwritten.
     */
    private void extractFile(ZipInputStream zipIn, Path filePath) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath.toFile()))) {
            byte[] bytesIn = new byte[65536];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Keep-list entries are matched exactly against absolute path strings. A directory on the keep
     * list is never entered, so all of it stays. Each failure is logged at debug and the loop
     * moves on.
     */
    public void deleteFilesExcept(List<String> doNotDeleteCanonicalPaths, String rootDir) throws IOException {
        Path targetD = Paths.get(rootDir);
        if (Files.exists(targetD) && Files.isDirectory(targetD)) {
            List<Path> list = new ArrayList<>(0);
            try (Stream<Path> paths = Files.list(targetD)) {
                // The listing is collected and its stream closed before anything is deleted.
                list = paths.filter(path ->
                        !doNotDeleteCanonicalPaths.contains(path.toAbsolutePath().toString())).toList();
            }
            for(Path p : list) {
                try {
                    String cname = p.toAbsolutePath().toString();
                    if (Files.isDirectory(p)) {
                        deleteFilesExcept(doNotDeleteCanonicalPaths, cname);
                        // Runs after the recursion. If a kept or masked file remains inside, the
                        // directory is not empty, so Files.delete throws; that exception is caught
                        // and logged below and the directory stays.
                        Files.delete(p);
                    } else {
                        if (exceptMasks.stream().noneMatch(pattern -> pattern.matcher(cname).matches())) {
                            Files.delete(p);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Can't delete file: {}", p, e);
                }
            }
        }

    }

    public boolean isForceAgentSpecificFilesProcessing() {
        return specificAgentID != null;
    }

    /**
     * Passing null turns agent-specific processing off. Any call resets the found flag, so set the
     * ID before zipping and read isAgentSpecificFileFound afterwards.
     */
    public void setForceAgentSpecificFilesProcessing(String agentID) {
        this.specificAgentID = agentID;
        this.isSpecificFound = false;
    }

    public boolean isAgentSpecificFileFound() {
        return isSpecificFound;
    }

}

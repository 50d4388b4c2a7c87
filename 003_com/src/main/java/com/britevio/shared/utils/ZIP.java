/*
 * Builds zip archives from directories and files, extracts them, and compresses strings in memory.
 * The directory entry points first normalize the source path to the platform separator and strip
 * one trailing separator. They then pass a root prefix to the recursive zipDir or zipDirZero,
 * which write directory entries and hand files to zipFile or zipFileZero. An entry name is the
 * file path with that root prefix removed. Files whose canonical path matches a mask from
 * addExceptionMask are skipped when zipping and kept by deleteFilesExcept. unzip returns the
 * canonical paths it wrote, which deleteFilesExcept can take as the set of paths to keep under a
 * root.
 */
package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.LockedFileException;
import com.britevio.shared.zip.ZipEntry;
import com.britevio.shared.zip.ZipFile;
import com.britevio.shared.zip.ZipOutputStream;
import com.dalsano.SharedLocks;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class ZIP {

	/**
	 * Compiled whole-path patterns that zipDir, zipDirZero and deleteFilesExcept all read; they
	 * stay in force across calls until cleanExceptions clears them.
	 */
	protected List<Pattern> exceptMasks = new ArrayList<Pattern>();
	/**
	 * When non-null, zipFile replaces the content of .asf files with the data returned for this
	 * ID.
	 */
	protected String specificAgentID = null;
	/**
	 * Reset by setForceAgentSpecificFilesProcessing and set to true once any .asf entry has been
	 * packed from replacement data.
	 */
	protected boolean isSpecificFound = false;
	
	/**
	 * Used as the message prefix of the FileNotFoundException that the recursive zipDir throws for
	 * an empty directory.
	 */
	public static final String DIRECTORY_IS_EMPTY = "Directory is empty";

	public void addExceptionMask(String mask) {

		// Dots must be escaped before '*' becomes ".*", or the dot just inserted would be escaped
		// too; for example "*.log" becomes ".*\.log". Because matches() is applied to the full
		// canonical path, a mask has to cover the whole path. Other regex characters pass through
		// unchanged.
		mask = mask.replace(".", "\\.");
		mask = mask.replace("*", ".*");
		mask = mask.replace("?", ".");

		Pattern p = Pattern.compile(mask);
		exceptMasks.add(p);

	}

	public void cleanExceptions() {
		exceptMasks.clear();
	}

	/**
	 * Creates zip agent archive.
	 * 
	 * @param sourcePath as base path to zip
	 * @param targetZipPath full path to yield archive file
	 * @param agent as agent info file
	 * @param conf as agent config file to pack under conf/ directory
	 * @param agtTrustStore path to agent truststore file to pack under conf/ directory
	 * 
	 * @throws IOException
	 */
	public void zipAgent(String sourcePath,
						 String targetZipPath,
						 File agent,
						 File conf,
						 File agtTrustStore) throws IOException {

		// Entries are written in this order: the agent file at the root, a "conf/" directory
		// entry, the conf file, the optional truststore under conf/, and then the source tree.
		try(var fos = new FileOutputStream(targetZipPath)) {

			try(var zos = new ZipOutputStream(fos)) {

				sourcePath = sourcePath.replace('\\', File.separatorChar);
				sourcePath = sourcePath.replace('/', File.separatorChar);

				// Only one trailing separator is stripped, so the root prefix ends in exactly one
				// separator; for example "C:/data/" becomes "C:\data" on Windows, and the prefix
				// is "C:\data\".
				if (sourcePath.endsWith(File.separator)) {
					sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
				}

				// packing in the agent root
				zipFile(zos,  agent, agent.getParentFile().getPath() + File.separatorChar);
				
				// packing conf directory
				ZipEntry anEntry = new ZipEntry("conf/");
				// Octal 040755 is the Unix directory type bit plus rwxr-xr-x permissions.
				anEntry.setUnixMode(040755);
				zos.putNextEntry(anEntry);
				zipAgent(zos, "conf/", conf);
				
				// packing agent truststore
				SharedLocks.agentTsFileLock.readLock().lock();				
				// The read lock covers both the existence check and the copy, and the finally
				// block releases it even if packing throws.
				try {
					// A null, missing or non-regular truststore is skipped without error.
					if (agtTrustStore != null && agtTrustStore.exists() && agtTrustStore.isFile()) {
						zipAgent(zos, "conf/", agtTrustStore);						
					} 
				} finally {
					SharedLocks.agentTsFileLock.readLock().unlock();					
				}
				
				// list context files
				String zipRootPath = sourcePath + File.separatorChar;
				// Any FileNotFoundException from the walk is swallowed, including the one for an
				// empty source directory, so the archive keeps the agent and conf entries already
				// written.
				try {
					zipDir(sourcePath, zos, zipRootPath);
				} catch (java.io.FileNotFoundException e) {
				}

			}

		}

	}

	/**
	 * Simple ZIP File.
	 * 
	 * @param sourcePath
	 * @param targetZipPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipDir(String sourcePath, String targetZipPath) throws FileNotFoundException, IOException {

		// Unlike zipAgent, this does not catch the empty-directory FileNotFoundException, so the
		// caller receives it.
		try(var fos = new FileOutputStream(targetZipPath)) {
			try(var zos = new ZipOutputStream(fos)) {

				sourcePath = sourcePath.replace('\\', File.separatorChar);
				sourcePath = sourcePath.replace('/', File.separatorChar);

				if (sourcePath.endsWith(File.separator)) {
					sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
				}

				String zipRootPath = sourcePath + File.separator;

				zipDir(sourcePath, zos, zipRootPath);
			}
		}
	}

	/**
	 * Zip only specified sub-dirs.
	 * 
	 * @param sourcePath
	 * @param onlySubDirs
	 * @param targetZipPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipDir(String sourcePath, List<String> onlySubDirs, String targetZipPath) throws FileNotFoundException, IOException {

		try (var fos = new FileOutputStream(targetZipPath)) {

			try (var zos = new ZipOutputStream(fos)) {

				sourcePath = sourcePath.replace('\\', File.separatorChar);
				sourcePath = sourcePath.replace('/', File.separatorChar);

				if (sourcePath.endsWith(File.separator)) {
					sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
				}

				String zipRootPath = sourcePath + File.separator;

				for (int i = 0; i < onlySubDirs.size(); i++) {

					// Each listed name is resolved against the source path; names that do not
					// exist or are not directories are skipped silently.
					File f = new File(sourcePath, onlySubDirs.get(i));

					if (f.exists()) {

						if (f.isDirectory()) {

							String filePath = f.getPath();
							// String.replace removes every occurrence of the root prefix. For root
							// "/data/" and subdirectory "logs", the path "/data/logs" becomes
							// "logs", and the entry is "logs/".
							String zipPath = f.getPath().replace(zipRootPath, "");

							ZipEntry anEntry = new ZipEntry(zipPath + "/");

							anEntry.setUnixMode(040755);

							zos.putNextEntry(anEntry);
							
							// The directory entry is already written, so an empty subdirectory
							// still appears in the archive; the caught exception only stops the
							// descent.
							try {
								zipDir(filePath, zos, zipRootPath);
							} catch (java.io.FileNotFoundException e) {
							}

						} // if

					} // if exists

				} // for
			}
		}
	}

	/**
	 * ZIPs the whole directory recursively.
	 * 
	 * @param sourcePath
	 * @param targetZipPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipDirZero(String sourcePath, String targetZipPath) throws FileNotFoundException, IOException {

		// Produces the same tree as zipDir, but file entries hold names only, with no content.
		try(var fos = new FileOutputStream(targetZipPath)) {

			try(var zos = new ZipOutputStream(fos)) {


				sourcePath = sourcePath.replace('\\', File.separatorChar);
				sourcePath = sourcePath.replace('/', File.separatorChar);

				if (sourcePath.endsWith(File.separator)) {
					sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
				}

				String zipRootPath = sourcePath + File.separator;
				zipDirZero(sourcePath, zos, zipRootPath);

			}
		}
	}

	/**
	 * Unlike zipDir, an empty directory throws nothing here, and no exception from deeper levels
	 * is caught.
	 */
	public void zipDirZero(String dir2zip, ZipOutputStream zos, String zipRootPath) throws FileNotFoundException, IOException {

		File zipDir = new File(dir2zip);
		String[] dirList = zipDir.list();

		// loop thru all files to zip
		for (int i = 0; i < dirList.length; i++) {

			File f = new File(zipDir, dirList[i]);

			if (f.isDirectory()) {

				String filePath = f.getPath();
				String zipPath = f.getPath().replace(zipRootPath, "");

				ZipEntry anEntry = new ZipEntry(zipPath + "/");
				anEntry.setUnixMode(040755);
				zos.putNextEntry(anEntry);

				// recursive
				zipDirZero(filePath, zos, zipRootPath);

			} else {

				// Only files are filtered; directories always get an entry and are always
				// descended.
				if (exceptMasks.size() > 0) {

					boolean toSkip = false;

					Iterator<Pattern> it = exceptMasks.iterator();

					while (it.hasNext()) {

						Pattern p = it.next();

						// The canonical path resolves links and "..", so masks are matched against
						// the real location. The first matching mask skips the file and logs at
						// level 4.
						String cpath = f.getCanonicalPath();
						Matcher m = p.matcher(cpath);

						if (m.matches()) {

							toSkip = true;
							RTLogger.print(4, "Skipped zipping file: " + cpath);

							break;

						} // if

					} // while

					if (toSkip)
						continue;

				} // if

				zipFileZero(zos, f, zipRootPath);

			}

		} // for all files

	}

	/**
	 * Recursive zip dir.
	 * 
	 * @param dir2zip
	 * @param zos
	 * @param zipRootPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipDir(String dir2zip, ZipOutputStream zos, String zipRootPath) throws FileNotFoundException, IOException {

		File zipDir = new File(dir2zip);
		String[] dirList = zipDir.list();

		// Callers catch this exception, so an empty subdirectory contributes only its own
		// directory entry.
		if (dirList.length == 0) {
			throw new FileNotFoundException(DIRECTORY_IS_EMPTY + " {" + dir2zip + "}");
		}

		// loop thru all files to zip
		for (int i = 0; i < dirList.length; i++) {

			File f = new File(zipDir, dirList[i]);

			if (f.isDirectory()) {

				String filePath = f.getPath();
				String zipPath = f.getPath().replace(zipRootPath, "");

				ZipEntry anEntry = new ZipEntry(zipPath + "/");
				anEntry.setUnixMode(040755);
				zos.putNextEntry(anEntry);

				// recursive
				try {
					zipDir(filePath, zos, zipRootPath);
				} catch (java.io.FileNotFoundException ex) {
				}

			} else {

				if (!exceptMasks.isEmpty()) {

					boolean toSkip = false;

					Iterator<Pattern> it = exceptMasks.iterator();

					while (it.hasNext()) {

						Pattern p = it.next();

						String cpath = f.getCanonicalPath();
						Matcher m = p.matcher(cpath);

						if (m.matches()) {

							toSkip = true;
							RTLogger.print(4, "Skipped zipping file: " + cpath);

							break;

						} // if

					} // while

					if (toSkip)
						continue;

				} // if

				zipFile(zos, f, zipRootPath);

			}

		} // for all files

	}

	/**
	 * ZIPs one file.
	 * 
	 * @param zos
	 * @param f
	 * @param rootPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipFile(ZipOutputStream zos, File f, String rootPath) throws FileNotFoundException, IOException {

		// Content is copied in chunks of up to 64000 bytes.
		byte[] readBuffer = new byte[64000];
		int bytesIn = 0;

		InputStream fis = null;
		
		try {

			String zipPath = f.getPath().replace(rootPath, "");
			// Backslashes become '/', so file entry names use zip-style separators; for example
			// "a\b.txt" becomes "a/b.txt".
			zipPath = zipPath.replace('\\', '/');

			ZipEntry anEntry = new ZipEntry(zipPath);

			zos.putNextEntry(anEntry);

			// The extension test ignores case. If AsfUtils returns null, the original file bytes
			// are packed instead.
			if (isForceAgentSpecificFilesProcessing() &&
					f.getName().toLowerCase().endsWith(".asf")) {
				
				String data = AsfUtils.getAgentSpecificJson(f, specificAgentID);

				if (data == null) {
					
					fis = new FileInputStream(f);

				} else {
					
					// getBytes() without an argument encodes with the platform default charset.
					fis = new ByteArrayInputStream(data.getBytes());
					
					// if one place was found then its True
					isSpecificFound = true;

				}

			} else {

				fis = new FileInputStream(f);

			}
			
			while ((bytesIn = fis.read(readBuffer)) != -1) {

				zos.write(readBuffer, 0, bytesIn);
			}
			
		} finally {
			
			// Close failures are ignored so they cannot replace an exception thrown while writing.
			if (fis != null) {
				
				try {

					fis.close();

				} catch (Throwable th) { }
				
			}
			
		}
	}

	/**
	 * ZIP in the memory.
	 * 
	 * @param nonZipString
	 * @return
	 * @throws IOException
	 */
	public byte[] zipString(String nonZipString) throws IOException {

		// Produces a zlib-wrapped deflate stream of the UTF-8 bytes; unzipString reverses it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try(var bis = new ByteArrayInputStream(nonZipString.getBytes("UTF-8"))) {
			
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
			try(var os = new DeflaterOutputStream(bos, deflater, true)) {
				
				copyInputStream(bis, os);
				
			} finally {
				// This finally block runs after try-with-resources has closed the stream and
				// finished the deflate data, so the Deflater's native memory is released only once
				// it is no longer needed.
				deflater.end();
			}
			
		}

		// copyInputStream already closed the deflating stream, so the buffer holds the complete
		// compressed data.
		return bos.toByteArray();

	}

	/**
	 * Unzip from the memory.
	 * 
	 * @param zipedString
	 * @return
	 * @throws IOException
	 */
	public String unzipString(byte[] zipedString) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try(var bis = new ByteArrayInputStream(zipedString)) {
			Inflater inflater = new Inflater();
			try(var inf = new InflaterOutputStream(bos, inflater)) {
				
				copyInputStream(bis, inf);
				
			} finally {
				// Ends the Inflater only after the stream that uses it has been closed, which
				// frees its native memory.
				inflater.end();
			}
		}

		// Decodes as UTF-8 to match the encoding used in zipString.
		return bos.toString("UTF-8");

	}

	/**
	 * Only names stored without content.
	 * 
	 * @param zos
	 * @param f
	 * @param rootPath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipFileZero(ZipOutputStream zos, File f, String rootPath) throws FileNotFoundException, IOException {

		String zipPath = f.getPath().replace(rootPath, "");

		// No bytes are written, so the file appears in the archive with zero length.
		ZipEntry anEntry = new ZipEntry(zipPath);
		zos.putNextEntry(anEntry);
	}

	/**
	 * Packs one agent file in the predefined conf location.
	 * 
	 * @param zos
	 * @param zipPath
	 * @param f
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void zipAgent(ZipOutputStream zos, String zipPath, File f) throws FileNotFoundException, IOException {

		byte[] readBuffer = new byte[64000];
		int bytesIn = 0;

		try (FileInputStream fis = new FileInputStream(f)) {

			// Only the file's own name is kept, so a file from any directory lands directly under
			// zipPath; for example "conf" plus "agent.cfg" gives "conf/agent.cfg".
			if (!zipPath.endsWith("/")) {
				zipPath += "/";
			}

			zipPath = zipPath.replace('\\', '/');
			ZipEntry anEntry = new ZipEntry(zipPath + f.getName());
			zos.putNextEntry(anEntry);

			while ((bytesIn = fis.read(readBuffer)) != -1) {

				zos.write(readBuffer, 0, bytesIn);
			}

		}
	}

	/**
	 * Extracts in two passes: the first creates every needed directory, and the second writes
	 * files and builds the result. Every name goes through resolveEntry, so an entry that would
	 * land outside targetDir, such as "../x", raises IOException before anything is written for
	 * it. Failures of mkdirs are ignored.
	 */
	public List<String> unzip(String zipfile, String targetDir) throws IOException, LockedFileException {

		List<String> result = new LinkedList<String>();

		File targetD = new File(targetDir);

		if (!targetD.exists()) {
			targetD.mkdirs();
		}

		try (ZipFile zipFileThe = new ZipFile(zipfile)) {

			for (Enumeration<?> e = zipFileThe.getEntries(); e.hasMoreElements();) {

				ZipEntry entry = (ZipEntry) e.nextElement();

				String name = entry.getName();
				name = name.replace('\\', File.separatorChar);
				name = name.replace('/', File.separatorChar);

				// build the name of the file that's deconstructed in the zip archive
				String parent = new File(name).getParent();

				// make sure any subdirectories are created if needed
				if (parent != null) {

					// create the parent directory structure if needed
					resolveEntry(targetD, parent).mkdirs(); // ignore errors

				}

				if (entry.isDirectory()) {

					name = name.replace('\\', File.separatorChar);
					name = name.replace('/', File.separatorChar);

					File dir = resolveEntry(targetD, name);

					if (!dir.exists()) {
						dir.mkdirs(); // ignore errors
					}

				} // is dir...

			}

			// This pass lists directories and files, as canonical paths, in archive order.
			for (Enumeration<?> e = zipFileThe.getEntries(); e.hasMoreElements();) {

				ZipEntry entry = (ZipEntry) e.nextElement();

				String name = entry.getName();
				name = name.replace('\\', File.separatorChar);
				name = name.replace('/', File.separatorChar);

				if (entry.isDirectory()) {

					File dir = resolveEntry(targetD, name);

					if (!dir.exists()) {
						dir.mkdirs(); // ignore errors
					} else {
						// An existing plain file that has the name of a directory entry is
						// replaced by a directory.
						if (dir.isFile()) {
							dir.delete();
							dir.mkdirs();
						}
					}

					result.add(dir.getCanonicalPath());

					continue;

				}

				File nf = resolveEntry(targetD, name);

				// An existing directory in the place of a file entry is removed recursively first,
				// so the file can be written.
				if (nf.isDirectory()) {
					FileUtils.deleteDirectoryRecursive(nf.getCanonicalPath());
				}

				Throwable copyFailure = null;

				// The inner catch captures copy failures, so only a failure to open or close the
				// output file reaches the outer catch, which turns it into LockedFileException.
				try(FileOutputStream fileOutputStream = new FileOutputStream(nf, false)) {

					try {
						
						try(BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
							
							copyInputStream(zipFileThe.getInputStream(entry), bufferedOutputStream);

						}
						
					} catch (Throwable tt) {
						copyFailure = tt;
					}
					
				} catch (Throwable th1) {
					throw new LockedFileException(th1);
				}

				// The partly written file is deleted before the error is reported with the entry
				// name.
				if (copyFailure != null) {
					nf.delete();
					throw new IOException("Can't extract entry: " + name, copyFailure);
				}

				result.add(nf.getCanonicalPath());
			}

		}

		return result;

	}

	/**
	 * Deletes non available canonical paths.
	 * 
	 * @param canonical_names
	 * @param rootDir
	 */
	public void deleteFilesExcept(List<String> canonical_names, String rootDir) {

		File targetD = new File(rootDir);

		if (targetD.exists()) {
			if (targetD.isDirectory()) {

				// Subdirectories are pruned first. A directory is then deleted only if it ended up
				// empty and its canonical path is not listed. Unlisted files are deleted unless a
				// mask matches them. A failure on one entry is logged at level 3 and the loop
				// continues.
				File[] list = targetD.listFiles();

				for (int i = 0; i < list.length; i++) {
					try {
						String cname = list[i].getCanonicalPath();
						if (list[i].isDirectory()) {
							deleteFilesExcept(canonical_names, cname);
							// it's for empty dir deletion
							File[] rest = list[i].listFiles();
							if (rest != null && rest.length == 0) {
								// The membership test compares exact canonical path strings, as
								// unzip returns them.
								if (!canonical_names.contains(cname)) {
									list[i].delete();
								}
							}
						} else {
							// if file is not required then delete
							if (!canonical_names.contains(cname)) {
								if (!exceptMasks.isEmpty()) {

									boolean toSkip = false;

									Iterator<Pattern> it = exceptMasks.iterator();

									while (it.hasNext()) {

										Pattern p = it.next();

										String cpath = list[i].getCanonicalPath();
										Matcher m = p.matcher(cpath);

										if (m.matches()) {

											toSkip = true;

											break;

										} // if

									} // while

									if (toSkip)
										continue;

								} // if

								list[i].delete();
							}
						}
					} catch (Throwable tt) {
						RTLogger.print(3, "Can't delete file: " + list[i].getName());
					}
				}
			}
		}

	}

	/**
	 * Compares canonical paths after resolving "..", and appends a separator to the base so that a
	 * sibling such as "/out2" is not accepted for the base "/out". For example, "../etc/x" under
	 * "/out" resolves to "/etc/x" and is rejected.
	 */
	private static File resolveEntry(File targetD, String name) throws IOException {

		File f = new File(targetD, name);
		String base = new File(targetD, "").getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}

		return f;
	}

	/**
	 * Closes both streams when done. Because the method is synchronized, copies on the same ZIP
	 * instance run one at a time.
	 */
	private synchronized void copyInputStream(InputStream inp, OutputStream outp) throws IOException {
		
		try(var in = inp) {
			try(var out = outp) {
				
				byte[] buffer = new byte[64000];
				
				int len = 0;
				
				while ((len = in.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}
				
			}
		}
		
	}

	public boolean isForceAgentSpecificFilesProcessing() {
		return specificAgentID != null;
	}

	/**
	 * A null ID turns processing off. Any new setting clears the found flag, so
	 * isAgentSpecificFileFound refers only to packing done after this call.
	 */
	public void setForceAgentSpecificFilesProcessing(String agentID) {
		this.specificAgentID = agentID;
		this.isSpecificFound = false;
	}
	
	public boolean isAgentSpecificFileFound() {
		return isSpecificFound;
	}

}

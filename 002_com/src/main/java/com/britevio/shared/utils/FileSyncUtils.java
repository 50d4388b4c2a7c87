package com.britevio.shared.utils;

import com.britevio.log.RTLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides utilities methods for generating and verifying hierarchical 
 * digests. Uses shabal algorithm for generating the digests.
 * The default format for the formatting and parsing methods is: <br>
 * digest := list_of_entries <br>
 * entry := name new_line digest_data new_line <br>
 * digest_data := hash | list_of_entries <br>
 * hash := hexadecimal_representation_of_shabal_digest <br>
 * list_of_entries := entry | entry list_of_entries <br>
 * new_line := \n <br>
 * name := .*? <br>
 * <p>
 * The digests may be squashed, in that case every subdirectory appears as a 
 * single recursive hash instead of listing all its nested files and 
 * directories.
 * <p>
 * In order to allow for more adjustability some methods produce/consume the
 * digest as maps:  map<name, digest_data> <br>
 * name := .*? <br>
 * digest_data := {name to hash} <br>
 * hash := byte array | hexadecimal_string_representation
 */
public class FileSyncUtils
{
public static final String MARK_MODIFIED = "[M]";
public static final String MARK_ADDED = "[A]";
public static final String MARK_DELETED = "[D]";
public static final String MARK_CONFLICT = "[!]";
public static final String MARK_OK = "[OK]";

/**
 * These marker bytes are stored where a hash would go. Verification recognises a listed directory
 * or an empty root by their hex text, not by hashing anything.
 */
static final byte[] DIR_STUB = "<dir>".getBytes();
static final byte[] EMPTY_DIR_STUB = "<empty>".getBytes();

/**
 * Static fields initialise in textual order, so these must stay below DIR_STUB and EMPTY_DIR_STUB.
 * Moved above them, byteArray2Hex would receive null.
 */
final static String DIR_HASH = byteArray2Hex(DIR_STUB);
final static String EMPTY_DIR_HASH = byteArray2Hex(EMPTY_DIR_STUB);

// ---------------------- Unsquashed version methods ---------------------------

/**
 * Generates a formatted digest. <br>
 * The returned string can be used as an input for the verification methods in 
 * order to detect changes to the given file or directory structure. If the 
 * given file is an empty directory, the resulting digest will contain the 
 * hash of an empty folder. The given file should not be modified while 
 * collecting the hash, as this will lead to unreliable results.
 * @param f the file, based on which the digest needs to be generated
 * @return formatted digest; empty if the file does not exist
 * @throws Exception if something goes wrong with an IO operation during the 
 * hash collecting
 */
public static String getDigest (File f) throws Exception
{
	HashMap<String, byte[]> m = getDigestMap (f);
	return formatDigest (m);
}

/**
 * The single entry is keyed by fileName, and its hash covers the name bytes and then the content
 * bytes. This matches file2digest for a file with that name and content (default charset).
 */
public static String getDigest (String fileName, String content) throws Exception
{
	HashMap<String, byte[]> m = new HashMap<String, byte[]> ();
	Digest d = new Shabal256();
	m.put (fileName, string2digest (d, fileName, content));
	return formatDigest (m);
}
/**
 * Generates the digest for the given file. May return a map with multiple 
 * digests, if the given file is a directory. If the directory is empty, the
 * resulting digest will contain a special hash value. The result may be used 
 * for comparison against another
 * digest. The given file should not be modified while getting the hash. 
 * @param f the file, for which the digest needs to be generated
 * @return map with [name -> hash] pairs; empty if the file does 
 * not exist
 * @throws Exception if an IO error occurs during the hashes collection
 */
public static HashMap<String, byte[]> getDigestMap (File f) throws Exception
{
	HashMap<String, byte[]> m = new HashMap<String, byte[]> ();
	
	Digest d = new Shabal256();
	// A plain file yields one entry under its bare name, with no path.
	if (f.isFile ())	m.put (f.getName (), file2digest (d, f));
	else if (f.isDirectory ()) {
		File[] children = f.listFiles ();
		if (children != null) {
			// Anything that is not a regular file goes through collectDirDigest. Its entries carry
			// the "name/" prefix, so names from different levels cannot clash.
			for (File file : children) {
				if (file.isFile ()) m.put (file.getName (), file2digest (d, file));
				else m.putAll (collectDirDigest (file.getName () + "/", d, file));
			}
			// An empty directory becomes the single key "/" holding EMPTY_DIR_STUB. If listFiles
			// returns null, the map stays empty, just as for a missing file.
			if (children.length == 0) {String name = "/";m.put (name, EMPTY_DIR_STUB);}
		}
	}
	return m;
}

/**
 * The TreeMap returns names in sorted order, with each hash as a lowercase hex string.
 */
public static Map<String, String> formatDigestMap (
		Map<String, byte[]> digest)
{
	TreeMap<String, String> result = new TreeMap<String, String>();
	for (Map.Entry<String, byte[]> e: digest.entrySet())
		result.put (e.getKey (), byteArray2Hex (e.getValue ()));
	return result;
}

// -------------------- Squashed version methods ---------------------------
/**
 * Generates a formatted digest. The hash of every subdirectory is computed 
 * recursively over its whole contents. <br>
 * The returned string can be used as an input for the verification methods in 
 * order to detect changes to the given file or directory structure. If the 
 * given file is an empty directory, the resulting digest will contain the 
 * hash of an empty folder. The given file should not be modified while 
 * collecting the hash, as this will lead to unreliable results.
 * @param f the file, based on which the digest needs to be generated
 * @return formatted digest; empty if the file does not exist
 * @throws Exception if something goes wrong with an IO operation during the 
 * hash collecting
 */
public static String getShortDigest (File f) throws Exception
{
	HashMap<String, byte[]> m = getShortDigestMap (f);
	return formatDigest (m);
}

public static String getShortDigestPackages (File f) throws Exception
{
	HashMap<String, byte[]> m = getShortDigestMapPackages (f);
	return formatDigest (m);
}


/**
 * Generates the shortened version of the digest for the given file. May return a map with multiple 
 * digests, if the given file is a directory. If the directory is empty, the
 * resulting digest will contain a special hash value. The result may be used 
 * for comparison against another
 * digest. The given file should not be modified while getting the hash. 
 * @param f the file, for which the digest needs to be generated
 * @return map with [name -> hash] pairs; empty if the file does 
 * not exist
 * @throws Exception if an IO error occurs during the hashes collection
 */
public static HashMap<String, byte[]> getShortDigestMap (File f) throws Exception
{
	HashMap<String, byte[]> m = new HashMap<String, byte[]> ();
	
	Digest d = new Shabal256();
	if (f.isFile ()) m.put (f.getName (), file2digest (d, f));
	else if (f.isDirectory ()) {
		File[] children = f.listFiles ();
		if (children != null) {
			for (File file : children) {
				// A subdirectory becomes one "name/" entry holding its recursive hash.
				// verifyDirDigest recompares it because the value is not DIR_HASH.
				if (file.isFile ()) m.put (file.getName (), file2digest (d, file));
				else m.put (file.getName () + "/", dir2digest (d, file));
			}
			if (children.length == 0) {String name = "/";m.put (name, EMPTY_DIR_STUB);}
		}
	}
	return m;
}

// only the subdirectories of a directory are taken into account
public static HashMap<String, byte[]> getShortDigestMapPackages (File f) throws Exception
{
	HashMap<String, byte[]> m = new HashMap<String, byte[]> ();
	
	Digest d = new Shabal256();
	if (f.isFile ()) m.put (f.getName (), file2digest (d, f));
	else if (f.isDirectory ()) {
		File[] children = f.listFiles ();
		if (children != null) {
			for (File file : children) {
				if (!file.isFile ()) m.put (file.getName () + "/", dir2digest (d, file));
			}
			if (m.size() == 0) m.put ("/", EMPTY_DIR_STUB);
		}
	}
	return m;
}

// ---------------------- Verification methods ---------------------------

/**
 * Verifies the specified file or directory hierarchy, based on the input
 * digest; <br>
 * The given digest is expected in the format produced by the digest 
 * generation methods. <br>
 * The result will be a verification report, with one line per element, 
 * made of a verification note followed by the element name: <br>
 * verification_note := [OK] | [D] | [!] | [A] | [M]<br>
 * The possible notes are:<br>
 * - <code>[OK]</code> : the element has not been changed. If the verbose 
 *  parameter is <code>false</code> such element will not appear in the 
 *  result;
 *  - <code>[D]</code> : This element is in the digest, but has not been 
 *  found in <code>f</code> hierarchy;
 *  - <code>[!]</code> : The element is a directory, while the old digest 
 *  contains a file with the same name or vice versa;
 *  - <code>[A]</code> : The element was added to <code>f</code> hierarchy;
 *  - <code>[M]</code> : The element was changed. For a directory with a 
 *  recursive hash only the directory itself is reported;<br>
 *  <p>
 *  If the digest contains the empty directory marker, all the elements of 
 *  <code>f</code> are reported as added.
 * @param f file, based on which the <code>digest</code> is generated
 *  Note, that <code>f</code> should not be modified while verification is in 
 *  progress
 * @param digest original digest of the <code>f</code> hierarchy; 
 * it is convenient to get it with <code>getDigest</code> method. The hash is 
 * the hexadecimal string representation of the shabal digest of the element
 * with the name denoted previously.
 * @param verbose whether [OK] notes should be added to the result or not
 * @return formatted verification report of the <code>f</code> hierarchy;
 * @throws Exception if an IO error occurs during digest traversal of 
 * <code>f</code>'s hierarchy
 */
public static String verifyDigest (File f, 
		String digest, 
		boolean verbose) throws Exception
{
	HashMap<String, String> original = parseDigest (digest);
	// original is consumed as matching proceeds: each verify helper removes the keys it finds.
	// Whatever remains at the end is reported as deleted.
	HashMap<String, String> result = new HashMap<String, String>();
	
	// "/" is removed first so the empty-directory marker is never reported as a deleted element.
	String signature = original.remove ("/");
	if (signature != null) {
		// This is checked only when assertions are enabled. Otherwise any "/" value is treated as
		// the empty marker.
		assert (signature.equals (EMPTY_DIR_HASH));
		// A digest of an empty directory compared against a plain file is a conflict on "/".
		if (!f.isFile ()) {
			// the original directory was empty, so no hash collecting is 
			// needed: every present element is new
			File[] children = f.listFiles ();
			if (children != null) {
				for (File file : children) {
					String fn = file.getName ();
					if (file.isDirectory ()) fn += "/";
					result.put (fn, MARK_ADDED);
				}
			}
		}
		else result.put ("/", MARK_CONFLICT);
	}
	else {
		
		// One instance serves every entry. file2digest and dir2digest reset it before each hash.
		Digest d = new Shabal256();
		
		if (f.isFile ()) {
			result = verifyFileDigest (original, f.getName (), d, f);
		}
		else {
			File[] children = f.listFiles ();
			if (children != null) {
				for (File file : children) {
					if (file.isFile ()) {
						result.putAll (verifyFileDigest (
							original, file.getName (), d, file));
					}
					else {
						result.putAll (verifyDirDigest (
							original, file.getName (), d, file));
					}
				}
			}
		}
	}
	
	// add deleted elements
	for (String key: original.keySet ()) result.put (key, MARK_DELETED);
	
	return formatReport (result, verbose);
}

/**
 * Only subdirectories of f are compared. Plain-file entries in the digest are never matched, so
 * they remain in original and are reported as [D].
 */
public static String verifyDigestPackages (File f, 
		String digest, 
		boolean verbose) throws Exception
{
	HashMap<String, String> original = parseDigest (digest);
	HashMap<String, String> result = new HashMap<String, String>();
	
	String signature = original.remove ("/");
	if (signature != null) {
		assert (signature.equals (EMPTY_DIR_HASH));
		if (!f.isFile ()) {
			// the original directory was empty, so no hash collecting is 
			// needed: every present element is new
			File[] children = f.listFiles ();
			if (children != null) {
				for (File file : children) {
					String fn = file.getName ();
					if (file.isDirectory ()) fn += "/";
					result.put (fn, MARK_ADDED);
				}
			}
		}
		else result.put ("/", MARK_CONFLICT);
	}
	else {
		
		Digest d = new Shabal256();
		
		if (f.isFile ()) {
			result = verifyFileDigest (original, f.getName (), d, f);
		}
		else {
			File[] children = f.listFiles ();
			if (children != null) {
				for (File file : children) {
					if (!file.isFile ()) {
						result.putAll (verifyDirDigest (
							original, file.getName (), d, file));
					}
				}
			}
		}
	}
	
	// add deleted elements
	for (String key: original.keySet ()) result.put (key, MARK_DELETED);
	
	return formatReport (result, verbose);
}


// ----------------------------- Utility methods ------------------------------

/**
 * Computes the hash of the given file.
 * @param f an existing file; no subdirectories traversal is performed
 * @return hash of the given file
 * @throws Exception
 */
public static byte[] file2digest (Digest da, File f) throws Exception
{
	da = da.copy ();
	// The reset makes the result cover only this file's name and content. Renaming a file
	// therefore changes its hash even when the content is the same.
	da.reset ();
	updateDigest (da, f);
	return da.digest();
}

public static byte[] string2digest (Digest da, String name, String content) throws Exception
{
	da = da.copy ();
	da.reset ();
	// Name bytes go first, then content. Empty content adds nothing, matching updateDigest's skip
	// of zero-length files. Both use the platform default charset.
	da.update (name.getBytes ());
	
	if (content.length() != 0) {
		try (
			ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes ())) {
			updateDigest (da, bis);
		}
	}
	return da.digest();
}


/**
 * Updates the given Digest object with the name and the whole contents of 
 * <code>f</code>.
 * @param da digest algorithm object
 * @param f an existing file
 * @throws Exception if an IO exception occurs while copying / computing the 
 * digest of the file
 */
public static void updateDigest (Digest da, File f) throws Exception
{
	da.update(f.getName ().getBytes ());
	// For a zero-length file only the name is hashed and no stream is opened.
	if (f.length () == 0) return;
	try (
		FileInputStream fis = new FileInputStream (f);
		BufferedInputStream bis = new BufferedInputStream (fis)){
		updateDigest (da, bis);
	}
}

private static void updateDigest (Digest da, InputStream bis) throws IOException {
	// This is a 64 KiB read buffer. Only the first c bytes of each read are fed, so a short final
	// read adds no stale bytes.
	byte[] arr = new byte[65536];
	
	int c;
	while ((c = bis.read (arr)) != -1) da.update (arr, 0, c);
}

/**
 * Computes the recursive hash of the given directory.
 * @param dir an existing directory
 * @return hash of all files from subdirectories of <code>dir</code>
 * @throws Exception
 */
public static byte[] dir2digest (Digest da, File dir) throws Exception
{
	da = da.copy ();
	da.reset ();
	updateDigestRecursively (da, dir);
	
	return da.digest();
}

/**
 * Recursively updates the given Digest da with filenames and contents of all 
 * the files under <code>dir</code>.
 * @param da digest algorithm object
 * @param dir an existing directory
 * @throws Exception
 */
public static void updateDigestRecursively (Digest da, File dir) throws Exception
{
	// The trailing "/" keeps a directory apart from an empty file of the same name, and lets empty
	// subdirectories change the hash. For example, directory "a" holding empty file "b" feeds "a/"
	// and then "b".
	da.update ((dir.getName () + "/").getBytes ());
	String[] children = dir.list ();
	// If listing fails, the directory contributes only its name.
	if (children == null) return;
	// Sorting makes the recursive hash independent of the order in which the file system lists
	// entries.
	Arrays.sort (children);
	for (String name : children) {
		File f = new File (dir, name);
		if (f.isFile ()) {
			updateDigest (da, f);
		}
		else {
			updateDigestRecursively (da, f);
		}
	}
}

/**
 * Converts byte array into its hexadecimal representation. Hex digits: 0..f
 * @param hash byte array
 * @return hex string representation of the byte array
 */
public static String byteArray2Hex (byte[] hash)
{
	// Each byte becomes two lowercase hex digits, and negative bytes print unsigned: {0x0a, -1}
	// gives "0aff". An empty array gives "".
	String result = null;
	try (Formatter formatter = new Formatter ()) {
		for (byte b : hash) {
			formatter.format ("%02x", b);
		}
		result = formatter.toString ();
	}
	return result;
}

/**
 * Parses the first-level elements of the given digest into map of name -> 
 * hash string.<br>
 * The methods expects proper format of the digest.
 * @param digest formatted digest
 * @return map of name -> hash; 
 */
public static HashMap<String, String> parseDigest (String digest) 
{
	HashMap<String, String> result = new HashMap<String, String>(); 
	// first walk through the entries
	for (int i = digest.isEmpty () ? -1 : 0; i != -1;) {
		int start = i;
		// next find the end of a name
		int mid = digest.indexOf ('\n', start + 1);
		if (mid == -1) {
			RTLogger.print (3
					, new StringBuffer ("Malformed Digest: ").append (digest));
			throw new RuntimeException ("Malformed digest string: ");
		}
		
		// next find the end of a hash
		int end = digest.indexOf ('\n', mid + 1); 
		// The last hash may omit its trailing newline.
		if (end == -1) {
			end = digest.length ();
			i = -1;
		}
		else {
			// A trailing newline at the very end stops the loop instead of starting an empty
			// entry.
			if (end == digest.length() - 1) i = -1;
			else i = end + 1;
		}
		
		// construct the new entry
		String name = digest.substring (start, mid);
		String hash = digest.substring (mid + 1, end);
		// For a duplicate name, the later entry wins. A name containing '\n' splits into wrong
		// entries.
		result.put (name, hash);
	}
	return result;
}

// ------------------------- Auxiliary methods --------------------------------

/**
 * Handles verification of single file digest. If a directory
 * with the given name existed in the original digest, the method marks this 
 * as conflict. 
 * @param original original digest
 * @param name the name of the file being processed
 * @param algorithm digest algorithm
 * @param f the file
 * @return verification digest with file's type verified and a comment if issue is
 * found / file modify if the hashes do not match
 */
private static HashMap<String, String> verifyFileDigest (
		Map<String, 
		String> original, String name, Digest algorithm, File f) 
				throws Exception
{
	HashMap<String, String> result = new HashMap<String, String>();
	
	// The "name/" key is checked before "name" so a file that replaced a directory is reported as
	// a conflict. A digest holding both keys is rejected.
	String signature = original.remove (name + "/");
	// check for digital type mismatch
	if (signature != null) {
		// check for ambiguous data
		if (original.containsKey (name)) {
			throw new RuntimeException (
					"Invalid digest: ambiguous data for " + name);
		}
		result.put (name, MARK_CONFLICT);
		return result;
	}
	
	signature = original.remove (name);
	if (signature == null) {
		// the file is added, mark it appropriately
		result.put (name, MARK_ADDED);
	}
	// the file existed before, compare the hashes
	else {
		byte[] b = file2digest (algorithm, f);
		// The comparison is on exact strings, so an uppercase hex digest reads as modified.
		if (!signature.equals (byteArray2Hex (b))) {
			result.put (name, MARK_MODIFIED);
		}
		// this file is the same, just add an appropriate marker
		else result.put (name, MARK_OK);
	}
	return result;
}

/**
 * Handles verification of single directory digest. If a 
 * file with the given name existed in the original digest, the method marks 
 * this as conflict. If the directory is modified, this is signified only at 
 * the root level of the hierarchical digest (by computing the recursive hash
 * of the directory and comparing it against the original directory hash). 
 * @param original original digest
 * @param name the name of the directory being processed
 * @param algorithm digest algorithm
 * @param dir the directory, which is considered for verification
 * @return verification digest
 */
private static HashMap<String, String> verifyDirDigest (
		Map<String, String> original, 
		String name, 
		Digest algorithm, 
		File dir) throws Exception
{
	HashMap<String, String> result = new HashMap<String, String>();
	
	// A plain-file key under this name means a directory replaced a file. In that case any "name/"
	// key is left in original.
	String signature = original.remove (name);
	name += "/";
	if (signature != null) result.put (name, MARK_CONFLICT);
	else {
		signature = original.remove (name);
		if (signature != null) {
			// directory listed entry by entry, verify each of its elements
			if (signature.equals (DIR_HASH)) {
				result.put (name, MARK_OK);
				File[] children = dir.listFiles ();
				if (children != null) {
					for (File f: children) {
						if (f.isFile ()) {
							result.putAll (verifyFileDigest (
								original, name + f.getName (), algorithm, f));
						}
						else {
							result.putAll (verifyDirDigest (
								original, name + f.getName (), algorithm, f));
						}
					}
				}
			}
			else {
				// Any other value is a recursive hash from a squashed digest. The whole directory
				// is rehashed and reported only at this level.
				String actual = byteArray2Hex (dir2digest (algorithm, dir));
				if (actual == null || !actual.equals (signature)) 
					result.put (name, MARK_MODIFIED);
				else result.put (name, MARK_OK);
			}
		}
		else result.put (name, MARK_ADDED);
	}
	return result;
}

/**
 * Collects all the entries under 
 * the given directory, placing them into the map. All the entries will begin
 * with the given <code>name</code>.
 * @param name name which all the elements of the hierarchy should begin with;
 * must end with "/"
 * @param d the digest instance which will be used for digests computation
 * @param dir the directory, which's hierarchical digest is being computed
 * @return map of [name -> digest] pairs, where [name] contains the whole 
 * relative path of the nested element [name]; the map will contain a <code>
 * [name, DIR_STUB]</code> entry for every nested directory
 */
private static HashMap<String, byte[]> collectDirDigest (
		String name, Digest d, File dir) throws Exception
{
	assert (name.endsWith ("/"));
	
	HashMap<String, byte[]> m = new HashMap<String, byte[]>();
	// The directory enters itself with DIR_STUB so that empty subdirectories still appear and
	// verification knows to recurse. For example: "a/" -> DIR_STUB, "a/b.txt" -> hash.
	m.put (name, DIR_STUB);
	
	File[] children = dir.listFiles ();
	if (children != null) {
		for (File f: children) {
			// Nested files are hashed with their own name only, not their path.
			if (f.isFile ())  m.put (name + f.getName (), file2digest (d, f));
			else m.putAll (collectDirDigest (name + f.getName () + "/", d, f));
		}
	}
	return m;
}

// ----------------------- Formatting methods --------------------------------
/**
 * Formats verification report. <br>
 * The method just concatenates the entries in the verification data map to 
 * form a report whose lines are separated with newlines. Each line consists 
 * of the verification code followed by the element name:
 * <br>[OK] - nothing has changed for this line's element; such line will not 
 * appear in the result if the verbose parameter is <code>false</code>
 * <br>[D] - the element is deleted
 * <br>[!] - the element is a directory, while the old digest contains a file 
 * with the same name or vice versa
 * <br>[M] - the element is modified relatively to the reference version of the 
 * digest
 * <br>[A] - this element does not appear in the reference version of the 
 * digest and has been added
 * 
 * @param m map of name -> verification code
 * @param verbose whether to print [OK] lines or not
 * @return verification report
 */
public static String formatReport (Map<String, String> m, boolean verbose)
{
	// The 256 characters per entry is only an initial capacity.
	StringBuilder sb = new StringBuilder (m.size () * 256);
	
	for (Map.Entry<String, String> e: m.entrySet()) {
		if (!verbose && e.getValue ().equals (MARK_OK)) continue;
		// The mark and the name are joined with no separator, as in "[M]a.txt". Line order follows
		// the map's iteration order.
		sb.append (e.getValue ()).append (e.getKey ()).append ('\n');
	}
	
	return sb.toString ();
}

/**
 * Formats the hierarchical digest in the following format: <br>
 * digest := list_of_entries <br>
 * entry := name new_line digest_data new_line <br>
 * digest_data := hash | list_of_entries <br>
 * hash := hexadecimal_representation_of_shabal_digest <br>
 * list_of_entries := entry | entry list_of_entries <br>
 * new_line := \n <br>
 * name := .*? <br>
 * @param m map of:name -> digest of name
 * @return string with formatted digest
 */
public static String formatDigest(Map<String, byte[]> m)
{
	// Entry order follows the map's iteration order. parseDigest does not depend on it.
	StringBuilder sb = new StringBuilder (m.size () * 256);
	for (Map.Entry<String, byte[]> e: m.entrySet()) {
		sb.append (e.getKey ()).append ('\n')
			.append (byteArray2Hex (e.getValue ())).append ('\n');
	}
	return sb.toString ();
}

}

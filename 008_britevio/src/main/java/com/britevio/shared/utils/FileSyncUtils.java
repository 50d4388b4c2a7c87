/*
 * Builds and checks text digests of a file or directory tree, using Shabal256 hashes that also
 * cover file names. getDigest and getShortDigest walk the tree, collect a map from relative path
 * to hash bytes, and write it through formatDigest as alternating name and hex lines. verifyDigest
 * reads such text back with parseDigest and walks the current tree through verifyFileDigest and
 * verifyDirDigest. Each check removes its entry from the shared parsed map, so whatever is left at
 * the end is reported as deleted. Subdirectory keys end with "/", and the hash stored for a
 * directory tells the checker whether to descend or to compare one hash for the whole subtree.
 */
package com.britevio.shared.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class FileSyncUtils {

	public static final String MARK_MODIFIED = "[M]";
	public static final String MARK_ADDED = "[A]";
	public static final String MARK_DELETED = "[D]";
	public static final String MARK_CONFLICT = "[!]";
	public static final String MARK_OK = "[OK]";

	static final byte[] DIR_STUB = "<dir>".getBytes();
	static final byte[] EMPTY_DIR_STUB = "<empty>".getBytes();

	/**
	 * In a full digest every directory line carries this hex text instead of a real hash;
	 * verifyDirDigest compares against it to choose between descending into the directory and
	 * comparing a short directory hash.
	 */
	static final String DIR_HASH = byteArray2Hex(DIR_STUB);
	static final String EMPTY_DIR_HASH = byteArray2Hex(EMPTY_DIR_STUB);

	public static String getDigest(File f) throws Exception {
		HashMap<String, byte[]> m = new HashMap<String, byte[]>();
		Digest d = new Shabal256();
		if (f.isFile()) {
			// A single file is keyed by its bare name; since the name is also hashed, renaming the
			// file changes its hash as well.
			m.put(f.getName(), file2digest(d, f));
		} else if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isFile()) {
						m.put(child.getName(), file2digest(d, child));
					} else {
						// Subdirectories are expanded entry by entry, with keys such as "sub/" and
						// "sub/a.txt", so a later check can report each nested file separately.
						m.putAll(collectDirDigest(child.getName() + "/", d,
								child));
					}
				}
				// An empty root directory gets the "/" key so the digest is not empty;
				// verifyDigest treats that key as the empty-directory case.
				if (children.length == 0) {
					m.put("/", EMPTY_DIR_STUB);
				}
			}
		}
		// Line order follows HashMap iteration and may differ between runs; parseDigest and
		// verifyDigest do not depend on order.
		return formatDigest(m);
	}

	public static String getShortDigest(File f) throws Exception {
		HashMap<String, byte[]> m = new HashMap<String, byte[]>();
		Digest d = new Shabal256();
		if (f.isFile()) {
			m.put(f.getName(), file2digest(d, f));
		} else if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isFile()) {
						m.put(child.getName(), file2digest(d, child));
					} else {
						// Each subdirectory becomes one line, keyed with a trailing "/", hashing
						// its whole sorted subtree; verifyDirDigest recognises this because the
						// value differs from DIR_HASH.
						m.put(child.getName() + "/", dir2digest(d, child));
					}
				}
				if (children.length == 0) {
					m.put("/", EMPTY_DIR_STUB);
				}
			}
		}
		return formatDigest(m);
	}

	public static String verifyDigest(File f, String digest, boolean verbose)
			throws Exception {
		HashMap<String, String> original = parseDigest(digest);
		HashMap<String, String> result = new HashMap<String, String>();

		// Removing "/" first keeps it from being reported as deleted at the end.
		String signature = original.remove("/");
		if (signature != null) {
			// there should be the empty dir, or this is malformed digest
			assert signature.equals(EMPTY_DIR_HASH);

			if (f.isFile()) {
				// create our own version of digest for this situation
				result.put("/", MARK_CONFLICT);
			} else {
				File[] children = f.listFiles();
				if (children != null) {
					for (File child : children) {
						String name = child.getName();
						if (child.isDirectory()) {
							name += "/";
						}
						// The recorded directory was empty, so each entry found now is new.
						result.put(name, MARK_ADDED);
					}
				}

			}

		} else {
			Digest d = new Shabal256();
			if (f.isFile()) {
				// A root file is checked under its bare name, matching the key getDigest writes
				// for a single file.
				result = verifyFileDigest(original, f.getName(), d, f);
			} else {
				File[] children = f.listFiles();
				if (children != null) {
					for (File child : children) {
						if (child.isFile()) {
							result.putAll(verifyFileDigest(original, child
									.getName(), d, child));
						} else {
							// verify dirs
							result.putAll(verifyDirDigest(original, child
									.getName(), d, child));
						}
					}
				}
			}
		}

		// mark remaining non-visited enties as [D]eleted
		for (String key : original.keySet()) {
			// Each check removes the keys it matched, so the keys left here exist only in the old
			// digest.
			result.put(key, MARK_DELETED);
		}
		return formatReport(result, verbose);
	}

	public static byte[] file2digest(Digest algorithm, File file)
			throws Exception {
		// Works on the copy returned by copy(), reset so each file hash starts from an empty
		// state; callers reuse one Digest for many files.
		algorithm = algorithm.copy();

		algorithm.reset();
		updateDigest(algorithm, file);
		return algorithm.digest();
	}

	public static void updateDigest(Digest algorithm, File file)
			throws Exception {
		// включаем в контрольную сумму имя файла. сделано чтобы в хэше
		// был отражен переезд файла
		algorithm.update(file.getName().getBytes());

		// An empty file is never opened; its hash covers only its name bytes, taken in the
		// platform default charset.
		if (file.length() == 0) {
			// а здесь не обновляем, в хэше остается только имя
			return;
		}

		// сюда дошли значит у нас есть хоть один байт
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		try {
			byte[] arr = new byte[65536];
			int count;
			while ((count = bis.read(arr)) != -1) {
				algorithm.update(arr, 0, count);
			}
		} finally {
			bis.close();
		}
	}

	/**
	 * calculate digest for directory
	 */
	public static byte[] dir2digest(Digest algorithm, File dir) throws Exception {
		algorithm = algorithm.copy();
		algorithm.reset();
		updateDigestRecursively(algorithm, dir);
		return algorithm.digest();
	}

	/**
	 * update digest with directory contents, children in sorted order
	 */
	public static void updateDigestRecursively(Digest algorithm, File dir) throws Exception {
		// The directory name goes in first with a trailing "/", so renaming the directory, or
		// turning a file into a directory, changes the hash.
		algorithm.update((dir.getName() + "/").getBytes());

        String[] children = dir.list();
        if (children != null) {
            // Sorting makes the hash independent of the order the file system lists entries.
            Arrays.sort(children);
            for (String name : children) {
                File f = new File(dir, name);
                // Anything that is not a regular file is hashed as a directory; for a path that
                // list() cannot read, only its name is hashed.
                if (f.isFile()) {
				    updateDigest(algorithm, f);
                } else {
                    updateDigestRecursively(algorithm, f);
                }
            }
        }
	}

	public static String byteArray2Hex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// Formatter prints a negative byte as unsigned, so (byte) -1 becomes "ff" and each
			// byte always yields two characters.
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

    private static HashMap<String, String> parseDigest(String digest) {
		HashMap<String, String> result = new HashMap<String, String>();
		// Expects name and hash on alternating lines. Example: "a\nff\nb\n00\n" parses to {a=ff,
		// b=00}, and the last pair stops at the trailing newline. "" gives an empty map; any other
		// string without a newline throws.
		for (int i = digest.isEmpty() ? -1 : 0; i != -1;) {
			int start = i;
			// Searching from start + 1 expects the name to be at least one character long.
			int mid = digest.indexOf('\n', start + 1);
			if (mid == -1) {
				throw new RuntimeException("Malformed digest string");
			}
			int end = digest.indexOf('\n', mid + 1);
			if (end == -1) {
				end = digest.length();
				i = -1;
			} else if (end == digest.length() - 1) {
				i = -1;
			} else {
				i = end + 1;
			}
			String name = digest.substring(start, mid);
			String hash = digest.substring(mid + 1, end);
			result.put(name, hash);
		}
		return result;
	}

	private static HashMap<String, String> verifyFileDigest(
			HashMap<String, String> original, String name, Digest algorithm,
			File f) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		String signature;
		// A key with "/" means the path was a directory when the digest was made but is a file
		// now.
		signature = original.remove(name + "/");
		if (signature != null) {
			// signature is dir
			if (original.containsKey(name)) {
				// The same path recorded both as a file and as a directory cannot be resolved, so
				// the check stops.
				throw new RuntimeException(
						"Invalid digest: ambiguous data for " + name);
			}
			// create our own version of digest for this situation
			result.put(name, MARK_CONFLICT);
			return result;
		} else {
			// signature is file
			signature = original.remove(name);
			if (signature == null) {
				result.put(name, MARK_ADDED);
			} else {
				byte[] b = file2digest(algorithm, f);
				if (!signature.equals(byteArray2Hex(b))) {
					result.put(name, MARK_MODIFIED);
				} else {
					result.put(name, MARK_OK);
				}

			}
		}
		return result;
	}

	private static HashMap<String, String> verifyDirDigest(
			HashMap<String, String> original, String name, Digest algorithm,
			File dir) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		String signature;
		// A key without "/" means the path was a file when the digest was made but is a directory
		// now.
		signature = original.remove(name);
		name = name + "/";
		if (signature != null) {
			// signature is a file
			result.put(name, MARK_CONFLICT);
			return result;
		} else {
			signature = original.remove(name);
			if (signature == null) {
				result.put(name, MARK_ADDED);
			} else if (signature.equals(DIR_HASH)) {
				result.put(name, MARK_OK);
				// verify each dir child
				File[] children = dir.listFiles();
                if (children != null) {
                    for (File f : children) {
                        if (f.isFile()) {
                            result.putAll(verifyFileDigest(original, name + f
                                    .getName(), algorithm, f));
                        } else {
                            result.putAll(verifyDirDigest(original, name + f
                                    .getName(), algorithm, f));
                        }
                    }
                }
			} else {
				// calculate short digest of dir
				String actual = byteArray2Hex(dir2digest(algorithm, dir));
				if (actual.equals(signature)) {
					result.put(name, MARK_OK);
				} else {
					result.put(name, MARK_MODIFIED);
				}
			}
		}
		return result;
	}

	/**
	 * add file and dir digest with key names to map
	 */
	private static HashMap<String, byte[]> collectDirDigest(String name,
			Digest d, File dir) throws Exception {
		assert name.endsWith("/");

		HashMap<String, byte[]> m = new HashMap<String, byte[]>();
		// The directory gets its own entry even when it has no children, so an empty subdirectory
		// still appears in the digest.
		m.put(name, DIR_STUB);
		File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isFile()) {
                    m.put(name + f.getName(), file2digest(d, f));
                } else {
                    m.putAll(collectDirDigest(name + f.getName() + "/", d, f));
                }
            }
        }
		return m;
	}

	private static String formatReport(HashMap<String, String> m,
			boolean verbose) {
		StringBuilder sb = new StringBuilder(m.size() * 256);
		for (Map.Entry<String, String> e : m.entrySet()) {
			if ((!verbose) && e.getValue().equals(MARK_OK)) {
				continue;
			}
			// The mark comes directly before the path, for example "[M]sub/a.txt"; without
			// verbose, "[OK]" lines are left out.
			sb.append(e.getValue()).append(e.getKey()).append('\n');
		}
		return sb.toString();
	}

	private static String formatDigest(HashMap<String, byte[]> m) {
		StringBuilder sb = new StringBuilder(m.size() * 256);
		for (Map.Entry<String, byte[]> e : m.entrySet()) {
			sb.append(e.getKey()).append('\n').append(byteArray2Hex(e.getValue()))
					.append('\n');
		}
		return sb.toString();
	}
}

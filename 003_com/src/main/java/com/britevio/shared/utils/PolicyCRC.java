/*
 * Computes a checksum of a text file line by line, skipping each line that contains any of a set
 * of marker strings (by default only POLICY_VERSION), so files that differ only in such lines get
 * the same value. The long variants feed the trimmed lines into CRC32. The String variants feed
 * them into an MD5 digest and hex-encode it through ShabalUtils.getHex. Any failure while reading
 * is caught, and the checksum keeps its initial value.
 */
package com.britevio.shared.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.CRC32;

public class PolicyCRC {

	private static Set<String> IGNORE_POLICY_VERSION = new HashSet<String>();
	static {
		IGNORE_POLICY_VERSION.add("POLICY_VERSION");
	}

	public static long doChecksum(String filePath) {
		return doChecksumCRC32(new File(filePath));
	}

	public static long doChecksumCRC32(File file) {
		return PolicyCRC.doChecksumCRC32(file, IGNORE_POLICY_VERSION);
	}

	public static long doChecksumCRC32(File file, Collection<String> ignoreLines) {
		long checksum = 0L;
		CRC32 cksum = new CRC32();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			// Read data and update CRC32
			String line = null;
			while ((line = br.readLine()) != null) {
				boolean ignoreThisLine = false;
				for (String s : ignoreLines) {
					// This is a substring match: with the default set, both "POLICY_VERSION=3" and
					// "# old POLICY_VERSION" are skipped whole.
					if (line.contains(s)) {
						ignoreThisLine = true;
					}
				}
				if (ignoreThisLine)
					continue;
				line = line.trim().replaceAll("[\r\n]", "");
				// Line breaks never reach the checksum and lines are joined without a separator,
				// so lines "ab","c" and "a","bc" give the same value; getBytes uses the platform
				// default charset.
				cksum.update(line.getBytes());
			}
			// Only reached after the whole file was read; on any earlier exception checksum stays
			// 0.
			checksum = cksum.getValue();
		} catch (Throwable e) {
		} finally {
			// readers should be closed at end of try-catch
			if (br != null) {
				try {
					br.close();
				} catch (Throwable ignore) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (Throwable ignore) {
				}
			}
		}
		return checksum;
	}

	public static String doChecksum(File file) {
		return PolicyCRC.doChecksum(file, IGNORE_POLICY_VERSION);
	}

	public static String doChecksum(File file, Collection<String> ignoreLines) {
		String checksum = "";
		MD5 cksum = new MD5();
		FileReader in = null;
		BufferedReader br = null;
		try {
			in = new FileReader(file);
			br = new BufferedReader(in);
			// Read data and update MD5
			String line = null;
			while ((line = br.readLine()) != null) {
				boolean ignoreThisLine = false;
				for (String s : ignoreLines) {
					if (line.contains(s)) {
						ignoreThisLine = true;
					}
				}
				if (ignoreThisLine)
					continue;
				line = line.trim().replaceAll("[\r\n]", "");
				cksum.update(line.getBytes());
			}
			checksum = ShabalUtils.getHex(cksum);
		} catch (Throwable e) {
		} finally {
			// readers should be closed at end of try-catch
			if (br != null) {
				try {
					br.close();
				} catch (Throwable ignore) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
			}
		}
		return checksum;
	}
}

package com.britevio.shared.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Formatter;

public class ShabalUtils {

	/**
	 * Hashes the directory name, then each entry in listFiles order, recursing into
	 * subdirectories. The digest therefore depends on names and on that listing order, not only on
	 * file contents.
	 */
	public static void processDirectory(File dir, Digest algorithm) throws Exception {
		algorithm.update(dir.getName().getBytes());
		File[] list = dir.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory())
				processDirectory(list[i], algorithm);
			else
				updateDisgest(algorithm, list[i]);
		}
	}

	public static void updateDisgest(Digest algorithm, File file) throws Exception {
		// The name is hashed before the length check, so an empty file still changes the digest.
		algorithm.update(file.getName().getBytes());
		if (file.length() == 0)
			return; // do not need to update Digest cause we have none
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			byte[] arr = new byte[65536];
			int count = -1;
			// Read data and update...
			while ((count = bis.read(arr)) != -1) {
				// Only the count bytes actually read are hashed, because the last read can fill
				// the 64 KiB buffer only partly.
				algorithm.update(arr, 0, count);
			}
		} finally {
			// fis should be closed at end of try-catch
			if (bis != null) {
				try {
					bis.close();
				} catch (Throwable ignore) {
					// ignore any errors here
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable ignore) {
					// ignore any errors here
				}
			}
		}
	}

	/**
	 * Returns the Hex string that is representing a mathematical byte[] array
	 */
	private static String byteArray2Hex(byte[] hash) {
		Formatter formatter = null;
		String result = null;
		try {
			formatter = new Formatter();
			for (byte b : hash) {
				// Each byte becomes two lowercase hex digits. A negative byte prints unsigned,
				// e.g. (byte)-1 gives "ff", so a 32-byte hash gives 64 characters.
				formatter.format("%02x", b);
			}
			result = formatter.toString();
		} finally {
			if (formatter != null) {
				try {
					formatter.close();
				} catch (Throwable ignore) {
					// ignore any errors here
				}
			}
		}
		return result;
	}

	/**
	 * Gets digest from Digest algorithm implementation and returns it as hex
	 * string
	 */
	public static String getHex(Digest algorithm) {
		byte[] hash = algorithm.digest();
		return byteArray2Hex(hash);
	}

	/**
	 * Closing the wrapper also closes the caller's stream.
	 */
	public static void updateDisgest(Digest algorithm, InputStream is) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] arr = new byte[65536];
		int count = -1;
		// Read data and update...
		while ((count = bis.read(arr)) != -1) {
			algorithm.update(arr, 0, count);
		}
		bis.close();
	}

	/**
	 * Same as updateDisgest(Digest, InputStream), but the stream is not closed and stays owned by
	 * the caller.
	 */
	public static void updateDisgestKSO(Digest algorithm, InputStream is) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] arr = new byte[65536];
		int count = -1;
		// Read data and update, the stream is left open
		while ((count = bis.read(arr)) != -1) {
			algorithm.update(arr, 0, count);
		}
	}

	/**
	 * Returns new Shabal-256 hashcode (256 bit) as hex string
	 */
	public static String getShabal256Hex(File file) throws Exception {
		Shabal256 sh256 = new Shabal256();
		updateDisgest(sh256, file);
		String hexString = getHex(sh256);
		return hexString;
	}

	/**
	 * Returns a Shabal-256 (256 bit) hex string for the specified dir,
	 * including all subdirs
	 */
	public static String getShabal256Hex4Dir(File dir) throws Exception {
		Shabal256 sh256 = new Shabal256();
		processDirectory(dir, sh256);
		String hexString = getHex(sh256);
		return hexString;
	}

	/**
	 * Get an MD5 Disgest string for a file
	 */
	public static String getMD5Hex(File file) throws Exception {
		MD5 md5 = new MD5();
		updateDisgest(md5, file);
		String hexString = getHex(md5);
		return hexString;
	}

	/**
	 * Get an MD5 Disgest string for a directory, including all subdirs
	 */
	public static String getMD5Hex4Dir(File dir) throws Exception {
		MD5 md5 = new MD5();
		processDirectory(dir, md5);
		String hexString = getHex(md5);
		return hexString;
	}

	/**
	 * Get an MD5 Disgest string for a string
	 */
	public static String getMD5(String data) throws Exception {
		MD5 md5 = new MD5();
		md5.update(data.getBytes());
		String hexString = getHex(md5);
		return hexString;
	}
}

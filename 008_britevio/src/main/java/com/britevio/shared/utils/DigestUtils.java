package com.britevio.shared.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

public class DigestUtils {
	/**
	 * проходим по директории, хэшируя все файлы
	 * 
	 * @param aDir
	 * @param algorithm
	 * @throws Exception
	 */
	public static void processDirectory(File aDir, Digest algorithm)
			throws Exception {
		// The directory name goes in before its entries, so renaming a directory changes the hash
		// even when its files are unchanged.
		algorithm.update(aDir.getName().getBytes());
		File[] list = aDir.listFiles();
		if (list == null) {
			throw new IOException("Cannot list directory: " + aDir);
		}
		Arrays.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				processDirectory(list[i], algorithm);
			} else {
				updateDigest(algorithm, list[i]);
			}
		}
	}

	/**
	 * 
	 * @param algorithm
	 * @param file
	 * @throws Exception
	 */
	public static void updateDigest(Digest algorithm, File file)
			throws Exception {
		// включаем в контрольную сумму имя файла. сделано чтобы в хэше
		// был отражен переезд файла
		algorithm.update(file.getName().getBytes());
		// An empty file contributes only its name, and no stream is opened for it.
		if (file.length() == 0) {
			return;
		}

		FileInputStream fis = new FileInputStream(file);
		try {
			updateDisgestKSO(algorithm, fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * считает хэш по файлу заданным алгоритмом
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static byte[] file2digest(Digest algorithm, File file)
			throws Exception {
		// Hashing runs on a reset copy, so the result covers only this file's name and content,
		// not whatever the passed digest already held.
		algorithm = algorithm.copy();

		algorithm.reset();
		// включаем в контрольную сумму имя файла. сделано чтобы в хэше
		// был отражен переезд файла
		algorithm.update(file.getName().getBytes());

		if (file.length() == 0) {
			// а здесь не обновляем, просто вернем дайджест для имени
			return algorithm.digest();
		}

		// сюда дошли значит у нас есть хоть один байт

		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		try {
			byte[] arr = new byte[65536];
			int count = -1;
			while ((count = bis.read(arr)) != -1) {
				algorithm.update(arr, 0, count);
			}
		} finally {
			bis.close();
		}
		// завершаем
		return algorithm.digest();
	}

	/**
	 * преобразует байтовый массив в hex строку
	 * 
	 * @param hash
	 * @return
	 */
	public static String byteArray2Hex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// For a byte, %02x gives two lowercase hex digits, with negative values taken as
			// unsigned: (byte) -1 becomes "ff". The output is 2 * hash.length characters, or ""
			// for an empty array.
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * получает шестнадцатеричную контрольную сумму из произвольного алгоритма
	 * 
	 * @param algorithm
	 * @return
	 */
	public static String getHex(Digest algorithm) {
		// The whole digest result is hex-encoded, e.g. 32 bytes give 64 characters.
		byte[] hash = algorithm.digest();
		return byteArray2Hex(hash);
	}

	/**
	 * обновляет хэш посредством произвольного алгоритма,
	 * принимает в качестве входных данных InputStream
	 * 
	 * @param algorithm
	 * @param is
	 * @throws Exception
	 */
	public static void updateDisgest(Digest algorithm, InputStream is)
			throws Exception {
		// Closing the buffered wrapper also closes the passed stream.
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] arr = new byte[65536];
		int count = -1;
		while ((count = bis.read(arr)) != -1) {
			algorithm.update(arr, 0, count);
		}
		bis.close();
	}
	
	/**
	 * то же что и выше, но поток не закрывается
	 * 
	 * @param algorithm
	 * @param is
	 * @throws Exception
	 */
	public static void updateDisgestKSO(Digest algorithm, InputStream is)
			throws Exception {
		// Reads to end of stream but leaves the passed stream open for the caller.
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] arr = new byte[65536];
		int count = -1;
		while ((count = bis.read(arr)) != -1) {
			algorithm.update(arr, 0, count);
		}
	}

	/**
	 * считает shabal-256 хэш по файлу
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static String getShabal256Hex(File file) throws Exception {
		Shabal256 sh256 = new Shabal256();
		// The file name is part of the hash, so equal content under different names gives
		// different hex.
		updateDigest(sh256, file);
		return getHex(sh256);
	}

	/**
	 * считает shabal-256 хэш по папке
	 * 
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static String getShabal256Hex4Dir(File dir) throws Exception {
		Shabal256 sh256 = new Shabal256();
		processDirectory(dir, sh256);
		return getHex(sh256);
	}

	/**
	 * считает md5 хэш по файлу
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static String getMD5Hex(File file) throws Exception {
		MD5 md5 = new MD5();
		updateDigest(md5, file);
		return getHex(md5);
	}

	/**
	 * считает md5 хэш по папке
	 * 
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static String getMD5Hex4Dir(File dir) throws Exception {
		MD5 md5 = new MD5();
		processDirectory(dir, md5);
		return getHex(md5);
	}

}

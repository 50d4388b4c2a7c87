/*
 * Computes hash strings for files, directory trees, streams and strings by feeding bytes into a
 * Digest and turning the result into lowercase hex. Each get*Hex method creates a new Shabal256 or
 * MD5 digest, feeds it and then calls getHex. Directory hashing recurses, feeding each entry's
 * name before its content, so renames change the hash.
 */
package com.britevio.shared.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

public class ShabalUtils
{
  /**
   * Feeds in the directory name, then each entry in name order, recursing into subdirectories.
   * dir must be a readable directory.
   */
  public static void processDirectory(final File dir, final Digest algorithm) throws Exception
  {
    algorithm.update(dir.getName().getBytes());
    final File[] list = dir.listFiles();
    if (list == null) throw new IOException("Cannot list directory: " + dir);
    // Sorting by name makes the hash independent of the order listFiles returns.
    Arrays.sort(list, Comparator.comparing(File::getName));
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].isDirectory())
      {
        processDirectory(list[i], algorithm);
      }
      else
      {
        updateDisgest(algorithm, list[i]);
      }
    }

  }

  public static void updateDisgest(final Digest algorithm, final File file)
      throws Exception
  {
    algorithm.update(file.getName().getBytes());
    // For an empty file only its name is fed, and no stream is opened.
    if (file.length() == 0) return;
    try(FileInputStream fis = new FileInputStream(file);
         BufferedInputStream bis = new BufferedInputStream(fis)
    ) {
        // Reads 64 KiB at a time and feeds only the bytes actually read.
        final byte[] arr = new byte[65536];
        int count = -1;
        while ((count = bis.read(arr)) != -1) {
          algorithm.update(arr, 0, count);
        }
    }
  }

  private static String byteArray2Hex(final byte[] hash)
  {
    Formatter formatter = null;
    String result = null;
    try
    {
      formatter = new Formatter();
      for (final byte b : hash)
      {
        // Gives two hex digits per byte, with negatives taken as unsigned: byte 10 becomes "0a"
        // and byte -1 becomes "ff".
        formatter.format("%02x", Byte.valueOf(b));
      }
      result = formatter.toString();
    }
    finally
    {
      if (formatter != null)
      {
        try { formatter.close(); } catch (final Throwable e) {}
      }
    }
    return result;
  }

  public static String getHex(final Digest algorithm)
  {
    final byte[] hash = algorithm.digest();
    return byteArray2Hex(hash);
  }

  public static void updateDisgest(final Digest algorithm, final InputStream is)
      throws Exception
  {
    final BufferedInputStream bis = new BufferedInputStream(is);
    final byte[] arr = new byte[65536];
    int count = -1;
    while ((count = bis.read(arr)) != -1) {
      algorithm.update(arr, 0, count);
    }
    // Closing the buffer also closes the caller's stream; updateDisgestKSO skips this step.
    bis.close();
  }
  
  // Same as updateDisgest, but leaves the stream open
  public static void updateDisgestKSO(final Digest algorithm, final InputStream is)
      throws Exception
  {
    // The wrapper is not closed, so the caller's stream stays open after being read to its end.
    final BufferedInputStream bis = new BufferedInputStream(is);
    final byte[] arr = new byte[65536];
    int count = -1;
    while ((count = bis.read(arr)) != -1)
    {
      algorithm.update(arr, 0, count);
    }
  }

  public static String getShabal256Hex(final File file) throws Exception
  {
    final Shabal256 sh256 = new Shabal256();
    updateDisgest(sh256, file);
    return getHex(sh256);
  }

  public static String getShabal256Hex4Dir(final File dir) throws Exception
  {
    final Shabal256 sh256 = new Shabal256();
    processDirectory(dir, sh256);
    return getHex(sh256);
  }

  public static String getMD5Hex(final File file) throws Exception
  {
    final MD5 md5 = new MD5();
    updateDisgest(md5, file);
    return getHex(md5);
  }

  public static String getMD5Hex4Dir(final File dir) throws Exception
  {
    final MD5 md5 = new MD5();
    processDirectory(dir, md5);
    return getHex(md5);
  }

  public static String getMD5(final String data) throws Exception
  {
    final MD5 md5 = new MD5();
    md5.update(data.getBytes());
    return getHex(md5);
  }

}

package com.britevio.shared.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

public class PolicyCRC {

  /**
   * Lines containing POLICY_VERSION are left out, so a version bump alone does not change the
   * checksum.
   */
  private static Set<String> IGNORE_POLICY_VERSION = new HashSet<>();

  static {
    IGNORE_POLICY_VERSION.add("POLICY_VERSION");
  }

  /**
   * Calculates the CRC32 checksum for a file.
   *
   * @param filePath the path to the file to checksum
   * @return CRC32 value of the file content
   */
  public static long doChecksum(final String filePath) {
    // A path string gives the CRC32 value, while the File overload named doChecksum gives an MD5
    // hex string.
    return doChecksumCRC32(new File(filePath));
  }


  /**
   * Calculates the CRC32 checksum for a file.
   *
   * @param file file to checksum
   * @return CRC32 value of the file content
   */
  public static long doChecksumCRC32(final File file) {
    return doChecksumCRC32(file, IGNORE_POLICY_VERSION);
  }

  /**
   * Calculates the CRC32 checksum for a file, skipping lines that contain
   * any of the given strings.
   *
   * @param file file to checksum
   * @return CRC32 value of the file content
   */
  public static long doChecksumCRC32(final File file, final Collection<String> ignoreLines )  {
    // Stays 0 if anything fails, such as a missing or unreadable file.
    long checksum = 0;
    final CRC32 cksum = new CRC32();

    // FileReader and getBytes use the platform default charset, so the same file can give a
    // different checksum under another default.
    try (FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr))
    {
      String line;
      // Each line is trimmed and its terminator dropped, so CRLF versus LF and indentation do not
      // change the result. Lines are fed with no separator, so only the joined text counts.
      while ((line = br.readLine()) != null) {
        boolean ignoreThisLine = false;
        for (final String s : ignoreLines) {
          if (line.contains(s)) {
            ignoreThisLine = true;
            break;
          }
        }
        if (!ignoreThisLine) {
          line = line.trim().replaceAll("[\r\n]", "");
          cksum.update(line.getBytes());
        }
      }
      checksum = cksum.getValue();
    } catch (final Throwable e) {
    }
    return checksum;
  }

  /**
   * Calculates the MD5 checksum for a file.
   *
   * @param file file to check
   * @return MD5 string for file content
   */
  public static String doChecksum(final File file) {
    return doChecksum(file, IGNORE_POLICY_VERSION);
  }

  /**
   * Calculates the MD5 checksum for a file, skipping lines that contain
   * any of the given strings.
   *
   * @param file file to check
   * @return MD5 string for file content
   */
  public static String doChecksum(final File file,
                                  final Collection<String> ignoreLines ) {
    // Stays empty if anything fails, such as a missing or unreadable file.
    String checksum = "";
    final MD5 cksum = new MD5();

    try (FileReader in = new FileReader(file);
        BufferedReader br = new BufferedReader(in))
    {
      String line;
      while ((line = br.readLine()) != null) {
        boolean ignoreThisLine = false;
        for (final String s : ignoreLines) {
          if (line.contains(s)) {
            ignoreThisLine = true;
            break;
          }
        }
        if (!ignoreThisLine) {
          line = line.trim().replaceAll("[\r\n]", "");
          cksum.update(line.getBytes());
        }
      }
      checksum = ShabalUtils.getHex(cksum);
    } catch (final Throwable e) {
    }
    return checksum;
  }
}

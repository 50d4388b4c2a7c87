/*
 * Loads a hosts-style file into an alias-to-canonical-name map and answers lookups against it,
 * optionally lowercasing names on both load and lookup. Lookups take the read lock, while reload
 * and getFileContent take the write lock, so a lookup never sees a half-rebuilt map. The
 * constructor loads once without locking.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps host aliases to their canonical names, as read from a hosts file.
 */
public class HostnameResolver implements IHostnameResolver {

  public final Path hostsPath;

  /**
   * Keys are aliases exactly as written in the file, so an agent-specific entry is an alias
   * written as agentID|host.
   */
  public TreeMap<String, String> m_map = new TreeMap<String, String>();

  public ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

  public boolean isLowercase = false;

  public HostnameResolver(Path hostsPath, boolean lowercase) {
    this.hostsPath = hostsPath;
    this.isLowercase = lowercase;
    readHosts();
  }

  public void reload() {
    m_lock.writeLock().lock();
    try {
      m_map.clear();
      readHosts();
    }
    finally {
      m_lock.writeLock().unlock();
    }
  }

  /**
   * Tries agentID|host first, then host alone, and otherwise returns host unchanged. For example,
   * with agentID "a1" and host "web", the key "a1|web" wins over "web". With isLowercase set, only
   * host is lowercased, not agentID.
   */
  public String getNameForAlias(String host, String agentID) {
    if (host == null) {
      return host;
    }

    if (isLowercase) {
      host = host.toLowerCase();
    }

    String res = host;
    m_lock.readLock().lock();
    try {
      if (agentID == null) {
        String hostOnlyRes = m_map.get(host);
        if (hostOnlyRes != null)
          res = hostOnlyRes;
      }
      else {
        String res2 = m_map.get(agentID + '|' + host);
        if (res2 != null)
          res = res2;
        else {
          res2 = m_map.get(host);
          if (res2 != null)
            res = res2;
        }
      }
    }
    finally {
      m_lock.readLock().unlock();
    }
    return res;
  }

  private void readHosts() {
    if (hostsPath == null || !Files.exists(hostsPath)) {
      RTLogger.print(1, hostsPath + " file not found");
      return;
    }

    if (!hostsPath.toFile().canRead()) {
      RTLogger.print(1, hostsPath + " file unreadable. Please check permissions");
      return;
    }

    try (FileReader fr = new FileReader(hostsPath.toFile());
         BufferedReader br = new BufferedReader(fr)) {

      String line = null;
      int count = 1;
      StrUtils strUtils = new StrUtils();
      while ((line = br.readLine()) != null) {
        line = line.trim();
        // Comment lines are skipped but still counted, so the line numbers in error messages match
        // the file.
        if (line.length() > 0 && line.charAt(0) == '#') {
          count++;
          continue;
        }

        try {
          // Tabs become spaces before StrUtils.processQuoted splits the line into tokens.
          line = line.replace('\t', ' ');
          String[] aliases = strUtils.processQuoted(line);
          // first entry is the canonical name, the following ones are its aliases
          if (aliases.length > 1) {
            String majorName = strUtils.removeQuotes(aliases[0]);
            if (isLowercase) {
              majorName = majorName.toLowerCase();
            }
            for (int i = 1; i < aliases.length; i++) {
              String hostAlias = strUtils.removeQuotes(aliases[i]);

              if (isLowercase) {
                hostAlias = hostAlias.toLowerCase();
              }

              m_map.put(hostAlias, majorName);
            }
          }
        } catch (Throwable t) {
          RTLogger.print(1, hostsPath + " line# " + count + " failed to process.");
        }

        count++;
      }

      // count starts at 1 and rises once per line, so the logged figure is one more than the
      // number of lines read.
      RTLogger.print(1, hostsPath + " processed lines: " + count);
    } catch (Throwable t) {
      RTLogger.print(1, "srv/etc/hosts. Reading error", t);
    }
  }

  @Override
  public String getFileContent() throws IOException {
    // The write lock excludes lookups and reloads while the raw file is read. The method returns
    // null when no path is set or the read fails.
    m_lock.writeLock().lock();
    try {
      return hostsPath == null ? null : FileUtils.readFile(hostsPath.toFile());
    } catch (Exception e) {
      RTLogger.print(3, "Error reading srv/etc/hosts file", e);
      return null;
    } finally {
      m_lock.writeLock().unlock();
    }
  }
}

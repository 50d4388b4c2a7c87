/*
 * Keeps numbered backup copies of files in the srv/bkp folder under the engine's main directory,
 * either by moving the file there (move) or by copying it (backup). Both name the new copy after
 * the original plus the next free number, such as app.xml.4. They get that number from checkFiles,
 * which also deletes copies older than 24 days and empty copies. getLastBkp uses the same scan to
 * find the highest-numbered copy. The isEnabled switch and the bkpPath cache are static and shared
 * by all callers, and move and backup are synchronized on the class.
 */
package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backup/move file if the same exist
 */
public class BkpFile {
    /**
     * Global switch checked at each entry point. When false, every method returns without touching
     * the disk, and backup and getLastBkp return null.
     */
    public static boolean isEnabled = true;

    /**
     * Backup folder path, built from the engine's main directory on first use by backup or
     * getLastBkp and reused after that. move builds its own local path on each call instead.
     */
    private static String bkpPath = null;

    public synchronized static void move(String file) {
        if (isEnabled) {
            move(new File(file));
        }
    }

    /**
     * Renames an existing file into the backup folder under the next free number. A missing file
     * is ignored.
     */
    public synchronized static void move(File file) {
        if (!isEnabled) return;
        if (!file.exists()) return;

        // Pruning cutoff: 24*24*3600000 ms is 24 days, so copies last modified more than 24 days
        // ago are deleted by checkFiles.
        long max = System.currentTimeMillis() - 24 * 24 * 3600000L;
        String name = file.getName();
        String bkpPath = ServerEngine.getInstance().getMainDir() + File.separator + "srv" + File.separator + "bkp";
        File bkpDir = new File(bkpPath);
        if (!bkpDir.exists()) {
            bkpDir.mkdirs();
        }

        // Example: if the folder holds app.xml.1 and app.xml.3, the map gives app.xml=3 and the
        // new name is app.xml.4. With no copies, the name stays app.xml.1.
        HashMap<String, Integer> map = checkFiles(file, max, bkpDir);
        int i = 1;
        String bkpname = name + "." + i;
        if (map.containsKey(name)) {
            Integer maxn = map.get(name);
            bkpname = name + "." + (maxn + 1);
        }

        File bkp = new File(bkpDir, bkpname);
        file.renameTo(bkp);
    }

    public synchronized static File backup(String file) {
        if (!isEnabled) return null;
        return backup(new File(file));
    }

    /**
     * Copies the file to the next numbered name and returns that copy, leaving the original in
     * place. Returns null when disabled, when the file is missing, or when any step fails; a
     * failure is logged at level 3.
     */
    public synchronized static File backup(File file) {
        File bkp = null;
        if (!isEnabled) return bkp;

        try {
            if (!file.exists()) return bkp;

            long max = System.currentTimeMillis() - 24 * 24 * 3600000L;
            String name = file.getName();
            if (bkpPath == null) {
                bkpPath = ServerEngine.getInstance().getMainDir() + File.separator + "srv" + File.separator + "bkp";
            }

            File bkpDir = new File(bkpPath);
            if (!bkpDir.exists()) {
                bkpDir.mkdirs();
            }

            HashMap<String, Integer> map = checkFiles(file, max, bkpDir);
            int i = 1;
            String bkpname = name + "." + i;
            if (map.containsKey(name)) {
                Integer maxn = map.get(name);
                bkpname = name + "." + (maxn + 1);
            }

            bkp = new File(bkpDir, bkpname);
            FileUtils.copyFile(file, bkp);
        } catch (Throwable e) {
            bkp = null;
            RTLogger.print(3, "bkp failed for file: " + file.getName(), e);
        }
        return bkp;
    }

    /**
     * Returns the highest-numbered non-empty copy of orig. Returns null when disabled, when the
     * folder or that copy is absent, or when the copy is empty. A cutoff of 0 keeps old copies,
     * but checkFiles still deletes empty ones.
     */
    public static File getLastBkp(File orig) {
        if (!isEnabled) return null;

        if (bkpPath == null) {
            bkpPath = ServerEngine.getInstance().getMainDir() + File.separator + "srv" + File.separator + "bkp";
        }

        File bkpDir = new File(bkpPath);
        if (!bkpDir.exists()) {
            return null;
        }

        HashMap<String, Integer> map = checkFiles(orig, 0, bkpDir);
        if (map.size() > 0) {
            Integer num = map.get(orig.getName());
            if (num != null) {
                File lastBkp = new File(bkpDir, orig.getName() + "." + num.toString());
                if (lastBkp.exists() && lastBkp.length() > 0) {
                    return lastBkp;
                }
            }
        }
        return null;
    }

    /*
    1 remove old files
    2 return map of the files - fileName=lastCopyNumber
     */
    private static HashMap<String, Integer> checkFiles(File file, long max, File bkpDir) {
        // Lists the copies whose names start with the original's name and deletes those that are
        // older than max or empty; deleted copies are skipped. Maps each base name to its largest
        // numeric suffix.
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        if (!isEnabled) return map;

        final String filePrefix = file.getName();
        FilenameFilter fnf = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matching is by prefix, so copies of a longer name such as app.xml2.1 are also
                // listed and aged out here, though they are mapped under their own base name.
                return name.startsWith(filePrefix);
            }
        };
        File[] list = bkpDir.listFiles(fnf);
        ArrayList<String> names = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].lastModified() < max || list[i].length() == 0) {
                    // old or empty copies are dropped; kept only if they cannot be deleted
                    if (!list[i].delete()) {
                    } else {
                        continue;
                    }
                }

                String filename = list[i].getName();
                if (filename.startsWith(file.getName())) {
                    names.add(filename);

                    // Splits at the last dot: app.xml.12 gives base app.xml and number 12.
                    // app.xml.bak fails the number parse, and the empty catch skips it.
                    int li = filename.lastIndexOf('.');
                    if (li != -1) {
                        try {
                            String lastDigits = filename.substring(li + 1);
                            Integer num = new Integer(lastDigits);
                            String woDigits = filename.substring(0, li);
                            Integer prev = map.get(woDigits);
                            if (prev == null || num > prev) {
                                map.put(woDigits, num);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }
        return map;
    }
}

package com.britevio.agent.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands a path pattern with '*' and '?' wildcards. Wildcards in the directory part select
 * several directories; in each of them the newest file whose name matches the last part of the
 * pattern is taken, so a rotated log keeps its key while the file behind it changes.
 */
public class GlobScanner {

    /**
     * @return the current file of each matching directory, keyed by that directory and the name
     *         mask; groups hold the parts of the file name matched by the wildcards
     */
    public static HashMap<String, RotatingFile> findFiles(String pattern) {
        HashMap<String, RotatingFile> found = new HashMap<String, RotatingFile>();
        String path = pattern.replace('\\', '/');
        int last = path.lastIndexOf('/');
        String nameMask = path.substring(last + 1);
        List<File> dirs = new ArrayList<File>();
        if (last == -1) {
            dirs.add(new File("."));
        } else {
            String dirPart = path.substring(0, last + 1);
            String[] segments = dirPart.split("/");
            File start;
            int first;
            if (dirPart.startsWith("/")) {
                start = new File("/");
                first = 1;
            } else if (segments[0].endsWith(":")) {
                // drive letter
                start = new File(segments[0] + File.separator);
                first = 1;
            } else {
                start = new File(".");
                first = 0;
            }
            dirs.add(start);
            for (int i = first; i < segments.length; i++) {
                String segment = segments[i];
                if (segment.length() == 0) continue;
                List<File> next = new ArrayList<File>();
                for (File dir : dirs) {
                    if (!hasWildcard(segment)) {
                        File sub = new File(dir, segment);
                        if (sub.isDirectory()) next.add(sub);
                        continue;
                    }
                    Pattern p = toRegex(segment);
                    File[] subs = dir.listFiles();
                    if (subs == null) continue;
                    for (File sub : subs) {
                        if (sub.isDirectory() && p.matcher(sub.getName()).matches()) next.add(sub);
                    }
                }
                dirs = next;
            }
        }

        Pattern namePattern = toRegex(nameMask);
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            File newest = null;
            Matcher newestMatch = null;
            for (File f : files) {
                if (!f.isFile()) continue;
                Matcher m = namePattern.matcher(f.getName());
                if (m.matches() && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                    newestMatch = m;
                }
            }
            if (newest == null) continue;
            String[] groups = new String[newestMatch.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = newestMatch.group(i + 1);
            }
            String keyPath = dir.getPath() + File.separator + nameMask;
            RotatingFile rf = new RotatingFile(newest, keyPath, groups);
            rf.date = newest.lastModified();
            found.put(keyPath, rf);
        }
        return found;
    }

    private static boolean hasWildcard(String s) {
        return s.indexOf('*') != -1 || s.indexOf('?') != -1;
    }

    /**
     * Each wildcard becomes a group; everything else matches literally and ignoring case.
     */
    private static Pattern toRegex(String mask) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? "(.*)" : "(.)");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}

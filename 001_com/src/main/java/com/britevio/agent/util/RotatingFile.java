/*
 * Pairs a target file with a key path and the name pieces it came from; the constructor leaves
 * pattern and date mutable and unset.
 */
package com.britevio.agent.util;

import java.io.File;
import java.util.Arrays;

public class RotatingFile {
    //file to write to
    public final File file;
    public String pattern;
    public long date;
    public final String keyPath;
    //pieces of the file name
    public final String[] groups;

    public RotatingFile(File file, String keyPath, String[] groups) {
        this.file = file;
        this.keyPath = keyPath;
        this.groups = groups;
    }

    /**
     * groups is printed as a list, or as null when absent.
     */
    @Override
    public String toString() {
        return "RotatingFile{" +
                "file=" + file +
                ", keyPath='" + keyPath + '\'' +
                ", groups=" + (groups == null ? null : Arrays.asList(groups)) +
                '}';
    }
}

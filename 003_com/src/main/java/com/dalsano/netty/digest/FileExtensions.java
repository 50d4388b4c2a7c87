/*
 * Suffix constants for file names; HashFileWriter appends HASH_FILE_EXT to each target name.
 */
package com.dalsano.netty.digest;

public class FileExtensions {
    public final static String TEMP_FILE_EXT = ".tmp";
    public final static String HASH_FILE_EXT = ".@@sha256";
}

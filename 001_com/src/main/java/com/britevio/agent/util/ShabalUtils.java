/*
 * Computes lowercase hex digests with Shabal-256 or MD5 for files, directory trees, streams and
 * strings, all through the shared Digest interface. Each public helper creates a fresh digest,
 * feeds it, and hands it to getHex. A directory is hashed as its name and then its entries in name
 * order, recursively, so renaming any file or folder changes the result. Names and strings are
 * turned into bytes with the platform default charset.
 */
package com.britevio.agent.util;

import com.britevio.shared.utils.Digest;
import com.britevio.shared.utils.MD5;
import com.britevio.shared.utils.Shabal256;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

public class ShabalUtils {
	
	public static void processDirectory(File dir, Digest algorithm) throws Exception{
		// Feeds the directory name, then every entry recursively, in name order.
		algorithm.update(dir.getName().getBytes());
		File[] list = dir.listFiles();
		if (list == null) throw new IOException("Cannot list directory: " + dir);
		// Sorting makes the hash independent of the order listFiles happens to return.
		Arrays.sort(list, Comparator.comparing(File::getName));
		for (int i = 0; i<list.length; i++ ){
			if (list[i].isDirectory()) processDirectory(list[i], algorithm );
			else updateDisgest(algorithm, list[i]);
		}
	}

    /**
     * Updates the digest with the file name and content
     * @param algorithm Digest
     * @param file File
     * @throws Exception
     */
    public static void updateDisgest( Digest algorithm, File file) throws Exception{
        algorithm.update(file.getName().getBytes());
        // An empty file adds only its name; other files are read in 64 KiB chunks, and only the
        // count bytes of each read are fed.
        if ( file.length()==0) return ;
        try (InputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            byte[] arr = new byte[65536];
            int count = -1;
            while((count = bis.read(arr))!=-1){ algorithm.update(arr, 0, count); }
        }
    }

	private static String byteArray2Hex(final byte[] hash) {
	    Formatter formatter = new Formatter();
	    for (byte b : hash) {
	        // Each byte becomes two hex digits: -1 gives ff and 10 gives 0a, so a 16-byte MD5
	        // result gives 32 characters.
	        formatter.format("%02x", b);
	    }
	    return formatter.toString();
	}
	
	/*
	 * Obtain HEX representation of Algorithm result 
	 */
	public static String getHex(Digest algorithm){
        final byte[] hash = algorithm.digest();
        return  byteArray2Hex(hash);		
	}

    public static void updateDisgest( Digest algorithm, InputStream is) throws Exception{
        BufferedInputStream bis = new BufferedInputStream(is);        
        byte[] arr = new byte[65536];
        int count = -1;
        while((count = bis.read(arr))!=-1){ algorithm.update(arr, 0, count); }
        // Closing the buffer also closes the caller's stream, unlike updateDisgestKSO.
        bis.close();
    }
    
    /**
     * Updates the digest with the stream content
     * @param algorithm Digest
     * @param is InputStream (left open)
     * @throws Exception
     */ 
    public static void updateDisgestKSO( Digest algorithm, InputStream is) throws Exception{
        BufferedInputStream bis = null;
        bis = new BufferedInputStream(is);
        byte[] arr = new byte[65536];
        int count = -1;
        // The stream is not closed here; the caller still owns it.
        while((count = bis.read(arr))!=-1){ algorithm.update(arr, 0, count); }
    }    
    
    public static String getShabal256Hex(File file) throws Exception{
    	Shabal256 sh256 = new Shabal256();
        updateDisgest(sh256,file);
        return getHex(sh256);
    }
    
	public static String getShabal256Hex4Dir(File dir) throws Exception {
    	Shabal256 sh256 = new Shabal256();
		processDirectory(dir, sh256);
        return getHex(sh256);
	}
    
    public static String getMD5Hex(File file) throws Exception{
    	MD5 md5 = new MD5();
        updateDisgest(md5,file);
        return getHex(md5);
    }
    
	public static String getMD5Hex4Dir(File dir) throws Exception {
		MD5 md5 = new MD5();
		processDirectory(dir, md5);
        return getHex(md5);
	}

    public static String getMD5(String data)  throws Exception{
        MD5 md5 = new MD5();
        // The string is encoded with the platform default charset, so results can differ between
        // systems.
        md5.update( data.getBytes() );
        return getHex(md5);
    }
}

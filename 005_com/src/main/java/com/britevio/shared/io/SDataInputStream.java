/*
 * Wraps a DataInputStream and reads the framing written by SDataOutputStream. Primitive reads go
 * straight to the wrapped stream. Strings and file transfers go through Cryptor with the secret
 * key and a protocol version. Each readUTF stores the version Cryptor reports, and the later
 * readFile uses that stored version, so string reads must come before such a file read. Trace mode
 * logs strings, ints and single bytes as they arrive.
 */
package com.britevio.shared.io;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDataInputStream {

    public static final int MAX_STRING_LENGTH = 80*1024*1024;
    /**
     * Upper bound for one length prefix, checked by NEDataInputStream.readUTF and readFileToNULL;
     * any larger value throws IOException.
     */
    public static final int MAX_BYTES_LENGTH = 250*1000*1000;
 
    
    /**
     * Assigned only by setIS, so a subclass using the protected no-argument constructor must call
     * setIS before any read.
     */
    protected DataInputStream stream = null;
    
    /**
     * Starts at 1, is passed into and updated by each readUTF, and is handed to readFile as the
     * decoding version.
     */
    protected int lastProtocolVersion = 1;
    
    /**
     * Replaced by setSecretKey and passed to every Cryptor call, so it affects only reads made
     * after it is set.
     */
    private String secretKey = "";
    private boolean isTrace = false;
    protected SDataInputStream() {
    }
    
    public SDataInputStream(final InputStream in) {
        this();
        setIS(in);
    }

    /**
     * Any exception while wrapping is logged and then ends the whole JVM with exit code 876
     * instead of reaching the caller.
     */
    protected void setIS(final InputStream in) {
        
        try {
                stream = new DataInputStream(in);
        }
        catch (Exception e) {
            RTLogger.print(1, "Error setting Stream ",  e);
            System.exit(876);  
        }
    }

    public InputStream getInputStream() {
        return this.stream;
    }

    public int getLastProtocolVersion() {
        return lastProtocolVersion;
    }

    /**
     * Any failure, including end of stream, is logged at level 5 and yields defaultReturnValue, so
     * a failed read can't be told apart from a received string equal to the default.
     */
    public String readUTF(final String defaultReturnValue) {
        String res = defaultReturnValue;
        try {
            res = this.readUTF();
        }
        catch (Exception e) {
            RTLogger.print(5, "",  e);
        }
        return res;
    }

    public String readUTF() throws IOException {
      
        String result = null;
        // A one-element array lets Cryptor.readUTFV3 hand back a version next to the returned
        // string; whatever value it leaves there becomes lastProtocolVersion.
        Integer []refProtocolVersion = new Integer[1];
        refProtocolVersion[0] = lastProtocolVersion;
        
        result = Cryptor.readUTFV3(stream, secretKey, refProtocolVersion);
          
        // remember the protocol version for the next read
        lastProtocolVersion = refProtocolVersion[0];
        if ( isTrace ) {
            RTLogger.print(5, this + " str(" + result + ")");
        }
        return result;
    }

        public int readInt() throws IOException {
            int i = stream.readInt();
            // -1 is the end-of-blocks marker in file transfers, so trace output leaves it out.
            if ( isTrace && i != -1 )
                    RTLogger.print(5, this + " int(" + i + ")");
        return i;
    }

    public char readChar() throws IOException {
            return stream.readChar();
    }

    public long readLong() throws IOException {
            return stream.readLong();
    }

    public double readDouble() throws IOException {
            return stream.readDouble();
    }

    public boolean readBoolean() throws IOException {
            return stream.readBoolean();	
    }

    public int read() throws IOException {
        int read = stream.read();
        if ( isTrace && read != -1 )
                RTLogger.print(5, this + " intch(" + (char) read + ")");
        return read;
    }	

    public int read(final byte[] v) throws IOException {

        return stream.read(v);
    }

    public void readFully(final byte[] v) throws IOException {

         stream.readFully(v);
    }

    public int available() throws IOException {	
        return stream.available();
    }

    public void close() throws IOException {

        stream.close();
    }

    /**
     * Plain (not encoded) file read that uses the version stored by the last readUTF, so it
     * depends on the order of earlier string reads.
     */
    public boolean readFile(final String fullPath) throws IOException {
        return Cryptor.readFile(stream, fullPath, false, this.lastProtocolVersion, false, this.secretKey);
    }
    
    public boolean readFileEncoded(final String fullPath) throws IOException {
        // The first int is the version that SDataOutputStream.writeFileEncoded writes ahead of its
        // blocks; it is used only for this file and does not change lastProtocolVersion.
        return Cryptor.readFile(stream, fullPath, true, stream.readInt(), false, this.secretKey);
    }
    
    public boolean readFileEncoded(final String fullPath, boolean append) throws IOException {
        // Same as the two-argument form, but the append flag is passed through to
        // Cryptor.readFile.
        return Cryptor.readFile(stream, fullPath, true, stream.readInt(), append, this.secretKey);
    }
    
    /**
     * Collects length-prefixed plain blocks in memory until a -1 length; fullPath is only logged.
     * Errors are logged and thrown again.
     */
    public byte[] readFileToNULL(final String fullPath) throws IOException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] inArr = new byte[0];
        
        try {
            int blockSize = -1;
            // Only a -1 length ends the loop, and end of stream before it makes readInt throw; for
            // example, blocks of 1024, 1024 and 300 bytes followed by -1 return 2348 bytes.
            while ( (blockSize = this.readInt()) != -1) {

                RTLogger.print(1, "/DEV/NULL:> Reading bytes: {} file: {}", blockSize, fullPath);
                // Other negative lengths, or lengths above MAX_BYTES_LENGTH, are rejected before
                // the array is allocated.
                if ((blockSize < 0) || (blockSize > MAX_BYTES_LENGTH)) {
                    throw new IOException("transport failed--" + blockSize);
                }
                inArr = new byte[blockSize];
                this.stream.readFully(inArr);
                baos.write(inArr, 0, blockSize);
            }	
        }
        catch (Exception e) {
            RTLogger.print(5,  "",  e);
            throw e;
        }
        finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // collected bytes after the finally block.
            baos.close();
        }
        return baos.toByteArray();
    }

    public void setSecretKey(String agentHash) {
        this.secretKey = agentHash;
    }
    
    public String getSecretKey() {
        return this.secretKey;
    }

    public boolean isTrace() {
        return isTrace;
    }

    public void setTrace(boolean trace) {
        this.isTrace = trace;
    }

    
}

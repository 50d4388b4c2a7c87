/*
 * Writes the counterpart of SDataInputStream's framing over a DataOutputStream. Primitives pass
 * straight through. Strings and encoded blocks are turned into bytes by Cryptor using the version
 * and secret key set on this object. File transfers are sent as length-prefixed blocks ended by
 * -1, and writeFileEncoded also writes the version first so the reader can decode with it.
 */
package com.britevio.shared.io;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDataOutputStream {

    /**
     * Default 1; passed to Cryptor for every string and encoded block, and written as the leading
     * int by writeFileEncoded.
     */
    int version = 1;
    private String secretKey = "";
    private boolean isTrace = false; 	
    
    protected DataOutputStream stream = null;
    /**
     * Kept so getOutputStream returns the stream given to setOS, not its DataOutputStream wrapper.
     */
    private OutputStream out = null;

    public SDataOutputStream(final OutputStream in, int version) {
        setVersion(version);
        setOS(in);
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    public int getVersion() {
        return this.version;
    }
    
    @Deprecated
    public SDataOutputStream(final OutputStream in) {
        this(in, 1);
    }
    
    protected SDataOutputStream() {
        
    }
    
    /**
     * Any exception while wrapping is logged and then ends the JVM with exit code 876.
     */
    protected void setOS(final OutputStream in) {

        try {
            out = in;
            stream = new DataOutputStream(out);
        }
        catch (Exception e) {
            RTLogger.print(1, "Error setting stream ",  e);
            System.exit(876);
        }
    }
 

    public void writeUTF(final String msg) throws IOException {

        
        // Trace logs the plain string before encoding.
        if ( isTrace ) {
                RTLogger.print(5, this + " str(" + msg + ")");

        }

        byte[] encBytes = Cryptor.writeUTF(msg, this.version, this.secretKey);
        stream.write(encBytes);
    }

    /**
     * The limit is checked against raw bytes before each read, so it can be exceeded by up to
     * 1023. With maxChunkSize 1500, two reads send 2048 bytes. Only end of input returns true; for
     * a 2048-byte input the loop stops on the limit and returns false, and a second call sends
     * just the version and -1 and returns true.
     */
    public boolean writeFileEncoded(final InputStream fis, final long maxChunkSize) throws IOException {
        
        // who encoded the file
        stream.writeInt(this.version);
        
        byte[] arr = new byte[1024];
        int countB = -1;
        long sent = 0;
        while ( (sent<maxChunkSize) && ( (countB=fis.read(arr)) != -1 )) {
            byte[] enc = Cryptor.writeEncoded(arr, 0, countB, this.version, this.secretKey);
            stream.writeInt( enc.length );
            stream.write(enc);
            sent += countB;
        } 

        // Sent through writeInt so trace mode also logs the end marker.
        writeInt(-1);
        
        if ( countB == -1 ) {
            return true;
        }
        return false;
    }
    
    /**
     * One encoded block with its length prefix, written without the version header or the -1
     * terminator that writeFileEncoded adds.
     */
    protected void writeEncoded( byte[] toEnc) throws IOException {

        byte[] enc = Cryptor.writeEncoded(toEnc, 0, toEnc.length, this.version, secretKey);

        stream.writeInt(enc.length);
        stream.write(enc);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void writeInt(final int i) throws IOException {
        
        if ( isTrace ) {
            RTLogger.print(5, this + " int(" + i + ")");
        }
        
        stream.writeInt(i);
    }

    public void writeChar(final int i) throws IOException {

        stream.writeChar(i);
    }

    public void writeLong(final long i) throws IOException {

        stream.writeLong(i);
    }

    public void writeDouble(final double i) throws IOException {

        stream.writeDouble(i);	
    }

    public void writeBoolean(final boolean i) throws IOException {

        stream.writeBoolean(i);
    }

    public void write(final int i) throws IOException {

        if ( isTrace ) {
            RTLogger.print(5, this + " intch(" + (char) i + ")");
        }		
        stream.write(i);
    }	

    public void write(final byte[] v) throws IOException {

        stream.write(v);
   }

    public void write(final byte[] v, final int start, final int len) throws IOException {

        stream.write(v, start, len);
    }	

    public void flush() throws IOException {

        stream.flush();
    }

    public void close() throws IOException {

        stream.close();
    }	

    /**
     * Sends plain blocks of at most 1024 bytes, each preceded by its count, then -1;
     * SDataInputStream.readFileToNULL reads this format.
     */
    public void writeFile(final InputStream fis) throws IOException {

        byte[] arr = new byte[1024];
        int countB = -1;

        while ( (countB=fis.read(arr)) != -1 ) {
            writeInt(countB);
            write(arr, 0 , countB);
        }
        writeInt(-1);
    }
    
    public void writeBytes(byte[] content) throws IOException {
        // Uses the same framing as writeFile with a single block; an empty array sends a 0-length
        // block and then -1.
        writeInt(content.length);
        write(content);
        writeInt(-1);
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

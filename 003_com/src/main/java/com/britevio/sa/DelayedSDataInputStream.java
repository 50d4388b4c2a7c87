/*
 * Data input stream whose source stream is attached only after construction. Every read first
 * blocks in waitReady until setInputStream marks it ready, close marks it closed, or the absolute
 * deadline set by setTimeoutTime passes. setInputStream and close wake blocked readers through
 * m_lock. detachInputSteam closes and drops the current source and clears both flags so another
 * can be attached. readFile and readFileToNULL receive length-prefixed blocks, and after each full
 * 64 KiB block they call the parent's sendResponseNow and wait again before reading the next
 * length.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DelayedSDataInputStream extends SDataInputStream
{
    /**
     * Set by close; either this or m_ready being true ends the wait loop in waitReady.
     */
    AtomicBoolean m_isClosed = new AtomicBoolean(false);
    /**
     * Set by setInputStream and cleared by detachInputSteam.
     */
    AtomicBoolean m_ready = new AtomicBoolean(false);
    /**
     * Used only for wait/notify; the two flags are read outside it, which is why they are atomics.
     */
    Object m_lock = new Object(); 
    VirtualSocket m_parent = null;
    /**
     * Absolute deadline in epoch milliseconds, compared with System.currentTimeMillis();
     * Long.MAX_VALUE means readers wait without limit.
     */
    long timeoutTime = Long.MAX_VALUE;
 
    
    public DelayedSDataInputStream(VirtualSocket parent)
    {
        m_parent = parent;
    }
    
    /**
     * The ready flag is set before notifyAll, so a woken waiter sees it on its next check. A
     * closed stream rejects attachment with a RuntimeException.
     */
    public void setInputStream(InputStream is)
    {
        if(!m_isClosed.get())
        {
            setIS(is);
            m_ready.set(true);
            synchronized (m_lock) 
            {
                m_lock.notifyAll();
                
            }
            return;
        }
        throw new RuntimeException("Stream is closed");
    }
    
    /**
     * Any failure closing the old source is swallowed, including the case where none is attached.
     * Resetting m_isClosed to false lets a later setInputStream succeed even after close.
     */
    public void detachInputSteam()
    {
        try
        {
            stream.close();
        }
        catch (Throwable e)
        {
        }
        m_ready.compareAndSet(true, false);
        m_isClosed.compareAndSet(true, false);
        stream = null;
    }
    
    @Override
    public int available() throws IOException
    {
        // With no source attached this reports 0 instead of delegating to the superclass.
        if(stream == null)
        {
            return 0;
        }
        return super.available();
    }

    protected Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    @Override
    public void close() throws IOException {
        
        // The source is closed only when one is attached, but the stream is always marked closed
        // and waiters are woken, so blocked readers stop waiting and go on to the superclass read.
        if(stream != null)
        {
            super.close();
            try
            {
                stream.close();
            }
            catch (Throwable e)
            {
            }            
        }
        m_isClosed.compareAndSet(false, true);
        synchronized (m_lock) 
        {
            m_lock.notifyAll();
        }
        
    }

    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public int read() throws IOException
    {
        waitReady();
        return super.read();
    }

    public void setTimeoutTime(long stopWaitingTime)
    {
        this.timeoutTime = stopWaitingTime;
    }
    
    private void waitReady() throws IOException
    {
       // The parent's state is set to 1 on every read, before readiness is checked.
       m_parent.setState(1);
       while (!m_ready.get() && !m_isClosed.get())
       {
           synchronized (m_lock) 
           {
               try
            {
                // Waits at most 500 ms per pass and then re-checks the flags. The deadline is only
                // tested after a wait, so a timeout can be noticed up to about 500 ms late.
                m_lock.wait(500);
                if(System.currentTimeMillis()>timeoutTime)
                {
                    throw new SocketTimeoutException("Timeout reached");
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag before turning the interruption into an
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for stream");
            }
               
           }
       }
    }
    public int read(byte v[]) throws IOException 
    {
        waitReady();
        return super.read(v);
    }

    public boolean readBoolean() throws IOException 
    {
        waitReady();
        return super.readBoolean();
    }

    public char readChar() throws IOException 
    {
        waitReady();
        return super.readChar();
    }

    public double readDouble() throws IOException 
    {
        waitReady();
        return super.readDouble();
    }


    /**
     * Writes a block stream to a file. Backslashes become slashes and missing parent directories
     * are created; a mkdirs failure throws FileNotFoundException before any block is read.
     * Example: a 153600-byte file arrives as 65536, 65536, 22528, then a length of 0.
     */
    public boolean readFile(String fullPath) throws IOException 
    {
        waitReady();
        boolean success = true;
        fullPath = fullPath.replace('\\', '/');
        if(fullPath.indexOf('/') != -1)
        {
            String dir = fullPath.substring(0, fullPath.lastIndexOf('/'));

            File fdir = new File(dir);

            if(!fdir.exists())
            {
                if(!fdir.mkdirs())
                {
                    RTLogger.print(1 , "error mkdirs " + dir);
                    throw new FileNotFoundException("dir: " + dir);
                }
            }
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try 
        {
            fos = new FileOutputStream(fullPath);
            bos = new BufferedOutputStream(fos);
            int blockSize = -1;
            final int buffSize = 64*1024;
            byte[] inArr = new byte[buffSize];
            // Any length of zero or less ends the file. Each length is read through the overridden
            // readInt, so it waits for readiness too.
            while((blockSize = readInt()) > 0)
            {
                RTLogger.print(5 , "Reading bytes: " + blockSize + " file: " + fullPath);
                if(blockSize > buffSize)
                {
                    throw new IOException("Invalid block size: " + blockSize);
                }
                // The array is resized to the exact block length so that readFully fills it and
                // write emits exactly that many bytes.
                if(blockSize != inArr.length)
                    inArr = new byte[blockSize];
                stream.readFully(inArr);
                bos.write(inArr);
                // A full 64 KiB block triggers sendResponseNow and a fresh wait before the next
                // length is read; shorter blocks continue directly.
                if(blockSize == buffSize)
                {
                    m_parent.sendResponseNow();
                    waitReady();
                }
            }
        }
        catch(Throwable e) 
        {
            success = false;
            RTLogger.print(5,"" , e);
          throw new IOException(e.getMessage());
        } 
        finally 
        {
          if (bos != null) {
            try {
              bos.close();
            } catch (Throwable e) {
            }
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (Throwable e) {
            }
          }
        }
        return success;
    }


    /**
     * Collects the same block format in memory and returns the bytes. Only -1 ends the loop.
     * Zero-length blocks are accepted and add nothing, while other negative lengths are rejected.
     */
    public byte[] readFileToNULL(String fullPath) throws IOException 
    {
        waitReady();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int blockSize = -1;
        final int buffSize = 64*1024;
        byte[] inArr = new byte[0];
        try
        {
            while((blockSize = readInt()) != -1)
            {
                RTLogger.print(6 , "/DEV/NULL:> Reading bytes: " + blockSize + " file: " + fullPath);
                if(blockSize < 0 || blockSize > buffSize)
                {
                    throw new IOException("Invalid block size: " + blockSize);
                }
                inArr = new byte[blockSize];
                stream.readFully(inArr);
                baos.write(inArr, 0, blockSize);
                // Same full-block handshake as readFile.
                if(blockSize == buffSize)
                {
                    m_parent.sendResponseNow();
                    waitReady();
                }
            }
            
        }
        catch (Throwable e)
        {
            RTLogger.print(5,"" , e);
            throw new IOException(e.getMessage());
        }
        return baos.toByteArray();
    }

  

    public void readFully(byte v[]) throws IOException 
    {

        waitReady();
        super.readFully(v);
    }

    public int readInt() throws IOException 
    {
        waitReady();
        int i = super.readInt();
        return i;
    }


    public long readLong() throws IOException 
    {
        waitReady();
        return super.readLong();
        
    }

    public String readUTF() throws IOException 
    {
        waitReady();
        String str = super.readUTF();
        return str;
        
    }
    
    public boolean isClosed()
    {
        return m_isClosed.get();
    }

    /**
     * A failed wait, including a timeout, is ignored here, and the call falls through to the
     * superclass variant that takes a default return value.
     */
    public String readUTF(String defaultReturnValue) {
        try {
            waitReady();
        }
        catch (IOException ex) {
            //ignore
        }
        return super.readUTF(defaultReturnValue);
    }

 
}

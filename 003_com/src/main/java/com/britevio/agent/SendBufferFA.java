package com.britevio.agent;

import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Fire and Forget buffer to send status and commands result metrics
 * 
 */
public class SendBufferFA extends SendBuffer {
    
    /**
     * No file is used: bufferFile stays null and init is never called. The capacity is exactly
     * maxMessages.
     */
    public SendBufferFA(String filename, int maxMessages) {
        m_max_messages = maxMessages;
        m_queue = new ArrayBlockingQueue<IODataStream>(m_max_messages);        
    }
    
    //no send from queue file for F&F
    @Override
    protected void init() {     }
    
    @Override
    protected void loadQueueFromFile() throws FileNotFoundException, IOException { }
    
    @Override
    public synchronized int sendBlock(ISendStream sc) throws CommunicationException {
        // Uses the 'C' block type. Otherwise it behaves like SendBuffer.sendBlock.
        return sendBlock(sc, 'C');   //metrics
    }    
}

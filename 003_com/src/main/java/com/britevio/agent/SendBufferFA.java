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
        int res = -1;
        
        IODataStream[] array = new IODataStream[0];
        array = m_queue.toArray(array);
        try {
            // Uses the 'C' block type. Otherwise it behaves like SendBuffer.sendBlock.
            sc.send(array, 'C');   //metrics
            res = array.length;
            for (int i = 0; i < res; i++) {
                m_queue.remove(array[i]);
            }
            return res;
        } catch (CommunicationException e) {
            if (e.success > 0) {
                for (int i = 0; i < e.success; i++) {
                    m_queue.remove(array[i]);
                }
                res = e.success;
            }
            throw e;
        }       
    }    
}

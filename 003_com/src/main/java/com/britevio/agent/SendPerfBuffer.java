/*
 * Buffers performance records for sending as block type 'R' and keeps them on disk as a JSON array
 * instead of SendBuffer's binary format. Agent placeholders in text values are filled in before
 * each record is wrapped and queued. The queue holds up to m_max_messages entries, and
 * SendBuffer.put drops the oldest one at that limit.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;
import com.dalsano.netty.service.events.PerfAgt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class SendPerfBuffer extends SendBuffer {
	
	public SendPerfBuffer(String filename, int maxMessages) {
        m_max_messages = maxMessages;
        // Capacity equals the limit, with no spare slot.
        m_queue = new ArrayBlockingQueue<IODataStream>(m_max_messages);
        if(filename!=null) {
            bufferFileName = filename;	
        } else {
            bufferFileName = BM.perfBuffer_msgq_dat;
        }
        RTLogger.print(5, "Buffer " + bufferFileName + " initialized with limit:" + m_max_messages);
        
        bufferFile = new File(bufferFileName);
        // Runs after the file is set; the overriding loadQueueFromFile below reads JSON.
        init();
	}

    public void putPerfRecord(PerfAgt rec) throws InterruptedException {
    	// Null or empty records are ignored.
    	if(rec==null || rec.getRecordSet().isEmpty()) return;
		for(PerfAgt.PerfValue val : rec.getRecordSet().values()) {
			// Only VARCHAR values are rewritten; each placeholder is replaced with the agent's
			// hostname, IP or ID.
			if("VARCHAR".equals(val.getType())) {
				String value = val.getValue();
				if(value!=null) {
                    value = value.replace("<$AGENT_HOST>", AgentEngine.getInstance().getAgentHostname());
                    value = value.replace("<$AGENT_IP>", AgentEngine.getInstance().getAgentIP());
                    value = value.replace("<$AGENT_ID>", AgentEngine.getInstance().getAgentID());
                    val.setValue(value);
				}
            }
	    }
		PerfRecord pr = new PerfRecord(rec);
		put(pr);
	}
	
	@Override
    public synchronized int sendBlock(ISendStream sc) throws CommunicationException {
        return sendBlock(sc, 'R');   //metrics
    }
    
    @Override
    public void storeInFile() {
    	FileWriter writer = null;
        try {
            // Overwrites the file with the whole queue as one JSON array; toArray leaves the queue
            // unchanged.
            writer = new FileWriter(bufferFile);
            Gson gson = new GsonBuilder().create();
            gson.toJson(m_queue.toArray(), writer);
        } catch (Exception e) {
        	RTLogger.print(1, "can't write " + bufferFileName);
        } finally {
        	try {if(writer!=null) writer.close();} catch (Exception e) {}
        }
    }
    
    @Override
    protected void loadQueueFromFile() throws FileNotFoundException, IOException {
    	if (bufferFile.canRead()) {
            FileReader reader = null;
            try {
            	reader = new FileReader(bufferFile);
                Gson gson = new GsonBuilder().create();
                // Reads the array back as PerfAgt records, and the loop wraps each one in a new
                // PerfRecord.
                PerfAgt[] arr = gson.fromJson(reader, PerfAgt[].class);
				if(arr!=null) {
					for (int i=0; i<m_max_messages && i<arr.length; i++) {
						// Stops at the first entry the queue refuses.
						if(!m_queue.offer(new PerfRecord(arr[i]))) break;
					}
				}
            } catch (Exception e) {
            	RTLogger.print(5, "Send buffer file corrupted. " + bufferFileName);
            } finally {
            	try {if(reader!=null) reader.close();} catch (Exception e) {}
            }
            boolean isOK = false;
            try {
                // Emptied after loading, as in SendBuffer.
                isOK = bufferFile.delete();
                isOK = bufferFile.createNewFile();
            } catch (Exception e) {
                //can't recreate file
            }
            if (!isOK) {
            	RTLogger.print(2, "can't empty file Send Buffer file: " + bufferFileName);
            }
    	}
    }
}

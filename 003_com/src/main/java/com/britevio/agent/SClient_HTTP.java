/*
 * Sends blocks over a socket that may pass through an HTTP proxy, using the same header, object
 * and one-byte reply layout as SClient. A reply starting with '<' is treated as markup from the
 * proxy, so the rest of the stream is read and logged. successSent stays zero until a 'T' reply,
 * so any other reply for a non-empty block raises CommunicationException with count 0, and the
 * caller keeps the whole block. The read timeout grows by 50 ms per block object and is restored
 * afterwards.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Queue;

/**
 * Http transport compatible Socket Client
 * 
 */
public class SClient_HTTP extends SClient {

    public SClient_HTTP(Socket sock, SDataInputStream dis, SDataOutputStream dos) {
        super(sock, dis, dos);
    }

    @Override
    public void send(IODataStream[] array, char type) throws CommunicationException {
        long n = System.currentTimeMillis();
        if (RTLogger.getCurrentLevel()>=5) RTLogger.print(5, "Start sending... " + type);
        int successSent = 0;
        int soTimeoutBefore = 60;
        try {
            soTimeoutBefore = m_sock.getSoTimeout();

            os.write(type);
            os.writeInt(array.length);
            os.flush();
            if (RTLogger.getCurrentLevel()>=5) RTLogger.print(5, "msg::: " + array.length);
            for (int i = 0; i < array.length; i++) {
                try {
                    array[i].send(os);
                } catch (Throwable e) {
                    RTLogger.print(2, "error sending object,", e);
                   // Unlike SClient, a failing object reports 0, so the whole block stays queued
                   // for retry.
                   throw new CommunicationException(e.getMessage(), 0);
                }
            }
            os.flush();

            //wait for extra time
            m_sock.setSoTimeout(m_sock.getSoTimeout() + array.length * 50);
            char a = (char) is.read();
            // Reads until the proxy closes the stream, in chunks of up to 64000 bytes decoded with
            // the platform charset, and logs the text; execution then continues to the checks
            // below with the '<' as reply.
            if(a=='<') {
				StringBuffer sb = new StringBuffer("<");
				byte[] arr = new byte[64000];
				int count = -1;
				while((count=is.read(arr))!=-1) {
					sb.append(new String(arr,0,count));
				}
				RTLogger.print(4, "Error from proxy: " + sb.toString());
            }
            if (a == 'T') {
            	if (RTLogger.getCurrentLevel()>=4) RTLogger.print(4, type + " block sent OK Submit Time: " + (System.currentTimeMillis()-n));
            	successSent = array.length;
            } else if (a=='F' || successSent!=array.length) {
                // Reached for 'F' or, because successSent is still 0, for any non-'T' reply when
                // the block has at least one object.
                RTLogger.print(1, type + " failed sending block: " + (int)a);
                
                throw new CommunicationException("socket error.", 0);
            } else {
            	// Only an empty block whose reply is neither 'T' nor 'F' reaches here.
            	if (RTLogger.getCurrentLevel()>=4) RTLogger.print(4, type + " block sent OK... Submit Time: " + (System.currentTimeMillis()-n));
            }
            if (RTLogger.getCurrentLevel()>=4) RTLogger.print(4, "Submit Time: " + (System.currentTimeMillis()-n));
        } catch (IOException e) {           
            throw new CommunicationException("socket error.", e, 0);
        } finally {
            try {
                m_sock.setSoTimeout(soTimeoutBefore);
            } catch(Throwable ee) {}
        }
    }

    @Override
    public void send(IODataStream[] array, char type, Queue<IODataStream> emergencyMessages) throws CommunicationException {
        long n = System.currentTimeMillis();
        RTLogger.print(5, "Start sending... " + type);
        int successSent = 0;
        int soTimeoutBefore = 60;
        try {
            int emerg = 0;
            if(emergencyMessages!=null) emerg = emergencyMessages.size();
            soTimeoutBefore = m_sock.getSoTimeout();

            os.write(type);
            os.writeInt(array.length + emerg);
            os.flush();

            if(emergencyMessages!=null && emerg>0) {
                RTLogger.print(5, "emerg msg::: " + emerg);
                // Emergencies are copied to an array so sending does not iterate the live queue; a
                // failure among them reports 0.
                IODataStream[] emergs = emergencyMessages.toArray(new IODataStream[0]);
                for(int i=0; i<emerg; i++) {
				    try {
				        emergs[i].send(os);
				    } catch (Throwable e) {
                        RTLogger.print(2, "error sending object,", e);
                        throw new CommunicationException(e.getMessage(), 0);
	                } 
				} 
			 }
			RTLogger.print(5, "msg::: " + array.length);
			for (int i = 0; i < array.length; i++) {
			  try {
			     array[i].send(os);
			  } catch (Throwable e) {
                RTLogger.print(2, "error sending object,", e);
                // successSent is still 0 here, so the decrement reports -1, which
                // SendBuffer.removeSent treats like 0, removing nothing.
                throw new CommunicationException(e.getMessage(), --successSent);
             }
			}
			os.flush();

            //wait for extra time
            m_sock.setSoTimeout(m_sock.getSoTimeout()+array.length*50);
			char a = (char)is.read();

            if (a=='T') {
                 RTLogger.print(4, "block sent OK Submit Time: " + (System.currentTimeMillis()-n));
                 successSent = array.length;
             
                //emptying emergency
                if (emergencyMessages != null) {
                	// Each poll takes the queue head, where the sent emergencies sit.
                	for (int i = 0; i < emerg; i++) {
                		emergencyMessages.poll();
                	}
                }
            } else if (a=='F' || successSent!=array.length) {
                 // Without a 'T' reply the emergencies are never polled, so they go out again with
                 // the next block.
                 RTLogger.print(1, "Failed sending block: " + (int)a);

                throw new CommunicationException("socket error.", 0);
            } else {
            	RTLogger.print(4, "block sent OK... Submit Time: " + (System.currentTimeMillis()-n));
              
            }
        } catch (IOException e) {
            throw new CommunicationException("socket error.", e, 0);
        } finally {
            try {
                m_sock.setSoTimeout(soTimeoutBefore);
            } catch(Throwable ee) {}
        }
    }
}

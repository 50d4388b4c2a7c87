/*
 * Writes a block of serialized objects to the socket and waits for a one-byte reply from the
 * server. Each send writes the block type char and an object count, then each object, and flushes.
 * It then extends the socket read timeout for the reply and restores the original timeout in the
 * finally block. Failures surface as CommunicationException, whose count tells
 * SendBuffer.sendBlock how many leading objects to drop from its queue; a count of zero keeps the
 * whole block for retry. The second variant writes queued emergency messages ahead of the block
 * and removes them from their queue only after an accepted reply.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Queue;

public class SClient implements ISendStream {

    public SDataInputStream is = null;
    public SDataOutputStream os = null;
    public Socket m_sock = null;

    public SClient(Socket sock, SDataInputStream dis, SDataOutputStream dos) {
        is = dis;
        os = dos;
        m_sock = sock;
    }

    @Override
    public void send(IODataStream[] array, char type) throws CommunicationException {
        long n = System.currentTimeMillis();
        if (RTLogger.getCurrentLevel()>=5) RTLogger.print(5, "Start sending... " + type);

        int successSent = 0;
        // The finally block restores this fallback if getSoTimeout itself fails.
        int soTimeoutBefore = 60;
        try {
            soTimeoutBefore = m_sock.getSoTimeout();

            // Block header: one type char, then the object count as an int, flushed before any
            // object is written.
            os.write(type);
            os.writeInt(array.length);
            os.flush();

            if (RTLogger.getCurrentLevel()>=5) RTLogger.print(5, "msg::: " + array.length);

            for (int i = 0; i < array.length; i++) {
                try {
                    array[i].send(os);
                    successSent++;
                } catch (Throwable e) {
                    RTLogger.print(2, "error sending object,", e);
                    // The exception carries one fewer than the objects written before the failure.
                    // For example, a failure at index 3 reports 2. SendBuffer.sendBlock removes that
                    // many of the sent entries from its queue.
                    throw new CommunicationException(e.getMessage(), --successSent);
                }
            }
            // After the final flush the read timeout grows by 100 ms per object written; for
            // example, a 5000 ms timeout and 20 objects give 7000 ms to wait for the reply byte.
            os.flush();

            //wait for extra time
            m_sock.setSoTimeout(m_sock.getSoTimeout()+successSent*100);
            // A single reply byte decides the outcome; end of stream reads as -1, which the cast
            // turns into (char)-1 and the failure branch below catches.
            char a = (char)is.read();

            // 'T' accepts the whole block; only non-empty blocks are logged.
            if (a =='T') {
                if (successSent > 0) {
                    RTLogger.print(4, type + " block sent OK (" + successSent + ") Submit Time: " + (System.currentTimeMillis()-n));
                }
            } else if (a=='F' || a==(char)-1 || successSent!=array.length) {
                // A rejection, a closed stream or a short count is reported with count 0, so the
                // caller removes nothing and retries every object.
                RTLogger.print(1, type + " Failed sending block: " + (int)a);
                throw new CommunicationException("socket error.", 0);
            } else {
                // Any other reply byte after a complete send is still treated as accepted.
                RTLogger.print(4, type + " block sent OK. (" + successSent + ") Submit Time: " + (System.currentTimeMillis()-n));
            }
        } catch (IOException e) {
            // I/O errors on the header, a flush, the timeout change or the reply also report 0.
            throw new CommunicationException("socket error.", e, 0);
        } finally {
            try {
                // Restores the caller's timeout even after a failure; errors here are swallowed so
                // the exception already in flight is what the caller sees.
                m_sock.setSoTimeout(soTimeoutBefore);
            } catch (Throwable ee) {
            }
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
            if (emergencyMessages != null) {
                // The size is read once, and that number is written in the header, sent, and later
                // polled.
                emerg = emergencyMessages.size();
            }
            soTimeoutBefore = m_sock.getSoTimeout();

            os.write(type);
            // The header count covers emergencies plus block objects; for example, 2 emergencies
            // and 10 objects give 12.
            os.writeInt(array.length + emerg);
            os.flush();

            if (emergencyMessages != null && emerg > 0) {
                RTLogger.print(5, "emerg msg::: " + emerg);

                Iterator<IODataStream> it = emergencyMessages.iterator();
                for (int i = 0; i < emerg; i++) {
                    // Messages are removed from the queue only after the server confirms the
                    // block. Anything in the queue that is not a Message throws
                    // ClassCastException, which is not caught here.
                    Message ioDataStream = (Message) it.next();
                    ioDataStream.send(os);
                }
            }
            RTLogger.print(5, "msg::: " + array.length);
            
            for (int i = 0; i < array.length; i++) {
                try {
                    array[i].send(os);
                    successSent++;
                } catch (Throwable e) {
                    RTLogger.print(2, "error sending object,", e);
                    // Only block objects are counted in successSent; the emergencies written
                    // before them are not included.
                    throw new CommunicationException(e.getMessage(), --successSent);
                }
            }
            // As in the first variant, the timeout extension counts only block objects, not
            // emergencies.
            os.flush();

            //wait for extra time
            m_sock.setSoTimeout(m_sock.getSoTimeout() + successSent * 100);
            char a = (char) is.read();

            if (a == 'T') {
                if (successSent > 0) {
                    RTLogger.print(4, type + " block sent OK (" + successSent + ") Submit Time: " + (System.currentTimeMillis() - n));
                }
            } else if (a == 'F' || a == (char) -1 || successSent != array.length) {
                RTLogger.print(1, type + " Failed sending block: " + (int) a);
                throw new CommunicationException("socket error.", 0);
            } else {
                RTLogger.print(4, type + " block sent OK. (" + successSent + ") Submit Time: " + (System.currentTimeMillis() - n));
            }
            // Reached only after an accepted reply; each poll takes the queue head, which is where
            // the iterator started sending.
            for (int i = 0; i < emerg; i++) {
                emergencyMessages.poll();
            }
        } catch (IOException e) {
            throw new CommunicationException("socket error.", e, 0);
        } finally {
            try {
                m_sock.setSoTimeout(soTimeoutBefore);
            } catch (Throwable ee) {
            }
        }
    }
}

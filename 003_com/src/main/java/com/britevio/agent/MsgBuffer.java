/*
 * Keeps outgoing messages in a bounded in-memory queue, reloads queued messages from a buffer
 * file, and sends the whole queue as one block. The constructor sizes the queue to the message
 * limit and chooses the file before calling init.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;
import com.britevio.shared.io.SDataInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class MsgBuffer extends SendBuffer {
	public MsgBuffer(String filename, int max_messags) {
		m_max_messages = max_messags;
		m_queue = new ArrayBlockingQueue<IODataStream>(m_max_messages);
		// A null filename selects the default buffer file name.
		if (filename != null) {
			bufferFileName = filename;
		} else {
			bufferFileName = BM.msgBuffer_msgq_dat;
		}
		RTLogger.print(5, "Buffer " + bufferFileName + " initialized with limit:" + m_max_messages);

		bufferFile = new File(bufferFileName);
		// init is called only after the queue, the limit and the file are set.
		init();
	}

	@Override
	protected void loadQueueFromFile() throws FileNotFoundException, IOException {
		if (bufferFile.canRead()) {
			try (SDataInputStream dis = new SDataInputStream(new FileInputStream(bufferFile))) {
				int i;
				// At most m_max_messages messages are read, and the file is recreated empty
				// afterwards.
				for (i = 0; i < m_max_messages; i++) {
					IODataStream msg = new Message();
					if (dis.available() == 0) {
						//no more messages
						break;
					}
					msg.read(dis);
					// offer is retried every millisecond until the queue accepts the message.
					while (!m_queue.offer(msg)) {
						try {
							Thread.sleep(1);
						} catch (Throwable ignored) {
						}
					}
				}
				RTLogger.print(5, "Loaded msgs: " + i);
			} catch (Throwable ex) {
				// Messages queued before a read failure stay queued, and the file is still emptied
				// below.
				RTLogger.print(5, "Msg buffer file corrupted.");
			}
			boolean isOK = false;
			try {
				// isOK reflects only createNewFile, which returns false if the file still exists
				// after the delete.
				isOK = bufferFile.delete();
				isOK = bufferFile.createNewFile();
			} catch (Throwable ignored) {
			}
			if (!isOK) {
				RTLogger.print(1, "can't empty file Msg Buffer file");
			}
		}
	}

	@Override
	public synchronized int sendBlock(ISendStream sendStream) throws CommunicationException {
		IODataStream[] array = new IODataStream[0];
		int res = -1;
		// Sends a snapshot, then removes exactly those snapshot entries. Entries added during the
		// send stay queued.
		array = m_queue.toArray(array);
		try {
			sendStream.send(array, 'E', m_emergency);
			// res is the snapshot size, so an empty queue sends an empty block and returns 0.
			res = array.length;
			removeSent(array, res);
		} catch (CommunicationException ex) {
			// drop the messages that were sent before the failure
			removeSent(array, ex.success);
			// The exception is rethrown after the removal, so the caller sees the failure while
			// the unsent remainder stays queued.
			throw ex;
		}
		return res;
	}
}

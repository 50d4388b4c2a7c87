package com.britevio.agent;

import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;

import java.util.Queue;

/**
 * Interface for sending data to server
 */

public interface ISendStream {
	char SUBMIT_MONVALUES = 'S';
	char SUBMIT_MESSAGES = 'E';
	char CONFIRMATION = 'T';

	/**
	 * Send data to server.
	 * 
	 * @param toSend
	 * @param typeFlag
	 * @param prevTransSessionID
	 * @throws CommunicationException
	 */
	void send(IODataStream[] toSend, char typeFlag, Queue<IODataStream> prevTransSessionID) throws CommunicationException;

	/**
	 * Send data to server.
	 * 
	 * @param toSend
	 * @param typeFlag
	 * @throws CommunicationException
	 */
	void send(IODataStream[] toSend, char typeFlag) throws CommunicationException;
}

package com.britevio.agent;

import com.britevio.shared.IODataStream;

/**
 * Interface for placing message inside queue for shipment to server
 */
public interface IQueueMessageToServer {
	/**
	 * Add data to queue 
	 * 
	 * @param dataToQueue
	 * @throws InterruptedException
	 */
	void put(IODataStream dataToQueue) throws InterruptedException;
}

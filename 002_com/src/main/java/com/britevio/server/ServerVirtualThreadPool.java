package com.britevio.server;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton executor that starts one virtual thread per task, with no bound on how many run at
 * once.
 */
public class ServerVirtualThreadPool {
	private static volatile ServerVirtualThreadPool instance;
	private final ExecutorService pool;

	/**
	 * Returns the singleton instance of ServerVirtualThreadPool.
	 * <p>
	 * This method implements double-checked locking for thread-safe lazy initialization.
	 * 
	 * @return the singleton ServerVirtualThreadPool instance
	 */
	public static ServerVirtualThreadPool getInstance() {
		if (instance == null) {
			synchronized (ServerVirtualThreadPool.class) {
				if (instance == null)
					instance = new ServerVirtualThreadPool();
			}
		}
		return instance;
	}

	/**
	 * Stops the thread pool and releases all resources.
	 * <p>
	 * After calling this method, the next call to getInstance() will create a new pool.
	 */
	public static void stop() {
		getInstance().pool.shutdownNow();
		// shutdownNow interrupts running tasks; clearing the field lets getInstance build a fresh
		// executor.
		instance = null;
	}

	private ServerVirtualThreadPool() {
		this.pool = Executors.newVirtualThreadPerTaskExecutor();
	}

	public Future<?> submit(Runnable task) {
		return pool.submit(task);
	}

	public Future<?> submit(Callable<?> task) {
		return pool.submit(task);
	}
}

package com.britevio.server;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Process-wide ForkJoinPool singleton for server tasks.
 */
public class ServerThreadPool {
	private static volatile ServerThreadPool m_instance = null;
	private final ForkJoinPool pool;

	/**
	 * Returns the singleton instance of ServerThreadPool.
	 * <p>
	 * This method implements double-checked locking for thread-safe lazy initialization.
	 * 
	 * @return the singleton ServerThreadPool instance
	 */
	public static ServerThreadPool getInstance() {
		if (m_instance == null) {
			synchronized (ServerThreadPool.class) {
				if (m_instance == null)
					m_instance = new ServerThreadPool();
			}
		}
		return m_instance;
	}

	/**
	 * Stops the thread pool and releases all resources.
	 * <p>
	 * After calling this method, the next call to getInstance() will create a new pool.
	 */
	public static void stop() {
		getInstance().pool.shutdownNow();
		// Cleared after shutdown so the next getInstance builds a new pool. Tasks still queued in
		// the old pool are not run.
		m_instance = null;
	}

	private ServerThreadPool() {
		// Parallelism 256, no uncaught-exception handler, asyncMode true: unjoined tasks run in
		// FIFO order.
		this.pool = new ForkJoinPool(256, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
	}

	public Future<?> submit(Runnable task) {
		return pool.submit(task);
	}

	public Future<?> submit(Callable<?> task) {
		return pool.submit(task);
	}
}

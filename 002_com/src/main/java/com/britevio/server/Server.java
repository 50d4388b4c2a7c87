/*
 * Runs a single TCP listener that accepts agent connections and hands each one to a ServerWorker
 * on a virtual-thread pool, while a semaphore caps the number of clients in flight. Before each
 * accept it checks free heap: below 1% it closes the listening socket, sends an out-of-memory
 * event and waits until free memory exceeds 2%. It then sends a recovery event, and the socket is
 * recreated by the accept error path. Static counters, updated by workers through
 * startThread/stopThread, track active workers and a rolling concurrency-weighted average read by
 * getConcurAverage.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.SEventFwd;
import com.dalsano.SocketUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Server implements Runnable {

	private static volatile Server server = null;

	private volatile boolean		isRun = true;
	private int				listeningPort = 0;
	private static Semaphore inFlight;

	private static final AtomicInteger currentThreadsCount = new AtomicInteger();
	private static long		countGlobal			 = 0L;
	private static long		startTime			 = 0L;
	private static double			averageW			 = 0.0;
	private static double			averageWCount		 = 0.0;
	private static final		AtomicInteger maxConcurrentThreads = new AtomicInteger( 1);
	private static final		AtomicLong processedTime = new AtomicLong(0);

	private InetAddress		inetAddress		 = null;

	private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	private ServerSocket srvSocket = null;
	
	protected Server() {}

	/**
	 * Only the first call's arguments take effect, and later calls return the existing instance
	 * until stop clears it. A maxThreads of 0 means 1000 permits. If listenIP cannot be resolved,
	 * the error is logged and the address stays null, so the socket binds on all addresses.
	 */
	public static Server getInstance(int port,String listenIP,int maxThreads) {
		if (server == null) {
			synchronized(Server.class) {
				if (server == null) {
					Server tmpInstance = new Server();
					tmpInstance.listeningPort = port;
					if (maxThreads == 0) maxThreads = 1000;
					inFlight = new Semaphore(maxThreads);
					try {
						if ( listenIP != null)
							tmpInstance.inetAddress = InetAddress.getByName( listenIP );
					} catch ( Exception e) {
						RTLogger.print(1,"error creating ServerSocket",e);
					}
				    server = tmpInstance;
				}
			}
		}
		return server;
	}
	/**
	 * Main loop of the server, when connect run worker with given ServerWorker.
	 */
	@Override
	public void run() {
		ServerWorker sw;
	    try {
			// Failure to bind at startup terminates the JVM with exit status 2.
			createServerSocket();
		} catch (Exception e) {
			RTLogger.print(0,"Error creation Server Socket for port " + getPort());
			RTLogger.print(0,"Server stopped.");
			System.exit( 2 );
		}

		Socket clientSocket = null;
		Runtime r = Runtime.getRuntime();
		// Free memory is computed as max - total + free, which covers unallocated heap plus the
		// free part of allocated heap. With a 4096 MB max, the pause threshold is about 41 MB and
		// the resume threshold about 82 MB.
		double minFree = r.maxMemory() / 100.0; //1% of memory
		double minFreeToactivate = minFree * 2;
		while ( isRun ) {
			try {
	    		boolean sent = false;
	    		// The loop has hysteresis: it is entered below 1%, but once the event is sent it
	    		// stays until free memory rises above 2%, so the socket does not flap near the
	    		// limit.
	    		while ((sent && r.maxMemory() - r.totalMemory() + r.freeMemory() < minFreeToactivate)
		    			||
		    			(r.maxMemory() - r.totalMemory() + r.freeMemory() < minFree)
		    	) {
	    			// The event, socket close and engine flag happen once per episode; after that
	    			// the loop only sleeps one second per check.
	    			if (!sent) {
			    		RTLogger.print(1,"!!! Server runs OutOfMemory !!!"+
			    				" Less than 1% free memory available");
			    		RTLogger.print(1,"!!! Server port: " + BM.AGENT_PORT + " is now disabled !!!");
			    		String host = ServerEngine.getInstance().getServerProps().getHostname();
			    		SEventFwd se = SMessage.createMessage(5, 1, SMessage.SERVER_GROUP, host, SMessage.SERVER_GROUP,
			    				"!!! Server runs OutOfMemory !!! Less than 1% free memory available. (" + ((r.maxMemory() - r.totalMemory() + r.freeMemory()) / 1024 / 1024) + " MB free)");
			    		// Both memory messages share the close mask SERVER_GROUP:host:<*>, and
			    		// their keys differ only in the last part.
			    		se.setKey(SMessage.SERVER_GROUP+":"+host+":OUTOFMEMORY");
			    		se.setCloseMask(SMessage.SERVER_GROUP+":"+host+":<*>");
    					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(se);
			    		sent = true;
			    		closeServerSocket();
			    		ServerEngine.getInstance().setOutOfMemory( true );
	    			}
	    			Thread.sleep(1000);
		    	}
	    		// The listening socket is still closed at this point, so the following accept
	    		// throws and the outer catch recreates the socket.
	    		if (sent) {
		    		RTLogger.print(1, "Free memory is now ok, Server port is activated. ("
		    				+ ((r.maxMemory() - r.totalMemory() + r.freeMemory()) / 1024 / 1024) + " MB free)");
		    		String host = ServerEngine.getInstance().getServerProps().getHostname();
		    		SEventFwd se = SMessage.createMessage(1, 1, SMessage.SERVER_GROUP, host, SMessage.SERVER_GROUP,
		    				"Free memory is now ok, Server port is activated.");
		    		se.setKey(SMessage.SERVER_GROUP+":"+host+":OKMEMORY");
		    		se.setCloseMask(SMessage.SERVER_GROUP+":"+host+":<*>");
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(se);
		    		ServerEngine.getInstance().setOutOfMemory( false );
	    		}
				clientSocket = srvSocket.accept();
				try {
					// Backpressure: limit the number of in-flight clients
					if (!inFlight.tryAcquire()) {
	                    try { clientSocket.close(); } catch (IOException e) {}
	                    RTLogger.print(2, "Backpressure: max in-flight reached");
	                    continue; // return to accept()
	                }
					
					sw = new ServerWorker();
					//do at start to avoid race condition
					sw.setSocket(clientSocket);
					final ServerWorker fsw = sw;
	                // The permit is released in the task's finally, so each submitted client
	                // returns its permit whether the worker completes or throws.
	                ServerVirtualThreadPool.getInstance().submit(() -> {
	                	// Do the work in the virtual thread pool
		                try {
		                	fsw.runAndCloseSocket();
						} catch (Throwable w) {
							RTLogger.print(1,"Error in ServerWorker",w);
						} finally {
		                	// Be sure to release this client after the work is done
							inFlight.release();
						}
	                });

				} catch (RejectedExecutionException rj) {
					// A rejected submit means the task never runs, so its permit is released here
					// instead.
					RTLogger.print(2, "RejectedExecution for ServerClient Socket.",rj);
					inFlight.release();
					SocketUtils.closeSocketServerSide(clientSocket);
				} catch (Throwable e1) {
					if (clientSocket!= null)
						SocketUtils.closeSocketServerSide(clientSocket);
				}
			} catch ( Throwable e ) {
				try {
	    			// Accept failures caused by a missing, closed or unbound listening socket (as
	    			// after a memory pause) lead to a rebuild, with a one-second pause if that
	    			// fails. Any other failure is only logged.
	    			if ( srvSocket == null || srvSocket.isClosed() || (srvSocket.isBound() == false ))  {
	    				try {
	    					closeServerSocket();
	        				createServerSocket();
						} catch (Exception e1) {
							RTLogger.print(1,"Error creation Server Socket",e1 );
							Thread.sleep(1000);
						}
	    			} else {
	    				RTLogger.print(1,"Error creation Client Socket",e);
	    			}
				} catch (Exception ee) {
					//just ignoring
				}
			}
		}

		if ( clientSocket != null ) {
			SocketUtils.closeSocketServerSide( clientSocket );
		}
		closeServerSocket();
		ServerThreadPool.stop();
	}
	/**
	 * Returns only after getCurrentThreads reaches zero, which depends on every startThread being
	 * matched by a stopThread.
	 */
	private void closeServerSocket() {
		if ( srvSocket != null ) {
			try {
				srvSocket.close();
			} catch ( Exception e ) {}
			while ( getCurrentThreads() > 0 ) {
				RTLogger.print(1,"Stopping. Not yet stopped server workers: " + getCurrentThreads());
			}
		}
	}
	/**
	 * Create ServerSocket and store it.
	 *
	 * @throws IOException
	 */
	public void createServerSocket() throws IOException {
		if ( inetAddress != null ) {
			// The backlog is 100 pending connections, bound to the configured address when one was
			// resolved.
			srvSocket = new ServerSocket(getPort(),100,inetAddress);
		} else {
			srvSocket = new ServerSocket(getPort(),100);
		}
        srvSocket.setReuseAddress(true);
	}
	/**
	 * Get listening port.
	 *
	 * @return port number.
	 */
	public int getPort() {
		return listeningPort;
	}

	/**
	 * Each worker calls this when it starts and must call stopThread when it ends, because
	 * closeServerSocket waits for the count to return to zero.
	 */
	public static void startThread() {
		currentThreadsCount.incrementAndGet();
	}
	
	/**
	 * Calls with count <= 0 only decrement the counter. Otherwise processing time and counts build
	 * up until a window longer than 10 s closes; since startTime starts at 0, the first counted
	 * call closes a window at once. For example, starting from zero with totalPT=5000, peak=2
	 * (within the processor count) and countGlobal=100, averageW = (0 + 5000/2) / 100 = 25 and
	 * averageWCount becomes 100.
	 */
	public static void stopThread(long count,long processingTime) {
		currentThreadsCount.decrementAndGet();
		if(count <= 0) return;
		rwLock.writeLock().lock();
		try {

			// The peak is current workers plus one, which includes the worker that has just
			// finished.
			int max = maxConcurrentThreads.accumulateAndGet(currentThreadsCount.get() + 1, Math::max);
			long totalPT = 0;
			totalPT = processedTime.addAndGet(processingTime);
			countGlobal = countGlobal + count;
			long delta = System.currentTimeMillis() - startTime;
			if (delta > 10000 && countGlobal > 0) {
				// The peak is capped at the processor count, since more threads than cores cannot
				// run at the same time.
				max = Math.min(Runtime.getRuntime().availableProcessors(), max);
				averageW = (averageW*averageWCount + (double)totalPT / max) / (averageWCount + countGlobal);
				averageWCount += countGlobal;
				if (RTLogger.getCurrentLevel() >= 4)
					RTLogger.print(4, "AVGRNew ="+averageW+" tpt="+totalPT+" maxt="+max+" co="+countGlobal);
				countGlobal = 0;
				processedTime.set( 0 );
				maxConcurrentThreads.set( 0 );
				startTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			RTLogger.print(5,"warning",e);
		} finally  {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Get current threads count.
	 *
	 * @return count.
	 */
	public static int getCurrentThreads() {
		return currentThreadsCount.get();
	}
	/**
	 * The read lock makes sure the value is never read halfway through a window update in
	 * stopThread.
	 */
	public static double getConcurAverage() {
		double res = 0;
		rwLock.readLock().lock();
		try {
			res = averageW;
		} finally {
			rwLock.readLock().unlock();
		}
		return res;
	}
	/**
	 * Closing the socket unblocks accept so the run loop can see isRun false. Clearing the
	 * singleton lets getInstance build a new server.
	 */
	public void stop() {
		isRun = false;
		closeServerSocket();
		server = null;
	}
}

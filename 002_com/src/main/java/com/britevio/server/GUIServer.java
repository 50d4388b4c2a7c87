/*
 * Accepts GUI client connections on one port and hands each socket to a GUIWorker run on a bounded
 * thread pool. The pool has no core threads and a SynchronousQueue, so a task starts only if a
 * thread is free or one can be added under the maximum. runClient retries rejected tasks briefly,
 * then closes the socket. A static switch lets maintenance refuse all new connections.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.BMThreadFactory;
import com.britevio.shared.BM;
import com.dalsano.SocketUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GUIServer extends Server {

	public static int TIMEOUTGUI = 30000;

	private int m_port = BM.CLIENT_PORT;
	private static boolean m_allowConnections = true;
	
	private ThreadPoolExecutor m_executor = null;
	
	public static void setAllowConnections(boolean allow) {
		m_allowConnections = allow;
	}
	
	public GUIServer(int port, int maxUIThreads) {
		m_executor = new ThreadPoolExecutor(0,
				maxUIThreads,
				20, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		m_executor.setThreadFactory(new BMThreadFactory("ui_"));
		m_port = port;
	}
	
	public int getPort() {
		return m_port;
	}
	
	public void setUILimit(int limit) {
		m_executor.setMaximumPoolSize(limit);
	}
	
	public int getUILimit() {
		return m_executor.getMaximumPoolSize();
	}
	
	public int getActiveUIThreads() {
		return m_executor.getActiveCount();
	}

	public void run() {
		
		ServerSocket serverSocket = null;
		
		try {
			serverSocket = new ServerSocket(getPort());
			serverSocket.setReuseAddress(true);
		}
		catch (Throwable e) {
			RTLogger.print(0, "Error creation Server Socket for port " + getPort());
			RTLogger.print(0, "Server stopped.");
			
			// Without a listening socket no client can be served, so the whole JVM exits with
			// status 3.
			System.exit(3);
		}
		
		Socket clientSocket = null;

		boolean isRun = true;

		while (isRun) {
			try {
				
				clientSocket = null;
				clientSocket = serverSocket.accept();
				
				// Reads block at most TIMEOUTGUI ms (30 s by default), Nagle's algorithm is off,
				// and close waits up to 1 s to flush.
				clientSocket.setSoTimeout(TIMEOUTGUI);	
				clientSocket.setTcpNoDelay(true);
				clientSocket.setSoLinger(true, 1);

				// Maintenance support
				if (m_allowConnections) {
					runClient(clientSocket);//run client handler
				}
				else {
					SocketUtils.closeSocketServerSide(clientSocket);
					
					try {Thread.sleep(100);} catch (Throwable ex) {}
				}
			} 
			catch (IOException e) {
				
				RTLogger.print(1, "Error creation Client Socket", e);
				
				if (clientSocket != null) {
					try { SocketUtils.closeSocketServerSide(clientSocket); }
					catch (Throwable t) {}
				}
				
				try  {
					// Recreates the listener only if it was closed or lost its binding; a failed
					// attempt waits 1 s before the loop accepts again.
					if (serverSocket.isClosed() || !serverSocket.isBound()) {
						try { serverSocket = new ServerSocket(getPort()); } 
						catch	(Throwable t) { Thread.sleep(1000); }
						
					}					
				}
				catch (Throwable ee) {}
			}
		}
	}

	public void runClient(Socket clientSocket) {
		try {
			GUIWorker worker = new GUIWorker(clientSocket);

			boolean started = false;
			// Each rejection costs one count and a 100 ms sleep. Rejections 1 to 9 retry, and the
			// tenth leaves count at 0, so the loop falls through with started false and throws
			// about 1 s after the first try.
			int count = 10; // to kick out of the loop if the thread pool is stuck
			
			while (true) {
				try {
					m_executor.execute(worker);
					started = true;
				}
				catch (RejectedExecutionException _aee)
				{
					count --;
					
					try {
						Thread.sleep(100);
					} catch (Throwable ex) {}
					
					if (!(count < 1))
						continue;
				}
				if (!started) throw new RuntimeException("Failed to create client socket.");
				break;
			}

		}
		catch (Throwable e) {
		
			SocketUtils.closeSocketServerSide(clientSocket);
		}
	}
}

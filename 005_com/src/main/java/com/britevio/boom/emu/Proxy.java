package com.britevio.boom.emu;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP proxy on loopback port 23033. Each accepted browser connection gets its own ProxyThread
 * that forwards to remotehost:remoteport.
 */
public class Proxy implements Runnable {
	
	int localport								= 23033;
	
	int remoteport								= -1;
	String remotehost							= null;
	
	
	boolean error								= false;
	
	int i										= 0;
	
	Socket incoming;
	Socket outgoing								= null;
	
	ServerSocket Server							= null;

	String cookie								= null;
	
	Step m_step									= null;
	
	
	public Proxy(int rport) {
		remoteport = rport;
	}

	
	
	public void setRemoteHost(String host) {
		remotehost = host;
	}
	
	
	
	public void setRemotePort(int port) {
		remoteport = port;
	}

	
	
	public void setCookie(String cookieStr) {
		cookie = cookieStr;
	}
	
	
	
	public void setCurrentStep(Step step) {
		m_step = step;
	}

	

	public void run() {
		
		try {
			// Binds to loopback only, with a backlog of 50. If binding fails, the whole JVM exits.
			Server = new ServerSocket(localport, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0); // shut down on error
		}
		
		// Never ends. A failure on one connection is printed and accepting continues.
		while (true) {
			try {
				incoming = Server.accept();
				
				// 60 sec should be ok as time to read HTTP request
				incoming.setSoTimeout(60000);
				
				// enable tcpnodelay so small packets are sent without delay
				incoming.setTcpNoDelay(true);
				
				// set linger to true and 1sec
				// this ensures on close the sockets are terminated correctly
				incoming.setSoLinger(true, 1);
				
				
				// Host and port are copied into the thread at start, so later setters affect only
				// new connections. cookie and m_step are read from this object while the thread
				// runs.
				ProxyThread pt = new ProxyThread(this, incoming, remotehost, remoteport);
				pt.start();
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	

}

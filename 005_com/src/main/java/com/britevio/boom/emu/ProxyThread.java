package com.britevio.boom.emu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one browser connection. It collects the request up to the end of its header. It then
 * either answers locally for a POST step or rewrites the request, forwards it and relays the
 * response.
 */
public class ProxyThread extends Thread {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	
	Socket incoming;
	Socket outgoing								= null;
	
	String remotehost							= "";
	int remoteport								= 80;
	
	Proxy m_proxy = null;
	
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)\ncontent-length: *(\\d+)");
	
	/**
	 * Index just past the header's blank line: "\r\n\r\n" if present, otherwise "\n\n" (1 if neither).
	 */
	private static int headerEnd(String s) {
		int i = s.indexOf("\r\n\r\n");
		return i != -1 ? i + 4 : s.indexOf("\n\n") + 2;
	}
	
	public ProxyThread(Proxy proxy, Socket in, String host, int port) {
		m_proxy = proxy;
		incoming = in;
		
		remotehost = host;
		remoteport = port;
	}	
	
	public void run() {
		String VIA = "Via: 1.1 localhost:" + incoming.getLocalPort();
		
		InputStream browserInputStream						= null;
		OutputStream browserOutputStream					= null;
		
		Socket prSocket = null;
		OutputStream prOut = null;
		InputStream prIn = null;
		
		try {
			browserInputStream = incoming.getInputStream();
			browserOutputStream = incoming.getOutputStream();
			
			prSocket = new Socket(remotehost, remoteport);
			prSocket.setSoTimeout(60000);
			prSocket.setTcpNoDelay(true);
			prSocket.setSoLinger(true, 1);
			
			prOut = prSocket.getOutputStream();
			prIn = prSocket.getInputStream();
			
			
			StringBuffer request = new StringBuffer();
			// One buffer serves both directions. Each read returns at most 64000 bytes.
			byte[] arr = new byte[64000];
			int len = -1;
			
			while ((len = browserInputStream.read(arr)) != -1) {
				

				String line = new String(arr, 0, len);
				request.append(line);
				
				
				String reqStr = request.toString();

				
				// The later of the two terminators wins, and -1 means the header is still
				// incomplete. Example: "GET / HTTP/1.1\r\nHost: x\r\n\r\n" gives 23 from
				// "\r\n\r\n" and -1 from "\n\n".
				int lastline = Math.max(reqStr.indexOf("\n\n"), reqStr.indexOf("\r\n\r\n"));
				if (lastline != -1) {
					int reqHead = headerEnd(reqStr);
					Matcher reqLength = CONTENT_LENGTH.matcher(reqStr.substring(0, reqHead));
					if (reqLength.find() && reqStr.substring(reqHead).getBytes().length < Long.parseLong(reqLength.group(1))) {
						continue;
					}
					String crlf = "\r\n";
					// A bare "\n\n" anywhere makes every line added by the proxy end in "\n".
					if (reqStr.indexOf("\n\n") != -1) {
						crlf = "\n";
					}
					
					
					String res = reqStr;
					
					if (m_proxy.m_step != null && m_proxy.m_step.isPOST()) {
						// construct a 200 OK page, the POSTed form never gets to the webserver
						if (res.startsWith("GET ") && res.indexOf(m_proxy.m_step.getParametersString()) != -1) {
							System.out.println(res);
							System.out.println("EMULATE RESPONSE");
							
							// send the whole 200 OK and the page which contains the result
							StringBuffer header = new StringBuffer();
							header.append("HTTP/1.0 200 OK").append(crlf);
							header.append("Date: ").append(sdf.format(new Date(System.currentTimeMillis()))).append(crlf);
							header.append("Content-Length: ").append(m_proxy.m_step.getPage().getBytes().length + 1).append(crlf);
							header.append("Server: boom SWTB Proxy").append(crlf);
							header.append("Keep-Alive: timeout=15, max=100").append(crlf);
							header.append("Connection: Keep-Alive").append(crlf);
							header.append("Host: localhost:23033").append(crlf);
							header.append("Content-Type: text/html; charset=UTF-8").append(crlf);
							
							if (m_proxy.m_step.getCookies() != null) {
								header.append("Set-Cookie: ").append(m_proxy.cookie).append(crlf);
							}
							
							
							header.append(crlf);
							
							System.out.println(header.toString());
							
							browserOutputStream.write(header.toString().getBytes());
							browserOutputStream.flush();
							
							String end = m_proxy.m_step.getPage();
							browserOutputStream.write(end.getBytes());
							browserOutputStream.write(0);
							
							browserOutputStream.flush();
							
							browserInputStream.available();

							// Clearing the shared step means only the first matching request is
							// emulated. The break ends this connection, and finally closes both
							// sides.
							m_proxy.m_step = null;
							break;
						}
					}
					
					
					// COOKIE stuff
					if (m_proxy.cookie != null) {
						if (res.indexOf("Cookie: ") == -1) {
							// add the cookie header at the end of the request header
							res = res.substring(0, lastline) + crlf + "Cookie: " + m_proxy.cookie + res.substring(lastline);
						} else {
							int startC = res.indexOf("Cookie: ");
							// startC+7 searches past "Cookie:" (7 chars) for the line end. The
							// existing value is replaced up to that point.
							int endC = res.indexOf('\r', startC+7);
							if (endC == -1) {
								endC = res.indexOf('\n', startC+7);
							}
							
							res = res.substring(0, startC) + "Cookie: " + m_proxy.cookie + res.substring(endC);
						}
					}
					
					
					
					// HOST FOR PROXY SETTING
					if (remoteport != 80) {
						// Port 80 is left out as the HTTP default. Example: host h with port 8080
						// gives "h:8080", and port 80 gives "h".
						res = res.replace("localhost:23033", remotehost + ":" + remoteport);				
					} else {
						res = res.replace("localhost:23033", remotehost);
					}
					
					try {
						prOut.write(res.getBytes());
					} catch(IOException ex) {
						// A failed write, such as on a connection the server closed, is retried
						// once on a new connection. A second failure ends the thread through the
						// outer catch.
						try {prSocket.close();} catch (Throwable e) {}
						prSocket = new Socket(remotehost, remoteport);
						prSocket.setSoTimeout(60000);
						prSocket.setTcpNoDelay(true);
						prSocket.setSoLinger(true, 1);
						
						prOut = prSocket.getOutputStream();
						prIn = prSocket.getInputStream();
						
						prOut.write(res.getBytes());
					}
					
					
					
					System.out.println("\n****===*****");
					System.out.println(res);
					System.out.println("****===*****\n");
				
					
					
					
					int l2 = -1;
					long rest = 0; // bytes of the body its header announced that have not come yet
					while ((l2 = prIn.read(arr)) != -1) {
						String answStr = new String(arr, 0, l2);
						
						// Only a chunk ending in a blank line is treated as header and rewritten.
						// Every other chunk is relayed byte for byte.
						if (answStr.endsWith("\n\n") || answStr.endsWith("\r\n\r\n") || answStr.endsWith("\r\r")) {
							if (answStr.startsWith("HTTP/")) {
								// The answer's header: the body bytes that did not come with it are still to read
								// (Content-Length less what followed the header; chunks after a header alone: one more read).
								int head = headerEnd(answStr);
								Matcher length = CONTENT_LENGTH.matcher(answStr.substring(0, head));
								boolean chunks = head == l2 && answStr.toLowerCase().contains("\ntransfer-encoding: chunked");
								rest = length.find() ? Long.parseLong(length.group(1)) - (l2 - head) : chunks ? 1 : 0;
							} else {
								rest -= l2;
							}

							int startConnection = answStr.indexOf("Connection:");
							if (startConnection != -1) {
								// The Via line goes in front of the Connection header.
								answStr = answStr.substring(0, startConnection) + VIA + crlf + answStr.substring(startConnection);
							}
							
							
							// HOST FOR PROXY SETTINGS
							int pos1 = answStr.indexOf("Host: ");
							if (pos1 != -1) {
								int pos2 = answStr.indexOf('\r', pos1+1);
								if (pos2 == -1) {
									pos2 = answStr.indexOf('\n', pos1+1);
								}
								
								String hostreported = answStr.substring(pos1, pos2);
							
								answStr = answStr.replace(hostreported, "Host: localhost:23033");
							} else {
								// no Host header: replace the remote host name wherever it appears
								answStr = answStr.replace(remotehost, "localhost:23033");
							}
							
							browserOutputStream.write(answStr.getBytes());
							System.out.println(answStr);
							
							System.out.println("AVAILABLE bytes: " + prIn.available());
						} else {
							// if we are not at the HTTP header part of the reponse then
							// send all fetched bytes as it is
							browserOutputStream.write(arr, 0, l2);
							rest -= l2;
							if (answStr.startsWith("HTTP/")) {
								// a header that did not end the chunk: the body length it announces restarts the count
								int head = headerEnd(answStr);
								Matcher length = CONTENT_LENGTH.matcher(answStr.substring(0, head));
								if (head > 1 && length.find()) {
									rest = Long.parseLong(length.group(1)) - (l2 - head);
								}
							}

							System.out.println("FETCHED bytes: " + l2);
						}
						
						
						// IMPORTANT:
						// if we have read all bytes (and the body the header announced) then break reading
						// we need this because the remote server could reply the header with
						// "\n" or "\r\n" and the last lines is terminated with same char
						if (rest <= 0 && prIn.available() == 0) {
							break;
						}
					}
					
					
				
					browserOutputStream.flush();
					// Reset so the next request on this kept-alive connection starts empty.
					request = new StringBuffer();
				} else {
					System.out.println("#######################");
					System.out.println(reqStr);
					System.out.println("#######################");
				}
					
				
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			System.out.println("****CLOSED CLOSED*****\n");
			
			// Each close is guarded separately, so a null or a failing stream does not skip the
			// rest.
			try {prOut.close();} catch (Throwable e) {}
			try {prIn.close();} catch (Throwable e) {}
			try {prSocket.close();} catch (Throwable e) {}
			
			try {browserInputStream.close();} catch (Throwable e) {}
			try {browserOutputStream.close();} catch (Throwable e) {}
			try {incoming.close();} catch (Throwable e) {}
		}
	}
}

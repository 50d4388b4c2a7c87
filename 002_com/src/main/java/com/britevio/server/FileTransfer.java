/*
 * Copies one file between this server and a remote agent over a command socket. GETFILE pulls a
 * remote file into a new local file, and PUTFILE pushes a local file to the agent. processRemote
 * does the exchange, records the outcome in er.resultCode and the message lists, then sets
 * isReady. It is driven by run(), which opens and closes its own connection unless streams were
 * injected through setInputOutput, or by sendToFirewalled, which uses streams already set on an
 * existing socket.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Objects;

public class FileTransfer extends RemoteCmdClient{

	public 	String			m_remoteFile		= null;
	public 	String			m_localFile			= null;

	
	/**
	 * A command starting with GET makes source the remote path and target the local one; any other
	 * command swaps them, so for PUTFILE source is the local file.
	 */
	public FileTransfer(AgentCard ac,String command,String source,String target,final int timeoutSeconds) {
		super('C',ac,command,timeoutSeconds);
		if(command.startsWith("GET")){
			m_remoteFile	= source;
			m_localFile		= target;
		}else{
			m_localFile		= source;
			m_remoteFile	= target;
		}
	}

	@Override
	public AgentCard getAgentCard(){
		return m_card;
	}

	@Override
	public void				processRemote(final SDataInputStream is,final SDataOutputStream os,final AgentCard ac) throws IOException{
		final File localFile=new File(m_localFile);
		// -1 remains the result when the command is neither GETFILE nor PUTFILE; only the request
		// header is then sent.
		er.resultCode=-1;
		os.write('C');
		// The request header is the 'C' byte followed by one string: the command, '=', then the
		// remote path.
		os.writeUTF(m_cmd+"="+m_remoteFile);
		if(m_cmd.equals("GETFILE")){
			long	len		=is.readLong();
			// A length of -1 from the agent means the remote file is missing, and nothing further
			// is read.
			if(len==-1){
				er.resultCode=404;
				er.m_errorMessages.add("Remote file not found: "+m_remoteFile);
			}else{
				try{
					// An existing local file is never overwritten; the sent bytes are read and
					// dropped, and the transfer fails with result code 2.
					if(Files.exists(localFile.toPath())){
						is.readFileToNULL(m_localFile);
						throw new IOException("Local file already exist: "+m_localFile);
					}
					if(is.readFile(m_localFile)){
						er.m_outMessages.add(m_localFile);
						er.resultCode=0;
					}else{
						er.resultCode=1;
						er.m_errorMessages.add("Error getting remote file: "+m_remoteFile);
					}
				}catch(Throwable e){
					// Local failures here, such as an existing file or a failed write, give 2. An
					// IOException while sending the header or reading the length instead leaves
					// processRemote, and the caller turns it into -2.
					er.resultCode=2;
					String message=e.getMessage();
					er.m_errorMessages.add(Objects.requireNonNullElseGet(message, ()->e.getClass().toString()));
				}
			}
		}else if(m_cmd.equals("PUTFILE")){
			try(FileInputStream fis=new FileInputStream(localFile)){
				os.writeFile(fis);
				// The agent answers with one byte, which becomes the result code.
				er.resultCode=is.read();
				er.m_outMessages.add(m_localFile);
			}catch(Throwable e){
				er.resultCode=1;
				String message=e.getMessage();
				er.m_errorMessages.add(Objects.requireNonNullElseGet(message, ()->e.getClass().toString()));
			}
		}
		isReady=true;
	}

	@Override
	public void				sendToFirewalled(final Socket sok){
		try{
			// The read timeout is the command timeout plus three seconds, in milliseconds: 30
			// seconds gives 33000.
			sok.setSoTimeout(1000*m_timeoutSeconds+3000);
			// Unlike run(), this path never closes the socket itself, and m_is/m_os must already
			// be set through setInputOutput.
			m_closeSocketAtTheEnd=false;
			sok.setTcpNoDelay(true);
			sok.setSoLinger(true,1);
		}catch(Throwable t){
			RTLogger.print(5,"error setting timeout for remote action.",t);
		}
		try{
			processRemote(m_is,m_os,m_card);
		}catch(IOException e){
			communicationFailed(e);
			isReady=true;
		}
	}

	private void				communicationFailed(Throwable e){
		er.resultCode=-2;
		er.m_errorMessages.add("Communication error: "+e.getMessage());
		RTLogger.print(1,"Comminication error.",e);
	}
	
	private void				openStreams()throws IOException,AgentCloseSocket{
		m_socket				=SocketUtils.getNewSocket(1000*m_timeoutSeconds+3000);
		try{
			InetSocketAddress agentAddrByHost=new InetSocketAddress(m_card.getAgentHost(),m_card.getAgentPort());
			// An unresolved hostname is raised as an exception so the catch below retries by IP
			// address; if the IP connect also fails, its IOException propagates.
			if(agentAddrByHost.isUnresolved()){
				throw new RuntimeException("Change to IP");
			}
			m_socket.connect(agentAddrByHost,10000);// Try to connect by hostname
		}catch(Throwable t){
			SocketUtils.closeSocket(m_socket);
			m_socket=SocketUtils.getNewSocket(1000*m_timeoutSeconds+3000);
			m_socket.connect(new InetSocketAddress(m_card.getAgentIP(),m_card.getAgentPort()),10000);// When hostname failed Try to connect by IP address
		}
		try{
			if(m_card.isTlsAgent()){
				m_socket=TlsUtils.upgradeClientSocket(m_socket, ServerEngine.getInstance().getCertificateManager());
			}
			m_is=new SDataInputStream(m_socket.getInputStream());
			m_os=new SDataOutputStream(m_socket.getOutputStream(),m_card.getProtocolVersion());
		}catch(Exception e1){
			throw new AgentCloseSocket();
		}

	}
	private void				closeStreams(){
		SocketUtils.closeSocket(m_socket,m_os,m_is);
	}


	@Override
	public void				setInputOutput(final SDataInputStream is,final SDataOutputStream os){
		m_os=os;
		m_is=is;
	}
	@Override
	public void				run(){
		try{
			// Streams injected by setInputOutput are used as given; only without them does run
			// connect to the agent itself.
			if(m_is==null){
				openStreams();
			}
			processRemote(m_is,m_os,m_card);
		}catch(Throwable e){
			communicationFailed(e);
		}finally{
			closeStreams();
			isReady=true;
		}
	}

}

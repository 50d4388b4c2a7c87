/*
 * Reuses one logged-in connection for a series of commands instead of opening a socket for each
 * command. openSocket connects, optionally upgrades to TLS and logs in, storing the socket and
 * streams in fields. runBatch opens that connection when needed and runs a given command's body on
 * the stored streams. If the connection turns out to be closed, it retries once on a reopened
 * socket, then returns the command's result after its post processors. close sends EXIT and
 * releases the connection.
 */
package com.britevio.ctrl.sc;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.TlsUtils;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerClientBatch extends ServerClient
{
    protected Socket m_sock;
    protected SDataInputStream m_is;
    protected SDataOutputStream m_os;
    
    public ServerClientBatch(IServerAuth auth)
    {
	super(auth);
    }

    
    /**
     * Opens a new Socket, optionally upgrades it to TLS and logs in
     * @throws SCException
     */
    public void openSocket() throws SCException
    {
	m_sock = null;
	try
	{
	    m_sock = new Socket();
	    m_sock.bind(null);
	    m_sock.setSoTimeout(DEFAULT_TIMEOUT_60000);
	    if (m_timeout > 0)
	    {
		m_sock.setSoTimeout(m_timeout);
	    }
	    m_sock.setTcpNoDelay(true);
	    m_sock.setSoLinger(true, 1);
	    // The connect attempt times out after 10000 ms here.
	    m_sock.connect(new InetSocketAddress(m_auth.getHostName(), m_auth.getPort()),10000);

	    m_is = new SDataInputStream(m_sock.getInputStream());
	    m_os = new SDataOutputStream(m_sock.getOutputStream(),com.britevio.boom.engine.ServerClient.getDetectedServerProtocolVersion().intValue());

            // init TLS
	    if (BMUI.m_activateTls)
	    {
                m_sock = TlsUtils.upgradeToTLS(m_sock);
                m_is = new SDataInputStream(m_sock.getInputStream());
                m_os = new SDataOutputStream(m_sock.getOutputStream(), m_os.getVersion());
	    }
            
            String question = m_is.readUTF();
            com.britevio.boom.engine.ServerClient.setDetectedServerProtocolVersion(m_is.getLastProtocolVersion());
            // Unlike the single-command path, the writer's version is also set to the version the
            // server just reported.
            m_os.setVersion(m_is.getLastProtocolVersion());
            int res = processServerQuestion(question, m_os, m_is);
            if(res==0)
            {
        	// ok
            }
            else
            {
        	throw new SCLoginException("login failed");
            }
	}
	catch (Throwable e)
	{
	    if (m_sock != null)
		try
		{
		    m_sock.close();
		}
		catch (Throwable e3)
		{
		}
	    // Any failure, including a failed login, leaves the socket closed and surfaces as an
	    // SCException that keeps the original message and stack trace.
	    SCException re = new SCException(e.getMessage());
	    re.setStackTrace(e.getStackTrace());
	    throw re;
	}
    }
    
    public Object runBatch(ServerClient command) throws SCException
    {
	// Reset so that a command object reused across batches does not report the previous run's
	// result or flags.
	command.m_result  = null; 
	command.isOKFinished = false;
	command.isFinished = false;
	
	if(m_sock==null || m_sock.isClosed())
	{
	    openSocket();
	}
	try
	{
	    // The command body runs directly on the shared streams; no VALIDATE_CMD exchange happens
	    // on this path.
	    command.runCommand(m_is, m_os);
	}
	catch (Throwable e)
	{
	    boolean retry = false;
	    // Only a closed socket triggers a single retry on a new connection. Otherwise the socket
	    // is closed so the next runBatch call reconnects.
	    if(m_sock==null || m_sock.isClosed())
	    {
		retry = true;
	    }
	    if(retry) // retry 
	    {
		try
		{
		    openSocket();
		    command.runCommand(m_is, m_os);
		}
		catch (Throwable e2)
		{
		    RTLogger.print(1, "error processing " + m_command + " " + e.getMessage());
		    RTLogger.print(2, "", e);
		    throw new SCException(e2);
		}
	    }
	    else
	    {
		RTLogger.print(1, "error processing " + m_command + " " + e.getMessage());
		try
		{
		    m_sock.close(); // the next command opens a new socket
		}
		catch (Throwable e3)
		{
		}
		throw new SCException(e);
	    }
	}
	command.postProcess();
	return command.m_result;
    }
    
    /**
     * The batch itself sends nothing; it only drives other commands.
     */
    protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
    {
    }
    

    public void close()
    {
	try
	{
	    try
	    {
		// EXIT ends the server session. A failure here is logged, and cleanup continues in
		// finally.
		m_os.writeUTF("EXIT");
	    }
	    catch (Throwable e)
	    {
		RTLogger.print(3, "", e);
	    }
	}
	finally
	{
	    RTLogger.print(3, "cmd batch finished");
	    if (m_os != null)
		try
		{
		    m_os.write(0);
		    m_os.close();
		}
		catch (Throwable e)
		{
		}
	    if (m_is != null)
		try
		{
		    m_is.close();
		}
		catch (Throwable e)
		{
		}
	    if (m_sock != null)
		try
		{
		    m_sock.close();
		}
		catch (Throwable e)
		{
		}
	}
    }
}

/*
 * Runs one command against a server over a fresh TCP connection, optionally upgraded to TLS, with
 * subclasses supplying the command body. start hands the instance to a shared thread pool, and run
 * then calls runCommand. runCommand connects, answers the server's opening question (login with
 * user, session and password) and asks the server through validate whether the command is
 * supported. It then runs either the subclass's runCommand(is, os) or onCommandUnsupported before
 * sending EXIT. The completion flags, result, last exception and registered post processors are
 * how callers learn the outcome, either by polling isFinished or through postProcess once the
 * connection is closed.
 */
package com.britevio.ctrl.sc;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.TlsUtils;
import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEvent;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

/**
 * Base class for Server communication
 *
 */
public abstract class ServerClient implements Runnable, IRunnableExt
{
    /**
     * Server answer in validate that means the command is supported.
     */
    public static final String T = "T";
    public static final int DEFAULT_TIMEOUT_60000 = 60000; // socket read timeout
    /**
     * Shared by all instances: no core threads, up to 50 threads that end after 5 idle seconds,
     * and a SynchronousQueue that holds no tasks. Once all 50 threads are busy, execute throws
     * RejectedExecutionException.
     */
    private static ExecutorService m_executor = new ThreadPoolExecutor(0, 50, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    
    protected String m_action = null; //* object action 
    protected String[] m_parameters = null; //* parameters
    public String m_command = null; //* command as string
    protected Object m_result = null; //* result of a command
    
    protected boolean isFinished = false;
    protected boolean isOKFinished = false;
    protected boolean isSupported = true; // default: all straight command supported by server. 
    
    protected IODataStream[] m_object = null;
    protected SEvent[] m_events = null;
    
    /** 
     * socket read timeout 
     */
    protected int m_timeout = -1; 
    
    
    protected IServerAuth m_auth = null; // the login data for the Server command
    
    protected List<ICmdPostProcess> m_cmdPostProcess = new ArrayList<ICmdPostProcess>(1);
    protected Throwable m_lastException = null;
    
    /**
     * Additional data objects stored by key
     */
    protected Map<String, Object> m_optionalData = new HashMap<String, Object>();
    protected boolean isTlsActive = false;
    protected String tlsVersion = "";
    
    protected ServerClient(IServerAuth auth)
    {
	m_auth = auth;
    }

    protected void setCommand(String command)
    {
	m_command = command;
    }
    
    protected void setAction(String action)
    {
	m_action = action;
    }
    
    protected void setCommand(String command, String action)
    {
	setCommand(command);
	setAction(action);
    }

    /**
     * Each payload overload clears the other two payload fields, so after the call at most one of
     * parameters, objects or events is set.
     */
    protected void setCommand(String command, String action, String[] parameters)
    {
	setCommand(command, action);
	m_parameters = parameters;
	
	m_object = null;
	m_events = null;
    }    
    
    protected void setCommand(String command, String action, IODataStream[] objects)
    {
	setCommand(command, action);
	m_object = objects;
	
	m_events = null;
	m_parameters = null;
    }
    
    protected void setCommand(String command, String action, SEvent[] events)
    {
	setCommand(command, action);
	m_events = events;
	
	m_object = null;
	m_parameters = null;
    }    
    
    public void addCmdPostProcess(ICmdPostProcess process)
    {
	// contains relies on equals, so a processor equal to one already registered is not added a
	// second time.
	if(!m_cmdPostProcess.contains(process))
	{
	    m_cmdPostProcess.add(process);
	}
    }
    
    /**
     * runs the command, then the post processors
     */
    public void run()
    {
	// runCommand catches its own errors, and anything else is discarded here. isFinished is set
	// before the post processors run, so they always see a finished command.
	try
	{
	    runCommand(); 
	}
	catch (Throwable e)
	{
	}
	finally
	{
	    isFinished = true;
	}
	postProcess();
    }

    public void postProcess()
    {
	try
	{
	    // A failing processor is logged at level 3 and the loop moves on to the next one. The
	    // outer catch only logs errors raised by the iteration itself.
	    for(ICmdPostProcess p : m_cmdPostProcess)
	    {
		if(p!=null)
		{
		    try
		    {
			p.postProcess(this);
		    }
		    catch (Throwable e)
		    {
			RTLogger.print(3, "ICmdPostProcess " + m_command + " " + isOKFinished, e);
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    RTLogger.print(4, "Error postprocess " + getCommand(), e);
	}
    }
    
    /**
     * blocks until the executor accepts the command
     */
    public synchronized void start()
    {
	// A rejected submission is retried every 10 ms until a pool thread is free. wait releases this
	// object's monitor during each pause.
	boolean started = false;
	do
	{
	    try
	    {
		m_executor.execute(this);
		started = true;
	    }
	    catch(RejectedExecutionException e)
	    {
		try
		{
		    wait(10);
		}
		catch (Throwable e1)
		{
		}
	    }
	}
	while(!started);
    }
    
    /**
     * internal method for running a Server command
     */
    protected void runCommand()
    {
	Socket sock = null;
	SDataOutputStream os = null;
	SDataInputStream is = null;
	try
	{
	    sock = new Socket();
	    sock.bind(null);
	    // The 60000 ms read timeout applies unless setTimeout set a positive value.
	    sock.setSoTimeout(DEFAULT_TIMEOUT_60000);
	    if(m_timeout>0)
	    {
	        sock.setSoTimeout(m_timeout);
	    }
	    sock.setTcpNoDelay(true);
	    sock.setSoLinger(true, 1);
	    // The connect attempt gives up after 20000 ms.
	    sock.connect(new InetSocketAddress(m_auth.getHostName(), m_auth.getPort()), 20000);
	    is = new SDataInputStream(sock.getInputStream());
	    // The writer starts with the protocol version last detected by the engine-wide
	    // ServerClient; that value is refreshed from the server's first message below.
	    os = new SDataOutputStream(sock.getOutputStream(), com.britevio.boom.engine.ServerClient.getDetectedServerProtocolVersion().intValue());
	    
	    // init TLS
	    if(BMUI.m_activateTls)
	    {
	        // The streams are rebuilt on the TLS socket, keeping the plain writer's version. The
	        // negotiated protocol name is kept for getActiveTlsVersion.
	        sock = TlsUtils.upgradeToTLS(sock);
	        is = new SDataInputStream(sock.getInputStream());
	        os = new SDataOutputStream(sock.getOutputStream(), os.getVersion());
	        tlsVersion = ((SSLSocket)sock).getSession().getProtocol();
	        isTlsActive = true;
	    }
	    
	    String question = is.readUTF();
	    com.britevio.boom.engine.ServerClient.setDetectedServerProtocolVersion(is.getLastProtocolVersion());
	    // Any non-zero result, including 7 for a "valid" question, ends in SCLoginException, and
	    // no command is sent.
	    int res = processServerQuestion(question, os, is);
	    if(res==0)
	    {
		runDirect(is, os);
		os.writeUTF("EXIT");
	    }
	    else
	    {
		throw new SCLoginException("Login failed!");
	    }
	}
	catch (Throwable e)
	{
	    // Errors are logged and stored rather than thrown, so callers must check isSuccess or
	    // getLastException.
	    RTLogger.print(1, "", e);
	    m_lastException = e;
	}
	finally
	{
	    isFinished = true;
	    // A single 0 byte is written before the streams and socket are closed. Each close step
	    // ignores its own failure so the next one still runs.
	    if(os!=null) try{os.write(0);}catch(Throwable t){}
	    if(os!=null) try{os.close();}catch(Throwable t){}
	    if(is!=null) try{is.close();}catch(Throwable t){}
	    if(sock!=null) try{sock.close();}catch(Throwable t){}
	}
    }

    
    public void setTimeout(int milliseconds)
    {
	m_timeout = milliseconds;
    }

    /**
     * Overwrite this method for your Server command. 
     * is and os are open.
     * is and os get closed by callee of this method, so no need to care about that.
     * @param is
     * @param os
     */
    protected abstract void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException;
    
    public void runDirect(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
    {
	try
	{
	    // Only a "T" answer runs the command; "F" goes to onCommandUnsupported, and any other
	    // answer throws from validate. isFinished is set even when an exception escapes.
	    if(validate(is, os))
	    {
    	        runCommand(is, os);
            }
            else
            {
                onCommandUnsupported(is, os);
            }
	}
	finally
	{
	    isFinished = true;
	}
    }
    
    /**
     * @param question
     * @param os
     * @param is
     * @return 0 => client can start command, 7 => server asked "valid"
     * @throws IOException
     */
    protected int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is) throws IOException
    {
	int res = 0;
	
	if(question.equalsIgnoreCase("login"))
	{
	    // When a session ID is present, it is appended after a separator character in the same
	    // string as the user name, e.g. user u1 with session 42 sends u1, the separator, then 42.
	    String userPlusAuth = m_auth.getUser();
	    if(m_auth.getSessionID()!=null)
	    {
		userPlusAuth += '\u25BA' + m_auth.getSessionID();
	    }
	    os.writeUTF(userPlusAuth);

            // The server must answer "password" (any case), after which the encrypted password is
            // sent. The reply must then be exactly "OK"; otherwise the reply text becomes the
            // IOException message.
            String nextToken = is.readUTF();
            if(nextToken.equalsIgnoreCase("password"))
            {
                os.writeUTF(m_auth.getPasswordEncrypted());
            }
            else
            {
        	throw new IOException("login name unknown");
            }
            
            String response = is.readUTF();
            if(response.equals("OK"))
            {
            }
            else
            {
        	throw new IOException(response);
            }
	}
        else if(question.equalsIgnoreCase("valid"))
        {
            res = 7;
        }
	
	// Any question other than "login" or "valid" returns 0 with no further exchange.
	return res;
    }
    
    public boolean isFinished()
    {
	return isFinished;
    }
    
    public boolean isSuccess()
    {
	return isOKFinished;
    }
    
    public Object getResultObject()
    {
	return m_result;
    }
    
    public boolean isSupported()
    {
	return isSupported;
    }

    @Override
    public String toString()
    {
	StringBuilder res = new StringBuilder();
	res.append(m_command);
	if(m_action!=null)
	{
	    res.append(" ").append(m_action);
	}
	
	if(m_parameters!=null)
	{
	    for(int i=0; i<m_parameters.length; i++)
	    {
		res.append(" ").append(m_parameters[i]);
	    }
	}
	return res.toString();
    }
    
    @Override
    public boolean equals(Object obj)
    {
	if(this==obj) return true;
	if(obj==null) return false;
	if(obj instanceof ServerClient)
	{
	    ServerClient sc = (ServerClient)obj;
	    // Command and action must match, with both null counting as equal. Parameters match if
	    // they are the same array (including both null) or if they have the same length under 10
	    // and equal elements. Arrays of 10 or more that are different objects never match. Objects
	    // and events are not compared.
	    if((m_command==sc.m_command || m_command!=null && m_command.equals(sc.m_command)) && (m_action==sc.m_action || m_action!=null && m_action.equals(sc.m_action)))
	    {
		if(m_parameters==sc.m_parameters)
		{
		    return true;
		}
		else if(m_parameters!=null && sc.m_parameters!=null && m_parameters.length==sc.m_parameters.length && m_parameters.length<10)
		{
		    for(int i=0; i<m_parameters.length; i++)
		    {
			if(m_parameters[i]==sc.m_parameters[i] || m_parameters[i]!=null && m_parameters[i].equals(sc.m_parameters[i]))
			{
			}
			else
			{
			    return false;
			}
		    }
		    return true;
		}
	    }
	}
	return false;
    }
    
    @Override
    public int hashCode()
    {
	// Uses the command only, so instances that are equal under equals always share a hash.
	return m_command==null?0:m_command.hashCode();
    }
    
    public Throwable getLastException()
    {
        return m_lastException;
    }
    
    /**
     * get additional object which helps generic classes to get additional information 
     * @return
     */
    public Object getData(String key)
    {
	return m_optionalData.get(key);
    }
    
    /**
     * sets an additional information object
     * @param obj
     */
    public void setData(String key, Object obj)
    {
	m_optionalData.put(key, obj);
    }
    
    /**
     * clear all additional information objects
     */
    public void clearData()
    {
	m_optionalData.clear();
    }
    
    public String getAction()
    {
        return m_action;
    }
    
    public String[] getParameters()
    {
        return m_parameters;
    }
    
    @Deprecated
    public IODataStream[] getObjects()
    {
        return m_object;
    }
    
    @Deprecated
    public SEvent[] getEvents()
    {
        return m_events;
    }
    
    public int getTimeout()
    {
        return m_timeout;
    }
    
    public Map<String, Object> getOptionalData()
    {
        return m_optionalData;
    }
    
    public IServerAuth getServerAuth()
    {
        return m_auth;
    }
    
    public String getCommand()
    {
	return m_command;
    }
    
    public List<ICmdPostProcess> getPostProcessors()
    {
	return m_cmdPostProcess;
    }
    
    /**
     * Default behavior: marks the command as unsupported and logs it. Can be overwritten to provide a fallback behavior
     * @param is
     * @param os
     * @throws IOException
     * @throws InterruptedException
     */
    protected void onCommandUnsupported(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
    {
        // isSupported stays false afterwards, since nothing in this class sets it back.
        isSupported = false;
        RTLogger.print(4, "Unsupported command: " + getCommand());
    }
    
    /**
     * Validate the current command 
     * @param is
     * @param os
     * @return true if the server supports the command
     * @throws IOException
     */
    public boolean validate(SDataInputStream is, SDataOutputStream os) throws IOException
    {
        boolean isCmdSupported=true;
        os.writeUTF("VALIDATE_CMD");
        // A null command is sent as the text "null" through concatenation.
        os.writeUTF(m_command+"");
        String answ = is.readUTF();
        if(T.equals(answ))
        {
            isCmdSupported = true;
        }
        else if("F".equals(answ))
        {
            isCmdSupported = false;
        }
        else // may be internal server error occured
        {
            // Any answer other than "T" or "F", such as an error text, is treated as a server
            // failure.
            throw new IOException("Server Error occured");
        }
        return isCmdSupported;
    }
    
    public boolean isTlsActive()
    {
        return isTlsActive;
    }
    
    public String getActiveTlsVersion()
    {
        return tlsVersion;
    }

}

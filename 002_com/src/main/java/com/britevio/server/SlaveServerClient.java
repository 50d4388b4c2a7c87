/*
 * Runs a dedicated thread that polls one downstream slave server over a socket and mirrors its
 * indications and agent cards into this server. Each cycle, ensureConnect opens the connection if
 * needed (with an optional TLS upgrade) and answers the slave's opening question. The "valid"
 * question yields 7 and leads to incremental fetches of new, closed, updated and archived
 * indications. Any other question, login included, yields 0 and leads to a full load of agent
 * cards plus active and acknowledged messages. Both paths end in askForPending, which reads queued
 * slave notifications and dispatches them. Normal indications go to m_EventRouter and outage ones
 * (the "_O" commands) to m_EventOuatage, while a PingThread sharing m_stopPing and the streams
 * keeps the connection busy during long local processing.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.in.ScGetAgentCardSingle;
import com.britevio.ctrl.sc.in.ScGetAgentCards;
import com.britevio.ctrl.sc.in.ScGetAgentsCM;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.BM;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The run loop calls requestData repeatedly until m_running is cleared; connection state is kept
 * in isONLINE, m_sock and the is/os streams.
 */
public class SlaveServerClient extends Thread
{
	/**
	 * Null means no connection: ensureConnect opens a new socket when it finds null, and
	 * ensureDisconnect closes the socket and nulls it again.
	 */
	protected Socket m_sock = null;

	/**
	 * Holds 0 at start or after the loop ends, 1 after a failure has been handled, and 2 while
	 * online; only 2 counts as online.
	 */
	protected AtomicInteger isONLINE = new AtomicInteger(0);

	/**
	 * Static, so it applies to every instance; when true, askForPending still reads the pending
	 * list off the wire but only logs it.
	 */
	public static boolean m_ignorePending = false;

	/**
	 * Receives the normal indications and all agent-related pending work.
	 */
	private IEventProcessor m_EventRouter = null;

	/**
	 * Receives indications from every "_O" command; both processors are looked up once in the
	 * constructor.
	 */
	private IEventProcessor m_EventOuatage = null;

	private ArrayList<CMD> m_commands = new ArrayList<CMD>();

	protected SlaveServerCard ssc = null;

	/**
	 * m_running is cleared from outside to end the loop; m_stopped is set in run's finally, so it
	 * turns true even when run exits by an exception.
	 */
	public AtomicBoolean m_stopped = new AtomicBoolean( false );
	public AtomicBoolean m_running = new AtomicBoolean( true );
	

	/**
	 * When false, GETACKNMESSAGES_EXT_ZIP falls back to old_getClosedFresh, and both
	 * getActiveIndicationsFresh methods throw SocketTimeoutException, which ends the cycle.
	 */
	private boolean m_isEXTZIP = true;//Global switch for zip functionality

    /**
     * Null means not yet probed; the probe runs once per connection in the full-load path, and
     * ensureDisconnect resets the value to null so the next connection probes again.
     */
    private Boolean m_isOutageSupported = null;//Check for modern slave server

	/**
	 * Takes the routers from the ServerEngine singleton, so the engine must be set up first; for
	 * scenario 1 and host node7, osPrefix becomes "(BS:1:node7) ".
	 */
	public SlaveServerClient( SlaveServerCard ssCard, String threadName )
	{
		super( threadName );
		ssc = ssCard;

		m_EventRouter = ServerEngine.getInstance().getEventsRouter();
		m_EventOuatage = ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage();
		osPrefix = "(BS:"+ssCard.getScenario()+":"+ssc.getHostName()+") ";
	}


	public void addCMD( CMD cmd )
	{
		m_commands.add( cmd );
	}

	
	/**
	 * States 0 and 1 both report offline.
	 */
	public boolean isOnline()
	{
		return isONLINE.get()==2;
	}

	/**
	 * After a successful cycle the loop pauses 1 s; after any throwable it pauses 5 s and then 1
	 * s, so a dead slave is retried about every 6 s.
	 */
	public void run()
	{
		try
		{
			while( m_running.get() )
			{
				try
				{
					requestData();
				}
				catch( Throwable e )
				{
					try
					{
						Thread.sleep( 5000 );
					}
					catch( InterruptedException eee )
					{
						Thread.currentThread().interrupt();
					}
				}

				try
				{
					Thread.sleep( 1000 );
				}
				catch( InterruptedException e )
				{
					Thread.currentThread().interrupt();
				}
			}
			// Reached only after m_running is cleared; resetting the state to 0 means a later
			// connect reports the slave online again.
			isONLINE.set(0);
		}
		catch( Exception e )
		{
			RTLogger.print( 3, getName() + "stopped", e );
		}
		finally
		{
			m_stopped.set( true );
		}
	}

	/**
	 * The request runs asynchronously through the server client; the map is replaced only on
	 * success, so a failed request keeps the previous entries.
	 */
	private void requestAgentCardCMs()
	{
		ScGetAgentsCM accms = new ScGetAgentsCM( ssc );
		accms.addCmdPostProcess( new ICmdPostProcess<ScGetAgentsCM>()
		{
			@Override
			public void postProcess( ScGetAgentsCM sc )
			{
				if( sc.isSuccess() )
				{
					ssc.getAgentCMs().clear();
					ssc.getAgentCMs().putAll( sc.getResultObject() );
				}
			}
		} );
		ssc.getServerClient().start( accms );
	}
	

	/**
	 * Any throwable, including protocol or parse errors, marks the slave offline through
	 * ensureDisconnect and is rethrown as "Server is offline" so that run backs off.
	 */
	public void requestData()
	{
		try
		{
			int res = ensureConnect();

			boolean isUpdated = false;
			
			if( res == 0 )
			{
				// Runs right after the handshake, before any other command uses the streams.
				ssc.detectProtocolVersion(os, is);

				// The card request is asynchronous; this loop polls every 500 ms with no timeout,
				// so messages load only after the agent cards are in place.
				ScGetAgentCards client = requestAgentCards();
				while( !client.isFinished() )
				{
					Thread.sleep( 500L );
				}


				// Each client is told to refresh node groups before the messages arrive.
				ServerEngine.getInstance().getEventsRouter().addPendingToALL( "REFRESH_NODEGROUPS" );
				RTLogger.print( 5, "SSC: Start loading active messages. Slave: " + ssc.getHostName() );
				requestServer( "GETACTIVEMESSAGES_EXT_ZIP", os, is );
				RTLogger.print( 5, "SSC: Start loading ackn messages. Slave: " + ssc.getHostName() );
				requestServer( "GETACKNMESSAGES_EXT_ZIP", os, is );
				RTLogger.print( 5, "SSC: Stop loading messages. Slave: " + ssc.getHostName() );

				// The probe sends VALIDATE_CMD once per connection; the result then controls the
				// outage loads here and in every later incremental cycle.
				if( m_isOutageSupported == null )
				{
					m_isOutageSupported = processValidation( "GETACTIVEMESSAGES_EXT_ZIP_O", os, is );
				}

				if( m_isOutageSupported )//request outage new
				{
					RTLogger.print( 5, "SSC: Start loading outage active messages. Slave: " + ssc.getHostName() );
					requestServer( "GETACTIVEMESSAGES_EXT_ZIP_O", os, is );
					RTLogger.print( 5, "SSC: Start loading outage ackn messages. Slave: " + ssc.getHostName() );
					requestServer( "GETACKNMESSAGES_EXT_ZIP_O", os, is );
					RTLogger.print( 5, "SSC: Stop loading outage messages. Slave: " + ssc.getHostName() );
				}

				// In scenario 2, every locally archived ID is sent to the slave as ARCH_MSG, and
				// the slave's archived IDs from last week are fetched; a failure of that fetch is
				// swallowed so the full load still finishes.
				if (this.ssc.getScenario()==2)
				{
					Map<String,Object> archivedID = ServerEngine.getInstance().getDB().getArchiveIDs();

					this.ssc.getServerClient().start( "ARCH_MSG", null, archivedID.keySet().toArray( new String[0]));

					try
					{
						requestServer( "GET_LASTWEEK_ARCHIVED_IDS", os, is );
					}
					catch (Throwable e)
					{
					}
				}
				else if (this.ssc.getScenario()<=1 && this.m_isOutageSupported)//request slave actions
				{
					// Only slaves that passed the outage probe in scenarios 0 and 1 get these four
					// requests, queued through the server client.
					this.ssc.getServerClient().start( "GET_SERVER_POLICIES_STATUS_AOP", null, new String[0]);
					this.ssc.getServerClient().start( "GET_SERVER_POLICIES_STATUS", null, new String[0]);
					this.ssc.getServerClient().start( "GET_SERVER_POLICIES_STATUS_EXT", null, new String[0]);
					this.ssc.getServerClient().start( "GET_SLAVES", null, new String[0]);
				}
				try
				{
					// A failure of this job is ignored, so it never makes the slave count as
					// offline.
					ServerEngine.getInstance().getServerJobManager().runJobOnce("Synchronize_PROXY_Slaves");//update Proxy
				}
				catch (Throwable e)
				{
					//unimportant
				}
			}
			else
			{
				// requestServer is called before the || test, so every request runs even once
				// isUpdated is already true.
				RTLogger.print( 6, "SSC: Getting new indi. Slave: " + ssc.getHostName() );
				isUpdated = requestServer( "GETUPDATENEW_EXT", os, is ) || isUpdated;
				RTLogger.print( 6, "SSC: Getting closed indi. Slave: " + ssc.getHostName() );
				isUpdated = requestServer( "GETUPDATEDELETED", os, is ) || isUpdated;
				RTLogger.print( 6, "SSC: Getting updated indi. Slave: " + ssc.getHostName() );
				isUpdated = requestServer( "GETUPDATEUPDATED_EXT", os, is ) || isUpdated;
				RTLogger.print( 6, "SSC: Getting archived indi. Slave: " + ssc.getHostName() );
				isUpdated = requestServer( "GETARCHIVED", os, is ) || isUpdated;

				if( m_isOutageSupported )//request outage updates
				{
					RTLogger.print( 6, "SSC: Getting outage updates. Slave: " + ssc.getHostName() );
					isUpdated = requestServer( "GETUPDATENEW_EXT_O", os, is ) || isUpdated;
					isUpdated = requestServer( "GETUPDATEDELETED_O", os, is ) || isUpdated;
					isUpdated = requestServer( "GETUPDATEUPDATED_EXT_O", os, is ) || isUpdated;
					isUpdated = requestServer( "GETARCHIVED_O", os, is ) || isUpdated;
					RTLogger.print( 6, "SSC: Getting outage updates finished. Slave: " + ssc.getHostName() );
				}
			}

			// Runs in both branches, after the data requests, on every cycle.
			askForPending( os, is );

			ssc.getServerClient();
		}
		catch( Throwable e )
		{
			ensureDisconnect( e );
			throw new RuntimeException( "Server is offline" );
		}
	}
	/**
	 * Time of the last "not connected" log, used to limit that message to once per 300000 ms (5
	 * minutes).
	 */
	long lastBadLog=0;

	/**
	 * Only a change from 0 or 2 to 1 does the full offline handling. A slave that drops while
	 * online goes from 2: the first compareAndSet fails, the second succeeds, and the DOWN message
	 * is raised. On later failed reconnects the state is already 1, both checks fail, and only a
	 * leftover socket is closed.
	 */
	protected void ensureDisconnect( Throwable e )
	{
		if( !isONLINE.compareAndSet( 0, 1 ) )
		{
			if( !isONLINE.compareAndSet( 2, 1 ) )
			{
				if( m_sock != null )
				{
					if (System.currentTimeMillis() - lastBadLog>300000)
					{
						RTLogger.print(3, "SSC: not connected. Reset.");
						lastBadLog = System.currentTimeMillis();
					}
					SocketUtils.closeSocket( m_sock, os, is );

					m_sock = null;
				}

				return; // already offline
			}
		}

		// Forces a new outage probe on the next connection.
		m_isOutageSupported = null;
		ServerEngine.getInstance().getEventsRouter().getClientProxyMgr().removeClientCache(ssc.toString());
		RTLogger.print( 1, "SSC: Client failed. Slave: " + ssc.getHostName(), e );

		// Uses the same close mask as the UP message raised in ensureConnect; only the key
		// differs.
		SEventFwd se = SMessage.createMessage( 5, 1, "BOOM_SLAVE", ssc.getHostName(), "BOOM Server", "Slave server is offline or unavailable\n" + e.getMessage() );
		se.setKey( "SLAVE:" + ssc.getHostName() + ":DOWN" );
		se.setCloseMask( "SLAVE:" + ssc.getHostName() + ":<*>" );
		ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal( se );

		// Agents of this slave are marked offline, and each client is told to fetch agent cards
		// again.
		ServerEngine.getInstance().setAgentsOffline( ssc.getHostName() );
		
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
		

		SocketUtils.closeSocket( m_sock, os, is );

		m_sock = null;
	}

	/**
	 * Returns the result of processServerQuestion: 0 after a login or an unknown question, 7 after
	 * "valid". Socket, TLS and I/O errors propagate to requestData.
	 */
	protected int ensureConnect() throws java.io.IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{

		if( m_sock == null )
		{
			m_sock = SocketUtils.getNewSocket( 120000 );
			// The connect attempt gives up after 10 seconds.
			m_sock.connect( new InetSocketAddress( ssc.getHostName(), ssc.getPort() ), 10000 );

			is = new SDataInputStream(m_sock.getInputStream());
			if (ssc.getDetectedServerProtocolVersion() !=null)
			{
				//optimistic - slave is same version
				os = new SDataOutputStream( m_sock.getOutputStream(), ssc.getDetectedServerProtocolVersion() );
			}
			else
			{
				//worst case - slave is old version - define version only when query is validated
				os = new SDataOutputStream( m_sock.getOutputStream(), 1 );
			}


			// Version 1 is stored on the card and "+" is written on the plain stream. The socket
			// is then wrapped by TLS and both streams are rebuilt on it, keeping os's version. The
			// earlier streams wrap the raw socket and are not used after this.
			if( ssc.isTLS() )
			{
				ssc.setDetectedServerProtocolVersion( 1 );
				os.writeUTF( "+" );
				os.flush();

				m_sock = TlsUtils.upgradeClientSocket( m_sock, ServerEngine.getInstance().getCertificateManager() );				
				is = new SDataInputStream( m_sock.getInputStream() );
				os = new SDataOutputStream( m_sock.getOutputStream(), os.getVersion() );
			}
		}
		// On a live session a PING is sent to prompt a question; otherwise the read below waits
		// for the slave's first question without sending anything.
		if( isONLINE.get() == 2 )
		{
			os.writeUTF( "PING" );
		}

        String str = is.readUTF();
        // Replies take the protocol version reported by the last read, so later writes match the
        // slave.
        os.setVersion(is.getLastProtocolVersion());
		int res = processServerQuestion( str, os, is );

		// Only a change from 0 or 1 to 2 raises the UP message; while already online both checks
		// fail, so it is not repeated.
		if( isONLINE.compareAndSet( 0, 2 ) || isONLINE.compareAndSet( 1, 2 ) )
		{
			SEventFwd se = SMessage.createMessage( 1, 1, "BOOM_SLAVE", ssc.getHostName(), "BOOM Server", "Slave server is online" );
			se.setKey( "SLAVE:" + ssc.getHostName() + ":UP" );
			se.setCloseMask( "SLAVE:" + ssc.getHostName() + ":<*>" );
			ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal( se );
		}

		return res;
	}

	/**
	 * Writes EXIT and waits 100 ms; it does not close the socket or the streams.
	 */
	public void processExit( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		os.writeUTF( "EXIT" );
		try
		{
			Thread.sleep( 100 );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A login is answered with the user name and, after the slave asks "password", the encrypted
	 * password. Any reply other than exactly "OK" is thrown with that reply as its message. The
	 * question is matched case-insensitively, but "OK" is not.
	 */
	public int processServerQuestion( String question, SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		int res = 0;
		if( question.equalsIgnoreCase( "login" ) )
		{
			os.writeUTF( ssc.getUser() );
			String nextToken = is.readUTF();
			if( nextToken.equalsIgnoreCase( "password" ) )
			{
				os.writeUTF( ssc.getPasswordEncrypted() );
			}
			else
			{
				throw new RuntimeException( "login name unknown" );
			}

			String response = is.readUTF();

			if( !response.equals( "OK" ) )
			{
				throw new RuntimeException( response );
			}
		}
		else if( question.equalsIgnoreCase( "valid" ) )
		{
			res = 7;
		}
		return res;
	}

	/**
	 * Dispatches on the exact command name, and an unknown name sends nothing and returns false.
	 * The fallback branch for GETACKNMESSAGES_EXT_ZIP has to come before the plain ZIP branch, or
	 * turning off m_isEXTZIP would have no effect. GET_LASTWEEK_ARCHIVED_IDS always returns false
	 * and runs only in scenario 2.
	 */
	protected boolean requestServer( String command, SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		if( command.equals( "GETUPDATENEW_EXT" ) )
		{
			isUpdated = getNewIndications( os, is );
		}
		else if( command.equals( "GETUPDATENEW_EXT_O" ) )
		{
			isUpdated = getNewIndications_Outage( os, is );
		}
		else if( command.equals( "GETACTIVEMESSAGES_EXT_ZIP" ) )
		{
			isUpdated = getActiveIndicationsFresh( os, is );
		}
		else if( command.equals( "GETACTIVEMESSAGES_EXT_ZIP_O" ) )
		{
			isUpdated = getActiveIndicationsFresh_Outage( os, is );
		}
		else if( command.equals( "GETUPDATEDELETED" ) )
		{
			isUpdated = getClosedIndications( os, is );
		}
		else if( command.equals( "GETUPDATEDELETED_O" ) )
		{
			isUpdated = getClosedIndications_Outage( os, is );
		}
		else if( command.equals( "GETUPDATEUPDATED_EXT" ) )
		{
			isUpdated = getUpdatedIndications( os, is );
		}
		else if( command.equals( "GETUPDATEUPDATED_EXT_O" ) )
		{
			isUpdated = getUpdatedIndications_Outage( os, is );
		}
		else if( command.equals( "GETACKNMESSAGES_EXT" ) || (command.equals( "GETACKNMESSAGES_EXT_ZIP" ) && !m_isEXTZIP) )
		{
			isUpdated = old_getClosedFresh( os, is );
		}
		else if( command.equals( "GETACKNMESSAGES_EXT_ZIP" ) )
		{
			isUpdated = getClosedIndicationsFresh( os, is );
		}
		else if( command.equals( "GETACKNMESSAGES_EXT_ZIP_O" ) )
		{
			isUpdated = getClosedIndicationsFresh_Outage( os, is );
		}
		else if( command.equals( "GETARCHIVED" ) )
		{
			isUpdated = getArchivedIndications( os, is );
		}
		else if( command.equals( "GETARCHIVED_O" ) )
		{
			isUpdated = getArchivedIndications_Outage( os, is );
		}
		else if( command.equals( "GET_LASTWEEK_ARCHIVED_IDS" ) )
		{
			if (this.ssc.getScenario()==2)
				getLastWeekArchived( os, is );
		}

		return isUpdated;
	}

	/**
	 * Uncompressed, unchunked form: a leading int, then records each prefixed by true until a
	 * false, then a status string.
	 */
	private boolean old_getClosedFresh( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		os.writeUTF( "GETACKNMESSAGES_EXT" );
		int max = is.readInt();
		List<SEventFwd> list = new ArrayList<SEventFwd>();
		List<String> ids = new ArrayList<String>();

		String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		while( is.readBoolean() )
		{
			SEventFwd e = new SEventFwd();
			String server = readSEXT( is, e );
			// readSEXT returns the origin server; records whose origin equals this server's own
			// hostname are dropped.
			if( server.equalsIgnoreCase( hostname) )
			{
				continue;
			}
			
			ids.add( e.getID() );
			list.add( e );
			isUpdated = true;
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETACKNMESSAGES_EXT" );
		}

		// After the local close, the handled IDs go back to the slave: ARCH_MSG in scenario 1,
		// DELETE_MSG in scenario 0, and the archive reconciliation in scenario 2.
		closeWithPingThread( os, is, m_EventRouter, list );
		if( this.ssc.getScenario()==1 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "ARCH_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==0 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "DELETE_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==2 && ids.size() > 0 )
		{
			archiveOnFwdCtrlSlave(ids);
		}

		return isUpdated;
	}
	/**
	 * The command is first checked with VALIDATE_CMD; only the answer "T" leads to fetching one
	 * comma-separated string of IDs and a status string.
	 */
	private void getLastWeekArchived( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		os.writeUTF( "VALIDATE_CMD" );
		os.writeUTF( "GET_LASTWEEK_ARCHIVED_IDS" );
		String validation = is.readUTF();
		if( validation.equals( "T" ) )
		{
			os.writeUTF( "GET_LASTWEEK_ARCHIVED_IDS" );
			
			String allIDs_separatedByComma = is.readUTF();
			
			String[] ids = allIDs_separatedByComma.split(",");
			String status=is.readUTF();
			if( status.equals( "T" ) )
			{
			}
			// Runs whatever the status string says.
			processLastWeekArchivedWithPingThread(os, is, ids );
		}
		else
		{
			RTLogger.print( 2, "SSC: GET_LASTWEEK_ARCHIVED_IDS not supported on the slave: " + ssc.getHostName() );
		}
	}

	/**
	 * Reads IDs until a false flag, then the status, then archives them, but archiveWithPingThread
	 * acts only in scenario 2. Any failure in the try is logged and leaves res at "F", so the
	 * status log below fires as well.
	 */
	private boolean getArchivedIndications( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		String res = "F";

		List<String> ids = new LinkedList<String>();
		os.writeUTF( "GETARCHIVED" );
		try
		{
			while( is.readBoolean() )
			{
				String id = is.readUTF();
				ids.add( id );
				isUpdated = true;
			}


			res = is.readUTF();

			archiveWithPingThread( os, is, m_EventRouter, ids );
		}
		catch( Throwable e )
		{
			RTLogger.print( 3, "SSC: Failed GETARCHIVED", e );
		}

		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETARCHIVED" );
		}

		return isUpdated;
	}

	private boolean getArchivedIndications_Outage( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		String res = "F";

		List<String> ids = new LinkedList<String>();
		os.writeUTF( "GETARCHIVED_O" );
		try
		{
			while( is.readBoolean() )
			{
				String id = is.readUTF();
				ids.add( id );
				isUpdated = true;
			}

			res = is.readUTF();

			archiveWithPingThread( os, is, m_EventOuatage, ids );
		}
		catch( Throwable e )
		{
			RTLogger.print( 3, "SSC: Failed GETARCHIVED_O", e );
		}

		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETARCHIVED_O" );
		}

		return isUpdated;
	}

	/**
	 * The response comes in chunks: an int size greater than 0, then that many bytes holding their
	 * own true-prefixed record stream; a size of 0 or less ends the list. For sizes 70000 and then
	 * 0, readChunk reads 65536 and 4464 bytes, and the loop stops.
	 */
	private boolean getClosedIndicationsFresh( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		List<SEventFwd> list = new LinkedList<SEventFwd>();
		List<String> ids = new LinkedList<String>();

		os.writeUTF( "GETACKNMESSAGES_EXT_ZIP" );
		int bbbSize = -1;

    	String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		while( ( bbbSize = is.readInt() ) > 0 )
		{
			byte[] bbi = readChunk( is, bbbSize );

			ByteArrayInputStream bis = new ByteArrayInputStream( bbi );
			SDataInputStream byteIS = new SDataInputStream( bis );
			
			while( byteIS.readBoolean() )
			{
				SEventFwd e = new SEventFwd();
				String server = readSEXT( byteIS, e );
				if( server.equalsIgnoreCase( hostname) )//accept messages only from downstream
				{
					continue;
				}
				
				ids.add( e.getID() );
				list.add( e );
				isUpdated = true;
			}
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETACKNMESSAGES_EXT_ZIP" );
		}

		closeWithPingThread( os, is, m_EventRouter, list );
		// The follow-up runs only when at least one record was kept, and only after the status
		// string has been read.
		if( this.ssc.getScenario()==1 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "ARCH_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==0 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "DELETE_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==2 && ids.size() > 0 )
		{
			archiveOnFwdCtrlSlave(ids);
		}

		return isUpdated;
	}

	/**
	 * Runs on the thread pool, off the polling thread. It takes every locally archived ID, removes
	 * those the slave just reported, and sends the rest as ARCH_MSG. With local {a, b, c} and
	 * reported {b}, it sends {a, c}; if nothing is left, nothing is sent.
	 */
	private void archiveOnFwdCtrlSlave( List<String> ids )
	{
		final Set<String> idsFromSlave = new HashSet<>(ids);
		ServerThreadPool.getInstance().submit(new Runnable()
		{
			@Override
			public void run()
			{
				RTLogger.print(4, "SSC: SSC011");
				Map<String,Object> archivedID = ServerEngine.getInstance().getDB().getArchiveIDs();
				archivedID.keySet().removeAll( idsFromSlave );
				RTLogger.print(4, "SSC: SSC012");
				if (archivedID.size()>0)
				{
					SlaveServerClient.this.ssc.getServerClient().start( "ARCH_MSG", null, archivedID.keySet().toArray( new String[0]));
				}
			}
		});
	}

	/**
	 * Same chunked format as the non-outage form, but no follow-up command is sent to the slave.
	 */
	private boolean getClosedIndicationsFresh_Outage( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		List<SEventFwd> list = new LinkedList<SEventFwd>();
		List<String> ids = new LinkedList<String>();

		os.writeUTF( "GETACKNMESSAGES_EXT_ZIP_O" );
		int bbbSize = -1;

    	String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		while( ( bbbSize = is.readInt() ) > 0 )
		{
			byte[] bbi = readChunk( is, bbbSize );

			ByteArrayInputStream bis = new ByteArrayInputStream( bbi );
			SDataInputStream byteIS = new SDataInputStream( bis );

			while( byteIS.readBoolean() )
			{
				SEventFwd e = new SEventFwd();
				String server = readSEXT( byteIS, e );
				if( server.equalsIgnoreCase( hostname) )
				{
					continue;
				}
				
				ids.add( e.getID() );
				list.add( e );
				isUpdated = true;
			}
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETACKNMESSAGES_EXT_ZIP_O" );
		}

		closeWithPingThread( os, is, m_EventOuatage, list );

		return isUpdated;
	}

	/**
	 * Same true-prefixed record format as old_getClosedFresh, without a leading int. The IDs
	 * returned by updateEvents go back to the slave as ARCH_MSG in scenario 1 and DELETE_MSG in
	 * scenario 0; scenario 2 gets no follow-up.
	 */
	private boolean getUpdatedIndications( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		
		boolean isUpdated = false;
		os.writeUTF( "GETUPDATEUPDATED_EXT" );
    	String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		List<SEventFwd> list = new LinkedList<SEventFwd>();

		while( is.readBoolean() )
		{
			SEventFwd e = new SEventFwd();
			String server = readSEXT( is, e );
			if( server.equalsIgnoreCase( hostname) )
			{
				continue;
			}
		
			isUpdated = true;
			
			list.add( e );
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATEUPDATED_EXT" );
		}

		// updateWithPingThread returns an empty list when nothing was kept, so ids is never null
		// here.
		List<String> ids = updateWithPingThread( os, is, m_EventRouter, list );
		if( this.ssc.getScenario()==1 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "ARCH_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==0 && ids.size() > 0 )
		{
			this.ssc.getServerClient().start( "DELETE_MSG", null, ids.toArray( new String[0]));
		}
		return isUpdated;
	}

	private boolean getUpdatedIndications_Outage( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		os.writeUTF( "GETUPDATEUPDATED_EXT_O" );
    	String hostname = ServerEngine.getInstance().getServerProps().getHostname();
		List<SEventFwd> list = new LinkedList<SEventFwd>();

		while( is.readBoolean() )
		{
			SEventFwd e = new SEventFwd();
			String server = readSEXT( is, e );
			if( server.equalsIgnoreCase( hostname) )
			{
				continue;
			}
		
			isUpdated = true;
			
			list.add( e );
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATEUPDATED_EXT_O" );
		}

		List<String> ids = updateWithPingThread( os, is, m_EventOuatage, list );
		// Only the count is logged, and only above 100; no command goes back to the slave.
		if( ids != null && ids.size() > 100 )
		{
			RTLogger.print( 5, "SSC: updated Indications Outage size " + ids.size() );
		}
		return isUpdated;
	}

	/**
	 * Each record is a string: a 36-character ID, an optional state character and optional
	 * attributes. For an ID followed by "Cx=1", the state is 'C' and t9Attr is "x=1". With only
	 * the 36-character ID, charAt throws, the catch keeps 'A', and t9Attr stays null.
	 */
	private boolean getClosedIndications( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		os.writeUTF( "GETUPDATEDELETED" );
		List<String> ids = new LinkedList<String>();
		List<String> missed = new LinkedList<String>();

		while( is.readBoolean() )
		{
			String s = is.readUTF();// id(36)+state(1)+attributes
			// A record shorter than 36 characters makes substring throw, which ends the cycle
			// through requestData.
			String id = s.substring( 0, 36 );
			if( m_EventRouter.getEvent( id ) != null )
			{
				ids.add( id );
			}
			else
			{
				missed.add( id );
			}

			char state = 'A';
			try
			{
				state = s.charAt( 36 );
			}
			catch( Throwable e )
			{
			}

			String t9Attr = null;
			if( s.length() > 37 )
			{
				t9Attr = s.substring( 37 );
			}
			// Every record is acknowledged, including IDs the router does not know.
			m_EventRouter.acknowledgeFwd( id, state, t9Attr );
			isUpdated = true;
		}

		// Missed IDs are echoed only when at least one known ID exists; if every ID was missed,
		// nothing is sent. The echo goes out before the status string is read.
		if( this.ssc.getScenario()==1&&ids.size() > 0 )
		{
			ids.addAll( missed );
			this.ssc.getServerClient().start( "ARCH_MSG", null, ids.toArray( new String[0]));
		}
		else if( this.ssc.getScenario()==0&&ids.size() > 0 )
		{
			ids.addAll( missed );
			this.ssc.getServerClient().start( "DELETE_MSG", null, ids.toArray( new String[0]));
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATEDELETED" );
		}
		return isUpdated;
	}

	/**
	 * Tests the length before reading the state instead of catching, with the same defaults 'A'
	 * and null; it sends no echo to the slave.
	 */
	private boolean getClosedIndications_Outage( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		os.writeUTF( "GETUPDATEDELETED_O" );
		List<String> ids = new LinkedList<String>();
		List<String> missed = new LinkedList<String>();

		while( is.readBoolean() )
		{
			String s = is.readUTF();// id(36)+state(1)+attributes
			String id = s.substring( 0, 36 );
			if( m_EventOuatage.getEvent( id ) != null )
			{
				ids.add( id );
			}
			else
			{
				missed.add( id );
			}

			char state = 'A';
			String t9Attr = null;
			if( s.length() > 36 )
			{
				state = s.charAt( 36 );
				if( s.length() > 37 )
				{
					t9Attr = s.substring( 37 );
				}
			}
			m_EventOuatage.acknowledgeFwd( id, state, t9Attr );
			isUpdated = true;
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATEDELETED_O" );
		}
		return isUpdated;
	}

	/**
	 * A leading int precedes the true-prefixed records; records from this server's own hostname
	 * are skipped, and the others are submitted as new messages.
	 */
	private boolean getNewIndications( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		boolean isUpdated = false;
		os.writeUTF( "GETUPDATENEW_EXT" );
		int max = is.readInt();
		int count = 0;

		List<SEventFwd> list = new ArrayList<SEventFwd>();
		while( is.readBoolean() )
		{
			count++;
			SEventFwd e = new SEventFwd();
			
			String server = readSEXT( is, e );
			if( server.equalsIgnoreCase( ServerEngine.getInstance().getServerProps().getHostname() ) )
			{
				continue;
			}
			
			list.add( e );
			isUpdated = true;
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATENEW_EXT" );
		}

		submitWithPingThread( os, is, m_EventRouter, list );

		return isUpdated;
	}

	private boolean getNewIndications_Outage( SDataOutputStream os, SDataInputStream is ) throws IOException
	{

		boolean isUpdated = false;
		os.writeUTF( "GETUPDATENEW_EXT_O" );
		int max = is.readInt();
		int count = 0;

		List<SEventFwd> list = new ArrayList<SEventFwd>();
		while( is.readBoolean() )
		{
			count++;
			SEventFwd e = new SEventFwd();
			
			String server = readSEXT( is, e );
			if( server.equalsIgnoreCase( ServerEngine.getInstance().getServerProps().getHostname() ) )
			{
				continue;
			}
			
			list.add( e );
			isUpdated = true;
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETUPDATENEW_EXT_O" );
		}

		submitWithPingThread( os, is, m_EventOuatage, list );

		return isUpdated;
	}

	/**
	 * VALIDATE_CMD is sent and its reply read to keep the stream in step; the command itself
	 * follows whatever the reply was. The records use the same chunked format as
	 * getClosedIndicationsFresh.
	 */
	private boolean getActiveIndicationsFresh( SDataOutputStream os, SDataInputStream is ) throws SocketTimeoutException, IOException
	{

		boolean isUpdated = false;
		List<SEventFwd> list = new LinkedList<SEventFwd>();

		// This throw reaches requestData, which treats the slave as offline.
		if( !m_isEXTZIP )
		{
			throw new SocketTimeoutException();
		}

		// Validate version
		os.writeUTF( "VALIDATE_CMD" );
		os.writeUTF( "GETACTIVEMESSAGES_EXT_ZIP" );
		String validation = is.readUTF();

		if( validation.equals( "F" ) )
		{
		}

		RTLogger.print( 5, "SSC: GETACTIVEMESSAGES_EXT_ZIP" );

		os.writeUTF( "GETACTIVEMESSAGES_EXT_ZIP" );
		int bbbSize = -1;

		while( ( bbbSize = is.readInt() ) > 0 )
		{
			byte[] bbi = readChunk( is, bbbSize );

			ByteArrayInputStream bis = new ByteArrayInputStream( bbi );
			SDataInputStream byteIS = new SDataInputStream( bis );

			while( byteIS.readBoolean() )
			{
				SEventFwd e = new SEventFwd();
				String server = readSEXT( byteIS, e );
				if( server.equalsIgnoreCase( ServerEngine.getInstance().getServerProps().getHostname() ) )
				{
					continue;
				}
				
				list.add( e );
				isUpdated = true;
			}
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETACTIVEMESSAGES_EXT_ZIP" );
		}

		submitWithPingThread( os, is, m_EventRouter, list );

		return isUpdated;
	}

	private boolean getActiveIndicationsFresh_Outage( SDataOutputStream os, SDataInputStream is ) throws SocketTimeoutException, IOException
	{

		boolean isUpdated = false;
		List<SEventFwd> list = new LinkedList<SEventFwd>();

		if( !m_isEXTZIP )
		{
			throw new SocketTimeoutException();
		}

		// Validate version
		os.writeUTF( "VALIDATE_CMD" );
		os.writeUTF( "GETACTIVEMESSAGES_EXT_ZIP_O" );
		String validation = is.readUTF();

		if( validation.equals( "F" ) )
		{
		}

		os.writeUTF( "GETACTIVEMESSAGES_EXT_ZIP_O" );
		int bbbSize = -1;

		while( ( bbbSize = is.readInt() ) > 0 )
		{
			byte[] bbi = readChunk( is, bbbSize );

			ByteArrayInputStream bis = new ByteArrayInputStream( bbi );
			SDataInputStream byteIS = new SDataInputStream( bis );

			while( byteIS.readBoolean() )
			{
				SEventFwd e = new SEventFwd();
				String server = readSEXT( byteIS, e );
				if( server.equalsIgnoreCase( ServerEngine.getInstance().getServerProps().getHostname() ) )
				{
					continue;
				}
				
				list.add( e );
				isUpdated = true;
			}
		}

		String res = "F";
		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETACTIVEMESSAGES_EXT_ZIP_O" );
		}

		submitWithPingThread( os, is, m_EventOuatage, list );

		return isUpdated;
	}

    /**
     * Local submission can take long while the socket is idle, so a PingThread writes PINGs
     * meanwhile. The order matters: clear m_stopPing, start the pinger, process, set the stop flag
     * in finally, then join. The join keeps the caller from using is/os while a ping exchange may
     * still be running, since both threads share the streams. A null or empty list does nothing
     * and starts no thread.
     */
    private void submitWithPingThread( SDataOutputStream os, SDataInputStream is, IEventProcessor eventStorage,List<SEventFwd> list)
    {
        if (list!=null&&list.size()>0)
        {
            m_stopPing.set(false);
            Thread tr;
            try
            {
                tr = new Thread(new PingThread(is, os), "BCPing");
                tr.start();

                RTLogger.print(5, "SSC: Start submit indications (%d)", Integer.valueOf(list.size()));
                eventStorage.submitFwdMessage(list, ssc);
                RTLogger.print(5, "SSC: Stop submit indications (%d)", Integer.valueOf(list.size()));
            }
            finally
            {
                m_stopPing.set(true);
            }

            try
            {
                tr.join();
            }
            catch( Throwable e )
            {

            } 
        }
    }

    /**
     * Uses the same pinger pattern as submitWithPingThread and returns the IDs from updateEvents,
     * or an empty list when the input is null or empty.
     */
    private List<String> updateWithPingThread( SDataOutputStream os, SDataInputStream is, IEventProcessor eventStorage,List<SEventFwd> list)
    {
    	List<String> arr = new ArrayList<String>(0);
        if (list!=null&&list.size()>0)
        {
            m_stopPing.set(false);
            Thread tr;
            try
            {
                tr = new Thread(new PingThread(is, os), "BCPing");
                tr.start();

                RTLogger.print(5, "SSC: Start update indications (%d)", Integer.valueOf(list.size()));

                arr = eventStorage.updateEvents(list, true);

                RTLogger.print(5, "SSC: Stop update indications (%d)", Integer.valueOf(list.size()));
            }
            finally
            {
                m_stopPing.set(true);
            }

            try
            {
                tr.join();
            }
            catch( Throwable e )
            {

            } 
        }
        return arr;
    }

	/**
	 * Uses the same pinger pattern around a batch acknowledge of the received events, attributed
	 * to this slave card.
	 */
	private void closeWithPingThread( SDataOutputStream os, SDataInputStream is, IEventProcessor eventStorage,List<SEventFwd> list)
	{
		if (list!=null&&list.size()>0)
		{
		    m_stopPing.set(false);
		    Thread tr;
		    try
		    {
		        tr = new Thread(new PingThread(is, os), "BCPing");
	            tr.start();
	
	            RTLogger.print(5, "SSC: Start close indications (%d)", Integer.valueOf(list.size()));
	            eventStorage.acknowledgeFwd(list, ssc);
	            RTLogger.print(5, "SSC: Stop close indications (%d)", Integer.valueOf(list.size()));
		    }
		    finally
		    {
		        m_stopPing.set(true);
		    }

            try
            {
                tr.join();
            }
            catch( Throwable e )
            {

            } 
		}
	}

	/**
	 * Acts only in scenario 2 and only for a non-empty list; otherwise the IDs read by the archive
	 * fetch are dropped.
	 */
	private void archiveWithPingThread( SDataOutputStream os, SDataInputStream is, IEventProcessor eventStorage, List<String> ids )
	{

		if( ids != null && ids.size() > 0&&this.ssc.getScenario()==2 )
		{
			m_stopPing.set(false);
			Thread tr;
			try
			{
				tr = new Thread(new PingThread(is, os), "BCPing");
	            tr.start();
	            eventStorage.archive2(ids, false);
			}
			finally
			{
	            m_stopPing.set(true);
			}
			
            try
            {
                tr.join();
            }
            catch( Throwable e )
            {

            } 
		}
	}

	/**
	 * Only IDs that the normal router still knows are archived, and the archive runs only when at
	 * least one is left.
	 */
	private void processLastWeekArchivedWithPingThread( SDataOutputStream os, SDataInputStream is, String[] ids )
	{

		if( ids != null && ids.length > 0 )
		{
            m_stopPing.set(false);
            Thread tr;
            try
            {
                tr = new Thread(new PingThread(is, os), "BCPing");
                tr.start();
				List<String> toArchive = new LinkedList<String>();

				for( String archivedIDOnSlave : ids )
				{
					IEvent ie = this.m_EventRouter.getEvent( archivedIDOnSlave );
					if( ie != null )//archive only events still known here
					{
						toArchive.add( archivedIDOnSlave );
					}
				}
				if( toArchive.size() > 0 )
				{
					this.m_EventRouter.archive2( toArchive, false );
				}
            }
            finally
            {
                m_stopPing.set(true);
            }
			
            try
            {
                tr.join();
            }
            catch( Throwable e )
            {

            }
		}
	}

	/**
	 * Reads exactly size bytes in pieces of at most 65536, shrinking the last piece to the
	 * remainder. For 150000 it reads 65536, 65536 and 18928. readFully throws if the stream ends
	 * first.
	 */
	private static byte[] readChunk( SDataInputStream is, int size ) throws IOException
	{
		int step = Math.min( size, 65536 );
		ByteArrayOutputStream bos = new ByteArrayOutputStream( step );
		byte[] buf = new byte[step];
		int remaining = size;
		while( remaining > 0 )
		{
			if( remaining < buf.length )
			{
				buf = new byte[remaining];
			}
			is.readFully( buf );
			bos.write( buf, 0, buf.length );
			remaining -= buf.length;
		}
		return bos.toByteArray();
	}

	/**
	 * Reads one event and works out its origin. An empty srv, or one equal to the slave host,
	 * means the slave itself: srvtype becomes the product name. Otherwise an empty or product
	 * srvtype is replaced by srv, which is also registered as a slave on the card. Example: slave
	 * s1, srv s2, empty srvtype gives srvtype s2, registers s2 and returns s2. In every case srv
	 * is then overwritten with the slave host.
	 */
	private String readSEXT( SDataInputStream is, SEventFwd e ) throws IOException
	{
		e.readSv2( is );
		// Counts every record read, including those the callers skip later.
		m_counterSEventFwd++;
		// server key
		String server = ssc.getHostName();
		if( e.getSrv() == null || e.getSrv().length() == 0 || e.getSrv().equals( ssc.getHostName() ) )
		{
			e.setSrvType( BM.PRODUCT_lowercase );
		}
		else
		{
			if( e.getSrvtype() == null || e.getSrvtype().length() == 0 || e.getSrvtype().equals( BM.PRODUCT_lowercase ) )
			{
				e.setSrvType( e.getSrv() );
				ssc.addSlave( e.getSrv() );
				server = e.getSrv();
			}
			else
			{
				server = e.getSrvtype();
			}
		}
		e.setSrv( ssc.getHostName() );
		return server;
	}

	

	/**
	 * Format: an int count, then for each entry a command, an action (an empty action becomes
	 * null), a parameter count and the parameters, then a status string. Everything is read before
	 * any command is processed.
	 */
	public void askForPending( SDataOutputStream os, SDataInputStream is ) throws IOException
	{
		String res = "F";
		os.writeUTF( "GETPENDING" );

		String commandToProcess = null;
		String actionToProcess = null;
		String[] parameters = null;
		// A LinkedHashSet keeps arrival order and drops entries that CMD's equality treats as
		// duplicates.
		LinkedHashSet<CMD> cmdList = new LinkedHashSet<CMD>();

		int size = is.readInt();

		if( size > 0 )
			RTLogger.print( 5, "SSC: pending " + size + " actions" );

		for( int i = 0; i < size; i++ )
		{
			parameters = null;
			commandToProcess = is.readUTF();
			actionToProcess = is.readUTF();
			if( actionToProcess.length() == 0 )
			{
				actionToProcess = null;
			}

			int paramSize = is.readInt();
			if( paramSize > 0 )
			{
				parameters = new String[paramSize];
				for( int j = 0; j < paramSize; j++ )
				{
					parameters[j] = is.readUTF();
				}
			}
			CMD cmd = new CMD( commandToProcess, actionToProcess, parameters );
			cmdList.add( cmd );
		}

		res = is.readUTF();
		if( !res.equals( "T" ) )
		{
			RTLogger.print( 3, "SSC: Failed GETPENDING" );
		}

		if( !m_ignorePending )
		{
			processPendingActions( cmdList, os, is );
		}
		else if( cmdList != null && cmdList.size() > 0 )
		{
			RTLogger.print( 2, "pending ignored. (%s)", cmdList.size() );
		}
	}

	/**
	 * Shared by the worker thread and PingThread; either side sets it to true, and the worker
	 * clears it before each pinger starts.
	 */
	private AtomicBoolean m_stopPing = new AtomicBoolean( false );

	/**
	 * Sleeps in 100 ms steps and checks m_stopPing after each one, so it stops within about 100
	 * ms. After 100 steps, about 10 s, it sends PING and ends unless the reply is "valid". The
	 * progress log fires every tenth round: at count10sec 10 it prints 100 seconds. Its finally
	 * sets the stop flag, so a failed ping also ends pinging.
	 */
	public class PingThread implements Runnable
	{
		SDataInputStream m_is = null;
		SDataOutputStream m_os = null;

		PingThread( SDataInputStream is, SDataOutputStream os )
		{
			m_is = is;
			m_os = os;
		}


		public void run()
		{
			try
			{
				int count10sec = 0;

				while( !m_stopPing.get() )
				{
					if (count10sec>0&&count10sec%10==0)
					{
						RTLogger.print(2, "SSC: pht02 sec: "+count10sec*10);
					}

					for( int i = 0; i < 100; i++ )
					{
						try
						{
							Thread.sleep( 100 );
						}
						catch( Throwable e )
						{

						}
						if( m_stopPing.get() )
						{
							return;
						}
					}
					
					count10sec++;

					m_os.writeUTF( "PING" );
					String answer = m_is.readUTF();
					if( !answer.equalsIgnoreCase( "valid" ) )
					{
						return;
					}
				}
			}
			catch( Throwable e )
			{
				RTLogger.print( 4, "SSC: pht01", e );
			}
			finally
			{
				m_stopPing.set( true );
			}
		}

	}

	/**
	 * Maps each command name to a numeric code through CMDS.m_acceptable; an unknown name gets -1
	 * and falls to the default branch, which only logs.
	 */
	private void processPendingActions( Set<CMD> cmdList, SDataOutputStream os, SDataInputStream is )
	{
		for( CMD cmd : cmdList )
		{
			RTLogger.print( 5, "SSC: Ext CMD - " + cmd );

			Integer codeI = CMDS.m_acceptable.get( cmd.m_command );
			int code = -1;
			if( codeI != null )
			{
				code = codeI.intValue();
			}

			switch (code)
			{
				case 24:
					{
						if( cmd.m_action != null && cmd.m_action.length() > 0 )
						{
							// A non-empty action is treated as a single agent ID; an empty one
							// reloads all cards. Unlike in requestData, nothing waits for the
							// asynchronous result.
							requestAgentCard( cmd.m_action );
						}
						else
						{
							requestAgentCards();
						}
					}
					break;

				case 113:
					{
						ServerEngine.getInstance().getEventsRouter().addPendingToALL( "GET_AGENT_VERSIONS" );

					}
					break;
				case 234:
					{
						ssc.requestExtendedPoliciesStatus();
					}
					break;
				case 255:
					{

						ServerEngine.getInstance().getEventsRouter().addPendingToALL( "REFRESH_NODEGROUPS" );
					}
					break;
				case 101:
					{
						if( cmd.m_action != null && cmd.m_action.length() > 0 )
						{
							// Passes the action on to every client as the parameter of a new
							// GET_AGENT_INVENTORY_CARD command.
							ServerEngine.getInstance().getEventsRouter().addPendingToALL( new CMD( "GET_AGENT_INVENTORY_CARD", cmd.m_action, null ) );
						}
						else
						{
							ServerEngine.getInstance().getEventsRouter().addPendingToALL( "GET_AGENT_INVENTORY_CARD" );
						}

					}
					break;
				case 148:
					{
						ssc.requestModifyPoliciesStatus();
					}
					break;
				case 138:
					{
						ssc.requestServerOutagesStatus();
					}
					break;
				case 143:
					{
						ssc.requestAgentOutagesStatus();
					}
					break;
				case 226:
					{
						// Failures are swallowed, so one bad request does not stop the remaining
						// pending commands.
						try
						{
							requestAgentCardCMs();
						}
						catch( Throwable e )
						{
						}
					}
					break;
				case 238:
					{
						// Passes the action on even when it is null or empty, unlike the branch
						// for code 24.
						requestAgentCard( cmd.m_action );
					}
					break;
				default:
					{
						RTLogger.print( 5, "SSC: Ignored Slave notification: " + cmd.m_command );
					}
					break;

			}
		}
	}

	/**
	 * Returns the asynchronous handle so requestData can poll isFinished.
	 */
	private ScGetAgentCards requestAgentCards()
	{
		// request fwd agent BM cards
		ScGetAgentCards getAgentCards = new ScGetAgentCards( ssc, AgentCard.class );
		getAgentCards.addCmdPostProcess( new ICmdPostProcess<ScGetAgentCards>()
		{
			@Override
			public void postProcess( ScGetAgentCards sc )
			{
				// On success, every result is cast to AgentCard, since AgentCard.class was
				// requested. The slave's whole agent set is replaced, and the CM request follows.
				// An exception in this work is only logged.
				if( sc.isSuccess() )
				{
					try
					{
						Map<String, AbstractAgentCard> result = sc.getResultObject();
						ArrayList<AgentCard> agents = new ArrayList<AgentCard>(result.size());
						for( AbstractAgentCard aca : result.values() )
						{
							AgentCard ac = (AgentCard) aca;
							agents.add( ac );

							// The StringBuffer is built only at log level 6 or above.
							if (RTLogger.getCurrentLevel()>=6)
							{
								RTLogger.print( 6, new StringBuffer("SSC: AC - ").append(ac).append(' ').append(ac.getMode()) );
							}
						}

						putFwdAgentCards( agents, ssc.getHostName() );
						
						requestAgentCardCMs();
					}
					catch( Exception e )
					{
						RTLogger.print( 5, "SSC: ", e );
					}
				}
			}
		} );
		ssc.getServerClient().start( getAgentCards );

		return getAgentCards;
	}

	/**
	 * Adds or updates one agent without clearing the others, then reports the change to
	 * AgentsRepository.
	 */
	private void requestAgentCard( String agentID )
	{
		ScGetAgentCardSingle scgacs = new ScGetAgentCardSingle( ssc,AgentCard.class, agentID );
		scgacs.addCmdPostProcess( ( ICmdPostProcess<ScGetAgentCardSingle> ) sc -> {
		    if( sc.isSuccess() )
		    {
		        AgentCard aac = (AgentCard)sc.getResultObject();
		        List<AgentCard> one = new ArrayList<AgentCard>( 1 );
		        one.add( aac );
		        updateFwdAgentCards( one, ssc.getHostName() );
		        AgentsRepository.notifySingleAgentChange(aac);
		    }
		} );
		ssc.getServerClient().start( scgacs );
	}

	/**
	 * Returns true only for the exact reply "T"; any other reply, including "t", gives false.
	 */
	protected boolean processValidation( String command, SDataOutputStream os, SDataInputStream is ) throws IOException
	{

		os.writeUTF( "VALIDATE_CMD" );
		os.writeUTF( command );
		String validation = is.readUTF();

		return "T".equals( validation );
	}

	/**
	 * Written only by the polling thread in readSEXT.
	 */
	private long m_counterSEventFwd = 0;

	public long getCounterSEevntFwd()
	{
		return m_counterSEventFwd;
	}

	/**
	 * A full replace: every agent previously held for this slave is removed from the repository
	 * before the new list is added, so agents missing from the new list disappear. Each client is
	 * then told to fetch agent cards and assignments.
	 */
	public void putFwdAgentCards( List<AgentCard> cards, String serverHostname )
	{
		Map<String, AgentCard> slaveAgents = ssc.getAgents();
		
		for( String agentID : slaveAgents.keySet() )
		{
			ServerEngine.getInstance().getAgentRepository().removeAgentCard( agentID );
		}
		
		ssc.getAgents().clear();
		
		updateFwdAgentCards(cards,serverHostname);
		ssc.setAgentsRequested( true );
		
		ServerEngine.getInstance().getEventsRouter().addPendingToALL( "GETAGENTCARDS" );
		ServerEngine.getInstance().getEventsRouter().addPendingToALL( "GET_ALL_ASSIGNMENTS" );
	}
	/**
	 * Each card is tagged with the slave host and gets osPrefix in front of its OS name before it
	 * goes into the repository and onto the slave card.
	 */
	public void updateFwdAgentCards( List<AgentCard> cards, String serverHostname )
	{
		for( AgentCard ac : cards )
		{
			ac.setRelatedServer( serverHostname );
			ac.setOSName(osPrefix+ac.getOSName());
			ServerEngine.getInstance().getAgentRepository().putAgentCard( ac );
			ssc.updateAgent( ac );
		}
	}
	/**
	 * Built once in the constructor from the scenario and host name.
	 */
	private String osPrefix;

    /**
     * Replaced on each new connection and again after a TLS upgrade; the request methods take it
     * as a parameter.
     */
    protected SDataInputStream is;

    protected SDataOutputStream os;

}

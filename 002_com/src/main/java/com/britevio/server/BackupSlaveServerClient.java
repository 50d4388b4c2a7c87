/*
 * Keeps a backup server in step with this server, over one stream pair inherited from
 * SlaveServerClient. The run loop reconnects as needed, then sends either a full sync or an
 * incremental round. The incremental round is driven by the command notifications gathered in a
 * client cache. Most pushes are framed as "B2B", an int code and a body, and expect a "T" reply. A
 * non-"T" reply to the outage, modify-policy or assignment pushes throws, which makes the loop
 * disconnect and retry. The indication streams are dumped in full on a full sync and drained from
 * the cache queues on each incremental round.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.in.ScPutFileFromString;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.server.AgentAfoB2B;
import com.dalsano.server.AgentAfoB2BList;
import com.dalsano.server.AgentCardB2B;
import com.dalsano.server.AgentCardB2BList;
import com.dalsano.server.AgentOutagesB2B;
import com.dalsano.server.AssignmentsB2B;
import com.dalsano.server.ModifyServerPoliciesB2B;
import com.dalsano.server.ServerOutagesB2B;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

public class BackupSlaveServerClient extends SlaveServerClient
{
	/**
	 * Read once from the server properties in the constructor; it is written ahead of every
	 * indication stream so the backup can tell which server the data belongs to.
	 */
	private final String serverId;
	/**
	 * Null until the first full sync creates it. Its pending commands decide what an incremental
	 * round pushes, and its new, updated, deleted and archived queues feed the main indication
	 * updates.
	 */
	private GUIClientProxy indiProxy = null;
	/**
	 * Created next to indiProxy, but from the outage event operations; it is only drained for
	 * indication updates and its pending commands are never read.
	 */
	private GUIClientProxy indiProxyOutage = null;
	/**
	 * Monitor used only for the timed waits in run(): five seconds after a failure and up to one
	 * second between rounds.
	 */
	private final Object internalObj = new Object();

	public BackupSlaveServerClient( final SlaveServerCard ssCard, final String threadName ) {
		super( ssCard, threadName );
		this.serverId = ServerEngine.getInstance().getServerProps().getServerId();
	}

	/**
	 * Primary server (HA) where a sync with backup is done.
	 */
	@Override
	public void run() {
		try {
			// Starts at 0, so the first pass always takes the full-sync branch; that branch is
			// also the only place the proxies are created before the incremental branch reads
			// them.
			long lastTimeFullSync = 0;
			while (m_running.get()) {
				try {
					int res = ensureConnect();
					// Incremental only when ensureConnect returns non-zero and the last full sync
					// is at most 300000 ms (five minutes) old. A zero result, or an older sync,
					// forces a full resync and fresh client caches.
					if (res != 0 && System.currentTimeMillis() - lastTimeFullSync <= 300000L) {
						RTLogger.getStaticLogger().trace( "- an iteration to BKPSRV is started" );

						// detected elements needing to sync
						AtomicBoolean isAgentChangesDetected = new AtomicBoolean( false );
						AtomicBoolean isOutagesChangesDetected = new AtomicBoolean( false );
						AtomicBoolean isAssignmentChangesDetected = new AtomicBoolean( false );
						AtomicBoolean isSyncPolBinPgaDetected = new AtomicBoolean( false );
						AtomicBoolean isNodeGroupTreeChangeDetected = new AtomicBoolean( false );

						// Each command only raises a flag. Ten "GETAGENTCARDS" notifications still
						// lead to one agent push, and unknown commands are logged and ignored.
						indiProxy.getPending().forEach( cmd -> {
							switch (cmd.m_command)
							{
								// agents
								case "GETAGENTCARD_SINGLE":
								case "GETAGENTCARDS":
								case "GETAGENTCARDS_LIST":
									isAgentChangesDetected.set( true );
									break;

								// outages
								case "GET_SERVER_POLICIES_STATUS_EXT":
								case "GET_SERVER_POLICIES_STATUS":
								case "GET_SERVER_POLICIES_STATUS_AOP":
								case "GET_SERVER_POLICIES_STATUS_MOD":
									isOutagesChangesDetected.set( true );
									break;

								// assignments
								case "GET_ALL_ASSIGNMENTS":
									isAssignmentChangesDetected.set( true );
									break;

								// push policies, binaries, actions
								case "GETPOLICIES":
								case "GETASSIGNMENTS":
								case "GETACTIONS":
								case "GETBINARIES":
									isSyncPolBinPgaDetected.set( true );
									break;

								// push node group tree and node groups
								case "CMD_GET_NODEGROUPS_XML_GTO":
								case "REFRESH_NODEGROUPS":
									isNodeGroupTreeChangeDetected.set( true );
									break;
								default:
									RTLogger.getStaticLogger().debug( "Not supported CMD notification : {}", cmd.m_command );
									break;
							}
						} );

						// Cleared after the scan so the same notifications do not trigger pushes
						// again in the next round.
						indiProxy.getPending().clear();

						if (isAgentChangesDetected.get()) {
							pushAgents();
						}

						// The three outage-related pushes always go together, and each throws on a
						// non-"T" reply, which aborts the round.
						if (isOutagesChangesDetected.get()) {
							pushAgtOutages( os, is );
							pushServerOutages( os, is );
							pushModifyPolicies( os, is );
						}

						if (isNodeGroupTreeChangeDetected.get()) {
							pushNodeGroups( os, is );
						}

						// push indis
						os.writeUTF( "B2B" );
						// Code 21 opens the update stream; the backup then receives two
						// pushIndiUpdates sections in this order, main event operations first,
						// then the outage ones.
						os.writeInt( 21 );

						// following methods do not rely on flags or lists, they always run
						pushIndiUpdates( serverId, indiProxy, os, is );
						pushIndiUpdates( serverId, indiProxyOutage, os, is );


						// assignments
						if (isAssignmentChangesDetected.get()) {
							pushAssignments( os, is );
						}

						// policies, action and binaries
						if (isSyncPolBinPgaDetected.get()) {
							// Runs a server job instead of using the stream; failures are only
							// logged, so the round goes on to the AFO push.
							syncAsProxy();
						}

						// AFOs we send always
						pushAfo( os, is );

						RTLogger.getStaticLogger().trace( "- an iteration to BKPSRV is finished" );

					}
					else {
						// Fresh caches are made on every full sync, so changes are tracked from
						// the snapshot just sent.
						indiProxy = ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr()
								.createClientCache( "PRIMARY_SERVER",
										ssc.getHostName() );

						indiProxyOutage = ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage()
								.getClientProxyMgr().createClientCache( "PRIMARY_SERVER", ssc.getHostName() );


						// full sync
						pushAgents();
						pushNodeGroups(os, is);
						pushAfo( os, is );
						pushAgtOutages( os, is );
						pushServerOutages( os, is );
						pushModifyPolicies( os, is );

						// push indis
						os.writeUTF( "B2B" );
						// Code 20 opens the full indication dump that processFullIndiSync writes.
						os.writeInt( 20 );
						processFullIndiSync( is, os );

						syncAsProxy();
						pushAssignments( os, is );

						// Set only after every full-sync step has succeeded; a failure leaves it
						// old, so the next pass retries the full sync.
						lastTimeFullSync = System.currentTimeMillis();
					}

					// sync etc/hosts, compute digest and send file if needed
					pushEtcHosts( os, is );

					// Closes every round, full or incremental, after the hosts file check; the
					// single UTF confirmation is read but not inspected.
					os.writeUTF( "CLEAR_PENDING" );
					is.readUTF(); // read confirmation
					ssc.getServerClient();
				}
				catch (Throwable ex) {
					// Any failure in the round, including the IOExceptions thrown by the push
					// methods, drops the connection and pauses five seconds before the normal
					// one-second wait.
					ensureDisconnect( ex );
					synchronized (internalObj) {
						internalObj.wait( 5000L );
					}
				}


				// wait for events
				synchronized (internalObj) {
					// An InterruptedException from either wait escapes to the outer catch and ends
					// the thread.
					internalObj.wait( 1 * 1000 );
				}
			}
			isONLINE.set( 0 );
		}
		catch (Exception ex) {
			RTLogger.print( 3, getName() + "stopped", ex );
		}
		finally {
			// Set however the loop ends, whether by clearing m_running or by an exception.
			m_stopped.set( true );
		}
	}

	/**
	 * Sends four pushIndis exchanges in a fixed order: main active, main acknowledged, outage
	 * active, outage acknowledged. The backup must read them in the same order.
	 */
	public void processFullIndiSync( SDataInputStream is, SDataOutputStream os ) throws IOException {
		pushIndis( is, os, this.serverId, () -> ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications( false ) );
		pushIndis( is, os, this.serverId, () -> ServerEngine.getInstance().getEventsRouter().getEventOperations().getAcknowledgedIndications( false ) );
		pushIndis( is, os, this.serverId, () -> ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().getActiveIndications( false ) );
		pushIndis( is, os, this.serverId, () -> ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().getAcknowledgedIndications( false ) );
	}


	/**
	 * Sends code 1 with every local, approved agent card as JSON. Unlike the other JSON pushes, a
	 * non-"T" reply is only logged here, so the round continues.
	 */
	private void pushAgents() throws IOException {

		List<AgentCardB2B> agents = ServerEngine.getInstance().getAgentRepository().getAgentCards().values().stream()
				.filter( AgentCard::isLocalAgent )
				.filter( AbstractAgentCard::isApproved )
				.map( ac -> {
					// If building a card fails after its constructor succeeded, it is still sent
					// without the missing attributes or certificate. If the constructor itself
					// throws, the null is removed by the nonNull filter.
					AgentCardB2B acb = null;
					try {
						acb = new AgentCardB2B( ac );
						AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM( ac.getAgentID() );
						if (acm != null)
							acb.setAttributes( acm.getAttributes() );

						Certificate cert = ServerEngine.getInstance().getAgentCertificates().getAgentCert( ac.getAgentID() ).orElse( null );

						if (cert != null)
							acb.setCertificate( new String( CertificateSerializationHelper.serializeCertificate( cert ) ) );
					}
					catch (Exception e) {
						RTLogger.getStaticLogger().warn( "Error processing agent {} ", acb, e );
					}
					return acb;

				} )
				.filter( Objects::nonNull )
				.collect( Collectors.toList() );


		AgentCardB2BList signal = new AgentCardB2BList();
		signal.setAgents( agents );

		String json = new GsonBuilder().create().toJson( signal );
		os.writeUTF( "B2B" );
		os.writeInt( 1 );
		os.writeUTF( json );
		String result = is.readUTF();
		if (!"T".equals( result )) {
			RTLogger.getStaticLogger().warn( "Error sending agents to BKPSRV. {}", result );
		}
		else {
			RTLogger.getStaticLogger().trace( "Agents pushed to BKPSRV" );
		}
	}

	/**
	 * Code 2: all agent outage policies, copied into a list and sent as JSON.
	 */
	public void pushAgtOutages( SDataOutputStream os, SDataInputStream is ) throws IOException {
		List<AgentOutagePolicy> policies = new ArrayList<>( ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr().getAllPolicies().values() );

		AgentOutagesB2B payload = new AgentOutagesB2B();
		payload.setAgtOutages( policies );

		os.writeUTF( "B2B" );
		os.writeInt( 2 );
		os.writeUTF( new GsonBuilder().create().toJson( payload ) );

		String tf = is.readUTF();
		if (!"T".equals( tf ))
			throw new IOException( "AOP sync is failed" );

		RTLogger.getStaticLogger().debug( "pushed {} AOPs to BKPSRV", policies.size() );
	}

	/**
	 * Code 3: all server outage policies, framed like pushAgtOutages.
	 */
	public void pushServerOutages( SDataOutputStream os, SDataInputStream is ) throws IOException {
		List<OutagePolicy> policies = new ArrayList<>( ServerEngine.getInstance().getEventsRouter().getOutageMgr().getAllPolicies().values() );

		ServerOutagesB2B payload = new ServerOutagesB2B();
		payload.setSrvOutages( policies );

		os.writeUTF( "B2B" );
		os.writeInt( 3 );
		os.writeUTF( new GsonBuilder().create().toJson( payload ) );

		String tf = is.readUTF(); // TF
		if (!"T".equals( tf ))
			throw new IOException( "SOP sync is failed" );

		RTLogger.getStaticLogger().debug( "pushed {} SOPs to BKPSRV", policies.size() );
	}

	/**
	 * Code 4: all modify-indication policies, framed like pushAgtOutages.
	 */
	public void pushModifyPolicies( SDataOutputStream os, SDataInputStream is ) throws IOException {

		List<ExtendedServerPolicy> policies = new ArrayList<>( ServerEngine.getInstance().getEventsRouter().getModifyIndicationMgr().getAllPolicies().values() );

		ModifyServerPoliciesB2B payload = new ModifyServerPoliciesB2B();
		payload.setModPolicies( policies );

		os.writeUTF( "B2B" );
		os.writeInt( 4 );
		os.writeUTF( new GsonBuilder().create().toJson( payload ) );

		String tf = is.readUTF(); // TF
		if (!"T".equals( tf ))
			throw new IOException( "MOP sync is failed" );

		RTLogger.getStaticLogger().debug( "pushed {} MOPs to BKPSRV", policies.size() );
	}


	/**
	 * Code 10: the full assignment list as JSON; a non-"T" reply throws and aborts the round.
	 */
	public void pushAssignments( SDataOutputStream os, SDataInputStream is ) throws IOException {
		AssignmentsB2B payload = new AssignmentsB2B();

		payload.setAssignments( ServerEngine.getInstance().getAssignmentRepository().getAssignments() );

		os.writeUTF( "B2B" );
		os.writeInt( 10 );
		os.writeUTF( new GsonBuilder().create().toJson( payload ) );

		String tf = is.readUTF(); // TF
		if (!"T".equals( tf ))
			throw new IOException( "ASN sync is failed" );

		RTLogger.getStaticLogger().debug( "pushed {} assignments to BKPSRV", payload.getAssignments().size() );
	}

	/**
	 * SLAVE asks for  all active and inserted as closed indis.
	 */
	public void pushIndis( SDataInputStream is,
						   SDataOutputStream os,
						   String serverId,
						   Supplier<List<SEventFwd>> indisSupplier ) throws IOException {
		// The backup answers the server id with the earliest time it needs, and only events with
		// getSTime() at or after it are offered.
		os.writeUTF( serverId );

		// wait for date
		long timefrom = is.readLong();

		RTLogger.getStaticLogger().debug( "BKPSRV wants data from {}", new Date( timefrom ) );

		List<SEventFwd> activeAndInsertedAsClosed = indisSupplier.get();

		AtomicBoolean error = new AtomicBoolean( false );
		AtomicInteger start = new AtomicInteger( 0 );
		// Events are offered in blocks of up to 5000 IDs. The backup picks the ones it wants from
		// each block before the full events are sent.
		int blockSize = 5000;

		// The bound uses the unfiltered list size while skip counts filtered events. For 12000
		// events, blocks start at 0, 5000 and 10000, and the loop stops at 15000. An empty list
		// sends only the final false.
		while (!error.get() && !activeAndInsertedAsClosed.isEmpty() && start.get() <= activeAndInsertedAsClosed.size()) {
			os.writeBoolean( true );
			Map<String, SEventFwd> eventsBlock = new HashMap<>( blockSize );
			activeAndInsertedAsClosed.stream()
					.filter( e -> timefrom <= e.getSTime() )
					.skip( start.get() )
					.limit( blockSize )
					.forEach( e -> {
						try {
							// For each event: a true flag, the ID and its B2B hash, so the backup
							// can compare against its own copy.
							os.writeBoolean( true ); // flag
							String id = e.getID();
							os.writeUTF( id );
							os.writeUTF( e.getB2bHash() );
							eventsBlock.put( e.getID(), e );
						}
						catch (IOException ex) {
							ex.printStackTrace();
							RTLogger.getStaticLogger().warn( "Error sending data to BKP. {} of {}", start, activeAndInsertedAsClosed.size() );
							error.set( true );
						}

					} );

			// Any write failure inside the stream aborts the whole exchange with an IOException.
			if (error.get()) throw new IOException( "unable to send data to BKPSRV" );

			// end of block
			os.writeBoolean( false );

			List<String> requestEventIDs = new ArrayList<>( eventsBlock.size() / 2 );
			// ok, we got requested events from backup
			if (is.readBoolean()) {
				// only some ids are requested
				if (!is.readBoolean()) {
					// A first true means the backup wants events from this block. A second false
					// means a true-prefixed ID list follows, and the block is cut down to those
					// IDs. A second true means it wants the whole block.
					while (is.readBoolean()) {
						requestEventIDs.add( is.readUTF() );
					}
					eventsBlock.keySet().retainAll( requestEventIDs );

					RTLogger.getStaticLogger().debug( "Requested from BKPSRV: {} events", requestEventIDs.size() );
				}
				else {
					RTLogger.getStaticLogger().debug( "BKPSRV wants all" );
				}

				// Each requested event is written in full with sendSv2, each preceded by true, and
				// the list is closed by false.
				for (SEventFwd sef : eventsBlock.values()) {
					os.writeBoolean( true ); // flag
					sef.sendSv2( os );
				}
				os.writeBoolean( false ); // terminal flag
			}


			start.addAndGet( blockSize );
		}
		// Ends the whole exchange after the last block.
		os.writeBoolean( false ); // terminal flag
		RTLogger.getStaticLogger().debug( "BKPSRV event sync finished" );

	}

	/**
	 * Sends four sections, codes 1 to 4: new and updated events in full, then deleted and archived
	 * IDs. Each section ends with false and waits for "T".
	 */
	public void pushIndiUpdates(
			String serverId,
			GUIClientProxy indiProxy,
			SDataOutputStream os,
			SDataInputStream is
	) throws IOException {
		os.writeUTF( serverId );

		SEventFwd sef = null;

		final int MAXCOUNT = 10000;

		int max = MAXCOUNT;
		// new indis
		os.writeInt( 1 );
		// The pre-decrement lets each section drain at most 9999 entries per round. The rest stay
		// queued for the next round.
		while (--max > 0 && (sef = indiProxy.getNew().poll()) != null) {
			os.writeBoolean( true );
			sef.sendSv2( os );
		}
		// terminate
		os.writeBoolean( false );
		String res = is.readUTF();
		// Returns on a non-"T" reply, so the later sections are not sent in this round; the
		// entries already polled are gone from their queue.
		if (!"T".equals( res )) {
			RTLogger.getStaticLogger().info( "Error pushing new indis to BKPSRV. {}", res );
			return;
		}
		// Since max is also decremented on the failed poll, this info log fires only when at least
		// 9000 entries were drained.
		if (max < MAXCOUNT / 10)
			RTLogger.getStaticLogger().info( "pushed new indis to BKPSRV. count={}", MAXCOUNT / 10 - max );


		// update indis
		os.writeInt( 2 );
		max = MAXCOUNT;

		while (--max > 0 && (sef = indiProxy.getUpdated().poll()) != null) {
			os.writeBoolean( true );
			sef.sendSv2( os );
		}
		//terminate
		os.writeBoolean( false );
		res = is.readUTF();
		if (!"T".equals( res )) {
			RTLogger.getStaticLogger().info( "Error pushing updated indis to BKPSRV. {}", res );
			return;
		}
		if (max < MAXCOUNT / 10)
			RTLogger.getStaticLogger().info( "pushed updated indis to BKPSRV. count={}", MAXCOUNT / 10 - max );


		// closed indis
		os.writeInt( 3 );

		String closedID = null;
		max = MAXCOUNT;
		while (--max > 0 && (closedID = indiProxy.getDeleted().poll()) != null) {
			os.writeBoolean( true );
			os.writeUTF( closedID );
		}
		os.writeBoolean( false );
		res = is.readUTF();
		if (!"T".equals( res )) {
			RTLogger.getStaticLogger().info( "Error pushing closed indis to BKPSRV. {}", res );
			return;
		}
		if (max < MAXCOUNT / 10)
			RTLogger.getStaticLogger().info( "pushed closed Indis to BKPSRV. count={}", MAXCOUNT / 10 - max );


		// archived indis
		os.writeInt( 4 );
		String archivedID = null;
		max = MAXCOUNT;
		while (--max > 0 && (archivedID = indiProxy.getArchived().poll()) != null) {
			os.writeBoolean( true );
			os.writeUTF( archivedID );
		}
		os.writeBoolean( false );
		res = is.readUTF();
		if (!"T".equals( res )) {
			RTLogger.getStaticLogger().info( "Error pushing archived indis to BKPSRV. {}", res );
			return;
		}
		if (max < MAXCOUNT / 10)
			RTLogger.getStaticLogger().info( "pushed archived Indis to BKPSRV. count={}", MAXCOUNT / 10 - max );

	}

	/**
	 * Runs the "Synchronize_PROXY_Slaves" job once. Any exception is logged and swallowed, so the
	 * sync loop is not disconnected.
	 */
	private void syncAsProxy() {
		try {
			RTLogger.getStaticLogger().info( "push p/b/ag" );
			ServerEngine.getInstance().getServerJobManager().runJobOnce( "Synchronize_PROXY_Slaves" );
		}
		catch (Exception ex) {
			RTLogger.getStaticLogger().warn( "Error sync p/b/ag", ex );
		}
	}


	/**
	 * Code 5: every firewalled agent that is online, with its last online time. All errors are
	 * caught and logged, so this push never aborts the round.
	 */
	private void pushAfo( SDataOutputStream os, SDataInputStream is ) {
		try {
			List<AgentAfoB2B> list = ServerEngine.getInstance().getAgentRepository().getAgentCards().values().stream()
					.filter( AbstractAgentCard::isFirewalled )
					.filter( AbstractAgentCard::isOnline )
					.map( ac -> new AgentAfoB2B( ac.getAgentID(), ac.getLastTimeOnline() ) )
					.collect( Collectors.toList() );

			AgentAfoB2BList payload = new AgentAfoB2BList( list );

			os.writeUTF( "B2B" );
			os.writeInt( 5 );
			os.writeUTF( new GsonBuilder().create().toJson( payload ) );

			String res = is.readUTF();
			if (!"T".equals( res )) {
				RTLogger.getStaticLogger().info( "Error pushing AFOs to BKPSRV. {}", res );
			}
		}
		catch (Exception ex) {
			RTLogger.getStaticLogger().warn( "Error AFO sync", ex );
		}

	}

	/**
	 * Serialises the node group tree to XML and writes it to the node group XML file path through
	 * ScPutFileFromString on the same stream pair.
	 */
	private void pushNodeGroups( SDataOutputStream os, SDataInputStream is ) throws Exception {
		GroupTreeObject ngTree = NodeGroupRepository.getInstance().getNodeGroupTree();

		Document d = new XMLTree().getXML( ngTree );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLFactory.writeXml( d, baos );

		ScPutFileFromString sc = new ScPutFileFromString(
				ssc,
				NodeGroupRepository.getInstance().getNodeGroupXMLFile(),
				baos.toString()
		);

		sc.runDirect( is, os );
		RTLogger.getStaticLogger().debug( "NodeGroupTree pushed to BKPSRV" );

	}

	/**
	 * Digest of the hosts content last pushed successfully. Null at start, so the first round with
	 * content always pushes.
	 */
	private String digestHostsFile;

	private void pushEtcHosts( SDataOutputStream os, SDataInputStream is ) throws Exception {
		String content = ServerEngine.getInstance().getHostnameResolver().getFileContent();
		// Null content skips the hosts sync entirely.
		if (content != null) {
			try {
				String digestHostsFileTmp = FileSyncUtils.getDigest( "hosts", content );

				if (!Objects.equals( this.digestHostsFile, digestHostsFileTmp )) {
					ScPutFileFromString sc = new ScPutFileFromString( ssc, "srv/etc/hosts", content );
					sc.runDirect( is, os );
					RTLogger.getStaticLogger().debug( "srv/etc/hosts pushed to BKPSRV" );
					// Stored only after runDirect succeeds; after a failure the digest stays old
					// and the file is sent again in the next round.
					this.digestHostsFile = digestHostsFileTmp;
				}
			}
			catch (Exception ex) {
				// Errors here are logged at debug level and not rethrown, so a failed hosts push
				// never disconnects the loop.
				RTLogger.getStaticLogger().debug( "Error push srv/etc/hosts to BKPSRV", ex );
			}
		}
	}

}

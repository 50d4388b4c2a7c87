package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.in.ScDeleteAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScDeleteExtendedServerPolicy;
import com.britevio.ctrl.sc.in.ScDeleteServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScEnableExtendedServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableServerPolicy;
import com.britevio.log.RTLogger;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.IServerPolicyManager;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.server.utils.SearchPolicies;
import com.britevio.shared.BM;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapMap;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles requests from the user interface, among them saving, deleting, enabling and
 * reading server policies, reopening and owning events, computing directory digests,
 * managing server jobs, relaying commands to users, and listing connected users and
 * policy versions.
 */
public class GUIWorker extends CMDS implements Runnable {
  public static ConcurrentHashMap<String, Set<GUIWorker>> m_users =
    new ConcurrentHashMap<>();
  private final ServerEngine m_serverEngine;
  private String m_login;

  private void processSaveServerPolicies( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in, final String user, final int command ) throws Exception {
    final int count = in.readInt();
    final StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < count; i++ ) {
      boolean deprecated = false;
      ServerPolicyTemplate sp;
      switch ( command ) {
      case 135:
        sp = new OutagePolicy( "temp", "temp" );
        break;
      case 140:
        sp = new AgentOutagePolicy();
        break;
      case 145:
        sp = new ModifyServerPolicy( "temp", "temp" );
        deprecated = true;
        break;
      case 231:
        sp = new ExtendedServerPolicy( "temp", "temp" );
        break;
      default:
        throw new IOException( "Server can't process request" );
      }
      sp.read( in );
      if ( om != null ) {
        if ( !deprecated ) {
          if ( om instanceof AgentOutageManager && sp instanceof AgentOutagePolicy ) {
            final AgentOutageManager am = (AgentOutageManager)om;
            final AgentOutagePolicy ap = (AgentOutagePolicy)sp;
            if ( am.equals4UserAdHoc( ap ) ) {
              sb.append( "Agent AdHoc maintenance configuration already exist" );
            } else {
              om.updateServerPolicy( sp, user );
            }
          } else {
            om.updateServerPolicy( sp, user );
          }
        } else {
          sb.append(
            "Operation rejected! Your version of the UI is incompatible with current version of the server." );
        }
      } else {
        if ( sb.length() == 0 )
          sb.append( "Outage Manager is not activated on the server" );
      }
    }
    if ( sb.length() > 0 ) {
      out.writeUTF( sb.toString() );
    } else {
      out.writeUTF( "T" );
    }
  }

  private void processDeleteServerPolicies( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in ) throws Exception {
    final int count = in.readInt();
    final List< String > ids = new ArrayList<>( count );
    for ( int i = 0; i < count; i++ ) {
      final String id = in.readUTF();
      ids.add( id );
    }
    String byWhom = in.readUTF();
    if ( byWhom.length() == 0 )
      byWhom = "User:" + m_login;
    if ( !byWhom.startsWith( "User:" ) ) {
      byWhom = "User:" + byWhom;
    }
    if ( om != null ) {
      final HashMapMap< SlaveServerCard, String > m_toSlaves = new HashMapMap<>();
      for ( String id : ids ) {
        final SlaveServerCard ssc = om.getSlaveServer( id );
        if ( ssc != null ) {
          m_toSlaves.putV( ssc, id );
        } else {
          om.deletePolicy( id );
          String who = byWhom.startsWith( "User:" ) ? byWhom.substring( 5 ) : byWhom;
          String what = "AgentOutagePolicy";
          if ( om instanceof OutageManager ) {
            what = "OutagePolicy";
          } else if ( om instanceof ModifyIndicationManager ) {
            what = "ExtendedServerPolicy";
          }
          ServerEngine.getInstance().getAuditLog().logDelete( who, what + "/" + id );
        }
      }
      final StringBuilder sb = new StringBuilder();
      boolean iserr = false;
      for ( Map.Entry< SlaveServerCard, Map< String, Object > > entry : m_toSlaves.entrySet() ) {
        SlaveServerCard ssc = entry.getKey();
        if ( ssc != null ) {
          final Map< String, Object > value = entry.getValue();
          if ( value != null && value.size() > 0 ) {
            // there are servers to propagate to
            final List< String > idL = new ArrayList<>( value.keySet() );
            final String byWhom2 = getUsernameForSlave( byWhom );
            com.britevio.ctrl.sc.ServerClient sc = null;
            if ( om instanceof ModifyIndicationManager ) {
              sc = new ScDeleteExtendedServerPolicy( ssc, idL, byWhom2 );
            } else if ( om instanceof AgentOutageManager ) {
              sc = new ScDeleteAgentOutagePolicy( ssc, idL, byWhom2 );
            } else if ( om instanceof OutageManager ) {
              sc = new ScDeleteServerPolicy( ssc, idL, byWhom2 );
            }
            if ( sc != null ) {
              sc.run();
              if ( !sc.isSuccess() ) {
                iserr = true;
                sb.append( "\nError deleting on the slave: " ).append( ssc.getHostName() ).append( "\npolicy IDs: " ).append(
                  idL ).append( "\nError: " ).append(
                  sc.getLastException() == null ? "unknown" : sc.getLastException().toString() );
              }
            }
          }
        }
      }
      if ( iserr ) {
        out.writeUTF( sb.toString() );
      } else {
        out.writeUTF( "T" );
      }
    } else {
      out.writeUTF( "Outage Manager is not activated on the server" );
    }
  }

  private String getUsernameForSlave( String byWhom ) {
    return byWhom + "@@" + ServerEngine.getInstance().getServerProps().getHostname();
  }

  private void processEnableDisableServerPolicy( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in, final String user ) throws IOException {
    final boolean enable = in.readBoolean();
    String byWhom = in.readUTF();
    final int overridePostAction = in.readInt();
    if ( byWhom.length() == 0 ) {
      byWhom = "User:" + user;
    }
    if ( !byWhom.startsWith( "User:" ) ) {
      byWhom = "User:" + byWhom;
    }
    final List< String > ids = new LinkedList<>();
    while ( in.readBoolean() ) {
      final String id = in.readUTF();
      ids.add( id );
    }
    final HashMapMap< SlaveServerCard, String > m_toSlaves = new HashMapMap<>();
    if ( om != null ) {
      final StringBuilder sb = new StringBuilder( "ServerPolicies not found: " );
      {
        boolean err = false;
        for ( String id : ids ) {
          final ServerPolicyTemplate sp = om.getServerPolicy( id );
          final SlaveServerCard ssc = om.getSlaveServer( id );
          if ( ssc == null && sp != null ) {
            // it is a saved config on the master
            if ( !enable && overridePostAction > 0 ) {
              int eventCode = 5;
              switch ( overridePostAction ) {
              case 1:
                eventCode = 6;
                break;
              case 5:
                eventCode = 7;
                break;
              default:
                break;
              }
              sp.setDisabled( byWhom, eventCode );
              if ( sp instanceof OutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "OutagePolicy/" + id,
                  "Disable+" + ServerPolicyTemplate.getActionLabel( overridePostAction ) );
              } else if ( sp instanceof AgentOutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "AgentOutagePolicy/" + id,
                  "Disable+" + ServerPolicyTemplate.getActionLabel( overridePostAction ) );
              }
            } else {
              if ( enable ) {
                sp.setEnabled( byWhom );
              } else {
                sp.setDisabled( byWhom );
              }
              if ( sp instanceof ExtendedServerPolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "ExtendedServerPolicy/" + id,
                  enable ? "Enable" : "Disable" );
              } else if ( sp instanceof OutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "OutagePolicy/" + id,
                  enable ? "Enable" : "Disable" );
              } else if ( sp instanceof AgentOutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "AgentOutagePolicy/" + id,
                  enable ? "Enable" : "Disable" );
              }
            }
          } else if ( ssc != null ) {
            m_toSlaves.putV( ssc, id );
          } else {
            sb.append( "\n" ).append( id );
            err = true;
          }
        }
        for ( Map.Entry< SlaveServerCard, Map< String, Object > > entry : m_toSlaves.entrySet() ) {
          final SlaveServerCard ssc = entry.getKey();
          if ( ssc != null ) {
            final Map< String, Object > value = entry.getValue();
            if ( value != null && value.size() > 0 ) {
              final List< String > idL = new ArrayList<>( value.keySet() );
              final String byWhom2 = getUsernameForSlave( byWhom );
              com.britevio.ctrl.sc.ServerClient sc = null;
              if ( om instanceof ModifyIndicationManager ) {
                sc = new ScEnableExtendedServerPolicy( ssc, idL, enable, byWhom2, overridePostAction );
              } else if ( om instanceof AgentOutageManager ) {
                sc = new ScEnableAgentOutagePolicy( ssc, idL, enable, byWhom2, overridePostAction );
              } else if ( om instanceof OutageManager ) {
                sc = new ScEnableServerPolicy( ssc, idL, enable, byWhom2, overridePostAction );
              }
              if ( sc != null ) {
                ssc.getServerClient().start( sc );
              }
            }
          }
        }
        if ( err ) {
          out.writeUTF( sb.toString() );
        } else {
          out.writeUTF( "T" );
        }
      }
    } else {
      out.writeUTF( "Outage Manager is not activated on the server" );
    }
  }

  private void processGetServerPolicy( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in ) throws IOException {
    final String id = in.readUTF();
    if ( om != null ) {
      final ServerPolicyTemplate sp = om.getServerPolicy( id );
      if ( sp != null ) {
        out.writeInt( 1 );
        sp.send( out );
      } else {
        out.writeInt( 0 );
      }
    } else {
      out.writeInt( -1 );
    }
  }

  private void reopenIndi( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final int size = in.readInt();
    final List< String > ids = new ArrayList<>( size );
    for ( int i = 0; i < size; i++ ) {
      final String ID = in.readUTF();
      ids.add( ID );
    }
    try {
      m_serverEngine.getEventsRouter().reopenIndi( ids, m_login );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void ownIndi( final SDataOutputStream out, final SDataInputStream in, final int command ) throws IOException {
    try {
      final long time = System.currentTimeMillis();
      final EventOperations eo = m_serverEngine.getEventsRouter().getEventOperations();
      final EventOperations eoOutage = m_serverEngine.getEventsRouter().getEventOperationsOutage();
      // update sef_t5, add to inserted, send updated
      final List< SEventFwd > toUpdate = new LinkedList<>();
      final List< SEventFwd > toUpdateOutage = new LinkedList<>();
      final String user = in.readUTF();
      final int size = in.readInt();
      if ( user != null && user.length() > 255 ) {
        for ( int i = 0; i < size; i++ ) {
          in.readUTF();
        }
        out.writeUTF( "User name is too long" );
        RTLogger.print( 3,
          "Own indi rejected. Username is too long: " + user );
      } else {
        if ( command == 131 ) {
          for ( int i = 0; i < size; i++ ) {
            final String ID = in.readUTF();
            SEventFwd sef = eo.getEvent( ID );
            if ( sef != null ) {
              // update the sef
              sef.setT5( user + "\n" + time );
              toUpdate.add( sef );
            } else {
              sef = eoOutage.getEvent( ID );
              if ( sef != null ) {
                // update the sef
                sef.setT5( user + "\n" + time );
                toUpdateOutage.add( sef );
              }
            }
          }
          eo.markToInsertOrUpdateInDB( toUpdate );
          eo.getClientProxyMgr().addUpdatedToClients( toUpdate );
          eoOutage.markToInsertOrUpdateInDB( toUpdateOutage );
          eoOutage.getClientProxyMgr().addUpdatedToClients( toUpdateOutage );
        } else {
          // disown
          for ( int i = 0; i < size; i++ ) {
            final String ID = in.readUTF();
            SEventFwd sef = eo.getEvent( ID );
            if ( sef != null ) {
              // update the sef
              sef.setT5( "" );
              toUpdate.add( sef );
            } else {
              sef = eoOutage.getEvent( ID );
              if ( sef != null ) {
                // update the sef
                sef.setT5( "" );
                toUpdateOutage.add( sef );
              }
            }
          }
        }
        eo.markToInsertOrUpdateInDB( toUpdate );
        eo.getClientProxyMgr().addUpdatedToClients( toUpdate );
        eoOutage.markToInsertOrUpdateInDB( toUpdateOutage );
        eoOutage.getClientProxyMgr().addUpdatedToClients( toUpdateOutage );
        out.writeUTF( "T" );
      }
    } catch ( final Throwable e ) {
      out.writeUTF( "F" );
    }
  }

  private void processSearchPolicies( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String searchTextGlobal = in.readUTF();
    final int propsSize = in.readInt();
    final List< String > properties = new ArrayList<>();
    for ( int i = 0; i < propsSize; i++ ) {
      final String prop = in.readUTF();
      properties.add( prop );
    }
    if ( searchTextGlobal.length() > 0 ) {
      //search with the global text
      try {
        final SearchPolicies sp = new SearchPolicies( searchTextGlobal, properties );
        final Map< String, String > result = sp.getResult();
        out.writeInt( result.size() );
        for ( final String s : result.keySet() ) {
          out.writeUTF( s );
        }
        out.writeUTF( "T" );
      } catch ( final Throwable e ) {
        out.writeUTF( "" + e.getMessage() );
        out.writeUTF( "F" );
      }
    } else if ( properties.size() > 0 ) {
      //search by properties only
      try {
        final SearchPolicies sp = new SearchPolicies( properties );
        final Map< String, String > result = sp.getResult();
        out.writeInt( result.size() );
        for ( final String s : result.keySet() ) {
          out.writeUTF( s );
        }
        out.writeUTF( "T" );
      } catch ( final Throwable e ) {
        out.writeUTF( "" + e.getMessage() );
        out.writeUTF( "F" );
      }
    } else {
      //nothing to search for, reported as a failure
      try {
        out.writeUTF( "" );
        out.writeUTF( "F" );
      } catch ( final Exception e ) {
      }
    }
  }

  private void getDirHashShort( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String dir = in.readUTF();
    try {
      final File dirf = new File( dir );
      final String report;
      if ( dirf.equals( m_serverEngine.getBinariesRepository().getPackageDirectory() ) ) {
        report = FileSyncUtils.getShortDigestPackages( dirf );
      } else {
        report = FileSyncUtils.getShortDigest( dirf );
      }
      out.writeUTF( report );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( "" + e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void getDirHash( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String dir = in.readUTF();
    try {
      final File dirf = new File( dir );
      final String report = FileSyncUtils.getDigest( dirf );
      out.writeUTF( report );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( "" + e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void listSJobs( final SDataOutputStream out ) throws IOException {
    final String status = m_serverEngine.getServerJobManager().getStatus();
    out.writeUTF( status );
    out.writeUTF( "T" );
  }

  private void reloadSJobs( final SDataOutputStream out ) throws IOException {
    try {
      m_serverEngine.getServerJobManager().reInit();
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void activateSJob( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String taskname = in.readUTF();
    final String bt = in.readUTF();
    try {
      final boolean isActive = Boolean.parseBoolean( bt );
      m_serverEngine.getServerJobManager().setActive( taskname, isActive );
      if ( isActive )
        ServerEngine.getInstance().getAuditLog().logEnable( m_login, "ServerJob", taskname );
      else
        ServerEngine.getInstance().getAuditLog().logDisable( m_login, "ServerJob", taskname );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void runSJobOnce( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String jname = in.readUTF();
    try {
      m_serverEngine.getServerJobManager().runJobOnce( jname );
      ServerEngine.getInstance().getAuditLog().log( m_login, "RUN_JOB", jname, null );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void getSJobConfig( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String jname2 = in.readUTF();
    try {
      final String configToSend = m_serverEngine.getServerJobManager().getConfig( jname2 );
      out.writeUTF( configToSend );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void setSJobConfig( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String config = in.readUTF();
    try {
      m_serverEngine.getServerJobManager().setConfig( config );
      ServerEngine.getInstance().getAuditLog().logModify( m_login, "ServerJob" );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void sendCMDtoUI( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String guiCmd = in.readUTF();
    final String toUsers = in.readUTF();
    final int paramSize = in.readInt();
    String[] params = new String[ paramSize ];
    if ( "SHOW_MESSAGE".equals( guiCmd ) ) {
      params = new String[ paramSize + 1 ];
      params[ 0 ] = "------- " + m_login + " : " + BM.m_sdf.format( new Date() ) + " -------";
      for ( int i = 1; i < params.length; i++ ) {
        final String prm = in.readUTF();
        params[ i ] = prm;
      }
    } else {
      for ( int i = 0; i < paramSize; i++ ) {
        final String prm = in.readUTF();
        params[ i ] = prm;
      }
    }
    final CMD cmd = new CMD( guiCmd, m_login, params );
    if ( toUsers.length() > 0 ) {
      final String[] users = toUsers.split( "\\s*,\\s*" );
      for ( String user : users ) {
        m_serverEngine.getEventsRouter().addPendingToUser( cmd, user );
      }
      out.writeUTF( "T" );
    } else {
      m_serverEngine.getEventsRouter().addPendingToALL( cmd );
      out.writeUTF( "T" );
    }
  }

  private void getConnectedUsers( final SDataOutputStream out ) throws IOException {
    final StringJoiner allConnectedUsers = new StringJoiner( "\u25ba" );
    m_users.entrySet().stream()
      .filter( en -> en.getValue() != null )
      .filter( en -> !en.getValue().isEmpty() )
      .map( Map.Entry::getKey )
      .forEach( allConnectedUsers::add );

    out.writeUTF( allConnectedUsers.toString() );
    out.writeUTF( "T" );
  }

  private void processValidate( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String cmdToValidate = in.readUTF();
    final Object res = m_acceptable.get( cmdToValidate );
    if ( res != null ) {
      out.writeUTF( "T" );
    } else {
      out.writeUTF( "F" );
      RTLogger.print( 6, "VALIDATION failed for cmd:" + cmdToValidate );
    }
    RTLogger.print( 6, "VALIDATION finished for cmd:" + cmdToValidate );
  }

  private void processGetPolicyVersions( final SDataOutputStream out ) throws IOException {
    final StringBuilder sb = new StringBuilder();
    final SPolicyRepository policyRepository = m_serverEngine.getPolicyRepository();
    final GroupTreeObject policyTree = policyRepository.getPolicyTree();
    List< GroupTreeObjectLast > policies = policyTree.getAllGTOLs();
    for ( GroupTreeObjectLast gtol : policies ) {
      String name = gtol.getName();
      String type = gtol.getType();
      if ( "mon".equals( type ) ) {
        final Policy p = policyRepository.getMonitorPolicy( name );
        if ( p != null ) {
          sb.append( gtol.getPath() ).append( ' ' ).append( "mon" ).append( ' ' ).append(
            p.getVersion() ).append( '\n' );
        }
      } else if ( "msg".equals( type ) ) {
        final MsgPolicy mp = policyRepository.getMessagePolicy( name );
        if ( mp != null ) {
          sb.append( gtol.getPath() ).append( ' ' ).append( "msg" ).append( ' ' ).append(
            mp.getVersion() ).append( '\n' );
        }
      }
    }
    out.writeUTF( sb.toString() );
    out.writeUTF( "T" );
  }
}

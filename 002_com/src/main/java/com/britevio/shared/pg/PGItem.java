/*
 * Represents one power-group entry: a permission flag, an action, an object type, and either a
 * path or an id/name. Its text form doubles as its stream serialisation. parse and read both go
 * through valueOf, while send writes toString, so the parser and the printer must stay in step.
 */
package com.britevio.shared.pg;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PGItem implements IODataStream {

	/**
	 * The first single character selects the permission flag, two word tokens then name the action
	 * and the object type, and the rest after the second colon is either a path or an id.
	 */
	private static Pattern m_parse = Pattern.compile( "(.)(\\w+):(\\w+):(.*)" );
	protected PGEntityPermissionFlag m_permFlag = null;
	protected PGEntityAction		 m_action = null;
	protected ObjectType			 m_objectType = null;
	protected String 				 m_path = null;
	protected String				 m_idOrName = null;

	public static PGItem parse( String uri ) throws Exception {
		PGItem res = new PGItem();
		res.valueOf( uri );
		return res;
	}

	public void valueOf( String uri ) throws Exception {
		Matcher m = m_parse.matcher( uri );
		if( m.matches() ) {
			m_permFlag = PGEntityPermissionFlag.getEnum( m.group(1) );
			m_action = PGEntityAction.valueOf( m.group(2) );
			m_objectType = ObjectType.valueOf( m.group(3) );
			String rest = m.group(4);
			// A remainder starting with "//" is a path: one slash is dropped and one trailing
			// slash removed, so "//a/b/" becomes "/a/b".
			if( rest.startsWith("//") ) {
				m_path = rest.substring(1);
				if( m_path.endsWith("/") ) m_path = m_path.substring(0,m_path.lastIndexOf('/'));
			} else {
				m_idOrName = rest;
			}
		} else throw new Exception("Invalid URI: " + uri );
	}

	/**
	 * Package-private; parse and PowerGroup.read create an empty item here and fill it through
	 * valueOf.
	 */
	PGItem() {
	}

	public PGItem( PGEntityPermissionFlag f, PGEntityAction a, ObjectType t, String path ) {
		m_permFlag = f;
		m_action = a;
		m_objectType = t;
		m_path = path;
	}

	public PGItem( String nameOrID, PGEntityPermissionFlag f, PGEntityAction a, ObjectType t ) {
		m_permFlag = f;
		m_action = a;
		m_objectType = t;
		m_idOrName = nameOrID;
	}

	public PGEntityPermissionFlag getPermFlag() {
		return m_permFlag;
	}

	public PGEntityAction getAction() {
		return m_action;
	}

	public ObjectType getObjectType() {
		return m_objectType;
	}

	public String getPath() {
		return m_path;
	}

	public void setPath( String path ) {
		m_path = path;
	}

	public String getIdOrName() {
		return m_idOrName;
	}

	public boolean equals( Object obj ) {
		if( !(obj instanceof PGItem) ) return false;

		PGItem pgi = (PGItem)obj;
		if( m_objectType != pgi.m_objectType ||
			m_action != pgi.m_action ||
			m_permFlag != pgi.m_permFlag ||
			( m_path == null ? pgi.m_path != null: !m_path.equals(pgi.m_path) ) ||
			( m_idOrName == null ? pgi.m_idOrName != null: !m_idOrName.equals(pgi.m_idOrName) ) ) return false;

		return true;
	}

	/**
	 * Uses path, id/name and object type, a subset of the fields equals compares, so equal items
	 * hash alike.
	 */
	public int hashCode() {
		int hc = m_path==null?0:m_path.hashCode();
		hc += m_idOrName==null?0:m_idOrName.hashCode();
		hc += m_objectType.hashCode();
		return hc;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder( m_permFlag.getChar() );
		sb.append( m_action.name() );
		sb.append( ':' );
		sb.append( m_objectType.name() );
		sb.append( ':' );
		// A stored path already begins with '/', so one more is added to rebuild the "//" marker
		// that valueOf expects; ids are written as they are.
		if( m_path != null ) sb.append( '/' ).append( m_path );
		else sb.append( m_idOrName );

		return sb.toString();
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		String str = dis.readUTF();
		try {
			valueOf( str );
		} catch ( Exception e ) {
			// Parse failures are rethrown as the IOException that read declares, keeping the
			// original message and stack trace.
			IOException ioException = new IOException( e.getMessage() );
			ioException.setStackTrace(e.getStackTrace());
			throw ioException;
		}
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF( toString() );
	}
}

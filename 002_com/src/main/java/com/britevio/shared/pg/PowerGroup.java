/*
 * Holds a named group of PGItem entries, filed by object type into per-type containers that are
 * created on first use and that sort each type's items by permission flag. Items are queried by
 * type and flag or listed all together. A group is sent and read as three strings followed by a
 * list of items, each prefixed with true and the list ended by false. Group identity rests on the
 * ID alone.
 */
package com.britevio.shared.pg;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PowerGroup implements IODataStream {

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String NAME = "NAME";
	public static final String ID   = "ID";

	public String m_ID  = null;
	public String m_name = null;
	public String m_description = null;

	/**
	 * Because add uses computeIfAbsent on this ConcurrentHashMap, two threads adding the first
	 * item of a type share one container.
	 */
	Map<ObjectType,PowerGroupItemContainer> m_pool = new ConcurrentHashMap<ObjectType,PowerGroupItemContainer>();

	/**
	 * A null or empty map leaves ID, name and description null; otherwise the values under the ID,
	 * NAME and DESCRIPTION keys are cast to String.
	 */
	public PowerGroup( Map m ) {
		if( m != null && m.size() != 0 ) {
			m_ID = (String)m.get(ID);
			m_name = (String)m.get(NAME);
			m_description = (String)m.get(DESCRIPTION);
		}
	}

	public PowerGroup( String name, String descr ) {
		// A new group gets a random UUID, which equals and hashCode then rely on.
		m_ID = UUID.randomUUID().toString();
		m_name = name;
		m_description = descr;
	}

	public void add( PGItem item ) {
		PowerGroupItemContainer pgc = m_pool.computeIfAbsent( item.getObjectType(), t -> new PowerGroupItemContainer() );
		pgc.add( item );
	}

	public boolean remove( PGItem item ) {
		boolean removed = false;
		PowerGroupItemContainer pgc = m_pool.get( item.getObjectType() );
		if( pgc != null ) {
			removed = pgc.remove( item );
		}

		return removed;
	}

	protected PowerGroupItemContainer getContainer( ObjectType type ) {
		return m_pool.get( type );
	}

	public boolean hasItems( ObjectType type ) {
		PowerGroupItemContainer cont = getContainer( type );
		return cont==null?false:cont.getTotalSize()>0;
	}

	/**
	 * ENFORCE returns the container's plus items, RESTRICT its minus items, and FILTER and
	 * EXCLUSIVE their own buckets; a type without a container yields an empty map.
	 */
	public Map<PGItem,Object> getItems( ObjectType type, PGEntityPermissionFlag flag ) {
		PowerGroupItemContainer cont = getContainer(type);
		Map<PGItem,Object> res = new HashMap<PGItem,Object>(0);
		if( cont != null ) {
			switch( flag ) {
			case ENFORCE:
				res = cont.getPlusItems();
				break;
			case FILTER:
				res = cont.getFilterItems();
				break;
			case EXCLUSIVE:
				res = cont.getExclusiveItems();
				break;
			case RESTRICT:
				res = cont.getMinusItems();
			}
		}

		return res;
	}

	public Map<PGItem,Object> getExclusiveItems( ObjectType type ) {
		return getItems( type, PGEntityPermissionFlag.EXCLUSIVE );
	}

	/**
	 * Within each type, items are gathered as exclusive, filter, minus, then plus, but the order
	 * of types follows the concurrent map's iteration and is not fixed.
	 */
	public List<PGItem> getAllItems() {
		List<PGItem> list = new LinkedList<PGItem>();
		PowerGroupItemContainer pc;
		for( Object o :m_pool.values() ) {
			pc = (PowerGroupItemContainer)o;
			list.addAll(pc.getExclusiveItems().keySet());
			list.addAll(pc.getFilterItems().keySet());
			list.addAll(pc.getMinusItems().keySet());
			list.addAll(pc.getPlusItems().keySet());
		}

		return list;
	}

	/**
	 * Two groups are equal when their IDs match, including when both are null, regardless of name
	 * or items.
	 */
	public boolean equals( Object obj ) {
		if( !(obj instanceof PowerGroup) ) {
			return false;
		}

		String objID = ((PowerGroup)obj).m_ID;
		return m_ID == null ? objID == null : m_ID.equals(objID );
	}

	public int hashCode() {
		return m_ID == null ? 0 : m_ID.hashCode();
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		PGItem pgi;

		m_ID = dis.readUTF();
		m_name = dis.readUTF();
		m_description = dis.readUTF();
		// Items are added to whatever the pool already holds, so reading into a non-empty group
		// merges rather than replaces.
		while( dis.readBoolean() ) {
			pgi = new PGItem();
			pgi.read( dis );
			add( pgi );
		}

		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF( m_ID );
		dos.writeUTF( m_name );
		dos.writeUTF( m_description );
		List<PGItem> list = getAllItems();
		Iterator it = list.iterator();
		PGItem item;
		while( it.hasNext() ) {
			item = (PGItem)it.next();
			// Each item is preceded by true and the list ends with false, the format that the loop
			// in read consumes.
			dos.writeBoolean(true);
			item.send( dos );
		}
		dos.writeBoolean(false);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_ID).append('|').append(m_name).append('\n');
		for( PGItem item: getAllItems() ) {
			sb.append( item.toString() ).append('\n');
		}
		return sb.toString();
	}
}

/*
 * Reads a count-prefixed list of FA records from the stream: an int count, then that many records,
 * each filled by FA.read and logged by uuid and value. Any IOException is logged and rethrown as
 * IllegalStateException, so a partial list is never returned.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.shared.io.SDataInputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class reads FAs values.
 *
 */
public class ReadFAs {

	/**
	 *
	 * @param is SDataInputStream data input stream
	 * @param ac AgentCard
	 */
	public List<FA> read(SDataInputStream is, AgentCard ac) {
		List<FA> al = new LinkedList<FA>();
		try {
			int size = is.readInt();//ToDo protection from garbage
			// A zero or negative count reads nothing further and yields an empty list.
			if(size > 0)
			{
				RTLogger.print(5, "Start reading FAs - " + size);
			}
			for (int i = 0; i < size; i++) {
				FA fa = new FA(null, 0L, 0.0);
				fa.read(is);
				al.add(fa);
				RTLogger.print(3, "FA " + fa.m_uuid + " out " + fa.m_value);
			}
		} catch (IOException ex) {
			RTLogger.print(2, "Error reading FAs.", ex);
			throw new IllegalStateException("Error reading FAs.", ex);
		}
		return al;
	}

}

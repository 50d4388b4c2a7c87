/*
 * Carries an item's numeric id, name and description, built from values, from a map keyed by ID,
 * NAME and DESCRIPTION, or from a stream. read and send use the same order (int, then two UTF
 * strings), so one side's send matches the other's read.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Map;

public class UItem implements IODataStream {
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String NAME = "NAME";
	public static final String ID = "ID";

	public int id = 0;
	public String name = null;
	public String description = null;

	public UItem(int id, String name, String descr) {
		this.id = id;
		this.name = name;
		this.description = descr;
	}

	public UItem(Map m) {
		if (m != null && m.size() != 0) {
			// The id passes through its text form, so a missing ID key yields "null" and a
			// NumberFormatException. A null or empty map leaves 0 and nulls.
			id = Integer.valueOf(""+m.get(ID));
			name = (String) m.get(NAME);
			description = (String) m.get(DESCRIPTION);
		}
	}

	public Object read(SDataInputStream dis) throws IOException {
		id = dis.readInt();
		name = dis.readUTF();
		description = dis.readUTF();

		return this;
	}

	public void send(SDataOutputStream dos) throws IOException {
		dos.writeInt(id);
		dos.writeUTF(name);
		dos.writeUTF(description);
	}
}

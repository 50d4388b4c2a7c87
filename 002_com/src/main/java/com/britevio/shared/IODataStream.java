package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * An object that writes itself to and reads itself from the data streams.
 */
public interface IODataStream {
	public Object read(SDataInputStream dis) throws IOException;

	public void send(SDataOutputStream dos) throws IOException;
}

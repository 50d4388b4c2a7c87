package com.britevio.shared.ext;

import com.britevio.shared.IODataStream;

import java.util.List;

/**
 * A server plug-in run from the console that answers with objects sent over the data stream.
 */
public interface IPluginIO {

	List<IODataStream> execute(String[] parameters);
}

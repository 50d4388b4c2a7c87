/*
 * Assigns numeric message type ids to the eight file and command message classes in this package,
 * using one read-only map from id to class.
 */
package com.dalsano.netty.service.tl.msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TMessageTypes
{
	private TMessageTypes()
	{
	}

	/**
	 * offset for generating message type ids
	 */
	public static final int BASIC_MESSAGE_GROUP_ID_OFFSET = 768;

	/**
	 * map with message type id as key and messageClass as value
	 */
	public final static Map<Integer, Class<?>> BASIC_MESSAGE_TYPES = Collections.unmodifiableMap(new HashMap<Integer, Class<?>>()
	{

		{
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 1, TlcGetDirectoryListRequest.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 2, TlcGetDirectoryListResponse.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 3, TldCmdsRequest.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 4, TldCmdsResponse.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 5, TlcRenameFileRequest.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 6, TlcRenameFileResponse.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 7, TlcDeleteFileRequest.class);
			put(BASIC_MESSAGE_GROUP_ID_OFFSET + 8, TlcDeleteFileResponse.class);
		}

	});

}

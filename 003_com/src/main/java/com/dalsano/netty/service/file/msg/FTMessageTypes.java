/*
 * Maps numeric message type ids to file transfer message classes in a read-only map. The ids 0x101
 * to 0x107 sit just above FT_MESSAGE_GROUP_ID_OFFSET, which is 256 or 0x100.
 */
package com.dalsano.netty.service.file.msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FTMessageTypes {

	public static final int FT_MESSAGE_GROUP_ID_OFFSET = 256;
	private FTMessageTypes() {
		// Constants class
	}

	/**
	 * The double-brace initializer makes an anonymous HashMap subclass, hence the serial warning.
	 * unmodifiableMap makes any later put throw UnsupportedOperationException.
	 */
	@SuppressWarnings("serial")
	public static final Map<Integer, Class<?>> FT_MESSAGE_TYPES = 
			Collections.unmodifiableMap(new HashMap<Integer, Class<?>>() {{
				put(0x101, FileHeaderMsg.class);
				put(0x102, FileChunkMsg.class);
				put(0x103, FileFooterMsg.class);
				put(0x104, GetNextFileChunkMsg.class);
				put(0x105, FileTransferAckMsg.class);
				put(0x106, SendFileMsg.class);
				put(0x107, FileTransferFailedMsg.class);
			}});
}

package com.britevio.boom.gui;

/**
 * Command identifiers used by the client.
 */
public interface ICommandIds {
	/**
	 * Open a message
	 */
	public static final String CMD_OPEN_MESSAGE = "com.britevio.boom.gui.openMessage";
	/**
	 * Execute a remote action
	 */
	public static final String CMD_REMOTE_ACTION = "com.britevio.boom.gui.remoteAction";
	/**
	 * Upload a JAR
	 */
	public static final String CMD_UPLOAD_JAR = "com.britevio.boom.gui.uploadJAR";
	/**
	 * Open a file
	 */
	public static final String CMD_OPEN_FILE = "com.britevio.boom.gui.openFile";
	/**
	 * Open a new file
	 */
	public static final String CMD_OPEN_NEW_FILE = "com.britevio.boom.gui.openNewFile";
	/**
	 * Open
	 */
	public static final String CMD_OPEN = "com.britevio.boom.gui.open";
}

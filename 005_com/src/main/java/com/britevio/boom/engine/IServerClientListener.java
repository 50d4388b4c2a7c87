package com.britevio.boom.engine;

/**
 * Receives a server command's name, success flag and result when the command ends.
 */
public interface IServerClientListener {
	/**
	 * Called when server ends its work					
	 * @see ServerClient
	 * @see GUIJob
	 * @param command
	 * @param isSuccess
	 * @param result
	 */	
	public void onFinish(String command, boolean isSuccess, Object result);
}

package com.britevio.boom.engine;

/**
 * Implemented by code that is told when a command has run, with its error message.
 */
public interface ICommandListener {
	/**
	 * Called when command has been executed					
	 * @param command
	 * @param errorMsg
	 */	
	public void onCommand(String command, String errorMsg);
}

/*
 * Contract for commands: execute does the work, and setOptions supplies a key-value map.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;

import java.util.HashMap;

public interface Command 
{
	public void execute() throws EsxiTopException;
	public void setOptions(HashMap<Object, Object> options);

}

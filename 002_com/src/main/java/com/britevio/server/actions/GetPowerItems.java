/*
 * Implements the plugin interface with an execute method that returns null whatever its
 * parameters.
 */
package com.britevio.server.actions;

import com.britevio.shared.ext.IPluginSt;

import java.util.List;

public class GetPowerItems implements IPluginSt
{
	@Override
	public List<String> execute(String[] parameters)
	{

		return null;
	}
}

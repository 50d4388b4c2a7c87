/*
 * Contract for a store of named string variables alongside a registry of ILookup services fetched
 * by name. unregisterLookupService hands back an ILookup, and getLookupServices lists the
 * registered names as strings.
 */
package com.britevio.shared;

import com.britevio.ext.ILookup;

import java.util.List;
import java.util.Map;

/**
 * Environment of the server or the agent: variables and lookup services.
 */
public interface IEnv {
	public void addVariable(String varName, String value);

	public void addVariables(Map<String, String> vars);

	public Map<String, String> getVariables();

	public String getVariable(String name);

	public void registerLookupService(ILookup service);

	public ILookup getLookupService(String name);

	public ILookup unregisterLookupService(String name);

	public List<String> getLookupServices();
}

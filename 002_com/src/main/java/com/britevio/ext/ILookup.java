package com.britevio.ext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A lookup service registered by its name in the agent's environment: it maps a key to values.
 */
public interface ILookup {
	public String getName();

	public String getInfo();

	public Map<String, List<String>> getValues();

	public Collection<String> lookup(String key) throws Exception;
}

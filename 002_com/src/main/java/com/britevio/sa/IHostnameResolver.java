/*
 * Lookup of host aliases to canonical names, with reload and raw-source access.
 */
package com.britevio.sa;

import java.io.IOException;

public interface IHostnameResolver {
	public void reload();
	public String getNameForAlias(String host, String agentID);
	public String getFileContent() throws IOException;
}

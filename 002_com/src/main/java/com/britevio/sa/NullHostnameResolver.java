/*
 * Resolver with no mappings: every host comes back unchanged, reload does nothing and there is no
 * file content.
 */
package com.britevio.sa;

import java.io.IOException;

public class NullHostnameResolver implements IHostnameResolver {
	public void reload() {		
	}	
	public String getNameForAlias(String host, String agentId) {
		return host;
	}
	public String getFileContent() throws IOException {
		return null;
	}
}

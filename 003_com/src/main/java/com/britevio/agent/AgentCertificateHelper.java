/*
 * Builds a certificate signing request for alias "agent" that covers all agent IPs and hostnames,
 * and returns it as a String. It uses the renewal keystore when it exists and loads with content,
 * and the main client keystore otherwise. It returns null when the chosen certificate is not
 * self-signed or when any step fails.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.dalsano.crt.KeyStoreClient;

import java.nio.file.Path;
import java.security.KeyStoreException;

public class AgentCertificateHelper {
	
	private AgentCertificateHelper() {
		
	}

	public static String getCertificateRequest() {
		String certificateRequest = null;
		
		AgentEngine engine = AgentEngine.getInstance();
		KeyStoreClient renewalKeyStore = engine.getCertManager().getRenewalKeyStore();
		Path keyStorePath = renewalKeyStore.getKeyStorePath();
		
		KeyStoreClient client = null;
		if(renewalKeyStore.exists()) {
			try {
				renewalKeyStore.loadKeyStore();
				if(!renewalKeyStore.isEmpty()) {
					client = renewalKeyStore;
				} else {
					client = engine.getCertManager().getKsClient(); 
				}
			} catch (Exception e) {
				RTLogger.print(1, "Could not load renewal keystore " + keyStorePath + " in order to create certificate request", e);
			}
		} else {
			client = engine.getCertManager().getKsClient(); 
		}
	
		try {
			// The null check covers the failed-load case; a certificate that is not self-signed
			// also leads to a null result.
			if(null != client && client.isSelfSignedCertificate("agent")) {
				try {
					byte[] csr = client.createAgentCertificateRequest("agent", 
							engine.getAgentProperties().getAllIPs(), 
							engine.getAgentProperties().getAllHostnames());
					// The CSR bytes are decoded with the platform default charset.
					certificateRequest = new String(csr);
				} catch (Exception e) {
					RTLogger.print(1, "Could not create certificate request", e);
				}
			}
		} catch (KeyStoreException e) {
			RTLogger.print(1, "Could not create certificate request", e);
		}
		return certificateRequest;
	}
}

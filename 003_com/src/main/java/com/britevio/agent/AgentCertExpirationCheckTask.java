/*
 * Scheduled check of the agent certificate, stored under alias "agent" in the client keystore,
 * which runs only when TLS is activated. If the certificate expires within the threshold days and
 * no renewal keystore exists yet, it sends a warning message and creates a renewal keystore. A
 * failure while sending or creating sends a critical message, while keystore read errors are only
 * logged. Every lifecycle hook returns true except onGetData, which always returns false.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.dalsano.crt.CertificateManager;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AgentCertExpirationCheckTask extends SchedulerTask {

	private final CertificateManager certificateManager;
	private final int agentCertExpirationThresholdDays;

	public AgentCertExpirationCheckTask(CertificateManager certificateManager, int agentCertExpirationThresholdDays, String taskName) {
		super(taskName);
		this.certificateManager = certificateManager;
		this.agentCertExpirationThresholdDays = agentCertExpirationThresholdDays;
	}

	@Override
	public boolean onInit() throws Exception {
		return true;
	}

	@Override
	public boolean onStartRun() { 
		return true;
	}

	@Override
	public boolean onGetData() {

		try {
			if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
				// A missing alias or a non-X.509 certificate fails the instanceof test below, and
				// the run does nothing.
				Certificate certificate = certificateManager.getKsClient().getKeyStore().getCertificate("agent");
				
				if(certificate instanceof X509Certificate) {
					X509Certificate x509Certificate = (X509Certificate) certificate;
					Date notAfter = x509Certificate.getNotAfter();
					// The expiry date is brought forward by the threshold: with 30 days and
					// notAfter 20 days away, now+30d >= notAfter holds and renewal starts. With 0
					// it triggers only at or after expiry.
					if((System.currentTimeMillis() + TimeUnit.DAYS.toMillis(agentCertExpirationThresholdDays)) >= notAfter.getTime()){
						RTLogger.print(1, "Agent certificate is about to expire Expiration date: " + notAfter);
						// While a renewal keystore exists, later runs only log, so the warning and
						// the creation are not repeated on every run.
						if(certificateManager.getRenewalKeyStore().exists()){
							RTLogger.print(1, "Renewal keystore already exists");
						} else {
							RTLogger.print(1, "Creating renewal keystore already exists");
							try{
								AgentEngine.getInstance().sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT", 
										"BOOM_AGENT", "Agent Cert", "Boom agent certificate is about to expire, creating new agent certificate.", "warning", new HashMap<>());
								new AgentActionExecutor();
								AgentActionExecutor.createRenewalKeyStore();
							}catch(Exception e){
								AgentEngine.getInstance().sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT", 
										"BOOM_AGENT", "Agent Cert", "Could not create new agent certificate. " + e.getMessage() , "critical", new HashMap<>());
								RTLogger.print(1, "Could not create renewal key store", e);
							}
						}
						
					}
				}
			}
		} catch (KeyStoreException e) {
			RTLogger.print(1, "Could not check agent certificate from key store for expiration", e);
		}
		
		return false;
	}

	@Override
	public boolean onStopRun() {
		return true;
	}

	@Override
	protected boolean onStopTask() {
		return true;
	}

	@Override
	public boolean refresh() {
		return true;
	}
	

	
	
	
	
}

/*
 * Handles agent certificates held in the server's trust store under the agent ID. processAgentCSR
 * either resends a signed certificate saved earlier in CSRStorage or records the request and
 * submits it to the PKI; storeAndSendSignedCertToAgent later saves the signed result and forwards
 * it. Certificates reach agents as separator-joined command strings queued on the AgentCard, and a
 * command is not queued again while an identical one is pending.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.crt.TrustStoreClient;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.pki.PKI;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

public class AgentCertificates
{
	private final PKI pki;
	private final CSRStorage csrStorage;
	
	public AgentCertificates(PKI pki, CSRStorage csrStorage)
	{
		this.pki = pki;
		this.csrStorage = csrStorage;
	}
	
	/**
	 * Empty when the trust store client or its key store is missing, when the lookup throws, or
	 * when no entry exists under the agent ID.
	 */
	public Optional<Certificate> getAgentCert(String agentId)
	{
		Certificate result = null;
		TrustStoreClient tsc = ServerEngine.getInstance().getCertificateManager().getTsClient();
		if (tsc != null && tsc.getKeyStore() != null)
		{
			try
			{
				result = tsc.getKeyStore().getCertificate(agentId);
			} catch (KeyStoreException e)
			{
				RTLogger.print(3, "error lookup agt cert. AgentID: " + agentId, e);
			}
		} else
		{
			RTLogger.print(3, "error lookup agt cert. AgentID: " + agentId + " tsc: " + tsc);
		}
		return Optional.ofNullable(result);
	}
	
	/**
	 * With a stored certificate that matches the CSR and a saved response equal to it, the saved
	 * response is resent and the PKI is skipped. A stored certificate that does not match the CSR
	 * is deleted from the trust store. Every other case, including a comparison error, goes to the
	 * PKI.
	 */
	public void processAgentCSR(AgentCard ac, String csrFromAgent)
	{
		boolean sendToPKI = true;
		String agentID = ac.getAgentID();
		Optional<Certificate> agtSignedCert = getAgentCert(agentID);
		if (agtSignedCert.isPresent())
		{
			if (KeyStoreUtils.csrMatchesCert(agtSignedCert.get(), csrFromAgent))
			{
				Optional<String> csrResponse = this.csrStorage.getCSRResponse(agentID);
				try
				{
					if (csrResponse.isPresent() &&
							certRespMatchesCert(agtSignedCert.get(), csrResponse.get()))
					{
						sendToPKI = false;
						sendSignedCertToAgent(ac, csrResponse.get().getBytes());
					}
				} catch (IOException | CertificateException e)
				{
					RTLogger.print(3,
							"Could not compare certificate request with agent certificate. AgentID={}",
							agentID, e);
				}
			} else
			{
				try
				{
					ServerEngine.getInstance().getCertificateManager().getTsClient().deleteCertificate(agentID);
				} catch (KeyStoreException e)
				{
					RTLogger.print(3, "error ", e);
				}
			}
		}
		if (sendToPKI)
		{
			signAgtCert(ac, csrFromAgent);
		}
	}
	
	private boolean certRespMatchesCert(Certificate certificate, String csrResp) throws
			IOException, CertificateException
	{
		boolean result = false;
		// Parses the saved response as an X.509 certificate and compares with Certificate.equals,
		// which compares encoded forms; an empty response gives false.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try (BufferedInputStream bis =
				     new BufferedInputStream(new ByteArrayInputStream(csrResp.getBytes())))
		{
			if (bis.available() > 0)
			{
				Certificate cert = cf.generateCertificate(bis);
				result = Objects.equals(certificate, cert);
			}
		}
		return result;
	}
	
	private void signAgtCert(AgentCard ac, String csrFromAgent)
	{
		String agentID = ac.getAgentID();
		// Nothing reaches the PKI when storeCertificateRequest returns false; otherwise the state
		// indication is sent before submission.
		if (csrStorage.storeCertificateRequest(agentID, csrFromAgent))
		{
			CertificateStateIndicationHelper.sendSendingAgentCSRtoPKI(ac);
			pki.processCSR(agentID, csrFromAgent.getBytes());
			ac.setOSName("CSR pending...");
		}
	}
	
	public void storeAndSendSignedCertToAgent(AgentCard ac, byte[] signed) throws
			CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException
	{
		String agentID = ac.getAgentID();
		// The trust store is written first, so if import or save throws, the response is neither
		// recorded nor sent; recording it lets processAgentCSR answer a repeated matching CSR
		// without the PKI.
		storeSignedCertToTrustStore(agentID, signed);
		csrStorage.storeCSRResponse(agentID, signed);
		sendSignedCertToAgent(ac, signed);
	}
	
	public void sendSignedCertToAgent(AgentCard ac, byte[] signed)
	{
		// Fields are "BOOM_AGENT", "STORE_SIGNED_CERT", the certificate text and the agent ID,
		// joined by StrUtils.SEP; the state indication is sent even when an identical command is
		// already pending.
		String cmd = "BOOM_AGENT" + StrUtils.SEP + "STORE_SIGNED_CERT" + StrUtils.SEP + new String(signed) + StrUtils.SEP +
				ac.getAgentID();
		CertificateStateIndicationHelper.sendSendingSignedCertToAgent(ac);
		if (scheduleAgentCommand(ac, cmd))
		{
			RTLogger.print(2, "Sending certificate to agent: %s", ac);
		} else
		{
			RTLogger.print(5, "pending outgoing agent certificate. Agent: %s", ac);
		}
	}
	
	private boolean scheduleAgentCommand(AgentCard ac, String cmd)
	{
		boolean scheduled = false;
		// Snapshots the pending tasks, then queues a new RemoteCmdClient only when no pending
		// RemoteCmdClient carries exactly the same command string; returns whether one was queued.
		if (new ArrayList<>(ac.getPendingMap_Unsynchronized().keySet()).stream()
		                      .noneMatch(ir ->
		                      {
			                      if (ir instanceof RemoteCmdClient rcc)
			                      {
				                      return cmd.equals(rcc.m_cmd);
			                      } else
				                      return false;
		                      }))
		{
			ac.scheduleTask(new RemoteCmdClient('A', ac, cmd, 30));
			scheduled = true;
		}
		return scheduled;
	}
	
	/**
	 * If the latest CA certificate cannot be read or serialized, the error is logged and neither a
	 * state indication nor a command is sent.
	 */
	public void sendNewCACertToAgent(AgentCard ac)
	{
		try
		{
			Certificate latestCACertificate =
					ServerEngine.getInstance().getCertificateManager().getTsClient().getLatestCACertificate();
			byte[] bytes = CertificateSerializationHelper.serializeCertificate(latestCACertificate);
			CertificateStateIndicationHelper.sendSendingCACertToAgent(ac);
			String cmd = "BOOM_AGENT" + StrUtils.SEP + "UPDATE_CA_CERT" + StrUtils.SEP + new String(bytes) + StrUtils.SEP +
					ac.getAgentID();
			if (scheduleAgentCommand(ac, cmd))
			{
				RTLogger.print(2, "Sending new CA certificate to agent: %s", ac);
			} else
			{
				RTLogger.print(5, "pending outgoing CA certificate. Agent: %s", ac);
			}
		} catch (KeyStoreException e)
		{
			RTLogger.print(1, "Could not get latest CA certificate from TS to send to agent: %s", ac, e);
		} catch (CertificateEncodingException | IOException e)
		{
			RTLogger.print(1, "Could not serialize latest CA certificate from TS to send to agent: %s", ac,
					e);
		}
	}
	
	public void storeSignedCertToTrustStore(String agentID, byte[] signed) throws
			CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException
	{
		TrustStoreClient tsClient = ServerEngine.getInstance().getCertificateManager().getTsClient();
		try
		{
			tsClient.importCertificate(agentID, signed);
			tsClient.saveKeyStore();
		} catch (Exception e)
		{
			RTLogger.print(1, "can't sign agent CSR, agentId " + agentID, e);
			// The certificate text is logged only at level 4 or above; the exception is then
			// rethrown to the caller.
			if (RTLogger.getCurrentLevel() >= 4)
			{
				RTLogger.print(4, "agentId " + agentID + " CSR " + new String(signed), e);
			}
			throw e;
		}
	}
	
	public CSRStorage getCsrStorage()
	{
		return csrStorage;
	}
	
	public PKI getPki()
	{
		return pki;
	}
}

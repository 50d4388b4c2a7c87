package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;

/**
 * Looks up the host name of one IP address with the configured DNS command (e.g.
 * "dig -x {ip} +short") and puts the first line of its output into
 * {@link CMDBExportNG#fqdnsForIps}. Nothing is put when the command fails or prints nothing.
 */
public class FqdnProvider implements Runnable {

	private final String m_ip;
	private final String m_dnsCommand;

	/**
	 * @param ip address to look up
	 * @param dnsCommand command with "{ip}" where the address goes
	 * @param valueIndex column of the export the name belongs to; the name is found again by its IP
	 */
	public FqdnProvider(String ip, String dnsCommand, int valueIndex) {
		m_ip = ip;
		m_dnsCommand = dnsCommand;
	}

	@Override
	public void run() {
		try {
			ExecResult res = ExecUtils.exec2(m_dnsCommand.replace("{ip}", m_ip), null, 10);
			if (res.resultCode == 0 && !res.m_outMessages.isEmpty()) {
				String fqdn = res.m_outMessages.get(0).trim();
				if (!fqdn.isEmpty()) {
					CMDBExportNG.fqdnsForIps.put(m_ip, fqdn);
				}
			}
		} catch (Exception e) {
			RTLogger.print(3, "DNS lookup failed for " + m_ip, e);
		}
	}
}

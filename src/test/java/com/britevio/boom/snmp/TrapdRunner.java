package com.britevio.boom.snmp;

import com.britevio.ext.IMonitorExt;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs SNMPTrapd as the agent does (getInstance, setMessageSubmitter, runMonitor) in the directory
 * it is started in, on the address of -Dsnmp4j.listenAddress. Prints "READY" once it listens and one "MSG ..." line per message; a line
 * "status" on standard input prints SNMPConfAction -status and "END", "get PORT" prints a v3
 * SNMPWalkAction get of sysName from the local snmpd on PORT; end of input stops it.
 */
public class TrapdRunner {

	public static void main(String[] args) throws Exception {
		SNMPTrapd trapd = (SNMPTrapd) SNMPTrapd.getInstance("TrapPolicy", args);
		((IMonitorExt) trapd).setMessageSubmitter((node, appl, group, object, text, severity, opts) -> print(
				"MSG " + node + " " + appl + " " + group + " " + object + " " + severity + " " + text.replace("\n", "|")));
		trapd.runMonitor();
		// snmp4j names the thread of a listening UDP socket after its address
		String listener = "DefaultUDPTransportMapping_" + System.getProperty("snmp4j.listenAddress").substring("udp:".length());
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(listener)); i++) {
			Thread.sleep(100);
		}
		print("READY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.equals("status")) {
				print(new SNMPConfAction().run(new String[] { "-status" }, 10) + "END");
			} else if (line.startsWith("get ")) {
				print(new SNMPWalkAction().run(new String[] { "-v", "3", "-Xu", "v3user", "-Xa", "SHA", "-Xs", "authpass123", "-Xt", "AES",
						"-Xp", "privpass123", "-p", line.substring(4), "-get", "1.3.6.1.2.1.1.5.0", "127.0.0.1" }, 10).trim());
			}
		}
		trapd.stop();
		System.exit(0);
	}

	private static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}

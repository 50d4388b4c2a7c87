/*
 * Sets up an SNMPv3 session with authentication and privacy, then sends one INFORM from a
 * background thread. main registers a USM under the local engine ID, opens a UDP transport, adds a
 * SHA/AES-128 user, starts listening and builds a UserTarget. The static fields snmp and cTarget
 * carry that state to the worker thread. The thread builds and sends the INFORM synchronously,
 * prints the reply and closes the session. If setup throws IOException, main closes whatever
 * session exists and returns before the thread is created.
 */
package org.snmp4j.test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class TrapSenderVersion3Inform {
	
	public static final OctetString boomSnmpTrapdEngineID = OctetString
			.fromHexString("80:01:01:01:00:01:01:01");
	/**
	 * Serves both as the USM's engine ID and as the session's local engine ID, with boots and
	 * engine time of zero.
	 */
	public static final OctetString ENGINE_ID = OctetString.fromHexString("00:01:01:01:00:01:01:01");
	public static final String community = "public";
	/**
	 * Used both as the snmpTrapOID value and as the OID of the payload binding.
	 */
	public static final String Oid = ".1.3.6.1.2.1.1.8";

	private ScopedPDU m_pdu;
	/**
	 * Written once in main before the worker thread starts, then read only by that thread.
	 */
	private static TransportMapping m_transport;
	private static Snmp snmp;
	private static OctetString userName;
	private static UserTarget cTarget;
	// Pre-encoded SNMPv3 message bytes
	private static byte[] messageOne = {48, -127, -30, 2, 1, 3, 48, 17, 2, 4, 39, 26, -117, 96, 2, 3, 0, -1, -1, 4, 1, 3, 2, 1, 3, 4, 57, 48, 55, 4, 13, -128, 0, 19, 112, 1, -64, -88, 123, 103, 81, 41, -75, 88, 2, 1, 0, 2, 1, 0, 4, 8, 117, 115, 101, 114, 110, 97, 109, 101, 4, 12, 30, -105, 66, 27, 58, -106, -68, -124, -51, 101, 42, -116, 4, 8, -57, 71, -40, 123, 47, -75, 76, -126, 4, -127, -114, -106, -54, -39, -63, 64, 33, -93, 86, 27, 118, 80, 42, 70, -44, 85, 29, 117, -17, -15, 103, -31, 4, 56, -44, 10, -23, 23, 47, -86, 40, 119, 77, -94, -40, 60, -59, -8, 66, -85, 13, 120, -13, 13, 70, 14, -16, -9, -9, 54, -107, 49, 123, 19, 7, 24, 15, -113, 108, 22, 115, -56, 25, 5, 87, -89, -72, 28, -39, 95, 27, 32, -112, -47, 54, -114, -69, 11, 3, -47, 48, 107, -22, -79, -13, 76, -98, 62, 34, 119, -43, 31, 75, -92, 95, -11, -39, -82, -2, -59, 79, 71, 120, 124, 58, 110, -36, -30, 24, 121, 27, 88, 106, -79, -2, 111, -8, 41, 84, -6, -22, -128, -118, 45, -6, -74, 6, -19, 17, -97, 78, -108, 51, -32, -123, 101, 81, -50, 31, -124, 74, 56, 21};
	
	
	public static void main(String[] args) 
	{
		try {
			LogFactory.setLogFactory(new ConsoleLogFactory());
			LogFactory.getLogger(Snmp.class)
					.setLogLevel(LogLevel.DEBUG);
			USM usm = new USM(SecurityProtocols.getInstance()
					.addDefaultProtocols(), ENGINE_ID, 0);
			// The target is built with an empty authoritative engine ID, so discovery is what lets
			// the USM learn the receiver's engine before the INFORM is sent.
			usm.setEngineDiscoveryEnabled(true);

			// Registered globally before the Snmp session is created, so that session's v3 message
			// processing can find this USM.
			SecurityModels.getInstance().addSecurityModel(usm);
			m_transport = new DefaultUdpTransportMapping(new UdpAddress(2162));
			snmp = new Snmp(m_transport);
			
			snmp.setLocalEngine(ENGINE_ID.getValue(), 0, 0);

			userName = new OctetString("boomaes");
			// SHA authentication plus AES-128 privacy is needed because the target asks for
			// AUTH_PRIV.
			UsmUser userAes = new UsmUser(userName, AuthSHA.ID, new OctetString("CHANGE_ME_PASS"), PrivAES128.ID, new OctetString("CHANGE_ME_PASS"));
			snmp.getUSM().addUser(userName, userAes);
			
			// Listening must start before sending, or the INFORM acknowledgement would never be
			// received.
			m_transport.listen();
			
			cTarget = new UserTarget(new UdpAddress(System.getProperty("snmp4j.targetAddress", "127.0.0.1/3162")), new OctetString(userName), new byte[0]);
			cTarget.setVersion(SnmpConstants.version3);
			// One retry with a 1000 ms timeout allows two attempts, so the wait lasts about two
			// seconds at most.
			cTarget.setRetries(1);
			cTarget.setTimeout(1*1000);
			cTarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
			cTarget.setSecurityName(userName);
			
		} catch (IOException e) {
			e.printStackTrace();
			// snmp stays null if the transport constructor threw, so only a created session is
			// closed.
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return;
		}
		// Declared final and atomic so the anonymous Runnable can capture and increment it.
		final AtomicInteger counter2 = new AtomicInteger(0);
		Thread tr2 = new Thread(new Runnable()
		{
			public void run() {
				for(int i = 0; i < 1; i++)
					{
					
					ScopedPDU pdu = new ScopedPDU();
					// JVM uptime in milliseconds divided by 10 gives hundredths of a second; for
					// example, 12,340 ms becomes 1234 ticks.
					pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
					pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(Oid)));
					pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress()));
					pdu.setContextName(new OctetString("username"));
					
					pdu.setType(PDU.INFORM);
					
					pdu.add(new VariableBinding(new OID(Oid), new OctetString("Inform-"+counter2.incrementAndGet())));
					
					try {
						// The synchronous send blocks until a reply arrives or all retries time
						// out; on timeout getResponse() returns null, so "null" is printed.
						ResponseEvent re = snmp.send(pdu, cTarget);
						if (re != null){
							System.out.println(re.getResponse());
						
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
	
				}
				System.out.println("Processed INFORMs " + counter2.get()); 
				try {
					// Closing here ends the session after the single send, because main has
					// already returned.
					snmp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
		});
		tr2.start();
		
	}
	
}

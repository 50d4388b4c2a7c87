package org.snmp4j.test;

import java.io.IOException;

import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The <code>GetEngineID</code> sends an SNMPv3 GET for the remote
 * snmpEngineID and prints the response.
 */
public class GetEngineID {

  public static final OctetString boomSnmpTrapdEngineID = OctetString.fromHexString("80:01:01:01:00:01:01:01");
  public static final OctetString ENGINE_ID = OctetString.fromHexString("00:01:01:01:00:01:01:01");
  public static final String community = "public";
  public static final String Oid = ".1.3.6.1.2.1.1.8";

  private ScopedPDU m_pdu;
  private static TransportMapping  		m_transport;
  private static Snmp                   snmp;
  private static OctetString			userName;
  private static UserTarget				cTarget;
  private static byte[] messageOne = new byte[]{
      48, -127, -30, 2, 1, 3, 48, 17, 2, 4, 39, 26, -117, 96, 2, 3, 0, -1, -1, 4,
      1, 3, 2, 1, 3, 4, 57, 48, 55, 4, 13, -128, 0, 19, 112, 1, -64, -88, 123, 103,
      81, 41, -75, 88, 2, 1, 0, 2, 1, 0, 4, 8, 117, 115, 101, 114, 110, 97, 109, 101,
      4, 12, 30, -105, 66, 27, 58, -106, -68, -124, -51, 101, 42, -116, 4, 8, -57, 71, -40, 123,
      47, -75, 76, -126, 4, -127, -114, -106, -54, -39, -63, 64, 33, -93, 86, 27, 118, 80, 42, 70,
      -44, 85, 29, 117, -17, -15, 103, -31, 4, 56, -44, 10, -23, 23, 47, -86, 40, 119, 77, -94,
      -40, 60, -59, -8, 66, -85, 13, 120, -13, 13, 70, 14, -16, -9, -9, 54, -107, 49, 123, 19,
      7, 24, 15, -113, 108, 22, 115, -56, 25, 5, 87, -89, -72, 28, -39, 95, 27, 32, -112, -47,
      54, -114, -69, 11, 3, -47, 48, 107, -22, -79, -13, 76, -98, 62, 34, 119, -43, 31, 75, -92,
      95, -11, -39, -82, -2, -59, 79, 71, 120, 124, 58, 110, -36, -30, 24, 121, 27, 88, 106, -79,
      -2, 111, -8, 41, 84, -6, -22, -128, -118, 45, -6, -74, 6, -19, 17, -97, 78, -108, 51, -32,
      -123, 101, 81, -50, 31, -124, 74, 56, 21};

  public static void main(String[] args) {
	  try {
		  LogFactory.setLogFactory(new ConsoleLogFactory());
		  LogFactory.getLogger(Snmp.class).setLogLevel(LogLevel.DEBUG);
		  // The USM uses the same engine ID that `setLocalEngine` gives the Snmp session below,
		  // with zero engine boots.
		  USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), ENGINE_ID, 0);
		  SecurityModels.getInstance().addSecurityModel(usm);
		  m_transport = new DefaultUdpTransportMapping(new UdpAddress(2162));
		  snmp = new Snmp(m_transport);
		  // Engine boots and engine time both start at 0.
		  snmp.setLocalEngine(ENGINE_ID.getValue(), 0, 0);
			userName = new OctetString("username");
			UsmUser userAes = new UsmUser(userName, AuthSHA.ID, new OctetString("testtest1"),PrivAES128.ID, new OctetString("testtest2"));
			

			snmp.getUSM().addUser(userName, userAes);
            // The transport must be listening before the send, or the response would not be
            // received.
            m_transport.listen();
			
			cTarget = new UserTarget();
			// The timeout is in milliseconds, so the synchronous send waits about one second for a
			// reply.
			cTarget.setTimeout(1000);
			cTarget.setAddress(new UdpAddress(System.getProperty("snmp4j.targetAddress", "127.0.0.1/162")));
			// noAuthNoPriv
			cTarget.setSecurityLevel(1);
	  } catch (IOException e) {
		  e.printStackTrace();
		  // Any setup failure ends main before a PDU is built, so the send and close below never
		  // run without a session.
		  return;
	  }
    
    	ScopedPDU pdu = new ScopedPDU();
    	// 0xA0 is the SNMP GetRequest PDU tag.
    	pdu.setType((byte) 0xA0);
        // The context engine ID is set to the local ENGINE_ID.
        pdu.setContextEngineID(ENGINE_ID);
    	VariableBinding varBind = new VariableBinding(new OID(".1.3.6.1.6.3.10.2.1.1.0"));
     	pdu.add(varBind);
    	try {
			// With a null listener the call blocks, and on timeout the event's response is null,
			// so null is printed.
			ResponseEvent re = snmp.send(pdu, cTarget,null);
			System.out.println(re.getResponse());

		} catch (IOException e1) {

			e1.printStackTrace();
 		} finally {
			try {
				// Runs whether or not the send failed, which frees UDP port 2162.
				snmp.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

  }
}

// SNMPTrapd as the agent runs it, in the current directory (spi/snmp/engineid.dat, spi/snmp/users.asf),
// listening on -Dsnmp4j.listenAddress for 30 s; each trap or inform is printed by NullMsgSubmitter,
// then SNMPConfAction -status. Run with
// jshell -R-Dsnmp4j.listenAddress=udp:127.0.0.1/11162 --class-path "<build class path>" trapd.jsh
import com.britevio.boom.snmp.*;
var trapd = SNMPTrapd.getInstance("SNMPTrapd", new String[] {"-p", "11162"});
trapd.setMessageSubmitter(new com.britevio.ext.test.NullMsgSubmitter());
System.out.println(trapd.runMonitor());
Thread.sleep(30000);
System.out.println(new SNMPConfAction().run(new String[] {"-status"}, 10));
trapd.stop();
/exit
